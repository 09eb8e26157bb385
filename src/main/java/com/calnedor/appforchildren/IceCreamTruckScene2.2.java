package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.drag.DragItemCallback;
import app.drag.DropTargetListener;
import lifecycle.LifecycleListener;
import com.calnedor.appforchildren.ToggleImageButton;

import com.zennetix.JakeDragLayer;

public class IceCreamTruckScene2 extends BaseFragment implements LifecycleListener,
        DropTargetListener, DragItemCallback, AnimationCallback,
        Animation2Listener {

    private static final float SCALE_FACTOR = DisplayMediaHelper.scaleWidth(1.8f);
    private static final float HILLS_SCALE = DisplayMediaHelper.scaleWidth(4.6f);
    private static final float CLOUD_LARGE_SWAY = DisplayMediaHelper.scaleWidth(1.8f);
    private static final float CLOUD_SMALL_SWAY = DisplayMediaHelper.scaleWidth(1.6f);

    private ImageView roadImage;
    private ScrollingPalmRow ambientSound;
    private ScrollingStrip hillsSprite;
    private ScrollingStrip waterStrip;

    private IceCreamTruckView truckView;
    private SoundPlayer soundPlayer;
    private BlankImageView frontRow;

    private ButtonController buttonController;

    private PuzzleTheme imageSet;

    private GameImageViewInterpolated animatingView;

    private ViewRegistry activeViews;
    private GlobalTouchController.TouchLock touchController;

    private GameImageViewInterpolated firstItem;
    private GameImageViewInterpolated middleLayer;
    private GameImageViewInterpolated backLayer;
    private View backgroundView;

    JakeDragLayer dragLayer;

    private ImageView buttonBarView;

    private ImageView carButton;
    private ImageView iceCreamButton;
    private ImageView catsButton;
    private ToggleImageButton musicButton;
    private ToggleImageButton leftSprite;

    private SparseIntArray soundIds;
    private SoundPool soundPool;

    private ImageView carTouchOverlay;

    private ScrollingStrip bottomLayer;
    private ScrollingStrip cloudSmall;

    private boolean animating;

    private int cloudBaseY;
    private int lastFrame;

    private static enum ScenePhase {NONE, WEATHER, DRIVE_OUT_CAR, ICE_CREAM, MUSIC, REMOVING_CATS};

    Handler mainHandler = new Handler();

    private void addShopButton(int startX, float x, int topY) {

        iceCreamButton = new ImageView(getContext());
        // The button is square, since startX is used for both width and height. It starts
        // invisible and is faded in elsewhere.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP | Gravity.START);
        iceCreamButton.setLayoutParams(params1);
        iceCreamButton.setX(x);
        iceCreamButton.setY(topY);
        iceCreamButton.setAlpha(0);

        DisplayMediaHelper.setBackgroundResource(getResources(), iceCreamButton, R.drawable.icecreamtruck_button_shop);

        iceCreamButton.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onButtonPressed(iceCreamButton);
            }
        });
        // Registered with the touch controller so its touches can be locked together with the
        // other buttons.
        touchController.register(iceCreamButton, true);
    }

    private void addRainCloud() {

        if (cloudSmall == null) {
            // The small cloud sits 19 scaled units below cloudBaseY. The large one sits 44 below.
            int originalHeight = DisplayMediaHelper.scaleHeightRound(19);
            int scrollingY =  originalHeight + cloudBaseY;

            int[] frameIds = new int[] {R.drawable.icecreamtruck_rain_cloud_0_0,
                    R.drawable.icecreamtruck_rain_cloud_0_1};
            cloudSmall = new ScrollingStrip(getContext());

            cloudSmall.setY(scrollingY);
            cloudSmall.init(getContext(), frameIds, CLOUD_SMALL_SWAY);
            activeViews.add(cloudSmall);
            cloudSmall.setRunning(false);
            cloudSmall.setAlpha(0f);
            // Index 1 puts the cloud near the back of the layer, just above the first child.
            dragLayer.addView(cloudSmall, 1);
        }
    }

    private void addSecondRainCloud() {

        if (bottomLayer == null) {
            int originalHeight = DisplayMediaHelper.scaleHeightRound(44);
            int scrollingY =  originalHeight + cloudBaseY;

            int[] frameIds = new int[] {R.drawable.icecreamtruck_rain_cloud_1_0,
                    R.drawable.icecreamtruck_rain_cloud_1_1};
            bottomLayer = new ScrollingStrip(getContext());

            bottomLayer.setY(scrollingY);
            bottomLayer.init(getContext(), frameIds, CLOUD_LARGE_SWAY);
            bottomLayer.setRunning(false);
            activeViews.add(bottomLayer);
            bottomLayer.setAlpha(0f);
            dragLayer.addView(bottomLayer, 1);
        }
    }

    private void addRainButton(int startX, float x, int startY) {
        leftSprite = new ToggleImageButton(getContext());
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP |Gravity.START);
        leftSprite.setLayoutParams(params2);
        leftSprite.setX(x);
        leftSprite.setY(startY);
        leftSprite.setAlpha(0);

        leftSprite.setDrawables(R.drawable.icecreamtruck_button_rain, R.drawable.icecreamtruck_button_sun);

        leftSprite.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onButtonPressed(leftSprite);
            }
        });
        touchController.register(leftSprite, true);
    }

    private void setCloudsEnabled(boolean enabled) {
        // The argument goes straight to setStopped. Passing true stops the cloud frames, despite
        // the method's name.
        firstItem.getCurrentModelInUse().setStopped(enabled);
        middleLayer.getCurrentModelInUse().setStopped(enabled);
        backLayer.getCurrentModelInUse().setStopped(enabled);
    }

    private void addWater() {
        int iceCreamTruckWater_y = DisplayMediaHelper.roundScaleHeight(429);

        int[] originalFrameIds = new int[] {R.drawable.icecreamtruck_water_0,
                R.drawable.icecreamtruck_water_1, R.drawable.icecreamtruck_water_2};

        waterStrip = new ScrollingStrip(getContext());

        waterStrip.setY(iceCreamTruckWater_y);
        waterStrip.init(getContext(), originalFrameIds, SCALE_FACTOR);

        activeViews.add(waterStrip);
        dragLayer.addView(waterStrip);
    }

    private void addHills() {

        int height = DisplayMediaHelper.scaleHeightRound(119);
        int[] hillResources = {R.drawable.icecreamtruck_hills_0, R.drawable.icecreamtruck_hills_1,
                R.drawable.icecreamtruck_hills_2, R.drawable.icecreamtruck_hills_3, R.drawable.icecreamtruck_hills_4};
        hillsSprite = new ScrollingStrip(getContext());

        hillsSprite.setY(height);
        hillsSprite.init(getContext(), hillResources, HILLS_SCALE);
        activeViews.add(hillsSprite);
        dragLayer.addView(hillsSprite);
    }

    /**
     * The flag is passed straight to setRunning, setAnimating and setStopped. Whichever meaning
     * each callee gives it, all layers get the same value.
     */
    final void setPaused(boolean on) {
        hillsSprite.setRunning(on);
        waterStrip.setRunning(on);
        // The rain clouds are created lazily by resetScene, so they may still be null here.
        if (bottomLayer != null) {
            bottomLayer.setRunning(on);
        }
        if (cloudSmall != null) {
            cloudSmall.setRunning(on);
        }

        ambientSound.setAnimating(on);

        // Frame models are touched only on running views, so paused clouds that were never started
        // stay as they are.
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

        // The full-screen overlay only exists when coords are disabled (see addBlankOverlay), so
        // it is touched only under that same condition.
        if (!DisplayMediaHelper.isCoordsEnabled()) {
            animating = !on;

            backgroundView.setAlpha(on ? 0f : 1f);
        }
        truckView.setRunning(on);
    }

    private void addMusicButton(int startX, float x, int leftY) {
        musicButton = new ToggleImageButton(getContext());
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP |Gravity.START);
        musicButton.setLayoutParams(params3);
        musicButton.setX(x);
        musicButton.setY(leftY);
        musicButton.setAlpha(0);

        musicButton.setDrawables(R.drawable.icecreamtruck_button_music, R.drawable.icecreamtruck_button_music_off);

        musicButton.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onButtonPressed(musicButton);
            }
        });
        touchController.register(musicButton, true);
    }

    private void setUpCarButton() {
        Resources res = getResources();

        int leftX = DisplayMediaHelper.roundScaleHeight(-11);
        int topY = DisplayMediaHelper.proportionalWidth(leftX, -11, -13);

        buttonBarView = new ImageView(getContext());
        Drawable buttonBar = DisplayMediaHelper.getDrawable(res, imageSet.getBackButtonImage());
        DisplayMediaHelper.setBackgroundDrawable(buttonBarView, buttonBar);

        int h = DisplayMediaHelper.scaleHeightRound(108);

        // Keeps the 132:108 aspect ratio of the button art for any scaled height.
        int w = DisplayMediaHelper.proportionalWidth(h, 108,132);

        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(w, h, Gravity.TOP|Gravity.START);
        // The margin order is left, top, right, bottom. The variable named topY fills the left
        // margin and leftX fills the top.
        params5.setMargins(topY, leftX, 0, 0);
        buttonBarView.setLayoutParams(params5);

        // A zero color filter clears any darkening left from a previous press.
        buttonBarView.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);

        // The invisible touch area is a bit larger than the button itself
        int margin1 = (int)(w * 1.2f);

        int margin2 = (int)(h * 1.2f);

        FrameLayout.LayoutParams touchParams1 = new FrameLayout.LayoutParams(margin1, margin2, Gravity.TOP|Gravity.START);


        carTouchOverlay = new ImageView(getContext());
        carTouchOverlay.setAlpha(0);
        carTouchOverlay.setLayoutParams(touchParams1);
        carTouchOverlay.setOnTouchListener(new PressReleaseListener() {
            public void onTap(View component) {
                // Darkens the back button to show the press, since the touch overlay itself is
                // invisible.
                buttonBarView.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                openMenu();
            }
        });
        touchController.register(carTouchOverlay, true);

        dragLayer.addView(buttonBarView);
        dragLayer.addView(carTouchOverlay);
    }

    private void addMagicStars() {
        int startX = DisplayMediaHelper.scaleWidthRound(748);
        int startY = DisplayMediaHelper.scaleHeightRound(372);

        animatingView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams animParams = new FrameLayout.LayoutParams(startX, startY, Gravity.TOP|Gravity.START);
        animatingView.setLayoutParams(animParams);
        animatingView.setX(DisplayMediaHelper.roundScaleWidth(215));
        animatingView.setY(DisplayMediaHelper.roundScaleHeight(174));

        AnimatedFrames magicModel = new AnimatedFrames();


        int[] originals = new int[] {R.drawable.firetruck_magic_stars_0, R.drawable.firetruck_magic_stars_1, R.drawable.firetruck_magic_stars_2, R.drawable.firetruck_magic_stars_3, R.drawable.firetruck_magic_stars_4};
        magicModel.setFrameResIds(originals);
        // The frame timing runs reversed from frame 0 over a duration of 8.
        magicModel.setFrameDelays( 1,2,3,4,0, 1, 1);
        magicModel.setToFrame(0);
        magicModel.setFrameDuration(8);
        magicModel.setInitialized(true);
        magicModel.setReversed(true);
        animatingView.setModels(magicModel);
        animatingView.onFinished();
        animatingView.addListener2(this);

        dragLayer.addView(animatingView);
        soundPlayer.playSound(getContext(), R.raw.magic_wand);
        activeViews.add(animatingView);

    }

    private void runIntroSequence() {
        resetScales();
        createCar();
        // Hidden until the posted block runs, so the truck never shows at a position that has not
        // been set yet.
        truckView.setAlpha(0f);
        // Inserting the truck at frontRow's index puts it just behind frontRow in the drawing
        // order. It ends up above layers added earlier and below frontRow.
        int index = dragLayer.indexOfChild(frontRow);

        dragLayer.addView(truckView, index);

        // Posted so that the truck added above has been attached and laid out before the stars,
        // sprites and buttons are built on top of it.
        mainHandler.post(new Runnable() {
            public void run() {
                // Every delayed step checks again for a live activity, because the fragment may
                // have gone away while it waited.
                if (getActivity() != null) {
                    truckView.setAlpha(1f);
                    addMagicStars();
                    setUpSprites();
                    removeCover();
                    addButtons();

                    // Called again after the buttons and sprites are added, because they are
                    // created after the first call at the top of this method.
                    resetScales();

                    if (!DisplayMediaHelper.isCoordsEnabled()) {
                        animating = true;
                    }

                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                truckView.resetDriver();
                            }
                        }
                    }, 500);

                    // The 2800 ms delay lets the 500 ms driver reset and the star animation play
                    // before the scene animates in.
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (getActivity() != null) {
                                animateSceneIn();
                            }
                        }
                    }, 2800);

                    // Raised above everything added in the posted block, so the back button stays
                    // on top.
                    buttonBarView.bringToFront();
                    buttonBarView.invalidate();
                }
            }
        });
    }

    private void resetScene() {
        // The looped rain sound's return value is kept in lastFrame.
        lastFrame = soundPlayer.playLooped(getContext(), R.raw.a008875497_rain_short);
        buttonController.setWeatherOn(false);

        setWeatherBackground(buttonController.isWeatherOn());

        // Both clouds must exist before they are used below. The add methods create them only on
        // the first call, so calling again is harmless.
        addSecondRainCloud();
        addRainCloud();
        setUpRainLayers();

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
        // The overlay is built only when coords are disabled. Code that uses backgroundView must
        // check the same condition.
        if (!DisplayMediaHelper.isCoordsEnabled()) {
            backgroundView = new View(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.screenLongSide, DisplayMediaHelper.screenShortSide);
            backgroundView.setLayoutParams(params);

            dragLayer.addView(backgroundView);

            backgroundView.setAlpha(0f);
        }
    }

    private void openMenu() {
        ParentActivity parent = getParentActivity();

        // There may be no parent activity after detachment, in which case the tap does nothing.
        if (parent != null) {
            parent.showScreen(Screen.MENU, 0);
        }
    }

    private void playSelectedSound() {
        soundPlayer.playSound(getContext(), buttonController.nextSoundResId());
    }

    private void addForwardButton(int startX, float indentLeft, int currentY) {
        carButton = new ImageView(getContext());
        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP|Gravity.START);
        carButton.setLayoutParams(params4);
        carButton.setX(indentLeft);
        carButton.setY(currentY);
        carButton.setAlpha(0);

        DisplayMediaHelper.setBackgroundResource(getResources(), carButton, R.drawable.icecreamtruck_button_forward);

        carButton.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onButtonPressed(carButton);
            }
        });
        touchController.register(carButton, true);
    }

    private void addHornButton(int startX, float x) {
        catsButton = new ImageView(getContext());
        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(startX, startX, Gravity.TOP|Gravity.START);
        catsButton.setLayoutParams(params6);
        catsButton.setX(x);
        catsButton.setY(DisplayMediaHelper.roundScaleHeight(570));
       catsButton.setAlpha(0);

        DisplayMediaHelper.setBackgroundResource(getResources(), catsButton, R.drawable.icecreamtruck_button_horn);

        catsButton.setOnTouchListener(new HighlightTouchListener(true) {
            public void onPressed(View component) {
                buttonController.onButtonPressed(catsButton);
            }
        });
        touchController.register(catsButton, true);
    }

    private void createCar() {
        truckView = new IceCreamTruckView(getContext());


        truckView.buildScene(activeViews);

        // Center the truck slightly left of the middle, standing on the road
        float xCoord = (DisplayMediaHelper.screenLongSide / 2f) - DisplayMediaHelper.scaleWidthRound(60) - (truckView.getLayoutParams().width / 2f);

        float roadY = (roadImage.getY());
        // The truck's bottom edge rests on the road's top Y. roadImage must already be positioned
        // before this is computed.
        float yCoord = roadY - truckView.getLayoutParams().height;
        truckView.setX(xCoord);

        truckView.setY(yCoord);
        truckView.pendingUpdates.set(1);

        truckView.enableDriverTouch();

    }

    // Backs the truck up, drives it off to the right, then brings it in again from the left
    private void startCarAnimation() {
        AnimatorSet animSet = new AnimatorSet();

        final View target = truckView;

        // Captured before any animation runs, so the truck can return to this resting X after it
        // leaves and comes back in.
        float originalX = target.getX();
        // The back-up target is 170 scaled units left of the resting X, a short reverse before the
        // truck speeds off.
        float outScreen = originalX - DisplayMediaHelper.scaleWidthRound(170);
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

        // Drives to the long screen side, which puts the truck's left edge at the right border so
        // it is entirely off-screen.
        ObjectAnimator animUp = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, DisplayMediaHelper.screenLongSide);
        animUp.setDuration(1200);
        animUp.setStartDelay(300);
        // Accelerating motion makes the truck start slowly and speed up as it leaves.
        animUp.setInterpolator(new AccelerateInterpolator());

        animUp.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // Animators can finish after the fragment is detached. The check stops sound and
                // phase work against a missing activity.
                if (getActivity() == null) {
                    return;
                }
                super.onAnimationEnd(animation);

                // The 700 ms delay lines the skid sound up with the return run, which itself
                // starts 800 ms after this animation ends.
                mainHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            soundPlayer.playSound(getContext(), R.raw.a029675256_burnout_tire_skids_4_test3);
                        }
                    }
                }, 700);
            }
        });

        // Starts at minus the truck's width, so it re-enters fully off-screen on the left and ends
        // back at the X it had before the sequence.
        ObjectAnimator animOut = ObjectAnimator.ofFloat(target, View.TRANSLATION_X, -target.getWidth(), originalX);
        animOut.setStartDelay(800);
        animOut.setDuration(1700);
        animOut.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                if (getActivity() == null) {
                    return;
                }
                super.onAnimationEnd(animation);
                // The phase only advances once the truck is back in place. If the fragment has
                // been detached by then, the phase is left unchanged.
                buttonController.setPhase(ScenePhase.DRIVE_OUT_CAR);
            }
        });

        // Plays the three moves strictly one after another: back up, drive off right, then return
        // from the left. The start delays (300 ms, 800 ms) add pauses between the steps.
        animSet.play(waterUp).before(animUp);
        animSet.play(animUp).before(animOut);
        animSet.start();
    }

}
