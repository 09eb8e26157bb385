/*
 * Runs a children's scene in two stages on one drag layer. First the child drags puzzle pieces one
 * at a time onto hidden slots. After the last drop, runIntroSequence adds the truck, the magic
 * stars and the buttons, and animateSceneIn slides the scene up and calls startRound. Button
 * presses go through ButtonHandler, which keeps a set of active ScenePhase values and allows a
 * press only when every active phase is in that button's allowed set. The shop button spawns
 * walking customers through DudeSpawner, and openShop fades in an IceCreamShopView. There the
 * dropped ice cream chooses a good or a bad reaction, driven frame by frame in onProgress, and the
 * shop then fades out through fadeOutShop. Animated parts are registered with activeViews through
 * addVisitor, and the lifecycle methods send that registry CarAction commands along with the focus
 * tracker.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;
import com.zennetix.JakeDragLayer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Scene with an animated ice cream truck and its driver.
 */
public class IceCreamTruckScene2 extends BaseFragment implements FocusStateTracker.StateListener, DropTargetListener, DragItemCallback, AnimationCallback, AnimationListener
{
    /**
     * Container for the back palm row: full screen width, 501 scaled units tall, at y 72.
     * ScrollingPalmRow fills it with the back palm views and scrolls it with setScrollX in step
     * with frontRow.
     */
    private BlankImageView backRow;
    /**
     * Truck with its driver, built by createCar during the intro and null before then. setPaused,
     * startRound, startIceCreamSale and openShop all use it without a check, so they must run
     * after the intro has started.
     */
    private IceCreamTruckView truckView;

    /**
     * Used only as the log tag in onCreateView.
     */
    String truckName = "icecream truck";

    // the full sized palms that can be tapped
    private BlankImageView frontRow;

    /**
     * Water strip built by addWater. resetScales sets its speed back to SCALE_FACTOR.
     */
    private ScrollingStrip waterStrip;

    /**
     * Effect player started in onCreateView and shut down in onDestroyView. It plays the piece
     * sounds, the horns, the rain loop and the truck sounds.
     */
    private SoundPlayer soundPlayer;
    /**
     * Second effect player used by the customer views. The first IceCreamShopView constructor
     * creates and starts it, so it stays null until a shop has opened, which is why onDestroyView
     * checks it before shutting it down.
     */
    private SoundPlayer soundPlayer2;

    /**
     * Maps a raw resource id to the id that soundPool.load returned. loadSoundEffects fills it
     * with the pickup and click sounds only, so any other key returns the SparseIntArray default.
     */
    private SparseIntArray soundIds;

    /**
     * Pool for the short click and pickup sounds. It is paused in onPause, resumed in onResume and
     * released in onDestroyView.
     */
    private SoundPool soundPool;

    /**
     * Scaled speed of the water strip, used both when addWater initialises it and when resetScales
     * restores it.
     */
    private static final float SCALE_FACTOR = DisplayUtil.scaleWidth(1.8f);

    /**
     * Scaled speed of the hills, used by addHills and resetScales.
     */
    private static final float HILLS_SCALE = DisplayUtil.scaleWidth(4.6f);
    /**
     * Scaled palm speed. resetScales negates it into the palm row's speedFactor.
     */
    private static final float BASE_MARGIN = DisplayUtil.scaleWidth(8.6f);
    /**
     * Scaled speed of the larger rain cloud. It is the init value for bottomLayer and the start
     * value of scrollOffset.
     */
    private static final float CLOUD_LARGE_SWAY = DisplayUtil.scaleWidth(1.8f);
    /**
     * Scaled speed of the smaller rain cloud. It is the init value for cloudSmall and the start
     * value of startX.
     */
    private static final float CLOUD_SMALL_SWAY = DisplayUtil.scaleWidth(1.6f);

    /**
     * Two-track ambient player built at the end of onCreateView with both volumes at 0.7.
     * startDriveOut and endDriveOut move it between its tracks.
     */
    private BgMusicPlayer ambientSoundPlayer;
    /**
     * Road and button bar strip. The truck, the customers, the rain layers' drawing order and the
     * scene-in animation are all placed relative to it, so it is built first.
     */
    private ImageView roadImage;

    /**
     * Horn button. It is the only button also allowed while drive-out, music or weather is active
     * (see catsAllowed).
     */
    private ImageView catsButton;

    /**
     * Shop button. Each press asks DudeSpawner for another walking customer.
     */
    private ImageView iceCreamButton;

     /**
      * Rain and sun toggle button. toggleImage is called on it whenever the weather changes,
      * including when the music button or a shop forces the sun back.
      */
     private BoatScene.ToggleImageView leftSprite;

     /**
      * Music toggle button. It is flipped with toggleImage both on its own press and when rain or
      * a shop ends music mode.
      */
     private BoatScene.ToggleImageView musicButton;

     /**
      * Forward button, which runs startCarAnimation.
      */
     private ImageView carButton;

    /**
     * Invisible touch area, slightly larger than buttonBarView, that opens the menu. It is
     * disabled on the last puzzle drop and enabled again when the magic stars finish.
     */
    private ImageView carTouchOverlay;

    private ImageView overlayImage;

    /**
     * Child index in dragLayer for the next dropped puzzle image. It starts at 4 and grows by one
     * per drop, so later pieces draw above earlier ones.
     */
    private int insertIndex;

    /**
     * Built with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that constructs the fragment. Every delayed step of the scene goes
     * through it, and onPause drops all its messages when the fragment is being removed.
     */
    Handler mainHandler = new Handler();

    /**
     * Larger rain cloud strip. addSecondRainCloud builds it on the first switch to rain and it is
     * kept afterwards, so it is null until then.
     */
    private ScrollingStrip bottomLayer;

    /**
     * Smaller rain cloud strip, built and kept by addRainCloud under the same rule as bottomLayer.
     */
    private ScrollingStrip cloudSmall;
    /**
     * Receives the focus and lifecycle events. It is passed along with every command sent to
     * activeViews.
     */
    private FocusStateTracker focusTracker;

    /**
     * Holds the active scene phases and the weather flag, and dispatches every button press.
     */
    private ButtonHandler buttonController;

    /**
     * Decides which views get touches. Views are added enabled or disabled and switched later with
     * setViewEnabled.
     */
    private GlobalTouchController.TouchLock touchController;

    /**
     * Large piece images shown once a piece lands. Its length sets how many hidden slots
     * addHiddenItems builds.
     */
    private int[] imageResIds;

    private int[] slotIndices;

    /**
     * The scrolling palm row. startRound, setPaused, startDriveOut and endDriveOut drive it
     * through setAnimating, showAll and hideAll.
     */
    private ScrollingPalmRow ambientSound;

    /**
     * Dropped view at drop position 0 once setUpSprites has turned it into a moving sprite; null
     * before the intro.
     */
    private GameImageViewInterpolated firstItem;

    /**
     * Dropped view at drop position 3 once it is a moving sprite. resetScene hides it while it
     * rains and resetAfterRound shows it again.
     */
    private GameImageViewInterpolated middleLayer;

    /**
     * The cloud built in addCloud. showTruckBeside also uses it as the reference position for the
     * rainbow.
     */
    private GameImageViewInterpolated backLayer;
    /**
     * Scale that resetScales gives to firstItem's model.
     */
    private float offsetY;
    /**
     * Scale that resetScales gives to the models of middleLayer and backLayer.
     */
    private float layerScale;

    /**
     * The shop overlay. openShop builds a new one each time and fadeOutShop removes it.
     */
    private IceCreamShopView truckView2;
    /**
     * Cover image at the top right. Its layout rectangle also serves as the drag touch bounds
     * during the puzzle and as the centring box for pieces on wide screens.
     */
    private ImageView backgroundView2;
    /**
     * Index of the next draggable item to reveal. It starts at 0 and only revealNextItem advances
     * it.
     */
    private int currentState;
    /**
     * Number of puzzle pieces. When itemsPicked reaches it, the intro starts.
     */
    private int totalItems;
    /**
     * Full-screen plain view that exists only when DisplayUtil.isCoordsEnabled() is false. Every
     * use checks that same flag first.
     */
    private View backgroundView;

    /**
     * Values held in ButtonHandler's active set. The ButtonHandler constructor adds NONE and no
     * code here removes it, so the set is never empty and isAllowed always has NONE to match.
     */
    private static enum ScenePhase {
        NONE,
        WEATHER,
        DRIVE_OUT_CAR,
        ICE_CREAM,
        MUSIC,
        REMOVING_CATS
    }

	/**
	 * Root layer that holds every view of the scene. createContentView also returns it.
	 */
	JakeDragLayer dragLayer;

	/**
	 * One controller shared by the puzzle and by every shop. clear, setTouchBounds and
	 * setHoverEnabled change it for whichever stage uses it next.
	 */
	private DragController dragController;
    /**
     * Drag items in creation order, so index i matches itemResIds[i] and the reveal order followed
     * by revealNextItem.
     */
    private List<DragItem> itemViews;
    /**
     * Read from getTargetPositions, but createDraggableItems uses each point's x and y as the base
     * width and height of draggable piece i.
     */
    private Point[] pieceCenters;
    /**
     * Base-unit sizes of the hidden slot views.
     */
    private Point[] pieceSizes;
    /**
     * Base-unit positions of the hidden slot views, which also become the drop target rectangles.
     */
    private Point[] itemPositions;
    /**
     * Images of the pieces the child drags. Its length sets totalItems.
     */
    private int[] itemResIds;
    /**
     * Hidden slot views, indexed by target id. They start at alpha 0, are shown by revealNextItem,
     * hidden again on drop, and removed in animateSceneIn.
     */
    private ArrayList<View> pickupViews;
    /**
     * Count of pieces dropped so far.
     */
    private int itemsPicked;
    /**
     * When DisplayUtil.isCoordsEnabled() is false, onProgress redraws backgroundView while this is
     * true.
     */
    private boolean animating;

    /**
     * Views created on each drop, kept in drop order rather than target order. setUpSprites reads
     * spriteDone by this order.
     */
    private List<GameImageViewInterpolated> droppedViews;
    /**
     * For each drop position, whether the dropped view becomes a moving sprite in setUpSprites;
     * positions 0 and 3 do. There are eight entries, so at most eight drops can be handled there.
     */
    private boolean[] spriteDone;
    /**
     * Registry made by AnimatorFactory. Views added with addVisitor are the ones that the
     * lifecycle commands reach.
     */
    private ViewRegistry activeViews;

    /**
     * The four rain layers from setUpRainLayers are tiled two by two. rainLayerA starts at the top
     * left, mainModelView to its right, pendingView above A, and rainLayerD above mainModelView.
     */
    private GameImageViewInterpolated rainLayerD;

    private GameImageViewInterpolated pendingView;

    private GameImageViewInterpolated mainModelView;

    private GameImageViewInterpolated rainLayerA;

    /**
     * Hills strip built by addHills.
     */
    private ScrollingStrip hillsSprite;

    /**
     * Speed that resetScales gives to cloudSmall.
     */
    private float startX;

    /**
     * Speed that resetScales gives to bottomLayer.
     */
    private float scrollOffset;

    /**
     * Puzzle data for PUZZLE_7. Every piece array of the puzzle stage is read from it in
     * onCreateView.
     */
    private PuzzleTheme imageSet;

    /**
     * For each reveal step, the indexes into pickupViews that are shown together with that step's
     * item.
     */
    private int[][] linkedPieces;

    /**
     * Drawables of the hidden slot views, indexed like pickupViews.
     */
    private int[] baseImages;

    /**
     * Offset of -118 base units, scaled. It is added to the rain clouds' Y and to every vertical
     * target in animateSceneIn, so the whole scene rises by that amount when the puzzle ends.
     */
    private int cloudBaseY;
    /**
     * Stream id returned by playLooped for the rain sound. resetAfterRound hands it back to
     * removePlayer.
     */
    private int lastFrame;

    /**
     * Magic star burst shown during the intro. It is removed once its animation event reaches
     * onModelEvent.
     */
    private GameImageViewInterpolated animatingView;
    /**
     * Rainbow shown beside the cloud in music mode. createTruck builds it on first use.
     */
    private GameImageViewInterpolated musicRainbow;

    private GameImageViewInterpolated firstCloudView;

    /**
     * Back button image at the top left, tinted when tapped.
     */
    private ImageView buttonBarView;
		/**
		 * Sound for each target id. It plays on drop and again whenever the placed piece is
		 * touched.
		 */
		private int[] soundResIds;
    private float positionX;
    private float positionY;
    private float dragStartX;
    private View contentView;
    private float dragStartY;
    private GameImageViewInterpolated splashView;
    private int currentStep;
    private float touchX;
    private View rootLayout;
    private float touchY;
    private int creationIndex;
    private float screenScale;
/**
 * Value given to setScaleAndAngle for each new walking customer, read when the customer is
 * created.
 */
private float walkSpeed = 8.6f;
private GameImageViewInterpolated overlayView;
private int screenLongSide;

    /**
     * Starts the live scene after the intro animation: the clouds, hills, water, palms and truck
     * start, the ambient player plays, and buttons begin to work. Until the setEnabled(true) call
     * here, ButtonHandler.onClick returns at once. setCloudsEnabled needs firstItem, middleLayer
     * and backLayer, so drop positions 0 and 3 must have been filled.
     */
    private void startRound() {
        setCloudsEnabled(true);
        hillsSprite.setRunning(true);
        this.waterStrip.setRunning(true);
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
    private void moveViewToGroup(final ViewGroup from, final ViewGroup to, final View view, final int index, final BoatScene.Action postCode, float addX, float addY)
    {
        // The view leaves its old parent first, because a view that still has a parent cannot be
        // added to a group.
        from.removeView(view);
        // setX and setY change the view's translation, so the offset stays with the view in its
        // new group.
        view.setX(view.getX() + addX);
        view.setY(view.getY() + addY);

        // setUpSprites passes the same group as source and target with index 1. That only moves
        // the view to child 1, so it draws behind nearly everything else.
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

    /**
     * Container whose animation callbacks all do nothing, so the palm rows never move on their
     * own. ScrollingPalmRow scrolls them with setScrollX instead.
     */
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
        // Runs once in the intro, after every piece has landed, so droppedViews is non-null.
        // spriteDone has eight entries, so a ninth drop would index past it. Every dropped view
        // stops taking touches, and views that do not become sprites are removed and their bitmaps
        // recycled.
        final int SIZE = droppedViews.size();

        for (int i=0; i<SIZE; i++)
        {
            final GameImageViewInterpolated blob = droppedViews.get(i);

            touchController.removeView(blob);

            boolean isSprite = spriteDone[i];

            if (!isSprite)
            {
                dragLayer.removeView(blob);
                DisplayUtil.recycleViewBackground(blob);
            }
            else
            {
                // A sprite view gets a new model and an OffscreenRemover, which drops the view
                // from dragLayer and from the registry once it has moved fully past the left edge.
                AnimatedFrames frames = new AnimatedFrames();

                // Drop position 3 becomes middleLayer and is moved to child index 1, behind most
                // of the scene. Position 0 becomes firstItem and keeps its place. Each gets its
                // own scale and the angle 180.0.
                if (i == 3) {
                    frames.setScaleAndAngle(1.8f, 180.0);
                    middleLayer = blob;
                    moveViewToGroup(dragLayer, dragLayer, blob, 1, null, 0, 0);
                } else if (i == 0) {
                    frames.setScaleAndAngle(8.6f, 180.0);
                    firstItem = blob;
                }
                // In this file true is passed to setStopped where motion starts and false where it
                // ends. false here keeps the new sprite still until setCloudsEnabled or setPaused
                // passes true.
                frames.setStopped(false);

                blob.addListener2(new OffscreenRemover(blob, dragLayer, activeViews));
                blob.setModels(frames);

                activeViews.addVisitor(blob);

            }
            // This call sits inside the loop, so it runs once per dropped view.
            dragController.clear();
        }
    }

    /**
     * Runs in the intro after setUpSprites. onCreateView has already read the cover's layout
     * rectangle for the drag touch bounds, so removing the view here does not affect that.
     */
    private void removeCover()
    {
        dragLayer.removeView(backgroundView2);
        DisplayUtil.recycleViewBackground(backgroundView2);
    }

    /**
     * Restores every scroll speed and sprite scale to its starting value. It is called twice in
     * the intro and again when a shop closes. The rain strips are null until the first rain and
     * are skipped until then.
     */
    private void resetScales()
    {
        offsetY = 8.6f;
        layerScale = 1.8f;
        startX = CLOUD_SMALL_SWAY;
        scrollOffset = CLOUD_LARGE_SWAY;

        hillsSprite.speed = HILLS_SCALE;
        waterStrip.speed = SCALE_FACTOR;
        // The palm row subtracts speed times step from its scroll, so this negative factor makes
        // scrollX grow and the palms move left.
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
        // Captured before the swap, because once setBackgroundNoScale replaces the drawable the
        // old bitmap can no longer be reached to recycle it.
        final Drawable prevBackground = dragLayer.getBackground();
        // true selects the day image. Callers pass buttonController.isDay(), which returns
        // weatherOn.
        final int resId = (sun) ? R.drawable.iphone5_icecreamtruck_background : R.drawable.iphone5_icecreamtruck_rain_background;

        // set background
        DisplayUtil.setBackgroundNoScale(getResources(), dragLayer, resId);

        // The old background is cast to BitmapDrawable and its bitmap recycled, so any background
        // the layer holds at this point must be a BitmapDrawable.
        if (prevBackground != null)
        {
            Bitmap prevBackBitmap = ((BitmapDrawable)prevBackground).getBitmap();

            DisplayUtil.recycleBitmap(prevBackBitmap);
        }
    }

    /**
     * Switches only the touch area on or off; the back button image stays visible either way. It
     * is turned off on the last drop and back on when the magic stars finish.
     */
    private void setSignVisible(final boolean visible)
    {
        touchController.setViewEnabled(carTouchOverlay, visible);
    }

    private void revealNextItem()
    {
        // This reveals the item at currentState and every pickup view listed for that state, then
        // advances the state. currentState must stay below itemViews.size() and
        // linkedPieces.length.
        final DragItem item = itemViews.get(currentState);
        // getView returns a reference that may already be empty. In that case the item stays
        // disabled and only its linked slots are shown.
        final View blob = (View) item.getView().get();

        if (blob != null)
    	{
            blob.setAlpha(1.0f);
            item.setEnabled(true);
    	}

        // Example: if linkedPieces[2] is {2, 5}, revealing item 2 also shows pickupViews 2 and 5.
        int[] timeView = linkedPieces[currentState];

    	for (int i : timeView)
    	{
            final View time = pickupViews.get(i);
            time.setAlpha(1.0f);
    	}

    	// createDraggableItems calls this once and onDropped calls it after every drop except the
    	// last, so with n pieces it runs n times and currentState ends at n.
    	currentState++;
    }

    /**
     * Enters music mode: the cloud's model is initialised so it animates, the rainbow is placed
     * beside it, the front palms replace the back ones, and the ambient player changes track. The
     * music button calls this only while the palms are in state 2.
     */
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
    	// The rainbow is built once, on first use, and reused after that.
    	if (musicRainbow == null)
    	{
    	    createTruck();
    	}

        final float backX = backLayer.getX();

        // The rainbow goes on the side of the cloud with more room, with a 200-unit scaled gap. If
        // the cloud's centre is at or right of the screen's middle, the rainbow goes left of the
        // cloud; otherwise it goes right. Example: on a 1136-wide screen with the cloud at x 700
        // and 146 wide, the centre 773 is past 568, so x = 700 - rainbowWidth - gap.
        if ((backX + backLayer.getWidth() / 2f) >= DisplayUtil.screenLongSide / 2f)
        {
            musicRainbow.setX(backX - musicRainbow.getLayoutParams().width - DisplayUtil.scaleWidthRound(200));
        }
        else
        {
    	    musicRainbow.setX(backX + backLayer.getWidth() + DisplayUtil.scaleWidthRound(200));
        }

    	// insert view below the cloud layer
    	dragLayer.addView(musicRainbow, 0);

    	// startDriveOut runs only in palm state 2, and endDriveOut removes the rainbow before the
    	// state returns to 2, so the addView above never finds it still attached. Its model is
    	// then stopped, initialised and given the motion flag before the view is shown.
    	musicRainbow.stopAnimations();
        musicRainbow.stopCurrentModel();

        musicRainbow.getCurrentModelInUse().setInitialized(true);
        musicRainbow.getCurrentModelInUse().setStopped(true);
        musicRainbow.setAlpha(1.0f);
    }

    /**
     * Leaves music mode by reversing startDriveOut. musicVolume is 0.7 from the buttons and 0.3
     * when a shop opens, so the ambient sound stays low under the shop.
     */
    private void endDriveOut(final float musicVolume)
    {
        backLayer.getCurrentModelInUse().setInitialized(false);
        backLayer.stopAnimations();

        hideTruck();
        ambientSound.hideAll();

        ambientSoundPlayer.restartWithVolume(musicVolume);
        ambientSoundPlayer.startPlayback();
    }

    /**
     * Switches back to sun: it stops the rain loop by its stream id, sets the day background,
     * hides and halts the rain clouds and the four rain layers, and shows the two sky sprites
     * again. The rain objects are used without null checks, so resetScene must have run first.
     * Every caller first checks that weatherOn was false, and only the rain path sets it false.
     */
    private void resetAfterRound()
    {
        soundPlayer.removePlayer(lastFrame);

        buttonController.setWeatherOn(true);
        setWeatherBackground(buttonController.isDay());

        bottomLayer.setAlpha(0f);
        cloudSmall.setAlpha(0f);

        bottomLayer.setRunning(false);
        cloudSmall.setRunning(false);

        // The rain models get false, the value this file uses to end motion, before they are
        // hidden.
        rainLayerA.getCurrentModelInUse().setStopped(false);
        mainModelView.getCurrentModelInUse().setStopped(false);
        pendingView.getCurrentModelInUse().setStopped(false);
        rainLayerD.getCurrentModelInUse().setStopped(false);

        rainLayerA.setAlpha(0f);
        mainModelView.setAlpha(0f);
        pendingView.setAlpha(0f);
        rainLayerD.setAlpha(0);

        // middleLayer and backLayer come back visible and moving. middleLayer is checked for null
        // because it only exists after the intro.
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
    	// Hides and detaches the rainbow if it was ever built. Its model is set uninitialised and
    	// halted, so the next showTruckBeside starts it from scratch.
    	if (musicRainbow != null)
    	{
    		musicRainbow.setAlpha(0.0f);
    		musicRainbow.getCurrentModelInUse().setInitialized(false);
    		musicRainbow.getCurrentModelInUse().setStopped(false);

    		dragLayer.removeView(musicRainbow);
	    }
    }

    private void startIceCreamSale()
    {
        // Runs after a shop has faded out: the ambient sound returns to 0.7 over 500 ms, waiting
        // customers start moving again, the ICE_CREAM phase ends, and the buttons that openShop
        // disabled work again.
        ambientSoundPlayer.fadeInTo(500, 0.7f);
        buttonController.dudeSpawner.resumeDudes();
        buttonController.removeActivity(ScenePhase.ICE_CREAM);
        buttonController.setEnabled(true);

        resetScales();

        touchController.setViewEnabled(truckView.driverView, true);

        // setPaused passes its argument straight to setRunning and setStopped, so true restarts
        // the strips, sprites and truck.
        setPaused(true);
    }

    /**
     * Road and button bar across the full width at y 573. onCreateView builds it first because the
     * truck, the customers and the rain layers are placed relative to it.
     */
    private void addButtonBar()
    {
        roadImage = new ImageView(this.getContext());

        int top = DisplayUtil.roundScaleHeight(573f);
        int roadHeight = DisplayUtil.scaleHeightRound(186);
        int widthPixels = DisplayUtil.screenLongSide;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPixels, roadHeight, Gravity.TOP | Gravity.START);

        roadImage.setLayoutParams(params);
        roadImage.setY(top);
        roadImage.setX(0);

        DisplayUtil.setBackgroundNoScale(getResources(), roadImage, R.drawable.iphone5_icecreamtruck_buttonbar);

