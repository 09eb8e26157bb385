package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class IceCreamTruckScene2 extends BaseFragment implements
        FocusStateTracker.StateListener,
        Animations.DragListener,
        Animations.ClickListener, AnimationCallback, AnimationListener {

    private static final float BASE_MARGIN = DisplayMediaHelper.scaleWidth(8.6f);

    private ScrollingStrip bottomLayer;
    private View backgroundView;
    private IceCreamTruckView truckView;
    private IceCreamShopView truckView2;
    private float scrollOffset;
    String truckName = "icecream truck";
    private float screenScale;
    private ViewRegistry activeViews;
    private GameImageViewInterpolated splashView;
    private SoundPlayer soundPlayer2;
    Handler mainHandler = new Handler();
    private int currentState;

    // The shop dude who eats the ice cream and reacts with a good or a bad outcome.
    private class ShopDudeView extends AbstractGameView {
        private AnimatedFrames eatModel;
        private AnimatedFrames goodModel;
        private boolean isGoodOutcome;
        private GameImageViewInterpolated spitView;
        private BitmapDrawable dudeBitmap;
        private int lastModelIndex = -1;
        private int lastPuzzleModel = -1;
        private int lastEatModel = -1;

        public ShopDudeView(Context context) {
            super(context);
        }

        /**
         * Reuses model slot 0 for the eat frames instead of adding a model; it is marked
         * uninitialized while its frames are swapped, then started again.
         */
        private void playEatAnimation() {
            createSplashView();
            final AnimatedFrames model = getModels()[0];
            model.setInitialized(false);
            model.replaceFramesWithDelays(eatModel.getFrameResIds(), eatModel.getFrameDelays());
            model.loadIfNeeded(getResources());
            resetCurrentModel();
            model.setReady(false);
            model.setFrameDuration(eatModel.getFrameDuration());
            // requestCount and dudeState both become 5, and the end-of-animation listeners in
            // onSetup and onShow key on that value.
            model.requestCount.set(5);
            dudeState.set(5);
            setCurrentModelInUse(0);
            model.setInitialized(true);
            // The three eat sounds overlap, at 0, 500 and 2000 ms.
            soundPlayer2.playSound(getContext(), R.raw.eat_big1);
            soundPlayer2.playDelayed(getContext(), R.raw.eat2_slurp, 500, null);
            soundPlayer2.playDelayed(getContext(), R.raw.eat3, 2000, null);
        }

        private void createSplashView() {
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
                    DisplayMediaHelper.scaleWidthRound(139),
                    DisplayMediaHelper.scaleHeightRound(97),
                    Gravity.START | Gravity.TOP);
            splashView.setLayoutParams(layoutParams);
            AnimatedFrames model2 = new AnimatedFrames();
            model2.setFrameDelays(0, 1, 2, 0, 1, 2, 2);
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
                    // The listener is always this splash view, so the cast holds.
                    GameImageViewInterpolated modelView = (GameImageViewInterpolated) listener;
                    AnimatedFrames model2 = modelView.getCurrentModelInUse();
                    // No model is in use before setModels runs, or after a reset; skip until one
                    // is.
                    if (model2 == null) {
                        return;
                    }

                    int frame = model2.getFromFrame();
                    // onStateChanged fires many times per frame; lastFrame makes each resize run
                    // once per frame change.
                    if (frame != lastFrame){
                        // Frame 3 returns to the small 139x97 size that the view is created with.
                        if (frame == 3) {
                            FrameLayout.LayoutParams layoutParams1 =
                                    (FrameLayout.LayoutParams) modelView.getLayoutParams();
                            layoutParams1.width = DisplayMediaHelper.scaleWidthRound(139);
                            layoutParams1.height = DisplayMediaHelper.scaleHeightRound(97);
                            modelView.setLayoutParams(layoutParams1);

                            // Recentre on the dude after each resize, so the splash stays centred
                            // on the same point below his mouth while it grows and shrinks.
                            modelView.setX(getWidth() / 2f - layoutParams1.width / 2f);
                            modelView.setY(getBottomY() - layoutParams1.height / 2f );

                        }
                        // Frames 1 and 4 use the wide 498x169 splash art, so the view is widened
                        // to fit it.
                        if (frame == 1 || frame == 4) {
                            FrameLayout.LayoutParams layoutParams2 =
                                    (FrameLayout.LayoutParams) modelView.getLayoutParams();
                            layoutParams2.width = DisplayMediaHelper.scaleWidthRound(498);
                            layoutParams2.height = DisplayMediaHelper.scaleHeightRound(169);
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
                    // The alpha change is posted to the main thread; the check on the host
                    // activity skips it if the fragment has been detached in the meantime.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getHostActivity() == null){
                                return;
                            }
                            // Once its frames end, the splash is hidden rather than removed; it
                            // stays registered in activeViews.
                            splashView.setAlpha(0);
                        }
                    });

                }
            });
            // Starts hidden; onProgress makes it visible and starts it on frame 2 of the eat
            // animation.
            splashView.setAlpha(0f);
            // The splash is centred on the dude's width, at getBottomY(), which is 80 scaled
            // pixels above his bottom edge.
            splashView.setX(getWidth() / 2f - layoutParams.width / 2f);
            splashView.setY(getBottomY() - layoutParams.height / 2f);
            // The splash is a child of the dude, so its coordinates are relative to him.
            addView(splashView);
            activeViews.register(splashView);
        }

        private void createSpitView() {
            spitView = new GameImageViewInterpolated(getContext());
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DisplayMediaHelper.scaleWidthRound(431),
                    DisplayMediaHelper.scaleHeightRound(99),
                    Gravity.START | Gravity.TOP);
            spitView.setLayoutParams(layoutParams);
            AnimatedFrames model2 = new AnimatedFrames();
            // Five spit frames with the last held once more, each shown for 9 ticks.
            model2.setFrameDelays(0, 1, 2, 3, 4, 4);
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
                    // Only frame 1 switches to the large 824x579 art; other frame changes leave
                    // the size alone and do not update lastFrame.
                    if (lastFrame != frame && frame == 1) {
                        FrameLayout.LayoutParams layoutParams1 =
                                (FrameLayout.LayoutParams) modelView.getLayoutParams();
                        layoutParams1.width = DisplayMediaHelper.scaleWidthRound(824);
                        layoutParams1.height = DisplayMediaHelper.scaleHeightRound(579);
                        modelView.setLayoutParams(layoutParams1);

                        // The spit view lives in truckView2, not in the dude, so the dude's own X
                        // is added to centre it on him.
                        float xPos = getX() + getWidth()/2f - layoutParams1.width/2f;
                        // measureHeight gives the table top minus 50 scaled pixels; the spit is
                        // centred vertically on that line.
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
                            if (IceCreamTruckScene2.this.getHostActivity() == null){
                                return;
                            }
                            spitView.setAlpha(0);
                        }
                    });

                }
            });
            // Unlike the splash, the spit is visible at once, but its model does not start until
            // the delayed runnable in onSetup.
            spitView.setAlpha(1f);
            float xPos = getX() + getWidth()/2f - layoutParams.width/2f;
            float yPos = measureHeight(truckView2.tableImage) - layoutParams.height/2f;
            spitView.setX(xPos);
            spitView.setY(yPos);
            // Added to the shop view, so it can grow past the dude's bounds; onReset unregisters
            // it from activeViews.
            truckView2.addView(spitView);
            activeViews.register(spitView);
        }

        // Bad outcome: the dude eats, then spits the ice cream out.
        @Override
        public void onSetup() {
            // Must be set before playEatAnimation, since createSplashView picks the good or bad
            // splash frames from it.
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
                            if (IceCreamTruckScene2.this.getHostActivity() == null){
                                return;
                            }
                            // Only react when the eat animation (state 5) ends; the switch to 7
                            // below stops a repeat event from spitting twice.
                            if (dudeState.get() == 5) {
                                dudeBitmap = DisplayMediaHelper.getDrawable(getResources(), R.drawable.icecreamtruck_shop_dude_0_bad_0);
                                DisplayMediaHelper.setBackgroundDrawable(ShopDudeView.this, dudeBitmap);
                                createSpitView();
                                // After 800 ms a new customer arrives and the spit animation
                                // starts; the cat_spit sound at 600 ms plays just before it.
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (IceCreamTruckScene2.this.getHostActivity() == null){
                                            return;
                                        }
                                        truckView2.addCustomer();
                                        spitView.getCurrentModelInUse().setInitialized(true);
                                    }
                                }, 800);

                                dudeState.set(7);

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
            // Must be set before playEatAnimation, since createSplashView picks the good or bad
            // splash frames from it.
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
                            if (IceCreamTruckScene2.this.getHostActivity() == null){
                                return;
                            }
                            // State 5 means the eat animation ended: swap model 0 to the good
                            // frames and move to state 6.
                            if (dudeState.get() == 5) {
                                final AnimatedFrames model = getModels()[0];
                                model.setInitialized(false);
                                model.replaceFramesWithDelays(goodModel.getFrameResIds(), goodModel.getFrameDelays());
                                model.loadIfNeeded(getResources());
                                resetCurrentModel();
                                model.setReady(false);
                                // The good animation reuses the eat frame duration (14), not
                                // goodModel's own 17.
                                model.setFrameDuration(eatModel.getFrameDuration());
                                model.requestCount.set(6);
                                dudeState.set(6);
                                setCurrentModelInUse(0);
                                model.setInitialized(true);
                            } else if (dudeState.get() == 6){
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (IceCreamTruckScene2.this.getHostActivity() == null){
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
            // Gives a point 50 scaled pixels above the given view's top edge.
            return leftView.getY() - DisplayMediaHelper.scaleHeightRound(50);
        }

        @Override
        public void onHide() {
            // The idle loop repeats default frames 1 to 3 and ends on two feed_0 frames; it is
            // model slot 0, used for dudeState 0.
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
            // Eleven delays for twelve frames.
            model.setFrameDelays(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
            model.setFrameDuration(17);
            model.setToFrame(0);

            model.setInitialized(false);
            model.setReady(true);

            // The second model is a single feed_2 frame, used by showSecondModel.
            final AnimatedFrames model2 = new AnimatedFrames(1, false);
            model2.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_feed_2);
            model2.setFrameDelays(0, 0, 0);
            model2.setFrameDuration(17);
            model2.setToFrame(0);


            // eatModel and goodModel are only frame sources: playEatAnimation and onShow copy
            // their frames into model slot 0.
            eatModel = new AnimatedFrames(5, true);
            eatModel.setFrameDelays(0, 1, 2, 3, 4, 5, 5);
            eatModel.setFrameDuration(14);
            eatModel.setToFrame(0);

            eatModel.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_eating_0,
                    R.drawable.icecreamtruck_shop_dude_0_eating_1,
                    R.drawable.icecreamtruck_shop_dude_0_eating_2,
                    R.drawable.icecreamtruck_shop_dude_0_eating_1,
                    R.drawable.icecreamtruck_shop_dude_0_eating_2,
                    R.drawable.icecreamtruck_shop_dude_0_eating_1);

            goodModel = new AnimatedFrames(6, true);
            goodModel.setFrameDelays(0, 1, 2, 3, 4, 5, 6, 6);
            goodModel.setFrameDuration(17);
            goodModel.setToFrame(0);

            goodModel.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_good_0,
                    R.drawable.icecreamtruck_shop_dude_0_good_1,
                    R.drawable.icecreamtruck_shop_dude_0_good_2,
                    R.drawable.icecreamtruck_shop_dude_0_good_3,
                    R.drawable.icecreamtruck_shop_dude_0_good_4,
                    R.drawable.icecreamtruck_shop_dude_0_good_2,
                    R.drawable.icecreamtruck_shop_dude_0_default_0);

            // State 0 is the idle loop that onProgress drives with sounds.
            dudeState.set(0);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                    DisplayMediaHelper.scaleWidthRound(545),
                    DisplayMediaHelper.scaleHeightRound(454),
                    Gravity.START | Gravity.TOP);
            setLayoutParams(layoutParams2);
            // Centred on the long side of the screen, with the dude's bottom edge resting on the
            // table top.
            setX(DisplayMediaHelper.screenLongSide / 2f - layoutParams2.width / 2f);
            setY(truckView2.tableImage.getY() - layoutParams2.height);
            // modelView holds the hands drawn over the dude; onProgress and
            // showFirstModel/showSecondModel toggle its alpha.
            modelView = new GameImageViewInterpolated(getContext());
            final AnimatedFrames hand = new AnimatedFrames(0, true);
            hand.setFrameResIds(R.drawable.icecreamtruck_shop_dude_0_hands_0,
                    R.drawable.icecreamtruck_shop_dude_0_hands_1);
            hand.setFrameDelays(0, 1);
            hand.setFrameDuration(17);
            model.setToFrame(0);
            hand.setInitialized(false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DisplayMediaHelper.scaleWidthRound(545),
                    DisplayMediaHelper.scaleHeightRound(83),
                    Gravity.START | Gravity.TOP);
            modelView.setLayoutParams(layoutParams);
            // The hands strip is centred on the dude's bottom edge, 8 scaled pixels lower.
            modelView.setY(layoutParams2.height - layoutParams.height/2f + DisplayMediaHelper.scaleHeightRound(8));
            modelView.setAlpha(1f);
            modelView.setModels(hand);
            modelView.onFinished();
            setModels(model, model2);
            onFinished();
            modelIndex = 90;
            addView(modelView);
            active = true;
        }

        @Override
        public synchronized void showFirstModel() {
            super.showFirstModel();
            modelView.setAlpha(1f);
        }

        @Override
        public synchronized void showSecondModel() {
            // The second model hides the hands overlay; the first shows it again.
            super.showSecondModel();
            modelView.setAlpha(0f);
        }

        public float getBottomY() {
            return getHeight() - DisplayMediaHelper.scaleHeightRound(80);
        }

        @Override
        public void onProgress(double progress) {
            super.onProgress(progress);
            AnimatedFrames currentModel = getCurrentModelInUse();
            if (currentModel == null) {
                return;
            }
            int currentIndex = currentModel.getFromFrame();
            int state = dudeState.get();
            if (state == 0) {
                // onProgress runs every tick; each index check fires only when the frame changes.
                if (lastModelIndex != currentIndex) {
                    if (currentIndex == 0) {
                        modelView.setAlpha(1f);
                        // After the first full loop (surprised set at frame 9), the opening frame
                        // plays a slurp and frames 3 and 6 go quiet.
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
                    // Frame 2 of the eat animation starts the splash and the crunch sound
                    // together.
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
                        // On good frame 2 the hands overlay is held on its second frame.
                        AnimatedFrames modelView2 = modelView.getCurrentModelInUse();
                        if (modelView2 != null) {
                            modelView2.setCurrentFrame(1);
                            DisplayMediaHelper.setBackgroundDrawable(modelView, modelView2.getFrames()[1]);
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
            super.onReset();
            // The bad-outcome bitmap is recycled on reset; it is only set when the spit branch
            // ran.
            if (dudeBitmap != null) {
                DisplayMediaHelper.recycleBitmap(dudeBitmap.getBitmap());
            }
            if (modelView != null) {
                modelView.onReset();
            }
            if (spitView != null) {
                activeViews.unregister(spitView);
            }
        }
    }

}
