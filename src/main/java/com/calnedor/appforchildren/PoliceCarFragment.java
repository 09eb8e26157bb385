package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.zennetix.JakeDragLayer;
import com.calnedor.appforchildren.PoliceCarThieves.ThiefSceneBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;

/**
 * PUZZLE_1: the police car puzzle. The child drags each piece from the tray onto its outline; the
 * car is built one group of outlines at a time and ends with magic stars. The fields and members
 * below the puzzle (car group, prison house, game state, thief view) are what the catch, hunt and
 * unload helpers (HuntCarStepListener, CarEnterListener, ButtonAnimListener and their steps) use.
 */
public class PoliceCarFragment extends BaseFragment implements FocusStateTracker.StateListener, DropTargetListener, DragItemCallback, AnimationCallback, AnimationListener {

    final Handler handler = new Handler();
    SoundPool soundPool;
    /**
     * SoundPool ids keyed by raw resource id.
     */
    SparseIntArray soundIds;
    JakeDragLayer dragLayer;
    GlobalTouchController.TouchLock touchController;
    GameState gameState;
    CarGroupView carGroup;
    PrisonHouse prisonHouse;
    /**
     * The current thief's tool, made by ThiefSceneBase.createToolView.
     */
    View thiefView;
    EngineSoundPlayer engineSound;

    private ViewRegistry frameLoop;
    private FocusStateTracker focusTracker;
    private DragController dragController;
    private SoundPlayer soundPlayer;
    private PuzzleTheme puzzleData;
    private int[] pieceResIds;
    private int[] pieceFrameIds;
    private Point[] pieceBounds;
    private int[] pieceImageIds;
    private Point[] piecePositions;
    private int[] pieceSoundIds;
    private Point[] pieceSizes;
    private int[][] pieceGroups;
    private int pieceCount;
    private int pieceCompletedCount;
    private int currentPieceIndex;
    private int nextChildIndex;
    private List<DragItem> pieceHolders;
    private ArrayList<View> pieceImageViews;
    private List<View> placedPieces;
    private ImageView puzzleBackground;
    private ImageView menuButton;
    private ImageView menuTouchArea;
    private GameImageViewInterpolated magicStarsView;

    private void loadSounds() {
        int[] resources = {
                R.raw.pickup_1, R.raw.buttonclick, R.raw.policedoor_open, R.raw.policedoor_close, R.raw.handsflap
        };
        Set<Integer> resourceCollection = new HashSet<>();
        for (int id : resources) {
            resourceCollection.add(id);
        }
        soundIds = new SparseIntArray();
        soundPool = DisplayUtil.createSoundPool(6);
        for (int id : resourceCollection) {
            soundIds.put(id, soundPool.load(getContext(), id, 1));
        }
    }