        dragLayer.addView(roadImage);
    }

    /**
     * Builds the five buttons, then adds them together at the end so they sit above everything
     * added before them.
     */
    private void addButtons()
    {
        // starting y position of button controls plus width/height
        final int top = DisplayUtil.roundScaleHeight(579f);
        final int length = DisplayUtil.scaleHeightRound(179);

        // available horizontal area to fit button controls
        final int widthPixels = DisplayUtil.screenLongSide;

        // fix margin at 2% of screen width
        final float margin = 0.02f * widthPixels;
        final float width = length;

        // spread five buttons evenly between the margins
        float freeSpace = (-length * 5 + widthPixels - 2f*margin);
        // The space left after five buttons and two margins is split into four equal gaps.
        // Example: width 1136 and button 179 give a margin of 22.72, free space 1136 - 895 - 45.44
        // = 195.56, a gap of 48.89 and a step of 227.89. The buttons then start at 22.72, 250.61,
        // 478.50, 706.39 and 934.28, and the last one ends 22.72 from the right edge.
        float divSpace = freeSpace / 4f;
        float spaceBetween = width + divSpace;
        float left = margin;

        // The horn button takes no top value; it sets its own Y from 570 base units instead of
        // 579.
        addHornButton(length, left);

        left += spaceBetween;
        addRainButton(length, left, top);

        left += spaceBetween;
        addShopButton(length, left, top);

        left += spaceBetween;
        addMusicButton(length, left, top);

        left += spaceBetween;
        addForwardButton(length, left, top);

        // Added left to right. All start at alpha 0, and animateSceneIn fades them in.
        dragLayer.addView(catsButton);
        dragLayer.addView(leftSprite);
        dragLayer.addView(iceCreamButton);
        dragLayer.addView(musicButton);
        dragLayer.addView(carButton);
    }

    /**
     * Builds the cloud that becomes backLayer. It starts 200 scaled units past the right edge at y
     * 60 and is registered so it receives animation updates.
     */
    private void addCloud()
    {
        final int appropriateHeight = DisplayUtil.scaleHeightRound(120);
        final int appropriateWidth = DisplayUtil.proportionalWidth(appropriateHeight, 120f, 146f);

        final float initialX = DisplayUtil.screenLongSide + DisplayUtil.roundScaleWidth(200f);
        final float initialY = DisplayUtil.roundScaleHeight(60f);

        final AnimatedFrames frames = new AnimatedFrames();

        // The model gets true before setModels and false after it, so the cloud stays still until
        // setCloudsEnabled or setPaused passes true.
        frames.setStopped(true);
        frames.setScaleAndAngle(4.6f, 180.0);
        frames.setFrameResIds(R.drawable.icecreamtruck_cloud_1, R.drawable.icecreamtruck_music_cloud_0, R.drawable.icecreamtruck_music_cloud_1);
        frames.setFrameOrder(1, 2);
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
                // isStopped() returning true is the moving state in this file's usage. Example: a
                // cloud 146 wide wraps once its x reaches -146 and jumps to the screen width plus
                // 146, then crosses the screen again.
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
                    backLayer.setX(DisplayUtil.screenLongSide + backLayer.getWidth());
                    frames.rewind();
                }
            }
        });

        activeViews.addVisitor(backLayer);
    }

    private void addHiddenItems()
    {
        // Builds one invisible slot per large image, placed by margins at its scaled position,
        // plus a DropTarget with the same index and rectangle. baseImages, pieceSizes and
        // itemPositions must each have at least imageResIds.length entries.
        pickupViews = new ArrayList<View>();
        BitmapFactory.Options info = new BitmapFactory.Options();

        info.inJustDecodeBounds = true;

        // 18% of the screen's short side. Example: a short side of 640 gives a drop radius of 115
        // pixels.
        final int dropRadius = (int) (0.18f * DisplayUtil.screenShortSide);

        Resources res = getResources();
        final int length = imageResIds.length;

        for (int i=0; i<length; i++)
        {
            Drawable drawable = DisplayUtil.getDrawable(res, baseImages[i]);

            ImageView view = new ImageView(this.getContext());

            DisplayUtil.setBackgroundDrawable(view, drawable);

            Point measure = pieceSizes[i];

            int w = DisplayUtil.scaleWidthRound(measure.x);
            int h = DisplayUtil.scaleHeightRound(measure.y);

            Point pos = itemPositions[i];

            int x = DisplayUtil.roundScaleWidth(pos.x);
            int y = DisplayUtil.roundScaleHeight(pos.y);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP  | Gravity.START);

            params.setMargins(x, y, 0, 0);
            view.setLayoutParams(params);
            dragLayer.addView(view);

            // A slot's index in pickupViews equals its target id, which onDropped relies on.
            pickupViews.add(view);
            view.setAlpha(0.0f);

            int width = w;
            int height = h;

            Rect dropBounds = new Rect(x, y, x + width, y + height);

            DropTarget target =  new DropTarget(this, i, dropBounds, dropRadius);

            dragController.addTarget(target);
        }
    }

    private void addCover()
    {
        // The cover sits in the top right corner with no top margin. createDraggableItems and the
        // touch-bounds setup in onCreateView read its layout params, so it must be built before
        // both.
        ImageView icecream = new ImageView(this.getContext());
        Drawable d = DisplayUtil.getDrawable(getResources(), R.drawable.puzzle_piece_background_1);

        DisplayUtil.setBackgroundDrawable(icecream, d);

        backgroundView2 = icecream;

        final int height = DisplayUtil.scaleHeightRound(222);
        final int width = DisplayUtil.proportionalWidth(height, 222, 210);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP  | Gravity.START);
        final int left = DisplayUtil.screenLongSide - width;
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

        info.inJustDecodeBounds = true;

        // Items are created hidden and disabled. Only the one that revealNextItem enables can be
        // dragged, so the child places pieces one at a time in itemResIds order.
        itemViews = new ArrayList<DragItem>();

        dragLayer.setDragController(dragController);

        Resources r = getResources();
        // Slot positions are indexed the same way as itemResIds, as are pieceCenters.
        Point[] x = imageSet.getSlotPositions();

        int containerWidth = backgroundView2.getLayoutParams().width;
        int containerMargin = ((FrameLayout.LayoutParams) backgroundView2.getLayoutParams()).leftMargin;
        // Horizontal centre of the cover, used for wide screens. Example: a left margin of 900 and
        // a width of 211 give 1005.
        int centerX = (int) (containerMargin + containerWidth / 2.0f);

        int i = 0;
        for (int resId : itemResIds)
        {
            Drawable drawable = DisplayUtil.getDrawable(r, resId);

            ImageView view = new AnimatedModelView(this.getContext());

            DisplayUtil.setBackgroundDrawable(view, drawable);

            // read the bitmap's size without decoding it
            BitmapFactory.decodeResource(getResources(), resId, info);

            int actualHeight = DisplayUtil.scaleHeightRound(info.outHeight);
            int actualWidth = DisplayUtil.scaleWidthRound(info.outWidth);

            Point measure = pieceCenters[i];

            int w = measure.x;
            int h = measure.y;

            int width = DisplayUtil.scaleWidthRound(w);
            int height = DisplayUtil.scaleHeightRound(h);

            Point pos = x[i];

            int posX = DisplayUtil.roundScaleWidth(pos.x);
            int posY = DisplayUtil.roundScaleHeight(pos.y);

            // On wide screens each piece shrinks to 89% and is centred on the cover, shifted right
            // by 2% of the cover's width. posY keeps its scaled value.
            if (DisplayUtil.isWideScreen)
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

            DragItem item = new DragItem(view, this, i);

            item.setEnabled(false);

            // The scale is the bitmap's scaled natural size over the size on screen, never below
            // 1; onPicked grows the view to it. Example: a bitmap 200 wide shown at 150 gives
            // 1.333, while one shown at 250 gives 0.8, which becomes 1. The negated test also
            // turns NaN into 1.
            float scaleX = (float) actualWidth / (float) width;
            float scaleY = (float) actualHeight / (float) height;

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

        // Reveals item 0 and its linked slots, leaving currentState at 1.
        revealNextItem();
    }

    /**
     * Adds the back and front rows and the scrolling palm row.
     */
    private void addBackgroundViews()
    {
    	// add the back images
        backRow = new BlankImageView(this.getContext());
        // Both rows are screen wide, 501 scaled units tall and at y 72. backRow is added first, so
        // frontRow draws over it.
        backRow.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(501), Gravity.TOP  | Gravity.START));
        backRow.setY(DisplayUtil.roundScaleHeight(72));
    	
        dragLayer.addView(backRow);

        frontRow = new BlankImageView(this.getContext());
        frontRow.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(501), Gravity.TOP  | Gravity.START));
        frontRow.setY(DisplayUtil.roundScaleHeight(72));

        dragLayer.addView(frontRow);

    	// add the palm row (moving)
        final int NUM_PALMS = DisplayUtil.roundScaleWidth(450f);
        // These become the palm row's base gap and random range: each gap is 450 scaled units plus
        // randomizer.randomBelow of 400 scaled units.
        final int NUM_TREES = DisplayUtil.roundScaleWidth(400f);

        // calcPoints returns one size per palm drawable. The row uses entry i as the size of palm
        // type i.
        Point[] points = DisplayUtil.calcPoints(getResources(), R.drawable.icecreamtruck_palm_0, R.drawable.icecreamtruck_palm_1, R.drawable.icecreamtruck_palm_2);
        Point treePoint = points[2];

        // The third palm type is drawn at 93% of its size, and the compound multiply truncates
        // back to int. Example: 300 becomes 279.
        treePoint.x *= 0.93f;
        treePoint.y *= 0.93f;

        ambientSound = new ScrollingPalmRow(NUM_PALMS, NUM_TREES, points);
        // buildRow adds the palms to backRow and frontRow, so both rows must exist before this
        // call.
        ambientSound.buildRow();
        activeViews.addVisitor(ambientSound);
    }

    private void addShopButton(int startX, float x, int topY) {

        // Square button whose side is the first argument, placed at x and topY. It starts at alpha
        // 0 and sends presses to buttonController, which ignores them until startRound enables it.
        iceCreamButton = new ImageView(getContext());
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP | Gravity.START);
        iceCreamButton.setLayoutParams(params1);
        iceCreamButton.setX(x);
        iceCreamButton.setY(topY);
        iceCreamButton.setAlpha(0);

        DisplayUtil.setBackgroundResource(getResources(), iceCreamButton, R.drawable.icecreamtruck_button_shop);

        iceCreamButton.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onClick(iceCreamButton);
            }
        });
        touchController.addView(iceCreamButton, true);
    }

    private void addRainCloud() {

        // Built only once; later switches to rain reuse it. Its Y is 19 scaled units plus
        // cloudBaseY, and it goes in at child index 1, behind almost every other view.
        if (cloudSmall == null) {
            int originalHeight = DisplayUtil.scaleHeightRound(19);
            int scrollingY =  originalHeight + cloudBaseY;

            int[] frameIds = new int[] {R.drawable.icecreamtruck_rain_cloud_0_0,
                    R.drawable.icecreamtruck_rain_cloud_0_1};
            cloudSmall = new ScrollingStrip(getContext());

            cloudSmall.setY(scrollingY);
            cloudSmall.init(getContext(), frameIds, CLOUD_SMALL_SWAY);
            activeViews.addVisitor(cloudSmall);
            cloudSmall.setRunning(false);
            cloudSmall.setAlpha(0f);
            dragLayer.addView(cloudSmall, 1);
        }
    }

    private void addSecondRainCloud() {

        // Same rule as addRainCloud, at 44 scaled units. resetScene adds this strip first, so
        // cloudSmall, inserted at index 1 right after, ends up drawn behind it.
        if (bottomLayer == null) {
            int originalHeight = DisplayUtil.scaleHeightRound(44);
            int scrollingY =  originalHeight + cloudBaseY;

            int[] frameIds = new int[] {R.drawable.icecreamtruck_rain_cloud_1_0,
                    R.drawable.icecreamtruck_rain_cloud_1_1};
            bottomLayer = new ScrollingStrip(getContext());

            bottomLayer.setY(scrollingY);
            bottomLayer.init(getContext(), frameIds, CLOUD_LARGE_SWAY);
            bottomLayer.setRunning(false);
            activeViews.addVisitor(bottomLayer);
            bottomLayer.setAlpha(0f);
            dragLayer.addView(bottomLayer, 1);
        }
    }

    private void addRainButton(int startX, float x, int startY) {
        // Same layout as the shop button. The toggle holds a rain image and a sun image, and
        // toggleImage switches between them.
        leftSprite = new BoatScene.ToggleImageView(getContext());
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP |Gravity.START);
        leftSprite.setLayoutParams(params2);
        leftSprite.setX(x);
        leftSprite.setY(startY);
        leftSprite.setAlpha(0);

        leftSprite.setBitmaps(R.drawable.icecreamtruck_button_rain, R.drawable.icecreamtruck_button_sun);

        leftSprite.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onClick(leftSprite);
            }
        });
        touchController.addView(leftSprite, true);
    }

    /**
     * Passes the flag to the models of the three sky sprites; with true they move. firstItem,
     * middleLayer and backLayer must all exist.
     */
    private void setCloudsEnabled(boolean enabled) {
        firstItem.getCurrentModelInUse().setStopped(enabled);
        middleLayer.getCurrentModelInUse().setStopped(enabled);
        backLayer.getCurrentModelInUse().setStopped(enabled);
    }

    private void addWater() {
        // Water strip at y 429 scaled, with three frames.
        int iceCreamTruckWater_y = DisplayUtil.roundScaleHeight(429);

        int[] originalFrameIds = new int[] {R.drawable.icecreamtruck_water_0,
                R.drawable.icecreamtruck_water_1, R.drawable.icecreamtruck_water_2};

        waterStrip = new ScrollingStrip(getContext());

        waterStrip.setY(iceCreamTruckWater_y);
        waterStrip.init(getContext(), originalFrameIds, SCALE_FACTOR);

        activeViews.addVisitor(waterStrip);
        dragLayer.addView(waterStrip);
    }

    private void addHills() {

        // Hills strip at y 119 scaled, with five frames.
        int height = DisplayUtil.scaleHeightRound(119);
        int[] hillResources = {R.drawable.icecreamtruck_hills_0, R.drawable.icecreamtruck_hills_1,
                R.drawable.icecreamtruck_hills_2, R.drawable.icecreamtruck_hills_3, R.drawable.icecreamtruck_hills_4};
        hillsSprite = new ScrollingStrip(getContext());

        hillsSprite.setY(height);
        hillsSprite.init(getContext(), hillResources, HILLS_SCALE);
        activeViews.addVisitor(hillsSprite);
        dragLayer.addView(hillsSprite);
    }

    /**
     * true starts, and false halts, the scroll strips, the palm row, the running sky sprites and
     * the truck. A sprite is touched only while its isRunning() holds, and the rain strips only
     * once they exist.
     */
    final void setPaused(boolean on) {
        hillsSprite.setRunning(on);
        waterStrip.setRunning(on);
        if (bottomLayer != null) {
            bottomLayer.setRunning(on);
        }
        if (cloudSmall != null) {
            cloudSmall.setRunning(on);
        }

        ambientSound.setAnimating(on);

        if (firstItem != null && firstItem.isRunning()) {
            AnimatedFrames models = firstItem.getCurrentModelInUse();

            if (models != null) {
                models.setStopped(on);
            }
        }

        if (middleLayer != null && middleLayer.isRunning()) {
            AnimatedFrames models = middleLayer.getCurrentModelInUse();

            if (models != null) {
                models.setStopped(on);
            }
        }

        if (backLayer != null && backLayer.isRunning()) {
            AnimatedFrames models = backLayer.getCurrentModelInUse();

            if (models != null) {
                models.setStopped(on);
            }
        }

        // Without coordinate helpers, the blank overlay is transparent while the scene runs. While
        // the scene is halted it is opaque and redrawn on every progress call.
        if (!DisplayUtil.isCoordsEnabled()) {
            animating = !on;

            backgroundView.setAlpha(on ? 0f : 1f);
        }
        truckView.setRunning(on);
    }

    private void addMusicButton(int startX, float x, int leftY) {
        // Same layout as the shop button, with a music image and a music-off image.
        musicButton = new BoatScene.ToggleImageView(getContext());
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP |Gravity.START);
        musicButton.setLayoutParams(params3);
        musicButton.setX(x);
        musicButton.setY(leftY);
        musicButton.setAlpha(0);

        musicButton.setBitmaps(R.drawable.icecreamtruck_button_music, R.drawable.icecreamtruck_button_music_off);

        musicButton.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onClick(musicButton);
            }
        });
        touchController.addView(musicButton, true);
    }

    private void setUpCarButton() {
        Resources res = getResources();

        // The roundScaleHeight(-11) value becomes the top margin and the value derived from it
        // becomes the left margin, so the button sits slightly past the corner.
        int leftX = DisplayUtil.roundScaleHeight(-11);
        int topY = DisplayUtil.proportionalWidth(leftX, -11, -13);

        buttonBarView = new ImageView(getContext());
        Drawable buttonBar = DisplayUtil.getDrawable(res, imageSet.getBackButtonImage());
        DisplayUtil.setBackgroundDrawable(buttonBarView, buttonBar);

        int h = DisplayUtil.scaleHeightRound(108);

        int w = DisplayUtil.proportionalWidth(h, 108,132);

        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(w, h, Gravity.TOP|Gravity.START);
        params5.setMargins(topY, leftX, 0, 0);
        buttonBarView.setLayoutParams(params5);

        // A colour filter of 0 leaves the image untinted. The tap below tints it with 0x99000000
        // before opening the menu.
        buttonBarView.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);

        // The invisible touch area is a bit larger than the button itself
        int margin1 = (int)(w * 1.2f);

        int margin2 = (int)(h * 1.2f);

        // No margins, so the area starts at the layer's corner and reaches 20% beyond the button's
        // width and height. Example: a 132 by 108 button gives a 158 by 129 area.
        FrameLayout.LayoutParams touchParams1 = new FrameLayout.LayoutParams(margin1, margin2, Gravity.TOP|Gravity.START);


        carTouchOverlay = new ImageView(getContext());
        carTouchOverlay.setAlpha(0);
        carTouchOverlay.setLayoutParams(touchParams1);
        carTouchOverlay.setOnTouchListener(new PressReleaseListener() {
            public void onTap(View component) {
                buttonBarView.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                openMenu();
            }
        });
        // Added enabled. setSignVisible switches it off and on during the intro.
        touchController.addView(carTouchOverlay, true);

        dragLayer.addView(buttonBarView);
        dragLayer.addView(carTouchOverlay);
    }

    private void addMagicStars() {
        // Star burst over the truck area, 748 by 372 scaled units, at (215, 174). The fragment
        // itself is its listener, so onModelEvent removes the stars when their animation event
        // arrives and turns the back button on again.
        int startX = DisplayUtil.scaleWidthRound(748);
        int startY = DisplayUtil.scaleHeightRound(372);

        animatingView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams animParams = new FrameLayout.LayoutParams(startX, startY, Gravity.TOP|Gravity.START);
        animatingView.setLayoutParams(animParams);
        animatingView.setX(DisplayUtil.roundScaleWidth(215));
        animatingView.setY(DisplayUtil.roundScaleHeight(174));

        AnimatedFrames magicModel = new AnimatedFrames();


        int[] originals = new int[] {R.drawable.firetruck_magic_stars_0, R.drawable.firetruck_magic_stars_1, R.drawable.firetruck_magic_stars_2, R.drawable.firetruck_magic_stars_3, R.drawable.firetruck_magic_stars_4};
        magicModel.setFrameResIds(originals);
        // Seven order entries for five frames.
        magicModel.setFrameOrder( 1,2,3,4,0, 1, 1);
        magicModel.setToFrame(0);
        magicModel.setFrameDuration(8);
        magicModel.setInitialized(true);
        magicModel.setReversed(true);
        animatingView.setModels(magicModel);
        animatingView.onFinished();
        animatingView.addListener2(this);

        dragLayer.addView(animatingView);
        soundPlayer.playSound(getContext(), R.raw.magic_wand);
        activeViews.addVisitor(animatingView);

    }

    private void runIntroSequence() {
        // Starts once the last piece lands. The truck is added hidden at frontRow's index, which
        // puts it just behind the front palm row. Everything else runs on a later message of
        // mainHandler, after onDropped has returned.
        resetScales();
        createCar();
        truckView.setAlpha(0f);
        int index = dragLayer.indexOfChild(frontRow);

        dragLayer.addView(truckView, index);

        mainHandler.post(new Runnable() {
            public void run() {
                // Each posted step checks getActivity(), so nothing touches views once the
                // fragment has been detached.
                if (getActivity() != null) {
                    truckView.setAlpha(1f);
                    // The stars start, the dropped pieces become sprites, the cover is removed and
                    // the buttons are added, and only then does resetScales set the sprites'
                    // scales, since firstItem and middleLayer are assigned in setUpSprites.
                    addMagicStars();
                    setUpSprites();
                    removeCover();
                    addButtons();

                    resetScales();

                    if (!DisplayUtil.isCoordsEnabled()) {
                        animating = true;
                    }

                    // At 500 ms the driver returns to the start pose. At 2800 ms the scene slides
                    // up and the buttons fade in.
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                truckView.resetDriver();
                            }
                        }
                    }, 500);

                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                animateSceneIn();
                            }
                        }
                    }, 2800);

                    // Raises the back button above everything added so far.
                    buttonBarView.bringToFront();
                    buttonBarView.invalidate();
                }
            }
        });
    }

    private void resetScene() {
        // Switches to rain: it starts the looping rain sound and keeps its stream id, sets the
        // rain background, builds the rain clouds and layers on first use and starts them, and
        // hides the two sky sprites. resetAfterRound undoes each of these steps.
        lastFrame = soundPlayer.playLooped(getContext(), R.raw.a008875497_rain_short);
        buttonController.setWeatherOn(false);

        setWeatherBackground(buttonController.isDay());

        addSecondRainCloud();
        addRainCloud();
        setUpRainLayers();

        // The two add calls above make sure both strips exist before they are used here without a
        // check.
        bottomLayer.setRunning(true);
        cloudSmall.setRunning(true);
        bottomLayer.setAlpha(1f);
        cloudSmall.setAlpha(1f);
        if (middleLayer != null) {
            middleLayer.setAlpha(0f);
            AnimatedFrames frames = middleLayer.getCurrentModelInUse();
            if (frames != null) {
                frames.setStopped(false);
            }
        }

        if (backLayer != null) {
            backLayer.setAlpha(0f);
            AnimatedFrames frames = backLayer.getCurrentModelInUse();

            if (frames != null) {
                frames.setStopped(false);
            }
        }
    }

    private void addBlankOverlay() {
        // Built only without coordinate helpers. It covers the whole screen and starts
        // transparent.
        if (!DisplayUtil.isCoordsEnabled()) {
            backgroundView = new View(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide);
            backgroundView.setLayoutParams(params);

            dragLayer.addView(backgroundView);

            backgroundView.setAlpha(0f);
        }
    }

    private void openMenu() {
        // The parent can be null once the fragment is detached; the tap then does nothing beyond
        // the tint and click.
        ParentActivity parent = getParentActivity();

        if (parent != null) {
            parent.showScreen(Screen.MENU, 0);
        }
    }

    private void playSelectedSound() {
        // Plays the next horn from buttonController's shuffled cycle.
        soundPlayer.playSound(getContext(), buttonController.nextSoundResId());
    }

    private void addForwardButton(int startX, float indentLeft, int currentY) {
        // Same layout as the shop button, with the forward image.
        carButton = new ImageView(getContext());
        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP|Gravity.START);
        carButton.setLayoutParams(params4);
        carButton.setX(indentLeft);
        carButton.setY(currentY);
        carButton.setAlpha(0);

        DisplayUtil.setBackgroundResource(getResources(), carButton, R.drawable.icecreamtruck_button_forward);

        carButton.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onClick(carButton);
            }
        });
        touchController.addView(carButton, true);
    }

    private void addHornButton(int startX, float x) {
        // Same layout as the other buttons, except that its Y is fixed at 570 scaled units.
        catsButton = new ImageView(getContext());
        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP|Gravity.START);
        catsButton.setLayoutParams(params6);
        catsButton.setX(x);
        catsButton.setY(DisplayUtil.roundScaleHeight(570));
       catsButton.setAlpha(0);

        DisplayUtil.setBackgroundResource(getResources(), catsButton, R.drawable.icecreamtruck_button_horn);

        catsButton.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onClick(catsButton);
            }
        });
        touchController.addView(catsButton, true);
    }

    private void createCar() {
        // Builds the truck and places it slightly left of the screen's middle, with its bottom on
        // the road. Example: on a 1136-wide screen with a 60-unit shift and a truck 900 wide, x =
        // 568 - 60 - 450 = 58. With the road at 573 and the truck 441 tall, y = 132. roadImage
        // must already exist.
        truckView = new IceCreamTruckView(getContext());


        // buildScene sets the truck's layout params, which the position below reads.
        truckView.buildScene(activeViews);

        // Center the truck slightly left of the middle, standing on the road
        float xCoord = (DisplayUtil.screenLongSide / 2f) - DisplayUtil.scaleWidthRound(60) - (truckView.getLayoutParams().width / 2f);

        float roadY = (roadImage.getY());
        float yCoord = roadY - truckView.getLayoutParams().height;
        truckView.setX(xCoord);

        truckView.setY(yCoord);
        truckView.pendingUpdates.set(1);

        // setUpDriver added the driver to touchController disabled; this switches it on.
        truckView.enableDriverTouch();

    }

    // Backs the truck up, drives it off to the right, then brings it in again from the left
    private void startCarAnimation() {
        AnimatorSet animSet = new AnimatorSet();

        final View target = truckView;

        // The truck was placed with setX and has no margins, so getX equals its translationX and
        // the TRANSLATION_X targets below use the same coordinates.
        float originalX = target.getX();
        float outScreen = originalX - DisplayUtil.scaleWidthRound(170);
        // Backs up 170 scaled units over 1000 ms. A skid sound plays 200 ms after it stops.
        ObjectAnimator waterUp = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, outScreen);
        waterUp.setDuration(1000);

        waterUp.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getActivity() != null) {
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                soundPlayer.playSound(getContext(), R.raw.a029675256_burnout_tire_skids_4_test3);
                            }
                        }
                    }, 200);
                }
            }
        });

        // Next, after a 300 ms delay, it speeds up and leaves past the right edge over 1200 ms,
        // with another skid 700 ms after it ends.
        ObjectAnimator animUp = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, DisplayUtil.screenLongSide);
        animUp.setDuration(1200);
        animUp.setStartDelay(300);
        animUp.setInterpolator(new AccelerateInterpolator());

        animUp.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                if (getActivity() == null) {
                    return;
                }
                super.onAnimationEnd(animation);

                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            soundPlayer.playSound(getContext(), R.raw.a029675256_burnout_tire_skids_4_test3);
                        }
                    }
                }, 700);
            }
        });

        // Last, after an 800 ms delay, it enters from one truck width left of the screen and
        // returns to its start over 1700 ms. Only then is DRIVE_OUT_CAR removed, which unblocks
        // the other buttons.
        ObjectAnimator animOut = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, -target.getWidth(), originalX);
        animOut.setStartDelay(800);
        animOut.setDuration(1700);
        animOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                if (getActivity() == null) {
                    return;
                }
                super.onAnimationEnd(animation);
                buttonController.removeActivity(ScenePhase.DRIVE_OUT_CAR);
            }
        });

        // before() starts the second animator when the first ends. Each animator's start delay
        // comes on top of that.
        animSet.play(waterUp).before(animUp);
        animSet.play(animUp).before(animOut);
        animSet.start();
    }


		private void setUpRainLayers() {
			int newWidth,newHeight;
			// The layers are built only on the first rain; later calls just reset their positions
			// and restart them.
			if(this.rainLayerA==null)
			{// create the four rain layers
				// Each layer is 1136 by 1000 scaled units, as wide as the design screen, so two
				// columns cover it.
				newWidth = DisplayUtil.scaleWidthRound(1136);
				newHeight = DisplayUtil.scaleHeightRound(1000);
				AnimatedFrames raindropAnim = new AnimatedFrames(0, true);
				raindropAnim.setFrameOrder(0);
				raindropAnim.setFrameResIds(R.drawable.rain);
				raindropAnim.setScaleAndAngle(20f, 240);
				// Layer A gets the original model and the other three get clones, so each layer
				// runs its own frames.
				this.rainLayerA = new GameImageViewInterpolated(getContext());
				rainLayerA.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
				this.rainLayerA.setModels(raindropAnim);
				this.rainLayerA.onFinished();
				this.mainModelView = new GameImageViewInterpolated(getContext());
				this.mainModelView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
				this.mainModelView.setModels(raindropAnim.clone());
				this.mainModelView.onFinished();
				this.pendingView = new GameImageViewInterpolated(getContext());
				this.pendingView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
				this.pendingView.setModels(raindropAnim.clone());
				this.pendingView.onFinished();
				this.rainLayerD = new GameImageViewInterpolated(getContext());
				this.rainLayerD.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
				this.rainLayerD.setModels(raindropAnim.clone());
				this.rainLayerD.onFinished();
				// One listener on rainLayerA checks all four layers on each of A's state changes.
				class RainAnimationListener  extends AnimationListener.AbstractAnimationListener
				{
					@Override
					public void onStateChanged(UpdateListener a) {
						// A layer that reaches the bottom moves to just above its partner in the
						// same column. A and pendingView share the left column; mainModelView and
						// rainLayerD share the right. Example: with a height of 1000 and
						// pendingView at y 200, A moves to y -800.
						if(rainLayerA.getY()>=DisplayUtil.screenShortSide)
						{
							wrapBelow(rainLayerA,pendingView);
						}
						if(pendingView.getY()>=DisplayUtil.screenShortSide)
						{
							wrapBelow(pendingView,rainLayerA);
						}
						if(mainModelView.getY()>=DisplayUtil.screenShortSide)
						{
							wrapBelow(mainModelView,rainLayerD);
						}
						if(rainLayerD.getY()>=DisplayUtil.screenShortSide)
						{
							wrapBelow(rainLayerD,mainModelView);
						}
					}
					// puts a layer that fell off the bottom right above its partner layer
					private void wrapBelow(GameImageViewInterpolated rainViewTop,GameImageViewInterpolated rainViewBelow)
					{
						AnimatedFrames currentModel = rainViewTop.getCurrentModelInUse();
						if(currentModel!=null)
						{
							// The motion flag is cleared, the layer moved and its current model
							// stopped, and then the flag is set again, so the layer carries on
							// from its new place.
							currentModel.setStopped(false);
							rainViewTop.setX(rainViewTop.offsetX);
							rainViewTop.setY(rainViewBelow.getY()-rainViewTop.getHeight());
							rainViewTop.stopCurrentModel();
							currentModel.setStopped(true);

						}
					}
					

					@Override
					public void onFrame(UpdateListener a) {
					}
				
				}
				this.rainLayerA.addListener2(new RainAnimationListener());
				activeViews.addVisitor(rainLayerA);
				activeViews.addVisitor(mainModelView);
				activeViews.addVisitor(pendingView);
				activeViews.addVisitor(rainLayerD);
				// Starting tiles: A at (0,0), mainModelView at (width,0), pendingView at
				// (0,-height) and rainLayerD at (width,-height).
				this.rainLayerA.offsetX = 0;
				this.rainLayerA.offsetY = 0;
				this.mainModelView.offsetX = this.mainModelView.getLayoutParams().width;
				this.mainModelView.offsetY = 0;
				this.pendingView.offsetX = 0;
				this.pendingView.offsetY = -this.pendingView.getLayoutParams().height;
				this.rainLayerD.offsetX = this.rainLayerD.getLayoutParams().width;
				this.rainLayerD.offsetY = -this.rainLayerD.getLayoutParams().height	;
				// Each layer is inserted at the road's index, which pushes the previous ones up.
				// All four therefore draw behind the road and buttons, rainLayerD first and
				// rainLayerA last.
				int zPosition = dragLayer.indexOfChild(roadImage);
				dragLayer.addView(rainLayerA,zPosition);
				dragLayer.addView(mainModelView,zPosition);
				dragLayer.addView(pendingView,zPosition);
				dragLayer.addView(rainLayerD,zPosition);
			}
			
			// Every call puts the tiles back and restarts them, so each rain starts from the same
			// layout.
			rainLayerA.setX(rainLayerA.offsetX);
			rainLayerA.setY(rainLayerA.offsetY);
			
			mainModelView.setX(mainModelView.offsetX);
			mainModelView.setY(mainModelView.offsetY);
			
			pendingView.setX(pendingView.offsetX);
			pendingView.setY(pendingView.offsetY);
		
			rainLayerD.setX(rainLayerD.offsetX);
			rainLayerD.setY(rainLayerD.offsetY);
			rainLayerA.stopCurrentModel();
			mainModelView.stopCurrentModel();
			pendingView.stopCurrentModel();
			rainLayerD.stopCurrentModel();
			rainLayerA.getCurrentModelInUse().setStopped(true);
			mainModelView.getCurrentModelInUse().setStopped(true);
			pendingView.getCurrentModelInUse().setStopped(true);
			rainLayerD.getCurrentModelInUse().setStopped(true);
			rainLayerA.setAlpha(1);
			mainModelView.setAlpha(1);
			pendingView.setAlpha(1);
			rainLayerD.setAlpha(1);
			} 
			
		private void createTruck() {
			// The rainbow, 233 scaled units tall, at y -10 scaled. It is registered now but added
			// to the layout only by showTruckBeside.
			int newHeight = DisplayUtil.scaleHeightRound(233);
			int newWidth = DisplayUtil.proportionalWidth(newHeight, 233f,466f );
			AnimatedFrames truckAnimation = new AnimatedFrames();
			truckAnimation.setStopped(true);
			truckAnimation.setScaleAndAngle(1.8f, 180);
			truckAnimation.setFrameResIds(R.drawable.icecreamtruck_music_rainbow_0,R.drawable.icecreamtruck_music_rainbow_1,R.drawable.icecreamtruck_music_rainbow_2);
			truckAnimation.setFrameOrder(0,1,2,1);
			truckAnimation.setToFrame(0);
			truckAnimation.setReady(false);
			truckAnimation.setFrameDuration(12);
			musicRainbow = new GameImageViewInterpolated(getContext());
			musicRainbow.setModels(truckAnimation);
			truckAnimation.setStopped(false);
			ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START);
			musicRainbow.setLayoutParams(lp);
			musicRainbow.onFinished();
			musicRainbow.setAlpha(0);
			musicRainbow.setY(DisplayUtil.scaleHeightRound(-10));
			activeViews.addVisitor(musicRainbow);
		}
		private void loadSoundEffects() {
			// Loads the three interface sounds. The set removes repeated ids so none is loaded
			// twice, and soundIds then maps each raw id to its pool id.
			int[] soundResIds = new int[] { R.raw.pickup_1, R.raw.buttonclick, R.raw.button_click };
			Set<Integer> soundResIdSet = new HashSet<Integer>();
			for (int i = 0; i < soundResIds.length; i++) {
				soundResIdSet.add(soundResIds[i]);
			}
			soundIds = new SparseIntArray();
			soundPool = DisplayUtil.createSoundPool(6);
			for (Integer resId : soundResIdSet) {
				this.soundIds.put(resId, soundPool.load(getContext(), resId, 1));
			}
		}

		private void animateSceneIn() {
			// Ends the puzzle and slides the scene in. The hidden slot views are removed first.
			// Then each main view animates translationY to its Y plus cloudBaseY, and the buttons
			// move to 451 scaled units and fade in, all over 700 ms. Example at scale 1: the water
			// goes from 429 to 311 and the horn button from 570 to 451.
			for (View view : pickupViews) {
				dragLayer.removeView(view);
				DisplayUtil.recycleViewBackground(view);
			}
			AnimatorSet set = new AnimatorSet();
			float roadY2 = roadImage.getY() + cloudBaseY;
			float cloudsendY2 = truckView.getY() + cloudBaseY;
			float treesendY2 = animatingView.getY() + cloudBaseY;
			float buttonsendY = DisplayUtil.roundScaleHeight(451);
			set.play(ObjectAnimator.ofFloat(truckView, "translationY", new float[] { cloudsendY2 }))
					.with(ObjectAnimator.ofFloat(waterStrip, "translationY", new float[] { waterStrip.getY() + cloudBaseY }))
					.with(ObjectAnimator.ofFloat(hillsSprite, "translationY", new float[] { hillsSprite.getY() + cloudBaseY }))
					.with(ObjectAnimator.ofFloat(backRow, "translationY", new float[] { backRow.getY() + cloudBaseY }))
					.with(ObjectAnimator.ofFloat(frontRow, "translationY", new float[] { frontRow.getY() + cloudBaseY }))
					.with(ObjectAnimator.ofFloat(animatingView, "translationY", new float[] { treesendY2 }))
					.with(ObjectAnimator.ofFloat(firstItem, "translationY", new float[] { firstItem.getY() + cloudBaseY }))
					.with(ObjectAnimator.ofFloat(catsButton, "translationY", new float[] { buttonsendY }))
					.with(ObjectAnimator.ofFloat(leftSprite, "translationY", new float[] { buttonsendY }))
					.with(ObjectAnimator.ofFloat(iceCreamButton, "translationY", new float[] { buttonsendY }))
					.with(ObjectAnimator.ofFloat(musicButton, "translationY", new float[] { buttonsendY }))
					.with(ObjectAnimator.ofFloat(carButton, "translationY", new float[] { buttonsendY }))
					.with(ObjectAnimator.ofFloat(roadImage, "translationY", new float[] { roadY2 }))
					.with(ObjectAnimator.ofFloat(catsButton, "alpha", new float[] { 0, 1 }))
					.with(ObjectAnimator.ofFloat(leftSprite, "alpha", new float[] { 0, 1 }))
					.with(ObjectAnimator.ofFloat(iceCreamButton, "alpha", new float[] { 0, 1 }))
					.with(ObjectAnimator.ofFloat(musicButton, "alpha", new float[] { 0, 1 }))
					.with(ObjectAnimator.ofFloat(carButton, "alpha", new float[] { 0, 1 }));
			set.setDuration(700);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The animation can finish after the fragment has let go of its host, so the
					// buttons are enabled and the round started only while getActivity() is non-null.
					if (getActivity() != null) {
						super.onAnimationEnd(animation);
						DisplayUtil.bakeScaleCentered(carButton);
						DisplayUtil.bakeScaleCentered(catsButton);
						DisplayUtil.bakeScaleCentered(leftSprite);
						DisplayUtil.bakeScaleCentered(musicButton);
						DisplayUtil.bakeScaleCentered(iceCreamButton);
						startRound();
					}
				}
			});

			// The road and buttons are raised above everything else, so the rising scene does not
			// cover them.
			roadImage.bringToFront();
			this.catsButton.bringToFront();
			this.leftSprite.bringToFront();
			this.iceCreamButton.bringToFront();
			this.musicButton.bringToFront();
			this.carButton.bringToFront();
			this.roadImage.invalidate();
			this.catsButton.invalidate();
			this.leftSprite.invalidate();
			this.iceCreamButton.invalidate();
			this.musicButton.invalidate();
			this.carButton.invalidate();
			set.start();
		}

		public void moveViewToGroupWithCallback(final ViewGroup parentFrom, final ViewGroup parentTo, final View view,
				final int position, final BoatScene.Action then, final float xFinal, final float yFinal) {
			moveViewToGroup(parentFrom, parentTo, view, position, then, xFinal, yFinal);

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d(truckName, "onCreateView: icereame");
			View res = inflater.inflate(R.layout.police_car_view, container, false);
			// The order below matters. The registry must exist before any view registers, the road
			// before the rain and the truck, the cover before the draggable items and the touch
			// bounds, and the hidden slots before the items.
			dragLayer = res.findViewById(R.id.layer6);
			this.dragLayer.setClipChildren(false);
			offsetY = 8.6f;
			scrollOffset = CLOUD_LARGE_SWAY;
			startX = CLOUD_SMALL_SWAY;
			cloudBaseY = DisplayUtil.roundScaleHeight(-118);
			this.animating = false;
			this.soundPlayer = new SoundPlayer();
			soundPlayer.start();
			buttonController = new ButtonHandler();
			// The general music player is stopped 520 ms after the view is built.
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					MusicPlayer.stopMusic();
				}
			}, 520);
			focusTracker = new FocusStateTracker(this);
			currentState = 0;
			// The first dropped image goes to child index 4.
			insertIndex = 4;
			this.imageSet = PieceType.PUZZLE_7.getPuzzleInfo();
			this.itemResIds = imageSet.getSmallImages();
			this.imageResIds = imageSet.getLargeImages();

			// Drop positions 0 and 3 become sprites; see spriteDone.
			this.spriteDone = new boolean[] { true, false, false, true, false, false, false, false };
			this.pieceSizes = imageSet.getPieceSizes();
			this.baseImages = imageSet.getBaseImages();
			this.itemPositions = imageSet.getScatterPositions();
			this.soundResIds = imageSet.getSoundEffects();
			this.totalItems = this.itemResIds.length;
			this.itemsPicked = 0;
			pieceCenters = imageSet.getTargetPositions();
			this.linkedPieces = imageSet.getLinkedPieces();
			loadSoundEffects();
			// weatherOn starts true here, so the day background is set.
			setWeatherBackground(buttonController.isDay());
			touchController = new GlobalTouchController.TouchLock();
			dragController = new DragController(getContext());
			this.dragLayer.setDragController(dragController);
			this.dragLayer.setNonDragController(touchController);
			
			activeViews = AnimatorFactory.create(this, this.getContext());
			
			addButtonBar();
			addCloud();
			addWater();
			addHills();
			addBackgroundViews();
			addBlankOverlay();
			addCover();
			addHiddenItems();
			createDraggableItems();
			setUpCarButton();
			
			// During the puzzle, drags are limited to the cover rectangle. Each shop lifts this
			// limit with setTouchBounds(null).
			FrameLayout.LayoutParams backLayout = (FrameLayout.LayoutParams) backgroundView2.getLayoutParams();
			dragController.setTouchBounds(new Rect(backLayout.leftMargin, backLayout.topMargin, backLayout.leftMargin
					+ backLayout.width, backLayout.topMargin + backLayout.height));
			// Beach and truck music tracks, each at 0.7.
			this.ambientSoundPlayer = new BgMusicPlayer(getContext(),R.raw.a023418327_tropical_island_beach_real,R.raw.icecreamtruck_real,.7f,.7f);
			return res;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// Every registered view is stopped and fully released first; bitmaps and sound
			// resources are freed after that.
			activeViews.handleCommand(CarAction.STOP_AND_FULL_RELEASE,this.focusTracker);

			if (dragLayer != null)
				DisplayUtil.recycleViewBackground(dragLayer);
			if (buttonBarView != null)
				DisplayUtil.recycleViewBackground(buttonBarView);
			// droppedViews and itemViews are set to null afterwards, so a second pass skips them.
			if (droppedViews != null) {
				for (View droppedView : droppedViews) {
					DisplayUtil.recycleViewBackground(droppedView);
				}
				droppedViews.clear();
				droppedViews = null;
			}
			if (itemViews != null) {
				for (DragItem view : itemViews) {
					View realView = (View) view.getView().get();
					if (realView != null) {
						DisplayUtil.recycleViewBackground(realView);
					}
				}
				itemViews.clear();
				itemViews = null;
			}
			if(ambientSoundPlayer!=null)
			{
				ambientSoundPlayer.release();
				ambientSoundPlayer = null;
			}
			if(soundPool!=null)
			{
				soundPool.release();
				soundPool = null;
			}
			if (roadImage != null) {
				DisplayUtil.recycleViewBackground(roadImage);
			}
			if (backgroundView2 != null) {
				DisplayUtil.recycleViewBackground(backgroundView2);
			}
			if (leftSprite != null) {
				DisplayUtil.recycleViewBackground(leftSprite);
			}
			if (carButton != null) {
				DisplayUtil.recycleViewBackground(carButton);
			}
			if (iceCreamButton != null) {
				DisplayUtil.recycleViewBackground(iceCreamButton);
			}
			if (musicButton != null) {
				DisplayUtil.recycleViewBackground(musicButton);
			}
			if (truckView != null) {
				truckView.releaseAll();
			}
			this.buttonController.resetState();
			this.soundPlayer.shutdown();
			// soundPlayer2 exists only if a shop was ever opened.
			if(this.soundPlayer2!=null)this.soundPlayer2.shutdown();
		}

		@Override
		public void onPause() {
			super.onPause();
			this.focusTracker.onFocusEvent(FocusStateTracker.FocusState.pause);
			// When isRemoving() holds, the layer is clipped to the screen. If clip bounds are not in use,
			// firstItem and middleLayer are dimmed to 0.1 instead. Animations then get a soft
			// release, and pending handler posts, including the delayed music stop, are dropped.
			// Otherwise the animations are only paused.
			if (isRemoving()) {
				this.dragLayer.setClipChildren(true);
				
				if(DisplayUtil.isSoundEnabled())
				{
					ViewCompat.setClipBounds(this.dragLayer,new Rect(0, 0, DisplayUtil.screenLongSide, DisplayUtil.screenShortSide));
				}
				else
				{
				if(this.firstItem!=null)
				this.firstItem.setAlpha(0.1f);
				if(this.middleLayer!=null)
					this.middleLayer.setAlpha(0.1f);
				}
				this.activeViews.handleCommand(CarAction.STOP_AND_SOFT_RELEASE, focusTracker);
			  this.mainHandler.removeCallbacksAndMessages(null);
			} else {
				this.activeViews.handleCommand(CarAction.PAUSE, focusTracker);
			}
			// Both branches pause the sound pool and the ambient player. onResume resumes only the
			// pool; ambient playback restarts through onPaused.
			this.soundPool.autoPause();
			this.ambientSoundPlayer.pause();
		}

		@Override
		public View createContentView() {
			return this.dragLayer;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Tells the focus tracker the fragment is running; the ambient player is not restarted
			// here.
			this.focusTracker.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
			this.soundPool.autoResume();

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}


    @Override
    public void onProgress(double percentDone) {
        // Redraws the blank overlay on each progress call while animating is true and coordinate
        // helpers are off.
        if (animating && !DisplayUtil.isCoordsEnabled()) {
            backgroundView.invalidate();
        }
    }

    @Override
    public void onFrame(UpdateListener view) {}

    @Override
    public void onStateChanged(UpdateListener view) {}

    @Override
    public void onAnimationEnd2(UpdateListener view) {}

    @Override
    public void onFinished() {}

    @Override
    public void onPicked(DragItem item) {
        // A piece was lifted: the pickup sound plays and the view grows over 200 ms to the scale
        // set in createDraggableItems, which is never below 1.
        View view = (View) item.getView().get();
        if (view != null) {
            DisplayUtil.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            view.animate().scaleX(item.getScaleX()).scaleY(item.getScaleY()).setDuration(200L).start();
        }
    }

    @Override
    public void onDropped(DragItem item, DropTarget target) {
        // Handles a piece landing on its slot. target.targetId indexes soundResIds, pickupViews
        // and imageResIds. The slot is hidden, and a new view with the large image, sized to the
        // target rectangle, takes its place at insertIndex. Example with eight pieces: drops 1 to
        // 7 each reveal the next item, and drop 8 starts the intro.
        item.setEnabled(false);
        itemsPicked++;
        int index = target.targetId;
        final int soundResId = soundResIds[index];
        pickupViews.get(index).setAlpha(0.0F);
        GameImageViewInterpolated view = new GameImageViewInterpolated(getContext());
        DisplayUtil.setBackgroundDrawable(view, DisplayUtil.getDrawable(getResources(), imageResIds[target.targetId]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), Gravity.START | Gravity.TOP);
        view.setX(target.bounds.left);
        view.setY(target.bounds.top);
        view.setLayoutParams(params);
        dragLayer.addView(view, insertIndex++);
        if (droppedViews == null) {
            droppedViews = new ArrayList<>();
        }
        droppedViews.add(view);
        // Touching a placed piece plays its sound again, as long as the fragment is attached.
        view.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View touchedView, float x, float y) {
                if (getActivity() != null) {
                    soundPlayer.playSound(getContext(), soundResId);
                }
            }
        });
        if (!DisplayUtil.isCoordsEnabled()) {
            view.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        // Added enabled; setUpSprites takes it out of touchController again during the intro.
        touchController.addView(view, true);
        soundPlayer.playSound(getContext(), soundResId);
        if (itemsPicked == totalItems) {
            setSignVisible(false);
            runIntroSequence();
        } else {
            revealNextItem();
        }
    }

    @Override
    public void onAnimationStarted(UpdateListener source) {}

    @Override
    public void onAnimationResumed(UpdateListener source) {}

    @Override
    public void onAnimationPaused(UpdateListener source) {}

    @Override
    public void onEntered(DragItem item, DropTarget target) {}

    @Override
    public void onFrameAttached(ViewRegistry registry) {}

    @Override
    public void onModelEvent(UpdateListener source, int frame, AnimatedModelView.AnimationEvent kind) {
        // Reacts only to the magic stars' ANIMATION event: the stars leave the registry, the back
        // button works again, and the view is removed on the next message.
        if (kind == AnimatedModelView.AnimationEvent.ANIMATION && source == animatingView) {
            activeViews.removeVisitor(source);
            setSignVisible(true);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        dragLayer.removeView(animatingView);
                    }
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        focusTracker.onFocusEvent(hasFocus ? FocusStateTracker.FocusState.onWindowFocusChangedFocused :
                FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onFrameDetached(ViewRegistry registry) {}

    @Override
    public void onReleased(DragItem item) {}

    @Override
    public void onExited(DragItem item, DropTarget target) {}

    @Override
    public void onPaused() {
        // Despite its name, this callback restarts things: it sends START to every registered view
        // and resumes ambient playback.
        activeViews.handleCommand(CarAction.START, focusTracker);
        ambientSoundPlayer.startPlayback();
    }

    /**
     * Scrolls both palm rows together and recycles palms. setAngle advances the scroll and picks a
     * palm that has left on the left; onProgress applies the interpolated scroll and moves that
     * palm past the right edge. frontViews and backViews are parallel: index i in both is the same
     * palm position, shown by the front row in state 1 and by the back row in state 2.
     */
    private class ScrollingPalmRow implements UpdateListener {
        private AtomicBoolean scrolling = new AtomicBoolean(false);
        /**
         * resetScales sets this to -BASE_MARGIN. It is 0 before then, so the row does not move
         * until the intro calls resetScales.
         */
        private float speedFactor;
        /**
         * Latest scroll target; scrollBase holds the previous one, and onProgress blends between
         * the two.
         */
        private float scrollX = 0.0F;
        private float scrollBase = 0.0F;
        /**
         * Size of each palm type, indexed by model slot.
         */
        private final Point[] slotSizes;
        /**
         * Base gap between palms; spacing is the range passed to randomBelow.
         */
        private final int startX;
        private final int spacing;
        // 1 = front palms shown, 2 = back palms shown
        AtomicInteger state = new AtomicInteger(2);
        private List<GameImageViewInterpolated> frontViews = new ArrayList<>();
        private List<GameImageViewInterpolated> backViews = new ArrayList<>();
        /**
         * Supplies palm types 0 to 2 and the random part of each gap.
         */
        private ScrollingTileLayout.RandomTileSequence randomizer = new ScrollingTileLayout.RandomTileSequence(3, 2);

        /**
         * Set when setAngle has chosen a palm to recycle, and cleared once onProgress has moved
         * it. No other palm is chosen while it is set.
         */
        private AtomicBoolean pendingSwap = new AtomicBoolean(false);
        /**
         * Type, list index and gap chosen for the palm being recycled.
         */
        private int chosenSlot;
        private int chosenIndex;
        private int chosenOffset;
        private PressReleaseListener touchHandler;

        ScrollingPalmRow(int startX, int spacing, Point[] slotSizes) {
            this.startX = startX;
            this.spacing = spacing;
            this.slotSizes = slotSizes;
            touchHandler = new PressReleaseListener() {
                @Override
                public void onTap(View view) {
                    // Taps count only in music mode. The sound depends on the palm's model slot:
                    // 0, 1, or any other value.
                    if (ambientSound.state.get() == 1) {
                        AnimatedFrames frame = ((GameImageViewInterpolated) view).getCurrentModelInUse();
                        if (frame != null) {
                            int soundId;
                            switch (frame.slotId) {
                                case 0:
                                    soundId = R.raw.a038416775_cartoon_voices_woo_hoo_hooray;
                                    break;
                                case 1:
                                    soundId = R.raw.a020644409_cartoon_game_voice_weeeee;
                                    break;
                                default:
                                    soundId = R.raw.a008728080_cartoon_vocal_yeaa;
                                    break;
                            }
                            soundPlayer.playSound(getContext(), soundId);
                        }
                    }
                }
            };
        }

        // index of the first back view that has scrolled fully past the left edge, or -1
        private int findFirstHidden() {
            // The row's content is scrolled by scrollX, so a palm is off screen on the left once
            // its right edge is below scrollX. Only back views are checked, because the front view
            // at the same index shares their position.
            float scrollXX = scrollX;
            int index = 0;
            for (View view: backViews) {
                if ((view.getX() + view.getWidth()) < scrollXX) {
                    return index;
                }
                index += 1;
            }
            return -1;
        }

        private Float rightmostEdge() {
            // Returns null when backViews is empty.
            Float rightMost = null;
            for (View view: backViews) {
                float viewX = view.getX() + view.getLayoutParams().width;
                if (rightMost == null || viewX > rightMost) {
                    rightMost = viewX;
                }
            }
            return rightMost;
        }

        private boolean isOffscreenRight (View view) {
            // Compares in scrolled coordinates, so the screen's right edge is scrollX plus the
            // screen width.
            return view.getX() > scrollX + DisplayUtil.screenLongSide;
        }

        @Override
        public synchronized void onProgress(double percentDone) {
            if (scrolling.get()) {
                // interpolate between the old and the new position
                int xPos = (int) (0.5 + ((scrollX*percentDone) + (scrollBase*(1.0-percentDone))));
                backRow.setScrollX(xPos);
                frontRow.setScrollX(xPos);
            }
            if (pendingSwap.get()) {
                float offscreenXPos;
                int spacing;
                Float rightMost = rightmostEdge();
                // If the rightmost palm plus the chosen gap would still end on screen, or there is
                // no palm, the recycled palm goes 50 scaled units past the right edge. Otherwise
                // it follows the rightmost palm at the chosen gap. Example with scrollX 2000 on a
                // 1136 screen: a rightmost edge of 3000 and a gap of 600 give 3600, while a
                // rightmost edge of 2400 gives 3136 + 50 = 3186.
                if (rightMost == null || ((rightMost + chosenOffset) < scrollX + DisplayUtil.screenLongSide)) {
                    offscreenXPos = scrollX + DisplayUtil.screenLongSide;
                    spacing = DisplayUtil.scaleWidthRound(50);
                } else {
                    offscreenXPos = rightMost;
                    spacing = chosenOffset;
                }
                float newXPos = offscreenXPos + spacing;
                boolean isVisible = state.get() == 1;
                // init front view
                GameImageViewInterpolated gview = frontViews.get(chosenIndex);
                // The front view takes the new type and a reset model. It is initialised and shown
                // only in music mode.
                gview.setCurrentModelInUse(chosenSlot);
                gview.resetCurrentModel();

                gview.getCurrentModelInUse().setInitialized(isVisible);

                FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) gview.getLayoutParams();
                Point viewSize = slotSizes[chosenSlot];
                viewParams.width = viewSize.x;
                viewParams.height = viewSize.y;
                gview.setLayoutParams(viewParams);
                gview.setAlpha(isVisible ? 1.0F : 0.0F);

                gview.setX(newXPos);

                // init back view
                gview = backViews.get(chosenIndex);
                gview.setCurrentModelInUse(chosenSlot);
                gview.resetCurrentModel();

                viewParams = (FrameLayout.LayoutParams) gview.getLayoutParams();
                viewParams.width = viewSize.x;
                viewParams.height = viewSize.y;
                gview.setLayoutParams(viewParams);
                // The back view gets the same type, size and x, with the opposite visibility.
                gview.setAlpha(isVisible ? 0.0F : 1.0F);

                gview.setX(newXPos);

                // Cleared last, so setAngle chooses the next palm only after this one is in place.
                pendingSwap.set(false);
            }

        }

        @Override
        public void onStart() {
        }

        @Override
        public synchronized void setAngle(float scrollByAngle) {
            // With speedFactor negative, scrollX grows by step times BASE_MARGIN. Example: a step
            // of 1 and a factor of -8.6 move scrollX from 100 to 108.6.
            if (scrolling.get()) {
                float scrollOffset = scrollByAngle * speedFactor;
                scrollBase = scrollX; // set the base value
                scrollX -= scrollOffset;
            }
            // recycle the first view that left the screen by moving it to the right of the row
            int indexOffscreen = findFirstHidden();
            // Only one palm is pending at a time; palms leaving later wait until onProgress has
            // placed this one.
            if (indexOffscreen > -1 && !pendingSwap.get()) {
                // pick a new random palm type and spacing for it
                chosenSlot = randomizer.next();
                chosenIndex = indexOffscreen;
                chosenOffset = nextSpacing();
                pendingSwap.set(true);
            }
        }

        @Override
        public void onStop() {

        }

        int nextSpacing() {
            // The gap is startX plus randomizer.randomBelow(spacing).
            return startX + randomizer.randomBelow(spacing);
        }

        @Override
        public void onReset() {

            // Back views are reset and the tap handler is dropped.
            for (GameImageViewInterpolated view : backViews) {
                view.onReset();
            }
            touchHandler = null;
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onFinish() {

        }

        void buildRow() {
            // Three models, one per palm type. The first constructor argument becomes slotId,
            // which the tap handler reads. Every palm view gets clones of all three and shows the
            // one chosen with setCurrentModelInUse.
            AnimatedFrames frames1 = new AnimatedFrames(0, true);
            frames1.setFrameResIds(
                    R.drawable.icecreamtruck_palm_0,
                    R.drawable.icecreamtruck_music_palm_0_0,
                    R.drawable.icecreamtruck_music_palm_0_1,
                    R.drawable.icecreamtruck_music_palm_0_2);
            frames1.setFrameOrder(2,3,2,1,2,1);
            frames1.setReady(true);
            frames1.setToFrame(0);
            frames1.setFrameDuration(12);

            AnimatedFrames frames2 = new AnimatedFrames(1, true);
            frames2.setFrameResIds(
                    R.drawable.icecreamtruck_palm_1,
                    R.drawable.icecreamtruck_music_palm_1_0,
                    R.drawable.icecreamtruck_music_palm_1_1,
                    R.drawable.icecreamtruck_music_palm_1_2);
            frames2.setFrameOrder(2,3,2,1,2,1);
            frames2.setReady(true);
            frames2.setToFrame(0);
            frames2.setFrameDuration(12);

            AnimatedFrames frames3 = new AnimatedFrames(2, true);
            frames3.setFrameResIds(
                    R.drawable.icecreamtruck_palm_2,
                    R.drawable.icecreamtruck_music_palm_2_0,
                    R.drawable.icecreamtruck_music_palm_2_1,
                    R.drawable.icecreamtruck_music_palm_2_2);
            frames3.setFrameOrder(2,3,2, 1);
            frames3.setReady(true);
            frames3.setToFrame(0);
            frames3.setFrameDuration(12);

            // start just off the right edge of the screen
            int xPos = DisplayUtil.screenLongSide;

            int randomTypeIndex = randomizer.next();
            GameImageViewInterpolated goptView1 = new GameImageViewInterpolated(getContext());
            Point size1 = slotSizes[randomTypeIndex];
            goptView1.setLayoutParams(new FrameLayout.LayoutParams(size1.x, size1.y, Gravity.START|Gravity.BOTTOM));
            goptView1.setX(xPos);
            goptView1.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptView1.setCurrentModelInUse(randomTypeIndex);
            goptView1.onFinished();
            goptView1.setOnTouchListener(touchHandler);

            // The next palm starts after this palm's width plus a random gap.
            xPos += (size1.x + nextSpacing());

            randomTypeIndex = randomizer.next();
            GameImageViewInterpolated goptView2 = new GameImageViewInterpolated(getContext());
            Point size2 = slotSizes[randomTypeIndex];
            goptView2.setLayoutParams(new FrameLayout.LayoutParams(size2.x, size2.y, Gravity.START|Gravity.BOTTOM));
            goptView2.setX(xPos);
            goptView2.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptView2.setCurrentModelInUse(randomTypeIndex);
            goptView2.onFinished();
            goptView2.setOnTouchListener(touchHandler);

            xPos += (size2.x + nextSpacing());

            randomTypeIndex = randomizer.next();
            GameImageViewInterpolated goptView3 = new GameImageViewInterpolated(getContext());
            Point size3 = slotSizes[randomTypeIndex];
            goptView3.setLayoutParams(new FrameLayout.LayoutParams(size3.x, size3.y, Gravity.START|Gravity.BOTTOM));
            goptView3.setX(xPos);
            goptView3.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptView3.setCurrentModelInUse(randomTypeIndex);
            goptView3.onFinished();
            goptView3.setOnTouchListener(touchHandler);

            // Front palms start hidden, and they are added to touchController disabled below,
            // until showAll switches them on.
            goptView1.setAlpha(0.0F);
            goptView2.setAlpha(0.0F);
            goptView3.setAlpha(0.0F);

            // Only the front views are registered with activeViews here.
            activeViews.addVisitor(goptView1);
            activeViews.addVisitor(goptView2);
            activeViews.addVisitor(goptView3);

            frontRow.addView(goptView1);
            frontRow.addView(goptView2);
            frontRow.addView(goptView3);
            frontViews.add(goptView1);
            frontViews.add(goptView2);
            frontViews.add(goptView3);
            // init back row
            GameImageViewInterpolated goptBack1 = new GameImageViewInterpolated(getContext());
            // Each back palm copies its front palm's type, size and x.
            Point bsize1 = slotSizes[goptView1.getCurrentModelIndexInUse()];
            goptBack1.setLayoutParams(new FrameLayout.LayoutParams(bsize1.x, bsize1.y, Gravity.START|Gravity.BOTTOM));
            goptBack1.setX(goptView1.getX());
            goptBack1.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptBack1.setCurrentModelInUse(goptView1.getCurrentModelIndexInUse());
            goptBack1.onFinished();

            GameImageViewInterpolated goptBack2 = new GameImageViewInterpolated(getContext());
            Point bsize2 = slotSizes[goptView2.getCurrentModelIndexInUse()];
            goptBack2.setLayoutParams(new FrameLayout.LayoutParams(bsize2.x, bsize2.y, Gravity.START|Gravity.BOTTOM));
            goptBack2.setX(goptView2.getX());
            goptBack2.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptBack2.setCurrentModelInUse(goptView2.getCurrentModelIndexInUse());
            goptBack2.onFinished();
            // Without coordinate helpers, the front palms get the USE_VIEWHELPER_COORDS tag, as
            // the dropped pieces and the driver do.
            if (!DisplayUtil.isCoordsEnabled()) {
                goptView1.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
                goptView2.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
                goptView3.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
            }
            GameImageViewInterpolated goptBack3 = new GameImageViewInterpolated(getContext());
            Point bsize3 = slotSizes[goptView3.getCurrentModelIndexInUse()];
            goptBack3.setLayoutParams(new FrameLayout.LayoutParams(bsize3.x, bsize3.y, Gravity.START|Gravity.BOTTOM));
            goptBack3.setX(goptView3.getX());
            goptBack3.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptBack3.setCurrentModelInUse(goptView3.getCurrentModelIndexInUse());
            goptBack3.onFinished();

            backRow.addView(goptBack1);
            backRow.addView(goptBack2);
            backRow.addView(goptBack3);

            backViews.add(goptBack1);
            backViews.add(goptBack2);
            backViews.add(goptBack3);

            touchController.addView(goptView1, false);
            touchController.addView(goptView2, false);
            touchController.addView(goptView3, false);
        }

        public void setAnimating(boolean changeTo) {
            scrolling.set(changeTo);
        }

        synchronized void showAll() {
            // Music mode: every front palm animates, shows and takes taps, and every back palm
            // hides at once.
            state.set(1);
            for (GameImageViewInterpolated animView: frontViews) {
                AnimatedFrames frameOrig = animView.getCurrentModelInUse();
                if (frameOrig != null) {
                    frameOrig.setInitialized(true);
                }
                animView.setAlpha(1.0F);
                touchController.setViewEnabled(animView, true);
            }
            for (View view: backViews) {
                view.setAlpha(0.0F);
            }
        }

        synchronized void hideAll() {
            // Leaves music mode. Only palms still waiting past the right edge switch to the back
            // look at once. Palms on screen keep showing their front view, still and without
            // touch, until they are recycled with the back view visible.
            state.set(2);
            int n = backViews.size();
            for(int i = 0; i < n; i++) {
                GameImageViewInterpolated backView = backViews.get(i);
                GameImageViewInterpolated frontView = frontViews.get(i);
                if (isOffscreenRight(backView)) {
                    backView.setAlpha(1.0F);
                    frontView.setAlpha(0.0F);
                }
                AnimatedFrames frame = frontView.getCurrentModelInUse();
                if (frame != null) {
                    frame.setInitialized(false);
                    frontView.resetCurrentModel();
                }
                touchController.setViewEnabled(frontView, false);
            }
        }
    }

    /**
     * The truck: a container holding the interior and the driver, the car body frames drawn over
     * it, and two hand overlays on top. buildScene must run before anything else, and setRunning
     * starts and stops the body and the driver.
     */
    private class IceCreamTruckView extends GameImageViewInterpolated {
        GameImageViewInterpolated carView;
        ImageView interiorView;
        private GameImageViewInterpolated driverView;
        private GameImageViewInterpolated handView;
        private ImageView coolHandView;
        private FrameLayout container;

        private float scale;

        /**
         * Frame duration used by the body; the waving hand uses one more.
         */
        private final int frameRate = 12;

        /**
         * Four body frames. On frames 0 and 2 the bounce listener lifts the container.
         */
        private final int[] carFrames = new int[]{
                R.drawable.icecreamtruck_car_default_0,
                R.drawable.icecreamtruck_car_default_1,
                R.drawable.icecreamtruck_car_default_2,
                R.drawable.icecreamtruck_car_default_3
        };

        public IceCreamTruckView(Context context) {
            super(context);
        }

        private synchronized void releaseInterior() {
            DisplayUtil.recycleViewBackground(interiorView);
        }

        private void setUpCar() {
            AnimatedFrames models = new AnimatedFrames();
            models.setFrameResIds(carFrames);
            models.setFrameOrder(0, 1, 2, 3);
            models.setToFrame(0);
            models.setFrameDuration(frameRate);
            models.setInitialized(true);
            models.setReady(true);

            // Bounce height of 2 scaled units.
            int offset = DisplayUtil.roundScaleHeight(2f);

            int gravity = Gravity.START | Gravity.TOP;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);

            carView = new GameImageViewInterpolated(getContext());
            carView.setLayoutParams(params);
            carView.setModels(models);

            carView.addListener2(new AnimationListener.AbstractAnimationListener() {
                int lastFrame = -1;

                @Override
                public void onStateChanged(UpdateListener listener) {
                    AnimatedFrames model = carView.getCurrentModelInUse();

                    if(model != null){
                        if(model.isInitialized()){
                            int currentFrame = model.getFromFrame();

                            // On each new frame: for frames 0 and 2 the container rises by the
                            // offset and both hands move to the driver's Y minus the offset; for
                            // frames 1 and 3 they return. lastFrame stops this repeating within
                            // one frame. Without a model the container is reset to 0.
                            if(currentFrame != lastFrame){
                                if(currentFrame == 0 || currentFrame == 2){
                                    float currentDriverY = driverView.getY() - offset;
                                    container.setY(-offset);
                                    coolHandView.setY(currentDriverY);
                                    handView.setY(currentDriverY);
                                } else {
                                    float currentDriverY = driverView.getY();
                                    container.setY(0);
                                    coolHandView.setY(currentDriverY);
                                    handView.setY(currentDriverY);
                                }

                                lastFrame = currentFrame;
                            }
                        }
                    } else {
                        container.setY(0);
                    }
                }

                @Override
                public void onFrame(UpdateListener listener) {

                }
            });

            // Added after the container, so the body draws over the interior and the driver.
            addView(carView);

            AnimatedFrames currentModels = carView.getCurrentModelInUse();
            // Starts uninitialised; setRunning(true) initialises it.
            currentModels.setInitialized(false);
        }

        private void setUpHand() {
            // Hand overlays the same size as the driver. This must run after setUpDriver, because
            // both overlays copy the driver's position.
            handView = new GameImageViewInterpolated(getContext());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtil.roundScaleWidth(244 / scale),
                    DisplayUtil.roundScaleHeight(188 / scale),
                    Gravity.START | Gravity.TOP);

            handView.setLayoutParams(params);

            AnimatedFrames models = new AnimatedFrames();
            models.setFrameResIds(
                    R.drawable.icecreamtruck_driver_start_hand_0,
                    R.drawable.icecreamtruck_driver_start_hand_1
            );
            models.setFrameOrder(1, 0, 1, 0, 0);
            models.setToFrame(0);
            models.setFrameDuration(frameRate + 1);
            models.setInitialized(true);
            models.setReady(false);

            handView.setModels(models);

            handView.addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onStateChanged(UpdateListener listener) {

                }

                @Override
                public void onModelEvent(UpdateListener listener, int actions, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(listener, actions, event);
                    // When the waving hand's model event arrives, the driver switches to the
                    // driving loop on the next message, if the fragment is still attached.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(IceCreamTruckScene2.this.getActivity() != null){
                                showDriverWaving();
                            }
                        }
                    });
                }

                @Override
                public void onFrame(UpdateListener listener) {

                }
            });

            addView(handView);

            handView.setAlpha(0);
            handView.setX(driverView.getX());
            handView.setY(driverView.getY());

            coolHandView = new ImageView(getContext());
            coolHandView.setLayoutParams(new FrameLayout.LayoutParams(
                    params.width, params.height, Gravity.START | Gravity.TOP));
            DisplayUtil.setBackgroundResource(getResources(), coolHandView,
                    R.drawable.icecreamtruck_driver_cooldriving_hand_0);

            coolHandView.setAlpha(0);
            coolHandView.setX(driverView.getX());
            coolHandView.setY(driverView.getY());
            addView(coolHandView);
        }

        private void setUpDriver() {
            // Driver with three model slots: 0 is the start pose, 1 the start pose with the hand,
            // and 2 the driving loop. The slot number is each model's first constructor argument,
            // and the listener below reads it as slotId.
            driverView = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtil.roundScaleWidth(244 / scale),
                    DisplayUtil.roundScaleHeight(188 / scale),
                    Gravity.START | Gravity.TOP);
            driverView.setLayoutParams(params);

            AnimatedFrames startModels = new AnimatedFrames(0, false);
            startModels.setFrameResIds(
                    R.drawable.icecreamtruck_driver_start_0,
                    R.drawable.icecreamtruck_driver_start_1
            );
            startModels.setFrameOrder(0, 1, 1);
            startModels.setToFrame(0);
            startModels.setFrameDuration(20);
            startModels.setInitialized(false);
            startModels.setReady(false);


            AnimatedFrames startHandModels = new AnimatedFrames(1, false);
            startHandModels.setFrameResIds(
                    R.drawable.icecreamtruck_driver_start_1
            );
            startHandModels.setFrameOrder(0);
            startHandModels.setToFrame(0);
            startHandModels.setFrameDuration(20);
            startHandModels.setInitialized(false);
            startHandModels.setReady(false);

            AnimatedFrames drivingModels = new AnimatedFrames(2, false);
            drivingModels.setFrameResIds(
                    R.drawable.icecreamtruck_driver_driving_0,
                    R.drawable.icecreamtruck_driver_driving_1,
                    R.drawable.icecreamtruck_driver_driving_2,
                    R.drawable.icecreamtruck_driver_cooldriving_3,
                    R.drawable.icecreamtruck_driver_cooldriving_4,
                    R.drawable.icecreamtruck_driver_cooldriving_5
            );
            // Order positions 15 to 22 use the cool-driving drawables 3 to 5.
            drivingModels.setFrameOrder(
                    0, 1, 0, 1, 0, 1, 2, 1, 0, 1, 0, 1, 0, 2, 0, 3, 4, 3, 4, 5, 4, 3, 4
            );
            drivingModels.setToFrame(0);
            drivingModels.setFrameDuration(20);
            drivingModels.setInitialized(true);
            drivingModels.setReady(true);

            driverView.setModels(startModels, startHandModels, drivingModels);

            driverView.addListener2(new AnimationListener.AbstractAnimationListener() {
                int lastCoolFrame = -1;
                int lastStartFrame = -1;

                @Override
                public void onStateChanged(UpdateListener listener) {
                    AnimatedFrames model = driverView.getCurrentModelInUse();

                    if(model != null && model.isInitialized()){
                        int currentFrame = model.getFromFrame();
                        int currentModelId = model.slotId;

                        // Driving frame 15 is where the cool-driving frames start in the frame
                        // order, so the separate cool hand overlay is shown there and hidden
                        // again when the loop returns to frame 0.
                        if(currentModelId == 2 && currentFrame != lastCoolFrame){
                            if(currentFrame == 15){
                                setCoolHandVisible(true);
                            } else if(currentFrame == 0){
                                setCoolHandVisible(false);
                            }

                            lastCoolFrame = currentFrame;
                        } else if(currentModelId == 0 && currentFrame != lastStartFrame){
                            // On start frame 1 the driver drops 20 scaled units, from 50 to 30
                            // above centre, the waving hand appears, and a hello sound follows 300
                            // ms later. Example: a truck 441 tall and a driver 183 tall give y 79
                            // at the start and 99 here.
                            if(currentFrame == 1){
                                float y = IceCreamTruckView.this.getLayoutParams().height / 2f - DisplayUtil.scaleHeightRound(30)
                                - IceCreamTruckView.this.driverView.getLayoutParams().height / 2f;

                                IceCreamTruckView.this.driverView.setY(y);
                                handView.setY(IceCreamTruckView.this.driverView.getY());

                                setHandVisible(true);

                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(IceCreamTruckScene2.this.getActivity() != null){
                                            soundPlayer.playSound(getContext(),
                                                    R.raw.fireman_hello);
                                        }
                                    }
                                }, 300);
                            }

                            lastStartFrame = currentFrame;
                        }
                    }
                }

                @Override
                public void onFrame(UpdateListener listener) {

                }
            });

            // The driver sits at the truck's right edge, centred 50 scaled units above the truck's
            // vertical middle.
            driverView.setX(IceCreamTruckView.this.getLayoutParams().width - driverView.getLayoutParams().width);
            float y = getLayoutParams().height / 2f - DisplayUtil.scaleHeightRound(50) - driverView.getLayoutParams().height / 2f;
            driverView.setY(y);

            // Inside the container, so the driver bounces with the body.
            container.addView(driverView);

            driverView.setOnTouchListener(new PressReleaseListener() {
                @Override
                public void onTap(View view) {
                    greetFireman();
                }
            });
            // Added disabled. createCar enables it, and openShop and startIceCreamSale enable it
            // again.
            touchController.addView(driverView, false);

            if (!DisplayUtil.isCoordsEnabled()) {
                driverView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
            }
        }

        private void setUpInterior() {
            // The interior fills the container and is added before the driver, so the driver draws
            // over it.
            interiorView = new ImageView(getContext());

            int gravity = Gravity.START | Gravity.TOP;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);

            DisplayUtil.setBackgroundResource(getResources(), interiorView,
                    R.drawable.icecreamtruck_car_interior_0);
            container.addView(interiorView);
            interiorView.setLayoutParams(params);
        }

        public void enableDriverTouch(){
            touchController.setViewEnabled(driverView, true);
        }

        public void showDriverWaving(){
            // Switches to the driving loop only while the truck view is running. Both hands hide,
            // the driver moves to the 30-unit position, and both hand overlays follow it.
            if(driverView != null && isRunning()){
                driverView.setCurrentModelInUse(2);
                driverView.resetCurrentModel();
                driverView.getCurrentModelInUse().setInitialized(true);

                //hide hands
                setCoolHandVisible(false);
                setHandVisible(false);

                // move the driver back in place
                float y = getLayoutParams().height / 2f - DisplayUtil.scaleHeightRound(30) - driverView.getLayoutParams().height / 2f;
                driverView.setY(y);
                handView.setY(driverView.getY());
                coolHandView.setY(driverView.getY());
            }
        }

        public void greetFireman() {
            // Tapping the driver hides the cool hand, restarts the start-hand model, shows the
            // waving hand and plays the hello sound.
            if(driverView != null) {
                //reset greet animation
                coolHandView.setAlpha(0);
                driverView.setCurrentModelInUse(1);
                driverView.resetCurrentModel();
                setHandVisible(true);
                soundPlayer.playSound(getContext(),
                        R.raw.fireman_hello);
            }
        }

        public void buildScene(ViewRegistry registry) {
            // Base sizes are divided by this scale, so 927 by 454 becomes about 900 by 441 before
            // screen scaling.
            scale = 1.03f;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtil.roundScaleWidth(927 / scale),
                    DisplayUtil.roundScaleHeight(454 / scale),
                    Gravity.START | Gravity.TOP);
            setLayoutParams(params);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    params.width, params.height, Gravity.START | Gravity.TOP);

            container = new FrameLayout(getContext());
            container.setLayoutParams(layoutParams);

            addView(container);

            // The interior and the driver go into the container, the body is added over it, and
            // the hands come last because setUpHand reads the driver's position.
            setUpInterior();
            setUpDriver();
            setUpCar();
            setUpHand();

            stopModels2();

            registry.addVisitor(carView);
            registry.addVisitor(driverView);
            registry.addVisitor(handView);
        }

        public void stopModels2(){
            carView.onFinished();
            driverView.onFinished();
            handView.onFinished();
        }

        public void resetDriver(){
            // Puts the driver back in the start pose at the 50-unit position with both hands
            // hidden. It runs 500 ms into the intro.
            if(driverView != null){
                float y = getLayoutParams().height / 2f - DisplayUtil.scaleHeightRound(50) - driverView.getLayoutParams().height / 2f;
                driverView.setY(y);

                driverView.setCurrentModelInUse(0);
                driverView.resetCurrentModel();
                driverView.getCurrentModelInUse().setInitialized(true);

                setCoolHandVisible(false);
                setHandVisible(false);
            }
        }

        public void releaseAll() {
            // Recycles the interior and cool-hand bitmaps.
            releaseInterior();
            DisplayUtil.recycleViewBackground(coolHandView);
        }

        public void setCoolHandVisible(boolean visible){
            if(coolHandView != null){
                coolHandView.setAlpha(visible ? 1 : 0);
            }
        }

        public void setHandVisible(boolean visible){
            if(handView != null){
                // Each call restarts the hand model, which animates only while the hand is
                // visible.
                handView.resetCurrentModel();
                handView.getCurrentModelInUse().setInitialized(visible);

                handView.setAlpha(visible ? 1 : 0);
            }
        }

        @Override
        public void onReset() {
            super.onReset();
        }

        public void setRunning(boolean isRunning){
            // The flag is passed to the body and driver models; the hand is left alone. driverView
            // is used without a check, since buildScene creates it together with carView.
            if(carView != null){
                AnimatedFrames carModel = carView.getCurrentModelInUse();
                if(carModel != null){
                    carModel.setInitialized(isRunning);
                }

                AnimatedFrames driverModel = driverView.getCurrentModelInUse();
                if(driverModel != null){
                    driverModel.setInitialized(isRunning);
                }
            }
        }
    }

    /**
     * Customer used for variant 2 and any unknown variant. attachTruck calls onHide, which builds
     * the idle view. onShow plays the good reaction (state 6) and onSetup the bad one (state 7) by
     * copying the good or bad frames into model slot 0. onProgress watches the current frame and
     * fires sounds and hand and splash changes once per frame.
     */
    private class IceCreamShopDudeView extends AbstractGameView {

        /**
         * Template copied into slot 0 by onShow; badModel is the one for onSetup.
         */
        private AnimatedFrames goodModel;

        private AnimatedFrames badModel;

        public IceCreamShopDudeView(Context context) {
            super(context);
        }

        public void createSplashView() {
            // Splash the size of the customer, added to this view. onProgress sets its frames
            // directly instead of running them, and it hides itself when its model event arrives.
            splashView = new GameImageViewInterpolated(getContext());
            splashView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height, Gravity.TOP | Gravity.START));
            AnimatedFrames animations = new AnimatedFrames();
            // Five order entries for four frames: the last frame is held twice.
            animations.setFrameOrder(0, 1, 2, 3, 3);
            animations.setFrameDuration(9);
            animations.setToFrame(0);
            animations.setFrameResIds(
                    R.drawable.icecreamtruck_shop_dude_2_good_splash_0,
                    R.drawable.icecreamtruck_shop_dude_2_good_splash_1,
                    R.drawable.icecreamtruck_shop_dude_2_good_splash_2,
                    R.drawable.icecreamtruck_shop_dude_2_good_splash_3
            );
            splashView.setModels(animations);

            splashView.onFinished();


            splashView.addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener model) {
                }

                @Override
                public void onStateChanged(UpdateListener model) {
                }

                @Override
                public void onModelEvent(UpdateListener model, int model_index, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(model, model_index, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getActivity() != null) {
                                splashView.setAlpha(0f);
                            }
                        }
                    });
                }
            });
            splashView.setAlpha(0f);
            addView(splashView);
            activeViews.addVisitor(splashView);
        }

        /**
         * Last idle frame checked for sounds.
         */
        int lastSoundState = -1;

        @Override
        public void onProgress(double clock) {
            super.onProgress(clock);
            AnimatedFrames currentModel = getCurrentModelInUse();
            if (currentModel == null) {
                return;
            }
            final int fromFrame = currentModel.getFromFrame();
            int pendingUpdate = pendingUpdates.get();
            // Idle: the slurp sound at frame 5 and the sad sound at frame 9.
            if (pendingUpdate == 0) {
                if (lastSoundState != fromFrame) {
                    if (fromFrame == 5) {
                        soundPlayer2.playSound(getContext(), R.raw.a024859654_slurping);
                    } else if (fromFrame == 9) {
                        soundPlayer2.playSound(getContext(), R.raw.puzzle18_monster_sad);
                    }
                }
                lastSoundState = fromFrame;
            }
            // Good reaction. Frame 9 slows the frames to 20, hides the hands and starts a song
            // after 200 ms; frame 15 shows the hands and frame 16 plays the happy sound. The
            // splash follows frames 0 to 2 one to one, hides at 4, shows its frames 1 to 3 on
            // frames 5 to 7, and hides at 8.
            if (pendingUpdate == 6) {
                if (lastState != fromFrame) {
                    if (fromFrame == 9) {
                        currentModel.setFrameDuration(20);
                        modelView.setAlpha(0f);
                        soundPlayer2.playDelayed(getContext(), R.raw.cartoon_singer1, 200, null);
                    } else if (fromFrame == 15) {
                        modelView.setAlpha(1f);
                    } else if (fromFrame == 16) {
                        soundPlayer2.playSound(getContext(), R.raw.monster_happy);
                    }
                    if (fromFrame == 0 | fromFrame == 1 | fromFrame == 2) {
                        splashView.setAlpha(1f);
                        AnimatedFrames currentModel2 = splashView.getCurrentModelInUse();
                        if (currentModel2 != null) {
                            currentModel2.setFromFrame(fromFrame);
                            BitmapDrawable bitmapDrawable = currentModel2.getFrames()[fromFrame];
                            DisplayUtil.setBackgroundDrawable(splashView, bitmapDrawable);
                        }
                    } else if (fromFrame == 4) {
                        splashView.setAlpha(0f);
                    } else if (fromFrame == 5 | fromFrame == 6 | fromFrame == 7) {
                        splashView.setAlpha(1f);
                        AnimatedFrames currentModel2 = splashView.getCurrentModelInUse();
                        if (currentModel2 != null) {
                            BitmapDrawable bitmapDrawable;
                            if (fromFrame == 7) {
                                currentModel2.setFromFrame(3);
                                bitmapDrawable = currentModel2.getFrames()[3];
                            } else {
                                currentModel2.setFromFrame(fromFrame - 4);
                                bitmapDrawable = currentModel2.getFrames()[fromFrame - 4];
                            }
                            DisplayUtil.setBackgroundDrawable(splashView, bitmapDrawable);
                        }
                    } else if (fromFrame == 8) {
                        splashView.setAlpha(0f);
                    }
                }
            } else if (pendingUpdate == 7) {
                // Bad reaction. Frame 0 widens the view to 830 scaled units. Frame 8 sets the
                // duration to 9, hides the hands and plays the crash sounds. Frame 10 sets 13, and
                // frame 12 plays an oops sound after 400 ms.
                if (lastState != fromFrame) {
                    if (fromFrame == 0) {
                        getLayoutParams().width = DisplayUtil.scaleWidthRound(830);
                        setLayoutParams(getLayoutParams());
                    }
                    if (fromFrame == 8) {
                        currentModel.setFrameDuration(9);
                        modelView.setAlpha(0f);
                        soundPlayer2.playSound(getContext(), R.raw.rooster_swoosh);
                        soundPlayer2.playSound(getContext(), R.raw.car_ground_impact);
                        soundPlayer2.playDelayed(getContext(), R.raw.snow_bighit_funny, 550, null);
                    } else if (fromFrame == 12) {
                        soundPlayer2.playDelayed(getContext(), R.raw.jeppe_oops1, 400, null);
                    } else if (fromFrame == 10) {
                        currentModel.setFrameDuration(13);
                    }
                }
            } else {
                // Only the good and bad reactions track the last shown frame
                return;
            }
            lastState = fromFrame;
        }

        /**
         * Switches slot 0 to the bad frames. The model is marked uninitialized while its frames
         * are swapped and loaded, and marked initialized only once modelState, pendingUpdates
         * and the current model all agree on 7.
         */
        @Override
        public void onSetup() {
            AnimatedFrames model = getModels()[0];
            model.setInitialized(false);
            model.replaceFramesWithOrder(badModel.getFrameResIds(), badModel.getFrameOrder());
            model.loadIfNeeded(getResources());
            resetCurrentModel();
            model.setReady(false);
            model.setFrameDuration(13);
            // modelState and pendingUpdates must both be 7. The listener below only acts while
            // pendingUpdates is still 7.
            model.modelState.set(7);
            pendingUpdates.set(7);
            setCurrentModelInUse(0);
            model.setInitialized(true);
            // The eating sound plays at once and the spin sound after 1400 ms.
            soundPlayer2.playSound(getContext(), R.raw.eat_big1);
            soundPlayer2.playDelayed(getContext(), R.raw.a039183428_cartoon_spin, 1400, null);
            // When the bad frames end while the state is still 7, the shop fades out one second
            // later. fadeOutShop does its work only once, even if this runs again.
            addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener model) {
                }

                @Override
                public void onStateChanged(UpdateListener model) {
                }

                @Override
                public void onModelEvent(UpdateListener model, int model_index, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(model, model_index, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getActivity() != null && IceCreamShopDudeView.this.pendingUpdates.get() == 7) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (IceCreamTruckScene2.this.getActivity() != null) {
                                            truckView2.fadeOutShop();
                                        }
                                    }
                                }, 1000L);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onShow() {
            // Good outcome. The splash is built first because onProgress drives it. The eating
            // sounds play at 0, 300, 1000 and 2000 ms, and the listener follows the onSetup
            // pattern with state 6.
            createSplashView();
            AnimatedFrames model = getModels()[0];
            model.setInitialized(false);
            model.replaceFramesWithOrder(goodModel.getFrameResIds(), goodModel.getFrameOrder());
            model.loadIfNeeded(getResources());
            resetCurrentModel();
            model.setFrameDuration(12);
            model.modelState.set(6);
            pendingUpdates.set(6);
            setCurrentModelInUse(0);
            model.setReady(false);
            model.setInitialized(true);
            soundPlayer2.playSound(getContext(), R.raw.eat_big1);
            soundPlayer2.playDelayed(getContext(), R.raw.eat1, 300, null);
            soundPlayer2.playDelayed(getContext(), R.raw.eat2, 1000, null);
            soundPlayer2.playDelayed(getContext(), R.raw.eat3, 2000, null);
            addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener model) {
                }

                @Override
                public void onStateChanged(UpdateListener model) {
                }

                @Override
                public void onModelEvent(UpdateListener model, int model_index, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(model, model_index, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getActivity() != null && IceCreamShopDudeView.this.pendingUpdates.get() == 6) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (IceCreamTruckScene2.this.getActivity() != null) {
                                            truckView2.fadeOutShop();
                                        }
                                    }
                                }, 1000L);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public float measureHeight(View view) {
            return view.getY() - DisplayUtil.scaleHeightRound(220);
        }

        /**
         * Last frame handled in states 6 and 7, shared by both.
         */
        private int lastState = -1;

        @Override
        public void onHide() {

            // Despite its name, this builds the view: attachTruck calls it once, before the
            // customer joins the shop. Slot 0 idles and slot 1 is the feed pose. The good and bad
            // models are only templates that are copied into slot 0 later.
            AnimatedFrames idleModel = new AnimatedFrames(0, true);
            idleModel.setFrameResIds(
                    R.drawable.icecreamtruck_shop_dude_2_default_0,
                    R.drawable.icecreamtruck_shop_dude_2_default_1,
                    R.drawable.icecreamtruck_shop_dude_2_default_0,
                    R.drawable.icecreamtruck_shop_dude_2_default_1,
                    R.drawable.icecreamtruck_shop_dude_2_default_0,
                    R.drawable.icecreamtruck_shop_dude_2_default_2,
                    R.drawable.icecreamtruck_shop_dude_2_default_3,
                    R.drawable.icecreamtruck_shop_dude_2_default_2,
                    R.drawable.icecreamtruck_shop_dude_2_default_3,
                    R.drawable.icecreamtruck_shop_dude_2_feed_1,
                    R.drawable.icecreamtruck_shop_dude_2_feed_1,
                    R.drawable.icecreamtruck_shop_dude_2_feed_1
            );
            // Twelve order entries, one for each of the twelve idle frames, played in order.
            idleModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);

            idleModel.setFrameDuration(17);
            idleModel.setToFrame(0);
            idleModel.setInitialized(false);
            idleModel.setReady(true);

            AnimatedFrames feedModel = new AnimatedFrames(1, false);
            feedModel.setFrameResIds(
                    R.drawable.icecreamtruck_shop_dude_2_feed_1,
                    R.drawable.icecreamtruck_shop_dude_2_feed_0
            );

            feedModel.setFrameOrder(0, 1, 1);

            feedModel.setFrameDuration(17);
            feedModel.setToFrame(0);

            // GOOD MODEL

            goodModel = new AnimatedFrames(6, true);
            // Eighteen order entries for seventeen frames, so the last frame is held an extra step. The
            // same holds for the bad model. onProgress relies on these frame indexes, such as 9,
            // 15 and 16.
            goodModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 16);
            goodModel.setFrameDuration(17);
            goodModel.setToFrame(0);
            goodModel.setFrameResIds(
                    R.drawable.icecreamtruck_shop_dude_2_good_0,
                    R.drawable.icecreamtruck_shop_dude_2_good_1,
                    R.drawable.icecreamtruck_shop_dude_2_good_2,
                    R.drawable.icecreamtruck_shop_dude_2_good_3,
                    R.drawable.icecreamtruck_shop_dude_2_good_4,
                    R.drawable.icecreamtruck_shop_dude_2_good_5,
                    R.drawable.icecreamtruck_shop_dude_2_good_6,
                    R.drawable.icecreamtruck_shop_dude_2_good_7,
                    R.drawable.icecreamtruck_shop_dude_2_good_8,
                    R.drawable.icecreamtruck_shop_dude_2_good_10,
                    R.drawable.icecreamtruck_shop_dude_2_good_11,
                    R.drawable.icecreamtruck_shop_dude_2_good_12,
                    R.drawable.icecreamtruck_shop_dude_2_good_11,
                    R.drawable.icecreamtruck_shop_dude_2_good_12,
                    R.drawable.icecreamtruck_shop_dude_2_good_13,
                    R.drawable.icecreamtruck_shop_dude_2_good_14,
                    R.drawable.icecreamtruck_shop_dude_2_good_15
            );

            // BAD MODEL

            badModel = new AnimatedFrames(7, true);
            badModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 16);
            badModel.setFrameDuration(17);
            badModel.setToFrame(0);
            badModel.setFrameResIds(
                    R.drawable.icecreamtruck_shop_dude_2_bad_0,
                    R.drawable.icecreamtruck_shop_dude_2_bad_0,
                    R.drawable.icecreamtruck_shop_dude_2_bad_2,
                    R.drawable.icecreamtruck_shop_dude_2_bad_2,
                    R.drawable.icecreamtruck_shop_dude_2_bad_3,
                    R.drawable.icecreamtruck_shop_dude_2_bad_2,
                    R.drawable.icecreamtruck_shop_dude_2_bad_3,
                    R.drawable.icecreamtruck_shop_dude_2_bad_2,
                    R.drawable.icecreamtruck_shop_dude_2_bad_4,
                    R.drawable.icecreamtruck_shop_dude_2_bad_5,
                    R.drawable.icecreamtruck_shop_dude_2_bad_6,
                    R.drawable.icecreamtruck_shop_dude_2_bad_7,
                    R.drawable.icecreamtruck_shop_dude_2_bad_8,
                    R.drawable.icecreamtruck_shop_dude_2_bad_7,
                    R.drawable.icecreamtruck_shop_dude_2_bad_8,
                    R.drawable.icecreamtruck_shop_dude_2_bad_7,
                    R.drawable.icecreamtruck_shop_dude_2_bad_8
            );

            // END OF MODELS

            pendingUpdates.set(0);

            // Centred horizontally, with its bottom 10 pixels below the table's top edge so the
            // table covers its base.
            FrameLayout.LayoutParams tableParams = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(761), DisplayUtil.scaleHeightRound(454), Gravity.TOP | Gravity.START);
            setLayoutParams(tableParams);
            setX((DisplayUtil.screenLongSide / 2f) - (tableParams.width / 2f));
            setY(truckView2.tableImage.getY() - tableParams.height + 10f);



            // Hands overlay along the customer's bottom edge.
            modelView = new GameImageViewInterpolated(getContext());

            AnimatedFrames handModel = new AnimatedFrames(0, true);
            handModel.setFrameResIds(
                    R.drawable.icecreamtruck_shop_dude_2_hands_0
            );
            handModel.setFrameOrder(0, 0);

            handModel.setFrameDuration(17);
            idleModel.setToFrame(0);
            handModel.setInitialized(false);

            FrameLayout.LayoutParams tableParams1 = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(761), DisplayUtil.scaleHeightRound(126), Gravity.TOP | Gravity.START);
            modelView.setLayoutParams(tableParams1);
            modelView.setX(DisplayUtil.scaleWidthRound(6));
            modelView.setY(tableParams.height - (tableParams1.height / 2f) - DisplayUtil.scaleHeightRound(6));
            modelView.setAlpha(1f);
            modelView.setModels(handModel);
            modelView.onFinished();


            setModels(idleModel, feedModel);
            onFinished();

            // modelIndex sizes the drop targets in buildIceCreams. active true puts the customer
            // below the table in attachTruck.
            modelIndex = 130;
            addView(modelView);
            modelIndex = 130;
            active = true;
        }

        @Override
        public void setAngle(float clock) {
            super.setAngle(clock);
        }

        @Override
        public void onReset() {
            // The hands overlay is reset together with the customer.
            super.onReset();
            GameImageViewInterpolated handView = modelView;
            if (handView != null) {
                handView.onReset();
            }
        }
    }

    // Update states: 0 = idle, 5 = eating, 6 = good food reaction, 7 = bad food reaction
    private class TruckDudeView extends AbstractGameView {

        /**
         * Customer for variant 1. onSetup and onShow both begin with the eating frames in state 5.
         * The same listener then copies in the bad (7) or good (6) frames when eating ends, and
         * fades the shop out one second after the reaction ends. goodFood selects the splash
         * images.
         */
        private boolean goodFood;
        /**
         * Last frame handled in the idle, eating and reaction states, so each cue fires once per
         * frame.
         */
        private int lastIdleFrame = -1;
        private int lastEatFrame = -1;
        private int lastReactFrame = -1;

        private AnimatedFrames eatModel;
        private AnimatedFrames goodModel;
        private AnimatedFrames badModel;

        public TruckDudeView(Context context) {
            super(context);
        }

        private void beginEating() {
            // Builds the splash, then copies the eating frames into slot 0 and sets state 5 on
            // both the model and this view.
            createFoodView();
            AnimatedFrames current = getModels()[0];
            current.setInitialized(false);
            current.replaceFramesWithOrder(eatModel.getFrameResIds(), eatModel.getFrameOrder());
            current.loadIfNeeded(getResources());
            resetCurrentModel();
            current.setReady(false);
            current.setFrameDuration(eatModel.getFrameDuration());
            current.modelState.set(5);
            pendingUpdates.set(5);
            setCurrentModelInUse(0);
            current.setInitialized(true);
            soundPlayer2.playSound(getContext(), R.raw.eat_big1);
        }

        private void createFoodView() {
            int[] outImages = null;

            if(goodFood) {
                outImages = new int[]{
                        com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_splash_0,
                        com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_splash_1,
                        com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_splash_2 };
            } else {
                outImages = new int[]{
                        com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_splash_0,
                        com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_splash_1,
                        com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_splash_2};
            }

            splashView = new GameImageViewInterpolated(getContext());
            // The splash is added to the shop rather than to this view, so its position is worked
            // out from this view's getX.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(139), DisplayUtil.scaleHeightRound(97), Gravity.START | Gravity.TOP);
            splashView.setLayoutParams(params);

            // There are four order entries for three images, so the last image is held for an
            // extra step.
            int order[] = new int[] {0, 1, 2, 2};
            AnimatedFrames splashModel = new AnimatedFrames();
            splashModel.setFrameOrder(order);
            splashModel.setFrameDuration(9);
            splashModel.setToFrame(0);
            splashModel.setFrameResIds(outImages);
            int yDelta = DisplayUtil.scaleHeightRound(30);

            splashView.setModels(splashModel);
            splashView.onFinished();
            // On pause the splash shrinks back to 139 by 97 scaled units, centred under the
            // customer at the reference line plus yDelta, and shows. On frame 1 it grows to 498 by
            // 169 centred on the line. Its model event hides it.
            splashView.addListener2(new AnimationListener.AbstractAnimationListener() {
                int lastModelIndex = -1;

                @Override
                public void onFrame(UpdateListener listener) { }

                @Override
                public void onAnimationPaused(UpdateListener model) {
                    super.onAnimationPaused(model);
                    splashView.setAlpha(0.0f);
                    lastModelIndex = -1;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)splashView.getLayoutParams();
                    params.width = DisplayUtil.scaleWidthRound(139);
                    params.height = DisplayUtil.scaleHeightRound(97);
                    splashView.setLayoutParams(params);


                    splashView.setX(TruckDudeView.this.getX() + (TruckDudeView.this.getWidth()/2.0f) - (params.width / 2.0f));
                    splashView.setY(TruckDudeView.this.measureHeight(truckView2.tableImage) - (params.height / 2.0f) + yDelta);
                    splashView.setAlpha(1.0f);
                }

                @Override
                public void onStateChanged(UpdateListener model) {
                    GameImageViewInterpolated view = (GameImageViewInterpolated)model;
                    AnimatedFrames collection = view.getCurrentModelInUse();
                    if(collection != null) {
                        int index = collection.getFromFrame();

                        if(index != lastModelIndex) {
                            if(index == 0) {
                                view.setAlpha(1.0f);
                            }

                            if(index == 1) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
                                params.width = DisplayUtil.scaleWidthRound(498);
                                params.height = DisplayUtil.scaleHeightRound(169);
                                view.setLayoutParams(params);
                                view.setX(TruckDudeView.this.getX() + (TruckDudeView.this.getWidth()/2.0f) - (params.width / 2.0f));
                                view.setY(TruckDudeView.this.measureHeight(truckView2.tableImage) - (params.height / 2.0f));
                            }

                            lastModelIndex = index;
                        }
                    }
                }

                @Override
                public void onModelEvent(UpdateListener target, int id, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(target, id, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(IceCreamTruckScene2.this.getParentActivity() != null) {
                                splashView.setAlpha(0.0f);
                            }
                        }
                    });
                }
            });

            splashView.setAlpha(0.0f);
            splashView.setX(getX() + (getWidth()/2.0f) - (params.width / 2.0f));
            splashView.setY(measureHeight(truckView2.tableImage) - (params.height / 2.0f) + yDelta);

            truckView2.addView(splashView);
            activeViews.addVisitor(splashView);
        }

        @Override
        public float measureHeight(View over) {
            return over.getY() - DisplayUtil.scaleHeightRound(80);
        }

        @Override
        public void onSetup() {
            // Bad path. The same listener handles both the end of eating and the end of the
            // reaction.
            goodFood = false;
            beginEating();
            addListener2(new AnimationListener.AbstractAnimationListener() {

                @Override
                public void onFrame(UpdateListener target) {

                }

                @Override
                public void onStateChanged(UpdateListener target) {

                }

                @Override
                public void onModelEvent(UpdateListener target, int id, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(target, id, event);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(IceCreamTruckScene2.this.getParentActivity() != null) {
                                // pendingUpdates shows which animation just ended. At 5, eating
                                // has ended, so the bad frames start, the hands hide and the state
                                // becomes 7. At 7, the reaction has ended, so the shop fades one
                                // second later.
                                if(pendingUpdates.get() == 5) {
                                    // just finished eating
                                    AnimatedFrames current = getModels()[0];
                                    current.setInitialized(false);
                                    current.replaceFramesWithOrder(badModel.getFrameResIds(), badModel.getFrameOrder());
                                    current.loadIfNeeded(getResources());
                                    resetCurrentModel();
                                    current.setReady(false);
                                    current.setFrameDuration(eatModel.getFrameDuration());
                                    current.modelState.set(7);
                                    pendingUpdates.set(7);
                                    setCurrentModelInUse(0);
                                    modelView.setAlpha(0.0f);
                                    current.setInitialized(true);
                                    soundPlayer2.playDelayed(getContext(), R.raw.ono, 400, null);
                                } else if(pendingUpdates.get() == 7) {
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(IceCreamTruckScene2.this.getParentActivity() != null) {
                                                truckView2.fadeOutShop();
                                            }
                                        }
                                    }, 1000L);
                                }
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onShow() {
            // Good path: the same as onSetup with state 6 and no extra sound.
            goodFood = true;
            beginEating();
            addListener2(new AnimationListener.AbstractAnimationListener() {

                @Override
                public void onFrame(UpdateListener target) {

                }

                @Override
                public void onStateChanged(UpdateListener target) {

                }

                @Override
                public void onModelEvent(UpdateListener target, int id, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(target, id, event);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(IceCreamTruckScene2.this.getParentActivity() != null) {
                                if(pendingUpdates.get() == 5) {
                                    // just finished eating
                                    AnimatedFrames current = getModels()[0];
                                    current.setInitialized(false);
                                    current.replaceFramesWithOrder(goodModel.getFrameResIds(), goodModel.getFrameOrder());
                                    current.loadIfNeeded(getResources());
                                    resetCurrentModel();
                                    current.setReady(false);
                                    current.setFrameDuration(eatModel.getFrameDuration());
                                    current.modelState.set(6);
                                    setCurrentModelInUse(0);
                                    pendingUpdates.set(6);
                                    modelView.setAlpha(0.0f);
                                    current.setInitialized(true);
                                } else if(pendingUpdates.get() == 6) {
                                    mainHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(IceCreamTruckScene2.this.getParentActivity() != null) {
                                                truckView2.fadeOutShop();
                                            }
                                        }
                                    }, 1000L);
                                }
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onHide() {
            // Builds the view, as the other customers do: idle in slot 0, feed in slot 1, and
            // templates for eating (5), good (6) and bad (7).
            AnimatedFrames model = new AnimatedFrames(0, true);
            model.setFrameResIds(
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_default_0,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_default_1,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_default_2,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_default_3,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_default_4,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_default_5,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_default_4,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_default_5,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_feed_0,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_feed_1,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_feed_0);
            // The idle model lists 11 drawables and 10 order entries. onProgress keys its idle effects on
            // frames 0, 2, 4 and 7 of this sequence.
            model.setFrameOrder(1,2,3,4,5,6,7,8,9,10);
            model.setFrameDuration(17);
            model.setToFrame(0);
            model.setInitialized(false);
            model.setReady(true);

            AnimatedFrames model2 = new AnimatedFrames(1, false);
            model2.setFrameResIds(com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_feed_1,
                                  com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_feed_0);
            model2.setFrameOrder(0, 1);
            model2.setFrameDuration(17);
            model2.setToFrame(0);

            this.eatModel = new AnimatedFrames(5, true);
            // Seven drawables and eight order entries, so the last frame is held for one more
            // step.
            this.eatModel.setFrameOrder(0,1,2,3,4,5,6,6);
            this.eatModel.setFrameDuration(17);
            this.eatModel.setToFrame(0);
            this.eatModel.setFrameResIds(com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_eating_0,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_eating_1,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_eating_3,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_eating_4,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_eating_0,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_eating_1,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_eating_1);

            this.goodModel = new AnimatedFrames(6, true);
            this.goodModel.setFrameOrder(0, 1, 2, 3, 3);
            this.goodModel.setFrameDuration(17);
            this.goodModel.setToFrame(0);
            this.goodModel.setFrameResIds(com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_1,
            com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_1,
            com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_1,
            com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_0);

            this.badModel = new AnimatedFrames(7, true);
            this.badModel.setFrameOrder(0,1,2,3,4, 5 ,6, 7 ,8, 9, 10, 11, 12, 13, 14, 15, 16, 16);
            this.badModel.setFrameDuration(17);
            this.badModel.setToFrame(0);
            this.badModel.setFrameResIds(
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_0,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_1,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_2,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_3,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_4,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_5,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_6,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_7,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_8,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_9,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_10,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_7,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_8,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_9,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_10,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_11,
                com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_bad_12
            );

            pendingUpdates.set(0);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtil.scaleWidthRound(586), DisplayUtil.scaleHeightRound(526), Gravity.START | Gravity.TOP);
            setLayoutParams(params);

            // Centred horizontally, with its bottom on the table's top edge.
            setX((DisplayUtil.screenLongSide/2f) - (params.width / 2.0f));
            setY(truckView2.tableImage.getY() - params.height);

            modelView = new GameImageViewInterpolated(getContext());

            AnimatedFrames modelOverlay = new AnimatedFrames(0, true);
            // Passed to modelIndex to size the drop targets. active false makes attachTruck add
            // the customer on top of the table.
            int MODEL_OVERLAY_INDEX = 110;
            modelOverlay.setFrameResIds(
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_nose_hands_0,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_nose_hands_1,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_nose_hands_2);

            modelOverlay.setFrameOrder(0, 1, 2);
            modelOverlay.setFrameDuration(17);
            model.setToFrame(0);
            modelOverlay.setInitialized(false);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(586), DisplayUtil.scaleHeightRound(83), Gravity.START | Gravity.TOP);
            modelView.setLayoutParams(params2);

            modelView.setX(DisplayUtil.scaleWidthRound(6));
            modelView.setY(params.height - (params2.height / 2.0f) - DisplayUtil.scaleHeightRound(6));
            // The overlay starts hidden. Idle frames 0, 2 and 7 show it, each with one of its
            // three drawables.
            modelView.setAlpha(0.0f);

            modelView.setModels(modelOverlay);
            modelView.onFinished();

            setModels(model, model2);
            onFinished();

            modelIndex = MODEL_OVERLAY_INDEX;

            addView(modelView);
            active = false;
        }

        @Override
        public synchronized void showFirstModel() {
            // On hover out the overlay hides.
            super.showFirstModel();
            // set the overlay alpha to hidden state
            modelView.setAlpha(0.0f);
        }

        @Override
        public synchronized void showSecondModel() {
            // On hover in the overlay shows drawable 1; its alpha is left as it was.
            super.showSecondModel();
            AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
            if(overlayModel != null) {
                overlayModel.setFromFrame(1);
                DisplayUtil.setBackgroundDrawable(modelView, overlayModel.getFrames()[1]);
            }
        }

        @Override
        public void onProgress(double interpolation) {
            super.onProgress(interpolation);

            AnimatedFrames collection = getCurrentModelInUse();
            if(collection == null) {
              return;
            }

            int frame = collection.getFromFrame();
            int updates = pendingUpdates.get();

            // Idle: frame 7 shows overlay drawable 1 with a shocked sound, frame 0 shows drawable
            // 2, frame 2 shows drawable 0, and frame 4 plays a slurp.
            if (updates == 0 && lastIdleFrame != frame) {
                if (frame == 7) {
                    AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
                    if(overlayModel != null) {
                        overlayModel.setFromFrame(1);
                        DisplayUtil.setBackgroundDrawable(modelView, overlayModel.getFrames()[1]);
                        modelView.setAlpha(1.0f);
                        modelView.startIndex = 1;
                    }
                    soundPlayer2.playSound(getContext(), R.raw.a027830213_shocked);
                }

                if (frame == 0) {
                    AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
                    if(overlayModel != null) {
                        overlayModel.setFromFrame(2);
                        DisplayUtil.setBackgroundDrawable(modelView, overlayModel.getFrames()[2]);
                        modelView.setAlpha(1.0f);
                        modelView.startIndex = 1;
                    }
                } else {
                    if (frame == 2) {
                        AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
                        if(overlayModel != null) {
                            overlayModel.setFromFrame(0);
                            DisplayUtil.setBackgroundDrawable(modelView, overlayModel.getFrames()[0]);
                            modelView.setAlpha(1.0f);
                            modelView.startIndex = 1;
                        }
                    } else {
                        if (frame == 4) {
                            soundPlayer2.playSound(getContext(), R.raw.a024859654_slurping);
                        }
                    }
                }

                lastIdleFrame = frame;
            }

            // Eating: frame 1 starts the splash with a crunch, and frames 3 and 5 restart it with
            // another crunch.
            if (updates == 5 && lastEatFrame != frame) {
                if (frame == 1) {
                    AnimatedFrames current = splashView.getCurrentModelInUse();
                    if(current != null) {
                        splashView.setAlpha(1.0f);
                        current.setInitialized(true);
                    }
                    soundPlayer2.playSound(getContext(), R.raw.a025708464_crunch);
                } else {
                    if (frame == 3 || frame == 5) {
                        soundPlayer2.playSound(getContext(), R.raw.a025708464_crunch);
                        AnimatedFrames current = splashView.getCurrentModelInUse();
                        if(current != null) {
                            splashView.stopAnimations();
                            splashView.setAlpha(1.0f);
                            current.setInitialized(true);
                        }
                    }
                }

                lastEatFrame = frame;
            }

            // Good: frame 0 plays a bird sound and frame 3 shows overlay drawable 0. Bad: the
            // duration becomes 11 at frame 0 and 12 at frame 5, and frame 6 starts the falling
            // sounds. In the idle and eating states the return skips the lastReactFrame update.
            if (updates == 6 && lastReactFrame != frame) {
                if (frame == 3) {
                    AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
                    if(overlayModel != null) {
                        overlayModel.setFromFrame(0);
                        DisplayUtil.setBackgroundDrawable(modelView, overlayModel.getFrames()[0]);
                    }
                    modelView.setAlpha(1.0f);
                } else if (frame == 0) {
                    soundPlayer2.playSound(getContext(), R.raw.bird_success_3);
                }
            } else {
                if (updates == 7 && lastReactFrame != frame) {
                    if (frame == 0) {
                        if (modelView.getCurrentModelInUse() != null) {
                            int duration = 11;
                            collection.setFrameDuration(duration);
                        }
                    } else if (frame == 5) {
                        if (modelView.getCurrentModelInUse() != null) {
                            int duration = 12;
                            collection.setFrameDuration(duration);
                        }
                    } else if (frame == 6) {
                        soundPlayer2.playDelayed(getContext(), R.raw.rewardfall_falling_fear_moan, 200, null);
                        soundPlayer2.playDelayed(getContext(), R.raw.bubble_spin_1, 500, null);
                    }
                } else {
                    return;
                }
            }

            lastReactFrame = frame;
        }

        @Override
        public void setAngle(float angle) {
            super.setAngle(angle);
        }

        @Override
        public void onReset() {
            super.onReset();
            GameImageViewInterpolated overlayView = modelView;
            if(overlayView != null) {
                overlayView.onReset();
            }
        }
    }

    // The shop dude who eats the ice cream and reacts with a good or a bad outcome.
    private class ShopDudeView extends AbstractGameView {
        /**
         * Customer for variant 0. The eating step in state 5 is shared. onShow goes on with the
         * good frames in state 6 and fades the shop 200 ms after they end. onSetup shows a still
         * bad pose, a spit animation and a falling customer, and the shop closes when that
         * customer leaves the screen.
         */
        private AnimatedFrames eatModel;
        private AnimatedFrames goodModel;
        private boolean isGoodOutcome;
        private GameImageViewInterpolated spitView;
        /**
         * Drawable for the still bad pose, recycled in onReset.
         */
        private BitmapDrawable dudeBitmap;
        /**
         * Last frame handled in idle, good and eating states respectively.
         */
        private int lastModelIndex = -1;
        private int lastPuzzleModel = -1;
        private int lastEatModel = -1;
        // 0 until idle frame 9 has played once, then 1
        private int surprised = 0;

        public ShopDudeView(Context context) {
            super(context);
        }

        private void playEatAnimation() {
            createSplashView();
            final AnimatedFrames model = getModels()[0];
            model.setInitialized(false);
            model.replaceFramesWithOrder(eatModel.getFrameResIds(), eatModel.getFrameOrder());
            model.loadIfNeeded(getResources());
            resetCurrentModel();
            model.setReady(false);
            model.setFrameDuration(eatModel.getFrameDuration());
            // modelState and pendingUpdates both become 5, and the end-of-animation listeners in
            // onSetup and onShow key on that value.
            model.modelState.set(5);
            pendingUpdates.set(5);
            setCurrentModelInUse(0);
            model.setInitialized(true);
            soundPlayer2.playSound(getContext(), R.raw.eat_big1);
            soundPlayer2.playDelayed(getContext(), R.raw.eat2_slurp, 500, null);
            soundPlayer2.playDelayed(getContext(), R.raw.eat3, 2000, null);
        }

        private void createSplashView() {
            // Good or bad splash images, chosen by isGoodOutcome.
            int[] resIds;
            if (isGoodOutcome) {
                resIds = new int[]{
                        R.drawable.icecreamtruck_shop_dude_0_good_splash_0,
                        R.drawable.icecreamtruck_shop_dude_0_good_splash_1,
                        R.drawable.icecreamtruck_shop_dude_0_good_splash_2
                };
            }else {
                resIds  = new int[]{
                        R.drawable.icecreamtruck_shop_dude_0_bad_splash_0,
                        R.drawable.icecreamtruck_shop_dude_0_bad_splash_1,
                        R.drawable.icecreamtruck_shop_dude_0_bad_splash_2
                };
            }
            splashView = new GameImageViewInterpolated(getContext());
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DisplayUtil.scaleWidthRound(139),
                    DisplayUtil.scaleHeightRound(97),
                    Gravity.START | Gravity.TOP);
            splashView.setLayoutParams(layoutParams);
            AnimatedFrames model2 = new AnimatedFrames();
            // Seven entries play the three splash frames twice and hold the last one.
            model2.setFrameOrder(0, 1, 2, 0, 1, 2, 2);
            model2.setFrameDuration(9);
            model2.setToFrame(0);
            model2.setFrameResIds(resIds);
            splashView.setModels(model2);
            splashView.onFinished();
            splashView.addListener2(new AnimationListener.AbstractAnimationListener() {
                int lastFrame = -1;
                @Override
                public void onFrame(UpdateListener listener) {

                }

                @Override
                public void onStateChanged(UpdateListener listener) {
                    GameImageViewInterpolated modelView = (GameImageViewInterpolated) listener;
                    AnimatedFrames model2 = modelView.getCurrentModelInUse();
                    if (model2 == null) {
                        return;
                    }

                    int frame = model2.getFromFrame();
                    // Order position 3 shrinks the splash back to 139 by 97, and positions 1 and 4
                    // grow it to 498 by 169. Each time it is centred horizontally in this view and
                    // vertically on getBottomY. The splash is a child of this view, so local
                    // coordinates are used.
                    if (frame != lastFrame){
                        if (frame == 3) {
                            FrameLayout.LayoutParams layoutParams1 =
                                    (FrameLayout.LayoutParams) modelView.getLayoutParams();
                            layoutParams1.width = DisplayUtil.scaleWidthRound(139);
                            layoutParams1.height = DisplayUtil.scaleHeightRound(97);
                            modelView.setLayoutParams(layoutParams1);

                            modelView.setX(getWidth() / 2f - layoutParams1.width / 2f);
                            modelView.setY(getBottomY() - layoutParams1.height / 2f );

                        }
                        if (frame == 1 || frame == 4) {
                            FrameLayout.LayoutParams layoutParams2 =
                                    (FrameLayout.LayoutParams) modelView.getLayoutParams();
                            layoutParams2.width = DisplayUtil.scaleWidthRound(498);
                            layoutParams2.height = DisplayUtil.scaleHeightRound(169);
                            modelView.setLayoutParams(layoutParams2);

                            modelView.setX(getWidth() / 2f - layoutParams2.width / 2f);
                            modelView.setY(getBottomY() - layoutParams2.height / 2f);
                        }
                        lastFrame = frame;
                    }
                }

                @Override
                public void onModelEvent(UpdateListener listener, int eventType, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(listener, eventType, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getActivity() == null){
                                return;
                            }
                            splashView.setAlpha(0);
                        }
                    });

                }
            });
            splashView.setAlpha(0f);
            splashView.setX(getWidth() / 2f - layoutParams.width / 2f);
            splashView.setY(getBottomY() - layoutParams.height / 2f);
            addView(splashView);
            activeViews.addVisitor(splashView);
        }

        private void createSpitView() {
            // The spit view is added to the shop. Its model is not initialised until 800 ms after
            // it is made, in onSetup's handler. On frame 1 it grows to 824 by 579 centred on the
            // reference line, and it hides on its model event.
            spitView = new GameImageViewInterpolated(getContext());
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DisplayUtil.scaleWidthRound(431),
                    DisplayUtil.scaleHeightRound(99),
                    Gravity.START | Gravity.TOP);
            spitView.setLayoutParams(layoutParams);
            AnimatedFrames model2 = new AnimatedFrames();
            model2.setFrameOrder(0, 1, 2, 3, 4, 4);
            model2.setFrameDuration(9);
            model2.setToFrame(0);
            model2.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_bad_spit_0,
                    R.drawable.icecreamtruck_shop_dude_0_bad_spit_4,
                    R.drawable.icecreamtruck_shop_dude_0_bad_spit_5,
                    R.drawable.icecreamtruck_shop_dude_0_bad_spit_6,
                    R.drawable.icecreamtruck_shop_dude_0_bad_spit_7);
            spitView.setModels(model2);
            spitView.onFinished();
            spitView.addListener2(new AnimationListener.AbstractAnimationListener() {
                int lastFrame = -1;
                @Override
                public void onFrame(UpdateListener listener) {

                }

                @Override
                public void onStateChanged(UpdateListener listener) {
                    GameImageViewInterpolated modelView = (GameImageViewInterpolated) listener;
                    AnimatedFrames model2 = modelView.getCurrentModelInUse();
                    if (model2 == null) {
                        return;
                    }

                    int frame = model2.getFromFrame();
                    if (lastFrame != frame && frame == 1) {
                        FrameLayout.LayoutParams layoutParams1 =
                                (FrameLayout.LayoutParams) modelView.getLayoutParams();
                        layoutParams1.width = DisplayUtil.scaleWidthRound(824);
                        layoutParams1.height = DisplayUtil.scaleHeightRound(579);
                        modelView.setLayoutParams(layoutParams1);

                        float xPos = getX() + getWidth()/2f - layoutParams1.width/2f;
                        float yPos = measureHeight(truckView2.tableImage) - layoutParams1.height/2f;
                        spitView.setX(xPos);
                        spitView.setY(yPos);
                        lastFrame = frame;
                    }
                }

                @Override
                public void onModelEvent(UpdateListener listener, int eventType, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(listener, eventType, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getActivity() == null){
                                return;
                            }
                            spitView.setAlpha(0);
                        }
                    });

                }
            });
            spitView.setAlpha(1f);
            float xPos = getX() + getWidth()/2f - layoutParams.width/2f;
            float yPos = measureHeight(truckView2.tableImage) - layoutParams.height/2f;
            spitView.setX(xPos);
            spitView.setY(yPos);
            truckView2.addView(spitView);
            activeViews.addVisitor(spitView);
        }

        // Bad outcome: the dude eats, then spits the ice cream out.
        @Override
        public void onSetup() {
            isGoodOutcome = false;
            playEatAnimation();
            addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener listener) {

                }

                @Override
                public void onStateChanged(UpdateListener listener) {

                }

                @Override
                public void onModelEvent(UpdateListener listener, int eventType, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(listener, eventType, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getActivity() == null){
                                return;
                            }
                            // After eating, in state 5: the customer switches to the still bad
                            // drawable and the spit view is built, and 800 ms later the falling
                            // customer is added and the spit starts. The state becomes 7, so a
                            // later event does nothing here; the shop closes when the falling
                            // customer leaves the screen.
                            if (pendingUpdates.get() == 5) {
                                dudeBitmap = DisplayUtil.getDrawable(getResources(), R.drawable.icecreamtruck_shop_dude_0_bad_0);
                                DisplayUtil.setBackgroundDrawable(ShopDudeView.this, dudeBitmap);
                                createSpitView();
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (IceCreamTruckScene2.this.getActivity() == null){
                                            return;
                                        }
                                        truckView2.addCustomer();
                                        spitView.getCurrentModelInUse().setInitialized(true);
                                    }
                                }, 800);

                                pendingUpdates.set(7);

                                soundPlayer2.playDelayed(getContext(), R.raw.cat_spit, 600, null);

                                soundPlayer2.playSound(getContext(), R.raw.jeppe_oops2);

                            }
                        }
                    });
                }
            });
        }

        // Good outcome: the dude eats, then plays the happy animation.
        @Override
        public void onShow() {
            isGoodOutcome = true;
            playEatAnimation();
            addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener listener) {

                }

                @Override
                public void onStateChanged(UpdateListener listener) {

                }

                @Override
                public void onModelEvent(UpdateListener listener, int eventType, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(listener, eventType, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getActivity() == null){
                                return;
                            }
                            // After eating, the good frames start in state 6. When those end, the
                            // shop fades 200 ms later.
                            if (pendingUpdates.get() == 5) {
                                final AnimatedFrames model = getModels()[0];
                                model.setInitialized(false);
                                model.replaceFramesWithOrder(goodModel.getFrameResIds(), goodModel.getFrameOrder());
                                model.loadIfNeeded(getResources());
                                resetCurrentModel();
                                model.setReady(false);
                                model.setFrameDuration(eatModel.getFrameDuration());
                                model.modelState.set(6);
                                pendingUpdates.set(6);
                                setCurrentModelInUse(0);
                                model.setInitialized(true);
                            } else if (pendingUpdates.get() == 6){
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (IceCreamTruckScene2.this.getActivity() == null){
                                            return;
                                        }
                                        truckView2.fadeOutShop();
                                    }
                                }, 200);
                            }
                        }
                    });

                }
            });
        }

        @Override
        public float measureHeight(View leftView) {
            return leftView.getY() - DisplayUtil.scaleHeightRound(50);
        }

        @Override
        public void onHide() {
            // The idle loop repeats default frames 1 to 3 and ends on two feed_0 frames; it is
            // model slot 0, used for pendingUpdates 0.
            final AnimatedFrames model = new AnimatedFrames(0, true);
            model.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_default_0,
                    R.drawable.icecreamtruck_shop_dude_0_default_1,
                    R.drawable.icecreamtruck_shop_dude_0_default_2,
                    R.drawable.icecreamtruck_shop_dude_0_default_3,
                    R.drawable.icecreamtruck_shop_dude_0_default_2,
                    R.drawable.icecreamtruck_shop_dude_0_default_3,
                    R.drawable.icecreamtruck_shop_dude_0_default_1,
                    R.drawable.icecreamtruck_shop_dude_0_default_2,
                    R.drawable.icecreamtruck_shop_dude_0_default_3,
                    R.drawable.icecreamtruck_shop_dude_0_default_4,
                    R.drawable.icecreamtruck_shop_dude_0_feed_0,
                    R.drawable.icecreamtruck_shop_dude_0_feed_0);
            // Eleven order entries for twelve frames.
            model.setFrameOrder(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
            model.setFrameDuration(17);
            model.setToFrame(0);

            model.setInitialized(false);
            model.setReady(true);

            // Feed pose for slot 1: one drawable held for three entries.
            final AnimatedFrames model2 = new AnimatedFrames(1, false);
            model2.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_feed_2);
            model2.setFrameOrder(0, 0, 0);
            model2.setFrameDuration(17);
            model2.setToFrame(0);


            eatModel = new AnimatedFrames(5, true);
            // Six drawables and seven entries, so the last frame is held.
            eatModel.setFrameOrder(0, 1, 2, 3, 4, 5, 5);
            eatModel.setFrameDuration(14);
            eatModel.setToFrame(0);

            eatModel.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_eating_0,
                    R.drawable.icecreamtruck_shop_dude_0_eating_1,
                    R.drawable.icecreamtruck_shop_dude_0_eating_2,
                    R.drawable.icecreamtruck_shop_dude_0_eating_1,
                    R.drawable.icecreamtruck_shop_dude_0_eating_2,
                    R.drawable.icecreamtruck_shop_dude_0_eating_1);

            goodModel = new AnimatedFrames(6, true);
            goodModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 6);
            goodModel.setFrameDuration(17);
            goodModel.setToFrame(0);

            goodModel.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_good_0,
                    R.drawable.icecreamtruck_shop_dude_0_good_1,
                    R.drawable.icecreamtruck_shop_dude_0_good_2,
                    R.drawable.icecreamtruck_shop_dude_0_good_3,
                    R.drawable.icecreamtruck_shop_dude_0_good_4,
                    R.drawable.icecreamtruck_shop_dude_0_good_2,
                    R.drawable.icecreamtruck_shop_dude_0_default_0);

            pendingUpdates.set(0);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                    DisplayUtil.scaleWidthRound(545),
                    DisplayUtil.scaleHeightRound(454),
                    Gravity.START | Gravity.TOP);
            setLayoutParams(layoutParams2);
            // Centred horizontally, with its bottom on the table's top edge.
            setX(DisplayUtil.screenLongSide / 2f - layoutParams2.width / 2f);
            setY(truckView2.tableImage.getY() - layoutParams2.height);
            modelView = new GameImageViewInterpolated(getContext());
            final AnimatedFrames hand = new AnimatedFrames(0, true);
            hand.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_hands_0,
                    R.drawable.icecreamtruck_shop_dude_0_hands_1);
            hand.setFrameOrder(0, 1);
            hand.setFrameDuration(17);
            model.setToFrame(0);
            hand.setInitialized(false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DisplayUtil.scaleWidthRound(545),
                    DisplayUtil.scaleHeightRound(83),
                    Gravity.START | Gravity.TOP);
            modelView.setLayoutParams(layoutParams);
            // The hands overlay sits 8 scaled units lower than centred on the customer's bottom
            // edge.
            modelView.setY(layoutParams2.height - layoutParams.height/2f + DisplayUtil.scaleHeightRound(8));
            modelView.setAlpha(1f);
            modelView.setModels(hand);
            modelView.onFinished();
            setModels(model, model2);
            onFinished();
            // modelIndex 90 sizes the drop targets. active true puts the customer below the table.
            modelIndex = 90;
            addView(modelView);
            active = true;
        }

        @Override
        public synchronized void showFirstModel() {
            super.showFirstModel();
            // On hover out the hands show again.
            modelView.setAlpha(1f);
        }

        @Override
        public synchronized void showSecondModel() {
            super.showSecondModel();
            // On hover in the hands hide.
            modelView.setAlpha(0f);
        }

        public float getBottomY() {
            // 80 scaled units above this view's bottom, in local coordinates.
            return getHeight() - DisplayUtil.scaleHeightRound(80);
        }

        @Override
        public void onProgress(double progress) {
            super.onProgress(progress);
            AnimatedFrames currentModel = getCurrentModelInUse();
            if (currentModel == null) {
                return;
            }
            int currentIndex = currentModel.getFromFrame();
            int state = pendingUpdates.get();
            // Idle: frame 0 shows the hands and plays a slurp once the surprise has happened. The
            // first loop plays oh at frame 3 and a slurp at frame 6. Frame 9 hides the hands,
            // plays the surprise sound and sets the flag.
            if (state == 0) {
                if (lastModelIndex != currentIndex) {
                    if (currentIndex == 0) {
                        modelView.setAlpha(1f);
                        if (surprised == 1) {
                            soundPlayer2.playSound(getContext(), R.raw.eat1_slurp);
                        }
                    } else if (currentIndex == 3 && surprised == 0) {
                        soundPlayer2.playSound(getContext(), R.raw.knockmonster_oh1);
                    }else if (currentIndex == 6 && surprised == 0) {
                        soundPlayer2.playSound(getContext(), R.raw.eat1_slurp);
                    } else if (currentIndex == 9) {
                        modelView.setAlpha(0f);
                        soundPlayer2.playSound(getContext(), R.raw.a029035796_surprised);
                        surprised = 1;
                    }
                    lastModelIndex = currentIndex;
                }
            } else if (state == 5) {
                if (lastEatModel != currentIndex) {
                    if (currentIndex == 2) {
                        AnimatedFrames splashModel = splashView.getCurrentModelInUse();
                        if (splashModel != null) {
                            splashView.setAlpha(1f);
                            splashModel.setInitialized(true);
                        }
                        soundPlayer2.playSound(getContext(), R.raw.a025708464_crunch);
                    }
                    lastEatModel = currentIndex;
                }
            } else if (state == 6) {
                if (lastPuzzleModel != currentIndex) {
                    if (currentIndex == 0) {
                        modelView.setAlpha(0f);
                        soundPlayer2.playSound(getContext(), R.raw.puzzle11_laughter1);
                    }else if (currentIndex == 6) {
                        modelView.setAlpha(0f);
                    }else if (currentIndex == 3) {
                        soundPlayer2.playSound(getContext(), R.raw.handsflap);
                        soundPlayer2.playSound(getContext(), R.raw.puzzle9_juppi);
                    } else if (currentIndex == 5) {
                        soundPlayer2.playSound(getContext(), R.raw.chicken_landing);
                        modelView.setAlpha(1f);
                    } else if (currentIndex == 2) {
                        AnimatedFrames modelView2 = modelView.getCurrentModelInUse();
                        if (modelView2 != null) {
                            modelView2.setFromFrame(1);
                            DisplayUtil.setBackgroundDrawable(modelView, modelView2.getFrames()[1]);
                        }
                        modelView.setAlpha(1f);
                    }

                    lastPuzzleModel = currentIndex;
                }

            }
        }

        @Override
        public void setAngle(float angle) {
            super.setAngle(angle);
        }

        @Override
        public void onReset() {
            // Recycles the bad-pose bitmap, resets the hands and unregisters the spit view.
            super.onReset();
            if (dudeBitmap != null) {
                DisplayUtil.recycleBitmap(dudeBitmap.getBitmap());
            }
            if (modelView != null) {
                modelView.onReset();
            }
            if (spitView != null) {
                activeViews.removeVisitor(spitView);
            }
        }
    }


	/**
	 * Shop overlay shown while a customer is served. startScene builds the background, the table,
	 * the customer, a back button and five draggable ice creams, each with a drop target around
	 * the customer. The ice creams wiggle once the shop is interactive, until one is picked.
	 * Dropping icecream_4 or icecream_8 runs the customer's onSetup and any other runs onShow, and
	 * the shop closes through fadeOutShop.
	 */
	private class IceCreamShopView extends GameImageViewInterpolated implements
			DragItemCallback, DropTargetListener
	{
		/**
		 * Customer type taken from the spawned customer's tag.
		 */
		private int variant;
		protected ImageView backgroundImage;
		protected ImageView tableImage;
		/**
		 * Created in startScene, so setReady must come after it.
		 */
		private AtomicBoolean readyFlag;
		private View buttonOverlay;
		private ImageView truckBody;
		private ImageView signImage;
		/**
		 * The customer view made by createTruck.
		 */
		private AbstractGameView truck;
		/**
		 * holders of ice cream images that are draggable to the shop
		 */
		private GameImageViewInterpolated[] iceCreams;
		/**
		 * Falling customer from addCustomer.
		 */
		private GameImageViewInterpolated customerView;
		/**
		 * Counts setAngle calls while the shop is interactive.
		 */
		private int frameCount = 0;
		/**
		 * flipPending asks for the wiggling half to switch; flipDirection says which half wiggles.
		 */
		private boolean flipPending = false;
		private boolean flipDirection = false;
		/** ensures the shop fades out only once */
		protected AtomicBoolean exitArmed = new AtomicBoolean(true);
		/**
		 * Picks one of the five ice cream sets.
		 */
		private ShuffledCycle randomizer = new ShuffledCycle(5, 0);
		/**
		 * Set on the first pick; nothing here sets it back to false.
		 */
		private AtomicBoolean dragging;
		/**
		 * Becomes true 3 s after startScene and goes back to false once a drag starts.
		 */
		private boolean interactive;
		/**
		 * Set every 12 counted calls; onProgress does one wiggle step and clears it.
		 */
		private boolean tickPending;
		/** drag items created for the ice creams */
		private List<DragItem> draggables;
		
		public IceCreamShopView(Context context)
		{
			super(context);
			setClipChildren(false);
			dragging = new AtomicBoolean(false);
			interactive = false;
			tickPending = false;
			draggables = new ArrayList<DragItem>();
			// soundPlayer2 is the fragment's field, shared by every shop and customer. Only the
			// first shop creates and starts it.
			if (soundPlayer2 == null)
			{
				soundPlayer2 = new SoundPlayer();
				soundPlayer2.start();
			}
		}
		
		private synchronized void releaseGesture()
		{
			// Clears the shared controller, which removes every ice cream's drag item and target
			// with it.
			dragController.clear();
		}
		
		private AbstractGameView createTruck()
		{
			// Variants 0, 1 and 2 map to the three customer classes; any other value uses the
			// third.
			switch (variant)
			{
				case 0:
					return new ShopDudeView(getContext());
				case 1:
					return new TruckDudeView(getContext());
				case 2:
					return new IceCreamShopDudeView(getContext());
				default:
					return new IceCreamShopDudeView(getContext());
			}
		}
		
		private int[] pickIceCreamIds()
		{
			int[] ice_cream = new int[5];
			ice_cream[0] = R.drawable.icecream_0;
			ice_cream[1] = R.drawable.icecream_1;
			ice_cream[2] = R.drawable.icecream_2;
			ice_cream[3] = R.drawable.icecream_3;
			ice_cream[4] = R.drawable.icecream_4;
			
			// The five cases replace the starting set. If next() returns anything outside 0 to 4,
			// the starting set stays. Every set contains icecream_4 or icecream_8, the two that
			// trigger the bad reaction.
			int st = randomizer.next();

            switch (st) {
                case 0:
                    ice_cream = new int[5];
                    ice_cream[0] = R.drawable.icecream_0;
                    ice_cream[1] = R.drawable.icecream_1;
                    ice_cream[2] = R.drawable.icecream_2;
                    ice_cream[3] = R.drawable.icecream_3;
                    ice_cream[4] = R.drawable.icecream_4;
                    break;
                case 1:
                    ice_cream = new int[5];
                    ice_cream[0] = R.drawable.icecream_5;
                    ice_cream[1] = R.drawable.icecream_6;
                    ice_cream[2] = R.drawable.icecream_7;
                    ice_cream[3] = R.drawable.icecream_8;
                    ice_cream[4] = R.drawable.icecream_2;
                    break;
                case 2:
                    ice_cream = new int[5];
                    ice_cream[0] = R.drawable.icecream_3;
                    ice_cream[1] = R.drawable.icecream_4;
                    ice_cream[2] = R.drawable.icecream_2;
                    ice_cream[3] = R.drawable.icecream_8;
                    ice_cream[4] = R.drawable.icecream_5;
                    break;
                case 3:
                    ice_cream = new int[5];
                    ice_cream[0] = R.drawable.icecream_1;
                    ice_cream[1] = R.drawable.icecream_3;
                    ice_cream[2] = R.drawable.icecream_2;
                    ice_cream[3] = R.drawable.icecream_4;
                    ice_cream[4] = R.drawable.icecream_7;
                    break;
                case 4:
                    ice_cream = new int[5];
                    ice_cream[0] = R.drawable.icecream_4;
                    ice_cream[1] = R.drawable.icecream_5;
                    ice_cream[2] = R.drawable.icecream_3;
                    ice_cream[3] = R.drawable.icecream_6;
                    ice_cream[4] = R.drawable.icecream_2;
                    break;
            }

			return ice_cream;
		}
		
		private void buildShopButton()
		{
			// Copy of the back button inside the shop. A tap tints it and closes the shop early.
			Resources r = getResources();
			int y = DisplayUtil.roundScaleHeight(-11);
			int x = DisplayUtil.proportionalWidth(y, -11, -13);
			truckBody = new ImageView(getContext());
			DisplayUtil.setBackgroundDrawable(truckBody,
					DisplayUtil.getDrawable(r, imageSet.getBackButtonImage()));
			
			int h = DisplayUtil.scaleHeightRound(108);
			int w = DisplayUtil.proportionalWidth(h, 108, 132);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
			params.setMargins(x, y, 0, 0);
			truckBody.setLayoutParams(params);
			truckBody.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);

			params = new FrameLayout.LayoutParams(((int) (w * 1.2f)), ((int) (h * 1.2f)), Gravity.TOP
					| Gravity.START);
			buttonOverlay = new ImageView(getContext());
			buttonOverlay.setAlpha(0f);
			buttonOverlay.setLayoutParams(params);
			buttonOverlay.setOnTouchListener(new PressReleaseListener()
			{
				@Override
				public void onTap(View view)
				{
					if (truckBody.getBackground() != null)
					{
						truckBody.getBackground().setColorFilter(0x99000000,
								PorterDuff.Mode.SRC_ATOP);
						DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
						fadeOutShop();
					}
				}
			});
			
			touchController.addView(buttonOverlay, true);
			addView(truckBody);
			addView(buttonOverlay);
		}

        private void buildBackground() {
            // Full-screen background at child 0, so everything else draws over it, plus the sign
            // strip at the top.
            backgroundImage = new ImageView(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DisplayUtil.screenLongSide,
                    DisplayUtil.screenShortSide,
                    Gravity.TOP | Gravity.START);
            backgroundImage.setLayoutParams(layoutParams);
            DisplayUtil.setBackgroundNoScale(
                    getResources(),
                    backgroundImage,
                    R.drawable.iphone5_icecreamtruck_background);
            addView(backgroundImage, 0);

            signImage = new ImageView(getContext());
            layoutParams = new FrameLayout.LayoutParams(
                    DisplayUtil.screenLongSide,
                    DisplayUtil.scaleWidthRound(119),
                    Gravity.TOP | Gravity.START);
            signImage.setLayoutParams(layoutParams);
            DisplayUtil.setBackgroundNoScale(
                    getResources(),
                    signImage,
                    R.drawable.iphone5_icecreamtruck_shop_marquis);
            addView(signImage);
        }

        private void buildTable()
        {
            tableImage = new ImageView(getContext());

            // The table height is the road height divided by 0.75 and rounded. Example: 186 gives
            // 248. The table sits on the screen's bottom edge.
            int tableHeight = (int) (DisplayUtil.scaleHeightRound(186) / .75f + 0.5f);
            int screenWidth = DisplayUtil.screenLongSide;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    screenWidth,
                    tableHeight,
                    Gravity.TOP | Gravity.START);

            tableImage.setLayoutParams(layoutParams);
            tableImage.setY(DisplayUtil.screenShortSide - layoutParams.height);
            tableImage.setX(0);
            DisplayUtil.setBackgroundNoScale(
                    getResources(),
                    tableImage,
                    R.drawable.iphone5_icecreamtruck_shop_table);

            addView(tableImage);
        }
		
		private void attachTruck()
		{
			// onHide builds the customer. Active customers go in just below the table so it covers
			// their lower part; others go on top. buildTable must have run first.
			truck = createTruck();
			truck.onHide();
			if (truck.active)
			{
				int idx = indexOfChild(tableImage);
				addView(truck, idx);
			}
			else
			{
				addView(truck);
			}
			activeViews.addVisitor(truck);
			truck.showFirstModel();
		}

        private void buildIceCreams() {
            int[] ice_cream_ids = pickIceCreamIds();

            GameImageViewInterpolated gameImage;
            iceCreams = new GameImageViewInterpolated[ice_cream_ids.length];
            // draggable sprite size
            int size = DisplayUtil.roundScaleHeight(183.7f);


            // screenLongSide is an int, so the column width comes from whole-number division.
            // Example: 1136 / 5 = 227; with a 184 sprite, ice cream 0 gets the left margin (int)(0
            // + 113.5 - 92 + 0.5) = 22.
            float iceCreamStride = DisplayUtil.screenLongSide / ice_cream_ids.length;

            int index = 0;
            for (int id : ice_cream_ids) {
                gameImage = new GameImageViewInterpolated(getContext());
                DisplayUtil.setBackgroundResource(getResources(), gameImage, id);
                // The drawable id goes in the tag, and onDropped reads it to choose the reaction.
                gameImage.setTag(id);

                float halfSize = size / 2f;

                // vertically centred on the table
                int fd = (int) (tableImage.getY() +
                        tableImage.getLayoutParams().height / 2f - halfSize - DisplayUtil.scaleHeightRound(3) + 0.5f);
                ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
                //xpos
                params.setMargins((int) (iceCreamStride *index + iceCreamStride/2f - halfSize+0.5f), fd, 0, 0);

                gameImage.setLayoutParams(params);
                addView(gameImage);

                // The drag item's id equals the ice cream's index, and so does the drop target's
                // id.
                DragItem item = new DragItem(gameImage,
                        IceCreamShopView.this, index);
                item.setEnabled(true);
                dragController.addItem(item);
                draggables.add(item);

                // All five targets cover the same area around the customer, sized from its
                // modelIndex and centred 100 scaled units above its reference line. Example at
                // scale 1 with modelIndex 90: 1460 by 1480, with 240 as the fourth argument, the
                // position where the puzzle passes its drop radius.
                int targetHeight = DisplayUtil.scaleHeightRound(truck.modelIndex + 150);
                int targetWidth = DisplayUtil.scaleWidthRound(truck.modelIndex + 640) * 2;
                int targetHeightT = DisplayUtil.scaleHeightRound(truck.modelIndex + 650) * 2;

                float centerX = truck.getX() + truck.getLayoutParams().width / 2f;
                float centerY = truck.measureHeight(tableImage) - DisplayUtil.scaleHeightRound(100);

                int l = (int) (centerX - targetWidth / 2f);
                int t = (int) (centerY - targetHeightT / 2f);
                Rect dropRegionLocal = new Rect(l, t, l + targetWidth, t + targetHeightT);

                DropTarget target = new DropTarget(this, index,
                        dropRegionLocal, targetHeight);
                dragController.addTarget(target);

                iceCreams[index] = gameImage;
                index++;
            }
        }
		
		private void resetIceCreamRotations()
		{
			// Puts all five upright. Even indexes get flag 10 and odd ones 11, so their first
			// wiggles go in opposite directions. It needs five ice creams.
			iceCreams[0].setRotation(0);
			iceCreams[0].pendingUpdates.set(10);
			iceCreams[2].setRotation(0);
			iceCreams[2].pendingUpdates.set(10);
			iceCreams[4].setRotation(0);
			iceCreams[4].pendingUpdates.set(10);
			iceCreams[1].setRotation(0);
			iceCreams[1].pendingUpdates.set(11);
			iceCreams[3].setRotation(0);
			iceCreams[3].pendingUpdates.set(11);
		}
		
		private void buildScene()
		{
			// Background, table, customer (which reads the table's Y), back button, and then the
			// ice creams (which read the customer's size). Touch bounds are lifted and hover is
			// turned on, so onEntered and onExited reach the shop.
			buildBackground();
			buildTable();
			attachTruck();
			buildShopButton();
			buildIceCreams();
			dragController.setTouchBounds(null);
			dragController.setHoverEnabled(true);
		}
		
		protected synchronized void fadeOutShop()
		{
			// Armed when the shop is built. Whichever comes first, the back button, a reaction
			// timer or the falling customer, runs the fade; later calls do nothing.
			if (exitArmed.compareAndSet(true, false))
			{
				Animator anim =
						ObjectAnimator.ofFloat(truckView2, "alpha", 0f);
				anim.setDuration(200);
				anim.addListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(Animator animation)
					{
						super.onAnimationEnd(animation);
						// After the 200 ms fade, the scene resumes and the shop is removed on the
						// next message, as long as the fragment still has a host.
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (IceCreamTruckScene2.this.getHost() != null)
								{
									startIceCreamSale();
									dragLayer.removeView(truckView2);
									activeViews.removeVisitor(truckView2);
								}
							}
						});
					}
				});
				anim.start();
			}
		}
		
		public void startScene(final int variant)
		{
			// variant must be set before buildScene, because createTruck reads it.
			this.variant = variant;
			buildScene();
			readyFlag = new AtomicBoolean(false);
			mainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (IceCreamTruckScene2.this.getHost() != null)
					{
						interactive = true;
					}
				}
			}, 3000);
		}
		
		public void addCustomer()
		{
			// Falling customer, added by ShopDudeView's bad path and placed in the middle of the
			// screen.
			customerView = new GameImageViewInterpolated(getContext());
			int w = DisplayUtil.scaleWidthRound(685);
			int h = DisplayUtil.scaleHeightRound(547);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
			customerView.setLayoutParams(params);
			AnimatedFrames anim = new AnimatedFrames();
			// This plays frames 0 to 1 with a frame duration of 12. modelState 100 is the marker
			// value before the fall.
			anim.setFrameOrder(0, 1, 1);
			anim.setFrameDuration(12);
			anim.setToFrame(0);
			anim.modelState.set(100);
			
			anim.setScaleAndAngle(10f, 270.0);
			anim.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_bad_spit_1,
					R.drawable.icecreamtruck_shop_dude_0_bad_spit_2);
			customerView.setModels(anim);
			customerView.onFinished();
			customerView.addListener2(new AnimationListener.AbstractAnimationListener()
			{
				private boolean landed = false;
				
				private int lastFrom = -1;
				
				@Override
				public void onFrame(UpdateListener target)
				{
				}
				
				@Override
				public void onStateChanged(UpdateListener target)
				{
					GameImageViewInterpolated dude = (GameImageViewInterpolated) target;
					AnimatedFrames model = dude.getCurrentModelInUse();
					if (model == null)
					{
						return;
					}
					int fromFrame = model.getFromFrame();
					if (lastFrom != fromFrame)
					{
						// Frame 1 plays the hit sound. At order position 2 the motion flag is set
						// and modelState becomes 101.
						if (fromFrame == 1)
						{
							soundPlayer2.playSound(IceCreamShopView.this.getContext(), R.raw.snow_bighit_hit);
						}
						if (fromFrame == 2)
						{
							// modelState 101 marks the falling phase that the growth step below
							// checks for.
							model.setStopped(true);
							model.modelState.set(101);
						}
						lastFrom = fromFrame;
					}
					
					// grow the customer while it falls off the screen
					if (model.modelState.get() == 101)
					{
						model.setScale(model.getScale() + 0.14f);
					}
					// Once the customer's Y passes the screen's bottom it hides and the shop
					// fades; landed limits this to one call. While modelState is 101 the scale
					// grows by 0.14 per state change, so ten changes add 1.4.
					if (!landed)
					{
						if (customerView.getY() >= DisplayUtil.screenShortSide)
						{
							landed = true;
							model.setStopped(false);
							customerView.setAlpha(0);
							fadeOutShop();
						}
					}
				}
				
				@Override
				public void onModelEvent(UpdateListener target, int type,
						AnimatedModelView.AnimationEvent eventData)
				{
					super.onModelEvent(target, type, eventData);
					
				}
			});
			customerView.setAlpha(1);
			float x = DisplayUtil.screenLongSide / 2f - params.width / 2f;
			float y = DisplayUtil.screenShortSide / 2f - params.height / 2f;
			customerView.setX(x);
			customerView.setY(y);
			truckView2.addView(customerView);
			activeViews.addVisitor(customerView);
			anim.setInitialized(true);
		}

		public void setReady(boolean ready)
		{
			// readyFlag exists only after startScene.
			readyFlag.set(ready);
		}
		
		@Override
		public void onProgress(double dt)
		{
			super.onProgress(dt);
			// Nothing happens until the shop is interactive.
			if (!interactive)
				;
			else
			{
				// Once an ice cream is picked, wiggling stops for good and all five return
				// upright.
				if (dragging.get())
				{
					interactive = false;
					resetIceCreamRotations();
					return;
				}
				// wiggle every other ice cream, switching the set now and then
				if (tickPending)
				{
					// A flip resets all five, swaps the wiggling half and uses up this tick.
					if (flipPending)
					{
						resetIceCreamRotations();
						flipDirection = !flipDirection;
						flipPending = false;
						tickPending = false;
						return;
					}
					GameImageViewInterpolated[] ice_creams = iceCreams;
					int idx = -1;
					for (GameImageViewInterpolated ice_cream : ice_creams)
					{
						idx++;
						// With flipDirection false, even indexes are skipped and 1 and 3 wiggle;
						// with true, 0, 2 and 4 wiggle. Flag 10 turns by +10 degrees and becomes
						// 11; flag 11 turns by -10 and becomes 10. Example: index 1 starts at 11,
						// so it swings to -10 and then back to 0.
						if (flipDirection && idx % 2 == 1
								|| (!flipDirection && idx % 2 == 0))
						{
							continue;
						}
						if (ice_cream.pendingUpdates.get() == 10)
						{
							ice_cream.setRotation(ice_cream.getRotation() + 10);
							ice_cream.pendingUpdates.set(11);
						}
						else
						{
							ice_cream.setRotation(ice_cream.getRotation() - 10);
							ice_cream.pendingUpdates.set(10);
						}
					}
					tickPending = false;
				}
			}
		}
		
		@Override
		public void setAngle(float angle)
		{
			super.setAngle(angle);
			if (interactive)
			{
				// Ticks at counts 0, 12, 24 and so on, and flips at 0, 90, 180. At 0 both are set
				// and the flip wins.
				if (frameCount % 12 == 0)
				{
					tickPending = true;
				}
				if (frameCount % 90 == 0)
				{
					flipPending = true;
				}
				frameCount++;
			}
		}
		
		@Override
		public void onPicked(DragItem item)
		{
			// Stops the wiggling and brings the dragged ice cream above its siblings.
			dragging.set(true);
			View view = item.getView().get();
			if (view == null)
			{
				return;
			}
			view.bringToFront();
			view.invalidate();
		}
		
		@Override
		public void onDropped(DragItem item, DropTarget target)
		{
			View view = item.getView().get();
			// Clearing first means no other ice cream can be dragged after a drop.
			releaseGesture();
			if (view == null)
			{
				return;
			}
			int tag = (Integer) view.getTag();
			// icecream_4 and icecream_8 run the customer's onSetup (the bad reaction); any other
			// runs onShow.
			if (tag == R.drawable.icecream_4 || tag == R.drawable.icecream_8)
			{
				truck.onSetup();
				
			}
			else
			{
				truck.onShow();
			}
		}
		
		@Override
		public synchronized void onReset()
		{
			// Frees the shop's bitmaps and takes its parts out of the registry and touch handling.
			super.onReset();
			if (signImage != null)
			{
				DisplayUtil.recycleViewBackground(signImage);
			}
			if (backgroundImage != null)
			{
				DisplayUtil.recycleViewBackground(backgroundImage);
			}
			if (splashView != null)
			{
				activeViews.removeVisitor(splashView);
			}
			if (truckBody != null)
			{
				DisplayUtil.recycleViewBackground(truckBody);
			}
			if (buttonOverlay != null)
			{
				touchController.removeView(buttonOverlay);
			}
			if (tableImage != null)
			{
				DisplayUtil.recycleViewBackground(tableImage);
			}
			if (draggables != null)
			{
				for (DragItem dragItem : draggables)
				{
					View view = dragItem.getView().get();
					if (view != null)
					{
						DisplayUtil.recycleViewBackground(view);
					}
				}
				draggables.clear();
				draggables = null;
			}
			releaseGesture();
			if (iceCreams != null)
			{
				for (GameImageViewInterpolated dragable : iceCreams)
				{
					activeViews.removeVisitor(dragable);
					removeView(dragable);
				}
			}
			if (customerView != null)
			{
				activeViews.removeVisitor(customerView);
			}
			if (truck != null)
			{
				activeViews.removeVisitor(truck);
			}
			if (soundPlayer2 != null)
			{
				soundPlayer2.releaseAll();
			}
		}
		
		@Override
		public void onEntered(DragItem item, DropTarget target)
		{
			// Hovering over a target shows the customer's second model; leaving shows the first
			// again.
			truck.showSecondModel();
		}
		
		@Override
		public void onReleased(DragItem item)
		{
		}
		
		@Override
		public void onExited(DragItem item, DropTarget target)
		{
			truck.showFirstModel();
		}
	}

