package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scene fragment for the boat puzzle. The player drags pieces onto their slots, and once every
 * slot is filled the boat scene is set up. It also owns the splash animations, the treasure
 * pickups and all the sounds and bitmaps it creates.
 */
public class BoatScene extends BaseFragment implements FocusStateTracker.StateListener, DragDrop.DropTargetListener, DragDrop.DragItemCallback, AnimationCallback, AnimationListener {

    /**
     * Computed once when the class loads, so it reflects the display scale known at that moment.
     */
    private static final float SIZE_SCALE = DisplayUtil.scaleWidth(0.35f);
    private final Object lock = new Object();
    String logTag = "boat";
    private GameImageViewInterpolated splashView;
    private ImageView bubbleImage;
    private ImageView driveButton;
    private ImageView fishingButton;
    private ToggleImageView flipImage;
    ToggleImageView boatImage;
    private ImageView boatImage2;
    private BaseDudeView.DiverView boatSprite;
    private BaseDudeView.FishermanView anchorView;
    BoatView boatView;
    private JakeDragLayer dragLayer;
    GlobalTouchController.TouchLock touchController;
    private int dropOffset;
    private ViewRegistry layerManager;
    private LoopingAudioClip engineSound;
    private GameImageViewInterpolated centerSplash;
    private GameImageViewInterpolated boatBody;
    private GameImageViewInterpolated boatHull;
    private TiledBackgroundLayout fishingOverlay;
    private ImageView backgroundView;
    private GameImageViewInterpolated boatFrontPiece;
    private GameImageViewInterpolated boatMidPiece;
    private GameImageViewInterpolated boatSidePiece;
    private GameImageViewInterpolated anchorSprite;
    private GameImageViewInterpolated treasureItem;
    private BgMusicPlayer bubbleController;
    private PuzzleTheme touchHandler;
    private SparseIntArray soundIds;
    private int boatStep;
    private float boatStartY = 0f;
    private FishFactory boatState;
    private DragDrop.DragController dragController;
    private List<DragDrop.DragItem> draggableViews;
    private List<GameImageViewInterpolated> fishSprites;
    private BitmapDrawable boatFlipDrawable;
    private BitmapDrawable boatNormalDrawable;
    private TickTimer ambience;
    private int addedViewCount;
    private GameImageViewInterpolated animatingView;
    private int bobDirection;
    private int puzzleCount;
    private int collectedCount;
    private int puzzleStep;
    private Point[] hookPoints;
    private int[][] pieceSlots;
    private int[] fishCounts;
    private Point[] puzzleTargets;
    private boolean[] activeSlots;
    private int[] fishResIds;
    private Point[] boatPoints;
    private SoundPool soundPool;
    private ArrayList<View> boatLayers;
    private int[] boatSlots;
    private boolean animating;
    private int[] pieceOrder;
    FishingStateMachine boatController;
    private FocusStateTracker activityEvents;
    private AtomicBoolean running;
    SoundPoolThreadPlaceholder soundPlayer;
    Handler handler = new Handler();
    private AtomicBoolean firstPickup;
    private ImageView buttonBackground;

    static class ToggleImageView extends ImageView {

        private BitmapDrawable firstBitmap;
        private BitmapDrawable secondBitmap;
        /**
         * Tracks which of the two bitmaps is the current background. setBitmaps shows the first
         * bitmap but does not reset this flag, so after calling it again the next toggle may show
         * the first bitmap again.
         */
        private boolean firstShown = true;

        public ToggleImageView(Context context) {
            super(context);
        }

        /**
         * The background is cleared before the bitmaps are recycled, so the view is never left
         * drawing a recycled bitmap. Both bitmaps are recycled, so the view cannot be toggled
         * afterwards.
         */
        public void recycleBitmaps() {
            DisplayUtil.setBackgroundDrawable(this, null);
            if (firstBitmap != null) {
                DisplayUtil.recycleBitmap(firstBitmap.getBitmap());
            }
            if (secondBitmap != null) {
                DisplayUtil.recycleBitmap(secondBitmap.getBitmap());
            }
        }

