package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;
import java.util.ArrayList;
import java.util.List;

public class IceCreamTruckScene2 extends BaseFragment implements FocusStateTracker.StateListener, DragDrop.DropTargetListener, DragDrop.DragItemCallback, AnimationCallback, AnimationListener
{
    private BlankImageView backRow;
    private IceCreamTruckView truckView;

    String truckName = "icecream truck";

    private BlankImageView frontRow;

    private ScrollingStrip leftCarView;

    private SoundPlayerThread soundPlayer;
    private SoundPlayerThread soundPlayer2;

    private SparseIntArray soundIds;

    private SoundPool soundPool;

    private static final float SCALE_FACTOR = DisplayMediaHelper.scaleWidth(1.8f);

    private static final float HILLS_SCALE = DisplayMediaHelper.scaleWidth(4.6f);
    private static final float BASE_MARGIN = DisplayMediaHelper.scaleWidth(8.6f);
    private static final float CLOUD_LARGE_SWAY = DisplayMediaHelper.scaleWidth(1.8f);
    private static final float CLOUD_SMALL_SWAY = DisplayMediaHelper.scaleWidth(1.6f);

    private BgMusicPlayer ambientSoundPlayer;
    private ImageView roadImage;

    private ImageView catsButton;

    private ImageView iceCreamButton;

     private ButtonViews.ToggleImageButton leftSprite;

     private ButtonViews.ToggleImageButton musicButton;

     private ImageView carButton;

    private ImageView carTouchOverlay;

    private ImageView overlayImage;

    private int insertIndex;

    Handler mainHandler = new Handler();

    private ScrollingStrip bottomLayer;

    private ScrollingStrip cloudSmall;
    private FocusStateTracker focusTracker;

    private ButtonHandler buttonController;

    private GlobalTouchController.TouchRegistry touchController;

    private int[] imageResIds;

    private int[] slotIndices;

    private ScrollingPalmRow ambientSound;

    private GameImageViewInterpolated firstItem;

    private GameImageViewInterpolated middleLayer;

    private GameImageViewInterpolated backLayer;
    private float offsetY;
    private float layerScale;

    private IceCreamShopView truckView2;
    private ImageView backgroundView2;
    private int currentState;
    private int totalItems;
    private View backgroundView;

    private static enum ScenePhase {
        NONE,
        WEATHER,
        DRIVE_OUT_CAR,
        ICE_CREAM,
        MUSIC,
        REMOVING_CATS
    }

	JakeDragLayer dragLayer;

	private DragDrop.DragController dragController;
    private List<DragDrop.DragItem> itemViews;
    private Point[] pieceCenters;
    private Point[] pieceSizes;
    private Point[] itemPositions;
    private int[] itemResIds;
    private ArrayList<View> pickupViews;
    private int itemsPicked;
    private boolean animating;

    private List<GameImageViewInterpolated> droppedViews;
    private boolean[] spriteDone;
    private ViewRegistry activeViews;

    private GameImageViewInterpolated rainLayerD;

    private GameImageViewInterpolated pendingView;

    private GameImageViewInterpolated mainModelView;

    private GameImageViewInterpolated rainLayerA;

    private ScrollingStrip hillsSprite;

    private float startX;

    private float scrollOffset;

    private PuzzleTheme imageSet;

    private int[][] stateViewIndices;

    private int[] drawableIds;

    private int cloudBaseY;
    private int lastFrame;

    private GameImageViewInterpolated animatingView;
    private GameImageViewInterpolated dudeView;

    private GameImageViewInterpolated firstCloudView;

    private void startRound() {
        setCloudsEnabled(true);
        hillsSprite.setRunning(true);
        this.leftCarView.setRunning(true);
        ambientSound.setAnimating(true);
        truckView.setRunning(true);


        ambientSoundPlayer.play();
        buttonController.setEnabled(true);
    }