class DudeSpawner {

	/**
	 * Spawns up to three waiting customers on the road, walks each in from the right, and opens a
	 * shop for one. It is an inner class, so it reads the fragment's fields directly; scene refers
	 * to the same object.
	 */
	final IceCreamTruckScene2 scene = IceCreamTruckScene2.this;

	/**
	 * Supplies customer types 0 to 2.
	 */
	private ShuffledCycle dudeRandom = new ShuffledCycle(3);
	private List<GameImageViewInterpolated> dudeQueue = new ArrayList<>(3);
	/**
	 * Most recently spawned customer, used by placeLastDude.
	 */
	private GameImageViewInterpolated lastDude = null;

	private synchronized void enqueue(GameImageViewInterpolated dude) {
		lastDude = dude;
		dudeQueue.add(dude);
	}

	/**
	 * @param dudeType The type of dude, 0 to 2
	 * @return The drawable ids of the dude's waiting animation
	 */
	private int[] waitingFrames(int dudeType) {
		// Type 0 and type 1 have their own frames; any other value gets type 2's.
		if (dudeType == 0) {
			return new int[]{R.drawable.icecreamtruck_shop_dude_0_waiting_0,
					R.drawable.icecreamtruck_shop_dude_0_waiting_1};
		}
		if (dudeType == 1) {
			return new int[]{R.drawable.icecreamtruck_shop_dude_1_waiting_0,
					R.drawable.icecreamtruck_shop_dude_1_waiting_1};
		}
		return new int[]{R.drawable.icecreamtruck_shop_dude_2_waiting_0,
				R.drawable.icecreamtruck_shop_dude_2_waiting_1};
	}

