package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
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
import java.util.concurrent.atomic.AtomicBoolean;

public class IceCreamTruckScene2 extends BaseFragment implements SceneLifecycle.LifecycleListener,
		DragDrop.DropTargetListener, DragDrop.DragItemCallback, AnimationCallback, AnimationListener
{
	private static final float HILLS_SCALE = DisplayUtil.scaleWidth(4.6f);
	private static final float CLOUD_LARGE_SWAY = DisplayUtil.scaleWidth(1.8f);
	
	private DragDrop.DragController dragController;
	private ViewTracker activeViews;
	JakeDragLayer dragLayer;
	private PuzzleTheme imageSet;
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	private GlobalTouchController.TouchLock touchController;
	private ScrollingStrip bottomLayer;
	private float scrollOffset;
	private float offsetY;
	private GameImageViewInterpolated dudeView;
	private GameImageViewInterpolated splashView;
	private IceCreamTruckView truckView;
	private TruckSpriteView truckSprite;
	private ImageView roadImage;
	private ImageView catsButton;
	private IceCreamShopView truckView2;
	private int lastFrame;
	private SoundPlayer soundPlayer2;
	private int currentState;
	String truckName = "icecream truck";
	Handler mainHandler = new Handler();

	private class IceCreamShopView extends GameImageViewInterpolated implements
			DragDrop.DragItemCallback, DragDrop.DropTargetListener
	{
		private int variant;
		protected ImageView backgroundImage;
		protected ImageView tableImage;
		private AtomicBoolean readyFlag;
		private View buttonOverlay;
		private ImageView truckBody;
		private ImageView signImage;
		private DudeView truck;
		/**
		 * holders of ice cream images that are draggable to the shop
		 */
		private GameImageViewInterpolated[] iceCreams;
		private GameImageViewInterpolated customerView;
		private int frameCount = 0;
		private boolean flipPending = false;
		private boolean flipDirection = false;
		/** ensures the shop fades out only once */
		protected AtomicBoolean exitArmed = new AtomicBoolean(true);
		/**
		 * Picks one of five flavour sets in a shuffled order starting at 0.
		 */
		private ShuffledCycle randomizer = new ShuffledCycle(5, 0);
		private AtomicBoolean dragging;
		private boolean interactive;
		private boolean tickPending;
		/** drag items created for the ice creams */
		private List<DragDrop.DragItem> draggables;
		
		public IceCreamShopView(Context context)
		{
			super(context);
			setClipChildren(false);
			dragging = new AtomicBoolean(false);
			interactive = false;
			tickPending = false;
			draggables = new ArrayList<DragDrop.DragItem>();
			// The sound player is shared through the outer scene and started only once, even if
			// several shop views are created.
			if (soundPlayer2 == null)
			{
				soundPlayer2 = new SoundPlayer();
				soundPlayer2.start();
			}
		}
		
		private synchronized void releaseGesture()
		{
			dragController.clear();
		}
		
		private DudeView createTruck()
		{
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
			
			// The default set above is always replaced, because all five possible values of the
			// cycle are handled below.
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
			Resources r = getResources();
			int y = DisplayUtil.roundScaleHeight(-11);
			// The x offset is derived from y using the 11:13 ratio, so the inset scales with
			// height.
			int x = DisplayUtil.proportionalWidth(y, -11, -13);
			truckBody = new ImageView(getContext());
			DisplayUtil.setBackgroundDrawable(truckBody,
					DisplayUtil.getDrawable(r, imageSet.getBackButtonImage()));
			
			int h = DisplayUtil.scaleHeightRound(108);
			// The width keeps the button's 108:132 aspect ratio to its scaled height.
			int w = DisplayUtil.proportionalWidth(h, 108, 132);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
			params.setMargins(x, y, 0, 0);
			truckBody.setLayoutParams(params);
			// A fully transparent filter leaves the button looking normal. A tap switches it to a
			// dark 0x99 tint as press feedback.
			truckBody.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_ATOP);

			// The invisible overlay is 1.2 times the button size so it is easier to hit. Taps land
			// here and not on the button image.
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
			
			touchController.register(buttonOverlay, true);
			addView(truckBody);
			addView(buttonOverlay);
		}

        private void buildBackground() {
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

            // The scaled table height is divided by .75 and rounded. A scaled height of 186 gives
            // 248.
            int tableHeight = (int) (DisplayUtil.scaleHeightRound(186) / .75f + 0.5f);
            int screenWidth = DisplayUtil.screenLongSide;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    screenWidth,
                    tableHeight,
                    Gravity.TOP | Gravity.START);

            tableImage.setLayoutParams(layoutParams);
            // The table is pinned to the bottom edge of the short screen side.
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
			truck = createTruck();
			truck.onHide();
			// An active truck goes just below the table, so the table is drawn over it. Otherwise
			// the truck goes on top.
			if (truck.active)
			{
				int idx = indexOfChild(tableImage);
				addView(truck, idx);
			}
			else
			{
				addView(truck);
			}
			activeViews.track(truck);
			truck.showFirstModel();
		}

        private void buildIceCreams() {
            int[] ice_cream_ids = pickIceCreamIds();

            GameImageViewInterpolated gameImage;
            iceCreams = new GameImageViewInterpolated[ice_cream_ids.length];
            // draggable sprite size
            int size = DisplayUtil.roundScaleHeight(183.7f);


            // Each ice cream gets an equal slice of the long screen side and is centred in it. For
            // example, a side of 1000 gives slices of 200, so slot 1 is centred at 300.
            float iceCreamStride = DisplayUtil.screenLongSide / ice_cream_ids.length;

            int index = 0;
            for (int id : ice_cream_ids) {
                gameImage = new GameImageViewInterpolated(getContext());
                DisplayUtil.setBackgroundResource(getResources(), gameImage, id);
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

                DragDrop.DragItem item = new DragDrop.DragItem(gameImage,
                        IceCreamShopView.this, index);
                item.setEnabled(true);
                dragController.addItem(item);
                draggables.add(item);

                // The drop target size grows with modelIndex. For example, modelIndex 0 gives a
                // width of scaleWidthRound(640)*2 and a height of scaleHeightRound(650)*2.
                int targetHeight = DisplayUtil.scaleHeightRound(truck.modelIndex + 150);
                int targetWidth = DisplayUtil.scaleWidthRound(truck.modelIndex + 640) * 2;
                int targetHeightT = DisplayUtil.scaleHeightRound(truck.modelIndex + 650) * 2;

                float centerX = truck.getX() + truck.getLayoutParams().width / 2f;
                float centerY = truck.measureHeight(tableImage) - DisplayUtil.scaleHeightRound(100);

                // The rectangle is centred on the truck's horizontal middle and on a point 100
                // scaled units above measureHeight(tableImage).
                int l = (int) (centerX - targetWidth / 2f);
                int t = (int) (centerY - targetHeightT / 2f);
                Rect dropRegionLocal = new Rect(l, t, l + targetWidth, t + targetHeightT);

                DragDrop.DropTarget target = new DragDrop.DropTarget(this, index,
                        dropRegionLocal, targetHeight);
                dragController.addTarget(target);

                iceCreams[index] = gameImage;
                index++;
            }
        }
		
		/**
		 * Even slots start in phase 10 and odd slots in phase 11. This keeps the two sets swinging
		 * opposite ways once they are switched.
		 */
		private void resetIceCreamRotations()
		{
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
			// The button tap and the customer landing can both call this. compareAndSet makes sure
			// only the first call fades and removes the shop.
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
						// Teardown is posted to the main handler. It is skipped when the fragment
						// has no host anymore, so nothing runs on a detached scene.
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (IceCreamTruckScene2.this.getHost() != null)
								{
									// The sale starts before the shop view is removed from the
									// drag layer and released from tracking.
									startIceCreamSale();
									dragLayer.removeView(truckView2);
									activeViews.release(truckView2);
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
			this.variant = variant;
			buildScene();
			readyFlag = new AtomicBoolean(false);
			// Drags and wiggles stay off for the first 3000 ms. If the fragment is detached by
			// then, interactive is never turned on.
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
			customerView = new GameImageViewInterpolated(getContext());
			int w = DisplayUtil.scaleWidthRound(685);
			int h = DisplayUtil.scaleHeightRound(547);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
			customerView.setLayoutParams(params);
			AnimatedFrames anim = new AnimatedFrames();
			// This plays frames 0 to 1 with a frame duration of 12. requestCount 100 is the marker
			// value before the fall.
			anim.setFrameRange(0, 1, 1);
			anim.setFrameDuration(12);
			anim.setToFrame(0);
			anim.requestCount.set(100);
			
			anim.setScaleAndAngle(10f, 270.0);
			anim.setFrameResIdRange(R.drawable.icecreamtruck_shop_dude_0_bad_spit_1,
					R.drawable.icecreamtruck_shop_dude_0_bad_spit_2);
			customerView.setModels(anim);
			customerView.onFinished();
			customerView.addListener2(new AnimationListener.AbstractAnimationListener()
			{
				private boolean landed = false;
				
				private int lastFrom = -1;
				
				@Override
				public void onFrame(AnimatedTarget target)
				{
				}
				
				@Override
				public void onStateChanged(AnimatedTarget target)
				{
					GameImageViewInterpolated dude = (GameImageViewInterpolated) target;
					AnimatedFrames model = dude.getCurrentModelInUse();
					if (model == null)
					{
						return;
					}
					int fromFrame = model.getFromFrame();
					// Comparing with lastFrom makes each frame change act only once, so the hit
					// sound plays a single time.
					if (lastFrom != fromFrame)
					{
						if (fromFrame == 1)
						{
							soundPlayer2.playSound(IceCreamShopView.this.getContext(), R.raw.snow_bighit_hit);
						}
						if (fromFrame == 2)
						{
							// requestCount 101 marks the falling phase that the growth step below
							// checks for.
							model.setStopped(true);
							model.requestCount.set(101);
						}
						lastFrom = fromFrame;
					}
					
					// grow the customer while it falls off the screen
					if (model.requestCount.get() == 101)
					{
						// The customer grows by 0.14 in scale on every state change while falling.
						model.setScale(model.getScale() + 0.14f);
					}
					if (!landed)
					{
						// The customer counts as landed once its top passes the bottom of the
						// screen. It is then hidden and the shop fades, once only because of the
						// landed flag.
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
				public void onModelEvent(AnimatedTarget target, int type,
						AnimationEvents.AnimationEvent eventData)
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
			activeViews.track(customerView);
			anim.setInitialized(true);
		}

		public void setReady(boolean ready)
		{
			readyFlag.set(ready);
		}
		
		@Override
		public void onProgress(double dt)
		{
			super.onProgress(dt);
			if (!interactive)
				;
			else
			{
				// Any drag stops the wiggle for good, because nothing here sets interactive back
				// to true. Rotations are reset so no sprite stays tilted.
				if (dragging.get())
				{
					interactive = false;
					resetIceCreamRotations();
					return;
				}
				// wiggle every other ice cream, switching the set now and then
				if (tickPending)
				{
					// A pending flip uses up the tick without rotating anything. It resets every
					// sprite to 0 so the set that was wiggling does not stay tilted.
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
						// When flipDirection is false, odd indices wiggle; when it is true, even
						// indices wiggle.
						if (flipDirection && idx % 2 == 1
								|| (!flipDirection && idx % 2 == 0))
						{
							continue;
						}
						// pendingUpdates holds the wiggle phase. 10 means tilt +10 next and 11
						// means tilt back -10, so each sprite swings between two angles.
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
				// A tick comes every 12 setAngle calls and a flip every 90. Because frameCount
				// starts at 0, both are set on the first interactive call, and the flip wins.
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
		public void onDragStart(DragDrop.DragItem item)
		{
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
		public void onDragEnd(DragDrop.DragItem item, DragDrop.DropTarget target)
		{
			View view = item.getView().get();
			// The drag controller is cleared before the null check, so a collected view still ends
			// the gesture.
			releaseGesture();
			if (view == null)
			{
				return;
			}
			// This cast works because buildIceCreams sets each sprite's tag to its Integer
			// drawable id.
			int tag = (Integer) view.getTag();
			// Only these two flavours make the truck run onSetup; every other drop calls onShow.
			// The tags hold drawable ids, so this follows the resources and not the slot position.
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
				activeViews.release(splashView);
			}
			if (truckBody != null)
			{
				DisplayUtil.recycleViewBackground(truckBody);
			}
			if (buttonOverlay != null)
			{
				touchController.unregister(buttonOverlay);
			}
			if (tableImage != null)
			{
				DisplayUtil.recycleViewBackground(tableImage);
			}
			if (draggables != null)
			{
				for (DragDrop.DragItem dragItem : draggables)
				{
					View view = dragItem.getView().get();
					if (view != null)
					{
						DisplayUtil.recycleViewBackground(view);
					}
				}
				draggables.clear();
				// draggables is set to null after clearing, so a second reset skips this block.
				draggables = null;
			}
			releaseGesture();
			// Ice creams are released from tracking and detached from this view.
			if (iceCreams != null)
			{
				for (GameImageViewInterpolated dragable : iceCreams)
				{
					activeViews.release(dragable);
					removeView(dragable);
				}
			}
			if (customerView != null)
			{
				activeViews.release(customerView);
			}
			if (truck != null)
			{
				activeViews.release(truck);
			}
			if (soundPlayer2 != null)
			{
				soundPlayer2.releaseAll();
			}
		}
		
		@Override
		public void onDragMove(DragDrop.DragItem item, DragDrop.DropTarget target)
		{
			// While an item is dragged over a target, the truck shows its second model. Releasing
			// it switches back to the first.
			truck.showSecondModel();
		}
		
		@Override
		public void onDragCancel(DragDrop.DragItem item)
		{
		}
		
		@Override
		public void onDragRelease(DragDrop.DragItem item, DragDrop.DropTarget target)
		{
			truck.showFirstModel();
		}
	}
}