    /**
     * Moves view from one group to another and runs the given action afterwards.
     *
     * @param from old group to remove child from
     * @param to new group to add view to
     * @param view the child to move
     * @param index index to add at, append if negative
     * @param postCode action to execute, ignored if null
     * @param addX extra X amount to move
     * @param addY extra Y amount to move
     */
    private void moveViewToGroup(final ViewGroup from, final ViewGroup to, final View view, final int index, final Callbacks.Action postCode, float addX, float addY)
    {
        // The view is removed from its old parent first, because Android rejects adding a view
        // that still has a parent.
        from.removeView(view);
        view.setX(view.getX() + addX);
        view.setY(view.getY() + addY);

        // A negative index appends the view on top of the existing children.
        if (index >= 0)
        {
            to.addView(view, index);
        }
        else
        {
            to.addView(view);
        }

        if (postCode != null)
        {
            postCode.execute();
        }
    }

    private class BlankImageView extends GameImageViewInterpolated
    {
        public BlankImageView(Context context)
        {
            super(context);
        }

        @Override
        public synchronized void onProgress(double progress) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public synchronized void setAngle(float angle) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onReset() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onFinish() {

        }
    }

    private void setUpSprites()
    {
        final int SIZE = droppedViews.size();

        for (int i=0; i<SIZE; i++)
        {
            final GameImageViewInterpolated blob = droppedViews.get(i);

            touchController.unregister(blob);

            // Views whose sprite flag is not set are removed and recycled. The rest stay and get
            // an exit animation; slots 3 and 0 also become middleLayer and firstItem with their
            // own scales.
            boolean isSprite = spriteDone[i];

            if (!isSprite)
            {
                dragLayer.removeView(blob);
                DisplayMediaHelper.recycleView(blob);
            }
            else
            {
                AnimatedFrames frames = new AnimatedFrames();

                if (i == 3) {
                    frames.setScaleAndAngle(1.8f, 180.0);
                    middleLayer = blob;
                    transferView(dragLayer, dragLayer, blob, 1, null, 0, 0);
                } else if (i == 0) {
                    frames.setScaleAndAngle(8.6f, 180.0);
                    firstItem = blob;
                }
                frames.setStopped(false);

                blob.addListener2(new ExitAnimationListener(blob, dragLayer, activeViews));
                blob.setModels(frames);

                activeViews.register(blob);

            }
            dragController.clear();
        }
    }

    private void removeCover()
    {
        dragLayer.removeView(backgroundView2);
        DisplayMediaHelper.recycleView(backgroundView2);
    }

    private void resetScales()
    {
        // Scales and scroll speeds return to their base values. The palm row uses a negative
        // factor, so it moves opposite to the positive strip speeds.
        offsetY = 8.6f;
        layerScale = 1.8f;
        startX = CLOUD_SMALL_SWAY;
        scrollOffset = CLOUD_LARGE_SWAY;

        hillsSprite.speed = HILLS_SCALE;
        leftCarView.speed = SCALE_FACTOR;
        ambientSound.speedFactor = -BASE_MARGIN;

        if (bottomLayer != null) {
            bottomLayer.speed = scrollOffset;
        }
        if (cloudSmall != null) {
            cloudSmall.speed = startX;
        }

        if (firstItem != null)
    	{
            AnimatedFrames first = firstItem.getCurrentModelInUse();

            if (first != null) {
                first.setScale(offsetY);
            }
    	}
    	if (middleLayer != null)
    	{
            AnimatedFrames middle = middleLayer.getCurrentModelInUse();

            if (middle != null) {
                middle.setScale(layerScale);
            }
    	}
    	if (backLayer != null)
    	{
            AnimatedFrames back = backLayer.getCurrentModelInUse();

            if (back != null) {
                back.setScale(layerScale);
            }
    	}
    }

    private void setWeatherBackground(final boolean sun)
    {
        // The old background is captured before it is replaced, so its bitmap can be recycled
        // afterwards. This assumes the previous background is a BitmapDrawable.
        final Drawable prevBackground = dragLayer.getBackground();
        final int resId = (sun) ? R.drawable.iphone5_icecreamtruck_background : R.drawable.iphone5_icecreamtruck_rain_background;

        // set background
        DisplayMediaHelper.setBackgroundNoScale(getResources(), dragLayer, resId);

        if (prevBackground != null)
        {
            Bitmap prevBackBitmap = ((BitmapDrawable)prevBackground).getBitmap();

            DisplayMediaHelper.recycleBitmap(prevBackBitmap);
        }
    }