	private synchronized void spawnDude() {
		// With three customers already waiting, the press only ends the ICE_CREAM phase so the
		// buttons work again.
		if (count() >= 3) {
			buttonController.removeActivity(ScenePhase.ICE_CREAM);
		} else {
			enqueue(createDude(dudeRandom.next()));
		}
	}

	private synchronized GameImageViewInterpolated createDude(int dudeType) {
		int[] frames = waitingFrames(dudeType);
		// Reads the first frame's bounds without decoding it, scales the height and derives the
		// width in proportion.
		BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getResources(), frames[0]);
		int dudeHeight = DisplayUtil.scaleHeightRound(options.outHeight);
		float heightF = dudeHeight;
		final int dudeWidth = DisplayUtil.proportionalWidth(heightF, options.outHeight, options.outWidth);
		final GameImageViewInterpolated dude = new GameImageViewInterpolated(getContext());
		dude.setLayoutParams(new FrameLayout.LayoutParams(dudeWidth, dudeHeight, Gravity.TOP | Gravity.START));
		AnimatedFrames model = new AnimatedFrames(0, true);
		model.setFrameResIds(frames);
		model.setFrameDuration(8);
		// Eleven entries, with frame 1 only at position 3.
		model.setFrameOrder(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
		// walks in from the right edge of the screen
		model.setScaleAndAngle(walkSpeed, 180.0);
		model.modelState.set(1);
		dude.setTag(Integer.valueOf(dudeType));
		// Starts at the right edge, with its bottom 15 scaled units below the road's top.
		dude.setX(DisplayUtil.screenLongSide);
		dude.setY(roadImage.getY() - heightF + DisplayUtil.scaleHeight(15));
		dude.startIndex = 0;
		dude.addListener2(new AnimationListener.AbstractAnimationListener() {
			@Override
			public void onFrame(UpdateListener update) {}

			@Override
			public void onStateChanged(UpdateListener update) {
				AnimatedFrames currentModel = dude.getCurrentModelInUse();
				// the dude stops once it has walked up to its waiting spot
				if (currentModel != null && dude.getX() <= DisplayUtil.screenLongSide / 2.0F - DisplayUtil.scaleWidth(100) - dudeWidth / 2.0F) {
					currentModel.setScaleAndAngle(0.0F, 180.0);
					buttonController.removeActivity(ScenePhase.ICE_CREAM);
				}
			}
		});
		dude.addListener2(new PassingVehicleListener(this, dude, dudeWidth));
		dude.setModels(model);
		dude.onFinished();
		activeViews.addVisitor(dude);
		// dudes are drawn just above the blank view
		int insertIndex = dragLayer.indexOfChild(frontRow) + 1;
		dragLayer.addView(dude, insertIndex);
		// Repeats, and the motion flag is set so it starts walking.
		model.setRepeating(true);
		model.setStopped(true);
		return dude;
	}

