package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IceCreamTruckScene2 extends BaseFragment implements FocusStateTracker.StateListener,
		DragDrop.DropTargetListener, DragDrop.DragItemCallback, AnimationCallback, AnimationListener {
		private static final float CLOUD_LARGE_SWAY = AppUtils.scaleValue(1.8f);
		private static final float CLOUD_SMALL_SWAY = AppUtils.scaleValue(1.6f);
		private PoliceCarFragment.ToggleImageButton leftSprite;
		private ImageView iceCreamButton;
		private PoliceCarFragment.ToggleImageButton musicButton;
		private ImageView carButton;
		private Screen buttonController;
		private GameImageViewInterpolated firstItem;
		private FocusStateTracker focusTracker;
		private int[] itemResIds;
		private Point[] itemPositions;
		private List<DragDrop.DragItem> itemViews;
		private DragDrop.DragController dragController;
		private int[] soundResIds;
		private int totalItems;
		private int itemsPicked;
		private ImageView buttonBarView;
		private Point[] pieceCenters;
		private List<GameImageViewInterpolated> droppedViews;
		private EffectRegistry activeViews;
		JakeDragLayer dragLayer;
		private PuzzleTheme imageSet;
		private ImageView backgroundView;
		private SoundPool soundPool;
		private SparseIntArray soundIds;
		private GlobalTouchController.TouchLock touchController;
		private boolean[] spriteDone;
		private BgMusicPlayer ambientSoundPlayer;
		private ScrollingStrip leftCarView;
		private float startX;
		private float scrollOffset;
		private GameImageViewInterpolated middleLayer;
		private boolean animating;
		private float offsetY;
		private GameImageViewInterpolated musicRainbow;
		private ScrollingRow backRow;
		private SoundPlayerThread soundPlayer;
		private TruckView truckView;
		private ScrollingRow frontRow;
		private GameImageViewInterpolated rainLayerA;
		private ImageView catsButton;
		private GameImageViewInterpolated mainModelView;
		private ImageView roadImage;
		private GameImageViewInterpolated pendingView;
		private Point[] pieceSizes;
		private GameImageViewInterpolated rainLayerD;
		private ArrayList<View> pickupViews;
		private int[] baseImages;
		private int[] imageResIds;
		private SoundPlayerThread soundPlayer2;
		private int currentState;
		private ImageView backgroundView2;
		private int[][] linkedPieces;
		private int insertIndex;
		private ScrollingStrip hillsSprite;
		private GameImageViewInterpolated animatingView;
		private int cloudBaseY;
		String truckName = "icecream truck";
		Handler mainHandler = new Handler();
		
		private void setUpRainLayers() {
			int newWidth,newHeight;
			if(this.rainLayerA==null)
			{// create the four rain layers
				newWidth = AppUtils.scaleWidth(1136);
				newHeight = AppUtils.scaleHeight(1000);
				AnimatedFrames raindropAnim = new AnimatedFrames(0, true);
				raindropAnim.setFrameOrder(0);
				raindropAnim.setFrames(R.drawable.rain);
				raindropAnim.setMotion(20f, 240);
				this.rainLayerA = new GameImageViewInterpolated(getContext());
				rainLayerA.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
				this.rainLayerA.setModels(raindropAnim);
				this.rainLayerA.prepare();
				this.mainModelView = new GameImageViewInterpolated(getContext());
				this.mainModelView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
				this.mainModelView.setModels(raindropAnim.clone());
				this.mainModelView.prepare();
				this.pendingView = new GameImageViewInterpolated(getContext());
				this.pendingView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
				this.pendingView.setModels(raindropAnim.clone());
				this.pendingView.prepare();
				this.rainLayerD = new GameImageViewInterpolated(getContext());
				this.rainLayerD.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START));
				this.rainLayerD.setModels(raindropAnim.clone());
				this.rainLayerD.prepare();
				// Only rainLayerA carries this listener, but each callback checks all four layers.
				// Any layer whose top has reached the screen bottom is moved back above its
				// partner. A pairs with pendingView and mainModelView pairs with rainLayerD, so
				// each column of two tiles keeps leapfrogging.
				class RainAnimationListener  extends AnimationListener.AbstractAnimationListener
				{
					@Override
					public void onStateChanged(AnimatedTarget a) {
						if(rainLayerA.getY()>=AppUtils.screenHeight)
						{
							wrapBelow(rainLayerA,pendingView);
						}
						if(pendingView.getY()>=AppUtils.screenHeight)
						{
							wrapBelow(pendingView,rainLayerA);
						}
						if(mainModelView.getY()>=AppUtils.screenHeight)
						{
							wrapBelow(mainModelView,rainLayerD);
						}
						if(rainLayerD.getY()>=AppUtils.screenHeight)
						{
							wrapBelow(rainLayerD,mainModelView);
						}
					}
					// puts a layer that fell off the bottom right above its partner layer
					private void wrapBelow(GameImageViewInterpolated rainViewTop,GameImageViewInterpolated rainViewBelow)
					{
						// With no model in use the layer is left where it is and simply stays off
						// screen.
						AnimatedFrames currentModel = rainViewTop.getCurrentModelInUse();
						if(currentModel!=null)
						{
							// The model is unstopped before the move and stopped again after it,
							// so the reposition and stopCurrentModel act on a live model and the
							// tile ends in the same stopped state as the others.
							currentModel.setStopped(false);
							rainViewTop.setX(rainViewTop.offsetX);
							// The new top is the partner's top minus this tile's height. For
							// example, with a partner at y = 200 and a height of 1000, the tile
							// goes to y = -800 and touches the partner's top edge.
							rainViewTop.setY(rainViewBelow.getY()-rainViewTop.getHeight());
							rainViewTop.stopCurrentModel();
							currentModel.setStopped(true);

						}
					}
					

					@Override
					public void onFrame(AnimatedTarget a) {
					}
				
				}
				this.rainLayerA.addListener2(new RainAnimationListener());
				activeViews.register(rainLayerA);
				activeViews.register(mainModelView);
				activeViews.register(pendingView);
				activeViews.register(rainLayerD);
				// The offsets lay the four tiles out as a 2x2 grid. A sits at (0, 0),
				// mainModelView at (width, 0), pendingView at (0, -height) and rainLayerD at
				// (width, -height), so two screens' worth of rain cover the area and the upper row
				// starts just above the screen.
				this.rainLayerA.offsetX = 0;
				this.rainLayerA.offsetY = 0;
				this.mainModelView.offsetX = this.mainModelView.getLayoutParams().width;
				this.mainModelView.offsetY = 0;
				this.pendingView.offsetX = 0;
				this.pendingView.offsetY = -this.pendingView.getLayoutParams().height;
				this.rainLayerD.offsetX = this.rainLayerD.getLayoutParams().width;
				this.rainLayerD.offsetY = -this.rainLayerD.getLayoutParams().height	;
				// Every layer is inserted at the road's index, which pushes the road and the
				// earlier insertions up by one. All the rain therefore draws beneath the road, and
				// rainLayerD ends up lowest of the four.
				int zPosition = dragLayer.indexOfChild(roadImage);
				dragLayer.addView(rainLayerA,zPosition);
				dragLayer.addView(mainModelView,zPosition);
				dragLayer.addView(pendingView,zPosition);
				dragLayer.addView(rainLayerD,zPosition);
			}
			
			// This reset runs on every call, not only the first. Each call puts all four tiles
			// back on their grid offsets, stopped and fully opaque.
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
			int newHeight = AppUtils.scaleHeight(233);
			int newWidth = AppUtils.widthForHeight(newHeight, 233f,466f );
			AnimatedFrames truckAnimation = new AnimatedFrames();
			truckAnimation.setStopped(true);
			truckAnimation.setMotion(1.8f, 180);
			truckAnimation.setFrames(R.drawable.icecreamtruck_music_rainbow_0,R.drawable.icecreamtruck_music_rainbow_1,R.drawable.icecreamtruck_music_rainbow_2);
			// The frames play 0, 1, 2 and back to 1, once, since looping is off. The view starts
			// at alpha 0, so nothing shows until it is played.
			truckAnimation.setFrameOrder(0,1,2,1);
			truckAnimation.setFrameIndex(0);
			truckAnimation.setLooping(false);
			truckAnimation.setFrameDuration(12);
			musicRainbow = new GameImageViewInterpolated(getContext());
			musicRainbow.setModels(truckAnimation);
			truckAnimation.setStopped(false);
			truckAnimation.setAutoHide(true);
			ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(newWidth, newHeight, Gravity.TOP | Gravity.START);
			musicRainbow.setLayoutParams(lp);
			musicRainbow.prepare();
			musicRainbow.setAlpha(0);
			musicRainbow.setY(AppUtils.scaleHeight(-10));
			activeViews.register(musicRainbow);
		}
		private void loadSoundEffects() {
			int[] soundResIds = new int[] { R.raw.pickup_1, R.raw.buttonclick, R.raw.button_click };
			// The set removes repeated resource ids, so each sound loads once. soundIds maps the
			// resource id to the SoundPool sample id.
			Set<Integer> soundResIdSet = new HashSet<Integer>();
			for (int i = 0; i < soundResIds.length; i++) {
				soundResIdSet.add(soundResIds[i]);
			}
			soundIds = new SparseIntArray();
			// The pool plays at most 6 streams at the same time.
			soundPool = AppUtils.createSoundPool(6);
			for (Integer resId : soundResIdSet) {
				this.soundIds.put(resId, soundPool.load(getContext(), resId, 1));
			}
		}

		private void animateSceneIn() {
			// The pickup views are removed and released before the slide-in, so they never move
			// with the scene.
			for (View view : pickupViews) {
				dragLayer.removeView(view);
				AppUtils.releaseView(view);
			}
			AnimatorSet set = new AnimatorSet();
			// Every scene layer moves by the same cloudBaseY. That value is scaledY(-118), so the
			// whole scene shifts up together, while the buttons go to one fixed scaled y of 451.
			float roadY2 = roadImage.getY() + cloudBaseY;
			float cloudsendY2 = truckView.getY() + cloudBaseY;
			float treesendY2 = animatingView.getY() + cloudBaseY;
			float buttonsendY = AppUtils.scaledY(451);
			set.play(ObjectAnimator.ofFloat(truckView, "translationY", new float[] { cloudsendY2 }))
					.with(ObjectAnimator.ofFloat(leftCarView, "translationY", new float[] { leftCarView.getY() + cloudBaseY }))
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
						AppUtils.enableView(carButton);
						AppUtils.enableView(catsButton);
						AppUtils.enableView(leftSprite);
						AppUtils.enableView(musicButton);
						AppUtils.enableView(iceCreamButton);
						startRound();
					}
				}
			});

			// The road and the buttons are raised above the rain layers, which were inserted
			// beneath the road, before the slide-in starts.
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
				final int position, final Actions.Action then, final float xFinal, final float yFinal) {
			moveViewToGroup(parentFrom, parentTo, view, position, then, xFinal, yFinal);

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d(truckName, "onCreateView: icereame");
			View res = inflater.inflate(R.layout.police_car_view, container, false);
			dragLayer = (JakeDragLayer) res.findViewById(R.id.layer6);
			this.dragLayer.setClipChildren(false);
			offsetY = 8.6f;
			scrollOffset = CLOUD_LARGE_SWAY;
			startX = CLOUD_SMALL_SWAY;
			cloudBaseY = AppUtils.scaledY(-118);
			this.animating = false;
			this.soundPlayer = new SoundPlayerThread();
			soundPlayer.start();
			buttonController = new Screen();
			// The running music stops 520 ms after the view is created. The callback goes through
			// mainHandler, so onPause can cancel it.
			mainHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					MusicPlayer.stopMusic();
				}
			}, 520);
			focusTracker = new FocusStateTracker(this);
			currentState = 0;
			insertIndex = 4;
			this.imageSet = PuzzleId.PUZZLE_7.getPuzzleInfo();
			this.itemResIds = imageSet.getSmallImages();
			this.imageResIds = imageSet.getLargeImages();

			// There is one flag per sprite slot, eight in all. Slots 0 and 3 start marked done.
			this.spriteDone = new boolean[] { true, false, false, true, false, false, false, false };
			this.pieceSizes = imageSet.getPieceSizes();
			this.baseImages = imageSet.getBaseImages();
			this.itemPositions = imageSet.getScatterPositions();
			this.soundResIds = imageSet.getSoundEffects();
			// The item count comes from the number of small images in the puzzle theme.
			this.totalItems = this.itemResIds.length;
			this.itemsPicked = 0;
			pieceCenters = imageSet.getTargetPositions();
			this.linkedPieces = imageSet.getLinkedPieces();
			loadSoundEffects();
			setWeatherBackground(buttonController.isDay());
			touchController = new GlobalTouchController.TouchLock();
			dragController = new DragDrop.DragController(getContext());
			this.dragLayer.setDragController(dragController);
			this.dragLayer.setNonDragController(touchController);
			
			// activeViews must exist before the add and create calls below, because they register
			// views with it.
			activeViews = AnimatorFactory.create(this, this.getContext());
			
			// The order of these calls sets the child order in dragLayer and so which layers draw
			// on top. backgroundView2 must exist by the time the touch bounds are read.
			addButtonBar();
			addCloud();
			addWater();
			addHills();
			addBackgroundViews();
			addBlankOverlay();
			addCover();
			addHiddenItems();
			createDraggableItems();
			setupCarButton();
			
			FrameLayout.LayoutParams backLayout = (FrameLayout.LayoutParams) backgroundView2.getLayoutParams();
			// Drags are limited to the rectangle of backgroundView2, taken from its margins and
			// size.
			dragController.setTouchBounds(new Rect(backLayout.leftMargin, backLayout.topMargin, backLayout.leftMargin
					+ backLayout.width, backLayout.topMargin + backLayout.height));
			this.ambientSoundPlayer = new BgMusicPlayer(getContext(),R.raw.a023418327_tropical_island_beach_real,R.raw.icecreamtruck_real,.7f,.7f);
			return res;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// All registered animated views are stopped and fully released first, before the views
			// themselves are released.
			activeViews.apply(PlaybackMode.STOP_AND_FULL_RELEASE,this.focusTracker);

			if (dragLayer != null)
				AppUtils.releaseView(dragLayer);
			if (buttonBarView != null)
				AppUtils.releaseView(buttonBarView);
			if (droppedViews != null) {
				for (View droppedView : droppedViews) {
					AppUtils.releaseView(droppedView);
				}
				droppedViews.clear();
				droppedViews = null;
			}
			if (itemViews != null) {
				for (DragDrop.DragItem view : itemViews) {
					// The drag item holds its view through a reference that can already be empty,
					// so a null view is skipped.
					View realView = (View) view.getView().get();
					if (realView != null) {
						AppUtils.releaseView(realView);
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
				AppUtils.releaseView(roadImage);
			}
			if (backgroundView2 != null) {
				AppUtils.releaseView(backgroundView2);
			}
			if (leftSprite != null) {
				AppUtils.releaseView(leftSprite);
			}
			if (carButton != null) {
				AppUtils.releaseView(carButton);
			}
			if (iceCreamButton != null) {
				AppUtils.releaseView(iceCreamButton);
			}
			if (musicButton != null) {
				AppUtils.releaseView(musicButton);
			}
			if (truckView != null) {
				truckView.release();
			}
			// buttonController and soundPlayer are created in every onCreateView, so they are used
			// here without a null check, unlike soundPlayer2.
			this.buttonController.stop();
			this.soundPlayer.shutdown();
			if(this.soundPlayer2!=null)this.soundPlayer2.shutdown();
		}

		@Override
		public void onPause() {
			super.onPause();
			this.focusTracker.setState(FocusStateTracker.FocusState.pause);
			// When isRemoving() holds, the layer is clipped to the screen. If clip bounds are not in use,
			// firstItem and middleLayer are dimmed to 0.1 instead. Animations then get a soft
			// release, and pending handler posts, including the delayed music stop, are dropped.
			// Otherwise the animations are only paused.
			if (isRemoving()) {
				this.dragLayer.setClipChildren(true);
				
				if(AppUtils.useClipBounds())
				{
					ViewCompat.setClipBounds(this.dragLayer,new Rect(0, 0, AppUtils.screenWidth, AppUtils.screenHeight));
				}
				else
				{
				if(this.firstItem!=null)
				this.firstItem.setAlpha(0.1f);
				if(this.middleLayer!=null)
					this.middleLayer.setAlpha(0.1f);
				}
				this.activeViews.apply(PlaybackMode.STOP_AND_SOFT_RELEASE, focusTracker);
			  this.mainHandler.removeCallbacksAndMessages(null);
			} else {
				this.activeViews.apply(PlaybackMode.PAUSE, focusTracker);
			}
			// Sound effects and ambient audio pause on every pause, whichever branch ran above.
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
			this.focusTracker.setState(FocusStateTracker.FocusState.onresume_running);
			// Only the sound effects resume here. Animations follow the focus state that was set
			// just above.
			this.soundPool.autoResume();

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

	}