    private void setSignVisible(final boolean visible)
    {
        touchController.setTouchEnabled(carTouchOverlay, visible);
    }

    private void revealNextItem()
    {
        // This reveals the item at currentState and every pickup view listed for that state, then
        // advances the state. currentState must stay below itemViews.size() and
        // stateViewIndices.length.
        final DragDrop.DragItem item = itemViews.get(currentState);
        // The view is held through a reference that may already be cleared, so it is checked for
        // null before being shown.
        final View blob = (View) item.getView().get();

        if (blob != null)
    	{
            blob.setAlpha(1.0f);
            item.setEnabled(true);
    	}

        int[] timeView = stateViewIndices[currentState];

    	for (int i : timeView)
    	{
            final View time = pickupViews.get(i);
            time.setAlpha(1.0f);
    	}

    	currentState++;
    }

    private void startDriveOut()
    {
        backLayer.getCurrentModelInUse().setInitialized(true);

        showTruckBeside();

        ambientSound.showAll();

        ambientSoundPlayer.startRightChannel(0.7f);

        ambientSoundPlayer.startPlayback();
    }

    private void showTruckBeside()
    {
    	// The truck view is created lazily on first use. Because of this, hideTruck checks it for
    	// null.
    	if (dudeView == null)
    	{
    	    createTruck();
    	}

        final float backX = backLayer.getX();

        // The truck goes on the opposite side of the screen centre from the cloud, 200 scaled
        // units away from it, so the two do not overlap.
        if ((backX + backLayer.getWidth() / 2f) >= DisplayMediaHelper.screenLongSide / 2f)
        {
            dudeView.setX(backX - dudeView.getLayoutParams().width - DisplayMediaHelper.scaleWidthRound(200));
        }
        else
        {
    	    dudeView.setX(backX + backLayer.getWidth() + DisplayMediaHelper.scaleWidthRound(200));
        }

    	// insert view below the cloud layer
    	dragLayer.addView(dudeView, 0);

    	dudeView.stopAnimations();
        dudeView.stopCurrentModel();

        dudeView.getCurrentModelInUse().setInitialized(true);
        dudeView.getCurrentModelInUse().setStopped(true);
        dudeView.setAlpha(1.0f);
    }

    private void endDriveOut(final float musicVolume)
    {
        backLayer.getCurrentModelInUse().setInitialized(false);
        backLayer.stopAnimations();

        hideTruck();
        ambientSound.hideAll();

        ambientSoundPlayer.restartWithVolume(musicVolume);
        ambientSoundPlayer.startPlayback();
    }

    private void resetAfterRound()
    {
        // Stops the sound kept in lastFrame before the scene returns to the button phase.
        soundPlayer.removePlayer(lastFrame);

        buttonController.setActive(true);
        setWeatherBackground(buttonController.isDay());

        // The rain layers are hidden and stopped, while the cloud layers are shown again with
        // their animations stopped.
        bottomLayer.setAlpha(0f);
        cloudSmall.setAlpha(0f);

        bottomLayer.setRunning(false);
        cloudSmall.setRunning(false);

        rainLayerA.getCurrentModelInUse().setStopped(false);
        mainModelView.getCurrentModelInUse().setStopped(false);
        pendingView.getCurrentModelInUse().setStopped(false);
        rainLayerD.getCurrentModelInUse().setStopped(false);

        rainLayerA.setAlpha(0f);
        mainModelView.setAlpha(0f);
        pendingView.setAlpha(0f);
        rainLayerD.setAlpha(0);

        if (middleLayer != null)
        {
            middleLayer.setAlpha(1f);
            AnimatedFrames mid = middleLayer.getCurrentModelInUse();

            if (mid != null)
            {
                mid.setStopped(true);
            }
        }

        if (backLayer != null)
        {
            backLayer.setAlpha(1f);
            AnimatedFrames last = backLayer.getCurrentModelInUse();

            if (last != null)
            {
                last.setStopped(true);
            }
        }
    }

