/*
 * Runs a scene in two phases: a drag-and-drop puzzle whose pieces are revealed one group at a time
 * and dropped onto slot targets, then an animated boat carrying a diver and a fisherman. Every
 * view is built in code inside one drag layer, and animated views are registered with a frame
 * registry. The fragment's onFinished, which counts its calls as ticks, drives the water bobbing,
 * the winter animal timer and the tutorial flip. Taps in the boat phase pass through
 * FishingStateMachine, which blocks a button while a conflicting action runs. Fish and treasure
 * pile onto the boat until it is full; then it tips and sinks until a tap resets it.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;
import app.path.PathBuilder;
import app.path.PathEvaluator;
import com.zennetix.JakeDragLayer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment is both the scene controller and the listener for focus changes, drops, drag
 * pickups and frame-animation events. The interface methods near the end of the class are its
 * callback side and forward into the private scene methods.
 */
public class BoatScene extends BaseFragment implements FocusStateTracker.StateListener, DropTargetListener,
        DragItemCallback, AnimationCallback, AnimationListener {

    /**
     * Used by bobBoat as the horizontal step that shifts the water layers on each bob, not as a
     * layout margin. Like the other statics, it is computed by DisplayUtil when the class
     * initialises, so the screen scaling must be ready before the class is first touched.
     */
    private static final int LEFT_MARGIN = DisplayUtil.roundScaleWidth(20);
    /**
     * Passed with a 180-degree angle to the cloud's model in addCloud. The same 0.35 and 180 pair
     * is used for the drifting puzzle piece in reattachSprites.
     */
    private static final float SIZE_SCALE = DisplayUtil.scaleWidth(0.35f);
    /**
     * Passed as the scale argument when the ice mountain overlay is initialised in addIceMountain.
     */
    private static final float TREASURE_SCALE_LARGE = DisplayUtil.scaleWidth(1.2f);
    /**
     * Sprite fields, described by the views they actually hold. boatBody holds the winter penguin
     * and boatHull the polar bear. boatRope holds the one dropped puzzle image that is kept and
     * set drifting. boatFrontPiece, boatMidPiece, boatSidePiece, anchorSprite, centerSplash and
     * splashView each hold a lazily built splash view.
     */
    private GameImageViewInterpolated boatBody;
    private GameImageViewInterpolated boatRope;
    private GameImageViewInterpolated boatMidPiece;
    private GameImageViewInterpolated boatSidePiece;
    private GameImageViewInterpolated boatFrontPiece;
    private GameImageViewInterpolated boatHull;
    /**
     * treasureItem and diverDude are built by the treasure factories in dispatchState, added in
     * showTreasureReward and removed and nulled in removeFishingSprites. treasureItem carries its
     * TreasureType as a view tag.
     */
    private GameImageViewInterpolated treasureItem;
    private GameImageViewInterpolated diverDude;
    /**
     * Bubble column shown above the diver during the dive. removeFishingDude takes it out of the
     * layer and the registry.
     */
    private GameImageViewInterpolated diverBubbles;
    /**
     * The diver shine at the bottom of the underwater background. Both shine methods write this
     * field, and removeWreckSprite clears it.
     */
    private GameImageViewInterpolated decorationA;
    private GameImageViewInterpolated cloudView;
    private GameImageViewInterpolated centerSplash;
    private GameImageViewInterpolated anchorSprite;
    /**
     * Magic-stars sprite played once when the puzzle is finished. onModelEvent watches for this
     * exact view to end the intro.
     */
    private GameImageViewInterpolated animatingView;
    private GameImageViewInterpolated overlaySprite;
    private GameImageViewInterpolated splashView;
    /**
     * Holds season, the active-action set, the random source and the counters shared by the boat
     * phase. Created in onCreateView before any view that routes taps to it.
     */
    FishingStateMachine boatController;
    /**
     * Full-width button bar at the bottom, switched between its summer and snow images on each
     * season change. Several views are positioned from its Y.
     */
    ToggleImageView boatImage;
    SoundPlayer soundPlayer;
    /**
     * The boat layout that holds the figures and the items. It is built in setUpBoatScene, so any
     * code path that runs before the last puzzle drop must not touch it.
     */
    BoatLayout boatView;
    /**
     * Routes touches for the non-drag views; addView, removeView and setViewEnabled on it decide
     * which views receive taps.
     */
    GlobalTouchController.TouchLock touchController;
    /**
     * Shared by animateBoatFlip and the tutorial cleanup in onPicked, so the flip cannot swap
     * drawables while the cleanup recycles them.
     */
    private final Object lock = new Object();
    private ImageView frontImage;
    /**
     * True until the first animateBoatFlip call installs the flip model; every later call runs the
     * flip counters instead.
     */
    private boolean enabled = true;
    /**
     * Set for the length of a treasure dive: true from ascendBoatAndWater, false again in
     * descendBoat and resetFishing. Tap handlers, the home button and the delayed reward steps
     * read it to know whether a dive is still running.
     */
    private AtomicBoolean running;
    /**
     * Tick, bounce and flip counters used only by the tutorial flip in animateBoatFlip.
     */
    private int frameCounter = 0;
    private int hits = 0;
    private int flipCounter = 0;
    /**
     * Touch-blocking area created on the first dive and reused on later dives. A tap on it sends
     * the diver to the treasure.
     */
    private View firstPopup;
    /**
     * Either -1 or +1; bobBoat multiplies the water step by it and negates it after each shift.
     */
    private int bobDirection;
    /**
     * The diver figure. It spins on tap during a dive and also fishes alongside the fisherman.
     */
    private BoatActor.DudeSprite boatSprite;
    /**
     * Large puzzle images added in drop order. reattachSprites reads activeSlots by this same list
     * index.
     */
    private List<GameImageViewInterpolated> fishSprites;
    private BgMusicPlayer musicPlayer;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment. Most delayed steps in the scene go through it, and onPause clears it when the
     * fragment is being removed.
     */
    Handler handler = new Handler();
    /**
     * The fisherman figure. Its listener in setUpBoatScene drives fishing frames, the overboard
     * rotation and the return from the water.
     */
    private BoatActor.BoatDude anchorView;
    /**
     * Puzzle description taken from PieceType.PUZZLE_2 in onCreateView; the piece, slot and sound
     * arrays below are all read from it.
     */
    private PuzzleTheme touchHandler;
    /**
     * Starts as the stored tutorial flag. While it is true, animateBoatFlip plays the hint on the
     * first piece; onPicked clears it on the first pickup.
     */
    private AtomicBoolean firstPickup;
    private SoundPool soundPool;
    /**
     * Maps a raw resource id to the SoundPool sample id returned by load. SparseIntArray.get
     * yields 0 for an id that was never loaded.
     */
    private SparseIntArray soundIds;
    /**
     * Frame registry. Views added with addVisitor are stepped and reported to their listeners, and
     * removeVisitor stops that.
     */
    private ViewRegistry layerManager;
    private FishFactory boatState;
    /**
     * Tall underwater background created for each dive. removeTreasureBackground recycles and
     * nulls it.
     */
    private ImageView backgroundImage;
    private ImageView skyView;
    private ImageView seaLayer;
    private ImageView seaFoam;
    /**
     * The puzzle panel on the right. Its rectangle is the drag touch bounds during the puzzle, and
     * hideOverlayView removes it afterwards.
     */
    private ImageView boatImage2;
    private ImageView puzzleWaterLayer;
    /**
     * Round bottom-bar buttons, all invisible until animateOut fades them in. backgroundView is
     * the horn button and bubbleImage the dive button.
     */
    private ImageView fishingButton;
    private ImageView driveButton;
    /**
     * Left and right seagrass shown during the dive; removeSnowOverlay takes both away.
     */
    private ImageView decorationB;
    private ImageView decorationC;
    private ImageView bubbleImage;
    private ImageView backgroundView;
    /**
     * Full-screen backdrop behind the treasure reward.
     */
    private ImageView frameView;
    /**
     * Full-screen tap area that ends the treasure reward and starts the climb back up.
     */
    private View dragHandle;
    /**
     * Winter timer that spawns animals. It is advanced from onFinished, stopped in summer and
     * during a dive, and restarted after a dive in winter.
     */
    private TickTimer ambience;
    /**
     * Kept so resetFishing can cancel a climb that is still running.
     */
    private AnimatorSet ascendAnimator;
    /**
     * The diver's spin; descendBoat cancels it.
     */
    private Animator bounceAnimator;
    /**
     * Set by pauseBoatScene once the boat phase starts; bobBoat does nothing until then.
     */
    private boolean animating;
    private int boatStep;
    /**
     * Number of pieces dropped so far; when it equals puzzleCount, the puzzle ends.
     */
    private int collectedCount;
    private ToggleImageView flipImage;
    private EngineSoundPlayer engineSound;
    private DragController dragController;
    private OverlayView fishingOverlay;
    private JakeDragLayer dragLayer;
    private TreasureSide treasureSide;
    /**
     * Child index at which the next dropped large image is inserted; starts at 6 and grows by one
     * per drop, so the dropped images stack in drop order at a fixed depth.
     */
    private int addedViewCount;
    private List<DragItem> draggableViews;
    /**
     * A negative scaled shift that animateOut adds to the scene views, moving them up when the
     * puzzle ends.
     */
    private int dropOffset;
    /**
     * Index of the next piece group that revealNextGroup shows.
     */
    private int puzzleStep;
    /**
     * The home button image; doorButton is the larger transparent view over it that takes the
     * taps.
     */
    private ImageView buttonBackground;
    private ImageView doorButton;
    /**
     * Sizes of the slot backings and drop targets, one per slot.
     */
    private Point[] boatPoints;
    /**
     * Desired on-screen size of each puzzle piece, indexed like boatSlots.
     */
    private Point[] pieceSizes;
    /**
     * Drawables for the faint slot backings.
     */
    private int[] fishResIds;
    /**
     * Small piece drawables, one draggable piece each.
     */
    private int[] boatSlots;
    /**
     * Large drawables shown after a drop; its length sets how many slots addFishSlots builds.
     */
    private int[] fishCounts;
    /**
     * Design-space top-left of each slot.
     */
    private Point[] puzzleTargets;
    /**
     * Slot backing views indexed by target id. revealNextGroup and onDropped read them by that id,
     * and animateBoatFlip also swaps the drawable of slot 0.
     */
    private ArrayList<View> boatLayers;
    /**
     * Piece count; reaching it in onDropped ends the puzzle.
     */
    private int puzzleCount;
    /**
     * For each reveal step, the slot ids whose backings become visible with that step's piece.
     */
    private int[][] pieceSlots;
    /**
     * Per-target sound played on drop and on later taps of the dropped image.
     */
    private int[] pieceOrder;
    /**
     * Per drop-order flag telling reattachSprites which dropped image to keep.
     */
    private boolean[] activeSlots;
    /**
     * The flip tutorial's two backgrounds for slot 0. The flip one is loaded by animateBoatFlip
     * and recycled in onPicked or onDestroyView.
     */
    private BitmapDrawable boatNormalDrawable;
    private BitmapDrawable boatFlipDrawable;
    String logTag = "boat";
    /**
     * Receives this fragment's pause, resume and window-focus events and passes them to the frame
     * registry when it is handled.
     */
    private FocusStateTracker activityEvents;
    /**
     * Shared by every splash view. When a splash reports an ANIMATION model event, its alpha is
     * set to 0, so each splash hides itself when its run ends and is shown again by the method
     * that replays it.
     */
    private final AnimationListener.AbstractAnimationListener animationListener = new AnimationListener.AbstractAnimationListener() {
        @Override
        public void onStateChanged(final UpdateListener target) {
        }
        @Override
        public void onModelEvent(final UpdateListener target, final int animId, final AnimatedModelView.AnimationEvent event) {
            super.onModelEvent(target, animId, event);
            if (target instanceof GameImageViewInterpolated && event == AnimatedModelView.AnimationEvent.ANIMATION) {
                final GameImageViewInterpolated animated = (GameImageViewInterpolated) target;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The alpha change is posted to the handler so it runs on the handler's
                        // thread, and it is skipped once the fragment has no activity.
                        if (getActivity() != null)
                            animated.setAlpha(0f);
                    }
                });
            }
        }

        @Override
        public void onFrame(final UpdateListener target) {
        }
    };
    /**
     * Start position of the first piece, saved when the flip begins, so each flip step can return
     * the piece exactly.
     */
    private float boatStartX = 0;
    private float boatStartY = 0;
    /**
     * Vertical shift applied to the piece in the flipped frame.
     */
    private float flipOffsetY = DisplayUtil.scaleHeightRound(7);

    /**
     * Keeps two bitmaps and shows one as its background. It backs the button bar and the season
     * button, each toggled on a season change.
     */
    static class ToggleImageView extends ImageView {
        private BitmapDrawable firstBitmap;
        private BitmapDrawable secondBitmap;
        private boolean firstShown = true;

        public ToggleImageView(Context context) {
            super(context);
        }
        /**
         * Frees both bitmaps; the owner calls it in onDestroyView.
         */
        public void recycleBitmaps() {
            DisplayUtil.setBackgroundDrawable(this, null);
            if (firstBitmap != null) DisplayUtil.recycleBitmap(firstBitmap.getBitmap());
            if (secondBitmap != null) DisplayUtil.recycleBitmap(secondBitmap.getBitmap());
        }
        /**
         * Loads both drawables and shows the first, so firstShown starts true in step with the
         * picture.
         */
        public void setBitmaps(int first, int second) {
            firstBitmap = DisplayUtil.getDrawable(getResources(),first);
            secondBitmap = DisplayUtil.getDrawable(getResources(),second);
            DisplayUtil.setBackgroundDrawable(this, firstBitmap);
        }
        /**
         * Shows whichever bitmap is not on screen and flips the flag, so two calls return to the
         * starting picture.
         */
        public void toggleImage() {
            DisplayUtil.setBackgroundDrawable(this, firstShown ? secondBitmap : firstBitmap);
            firstShown = !firstShown;
        }
    }

    /**
     * Side of the screen where the treasure lies. It sets the diver's jump offset, the shine side,
     * the blocker's side and where the diver swims.
     */
    private enum TreasureSide {
        BOAT_TREASURE_RIGHT,
        BOAT_TREASURE_LEFT
    }
    /**
     * Kind of treasure found; stored as a tag on treasureItem and read for sounds in
     * showTreasureReward and for the revealed image in revealTreasure.
     */
    private enum TreasureType {
        GOLD,
        MONEY,
        BOOT,
        BOTTLE
    }

    /**
     * Builds the two-frame shine animation at the bottom-left of the underwater background.
     * backgroundImage must already have layout params, so this runs only inside ascendBoatAndWater
     * after addDiverBackground.
     */
    private void addLeftDiverShine() {
        AnimatedFrames diverShine = new AnimatedFrames();
        diverShine.setFrameResIds(R.drawable.boat_diver_shine_0_left, R.drawable.boat_diver_shine_1_left);
        diverShine.setFrameOrder(0, 1);
        diverShine.setToFrame(0);
        diverShine.setFrameDuration(8);
        diverShine.setReady(true);
        diverShine.setInitialized(true);

        // Only the bitmap bounds are read, and scaled to screen size; the pixels are decoded by
        // the model itself.
        BitmapFactory.Options bitmapOptions = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_diver_shine_0_left);
        int width = DisplayUtil.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayUtil.scaleHeightRound(bitmapOptions.outHeight);
        // The left and right shine methods both assign decorationA, so whichever runs last owns
        // the field.
        decorationA = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        decorationA.setLayoutParams(params);
        decorationA.setModels(diverShine);
        decorationA.onFinished();
        decorationA.setX(0);
        // The top is set to the background's bottom edge minus the shine's height, so the shine
        // sits on the sea floor. The climb then moves it with the background.
        decorationA.setY(backgroundImage.getY() + backgroundImage.getLayoutParams().height - height);
        dragLayer.addView(decorationA);
        // Without registration with the frame registry, the frames would never advance.
        layerManager.addVisitor(decorationA);
    }

    /**
     * The bottom bar is 185 design units high at design Y 555 and spans the full screen width.
     * Later views use its Y as the water line.
     */
    private void addButtonBar() {
        boatImage = new ToggleImageView(getContext());
        int buttonBarY = 555;
        int height = DisplayUtil.roundScaleHeight(buttonBarY);
        int buttonBarHeight = DisplayUtil.scaleHeightRound(185);
        int screenWidth = DisplayUtil.screenLongSide;
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(screenWidth, buttonBarHeight, Gravity.TOP | Gravity.START);
        boatImage.setLayoutParams(frameLayoutParams);
        boatImage.setY(height);
        boatImage.setX(0);
        boatImage.setBitmaps(R.drawable.iphone5_boat_buttonbar, R.drawable.iphone5_boat_buttonbar_snow);
        dragLayer.addView(boatImage);
    }

    /**
     * Lays out five square buttons along the bar: horn, fishing, season, drive and dive. A 2%
     * screen-width margin is left at each end, and the remaining space is shared between the four
     * gaps.
     */
    private void addTreasureSlots() {
        int buttonY = DisplayUtil.roundScaleHeight(552);
        int buttonHeight = DisplayUtil.scaleHeightRound(179);
        int screenWidth = DisplayUtil.screenLongSide;
        float spacing = screenWidth * 0.02f;
        float margin = spacing;
        addHornButton(buttonHeight, margin, buttonY);

        // five buttons spread evenly between the two outer margins
        float step = buttonHeight + (screenWidth - (buttonHeight * 5 + 2.0f * spacing)) / 4.0f;
        // Worked example: screen width 1000 and button 100 give spacing 20 and step 100 + (1000 -
        // 540) / 4 = 215, so buttons start at 20, 235, 450, 665 and 880, and the last ends at 980,
        // leaving 20 on the right.
        margin += step;

        addFishingButton(buttonHeight, margin, buttonY);

        margin += step;
        addSnowButton(buttonHeight, margin, buttonY);

        margin += step;
        addForwardButton(buttonHeight, margin, buttonY);

        margin += step;
        addDivingButton(buttonHeight, margin, buttonY);

        // The add methods only create the buttons and register them for touch. They join the layer
        // here, in this order, so later buttons draw above earlier ones.
        dragLayer.addView(backgroundView);
        dragLayer.addView(fishingButton);
        dragLayer.addView(flipImage);
        dragLayer.addView(driveButton);
        dragLayer.addView(bubbleImage);
    }

    /**
     * A cloud moved by its model's scale and angle and watched by an OffscreenExitListener for the
     * left edge. It appears at design position 874, 157.
     */
    private void addCloud() {
        cloudView = new GameImageViewInterpolated(getContext());
        AnimatedFrames cloudAnimation = new AnimatedFrames();
        cloudAnimation.setScaleAndAngle(SIZE_SCALE, 180.0);
        cloudAnimation.setStopped(false);
        cloudView.setModels(cloudAnimation);
        // The listener reacts when the cloud leaves the screen on the left.
        cloudView.addListener2(new OffscreenExitListener(OffscreenExitListener.Direction.LEFT));
        addScaledView(getResources(), dragLayer, cloudView, 874, 157, 141, 101, R.drawable.boat_cloud_0);
        layerManager.addVisitor(cloudView);
    }

    /**
     * Mirror of addLeftDiverShine: the same frames but the right-hand images, placed against the
     * right screen edge.
     */
    private void addRightDiverShine() {
        AnimatedFrames diverShine = new AnimatedFrames();
        diverShine.setFrameResIds(R.drawable.boat_diver_shine_0, R.drawable.boat_diver_shine_1);
        diverShine.setFrameOrder(0, 1);
        diverShine.setToFrame(0);
        diverShine.setFrameDuration(8);
        diverShine.setReady(true);
        diverShine.setInitialized(true);

        BitmapFactory.Options bitmapOptions = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_diver_shine_0);
        int width = DisplayUtil.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayUtil.scaleHeightRound(bitmapOptions.outHeight);
        decorationA = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        decorationA.setLayoutParams(params);
        decorationA.setModels(diverShine);
        decorationA.onFinished();
        decorationA.setX(DisplayUtil.screenLongSide - width);
        decorationA.setY(backgroundImage.getY() + backgroundImage.getLayoutParams().height - height);
        dragLayer.addView(decorationA);
        layerManager.addVisitor(decorationA);
    }

    /**
     * Adds a transparent tap area over the water on the treasure side. The first tap during a dive
     * sends the diver down to the treasure. It runs when the climb ends, and the view is built
     * once and re-added on each dive.
     */
    private void addTouchBlocker() {
        FrameLayout.LayoutParams params;
        if (firstPopup == null) {
            firstPopup = new View(getContext());
            params = new FrameLayout.LayoutParams(0, 0);
            firstPopup.setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(final View v, final float x, final float y) {
                    // Ignored once the dive has been cancelled, because resetFishing clears
                    // running before removing the blocker.
                    if (running.get()) {
                        DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                        setHintVisible(false);
                        moveDiverToTreasure();
                        soundPlayer.playDelayed(getContext(), R.raw.rooster_swoosh, 100, null);
                    }
                }
            });
        }
        else {
            // On later dives the existing params are reused; only gravity and size change below.
            params = (FrameLayout.LayoutParams) firstPopup.getLayoutParams();
        }
        // touch area from the diver's top down, reaching from the diver to the screen edge on the treasure side
        int coverX;
        int coverY = (int) boatSprite.getY();
        int coverHeight = DisplayUtil.screenShortSide - coverY;
        if (treasureSide == TreasureSide.BOAT_TREASURE_LEFT) {
            params.gravity = (Gravity.BOTTOM | Gravity.START);
            coverX = (int) boatSprite.getX() + boatSprite.getWidth();
        }
        else {
            params.gravity = (Gravity.BOTTOM | Gravity.END);
            // Worked example, treasure right: screen 1000 wide with the diver at x 600 gives width
            // 400 and END gravity, covering 600 to 1000. On the left, a diver at x 300 that is 200
            // wide gives width 500 from the start edge, covering 0 to 500.
            coverX = DisplayUtil.screenLongSide - (int) boatSprite.getX();
        }
        params.height = coverHeight;
        params.width = coverX;
        firstPopup.setLayoutParams(params);
        dragLayer.addView(firstPopup);
        // Registered enabled, so it takes taps the moment it is added.
        touchController.addView(firstPopup,true);
        // The diver stays above the blocker, so a tap on him spins him.
        touchController.bringToFront(boatSprite);
    }

    /**
     * Left seagrass over the sea floor, on the same bottom line as the shine. removeSnowOverlay
     * takes it away.
     */
    private void addLeftSeagrass() {
        decorationB = new ImageView(getContext());
        DisplayUtil.setBackgroundResource(getResources(), decorationB, R.drawable.boat_diver_seagrass_0);
        BitmapFactory.Options bitmapOptions = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_diver_seagrass_0);
        int width = DisplayUtil.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayUtil.scaleHeightRound(bitmapOptions.outHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        decorationB.setLayoutParams(params);
        decorationB.setX(0);
        decorationB.setY(backgroundImage.getY() + backgroundImage.getLayoutParams().height - height);
        dragLayer.addView(decorationB);
    }

    /**
     * Builds each slot: a hidden backing image and a drop target with the same rectangle. The loop
     * runs over fishCounts, so boatPoints, puzzleTargets and fishResIds must be at least that
     * long.
     */
    private void addFishSlots() {
        boatLayers = new ArrayList<View>();
        int width;
        Resources resources = getResources();
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        int size = (int) (DisplayUtil.screenShortSide * 0.18f);
        for (int i = 0, count = fishCounts.length; i < count; i++) {
            View backing = new ImageView(getContext());
            // Backings are added fully transparent; revealNextGroup makes them visible step by
            // step.
            DisplayUtil.setBackgroundDrawable(backing, DisplayUtil.getDrawable(resources, fishResIds[i]));
            Point target = boatPoints[i];
            width = DisplayUtil.scaleWidthRound(target.x);
            int height = DisplayUtil.scaleHeightRound(target.y);
            Point offset = puzzleTargets[i];
            int localX = DisplayUtil.roundScaleWidth(offset.x);
            int localY = DisplayUtil.roundScaleHeight(offset.y);
            FrameLayout.LayoutParams backingParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            backingParams.setMargins(localX, localY, 0, 0);
            backing.setLayoutParams(backingParams);
            dragLayer.addView(backing);
            boatLayers.add(backing);
            backing.setAlpha(0);

            // The drop rect is the backing's bounds in layer coordinates. onDropped places the
            // large image exactly on it through target.bounds.
            Rect slotRect = new Rect(localX, localY, localX + width, localY + height);
            // The target id equals the loop index, and onDropped uses it to pick the backing, the
            // large image and the sound. The short-side fraction is passed to DropTarget as its
            // size argument.
            DropTarget slot = new DropTarget(this, i, slotRect, size);
            dragController.addTarget(slot);
        }
    }

    /**
     * Right seagrass, mirrored against the right edge.
     */
    private void addRightSeagrass() {
        decorationC = new ImageView(getContext());
        DisplayUtil.setBackgroundResource(getResources(), decorationC, R.drawable.boat_diver_seagrass_1);
        BitmapFactory.Options bitmapOptions = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_diver_seagrass_1);
        int width = DisplayUtil.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayUtil.scaleHeightRound(bitmapOptions.outHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        decorationC.setLayoutParams(params);
        decorationC.setX(DisplayUtil.screenLongSide - width);
        decorationC.setY(backgroundImage.getY() + backgroundImage.getLayoutParams().height - height);
        dragLayer.addView(decorationC);
    }

    /**
     * Right-aligned puzzle panel 222 design units high, with width kept in the 210 to 222 image
     * ratio. onCreateView reads its margins as the drag bounds, and addPuzzlePieces centres pieces
     * on it.
     */
    private void addPuzzleBackground() {
        boatImage2 = new ImageView(getContext());
        BitmapDrawable puzzleBackground = DisplayUtil.getDrawable(getResources(), R.drawable.puzzle_piece_background_1);
        DisplayUtil.setBackgroundDrawable(boatImage2, puzzleBackground);
        int height = DisplayUtil.scaleHeightRound(222);
        int gameWidth = DisplayUtil.screenLongSide;
        int puzzleWidth =  DisplayUtil.proportionalWidth(height, 222, 210);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(puzzleWidth, height, Gravity.TOP | Gravity.START);
        int leftMargin = gameWidth - puzzleWidth;
        params.setMargins(leftMargin, 0, 0, 0);
        boatImage2.setLayoutParams(params);
        dragLayer.addView(boatImage2);
    }

    /**
     * Loads the short effects into one SoundPool. A HashSet removes repeated resource ids, so each
     * sound is loaded once; playSound calls then look up the sample id by resource id.
     */
    private void loadSounds() {
        final int[] soundResources = new int[] {
                R.raw.pickup_1,
                R.raw.a010704100_fog_horn_short,
                R.raw.button_click,
                R.raw.buttonclick
        };

        Set<Integer> resources = new HashSet<Integer>();
        for (int i = 0, count = soundResources.length; i < count; i++) {
            resources.add(soundResources[i]);
        }
        soundIds = new SparseIntArray();
        soundPool = DisplayUtil.createSoundPool(6);
        for (Integer soundId : resources) {
            soundIds.put(soundId, soundPool.load(getContext(), soundId, 1));
        }
    }

    /**
     * Creates one draggable view per small image, hidden and disabled, then reveals the first
     * group. It needs boatImage2's params and the slot backings, so onCreateView calls it after
     * addPuzzleBackground and addFishSlots.
     */
    private void addPuzzlePieces() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        draggableViews = new ArrayList<DragItem>();
        dragLayer.setDragController(dragController);
        Resources resources = getResources();
        Point[] initialSlots = touchHandler.getSlotPositions();
        int index = 0;
        int desiredHeight;
        int desiredWidth;
        int puzzleWidth = boatImage2.getLayoutParams().width;
        FrameLayout.LayoutParams puzzleBackgroundLayoutParams = (FrameLayout.LayoutParams) boatImage2.getLayoutParams();
        int puzzleMiddle = (int) (puzzleBackgroundLayoutParams.leftMargin + puzzleWidth / 2.0f);
        for (int currentImage : boatSlots) {
            View backing = new AnimatedModelView(getContext());
            DisplayUtil.setBackgroundDrawable(backing, DisplayUtil.getDrawable(resources, currentImage));
            // With inJustDecodeBounds set, the decode fills outWidth and outHeight without
            // allocating pixels, which gives the natural size for the drag scale.
            BitmapFactory.decodeResource(getResources(), currentImage, options);
            int imageHeight = options.outHeight;
            imageHeight = DisplayUtil.scaleHeightRound(imageHeight);
            int imageWidth = options.outWidth;
            imageWidth = DisplayUtil.scaleWidthRound(imageWidth);

            Point range = pieceSizes[index];
            desiredWidth = range.x;
            desiredHeight = range.y;
            desiredWidth = DisplayUtil.scaleWidthRound(desiredWidth);
            desiredHeight = DisplayUtil.scaleHeightRound(desiredHeight);

            Point source = initialSlots[index];
            int initialX = source.x;
            int initialY = source.y;
            int roundedX = DisplayUtil.roundScaleWidth(initialX);
            int roundedY = DisplayUtil.roundScaleHeight(initialY);

            // On wide screens the piece shrinks to 89% and is centred on the panel plus 2% of its
            // width. For example, middle 900, width 100 and panel 200 give x = 900 - 50 + 4 = 854.
            if (DisplayUtil.isWideScreen) {
                desiredWidth *= 0.89f;
                desiredHeight *= 0.89f;
                roundedX = (int) (puzzleMiddle - desiredWidth / 2  + 0.02f* puzzleWidth );
            }

            FrameLayout.LayoutParams backingParams = new FrameLayout.LayoutParams(desiredWidth, desiredHeight, Gravity.TOP | Gravity.START);
            backingParams.setMargins(roundedX, roundedY, 0, 0);
            backing.setLayoutParams(backingParams);
            dragLayer.addView(backing);
            backing.setAlpha(0);

            DragItem item = new DragItem(backing, this, index);
            item.setEnabled(false);
            // Drag scale is natural size over placed size, never below 1. A 150 natural width on a
            // 100 slot scales 1.5 while dragged, and an 80 natural width stays at 1. onPicked
            // applies it.
            float scaleX = imageWidth / (float) desiredWidth;
            float scaleY = imageHeight / (float) desiredHeight;
            item.setScale((scaleX > 1) ? scaleX : 1, (scaleY > 1) ? scaleY : 1);
            dragController.addItem(item);
            draggableViews.add(item);
            index++;
        }
        // Shows the piece and slots for step 0; later steps follow each drop.
        revealNextGroup();
    }

    /**
     * Prepares the boot result: a diver in the second frame set and a three-frame boot, placed in
     * the bottom-right corner. Nothing is added to the layer here; showTreasureReward adds both
     * views.
     */
    private void addBootTreasure() {
        diverDude = createDiverTreasure(false);
        // The diver's frame order is the same for the boot and bottle treasures.
        diverDude.getCurrentModelInUse().setFrameOrder(0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1);

        AnimatedFrames treasureAnimation = new AnimatedFrames();
        treasureAnimation.setFrameResIds(R.drawable.boat_diver_treasure_boot_0, R.drawable.boat_diver_treasure_boot_1,
                R.drawable.boat_diver_treasure_boot_2);
        // Twelve order entries over three frames, so the boot holds frame 0 for five steps before
        // moving.
        treasureAnimation.setFrameOrder(0, 0, 0, 0, 0, 1, 1, 2, 2, 0, 0, 0);
        treasureAnimation.setToFrame(0);
        treasureAnimation.setFrameDuration(12);
        treasureAnimation.setReady(true);
        treasureAnimation.setInitialized(true);

        BitmapFactory.Options bitmapOptions = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_diver_treasure_boot_0);
        int width = DisplayUtil.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayUtil.scaleHeightRound(bitmapOptions.outHeight);
        treasureItem = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,  Gravity.TOP | Gravity.START);
        // Left and top margins of screen size minus own size put the item flush in the
        // bottom-right corner.
        params.setMargins(DisplayUtil.screenLongSide - width, DisplayUtil.screenShortSide - height, 0, 0);
        treasureItem.setLayoutParams(params);
        treasureItem.setModels(treasureAnimation);
        treasureItem.onFinished();
        treasureItem.setTag(TreasureType.BOOT);
    }

    /**
     * The home button in the top-left. The visible image gets negative margins, set in the -13 to
     * -11 ratio, and a larger transparent view on top takes the taps.
     */
    private void addBoatButton() {
        Resources resources = getResources();
        int buttonY = -11;
        int buttonTopMargin = DisplayUtil.roundScaleHeight(buttonY);
        int buttonLeftMargin = DisplayUtil.proportionalWidth(buttonTopMargin, buttonY, -13);
        buttonBackground = new ImageView(getContext());
        BitmapDrawable buttonDrawable = DisplayUtil.getDrawable(resources, touchHandler.getBackButtonImage());
        DisplayUtil.setBackgroundDrawable(buttonBackground, buttonDrawable);
        int buttonHeight = DisplayUtil.scaleHeightRound(108);
        int buttonWidth = DisplayUtil.proportionalWidth(buttonHeight, 108, 132);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        params.setMargins(buttonLeftMargin, buttonTopMargin, 0, 0);
        buttonBackground.setLayoutParams(params);
        // A zero colour with SRC_ATOP leaves the image unchanged; onHomeClicked switches to
        // translucent black to darken it on press.
        buttonBackground.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);

        float overlayScale = 1.2f;
        // Integer compound multiply truncates; 108 times 1.2 is 129.6 and is stored as 129.
        buttonWidth *= overlayScale;
        buttonHeight *= overlayScale;
        FrameLayout.LayoutParams transparentButtonParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        doorButton = new ImageView(getContext());
        doorButton.setAlpha(0);
        doorButton.setLayoutParams(transparentButtonParams);
        doorButton.setOnTouchListener(new PressReleaseListener() {
            @Override
            public void onTap(final View v) {
                onHomeClicked();
            }
        });
        // doorButton is the view that setHintVisible enables and disables, so the home button only
        // works while the hint is on.
        touchController.addView(doorButton,true);
        dragLayer.addView(buttonBackground);
        dragLayer.addView(doorButton);
    }

    /**
     * During a dive the home button cancels the dive through resetFishing instead of leaving.
     * Otherwise it darkens the button, clicks and opens the menu screen.
     */
    private void onHomeClicked() {
        if (running.get()) {
            resetFishing();
        }
        else {
            buttonBackground.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
            DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
            openMenu();
        }
    }

    /**
     * Prepares the bottle result: the same diver frames as the boot and a two-frame bottle, placed
     * in the bottom-right corner.
     */
    private void addBottleTreasure() {
        diverDude = createDiverTreasure(false);
        diverDude.getCurrentModelInUse().setFrameOrder(0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1);

        AnimatedFrames treasureAnimation = new AnimatedFrames();
        treasureAnimation.setFrameResIds(R.drawable.boat_diver_treasure_bottle_0, R.drawable.boat_diver_treasure_bottle_1);
        treasureAnimation.setFrameOrder(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
        treasureAnimation.setToFrame(0);
        treasureAnimation.setFrameDuration(12);
        treasureAnimation.setReady(true);
        treasureAnimation.setInitialized(true);

        BitmapFactory.Options bitmapOptions = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_diver_treasure_gold_0);
        int width = DisplayUtil.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayUtil.scaleHeightRound(bitmapOptions.outHeight);
        treasureItem = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,  Gravity.TOP | Gravity.START);
        params.setMargins(DisplayUtil.screenLongSide - width, DisplayUtil.screenShortSide - height, 0, 0);
        treasureItem.setLayoutParams(params);
        treasureItem.setModels(treasureAnimation);
        treasureItem.onFinished();
        treasureItem.setTag(TreasureType.BOTTLE);
    }

    /**
     * Adds four water strips at fixed design positions. seaLayer, seaFoam and skyView stay for the
     * boat phase; the taller puzzleWaterLayer serves only the puzzle and is removed in
     * setUpBoatScene.
     */
    private void addWaterLayers() {
        Resources resources = getResources();
        int seaOffsetX = -69;
        int seaOffsetY = 403;
        int waterWidth = 1609;
        int waterHeight = 152;
        seaLayer = new ImageView(getContext());
        // addScaledView appends, so the strips stack in the order they are added here.
        addScaledView(resources, dragLayer, seaLayer, seaOffsetX, seaOffsetY, waterWidth, waterHeight, R.drawable.boat_water_0_0);
        seaFoam = new ImageView(getContext());
        int foamOffsetX = -29;
        addScaledView(resources, dragLayer, seaFoam, foamOffsetX, seaOffsetY, waterWidth, waterHeight, R.drawable.boat_water_1_0);
        skyView = new ImageView(getContext());
        addScaledView(resources, dragLayer, skyView, seaOffsetX, seaOffsetY, waterWidth, waterHeight, R.drawable.boat_water_2_0);
        puzzleWaterLayer = new ImageView(getContext());
        int puzzleWaterHeight = 253;
        addScaledView(resources, dragLayer, puzzleWaterLayer, foamOffsetX, seaOffsetY, waterWidth, puzzleWaterHeight, R.drawable.boat_water_1_0_puzzle);
    }

    /**
     * Prepares the gold result: a diver in the first frame set with four frames and a two-frame
     * gold chest, placed in the bottom-right corner.
     */
    private void createGoldTreasure() {
        diverDude = createDiverTreasure(true);

        diverDude.getCurrentModelInUse().setFrameOrder(0, 1, 2, 3);

        AnimatedFrames bubblesF = new AnimatedFrames();
        int[] drawablesDown = new int[] {
                R.drawable.boat_diver_treasure_gold_0,
                R.drawable.boat_diver_treasure_gold_1,
        };

        bubblesF.setFrameResIds(drawablesDown);
        bubblesF.setFrameOrder(0, 1);
        bubblesF.setToFrame(0);
        bubblesF.setFrameDuration(12);
        bubblesF.setReady(true);
        bubblesF.setInitialized(true);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getResources(),drawablesDown[0]);

        int width = DisplayUtil.scaleWidthRound(options.outWidth);
        int height = DisplayUtil.scaleHeightRound(options.outHeight);
        treasureItem = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        fl.setMargins(DisplayUtil.screenLongSide - width, DisplayUtil.screenShortSide - height, 0, 0);
        treasureItem.setLayoutParams(fl);

        treasureItem.setModels(bubblesF);
        treasureItem.onFinished();
        treasureItem.setTag(TreasureType.GOLD);
    }

    /**
     * Starts the underwater part of a dive. The winter animals are lifted 40 units and restarted,
     * the boat is lifted 40 units, and the underwater background, seagrass, shine and diver are
     * added. Everything then moves up together over 3800 ms until the background fills the screen.
     */
    private void ascendBoatAndWater() {
        running.set(true);
        // The diver stays untappable until the climb ends, so a spin cannot start mid-climb.
        touchController.setViewEnabled(boatSprite, false);
        if (boatBody != null) {
            AnimatedFrames currentModelInUse = boatBody.getCurrentModelInUse();
            if (currentModelInUse != null) {
                currentModelInUse.setStopped(false);
            }
            // offsetY keeps the resting Y so descendBoat can put the animal back.
            boatBody.offsetY = boatBody.getY();
            boatBody.setY(boatBody.offsetY - DisplayUtil.roundScaleHeight(40f));
        }
        if (boatHull != null) {
            AnimatedFrames currentModelInUse = boatHull.getCurrentModelInUse();
            if (currentModelInUse != null) {
                currentModelInUse.setStopped(false);
            }
            boatHull.offsetY = boatHull.getY();
            boatHull.setY(boatHull.offsetY - DisplayUtil.roundScaleHeight(40f));
        }
        musicPlayer.startAlternate();
        musicPlayer.startPlayback();
        // The background is created and then added last, so it covers the surface scenery; the
        // diver and home button are raised above it next.
        addDiverBackground();
        dragLayer.addView(backgroundImage);
        skyView.setAlpha(0f);
        boatSprite.bringToFront();
        buttonBackground.bringToFront();
        buttonBackground.invalidate();
        boatSprite.invalidate();
        addLeftSeagrass();
        if (treasureSide == TreasureSide.BOAT_TREASURE_RIGHT) {
            addRightDiverShine();
        } else {
            addLeftDiverShine();
        }
        // Each addView puts the view on top. The left seagrass and the shine therefore sit under
        // the diver's bubbles, and the right seagrass sits over them.
        startDiverInWater();
        addRightSeagrass();

        // startX and startY record the boat's resting spot, which descendBoat restores and
        // sinkBoat later overwrites.
        boatView.startX = boatView.getX();
        boatView.startY = boatView.getY();
        boatView.setY(boatView.startY - DisplayUtil.roundScaleHeight(40f));
        boatView.prevX = boatView.posX = boatView.startX;
        boatView.prevY = boatView.posY = boatView.getY();

        ascendAnimator = new AnimatorSet();
        // moves the water up until its lower edge sits just below the screen
        float offsetY = -(backgroundImage.getLayoutParams().height - (DisplayUtil.screenShortSide - backgroundImage.getY() + DisplayUtil.roundScaleHeight(50f)));
        Log.d(logTag, "ascendBoatAndWater: thde offet fthe time shouldh be " + offsetY / (DisplayUtil.roundScaleHeight(8f) * 33.3f));
        // Worked example: short side 600, background Y 300 + 60 = 360 and height 1263 give offsetY
        // = -(1263 - (600 - 360 + 50)) = -973, so the background's bottom moves from 1623 to 650.
        float seaOffsetY = seaLayer.getY() + offsetY;

        // The bubbles were added transparent in startDiverInWater and appear 1300 ms into the
        // climb.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentActivity() != null) {
                    diverBubbles.setAlpha(1f);
                }
            }
        }, 1300);

        // The sea's pre-climb Y is kept in the state machine's angle field so descendBoat can
        // restore it.
        boatController.angle = seaLayer.getY();

        // Each target is the view's current Y plus offsetY, written to translationY. This gives a
        // move by offsetY because none of these views has a top margin, so its Y equals its
        // translation.
        ascendAnimator.play(ObjectAnimator.ofFloat(backgroundImage, "translationY",new float[]{backgroundImage.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(boatView, "translationY",new float[]{boatView.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(seaLayer, "translationY",new float[]{seaOffsetY}))
                .with(ObjectAnimator.ofFloat(seaFoam, "translationY",new float[]{seaOffsetY}))
                .with(ObjectAnimator.ofFloat(decorationA, "translationY",new float[]{decorationA.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(decorationB, "translationY",new float[]{decorationB.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(decorationC, "translationY",new float[]{decorationC.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(decorationC, "translationY",new float[]{decorationC.getY() + offsetY}));

        // The penguin and bear, if present, get their own play entries and start with the rest of
        // the set.
        if (boatBody != null) {
            ascendAnimator.play(ObjectAnimator.ofFloat(boatBody, "translationY",new float[]{boatBody.getY() + offsetY}));
        }
        if (boatHull != null) {
            ascendAnimator.play(ObjectAnimator.ofFloat(boatHull, "translationY",new float[]{boatHull.getY() + offsetY}));
        }

        // Sets the duration of every child animator in the set.
        ascendAnimator.setDuration(3800);
        ascendAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // running is cleared by descendBoat, so a descent that starts before this ends
                // keeps the boat sprite from being unlocked and addTouchBlocker from firing.
                if (getParentActivity() != null && running.get()) {
                    // This also makes the spin-on-tap handler in createSpinningBoat reachable.
                    touchController.setViewEnabled(boatSprite, true);
                    DisplayUtil.applyScaleToLayout(decorationA);
                    addTouchBlocker();
                }
            }
        });
        ascendAnimator.start();
        // Enables the home button so a tap during the climb can cancel the dive.
        setHintVisible(true);
    }

    /**
     * Prepares the money result: a diver in the first frame set and a five-frame money pile.
     */
    private void createMoneyTreasure() {
        diverDude = createDiverTreasure(true);

        diverDude.getCurrentModelInUse().setFrameOrder(0, 1, 2, 3);

        AnimatedFrames bubblesF = new AnimatedFrames();
        int[] drawablesDown = new int[] {
                R.drawable.boat_diver_treasure_money_0,
                R.drawable.boat_diver_treasure_money_1,
                R.drawable.boat_diver_treasure_money_2,
                R.drawable.boat_diver_treasure_money_3,
                R.drawable.boat_diver_treasure_money_4,
        };

        bubblesF.setFrameResIds(drawablesDown);
        bubblesF.setFrameOrder(0, 1, 2, 3, 4);
        bubblesF.setToFrame(0);
        bubblesF.setFrameDuration(12);
        bubblesF.setReady(true);
        bubblesF.setInitialized(true);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getResources(),drawablesDown[0]);

        int width = DisplayUtil.scaleWidthRound(options.outWidth);
        int height = DisplayUtil.scaleHeightRound(options.outHeight);
        treasureItem = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        fl.setMargins(DisplayUtil.screenLongSide - width, DisplayUtil.screenShortSide - height, 0, 0);
        treasureItem.setLayoutParams(fl);

        treasureItem.setModels(bubblesF);
        treasureItem.onFinished();
        treasureItem.setTag(TreasureType.MONEY);
    }

    /**
     * The dive button: invisible until animateOut fades it in, and passed to the state machine on
     * press, where isAllowed decides whether a dive may start.
     */
    private void addDivingButton(int buttonDimen, float x, int margin) {
        bubbleImage = new ImageView(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        bubbleImage.setLayoutParams(fl);
        bubbleImage.setX(x);
        bubbleImage.setY(margin);
        bubbleImage.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getResources(),bubbleImage, R.drawable.boat_button_diving);
        bubbleImage.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onClick(bubbleImage);
            }
        });
        touchController.addView(bubbleImage, true);

    }

    /**
     * The drive button; the state machine starts the boat drive when no other action blocks it.
     */
    private void addForwardButton(int buttonDimen, float x, int margin) {
        driveButton = new ImageView(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        driveButton.setLayoutParams(fl);
        driveButton.setX(x);
        driveButton.setY(margin);
        driveButton.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getResources(),driveButton, R.drawable.boat_button_forward);
        driveButton.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onClick(driveButton);
            }
        });
        touchController.addView(driveButton, true);

    }
    /**
     * Builds the diver figure. A tap during a dive spins it a full turn, alternating direction
     * between taps, with a matching sound. The listeners keep its idle frames in step with the
     * boat.
     */
    private BoatActor.DudeSprite createSpinningBoat() {
        final BoatActor.DudeSprite spinningBoat = new BoatActor.DudeSprite(getContext());
        spinningBoat.setOnTouchListener(new PointerDownListener() {
            // Cleared while a spin runs, so taps during the spin are ignored; reset when the spin
            // ends.
            AtomicBoolean lookingForEvent = new AtomicBoolean(true);
            @Override
            public void onPointerDown(View v, float x, float y) {
                if (!running.get()) return;
                if (lookingForEvent.compareAndSet(true, false)) {
                    int angle = boatController.nextRotation();
                    bounceAnimator = ObjectAnimator.ofFloat(spinningBoat, "rotation", new float[]{angle});
                    bounceAnimator.setDuration(1000);
                    bounceAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            lookingForEvent.set(true);
                            // The animator leaves the rotation at plus or minus 360; setting 0
                            // matches that visually and keeps the next spin from starting at 360.
                            spinningBoat.setRotation(0f);
                        }
                    });
                    bounceAnimator.start();
                    // The sign of the angle from nextRotation picks which of the two sounds plays.
                    if (angle > 0) {
                        soundPlayer.playSound(getContext(),R.raw.bubble_spin_1_short);
                    } else {
                        soundPlayer.playSound(getContext(),R.raw.a026389576_short);
                    }
                }
            }
        });

        // Registered disabled; ascendBoatAndWater enables it when the climb ends.
        touchController.addView(spinningBoat, false);
        // The same listener object is both the idle listener, paused and resumed by fishing and
        // applySeason, and a frame listener.
        BoatAnimationListener boatAnimationListener = new BoatAnimationListener(boatView);
        spinningBoat.setListener(boatAnimationListener);
        spinningBoat.addListener2(boatAnimationListener);
        spinningBoat.addListener2(new RotationListener(this, spinningBoat));
        spinningBoat.initModels();
        return spinningBoat;
    }

    /**
     * Creates the winter ice mountain overlay on first use and inserts it at seaLayer's index, so
     * it draws behind the sea.
     */
    private void addIceMountain() {

        fishingOverlay = new OverlayView(getContext(), boatController);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(299), Gravity.START | Gravity.TOP);
        fl.setMargins(0, DisplayUtil.roundScaleHeight(150) , 0,0);

        fishingOverlay.setLayoutParams(fl);

        int indexOfChild = dragLayer.indexOfChild(seaLayer) ;

        dragLayer.addView(fishingOverlay, indexOfChild);

        int[] iceMountain = new int[] {
                R.drawable.boat_icemountain_0,
                R.drawable.boat_icemountain_1,
                R.drawable.boat_icemountain_2,
        };
        fishingOverlay.init(iceMountain, TREASURE_SCALE_LARGE, DisplayUtil.roundScaleWidth(230), DisplayUtil.roundScaleWidth(150));

        layerManager.addVisitor(fishingOverlay);
    }

    /**
     * The fishing button; the state machine starts a catch when it is allowed.
     */
    private void addFishingButton(int buttonDimen, float x, int margin) {
        fishingButton = new ImageView(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        fishingButton.setLayoutParams(fl);
        fishingButton.setX(x);
        fishingButton.setY(margin);
        fishingButton.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getResources(),fishingButton, R.drawable.boat_button_fishing);
        fishingButton.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onClick(fishingButton);
            }
        });
        touchController.addView(fishingButton, true);
    }

    /**
     * Moves the figure to its hand position, then posts the push so the reparenting runs after the
     * current tap handling returns.
     */
    private void placeItem(final BoatActor dude) {
        float [] pos = dude.getHandPosition();

        dude.setX(pos[0]);
        dude.setY(pos[1]);

        handler.post(new Runnable() {
            @Override
            public void run() {
                boatView.pushDudeLeft(dude);
            }
        });
    }

    /**
     * The horn button; tapping it plays the fog horn through the state machine.
     */
    private void addHornButton(int buttonDimen, float x, int margin) {
        backgroundView = new ImageView(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        backgroundView.setLayoutParams(fl);
        backgroundView.setX(x);
        backgroundView.setY(margin);
        backgroundView.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getResources(),backgroundView, R.drawable.boat_button_horn);
        backgroundView.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onClick(backgroundView);
            }
        });
        touchController.addView(backgroundView, true);
    }

    /**
     * Ends a dive and restores the surface. The boat, animals and water are reset, running is
     * cleared, the found treasure is placed on the boat, and the diver is moved back into the boat
     * container under the fisherman. Reached from the reward tap and from resetFishing.
     */
    private void descendBoat() {
        setHintVisible(false);
        touchController.setViewEnabled(boatSprite, false);
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }
        // count drives chooseTreasureSide, so each finished or cancelled dive advances the side
        // pattern.
        boatController.count++;
        boatView.setY(boatView.startY);
        boatView.setX(boatView.startX);
        if (boatBody != null) {
            boatBody.setY(boatBody.offsetY);
            AnimatedFrames currentModelInUse = boatBody.getCurrentModelInUse();
            if (currentModelInUse != null) {
                currentModelInUse.setStopped(true);
            }
        }
        if (boatHull != null) {
            boatHull.setY(boatHull.offsetY);
            AnimatedFrames currentModelInUse = boatHull.getCurrentModelInUse();
            if (currentModelInUse != null) {
                currentModelInUse.setStopped(true);
            }
        }
        // Cleared before revealTreasure and the reparenting, so pending steps that read running
        // treat the dive as over.
        running.set(false);

        // The winter timer was stopped in startTreasureDive and restarts only if the season is
        // still winter.
        if (ambience != null && boatController.season == Season.WINTER) {
            ambience.start();
        }

        skyView.setAlpha(1f);
        boatImage.setAlpha(1f);

        // This restores the sea Y that was saved in angle before the dive.
        seaLayer.setTranslationY(boatController.angle);
        seaFoam.setTranslationY(boatController.angle);

        // Runs before the diver is reparented, so the treasure gets its place on the boat first.
        revealTreasure();
        boatSprite.applySeason(boatController.season);
        boatSprite.setAlpha(0);

        Action a = new Action() {
            @Override
            public void execute() {
                if (getParentActivity() == null) return;
                boatSprite.applyLayout();
                boatSprite.setAlpha(1f);

                removeFishingSprites();
                setHintVisible(true);
            }
        };

        // The fisherman's index in the container; inserting there puts the diver just below him.
        int dragLayerIndex = boatView.container.indexOfChild(anchorView);

        // reparentView runs the action right after re-adding, within this call. The offsets
        // subtract the boat's layout left and top, the reverse of the shift splashDiverIntoWater
        // applied.
        animateTreasure(dragLayer, boatView.container, boatSprite, dragLayerIndex, a, -boatView.getLeft(), -boatView.getTop());

        musicPlayer.initPlayer();
        musicPlayer.startPlayback();
    }

    /**
     * The season button; it shows the snow image in summer and toggles with the button bar on each
     * season change.
     */
    private void addSnowButton(int buttonDimen, float x, int margin) {
        flipImage = new ToggleImageView(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        flipImage.setLayoutParams(fl);
        flipImage.setX(x);
        flipImage.setY(margin);
        flipImage.setAlpha(0f);
        flipImage.setBitmaps(R.drawable.boat_button_snow, R.drawable.icecreamtruck_button_sun);
        flipImage.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onClick(flipImage);
            }
        });
        touchController.addView(flipImage, true);
    }

    /**
     * Ends the puzzle phase. The slot backings are removed, and boat, water, stars, bar and
     * buttons slide by dropOffset over 1200 ms after a 400 ms delay while the buttons fade in.
     * When it ends, the buttons' scale is baked into layout and the boat phase starts.
     */
    private void animateOut() {

        for (int i=0; i < boatLayers.size(); i++) {
            View v = boatLayers.get(i);
            dragLayer.removeView(v);
            DisplayUtil.recycleViewBackground(v);
        }

        AnimatorSet animatorSet = new AnimatorSet();

        // Targets are current Y plus dropOffset written to translationY, which moves by dropOffset
        // because none of these views has a top margin. With a scale of 1 the bar goes from 555 to
        // 454.
        float offsetY = boatImage.getY() + dropOffset;
        float offsetY1 = boatView.getY() + dropOffset;
        float offsetY2 = seaLayer.getY() + dropOffset;
        float offsetY3 = animatingView.getY() + dropOffset;
        float offsetY4 = backgroundView.getY() + dropOffset;

        animatorSet.play(ObjectAnimator.ofFloat(boatView, "translationY",new float[]{offsetY1}))
                .with(ObjectAnimator.ofFloat(seaLayer, "translationY",new float[]{offsetY2}))
                .with(ObjectAnimator.ofFloat(seaFoam, "translationY",new float[]{offsetY2}))
                .with(ObjectAnimator.ofFloat(skyView, "translationY",new float[]{offsetY2}))
                .with(ObjectAnimator.ofFloat(animatingView, "translationY",new float[]{offsetY3}))
                .with(ObjectAnimator.ofFloat(backgroundView, "translationY",new float[]{offsetY4}))
                .with(ObjectAnimator.ofFloat(bubbleImage, "translationY",new float[]{offsetY4}))
                .with(ObjectAnimator.ofFloat(flipImage, "translationY",new float[]{offsetY4}))
                .with(ObjectAnimator.ofFloat(fishingButton, "translationY",new float[]{offsetY4}))
                .with(ObjectAnimator.ofFloat(driveButton, "translationY",new float[]{offsetY4}))
                .with(ObjectAnimator.ofFloat(boatImage, "translationY",new float[]{offsetY}))

                .with(ObjectAnimator.ofFloat(backgroundView, "alpha",new float[]{0f, 1f}))
                .with(ObjectAnimator.ofFloat(bubbleImage, "alpha",new float[]{0f, 1f}))
                .with(ObjectAnimator.ofFloat(flipImage, "alpha",new float[]{0f, 1f}))
                .with(ObjectAnimator.ofFloat(fishingButton, "alpha",new float[]{0f, 1f}))
                .with(ObjectAnimator.ofFloat(driveButton, "alpha",new float[]{0f, 1f}))
        ;

        animatorSet.setDuration(600 * 2);

        animatorSet.setStartDelay(400);

        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // If the fragment is detached before the end, nothing is baked and the boat phase
                // never starts.
                if (getParentActivity() == null) return;
                super.onAnimationEnd(animation);

                DisplayUtil.bakeScaleCentered(driveButton);
                DisplayUtil.bakeScaleCentered(backgroundView);
                DisplayUtil.bakeScaleCentered(bubbleImage);
                DisplayUtil.bakeScaleCentered(fishingButton);
                DisplayUtil.bakeScaleCentered(flipImage);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DisplayUtil.applyScaleToLayout(boatView);
                    }
                });

                // Enables the boat models, bobbing and the state machine; until this runs, every
                // onClick is ignored.
                pauseBoatScene();
            }
        });

        // Bar and buttons are raised above the boat before the slide, so they cover it as it
        // moves.
        boatImage.bringToFront();
        backgroundView.bringToFront();
        bubbleImage.bringToFront();
        flipImage.bringToFront();
        fishingButton.bringToFront();
        driveButton.bringToFront();

        boatImage.invalidate();
        backgroundView.invalidate();
        bubbleImage.invalidate();
        flipImage.invalidate();
        fishingButton.invalidate();
        driveButton.invalidate();

        animatorSet.start();

    }

    /**
     * Builds the diver shown beside a found treasure; firstSet picks frame set 0, used for gold
     * and money, or set 1, used for boot and bottle. Size always comes from set 0's first frame,
     * and the left margin of 50 is in raw pixels, not scaled.
     */
    private GameImageViewInterpolated createDiverTreasure(boolean firstSet) {

        AnimatedFrames bubblesF = new AnimatedFrames();
        int[] drawablesDown;

        if (firstSet) {
            drawablesDown = new int[] {
                    R.drawable.boat_diver_treasure_0_0,
                    R.drawable.boat_diver_treasure_0_1,
                    R.drawable.boat_diver_treasure_0_2,
                    R.drawable.boat_diver_treasure_0_3,
            };
        } else {
            drawablesDown = new int[] {
                    R.drawable.boat_diver_treasure_1_0,
                    R.drawable.boat_diver_treasure_1_1,
                    R.drawable.boat_diver_treasure_1_2,
                    R.drawable.boat_diver_treasure_1_3,
            };
        }

        bubblesF.setFrameResIds(drawablesDown);
        bubblesF.setFrameOrder(new int[]{0,1,2,3});
        bubblesF.setToFrame(0);
        bubblesF.setFrameDuration(12);
        bubblesF.setReady(true);
        bubblesF.setInitialized(true);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getResources(),R.drawable.boat_diver_treasure_0_0);

        int width = DisplayUtil.scaleWidthRound(options.outWidth);
        int height = DisplayUtil.scaleHeightRound(options.outHeight);
        GameImageViewInterpolated diverTreasure = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        fl.setMargins(50, 0, 0, 0);
        diverTreasure.setLayoutParams(fl);

        diverTreasure.setModels(bubblesF);
        diverTreasure.onFinished();
        return diverTreasure;
    }

    /**
     * Current season, held in the state machine; it selects idle, fishing and push images and
     * whether winter animals appear.
     */
    public enum Season {
        WINTER,
        SUMMER;
    }

    /**
     * Callback run by reparentView right after a view is re-added.
     */
    public interface Action {
        void execute();
    }

	/**
	 * First dive step: saves the diver's layout, shifts him toward the treasure side, re-inserts
	 * him at the fisherman's index inside the container, then splashes into the water 500 ms
	 * later.
	 */
	private void diveIntoWater() {
		boatSprite.saveHomePosition();
		Log.d(logTag, "diveaIntoWater: y before " + boatSprite.getY() + ", translate y " + boatSprite.getTranslationY());
		float targetX;
		float targetY;
		if (treasureSide == TreasureSide.BOAT_TREASURE_RIGHT) {
			// Right side moves 80 right and 30 up; left side 60 left and 30 up.
			targetX = boatSprite.getX() + DisplayUtil.roundScaleWidth(80);
			targetY = boatSprite.getY() + DisplayUtil.roundScaleHeight(-30);
		} else {
			targetX = boatSprite.getX() + DisplayUtil.roundScaleWidth(-60);
			targetY = boatSprite.getY() + DisplayUtil.roundScaleHeight(-30);
		}
		boatSprite.setX(targetX);
		boatSprite.setY(targetY);
		// Taken before the diver is removed. With the diver at 0 and the fisherman at 1, removal
		// moves the fisherman to 0 and re-inserting at 1 puts the diver above him.
		int diverIndex = boatView.container.indexOfChild(anchorView);
		Action diveInWater = new Action() {
			@Override
			public void execute() {
				if (getActivity() != null)
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null)
								splashDiverIntoWater();
						}
					}, 500);
			}
		};

		animateTreasure(boatView.container, boatView.container, boatSprite, diverIndex, diveInWater, 0, 0);

		soundPlayer.playSound(getContext(), R.raw.handsflap);
	}

	/**
	 * Third dive step: the diver sinks 90 scaled units over a second, then the climb starts on the
	 * next posted message.
	 */
	private void sinkDiver() {
		View view = boatSprite;
		Animator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY() + DisplayUtil
				.scaleHeightRound(90));
		animator.setDuration(1000);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator anim) {
				super.onAnimationEnd(anim);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null)
							ascendBoatAndWater();
					}
				});
			}
		});
		animator.start();
	}

	/**
	 * Sends the diver to the treasure after the blocker tap. The bubbles stop, the blocker goes so
	 * only one tap counts, the music fades after 900 ms, and the diver swims to the bottom corner.
	 * The reward follows 200 ms after the swim if the dive is still running.
	 */
	private void moveDiverToTreasure() {
		diverBubbles.getCurrentModelInUse().setInitialized(false);
		touchController.removeView(firstPopup);
		dragLayer.removeView(firstPopup);
		removeFishingDude();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				musicPlayer.fadeOutAndRelease();
			}
		}, 900);
		// Vertical gap between the diver's bottom edge and the screen's short side; added to
		// translationY to bring the diver to the sea floor.
		float boatImageBottom = DisplayUtil.screenShortSide - boatSprite.getHeight() - boatSprite.getY();
		float treasureXOffset;
		if (treasureSide == TreasureSide.BOAT_TREASURE_RIGHT) {
			// Worked example: screen 1000 by 600 with a 200 by 250 diver at 300, 200 moves him by
			// 500 to the right and 150 down; on the left side the X move is -300.
			treasureXOffset = DisplayUtil.screenLongSide - boatSprite.getWidth() - boatSprite.getX();
			Log.d(logTag, "moveDiverToTreasure: dude width " + boatSprite.getWidth());
		} else {
			treasureXOffset = 0 - boatSprite.getX();
		}

		View view = boatSprite;
		ObjectAnimator translateX = ObjectAnimator.ofFloat(view, "translationX", view.getTranslationX() + treasureXOffset);
		ObjectAnimator translateY = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY() + boatImageBottom);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (getActivity() != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null && running.get()) {
								showTreasureReward();
							}
						}
					}, 200);
				}
			}
		});
		animatorSet.playTogether(translateX, translateY);
		animatorSet.setDuration(1000);

		AnimatedFrames currentModelInUse = boatSprite.getCurrentModelInUse();
		// Puts the diver's model in its found-treasure state for the swim.
		currentModelInUse.modelState.set(BoatActor.DudeState.STATE_DUDE_DIVER_FOUND_TREASURE_ENABLED.ordinal());
		currentModelInUse.setInitialized(false);
		animatorSet.start();
	}

	/**
	 * Second dive step: lifts the diver out of the boat container into the drag layer just above
	 * the boat, places him near the waterline, plays the splash and starts the sink.
	 */
	private void splashDiverIntoWater() {
		Action moveTreasureHuntDiverAboveWater = new Action() {
			@Override
			public void execute() {
				if (getActivity() != null) {
					boatSprite.setY(boatView.getHeight() - DisplayUtil.scaleHeightRound(80) - (boatSprite.getHeight() / 2f));
					Log.d(logTag, "diveaIntoWater: after view change y " + boatSprite.getY() + ", translate y " + boatSprite.getTranslationY());
					showSplashAboveDiver();
					sinkDiver();
				}
			}
		};
		int diverIndex = dragLayer.indexOfChild(boatView) + 1;

		// Adding the boat's left and top turns container coordinates into drag-layer coordinates.
		animateTreasure(boatView.container, dragLayer, boatSprite, diverIndex, moveTreasureHuntDiverAboveWater, boatView
				.getLeft(), boatView
				.getTop());
		soundPlayer.playSound(getContext(), R.raw.car_splash_1);
	}

	/**
	 * Puts a figure back after a sink reset: rotation and target rotation to 0, model to IDLE,
	 * moved to index 0 of the boat container (the bottom), and layout restored on the next
	 * message.
	 */
	private void resetDiverPose(final BoatActor view) {
		view.setRotation(0);
		view.targetRotation = 0;
		AnimatedFrames model = view.getCurrentModelInUse();
		model.setStopped(false);
		model.modelState.set(BoatActor.DudeState.IDLE.ordinal());

		// The negative offsets convert drag-layer coordinates back into container coordinates;
		// there is no follow-up action.
		animateTreasure(dragLayer, boatView.container, view, 0, null, -boatView.getLeft(), -boatView.getTop());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					view.applyLayout();
					view.stopCurrentModel();
					view.resetCurrentModel();
				}
			}
		});
	}

	// Lifts the view briefly, then puts it back and raises the flag.
	final void bounceView(final View view, final AtomicBoolean dontProcess) {
		// 14 scaled units up for 370 ms. If the fragment is gone when the delay ends, the flag
		// stays false and the view no longer bounces.
		final float offsetY = DisplayUtil.scaleHeightRound(14);
		final float dudeY = view.getY();
		view.setY(dudeY - offsetY);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					view.setY(dudeY);
					dontProcess.set(true);
				}
			}
		}, 370);
	}

	/**
	 * Starts a figure's return from the water after an overboard push. It places him just under
	 * the boat's bottom at his saved x, shows the matching splash and a recoil pose, and sets
	 * RETURN_1 so updatePushReturn can step him back.
	 */
	final void pushDiverOut(BoatActor dude) {
		dude.setX(dude.x);
		dude.setY(boatView.getY() + boatView.getHeight() - DisplayUtil.roundScaleHeight(5) - dude.getHeight() / 2.0F);
		if (dude == boatSprite) {
			// The diver gets the diving splash and the fisherman the boat-side splash.
			placeDivingSplash();
		} else {
			placeBoatSplash();
		}
		AnimatedFrames src = dude.getCurrentModelInUse();
		src.setScaleAndAngle(6.0F, 90.0);
		dude.showRecoilPose(boatController.season);
		dude.setRotation(0);
		dude.targetRotation = 0f;
		// Turns the relative threshold into an absolute one: initRanges' -90 plus a centre of 400
		// gives 310, so the next leg ends once the centre rises 90 units.
		dude.angleMin += dude.getY() + dude.getHeight() / 2.0F;
		soundPlayer.playSound(getContext(), R.raw.skate_out_of_vak);
		src.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_1.ordinal());
		dude.stopCurrentModel();
		src.setStopped(true);
	}

	/**
	 * The fish choice depends on how many items the boat already holds; the fisherman's fishing
	 * animation then carries it.
	 */
	private void catchFish() {
		FishFactory.BaseFish fish = boatState.pickFish(getContext(), boatView.getCount());
		anchorView.playFishing(fish, boatController.season);
		soundPlayer.playSound(getContext(), R.raw.a008901982_water_splash_short);
	}

	private void playFogHorn() {
		DisplayUtil.playSound(soundPool, soundIds.get(R.raw.a010704100_fog_horn_short));
	}

	/**
	 * Replays the big splash centred over the diver, 120 units above the bar. The view is created
	 * on first use, and a later call stops the previous run first.
	 */
	private void showSplashAboveDiver() {
		GameImageViewInterpolated splash = splashView;
		if (splash == null) {
			splashView = createSplashView();
		} else {
			splash.stopAnimations();
		}
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) splashView.getLayoutParams();
		int width = layoutParams.width;
		int height = layoutParams.height;
		float left = boatSprite.getX() + boatSprite.getWidth() / 2.0F - width / 2.0F;
		float top = boatImage.getY() - DisplayUtil.roundScaleHeight(120.0F) - height / 2.0F;
		layoutParams.leftMargin = (int) left;
		layoutParams.topMargin = (int) top;
		splashView.setLayoutParams(layoutParams);
		splashView.setAlpha(1.0F);
		// Starts the run; the shared animationListener hides the splash when it ends.
		splashView.getCurrentModelInUse().setInitialized(true);
	}

	/**
	 * Starts a treasure dive: the hint and the winter timer stop, the diver shows his on-boat
	 * frames, a side is chosen, and diveIntoWater follows after 700 ms.
	 */
	private synchronized void startTreasureDive() {
		setHintVisible(false);

		if (ambience != null)
			ambience.stop();
		boatSprite.showDiverOnBoat();
		treasureSide = chooseTreasureSide();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null)
					diveIntoWater();
			}
		}, 700);
	}

	/**
	 * Turns the boat phase on: the boat models start, bobbing is allowed, water effects get their
	 * flag, music plays, and the state machine begins accepting taps.
	 */
	private void pauseBoatScene() {
		boatView.setModelsEnabled(true);
		animating = true;
		setWaterEffectsActive(true);
		musicPlayer.play();
		boatController.setEnabled(true);
	}

	/**
	 * Drives the boat off the right edge, then back in from the left to where it started, as about
	 * 5 s of animation: 200 ms delay, 2000 ms out, 800 ms pause, 2000 ms in. The engine sound is
	 * stopped at 4540 ms.
	 */
	private void startBoatDrive() {
		final int soundId = soundPlayer.playOnce(getContext(), R.raw.a008604684_boat_short);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					soundPlayer.pauseAndRemoveLater(soundId, 1000);
				}
			}
		}, 4540);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.setStartDelay(200);
		View view = boatView;
		// X is layout left plus translationX, so this is the translation that returns the boat to
		// its start.
		final float originX = view.getX() - boatView.getLeft();
		ObjectAnimator translateX = ObjectAnimator.ofFloat(view, "translationX", DisplayUtil.screenLongSide - boatView.getLeft());
		translateX.setDuration(2000);
		ObjectAnimator translateX2 = ObjectAnimator.ofFloat(view, "translationX", -boatView.getWidth() - boatView.getLeft(), originX);
		translateX2.setStartDelay(800);
		translateX2.setDuration(2000);
		translateX2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (getActivity() != null) {
					super.onAnimationEnd(animation);
					// Removing DRIVING_BOAT unblocks the buttons whose allowed sets lack it.
					boatController.removeAction(DudeAction.DRIVING_BOAT);
				}
			}
		});
		animatorSet.play(translateX).before(translateX2);
		animatorSet.start();
	}

	/**
	 * Shows the diver's fishing frames in the current season; the fisherman's frame 3 calls this.
	 */
	private void prepareDiver() {
		boatSprite.showFishing(boatController.season);
		boatSprite.publishCurrentFrame();
	}

	// Moves the view from one group to the other, shifted by the given offsets.
	private void reparentView(ViewGroup from, ViewGroup to, View view, int index, Action action, float dx, float dy) {
		// X and Y are relative to the parent, so dx and dy must convert between the two groups'
		// coordinates. An index below 0 appends, and the action runs synchronously after the add.
		from.removeView(view);
		view.setX(view.getX() + dx);
		view.setY(view.getY() + dy);
		if (index >= 0) {
			to.addView(view, index);
		} else {
			to.addView(view);
		}
		if (action != null) {
			action.execute();
		}
	}

	/**
	 * Shows the treasure scene: a full-screen backdrop over everything, with the underwater pieces
	 * removed. A treasure is chosen and its sprites are added on top, and after 1500 ms a
	 * full-screen tap area ends the scene.
	 */
	private void showTreasureReward() {
		frameView = new ImageView(getContext());
		DisplayUtil.setBackgroundResource(getResources(), frameView, R.drawable.iphone5_boat_diver_treasure_background);

		frameView.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide, Gravity.TOP
			| Gravity.START));
		dragLayer.addView(frameView);

		removeTreasureBackground();
		removeSnowOverlay();
		removeWreckSprite();

		// Sets diverDude and treasureItem, which must be non-null for the two addView calls that
		// follow.
		dispatchState();
		dragLayer.addView(diverDude);
		dragLayer.addView(treasureItem);
		layerManager.addVisitor(diverDude);
		layerManager.addVisitor(treasureItem);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && running.get()) {
					// full-screen view; a tap on it leaves the treasure view
					if (dragHandle == null) {
						dragHandle = new View(getContext());
						dragHandle.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil
							.screenShortSide, Gravity.TOP | Gravity.START));
						dragHandle.setOnTouchListener(new PointerDownListener() {
							@Override
							public void onPointerDown(View v, float x, float y) {
								dragLayer.removeView(dragHandle);
								touchController.removeView(dragHandle);
								descendBoat();
							}
						});
					}
					dragLayer.addView(dragHandle);
					touchController.addView(dragHandle, true);
				}
			}
		}, 1500);
		// Gold and money get the magic sound and two cheers; boot and bottle get one sad sound.
		TreasureType type = (TreasureType) treasureItem.getTag();
		if (type == TreasureType.GOLD) {
			soundPlayer.playSoundWithVolume(getContext(), R.raw.a008863846_magic_cartoon, .7f);
			soundPlayer.playDelayed(getContext(), R.raw.puzzle13_jihaa, 400, null);
			soundPlayer.playDelayed(getContext(), R.raw.puzzle13_jihaa, 2600, null);
		} else if (type == TreasureType.MONEY) {
			soundPlayer.playSoundWithVolume(getContext(), R.raw.a008863846_magic_cartoon, .7f);
			soundPlayer.playDelayed(getContext(), R.raw.rewardfall_success_laughter, 300, null);
			soundPlayer.playDelayed(getContext(), R.raw.rewardfall_success_laughter, 2600, null);
		} else if (type == TreasureType.BOOT || type == TreasureType.BOTTLE) {
			soundPlayer.playSound(getContext(), R.raw.oh_no_rip3);
		}
	}

	/**
	 * Removes the bubble column. The null check makes repeated calls, such as the one in
	 * onDestroyView, harmless.
	 */
	private synchronized void removeFishingDude() {
		GameImageViewInterpolated view = diverBubbles;
		if (view != null) {
			dragLayer.removeView(view);
			layerManager.removeVisitor(diverBubbles);
		}
	}

	/**
	 * Throws the caught fish in an arc from above the fisherman to its place on the boat while it
	 * spins. Then it either tips a full boat or starts the next fishing step. With 1600 ms the
	 * diver's catch frame shows at 1360 ms and the next step runs at 1700 or 2200 ms.
	 */
	private void launchCaughtFish() {
		final FishFactory.BaseFish fish = anchorView.getCaughtFish();
		AirTrick trick = pickAirTrick(fish);
		int duration;
		if (trick == AirTrick.BOAT_FISH_AIR_360) {
			duration = 1400;
		} else {
			duration = 1600;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					showFishingCatch();
				}
			}
		}, (int) (duration * 0.85F));
		// The spin animates from this 90 to -trick.angle, so a 360 trick turns 270 degrees in
		// flight and a 720 trick 630.
		fish.setRotation(90.0F);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fish.getLayoutParams();
		float halfWidth = layoutParams.width / 2.0F;
		float halfHeight = layoutParams.height / 2.0F;
		float startX = anchorView.getX() + anchorView.getWidth() / 2.0F - DisplayUtil.roundScaleWidth(20.0F) - halfWidth;
		float startY = anchorView.getY() + anchorView.getHeight() / 2.0F - DisplayUtil.roundScaleHeight(110.0F) - halfHeight;
		fish.setX(startX);
		fish.setY(startY);
		// This also adds the fish to the boat's item list, so isFull below already counts it.
		PointF landing = computeLandingPoint(fish);
		// Fish 4 arcs 60 units higher and fish 2 25 higher; both control points rise by the same
		// arc height.
		float arcHeight = DisplayUtil.scaleHeightRound(140);
		if (fish.getFishId() == 4) {
			arcHeight += (float) DisplayUtil.scaleHeightRound(60);
		} else if (fish.getFishId() == 2) {
			arcHeight += (float) DisplayUtil.scaleHeightRound(25);
		}
		PathBuilder path = new PathBuilder();
		path.lineTo(startX, startY);
		// Control points sit 100 units left of the start and 100 right of the landing, giving a
		// curve that bows outward.
		float firstControlX = startX - DisplayUtil.roundScaleWidth(100.0F);
		float secondControlX = landing.x + DisplayUtil.roundScaleWidth(100.0F);
		float landingY = landing.y;
		path.cubicTo(firstControlX, startY - arcHeight, secondControlX, landingY - arcHeight, landing.x, landingY);
		ObjectAnimator flight = ObjectAnimator.ofObject(fish, "bezierLocationXy", new PathEvaluator(), path.getPoints().toArray());
		long length = duration;
		flight.setDuration(length);
		flight.setInterpolator(new LinearInterpolator());
		ObjectAnimator spin = ObjectAnimator.ofFloat(fish, "rotation", -trick.angle);
		spin.setDuration(length);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (getActivity() != null) {
					int landingSound = fish.getLandingSound();
					soundPlayer.playSound(getContext(), landingSound);
					DisplayUtil.applyScaleToLayoutFlat(fish);
				}
			}
		});
		spin.setInterpolator(new LinearInterpolator());
		animatorSet.play(flight).with(spin);
		animatorSet.start();
		// A full boat resets the figures' seasons and starts the wobble, and no further fishing is
		// started.
		if (boatView.isFull()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						resetDiverViews();
						boatSprite.applySeason(boatController.season);
						anchorView.applySeason(boatController.season);
						almostSinkBoat(DudeAction.STATE_DUDE_FISHING);
					}
				}
			}, duration + 600);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						new FishingStarter(BoatScene.this, fish).run();
					}
				}
			}, duration + 100);
		}
	}

	/**
	 * Recycles and removes the underwater background and nulls the field, so later calls do
	 * nothing until ascendBoatAndWater builds a new one.
	 */
	private synchronized void removeTreasureBackground() {
		ImageView view = backgroundImage;
		if (view != null) {
			DisplayUtil.recycleViewBackground(view);
			dragLayer.removeView(backgroundImage);
			backgroundImage = null;
		}
	}

	/**
	 * Brings a penguin in from the right edge, standing on the bar. The view is built on first use
	 * and reused after. A walking model (0) loops, and a flapping model (1) plays when the penguin
	 * is tapped and then hands back to walking.
	 */
	private void doPenguin() {
		Log.d(logTag, "doPenguin: ");
		View existing = boatBody;
		if (existing == null) {
			boatBody = new GameImageViewInterpolated(getContext());
			BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_snow_penguin_0);
			int width = DisplayUtil.scaleWidthRound(options.outWidth);
			int height = DisplayUtil.scaleHeightRound(options.outHeight);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			boatBody.setLayoutParams(params);
			boatBody.setX(DisplayUtil.screenLongSide);
			boatBody.setY(boatImage.getY() - height);
			DisplayUtil.tagViewCoords(boatBody);
			// Inserted just above the bar in drawing order.
			int index = dragLayer.indexOfChild(boatImage) + 1;
			dragLayer.addView(boatBody, index);
			boatBody.setOnTouchListener(new PointerDownListener() {
				@Override
				public void onPointerDown(View v, float x, float y) {
					boatController.onClick(boatBody);
				}
			});
			touchController.addView(boatBody, true);
		} else {
			existing.setX(DisplayUtil.screenLongSide);
			boatBody.setY(boatImage.getY() - boatBody.getHeight());
			touchController.bringToFront(boatBody);
		}
		// New models are built on every call, so each appearance starts from frame 0.
		AnimatedFrames walking = new AnimatedFrames(0, false);
		walking.setFrameResIds(R.drawable.boat_snow_penguin_0,
				R.drawable.boat_snow_penguin_1,
				R.drawable.boat_snow_penguin_2);
		walking.setFrameOrder(0, 1, 0, 0, 0, 0, 1, 2, 2, 0, 0);
		walking.setToFrame(0);
		walking.setFrameDuration(12);
		walking.setScaleAndAngle(2.0F, 180.0);
		walking.setStopped(true);
		walking.setInitialized(true);
		walking.setLooping(true);
		AnimatedFrames flapping = new AnimatedFrames(1, false);
		flapping.setFrameResIds(R.drawable.boat_snow_penguin_3,
				R.drawable.boat_snow_penguin_4);
		flapping.setFrameOrder(0, 1, 0, 1, 0, 1);
		flapping.setToFrame(0);
		flapping.setFrameDuration(12);
		Log.d(logTag, "doPenguin: the speed 2.0");
		flapping.setScaleAndAngle(2.0F, 180.0);
		flapping.setStopped(true);
		flapping.setInitialized(true);
		boatBody.addListener2(new AnimationListener.AbstractAnimationListener() {
			@Override
			public void onAnimationStarted(UpdateListener element) {}

			@Override
			public void onFrame(UpdateListener element) {}

			@Override
			public void onStateChanged(UpdateListener element) {
				// the penguin has walked off the left edge
				if (boatBody.getCurrentModelInUse().offsetX <= -boatBody.getWidth()) {
					layerManager.removeVisitor(boatBody);
				}
			}

			@Override
			public void onModelEvent(UpdateListener element, final int modelIndex, final AnimatedModelView.AnimationEvent type) {
				super.onModelEvent(element, modelIndex, type);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(logTag, "run: onend penguine animation");
						// Only the end of the flap model in winter switches back to walking,
						// restarted from its first frame.
						if (getActivity() != null && type == AnimatedModelView.AnimationEvent.ANIMATION && modelIndex == 1
								&& boatController.season == Season.WINTER) {
							AnimatedFrames flappingModel = boatBody.getModels()[1];
							if (flappingModel != null) {
								flappingModel.setInitialized(false);
								flappingModel.setStopped(false);
								AnimatedFrames walkingModel = boatBody.getModels()[0];
								walkingModel.setInitialized(false);
								walkingModel.setStopped(false);
								boatBody.setCurrentModelInUse(0);
								boatBody.resetCurrentModel();
								boatBody.stopCurrentModel();
								walkingModel.setInitialized(true);
								walkingModel.setStopped(true);
							}
						}
					}
				});
			}
		});
		boatBody.setModels(walking, flapping);
		boatBody.onFinished();
		layerManager.addVisitor(boatBody);
	}

    /**
     * Actions kept in the state machine's active set. NONE stays in the set, and any other action
     * present blocks each view whose allowed set lacks it.
     */
    enum DudeAction {
        NONE,
        DRIVING_BOAT,
        STATE_DUDE_FISHING,
        DIVE_AFTER_TREASURE,
        CHANGING_SEASON,
        PUSHING_DUDE_0,
        FISHING_END,
        PUSHING_DUDE_1
    }
    /**
     * Boat state read by BoatLayout's setAngle and onProgress and by the fisherman's listener:
     * idle, a wobble before tipping, or sinking.
     */
    public enum BoatState {
        STATE_BOAT_IDLE,
        STATE_BOAT_SINK,
        STATE_BOAT_ALMOST_SINK
    }
    /**
     * Same pattern as doPenguin for the polar bear: built on first use, entering from the right on
     * the bar, with a looping model 0 and a one-shot model 1 played on tap.
     */
    private void addPolarBear() {
        Log.d(logTag, "dopolar bear: ");
        if (boatHull == null) {
            boatHull = new GameImageViewInterpolated(getContext());
            BitmapFactory.Options optionsA = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_snow_polarbear_0);
            int boatWidth = DisplayUtil.scaleWidthRound(optionsA.outWidth);
            int boatHeight = DisplayUtil.scaleHeightRound(optionsA.outHeight);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    boatWidth, boatHeight, Gravity.START | Gravity.TOP);
            boatHull.setLayoutParams(params);
            boatHull.setX(DisplayUtil.screenLongSide);
            boatHull.setY(boatImage.getY() - boatHeight);
            DisplayUtil.tagViewCoords(boatHull);
            int placeIndex = dragLayer.indexOfChild(boatImage);
            placeIndex++;
            dragLayer.addView(boatHull, placeIndex);
            boatHull.setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(View v, float x, float y) {
                    boatController.onClick(boatHull);
                }
            });
            touchController.addView(boatHull, true);
        } else {
            boatHull.setX(DisplayUtil.screenLongSide);
            boatHull.setY(boatImage.getY() - boatHull.getHeight());
            touchController.bringToFront(boatHull);
        }
        final AnimatedFrames modelBear = new AnimatedFrames(0, false);
        modelBear.setFrameResIds(R.drawable.boat_snow_polarbear_0, R.drawable.boat_snow_polarbear_1);
        modelBear.setFrameOrder(
                0, 1, 0, 0, 0, 0, 1, 0, 0);
        modelBear.setToFrame(0);
        modelBear.setFrameDuration(12);
        modelBear.setScaleAndAngle(2.0F, 180.0);
        modelBear.setStopped(true);
        modelBear.setInitialized(true);
        modelBear.setRepeating(true);

        final AnimatedFrames modelPenguin = new AnimatedFrames(1, false);
        modelPenguin.setFrameResIds(R.drawable.boat_snow_polarbear_3, R.drawable.boat_snow_penguin_4);
        modelPenguin.setFrameOrder(
                0, 0, 0);
        modelPenguin.setToFrame(0);
        modelPenguin.setFrameDuration(12);
        modelPenguin.setScaleAndAngle(2.0F, 180.0);
        modelPenguin.setStopped(true);
        modelPenguin.setInitialized(true);
        boatHull.addListener2(new AnimationListener.AbstractAnimationListener() {

            @Override
            public void onFrame(UpdateListener view) {

            }

            @Override
            public void onStateChanged(UpdateListener view) {
                boolean onScreen = true;
                // When the model has moved the bear a full width past the left edge, it leaves the
                // registry and stops being stepped.
                if (boatHull.getCurrentModelInUse().offsetX <= -boatHull.getWidth()) {
                    onScreen = false;
                }

                if (!onScreen) {
                    layerManager.removeVisitor(boatHull);
                }
            }

            @Override
            public void onModelEvent(UpdateListener updateListener, final int modelIndex, final AnimatedModelView.AnimationEvent event) {
                super.onModelEvent(updateListener, modelIndex, event);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Log.d(logTag, "run: onend penguine animation");
                        // The fragment may be detached before a posted runnable runs; each such
                        // runnable bails out when getActivity() is null.
                        if (getActivity() == null) {
                            return;
                        }
                        boolean done = false;

                        if (event == AnimatedModelView.AnimationEvent.ANIMATION) {
                            done = modelIndex == 1;
                        }
                        if (done && boatController.season == Season.WINTER) {
                            AnimatedFrames models[] = boatHull.getModels();
                            if (models[1] != null) {
                                AnimatedFrames model = models[1];
                                model.setInitialized(false);
                                model.setStopped(false);
                                model = models[0];
                                model.setInitialized(false);
                                model.setStopped(false);
                                boatHull.setCurrentModelInUse(0);
                                boatHull.resetCurrentModel();
                                boatHull.stopCurrentModel();
                                model.setInitialized(true);
                                model.setStopped(true);
                            }
                        }
                    }
                });
            }
        });

        boatHull.setModels(modelBear, modelPenguin);
        boatHull.onFinished();
        layerManager.addVisitor(boatHull);
    }

    /**
     * Removes the puzzle panel and frees its bitmap once the boat phase starts.
     */
    private void hideOverlayView() {
        dragLayer.removeView(boatImage2);
        DisplayUtil.recycleViewBackground(boatImage2);

    }

    /**
     * Clears the dropped puzzle images at the start of the boat phase. Every image loses touch,
     * and each one without an activeSlots flag is removed and recycled. The flagged one becomes
     * boatRope: moved to child index 1 and given a drifting model like the cloud.
     */
    private void reattachSprites() {
        int size = fishSprites.size();
        for (int i = 0; i < size; i++) {
            GameImageViewInterpolated sprite = fishSprites.get(i);
            touchController.removeView(sprite);
            if (!activeSlots[i]) {
                dragLayer.removeView(sprite);
                DisplayUtil.recycleViewBackground(sprite);
            } else if (i == 6) {
                AnimatedFrames model = new AnimatedFrames();
                model.setScaleAndAngle(0.35F, 180.0);
                boatRope = sprite;
                final float x = sprite.getX();
                final float y = boatRope.getY();
                final float ty = boatRope.getTranslationY();
                final float tx = boatRope.getTranslationX();
                dragLayer.removeView(boatRope);
                dragLayer.addView(boatRope, 1);

                model.setStopped(false);
                boatRope.addListener2(new OffscreenExitListener(OffscreenExitListener.Direction.LEFT));
                boatRope.setModels(model);
                layerManager.addVisitor(boatRope);
                // The saved position and translation are applied again on the next message after
                // the re-add and model change.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        boatRope.setX(x);
                        boatRope.setY(y);
                        boatRope.setTranslationX(tx);
                        boatRope.setTranslationY(ty);
                    }
                });
            }
        }
    }

    /**
     * Handles a tap on a figure. The first three taps bounce him and change his image and voice by
     * push count; a tap when the count is already 3 pushes him overboard instead. The count rises
     * after each tap.
     */
    private void jumpDude(final BoatActor dude) {
        AnimatedFrames model = dude.getCurrentModelInUse();
        model.modelState.set(BoatActor.DudeState.JUMPING.ordinal());
        dude.updateSeason(boatController.getSeason());
        dude.updateLayout();
        if (dude.canPlaceItem()) {
            placeItem(dude);
        } else {
            // raise lifts 30 units; 400 ms later applyLayout puts back the layout saved by
            // updateLayout, and the action clears 30 ms after that.
            dude.raise();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    dude.applyLayout();
                    AnimatedFrames current = dude.getCurrentModelInUse();
                    dude.resetCurrentModel();
                    if (current != null) {
                        current.modelState.set(BoatActor.DudeState.IDLE.ordinal());
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            // Removing this figure's push action unblocks the other figure and the
                            // buttons.
                            boatController.removeAction(dude.getState());
                        }
                    }, 30L);
                }
            }, 400L);
        }
        dude.incrementPushCount();
    }

    /**
     * Removes both seagrass views. Only decorationB is checked and nulled, so the pair must be
     * added and removed together.
     */
    private synchronized void removeSnowOverlay() {
        if (decorationB != null) {
            DisplayUtil.recycleViewBackground(decorationB);
            dragLayer.removeView(decorationB);
            DisplayUtil.recycleViewBackground(decorationC);
            dragLayer.removeView(decorationC);
            decorationB = null;
        }
    }

    /**
     * Builds the boat phase after the last drop. The magic stars start now; one posted step builds
     * the boat, figures and listeners, and a second tears down the puzzle and slides the scene.
     * Both go through the same handler, so the second runs after the first and can use the views
     * it made.
     */
    private void setUpBoatScene() {
        addMagicStars();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                boatView = new BoatLayout(context);
                // Creates the front and back boat views and the boat tap area before the boat is
                // registered and added.
                boatView.initModels();

                layerManager.addVisitor(boatView);
                boatSprite = createSpinningBoat();
                anchorView = new BoatActor.BoatDude(context);
                final BoatAnimationListener boatListener = new BoatAnimationListener(boatView);
                anchorView.setListener(boatListener);
                anchorView.addListener2(boatListener);

                anchorView.addListener2(new AnimationListener.AbstractAnimationListener() {

                    // Frame last handled in FISHING state, so each frame's effect fires once
                    // however often the state callback repeats.
                    private int lastFrame = -1;

                    @Override
                    public void onFrame(UpdateListener view) {
                        AnimatedFrames model = anchorView.getCurrentModelInUse();
                        if (model == null) {
                            return;
                        }
                        int counter = model.modelState.get();

                        if (counter == BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal() ||
                                counter == BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
                            // Each frame adds 10 (sinking) or 14 to the target rotation. From 0 at
                            // 14 per frame the 13th step reaches 182 and clamps to 179.
                            float rotateRateIncrease = boatView.state == BoatState.STATE_BOAT_SINK ? 10F : 14F;

                            // Once the model's x offset passes the boat's right edge minus 320,
                            // the figure stops turning and snaps to 179.
                            float ster = boatView.getX() + boatView.getWidth();
                            ster -= DisplayUtil.scaleWidth(320);
                            float rotation = anchorView.getRotation();
                            if (rotation < 179F) {
                                rotation += rotateRateIncrease;
                                if (rotation >= 179F ||
                                        model.offsetX >= ster) {
                                    anchorView.targetRotation = 179F;
                                } else {
                                    anchorView.targetRotation = rotation;
                                }
                            }
                        }
                    }

                    @Override
                    public void onStateChanged(UpdateListener view) {
                        AnimatedFrames model = anchorView.getCurrentModelInUse();
                        if (model == null) {
                            return;
                        }
                        int counter = model.modelState.get();

                        if (counter == BoatActor.DudeState.FISHING.ordinal()) {
                            if (lastFrame == model.getFromFrame()) {
                                return;
                            }
                            lastFrame = model.getFromFrame();
                            final FishFactory.BaseFish selection = anchorView.getCaughtFish();
                            // Fishing cues by frame: 3 starts the diver fishing, 4 and 8 change
                            // his frame, 5 widens the fisherman to that frame's bitmap, 7 restores
                            // his width and throws the fish, and 10 plays the fish's success
                            // sound.
                            if (lastFrame == 3) {
                                soundPlayer.playSound(getContext(),
                                        R.raw.a006134103_fish_small_jump_02);
                                prepareDiver();
                            } else if (lastFrame == 4) {
                                AnimatedFrames boatModel = boatSprite.getCurrentModelInUse();
                                if (boatModel != null
                                        && boatModel.modelState.get() == BoatActor.DudeState.FISHING.ordinal()) {
                                    boatModel.setFromFrame(1);
                                    DisplayUtil.setBackgroundDrawable(boatSprite, boatModel.getFrames()[1]);
                                }
                            } else if (lastFrame == 5) {
                                soundPlayer.playSound(getContext(), R.raw.skate_out_of_vak);
                                // Saves the width before widening so frame 7 can put it back from
                                // homeWidth.
                                anchorView.saveHomePosition();
                                int resId = model.getFrameResIds()[model.getFromFrame()];
                                int width = DisplayUtil.getBitmapBounds(getResources(), resId).outWidth;
                                width = DisplayUtil.scaleWidthRound(width);

                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) anchorView.getLayoutParams();
                                params.width = width;
                                anchorView.setLayoutParams(params);
                            } else if (lastFrame == 7) {
                                int homeWidth = anchorView.homeWidth;
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) anchorView.getLayoutParams();
                                params.width = homeWidth;
                                anchorView.setLayoutParams(params);
                                launchCaughtFish();
                            } else if (lastFrame == 8) {
                                AnimatedFrames boatModel = boatSprite.getCurrentModelInUse();
                                if (boatModel != null) {
                                    boatModel.setFromFrame(2);
                                    DisplayUtil.setBackgroundDrawable(boatSprite, boatModel.getFrames()[2]);
                                }
                            } else if (lastFrame == 10) {
                                if (selection != null) {
                                    int sound = selection.getSuccessSound();
                                    soundPlayer.playDelayed(getContext(), sound, 150, null);
                                }
                            }
                        }

                        if (counter == BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal() ||
                                counter == BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
                            anchorView.setRotation(anchorView.targetRotation);
                            // Swing settings for the fall: rate 12 and angle -10, or rate 1 while
                            // sinking. Past the attack angle, 170 or 140 when sinking, the angle
                            // turns to 275 (280 when sinking) for the dive into the water.
                            float swingRate = boatView.state == BoatState.STATE_BOAT_SINK ? 1.0F : 12F;
                            float angle = -10F;
                            model.setScaleAndAngle(swingRate, angle);
                            float attackAngle = 170F;

                            if (boatView.state == BoatState.STATE_BOAT_SINK) {
                                attackAngle = 140F;
                            }

                            if (anchorView.targetRotation >= attackAngle) {
                                angle = 275F;
                                swingRate = 12F;
                                if (boatView.state == BoatState.STATE_BOAT_SINK) {
                                    angle = 280F;
                                    swingRate = 8.0F;
                                }
                                model.setScaleAndAngle(swingRate, angle);
                            }

                            if (anchorView.targetRotation >= 178F) {
                                model.setScale(boatView.state != BoatState.STATE_BOAT_SINK ? 16.0F : 12.0F);
                            }
                            // The fisherman's vertical centre, compared with the water line to
                            // decide when the splash and the dive happen.
                            float split = anchorView.getY() + anchorView.getHeight() / 2F;

                            // A sinking boat triggers the splash higher up, near the boat image
                            if (boatView.state == BoatState.STATE_BOAT_SINK) {
                                if (split >= boatImage.getY() - DisplayUtil.roundScaleHeight(70.0F)) {
                                    if (model.modelState.get() == BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal()) {
                                        model.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal());
                                        soundPlayer.playSound(getContext(), R.raw.car_splash_1);
                                        placeSinkSplash();
                                    }
                                }
                            } else {
                                if (split >= boatView.getHeight()) {
                                    if (model.modelState.get() == BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal()) {
                                        model.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal());
                                        soundPlayer.playSound(getContext(), R.raw.car_splash_1);
                                        placeSinkSplash();
                                    }
                                }
                            }

                            if (boatView.state == BoatState.STATE_BOAT_SINK) {
                                if (split >= (boatImage.getY() +
                                        boatImage.getHeight())) {
                                    model.setInitialized(false);
                                }
                            } else {
                                // Half a figure below the boat's height, a diving figure turns
                                // into AFTERSPLASH2 and pushDiverOut starts the return 1.5 s
                                // later.
                                if (split >= (boatView.getHeight() + anchorView.getHeight() / 2F)) {
                                    if (model.modelState.get() == BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
                                        model.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH2.ordinal());
                                        model.setInitialized(false);
                                        model.setStopped(false);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pushDiverOut(anchorView);
                                            }
                                        }, 1500L);
                                    }
                                }
                            }
                        }

                        // Called on every state change; it does nothing unless the boat is idle.
                        updatePushReturn(anchorView);
                    }

                    @Override
                    public void onModelEvent(UpdateListener updateListener, int modelIndex, AnimatedModelView.AnimationEvent event) {
                        super.onModelEvent(updateListener, modelIndex, event);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }

                                AnimatedFrames model = anchorView.getCurrentModelInUse();
                                if (model == null) {
                                    return;
                                }

                                // FISHING_END marks that the fishing run is over; the fisherman
                                // returns to his idle model and the action is cleared so the
                                // buttons unblock.
                                if (model.modelState.get() == BoatActor.DudeState.FISHING.ordinal()) {
                                    if (boatController.hasAction(DudeAction.FISHING_END)) {
                                        Log.d(logTag, "onEnd: is here");
                                        lastFrame = -1;
                                        anchorView.applySeason(boatController.season);
                                        boatController.removeAction(DudeAction.FISHING_END);
                                    }
                                }
                            }
                        });
                    }
                });

                // Models are created after the listeners are attached.
                anchorView.initModels();

                layerManager.addVisitor(boatSprite);
                layerManager.addVisitor(anchorView);

                boatView.setAlpha(0.0F);

                // Inserted at a fixed child index rather than appended, so the boat draws below
                // the views added after it; it stays transparent until the second posted step.
                dragLayer.addView(boatView, 4);
                boatView.addDudes(boatSprite, anchorView);
            }
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                boatView.setAlpha(1.0F);

                // Runs before the puzzle panel goes, while the dropped images are still in the
                // layer.
                reattachSprites();

                hideOverlayView();

                DisplayUtil.recycleViewBackground(puzzleWaterLayer);
                dragLayer.removeView(puzzleWaterLayer);

                // Buttons are created here, invisible; animateOut fades them in.
                addTreasureSlots();

                animateOut();
                buttonBackground.bringToFront();
                buttonBackground.invalidate();
            }
        });
    }

    /**
     * Removes the diver shine from the layer and the registry and nulls the field.
     */
    private synchronized void removeWreckSprite() {
        if (decorationA != null) {
            dragLayer.removeView(decorationA);
            layerManager.removeVisitor(decorationA);
            decorationA = null;
        }
    }

    /**
     * Steps a figure back from the water. Each leg waits for his centre to pass a threshold made
     * absolute at the previous leg: up past angleMin, down past angleMax, up past swingMin, down
     * past swingMax, then up past swingFar. He is then moved back into the boat container. Nothing
     * happens unless the boat is idle.
     */
    final synchronized void updatePushReturn(final BoatActor dude) {
        if (boatView.state == BoatState.STATE_BOAT_IDLE) {
            AnimatedFrames model = dude.getCurrentModelInUse();

            int counter = model.modelState.get();
            float dudeY = dude.getY();
            dudeY += (dude.getHeight() / 2F);
            if (dudeY <= dude.angleMin
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_1.ordinal()) {
                // Reverses the motion direction and arms the next threshold relative to the
                // current centre.
                model.setAngle(-90.0);
                dude.angleMax += dudeY;
                model.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_2.ordinal());
            } else if (dudeY >= dude.angleMax
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_2.ordinal()) {
                dude.showRestPose(boatController.season);
                model.setScaleAndAngle(3.5F, 90.0);
                // Like the other legs, the threshold is set relative to the current centre: for
                // swingMin -25 and a centre of 300 the new value is -25 + 300 = 275.
                dude.swingMin += dudeY;
                model.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_3.ordinal());
            } else if (dudeY <= dude.swingMin
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_3.ordinal()) {
                model.setAngle(-90.0);
                dude.swingMax += dudeY;
                model.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_4.ordinal());
            } else if (dudeY >= dude.swingMax
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_4.ordinal()) {
                // A stronger push of 25 for the final rise back onto the boat.
                model.setScaleAndAngle(25.0F, 90.0);
                dude.swingFar += dudeY;
                model.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_5.ordinal());
                soundPlayer.playSound(getContext(), R.raw.skate_out_of_vak);
            } else if (dudeY <= dude.swingFar
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_5.ordinal()) {
                model.setStopped(false);

                // By default the figure goes to the top of the container; the diver instead goes
                // just under the fisherman.
                int z = boatView.container.getChildCount();
                if (dude == boatSprite) {
                    // the boat sprite goes back below the dude
                    int boatZ = boatView.container.indexOfChild(this.anchorView);
                    if (boatZ >= 0) {
                        z = boatZ;
                    }
                }
                Log.d(logTag, "doReturnFromWaterOnTimer: return z " + z);
                animateTreasure(dragLayer, boatView.container, dude, z, null,
                        -boatView.getLeft(),
                        -boatView.getTop());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        dude.applyLayout();
                        dude.stopCurrentModel();

                        AnimatedFrames current = dude.getCurrentModelInUse();
                        dude.resetCurrentModel();
                        if (current != null) {
                            current.modelState.set(BoatActor.DudeState.IDLE.ordinal());
                        }

                        boatController.removeAction(dude.getState());
                    }
                });

                // WAITING holds the figure until the posted step sets IDLE. initRanges then
                // restores the relative offsets, because each leg added a centre value to them.
                model.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_WAITING.ordinal());
                dude.resetPushCount();
                dude.initRanges();
            }
        }
    }

    /**
     * Removes the reward sprites and backdrop. The sprite fields are nulled, so a second call
     * skips them.
     */
    private synchronized void removeFishingSprites() {
        if (diverDude != null) {
            dragLayer.removeView(diverDude);
            layerManager.removeVisitor(diverDude);
            diverDude = null;
        }

        if (treasureItem != null) {
            dragLayer.removeView(treasureItem);
            layerManager.removeVisitor(treasureItem);
            treasureItem = null;
        }

        if (frameView != null) {
            DisplayUtil.recycleViewBackground(frameView);
            dragLayer.removeView(frameView);
        }
    }

    /**
     * Fish spin tricks; each angle is negated when passed to the rotation animator.
     */
    enum AirTrick {
        BOAT_FISH_AIR_360(-360),
        BOAT_FISH_AIR_540(-540),
        BOAT_FISH_AIR_720(-720);

        public final int angle;  // in degrees

        AirTrick(int angle) {
            this.angle = angle;
        }

    }
    /**
     * Creates the underwater background 1263 units tall, starting 60 units below the screen's
     * middle. It is not added here; ascendBoatAndWater adds it and animates it up.
     */
    private void addDiverBackground() {
        backgroundImage = new ImageView(getContext());
        DisplayUtil.setBackgroundResource(getResources(), backgroundImage, R.drawable.boat_diver_background);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DisplayUtil.screenLongSide,
                DisplayUtil.scaleHeightRound(1263), Gravity.TOP | Gravity.START);
        float bgOffset = 60F;
        backgroundImage.setLayoutParams(layoutParams);
        backgroundImage.setX(0);
        backgroundImage.setY(DisplayUtil.screenShortSide / 2F + DisplayUtil.roundScaleHeight(bgOffset));
    }

    /**
     * Builds the bubble column 80 units plus half its height above the diver's current position.
     * It starts transparent and is added and registered here. The +0.5 rounds the margins to the
     * nearest pixel.
     */
    private GameImageViewInterpolated addDiverBubbles() {
        AnimatedFrames bubbles = new AnimatedFrames();
        bubbles.setFrameResIds(R.drawable.boat_diver_bubbles_0, R.drawable.boat_diver_bubbles_1,
                R.drawable.boat_diver_bubbles_2, R.drawable.boat_diver_bubbles_3,
                R.drawable.boat_diver_bubbles_4, R.drawable.boat_diver_bubbles_5,
                R.drawable.boat_diver_bubbles_6, R.drawable.boat_diver_bubbles_7,
                R.drawable.boat_diver_bubbles_8, R.drawable.boat_diver_bubbles_9);

        // One order entry per frame, for ten frames.
        bubbles.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        bubbles.setToFrame(0);
        bubbles.setFrameDuration(9);
        bubbles.setReady(true);
        bubbles.setInitialized(true);
        BitmapFactory.Options dim = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_diver_bubbles_9);
        int w = DisplayUtil.scaleWidthRound(dim.outWidth);
        int h = DisplayUtil.scaleHeightRound(dim.outHeight);

        GameImageViewInterpolated bubblesView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
        int bubbleSpace = 80;

        float boatRopeHeight = DisplayUtil.roundScaleHeight(bubbleSpace);
        layoutParams.setMargins((int) (boatSprite.getX() + 0.5F),
                (int) (boatSprite.getY() - h / 2F - boatRopeHeight + 0.5F), 0, 0);

        bubblesView.setLayoutParams(layoutParams);
        bubblesView.setModels(bubbles);
        bubblesView.onFinished();
        bubblesView.setAlpha(0);

        dragLayer.addView(bubblesView);
        layerManager.addVisitor(bubblesView);

        return bubblesView;
    }

    /**
     * Builds a three-frame splash under the bar in drawing order and registers it. Its run starts
     * when a caller sets it initialised, and the shared listener hides it at the end.
     */
    public GameImageViewInterpolated addDiverSplash() {
        AnimatedFrames splash = new AnimatedFrames(0, true);
        splash.setFrameResIds(R.drawable.boat_diver_splash_0, R.drawable.boat_diver_splash_1,
                R.drawable.boat_diver_splash_2);
        // Four order entries for three frames, so the last frame is listed twice.
        splash.setFrameOrder(0, 1, 2, 2);
        splash.setToFrame(0);
        splash.setFrameDuration(8);
        splash.setInitialized(false);
        BitmapFactory.Options dim = DisplayUtil.getBitmapBounds(getResources(), R.drawable.boat_diver_splash_0);
        int w = DisplayUtil.scaleWidthRound(dim.outWidth);
        int h = DisplayUtil.scaleHeightRound(dim.outHeight);

        GameImageViewInterpolated splashView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
        splashView.setLayoutParams(layoutParams);
        splashView.addListener2(animationListener);
        splashView.setModels(splash);
        splashView.onFinished();

        // The bar's index; inserting there puts the splash directly under the bar.
        int index = dragLayer.indexOfChild(boatImage);
        dragLayer.addView(splashView, index);
        layerManager.addVisitor(splashView);
        return splashView;
    }

    /**
     * Adds the magic stars shown when the puzzle is done and plays the wand sound. This fragment
     * is the listener, and onModelEvent ends the intro when the animation reports its end.
     */
    private void addMagicStars() {
        animatingView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(748),
                DisplayUtil.scaleHeightRound(372),
                Gravity.TOP | Gravity.START);
        animatingView.setLayoutParams(layoutParams);
        animatingView.setX(DisplayUtil.roundScaleWidth(215F));
        animatingView.setY(DisplayUtil.roundScaleHeight(174F));
        AnimatedFrames animatedFrames = new AnimatedFrames();
        animatedFrames.setFrameResIds(R.drawable.firetruck_magic_stars_0, R.drawable.firetruck_magic_stars_1, R.drawable.firetruck_magic_stars_2,
                R.drawable.firetruck_magic_stars_3, R.drawable.firetruck_magic_stars_4);
        animatedFrames.setFrameOrder(1, 2, 3, 4, 0, 1);
        animatedFrames.setToFrame(0);
        animatedFrames.setFrameDuration(8);
        animatedFrames.setInitialized(true);
        animatedFrames.setReversed(true);
        animatingView.setModels(animatedFrames);
        animatingView.onFinished();

        animatingView.addListener2(this);
        dragLayer.addView(animatingView);
        soundPlayer.playSound(getContext(), R.raw.magic_wand);
        layerManager.addVisitor(animatingView);
    }

    private void setSceneBackground() {
        DisplayUtil.setBackgroundResource(getResources(), dragLayer, R.drawable.iphone5_boat_background);
    }

    /**
     * Summer view: stops the winter timer and hides the ice mountain, penguin and bear, disabling
     * their taps. The overlay's state matters only once it exists.
     */
    private void hideOverlays() {
        if (null != ambience) {
            ambience.stop();
        }

        if (fishingOverlay != null) {
            fishingOverlay.setAlpha(0);

            if (boatBody != null) {
                boatBody.setAlpha(0);
                touchController.setViewEnabled(boatBody, false);
            }

            if (boatHull != null) {
                boatHull.setAlpha(0);
                touchController.setViewEnabled(boatHull, false);
            }

            fishingOverlay.setRunning(false);
        }

    }

    /**
     * Adds a view at a design position. Height is scaled and width keeps the design ratio, so a
     * 141 by 101 drawable scaled to height 50 gets width of about 70.
     */
    private static void addScaledView(Resources resources,
                                      FrameLayout parent,
                                      View innerView, float x, float y,
                                      int origWidth, int origHeight, int drawableId) {
        int height = DisplayUtil.scaleHeightRound(origHeight);

        int width = DisplayUtil.proportionalWidth(height, origHeight, origWidth);

        DisplayUtil.setBackgroundResource(resources, innerView, drawableId);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);

        innerView.setLayoutParams(layoutParams);
        innerView.setX(DisplayUtil.roundScaleWidth(x));
        innerView.setY(DisplayUtil.roundScaleHeight(y));
        parent.addView(innerView);
    }

    /**
     * Every 18 ticks, shifts the sea and sky one step one way and the foam the other. The
     * direction then flips, so the layers move between two positions. With bobDirection -1 the sea
     * moves left at tick 18 and back at tick 36.
     */
    private void bobBoat() {
        if (animating) {
            ++boatStep;
            int boatRate = 18;
            if (boatStep % boatRate == 0) {
                final float offset = LEFT_MARGIN * bobDirection;
                // The view changes are posted so they happen on the handler's thread, and they are
                // skipped once the fragment is detached.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            seaLayer.setX(seaLayer.getX() + offset);
                            seaFoam.setX(seaFoam.getX() - offset);
                            skyView.setX(skyView.getX() + offset);
                        }
                    }
                });
                bobDirection *= -1;
            }
        }
    }

    /**
     * Holds the diver on his catch frame 3. If FISHING_END is set by then, he returns to his idle
     * model 900 ms later.
     */
    private void showFishingCatch() {

        AnimatedFrames frames = boatSprite.getCurrentModelInUse();
        if (frames != null) {
            int stopFrame = 3;
            frames.setFromFrame(stopFrame);
            DisplayUtil.setBackgroundDrawable(boatSprite, frames.getFrames()[stopFrame]);
        }

        int fishingDelay = 900;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (boatSprite != null && boatController.hasAction(DudeAction.FISHING_END)) {
                        boatSprite.applySeason(boatController.season);
                    }
                }
            }
        }, fishingDelay);
    }

    /**
     * Winter view: shows the ice mountain, building it if needed, and starts the animal timer. On
     * the first winter, a first animal appears after 5 s and the timer is created.
     */
    private void showOverlays() {

        if (fishingOverlay == null) {
            addIceMountain();
        }

        fishingOverlay.setRunning(true);
        fishingOverlay.setAlpha(1);

        if (ambience == null) {
            int initialDelay = 5000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        generateWinterAnimal();
                    }
                }
            }, initialDelay);

            ambience = new TickTimer() {

                @Override
                public void onElapsed() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The timer re-arms itself on each elapse; the overridden setInterval
                            // adds a random 0 to 19 thousand, so 25000 plus 7 times 1000 gives
                            // 32000 in the timer's units.
                            boolean success = generateWinterAnimal();
                            Log.d(logTag, "doIt: generate animal i counter, gick det bra= " + success);
                        }
                    });
                    setInterval(25000);
                    reset();
                    start();
                }

                @Override
                public void setInterval(int interval) {
                    super.setInterval(interval + randomDelay());
                }

                int randomDelay() {
                    return boatController.random.nextInt(20) * 1000;
                }
            };
            ambience.setInterval(25000);
        }
        ambience.start();

        if (boatBody != null) {
            boatBody.setAlpha(1);
            touchController.setViewEnabled(boatBody, true);
            touchController.bringToFront(boatBody);
        }
        if (boatHull != null) {
            boatHull.setAlpha(1);
            touchController.setViewEnabled(boatHull, true);
            touchController.bringToFront(boatHull);
        }

    }

    private void dispatchState() {
        // largeCounter values 0 to 3 choose gold, boot, money or bottle treasure. Any other value
        // spawns nothing.
        int index = boatController.largeCounter.next();
        if (index == 0) {
            createGoldTreasure();

        } else if (index == 1) {
            addBootTreasure();
        } else if (index == 2) {
            createMoneyTreasure();
        } else if (index == 3) {
            addBottleTreasure();
        }

    }

    /**
     * Adds a tap area covering the screen above the bar after a sink. The first tap resets the
     * boat and removes the area.
     */
    private void addTouchCatcher() {
        final View touchCatcher = new View(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DisplayUtil.screenLongSide,
                DisplayUtil.screenShortSide - boatImage.getHeight(), Gravity.TOP | Gravity.START);

        touchCatcher.setLayoutParams(layoutParams);
        touchCatcher.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View v, float x, float y) {
                if (getActivity() != null) {
                    boatView.resetBoat(boatView.dudeAction);
                    touchController.removeView(touchCatcher);
                    dragLayer.removeView(touchCatcher);
                }
            }
        });
        dragLayer.addView(touchCatcher);
        touchController.addView(touchCatcher, true);
    }

    /**
     * The hint flag only enables or disables the home button's touch area.
     */
    private void setHintVisible(boolean visible) {
        touchController.setViewEnabled(doorButton, visible);
    }

    /**
     * Passes the flag straight to setStopped on the cloud's and the drifting piece's models.
     */
    private void setWaterEffectsActive(boolean turnOff) {
        AnimatedFrames animatedFrames = cloudView.getCurrentModelInUse();
        animatedFrames.setStopped(turnOff);
        animatedFrames = boatRope.getCurrentModelInUse();
        animatedFrames.setStopped(turnOff);
    }

    /**
     * Shows the next piece, enables its drag and shows the slot backings for that step. puzzleStep
     * must be below the piece count; onDropped calls this only while pieces remain.
     */
    private void revealNextGroup() {
        DragItem item = draggableViews.get(puzzleStep);

        // The piece view is held weakly, so it is shown only if still alive.
        View itemView = item.getView().get();
        if (itemView != null) {
            itemView.setAlpha(1F);
            item.setEnabled(true);
        }
        int[] current = pieceSlots[puzzleStep];
        for (int slot : current) {
            View view = boatLayers.get(slot);
            view.setAlpha(1F);
        }

        ++puzzleStep;
    }

    /**
     * Spawns a penguin or bear if it is winter and no dive is running. It returns whether one was
     * spawned.
     */
    private synchronized boolean generateWinterAnimal() {
        Log.d(logTag, "generateWinterAnimal: trying to do animal");
        if (boatController.season == Season.WINTER && !running.get()) {

            // smallCounter result 0 gives a penguin and any other value gives a polar bear.
            int which = boatController.smallCounter.next();
            if (which == 0) {
                doPenguin();
            } else {
                addPolarBear();
            }

            return true;
        }
        return false;
    }

    /**
     * Starts the real sink after the wobble. The boat's current spot becomes start, previous and
     * target position, so the first blend in onProgress starts from rest.
     */
    private void sinkBoat() {
        boatView.posX = boatView.prevX = boatView.startX = boatView.getX();
        boatView.posY = boatView.prevY = boatView.startY = boatView.getY();

        boatView.stage = 0;
        boatView.sinkDirection = 0;
        boatView.state = BoatState.STATE_BOAT_SINK;

        soundPlayer.playSound(getContext(), R.raw.car_splash_1);
    }

    // Places the item on the boat and returns the point where it should land.
    private PointF computeLandingPoint(View getSpecialPoint) {
        PointF landingPoint = new PointF();

        int nrOfItems = boatView.getCount();
        int offsetY = 15;
        float x0 = DisplayUtil.scaleWidthRound(50);
        float x1 = DisplayUtil.scaleWidthRound(100);
        float x2 = DisplayUtil.scaleWidthRound(75);

        float specialOffset = 0;
        // Fish 0, 3 and 4 land 15 units higher, fish 1 uses a narrower outer spread of 85, and
        // anything that is not a fish, such as a treasure image, lands 20 units higher.
        if (getSpecialPoint instanceof FishFactory.BaseFish) {
            FishFactory.BaseFish fish = ((FishFactory.BaseFish) getSpecialPoint);
            if (fish.getFishId() == 0 || fish.getFishId() == 3) {
                specialOffset = DisplayUtil.scaleHeightRound(offsetY);
            } else if (fish.getFishId() == 1) {
                specialOffset = 0;
                x1 = DisplayUtil.scaleWidthRound(85);
            } else if (fish.getFishId() == 4) {
                specialOffset = DisplayUtil.scaleHeightRound(offsetY);
            }
        } else {
            specialOffset = DisplayUtil.scaleHeightRound(20);
        }

        if (nrOfItems <= 4) {
            boatView.addItem(getSpecialPoint);

        } else {
            int position = 0;
            if (nrOfItems == 5) {
                Log.d(logTag, "getLandingPointForFoundStuffAndAdd: nrOfItemsOnBoat == 5");
                position = nrOfItems - 2;
            }
            boatView.insertItem(getSpecialPoint, position);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getSpecialPoint.getLayoutParams();
        float halfX = lp.width / 2F;
        float halfY = lp.height / 2F;
        float centerX = boatView.getX() + (boatView.getWidth() / 2F);
        float centerY = boatView.getHeight() / 2F;

        switch (nrOfItems) {
            case 0:
                // Worked example: boat x -85 and width 1133 give centre 481.5, so a 100-wide first
                // item lands at x 431.5.
                landingPoint.x = centerX - halfX;
                landingPoint.y = centerY + DisplayUtil.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 1:
                landingPoint.x = centerX - x0 - halfX;
                landingPoint.y = centerY + DisplayUtil.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 2:
                landingPoint.x = centerX + x0 - halfX;
                landingPoint.y = centerY + DisplayUtil.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 3:
                landingPoint.x = centerX - x1 - halfX;
                landingPoint.y = centerY + DisplayUtil.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 4:
                landingPoint.x = centerX + x1 - halfX;
                landingPoint.y = centerY + DisplayUtil.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 5:
                landingPoint.x = centerX - halfX;
                landingPoint.y = centerY + DisplayUtil.scaleHeightRound(55) - specialOffset - halfY;
                break;
            case 6:
                landingPoint.x = centerX - x2 - halfX;
                landingPoint.y = centerY + DisplayUtil.scaleHeightRound(15) - specialOffset - halfY;
                break;
            case 7:
                landingPoint.x = centerX + x2 - halfX;
                landingPoint.y = centerY + DisplayUtil.scaleHeightRound(15) - specialOffset - halfY;
                break;
            case 8:
                landingPoint.x = centerX - halfX;
                landingPoint.y = centerY - DisplayUtil.scaleHeightRound(5) - specialOffset - halfY;
                break;
            case 9:
                landingPoint.x = centerX - x0 - halfX;
                landingPoint.y = centerY - DisplayUtil.scaleHeightRound(55) - specialOffset - halfY;
                break;
            case 10:
                landingPoint.x = centerX + x0 - halfX;
                landingPoint.y = centerY - DisplayUtil.scaleHeightRound(55) - specialOffset - halfY;
                break;
            case 11:
                landingPoint.x = centerX - x1 - halfX;
                landingPoint.y = centerY - DisplayUtil.scaleHeightRound(68) - specialOffset - halfY;
                break;
            case 12:
                landingPoint.x = centerX - halfX;
                landingPoint.y = centerY - DisplayUtil.scaleHeightRound(115) - specialOffset - halfY;
                break;
            case 13:
                landingPoint.x = centerX - x1 - halfX;
                landingPoint.y = centerY - DisplayUtil.scaleHeightRound(122) - specialOffset - halfY;
                break;
            case 14:
                landingPoint.x = centerX - x0 - halfX;
                landingPoint.y = centerY - DisplayUtil.scaleHeightRound(167) - specialOffset - halfY;
                break;
            default:
                landingPoint.x = 0.0F;
                landingPoint.y = 0.0F;
                break;
        }

        return landingPoint;
    }

    /**
     * Starts the wobble; BoatLayout.setAngle tips the boat and then calls sinkBoat. The action is
     * kept so the reset can clear it.
     */
    private void almostSinkBoat(DudeAction action) {
        boatView.sinkDirection = 0;
        boatView.state = BoatState.STATE_BOAT_ALMOST_SINK;
        boatView.dudeAction = action;
        soundPlayer.playSound(getContext(), R.raw.car_splash_1);

    }

    /**
     * Saves both figures' layouts so resetDiverPose can restore them after the sink.
     */
    private void resetDiverViews() {
        boatSprite.saveHomePosition();
        anchorView.saveHomePosition();
    }

    /**
     * The first catch and every fish 4 get the 360 trick; otherwise one of the three is picked at
     * random.
     */
    private AirTrick pickAirTrick(FishFactory.BaseFish fish) {
        if (boatController.firstRun || fish.getFishId() == 4) {
            boatController.firstRun = false;
            return AirTrick.BOAT_FISH_AIR_360;
        } else {
            AirTrick[] trickValues = AirTrick.values();
            int index = boatController.random.nextInt(trickValues.length);
            return AirTrick.values()[index];
        }
    }

    /**
     * Turns the diver into the swimming diver, centred at 60% of the screen height, and adds his
     * bubbles. bakeScalePivot fixes his pivot for the later spin.
     */
    private void startDiverInWater() {

        boatSprite.getCurrentModelInUse().modelState.set(BoatActor.DudeState.STATE_DUDE_DIVER_IN_WATER.ordinal());
        boatSprite.showDiverInWater();
        boatSprite.setY(DisplayUtil.screenShortSide * 0.6F - boatSprite.getHeight() / 2F);
        boatSprite.getCurrentModelInUse().setInitialized(true);
        diverBubbles = addDiverBubbles();

        DisplayUtil.bakeScalePivot(boatSprite);
    }

    private void openMenu() {
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(Screen.MENU, 0);
        }
    }

    /**
     * Tutorial hint on the first piece, advanced once per tick while firstPickup is set. The first
     * call installs a BoatModel. Later calls wait about 90 ticks in the up frame, then alternate
     * the normal and flipped images and positions every 12 ticks, eight times, and start over.
     */
    private void animateBoatFlip() {
        synchronized (lock) {

            View view = draggableViews.get(0).getView().get();
            if (firstPickup.get() && view != null) {

                final AnimatedModelView modelView = ((AnimatedModelView) view);
                final BoatModel animatedFrames = modelView.getCurrentModelInUse();

                if (enabled) {
                    enabled = false;
                    final BoatModel toggleIt = new BoatModel();
                    toggleIt.requestedFrame.set(3);
                    modelView.setModels(toggleIt);

                    toggleIt.setActive(false);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                boatFlipDrawable = DisplayUtil.getDrawable(getResources(), R.drawable.boat0_2);
                                boatNormalDrawable = (BitmapDrawable) boatLayers.get(0).getBackground();
                                boatStartY = modelView.getY();
                                boatStartX = modelView.getX();
                            }
                        }
                    });
                } else {

                    int flipRate = 12;
                    int endFrames = 8;
                    int boatUp = 3;
                    int boatDown = 1;
                    int boatMoving = 2;
                    int endRange = 90;

                    // After eight alternations the cycle returns to the up frame and the counters
                    // restart.
                    if (flipCounter == endFrames) {
                        hits = 0;
                        flipCounter = 0;
                        animatedFrames.requestedFrame.set(boatUp);
                        return;
                    }

                    if (animatedFrames.requestedFrame.get() == boatUp) {
                        if (hits == endRange) {
                            animatedFrames.requestedFrame.set(boatDown);
                            frameCounter = 0;
                            flipCounter = 0;
                        }
                        hits++;

                    } else {
                        // frameCounter starts at 0, so the first alternation happens on the first
                        // tick after the wait.
                        if (frameCounter % flipRate == 0) {

                            if (animatedFrames.requestedFrame.get() == boatDown) {
                                animatedFrames.requestedFrame.set(boatMoving);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            DisplayUtil.setBackgroundDrawable(boatLayers.get(0), boatFlipDrawable);
                                            // endY, a negative scaled 6, is the sideways shift of
                                            // the flipped image.
                                            modelView.setX(boatStartX + endY);
                                            modelView.setY(boatStartY + flipOffsetY);
                                        }
                                    }
                                });
                            } else {

                                animatedFrames.requestedFrame.set(boatDown);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            DisplayUtil.setBackgroundDrawable(boatLayers.get(0), boatNormalDrawable);
                                            modelView.setX(boatStartX);
                                            modelView.setY(boatStartY);
                                        }
                                    }
                                });
                            }
                            flipCounter++;
                        }
                        frameCounter++;
                    }
                }
            }
        }
    }

    /**
     * These are computed when the fragment instance is created, so DisplayUtil scaling must
     * be ready by then.
     */
    private float endY = -DisplayUtil.scaleWidthRound(6);

    /**
     * Cancels a dive from any step. The dive sprites are removed and running is cleared before the
     * climb is cancelled, so its end listener skips the blocker. descendBoat then restores the
     * surface, the blockers go, and 150 ms later the dive action is cleared.
     */
    private synchronized void resetFishing() {
        touchController.setViewEnabled(boatSprite, false);

        removeWreckSprite();
        removeSnowOverlay();
        removeTreasureBackground();
        running.set(false);

        if (ascendAnimator != null) {
            ascendAnimator.cancel();
        }
        descendBoat();
        removeFishingDude();

        if (firstPopup != null) {
            dragLayer.removeView(firstPopup);
            touchController.removeView(firstPopup);
        }
        if (dragHandle != null) {
            dragLayer.removeView(dragHandle);
            touchController.removeView(dragHandle);
        }
        int sinkDelay = 150;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    boatController.removeAction(DudeAction.DIVE_AFTER_TREASURE);

                }

            }
        }, sinkDelay);
    }
    /**
     * Two-frame splash, 366 by 166 units, inserted just above the boat and registered; it stays
     * hidden until a place method starts it.
     */
    public GameImageViewInterpolated createBoatSplash() {
        AnimatedFrames repeating = new AnimatedFrames(0, true);
        repeating.setFrameResIds(R.drawable.boat_diver_splash_0, R.drawable.boat_diver_splash_1);
        repeating.setFrameOrder(0, 1, 1);
        repeating.setToFrame(0);
        repeating.setFrameDuration(8);
        repeating.setInitialized(false);
        GameImageViewInterpolated interpolatedBoatBackground = new GameImageViewInterpolated(getContext());
        int width = DisplayUtil.scaleWidthRound(366);
        int height = DisplayUtil.scaleHeightRound(166);
        interpolatedBoatBackground.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START));
        interpolatedBoatBackground.addListener2(animationListener);
        interpolatedBoatBackground.setModels(repeating);
        interpolatedBoatBackground.onFinished();
        int index = dragLayer.indexOfChild(boatView) + 1;
        dragLayer.addView(interpolatedBoatBackground, index);
        layerManager.addVisitor(interpolatedBoatBackground);
        return interpolatedBoatBackground;
    }

    /**
     * Four-frame push splash, 569 by 270 units, with the last frame held for one more step;
     * inserted just above the boat.
     */
    public GameImageViewInterpolated createPushSplash() {
        AnimatedFrames once = new AnimatedFrames(0, true);
        once.setFrameResIds(R.drawable.boat_push_splash_0, R.drawable.boat_push_splash_1, R.drawable.boat_push_splash_2, R.drawable.boat_push_splash_3);
        once.setFrameOrder(0, 1, 2, 3, 3);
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
        layerManager.addVisitor(interpolatedBoatBackground);
        return interpolatedBoatBackground;
    }

    /**
     * Builds the puzzle phase. State and sounds are set up first, then the views in a fixed order.
     * The panel must exist before the pieces, the slots before the first reveal, and the panel's
     * rectangle becomes the drag bounds last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.police_car_view, container, false);
        dragLayer = root.findViewById(R.id.layer6);
        dropOffset = DisplayUtil.roundScaleHeight(-101.0f);
        boatController = new FishingStateMachine();
        // Any other music is stopped 520 ms after the view is built.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.stopMusic();
            }
        }, 520);
        activityEvents = new FocusStateTracker(this);
        puzzleStep = 0;
        firstPickup = new AtomicBoolean(PurchaseStore.isTutorialEnabled(getContext()));
        addedViewCount = 6;

        //choose what puzzle
        touchHandler = PieceType.PUZZLE_2.getPuzzleInfo();
        boatSlots = touchHandler.getSmallImages();
        fishCounts = touchHandler.getLargeImages();
        // Only the seventh dropped image survives into the boat phase.
        activeSlots = new boolean[]{false, false, false, false, false, false, true, false};
        boatPoints = touchHandler.getPieceSizes();
        fishResIds = touchHandler.getBaseImages();
        puzzleTargets = touchHandler.getScatterPositions();
        pieceOrder = touchHandler.getSoundEffects();
        puzzleCount = boatSlots.length;
        collectedCount = 0;
        pieceSizes = touchHandler.getTargetPositions();
        pieceSlots = touchHandler.getLinkedPieces();
        bobDirection = -1;
        animating = false;
        boatStep = 0;
        running = new AtomicBoolean(false);
        soundPlayer = new SoundPlayer();
        soundPlayer.start();
        loadSounds();
        boatState = new FishFactory();
        setSceneBackground();
        touchController = new GlobalTouchController.TouchLock();
        dragController = new DragController(getContext());
        dragLayer.setDragController(dragController);
        dragLayer.setNonDragController(touchController);
        // The registry is created with this fragment as its owner.
        layerManager = AnimatorFactory.create(this, getContext());
        addButtonBar();
        addCloud();
        addWaterLayers();
        addPuzzleBackground();
        addFishSlots();
        addPuzzlePieces();
        addBoatButton();

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boatImage2.getLayoutParams();
        Rect bounds = new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + layoutParams.width, layoutParams.topMargin + layoutParams.height);

        dragController.setTouchBounds(bounds);

        engineSound = new EngineSoundPlayer(getContext(), R.raw.engine_alt1_real_9);
        engineSound.setSpeed(1.0f);
        musicPlayer = new BgMusicPlayer(getContext(), R.raw.a023138925_puzzle_solver_video_game_music_real, R.raw.a026080881_smart_island_vibe_short, 0.7f, 0.7f);
        return root;
    }

    /**
     * Tears down the scene. The registry is stopped and released first, then bitmaps are recycled,
     * dynamic sprites removed, and audio players released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logTag, "ondestroy: ");
        layerManager.handleCommand(CarAction.STOP_AND_FULL_RELEASE, activityEvents);
        if (dragLayer != null) {
            DisplayUtil.recycleViewBackground(dragLayer);
        }
        if (buttonBackground != null) {
            DisplayUtil.recycleViewBackground(buttonBackground);
        }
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
            for (DragItem dragItem : draggableViews) {
                View itemView = dragItem.getView().get();
                if (itemView != null) {
                    DisplayUtil.recycleViewBackground(itemView);
                }
            }
            draggableViews.clear();
            draggableViews = null;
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
        if (boatFlipDrawable != null) {
            DisplayUtil.recycleBitmap(boatFlipDrawable.getBitmap());
        }

        soundPlayer.shutdown();
    }

    /**
     * Shows the push splash near the diver's right side, 140 units above the bar. The position is
     * computed only when the view is first built; later calls replay it in place.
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
            float centerX = boatX + boatWidth - offsetX - (float) targetWidth / 2;
            float boatY = boatImage.getY();
            float offsetY = DisplayUtil.roundScaleHeight(140.0f);
            float centerY = boatY - offsetY - (float) targetHeight / 2;
            layoutParams.leftMargin = (int) centerX;
            layoutParams.topMargin = (int) centerY;
            boatFrontPiece.setLayoutParams(layoutParams);
        } else {
            boatFrontPiece.stopAnimations();
        }
        boatFrontPiece.setAlpha(1f);
        boatFrontPiece.getCurrentModelInUse().setInitialized(true);
    }

    /**
     * Shows the push splash beside the fisherman, 140 units above the bar. It sits 60 units right
     * of his centre while sinking, or 12 left otherwise, and is repositioned on every call.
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
     * Puts the found treasure on the boat as a tappable image with its own sound. A full boat
     * starts the wobble after 700 ms instead. Otherwise the dive action clears and the image
     * becomes tappable after 500 ms.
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
        // This also adds the image to the boat's list, so isFull below counts it.
        PointF pointF = computeLandingPoint(image);
        // The params object is the one already set on the image, so changing its margins moves the
        // image.
        layoutParams.setMargins((int) pointF.x, (int) pointF.y, 0, 0);
        if (boatView.isFull()) {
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
                        boatController.removeAction(DudeAction.DIVE_AFTER_TREASURE);
                        touchController.addView(finalImage, true);
                    }
                }
            }, 500L);
        }
    }

    /**
     * Shows the boat splash under the diver, 20 units left of his centre and 120 above the bar.
     */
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
        float finalX = startX - (float) targetWidth / 2;
        float boatY = boatImage.getY();
        float offsetY = DisplayUtil.roundScaleHeight(120.0f);
        float finalY = boatY - offsetY - (float) targetHeight / 2;
        boatMidPiece.setX(finalX);
        boatMidPiece.setY(finalY);
        boatMidPiece.setAlpha(1f);
        boatMidPiece.getCurrentModelInUse().setInitialized(true);
    }

    /**
     * Pauses the scene. If the fragment is being removed, pending posted steps are dropped and the
     * registry is released; otherwise it is only paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        activityEvents.onFocusEvent(FocusStateTracker.FocusState.pause);
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (DisplayUtil.isSoundEnabled()) {
                Rect glitterFx = new Rect(0, 0, DisplayUtil.screenLongSide, DisplayUtil.screenShortSide);
                androidx.core.view.ViewCompat.setClipBounds(dragLayer, glitterFx);
            }
            handler.removeCallbacksAndMessages(null);
            layerManager.handleCommand(CarAction.STOP_AND_SOFT_RELEASE, activityEvents);
        } else {
            layerManager.handleCommand(CarAction.PAUSE, activityEvents);
        }
        engineSound.pause();
        soundPool.autoPause();
        musicPlayer.pause();
    }

    /**
     * Shows the boat splash under the fisherman, 12 units left of his centre and 120 above the
     * bar.
     */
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

    /**
     * Resumes the registry through the focus tracker and the paused sound players; the background
     * music resumes through onPaused.
     */
    @Override
    public void onResume() {
        super.onResume();
        activityEvents.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
        soundPool.autoResume();
        engineSound.resume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows the large splash in the middle of the screen, 220 units above the bar, when the boat
     * tips past -160. The position is fixed at creation; later calls make it visible again after
     * the shared listener hid it.
     */
    public void showCenterSplash() {
        if (centerSplash == null) {
            centerSplash = createSplashView();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) centerSplash.getLayoutParams();
            float centerX = DisplayUtil.screenLongSide / 2f - layoutParams.width / 2f;
            float currentHeight = boatImage.getY();
            float offsetY = DisplayUtil.scaleHeightRound(220);
            float endY = currentHeight - offsetY - (float) layoutParams.height / 2;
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

    /**
     * Penguin tap: plays the greeting and switches to the flap model from its first frame. The
     * listener from doPenguin switches back to walking at the end.
     */
    protected void playFiremanGreeting() {
        soundPlayer.playSound(getContext(), R.raw.fireman_hello);
        AnimatedFrames frame = boatBody.getModels()[1];
        if (frame != null) {
            frame.setInitialized(false);
            frame.setStopped(false);
            boatBody.setCurrentModelInUse(1);
            boatBody.resetCurrentModel();
            boatBody.stopCurrentModel();
            frame.setInitialized(true);
            frame.setStopped(true);
        }
    }

    /**
     * Bear tap: same as the penguin, with its own sound and second model.
     */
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

    /**
     * Named wrapper around reparentView; all moves between the layer and the boat container go
     * through it.
     */
    public void animateTreasure(ViewGroup old, ViewGroup newParent, View view, int sinceLayer, Action onFinishTask, float startX, float startY) {
        reparentView(old, newParent, view, sinceLayer, onFinishTask, startX, startY);
    }

    @Override
    public void onProgress(double progress) {

    }

    @Override
    public void onAnimationStarted(UpdateListener target) {

    }

    @Override
    public void onAnimationPaused(UpdateListener target) {

    }

    @Override
    public void onStateChanged(UpdateListener target) {

    }

    @Override
    public void onFrameAttached(ViewRegistry registry) {

    }

    @Override
    public void onFrame(UpdateListener target) {

    }

    /**
     * Only the magic stars' end matters here: they leave the registry and the home button is
     * enabled.
     */
    @Override
    public void onModelEvent(UpdateListener target, int index, AnimatedModelView.AnimationEvent animationEvent) {
        if (animationEvent == AnimatedModelView.AnimationEvent.ANIMATION && target == animatingView) {
            layerManager.removeVisitor(target);
            setHintVisible(true);
        }
    }

    @Override
    public void onAnimationEnd2(UpdateListener target) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            activityEvents.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            activityEvents.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onAnimationResumed(UpdateListener target) {

    }

    @Override
    public void onFrameDetached(ViewRegistry registry) {

    }

    /**
     * On the first pickup the tutorial ends: its stored flag is cleared, slot 0 gets its normal
     * image back and the flip bitmap is freed. Every pickup plays a sound and grows the piece to
     * its drag scale.
     */
    @Override
    public void onPicked(DragItem dragItem) {
        final View view = dragItem.getView().get();
        if (view == null) {
            return;
        }

        // getAndSet makes the cleanup run once, even if two pickups race.
        if (firstPickup.getAndSet(false)) {
            synchronized (lock) {
                PurchaseStore.setTutorial(getContext(), false);
                View button1 = draggableViews.get(0).getView().get();
                if (button1 != null) {
                    DisplayUtil.setBackgroundDrawable(boatLayers.get(0), boatNormalDrawable);
                    if (boatFlipDrawable != null) {
                        boatFlipDrawable.getBitmap().recycle();
                        boatFlipDrawable = null;
                    }
                }
            }
        }
        DisplayUtil.playSound(soundPool, soundIds.get(R.raw.pickup_1));
        view.animate().scaleX(dragItem.getScaleX()).scaleY(dragItem.getScaleY()).setDuration(200).start();
    }

    /**
     * A correct drop fixes the piece: the slot backing hides, the large image replaces it and
     * sounds on tap, and the next group appears or, after the last piece, the boat phase starts.
     */
    @Override
    public void onDropped(DragItem dragItem, DropTarget target) {
        dragItem.setEnabled(false);
        collectedCount++;
        // Sounds are looked up by the target id, not by the piece.
        final int finalId = pieceOrder[target.targetId];
        View view = boatLayers.get(target.targetId);
        view.setAlpha(0f);
        GameImageViewInterpolated largeView = new GameImageViewInterpolated(getContext());
        DisplayUtil.setBackgroundDrawable(largeView, DisplayUtil.getDrawable(getResources(), fishCounts[target.targetId]));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), Gravity.TOP | Gravity.START);
        largeView.setX(target.bounds.left);
        largeView.setY(target.bounds.top);
        largeView.setLayoutParams(layoutParams);
        // addedViewCount is then advanced, so the next drop lands above this one.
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
            largeView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.addView(largeView, true);
        soundPlayer.playSound(getContext(), finalId);

        if (collectedCount == puzzleCount) {
            setHintVisible(false);
            setUpBoatScene();
        } else {
            revealNextGroup();
        }
    }

    @Override
    public void onEntered(DragItem dragItem, DropTarget target) {

    }

    /**
     * Per-tick entry point: bobbing first, then the winter timer, then the tutorial flip.
     */
    @Override
    public void onFinished() {
        bobBoat();
        if (this.ambience != null) {
            this.ambience.tick();
        }
        animateBoatFlip();
    }
    /**
     * The boat: a front view, a container holding the figures and items, and a back view, plus a
     * tap area. It also implements the update callbacks that drive the wobble and the sink by
     * blending rotation and position toward per-step targets.
     */
    class BoatLayout extends FrameLayout implements UpdateListener {
        BoatState state;
        private final FrameLayout container;
        /**
         * Start offset; the layout begins 85 units left of the screen and 55 down.
         */
        public final int leftOffset = DisplayUtil.roundScaleWidth(-85.0f);
        public final int topOffset = DisplayUtil.roundScaleHeight(55.0f);
        /**
         * Blend endpoints for the sink; onProgress moves from prev to pos.
         */
        public float prevX;
        public float posX;
        public float prevY;
        public float posY;
        /**
         * 0 while tipping further, 1 while coming back during the wobble.
         */
        public int sinkDirection;
        private float targetRotation;
        private float previousRotation;
        public float startX;
        public float startY;
        /**
         * Sink stage 0 to 5: 0 starts tipping, 1 tips fast, 2 pushes the figures off, 3 follows
         * the centre splash, 4 waits at -180, and 5 is done.
         */
        public int stage;
        private final int baseWidth = DisplayUtil.scaleWidthRound(1048);
        private final int baseHeight = DisplayUtil.scaleHeightRound(500);
        /**
         * Wider than the screen by the left offset, so with 1000 wide the layout spans -85 to
         * 1000.
         */
        private final int layoutWidth = DisplayUtil.screenLongSide - this.leftOffset;
        /**
         * Items on the boat (fish and treasure), not the figures; addDudes does not add to it, and
         * isFull counts it.
         */
        private List<View> dudes;
        View touchArea;
        private GameImageViewInterpolated frontView;
        private GameImageViewInterpolated backView;
        public DudeAction dudeAction;
        /**
         * The boat holds 15 items, or 10 when the coords option is off.
         */
        private final int maxCount = DisplayUtil.isCoordsEnabled() ? 15 : 10;

        public BoatLayout(Context context) {
            super(context);
            // Top|start gravity, so setX/setY place the layout relative to its parent's top-left
            // corner.
            setLayoutParams(new FrameLayout.LayoutParams(this.layoutWidth, this.baseHeight, Gravity.TOP | Gravity.START));
            setX((float) this.leftOffset);
            setY((float) this.topOffset);
            LayoutParams layoutParams = new FrameLayout.LayoutParams(this.layoutWidth, this.baseHeight, Gravity.TOP | Gravity.START);
            this.container = new FrameLayout(context);
            this.container.setLayoutParams(layoutParams);
            this.dudes = new ArrayList<>();
            this.state = BoatState.STATE_BOAT_IDLE;
            resetOffset();
            this.stage = 0;
            this.posX = (float) this.leftOffset;
            this.prevX = this.posX;
            this.posY = (float) this.topOffset;
            this.prevY = this.posY;
        }

        /**
         * Switches the back view to another model and restarts it from the beginning; the reinit
         * makes the model start over rather than continue.
         */
        private void switchModel(int index) {
            AnimatedFrames oldModelRef = this.backView.getModels()[index];
            oldModelRef.setInitialized(false);
            this.backView.setCurrentModelInUse(index);
            this.backView.stopAnimations();
            oldModelRef.setInitialized(true);
        }

        public void selectIdleModel() {
            switchModel(0);
        }

        public void selectSinkModel() {
            switchModel(1);
        }

        /**
         * Invisible tap area on the hull, placed relative to the front view; a tap plays the fog
         * horn through the horn button's branch.
         */
        private void addBoatTouchArea() {
            this.touchArea = new View(getContext());
            LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(200), DisplayUtil.scaleWidthRound(140), Gravity.TOP | Gravity.START);
            this.touchArea.setLayoutParams(params);
            this.touchArea.setX(this.frontView.getX() + ((float) DisplayUtil.roundScaleWidth(340.0f)));
            this.touchArea.setY(this.frontView.getY() + ((float) DisplayUtil.roundScaleHeight(60.0f)));
            this.touchArea.setAlpha(0.0f);
            addView(this.touchArea);
            this.touchArea.setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(View v, float x, float y) {
                    boatController.onClick(backgroundView);
                }
            });
            touchController.addView(this.touchArea, true);
        }

        /**
         * Invisible tap area matching a figure's hit rectangle at his current position, added to
         * the boat above its views and registered for touch.
         */
        private View addDudeTouchArea(BoatActor dude) {
            Rect request = dude.getHitArea();
            View touchArea = new View(getContext());
            LayoutParams params = new FrameLayout.LayoutParams(request.width(), request.height(), Gravity.TOP | Gravity.START);
            touchArea.setLayoutParams(params);
            Log.d(logTag, "getDudeTouchArea: x " + dude.getX() + ", y " +dude.getY());
            touchArea.setX(dude.getX() + (float) request.left);
            touchArea.setY(dude.getY() + (float) request.top);
            touchArea.setAlpha(0.0f);
            addView(touchArea);
            touchController.addView(touchArea, true);
            return touchArea;
        }

        @Override
        public void onStart() {
        }

        /**
         * The wobble tips the boat toward -7 degrees and back, then starts the sink. In the sink
         * the target falls 0.3 per step in stage 0 and 3.5 in stages 1 to 3, and it holds in
         * stages 4 and 5.
         */
        @Override
        public void setAngle(float opacity) {
            // Called once per animation step; it only moves targetRotation, and onProgress blends
            // from the previous target (previousRotation) toward it, so each step rotates
            // smoothly instead of jumping.
            if (BoatScene.this.boatView.state == BoatState.STATE_BOAT_ALMOST_SINK) {
                // The old target is saved as previousRotation before targetRotation moves;
                // onProgress interpolates between the two, and skipping this save would make the
                // rotation snap.
                BoatScene.this.boatView.previousRotation = BoatScene.this.boatView.targetRotation;
                if (BoatScene.this.boatView.sinkDirection == 0) {
                    BoatScene.this.boatView.targetRotation -= 0.2f;
                } else {
                    BoatScene.this.boatView.targetRotation += 1.0f;
                }
                // Wobble: targetRotation falls by 0.2 per step down to -7 (about 35 steps), then
                // climbs by 1.0 per step to 0.5 (about 8 steps), then the boat goes idle and
                // sinkBoat runs 100 ms later.
                if (BoatScene.this.boatView.sinkDirection == 0) {
                    if (BoatScene.this.boatView.targetRotation <= -7.0f) {
                        BoatScene.this.boatView.sinkDirection = 1;
                    }
                } else if (BoatScene.this.boatView.targetRotation >= 0.5f) {
                    BoatScene.this.boatView.sinkDirection = 0;
                    BoatScene.this.boatView.state = BoatState.STATE_BOAT_IDLE;
                    BoatScene.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BoatScene.this.sinkBoat();
                        }
                    }, 100);
                }
            } else if (BoatScene.this.boatView.state == BoatState.STATE_BOAT_SINK) {
                BoatScene.this.boatView.previousRotation = BoatScene.this.boatView.targetRotation;
                if (BoatScene.this.boatView.stage == 0) {
                    BoatScene.this.boatView.targetRotation -= 0.3f;
                } else if (BoatScene.this.boatView.stage == 1 || BoatScene.this.boatView.stage == 2 || BoatScene.this.boatView.stage == 3) {
                    BoatScene.this.boatView.targetRotation -= 3.5f;
                } else if (BoatScene.this.boatView.stage == 4 || BoatScene.this.boatView.stage == 5) {
                    return;
                }
                // Past -5 degrees each step drifts the boat down 6 units and right 3, the
                // rightward drift stopping 320 units past its left offset.
                if (BoatScene.this.boatView.targetRotation <= -5.0f) {
                    BoatScene.this.boatView.prevX = BoatScene.this.boatView.posX;
                    BoatScene.this.boatView.prevY = BoatScene.this.boatView.posY;
                    if (BoatScene.this.boatView.posX <= ((float) (BoatScene.this.boatView.leftOffset + DisplayUtil.scaleWidthRound(320)))) {
                        BoatScene.this.boatView.posX += (float) DisplayUtil.scaleWidthRound(3);
                    }
                    BoatScene.this.boatView.posY += (float) DisplayUtil.scaleHeightRound(6);
                }
                if (BoatScene.this.boatView.targetRotation <= -3.0f && BoatScene.this.boatView.stage == 0) {
                    // From 0 at 0.3 per step, stage 1 starts after 10 steps at -3; at 3.5 per
                    // step, -13 and stage 2 follow about three steps later.
                    BoatScene.this.boatView.stage = 1;
                }
                // The stage check makes the dudes get pushed and the three fall sounds play only
                // once, even though targetRotation stays below -13 from here on.
                if (BoatScene.this.boatView.targetRotation <= -13.0f && BoatScene.this.boatView.stage == 1) {
                    BoatScene.this.boatView.stage = 2;
                    BoatScene.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BoatScene.this.getActivity() != null) {
                                BoatScene.this.boatView.pushDudeRight(BoatScene.this.boatSprite);
                                BoatScene.this.boatView.pushDudeRight(BoatScene.this.anchorView);
                            }
                        }
                    });
                    Context context = getContext();
                    BoatScene.this.soundPlayer.playSound(context, R.raw.a026389576_cartoon_falling_abyss);
                    BoatScene.this.soundPlayer.playSound(context, R.raw.a012737416_cartoon_tumble_down);
                    BoatScene.this.soundPlayer.playSound(context, R.raw.a025305378_cartoon_scared_shout);
                }
                if (BoatScene.this.boatView.targetRotation <= -70.0f) {
                    // Past -70 each step lifts every item by a random 10 to 19 units; draws of 10
                    // or less become 10.
                    int h = BoatScene.this.boatController.random.nextInt(20);
                    final float amount = (float) DisplayUtil.scaleHeightRound(h <= 10 ? 10 : h);
                    BoatScene.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (View view : boatView.dudes) {
                                view.setY(view.getY() - amount);
                            }
                        }
                    });
                }
                // Stage 4 stops targetRotation from changing; onProgress then waits for the
                // rotation to reach -180 before finishing the sink.
                if (BoatScene.this.boatView.targetRotation <= -180.0f) {
                    BoatScene.this.boatView.stage = 4;
                }
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onProgress(double progress) {
            if (BoatScene.this.boatView.state == BoatState.STATE_BOAT_ALMOST_SINK) {
                // Linear blend, progress 0 gives previousRotation and 1 gives targetRotation.
                // Example: previousRotation -2, targetRotation -2.2, progress 0.5 gives -2.1.
                BoatScene.this.boatView.setRotation((float) ((BoatScene.this.boatView.targetRotation * progress) + (BoatScene.this.boatView.previousRotation * (1.0d - progress))));
            }
            // The sink blend covers rotation and position until stage 5.
            if (BoatScene.this.boatView.state == BoatState.STATE_BOAT_SINK && BoatScene.this.boatView.stage < 5) {
                double remaining = 1.0d - progress;
                BoatScene.this.boatView.setRotation((float) ((BoatScene.this.boatView.targetRotation * progress)
                        + (BoatScene.this.boatView.previousRotation * remaining)));
                BoatScene.this.boatView.setX((float) ((BoatScene.this.boatView.posX * progress)
                        + (BoatScene.this.boatView.prevX * remaining)));
                BoatScene.this.boatView.setY((float) ((BoatScene.this.boatView.posY * progress)
                        + (BoatScene.this.boatView.prevY * remaining)));
            }
            if (((double) BoatScene.this.boatView.getRotation()) <= -160.0d && BoatScene.this.boatView.stage == 2) {
                BoatScene.this.showCenterSplash();
                BoatScene.this.boatView.stage = 3;
            }
            // Finish the sink: switch the back view to the sink model, play the sound 3000 ms
            // later, remove the dudes and advance the stage. The touch catcher is added one
            // second later.
            if (((double) BoatScene.this.boatView.getRotation()) <= -180.0d && BoatScene.this.boatView.stage == 4) {
                BoatScene.this.boatView.stage = 5;
                BoatScene.this.boatView.selectSinkModel();
                BoatScene.this.soundPlayer.playDelayed(getContext(), R.raw.jeppe_oops1, 3000, null);
                BoatScene.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoatScene.this.addTouchCatcher();
                    }
                }, 1000);
                BoatScene.this.boatView.clearDudes();
                BoatScene.this.boatState.advanceStage();
            }
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onPause() {
        }

        /**
         * Removes every item from the container and from touch, frees its bitmap, and empties the
         * list.
         */
        private void clearDudes() {
            for (View view : this.dudes) {
                DisplayUtil.recycleViewBackground(view);
                this.container.removeView(view);
                BoatScene.this.touchController.removeView(view);
            }
            this.dudes.clear();
        }

        /**
         * Adds both figures to the container and gives each a tap area that routes through the
         * state machine with the figure itself as the view.
         */
        public void addDudes(BoatActor.DudeSprite diver, BoatActor.BoatDude fisherman) {
            this.container.addView(diver);
            this.container.addView(fisherman);
            addDudeTouchArea(diver).setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(View v, float x, float y) {
                    boatController.onClick(diver);
                }
            });
            addDudeTouchArea(fisherman).setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(View v, float x, float y) {
                    boatController.onClick(fisherman);
                }
            });
        }

        /**
         * Appends at the end of the item list.
         */
        public void addItem(View view) {
            insertItem(view, this.dudes.size());
        }

        /**
         * Inserts an item into the list, the container and the touch order next to its neighbours.
         * The index is clamped to the list. The first item goes at the end of the container and
         * just after the boat tap area in touch order.
         */
        public void insertItem(View view, int index) {
            int size = this.dudes.size();
            if (index <= 0) {
                index = 0;
            } else if (index > size) {
                index = size;
            }
            int layerIndex;
            int zIndex;
            if (size == 0) {
                layerIndex = this.container.getChildCount();
                zIndex = 1 + BoatScene.this.touchController.indexOfView(BoatScene.this.boatView.touchArea);
                this.dudes.add(view);
            } else if (index == size) {
                View prevView = this.dudes.get(index - 1);
                layerIndex = 1 + this.container.indexOfChild(prevView);
                zIndex = 1 + BoatScene.this.touchController.indexOfView(prevView);
                this.dudes.add(view);
            } else {
                View nextView = this.dudes.get(index);
                layerIndex = this.container.indexOfChild(nextView);
                zIndex = BoatScene.this.touchController.indexOfView(nextView);
                this.dudes.add(index, view);
            }
            this.container.addView(view, layerIndex);
            BoatScene.this.touchController.insertView(view, false, zIndex);
        }

        /**
         * Front frames 0, 2 and 4 are one phase of the rocking; the container stays low and idle
         * figures show frame 0 in that phase.
         */
        public boolean isPushingLeft() {
            if (this.frontView != null) {
                AnimatedFrames frames = this.frontView.getCurrentModelInUse();
                if (frames != null) {
                    int frame = frames.getFromFrame();
                    if (frame == 0 || frame == 2 || frame == 4) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Moves a figure from the container into the drag layer just above the boat, then puts him
         * into the rotating-push state with his model stopped. Adding the boat's left and top
         * keeps him in place on screen.
         */
        public void pushDudeLeft(final BoatActor dude) {
            dude.parentIndex = this.container.indexOfChild(dude);
            Action action = new Action() {
                @Override
                public void execute() {
                    if (BoatScene.this.getActivity() != null) {
                        AnimatedFrames frames = dude.getCurrentModelInUse();
                        if (frames != null) {
                            dude.x = dude.getX();
                            dude.y = dude.getY();
                            frames.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal());
                            frames.setStopped(true);
                        }
                    }
                }
            };
            int index = BoatScene.this.dragLayer.indexOfChild(BoatScene.this.boatView) + 1;
            BoatScene boatScene = BoatScene.this;
            animateTreasure(this.container, boatScene.dragLayer, dude, index, action, boatScene.boatView.getLeft(), BoatScene.this.boatView.getTop());
        }

        /**
         * Like pushDudeLeft, but he is lifted 130 units first and his return spot is his saved
         * home position.
         */
        public void pushDudeRight(final BoatActor dude) {
            dude.parentIndex = this.container.indexOfChild(dude);
            dude.setY(dude.getY() - (float) DisplayUtil.roundScaleHeight(130.0f));
            Action action = new Action() {
                @Override
                public void execute() {
                    if (BoatScene.this.getActivity() != null) {
                        AnimatedFrames frames = dude.getCurrentModelInUse();
                        if (frames != null) {
                            dude.x = dude.homeX;
                            dude.y = dude.homeY;
                            frames.modelState.set(BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal());
                            frames.setStopped(true);
                        }
                    }
                }
            };
            int index = BoatScene.this.dragLayer.indexOfChild(BoatScene.this.boatView) + 1;
            BoatScene boatScene = BoatScene.this;
            animateTreasure(this.container, boatScene.dragLayer, dude, index, action, boatScene.boatView.getLeft(), BoatScene.this.boatView.getTop());
        }

        public void setModelsEnabled(boolean enabled) {
            this.frontView.getCurrentModelInUse().setInitialized(enabled);
            this.backView.getCurrentModelInUse().setInitialized(enabled);
        }

        public int getCurrentFrame() {
            return this.frontView.getCurrentModelInUse().getFromFrame();
        }

        public int getCount() {
            return this.dudes.size();
        }

        /**
         * True once the item count reaches the limit; callers then start the wobble instead of
         * continuing.
         */
        public boolean isFull() {
            return getCount() >= this.maxCount;
        }

        public void resetOffset() {
            this.previousRotation = 0.0f;
            this.targetRotation = 0.0f;
        }

        /**
         * Undoes a sink: boat back to idle at its start spot with no rotation, figures reset and
         * moved back into the container, and the front and back models restarted. The action that
         * caused the sink is then cleared.
         */
        public void resetBoat(DudeAction action) {
            BoatScene.this.boatView.state = BoatState.STATE_BOAT_IDLE;
            BoatScene.this.boatView.targetRotation = 0.0f;
            BoatScene.this.boatView.previousRotation = 0.0f;
            BoatScene.this.boatView.setX(BoatScene.this.boatView.startX);
            BoatScene.this.boatView.setY(BoatScene.this.boatView.startY);
            BoatScene.this.boatView.setRotation(0.0f);
            BoatScene.this.boatView.stage = 0;
            BoatScene.this.anchorView.applySeason(BoatScene.this.boatController.season);
            resetDiverPose(BoatScene.this.anchorView);
            resetDiverPose(BoatScene.this.boatSprite);
            BoatScene.this.boatView.frontView.getCurrentModelInUse().setInitialized(false);
            frontView.stopAnimations();
            BoatScene.this.boatView.selectIdleModel();
            BoatScene.this.boatView.frontView.getCurrentModelInUse().setInitialized(true);
            BoatScene.this.boatController.removeAction(action);
        }

        /**
         * Builds the six-frame front, a back view with an idle model (0) and a two-frame sink
         * model (1), the container lift listener and the tap area. Adding in the order front,
         * container, back puts the back view over the figures and items.
         */
        public void initModels() {
            AnimatedFrames boatFrontModel = new AnimatedFrames();
            boatFrontModel.setFrameOrder(new int[]{0, 1, 2, 3, 4, 5});
            boatFrontModel.setToFrame(0);
            boatFrontModel.setFrameResIds(new int[]{R.drawable.boat_default_0_0, R.drawable.boat_default_0_1, R.drawable.boat_default_0_2, R.drawable.boat_default_0_3, R.drawable.boat_default_0_4, R.drawable.boat_default_0_5});
            boatFrontModel.setFrameDuration(18);
            boatFrontModel.setInitialized(false);
            boatFrontModel.setReady(true);
            this.frontView = new GameImageViewInterpolated(getContext());
            LayoutParams frontLayoutParams = new FrameLayout.LayoutParams(this.baseWidth, this.baseHeight, Gravity.TOP | Gravity.START);
            this.frontView.setLayoutParams(frontLayoutParams);
            this.frontView.setModels(boatFrontModel);
            this.frontView.onFinished();
            AnimatedFrames leftBoatModel = new AnimatedFrames(0, true);
            leftBoatModel.setFrameOrder(new int[]{0, 1, 2, 3, 4, 5});
            leftBoatModel.setToFrame(0);
            leftBoatModel.setFrameResIds(new int[]{R.drawable.boat_default_1_0, R.drawable.boat_default_1_1, R.drawable.boat_default_1_2, R.drawable.boat_default_1_3, R.drawable.boat_default_1_4, R.drawable.boat_default_1_5});
            leftBoatModel.setFrameDuration(18);
            leftBoatModel.setInitialized(false);
            leftBoatModel.setReady(true);
            this.backView = new GameImageViewInterpolated(getContext());
            LayoutParams leftLayoutParams = new FrameLayout.LayoutParams(this.baseWidth, this.baseHeight, Gravity.TOP | Gravity.START);
            this.backView.setLayoutParams(leftLayoutParams);
            AnimatedFrames rightBoatModel = new AnimatedFrames(1, true);
            rightBoatModel.setFrameOrder(new int[]{0, 1});
            rightBoatModel.setToFrame(0);
            rightBoatModel.setFrameResIds(new int[]{R.drawable.boat_default_1_0, R.drawable.boat_default_1_1});
            rightBoatModel.setFrameDuration(18);
            rightBoatModel.setInitialized(false);
            rightBoatModel.setReady(true);
            this.backView.setModels(leftBoatModel, rightBoatModel);
            this.backView.onFinished();
            // Lifts the dudes' container while the boat frame rocks up
            this.frontView.addListener2(new AnimationListener.AbstractAnimationListener() {

                final float offset = DisplayUtil.roundScaleHeight(-4.0f);
                // The container's Y when the listener is made; the lift toggles between this and 4
                // units higher.
                final float baseY = container.getY();
                final float raisedY = baseY + offset;

                @Override
                public void onFrame(UpdateListener listener) {
                }

                @Override
                public void onStateChanged(UpdateListener listener) {
                    float y;
                    FrameLayout frameLayout;
                    if (!isPushingLeft()) {
                        frameLayout = container;
                        y = raisedY;
                    } else {
                        frameLayout = container;
                        y = baseY;
                    }
                    frameLayout.setY(y);
                }
            });
            addView(this.frontView);
            addView(this.container);
            addView(this.backView);
            BoatScene.this.layerManager.addVisitor(frontView);
            BoatScene.this.layerManager.addVisitor(backView);
            addBoatTouchArea();
        }
    }
    @Override
    public void onReleased(DragItem dragItem) {
    }

    @Override
    public void onExited(DragItem dragItem, DropTarget dropTarget) {
    }

    /**
     * The focus tracker's callback; it restarts the registry and the music.
     */
    @Override
    public void onPaused() {
        this.layerManager.handleCommand(CarAction.START, this.activityEvents);
        this.musicPlayer.startPlayback();
    }

    /**
     * Picks the treasure side from the dive count: the first dive goes right, odd counts take the
     * side opposite the last one, and other even counts pick at random. After a right first dive,
     * count 1 gives left.
     */
    public TreasureSide chooseTreasureSide() {
        TreasureSide nextDudeAction;
        FishingStateMachine controller = this.boatController;
        if (controller.count != 0) {
            if (controller.count % 2 != 1) {
                nextDudeAction = TreasureSide.values()[controller.random.nextInt(2)];
            } else if (this.treasureSide != TreasureSide.BOAT_TREASURE_LEFT) {
                nextDudeAction = TreasureSide.BOAT_TREASURE_LEFT;
            } else {
                nextDudeAction = TreasureSide.BOAT_TREASURE_RIGHT;
            }
        } else {
            nextDudeAction = TreasureSide.BOAT_TREASURE_RIGHT;
        }
        return nextDudeAction;
    }

    /**
     * Big seven-frame splash, 1136 by 454 units, with the last frame held; inserted just above the
     * boat and hidden at its end by the shared listener.
     */
    public GameImageViewInterpolated createSplashView() {
        int offset = 0;
        AnimatedFrames frames = new AnimatedFrames(offset, true);
        frames.setFrameResIds(new int[]{R.drawable.boat_pushboat_splash_0, R.drawable.boat_pushboat_splash_1, R.drawable.boat_pushboat_splash_2, R.drawable.boat_pushboat_splash_3, R.drawable.boat_pushboat_splash_4, R.drawable.boat_pushboat_splash_5, R.drawable.boat_pushboat_splash_6});
        // The order has eight entries for seven frames; the last frame index is repeated at
        // the end.
        frames.setFrameOrder(new int[]{0, 1, 2, 3, 4, 5, 6, 6});
        frames.setToFrame(0);
        frames.setFrameDuration(5);
        frames.setInitialized(false);
        int width = DisplayUtil.scaleWidthRound(1136);
        int height = DisplayUtil.scaleHeightRound(454);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(getContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START));
        imageView.addListener2(this.animationListener);
        imageView.setModels(frames);
        imageView.onFinished();
        offset = dragLayer.indexOfChild(boatView);
        this.dragLayer.addView(imageView, offset + 1);
        this.layerManager.addVisitor(imageView);
        return imageView;
    }

    /**
     * Gates every boat-phase tap. A view is allowed only if its allowed set contains every active
     * action. onClick starts the action and records it, and the scene removes it when the action
     * finishes.
     */
    public class FishingStateMachine implements DayModeProvider {
        float angle;
        // Sets of actions during which each view may still be tapped
        private final EnumSet<DudeAction> homeAllowed;
        private final EnumSet<DudeAction> diveAllowed;
        private final EnumSet<DudeAction> dudeZeroAllowed;
        private final EnumSet<DudeAction> dudeOneAllowed;
        private final EnumSet<DudeAction> boatAllowed;
        private final EnumSet<DudeAction> seasonAllowed;
        private final EnumSet<DudeAction> fishingAllowed;
        private final EnumSet<DudeAction> tapViewsAllowed;
        private int rotationCount;
        private Set<DudeAction> activeActions;
        private final Random random;
        private final AtomicBoolean enabled;
        private Season season;
        private boolean firstRun;
        int count;
        ShuffledCycle largeCounter;
        ShuffledCycle smallCounter;

        FishingStateMachine() {
            DudeAction none = DudeAction.NONE;
            homeAllowed = EnumSet.of(none, DudeAction.STATE_DUDE_FISHING, DudeAction.DRIVING_BOAT,
                    DudeAction.CHANGING_SEASON, DudeAction.PUSHING_DUDE_0, DudeAction.PUSHING_DUDE_1,
                    DudeAction.FISHING_END);
            diveAllowed = EnumSet.of(none);
            dudeZeroAllowed = EnumSet.of(none, DudeAction.PUSHING_DUDE_1);
            dudeOneAllowed = EnumSet.of(none, DudeAction.PUSHING_DUDE_0);
            boatAllowed = EnumSet.of(none, DudeAction.FISHING_END);
            seasonAllowed = EnumSet.of(none);
            fishingAllowed = EnumSet.of(none, DudeAction.FISHING_END);
            // The same set object as homeAllowed, used by the penguin, the bear and the horn.
            tapViewsAllowed = homeAllowed;
            rotationCount = 0;
            activeActions = new HashSet<>();
            random = new Random();
            activeActions.add(none);
            enabled = new AtomicBoolean(false);
            season = Season.SUMMER;
            firstRun = true;
            count = 0;
            // Shuffled cycles choosing the treasure kind (four) and the winter animal (two).
            largeCounter = new ShuffledCycle(4, 0);
            smallCounter = new ShuffledCycle(2, 0);
        }

        @Override
        public boolean isDay() {
            return true;
        }

        synchronized void addAction(DudeAction action) {
            activeActions.add(action);
        }

        /**
         * Unknown views are refused. The penguin, bear and horn share the tap set.
         */
        boolean isAllowed(View view) {
            EnumSet<DudeAction> allowed;
            if (view == BoatScene.this.flipImage) {
                allowed = seasonAllowed;
            } else if (view == BoatScene.this.bubbleImage) {
                allowed = diveAllowed;
            } else if (view == BoatScene.this.fishingButton) {
                allowed = fishingAllowed;
            } else if (view == BoatScene.this.driveButton) {
                allowed = boatAllowed;
            } else if (view == BoatScene.this.doorButton) {
                allowed = homeAllowed;
            } else if (view == BoatScene.this.anchorView) {
                allowed = dudeOneAllowed;
            } else if (view == BoatScene.this.boatSprite) {
                allowed = dudeZeroAllowed;
            } else {
                if (view != BoatScene.this.boatBody && view != BoatScene.this.boatHull && view != BoatScene.this.backgroundView) {
                    return false;
                }
                allowed = tapViewsAllowed;
            }
            // With NONE alone active, every listed view passes. Adding, say, DRIVING_BOAT blocks
            // every view whose set lacks it, and only the home button and the tap views (penguin,
            // bear, horn) have it.
            return allowed.containsAll(activeActions);
        }

        /**
         * Ignored until pauseBoatScene enables the machine. Each branch checks isAllowed before
         * acting.
         */
        public synchronized void onClick(View view) {
            if (!enabled.get()) {
                return;
            }
            if (view == BoatScene.this.doorButton && isAllowed(view)) {
                BoatScene.this.onHomeClicked();
            } else if (view == BoatScene.this.driveButton && isAllowed(view)) {
                DisplayUtil.playSound(BoatScene.this.soundPool,
                        BoatScene.this.soundIds.get(com.calnedor.appforchildren.R.raw.button_click));
                addAction(DudeAction.DRIVING_BOAT);
                BoatScene.this.startBoatDrive();
            } else if (view == BoatScene.this.fishingButton && isAllowed(view)) {
                // FISHING_END is cleared as fishing starts, so the end-of-fishing checks wait for
                // the new run.
                addAction(DudeAction.STATE_DUDE_FISHING);
                removeAction(DudeAction.FISHING_END);
                DisplayUtil.playSound(BoatScene.this.soundPool,
                        BoatScene.this.soundIds.get(com.calnedor.appforchildren.R.raw.button_click));
                BoatScene.this.catchFish();
            } else if (view == BoatScene.this.flipImage && isAllowed(view)) {
                DudeAction changing = DudeAction.CHANGING_SEASON;
                // The season action is added and removed within this call, so it blocks nothing
                // afterwards.
                addAction(changing);
                // The season flips before the dudes are reset, so applySeason and the scenery
                // switch below see the new season.
                season = season == Season.SUMMER ? Season.WINTER : Season.SUMMER;
                DisplayUtil.playSound(BoatScene.this.soundPool,
                        BoatScene.this.soundIds.get(com.calnedor.appforchildren.R.raw.button_click));
                BoatScene.this.flipImage.toggleImage();
                BoatScene.this.boatImage.toggleImage();
                BoatScene.this.boatSprite.applySeason(season);
                BoatScene.this.anchorView.applySeason(season);
                if (season == Season.WINTER) {
                    BoatScene.this.showOverlays();
                } else {
                    BoatScene.this.hideOverlays();
                }
                removeAction(changing);
            } else if (view == BoatScene.this.bubbleImage && isAllowed(view)) {
                addAction(DudeAction.DIVE_AFTER_TREASURE);
                DisplayUtil.playSound(BoatScene.this.soundPool,
                        BoatScene.this.soundIds.get(com.calnedor.appforchildren.R.raw.button_click));
                BoatScene.this.startTreasureDive();
            } else if (view == BoatScene.this.anchorView && isAllowed(BoatScene.this.anchorView)) {
                AnimatedFrames currentModelInUse = BoatScene.this.anchorView.getCurrentModelInUse();
                // Only an idle dude can be pushed
                if (currentModelInUse == null
                        || currentModelInUse.modelState.get() != BoatActor.DudeState.IDLE.ordinal()) {
                    return;
                }
                addAction(DudeAction.PUSHING_DUDE_1);
                BoatScene.this.jumpDude(BoatScene.this.anchorView);
            } else if (view == BoatScene.this.boatSprite && isAllowed(BoatScene.this.boatSprite)) {
                AnimatedFrames currentModelInUse = BoatScene.this.boatSprite.getCurrentModelInUse();
                if (currentModelInUse == null
                        || currentModelInUse.modelState.get() != BoatActor.DudeState.IDLE.ordinal()) {
                    return;
                }
                addAction(DudeAction.PUSHING_DUDE_0);
                BoatScene.this.jumpDude(BoatScene.this.boatSprite);
            } else if (view == BoatScene.this.boatBody && isAllowed(view)) {
                BoatScene.this.playFiremanGreeting();
            } else if (view == BoatScene.this.boatHull && isAllowed(view)) {
                BoatScene.this.playDudeCall();
            } else if (view == BoatScene.this.backgroundView && isAllowed(view)) {
                BoatScene.this.playFogHorn();
            }
        }

        synchronized boolean hasAction(DudeAction action) {
            return activeActions.contains(action);
        }

        // Alternates between a full turn one way and the other
        int nextRotation() {
            // Post-increment: count 0 gives 360, 1 gives -360, 2 gives 360 again.
            if (rotationCount++ % 2 == 0) {
                return 360;
            }
            return -360;
        }

        Season getSeason() {
            return season;
        }

        synchronized void removeAction(DudeAction action) {
            activeActions.remove(action);
        }

        public synchronized void setEnabled(boolean enabled) {
            this.enabled.set(enabled);
        }
    }

    /**
     * Base for the two figures. Models are looked up by DudeState ordinal. It also keeps a push
     * counter, a saved home layout and the relative thresholds that updatePushReturn uses to bring
     * him back from the water.
     */
    abstract static class BoatActor extends GameImageViewInterpolated {

        /**
         * The diver. His six models sit at the ordinals of the first six DudeState values, IDLE
         * through STATE_DUDE_DIVER_IN_WATER.
         */
        static class DudeSprite extends BoatActor {

        public DudeSprite(Context context) {
            super(context);
            setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(224), DisplayUtil.scaleHeightRound(262),
                    Gravity.START | Gravity.TOP));
            setY(DisplayUtil.roundScaleHeight(103f));
            setX(DisplayUtil.roundScaleWidth(636f));
        }

        /**
         * Picks the push image and voice by push count; the fourth push (count 3) also plays a
         * spin sound 400 ms later. Each call makes a new media player.
         */
        @Override
        public void applySeasonImage(Season seasonCode) {
            final int pushVisibleCount = getPushCount();
            int currentDrawable;
            MediaPlayer effectPlayer;
            switch(pushVisibleCount) {

                case 0:
                    currentDrawable = seasonCode == Season.SUMMER        ? R.drawable.boat_dude0_push_1 :
                            R.drawable.boat_dude0_snow_push_1;
                    effectPlayer = DisplayUtil.createMediaPlayer(getContext(), R.raw.ladybug_short);
                    break;

                case 1:
                    currentDrawable = seasonCode == Season.SUMMER        ? R.drawable.boat_dude0_push_2 :
                        R.drawable.boat_dude0_snow_push_2;
                    effectPlayer = DisplayUtil.createMediaPlayer(getContext(), R.raw.puzzle3_ooo);
                    break;

                case 2:
                    currentDrawable = seasonCode == Season.SUMMER        ? R.drawable.boat_dude0_push_3 :
                            R.drawable.boat_dude0_snow_push_3;
                    effectPlayer = DisplayUtil.createMediaPlayer(getContext(),
                                                                 R.raw.rewardfall_chipmunk_laughing_at_2);
                    break;

                case 3:
                    currentDrawable = seasonCode == Season.SUMMER ? R.drawable.boat_dude0_push_2 : R.drawable.boat_dude0_snow_push_2;
                    effectPlayer = DisplayUtil.createMediaPlayer(getContext(), R.raw.a038416765_ohno);
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer player = DisplayUtil.createMediaPlayer(getContext(),
                                                                               R.raw.bubble_spin_1);
                            player.start();
                        }
                    }, 400);
                    break;

                default:
                    currentDrawable = seasonCode == Season.SUMMER        ? R.drawable.boat_dude0_push_1 :
                            R.drawable.boat_dude0_snow_push_1;
                    effectPlayer = null;
                    break;
            }
            setDrawable(DisplayUtil.getDrawable(getResources(), currentDrawable));
            if (effectPlayer != null) {
                effectPlayer.start();
            }
        }

        @Override
        void showRecoilPose(Season season) {
                int currentDrawable = season == Season.SUMMER ? R.drawable.boat_dude0_push_4 : R.drawable.boat_dude0_snow_push_4;
                setDrawable(DisplayUtil.getDrawable(getResources(), currentDrawable));
        }

        @Override
        void showRestPose(Season season) {
                int currentDrawable = season == Season.SUMMER ? R.drawable.boat_dude0_push_0 : R.drawable.boat_dude0_snow_push_0;
                setDrawable(DisplayUtil.getDrawable(getResources(), currentDrawable));
        }

        /**
         * Selects the on-boat diver model (ordinal 4) and shows its current frame at once.
         */
        public void showDiverOnBoat() {
            final int modelId = DudeState.STATE_DUDE_DIVER_ON_BOAT.ordinal();
            AnimatedFrames animatedFrames = getModels()[modelId];
            animatedFrames.modelState.set(DudeState.STATE_DUDE_DIVER_ON_BOAT.ordinal());
            animatedFrames.setInitialized(false);
            setCurrentModelInUse(modelId);
            publishCurrentFrame();
        }

        @Override
        DudeAction getState() {
                return DudeAction.PUSHING_DUDE_0;
        }

        @Override
        public float[] getHandPosition() {
            return new float[] {getX() + DisplayUtil.roundScaleWidth(10f), getY() + DisplayUtil.roundScaleHeight(-30f)};
        }

        /**
         * Loads the season's fishing frames into the fishing model and switches to it, unpausing
         * the idle listener.
         */
        public void showFishing(Season season) {
            final int[] fishingFrames = season == Season.SUMMER ? getFishingFrames() : getSnowFishingFrames();
            final Resources resources = getResources();
            final int modelId = DudeState.FISHING.ordinal();
            AnimatedFrames animatedFrames = getModels()[modelId];
            animatedFrames.modelState.set(DudeState.FISHING.ordinal());
            final BoatAnimationListener boatAnimationListener = idleListener;
            if (boatAnimationListener != null) {
                boatAnimationListener.setPaused(false);
            }
            animatedFrames.replaceFrames(resources, fishingFrames);
            animatedFrames.loadIfNeeded(resources);
            animatedFrames.setInitialized(false);
            setCurrentModelInUse(modelId);
            publishCurrentFrame();
        }

        /**
         * Selects the in-water model (ordinal 5) and restarts it.
         */
        public void showDiverInWater() {
            final int modelId = DudeState.STATE_DUDE_DIVER_IN_WATER.ordinal();
            AnimatedFrames animatedFrames = getModels()[modelId];
            animatedFrames.modelState.set(DudeState.STATE_DUDE_DIVER_IN_WATER.ordinal());
            animatedFrames.setInitialized(false);
            setCurrentModelInUse(modelId);
            resetCurrentModel();
        }

        public int[] getDiverFrames() {
                return new int[] {R.drawable.boat_diver_1, R.drawable.boat_diver_2};
            }

        public int[] getDiverPushFrames() {
            return new int[] {R.drawable.boat_diver_3, R.drawable.boat_diver_4, R.drawable.boat_diver_3, R.drawable.boat_diver_5};
        }

        @Override
            protected int getModelHeight() {
                return DisplayUtil.scaleHeightRound(279);
            }

            @Override
            protected int getModelWidth() {
                return DisplayUtil.scaleWidthRound(224);
            }

            @Override
            protected int getOffsetX() {
                return 0;
            }

            @Override
            protected int getOffsetY() {
                return DisplayUtil.roundScaleHeight(-10f);
            }

            @Override
            public Rect getHitArea() {
                return new Rect(0, 0, DisplayUtil.scaleWidthRound(156),
                                DisplayUtil.scaleHeightRound(242));
            }

            protected int[] getFishingFrames() {
                return new int[] {R.drawable.boat_dude_0_fishing_0, R.drawable.boat_dude_0_fishing_1,
                                  R.drawable.boat_dude_0_fishing_2, R.drawable.boat_dude_0_fishing_3};
            }

            protected int[] getSnowFishingFrames() {
                return new int[] {R.drawable.boat_dude_0_snow_fishing_0, R.drawable.boat_dude_0_snow_fishing_1,
                        R.drawable.boat_dude_0_snow_fishing_2, R.drawable.boat_dude_0_snow_fishing_3};
            }

            int[] getIdleFrames() {
                return new int[] {R.drawable.boat_dude_0_default_1, R.drawable.boat_dude_0_default_2,
                                  R.drawable.boat_dude_0_default_0, R.drawable.boat_dude_0_default_2,
                                  R.drawable.boat_dude_0_default_0, R.drawable.boat_dude_0_default_2};
            }

            protected int[] getSnowIdleFrames() {
                return new int[] {R.drawable.boat_dude_0_snow_default_1, R.drawable.boat_dude_0_snow_default_2,
                        R.drawable.boat_dude_0_snow_default_0, R.drawable.boat_dude_0_snow_default_2,
                        R.drawable.boat_dude_0_snow_default_0, R.drawable.boat_dude_0_snow_default_2};
            }

            /**
             * The order passed to setModels must match DudeState, because models are fetched by
             * ordinal. The snow models report the IDLE and FISHING states, so state checks treat
             * both seasons alike.
             */
            public void initModels() {
                DudeState requestedState;

                requestedState = DudeState.IDLE;
                AnimatedFrames idleFrames = new AnimatedFrames(requestedState.ordinal(), true);
                // One order entry per frame; the count must match the six resource ids from
                // getIdleFrames.
                idleFrames.setFrameOrder(0, 1, 2, 3, 4, 5);
                idleFrames.setToFrame(0);
                idleFrames.setFrameResIds(getIdleFrames());
                idleFrames.setFrameDuration(12);
                idleFrames.setInitialized(false);
                idleFrames.setReady(true);
                idleFrames.modelState.set(requestedState.ordinal());

                requestedState = DudeState.IDLE_SNOW;
                AnimatedFrames idleSnowFrames = new AnimatedFrames(requestedState.ordinal(), true);
                idleSnowFrames.setFrameOrder(0, 1, 2, 3, 4, 5);
                idleSnowFrames.setToFrame(0);
                idleSnowFrames.setFrameResIds(getSnowIdleFrames());
                idleSnowFrames.setFrameDuration(12);
                idleSnowFrames.setInitialized(false);
                idleSnowFrames.setReady(true);
                idleSnowFrames.modelState.set(DudeState.IDLE.ordinal());

                requestedState = DudeState.FISHING;
                AnimatedFrames fishingFrames = new AnimatedFrames(requestedState.ordinal(), true);
                fishingFrames.setFrameOrder(0, 1, 2, 3);
                fishingFrames.setToFrame(0);
                fishingFrames.setFrameResIds(getFishingFrames());
                fishingFrames.setFrameDuration(12);
                fishingFrames.setInitialized(false);
                fishingFrames.modelState.set(requestedState.ordinal());

                requestedState = DudeState.FISHING_SNOW;
                AnimatedFrames fishingSnowFrames = new AnimatedFrames(requestedState.ordinal(), true);
                fishingSnowFrames.setFrameOrder(0, 1, 2, 3);
                fishingSnowFrames.setToFrame(0);
                fishingSnowFrames.setFrameResIds(getSnowFishingFrames());
                fishingSnowFrames.setFrameDuration(12);
                fishingSnowFrames.setInitialized(false);
                fishingSnowFrames.setReady(true);
                fishingSnowFrames.modelState.set(DudeState.FISHING.ordinal());

                requestedState = DudeState.STATE_DUDE_DIVER_ON_BOAT;
                AnimatedFrames diverOnBoatFrames = new AnimatedFrames(requestedState.ordinal(), true);
                diverOnBoatFrames.setFrameOrder(0, 1);
                diverOnBoatFrames.setToFrame(0);
                diverOnBoatFrames.setFrameResIds(getDiverFrames());
                diverOnBoatFrames.setFrameDuration(12);
                diverOnBoatFrames.setInitialized(false);
                diverOnBoatFrames.setReady(true);
                diverOnBoatFrames.modelState.set(requestedState.ordinal());

                requestedState = DudeState.STATE_DUDE_DIVER_IN_WATER;
                AnimatedFrames diverPushFrames = new AnimatedFrames(requestedState.ordinal(), true);
                diverPushFrames.setFrameOrder(0, 1, 2, 3);
                diverPushFrames.setToFrame(0);
                diverPushFrames.setFrameResIds(getDiverPushFrames());
                diverPushFrames.setFrameDuration(12);
                diverPushFrames.setInitialized(false);
                diverPushFrames.setReady(true);
                diverPushFrames.modelState.set(requestedState.ordinal());

                this.setModels(idleFrames, idleSnowFrames, fishingFrames, fishingSnowFrames, diverOnBoatFrames, diverPushFrames);
                onFinished();
            }
        }

        /**
         * The first six ordinals double as model indexes and every value as a modelState code, so
         * reordering changes both lookups.
         */
        enum DudeState {
            IDLE,
            IDLE_SNOW,
            FISHING,
            FISHING_SNOW,
            STATE_DUDE_DIVER_ON_BOAT,
            STATE_DUDE_DIVER_IN_WATER,
            JUMPING,
            STATE_DUDE_PUSH_ROTATING,
            STATE_DUDE_PUSH_RETURN_1,
            STATE_DUDE_PUSH_DIVING_AFTERSPLASH2,
            STATE_DUDE_PUSH_RETURN_2,
            STATE_DUDE_PUSH_RETURN_3,
            STATE_DUDE_PUSH_RETURN_4,
            STATE_DUDE_PUSH_RETURN_5,
            STATE_DUDE_PUSH_WAITING,
            STATE_DUDE_PUSH_DIVING_AFTERSPLASH,
            STATE_DUDE_DIVER_FOUND_TREASURE_ENABLED,
            STATE_DUDE_PUSH_DIVING
        }
        /**
         * Pushes taken; at 3, the next tap pushes the figure overboard.
         */
        private int pushCount;
        protected BoatAnimationListener idleListener;
        /**
         * Layout saved by saveHomePosition and put back by applyLayout.
         */
        public float homeX;
        public float homeY;
        public int homeWidth;
        public int homeHeight;
        /**
         * Return thresholds, first as offsets from initRanges and then made absolute by adding the
         * figure's centre at each leg.
         */
        float angleMin;
        float angleMax;
        float swingMin;
        float swingMax;
        float swingFar;
        /**
         * The figure's index in the container when pushed.
         */
        int parentIndex;
        /**
         * Saved position used by pushDiverOut as the return x.
         */
        float x;
        float y;
        /**
         * Current push image, freed when replaced and on reset.
         */
        private BitmapDrawable pushDrawable;
        float baseY;
        /**
         * A negative value, so raise() moves the dude up by a scaled 30 units.
         */
        private final int liftOffset = DisplayUtil.roundScaleHeight(-30.0F);
        private final int maxPushCount;
        float targetRotation;

        public BoatActor(Context context) {
            super(context);
            maxPushCount = 3;
            targetRotation = 0.0F;
            resetPushCount();
            initRanges();
        }

        /**
         * Switches to the season's idle model (0 summer, 1 snow), restarts it, and resets and
         * resumes the idle frame sync.
         */
        public synchronized void applySeason(Season season) {
            int ordinal = (season == Season.SUMMER ? DudeState.IDLE : DudeState.IDLE_SNOW).ordinal();
            AnimatedFrames model = getModels()[ordinal];
            model.modelState.set(DudeState.IDLE.ordinal());
            stopCurrentModel();
            setCurrentModelInUse(ordinal);
            resetCurrentModel();
            model.setInitialized(false);
            BoatAnimationListener current = idleListener;
            if (current != null) {
                current.resetCounters();
                idleListener.setPaused(false);
            }
        }

        public void raise() {
            setY(getY() + liftOffset);
        }

        public abstract float[] getHandPosition();

        protected abstract int getModelHeight();

        protected abstract int getModelWidth();

        protected abstract int getOffsetX();

        protected abstract int getOffsetY();

        public int getPushCount() {
            return pushCount;
        }

        abstract DudeAction getState();

        public abstract Rect getHitArea();

        public void incrementPushCount() {
            pushCount++;
        }

        /**
         * True once three pushes have been counted.
         */
        public boolean canPlaceItem() {
            return getPushCount() >= 3;
        }

        public void resetPushCount() {
            pushCount = 0;
        }

        /**
         * This uses the values stored by saveHomePosition. If updateLayout has never run, the saved
         * width, height and position are still zero.
         */
        public void applyLayout() {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            layoutParams.width = homeWidth;
            layoutParams.height = homeHeight;
            setX(homeX);
            setY(homeY);
            setLayoutParams(layoutParams);
        }

        public void setListener(BoatAnimationListener listener) {
            this.idleListener = listener;
        }

        /**
         * Base offsets for updatePushReturn: rise 90, fall 40, rise 25, fall 25, rise 300.
         */
        public void initRanges() {
            angleMin = DisplayUtil.roundScaleHeight(-90.0F);
            angleMax = DisplayUtil.roundScaleHeight(40.0F);
            swingMin = DisplayUtil.roundScaleHeight(-25.0F);
            swingMax = DisplayUtil.roundScaleHeight(25.0F);
            swingFar = DisplayUtil.roundScaleHeight(-300.0F);
        }

        /**
         * The current layout is saved first, so applyLayout can undo the smaller push size and
         * its offset.
         */
        public void updateLayout() {
            saveHomePosition();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            layoutParams.width = getModelWidth();
            layoutParams.height = getModelHeight();
            setX(homeX + getOffsetX());
            setY(homeY + getOffsetY());
            setLayoutParams(layoutParams);
        }

        public synchronized void updateSeason(Season season) {
            applySeasonImage(season);
        }

        protected abstract void applySeasonImage(Season season);

        // Shows the new drawable, then frees the previous one
        protected void setDrawable(BitmapDrawable drawable) {
            BitmapDrawable previous = pushDrawable;
            pushDrawable = drawable;
            DisplayUtil.setBackgroundDrawable(this, drawable);
            if (previous != null) {
                DisplayUtil.recycleBitmap(previous.getBitmap());
            }
        }

        abstract void showRecoilPose(Season season);

        abstract void showRestPose(Season season);

        /**
         * getWidth and getHeight are 0 before the first layout pass.
         */
        public void saveHomePosition() {
            homeX = getX();
            homeY = getY();
            homeWidth = getWidth();
            homeHeight = getHeight();
        }

        /**
         * Frees the push bitmap when the model resets.
         */
        @Override
        public void onReset() {
            super.onReset();
            BitmapDrawable drawable = pushDrawable;
            if (drawable != null) {
                DisplayUtil.recycleBitmap(drawable.getBitmap());
            }
        }

        /**
         * The fisherman: idle, snow idle and fishing models, plus the fish being caught.
         */
        static class BoatDude extends BoatActor {
            private FishFactory.BaseFish caughtFish;

            public BoatDude(Context context) {
                super(context);
                // With top|start gravity, setX and setY are measured from the top-left of the
                // parent.
                setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(481), DisplayUtil.scaleHeightRound(509), Gravity.TOP | Gravity.START));
                setY(DisplayUtil.roundScaleHeight(-20.0F));
                setX(DisplayUtil.roundScaleWidth(708.0F));
            }

            /**
             * Sixteen order entries for fifteen frames, so the last frame is held one extra step;
             * the snow order is the same with fourteen.
             */
            private int[] getFishingOrder() {
                return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14};
            }

            private int[] getSnowFishingOrder() {
                return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13};
            }

            private int[] getFishingFrames() {
                return new int[]{com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_1,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_3,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_4,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_4,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_5,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_6,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_7,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_8,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_9,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_10,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_11,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_12,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_11,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_13};
            }

            private int[] getIdleFrames() {
                return new int[]{com.calnedor.appforchildren.R.drawable.boat_dude_1_default_1,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_0,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_0,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_0};
            }

            private int[] getSnowFishingFrames() {
                return new int[]{com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_1,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_3,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_4,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_4,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_5,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_6,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_7,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_8,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_9,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_10,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_11,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_12,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_13};
            }

            private int[] getSnowIdleFrames() {
                return new int[]{com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_1,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_0,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_0,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_0};
            }

            private synchronized void setCaughtFish(FishFactory.BaseFish fish) {
                caughtFish = fish;
            }

            @Override
            public float[] getHandPosition() {
                return new float[]{getX() + DisplayUtil.roundScaleWidth(10.0F), getY() + DisplayUtil.roundScaleHeight(-50.0F)};
            }

            @Override
            protected int getModelHeight() {
                return DisplayUtil.scaleHeightRound(288);
            }

            @Override
            protected int getModelWidth() {
                return DisplayUtil.scaleWidthRound(224);
            }

            @Override
            protected int getOffsetX() {
                return DisplayUtil.roundScaleWidth(32.0F);
            }

            @Override
            protected int getOffsetY() {
                return DisplayUtil.roundScaleHeight(105.0F);
            }

            @Override
            DudeAction getState() {
                return DudeAction.PUSHING_DUDE_1;
            }

            @Override
            public Rect getHitArea() {
                int left = DisplayUtil.roundScaleWidth(70.0F);
                int top = DisplayUtil.roundScaleHeight(114.0F);
                return new Rect(left, top, DisplayUtil.scaleWidthRound(180) + left, DisplayUtil.scaleHeightRound(250) + top);
            }

            // Picks the image and voice for the current push
            @Override
            public void applySeasonImage(Season season) {
                int drawableId;
                MediaPlayer player;
                switch (getPushCount()) {
                    case 0:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_1
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_1;
                        player = DisplayUtil.createMediaPlayer(getContext(), com.calnedor.appforchildren.R.raw.ladybug_short);
                        break;
                    case 1:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_2
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_2;
                        player = DisplayUtil.createMediaPlayer(getContext(), com.calnedor.appforchildren.R.raw.puzzle11_yoho);
                        break;
                    case 2:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_3
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_3;
                        player = DisplayUtil.createMediaPlayer(getContext(),
                                com.calnedor.appforchildren.R.raw.a034131636_short_aha);
                        break;
                    case 3:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_2
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_2;
                        player = DisplayUtil.createMediaPlayer(getContext(),
                                com.calnedor.appforchildren.R.raw.rewardfall_fear_male_voices_1);
                        break;
                    default:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_1
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_1;
                        player = null;
                        break;
                }
                setDrawable(DisplayUtil.getDrawable(getResources(), drawableId));
                if (player != null) {
                    player.start();
                }
            }

            @Override
            void showRecoilPose(Season season) {
                int drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_4
                        : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_4;
                setDrawable(DisplayUtil.getDrawable(getResources(), drawableId));
            }

            @Override
            void showRestPose(Season season) {
                int drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_0
                        : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_0;
                setDrawable(DisplayUtil.getDrawable(getResources(), drawableId));
            }

            // Plays the fishing animation with the caught fish put into frames 5 and 6
            public synchronized void playFishing(FishFactory.BaseFish fish, Season season) {
                setCaughtFish(fish);
                Resources resources = getResources();
                int[] fishFrames = fish.getSeasonResIds(season);
                Season summer = Season.SUMMER;
                int[] frames;
                if (season == summer) {
                    frames = getFishingFrames();
                } else {
                    frames = getSnowFishingFrames();
                }
                int[] order;
                if (season == summer) {
                    order = getFishingOrder();
                } else {
                    order = getSnowFishingOrder();
                }
                frames[5] = fishFrames[0];
                frames[6] = fishFrames[1];
                int currentModelIndexInUse = getCurrentModelIndexInUse();
                DudeState fishing = DudeState.FISHING;
                int ordinal = fishing.ordinal();
                AnimatedFrames model = getModels()[ordinal];
                model.modelState.set(fishing.ordinal());
                model.setInitialized(false);
                if (currentModelIndexInUse == ordinal) {
                    setFrameData(frames, order);
                } else {
                    model.replaceFramesWithOrder(frames, order);
                }
                BoatAnimationListener current = idleListener;
                if (current != null) {
                    // The listener is paused while fishing plays. applySeason turns it back on.
                    current.setPaused(true);
                }
                onFinished();
                // The fishing model is created not ready in initModels; its frames load here
                // before it starts.
                model.loadIfNeeded(resources);
                resetCurrentModel();
                model.setInitialized(true);
                setCurrentModelInUse(ordinal);
            }

            public synchronized FishFactory.BaseFish getCaughtFish() {
                return caughtFish;
            }

            /**
             * The fishing model starts not ready and without a fish; playFishing fills its frames
             * and loads them.
             */
            public void initModels() {
                DudeState idle = DudeState.IDLE;
                AnimatedFrames idleModel = new AnimatedFrames(idle.ordinal(), true);
                idleModel.setFrameOrder(0, 1, 2, 3, 4, 5);
                idleModel.setToFrame(0);
                idleModel.setFrameResIds(getIdleFrames());
                idleModel.setFrameDuration(12);
                idleModel.setInitialized(false);
                idleModel.setReady(true);
                idleModel.modelState.set(idle.ordinal());
                AnimatedFrames snowIdleModel = new AnimatedFrames(DudeState.IDLE_SNOW.ordinal(), true);
                snowIdleModel.setFrameOrder(0, 1, 2, 3, 4, 5);
                snowIdleModel.setToFrame(0);
                snowIdleModel.setFrameResIds(getSnowIdleFrames());
                snowIdleModel.setFrameDuration(12);
                snowIdleModel.setInitialized(false);
                snowIdleModel.setReady(true);
                snowIdleModel.modelState.set(idle.ordinal());
                DudeState fishing = DudeState.FISHING;
                AnimatedFrames fishingModel = new AnimatedFrames(fishing.ordinal(), true);
                fishingModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13);
                fishingModel.setToFrame(0);
                fishingModel.setFrameResIds(getFishingFrames());
                fishingModel.setFrameDuration(12);
                fishingModel.setInitialized(false);
                fishingModel.setReady(false);
                fishingModel.modelState.set(fishing.ordinal());
                setModels(idleModel, snowIdleModel, fishingModel);
                onFinished();
            }

            public synchronized void clearCaughtFish() {
                caughtFish = null;
            }
        }
    }

    /**
     * Keeps an idle figure's frames in step with the boat's rocking. On each new boat frame, the
     * pushing phase shows frame 0, and the other phase cycles frames 1 to 4. The boat is held
     * weakly, so the listener does nothing once it is gone.
     */
    private static class BoatAnimationListener extends AnimationListener.AbstractAnimationListener {

        int lastPhase;
        int frameIndex;
        private boolean paused;
        private final WeakReference<BoatLayout> hostRef;

        BoatAnimationListener(BoatLayout boatLayout) {
            hostRef = new WeakReference<BoatLayout>(boatLayout);
            paused = false;
            resetCounters();
        }

        public void resetCounters() {
            frameIndex = 0;
            lastPhase = -1;
        }

        public void setPaused(boolean state) {
            paused = state;
        }

        @Override
        public void onStateChanged(UpdateListener animatedTarget) {
            final BoatLayout boatLayout = hostRef.get();
            if (boatLayout == null || paused) {
                return;
            }
            final GameImageViewInterpolated imageInterpolated = (GameImageViewInterpolated) animatedTarget;
            final AnimatedFrames animatedFrames = imageInterpolated.getCurrentModelInUse();
            int phase = boatLayout.getCurrentFrame();
            // detect when entering a new phase of movement
            if (phase != lastPhase && animatedFrames != null && animatedFrames.modelState.get() == BoatActor.DudeState.IDLE.ordinal()) {
                lastPhase = phase;
                if (!boatLayout.isPushingLeft()) {
                    // frameIndex 0, 1, 2, 3, 4 gives frames 1, 2, 3, 4, 1.
                    int newFrame = (1 + (frameIndex % 4));
                    animatedFrames.setFromFrame(newFrame);
                    DisplayUtil.setBackgroundDrawable(imageInterpolated, animatedFrames.getFrames()[newFrame]);
                    frameIndex++;
                } else {
                    animatedFrames.setFromFrame(0);
                    DisplayUtil.setBackgroundDrawable(imageInterpolated, animatedFrames.getFrames()[0]);
                }
            }
        }

        @Override
        public void onFrame(UpdateListener animatedTarget) {
        }
    }
}
