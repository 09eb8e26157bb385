package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;

import com.calnedor.appforchildren.ClickListener;
import drag.DragListener;
import state.StateClient;
import com.calnedor.appforchildren.DayModeProvider;
import widgets.ToggleButtonView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class IceCreamTruckScene2 extends BaseFragment implements StateClient, DragListener, ClickListener, AnimationCallback, AnimationListener {

private ToggleButtonView leftSprite;
private ImageView iceCreamButton;
private ToggleButtonView musicButton;
private ImageView carButton;
private ButtonHandler buttonController;
private ViewRegistry activeViews;
JakeDragLayer dragLayer;
private SoundPool soundPool;
private SparseIntArray soundIds;
private GlobalTouchController.TouchLock touchController;
private MusicPlayer musicPlayer;
private SceneProp firstProp;
private SceneProp secondProp;
private SceneProp thirdProp;
private float scrollOffset;
private boolean animating;
private float walkSpeed;
private GameImageViewInterpolated overlayView;
private ScrollingPalmRow ambientSound;
private IceCreamTruckView truckView;
private BlankImageView blankView;
private ImageView catsButton;
private ImageView groundView;
private IceCreamShopView truckView2;
private int screenLongSide;
Handler mainHandler = new Handler();

class DudeSpawner {

	private ShuffledCycle dudeRandom = new ShuffledCycle(3);
	private List<GameImageViewInterpolated> dudeQueue = new ArrayList<>(3);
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
		// With three dudes already queued no new one is made, and ICE_CREAM is cleared at once so
		// the buttons unlock again.
		if (count() >= 3) {
			buttonController.removeActivity(ScenePhase.ICE_CREAM);
		} else {
			enqueue(createDude(dudeRandom.next()));
		}
	}

	private synchronized GameImageViewInterpolated createDude(int dudeType) {
		int[] frames = waitingFrames(dudeType);
		BitmapFactory.Options options = DisplayMediaHelper.getBitmapBounds(getResources(), frames[0]);
		int dudeHeight = DisplayMediaHelper.scaleHeight(options.outHeight);
		float heightF = dudeHeight;
		final int dudeWidth = DisplayMediaHelper.proportionalWidth(heightF, options.outHeight, options.outWidth);
		final GameImageViewInterpolated dude = new GameImageViewInterpolated(getContext());
		dude.setLayoutParams(new FrameLayout.LayoutParams(dudeWidth, dudeHeight, Gravity.TOP | Gravity.START));
		AnimatedFrames model = new AnimatedFrames(0, true);
		model.setBitmapArray(frames);
		model.setFrameDelay(8);
		// Shows frame 1 once every eleven steps and frame 0 the rest of the time.
		model.setFrameSequence(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0);
		// walks in from the right edge of the screen
		model.setVelocity(walkSpeed, 180.0);
		model.requestCount.set(1);
		// The tag stores the dude type 0 to 2, and openShop reads it back as the shop type.
		dude.setTag(Integer.valueOf(dudeType));
		// Starts at the right screen edge, and the 180 degree velocity moves it left.
		dude.setX(DisplayMediaHelper.screenWidth);
		// Feet are placed on the ground line, lowered by scaleHeight(15).
		dude.setY(groundView.getY() - heightF + DisplayMediaHelper.scaleHeight(15));
		dude.startIndex = 0;
		dude.addAnimationListener(new AnimationListener.AbstractAnimCallback() {
			@Override
			public void onAnimationStarted(UpdateListener update) {}

			@Override
			public void onAnimationUpdated(UpdateListener update) {
				AnimatedFrames currentModel = dude.getCurrentModelInUse();
				// the dude stops once it has walked up to its waiting spot
				if (currentModel != null && dude.getX() <= DisplayMediaHelper.screenWidth / 2.0F - DisplayMediaHelper.scaleWidth(100) - dudeWidth / 2.0F) {
					// Stopping the walk also ends the ICE_CREAM phase, which was added on click
					// and blocks other buttons until now.
					currentModel.setVelocity(0.0F, 180.0);
					buttonController.removeActivity(ScenePhase.ICE_CREAM);
				}
			}
		});
		dude.setModels(model);
		dude.startAnimation();
		activeViews.register(dude);
		// dudes are drawn just above the blank view
		int insertIndex = dragLayer.indexOfChild(blankView) + 1;
		dragLayer.addView(dude, insertIndex);
		model.setRepeating(true);
		model.setRunning(true);
		return dude;
	}

	/**
	 * Fades in the shop for the given dude and sets the scene up for selling.
	 */
	final synchronized void openShop(GameImageViewInterpolated dude) {
		truckView2 = new IceCreamShopView(getContext());
		truckView2.setType((Integer) dude.getTag());
		// The driver view is unlocked for touch as soon as the shop starts fading in, before the
		// fade finishes.
		touchController.setLocked(truckView.driverView, false);
		Animator animator = ObjectAnimator.ofFloat(truckView2, "alpha", 1.0F);
		animator.setDuration(700L);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// The follow-up is posted to the main handler and skipped once the fragment has no
				// activity, so views are not touched after detach.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							truckView2.setInteractive(true);
							activeViews.register(truckView2);
							buttonController.dudeSpawner.placeLastDude();
							// State 1 of the ambient sound ends the drive-out at volume 0.3 and
							// flips the music button to match. Otherwise night is switched back to
							// day before the music fades to 0.3.
							if (ambientSound.state.get() == 1) {
								endDriveOut(0.3F);
								musicButton.toggle();
							} else {
								if (!buttonController.weatherOn) {
									buttonController.setWeatherOn(true);
									resetAfterRound();
									leftSprite.toggle();
								}
								musicPlayer.fadeTo(500, 0.3F);
							}
						}
					}
				});
			}
		});
		// Alpha starts at 0 so the 700 ms animator fades the shop in, not from its default of
		// fully visible.
		truckView2.setAlpha(0.0F);
		dragLayer.addView(truckView2);
		animator.start();
	}

	private synchronized int count() {
		return dudeQueue.size();
	}

	/**
	 * Drops the dude from the queue and the registry but not from dragLayer, which callers handle.
	 */
	final synchronized void removeDude(GameImageViewInterpolated dude) {
		dudeQueue.remove(dude);
		activeViews.unregister(dude);
	}

	void placeLastDude() {
		GameImageViewInterpolated dude = lastDude;
		if (dude != null) {
			// Puts the newest dude straight onto the same waiting spot the walk stops at, so it
			// does not keep walking under the shop.
			dude.setX(DisplayMediaHelper.screenWidth / 2.0F - DisplayMediaHelper.scaleWidth(100) - dude.getWidth() / 2.0F);
			AnimatedFrames currentModelInUse = dude.getCurrentModelInUse();
			if (currentModelInUse != null) {
				currentModelInUse.resetStartValues();
			}
		}
	}

	/**
	 * Only queued dudes are resumed or paused. Views that are removed are not touched.
	 */
	synchronized void resumeDudes() {
		for (GameImageViewInterpolated dude : dudeQueue) {
			AnimatedFrames currentModelInUse = dude.getCurrentModelInUse();
			if (currentModelInUse != null) {
				currentModelInUse.setRunning(true);
			}
		}
	}

	synchronized void pauseDudes() {
		for (GameImageViewInterpolated dude : dudeQueue) {
			AnimatedFrames currentModelInUse = dude.getCurrentModelInUse();
			if (currentModelInUse != null) {
				currentModelInUse.setRunning(false);
			}
		}
	}
}

