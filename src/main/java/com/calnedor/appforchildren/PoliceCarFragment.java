/*
 * Runs a two-phase game screen on one drag layer: a drag puzzle, then a driving scene with thieves
 * and a prison. onCreateView builds the outlines as drop targets, the tray pieces as disabled drag
 * items and the menu button. Each onDropped either reveals the next piece through showNextPiece
 * or, after the last one, starts the magic stars, whose end event in onModelEvent calls
 * startDriving. From then on sendThief, animatePieceIntoPlace, GameState.update, driveToPrison and
 * restartRound loop over the shared gameState, carGroup and prisonHouse. frameLoop ticks every
 * registered view, and the lifecycle methods send it pause, start and release commands.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;

/**
 * PUZZLE_1: the police car puzzle. The child drags each piece from the tray onto its outline; the
 * car is built one group of outlines at a time and ends with magic stars. Then the police car
 * drives: thieves run in one by one, the car hunts and catches each (HuntCarStepListener,
 * CarEnterListener and their steps), and with four on board it unloads them at the prison
 * (ButtonAnimListener and its steps) and a new round begins.
 */
public class PoliceCarFragment extends BaseFragment implements FocusStateTracker.StateListener, DropTargetListener, DragItemCallback, AnimationCallback, AnimationListener {

    /**
     * The car holds four prisoners, one for each seat the thieves give an offset for
     * (getModelOffsetXY 0 to 3); then it drives to the prison.
     */
    static final int SEATS = 4;

    /**
     * Carries delayed work: the music stop, the stars' removal and the thieves' running sounds.
     * onPause clears every pending post on it when the fragment is being removed.
     */
    final Handler handler = new Handler();
    SoundPool soundPool;
    /**
     * SoundPool ids keyed by raw resource id.
     */
    SparseIntArray soundIds;
    /**
     * Root of both phases. Z order is controlled by nextChildIndex for placed pieces and by
     * addBelowMenu for everything in the driving scene.
     */
    JakeDragLayer dragLayer;
    /**
     * Dispatches every non-drag touch (menu, placed pieces, thieves, prisoners); views are
     * unregistered from it before they are removed.
     */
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
    /**
     * Parallel per-piece arrays, all indexed by the piece and drop-target id. pieceCount is taken
     * from pieceResIds, so every other array needs at least that many entries.
     */
    private int[] pieceResIds;
    private int[] pieceFrameIds;
    private Point[] pieceBounds;
    private int[] pieceImageIds;
    private Point[] piecePositions;
    private int[] pieceSoundIds;
    private Point[] pieceSizes;
    /**
     * pieceGroups[k] lists the outline indexes made visible when the k-th piece is revealed, so
     * one piece can bring several outlines in with it.
     */
    private int[][] pieceGroups;
    private int pieceCount;
    /**
     * Counts drops; the puzzle is complete when it reaches pieceCount.
     */
    private int pieceCompletedCount;
    /**
     * Index of the next tray piece to reveal; it also equals the number of pieces revealed so far.
     */
    private int currentPieceIndex;
    private int nextChildIndex;
    private List<DragItem> pieceHolders;
    private ArrayList<View> pieceImageViews;
    private List<View> placedPieces;
    private ImageView puzzleBackground;
    private ImageView menuButton;
    private ImageView menuTouchArea;
    private GameImageViewInterpolated magicStarsView;
    private OverlayView mountainsView;
    private ScrollingStrip hillsLayer;
    private ImageView roadView;
    private ScrollingStrip roadLinesLayer;
    private BgMusicPlayer musicPlayer;
    /**
     * Where the car waits for a thief; the hunt slides it to 0, where car and drag-layer
     * coordinates agree.
     */
    private float carBackX;

