package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoatScene extends BaseFragment implements LifecycleTracker.LifecycleListener, DragController.DropTargetListener, DragController.DragItemCallback, GameObject, AnimationListener {
    private static final float TREASURE_SCALE_LARGE = DisplayUtil.scaleWidth(1.2f);
    FishingStateMachine boatController;
    GlobalTouchController.TouchLock touchController;
    SoundPlayer soundPlayer;
    BoatLayout boatView;
    ToggleImageView boatImage;
    private BaseDudeView.DiverView boatSprite;
    private BaseDudeView.FishermanView anchorView;
    private OverlayView fishingOverlay;
    private BgMusicPlayer bubbleController;
    String logTag = "boat";
    private TreasureSide treasureSide;
    private AtomicBoolean running;
    private ViewRegistry layerManager;
    private AnimalTimerBase ambience;
    private ImageView bubbleImage;
    private ImageView seaFoam;
    private ImageView seaLayer;
    private ImageView skyView;
    private Animator bounceAnimator;
    private ToggleImageView flipImage;
    private ImageView fishingButton;
    private ImageView driveButton;
    private GameImageViewInterpolated diverDude;
    private GameImageViewInterpolated treasureItem;
    private GameImageViewInterpolated animatingView;
    private JakeDragLayer dragLayer;
    Handler handler = new Handler();
    private GameImageViewInterpolated boatHull;
    private GameImageViewInterpolated boatBody;
    private ArrayList<View> boatLayers;
    private ImageView backgroundView;
    private int dropOffset;
    private AnimatorSet ascendAnimator;
    private int collectedCount;
    private GameImageViewInterpolated diverBubbles;
    private int[] boatSlots;
    private ImageView waterImage;
    private GameImageViewInterpolated diverAnimation;
    private ImageView underwaterDecorationA;
    private ImageView underwaterDecorationB;
    private GameImageViewInterpolated spriteView;
    private ImageView foregroundImage;

    /**
     * Builds the diver from the first frame set and a two-frame gold treasure. Only the treasure
     * is tagged GOLD, which tells it apart from the other treasure types.
     */
    private void createGoldTreasure() {
        diverDude = createDiverTreasure(true);

        diverDude.getCurrentModelInUse().setFrameDelays(0, 1, 2, 3);

        AnimatedFrames bubblesF = new AnimatedFrames();
        int[] drawablesDown = new int[] {
                R.drawable.boat_diver_treasure_gold_0,
                R.drawable.boat_diver_treasure_gold_1,
        };

        bubblesF.setFrameResIds(drawablesDown);
        bubblesF.setFrameDelays(0, 1);
        bubblesF.setToFrame(0);
        bubblesF.setFrameDuration(12);
        bubblesF.setReady(true);
        bubblesF.setInitialized(true);
        // The view size comes from the decoded bounds of the first frame, scaled to the screen, so
        // every frame is drawn at that size.
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getHostResources(),drawablesDown[0]);

        int width = DisplayUtil.scaleWidthRound(options.outWidth);
        int height = DisplayUtil.scaleHeightRound(options.outHeight);
        treasureItem = new GameImageViewInterpolated(getHostContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        // These margins put the treasure's top-left corner so that the treasure sits flush in the
        // bottom-right corner of the screen.
        fl.setMargins(DisplayUtil.screenLongSide - width, DisplayUtil.screenShortSide - height, 0, 0);
        treasureItem.setLayoutParams(fl);

        treasureItem.setModels(bubblesF);
        treasureItem.onFinished();
        treasureItem.setTag(TreasureType.GOLD);
    }

    private void ascendBoatAndWater() {
        // Set before anything else so the spin listener and the ascend end callback see the dive
        // as active. descendBoat clears it again.
        running.set(true);
        // Taps on the boat sprite are blocked until the ascend animation ends.
        touchController.setLocked(boatSprite, true);
        if (boatBody != null) {
            AnimatedFrames currentModelInUse = boatBody.getCurrentModelInUse();
            if (currentModelInUse != null) {
                currentModelInUse.setStopped(false);
            }
            // The current Y is saved in offsetY before the 40 px lift so descendBoat can restore
            // it exactly.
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
        bubbleController.initDivingPlayer();
        bubbleController.startPlayback();
        prepareDive();
        dragLayer.addView(waterImage);
        skyView.setAlpha(0f);
        boatSprite.bringToFront();
        foregroundImage.bringToFront();
        foregroundImage.invalidate();
        boatSprite.invalidate();
        addDiveViews();
        if (treasureSide == TreasureSide.BOAT_TREASURE_RIGHT) {
            placeTreasureRight();
        } else {
            placeTreasureLeft();
        }
        prepareDiver();
        prepareDiverBubbles();

        // startX and startY are saved before the 40 px lift. descendBoat moves the boat back to
        // them, and the touch tracking starts from the lifted position.
        boatView.startX = boatView.getX();
        boatView.startY = boatView.getY();
        boatView.setY(boatView.startY - DisplayUtil.roundScaleHeight(40f));
        boatView.lastX = boatView.touchX = boatView.startX;
        boatView.lastY = boatView.touchY = boatView.getY();

        ascendAnimator = new AnimatorSet();
        // moves the water up until its lower edge sits just below the screen
        float offsetY = -(waterImage.getLayoutParams().height - (DisplayUtil.screenShortSide - waterImage.getY() + DisplayUtil.roundScaleHeight(50f)));
        Log.d(logTag, "ascendBoatAndWater: thde offet fthe time shouldh be " + offsetY / (DisplayUtil.roundScaleHeight(8f) * 33.3f));
        float seaOffsetY = seaLayer.getY() + offsetY;

        // The diver bubbles fade in 1300 ms into the 3800 ms ascent. The activity check skips this
        // if the scene has been left before then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentActivity() != null) {
                    diverBubbles.setAlpha(1f);
                }
            }
        }, 1300);

        // The sea layer's pre-dive Y is kept here so descendBoat can put the sea and the foam back
        // where they started.
        boatController.spinAngle = seaLayer.getY();

        // Every layer gets the same offsetY, so the water, the boat and the underwater pieces move
        // together and keep their relative positions.
        ascendAnimator.play(ObjectAnimator.ofFloat(waterImage, "translationY",new float[]{waterImage.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(boatView, "translationY",new float[]{boatView.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(seaLayer, "translationY",new float[]{seaOffsetY}))
                .with(ObjectAnimator.ofFloat(seaFoam, "translationY",new float[]{seaOffsetY}))
                .with(ObjectAnimator.ofFloat(diverAnimation, "translationY",new float[]{diverAnimation.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(underwaterDecorationA, "translationY",new float[]{underwaterDecorationA.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(underwaterDecorationB, "translationY",new float[]{underwaterDecorationB.getY() + offsetY}))
                .with(ObjectAnimator.ofFloat(underwaterDecorationB, "translationY",new float[]{underwaterDecorationB.getY() + offsetY}));

        // The body and the hull are optional, so they are only animated when they exist.
        if (boatBody != null) {
            ascendAnimator.play(ObjectAnimator.ofFloat(boatBody, "translationY",new float[]{boatBody.getY() + offsetY}));
        }
        if (boatHull != null) {
            ascendAnimator.play(ObjectAnimator.ofFloat(boatHull, "translationY",new float[]{boatHull.getY() + offsetY}));
        }

        ascendAnimator.setDuration(3800);
        ascendAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // running is cleared by descendBoat, so a descent that starts before this ends
                // keeps the boat sprite from being unlocked and onBoatAscended from firing.
                if (getParentActivity() != null && running.get()) {
                    touchController.setLocked(boatSprite, false);
                    DisplayUtil.settleView(diverAnimation);
                    onBoatAscended();
                }
            }
        });
        ascendAnimator.start();
        setHintVisible(true);
    }

    /**
     * Same as the gold variant, but with a five-frame money animation tagged MONEY.
     */
    private void createMoneyTreasure() {
        diverDude = createDiverTreasure(true);

        diverDude.getCurrentModelInUse().setFrameDelays(0, 1, 2, 3);

        AnimatedFrames bubblesF = new AnimatedFrames();
        int[] drawablesDown = new int[] {
                R.drawable.boat_diver_treasure_money_0,
                R.drawable.boat_diver_treasure_money_1,
                R.drawable.boat_diver_treasure_money_2,
                R.drawable.boat_diver_treasure_money_3,
                R.drawable.boat_diver_treasure_money_4,
        };

        bubblesF.setFrameResIds(drawablesDown);
        bubblesF.setFrameDelays(0, 1, 2, 3, 4);
        bubblesF.setToFrame(0);
        bubblesF.setFrameDuration(12);
        bubblesF.setReady(true);
        bubblesF.setInitialized(true);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getHostResources(),drawablesDown[0]);

        int width = DisplayUtil.scaleWidthRound(options.outWidth);
        int height = DisplayUtil.scaleHeightRound(options.outHeight);
        treasureItem = new GameImageViewInterpolated(getHostContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        // These margins put the treasure's top-left corner so that the treasure sits flush in the
        // bottom-right corner of the screen.
        fl.setMargins(DisplayUtil.screenLongSide - width, DisplayUtil.screenShortSide - height, 0, 0);
        treasureItem.setLayoutParams(fl);

        treasureItem.setModels(bubblesF);
        treasureItem.onFinished();
        treasureItem.setTag(TreasureType.MONEY);
    }

    private void addDivingButton(int buttonDimen, float x, int margin) {
        bubbleImage = new ImageView(getHostContext());
        // The buttons start invisible at alpha 0. animateOut fades them to 1 while sliding them in
        // with the rest of the scene.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        bubbleImage.setLayoutParams(fl);
        bubbleImage.setX(x);
        bubbleImage.setY(margin);
        bubbleImage.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getHostResources(),bubbleImage, R.drawable.boat_button_diving);
        bubbleImage.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onViewTapped(bubbleImage);
            }
        });
        // The button is registered with the global touch lock so its taps can be blocked while the
        // scene is locked.
        touchController.registerView(bubbleImage, true);

    }

    private void addForwardButton(int buttonDimen, float x, int margin) {
        driveButton = new ImageView(getHostContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        driveButton.setLayoutParams(fl);
        driveButton.setX(x);
        driveButton.setY(margin);
        driveButton.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getHostResources(),driveButton, R.drawable.boat_button_forward);
        driveButton.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onViewTapped(driveButton);
            }
        });
        touchController.registerView(driveButton, true);

    }
    private BaseDudeView.DiverView createSpinningBoat() {
        final BaseDudeView.DiverView spinningBoat = new BaseDudeView.DiverView(getHostContext());
        spinningBoat.setOnTouchListener(new PointerDownListener() {
            // This flag lets only one spin run at a time. Taps during a spin are dropped until the
            // end listener sets it again.
            AtomicBoolean lookingForEvent = new AtomicBoolean(true);
            @Override
            public void onPointerDown(View v, float x, float y) {
                // Spins are ignored unless the dive is running.
                if (!running.get()) return;
                if (lookingForEvent.compareAndSet(true, false)) {
                    int angle = boatController.nextSpin();
                    bounceAnimator = ObjectAnimator.ofFloat(spinningBoat, "rotation", new float[]{angle});
                    bounceAnimator.setDuration(1000);
                    bounceAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            lookingForEvent.set(true);
                            // Rotation goes back to 0 after each spin, so the next spin always
                            // starts from upright.
                            spinningBoat.setRotation(0f);
                        }
                    });
                    bounceAnimator.start();
                    // The sign of the angle from nextSpin picks which of the two sounds plays.
                    if (angle > 0) {
                        soundPlayer.playSound(getHostContext(),R.raw.bubble_spin_1_short);
                    } else {
                        soundPlayer.playSound(getHostContext(),R.raw.a026389576_short);
                    }
                }
            }
        });

        // Registered with false, unlike the buttons that use true.
        touchController.registerView(spinningBoat, false);
        BoatAnimationListener boatAnimationListener = new BoatAnimationListener(boatView);
        spinningBoat.setListener(boatAnimationListener);
        spinningBoat.addListener2(boatAnimationListener);
        spinningBoat.addListener2(new RotationListener(this, spinningBoat));
        spinningBoat.initModels();
        return spinningBoat;
    }

    private void addIceMountain() {

        fishingOverlay = new OverlayView(getHostContext(), boatController);

        // The overlay spans the full long side of the screen. Its height and top margin are scaled
        // values.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(299), Gravity.START | Gravity.TOP);
        fl.setMargins(0, DisplayUtil.roundScaleHeight(150) , 0,0);

        fishingOverlay.setLayoutParams(fl);

        // The overlay is inserted at the sea layer's index, so it sits just below the sea layer in
        // drawing order.
        int indexOfChild = dragLayer.indexOfChild(seaLayer) ;

        dragLayer.addView(fishingOverlay, indexOfChild);

        int[] iceMountain = new int[] {
                R.drawable.boat_icemountain_0,
                R.drawable.boat_icemountain_1,
                R.drawable.boat_icemountain_2,
        };
        fishingOverlay.init(iceMountain, TREASURE_SCALE_LARGE, DisplayUtil.roundScaleWidth(230), DisplayUtil.roundScaleWidth(150));

        layerManager.register(fishingOverlay);
    }

    private void addFishingButton(int buttonDimen, float x, int margin) {
        fishingButton = new ImageView(getHostContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        fishingButton.setLayoutParams(fl);
        fishingButton.setX(x);
        fishingButton.setY(margin);
        fishingButton.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getHostResources(),fishingButton, R.drawable.boat_button_fishing);
        fishingButton.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onViewTapped(fishingButton);
            }
        });
        touchController.registerView(fishingButton, true);
    }

    private void placeItem(final BaseDudeView dude) {
        float [] pos = dude.getHandPosition();

        dude.setX(pos[0]);
        dude.setY(pos[1]);


        // pushDudeLeft is posted so it runs after the position set above, instead of inside the
        // current call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boatView.pushDudeLeft(dude);
            }
        });
    }

    private void addHornButton(int buttonDimen, float x, int margin) {
        backgroundView = new ImageView(getHostContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        backgroundView.setLayoutParams(fl);
        backgroundView.setX(x);
        backgroundView.setY(margin);
        backgroundView.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getHostResources(),backgroundView, R.drawable.boat_button_horn);
        backgroundView.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onViewTapped(backgroundView);
            }
        });
        touchController.registerView(backgroundView, true);
    }

    /**
     * Undoes ascendBoatAndWater: it restores the positions saved there, stops the body and hull
     * frame animations, and clears running.
     */
    private void descendBoat() {
        setHintVisible(false);
        // A running spin is cancelled. Its end listener then resets the rotation and lets taps
        // through again.
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }
        boatController.pendingTaps++;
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
        running.set(false);

        // The ambience only restarts in winter, and only if it exists.
        if (ambience != null && boatController.season == Season.WINTER) {
            ambience.start();
        }

        skyView.setAlpha(1f);
        boatImage.setAlpha(1f);

        // This restores the sea Y that was saved in spinAngle before the dive.
        seaLayer.setTranslationY(boatController.spinAngle);
        seaFoam.setTranslationY(boatController.spinAngle);

        revealTreasure();
        boatSprite.applySeason(boatController.season);
        // The sprite stays hidden until the action below runs. The action lays it out and shows it
        // once the treasure animation finishes.
        boatSprite.setAlpha(0);

        Action a = new Action() {
            @Override
            public void execute() {
                // This is skipped if the fragment has been detached before the treasure animation
                // ends.
                if (getParentActivity() == null) return;
                boatSprite.applyLayout();
                boatSprite.setAlpha(1f);

                removeFishingSprites();
                setHintVisible(true);
            }
        };

        int dragLayerIndex = boatView.container.indexOfChild(anchorView);

        // The negative left and top offsets convert between the boat container's coordinates and
        // the drag layer's.
        animateTreasure(dragLayer, boatView.container, boatSprite, dragLayerIndex, a, -boatView.getLeft(), -boatView.getTop());

        bubbleController.initPlayer();
        bubbleController.startPlayback();
    }

    private void addSnowButton(int buttonDimen, float x, int margin) {
        flipImage = new ToggleImageView(getHostContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(buttonDimen, buttonDimen, Gravity.START | Gravity.TOP);
        flipImage.setLayoutParams(fl);
        flipImage.setX(x);
        flipImage.setY(margin);
        flipImage.setAlpha(0f);
        flipImage.setBitmaps(R.drawable.boat_button_snow, R.drawable.icecreamtruck_button_sun);
        flipImage.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                boatController.onViewTapped(flipImage);
            }
        });
        touchController.registerView(flipImage, true);
    }


    private void animateOut() {

        // The boat layers are taken out and their backgrounds recycled before the slide starts, so
        // they never take part in it.
        for (int i=0; i < boatLayers.size(); i++) {
            View v = boatLayers.get(i);
            dragLayer.removeView(v);
            DisplayUtil.recycleViewBackground(v);
        }

        AnimatorSet animatorSet = new AnimatorSet();

        // Each view moves by the same dropOffset from its own current Y, so the scene slides as
        // one piece.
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


        // The slide runs for 1200 ms after a 400 ms delay.
        animatorSet.setDuration(600 * 2);

        animatorSet.setStartDelay(400);

        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end work is skipped when the fragment has been detached.
                if (getParentActivity() == null) return;
                super.onAnimationEnd(animation);


                // Scales are baked in only after the slide, so the animations run on the unbaked
                // transforms.
                DisplayUtil.bakeScaleCentered(driveButton);
                DisplayUtil.bakeScaleCentered(backgroundView);
                DisplayUtil.bakeScaleCentered(bubbleImage);
                DisplayUtil.bakeScaleCentered(fishingButton);
                DisplayUtil.bakeScaleCentered(flipImage);

                // The layout scale is applied on a later pass of the handler, after the baking
                // above.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DisplayUtil.applyScaleToLayout(boatView);
                    }
                });

                pauseBoatScene();
            }
        });


        // The boat image and the buttons are raised so they draw above the sliding layers.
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
     * Builds a four-frame diver animation from one of two frame sets. The size is always taken
     * from the first frame of the first set.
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
        bubblesF.setFrameDelays(new int[]{0,1,2,3});
        bubblesF.setToFrame(0);
        bubblesF.setFrameDuration(12);
        bubblesF.setReady(true);
        bubblesF.setInitialized(true);
        BitmapFactory.Options options = DisplayUtil.getBitmapBounds(getHostResources(),R.drawable.boat_diver_treasure_0_0);

        int width = DisplayUtil.scaleWidthRound(options.outWidth);
        int height = DisplayUtil.scaleHeightRound(options.outHeight);
        GameImageViewInterpolated diverTreasure = new GameImageViewInterpolated(getHostContext());
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        // The 50 is an unscaled pixel margin, unlike the scaled sizes used elsewhere.
        fl.setMargins(50, 0, 0, 0);
        diverTreasure.setLayoutParams(fl);

        diverTreasure.setModels(bubblesF);
        diverTreasure.onFinished();
        return diverTreasure;
    }

    /**
     * An image view whose background switches between two preloaded drawables. The first drawable
     * is shown after setBitmaps.
     */
    static class ToggleImageView extends ImageView {

        private BitmapDrawable firstBitmap;
        private BitmapDrawable secondBitmap;
        private boolean firstShown = true;

        public ToggleImageView(Context context) {
            super(context);
        }

        public void recycleBitmaps() {
            // The background is cleared before the bitmaps are recycled, so the view is no longer
            // drawing them when they are freed.
            DisplayUtil.setBackgroundDrawable(ToggleImageView.this,null);
            if (firstBitmap != null) {
                DisplayUtil.recycleBitmap(firstBitmap.getBitmap());
            }
            if (secondBitmap != null) {
                DisplayUtil.recycleBitmap(secondBitmap.getBitmap());
            }
        }

        public void setBitmaps(int bitmap1, int bitmap2) {
            this.firstBitmap = DisplayUtil.getDrawable(getResources(), bitmap1);
            this.secondBitmap = DisplayUtil.getDrawable(getResources(), bitmap2);

            DisplayUtil.setBackgroundDrawable(this,firstBitmap);
        }
        /**
         * The flag tracks which drawable is showing, so each call switches to the other one.
         */
        public void toggleImage() {
            DisplayUtil.setBackgroundDrawable(ToggleImageView.this, firstShown ? secondBitmap : firstBitmap );
            firstShown = !firstShown;
        }
    }


    private enum TreasureSide {
        BOAT_TREASURE_RIGHT,
        BOAT_TREASURE_LEFT;
    }

    private enum TreasureType {
        GOLD,
        MONEY,
        BOOT,
        BOTTLE
    }

    public enum Season {
        WINTER,
        SUMMER;
    }

    public interface Action {
        void execute();
    }
}