public class ButtonHandler implements DayModeProvider {

	private ShuffledCycle weatherRandom;
	private DudeSpawner dudeSpawner;
	/**
	 * Weather, car, ice cream and music each need the scene idle, with only NONE active.
	 */
	private final EnumSet<ScenePhase> weatherAllowed	= EnumSet.of(ScenePhase.NONE);
	private final EnumSet<ScenePhase> carAllowed 		= EnumSet.of(ScenePhase.NONE);
	private final EnumSet<ScenePhase> iceCreamAllowed 	= EnumSet.of(ScenePhase.NONE);
	private final EnumSet<ScenePhase> musicAllowed 		= EnumSet.of(ScenePhase.NONE);
	/**
	 * The cats button stays usable while the car drives out, music plays or the weather changes,
	 * but not while a dude walks in.
	 */
	private final EnumSet<ScenePhase> catsAllowed		= EnumSet.of(ScenePhase.NONE, ScenePhase.DRIVE_OUT_CAR, ScenePhase.MUSIC, ScenePhase.WEATHER);
	private Set<ScenePhase> activeActivities;
	private final AtomicBoolean enabled = new AtomicBoolean(false);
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
		// Clicks are allowed only while every active phase is in the given set. NONE is always in
		// the active set, so each allowed set must contain NONE or nothing ever passes.
		return allowTypes.containsAll(activeActivities);
	}
	/**
	 * 
	 * @param button The button type to be checked for click eligibility
	 * @return True if it's allowed to be clicked; false if not.
	 */
	synchronized boolean canClick(View button) {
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
		// Every click is ignored until setEnabled(true), and the flag starts false.
		if(!enabled.get()){
			return;
		}
		if(button==catsButton && this.canClick(button)){
			DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.button_click));
			playSelectedSound();
		} else if (button==leftSprite && this.canClick(button)) {
			this.addActivity(ScenePhase.WEATHER);
			DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.button_click));
			if(weatherOn){
				weatherOn = false;
				resetScene();
				// Turning to night also ends a running drive-out and keeps the music button in
				// step with it.
				if(ambientSound.state.get()==1){
					endDriveOut(0.7f);
					musicButton.toggle();
				}
			} else {
				weatherOn = true;
				resetAfterRound();
			}
			leftSprite.toggle();
			// WEATHER stays active for 500 ms and blocks other buttons while the toggle settles.
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						ButtonHandler.this.removeActivity(ScenePhase.WEATHER);
					}
				}
			}, 500);
		} else if (button==musicButton && this.canClick(button)){
			this.addActivity(ScenePhase.MUSIC);
			// Ambient state 2 starts the drive-out and forces day first. Any other state ends it.
			if(ambientSound.state.get()==2){
				
				if(!weatherOn){
					weatherOn = true;
					resetAfterRound();
					leftSprite.toggle();
				}
				startDriveOut();
			} else {
				endDriveOut(0.7f);
			}
			musicButton.toggle();
			// MUSIC is cleared after 500 ms, like WEATHER.
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					if (getActivity() != null) {
						ButtonHandler.this.removeActivity(ScenePhase.MUSIC);
					}
				}
			}, 500);
			
		} else if (button == iceCreamButton && this.canClick(button)) {
			this.addActivity(ScenePhase.ICE_CREAM);
			DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.button_click));
			// Created lazily on the first ice cream click, and kept, so its queue lasts across
			// rounds.
			if(dudeSpawner==null){
				dudeSpawner = new DudeSpawner();
			}
			dudeSpawner.spawnDude();
		} else if(button==carButton && this.canClick(button)){
			this.addActivity(ScenePhase.DRIVE_OUT_CAR);
			DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.button_click));
			startCarAnimation();
			// Only when coordinates are disabled is animating set here.
			if(!DisplayMediaHelper.isCoordsEnabled()){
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
			// Results 1 to 5 pick listed horns. Any other value, including 0, falls to the default
			// horn.
			weatherRandom = new ShuffledCycle(6, 0);
		}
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
	/**
	 * Removing a phase that is not active has no effect. NONE is never removed here.
	 */
	synchronized void removeActivity(ScenePhase type){
		activeActivities.remove(type);
	}
	public synchronized void setEnabled(boolean truth) {
		this.enabled.set(truth);
	}
	public synchronized void resetState(){}
	void setWeatherOn(boolean isOn){
		weatherOn = isOn;
	}
}

