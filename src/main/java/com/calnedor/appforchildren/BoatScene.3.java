package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment for the boat scene: drives the boat, fishing, the treasure dive and the season change,
 * posting its timed steps on one Handler.
 */
public class BoatScene extends BaseFragment implements LifecycleTracker.LifecycleListener, DragController.DropTargetListener,
		DragController.DragItemCallback, AnimationCallback, AnimationListener {

	private boolean animating;
	BoatLayout boatView;
	ToggleImageView boatImage;
	private TreasureSide treasureSide;
	private GameImageViewInterpolated splashView;
	private ImageView backgroundImage;
	private GameImageViewInterpolated diverBubbles;
	private View firstPopup;
	private ImageView frameView;
	private GameImageViewInterpolated diverDude;
	private GameImageViewInterpolated treasureItem;
	SoundPlayer soundPlayer;
	private View dragHandle;
	FishingStateMachine boatController;
	private int[] fishIndices;
	private GameImageViewInterpolated penguin;
	private AtomicBoolean running;
	private BoatActor.DudeSprite boatSprite;
	private BoatActor.BoatDude anchorView;
	private TickTimer ambience;
	private GameImageViewInterpolated boatFrontPiece;
	private GameImageViewInterpolated boatMidPiece;
	private FishFactory fishFactory;
	private ViewRegistry layerManager;
	private JakeDragLayer dragLayer;
	private SoundPool soundPool;
	private SparseIntArray soundIds;
	GlobalTouchController.TouchLock touchController;
	private boolean[] activeSlots;
	private BgMusicPlayer bubbleController;
	private final Object lock = new Object();
	String logTag = "boat";
	private int frameCounter = 0;
	Handler handler = new Handler();

	static class ToggleImageView extends ImageView {
		private BitmapDrawable firstBitmap, secondBitmap;
		private boolean firstShown = true;

		public ToggleImageView(Context context) {
			super(context);
		}

		public void recycleBitmaps() {
			DisplayMediaHelper.setBackgroundDrawable(this, null);
			if (firstBitmap != null)
				DisplayMediaHelper.recycleBitmap(firstBitmap.getBitmap());
			if (secondBitmap != null)
				DisplayMediaHelper.recycleBitmap(secondBitmap.getBitmap());
		}

		public void setBitmaps(int first, int second) {
			firstBitmap = DisplayMediaHelper.getDrawable(getResources(), first);
			secondBitmap = DisplayMediaHelper.getDrawable(getResources(), second);
			DisplayMediaHelper.setBackgroundDrawable(this, firstBitmap);
		}

		public void toggleImage() {
			DisplayMediaHelper.setBackgroundDrawable(this, firstShown ? secondBitmap : firstBitmap);
			firstShown = !firstShown;
		}
	}

	public interface Action {
		void execute();
	}

	enum SceneState {
		NONE,
		DRIVING_BOAT,
		STATE_DUDE_FISHING,
		DIVE_AFTER_TREASURE,
		CHANGING_SEASON,
		PUSHING_DUDE_0,
		FISHING_END,
		PUSHING_DUDE_1
	}

	enum AirTrick {
		BOAT_FISH_AIR_360(-360), BOAT_FISH_AIR_540(-540), BOAT_FISH_AIR_720(-720);

		public final int angle;

		AirTrick(int angle) {
			this.angle = angle;
		}
	}

	public enum Season {
		WINTER, SUMMER
	}

	private enum TreasureSide {
		BOAT_TREASURE_RIGHT, BOAT_TREASURE_LEFT
	}

	private enum TreasureType {
		GOLD, MONEY, BOOT, BOTTLE
	}

	private void diveIntoWater() {
		boatSprite.saveHomePosition();
		Log.d(logTag, "diveaIntoWater: y before " + boatSprite.getY() + ", translate y " + boatSprite.getTranslationY());
		float targetX;
		float targetY;
		if (treasureSide == TreasureSide.BOAT_TREASURE_RIGHT) {
			targetX = boatSprite.getX() + DisplayMediaHelper.roundScaleWidth(80);
			targetY = boatSprite.getY() + DisplayMediaHelper.roundScaleHeight(-30);
		} else {
			targetX = boatSprite.getX() + DisplayMediaHelper.roundScaleWidth(-60);
			targetY = boatSprite.getY() + DisplayMediaHelper.roundScaleHeight(-30);
		}
		boatSprite.setX(targetX);
		boatSprite.setY(targetY);
		// Remembers where the diver sat in the boat container so the first move keeps its drawing
		// order there.
		int diverIndex = boatView.container.indexOfChild(anchorView);
		// Runs once the diver is moved; the 500 ms pause lets the diver hop before the splash, and
		// both checks skip the step if the fragment has left its activity.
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

		// Source and target are the same container with zero offsets, so this only re-adds the
		// diver at the same index after the shift above.
		animateTreasure(boatView.container, boatView.container, boatSprite, diverIndex, diveInWater, 0, 0);

		soundPlayer.playSound(getContext(), R.raw.handsflap);
	}

	private void sinkDiver() {
		View view = boatSprite;
		// Sinks the diver 90 scaled units below where it now is, then brings the boat back up once
		// the drop ends.
		Animator animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY() + DisplayMediaHelper
				.scaleHeightRound(90));
		animator.setDuration(1000);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator anim) {
				super.onAnimationEnd(anim);
				// Posted rather than run inline so ascendBoat starts after the animator has
				// finished its end callbacks.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null)
							ascendBoat();
					}
				});
			}
		});
		animator.start();
	}

	private void moveDiverToTreasure() {
		// The bubbles are stopped and removed first so they do not linger over the treasure view.
		diverBubbles.getCurrentModelInUse().setInitialized(false);
		touchController.unregister(firstPopup);
		dragLayer.removeView(firstPopup);
		removeFishingDude();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				bubbleController.fadeOutAndRelease();
			}
		}, 900);
		// Vertical gap between the diver's bottom edge and the screen's short side; used as
		// translationY to bring the diver to the sea floor.
		float boatImageBottom = DisplayMediaHelper.screenShortSide - boatSprite.getHeight() - boatSprite.getY();
		float treasureXOffset;
		if (treasureSide == TreasureSide.BOAT_TREASURE_RIGHT) {
			// For the right side, the gap to the far edge of the long side; on the left the offset
			// only cancels the current x to reach zero.
			treasureXOffset = DisplayMediaHelper.screenLongSide - boatSprite.getWidth() - boatSprite.getX();
			Log.d(logTag, "moveDiverToTreasure: dude width " + boatSprite.getWidth());
		} else {
			treasureXOffset = 0 - boatSprite.getX();
		}

		View view = boatSprite;
		ObjectAnimator translateX = ObjectAnimator.ofFloat(view, "translationX", treasureXOffset);
		ObjectAnimator translateY = ObjectAnimator.ofFloat(view, "translationY", boatImageBottom);
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (getActivity() != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Also checks running, so the reward never opens after the scene has
							// been stopped during the 200 ms wait.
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
		// The found-treasure pose is asked for before the animation starts so the diver swims in
		// that pose.
		currentModelInUse.requestCount.set(BoatActor.DudeState.STATE_DUDE_DIVER_FOUND_TREASURE_ENABLED.ordinal());
		currentModelInUse.setInitialized(false);
		animatorSet.start();
	}

	private void splashDiverIntoWater() {
		Action moveTreasureHuntDiverAboveWater = new Action() {
			@Override
			public void execute() {
				if (getActivity() != null) {
					// Puts the diver at the waterline: 80 scaled units above the bottom of the
					// boat view, centred on the diver's height.
					boatSprite.setY(boatView.getHeight() - DisplayMediaHelper.scaleHeightRound(80) - (boatSprite.getHeight() / 2f));
					Log.d(logTag, "diveaIntoWater: after view change y " + boatSprite.getY() + ", translate y " + boatSprite.getTranslationY());
					showSplashAboveDiver();
					sinkDiver();
				}
			}
		};
		// Index just above the boat view in the drag layer, so the diver is drawn over the boat
		// once it leaves the container.
		int diverIndex = dragLayer.indexOfChild(boatView) + 1;

		// The boat view's left and top are added because the diver's x and y change from container
		// coordinates to drag layer coordinates.
		animateTreasure(boatView.container, dragLayer, boatSprite, diverIndex, moveTreasureHuntDiverAboveWater, boatView
				.getLeft(), boatView
				.getTop());
		soundPlayer.playSound(getContext(), R.raw.car_splash_1);
	}

	private void resetDiverPose(final BoatActor view) {
		view.setRotation(0);
		view.offsetTimer = 0;
		AnimatedFrames model = view.getCurrentModelInUse();
		model.setStopped(false);
		model.requestCount.set(BoatActor.DudeState.IDLE.ordinal());

		// Reverse of the move out of the boat: subtracting the boat view's origin turns drag layer
		// coordinates back into container ones; index 0 puts the diver at the back.
		animateTreasure(dragLayer, boatView.container, view, 0, null, -boatView.getLeft(), -boatView.getTop());
		// Layout and model resets wait for the next loop pass, after the view is attached to its
		// new parent again.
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
		// The view is raised by 14 scaled units and dropped back after 370 ms; the flag is only
		// set if the fragment is still attached.
		final float offsetY = DisplayMediaHelper.scaleHeightRound(14);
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

	final void pushDiverOut(BoatActor dude) {
		dude.setX(dude.lastX);
		// Puts the dude's centre 5 scaled units above the bottom of the boat view.
		dude.setY(boatView.getY() + boatView.getHeight() - DisplayMediaHelper.roundScaleHeight(5) - dude.getHeight() / 2.0F);
		if (dude == boatSprite) {
			placeDivingSplash();
		} else {
			placeBoatSplash();
		}
		AnimatedFrames src = dude.getCurrentModelInUse();
		src.setScaleAndAngle(6.0F, 90.0);
		dude.showRecoilPose(boatController.season);
		dude.setRotation(0);
		dude.offsetTimer = 0f;
		// angleMin is added to, not set, so repeated pushes keep adding the dude's centre y.
		dude.angleMin += dude.getY() + dude.getHeight() / 2.0F;
		soundPlayer.playSound(getContext(), R.raw.skate_out_of_vak);
		// The model is stopped after the return pose is requested, so the pose shows without
		// playing on.
		src.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_1.ordinal());
		dude.stopCurrentModel();
		src.setStopped(true);
	}

	private void catchFish() {
		FishFactory.Fish fish = fishFactory.createFish(getContext(), boatView.getCatchType());
		anchorView.hookFish(fish, boatController.season);
		soundPlayer.playSound(getContext(), R.raw.a008901982_water_splash_short);
	}

	private void playFogHorn() {
		DisplayMediaHelper.playPoolSound(soundPool, soundIds.get(R.raw.a010704100_fog_horn_short));
	}

	private void showSplashAboveDiver() {
		GameImageViewInterpolated splash = splashView;
		// The splash view is made on first use and restarted on later ones, so only one splash
		// view is ever kept.
		if (splash == null) {
			splashView = createSplashView();
		} else {
			splash.restart();
		}
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) splashView.getLayoutParams();
		int width = layoutParams.width;
		int height = layoutParams.height;
		float left = boatSprite.getX() + boatSprite.getWidth() / 2.0F - width / 2.0F;
		// Centres the splash over the diver across, and 120 scaled units above the boat image up
		// and down.
		float top = boatImage.getY() - DisplayMediaHelper.roundScaleHeight(120.0F) - height / 2.0F;
		layoutParams.leftMargin = (int) left;
		layoutParams.topMargin = (int) top;
		splashView.setLayoutParams(layoutParams);
		splashView.setAlpha(1.0F);
		splashView.getCurrentModelInUse().setInitialized(true);
	}

	/**
	 * Synchronized with the other scene-wide changes; the 700 ms wait lets the diver pose show
	 * before the dive.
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

	private void pauseBoatScene() {
		boatView.setModelsEnabled(true);
		animating = true;
		setWaterEffectsActive(true);
		bubbleController.play();
		boatController.setEnabled(true);
	}

	private void startBoatDrive() {
		// The engine sound is kept for 4540 ms, a little over the 200 ms delay plus the first 2000
		// ms leg, the 800 ms pause and most of the return, and then fades over 1000 ms.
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
		// Translation that returns the boat to where it is now, so the drive ends at its starting
		// place.
		final float originX = view.getX() - boatView.getLeft();
		ObjectAnimator translateX = ObjectAnimator.ofFloat(view, "translationX", DisplayMediaHelper.screenLongSide - boatView.getLeft());
		translateX.setDuration(2000);
		// The second leg starts fully left of the screen, one boat width past the edge, and slides
		// back to the start.
		ObjectAnimator translateX2 = ObjectAnimator.ofFloat(view, "translationX", -boatView.getWidth() - boatView.getLeft(), originX);
		translateX2.setStartDelay(800);
		translateX2.setDuration(2000);
		translateX2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (getActivity() != null) {
					super.onAnimationEnd(animation);
					// Driving ends only if the fragment is still attached; otherwise the state is
					// left set.
					boatController.removeState(SceneState.DRIVING_BOAT);
				}
			}
		});
		animatorSet.play(translateX).before(translateX2);
		animatorSet.start();
	}

	private void prepareDiver() {
		boatSprite.showFishing(boatController.season);
		boatSprite.publishCurrentFrame();
	}

	// Moves the view from one group to the other, shifted by the given offsets.
	private void reparentView(ViewGroup from, ViewGroup to, View view, int index, Action action, float dx, float dy) {
		from.removeView(view);
		view.setX(view.getX() + dx);
		view.setY(view.getY() + dy);
		// A negative index adds the view on top of the target group.
		if (index >= 0) {
			to.addView(view, index);
		} else {
			to.addView(view);
		}
		// The action runs at once, after the view is in its new parent, not after any animation.
		if (action != null) {
			action.execute();
		}
	}

	private void showTreasureReward() {
		frameView = new ImageView(getContext());
		DisplayMediaHelper.setBackgroundResource(getResources(), frameView, R.drawable.iphone5_boat_diver_treasure_background);

		frameView.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.screenLongSide, DisplayMediaHelper.screenShortSide, Gravity.TOP
			| Gravity.START));
		dragLayer.addView(frameView);

		// The treasure frame is added before the old background, snow and wreck are removed, so
		// the scene never shows uncovered.
		removeTreasureBackground();
		removeSnowOverlay();
		removeWreckSprite();

		dispatchState();
		dragLayer.addView(diverDude);
		dragLayer.addView(treasureItem);
		layerManager.register(diverDude);
		layerManager.register(treasureItem);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && running.get()) {
					// full-screen view; a tap on it leaves the treasure view
					if (dragHandle == null) {
						dragHandle = new View(getContext());
						dragHandle.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.screenLongSide, DisplayMediaHelper
							.screenShortSide, Gravity.TOP | Gravity.START));
						dragHandle.setOnTouchListener(new PointerDownListener() {
							@Override
							public void onPointerDown(View v, float x, float y) {
								dragLayer.removeView(dragHandle);
								touchController.unregister(dragHandle);
								descendBoat();
							}
						});
					}
					dragLayer.addView(dragHandle);
					touchController.register(dragHandle, true);
				}
			}
		}, 1500);
		// The treasure type is read from the view's tag; good finds get a chime and two cheers,
		// the boot and bottle a groan.
		TreasureType type = (TreasureType) treasureItem.getTag();
		if (type == TreasureType.GOLD) {
			soundPlayer.playSoundWithVolume(getContext(), R.raw.a008863846_magic_cartoon, .7f);
			soundPlayer.playTimed(getContext(), R.raw.puzzle13_jihaa, 400, null);
			soundPlayer.playTimed(getContext(), R.raw.puzzle13_jihaa, 2600, null);
		} else if (type == TreasureType.MONEY) {
			soundPlayer.playSoundWithVolume(getContext(), R.raw.a008863846_magic_cartoon, .7f);
			soundPlayer.playTimed(getContext(), R.raw.rewardfall_success_laughter, 300, null);
			soundPlayer.playTimed(getContext(), R.raw.rewardfall_success_laughter, 2600, null);
		} else if (type == TreasureType.BOOT || type == TreasureType.BOTTLE) {
			soundPlayer.playSound(getContext(), R.raw.oh_no_rip3);
		}
	}

	private synchronized void removeFishingDude() {
		GameImageViewInterpolated view = diverBubbles;
		if (view != null) {
			dragLayer.removeView(view);
			layerManager.unregister(diverBubbles);
		}
	}

	private void launchCaughtFish() {
		final FishFactory.Fish fish = anchorView.takeCaughtFish();
		AirTrick trick = chooseAirTrick(fish);
		int duration;
		// The 360 trick flies for 1400 ms, the longer spins for 1600 ms.
		if (trick == AirTrick.BOAT_FISH_AIR_360) {
			duration = 1400;
		} else {
			duration = 1600;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					prepareFishLanding();
				}
			}
		}, (int) (duration * 0.85F));
		fish.setRotation(90.0F);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fish.getLayoutParams();
		float halfWidth = layoutParams.width / 2.0F;
		float halfHeight = layoutParams.height / 2.0F;
		// The fish starts 20 scaled units left of and 110 above the angler's centre, placed by its
		// top-left corner.
		float startX = anchorView.getX() + anchorView.getWidth() / 2.0F - DisplayMediaHelper.roundScaleWidth(20.0F) - halfWidth;
		float startY = anchorView.getY() + anchorView.getHeight() / 2.0F - DisplayMediaHelper.roundScaleHeight(110.0F) - halfHeight;
		fish.setX(startX);
		fish.setY(startY);
		PointF landing = getLandingPoint(fish);
		float arcHeight = DisplayMediaHelper.scaleHeightRound(140);
		// Fish 4 and fish 2 get higher arcs, 60 and 25 scaled units over the base 140.
		if (fish.getFishId() == 4) {
			arcHeight += (float) DisplayMediaHelper.scaleHeightRound(60);
		} else if (fish.getFishId() == 2) {
			arcHeight += (float) DisplayMediaHelper.scaleHeightRound(25);
		}
		BezierPath.PathBuilder path = new BezierPath.PathBuilder();
		path.moveTo(startX, startY);
		float firstControlX = startX - DisplayMediaHelper.roundScaleWidth(100.0F);
		float secondControlX = landing.x + DisplayMediaHelper.roundScaleWidth(100.0F);
		float landingY = landing.y;
		// Both control points are raised by the arc height and pushed 100 units outward, giving a
		// curve that rises out past both ends.
		path.curveTo(firstControlX, startY - arcHeight, secondControlX, landingY - arcHeight, landing.x, landingY);
		ObjectAnimator flight = ObjectAnimator.ofObject(fish, "bezierLocationXy", new BezierPath.PathEvaluator(), path.build().toArray());
		long length = duration;
		flight.setDuration(length);
		flight.setInterpolator(new LinearInterpolator());
		// The angles are negative, so this spins the fish to a positive 360, 540 or 720 degrees
		// from its 90 degree start.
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
					DisplayMediaHelper.animateLanding(fish);
				}
			}
		});
		spin.setInterpolator(new LinearInterpolator());
		animatorSet.play(flight).with(spin);
		animatorSet.start();
		// Once the catch is full the scene goes back to fishing 600 ms after the flight; otherwise
		// the fish joins the boat 100 ms after landing.
		if (boatView.isCatchComplete()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						stopFishing();
						boatSprite.showIdle(boatController.season);
						anchorView.showIdle(boatController.season);
						enterState(SceneState.STATE_DUDE_FISHING);
					}
				}
			}, duration + 600);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						boatView.addFish(fish);
					}
				}
			}, duration + 100);
		}
	}

	private synchronized void removeTreasureBackground() {
		ImageView view = backgroundImage;
		if (view != null) {
			// The bitmap is freed before the view is removed, and the field cleared so a second
			// call does nothing.
			DisplayMediaHelper.recycleViewBackground(view);
			dragLayer.removeView(backgroundImage);
			backgroundImage = null;
		}
	}

	private void doPenguin() {
		Log.d(logTag, "doPenguin: ");
		View existing = penguin;
		if (existing == null) {
			penguin = new GameImageViewInterpolated(getContext());
			BitmapFactory.Options options = DisplayMediaHelper.decodeBounds(getResources(), R.drawable.boat_snow_penguin_0);
			int width = DisplayMediaHelper.scaleWidthRound(options.outWidth);
			int height = DisplayMediaHelper.scaleHeightRound(options.outHeight);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			penguin.setLayoutParams(params);
			// The penguin starts just off the right edge, standing on top of the boat image and
			// drawn above it.
			penguin.setX(DisplayMediaHelper.screenLongSide);
			penguin.setY(boatImage.getY() - height);
			DisplayMediaHelper.prepareView(penguin);
			int index = dragLayer.indexOfChild(boatImage) + 1;
			dragLayer.addView(penguin, index);
			penguin.setOnTouchListener(new PointerDownListener() {
				@Override
				public void onPointerDown(View v, float x, float y) {
					boatController.onItemTapped(penguin);
				}
			});
			touchController.register(penguin, true);
		} else {
			existing.setX(DisplayMediaHelper.screenLongSide);
			penguin.setY(boatImage.getY() - penguin.getHeight());
			// On later calls the same view is moved back to the start instead of being made again.
			touchController.reset(penguin);
		}
		AnimatedFrames walking = new AnimatedFrames(0, false);
		walking.setFrames(R.drawable.boat_snow_penguin_0,
				R.drawable.boat_snow_penguin_1,
				R.drawable.boat_snow_penguin_2);
		// Indices into the three frames set above; repeated zeros hold the standing frame.
		walking.setSequence(0, 1, 0, 0, 0, 0, 1, 2, 2, 0, 0);
		walking.setStartFrame(0);
		walking.setFrameRate(12);
		walking.setScaleAndAngle(2.0F, 180.0);
		walking.setStopped(true);
		walking.setInitialized(true);
		walking.setLooping(true);
		AnimatedFrames flapping = new AnimatedFrames(1, false);
		flapping.setFrames(R.drawable.boat_snow_penguin_3,
				R.drawable.boat_snow_penguin_4);
		flapping.setSequence(0, 1, 0, 1, 0, 1);
		flapping.setStartFrame(0);
		flapping.setFrameRate(12);
		Log.d(logTag, "doPenguin: the speed 2.0");
		flapping.setScaleAndAngle(2.0F, 180.0);
		flapping.setStopped(true);
		flapping.setInitialized(true);
		penguin.setAnimationListener(new AnimationListener.Adapter() {
			@Override
			public void onAnimationStarted(AnimatedElement element) {}

			@Override
			public void onPositionChanged(AnimatedElement element) {
				// the penguin has walked off the left edge
				if (penguin.getCurrentModelInUse().offsetX <= -penguin.getWidth()) {
					layerManager.unregister(penguin);
				}
			}

			@Override
			public void onAnimationEnded(AnimatedElement element, final int modelIndex, final FrameAnimation.EndType type) {
				super.onAnimationEnded(element, modelIndex, type);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(logTag, "run: onend penguine animation");
						// Only the end of the flapping model in winter sends the penguin back to
						// walking, and only while attached.
						if (getActivity() != null && type == FrameAnimation.EndType.ANIMATION && modelIndex == 1
								&& boatController.season == Season.WINTER) {
							AnimatedFrames flappingModel = penguin.getModels()[1];
							if (flappingModel != null) {
								flappingModel.setInitialized(false);
								flappingModel.setStopped(false);
								AnimatedFrames walkingModel = penguin.getModels()[0];
								walkingModel.setInitialized(false);
								walkingModel.setStopped(false);
								// The walking model is reset while running and then stopped again,
								// so it waits on its first frame for the next start.
								penguin.setCurrentModelInUse(0);
								penguin.resetCurrentModel();
								penguin.stopCurrentModel();
								walkingModel.setInitialized(true);
								walkingModel.setStopped(true);
							}
						}
					}
				});
			}
		});
		penguin.setModels(walking, flapping);
		penguin.initialize();
		layerManager.register(penguin);
	}
}