        public void setBitmaps(int firstBitmapResource, int secondBitmapResource) {
            firstBitmap = DisplayUtil.getDrawable(getResources(), firstBitmapResource);
            secondBitmap = DisplayUtil.getDrawable(getResources(), secondBitmapResource);
            DisplayUtil.setBackgroundDrawable(this, firstBitmap);
        }

        /**
         * Flips between the two bitmaps on each call. This relies on setBitmaps having run;
         * otherwise the background is set to null.
         */
        public void toggleImage() {
            if (firstShown) {
                DisplayUtil.setBackgroundDrawable(this, secondBitmap);
                firstShown = false;
            } else {
                DisplayUtil.setBackgroundDrawable(this, firstBitmap);
                firstShown = true;
            }
        }
    }

    /**
     * Builds a looping two-frame splash that stays idle until a place method sets its model
     * initialized.
     */
    public GameImageViewInterpolated createBoatSplash() {
        AnimatedFrames repeating = new AnimatedFrames(0, true);
        repeating.setFrameResIds(R.drawable.boat_diver_splash_0, R.drawable.boat_diver_splash_1);
        repeating.setFrameDelays(0, 1, 1);
        repeating.setToFrame(0);
        repeating.setFrameDuration(8);
        // Left uninitialized so the splash does not play on creation; placeDivingSplash and
        // placeBoatSplash start it by setting this to true.
        repeating.setInitialized(false);
        GameImageViewInterpolated interpolatedBoatBackground = new GameImageViewInterpolated(getContext());
        int width = DisplayUtil.scaleWidthRound(366);
        int height = DisplayUtil.scaleHeightRound(166);
        interpolatedBoatBackground.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START));
        interpolatedBoatBackground.addListener2(animationListener);
        interpolatedBoatBackground.setModels(repeating);
        interpolatedBoatBackground.onFinished();
        // Inserted directly above boatView, so the splash draws over the boat but under every view
        // added later.
        int index = dragLayer.indexOfChild(boatView) + 1;
        dragLayer.addView(interpolatedBoatBackground, index);
        layerManager.register(interpolatedBoatBackground);
        return interpolatedBoatBackground;
    }

    /**
     * Same setup as createBoatSplash, with four larger frames. placeDiveSplash and placeSinkSplash
     * reuse the returned view.
     */
    public GameImageViewInterpolated createPushSplash() {
        AnimatedFrames once = new AnimatedFrames(0, true);
        once.setFrameResIds(R.drawable.boat_push_splash_0, R.drawable.boat_push_splash_1, R.drawable.boat_push_splash_2, R.drawable.boat_push_splash_3);
        once.setFrameDelays(0, 1, 2, 3, 3);
        once.setToFrame(0);
        once.setFrameDuration(5);
        once.setInitialized(false);
        int width = DisplayUtil.scaleWidthRound(569);
        int height = DisplayUtil.scaleHeightRound(270);
        GameImageViewInterpolated interpolatedBoatBackground = new GameImageViewInterpolated(getContext());
        interpolatedBoatBackground.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START));
        interpolatedBoatBackground.addListener2(animationListener);
        interpolatedBoatBackground.setModels(once);
        interpolatedBoatBackground.onFinished();
        int index = dragLayer.indexOfChild(boatView) + 1;
        dragLayer.addView(interpolatedBoatBackground, index);
        layerManager.register(interpolatedBoatBackground);
        return interpolatedBoatBackground;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.police_car_view, container, false);
        dragLayer = root.findViewById(R.id.layer6);
        dropOffset = DisplayUtil.roundScaleHeight(-101.0f);
        boatController = new FishingStateMachine();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.stopMusic();
            }
        }, 520);
        activityEvents = new FocusStateTracker(this);
        puzzleStep = 0;
        // The tutorial flag is read once here. onPicked clears it on the first pickup only.
        firstPickup = new AtomicBoolean(AppPrefs.isTutorial(getContext()));
        // This is the child index where the first dropped piece is inserted. onDropped increments
        // it, so later pieces stack above earlier ones.
        addedViewCount = 6;

        //choose what puzzle
        touchHandler = PuzzleId.PUZZLE_2.getPuzzleInfo();
        boatSlots = touchHandler.getSmallImages();
        fishCounts = touchHandler.getLargeImages();
        // Only the entry at index 6 starts active.
        activeSlots = new boolean[]{false, false, false, false, false, false, true, false};
        boatPoints = touchHandler.getPieceSizes();
        fishResIds = touchHandler.getBaseImages();
        puzzleTargets = touchHandler.getScatterPositions();
        pieceOrder = touchHandler.getSoundEffects();
        // The number of drops needed before the boat scene is set up; onDropped compares
        // collectedCount against it.
        puzzleCount = boatSlots.length;
        collectedCount = 0;
        hookPoints = touchHandler.getTargetPositions();
        pieceSlots = touchHandler.getLinkedPieces();
        bobDirection = -1;
        animating = false;
        boatStep = 0;
        running = new AtomicBoolean(false);
        soundPlayer = new SoundPoolThreadPlaceholder();
        soundPlayer.start();
        loadSounds();
        boatState = new FishFactory();
        setSceneBackground();
        touchController = new GlobalTouchController.TouchLock();
        dragController = new DragDrop.DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        layerManager = AnimatorFactory.create(this, getContext());
        // These add steps build the layers in drawing order. boatImage2 must exist before its
        // layout params are read below, so addBoatButton has to run first.
        addButtonBar();
        addCloud();
        addWaterLayers();
        addPuzzleBackground();
        addFishSlots();
        addPuzzlePieces();
        addBoatButton();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boatImage2.getLayoutParams();
        // The touch area is the boat button's margin box. For example, left 100, top 50, width 200
        // and height 80 give Rect(100, 50, 300, 130).
        Rect bounds = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);

        dragController.setTouchBounds(bounds);

        engineSound = new LoopingAudioClip(getContext(), R.raw.engine_alt1_real_9);
        engineSound.setSpeed(1.0f);
        bubbleController = new BgMusicPlayer(getContext(), R.raw.a023138925_puzzle_solver_video_game_music_real, R.raw.a026080881_smart_island_vibe_short, 0.7f, 0.7f);
        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logTag, "ondestroy: ");
        // The animators are stopped and released first, so nothing draws from a bitmap that is
        // recycled below.
        layerManager.perform(CarAction.STOP_AND_FULL_RELEASE, activityEvents);
        if (dragLayer != null) {
            DisplayUtil.recycleViewBackground(dragLayer);
        }
        if (buttonBackground != null) {
            DisplayUtil.recycleViewBackground(buttonBackground);
        }
        // The list is cleared and nulled so that a second pass cannot recycle the same views
        // again.
        if (fishSprites != null) {
            for (View nextView : fishSprites) {
                DisplayUtil.recycleViewBackground(nextView);
            }
            fishSprites.clear();
            fishSprites = null;
        }
        removeFishingSprites();
        removeTreasureBackground();
        removeSnowOverlay();
        removeWreckSprite();
        removeFishingDude();
        if (draggableViews != null) {
            for (DragDrop.DragItem dragItem : draggableViews) {
                // The item holds its view by reference that may already be gone, so a null view is
                // skipped.
                View itemView = dragItem.getView().get();
                if (itemView != null) {
                    DisplayUtil.recycleViewBackground(itemView);
                }
            }
            draggableViews.clear();
            draggableViews = null;
        }

        if (bubbleController != null) {
            bubbleController.release();
            bubbleController = null;
        }

        if (engineSound != null) {
            engineSound.release();
            engineSound = null;
        }

        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        if (boatImage != null) {
            boatImage.recycleBitmaps();
        }

        if (boatImage2 != null) {
            DisplayUtil.recycleViewBackground(boatImage2);
        }

        if (bubbleImage != null) {
            DisplayUtil.recycleViewBackground(bubbleImage);
        }

        if (driveButton != null) {
            DisplayUtil.recycleViewBackground(driveButton);
        }
        if (flipImage != null) {
            flipImage.recycleBitmaps();
        }

        if (fishingButton != null) {
            DisplayUtil.recycleViewBackground(fishingButton);
        }
        DisplayUtil.recycleViewBackground(backgroundView);
        // onPicked recycles this drawable and sets it to null on the first pickup, so this check
        // prevents recycling it twice.
        if (boatFlipDrawable != null) {
            DisplayUtil.recycleBitmap(boatFlipDrawable.getBitmap());
        }

        // The sound thread is shut down last, after every player and the SoundPool have been
        // released.
        soundPlayer.shutdown();
    }

    /**
     * The push splash is created and positioned only on the first call. Later calls keep that
     * position and restart the animation.
     */
    public void placeDiveSplash() {
        if (boatFrontPiece == null) {
            boatFrontPiece = createPushSplash();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boatFrontPiece.getLayoutParams();
            float targetWidth = layoutParams.width;
            float targetHeight = layoutParams.height;
            float boatX = boatView.getX() + boatSprite.getX();
            float boatWidth = boatSprite.getWidth();
            float offsetX = DisplayUtil.roundScaleWidth(30.0f);
            // The splash centre sits offsetX inside the right edge of the diver. For example,
            // boatX 500, width 120, offset 30 and a splash width 200 give a left margin of 500 +
            // 120 - 30 - 100 = 490.
            float centerX = boatX + boatWidth - offsetX - (float) targetWidth / 2;
            float boatY = boatImage.getY();
            float offsetY = DisplayUtil.roundScaleHeight(140.0f);
            float centerY = boatY - offsetY - (float) targetHeight / 2;
            layoutParams.leftMargin = (int) centerX;
            layoutParams.topMargin = (int) centerY;
            boatFrontPiece.setLayoutParams(layoutParams);
        } else {
            // Stopping the running animation first lets the initialized flag below replay it from
            // the start.
            boatFrontPiece.stopAnimations();
        }
        boatFrontPiece.setAlpha(1f);
        // Setting the model initialized is what starts the frames playing.
        boatFrontPiece.getCurrentModelInUse().setInitialized(true);
    }

    /**
     * Unlike placeDiveSplash, the position is recomputed on every call, because it follows
     * anchorView's current position.
     */
    public void placeSinkSplash() {
        if (anchorSprite == null) {
            anchorSprite = createPushSplash();
        } else {
            anchorSprite.stopAnimations();
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) anchorSprite.getLayoutParams();
        float targetWidth = layoutParams.width;
        float targetHeight = layoutParams.height;
        float anchorX = anchorView.getX();
        float anchorWidth = anchorView.getWidth();
        float anchorCenterX = anchorX + (float) anchorWidth / 2;
        // When the boat is sinking, the splash shifts right of the anchor centre; otherwise it
        // shifts slightly left.
        float anchorOffset = boatView.state == BoatState.STATE_BOAT_SINK ? DisplayUtil.roundScaleWidth(60.0f) : -DisplayUtil.roundScaleWidth(12.0f);
        float finalX = anchorCenterX + anchorOffset - (float) targetWidth / 2;
        float boatY = boatImage.getY();
        float offsetY = DisplayUtil.roundScaleHeight(140.0f);
        float finalY = boatY - offsetY - (float) targetHeight / 2;
        layoutParams.leftMargin = (int) finalX;
        layoutParams.topMargin = (int) finalY;
        anchorSprite.setLayoutParams(layoutParams);
        anchorSprite.setAlpha(1f);
        anchorSprite.getCurrentModelInUse().setInitialized(true);
    }

    /**
     * Nothing happens when no treasure item exists. The tag on treasureItem selects the image and
     * the sound; any tag other than gold, boot or money falls back to the bottle.
     */
    public void revealTreasure() {
        if (treasureItem == null) {
            return;
        }
        ImageView image;
        int newDrawable;
        int soundId;
        TreasureType type = (TreasureType) treasureItem.getTag();
        if (type == TreasureType.GOLD) {
            newDrawable = R.drawable.boat_diver_treasure_gold_2;
            soundId = R.raw.jewelry_short;
        } else if (type == TreasureType.BOOT) {
            newDrawable = R.drawable.boat_diver_treasure_boot_3;
            soundId = R.raw.chicken_landing;
        } else if (type == TreasureType.MONEY) {
            newDrawable = R.drawable.boat_diver_treasure_money_5;
            soundId = R.raw.coins_short;
        } else {
            newDrawable = R.drawable.boat_diver_treasure_bottle_2;
            soundId = R.raw.a006144430_short;
        }
        image = new ImageView(getContext());
        DisplayUtil.setBackgroundResource(getResources(), image, newDrawable);
        BitmapFactory.Options bitmapBounds = DisplayUtil.getBitmapBounds(getResources(), newDrawable);
        int width = DisplayUtil.scaleWidthRound(bitmapBounds.outWidth);
        int height = DisplayUtil.scaleHeightRound(bitmapBounds.outHeight);
        ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        // These copies are final so the touch listener and the posted runnables can capture them.
        int finalId = soundId;
        final ImageView finalImage = image;
        image.setOnTouchListener(new PointerDownListener() {

            // only the first touch plays the sound until the bounce hands the flag back
            AtomicBoolean pending = new AtomicBoolean(true);

            @Override
            public void onPointerDown(View v, float x, float y) {
                if (pending.compareAndSet(true, false)) {
                    soundPlayer.playSound(getContext(), finalId);
                    bounceView(finalImage, pending);
                }
            }
        });
        image.setLayoutParams(layoutParams);
        // The layout params must be set before computeLandingPoint is called, because it receives
        // the sized image.
        PointF pointF = computeLandingPoint(image);
        layoutParams.setMargins((int) pointF.x, (int) pointF.y, 0, 0);
        // A sleeping boat triggers the dive again after 700 ms. Otherwise the dive state is
        // removed and the image becomes touchable after 500 ms.
        if (boatView.isSleeping()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable can fire after the view is gone, so its work runs only when getActivity()
                    // is not null.
                    if (getActivity() != null) {
                        resetDiverViews();
                        almostSinkBoat(DudeAction.DIVE_AFTER_TREASURE);
                    }
                }
            }, 700L);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        boatController.removeState(DudeAction.DIVE_AFTER_TREASURE);
                        touchController.attach(finalImage, true);
                    }
                }
            }, 500L);
        }
    }

    public void placeDivingSplash() {
        if (boatMidPiece == null) {
            boatMidPiece = createBoatSplash();
        } else {
            boatMidPiece.stopAnimations();
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boatMidPiece.getLayoutParams();
        float targetWidth = layoutParams.width;
        float targetHeight = layoutParams.height;
        float boatX = boatSprite.getX();
        float boatWidth = boatSprite.getWidth();
        float boatCenterX = boatX + (float) boatWidth / 2;
        float offsetX = DisplayUtil.roundScaleWidth(20.0f);
        float startX = boatCenterX - offsetX;
        // The splash centre is placed offsetX left of the diver centre. For example, centre 400,
        // offset 20 and width 366 give an X of 400 - 20 - 183 = 197.
        float finalX = startX - (float) targetWidth / 2;
        float boatY = boatImage.getY();
        float offsetY = DisplayUtil.roundScaleHeight(120.0f);
        float finalY = boatY - offsetY - (float) targetHeight / 2;
        // This splash is positioned with setX and setY rather than margins, so its layout margins
        // stay at zero.
        boatMidPiece.setX(finalX);
        boatMidPiece.setY(finalY);
        boatMidPiece.setAlpha(1f);
        boatMidPiece.getCurrentModelInUse().setInitialized(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        activityEvents.dispatch(FocusStateTracker.FocusState.pause);
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (DisplayUtil.isSoundEnabled()) {
                Rect glitterFx = new Rect(0, 0, DisplayUtil.screenLongSide, DisplayUtil.screenShortSide);
                androidx.core.view.ViewCompat.setClipBounds(dragLayer, glitterFx);
            }
            // This drops every pending post, including the delayed stopMusic call and any treasure
            // runnables.
            handler.removeCallbacksAndMessages(null);
            layerManager.perform(CarAction.STOP_AND_SOFT_RELEASE, activityEvents);
        } else {
            layerManager.perform(CarAction.PAUSE, activityEvents);
        }
        // This assumes onCreateView has run. These players are only set to null in onDestroyView,
        // which comes after onPause.
        engineSound.pause();
        soundPool.autoPause();
        bubbleController.pause();
    }

    public void placeBoatSplash() {
        if (boatSidePiece == null) {
            boatSidePiece = createBoatSplash();
        } else {
            boatSidePiece.stopAnimations();
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boatSidePiece.getLayoutParams();
        float targetWidth = layoutParams.width;
        float targetHeight = layoutParams.height;
        float anchorX = anchorView.getX();
        float anchorWidth = anchorView.getWidth();
        float anchorCenterX = anchorX + (float) anchorWidth / 2;
        float offsetX = DisplayUtil.roundScaleWidth(12.0f);
        float startX = anchorCenterX - offsetX;
        float finalX = startX - (float) targetWidth / 2;
        float boatY = boatImage.getY();
        float offsetY = DisplayUtil.roundScaleHeight(120.0f);
        float finalY = boatY - offsetY - (float) targetHeight / 2;
        boatSidePiece.setX(finalX);
        boatSidePiece.setY(finalY);
        boatSidePiece.setAlpha(1f);
        boatSidePiece.getCurrentModelInUse().setInitialized(true);
    }

    @Override
    public View createContentView() {
        return dragLayer;
    }

    @Override
    public void onResume() {
        super.onResume();
        activityEvents.dispatch(FocusStateTracker.FocusState.onresume_running);
        soundPool.autoResume();
        engineSound.resume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The centre splash is positioned only when first created. Its alpha is reset on reuse, since
     * an earlier run may have faded it out.
     */
    public void showCenterSplash() {
        if (centerSplash == null) {
            centerSplash = createSplashView();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) centerSplash.getLayoutParams();
            float centerX = DisplayUtil.screenLongSide / 2f - layoutParams.width / 2f;
            float currentHeight = boatImage.getY();
            float offsetY = DisplayUtil.scaleHeightRound(220);
            float endY = currentHeight - offsetY - (float) layoutParams.height / 2;
            // Adding 0.5 before the int cast rounds positive values to the nearest pixel, so 100.6
            // becomes 101.
            layoutParams.leftMargin = (int) (centerX + 0.5f);
            layoutParams.topMargin = (int) (endY + 0.5f);
            centerSplash.setLayoutParams(layoutParams);
        } else {
            centerSplash.stopAnimations();
            centerSplash.setAlpha(1f);
        }
        AnimatedFrames displayed = centerSplash.getCurrentModelInUse();
        if (displayed != null) {
            displayed.setInitialized(true);
        }
        soundPlayer.playSound(getContext(), R.raw.a008901863_water_splash);
    }

    protected void playFiremanGreeting() {
        soundPlayer.playSound(getContext(), R.raw.fireman_hello);
        // This requires at least two models. An array shorter than that throws, and only a null
        // entry is skipped.
        AnimatedFrames frame = boatBody.getModels()[1];
        if (frame != null) {
            frame.setInitialized(false);
            frame.setStopped(false);
            // Model 1 is made current and reset, then flagged initialized and stopped, so it shows
            // its first frame without playing.
            boatBody.setCurrentModelInUse(1);
            boatBody.resetCurrentModel();
            boatBody.stopCurrentModel();
            frame.setInitialized(true);
            frame.setStopped(true);
        }
    }

    protected void playDudeCall() {
        soundPlayer.playSound(getContext(), R.raw.a022342825_short_1);
        AnimatedFrames frame = boatHull.getModels()[1];
        if (frame != null) {
            frame.setInitialized(false);
            frame.setStopped(false);
            boatHull.setCurrentModelInUse(1);
            boatHull.resetCurrentModel();
            boatHull.stopCurrentModel();
            frame.setInitialized(true);
            frame.setStopped(true);
        }
    }

    public void animateTreasure(ViewGroup old, ViewGroup newParent, View view, int sinceLayer, Action onFinishTask, float startX, float startY) {
        moveViewToLayer(old, newParent, view, sinceLayer, onFinishTask, startX, startY);
    }

    @Override
    public void onProgress(double progress) {

    }

    @Override
    public void onAnimationStarted(AnimatedTarget target) {

    }

    @Override
    public void onAnimationPaused(AnimatedTarget target) {

    }

    @Override
    public void onStateChanged(AnimatedTarget target) {

    }

    @Override
    public void onFrameAttached(ViewRegistry registry) {

    }

    @Override
    public void onFrame(AnimatedTarget target) {

    }

    @Override
    public void onModelEvent(AnimatedTarget target, int index, AnimatedModel.AnimationEvent animationEvent) {
        // Only the view stored in animatingView is unregistered and brings the hint back;
        // animation events from other targets are ignored.
        if (animationEvent == AnimatedModel.AnimationEvent.ANIMATION && target == animatingView) {
            layerManager.unregister(target);
            setHintVisible(true);
        }
    }

    @Override
    public void onAnimationEnd2(AnimatedTarget target) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            activityEvents.dispatch(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            activityEvents.dispatch(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onAnimationResumed(AnimatedTarget target) {

    }

    @Override
    public void onFrameDetached(ViewRegistry registry) {

    }

    @Override
    public void onPicked(DragDrop.DragItem dragItem) {
        final View view = dragItem.getView().get();
        if (view == null) {
            return;
        }

        // getAndSet makes the tutorial teardown run at most once, even if two pickups arrive
        // together.
        if (firstPickup.getAndSet(false)) {
            synchronized (lock) {
                AppPrefs.setTutorial(getContext(), false);
                View button1 = draggableViews.get(0).getView().get();
                if (button1 != null) {
                    // The first boat layer switches from the tutorial drawable to the normal one
                    // before the tutorial bitmap is recycled.
                    DisplayUtil.setBackgroundDrawable(boatLayers.get(0), boatNormalDrawable);
                    if (boatFlipDrawable != null) {
                        boatFlipDrawable.getBitmap().recycle();
                        boatFlipDrawable = null;
                    }
                }
            }
        }
        // The pickup sound id comes from soundIds, which loadSounds fills; a raw id missing from
        // it gives the SparseIntArray default of 0.
        DisplayUtil.playSound(soundPool, soundIds.get(R.raw.pickup_1));
        view.animate().scaleX(dragItem.getScaleX()).scaleY(dragItem.getScaleY()).setDuration(200).start();
    }

    @Override
    public void onDropped(DragDrop.DragItem dragItem, DragDrop.DropTarget target) {
        // The item is disabled before counting, so the same piece cannot be dropped and counted
        // twice.
        dragItem.setEnabled(false);
        collectedCount++;
        final int finalId = pieceOrder[target.targetId];
        View view = boatLayers.get(target.targetId);
        // The small slot image is hidden rather than removed, so the layer indexes in boatLayers
        // stay stable.
        view.setAlpha(0f);
        GameImageViewInterpolated largeView = new GameImageViewInterpolated(getContext());
        DisplayUtil.setBackgroundDrawable(largeView, DisplayUtil.getDrawable(getResources(), fishCounts[target.targetId]));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), Gravity.TOP | Gravity.START);
        largeView.setX(target.bounds.left);
        largeView.setY(target.bounds.top);
        largeView.setLayoutParams(layoutParams);
        // Each dropped piece goes at the next index, above earlier pieces and below views that
        // were already further up.
        dragLayer.addView(largeView, addedViewCount++);
        if (fishSprites == null) {
            fishSprites = new ArrayList<>();
        }
        fishSprites.add(largeView);
        largeView.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View v, float x, float y) {
                if (getActivity() != null) {
                    soundPlayer.playSound(getContext(), finalId);
                }
            }
        });
        if (!DisplayUtil.isCoordsEnabled()) {
            // The tag marks the view as one that uses view-helper coordinates, and it is set only
            // when coordinates are disabled.
            largeView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        // The view is registered with the touch lock so that taps still reach it outside of
        // dragging.
        touchController.track(largeView, true);
        soundPlayer.playSound(getContext(), finalId);

        // The last drop ends the puzzle; any earlier drop reveals the next group.
        if (collectedCount == puzzleCount) {
            setHintVisible(false);
            setUpBoatScene();
        } else {
            revealNextGroup();
        }
    }

    @Override
    public void onEntered(DragDrop.DragItem dragItem, DragDrop.DropTarget target) {

    }

    public interface Action {
        void execute();
    }

    enum DudeAction {
        NONE, DRIVING_BOAT, STATE_DUDE_FISHING, DIVE_AFTER_TREASURE, CHANGING_SEASON, PUSHING_DUDE_0, FISHING_END, PUSHING_DUDE_1
    }

    public enum BoatState {
        STATE_BOAT_IDLE,
        STATE_BOAT_SINK,
        STATE_BOAT_ALMOST_SINK
    }

    private enum TreasureType {
        GOLD, MONEY, BOOT, BOTTLE
    }

}