/**
 * Removes a view from its layout and the view registry once it has moved out past the left edge.
 */
private static class OffscreenRemover extends AnimationListener.AbstractAnimCallback {
	/**
	 * Weak references keep this callback from holding the view, layout or registry in memory.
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
		// Only a moving model counts. The view has fully left once its x is at or past minus its
		// width, so its right edge is at 0 or less.
		return model.isMoving() && view.getX() <= -view.getWidth();
	}

	@Override
	public void onAnimationStarted(UpdateListener update) {}

	@Override
	public void onAnimationUpdated(UpdateListener update) {
		GameImageViewInterpolated view = viewRef.get();
		if (view != null) {
			AnimatedFrames currentModelInUse = view.getCurrentModelInUse();
			if (currentModelInUse != null && hasLeftScreen(currentModelInUse, view)) {
				// Stopped before removal so later updates do not act on a detached view again.
				currentModelInUse.setRunning(false);
				FrameLayout layout = layoutRef.get();
				if (layout != null) {
					layout.removeView(view);
				}
				ViewRegistry registry = registryRef.get();
				if (registry != null) {
					registry.unregister(view);
				}
			}
		}
	}
}

private enum ScenePhase {
	NONE,
	WEATHER,
	DRIVE_OUT_CAR,
	ICE_CREAM,
	MUSIC,
	REMOVING_CATS
}
}