    private void hideTruck()
    {
    	if (dudeView != null)
    	{
    		dudeView.setAlpha(0.0f);
    		dudeView.getCurrentModelInUse().setInitialized(false);
    		dudeView.getCurrentModelInUse().setStopped(false);

    		dragLayer.removeView(dudeView);
	    }
    }

    private void startIceCreamSale()
    {
        ambientSoundPlayer.fadeInTo(500, 0.7f);
        buttonController.dudeSpawner.resumeAll();
        buttonController.setPhase(ScenePhase.ICE_CREAM);
        buttonController.setEnabled(true);

        resetScales();

        touchController.setTouchEnabled(truckView.driverView, true);

        setPaused(true);
    }

    private void addButtonBar()
    {
        roadImage = new ImageView(this.getContext());

        int top = DisplayMediaHelper.roundScaleHeight(573f);
        int roadHeight = DisplayMediaHelper.scaleHeightRound(186);
        int widthPixels = DisplayMediaHelper.screenLongSide;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPixels, roadHeight, Gravity.TOP | Gravity.START);

        roadImage.setLayoutParams(params);
        roadImage.setY(top);
        roadImage.setX(0);

        DisplayMediaHelper.setBackgroundNoScale(getResources(), roadImage, R.drawable.iphone5_icecreamtruck_buttonbar);