	/**
	 * Fades in the shop for the given dude and sets the scene up for selling.
	 */
	final synchronized void openShop(GameImageViewInterpolated dude) {
		// Buttons go off and a shop is built for this customer's type tag. It is set to alpha 0
		// and added before the 700 ms fade-in starts.
		buttonController.setEnabled(false);
		truckView2 = new IceCreamShopView(getContext());
		truckView2.startScene((Integer) dude.getTag());
		touchController.setViewEnabled(truckView.driverView, true);
		Animator animator = ObjectAnimator.ofFloat(truckView2, "alpha", 1.0F);
		animator.setDuration(700L);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// After the fade the shop is ready and registered, and the last customer
						// is moved to its spot and rewound. Music mode ends at 0.3; otherwise rain
						// switches to sun if needed and the ambient sound fades to 0.3 over 500
						// ms.
						if (getActivity() != null) {
							truckView2.setReady(true);
							activeViews.addVisitor(truckView2);
							buttonController.dudeSpawner.placeLastDude();
							if (ambientSound.state.get() == 1) {
								endDriveOut(0.3F);
								musicButton.toggleImage();
							} else {
								if (!buttonController.weatherOn) {
									buttonController.setWeatherOn(true);
									resetAfterRound();
									leftSprite.toggleImage();
								}
								ambientSoundPlayer.fadeOutTo(500, 0.3F);
							}
						}
					}
				});
			}
		});
		truckView2.setAlpha(0.0F);
		dragLayer.addView(truckView2);
		animator.start();
	}

	private synchronized int count() {
		// Customers currently waiting, at most three.
		return dudeQueue.size();
	}

	final synchronized void removeDude(GameImageViewInterpolated dude) {
		// Frees a place in the queue, so spawnDude can add a customer again.
		dudeQueue.remove(dude);
		activeViews.removeVisitor(dude);
	}

	void placeLastDude() {
		// Acts on lastDude, the most recently spawned customer.
		GameImageViewInterpolated dude = lastDude;
		if (dude != null) {
			dude.setX(DisplayUtil.screenLongSide / 2.0F - DisplayUtil.scaleWidth(100) - dude.getWidth() / 2.0F);
			AnimatedFrames currentModelInUse = dude.getCurrentModelInUse();
			if (currentModelInUse != null) {
				currentModelInUse.rewind();
			}
		}
	}

	synchronized void resumeDudes() {
		// Sets the motion flag on every waiting customer; pauseDudes clears it.
		for (GameImageViewInterpolated dude : dudeQueue) {
			AnimatedFrames currentModelInUse = dude.getCurrentModelInUse();
			if (currentModelInUse != null) {
				currentModelInUse.setStopped(true);
			}
		}
	}

	synchronized void pauseDudes() {
		for (GameImageViewInterpolated dude : dudeQueue) {
			AnimatedFrames currentModelInUse = dude.getCurrentModelInUse();
			if (currentModelInUse != null) {
				currentModelInUse.setStopped(false);
			}
		}
	}
}