    private void loadSounds() {
        int[] resources = {
                R.raw.pickup_1, R.raw.buttonclick, R.raw.policedoor_open, R.raw.policedoor_close, R.raw.handsflap
        };
        // Routing the ids through a set means a resource listed twice is loaded only once;
        // soundIds then maps each raw id to its pool id.
        Set<Integer> resourceCollection = new HashSet<>();
        for (int id : resources) {
            resourceCollection.add(id);
        }
        soundIds = new SparseIntArray();
        soundPool = DisplayUtil.createSoundPool(6);
        for (int id : resourceCollection) {
            // SoundPool loads asynchronously, so a play issued before a load finishes is silent.
            soundIds.put(id, soundPool.load(getContext(), id, 1));
        }
    }

    private void createPuzzleBackground() {
        puzzleBackground = new ImageView(getContext());
        DisplayUtil.setBackgroundDrawable(puzzleBackground, DisplayUtil.getDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        int height = DisplayUtil.scaleHeightRound(222);
        int width = DisplayUtil.proportionalWidth(height, 222.0f, 210.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        // Pins the tray to the right edge: its left margin is the screen's long side minus its own
        // width.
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
        // Eighteen percent of the screen's short side, handed to every DropTarget as its padding.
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
            // The target rectangle is exactly the outline's margin box in drag-layer coordinates,
            // so onDropped can lay the finished image over the outline using the same bounds.
            Rect bounds = new Rect(leftMargin, topMargin, width + leftMargin, height + topMargin);
            dragController.addTarget(new DropTarget(this, i, bounds, padding));
        }
    }

    /**
     * The draggable pieces in the tray, all at their slot and hidden until their turn.
     */
    private void createPuzzlePieces() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight without
        // allocating a bitmap, which is all the scale calculation needs.
        options.inJustDecodeBounds = true;
        pieceHolders = new ArrayList<>();
        Resources resources = getResources();
        Point[] canvasPositions = puzzleData.getSlotPositions();
        int backgroundWidth = puzzleBackground.getLayoutParams().width;
        float backgroundLeftPos = ((FrameLayout.LayoutParams) puzzleBackground.getLayoutParams()).leftMargin;
        // Horizontal centre of the tray, which the wide-screen layout centres pieces on.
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
                // Example: the tray at left 800 and width 200 gives a middle of 900; a 100-wide
                // piece becomes 89 (the int truncates), so left = 900 - 44 + 4 = 860.
                leftMargin = (int) (backgroundMiddle - pieceScaledWidth / 2 + 0.02f * backgroundWidth);
            }
            FrameLayout.LayoutParams pieceParams = new FrameLayout.LayoutParams(pieceScaledWidth, pieceScaledHeight, Gravity.TOP | Gravity.START);
            pieceParams.setMargins(leftMargin, topMargin, 0, 0);
            pieceHolder.setLayoutParams(pieceParams);
            dragLayer.addView(pieceHolder);
            pieceHolder.setAlpha(0.0f);
            DragItem item = new DragItem(pieceHolder, this, index);
            // Every piece starts disabled; showNextPiece enables them one at a time, so only the
            // current piece can be dragged.
            item.setEnabled(false);
            // The drag scale is the image's own size over its tray size, never below 1.
            float scaleFactorX = (float) width / pieceScaledWidth;
            float scaleFactorY = (float) height / pieceScaledHeight;
            item.setScale(scaleFactorX > 1.0f ? scaleFactorX : 1.0f, scaleFactorY > 1.0f ? scaleFactorY : 1.0f);
            dragController.addItem(item);
            pieceHolders.add(item);
            ++index;
        }
        // Reveals piece 0 and its outline group.
        showNextPiece();
    }

    /**
     * Shows and enables the next piece and the outlines of its group. onDropped calls it only
     * while pieces remain.
     */
    private void showNextPiece() {
        DragItem item = pieceHolders.get(currentPieceIndex);
        // The item holds its view by reference and the view can come back null; in that case the
        // piece stays hidden and disabled, but its outlines still appear and the index still
        // advances.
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
        // Both margins are negative, so the button hangs partly off the top-left corner of the
        // screen.
        int leftMargin = DisplayUtil.proportionalWidth(topMargin, -11.0f, -13.0f);
        menuButton = new ImageView(getContext());
        DisplayUtil.setBackgroundDrawable(menuButton, DisplayUtil.getDrawable(getResources(), puzzleData.getBackButtonImage()));
        int height = DisplayUtil.scaleHeightRound(108);
        float heightF = height;
        int width = DisplayUtil.proportionalWidth(heightF, 108.0f, 132.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        params.setMargins(leftMargin, topMargin, 0, 0);
        menuButton.setLayoutParams(params);
        // With a transparent source, SRC_ATOP leaves the image unchanged; this is the unpressed
        // state, which the tap replaces with a 60 percent black tint (0x99 alpha) as pressed
        // feedback.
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
        // Added after the button, so it lies above it in z order and receives its touches.
        dragLayer.addView(menuTouchArea);
    }

    private void openMenu() {
        // Without a parent activity the tap still clicks and darkens the button but opens nothing.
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
        animation.setFrameOrder(1, 2, 3, 4, 0, 1, 1);
        animation.setToFrame(0);
        animation.setFrameDuration(8);
        animation.setInitialized(true);
        magicStarsView.setModels(animation);
        magicStarsView.onFinished();
        // The stars report to this fragment; their ANIMATION event in onModelEvent ends the puzzle
        // phase.
        magicStarsView.addListener2(this);
        dragLayer.addView(magicStarsView);
        soundPlayer.playSound(getContext(), R.raw.magic_wand);
        // The stars move only while frameLoop ticks them.
        frameLoop.addVisitor(magicStarsView);
    }

    /**
     * Turns the driving scene on or off.
     */
    void setAnimationsRunning(boolean running) {
        // Called with true while driving and with false when the car is parked at the prison, so
        // body bounce and all three scrolling layers stop and start together.
        carGroup.setCarAnimating(running);
        mountainsView.setRunning(running);
        hillsLayer.setRunning(running);
        roadLinesLayer.setRunning(running);
    }

    /**
     * Back to normal speed: the scenery at its starting speeds and the engine at its own pitch.
     */
    void resetSpeeds() {
        // These are the values startDriving passes to each layer's init, so a call restores the
        // starting parallax, with nearer layers moving faster.
        mountainsView.speed = DisplayUtil.scaleWidth(1.4f);
        hillsLayer.speed = DisplayUtil.scaleWidth(7.4f);
        roadLinesLayer.speed = DisplayUtil.scaleWidth(9.0f);
        engineSound.setPlaybackRate(1.0f);
    }

    /**
     * The caught thief steps by its start offset to the car; CarEnterListener then opens the door.
     */
    void animatePieceIntoPlace(ThiefSceneBase thief) {
        int[] offset = thief.getStartOffsetXY();
        // The target is relative: the thief's current translation plus its start offset, so it
        // moves from wherever it stopped.
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(thief,
                PropertyValuesHolder.ofFloat("translationX", thief.getTranslationX() + offset[0]),
                PropertyValuesHolder.ofFloat("translationY", thief.getTranslationY() + offset[1]));
        animator.setDuration(300);
        animator.addListener(new CarEnterListener(this, thief));
        // Set before the animation starts so that showShadow and CarEnterListener can find the
        // boarding thief.
        carGroup.boardingThief = thief;
        animator.start();
    }

    /**
     * A new round after the prison is filled: the car is empty again and drives on, the prison
     * with its prisoners is left behind, day turns to night or back, and the next thief comes.
     */
    void restartRound() {
        // Empties the seats; GameState.update then sends thieves again until four are caught.
        gameState.caughtCount = 0;
        ++gameState.level;
        // gameState is the scene's DayModeProvider (OverlayView receives it), so flipping this
        // switches the scenery between day and night.
        gameState.daytime = !gameState.daytime;
        setAnimationsRunning(true);
        // Slides the prison to x = -width, fully off the left edge.
        Animator animator = ObjectAnimator.ofFloat(prisonHouse, "x", -prisonHouse.getLayoutParams().width);
        animator.setDuration(2000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment may be detached after these 2 seconds; cleanup is then skipped.
                if (getActivity() != null) {
                    for (int i = 0; i < prisonHouse.getChildCount(); ++i) {
                        View prisoner = prisonHouse.getChildAt(i);
                        // Each prisoner is unregistered from the frame loop and the touch
                        // controller before removal, so it is no longer ticked or touched.
                        frameLoop.removeVisitor((UpdateListener) prisoner);
                        touchController.removeView(prisoner);
                    }
                    prisonHouse.removeAllViews();
                    // Parks the house just off the right edge, ready for the next driveToPrison.
                    prisonHouse.setX(DisplayUtil.screenLongSide);
                }
            }
        });
        animator.start();
        // The next thief is sent at once, while the prison is still sliding away.
        sendThief();
    }

    /**
     * The next thief, of the kind the game state picks, runs in from the right with its loot
     * sounds; HuntCarStepListener sends the car when it stops. It can be tapped once caught.
     */
    void sendThief() {
        // The thief's kind comes from gameState, whose next() cycles through all four kinds.
        final ThiefSceneBase thief = PoliceCarThieves.createThiefForState(getContext(), gameState);
        thiefView = thief.createToolView();
        thief.addListener2(new HuntCarStepListener(this, thief, 0.0f));
        thief.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View view, float pressedX, float pressedY) {
                thief.playAlarm();
            }
        });
        addBelowMenu(thief);
        // Added below the menu both in the layer and in touch order.
        touchController.addViewBefore(thief, menuTouchArea, false);
        thief.onFinished();
        frameLoop.addVisitor(thief);
        thief.getCurrentModelInUse().setStopped(true);
        thief.getCurrentModelInUse().setInitialized(true);
        // The sounds are scheduled on handler, so onPause's removeCallbacksAndMessages drops any
        // still pending when the fragment is being removed.
        thief.playRunningSounds(handler);
        // Back to where the car waits, so the hunt slides it forward again.
        ObjectAnimator.ofFloat(carGroup, "translationX", carBackX).setDuration(1000).start();
    }

    /**
     * The car is full: it falls back while the prison comes in from the right; there the scenery
     * stops and the prisoners get out one by one.
     */
    void driveToPrison() {
        // The car falls back over 1 second while the prison takes 2 seconds to arrive, so it is
        // back before the prison stops.
        ObjectAnimator.ofFloat(carGroup, "translationX", carBackX).setDuration(1000).start();
        // The prison stops at 600 design units from the left.
        Animator animator = ObjectAnimator.ofFloat(prisonHouse, "x", DisplayUtil.roundScaleWidth(600.0f));
        animator.setDuration(2000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (getActivity() != null) {
                    setAnimationsRunning(false);
                    // Unloading starts only once the scenery has stopped.
                    carGroup.unloadPrisoners();
                }
            }
        });
        animator.start();
    }

    private void addBelowMenu(View view) {
        // Inserting at the menu button's index pushes the button and its touch area up by one, so
        // every scene view lands beneath them. Example: with the button at index 12, the new view
        // takes 12 and the button moves to 13.
        dragLayer.addView(view, dragLayer.indexOfChild(menuButton));
    }

    /**
     * After the stars: the tray and the pieces give way to the police car on the road, the
     * scenery scrolls, engine and music start and the first thief comes.
     */
    private void startDriving() {
        // Removes every puzzle view: the tray, the outlines, the placed pieces (also from touch
        // handling) and the tray pieces.
        dragLayer.removeView(puzzleBackground);
        for (View view : pieceImageViews) {
            dragLayer.removeView(view);
        }
        for (View view : placedPieces) {
            touchController.removeView(view);
            dragLayer.removeView(view);
        }
        for (DragItem item : pieceHolders) {
            dragLayer.removeView((View) item.getView().get());
        }
        // The pieces are gone; a collected one left in the controller would swallow every tap.
        dragController.clear();
        // Each layer goes right under the menu, so the call order sets the depth: mountains,
        // hills, road, road lines, car, then prison on top.
        mountainsView = new OverlayView(getContext(), gameState);
        mountainsView.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(304), Gravity.TOP | Gravity.START));
        mountainsView.setY(DisplayUtil.roundScaleHeight(10.0f));
        addBelowMenu(mountainsView);
        mountainsView.init(new int[]{R.drawable.car_mountain_0, R.drawable.car_mountain_1}, DisplayUtil.scaleWidth(1.4f), DisplayUtil.roundScaleWidth(450.0f), DisplayUtil.roundScaleWidth(400.0f));
        hillsLayer = new ScrollingStrip(getContext());
        hillsLayer.setY(DisplayUtil.roundScaleHeight(56.0f));
        hillsLayer.init(getContext(), new int[]{R.drawable.car_hills_0, R.drawable.car_hills_1, R.drawable.car_hills_2, R.drawable.car_hills_3, R.drawable.car_hills_4}, DisplayUtil.scaleWidth(7.4f));
        addBelowMenu(hillsLayer);
        roadView = new ImageView(getContext());
        DisplayUtil.setBackgroundResource(getResources(), roadView, R.drawable.car_road);
        roadView.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(137), Gravity.TOP | Gravity.START));
        roadView.setY(DisplayUtil.roundScaleHeight(445.0f));
        addBelowMenu(roadView);
        roadLinesLayer = new ScrollingStrip(getContext());
        roadLinesLayer.setY(DisplayUtil.roundScaleHeight(481.0f));
        roadLinesLayer.init(getContext(), new int[]{R.drawable.car_road_lines_0, R.drawable.car_road_lines_1}, DisplayUtil.scaleWidth(9.0f));
        addBelowMenu(roadLinesLayer);
        carGroup = new CarGroupView(this);
        carGroup.setup(0, frameLoop);
        // The car waits 250 scaled units left of its origin; the hunt slides it to 0.
        carBackX = -DisplayUtil.scaleWidth(250.0f);
        carGroup.setTranslationX(carBackX);
        addBelowMenu(carGroup);
        prisonHouse = new PrisonHouse(getContext());
        prisonHouse.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(520), DisplayUtil.scaleHeightRound(460), Gravity.TOP | Gravity.START));
        prisonHouse.setX(DisplayUtil.screenLongSide);
        prisonHouse.setY(DisplayUtil.roundScaleHeight(20.0f));
        addBelowMenu(prisonHouse);
        // Registered with frameLoop so they scroll on every frame.
        frameLoop.addVisitor(mountainsView);
        frameLoop.addVisitor(hillsLayer);
        frameLoop.addVisitor(roadLinesLayer);
        engineSound = new EngineSoundPlayer(getContext(), R.raw.engine_alt1_real_9);
        engineSound.setVolume(0.4f);
        engineSound.start();
        resetSpeeds();
        setAnimationsRunning(true);
        musicPlayer.play();
        // The first thief starts the catch loop.
        sendThief();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.police_car_view, container, false);
        dragLayer = rootView.findViewById(R.id.layer6);
        // Lets children draw outside their bounds, as the menu button with negative margins and
        // the off-screen scene views do.
        dragLayer.setClipChildren(false);
        soundPlayer = new SoundPlayer();
        soundPlayer.start();
        gameState = new GameState();
        // Stops MusicPlayer's music after 520 ms; because the stop is posted on handler, it is
        // cancelled if the fragment is removed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.stopMusic();
            }
        }, 520);
        focusTracker = new FocusStateTracker(this);
        // Starts at the first piece; showNextPiece advances it.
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

        // The build order matters: createPuzzlePieces reads the tray's layout params, the outlines
        // are added before the tray pieces so the pieces are drawn above them, and the menu comes
        // last so that addBelowMenu always finds it on top.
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
        // The drag controller's touch bounds are the tray's rectangle, the same box
        // createPuzzleBackground laid out.
        dragController.setTouchBounds(new Rect(params.leftMargin, params.topMargin, params.width + params.leftMargin, params.height + params.topMargin));
        // Created here but not started; startDriving calls play and onPaused calls startPlayback.
        musicPlayer = new BgMusicPlayer(getContext(), R.raw.a024465452_carefree_ukulele_fun_short, R.raw.a024465452_carefree_ukulele_fun_short, 0.5f, 0.5f);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Fully releases the frame loop before the views' backgrounds are recycled.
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
        if (roadView != null) {
            DisplayUtil.recycleViewBackground(roadView);
        }
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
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
        // Thieves share one static sound player, which is shut down here.
        ThiefSceneBase.shutdownSoundPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        focusTracker.onFocusEvent(FocusStateTracker.FocusState.pause);
        // When the fragment is being removed, clipping is turned back on, all posted work is
        // dropped and the loop gets a soft release; otherwise the loop is only paused.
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
        // autoPause pauses every active SoundPool stream, and onResume's autoResume restarts them.
        soundPool.autoPause();
        musicPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Music and the frame loop are not restarted here; onPaused sends START to frameLoop and
        // resumes the music.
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
        musicPlayer.startPlayback();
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
            // Grows the piece to the drag scale set in createPuzzlePieces.
            pieceView.animate().scaleX(dragItem.getScaleX()).scaleY(dragItem.getScaleY()).setDuration(200).start();
        }
    }

    @Override
    public void onDropped(DragItem dragItem, DropTarget dropTarget) {
        // Disabled so a placed piece can never be dragged again.
        dragItem.setEnabled(false);
        ++pieceCompletedCount;
        // Copied to a final local so the tap listener below can replay it.
        final int sound = pieceSoundIds[dropTarget.targetId];
        // The outline is hidden and the full-size image takes its place at the same bounds.
        pieceImageViews.get(dropTarget.targetId).setAlpha(0.0f);
        View createdView = new GameImageViewInterpolated(getContext());
        DisplayUtil.setBackgroundDrawable(createdView, DisplayUtil.getDrawable(getResources(), pieceFrameIds[dropTarget.targetId]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(), Gravity.TOP | Gravity.START);
        createdView.setX(dropTarget.bounds.left);
        createdView.setY(dropTarget.bounds.top);
        createdView.setLayoutParams(params);
        dragLayer.addView(createdView, nextChildIndex++);
        // Created on the first drop; startDriving, which iterates it, is only reached after every
        // piece has been dropped.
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
        // Example with six pieces: drops one to five reveal the next piece; the sixth makes the
        // count equal pieceCount and starts the stars.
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
        // The stars play once; then they leave the loop, the menu works again, the view is
        // removed on the next post and the car drives off.
        if (event == AnimatedModelView.AnimationEvent.ANIMATION && target == magicStarsView) {
            frameLoop.removeVisitor(target);
            touchController.setViewEnabled(menuTouchArea, true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached by the time the post runs; the scene is then
                    // not built.
                    if (getActivity() != null) {
                        dragLayer.removeView(magicStarsView);
                        startDriving();
                    }
                }
            });
        }
    }

    /**
     * The remaining AnimationListener and AnimationCallback hooks have empty bodies; only
     * onModelEvent acts.
     */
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
    class GameState implements DayModeProvider {
        boolean daytime = true;
        int level;
        /**
         * Private, but restartRound in the enclosing fragment resets it directly.
         */
        private int caughtCount;
        private boolean needsUpdate;
        /**
         * Supplies the thief kinds; next() documents the order.
         */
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
         * Acts only when an update was asked for, once per request: the next thief while a seat
         * is free, else the prison.
         */
        void update() {
            // Example: with caughtCount 3, a request sends another thief; at 4 (SEATS) the car
            // goes to the prison. A second call without a new setNeedsUpdate does nothing.
            if (needsUpdate) {
                needsUpdate = false;
                if (caughtCount < SEATS) {
                    sendThief();
                } else {
                    driveToPrison();
                }
            }
        }

        /**
         * The next thief kind, 0 to 3, in the order of PoliceCarThieves.SceneType: each of the
         * four once per pass, the first pass starting with 0.
         */
        int next() {
            return thiefCycle.next();
        }
    }

    /**
     * The police car with its riders. Like every PoliceCarView it is screen-sized at the origin, so
     * a position in it is a drag-layer position plus the group's own offset (its translationX while
     * it hunts). Prisoners ride inside the car frame, between the back and the front window bars;
     * their tools are stored there too.
     */
    static class CarGroupView extends PoliceCarView {
        final PoliceCarFragment fragment;
        /**
         * Kept in boarding order; unloadPrisoners presses them, and so they leave the car, in the
         * same order.
         */
        private final List<ThiefSceneBase> prisoners = new ArrayList<>();
        private final Map<ThiefSceneBase, View> tools = new HashMap<>();
        /**
         * The caught thief on its way to its seat.
         */
        ThiefSceneBase boardingThief;
        private ImageView shadow;

        CarGroupView(PoliceCarFragment fragment) {
            super(fragment.getContext());
            this.fragment = fragment;
        }

        /**
         * The open door's shadow, shown at the boarding thief's seat while it climbs in.
         */
        void showShadow() {
            // Created once, under the front window bars, and then reused for every boarding.
            if (shadow == null) {
                shadow = new ImageView(getContext());
                DisplayUtil.setBackgroundResource(getResources(), shadow, R.drawable.policecar_shadow);
                carFrame.addView(shadow, carFrame.indexOfChild(windowBarFront));
            }
            // The seat index is the caught count at the time of the call.
            float[] seat = getPrisonerPosition(boardingThief, fragment.gameState.getCaughtCount());
            shadow.setLayoutParams(new FrameLayout.LayoutParams(boardingThief.getLayoutParams().width, boardingThief.getLayoutParams().height, Gravity.TOP | Gravity.START));
            shadow.setX(seat[0]);
            shadow.setY(seat[1]);
            shadow.setVisibility(VISIBLE);
        }

        /**
         * The thief sits: the shadow goes.
         */
        void restoreCar() {
            // Requires a preceding showShadow, which creates the shadow.
            shadow.setVisibility(GONE);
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
            // Example: with the officer at (400, 200) and an offset of (30, -10), the seat is
            // (430, 190).
            return new float[]{officerView.getX() + offset[0], officerView.getY() + offset[1]};
        }

        void addPrisonerToCar(ThiefSceneBase thief) {
            // Inserting at the front bars' index keeps the bars drawn over the thief.
            carFrame.addView(thief, carFrame.indexOfChild(windowBarFront));
            prisoners.add(thief);
        }

        /**
         * The tool is stored where the thief is, under the front bars.
         */
        void addCarPrisoner(ThiefSceneBase thief, View tool) {
            thief.setToolCoords(tool);
            carFrame.addView(tool, carFrame.indexOfChild(windowBarFront));
            tools.put(thief, tool);
        }

        /**
         * The prisoner leaves the car; its tool stays behind and is thrown away.
         */
        void removePrisoner(ThiefSceneBase thief) {
            carFrame.removeView(thief);
            prisoners.remove(thief);
            View tool = tools.remove(thief);
            if (tool != null) {
                carFrame.removeView(tool);
                // The tool's background is recycled once it leaves the car, since it is not used
                // again.
                DisplayUtil.recycleViewBackground(tool);
            }
        }

        /**
         * At the prison each prisoner in turn, one every 1600 ms, is pressed like a button (shrinks
         * to 94% and back); ButtonAnimListener clicks and then lets it jump out.
         */
        void unloadPrisoners() {
            for (int i = 0; i < prisoners.size(); ++i) {
                ThiefSceneBase thief = prisoners.get(i);
                float scale = thief.getScaleX();
                Animator animator = ObjectAnimator.ofPropertyValuesHolder(thief,
                        PropertyValuesHolder.ofFloat("scaleX", scale, scale * 0.94f, scale),
                        PropertyValuesHolder.ofFloat("scaleY", scale, scale * 0.94f, scale));
                animator.setDuration(600);
                // Delays are i × 1600 ms: prisoner 0 at once, prisoner 3 at 4800 ms; each press
                // lasts 600 ms, so presses never overlap. i is handed on as the prison slot.
                animator.setStartDelay(i * 1600L);
                animator.addListener(new ButtonAnimListener(this, thief, i));
                animator.start();
            }
        }

        /**
         * The prisoner jumps out of the car to above its prison slot. CarMoveListener then moves
         * it to the drag layer, where animateDropIn lets it fall the rest of the way.
         */
        Animator createPrisonerAnimation(ThiefSceneBase thief, int index) {
            // The slot is in house coordinates; adding the house position and subtracting the
            // group's own position converts it to the group's space. Example: house x 600, slot x
            // 260, group x 0 gives translationX 860, and the y target is lifted 150 scaled units
            // above the slot.
            float[] slot = fragment.prisonHouse.computePrisonerPosition(thief, index);
            float drop = DisplayUtil.scaleHeight(150.0f);
            Animator animator = ObjectAnimator.ofPropertyValuesHolder(thief,
                    PropertyValuesHolder.ofFloat("translationX", fragment.prisonHouse.getX() + slot[0] - getX()),
                    PropertyValuesHolder.ofFloat("translationY", fragment.prisonHouse.getY() + slot[1] - getY() - drop));
            animator.setDuration(600);
            // Passes the group's position so that CarMoveListener can convert the thief into
            // drag-layer coordinates.
            animator.addListener(new CarMoveListener(this, getX(), thief, getY(), index, drop));
            return animator;
        }

        /**
         * The prisoner falls by dropDistance; PlaceCarListener then puts it in the prison house,
         * in slot index of as many slots as there are prisoners.
         */
        void animateDropIn(ThiefSceneBase thief, int index, float dropDistance) {
            // The fall is relative to where the jump ended.
            Animator animator = ObjectAnimator.ofFloat(thief, "translationY", thief.getTranslationY() + dropDistance);
            animator.setDuration(400);
            animator.addListener(new PlaceCarListener(this, thief, index, fragment.gameState.getCaughtCount(), 0));
            animator.start();
        }
    }

    /**
     * The prison the prisoners are unloaded into; its children are the prisoners. No art exists
     * for it, so it is a plain grey block.
     */
    static class PrisonHouse extends FrameLayout {
        PrisonHouse(Context context) {
            super(context);
            setBackgroundColor(Color.GRAY);
        }

        void addPrisoner(ThiefSceneBase thief) {
            addView(thief);
        }

        /**
         * Four slots, two windows above and two below, each a quarter of the house, in house
         * coordinates. In a lower window the thief stands by its own base margin plus a random
         * part of its maximum.
         */
        float[] computePrisonerPosition(ThiefSceneBase thief, int slot) {
            LayoutParams params = (LayoutParams) getLayoutParams();
            // The column comes from slot % 2 and the row from slot / 2. Example with a 520 × 460
            // house: slot 0 is (0, 0), slot 1 is (260, 0), slot 2 is (margin, 230) and slot 3 is
            // (260 + margin, 230).
            float x = (slot % 2) * params.width / 2.0f;
            if (slot / 2 == 1) {
                // The random part differs on every call, so lower-window prisoners do not line up
                // exactly.
                x += thief.getLowerWindowBaseMarginX() + DisplayUtil.nextRandom(thief.getLowerWindowMaxRandomMarginX());
            }
            return new float[]{x, (slot / 2) * params.height / 2.0f};
        }
    }
}