        dragLayer.addView(roadImage);
    }

    private void addButtons()
    {
        // starting y position of button controls plus width/height
        final int top = DisplayMediaHelper.roundScaleHeight(579f);
        final int length = DisplayMediaHelper.scaleHeightRound(179);

        // available horizontal area to fit button controls
        final int widthPixels = DisplayMediaHelper.screenLongSide;

        // fix margin at 2% of screen width
        final float margin = 0.02f * widthPixels;
        final float width = length;

        // spread five buttons evenly between the margins
        float freeSpace = (-length * 5 + widthPixels - 2f*margin);
        float divSpace = freeSpace / 4f;
        float spaceBetween = width + divSpace;
        float left = margin;

        addHornButton(length, left);

        left += spaceBetween;
        addRainButton(length, left, top);

        left += spaceBetween;
        addShopButton(length, left, top);

        left += spaceBetween;
        addMusicButton(length, left, top);

        left += spaceBetween;
        addForwardButton(length, left, top);

        dragLayer.addView(catsButton);
        dragLayer.addView(leftSprite);
        dragLayer.addView(iceCreamButton);
        dragLayer.addView(musicButton);
        dragLayer.addView(carButton);
    }

    private void addCloud()
    {
        final int appropriateHeight = DisplayMediaHelper.scaleHeightRound(120);
        final int appropriateWidth = DisplayMediaHelper.proportionalWidth(appropriateHeight, 120f, 146f);

        // The cloud starts just off the right edge of the screen, 200 scaled units past it.
        final float initialX = DisplayMediaHelper.screenLongSide + DisplayMediaHelper.roundScaleWidth(200f);
        final float initialY = DisplayMediaHelper.roundScaleHeight(60f);

        final AnimatedFrames frames = new AnimatedFrames();

        frames.setStopped(true);
        frames.setScaleAndAngle(4.6f, 180.0);
        frames.setFrameResIds(R.drawable.icecreamtruck_cloud_1, R.drawable.icecreamtruck_music_cloud_0, R.drawable.icecreamtruck_music_cloud_1);
        frames.setFrameDelays(1, 2);
        frames.setToFrame(0);
        frames.setInitialized(false);
        frames.setFrameDuration(12);

        backLayer = new GameImageViewInterpolated(this.getContext());
        backLayer.setModels(frames);

        frames.setStopped(false);
        frames.setReady(true);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(appropriateWidth, appropriateHeight, Gravity.TOP | Gravity.START);

        backLayer.setLayoutParams(params);
        backLayer.setX(initialX);
        backLayer.setY(initialY);
        backLayer.loadModelsAsync(null);

        dragLayer.addView(backLayer);

        backLayer.addListener2(new AnimationListener.AbstractAnimationListener()
        {

            private boolean isPastLeftEdge()
            {
                // The cloud counts as gone only when its animation is stopped and its right edge
                // has passed x = 0, that is x <= -width.
                return (frames.isStopped() && backLayer.getX() <= -backLayer.getWidth());
            }

            @Override
            public void onFrame(UpdateListener listener)
            {

            }

            @Override
            public void onStateChanged(UpdateListener listener)
            {
                // wrap the cloud around to the right side once it has left the screen
                if (isPastLeftEdge())
                {
                    // The cloud moves back past the right edge and its frames are rewound, so it
                    // scrolls across again.
                    backLayer.setX(DisplayMediaHelper.screenLongSide + backLayer.getWidth());
                    frames.rewind();
                }
            }
        });

        activeViews.register(backLayer);
    }

    private void addHiddenItems()
    {
        pickupViews = new ArrayList<View>();
        BitmapFactory.Options info = new BitmapFactory.Options();

        info.inJustDecodeBounds = true;

        // The drop radius is 18% of the short screen side; for example, a short side of 1080 gives
        // 194 px.
        final int dropRadius = (int) (0.18f * DisplayMediaHelper.screenShortSide);

        Resources res = getResources();
        final int length = imageResIds.length;

        for (int i=0; i<length; i++)
        {
            Drawable drawable = DisplayMediaHelper.getDrawable(res, drawableIds[i]);

            ImageView view = new ImageView(this.getContext());

            DisplayMediaHelper.setBackgroundDrawable(view, drawable);

            Point measure = pieceSizes[i];

            int w = DisplayMediaHelper.scaleWidthRound(measure.x);
            int h = DisplayMediaHelper.scaleHeightRound(measure.y);

            Point pos = itemPositions[i];

            int x = DisplayMediaHelper.roundScaleWidth(pos.x);
            int y = DisplayMediaHelper.roundScaleHeight(pos.y);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP  | Gravity.START);

            params.setMargins(x, y, 0, 0);
            view.setLayoutParams(params);
            dragLayer.addView(view);

            pickupViews.add(view);
            // Pickup views start invisible; revealNextItem shows them state by state.
            view.setAlpha(0.0f);

            int width = w;
            int height = h;

            Rect dropBounds = new Rect(x, y, x + width, y + height);

            // Target i belongs to slot i, the same index used for the drag items.
            DragDrop.DropTarget target =  new DragDrop.DropTarget(this, i, dropBounds, dropRadius);

            dragController.addTarget(target);
        }
    }

    private void addCover()
    {
        ImageView icecream = new ImageView(this.getContext());
        Drawable d = DisplayMediaHelper.getDrawable(getResources(), R.drawable.puzzle_piece_background_1);

        DisplayMediaHelper.setBackgroundDrawable(icecream, d);

        backgroundView2 = icecream;

        final int height = DisplayMediaHelper.scaleHeightRound(222);
        final int width = DisplayMediaHelper.proportionalWidth(height, 222, 210);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP  | Gravity.START);
        // The cover is anchored to the top-right corner of the screen.
        final int left = DisplayMediaHelper.screenLongSide - width;
        final int top = 0;

        params.setMargins(left, top, 0, 0);

        backgroundView2.setLayoutParams(params);

        dragLayer.addView(backgroundView2);
    }

    /**
     * Creates the draggable items.
     */
    private void createDraggableItems()
    {
        BitmapFactory.Options info = new BitmapFactory.Options();

        // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
        // allocates no pixels. The same options object is reused for every item.
        info.inJustDecodeBounds = true;

        itemViews = new ArrayList<DragDrop.DragItem>();

        dragLayer.setDragController(dragController);

        Resources r = getResources();
        Point[] x = imageSet.getSlotPositions();

        // The cover must already be laid out (addCover) before this runs, since its width and left
        // margin give the centre used for wide screens.
        int containerWidth = backgroundView2.getLayoutParams().width;
        int containerMargin = ((FrameLayout.LayoutParams) backgroundView2.getLayoutParams()).leftMargin;
        int centerX = (int) (containerMargin + containerWidth / 2.0f);

        int i = 0;
        for (int resId : itemResIds)
        {
            Drawable drawable = DisplayMediaHelper.getDrawable(r, resId);

            ImageView view = new AnimatedModelView(this.getContext());

            DisplayMediaHelper.setBackgroundDrawable(view, drawable);

            // read the bitmap's size without decoding it
            BitmapFactory.decodeResource(getResources(), resId, info);

            int actualHeight = DisplayMediaHelper.scaleHeightRound(info.outHeight);
            int actualWidth = DisplayMediaHelper.scaleWidthRound(info.outWidth);

            Point measure = pieceCenters[i];

            int w = (int) measure.x;
            int h = (int) measure.y;

            int width = DisplayMediaHelper.scaleWidthRound(w);
            int height = DisplayMediaHelper.scaleHeightRound(h);

            Point pos = x[i];

            int posX = DisplayMediaHelper.roundScaleWidth(pos.x);
            int posY = DisplayMediaHelper.roundScaleHeight(pos.y);

            // On wide screens each item is shrunk to 89% and centred horizontally on the cover,
            // shifted right by 2% of the cover width. The per-item x from the slot positions is
            // then ignored.
            if (DisplayMediaHelper.isWideScreen)
            {
                width *= 0.89f;
                height *= 0.89f;

                posX = (int) (centerX - width/2 + (containerWidth * 0.02f));
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP  | Gravity.START);

            params.setMargins(posX, posY, 0, 0);

            view.setLayoutParams(params);
            dragLayer.addView(view);
            view.setAlpha(0.0f);

            DragDrop.DragItem item = new DragDrop.DragItem(view, this, i);

            item.setEnabled(false);

            // This is the ratio of the bitmap's scaled natural size to the laid-out view size; it
            // uses the bounds read into info above.
            float scaleX = (float) actualWidth / (float) width;
            float scaleY = (float) actualHeight / (float) height;

            // The drag scale is never below 1, so an item is never shrunk while dragged. A 200 px
            // bitmap in a 100 px view gives 2.0, while a 200 px bitmap in a 250 px view gives 0.8,
            // which is raised to 1.0.
            if (!(scaleX > 1.0f))
            {
                scaleX = 1.0f;
            }
            if (!(scaleY > 1.0f))
            {
                scaleY = 1.0f;
            }

            item.setScale(scaleX, scaleY);
            dragController.addItem(item);
            itemViews.add(item);

            i++;
        }

        // Reveals the first item. Every item starts invisible and disabled.
        revealNextItem();
    }

    /**
     * Adds the back and front rows and the scrolling palm row.
     */
    private void addBackgroundViews()
    {
    	// add the back images
        backRow = new BlankImageView(this.getContext());
        backRow.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.screenLongSide, DisplayMediaHelper.scaleHeightRound(501), Gravity.TOP  | Gravity.START));
        backRow.setY(DisplayMediaHelper.roundScaleHeight(72));
    	
        dragLayer.addView(backRow);

        frontRow = new BlankImageView(this.getContext());
        frontRow.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.screenLongSide, DisplayMediaHelper.scaleHeightRound(501), Gravity.TOP  | Gravity.START));
        frontRow.setY(DisplayMediaHelper.roundScaleHeight(72));

        dragLayer.addView(frontRow);

    	// add the palm row (moving)
        final int NUM_PALMS = DisplayMediaHelper.roundScaleWidth(450f);
        final int NUM_TREES = DisplayMediaHelper.roundScaleWidth(400f);

        Point[] points = DisplayMediaHelper.calcPoints(getResources(), R.drawable.icecreamtruck_palm_0, R.drawable.icecreamtruck_palm_1, R.drawable.icecreamtruck_palm_2);
        Point treePoint = points[2];

        // This shrinks the third palm size to 93% in place, so the change reaches the row built
        // from points.
        treePoint.x *= 0.93f;
        treePoint.y *= 0.93f;

        ambientSound = new ScrollingPalmRow(NUM_PALMS, NUM_TREES, points);
        ambientSound.buildRow();
        activeViews.register(ambientSound);
    }
}