public class ButtonHandler implements DayModeProvider {

	/**
	 * Shuffled cycle of six values behind nextSoundResId, built on the first horn press.
	 */
	private ShuffledCycle weatherRandom;
	/**
	 * Built on the first shop press. startIceCreamSale and openShop reach it only after that
	 * press.
	 */
	private DudeSpawner dudeSpawner;
	/**
	 * Every set except catsAllowed holds only NONE, and NONE is always active, so those buttons
	 * work only when no other phase runs. The horn also works during drive-out, music and weather,
	 * but not while ICE_CREAM is active.
	 */
	private final EnumSet<ScenePhase> weatherAllowed	= EnumSet.of(ScenePhase.NONE);
	private final EnumSet<ScenePhase> carAllowed 		= EnumSet.of(ScenePhase.NONE);
	private final EnumSet<ScenePhase> iceCreamAllowed 	= EnumSet.of(ScenePhase.NONE);
	private final EnumSet<ScenePhase> musicAllowed 		= EnumSet.of(ScenePhase.NONE);
	private final EnumSet<ScenePhase> catsAllowed		= EnumSet.of(ScenePhase.NONE, ScenePhase.DRIVE_OUT_CAR, ScenePhase.MUSIC, ScenePhase.WEATHER);
	private Set<ScenePhase> activeActivities;
	/**
	 * Starts false; startRound switches it on and openShop off.
	 */
	private final AtomicBoolean enabled = new AtomicBoolean(false);
	/**
	 * true means sun. isDay returns it, so it also picks the background.
	 */
	private boolean weatherOn = true;
	@Override
	public boolean isDay() {
		return weatherOn;
	}
	/**
	 * Starts with no process running.
	 */
	ButtonHandler() {
		activeActivities = new HashSet<ScenePhase>();
		activeActivities.add(ScenePhase.NONE);
	}
	synchronized void addActivity(ScenePhase type) {
		activeActivities.add(type);
	}
	/**
	 * Checks whether all currently active processes are among the given types.
	 * @param allowTypes The process types that allow a click
	 * @return True if it's allowed to be clicked; false if not.
	 */
	synchronized boolean isAllowed(EnumSet<ScenePhase> allowTypes) {
		// Example: with {NONE, MUSIC} active, the weather set {NONE} lacks MUSIC, so the press is
		// refused, while the horn set holds both.
		return allowTypes.containsAll(activeActivities);
	}
	/**
	 * 
	 * @param button The button type to be checked for click eligibility
	 * @return True if it's allowed to be clicked; false if not.
	 */
	synchronized boolean canClick(View button) {
		// Compared by identity against the five buttons; any other view is refused.
		if (button == iceCreamButton) {
			return this.isAllowed(iceCreamAllowed);
		}
		if (button == leftSprite) {
			return this.isAllowed(weatherAllowed);
		}
		if (button == musicButton) {
			return this.isAllowed(musicAllowed);
		}
		if (button == carButton) {
			return this.isAllowed(carAllowed);
		}
		if (button == catsButton) {
			return this.isAllowed(catsAllowed);
		}
		
		return false;
	}

