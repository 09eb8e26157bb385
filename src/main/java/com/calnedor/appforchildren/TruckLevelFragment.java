/*
 * Runs a two-stage children's level: first a drag-and-drop puzzle where holder pieces are revealed
 * one at a time and dropped onto targets, then, once all are placed, a driving scene with parallax
 * layers, a truck, road objects the child taps to load, and a dump button that tips them back onto
 * the road. Control passes from onCreateView to onDropped, then onAllPiecesPlaced,
 * animateIntoScene and startEngine, after which touch listeners and per-frame callbacks from
 * updateScheduler drive play. Shared state lives in TruckStateMachine (held actions and counters)
 * and in the pendingUpdates codes on the truck and each road object: 1 on the road, 2 on the
 * truck, 3 bouncing or being dumped. Work that touches views from scheduler callbacks is posted to
 * handler, and most posted runnables check getActivity() first so they do nothing after the host
 * is gone.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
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

import androidx.core.view.ViewCompat;

import com.zennetix.JakeDragLayer;
import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TruckLevelFragment extends BaseFragment implements FocusStateTracker.StateListener, DropTargetListener, DragItemCallback, AnimationCallback, AnimationListener {

	/**
	 * Half-width of the zone around the truck center, five screen widths;
	 * checkAndGenerateRoadObjects removes on-road objects whose center falls at or beyond it on
	 * either side.
	 */
	public static final int ROAD_OBJECT_SPACING = DisplayUtil.screenLongSide * 5;

	/**
	 * Per-step movement factors for the layers; setMovingDirection multiplies them by the
	 * direction. The hills use the smallest magnitude, and the two scrollers use the truck factor.
	 */
	private static final float hillParallaxFactor = DisplayUtil.scaleWidth(-10.0f);
	private static final float roadParallaxFactor = DisplayUtil.scaleWidth(-11.4f);
	private static final float truckParallaxFactor = DisplayUtil.scaleWidth(-11.6f);
	/**
	 * Width of the window beside the truck that must hold no on-road object before a new one
	 * spawns, and the distance generateObjectOnRoad offsets a spawn from the truck center before
	 * dividing by the lane factor.
	 */
	public static final float objectSpawnRange = DisplayUtil.screenLongSide * 1.3f;

	/**
	 * Added as a margin when DumpStation relocates, so the station appears half a screen beyond
	 * the visible edge.
	 */
	private static final int HALF_SCREEN_WIDTH = DisplayUtil.screenLongSide / 2;

	/**
	 * Attached to the two puzzle pieces that stay in the driving scene; once such a piece drifts
	 * fully off screen, this detaches it from its layout and from the update registry. Weak
	 * references let the views, layout and registry be collected even while the listener is still
	 * referenced.
	 */
	private static class OffscreenRemover extends AnimationListener.AbstractAnimationListener {
		private final WeakReference<GameImageViewInterpolated> interpolatedRef;
		private final WeakReference<FrameLayout> layoutRef;
		private final WeakReference<ViewRegistry> listenerRef;

		OffscreenRemover(GameImageViewInterpolated targetView, FrameLayout parentLayout,
                         ViewRegistry registryRef) {
			interpolatedRef = new WeakReference<>(targetView);
			layoutRef = new WeakReference<>(parentLayout);
			listenerRef = new WeakReference<>(registryRef);
		}

		/**
		 * Off screen means the whole view is past the left edge or its left side is past the right
		 * edge; with width 200, x = -201 counts, x = -150 does not.
		 */
		private boolean isOffscreen(View view) {
			float xPos = view.getX();
			int offsetLeft = xPos < (-view.getWidth()) ? 1 : 0;
			int offsetRight = xPos > DisplayUtil.screenLongSide ? 1 : 0;
			return offsetLeft != 0 || offsetRight != 0;
		}

		@Override
		public void onFrame(UpdateListener target) {
		}

		/**
		 * Acts only while the model's stopped flag is set, which setRoadObjectsMoving(true) turns
		 * on when the layers start moving; clearing it first means a later call for the same view
		 * does nothing more.
		 */
		@Override
		public void onStateChanged(UpdateListener target) {
			GameImageViewInterpolated view = interpolatedRef.get();
			if (view == null) {
				return;
			}
			AnimatedFrames animation = view.getCurrentModelInUse();
			if (animation != null && animation.isStopped()) {
				if (isOffscreen(view)) {
					animation.setStopped(false);
					FrameLayout layout = layoutRef.get();
					if (layout != null) {
						layout.removeView(view);
					}
					ViewRegistry currentAnimator = listenerRef.get();
					if (currentAnimator != null) {
						currentAnimator.removeVisitor(view);
					}
				}
			}
		}
	}

	private ScrollingLayer backgroundScroller;
	/**
	 * Both layers span the screen and are added background first so the road layer draws above it.
	 * This must run before createStartingObjects, which adds views to backgroundScroller, and
	 * before createTruck, which inserts the truck at roadScroller's index.
	 */
	private void createScrollers() {
		roadScroller = new ScrollingLayer(getContext());
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide, Gravity.TOP | Gravity.START);
		roadScroller.setLayoutParams(scrollParams);
		backgroundScroller = new ScrollingLayer(getContext());
		FrameLayout.LayoutParams scrollParams2 = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide, Gravity.TOP | Gravity.START);
		backgroundScroller.setLayoutParams(scrollParams2);
		dragLayer.addView(backgroundScroller);
		dragLayer.addView(roadScroller);
		updateScheduler.addVisitor(backgroundScroller);
		updateScheduler.addVisitor(roadScroller);
	}

	/**
	 * The stars are registered with the scheduler and listened to by this fragment; onModelEvent
	 * unregisters and removes them when their animation event arrives, and re-enables the menu at
	 * the same time.
	 */
	private void createMagicStars() {
		// animation - define view and set position
		magicStarsView = new GameImageViewInterpolated(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(748), DisplayUtil.scaleHeightRound(372), Gravity.TOP | Gravity.START);
		magicStarsView.setLayoutParams(params);
		magicStarsView.setX(DisplayUtil.roundScaleWidth(215.0f));
		magicStarsView.setY(DisplayUtil.roundScaleHeight(174.0f));
		// animation - generate sequence of frames and define parameters for update
		AnimatedFrames animation = new AnimatedFrames();
		animation.setFrameResIds(new int[] { R.drawable.firetruck_magic_stars_0, R.drawable.firetruck_magic_stars_1,
				R.drawable.firetruck_magic_stars_2, R.drawable.firetruck_magic_stars_3, R.drawable.firetruck_magic_stars_4
		});
		animation.setFrameOrder(new int[] { 1, 2, 3, 4, 0, 1, 1 });
		animation.setToFrame(0);
		animation.setFrameDuration(8);
		animation.setInitialized(true);
		animation.setReversed(true);
		magicStarsView.setModels(animation);
		magicStarsView.onFinished();
		magicStarsView.addListener2(this);
		dragLayer.addView(magicStarsView);
		// play sound
		soundPlayer.playSound(getContext(), com.calnedor.appforchildren.R.raw.magic_wand);
		updateScheduler.addVisitor(magicStarsView);
	}

	/**
	 * Drives one road object through a dump: it spins while falling, records where it first
	 * touches ground, then stops spinning once its rotation reaches a whole turn and it has moved
	 * threshold pixels from that point. Each object gets its own instance, so landingOffset is per
	 * object.
	 */
	private class RoadObjectAnimationListener extends AnimationListener.AbstractAnimationListener {
		private float landingOffset;
		/**
		 * Minimum horizontal travel, 10 scaled pixels, between touching ground and coming to rest.
		 */
		private final float threshold = DisplayUtil.scaleWidthRound(10);

		/**
		 * Does nothing unless the model's stopped flag is set, which dropRoadObjects sets when the
		 * fall begins.
		 */
		@Override
		public void onFrame(UpdateListener source) {
			RoadObject object = (RoadObject) source;
			AnimatedFrames frames = object.getCurrentModelInUse();
			if (frames == null || !frames.isStopped()) {
				return;
			}
			// speedLevel starts at sortKey * 3 and grows by sortKey each frame until it is a
			// multiple of 360, then holds. With sortKey 12 it runs 36, 48, … and halts at 360
			// after 27 frames; with 11 the first multiple reached would be 3960, which is why
			// dropRoadObjects replaces 11 with 12.
			int delta = object.sortKey;
			if (object.speedLevel % 360 == 0) {
				delta = 0;
			}

			// first contact with the ground
			if (object.startIndex == 0 && object.getCurrentModelInUse().offsetY >= object.speed) {
				landingOffset = (float) object.getCurrentModelInUse().offsetX;
				object.startIndex = 1;
				// With at most four objects every landing plays the sound; with more, only the
				// first two landings after each release do, since dumpCount is reset in
				// releaseRoadObjects.
				if (truck.getNrOfRoadObjects() <= 4) {
					DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.chicken_landing));
				}
				else {
					if (truckState.dumpCount <= 1) {
						DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.chicken_landing));
						++truckState.dumpCount;
					}
				}
				frames.setAngle(0.0);
			}
			// Adds zero once a whole turn is reached, so the rotation freezes at a multiple of 360
			// instead of spinning on.
			object.speedLevel += delta;
		}

		/**
		 * Applies the rotation accumulated by onFrame and finishes the landing once both the
		 * distance and the whole-turn conditions hold.
		 */
		@Override
		public void onStateChanged(UpdateListener source) {

			RoadObject object = (RoadObject) source;
			AnimatedFrames frames = object.getCurrentModelInUse();
			if (frames == null || !frames.isStopped()) {
				return;
			}

			object.setRotation(object.speedLevel);
			if (object.startIndex == 1 && object.getX() - landingOffset >= threshold) {
				// A partial turn keeps the object in play; it rests only when the rotation is a
				// multiple of 360 so it ends upright.
				int modulo = object.speedLevel % (360);
				if (modulo == 0) {
					// Clearing the flag makes both callbacks return early from now on, and the
					// counters go back to their pre-fall values.
					frames.setStopped(false);
					object.startIndex = 0;
					object.speedLevel = 0;
					object.setRotation(0);

					// Counts this landing; when every carried object has landed, the state machine
					// posts releaseRoadObjects.
					truckState.onObjectLanded();
					object.setY(object.speed);
				}
			}
		}
	}

	/**
	 * Drag callbacks this level does not react to; only onPicked and onDropped do work.
	 */
	@Override
	public void onReleased(DragItem dragItem) {}

	@Override
	public void onEntered(DragItem dragItem, DropTarget dropTarget) {}

	@Override
	public void onExited(DragItem dragItem, DropTarget dropTarget) {}

	private TruckView truck;

	private View sceneTintView;

	private BgMusicPlayer backgroundMusic;
	private EngineSoundPlayer engineSound;
	private JakeDragLayer dragLayer;

	/**
	 * The surviving puzzle pieces from setupPlacedPieces: placed piece 0 becomes the first, and
	 * any other filled piece becomes the second.
	 */
	private GameImageViewInterpolated firstAnimatedPiece;
	private GameImageViewInterpolated secondAnimatedPiece;

	private Handler handler = new Handler();
	private ScrollingTileLayout mountainsView;
	private ScrollingStrip hillsBackground;
	private ScrollingLayer roadScroller;
	private GameImageViewInterpolated magicStarsView;
	private PuzzleTheme puzzleData;
	private int currentPieceIndex;
	private int[] pieceFrameIds;
	private int[] pieceResIds;
	private Point[] pieceBounds;
    /**
     * Final piece images created in onDropped, indexed in drop order; pieceFilled and
     * createStartingObjects (which reads index 6) both rely on that order.
     */
    private List<GameImageViewInterpolated> placedPieces;
	/**
	 * Child index in dragLayer where the next placed piece is inserted; it starts at 6 and grows
	 * by one per drop, so placed pieces stack in drop order above the earlier children.
	 */
	private int nextChildIndex;
	private Point[] piecePositions;

	private List<RoadObject> roadObjects;
	private ImageView dumpButton;
	private ImageView rightButton;
	private ImageView leftButton;
	private ImageView roadView;

	private GlobalTouchController.TouchLock touchController;
	private DragController dragController;
	private int pieceCount;
	private int pieceCompletedCount;
	private Point[] pieceSizes;
	private int[] pieceSoundIds;
	private int[] pieceImageIds;
	private ArrayList<View> pieceImageViews;
	/**
	 * For each holder index, the indices of base images in pieceImageViews revealed together with
	 * that holder.
	 */
	private int[][] pieceGroups;
	private SoundPool soundPool;
	private SparseIntArray soundIdMap;
	// menu button
	private ImageView menuButton;
	// move into layer, navigation bar
	private ImageView buttonBar;
	private ImageView menuTouchArea;
	private ImageView puzzleBackground;
	/**
	 * Tag used for every debug log line in this level.
	 */
	String logTag = "truck";
	private List<DragItem> pieceHolders;
	private int slideOffset;
	private ViewRegistry updateScheduler;
	/**
	 * Per drop-order index, whether the placed piece stays in the driving scene; with the array
	 * set in onCreateView only indices 0 and 4 do. Its length caps how many placed pieces
	 * setupPlacedPieces can index.
	 */
	private boolean[] pieceFilled;
	private SoundPlayer soundPlayer;

    /**
     * Gates RoadobjectClickListener; it is false during the intro transition and set true in
     * startEngine.
     */
    private boolean roadObjectsEnabled;

    private TruckStateMachine truckState;
	private ObjectSpawner roadObjectPool;
	private FocusStateTracker lifecycleReporter;
	private DumpStation dumpStation;

	/**
	 * Set by setSceneVisible; while true, onProgress invalidates the tint view on each update.
	 */
	private boolean sceneVisible;

    /**
     * -1 after the left button moves the scene, 1 after the right button, and 0 before any
     * movement; 0 takes the same branches as 1 throughout.
     */
    private int scrollDirection;

    /**
     * Delivery point made of two images: leftImage lives in roadScroller and rightImage behind
     * everything in backgroundScroller. Both share one x, and the station jumps ahead of the truck
     * whenever it falls too far behind the scroll.
     */
    private class DumpStation implements UpdateListener {

		private float xPosition;
		private boolean built = false;
		private boolean shownOnce = false;
		private int stationWidth;
		private ImageView leftImage;
		private ImageView rightImage;
		/**
		 * Five screen widths; relocation triggers once the station lags the scroll by this minus
		 * half a screen.
		 */
		private final int scrollThreshold = DisplayUtil.screenLongSide * 5;

		/**
		 * Example with a screen width of 1000: half is 500, so the trigger is a lag over 4500.
		 * Moving with direction -1 and targetScroll at 4600 from a station at 0, the station jumps
		 * to 4600 + stationWidth + 500. The other direction mirrors this, placing it stationWidth
		 * + 500 below the scroll.
		 */
		private void checkScrollWrap() {
			if (built) {
				float scrollPos = backgroundScroller.targetScroll;
				// xPosition is updated at once so the next frame does not trigger again, while the
				// views themselves move in the posted runnable.
				if (scrollDirection == -1) {
					float distance = scrollPos - xPosition;
					if (distance > scrollThreshold - HALF_SCREEN_WIDTH) {
						xPosition = stationWidth + scrollPos + HALF_SCREEN_WIDTH;
						Log.d(logTag, "showEvery5ScreenWidth: funar det \u00e4eller new x = " + xPosition + "scrollex " + scrollPos);
						postPosition(xPosition);
					}
				} else {
					float distance = xPosition - scrollPos;
					if (distance > scrollThreshold - HALF_SCREEN_WIDTH) {
						xPosition = scrollPos - stationWidth - HALF_SCREEN_WIDTH;
						Log.d(logTag, "showEvery5ScreenWidth: funar det \u00e4eller new x = " + xPosition + "scrollex " + scrollPos);
						postPosition(xPosition);
					}
				}

			}
		}

		/**
		 * View changes go through handler; the first relocation also makes the station visible,
		 * since build leaves it at alpha 0.
		 */
		private void postPosition(final float pos) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					setPosition(pos);
					if (!shownOnce) {
						leftImage.setAlpha(1.0f);
						rightImage.setAlpha(1.0f);
						shownOnce = true;
					}
				}
			});
		}

		@Override
		public void onProgress(double progress) {
		}

		@Override
		public void onStart() {
		}

		/**
		 * The scheduler's per-step call is used only to check whether the station must wrap.
		 */
		@Override
		public void setAngle(float angle) {
			checkScrollWrap();
		}

		@Override
		public void onStop() {
		}

		@Override
		public void onReset() {
			DisplayUtil.recycleViewBackground(rightImage);
			DisplayUtil.recycleViewBackground(leftImage);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onPause() {
		}

		/**
		 * Width is 1428 scaled and height keeps the 1428:563 ratio; y puts the station's bottom on
		 * the top of the button bar. Until built is true, generateObjectOnRoad appends new objects
		 * instead of inserting them below leftImage.
		 */
		synchronized void build() {

			stationWidth = DisplayUtil.scaleWidthRound(1428);
			int height = DisplayUtil.proportionalHeight(stationWidth, 1428.0f, 563.0f);
			float y = buttonBar.getY() - height;
			FrameLayout.LayoutParams params;

			// create background sprites
			rightImage = new ImageView(getContext());
			params = new FrameLayout.LayoutParams(stationWidth, height);
			rightImage.setLayoutParams(params);
			DisplayUtil.setBackgroundNoScale(getResources(), rightImage, R.drawable.truck_dump_station_0);

			leftImage = new ImageView(getContext());
			params = new FrameLayout.LayoutParams(stationWidth, height);
			leftImage.setLayoutParams(params);
			DisplayUtil.setBackgroundNoScale(getResources(), leftImage, R.drawable.truck_dump_station_1);
			leftImage.setY(y);
			rightImage.setY(y);
			rightImage.setAlpha(0.0f);
			leftImage.setAlpha(0.0f);
            built = true;
        }

		/**
		 * True when x lies within half the station width plus 400 scaled pixels of its center;
		 * with width 1428 and padding 400 the cut-off is 1114 from the center.
		 * generateObjectOnRoad uses this to skip spawns on the station.
		 */
		boolean isNear(float x) {
			float padding = DisplayUtil.scaleWidthRound(400);
			float sx = xPosition + stationWidth / 2.0f;
			float delta = stationWidth + padding * 2.0f;
			return Math.abs(sx - x) < delta / 2.0f;
		}

		void setPosition(float x) {
			xPosition = x;
			leftImage.setX(x);
			rightImage.setX(x);
		}
	}

	/**
	 * Full-screen layer whose horizontal scroll eases toward a moving target: setAngle advances
	 * the target and onProgress sets scrollX between the previous and new target. Children are
	 * positioned in scrolled coordinates, so callers add or subtract getScrollX or targetScroll to
	 * convert to screen x.
	 */
	private class ScrollingLayer extends FrameLayout implements UpdateListener {

		/**
		 * targetScroll is the end point of the current step, startScroll its beginning, and
		 * scrollPosition the per-unit speed set by setMovingDirection.
		 */
		private float targetScroll;
		private float scrollPosition;
		private float startScroll;
		private AtomicBoolean scrollEnabled;

		public ScrollingLayer(Context context) {
			super(context);
			scrollEnabled = new AtomicBoolean(false);
			startScroll = 0;
			targetScroll = 0;
		}

		/**
		 * Linear blend rounded to the nearest pixel: start 100, target 140, progress 0.25 gives 35
		 * + 75 + 0.5, so scrollX becomes 110.
		 */
		@Override
		public void onProgress(double progress) {
			if (scrollEnabled.get()) {
				double s1 = targetScroll * progress;
				double s2 = startScroll * (1.0 - progress);
				setScrollX((int) (s1 + s2 + 0.5));
			}
		}

		@Override
		public void onStart() {
		}

		/**
		 * Starts a new step from the previous target; with scrollPosition negative and angle
		 * positive the target grows.
		 */
		@Override
		public void setAngle(float angle) {
			if (scrollEnabled.get()) {
				float dist = scrollPosition * angle;
				startScroll = targetScroll;
				targetScroll = startScroll - dist;
			}
		}

		@Override
		public void onStop() {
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
		 * While disabled, both the target and scrollX stay frozen; checkAndGenerateRoadObjects
		 * also returns early while roadScroller is disabled.
		 */
		public void setScrollEnabled(boolean enable) {
			scrollEnabled.set(enable);
		}
	}

	/*
	* Inner class for the truck game layer, shows the truck image
	*/
	public class TruckView extends GameImageViewInterpolated {

		/**
		 * firstPartView is the cargo layer whose children are the loaded road objects, and
		 * secondPartView is the animated body drawn above it. While stopped, a static unload image
		 * (shadowView) replaces the body.
		 */
		public GameImageViewInterpolated firstPartView;
		public GameImageViewInterpolated secondPartView;
		/**
		 * Lift in pixels applied to the cargo on body frame 0, so the cargo bobs with the body.
		 */
		private final float bobOffset;
		private int shadowResId;
		/**
		 * Last body frame seen by onProgress, so the cargo offset is only rewritten when the frame
		 * changes.
		 */
		private int lastModelFrame = -1;
		private ImageView shadowView;
		/**
		 * Objects counted as carried; it can differ from the cargo child count, because
		 * loadRoadObjectIntoTruck discards objects over the limit without adding them.
		 */
		private List<RoadObject> roadObjectsOnTruck;

		public TruckView(Context context) {
			super(context);
			roadObjectsOnTruck = new ArrayList<RoadObject>();
			bobOffset = DisplayUtil.scaleHeightRound(3);
			setClipChildren(false);
		}

		public void addRoadObject(RoadObject object) {
			roadObjectsOnTruck.add(object);
		}

		public synchronized void clearRoadObjects() {
			roadObjectsOnTruck.clear();
		}

		/**
		 * Must run before the truck is positioned, since createTruck reads the layout params set
		 * here. The cargo view is added before the body so the body draws over it.
		 */
		public void createParts() {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(777), DisplayUtil.scaleHeightRound(426), Gravity.TOP | Gravity.START);
			setLayoutParams(params);
			// create truck body and wheels
			secondPartView = new GameImageViewInterpolated(getContext());
			secondPartView.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height, params.gravity));
			AnimatedFrames bodyAnimationFrames = new AnimatedFrames();
			// create truck body movement animation
			bodyAnimationFrames.setFrameResIds(new int[] { R.drawable.truck_default_0, R.drawable.truck_default_1});
			bodyAnimationFrames.setFrameOrder(new int[] { 0, 1});
			bodyAnimationFrames.setToFrame(0);
			bodyAnimationFrames.setReady(true);
			bodyAnimationFrames.setInitialized(false);
			bodyAnimationFrames.setFrameDuration(16);
			secondPartView.setModels(bodyAnimationFrames);
			secondPartView.onFinished();
			updateScheduler.addVisitor(secondPartView);
			// store unload image drawable id for later reference
			shadowResId = R.drawable.truck_unload_1;
			firstPartView = new GameImageViewInterpolated(getContext());
			firstPartView.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height, params.gravity));
			firstPartView.setClipChildren(false);
			addView(firstPartView);
			addView(secondPartView);
		}

		/**
		 * Reverses stopDriving and sets the truck state back to 1 so road-object taps work again.
		 */
		public synchronized void startDriving() {
			setRunning(true);
			secondPartView.setAlpha(1.0f);
			pendingUpdates.set(1);
			if (shadowView != null) {
				shadowView.setAlpha(0.0f);
				shadowView.setVisibility(View.GONE);
				shadowView.invalidate();
			}
		}

		/**
		 * Creates the unload image on the first call and reuses it after that; hiding the body by
		 * alpha keeps it in the layout for later.
		 */
		public synchronized void stopDriving() {
			setRunning(false);
			if (shadowView == null) {
				shadowView = new ImageView(getContext());
				shadowView.setLayoutParams(new FrameLayout.LayoutParams(secondPartView.getLayoutParams().width, secondPartView.getLayoutParams().height, Gravity.TOP | Gravity.START));
				DisplayUtil.setBackgroundResource(getResources(), shadowView, shadowResId);
				addView(shadowView);
			}
			shadowView.setAlpha(1.0f);
			shadowView.setVisibility(View.VISIBLE);
			shadowView.invalidate();
			secondPartView.setAlpha(0.0f);
		}

		public int getNrOfRoadObjects() {
			return roadObjectsOnTruck.size();
		}

		@Override
		public void onProgress(double progress) {
			super.onProgress(progress);
			AnimatedFrames frames = secondPartView.getCurrentModelInUse();
			if (frames == null) {
				return;
			}
			// The bob is applied only while the body model is initialized, which setRunning
			// controls; when stopped the cargo sits at 0.
			int frameId = frames.getFromFrame();
			// check if new frame
			if (lastModelFrame != frameId) {
				// set vertical position of truck bobbing
				firstPartView.setY(((frames.isInitialized() && (frameId == 0)) ? -bobOffset : 0.0f));
				lastModelFrame = frameId;
			}
		}

		@Override
		public void onReset() {
			super.onReset();
			if (shadowView != null) {
				DisplayUtil.recycleViewBackground(shadowView);
			}
		}

		/**
		 * Toggles the body model's initialized flag, which gates the bobbing in onProgress.
		 */
		public void setRunning(boolean state) {
			AnimatedFrames frames = secondPartView.getCurrentModelInUse();
			if (frames != null) {
				frames.setInitialized(state);
			}
		}
	}

	/**
	 * Taps are ignored while the truck is in state 2 (dumping). A road object in state 1 is
	 * loaded; one in state 2 is bounced, and the compare-and-set to 3 blocks a second bounce until
	 * bounceRoadObject restores 2.
	 */
	private class RoadobjectClickListener extends PointerDownListener {
		@Override
		public void onPointerDown(View view, float pressedX, float pressedY) {
			if (roadObjectsEnabled) {
				if (truck.pendingUpdates.get() == 2) {
					Log.d(logTag, "doClickAction: cant click + roadObjectsEnabled " + roadObjectsEnabled + ", truck.state.get() " + truck.pendingUpdates.get());
					return;
				}
				RoadObject roadObject = (RoadObject) view;
				Log.d(logTag, "doClickAction: roadObject.state. " + roadObject.pendingUpdates.get());
				if (roadObject.pendingUpdates.get() == 1) {
					loadRoadObjectIntoTruck(roadObject);
				}
				else if (roadObject.pendingUpdates.compareAndSet(2, 3)) {
					bounceRoadObject(roadObject);
				}
			}
			else {
				Log.d(logTag, "doClickAction: cant click + roadObjectsEnabled " + roadObjectsEnabled + ", truck.state.get() " + truck.pendingUpdates.get());
			}
		}
	}

	/**
	 * Direction -1 comes from the left button and 1 from the right. Both scrollers get the same
	 * speed so the road and background objects move together; the mountains use the road factor.
	 */
	private synchronized void setMovingDirection(int direction) {
		// change direction property of all scrolling layers
		mountainsView.speed = roadParallaxFactor * direction;
		hillsBackground.speed = hillParallaxFactor * direction;
		roadScroller.scrollPosition = -direction * truckParallaxFactor;
		backgroundScroller.scrollPosition = -direction * truckParallaxFactor;
		// Direction 1 gives the surviving pieces scale -4, matching what setupPlacedPieces sets at
		// first; direction -1 gives 4.
		applyScrollSpeed(direction * -4.0f);
		// start all scrolling layers
		mountainsView.setRunning(true);
		hillsBackground.setRunning(true);
		roadScroller.setScrollEnabled(true);
		backgroundScroller.setScrollEnabled(true);
		setRoadObjectsMoving(true);
		scrollDirection = direction;
	}

	/**
	 * Sets the object's model scale sign from the current direction so it matches the way the
	 * scene is moving.
	 */
	private void tiltRoadObject(RoadObject roadObject) {
		AnimatedFrames frames;
		frames = roadObject.getCurrentModelInUse();
		frames.setScale(scrollDirection == -1 ? 11.6f : -11.6f);
	}

	/**
	 * The bar's top sits at 590 scaled; road, truck, dump station and spawned objects are all
	 * placed relative to buttonBar.getY().
	 */
	private void createButtonBar() {
		buttonBar = new ImageView(getContext());
		int y = DisplayUtil.roundScaleHeight(590.0f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(186), Gravity.TOP | Gravity.START);
		buttonBar.setLayoutParams(params);
		buttonBar.setY(y);
		buttonBar.setX(0.0f);
		DisplayUtil.setBackgroundNoScale(getResources(), buttonBar, R.drawable.iphone5_firetruck_buttonbar);
		dragLayer.addView(buttonBar);
	}

	/**
	 * Callers here only pass false. Both scrollers are always disabled, while the hills,
	 * mountains, surviving pieces and tint follow the argument.
	 */
	private void setControlsEnabled(boolean enabled) {
		mountainsView.setRunning(enabled);
		hillsBackground.setRunning(enabled);
		backgroundScroller.setScrollEnabled(false);
		roadScroller.setScrollEnabled(false);
		setRoadObjectsMoving(enabled);
		setSceneVisible(enabled);
	}

	/**
	 * Example with a screen width of 1000, square 179, right-button width 360, padding 50 and gap
	 * 30: the total is 1029, so the first arrow starts at 50 + 179 - 29 = 200. The second starts
	 * at 590 and ends at 950, leaving the same 50 margin on the right as on the left.
	 */
	private void createControlButtons() {
		final int buttonY = DisplayUtil.roundScaleHeight(579.0f);
		final int squareSize = DisplayUtil.scaleHeightRound(179);
		final float leftPadding = DisplayUtil.screenLongSide * 0.05f;
		final int rightButtonWidth = DisplayUtil.proportionalWidth(squareSize, 179.0f, 360.0f);
		final float scaledDelta = DisplayUtil.screenLongSide * 0.03f;
		float totalButtonsSpace = rightButtonWidth * 2 + squareSize + scaledDelta + 2.0f * leftPadding;
		// create dump/stop button
		createDumpButton(squareSize, leftPadding, buttonY);
		// create movement buttons
		float leftButtonX = leftPadding + (squareSize + (DisplayUtil.screenLongSide - totalButtonsSpace));
		createRightButton(squareSize, rightButtonWidth, leftButtonX, buttonY);
		createLeftButton(squareSize, rightButtonWidth, leftButtonX + (rightButtonWidth + scaledDelta), buttonY);
		dragLayer.addView(dumpButton);
		dragLayer.addView(rightButton);
		dragLayer.addView(leftButton);
	}

	private void setMenuTouchEnabled(boolean enabled) {
		touchController.setViewEnabled(menuTouchArea, enabled);
	}

	/**
	 * Builds the hidden scattered base images and one drop target per frame id, with a padding of
	 * 18% of the short side. The loop index becomes the target id that onDropped uses for
	 * pieceImageViews, pieceSoundIds and pieceFrameIds.
	 */
	private void createPieces() {
		pieceImageViews = new ArrayList<>();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		final int padding = (int) (DisplayUtil.screenShortSide * 0.18f);
		// create pieces and apply properties
		View pieceView;
		Resources resources = getResources();
		for (int i = 0, pieceCount = pieceFrameIds.length; i < pieceCount; ++i) {
			pieceView = new ImageView(getContext());
			DisplayUtil.setBackgroundDrawable(pieceView, DisplayUtil.getDrawable(resources, pieceImageIds[i]));
			Point piecePosition = pieceBounds[i];
			int width = DisplayUtil.scaleWidthRound(piecePosition.x);
			int height = DisplayUtil.scaleHeightRound(piecePosition.y);
			Point pieceOffset = piecePositions[i];
			int leftMargin = DisplayUtil.roundScaleWidth(pieceOffset.x);
			int topMargin = DisplayUtil.roundScaleHeight(pieceOffset.y);

			// set pieces border
			FrameLayout.LayoutParams pieceParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			pieceParams.setMargins(leftMargin, topMargin, 0, 0);
			pieceView.setLayoutParams(pieceParams);
			dragLayer.addView(pieceView);
			pieceImageViews.add(pieceView);
			pieceView.setAlpha(0.0f);
			Rect pieceBounds = new Rect(leftMargin, topMargin, width + leftMargin, height + topMargin);
			DropTarget dropTarget = new DropTarget(this, i, pieceBounds, padding);
			dragController.addTarget(dropTarget);
		}
	}

	/**
	 * Precondition: currentPieceIndex is below the holder count; onDropped calls this only while
	 * pieces remain. Each call reveals one holder and its linked base images, then advances the
	 * index.
	 */
	private void showNextPiece () {
		DragItem target = pieceHolders.get(currentPieceIndex);
		View pieceView = (View) target.getView().get();
		if (pieceView != null) {
			pieceView.setAlpha(1.0f);
			target.setEnabled(true);
		}

		for (int index: pieceGroups[currentPieceIndex]) {
			pieceImageViews.get(index).setAlpha(1.0f);
		}

		++currentPieceIndex;
	}

	/**
	 * Added as a child of the truck so it moves with it; it plays the horn through soundPool.
	 */
	private void createHornTouchArea() {
		// create touch area
		View hornTouchArea = new View(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(240), DisplayUtil.scaleHeightRound(250),
				Gravity.TOP | Gravity.START);
		hornTouchArea.setLayoutParams(params);
		hornTouchArea.setOnTouchListener(new PointerDownListener() {
			@Override
			public void onPointerDown(View view, float touchX, float touchY) {
				DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.a008896732_truck_horn_real));
			}
		});
		if (!DisplayUtil.isCoordsEnabled()) {
			hornTouchArea.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
		}
		hornTouchArea.setY(DisplayUtil.roundScaleHeight(150.0f));
		touchController.addView(hornTouchArea, true);
		truck.addView(hornTouchArea);
	}

	/**
	 * Removing DUMP lets isViewInZone accept the movement and dump buttons again.
	 */
	private void onTruckUnloadComplete() {
		truck.startDriving();
		soundPlayer.playSound(getContext(), com.calnedor.appforchildren.R.raw.a024710402_closing_car_door);
		engineSound.fadeTo(500, 0.7f);
		truckState.removeState(TruckAction.DUMP);
	}

	/**
	 * Sits in the top-right corner with a 222:210 height-to-width ratio; its rectangle also
	 * becomes the drag touch bounds in onCreateView.
	 */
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
	 * Needs puzzleBackground and pieceImageViews to exist, since it reads the background's margins
	 * and ends by revealing the first holder and its group.
	 */
	private void createPuzzlePieces() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		pieceHolders = new ArrayList<>();
		dragLayer.setDragController(dragController);
		// space for the puzzle
		Resources resources = getResources();
		Point[] canvasPositions = puzzleData.getSlotPositions();
		int backgroundWidth = puzzleBackground.getLayoutParams().width;
		float backgroundLeftPos = ((FrameLayout.LayoutParams) puzzleBackground.getLayoutParams()).leftMargin;
		int backgroundMiddle = (int) (backgroundLeftPos + backgroundWidth / 2.0f);
		int index = 0;
		// define model data
		for (int resId: pieceResIds) {
			AnimatedModelView pieceHolder = new AnimatedModelView(getContext());
			DisplayUtil.setBackgroundDrawable(pieceHolder, DisplayUtil.getDrawable(resources, resId));

			// With inJustDecodeBounds set, the decode only fills outWidth and outHeight, giving
			// the image's native size without loading pixels.
			BitmapFactory.decodeResource(getResources(), resId, options);
			int height = DisplayUtil.scaleHeightRound(options.outHeight);
			int width = DisplayUtil.scaleWidthRound(options.outWidth);

			// set pieces border
			Point piecePosition = pieceSizes[index];
            int piecePositionX = piecePosition.x;
            int piecePositionY = piecePosition.y;
			int pieceScaledWidth = DisplayUtil.scaleWidthRound(piecePositionX);
			int pieceScaledHeight = DisplayUtil.scaleHeightRound(piecePositionY);
			Point canvasPosition = canvasPositions[index];
			int leftMargin = DisplayUtil.roundScaleWidth(canvasPosition.x);
			int topMargin = DisplayUtil.roundScaleHeight(canvasPosition.y);

			// On wide screens each holder shrinks to 89% and is centered on the puzzle background,
			// nudged right by 2% of its width.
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

			// The drag scale is native size over holder size, never below 1: native 300 and holder
			// 200 give 1.5, while native 150 gives 1.0. onPicked animates the piece to this scale.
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
	 * Draws the back button and a larger invisible touch area (1.2 times its size) over it; only
	 * the touch area is registered, so setMenuTouchEnabled switches the button.
	 */
	private void createMenuButton() {
		Resources resources = getResources();
		// background = main menu image
		int topMargin = DisplayUtil.roundScaleHeight(-11.0f);
		int leftMargin = DisplayUtil.proportionalWidth(topMargin, -11.0f, -13.0f);
		menuButton = new ImageView(getContext());
		DisplayUtil.setBackgroundDrawable(menuButton, DisplayUtil.getDrawable(resources, puzzleData.getBackButtonImage()));
		int height = DisplayUtil.scaleHeightRound(108);
		float heightF = height;
		int width = DisplayUtil.proportionalWidth(heightF, 108.0f, 132.0f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
		params.setMargins(leftMargin, topMargin, 0, 0);
		menuButton.setLayoutParams(params);
		// A transparent filter leaves the image unchanged; the tap handler later swaps in a
		// darkening filter.
		menuButton.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);

		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int) (width * 1.2f), (int) (heightF * 1.2f),
				Gravity.TOP | Gravity.START);
		menuTouchArea = new ImageView(getContext());
		menuTouchArea.setAlpha(0.0f);
		menuTouchArea.setLayoutParams(params2);
		menuTouchArea.setOnTouchListener(new PressReleaseListener() {
			@Override
			public void onTap(View view) {
				menuButton.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
				DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.buttonclick));
				openMenu();
			}
		});
		touchController.addView(menuTouchArea, true);
		dragLayer.addView(menuButton);
		dragLayer.addView(menuTouchArea);
	}

	/**
	 * Runs when every dumped object has landed. It moves the cargo back onto the road in their
	 * original stacking order, makes them tappable again, resets the per-unload counters and
	 * restarts the truck after 200 ms.
	 */
	private void releaseRoadObjects() {
		int objectCount = truck.firstPartView.getChildCount();
		float startingPointX = truck.getX();
		float startingPointY = truck.getY();
		RoadObject[] objectCollection = new RoadObject[objectCount];
		int ptr = 0;
		RoadObject object;
		// Reversed so the topmost child comes first; inserting each one at index 0 of roadScroller
		// then rebuilds the original order. For cargo A, B, C the road gets C, then B before it,
		// then A, giving A, B, C below the existing children.
		for (int i = objectCount - 1; i >= 0; --i) {
			objectCollection[ptr] = (RoadObject) truck.firstPartView.getChildAt(i);
			++ptr;
		}
		// Adds the road's scroll so cargo-local positions become road-scroller positions at the
		// same spot on screen.
		float sx = startingPointX + roadScroller.getScrollX();
		RoadObject lastObject = null;
		View supportView = null;
		// First RoadObject among the road's first two children, used to anchor the touch order of
		// the first released object; getChildAt returns null past the end, so the instanceof test
		// is false for a missing second child.
		if (roadScroller.getChildCount() > 0) {
			if (roadScroller.getChildAt(0) instanceof RoadObject) {
				supportView = roadScroller.getChildAt(0);
			} else if (roadScroller.getChildAt(1) instanceof RoadObject) {
				supportView = roadScroller.getChildAt(1);
			}
		}
		for (int i = 0; i < objectCount; ++i) {
			object = objectCollection[i];
			// move back onto the road scroller
			object.isDestroyed = true;
			// isDestroyed set to true makes getObjectParent report roadScroller from now on.
			moveViewBetweenGroups(truck.firstPartView, roadScroller, object, 0, null, sx, startingPointY);
			// update touch area
			object.pendingUpdates.set(1);
			touchController.removeView(object);
			// Each object goes just before the previous one in the touch order, mirroring the view
			// order just rebuilt.
			if (lastObject != null) {
				touchController.addViewBefore(object, lastObject, true);
			}
			else if (supportView != null) {
				touchController.addViewBefore(object, supportView, true);
			}
			else {
				touchController.addView(object, true);
			}
			object.stopCurrentModel();
			lastObject = object;
		}

		// Clearing the count here is required: onObjectLanded compares its counter with this size
		// on the next dump.
		truck.clearRoadObjects();
		truckState.forwardCount = 0;
		truckState.dumpCount = 0;
		truckState.landingCounter.set(0);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					onTruckUnloadComplete();
				}
			}
		}, 200);
	}

	/**
	 * Slot index is the count after the object was added. The offset is -60 for slots 5–9, -40 for
	 * 10–14, -70 for 15–21, -120 from 22, and -50 otherwise; slot 7 therefore gets -60. It is
	 * scaled with scaleWidthRound.
	 */
	private float computeRoadObjectY(RoadObject object) {
		int index = truck.getNrOfRoadObjects() -1;
		int verticalPosVariance;
		if (index >= 5 && index <= 9) {
			verticalPosVariance = -60;
		}
		else if (index >= 10 && index <= 14) {
			verticalPosVariance = -40;
		}
		else if (index >= 15 && index <= 21) {
			verticalPosVariance = -70;
		}
		else if (index >= 22) {
			verticalPosVariance = -120;
		}
		else {
			verticalPosVariance = -50;
		}
		float variance = DisplayUtil.scaleWidthRound(verticalPosVariance);

		// Centers the object vertically in the cargo, 15 scaled pixels lower, except slots 2 and 4
		// which sit 5 higher; startX and the band offset are added to that.
		float sy;
		if (index == 2 || index == 4) {
			sy = truck.firstPartView.getHeight() / 2.0f - object.getLayoutParams().height / 2.0f - DisplayUtil.scaleHeightRound(5);
		}
		else {
			sy = truck.firstPartView.getHeight() / 2.0f - object.getLayoutParams().height / 2.0f + DisplayUtil.scaleHeightRound(15);
		}
		return sy + object.startX + variance;
	}

	/**
	 * Called from onFinished, but acts only on every tenth call and only while the road scroller
	 * is moving. It drops on-road objects far from the truck and posts a spawn if the window on
	 * the travel side is empty.
	 */
	private void checkAndGenerateRoadObjects() {
		if (roadScroller == null || !roadScroller.scrollEnabled.get()) {
			return;
		}
		if ((++truckState.landedCount) % 10 == 0) {
			float x = truck.getX() + truck.getWidth() / 2.0f;
			float leftRange = x - ROAD_OBJECT_SPACING;
			float rightRange = ROAD_OBJECT_SPACING + x;
			boolean placeTaken = false;
			// check if an object already exist within range and near
			List<RoadObject> toRemove = null;
			// Direction 1 or 0 checks the window to the left of the truck center; -1 checks the
			// window to the right. Example with center 500, range 1300 and spacing 5000: the
			// window is [-800, 500], and objects centered at -4500 or below, or 5500 or above, are
			// removed.
			if (scrollDirection != -1) {
				float targetScroll = roadScroller.targetScroll;
				float spawnRangeLeft = x - objectSpawnRange;
				float spawnRangeRight = x;
				RoadObject roadObject = roadObjectPool.getObject(0);
				for (int i = 0; roadObject != null; roadObject = roadObjectPool.getObject(++i)) {
					// Subtracting the road's target scroll turns the object's scroller x into a
					// screen x.
					float objectX = roadObject.getX() + roadObject.getWidth() / 2.0f - targetScroll;
					// only objects lying on the road
					if (roadObject.pendingUpdates.get() != 1) {
						continue;
					}
					// An object inside the window blocks spawning; one between the window and the
					// removal limits is left alone.
					if ((objectX >= spawnRangeLeft && objectX <= spawnRangeRight)) {
						placeTaken = true;
					}
					else if (objectX <= leftRange || objectX >= rightRange) {
						if (toRemove == null) {
							toRemove = new ArrayList<>();
						}
						toRemove.add(roadObject);
					}
				}

				if (toRemove == null) {
					Log.d(logTag, "checkAndGenerateNewRoadobjects: nothing to remove");
				}
				else {
					// Removal is collected after the loop so the pool is not changed while
					// getObjectIndex walks it; the view removal itself is posted to handler.
					for (final RoadObject removed: toRemove) {
						Log.d(logTag, "checkAndGenerateNewRoadobjects: removeing apa toremomve size " + toRemove.size());
						roadObjects.remove(removed);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getActivity() != null) {
									ViewGroup parent = getObjectParent(removed);
									parent.removeView(removed);
								}
							}
						});
						roadObjectPool.remove(removed);
						touchController.removeView(removed);
					}

					Log.d(logTag, "checkAndGenerateNewRoadobjects: did remove nr of object apa" + roadObjectPool.count());
				}
			}
			else {

				float targetScroll = roadScroller.targetScroll;
				float spawnRangeLeft = x;
				float spawnRangeRight = objectSpawnRange + x;
				RoadObject roadObject = roadObjectPool.getObject(0);
				for (int i = 0; roadObject != null; roadObject = roadObjectPool.getObject(++i)) {
					float objectX = roadObject.getX() + roadObject.getWidth() / 2.0f - targetScroll;
					// only objects lying on the road
					if (roadObject.pendingUpdates.get() != 1) {
						continue;
					}
					if ((objectX <= spawnRangeRight && objectX >= spawnRangeLeft)) {
						placeTaken = true;
					}
					else if (objectX <= leftRange || objectX >= rightRange) {
						if (toRemove == null) {
							toRemove = new ArrayList<>();
						}
						toRemove.add(roadObject);
					}
				}

				if (toRemove == null) {
					Log.d(logTag, "checkAndGenerateNewRoadobjects: nothing to remove");
				}
				else {
					for (final RoadObject removed: toRemove) {
						Log.d(logTag, "checkAndGenerateNewRoadobjects: removeing apa");
						roadObjects.remove(removed);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (getActivity() != null) {
									ViewGroup parent = getObjectParent(removed);
									parent.removeView(removed);
								}
							}
						});
						roadObjectPool.remove(removed);
						touchController.removeView(removed);
					}

					Log.d(logTag, "checkAndGenerateNewRoadobjects: did remove nr of object apa" + roadObjectPool.count());
				}
			}

			// With no on-road object in the window, one spawn is posted; generateObjectOnRoad may
			// still skip it near the dump station.
			if (!placeTaken) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							generateObjectOnRoad();
						}
					}
				});
			}
		}
	}

	/**
	 * Runs 1300 ms after a dump with cargo and does nothing until the station has appeared once.
	 */
	private void checkDeliverySuccess() {
		if (!dumpStation.shownOnce) {
			return;
		}
		float centerX = truck.getX() + truck.getWidth() / 2.0f;
		// check if delivery was hit
		float relativeDumpX = dumpStation.leftImage.getX() - roadScroller.getScrollX();
		float relativeCenterPos = truck.getX() + truck.getWidth() - DisplayUtil.scaleWidthRound(40);
		// A hit needs the truck's right edge, less 40 scaled, to reach the station and the truck
		// center to be within the first 55% of its width. Example: station at 300, width 1428,
		// truck at 200, width 777: 937 ≥ 300 and 588.5 ≤ 1085.4, so both success sounds play.
		if (relativeCenterPos >= relativeDumpX && centerX <= relativeDumpX + dumpStation.leftImage.getWidth() * 0.55f) {
			soundPlayer.playSound(getContext(), R.raw.success_jippie);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						soundPlayer.playSound(getContext(), R.raw.sucess5);
					}
				}
			}, 500);
		}
	}

	private void createRightButton(int buttonSize, int width, float x, int y) {
		rightButton = new ImageView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, buttonSize, Gravity.TOP | Gravity.START);
		rightButton.setLayoutParams(params);
		rightButton.setX(x);
		rightButton.setY(y);
		rightButton.setAlpha(0.0f);
		DisplayUtil.setBackgroundResource(getResources(), rightButton, R.drawable.truck_button_right_blackgrey);
		TouchHoldListener listener = new TouchHoldListener(true) {
			@Override
			public void onReleased() {
				// Stops only when the button's zone is allowed, but always removes BACKWARD so a
				// rejected press cannot leave the state stuck.
				if (truckState.isActive() && truckState.isViewInZone(rightButton)) {
					setControlsEnabled(false);
					engineSound.setPlaybackRate(1.0f);
					engineSound.setVolume(0.7f);
				}
				truckState.removeState(TruckAction.BACKWARD);
			}

			@Override
			public void onLongPressed() {
			}

			@Override
			public void onPressed() {
				// Accepted only while held actions are a subset of NONE and BACKWARD, so a held
				// left button or a dump in progress blocks it.
				if (truckState.isActive() && truckState.isViewInZone(rightButton)) {
					setMovingDirection(1);
					truckState.addState(TruckAction.BACKWARD);
					engineSound.setPlaybackRate(1.2f);
					engineSound.setVolume(0.85f);
				}
			}

			@Override
			public void onCancelled() {
				if (truckState.isActive() && truckState.isViewInZone(rightButton)) {
					setControlsEnabled(false);
					engineSound.setPlaybackRate(1.0f);
					engineSound.setVolume(0.7f);
				}
				truckState.removeState(TruckAction.BACKWARD);
			}
		};
		rightButton.setOnTouchListener(listener);
		touchController.addView(rightButton, true);
	}

	/**
	 * The tint view exists only when coordinates are disabled; every later use checks the same
	 * condition, so it is never read while null.
	 */
	private void createSceneTint() {
		if (!DisplayUtil.isCoordsEnabled()) {
			FrameLayout.LayoutParams params;
			sceneTintView = new View(getContext());
			params = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide);
			sceneTintView.setLayoutParams(params);
			dragLayer.addView(sceneTintView);
			sceneTintView.setAlpha(0.0f);
		}
	}

	/**
	 * The dump is accepted by TruckStateMachine.onViewDump only while the machine is active and no
	 * other action is held.
	 */
	private void createDumpButton(int buttonSize, float x, int y) {
		dumpButton = new ImageView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.START);
		dumpButton.setLayoutParams(params);
		dumpButton.setX(x);
		dumpButton.setY(y);
		dumpButton.setAlpha(0.0f);
		DisplayUtil.setBackgroundResource(getResources(), dumpButton, R.drawable.truck_button_dump);
		dumpButton.setOnTouchListener(new HighlightTouchListener(true) {
			@Override
			public void onPressed(View view) {
				truckState.onViewDump(dumpButton);
			}
		});
		touchController.addView(dumpButton, true);
	}

	/**
	 * Mirrors the right button, with direction -1 and the FORWARD action.
	 */
	private void createLeftButton(int buttonSize, int width, float x, int y) {
		leftButton = new ImageView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, buttonSize, Gravity.TOP | Gravity.START);
		leftButton.setLayoutParams(params);
		leftButton.setX(x);
		leftButton.setY(y);
		leftButton.setAlpha(0.0f);
		DisplayUtil.setBackgroundResource(getResources(), leftButton, R.drawable.truck_button_left_blackgrey);
		TouchHoldListener listener = new TouchHoldListener(true) {
			@Override
			public void onReleased() {
				if (truckState.isActive() && truckState.isViewInZone(leftButton)) {
					setControlsEnabled(false);
					engineSound.setPlaybackRate(1.0f);
					engineSound.setVolume(0.7f);
				}
				truckState.removeState(TruckAction.FORWARD);
			}

			@Override
			public void onLongPressed() {
			}

			@Override
			public void onPressed() {
				if (truckState.isActive() && truckState.isViewInZone(leftButton)) {
					setMovingDirection(-1);
					truckState.addState(TruckAction.FORWARD);
					engineSound.setPlaybackRate(1.2f);
					engineSound.setVolume(0.85f);
				}
			}

			@Override
			public void onCancelled() {
				if (truckState.isActive() && truckState.isViewInZone(leftButton)) {
					setControlsEnabled(false);
					engineSound.setPlaybackRate(1.0f);
					engineSound.setVolume(0.7f);
				}
				truckState.removeState(TruckAction.FORWARD);
			}
		};
		leftButton.setOnTouchListener(listener);
		touchController.addView(leftButton, true);
	}

	/**
	 * The null check makes repeated calls build the mountains only once.
	 */
	private void createMountains() {
		if (mountainsView == null) {
			// set position and tiles of mountains
			mountainsView = new ScrollingTileLayout(getContext(), truckState);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(370),
					Gravity.TOP | Gravity.START);
			mountainsView.setY(DisplayUtil.roundScaleHeight(220.0f));
			mountainsView.setLayoutParams(params);
			int[] mountains = new int[] {
					R.drawable.truck_hills_1_0, R.drawable.truck_hills_1_1,
					R.drawable.truck_hills_1_2
			};
			mountainsView.init(mountains, roadParallaxFactor, DisplayUtil.roundScaleWidth(10.0f), DisplayUtil.roundScaleWidth(10.0f),
					DisplayUtil.scaleWidthRound(150) - DisplayUtil.screenLongSide);
			dragLayer.addView(mountainsView);
			updateScheduler.addVisitor(mountainsView);
		}
	}

	private void createRoad() {
		FrameLayout.LayoutParams params;
		roadView = new ImageView(getContext());
		params = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(127), Gravity.TOP | Gravity.START);
		roadView.setLayoutParams(params);
		// Puts the road's bottom edge on the top of the button bar.
		roadView.setY(buttonBar.getY() - roadView.getLayoutParams().height);
		DisplayUtil.setBackgroundResource(getResources(), roadView, R.drawable.iphone5_truck_road);
		dragLayer.addView(roadView);
	}

	/**
	 * Five tiles scrolled by ScrollingStrip at the hill factor; it shares the mountains' y.
	 */
	private void createHills() {
		int yPos = DisplayUtil.roundScaleHeight(220.0f);
		int[] hills = new int[] { R.drawable.truck_hills_0_0, R.drawable.truck_hills_0_1,
				R.drawable.truck_hills_0_2, R.drawable.truck_hills_0_1, R.drawable.truck_hills_0_2
		};
		hillsBackground = new ScrollingStrip(getContext());
		hillsBackground.setY(yPos);
		hillsBackground.init(getContext(), hills, hillParallaxFactor);
		updateScheduler.addVisitor(hillsBackground);
		dragLayer.addView(hillsBackground);
	}

	private void onDumpComplete() {
		// State 2 makes RoadobjectClickListener ignore taps until startDriving sets 1.
		truck.pendingUpdates.set(2);
		soundPlayer.playSound(getContext(), com.calnedor.appforchildren.R.raw.a039894003_truck_air_brake_01);
		dropRoadObjects();
	}

	/**
	 * Scrollers, starting objects and the truck are built at once, in that required order. The
	 * rest is posted so it runs after the current drop callback returns.
	 */
	private void onAllPiecesPlaced() {
		roadObjectsEnabled = false;
		createScrollers();
		createStartingObjects();
		createTruck();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					createMagicStars();
					setupPlacedPieces();
					removePuzzleBackground();
					createControlButtons();
					animateIntoScene();
					menuButton.bringToFront();
					menuButton.invalidate();
				}
			}
		});
	}

	private void removePuzzleBackground() {
		dragLayer.removeView(puzzleBackground);
		DisplayUtil.recycleViewBackground(puzzleBackground);
	}

	/**
	 * Lifts the object 14 scaled pixels and drops it back 370 ms later. The compare-and-set both
	 * restores state 2 and skips the reset if the state has changed since the tap set 3.
	 */
	private void bounceRoadObject(final RoadObject roadObject) {
		float smallBounceAmount = DisplayUtil.scaleHeightRound(14);
		final float ypFos = roadObject.getY();
		roadObject.setY(ypFos - smallBounceAmount);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					if (roadObject.pendingUpdates.compareAndSet(3, 2)) {
						roadObject.setY(ypFos);
					}
				}
			}
		}, 370);
		soundPlayer.playSound(getContext(), roadObject.variant);
	}

	private void loadBackground() {
		int imageId = R.drawable.iphone5_truck_background;
        DisplayUtil.setBackgroundResource(getResources(), dragLayer, imageId);
	}

	/**
	 * Sets the model scale of both surviving pieces; either may be null or already removed by
	 * OffscreenRemover.
	 */
	private void applyScrollSpeed(float direction) {
		if (firstAnimatedPiece != null) {
			AnimatedFrames angles = firstAnimatedPiece.getCurrentModelInUse();
			if (angles != null) {
				angles.setScale(direction);
			}
		}
		if (secondAnimatedPiece != null) {
			AnimatedFrames angles = secondAnimatedPiece.getCurrentModelInUse();
			if (angles != null) {
				angles.setScale(direction);
			}
		}
	}

	/**
	 * Tips the cargo out: each child gets a tilt, a shift of 125 right and 40 up (scaled), a fall
	 * distance and a spin delay, then its fall starts. Sounds are staggered, and a truck with
	 * nothing aboard restarts after 1400 ms, since no landing would trigger releaseRoadObjects.
	 */
	private void dropRoadObjects() {
		truck.setRunning(false);
		engineSound.fadeOut(200);
		truck.stopDriving();
		SparseIntArray massCreatedSounds = new SparseIntArray();
		float deltaX = DisplayUtil.scaleWidthRound(125);
		float deltaY = DisplayUtil.scaleHeightRound(-40);
		// Vertical distance from the truck's top to the road's bottom edge, the base for each fall
		// distance.
		float availableTravelRange = roadView.getY() + roadView.getHeight() - truck.getY();
		int objectCount = truck.firstPartView.getChildCount();
		int sound = 50;
		int nrOfRoadObjects = 0;
		for (int i = 0; i < objectCount; ++i) {
			RoadObject object = (RoadObject) truck.firstPartView.getChildAt(i);
			++nrOfRoadObjects;
			// State 3 keeps the object from being tapped while it falls.
			object.pendingUpdates.set(3);
			object.isOnRoad = false;
			AnimatedFrames modelData = object.getCurrentModelInUse();
			modelData.setScaleAndAngle(DisplayUtil.nextRandom(6) + 10, -54.0);
			object.setX(object.getX() + deltaX);
			object.setY(object.getY() + deltaY);
			// Example: range 400, height 100, first child (0.92), lane 0 (+0.01): 368 - 100 + 1 =
			// 269 pixels of fall.
			object.speed = getObjectSpeedFactor(i) * availableTravelRange - object.getHeight() + object.getHeight() * getObjectOffsetFactor(object);
			// get distance delay
			object.sortKey = truckState.getRandomDelay();
			if (object.sortKey == 11) {
				object.sortKey = 12;
			}
			// Starting the spin at three steps in means the first whole turn comes after (360 /
			// sortKey - 3) frames.
			object.speedLevel = object.sortKey * 3;
			object.setRotation(object.speedLevel);

			int soundToPlay = -1;
			// Lane 1 objects play at most one sound per unload, through forwardCount; others play
			// once per distinct layer value.
			if (object.laneIndex == 1) {
				if (truckState.forwardCount == 0) {
					soundToPlay = object.layer;
					++truckState.forwardCount;
				}
			} else if (massCreatedSounds.get(object.layer, -1) == -1) {
				massCreatedSounds.put(object.layer, 0);
				soundToPlay = object.layer;
			}

			if (soundToPlay >= 0) {
				final int variant = soundToPlay;
				// Delays start at 120 ms and grow by 20 per child until they reach 280 ms, since
				// sound stops rising after 210.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							soundPlayer.playSound(getContext(), variant);
						}
					}
				}, sound + 70);
			}
			if (sound <= 200) {
				sound += 20;
			}
			modelData.setStopped(true);
		}
		if (nrOfRoadObjects >= 7) {
			playCrashSounds(nrOfRoadObjects);
		}
		// With no cargo, onObjectLanded never fires, so the restart is posted here directly.
		if (nrOfRoadObjects == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						onTruckUnloadComplete();
					}
				}
			}, 1400);
		}
		else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkDeliverySuccess();
				}
			}, 1300);
		}
	}

	/**
	 * The stopped flag on these models is what OffscreenRemover watches, so setting it lets the
	 * pieces drift off and be removed.
	 */
	private void setRoadObjectsMoving(boolean enable) {
		if (firstAnimatedPiece != null) {
			AnimatedFrames frames = firstAnimatedPiece.getCurrentModelInUse();
			if (frames != null) {
				frames.setStopped(enable);
			}
		}
		if (secondAnimatedPiece != null) {
			AnimatedFrames frames = secondAnimatedPiece.getCurrentModelInUse();
			if (frames != null) {
				frames.setStopped(enable);
			}
		}
	}

    /**
     * Does nothing when coordinates are enabled, since the tint view was never created then.
     * Passing false sets sceneVisible and the tint alpha to 1, and passing true clears both.
     */
    private void setSceneVisible(boolean show) {
		if (!DisplayUtil.isCoordsEnabled()) {
			sceneVisible = !show;
			sceneTintView.setAlpha(show ? 0.0f : 1.0f);
		}
    }

    /**
	 * Enables or disables taps on road objects.
	 * @param enable Whether road objects react to taps
	 */
	private void setRoadObjectsEnabled(boolean enable) {
		roadObjectsEnabled = enable;
	}

	/**
	 * The value from getRandomCount picks a lane factor and how many objects to spawn: 5 gives
	 * two, 6 gives three, and every other value gives one.
	 */
	private void generateObjectOnRoad() {
		// generate and add object on road
		int aka = truckState.getRandomCount();
		int objectCount = 1;
		float laneFactor = 1.2f;
        float y;
		float x;

		// 0 and 6 keep 1.2, 4 and 5 use fixed factors, and any other value is used as the factor
		// itself.
		switch (aka) {
			case 0:
				break;
			case 4:
				laneFactor = 2.8f;
				break;
			case 5:
				laneFactor = 3.0f;
				break;
			case 6:
				break;
			default:
				laneFactor = aka;
				break;
		}
		// spawn position relative to the truck center
		x = truck.getX() + truck.getWidth() / 2.0f;
		// Example with width 1000, center 500 and range 1300: direction -1 gives (500 + 1300 -
		// 1000) / 1.2 + 1000 ≈ 1667, past the right edge; the other direction gives (500 - 1300) /
		// 1.2 ≈ -667, past the left edge.
		if (scrollDirection == -1) {
			x += objectSpawnRange;
			x -= DisplayUtil.screenLongSide;
			x /= laneFactor;
			x += DisplayUtil.screenLongSide;
		}
		else {
			x -= objectSpawnRange;
			x /= laneFactor;
		}
		// Adding the scroll turns the screen x into road-scroller coordinates.
		x += roadScroller.getScrollX();
		if (dumpStation != null && dumpStation.isNear(x)) {
			Log.d(logTag, "generateObjectOnRoad: la ICKE till object");
			return;
		}

		Log.d(logTag, "generateObjectOnRoad: la till object");

		objectCount = aka == 5 ? 2 : aka == 6 ? 3 : 1;
		for (int i = 0; i < objectCount; ++i) {
			RoadObject roadObject = roadObjectPool.spawnRandom(getContext());
			// The first object sits centered on x, 5 scaled pixels above the bar; the second and
			// third are 200 and 350 further left and 3 above it, each shifted by its own startY.
			switch (i) {
				case 0:
					roadObject.setX(x - roadObject.getLayoutParams().width / 2.0f);
					y = buttonBar.getY() - roadObject.getLayoutParams().height - DisplayUtil.scaleHeightRound(5);
					roadObject.setY(y + roadObject.startY);
					break;
				case 1:
					roadObject.setX(x - roadObject.getLayoutParams().width / 2.0f - DisplayUtil.scaleWidthRound(200));
					y = buttonBar.getY() - roadObject.getLayoutParams().height - DisplayUtil.scaleHeightRound(3);
					roadObject.setY(y + roadObject.startY);
					break;
				case 2:
					roadObject.setX(x - roadObject.getLayoutParams().width / 2.0f - DisplayUtil.scaleWidthRound(350));
					y = buttonBar.getY() - roadObject.getLayoutParams().height - DisplayUtil.scaleHeightRound(3);
					roadObject.setY(y + roadObject.startY);
					break;
			}
			tiltRoadObject(roadObject);
			roadObject.setOnTouchListener(new RoadobjectClickListener());
			// isDestroyed set to true tells getObjectParent these live in roadScroller.
			roadObject.isDestroyed = true;

			touchController.addView(roadObject, true);
			if (!DisplayUtil.isCoordsEnabled()) {
				roadObject.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
			}

			roadObject.addListener2(new RoadObjectAnimationListener());
			updateScheduler.addVisitor(roadObject);
			// Once the station exists, objects go just below its left image in roadScroller so the
			// station draws over them.
			if (dumpStation == null || !dumpStation.built) {
				roadScroller.addView(roadObject);
			}
			else {
				int index = roadScroller.indexOfChild(dumpStation.leftImage);
				roadScroller.addView(roadObject, index);
			}
		}
	}

	/**
	 * Creates a new truck road object of the given type
	 * @param objectType The type of object
	 * @param scaleHeightFactor Passed on to the object spawner
	 */
	private RoadObject createRoadObject(int objectType, boolean scaleHeightFactor) {
		if (roadObjectPool == null) {
			roadObjectPool = new ObjectSpawner();
		}
		RoadObject roadObject = roadObjectPool.spawnOfType(getContext(), objectType, scaleHeightFactor);
		roadObject.setOnTouchListener(new RoadobjectClickListener());
		// False routes getObjectParent to backgroundScroller, where createStartingObjects places
		// these.
		roadObject.isDestroyed = false;

		touchController.addView(roadObject, true);
		if (!DisplayUtil.isCoordsEnabled()) {
			roadObject.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
		}

		roadObject.addListener2(new RoadObjectAnimationListener());
		updateScheduler.addVisitor(roadObject);
		return roadObject;
	}

	/**
	 * Places three scaled objects around the center of the seventh placed piece; they rest on
	 * backgroundScroller until tapped. The roadObjects order set here is what animateIntoScene
	 * indexes.
	 */
	private void createStartingObjects() {
		// start position for object, object type
		float startX, startY;
		// Requires at least seven placed pieces; it is only called after all pieces are placed.
		View starting = placedPieces.get(6);
		startX = starting.getX() + starting.getWidth() / 2.0f;
		startY = starting.getY() + starting.getWidth() / 2.0f;
		RoadObject roadObject;
		// get first object and on
		roadObject = createRoadObject(4, false);
		FrameLayout.LayoutParams roadObjectParams = (FrameLayout.LayoutParams) roadObject.getLayoutParams();
		roadObjectParams.width *= 0.72f;
		roadObjectParams.height *= 0.72f;
		roadObject.setLayoutParams(roadObjectParams);
		roadObject.setX(DisplayUtil.scaleWidthRound(65) + startX - roadObjectParams.width / 2.0f);
		roadObject.setY(startY - DisplayUtil.scaleHeightRound(44) - roadObjectParams.height / 2.0f);
		roadObject.isOnRoad = false;
		roadObject.isPaused = true;

		// get second object
		RoadObject roadObject2 = createRoadObject(2, false);
		roadObjectParams = (FrameLayout.LayoutParams) roadObject2.getLayoutParams();
		roadObjectParams.width *= 0.6f;
		roadObjectParams.height *= 0.6f;
		roadObject2.setLayoutParams(roadObjectParams);
		roadObject2.setX(DisplayUtil.scaleWidthRound(93) + startX - roadObjectParams.width / 2.0f);
		roadObject2.setY(startY - DisplayUtil.scaleHeightRound(23) - roadObjectParams.height / 2.0f);
		roadObject2.isOnRoad = false;
		roadObject2.isPaused = true;

		// get third object
		RoadObject roadObject3 = createRoadObject(3, false);
		roadObjectParams = (FrameLayout.LayoutParams) roadObject3.getLayoutParams();
		roadObjectParams.width *= 0.82f;
		roadObjectParams.height *= 0.82f;
		roadObject3.setLayoutParams(roadObjectParams);
		roadObject3.setX(startX - DisplayUtil.scaleWidthRound(5) - roadObjectParams.width / 2.0f);
		roadObject3.setY(startY - DisplayUtil.scaleHeightRound(2) - roadObjectParams.height / 2.0f);
		roadObject3.isOnRoad = false;
		roadObject3.isPaused = true;
		roadObjects = new ArrayList<>(3);
		roadObjects.add(roadObject);
		roadObjects.add(roadObject2);
		roadObjects.add(roadObject3);
		// place and register into update map
		backgroundScroller.addView(roadObject);
		backgroundScroller.addView(roadObject2);
		backgroundScroller.addView(roadObject3);
		updateScheduler.addVisitor(roadObject);
		updateScheduler.addVisitor(roadObject2);
		updateScheduler.addVisitor(roadObject3);
	}

	/**
	 * Slot 0 is offset by half the object width. Every other slot uses object.xOffset instead.
	 * Slots past 18 share the 430 offset.
	 */
	private PointF computeRoadObjectPosition(RoadObject object) {
		// Returns the object's center in firstPartView coordinates; the caller subtracts half its
		// size, and the landing action applies it after the reparent.
		float offset;
		int index = truck.getNrOfRoadObjects() -1;
		PointF point = null;
		if (index == 0) {
			offset = DisplayUtil.scaleWidthRound(242);
			point = new PointF(offset + object.getLayoutParams().width / 2.0f, computeRoadObjectY(object));
		}
		else if (index == 1) {
			offset = DisplayUtil.scaleWidthRound(430);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 2) {
			offset = DisplayUtil.scaleWidthRound(520);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 3) {
			offset = DisplayUtil.scaleWidthRound(390);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 4) {
			offset = DisplayUtil.scaleWidthRound(510);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 5) {
			offset = DisplayUtil.scaleWidthRound(328);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 6) {
			offset = DisplayUtil.scaleWidthRound(480);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 7) {
			offset = DisplayUtil.scaleWidthRound(410);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 8) {
			offset = DisplayUtil.scaleWidthRound(355);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 9) {
			offset = DisplayUtil.scaleWidthRound(540);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 10) {
			offset = DisplayUtil.scaleWidthRound(500);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 11) {
			offset = DisplayUtil.scaleWidthRound(370);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 12) {
			offset = DisplayUtil.scaleWidthRound(310);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 13) {
			offset = DisplayUtil.scaleWidthRound(510);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 14) {
			offset = DisplayUtil.scaleWidthRound(520);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 15) {
			offset = DisplayUtil.scaleWidthRound(390);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 16) {
			offset = DisplayUtil.scaleWidthRound(340);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 17) {
			offset = DisplayUtil.scaleWidthRound(410);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else if (index == 18) {
			offset = DisplayUtil.scaleWidthRound(520);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}
		else {
			offset = DisplayUtil.scaleWidthRound(430);
			point = new PointF(offset + object.xOffset, computeRoadObjectY(object));
		}

		return point;
	}

	/**
	 * Fraction of the fall range per cargo index, rising from 0.92 to 0.98 from index 8 on, so
	 * higher cargo falls slightly further.
	 */
	private float getObjectSpeedFactor(int index) {
		float factor;
		switch (index) {
		case 0: factor = 0.92f; break;
		case 1: factor = 0.925f; break;
		case 2: factor = 0.93f; break;
		case 3: factor = 0.94f; break;
		case 4: factor = 0.95f; break;
		case 5: factor = 0.96f; break;
		case 6: factor = 0.97f; break;
		case 7: factor = 0.975f; break;
		default: factor = 0.98f; break;
		}
		return factor;
	}

	/**
	 * Runs right after the reparent: it moves the object to its slot in cargo coordinates and
	 * makes it visible again, since loadRoadObjectIntoTruck hid it before the move.
	 */
	private BoatScene.Action createLandingListener(final RoadObject roadObject, final PointF targetP) {
		return new BoatScene.Action() {
			@Override
			public void execute() {
				if (getActivity() != null) {
					roadObject.setX(targetP.x);
					roadObject.setY(targetP.y);
					roadObject.setAlpha(1.0f);
				}
			}
		};
	}

	/**
	 * Reports only the two scrollers. While an object is on the truck its real parent is
	 * firstPartView, so callers use this only for objects in state 1.
	 */
	private ViewGroup getObjectParent(RoadObject roadObject){
		return (roadObject.isDestroyed ? roadScroller : backgroundScroller);
	}

	/**
	 * Lane-based adjustment to the fall distance as a fraction of object height: lane 0 +1%, lane
	 * 2 -0.5%, lanes 4 and 5 +2%, any other lane 0.
	 */
	private float getObjectOffsetFactor(RoadObject object) {
		float factor = 0;
		switch (object.laneIndex) {
		case 0:
			factor = 0.01f;
			break;
		case 2:
			factor = -0.005f;
			break;
		case 4:
		case 5:
			factor = 0.02f;
			break;
		}
		return factor;
	}

	private void openMenu() {
		ParentActivity parent = getParentActivity();
		if (parent != null) {
			Screen screenId = Screen.MENU;
			int optionalExtra = 0;
			parent.showScreen(screenId, optionalExtra);
		}
	}

	/**
	 * Built in startEngine after the button bar exists, because build reads its y. The right image
	 * goes to index 0 so it draws behind the starting objects.
	 */
	private void createDumpStation() {
		dumpStation = new DumpStation();
		dumpStation.build();
		dumpStation.setPosition(0.0f);
		roadScroller.addView(dumpStation.leftImage);
		backgroundScroller.addView(dumpStation.rightImage, 0);
		updateScheduler.addVisitor(dumpStation);
	}

	/**
	 * Only these five sounds go through soundPool and soundIdMap; every other sound uses
	 * soundPlayer. The map keys are raw resource ids and its values are pool sound ids.
	 */
	private void loadSounds() {
		// put resources to traverse in array
		int[] resources = {
				R.raw.pickup_1, R.raw.buttonclick, R.raw.button_click, R.raw.a008896732_truck_horn_real,
				R.raw.chicken_landing
		};
		// use hashset to remove duplicate ids
		Set<Integer> resourceCollection = new HashSet<>();
		for (int i = 0, len = resources.length; i < len; ++i) {
			resourceCollection.add(resources[i]);
		}
		soundIdMap = new SparseIntArray();
		// create new sound pool
		int maxStreams = 6;
		soundPool = DisplayUtil.createSoundPool(maxStreams);
		for (int id : resourceCollection) {
			soundIdMap.put(id, soundPool.load(getContext(), id, 1));
		}
	}

	/**
	 * Centers the truck 50 scaled pixels right of mid-screen and 40 above the bar. It is inserted
	 * at the road scroller's index, so road objects and the station's left image draw in front of
	 * it.
	 */
	private void createTruck() {
		truck = new TruckView(getContext());
		truck.createParts();
		float x = DisplayUtil.screenLongSide / 2.0f + DisplayUtil.scaleWidthRound(50) - truck.getLayoutParams().width / 2.0f;
		float y = buttonBar.getY() - truck.getLayoutParams().height - DisplayUtil.scaleHeightRound(40);
		truck.setX(x);
		truck.setY(y);
		truck.pendingUpdates.set(1);
		int index = dragLayer.indexOfChild(roadScroller);
		dragLayer.addView(truck, index);
		updateScheduler.addVisitor(truck);
		createHornTouchArea();
	}

	/**
	 * The scattered base images are no longer needed and are recycled. Every scene view then
	 * slides by slideOffset and the buttons fade in over 700 ms; when the animation ends, the
	 * engine starts.
	 */
	private void animateIntoScene() {
		for (View view: pieceImageViews) {
			dragLayer.removeView(view);
			DisplayUtil.recycleViewBackground(view);
		}

		// animate transition into scene
		final AnimatorSet animatorSet = new AnimatorSet();
		// For views whose layout top is 0, translationY equals getY, so animating translationY to
		// getY plus slideOffset moves each view by slideOffset.
		float finishY = buttonBar.getY() + slideOffset;
		float startY = truck.getY() + slideOffset;
		float startY2 = magicStarsView.getY() + slideOffset;
		float startY3 = DisplayUtil.roundScaleHeight(451.0f);
		animatorSet
				.play(ObjectAnimator.ofFloat(truck, "translationY", startY))
				.with(ObjectAnimator.ofFloat(mountainsView, "translationY", mountainsView.getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(hillsBackground, "translationY", hillsBackground.getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(roadView, "translationY", roadView.getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(roadObjects.get(1), "translationY", roadObjects.get(1).getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(roadObjects.get(0), "translationY", roadObjects.get(0).getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(roadObjects.get(2), "translationY", roadObjects.get(2).getY() + slideOffset))
				.with(ObjectAnimator.ofFloat(magicStarsView, "translationY", startY2))
				.with(ObjectAnimator.ofFloat(dumpButton, "translationY", startY3))
				.with(ObjectAnimator.ofFloat(leftButton, "translationY", startY3))
				.with(ObjectAnimator.ofFloat(rightButton, "translationY", startY3))
				// bring in navigation bar
				.with(ObjectAnimator.ofFloat(buttonBar, "translationY", finishY))
				// bring in buttons
				.with(ObjectAnimator.ofFloat(dumpButton, "alpha", 0.0f, 1.0f))
				.with(ObjectAnimator.ofFloat(leftButton, "alpha", 0.0f, 1.0f))
				.with(ObjectAnimator.ofFloat(rightButton, "alpha", 0.0f, 1.0f));
		animatorSet.setDuration(700);
		// The getActivity check skips the engine start when the host has gone during the 700 ms.
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (getActivity() != null) {
					super.onAnimationEnd(animation);
					DisplayUtil.bakeScaleCentered(dumpButton);
					DisplayUtil.bakeScaleCentered(leftButton);
					DisplayUtil.bakeScaleCentered(rightButton);
					// start the truck
					startEngine();
				}
			}
		});
		// bring buttons in front
		buttonBar.bringToFront();
		dumpButton.bringToFront();
		leftButton.bringToFront();
		rightButton.bringToFront();
		buttonBar.invalidate();
		dumpButton.invalidate();
		leftButton.invalidate();
		rightButton.invalidate();
		animatorSet.start();
	}

	/**
	 * Loads a tapped on-road object, or discards it once the cargo is full. When coordinates are
	 * disabled the cap is 15 objects; otherwise it is 19. Lower slots stack on top of the cargo,
	 * while slots 12 to 17 go underneath.
	 */
	private synchronized void loadRoadObjectIntoTruck(RoadObject roadObject) {
		soundPlayer.playSound(getContext(), roadObject.variant);
		PointF landingPoint;
		// Index of the current top cargo slot before adding, -1 for an empty truck.
		int nrOfObjects = truck.getNrOfRoadObjects() - 1;
		boolean removeRoadObject = true;
		boolean limitObjects = !DisplayUtil.isCoordsEnabled();
		if (nrOfObjects <= 17 && (nrOfObjects < 14 || !limitObjects)) {
			// add object to landed collecion
			truck.addRoadObject(roadObject);
		}
		else {
			// 27 is out of every slot range, so the rejected object falls through to a discard
			// branch.
			nrOfObjects = 27;
		}
		// animate roadobjects onto truck
		landingPoint = computeRoadObjectPosition(roadObject);
		// The slot point is a center, so half the object's size is subtracted to get its top-left.
		landingPoint.x -= roadObject.getLayoutParams().width / 2.0f;
		landingPoint.y -= roadObject.getLayoutParams().height / 2.0f;
		roadObject.setAlpha(0.0f);
		// With the limit on, 14 or more existing objects means discard; the object leaves its
		// parent, the pool and touch handling.
		if (nrOfObjects >= 14 && limitObjects) {
			getObjectParent(roadObject).removeView(roadObject);
			roadObjectPool.remove(roadObject);
			touchController.removeView(roadObject);
			removeRoadObject = false;
		}
		else if (nrOfObjects <= 11) {
			// The touch order goes after the current top cargo child at index nrOfObjects; an
			// empty truck has none to anchor to.
			if (nrOfObjects >= 0) {
				touchController.removeView(roadObject);
				touchController.addViewAfter(roadObject, truck.firstPartView.getChildAt(nrOfObjects), true);
			}
			moveViewToEnd(getObjectParent(roadObject), truck.firstPartView, roadObject, createLandingListener(roadObject, landingPoint), 0.0f, 0.0f);
		} else if (nrOfObjects >= 12 && nrOfObjects <= 17) {
			ViewGroup parent = getObjectParent(roadObject);
			touchController.removeView(roadObject);
			touchController.addViewBefore(roadObject, truck.firstPartView.getChildAt(0), true);
			moveViewBetweenGroups(parent, truck.firstPartView, roadObject, 0, createLandingListener(roadObject, landingPoint), 0.0f, 0.0f);
		}
		else {
			getObjectParent(roadObject).removeView(roadObject);
			roadObjectPool.remove(roadObject);
			touchController.removeView(roadObject);
			removeRoadObject = false;
		}

		// State 2 makes a later tap bounce the object instead of loading it again.
		if (removeRoadObject) {
			// mark as loaded and stop its animation
			roadObject.pendingUpdates.set(2);
			roadObject.getCurrentModelInUse().setInitialized(false);
			roadObject.stopAnimations();
		}
	}

	/**
	 * dx and dy shift the view's own x and y, letting callers convert between parent coordinates.
	 * An index of -1 appends the view to the new parent, and afterMove runs only once the view is
	 * attached.
	 */
	private void moveViewWithOffset(ViewGroup oldParent, ViewGroup newParent, View view, int index, BoatScene.Action afterMove, float dx, float dy) {
        // remove view from current parent
        oldParent.removeView(view);
        // update position to compensate for scroll changes
        view.setX(view.getX() + dx);
        view.setY(view.getY() + dy);
        if (index >= 0) {
            newParent.addView(view, index);
        }
        else {
            newParent.addView(view);
        }

        if (afterMove != null) {
            afterMove.execute();
        }
	}

	/**
	 * Index 0 puts the view at the bottom of the new parent; passing the same group for both
	 * parents just restacks it.
	 */
	public void moveViewBetweenGroups(ViewGroup oldParent, ViewGroup newParent, View view, int index, BoatScene.Action action, float dx, float dy) {
		moveViewWithOffset(oldParent, newParent, view, index, action, dx, dy);
	}

	/**
	 * Thresholds add up: 7 or more plays two sounds at 0 and 100 ms, 10 adds one at 350, 13 adds
	 * one at 700, and 16 adds two at once plus two at 900 and 1000 ms. Thirteen objects therefore
	 * give four sounds.
	 */
	private void playCrashSounds(int nrOfRoadObjects) {
		if (nrOfRoadObjects >= 7 ) {
			soundPlayer.playSound(getContext(), R.raw.a039235546_metallic_junk_02);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						soundPlayer.playSound(getContext(), R.raw.a039235541_metallic_junk_01);
					}
				}
			}, 100);
		}

		if (nrOfRoadObjects >= 10) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						soundPlayer.playSound(getContext(), R.raw.a008735281_crashjunk);
					}
				}
			}, 350);
		}

		if (nrOfRoadObjects >= 13) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						soundPlayer.playSound(getContext(), R.raw.a008860372_junk_crash);
					}
				}
			}, 700);
		}

		if (nrOfRoadObjects >= 16) {
			soundPlayer.playSound(getContext(), R.raw.a008860372_junk_crash);
			soundPlayer.playSound(getContext(), R.raw.a008735282_crashjunk);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						soundPlayer.playSound(getContext(), R.raw.a008860372_junk_crash);
					}
				}
			}, 900);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						soundPlayer.playSound(getContext(), R.raw.a008735281_crashjunk);
					}
				}
			}, 1000);
		}
	}

	/**
	 * Called once, at the end of the intro animation. It creates the engine sound here, so
	 * engineSound stays null before this and the pause and resume handlers check for that.
	 */
	private void startEngine() {
		setSceneVisible(false);
		truck.setRunning(true);
		backgroundMusic.play();
		engineSound = new EngineSoundPlayer(getContext(), R.raw.a010766477_truck_engine_loop_1);
		engineSound.setPlaybackRate(1.0f);
		engineSound.setVolume(0.7f);
		engineSound.start();
		setRoadObjectsEnabled(true);
		createDumpStation();
		// Activating the machine last keeps the buttons inert until the engine, taps and dump
		// station are set up.
		truckState.setActive(true);
	}

	/**
	 * Turns placed pieces into scenery: unfilled ones are recycled, and filled ones move to the
	 * bottom of dragLayer with a model that drifts once moving and removes itself off screen.
	 */
	private void setupPlacedPieces() {
		int index = 0;
		int length = placedPieces.size();
		while (index < length) {
			GameImageViewInterpolated target = placedPieces.get(index);
			touchController.removeView(target);
			if (!pieceFilled[index]) {
				dragLayer.removeView(target);
				DisplayUtil.recycleViewBackground(target);
			}
			else {
				AnimatedFrames animatedFrames = new AnimatedFrames();
				if (index == 0) {
					firstAnimatedPiece = target;
				}
				else {
					secondAnimatedPiece = target;
				}

				// move piece to the bottom of the drag layer
				moveViewBetweenGroups(dragLayer, dragLayer, target, 0, null, 0.0f, 0.0f);
				// Scale -4 matches what applyScrollSpeed sets for direction 1; with stopped false
				// the pieces stay still until setRoadObjectsMoving(true).
				animatedFrames.setScaleAndAngle(-4.0f, 180.0);
				animatedFrames.setStopped(false);
				target.addListener2(new OffscreenRemover(target, dragLayer, updateScheduler));
				target.setModels(animatedFrames);
				updateScheduler.addVisitor(target);
			}
			++index;
		}
	}

	/**
	 * Builds the puzzle stage; the views are added in z order, so later calls draw above earlier
	 * ones. The driving scene is built later, from onAllPiecesPlaced.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.police_car_view, container, false);
		dragLayer = rootView.findViewById(R.id.layer6);
		dragLayer.setClipChildren(false);
		slideOffset = DisplayUtil.roundScaleHeight(-136.0f);
		sceneVisible = false;
		soundPlayer = new SoundPlayer();
		soundPlayer.start();
		truckState = new TruckStateMachine();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MusicPlayer.stopMusic();
			}
		}, 520);

		// create components and define variables
		lifecycleReporter = new FocusStateTracker(this);
		currentPieceIndex = 0;
		nextChildIndex = 6;
		puzzleData = PieceType.PUZZLE_8.getPuzzleInfo();
		pieceResIds = puzzleData.getSmallImages();
		pieceFrameIds = puzzleData.getLargeImages();
		// Indexed by drop order in setupPlacedPieces; only these two placed pieces carry into the
		// driving scene.
		pieceFilled = new boolean[] { true, false, false, false, true, false, false, false, false };
		pieceBounds = puzzleData.getPieceSizes();
		pieceImageIds = puzzleData.getBaseImages();
		piecePositions = puzzleData.getScatterPositions();
		pieceSoundIds = puzzleData.getSoundEffects();
		pieceCount = pieceResIds.length;
		pieceCompletedCount = 0;
		pieceSizes = puzzleData.getTargetPositions();
		pieceGroups = puzzleData.getLinkedPieces();

		loadSounds();
		loadBackground();

		touchController = new GlobalTouchController.TouchLock();
		dragController = new DragController(getContext());
		dragLayer.setDragController(dragController);
		dragLayer.setNonDragController(touchController);
		// Must exist before the create calls below, which register their views with it.
		updateScheduler = AnimatorFactory.create(this, getContext());
		createButtonBar();
		// create hills
		createHills();
		createMountains();
		createSceneTint();
		createRoad();
		createPuzzleBackground();
		createPieces();
		createPuzzlePieces();
		createMenuButton();

		// Drags are limited to the puzzle background's rectangle.
		FrameLayout.LayoutParams params123 = (FrameLayout.LayoutParams)puzzleBackground.getLayoutParams();
		Rect bounds = new Rect(params123.leftMargin, params123.topMargin, params123.width + params123.leftMargin, params123.height + params123.topMargin);
		dragController.setTouchBounds(bounds);
		// background music player
		this.backgroundMusic = new BgMusicPlayer(getContext(), R.raw.a025039546_beautiful_island_girl_short,
				R.raw.a025039546_beautiful_island_girl_short, 0.35f, 0.35f);
		return rootView;
	}

	/**
	 * Stops the scheduler with a full release, then frees images and audio; the lists are nulled
	 * so a second pass skips them.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		updateScheduler.handleCommand(CarAction.STOP_AND_FULL_RELEASE, lifecycleReporter);
		if (dragLayer != null) {
			DisplayUtil.recycleViewBackground(dragLayer);
		}
		if (menuButton != null) {
			DisplayUtil.recycleViewBackground(menuButton);
		}
		if (placedPieces != null) {
			for (View imageView: placedPieces) {
                DisplayUtil.recycleViewBackground(imageView);
			}
			placedPieces.clear();
			placedPieces = null;
		}
		if (pieceHolders != null) {
			for (DragItem item: pieceHolders) {
				View pieceView = (View) item.getView().get();
				if (pieceView != null) {
					DisplayUtil.recycleViewBackground(pieceView);
				}
			}
			pieceHolders.clear();
			pieceHolders = null;
		}
		if (backgroundMusic != null) {
			backgroundMusic.release();
			backgroundMusic = null;
		}
		if (engineSound != null) {
			engineSound.release();
			engineSound = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (buttonBar != null) {
			DisplayUtil.recycleViewBackground(buttonBar);
		}
		if (puzzleBackground != null) {
			DisplayUtil.recycleViewBackground(puzzleBackground);
		}
		if (dumpButton != null) {
			DisplayUtil.recycleViewBackground(dumpButton);
		}
		if (leftButton != null) {
			DisplayUtil.recycleViewBackground(leftButton);
		}
		if (rightButton != null) {
			DisplayUtil.recycleViewBackground(rightButton);
		}
		truckState.reset();
		soundPlayer.shutdown();
	}

	@Override
	public void onPause() {
		super.onPause();
		lifecycleReporter.onFocusEvent(FocusStateTracker.FocusState.pause);
		// When the fragment is being removed, pending handler runnables are dropped with
		// removeCallbacksAndMessages(null) and the scheduler gets a soft release; otherwise it
		// only pauses.
		if (isRemoving()) {
			dragLayer.setClipChildren(true);
            if (DisplayUtil.isSoundEnabled()) {
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, DisplayUtil.screenLongSide, DisplayUtil.screenShortSide));
            }
			handler.removeCallbacksAndMessages(null);
			updateScheduler.handleCommand(CarAction.STOP_AND_SOFT_RELEASE, lifecycleReporter);
		} else {
			updateScheduler.handleCommand(CarAction.PAUSE, lifecycleReporter);
		}

		if (engineSound != null) {
			engineSound.pause();
		}
		// soundPool and backgroundMusic come from onCreateView, so both exist whenever onPause
		// runs.
		soundPool.autoPause();
		backgroundMusic.pause();
	}

	@Override
	public View createContentView() {
		return dragLayer;
	}

	/**
	 * Per-update scheduler hook; it invalidates the tint only while setSceneVisible has set
	 * sceneVisible.
	 */
	@Override
	public void onProgress(double spin) {
		if (sceneVisible && !DisplayUtil.isCoordsEnabled()) {
			sceneTintView.invalidate();
		}
	}

	@Override
	public void onFrame(UpdateListener target) {

	}

	/**
	 * Scheduler completion hook; checkAndGenerateRoadObjects acts only on every tenth call.
	 */
	@Override
	public void onFinished() {
		checkAndGenerateRoadObjects();
	}

	/**
	 * Called by the focus tracker; it restarts the scheduler and music playback.
	 */
	@Override
	public void onPaused() {
		updateScheduler.handleCommand(CarAction.START, lifecycleReporter);
		backgroundMusic.startPlayback();
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleReporter.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
		soundPool.autoResume();
		if (engineSound != null) {
			engineSound.resume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Plays the pickup sound and scales the piece up to the drag item's scale, set in
	 * createPuzzlePieces, over 200 ms.
	 */
	@Override
	public void onPicked(DragItem dragItem) {
		View pieceView = (View) dragItem.getView().get();
		if (pieceView != null) {
			DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.pickup_1));
			pieceView.animate().scaleX(dragItem.getScaleX()).scaleY(dragItem.getScaleY()).setDuration(200).start();
		}
	}

	/**
	 * Places a dropped piece: the holder is disabled, the target's base image hidden, and a final
	 * image created at the target's bounds. The next holder is then revealed, or the driving scene
	 * begins when the count reaches pieceCount.
	 */
	@Override
	public void onDropped(DragItem dragItem, DropTarget dropTarget) {
		dragItem.setEnabled(false);
		++pieceCompletedCount;
		final int sound = pieceSoundIds[dropTarget.targetId];
		pieceImageViews.get(dropTarget.targetId).setAlpha(0.0f);
		// create image view for enabled drop position
		View createdView = new GameImageViewInterpolated(getContext());
		DisplayUtil.setBackgroundDrawable(createdView, DisplayUtil.getDrawable(getResources(), pieceFrameIds[dropTarget.targetId]));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dropTarget.bounds.width(), dropTarget.bounds.height(),
				Gravity.TOP | Gravity.START);
		createdView.setX(dropTarget.bounds.left);
		createdView.setY(dropTarget.bounds.top);
		createdView.setLayoutParams(params);
		// Inserted at nextChildIndex, which then advances, so placed pieces keep drop order in
		// dragLayer.
		dragLayer.addView(createdView, nextChildIndex++);
		if (placedPieces == null) {
			placedPieces = new ArrayList<>();
		}
		placedPieces.add((GameImageViewInterpolated) createdView);
		// make view clickable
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
		touchController.addView(createdView, true);
		// give user feedback
		soundPlayer.playSound(getContext(), sound);
		// The menu stays disabled until the magic stars finish, when onModelEvent re-enables it.
		if (pieceCompletedCount == pieceCount) {
			setMenuTouchEnabled(false);
			onAllPiecesPlaced();
			// Play sound if puzzle is complete
			soundPlayer.playSoundWithVolume(getContext(), R.raw.sucess6_short_extreme, 0.75f);
		} else {
			showNextPiece();
		}
	}

	/**
	 * Reacts only to the magic stars' animation event; the view removal is posted so it happens
	 * outside the scheduler callback.
	 */
	@Override
	public void onModelEvent(UpdateListener target, int phase, AnimatedModelView.AnimationEvent event) {
		if (event == AnimatedModelView.AnimationEvent.ANIMATION && target == magicStarsView) {
			updateScheduler.removeVisitor(target);
			setMenuTouchEnabled(true);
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

	/**
	 * Scheduler callbacks this level leaves empty.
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
	public void onFrameAttached(ViewRegistry animatorFactory) {

	}

	@Override
	public void onFrameDetached(ViewRegistry animatorFactory) {

	}

	/**
	 * Forwards focus changes to the tracker, which decides on pause and resume along with onPause
	 * and onResume.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			lifecycleReporter.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
		}
		else {
			lifecycleReporter.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
		}
	}

	/**
	 * Held driving actions. NONE is added when the machine is built and never removed, so every
	 * allowed set must contain it.
	 */
	private enum TruckAction {
		NONE,
		FORWARD,
		DUMP,
		BACKWARD
	}

	/**
	 * Holds which actions are held, whether the buttons respond, counters for one dump cycle, and
	 * two shuffled sources used for spawn counts and spin delays.
	 */
	public class TruckStateMachine implements DayModeProvider {
		private final EnumSet<TruckAction> noneStateSet;
		private final EnumSet<TruckAction> forwardStateSet;
		private final EnumSet<TruckAction> backwardStateSet;
		private Set<TruckAction> activeStates;
		private final AtomicBoolean active;
		private ShuffledCycle randomSource;
		private ShuffledCycle secondRandomSource;
		/**
		 * forwardCount limits lane 1 drop sounds to one per unload; dumpCount limits landing
		 * sounds to two when more than four objects fall. Both reset in releaseRoadObjects.
		 */
		int forwardCount;
		int dumpCount;
		/**
		 * Landings in the current dump, compared with the carried count in onObjectLanded.
		 */
		private AtomicInteger landingCounter;
		/**
		 * Incremented on every checkAndGenerateRoadObjects call; only multiples of 10 do work.
		 */
		public int landedCount;

		public TruckStateMachine() {
			noneStateSet = EnumSet.of(TruckAction.NONE);
			forwardStateSet = EnumSet.of(TruckAction.NONE, TruckAction.FORWARD);
			backwardStateSet = EnumSet.of(TruckAction.NONE, TruckAction.BACKWARD);
			activeStates = new HashSet<>();
			activeStates.add(TruckAction.NONE);
			active = new AtomicBoolean(false);
			this.forwardCount = 0;
			this.dumpCount = 0;
			this.landingCounter = new AtomicInteger(0);
			this.landedCount = 0;
		}

		@Override
		public boolean isDay() {
			return true;
		}

		synchronized void addState(TruckAction action) {
			Log.d(logTag, "addState: " + action);
			activeStates.add(action);
		}

		/**
		 * True when every held action is in the allowed set. Example: holding the left button
		 * gives {NONE, FORWARD}, which fits forwardStateSet but not backwardStateSet or
		 * noneStateSet.
		 */
		synchronized boolean matchesStates(EnumSet<TruckAction> target) {
			return target.containsAll(activeStates);
		}

		public synchronized boolean isActive() {
			return active.get();
		}

		/**
		 * Movement buttons allow only their own action alongside NONE, and the dump button allows
		 * only NONE; any other view is rejected.
		 */
		synchronized boolean isViewInZone(View zoneView) {
			if (zoneView == leftButton) {
				return matchesStates(forwardStateSet);
			}

			if (zoneView == dumpButton) {
				return matchesStates(noneStateSet);
			}

			if (zoneView == rightButton) {
				return matchesStates(backwardStateSet);
			}

			return false;
		}

		/**
		 * The DUMP action added here stays until onTruckUnloadComplete, so a second dump is
		 * refused until then.
		 */
		public synchronized void onViewDump(View dumpButton) {
			if (!active.get()) {
				return;
			}
			if (dumpButton == TruckLevelFragment.this.dumpButton && isViewInZone(dumpButton)) {
				addState(TruckAction.DUMP);
				TruckLevelFragment.this.onDumpComplete();
			}
		}

		/**
		 * Adds 8 to the next value from the shuffled source; dropRoadObjects uses the result as a
		 * spin step.
		 */
		int getRandomDelay() {
			if (randomSource == null) {
				randomSource = new ShuffledCycle(4, 0);
			}

			return randomSource.next() + 8;
		}

		int getRandomCount() {
			if (secondRandomSource == null) {
				secondRandomSource = new ShuffledCycle(7, 4);
			}

			return secondRandomSource.next();
		}

		/**
		 * The last landing posts the release; the counter is reset there, so the next dump starts
		 * from zero.
		 */
		void onObjectLanded() {
			if (landingCounter.incrementAndGet() == TruckLevelFragment.this.truck.getNrOfRoadObjects()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							releaseRoadObjects();
						}
					}
				});
			}
		}

		public synchronized void reset() {
		}

		synchronized void removeState(TruckAction state) {
			Log.d(logTag, "removeState: " + state);
			activeStates.remove(state);
		}

		public synchronized void setActive(boolean active) {
			this.active.set(active);
		}
	}

	@Override
	public void onStateChanged(UpdateListener target) {

	}

	/**
	 * Index -1 makes moveViewWithOffset append the view, putting it on top of the target's
	 * children.
	 */
	public void moveViewToEnd(ViewGroup parent, ViewGroup target, View view, BoatScene.Action afterMove, float dx, float dy) {
		moveViewBetweenGroups(parent, target, view, -1, afterMove, dx, dy);
	}

	@Override
	public void onAnimationEnd2(UpdateListener target) {

	}
}