    private void createPuzzleBackground() {
        puzzleBackground = new ImageView(getContext());
        DisplayUtil.setBackgroundDrawable(puzzleBackground, DisplayUtil.getDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        int height = DisplayUtil.scaleHeightRound(222);
        int width = DisplayUtil.proportionalWidth(height, 222.0f, 210.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        params.setMargins(DisplayUtil.screenLongSide - width, 0, 0, 0);
        puzzleBackground.setLayoutParams(params);
        dragLayer.addView(puzzleBackground);
    }

    /**
     * The outlines, each one a drop target for the piece with the same index. They stay hidden
     * until their group is shown.
     */
    private void createPieces() {
        pieceImageViews = new ArrayList<>();
        final int padding = (int) (DisplayUtil.screenShortSide * 0.18f);
        Resources resources = getResources();
        for (int i = 0; i < pieceCount; ++i) {
            View pieceView = new ImageView(getContext());
            DisplayUtil.setBackgroundDrawable(pieceView, DisplayUtil.getDrawable(resources, pieceImageIds[i]));
            int width = DisplayUtil.scaleWidthRound(pieceBounds[i].x);
            int height = DisplayUtil.scaleHeightRound(pieceBounds[i].y);
            int leftMargin = DisplayUtil.roundScaleWidth(piecePositions[i].x);
            int topMargin = DisplayUtil.roundScaleHeight(piecePositions[i].y);
            FrameLayout.LayoutParams pieceParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            pieceParams.setMargins(leftMargin, topMargin, 0, 0);
            pieceView.setLayoutParams(pieceParams);
            dragLayer.addView(pieceView);
            pieceImageViews.add(pieceView);
            pieceView.setAlpha(0.0f);
            Rect bounds = new Rect(leftMargin, topMargin, width + leftMargin, height + topMargin);
            dragController.addTarget(new DropTarget(this, i, bounds, padding));
        }
    }

    /**
     * The draggable pieces in the tray, all at their slot and hidden until their turn.
     */
    private void createPuzzlePieces() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        pieceHolders = new ArrayList<>();
        Resources resources = getResources();
        Point[] canvasPositions = puzzleData.getSlotPositions();
        int backgroundWidth = puzzleBackground.getLayoutParams().width;
        float backgroundLeftPos = ((FrameLayout.LayoutParams) puzzleBackground.getLayoutParams()).leftMargin;
        int backgroundMiddle = (int) (backgroundLeftPos + backgroundWidth / 2.0f);
        int index = 0;
        for (int resId : pieceResIds) {
            AnimatedModelView pieceHolder = new AnimatedModelView(getContext());
            DisplayUtil.setBackgroundDrawable(pieceHolder, DisplayUtil.getDrawable(resources, resId));
            BitmapFactory.decodeResource(resources, resId, options);
            int height = DisplayUtil.scaleHeightRound(options.outHeight);
            int width = DisplayUtil.scaleWidthRound(options.outWidth);
            int pieceScaledWidth = DisplayUtil.scaleWidthRound(pieceSizes[index].x);
            int pieceScaledHeight = DisplayUtil.scaleHeightRound(pieceSizes[index].y);
            int leftMargin = DisplayUtil.roundScaleWidth(canvasPositions[index].x);
            int topMargin = DisplayUtil.roundScaleHeight(canvasPositions[index].y);
            // On wide screens, pieces shrink to 89% and are centred on the tray, shifted right by
            // 2% of its width.
            if (DisplayUtil.isWideScreen) {
                pieceScaledWidth *= 0.89f;
                pieceScaledHeight *= 0.89f;
                leftMargin = (int) (backgroundMiddle - pieceScaledWidth / 2 + 0.02f * backgroundWidth);
            }
            FrameLayout.LayoutParams pieceParams = new FrameLayout.LayoutParams(pieceScaledWidth, pieceScaledHeight, Gravity.TOP | Gravity.START);
            pieceParams.setMargins(leftMargin, topMargin, 0, 0);
            pieceHolder.setLayoutParams(pieceParams);
            dragLayer.addView(pieceHolder);
            pieceHolder.setAlpha(0.0f);
            DragItem item = new DragItem(pieceHolder, this, index);
            item.setEnabled(false);
            // The drag scale is the image's own size over its tray size, never below 1.
            float scaleFactorX = (float) width / pieceScaledWidth;
            float scaleFactorY = (float) height / pieceScaledHeight;
            item.setScale(scaleFactorX > 1.0f ? scaleFactorX : 1.0f, scaleFactorY > 1.0f ? scaleFactorY : 1.0f);
            dragController.addItem(item);
            pieceHolders.add(item);
            ++index;
        }
        showNextPiece();
    }

    /**
     * Shows and enables the next piece and the outlines of its group. onDropped calls it only
     * while pieces remain.
     */
    private void showNextPiece() {
        DragItem item = pieceHolders.get(currentPieceIndex);
        View pieceView = (View) item.getView().get();
        if (pieceView != null) {
            pieceView.setAlpha(1.0f);
            item.setEnabled(true);
        }
        for (int index : pieceGroups[currentPieceIndex]) {
            pieceImageViews.get(index).setAlpha(1.0f);
        }
        ++currentPieceIndex;
    }

    private void createMenuButton() {
        int topMargin = DisplayUtil.roundScaleHeight(-11.0f);
        int leftMargin = DisplayUtil.proportionalWidth(topMargin, -11.0f, -13.0f);
        menuButton = new ImageView(getContext());
        DisplayUtil.setBackgroundDrawable(menuButton, DisplayUtil.getDrawable(getResources(), puzzleData.getBackButtonImage()));
        int height = DisplayUtil.scaleHeightRound(108);
        float heightF = height;
        int width = DisplayUtil.proportionalWidth(heightF, 108.0f, 132.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        params.setMargins(leftMargin, topMargin, 0, 0);
        menuButton.setLayoutParams(params);
        menuButton.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
        // The touch area is 20% larger than the button so near misses still count.
        FrameLayout.LayoutParams areaParams = new FrameLayout.LayoutParams((int) (width * 1.2f), (int) (heightF * 1.2f), Gravity.TOP | Gravity.START);
        menuTouchArea = new ImageView(getContext());
        menuTouchArea.setAlpha(0.0f);
        menuTouchArea.setLayoutParams(areaParams);
        menuTouchArea.setOnTouchListener(new PressReleaseListener() {
            @Override
            public void onTap(View view) {
                menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                openMenu();
            }
        });
        touchController.addView(menuTouchArea, true);
        dragLayer.addView(menuButton);
        dragLayer.addView(menuTouchArea);
    }

    private void openMenu() {
        ParentActivity parent = getParentActivity();
        if (parent != null) {
            parent.showScreen(Screen.MENU, 0);
        }
    }

    private void createMagicStars() {
        magicStarsView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(748), DisplayUtil.scaleHeightRound(372), Gravity.TOP | Gravity.START);
        magicStarsView.setLayoutParams(params);
        magicStarsView.setX(DisplayUtil.roundScaleWidth(215.0f));
        magicStarsView.setY(DisplayUtil.roundScaleHeight(174.0f));
        AnimatedFrames animation = new AnimatedFrames();
        animation.setFrameResIds(R.drawable.firetruck_magic_stars_0, R.drawable.firetruck_magic_stars_1,
                R.drawable.firetruck_magic_stars_2, R.drawable.firetruck_magic_stars_3, R.drawable.firetruck_magic_stars_4);
        animation.setFrameDelays(1, 2, 3, 4, 0, 1, 1);
        animation.setToFrame(0);
        animation.setFrameDuration(8);
        animation.setInitialized(true);
        magicStarsView.setModels(animation);
        magicStarsView.onFinished();
        magicStarsView.addListener2(this);
        dragLayer.addView(magicStarsView);
        soundPlayer.playSound(getContext(), R.raw.magic_wand);
        frameLoop.addVisitor(magicStarsView);
    }

    /**
     * Turns the driving scene on or off.
     */
    void setAnimationsRunning(boolean running) {
        carGroup.setCarAnimating(running);
    }

    /**
     * Back to normal speed: the engine plays at its own pitch.
     */
    void resetSpeeds() {
        engineSound.setPlaybackRate(1.0f);
    }

    /**
     * The caught thief steps by its start offset to the car; CarEnterListener then opens the door.
     */
    void animatePieceIntoPlace(ThiefSceneBase thief) {
        int[] offset = thief.getStartOffsetXY();
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(thief,
                PropertyValuesHolder.ofFloat("translationX", thief.getTranslationX() + offset[0]),
                PropertyValuesHolder.ofFloat("translationY", thief.getTranslationY() + offset[1]));
        animator.setDuration(300);
        animator.addListener(new CarEnterListener(this, thief));
        animator.start();
    }

    /**
     * A new round after the prison is filled: the car is empty again and drives on.
     */
    void restartRound() {
        gameState.caughtCount = 0;
        setAnimationsRunning(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.police_car_view, container, false);
        dragLayer = (JakeDragLayer) rootView.findViewById(R.id.layer6);
        dragLayer.setClipChildren(false);
        soundPlayer = new SoundPlayer();
        soundPlayer.start();
        gameState = new GameState();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.stopMusic();
            }
        }, 520);
        focusTracker = new FocusStateTracker(this);
        currentPieceIndex = 0;
        // Placed pieces go in from child 0 upward, in drop order, under the outlines still to be
        // filled, the tray and the menu button.
        nextChildIndex = 0;
        puzzleData = PieceType.PUZZLE_1.getPuzzleInfo();
        pieceResIds = puzzleData.getSmallImages();
        pieceFrameIds = puzzleData.getLargeImages();
        pieceBounds = puzzleData.getPieceSizes();
        pieceImageIds = puzzleData.getBaseImages();
        piecePositions = puzzleData.getScatterPositions();
        pieceSoundIds = puzzleData.getSoundEffects();
        pieceCount = pieceResIds.length;
        pieceCompletedCount = 0;
        pieceSizes = puzzleData.getTargetPositions();
        pieceGroups = puzzleData.getLinkedPieces();

        loadSounds();
        DisplayUtil.setBackgroundResource(getResources(), dragLayer, R.drawable.iphone5_car_background);
        touchController = new GlobalTouchController.TouchLock();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        frameLoop = AnimatorFactory.create(this, getContext());
        createPuzzleBackground();
        createPieces();
        createPuzzlePieces();
        createMenuButton();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) puzzleBackground.getLayoutParams();
        dragController.setTouchBounds(new Rect(params.leftMargin, params.topMargin, params.width + params.leftMargin, params.height + params.topMargin));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        frameLoop.handleCommand(CarAction.STOP_AND_FULL_RELEASE, focusTracker);
        if (dragLayer != null) {
            DisplayUtil.recycleViewBackground(dragLayer);
        }
        if (menuButton != null) {
            DisplayUtil.recycleViewBackground(menuButton);
        }
        if (puzzleBackground != null) {
            DisplayUtil.recycleViewBackground(puzzleBackground);
        }
        if (pieceImageViews != null) {
            for (View view : pieceImageViews) {
                DisplayUtil.recycleViewBackground(view);
            }
            pieceImageViews.clear();
            pieceImageViews = null;
        }
        if (placedPieces != null) {
            for (View view : placedPieces) {
                DisplayUtil.recycleViewBackground(view);
            }
            placedPieces.clear();
            placedPieces = null;
        }
        if (pieceHolders != null) {
            for (DragItem item : pieceHolders) {
                View pieceView = (View) item.getView().get();
                if (pieceView != null) {
                    DisplayUtil.recycleViewBackground(pieceView);
                }
            }
            pieceHolders.clear();
            pieceHolders = null;
        }
        if (engineSound != null) {
            engineSound.release();
            engineSound = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundPlayer.shutdown();
    }

    @Override
    public void onPause() {
        super.onPause();
        focusTracker.onFocusEvent(FocusStateTracker.FocusState.pause);
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (DisplayUtil.isSoundEnabled()) {
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, DisplayUtil.screenLongSide, DisplayUtil.screenShortSide));
            }
            handler.removeCallbacksAndMessages(null);
            frameLoop.handleCommand(CarAction.STOP_AND_SOFT_RELEASE, focusTracker);
        } else {
            frameLoop.handleCommand(CarAction.PAUSE, focusTracker);
        }
        if (engineSound != null) {
            engineSound.pause();
        }
        soundPool.autoPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        focusTracker.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
        soundPool.autoResume();
        if (engineSound != null) {
            engineSound.resume();
        }
    }

    @Override
    public View createContentView() {
        return dragLayer;
    }

    @Override
    public void onPaused() {
        frameLoop.handleCommand(CarAction.START, focusTracker);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            focusTracker.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            focusTracker.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onPicked(DragItem dragItem) {
        View pieceView = (View) dragItem.getView().get();
        if (pieceView != null) {
            DisplayUtil.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            pieceView.animate().scaleX(dragItem.getScaleX()).scaleY(dragItem.getScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onDropped(DragItem dragItem, DropTarget dropTarget) {
        dragItem.setEnabled(false);
        ++pieceCompletedCount;
        final int sound = pieceSoundIds[dropTarget.targetId];
        pieceImageViews.get(dropTarget.targetId).setAlpha(0.0f);
        View createdView = new GameImageViewInterpolated(getContext());
        DisplayUtil.setBackgroundDrawable(createdView, DisplayUtil.getDrawable(getResources(), pieceFrameIds[dropTarget.targetId]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(), Gravity.TOP | Gravity.START);
        createdView.setX(dropTarget.bounds.left);
        createdView.setY(dropTarget.bounds.top);
        createdView.setLayoutParams(params);
        dragLayer.addView(createdView, nextChildIndex++);
        if (placedPieces == null) {
            placedPieces = new ArrayList<>();
        }
        placedPieces.add(createdView);
        // A placed piece plays its sound again when tapped.
        createdView.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View view, float pressedX, float pressedY) {
                if (getActivity() != null) {
                    soundPlayer.playSound(getContext(), sound);
                }
            }
        });
        if (!DisplayUtil.isCoordsEnabled()) {
            createdView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        // Registered below the menu touch area, so the menu button stays on top for touches.
        touchController.addViewBefore(createdView, menuTouchArea, true);
        soundPlayer.playSound(getContext(), sound);
        if (pieceCompletedCount == pieceCount) {
            // The menu is locked until the stars are over.
            touchController.setViewEnabled(menuTouchArea, false);
            soundPlayer.playSoundWithVolume(getContext(), R.raw.sucess6_short_extreme, 0.75f);
            createMagicStars();
        } else {
            showNextPiece();
        }
    }

    @Override
    public void onReleased(DragItem dragItem) {
    }

    @Override
    public void onEntered(DragItem dragItem, DropTarget dropTarget) {
    }

    @Override
    public void onExited(DragItem dragItem, DropTarget dropTarget) {
    }

    @Override
    public void onModelEvent(UpdateListener target, int phase, AnimatedModelView.AnimationEvent event) {
        // The stars play once; then they leave the loop, the menu works again and the view is
        // removed on the next post.
        if (event == AnimatedModelView.AnimationEvent.ANIMATION && target == magicStarsView) {
            frameLoop.removeVisitor(target);
            touchController.setViewEnabled(menuTouchArea, true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        dragLayer.removeView(magicStarsView);
                    }
                }
            });
        }
    }

    @Override
    public void onAnimationStarted(UpdateListener target) {
    }

    @Override
    public void onAnimationPaused(UpdateListener target) {
    }

    @Override
    public void onAnimationResumed(UpdateListener target) {
    }

    @Override
    public void onAnimationEnd2(UpdateListener target) {
    }

    @Override
    public void onFrame(UpdateListener target) {
    }

    @Override
    public void onStateChanged(UpdateListener target) {
    }

    @Override
    public void onFrameAttached(ViewRegistry registry) {
    }

    @Override
    public void onFrameDetached(ViewRegistry registry) {
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onFinished() {
    }

    /**
     * The police round: day or night, the round number and the thieves caught so far. It is the
     * day/night provider of the scene.
     */
    static class GameState implements DayModeProvider {
        boolean daytime = true;
        int level;
        private int caughtCount;
        private boolean needsUpdate;
        private final ShuffledCycle thiefCycle = new ShuffledCycle(4, 0);

        @Override
        public boolean isDay() {
            return daytime;
        }

        int getCaughtCount() {
            return caughtCount;
        }

        void incrementCaughtCount() {
            ++caughtCount;
        }

        void setNeedsUpdate(boolean needsUpdate) {
            this.needsUpdate = needsUpdate;
        }

        /**
         * Acts only when an update was asked for, once per request.
         */
        void update() {
            if (needsUpdate) {
                needsUpdate = false;
            }
        }

        /**
         * The next thief kind, 0 to 3, in the order of PoliceCarThieves.SceneType.
         */
        int next() {
            return thiefCycle.next();
        }
    }

    /**
     * The police car with its riders. Like every PoliceCarView it is screen-sized at the origin, so
     * a position in it is a drag-layer position plus the group's own offset (its translationX while
     * it hunts). Prisoners and their tools are its children.
     */
    static class CarGroupView extends PoliceCarView {
        final PoliceCarFragment fragment;

        CarGroupView(PoliceCarFragment fragment) {
            super(fragment.getContext());
            this.fragment = fragment;
        }

        /**
         * No art for the open-door shadow exists yet, so this does nothing.
         */
        void showShadow() {
        }

        /**
         * The counterpart of showShadow; nothing to undo yet.
         */
        void restoreCar() {
        }

        void setNightLightVisible(boolean visible) {
            setLightsOn(visible);
        }

        /**
         * Starts or stops the body's bounce frames.
         */
        void setCarAnimating(boolean animating) {
            carView.getCurrentModelInUse().setInitialized(animating);
        }

        /**
         * The seat for the thief caught as number caughtIndex: the officer's window, moved by the
         * thief's own offset for that seat.
         */
        float[] getPrisonerPosition(ThiefSceneBase thief, int caughtIndex) {
            int[] offset = thief.getModelOffsetXY(caughtIndex);
            return new float[]{officerView.getX() + offset[0], officerView.getY() + offset[1]};
        }

        void addPrisonerToCar(ThiefSceneBase thief) {
            addView(thief);
        }

        /**
         * The tool rides at the thief's place in the car.
         */
        void addCarPrisoner(ThiefSceneBase thief, View tool) {
            thief.setToolCoords(tool);
            addView(tool);
        }

        void removePrisoner(ThiefSceneBase thief) {
            removeView(thief);
        }

        /**
         * The prisoner hops up out of the car. CarMoveListener then moves it to the drag layer,
         * where animateDropIn lets it fall by the same height.
         */
        Animator createPrisonerAnimation(ThiefSceneBase thief, int index) {
            float hop = DisplayUtil.scaleHeightRound(120);
            Animator animator = ObjectAnimator.ofFloat(thief, "translationY", thief.getTranslationY() - hop);
            animator.setDuration(600);
            animator.addListener(new CarMoveListener(this, getX(), thief, getY(), index, hop));
            return animator;
        }

        /**
         * The prisoner falls by dropDistance; PlaceCarListener then puts it in the prison house,
         * in slot index of as many slots as there are prisoners.
         */
        void animateDropIn(ThiefSceneBase thief, int index, float dropDistance) {
            Animator animator = ObjectAnimator.ofFloat(thief, "translationY", thief.getTranslationY() + dropDistance);
            animator.setDuration(400);
            animator.addListener(new PlaceCarListener(this, thief, index, fragment.gameState.getCaughtCount(), 0));
            animator.start();
        }
    }

    /**
     * The prison the prisoners are unloaded into; its children are the prisoners.
     */
    static class PrisonHouse extends FrameLayout {
        PrisonHouse(Context context) {
            super(context);
        }

        void addPrisoner(ThiefSceneBase thief) {
            addView(thief);
        }

        /**
         * Slots stand side by side, each as wide as the thief at the 0.8 scale PlaceCarRunnable
         * gives it, in house coordinates.
         */
        float[] computePrisonerPosition(ThiefSceneBase thief, int slot) {
            return new float[]{slot * thief.getWidth() * 0.8f, 0.0f};
        }
    }
}