	public synchronized void onClick(View button) {
		// Presses are dropped while the handler is disabled.
		if(!enabled.get()){
			return;
		}
		if(button==catsButton && this.canClick(button)){
			DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
			playSelectedSound();
		} else if (button==leftSprite && this.canClick(button)) {
			// Weather: WEATHER blocks the other buttons for 500 ms. Turning rain on also ends
			// music mode if it is active and flips the music button.
			this.addActivity(ScenePhase.WEATHER);
			DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
			if(weatherOn){
				weatherOn = false;
				resetScene();
				if(ambientSound.state.get()==1){
					endDriveOut(0.7f);
					musicButton.toggleImage();
				}
			} else {
				weatherOn = true;
				resetAfterRound();
			}
			leftSprite.toggleImage();
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						ButtonHandler.this.removeActivity(ScenePhase.WEATHER);
					}
				}
			}, 500);
		} else if (button==musicButton && this.canClick(button)){
			// Music: state 2 means the back palms show, so music starts, with the sun restored
			// first if it rains; otherwise music ends at 0.7. MUSIC blocks other buttons for 500
			// ms. No click sound plays in this branch.
			this.addActivity(ScenePhase.MUSIC);
			if(ambientSound.state.get()==2){
				
				if(!weatherOn){
					weatherOn = true;
					resetAfterRound();
					leftSprite.toggleImage();
				}
				startDriveOut();
			} else {
				endDriveOut(0.7f);
			}
			musicButton.toggleImage();
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						ButtonHandler.this.removeActivity(ScenePhase.MUSIC);
					}
				}
			}, 500);
			
		} else if (button == iceCreamButton && this.canClick(button)) {
			// ICE_CREAM stays active until the customer reaches its spot, or until spawnDude finds
			// three already waiting.
			this.addActivity(ScenePhase.ICE_CREAM);
			DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
			if(dudeSpawner==null){
				dudeSpawner = new DudeSpawner();
			}
			dudeSpawner.spawnDude();
		} else if(button==carButton && this.canClick(button)){
			// DRIVE_OUT_CAR stays active until the truck's return animation ends.
			this.addActivity(ScenePhase.DRIVE_OUT_CAR);
			DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
			startCarAnimation();
			if(!DisplayUtil.isCoordsEnabled()){
	    	    animating = true;
			} 
		}
	}
	/**
	 * Get a random honk sound
	 * @return R id of a car horn
	 */
	int nextSoundResId(){
		if(weatherRandom==null){
			weatherRandom = new ShuffledCycle(6, 0);
		}
		// Values 1 to 5 map to their own horns; 0 and anything else give the short horn.
		int next = weatherRandom.next();
		switch(next){
		case 1:
			return R.raw.a026945943_car_horn;
		case 2:
			return R.raw.a012739381_car_horn_7;
		case 3:
			return R.raw.a024169367_short_horn_2;
		case 4:
			return R.raw.a024169367_short_horn_1;
		case 5:
			return R.raw.a024169367_short_horn_3;
		default:
			return R.raw.a026941679_car_horn_short;
		}
	}
	synchronized void removeActivity(ScenePhase type){
		activeActivities.remove(type);
	}
	public synchronized void setEnabled(boolean truth) {
		this.enabled.set(truth);
	}
	public synchronized void resetState(){}
	void setWeatherOn(boolean isOn){
		// Sets only the flag; callers change the background and clouds themselves.
		weatherOn = isOn;
	}
}

