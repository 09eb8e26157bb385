package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoatScene extends BaseFragment implements FocusStateTracker.StateListener, DragDrop.DropTargetListener,
        DragDrop.DragItemCallback, AnimationCallback, AnimationListener {

    private static final int LEFT_MARGIN = DisplayMediaHelper.roundScaleWidth(20);
    private static final float SIZE_SCALE = DisplayMediaHelper.scaleWidth(0.35f);
    private static final float TREASURE_SCALE_LARGE = DisplayMediaHelper.scaleWidth(1.2f);
    private GameImageViewInterpolated boatBody;
    private GameImageViewInterpolated boatRope;
    private GameImageViewInterpolated boatMidPiece;
    private GameImageViewInterpolated boatSidePiece;
    private GameImageViewInterpolated boatFrontPiece;
    private GameImageViewInterpolated boatHull;
    private GameImageViewInterpolated treasureItem;
    private GameImageViewInterpolated diverDude;
    private GameImageViewInterpolated diverBubbles;
    private GameImageViewInterpolated decorationA;
    private GameImageViewInterpolated cloudView;
    private GameImageViewInterpolated centerSplash;
    private GameImageViewInterpolated anchorSprite;
    private GameImageViewInterpolated animatingView;
    private GameImageViewInterpolated overlaySprite;
    ShuffledCycle boatController;
    ToggleImageView boatImage;
    SoundPlayerThread soundPlayer;
    BoatLayout boatView;
    GlobalTouchController.TouchLock touchController;
    private final Object lock = new Object();
    private ImageView frontImage;
    private boolean enabled = true;
    private AtomicBoolean running;
    private int frameCounter = 0;
    private int hits = 0;
    private int flipCounter = 0;
    private View firstPopup;
    private int bobDirection;
    private BaseDudeView.DiverView boatSprite;
    private List<GameImageViewInterpolated> fishSprites;
    private BgMusicPlayer bubbleController;
    Handler handler = new Handler();
    private BaseDudeView.FishermanView anchorView;
    private AnimatorSet idleAnimator;
    private PuzzleTheme touchHandler;
    private AtomicBoolean firstPickup;
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private ViewRegistry layerManager;
    private FishFactory boatState;
    private ImageView diverBackground;
    private ImageView skyView;
    private ImageView seaLayer;
    private ImageView seaFoam;
    private ImageView boatImage2;
    private ImageView puzzleWaterLayer;
    private ImageView fishingButton;
    private ImageView driveButton;
    private ImageView forwardButton;
    private ImageView divingButton;
    private ImageView decorationB;
    private ImageView decorationC;
    private View coverView;
    private Animator bounceAnimator;
    private boolean animating;
    private int boatStep;
    private int collectedCount;
    private ToggleImageView flipImage;
    private LoopingAudioClip engineSound;
    private DragDrop.DragController dragController;
    private TiledBackgroundLayout fishingOverlay;
    private JakeDragLayer dragLayer;
    private TreasureSide treasureSide;
    private int addedViewCount;
    private List<DragDrop.DragItem> draggableViews;
    private int dropOffset;
    private int puzzleStep;
    private ImageView buttonBackground;
    private ImageView doorButton;
    private Point[] boatPoints;
    private Point[] pieceSizes;
    private int[] fishResIds;
    private int[] boatSlots;
    private int[] fishCounts;
    private Point[] puzzleTargets;
    private ArrayList<View> boatLayers;
    private int puzzleCount;
    private int[][] pieceSlots;
    private int[] pieceOrder;
    private boolean[] activeSlots;
    private BitmapDrawable boatNormalDrawable;
    private BitmapDrawable boatFlipDrawable;
    private SceneData sceneData;
    String logTag = "boat";
    private FocusStateTracker activityEvents;
    private final AnimationListener.AbstractAnimationListener animationListener = new AnimationListener.AbstractAnimationListener() {
        @Override
        public void onStateChanged(final UpdateListener target) {
        }
        @Override
        public void onModelEvent(final UpdateListener target, final int animId, final AnimatedModelView.AnimationEvent event) {
            super.onModelEvent(target, animId, event);
            // Only the ANIMATION event from an interpolated image view hides the view; other
            // events and other targets are ignored.
            if (target instanceof GameImageViewInterpolated && event == AnimatedModelView.AnimationEvent.ANIMATION) {
                final GameImageViewInterpolated animated = (GameImageViewInterpolated) target;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The alpha change is posted to the handler so it runs on the handler's
                        // thread, and it is skipped once the fragment has no target view.
                        if (getTargetView() != null)
                            animated.setAlpha(0f);
                    }
                });
            }
        }

        @Override
        public void onFrame(final UpdateListener target) {
        }
    };
    private float boatStartX = 0;
    private float boatStartY = 0;
    private float flipOffsetY = DisplayMediaHelper.scaleHeightRound(7);
    /**
     * Negative, so the treasure ends a little past the left edge.
     */
    private float treasureEndX = -DisplayMediaHelper.scaleWidthRound(6);

    static class ToggleImageView extends ImageView {
        private BitmapDrawable firstBitmap;
        private BitmapDrawable secondBitmap;
        private boolean firstShown = true;

        public ToggleImageView(Context context) {
            super(context);
        }
        /**
         * The background is detached before the bitmaps are recycled, so the view never draws a
         * recycled bitmap.
         */
        public void recycleBitmaps() {
            DisplayMediaHelper.setBackgroundDrawable(this, null);
            if (firstBitmap != null) DisplayMediaHelper.recycleBitmap(firstBitmap.getBitmap());
            if (secondBitmap != null) DisplayMediaHelper.recycleBitmap(secondBitmap.getBitmap());
        }
        public void setBitmaps(int first, int second) {
            firstBitmap = DisplayMediaHelper.getDrawable(getResources(),first);
            secondBitmap = DisplayMediaHelper.getDrawable(getResources(),second);
            DisplayMediaHelper.setBackgroundDrawable(this, firstBitmap);
        }
        /**
         * Each call swaps to the other bitmap, so setBitmaps must run first, or null is set as the
         * background.
         */
        public void toggleImage() {
            DisplayMediaHelper.setBackgroundDrawable(this, firstShown ? secondBitmap : firstBitmap);
            firstShown = !firstShown;
        }
    }

    public interface Callback {
        void call();
    }

    private enum TreasureSide {
        BOAT_TREASURE_RIGHT,
        BOAT_TREASURE_LEFT
    }
    private enum TreasureType {
        GOLD,
        MONEY,
        BOOT,
        BOTTLE
    }

    private void addLeftDiverShine() {
        AnimatedFrames diverShine = new AnimatedFrames();
        diverShine.setFrameResIds(R.drawable.boat_diver_shine_0_left, R.drawable.boat_diver_shine_1_left);
        diverShine.setFrameDelays(0, 1);
        diverShine.setToFrame(0);
        diverShine.setFrameDuration(8);
        diverShine.setReady(true);
        diverShine.setInitialized(true);

        BitmapFactory.Options bitmapOptions = DisplayMediaHelper.getBitmapBounds(getResources(), R.drawable.boat_diver_shine_0_left);
        int width = DisplayMediaHelper.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayMediaHelper.scaleHeightRound(bitmapOptions.outHeight);
        // The left and right shine methods both assign diverBubbles, so whichever runs last owns
        // the field.
        diverBubbles = new GameImageViewInterpolated(getHostContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        diverBubbles.setLayoutParams(params);
        diverBubbles.setModels(diverShine);
        // onFinished is called right after setModels, before the view is added to the layer.
        diverBubbles.onFinished();
        diverBubbles.setX(0);
        // The shine sits on the bottom edge of the diver background, so that view needs its layout
        // params and Y set first. The seagrass pieces are placed the same way.
        diverBubbles.setY(diverBackground.getY() + diverBackground.getLayoutParams().height - height);
        dragLayer.addView(diverBubbles);
        layerManager.register(diverBubbles);
    }

    private void addButtonBar() {
        boatImage = new ToggleImageView(getHostContext());
        // The design Y of 555 is scaled by rounding, and the bar spans the full long side of the
        // screen.
        int buttonBarY = 555;
        int height = DisplayMediaHelper.roundScaleHeight(buttonBarY);
        int buttonBarHeight = DisplayMediaHelper.scaleHeightRound(185);
        int screenWidth = DisplayMediaHelper.screenLongSide;
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(screenWidth, buttonBarHeight, Gravity.TOP | Gravity.START);
        boatImage.setLayoutParams(frameLayoutParams);
        boatImage.setY(height);
        boatImage.setX(0);
        // The two drawables are the normal and snow versions of the bar; toggleImage switches
        // between them.
        boatImage.setBitmaps(R.drawable.iphone5_boat_buttonbar, R.drawable.iphone5_boat_buttonbar_snow);
        dragLayer.addView(boatImage);
    }

    private void addTreasureSlots() {
        int buttonY = DisplayMediaHelper.roundScaleHeight(552);
        int buttonHeight = DisplayMediaHelper.scaleHeightRound(179);
        int screenWidth = DisplayMediaHelper.screenLongSide;
        float spacing = screenWidth * 0.02f;
        float margin = spacing;
        addHornButton(buttonHeight, margin, buttonY);

        // five buttons spread evenly between the two outer margins
        float step = buttonHeight + (screenWidth - (buttonHeight * 5 + 2.0f * spacing)) / 4.0f;
        margin += step;

        addFishingButton(buttonHeight, margin, buttonY);

        margin += step;
        addSnowButton(buttonHeight, margin, buttonY);

        margin += step;
        addForwardButton(buttonHeight, margin, buttonY);

        margin += step;
        addDivingButton(buttonHeight, margin, buttonY);

        dragLayer.addView(fishingButton);
        dragLayer.addView(driveButton);
        dragLayer.addView(flipImage);
        dragLayer.addView(forwardButton);
        dragLayer.addView(divingButton);
    }

    private void addCloud() {
        cloudView = new GameImageViewInterpolated(getHostContext());
        AnimatedFrames cloudAnimation = new AnimatedFrames();
        cloudAnimation.setScaleAndAngle(SIZE_SCALE, 180.0);
        cloudAnimation.setStopped(false);
        cloudView.setModels(cloudAnimation);
        cloudView.addListener2(new OffscreenExitListener(OffscreenExitListener.Direction.LEFT));
        // The cloud is placed in design coordinates through addScaledView and is registered with
        // layerManager, which drives its animation. The exit listener reacts when it leaves to the
        // left.
        addScaledView(getResources(), dragLayer, cloudView, 874, 157, 141, 101, R.drawable.boat_cloud_0);
        layerManager.register(cloudView);
    }

    private void addRightDiverShine() {
        AnimatedFrames diverShine = new AnimatedFrames();
        diverShine.setFrameResIds(R.drawable.boat_diver_shine_0, R.drawable.boat_diver_shine_1);
        diverShine.setFrameDelays(0, 1);
        diverShine.setToFrame(0);
        diverShine.setFrameDuration(8);
        diverShine.setReady(true);
        diverShine.setInitialized(true);

        BitmapFactory.Options bitmapOptions = DisplayMediaHelper.getBitmapBounds(getResources(), R.drawable.boat_diver_shine_0);
        int width = DisplayMediaHelper.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayMediaHelper.scaleHeightRound(bitmapOptions.outHeight);
        diverBubbles = new GameImageViewInterpolated(getHostContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        diverBubbles.setLayoutParams(params);
        diverBubbles.setModels(diverShine);
        diverBubbles.onFinished();
        // The view is pushed flush against the right screen edge.
        diverBubbles.setX(DisplayMediaHelper.screenLongSide - width);
        diverBubbles.setY(diverBackground.getY() + diverBackground.getLayoutParams().height - height);
        dragLayer.addView(diverBubbles);
        layerManager.register(diverBubbles);
    }

    private void addTouchBlocker() {
        FrameLayout.LayoutParams params;
        // The view and its touch listener are created once; later calls reuse the existing layout
        // params and only resize and re-add the view.
        if (coverView == null) {
            coverView = new View(getHostContext());
            params = new FrameLayout.LayoutParams(0, 0);
            coverView.setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(final View v, final float x, final float y) {
                    // Taps count only while running is set, so touches during other phases do
                    // nothing.
                    if (running.get()) {
                        DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                        setHintVisible(false);
                        moveDiverToTreasure();
                        soundPlayer.playQueued(getHostContext(), R.raw.rooster_swoosh, 100, null);
                    }
                }
            });
        }
        else {
            params = (FrameLayout.LayoutParams) coverView.getLayoutParams();
        }
        // touch area from the diver's top down, reaching from the diver to the screen edge on the treasure side
        int coverX;
        // The blocker starts at the diver's current top, so boatSprite must already be laid out
        // and positioned before this runs; a zero Y makes it cover the full screen height.
        int coverY = (int) boatSprite.getY();
        int coverHeight = DisplayMediaHelper.screenShortSide - coverY;
        if (treasureSide == TreasureSide.BOAT_TREASURE_LEFT) {
            params.gravity = (Gravity.BOTTOM | Gravity.START);
            // On the left side the width runs from the screen's left edge to the diver's right
            // edge, and the START gravity anchors it there.
            coverX = (int) boatSprite.getX() + boatSprite.getWidth();
        }
        else {
            params.gravity = (Gravity.BOTTOM | Gravity.END);
            // On the right side the width runs from the diver's left edge to the right screen
            // edge, and the END gravity anchors it there.
            coverX = DisplayMediaHelper.screenLongSide - (int) boatSprite.getX();
        }
        params.height = coverHeight;
        params.width = coverX;
        coverView.setLayoutParams(params);
        // The view is added again on every call, so it must already have been detached from
        // dragLayer before a second call, or addView fails because the view has a parent.
        dragLayer.addView(coverView);
        touchController.lockView(coverView,true);
    }

    private void addLeftSeagrass() {
        decorationB = new ImageView(getHostContext());
        DisplayMediaHelper.setBackgroundResource(getResources(), decorationB, R.drawable.boat_diver_seagrass_0);
        BitmapFactory.Options bitmapOptions = DisplayMediaHelper.getBitmapBounds(getResources(), R.drawable.boat_diver_seagrass_0);
        int width = DisplayMediaHelper.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayMediaHelper.scaleHeightRound(bitmapOptions.outHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        decorationB.setLayoutParams(params);
        decorationB.setX(0);
        decorationB.setY(diverBackground.getY() + diverBackground.getLayoutParams().height - height);
        dragLayer.addView(decorationB);
    }

    private void addFishSlots() {
        boatLayers = new ArrayList<View>();
        int width;
        Resources resources = getResources();
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        // The drop tolerance is 18% of the screen's short side, e.g. 144 px on a 800 px high
        // screen.
        int size = (int) (DisplayMediaHelper.screenShortSide * 0.18f);
        // The loop length comes from fishCounts, so fishResIds, boatPoints and puzzleTargets need
        // at least that many entries. Each index doubles as the drop target id.
        for (int i = 0, count = fishCounts.length; i < count; i++) {
            View backing = new ImageView(getHostContext());
            DisplayMediaHelper.setBackgroundDrawable(backing, DisplayMediaHelper.getDrawable(resources, fishResIds[i]));
            Point target = boatPoints[i];
            width = DisplayMediaHelper.scaleWidthRound(target.x);
            int height = DisplayMediaHelper.scaleHeightRound(target.y);
            Point offset = puzzleTargets[i];
            int localX = DisplayMediaHelper.roundScaleWidth(offset.x);
            int localY = DisplayMediaHelper.roundScaleHeight(offset.y);
            FrameLayout.LayoutParams backingParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            backingParams.setMargins(localX, localY, 0, 0);
            backing.setLayoutParams(backingParams);
            dragLayer.addView(backing);
            boatLayers.add(backing);
            // Slot backings start fully transparent and keep their place in the layout.
            backing.setAlpha(0);

            Rect slotRect = new Rect(localX, localY, localX + width, localY + height);
            // The drop rectangle uses the same scaled margins and size as the backing view, so a
            // drop area lines up with its picture.
            DragDrop.DropTarget slot = new DragDrop.DropTarget(this, i, slotRect, size);
            dragController.addTarget(slot);
        }
    }

    private void addRightSeagrass() {
        decorationC = new ImageView(getHostContext());
        DisplayMediaHelper.setBackgroundResource(getResources(), decorationC, R.drawable.boat_diver_seagrass_1);
        BitmapFactory.Options bitmapOptions = DisplayMediaHelper.getBitmapBounds(getResources(), R.drawable.boat_diver_seagrass_1);
        int width = DisplayMediaHelper.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayMediaHelper.scaleHeightRound(bitmapOptions.outHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        decorationC.setLayoutParams(params);
        decorationC.setX(DisplayMediaHelper.screenLongSide - width);
        decorationC.setY(diverBackground.getY() + diverBackground.getLayoutParams().height - height);
        dragLayer.addView(decorationC);
    }

    private void addPuzzleBackground() {
        boatImage2 = new ImageView(getHostContext());
        BitmapDrawable puzzleBackground = DisplayMediaHelper.getDrawable(getResources(), R.drawable.puzzle_piece_background_1);
        DisplayMediaHelper.setBackgroundDrawable(boatImage2, puzzleBackground);
        int height = DisplayMediaHelper.scaleHeightRound(222);
        int gameWidth = DisplayMediaHelper.screenLongSide;
        // The width follows the height at the image's 210:222 ratio, and the left margin pins the
        // background to the right screen edge.
        int puzzleWidth =  DisplayMediaHelper.proportionalWidth(height, 222, 210);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(puzzleWidth, height, Gravity.TOP | Gravity.START);
        int leftMargin = gameWidth - puzzleWidth;
        params.setMargins(leftMargin, 0, 0, 0);
        boatImage2.setLayoutParams(params);
        dragLayer.addView(boatImage2);
    }

    private void loadSounds() {
        final int[] soundResources = new int[] {
                R.raw.pickup_1,
                R.raw.a010704100_fog_horn_short,
                R.raw.button_click,
                R.raw.buttonclick
        };

        // A set is used so each raw resource is loaded into the pool only once, even when it
        // appears twice in the list.
        Set<Integer> resources = new HashSet<Integer>();
        for (int i = 0, count = soundResources.length; i < count; i++) {
            resources.add(soundResources[i]);
        }
        soundIds = new SparseIntArray();
        // The pool is created with 6 streams.
        soundPool = DisplayMediaHelper.createSoundPool(6);
        for (Integer soundId : resources) {
            // The SparseIntArray maps raw resource id to pool sound id; callers look sounds up by
            // resource id.
            soundIds.put(soundId, soundPool.load(getHostContext(), soundId, 1));
        }
    }

    private void addPuzzlePieces() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        draggableViews = new ArrayList<DragDrop.DragItem>();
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
            View backing = new AnimatedModelView(getHostContext());
            DisplayMediaHelper.setBackgroundDrawable(backing, DisplayMediaHelper.getDrawable(resources, currentImage));
            BitmapFactory.decodeResource(getResources(), currentImage, options);
            int imageHeight = options.outHeight;
            imageHeight = DisplayMediaHelper.scaleHeightRound(imageHeight);
            int imageWidth = options.outWidth;
            imageWidth = DisplayMediaHelper.scaleWidthRound(imageWidth);

            // pieceSizes and the slot positions are indexed in the same order as boatSlots, so
            // each array needs at least as many entries as boatSlots.
            Point range = pieceSizes[index];
            desiredWidth = range.x;
            desiredHeight = range.y;
            desiredWidth = DisplayMediaHelper.scaleWidthRound(desiredWidth);
            desiredHeight = DisplayMediaHelper.scaleHeightRound(desiredHeight);

            Point source = initialSlots[index];
            int initialX = source.x;
            int initialY = source.y;
            int roundedX = DisplayMediaHelper.roundScaleWidth(initialX);
            int roundedY = DisplayMediaHelper.roundScaleHeight(initialY);

            if (DisplayMediaHelper.isWideScreen) {
                // On wide screens each piece shrinks to 89% and is centred horizontally on the
                // puzzle background, shifted right by 2% of its width. The stored X from the slot
                // positions is ignored there.
                desiredWidth *= 0.89f;
                desiredHeight *= 0.89f;
                // Example: with leftMargin 800, width 200 and a piece 89 wide, the middle is 900
                // and X = 900 - 44 + 4 = 860.
                roundedX = (int) (puzzleMiddle - desiredWidth / 2  + 0.02f* puzzleWidth );
            }

            FrameLayout.LayoutParams backingParams = new FrameLayout.LayoutParams(desiredWidth, desiredHeight, Gravity.TOP | Gravity.START);
            backingParams.setMargins(roundedX, roundedY, 0, 0);
            backing.setLayoutParams(backingParams);
            dragLayer.addView(backing);
            backing.setAlpha(0);

            DragDrop.DragItem item = new DragDrop.DragItem(backing, this, index);
            // Pieces start invisible and disabled; revealNextGroup decides which ones become
            // draggable.
            item.setEnabled(false);
            // The drag scale is the drawable's natural size over its on-screen size, clamped to at
            // least 1, so a dragged piece is only ever shown enlarged, never shrunk.
            float scaleX = imageWidth / (float) desiredWidth;
            float scaleY = imageHeight / (float) desiredHeight;
            item.setScale((scaleX > 1) ? scaleX : 1, (scaleY > 1) ? scaleY : 1);
            dragController.addItem(item);
            draggableViews.add(item);
            index++;
        }
        revealNextGroup();
    }

    private void addBootTreasure() {
        diverDude = createDiverTreasure(false);
        // The diver's frame-delay sequence is the same for the boot and bottle treasures.
        diverDude.getCurrentModelInUse().setFrameDelays(0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1);

        AnimatedFrames treasureAnimation = new AnimatedFrames();
        treasureAnimation.setFrameResIds(R.drawable.boat_diver_treasure_boot_0, R.drawable.boat_diver_treasure_boot_1,
                R.drawable.boat_diver_treasure_boot_2);
        treasureAnimation.setFrameDelays(0, 0, 0, 0, 0, 1, 1, 2, 2, 0, 0, 0);
        treasureAnimation.setToFrame(0);
        treasureAnimation.setFrameDuration(12);
        treasureAnimation.setReady(true);
        treasureAnimation.setInitialized(true);

        BitmapFactory.Options bitmapOptions = DisplayMediaHelper.getBitmapBounds(getResources(), R.drawable.boat_diver_treasure_boot_0);
        int width = DisplayMediaHelper.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayMediaHelper.scaleHeightRound(bitmapOptions.outHeight);
        treasureItem = new GameImageViewInterpolated(getHostContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,  Gravity.TOP | Gravity.START);
        // Margins put the treasure in the bottom-right corner of the screen. It is tagged with its
        // type and is not added to any layer here.
        params.setMargins(DisplayMediaHelper.screenLongSide - width, DisplayMediaHelper.screenShortSide - height, 0, 0);
        treasureItem.setLayoutParams(params);
        treasureItem.setModels(treasureAnimation);
        treasureItem.onFinished();
        treasureItem.setTag(TreasureType.BOOT);
    }

    private void addBoatButton() {
        Resources resources = getResources();
        int buttonY = -11;
        int buttonTopMargin = DisplayMediaHelper.roundScaleHeight(buttonY);
        // The left margin is derived from the top margin at a 13:11 ratio, so both offsets scale
        // together.
        int buttonLeftMargin = DisplayMediaHelper.proportionalWidth(buttonTopMargin, buttonY, -13);
        buttonBackground = new ImageView(getHostContext());
        BitmapDrawable buttonDrawable = DisplayMediaHelper.getDrawable(resources, touchHandler.getBackButtonImage());
        DisplayMediaHelper.setBackgroundDrawable(buttonBackground, buttonDrawable);
        int buttonHeight = DisplayMediaHelper.scaleHeightRound(108);
        int buttonWidth = DisplayMediaHelper.proportionalWidth(buttonHeight, 108, 132);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        params.setMargins(buttonLeftMargin, buttonTopMargin, 0, 0);
        buttonBackground.setLayoutParams(params);
        // A zero colour filter clears any darkening; a tap sets 0x99000000 to show the pressed
        // state while the menu opens.
        buttonBackground.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);

        // The transparent door button is 20% larger than the visible icon, which gives it a bigger
        // touch area. It sits at margin 0, 0 rather than at the icon's offset.
        float overlayScale = 1.2f;
        buttonWidth *= overlayScale;
        buttonHeight *= overlayScale;
        FrameLayout.LayoutParams transparentButtonParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        doorButton = new ImageView(getHostContext());
        doorButton.setAlpha(0);
        doorButton.setLayoutParams(transparentButtonParams);
        doorButton.setOnTouchListener(new PressReleaseListener() {
            @Override
            public void onTap(final View v) {
                // While running, a tap on the door resets fishing instead of opening the menu.
                if (running.get()) {
                    resetFishing();
                }
                else {
                    buttonBackground.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                    DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                    openMenu();
                }
            }
        });
        // The door button is registered with the touch lock, so it keeps taking touches when other
        // views are locked.
        touchController.lockView(doorButton,true);
        dragLayer.addView(buttonBackground);
        dragLayer.addView(doorButton);
    }

    private void addBottleTreasure() {
        diverDude = createDiverTreasure(false);
        diverDude.getCurrentModelInUse().setFrameDelays(0, 1, 2, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1);

        AnimatedFrames treasureAnimation = new AnimatedFrames();
        treasureAnimation.setFrameResIds(R.drawable.boat_diver_treasure_bottle_0, R.drawable.boat_diver_treasure_bottle_1);
        treasureAnimation.setFrameDelays(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
        treasureAnimation.setToFrame(0);
        treasureAnimation.setFrameDuration(12);
        treasureAnimation.setReady(true);
        treasureAnimation.setInitialized(true);

        // The bottle treasure is sized from the gold drawable's bounds, not the bottle's.
        BitmapFactory.Options bitmapOptions = DisplayMediaHelper.getBitmapBounds(getResources(), R.drawable.boat_diver_treasure_gold_0);
        int width = DisplayMediaHelper.scaleWidthRound(bitmapOptions.outWidth);
        int height = DisplayMediaHelper.scaleHeightRound(bitmapOptions.outHeight);
        treasureItem = new GameImageViewInterpolated(getHostContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height,  Gravity.TOP | Gravity.START);
        params.setMargins(DisplayMediaHelper.screenLongSide - width, DisplayMediaHelper.screenShortSide - height, 0, 0);
        treasureItem.setLayoutParams(params);
        treasureItem.setModels(treasureAnimation);
        treasureItem.onFinished();
        treasureItem.setTag(TreasureType.BOTTLE);
    }

    private void addWaterLayers() {
        Resources resources = getResources();
        // Design coordinates for the water strips: every layer shares the Y of 403 and a width of
        // 1609. The X offsets differ to stagger the waves, and the puzzle layer is taller at 253.
        int seaOffsetX = -69;
        int seaOffsetY = 403;
        int waterWidth = 1609;
        int waterHeight = 152;
        seaLayer = new ImageView(getHostContext());
        addScaledView(resources, dragLayer, seaLayer, seaOffsetX, seaOffsetY, waterWidth, waterHeight, R.drawable.boat_water_0_0);
        seaFoam = new ImageView(getHostContext());
        int foamOffsetX = -29;
        addScaledView(resources, dragLayer, seaFoam, foamOffsetX, seaOffsetY, waterWidth, waterHeight, R.drawable.boat_water_1_0);
        skyView = new ImageView(getHostContext());
        addScaledView(resources, dragLayer, skyView, seaOffsetX, seaOffsetY, waterWidth, waterHeight, R.drawable.boat_water_2_0);
        puzzleWaterLayer = new ImageView(getHostContext());
        int puzzleWaterHeight = 253;
        addScaledView(resources, dragLayer, puzzleWaterLayer, foamOffsetX, seaOffsetY, waterWidth, puzzleWaterHeight, R.drawable.boat_water_1_0_puzzle);
    }

}