/**
 * Removes a view from its layout and the view registry once it has moved out past the left edge.
 */
private static class OffscreenRemover extends AnimationListener.AbstractAnimationListener {
	/**
	 * Weak references, so this listener does not keep the view, layout or registry from being
	 * collected.
	 */
	private final WeakReference<GameImageViewInterpolated> viewRef;
	private final WeakReference<FrameLayout> layoutRef;
	private final WeakReference<ViewRegistry> registryRef;

	OffscreenRemover(GameImageViewInterpolated view, FrameLayout layout, ViewRegistry registry) {
		viewRef = new WeakReference<>(view);
		layoutRef = new WeakReference<>(layout);
		registryRef = new WeakReference<>(registry);
	}

	private boolean hasLeftScreen(AnimatedFrames model, View view) {
		// Removal needs the motion flag set and the view fully past the left edge. Example: a view
		// 120 wide qualifies once its x reaches -120.
		return model.isStopped() && view.getX() <= -view.getWidth();
	}

	@Override
	public void onFrame(UpdateListener update) {}

	@Override
	public void onStateChanged(UpdateListener update) {
		GameImageViewInterpolated view = viewRef.get();
		if (view != null) {
			AnimatedFrames currentModelInUse = view.getCurrentModelInUse();
			if (currentModelInUse != null && hasLeftScreen(currentModelInUse, view)) {
				// The model is halted before the view is detached and unregistered.
				currentModelInUse.setStopped(false);
				FrameLayout layout = layoutRef.get();
				if (layout != null) {
					layout.removeView(view);
				}
				ViewRegistry registry = registryRef.get();
				if (registry != null) {
					registry.removeVisitor(view);
				}
			}
		}
	}
}
}
