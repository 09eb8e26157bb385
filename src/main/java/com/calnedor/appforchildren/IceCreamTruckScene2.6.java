package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

// Ice cream truck scene, including the shop dude view that sets up its animated frames and sounds.
public class IceCreamTruckScene2 extends BaseFragment implements LifecycleTracker.LifecycleListener, Animations.DragListener, Animations.ClickListener, AnimationCallback, AnimationListener {
    private ViewRegistry activeViews;
    private SceneController sceneController;
    private float dragStartX;
    private View contentView;
    private float dragStartY;
    private GameImageViewInterpolated splashView;
    private SceneImageView sceneImageView;
    private InteractiveItemView itemView;
    private SoundPlayer soundPlayer2;
    private int currentStep;
    String truckName = "icecream truck";
    Handler mainHandler = new Handler();

    private class IceCreamShopDudeView extends AbstractGameView {

        private AnimatedFrames goodModel;

        private AnimatedFrames badModel;

        public IceCreamShopDudeView(Context context) {
            super(context);
        }

        /**
         * The splash overlay is built with the parent's current layout size, so it must be called
         * after onHide has set this view's layout params.
         */
        public void createSplashView() {
            splashView = new GameImageViewInterpolated(getContext());
            splashView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height, Gravity.TOP | Gravity.START));
            AnimatedFrames animations = new AnimatedFrames();
            // Five delays for four frames: the last frame is held twice.
            animations.setFrameDelays(0, 1, 2, 3, 3);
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
                public void onFrame(AnimatedTarget model) {
                }

                @Override
                public void onStateChanged(AnimatedTarget model) {
                }

                @Override
                public void onModelEvent(AnimatedTarget model, int model_index, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(model, model_index, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getHostActivity() != null) {
                                splashView.setAlpha(0f);
                            }
                        }
                    });
                }
            });
            // The overlay starts hidden. onProgress shows it only on the frames listed there, and
            // any model event on it hides it again.
            splashView.setAlpha(0f);
            addView(splashView);
            // Registered so the scene's view registry can reach the overlay together with its
            // other active views.
            activeViews.register(splashView);
        }

        int lastSoundState = -1;

        @Override
        public void onProgress(double clock) {
            super.onProgress(clock);
            AnimatedFrames currentModel = getCurrentModelInUse();
            if (currentModel == null) {
                return;
            }
            final int fromFrame = currentModel.getFromFrame();
            // pendingUpdates holds the reaction now playing: 0 is the idle loop set in onHide, 6
            // is the good reaction from onShow, and 7 is the bad reaction from onSetup.
            int pendingUpdate = pendingUpdates.get();
            if (pendingUpdate == 0) {
                // Sounds in the idle loop are keyed on lastSoundState, which is separate from
                // lastState, so idle sounds fire once for each frame change without disturbing the
                // reaction tracking.
                if (lastSoundState != fromFrame) {
                    if (fromFrame == 5) {
                        soundPlayer2.playSound(getContext(), R.raw.a024859654_slurping);
                    } else if (fromFrame == 9) {
                        soundPlayer2.playSound(getContext(), R.raw.puzzle18_monster_sad);
                    }
                }
                lastSoundState = fromFrame;
            }
            // The good reaction drives the splash overlay and the hand layer frame by frame;
            // lastState keeps each frame's actions from running more than once while a frame stays
            // on screen.
            if (pendingUpdate == 6) {
                if (lastState != fromFrame) {
                    if (fromFrame == 9) {
                        // From body frame 9 the good reaction plays slower (duration 20 instead of
                        // 12). The hand layer is hidden until frame 15 brings it back.
                        currentModel.setFrameDuration(20);
                        modelView.setAlpha(0f);
                        soundPlayer2.playAfterDelay(getContext(), R.raw.cartoon_singer1, 200, null);
                    } else if (fromFrame == 15) {
                        modelView.setAlpha(1f);
                    } else if (fromFrame == 16) {
                        soundPlayer2.playSound(getContext(), R.raw.monster_happy);
                    }
                    // Body frames 0 to 2 show the splash frame with the same index, so the splash
                    // follows the body exactly.
                    if (fromFrame == 0 | fromFrame == 1 | fromFrame == 2) {
                        splashView.setAlpha(1f);
                        AnimatedFrames currentModel2 = splashView.getCurrentModelInUse();
                        if (currentModel2 != null) {
                            currentModel2.setFromFrame(fromFrame);
                            // getFrames() is indexed by fromFrame, so this branch must only run
                            // for values below the splash frame count, which is four.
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
                if (lastState != fromFrame) {
                    if (fromFrame == 0) {
                        // At the first bad frame the view widens from its default scaled width of
                        // 761 to 830, presumably to fit wider bad-reaction frames. The width is
                        // not set back here.
                        getLayoutParams().width = DisplayUtil.scaleWidthRound(830);
                        setLayoutParams(getLayoutParams());
                    }
                    if (fromFrame == 8) {
                        currentModel.setFrameDuration(9);
                        modelView.setAlpha(0f);
                        soundPlayer2.playSound(getContext(), R.raw.rooster_swoosh);
                        soundPlayer2.playSound(getContext(), R.raw.car_ground_impact);
                        soundPlayer2.playAfterDelay(getContext(), R.raw.snow_bighit_funny, 550, null);
                    } else if (fromFrame == 12) {
                        soundPlayer2.playAfterDelay(getContext(), R.raw.jeppe_oops1, 400, null);
                    } else if (fromFrame == 10) {
                        currentModel.setFrameDuration(13);
                    }
                }
            } else {
                // Only the good and bad reactions track the last shown frame
                return;
            }
            // This is reached only in states 6 and 7, so lastState always refers to a reaction
            // frame and never to an idle frame.
            lastState = fromFrame;
        }

        /**
         * Switches slot 0 to the bad frames. The model is marked uninitialized while its frames
         * are swapped and loaded, and marked initialized only once requestCount, pendingUpdates
         * and the current model all agree on 7.
         */
        @Override
        public void onSetup() {
            AnimatedFrames model = getModels()[0];
            model.setInitialized(false);
            model.replaceFramesWithDelays(badModel.getFrameResIds(), badModel.getFrameDelays());
            model.loadFrames(getResources());
            resetCurrentModel();
            model.setReady(false);
            model.setFrameDuration(13);
            // requestCount and pendingUpdates must both be 7. The listener below only acts while
            // pendingUpdates is still 7.
            model.requestCount.set(7);
            pendingUpdates.set(7);
            setCurrentModelInUse(0);
            model.setInitialized(true);
            soundPlayer2.playSound(getContext(), R.raw.eat_big1);
            soundPlayer2.playAfterDelay(getContext(), R.raw.a039183428_cartoon_spin, 1400, null);
            addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(AnimatedTarget model) {
                }

                @Override
                public void onStateChanged(AnimatedTarget model) {
                }

                // Model events come in off the main thread path, so the work is posted to
                // mainHandler. The item animation restarts one second later, and only if the host
                // activity still exists and the view is still in the bad state.
                @Override
                public void onModelEvent(AnimatedTarget model, int model_index, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(model, model_index, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (IceCreamTruckScene2.this.getHostActivity() != null && IceCreamShopDudeView.this.pendingUpdates.get() == 7) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (IceCreamTruckScene2.this.getHostActivity() != null) {
                                            itemView.startAnimation();
                                        }
                                    }
                                }, 1000L);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Like onSetup, but this loads the good frames under state 6 and first creates the splash
         * overlay that onProgress drives.
         */
        @Override
        public void onShow() {
            createSplashView();
            AnimatedFrames model = getModels()[0];
            model.setInitialized(false);
            model.replaceFramesWithDelays(goodModel.getFrameResIds(), goodModel.getFrameDelays());
            model.loadFrames(getResources());
            resetCurrentModel();
            // Duration 12 is used here; onProgress raises it to 20 at frame 9.
            model.setFrameDuration(12);
            model.requestCount.set(6);
            pendingUpdates.set(6);
            setCurrentModelInUse(0);
            model.setReady(false);
            model.setInitialized(true);
            soundPlayer2.playSound(getContext(), R.raw.eat_big1);
            soundPlayer2.playAfterDelay(getContext(), R.raw.eat1, 300, null);
            soundPlayer2.playAfterDelay(getContext(), R.raw.eat2, 1000, null);
            soundPlayer2.playAfterDelay(getContext(), R.raw.eat3, 2000, null);
            addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(AnimatedTarget model) {
                }

                @Override
                public void onStateChanged(AnimatedTarget model) {
                }

                @Override
                public void onModelEvent(AnimatedTarget model, int model_index, AnimatedModelView.AnimationEvent event) {
                    super.onModelEvent(model, model_index, event);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check on state 6 stops a late event from an earlier reaction
                            // from restarting the item animation after the state has changed.
                            if (IceCreamTruckScene2.this.getHostActivity() != null && IceCreamShopDudeView.this.pendingUpdates.get() == 6) {
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (IceCreamTruckScene2.this.getHostActivity() != null) {
                                            itemView.startAnimation();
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
            // Reports the height as the distance from the top of the given view, minus a scaled
            // margin of 220.
            return view.getY() - DisplayUtil.scaleHeightRound(220);
        }

        private int lastState = -1;

        /**
         * Builds every frame set, lays out the body and the hand layer, and returns to the idle
         * state 0.
         */
        @Override
        public void onHide() {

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
            // Twelve delays, one for each of the twelve idle frames, played in order.
            idleModel.setFrameDelays(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);

            idleModel.setFrameDuration(17);
            idleModel.setToFrame(0);
            idleModel.setInitialized(false);
            idleModel.setReady(true);

            AnimatedFrames feedModel = new AnimatedFrames(1, false);
            feedModel.setFrameResIds(
                    R.drawable.icecreamtruck_shop_dude_2_feed_1,
                    R.drawable.icecreamtruck_shop_dude_2_feed_0
            );

            feedModel.setFrameDelays(0, 1, 1);

            feedModel.setFrameDuration(17);
            feedModel.setToFrame(0);

            // GOOD MODEL

            goodModel = new AnimatedFrames(6, true);
            // Eighteen delays for seventeen frames, so the last frame is held an extra step. The
            // same holds for the bad model. onProgress relies on these frame indexes, such as 9,
            // 15 and 16.
            goodModel.setFrameDelays(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 16);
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
            badModel.setFrameDelays(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 16);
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

            FrameLayout.LayoutParams tableParams = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(761), DisplayUtil.scaleHeightRound(454), Gravity.TOP | Gravity.START);
            setLayoutParams(tableParams);
            // Centers the view horizontally. For example, with a long side of 1920 and a width of
            // 761, x = 960 - 380.5 = 579.5.
            setX((DisplayUtil.screenLongSide / 2f) - (tableParams.width / 2f));
            // The bottom edge sits 10 pixels below the top of the item's base view, so the two
            // overlap slightly.
            setY(itemView.baseView.getY() - tableParams.height + 10f);



            modelView = new GameImageViewInterpolated(getContext());

            AnimatedFrames handModel = new AnimatedFrames(0, true);
            handModel.setFrameResIds(
                    R.drawable.icecreamtruck_shop_dude_2_hands_0
            );
            handModel.setFrameDelays(0, 0);

            handModel.setFrameDuration(17);
            idleModel.setToFrame(0);
            handModel.setInitialized(false);

            FrameLayout.LayoutParams tableParams1 = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(761), DisplayUtil.scaleHeightRound(126), Gravity.TOP | Gravity.START);
            modelView.setLayoutParams(tableParams1);
            modelView.setX(DisplayUtil.scaleWidthRound(6));
            // Puts the hand layer's vertical middle 6 scaled units above the bottom of the body
            // view.
            modelView.setY(tableParams.height - (tableParams1.height / 2f) - DisplayUtil.scaleHeightRound(6));
            modelView.setAlpha(1f);
            modelView.setModels(handModel);
            modelView.onFinished();


            setModels(idleModel, feedModel);
            onFinished();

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
            // The hand layer is a separate view with its own animation, so it is reset too. It
            // exists only after onHide, which is why the null check is needed.
            super.onReset();
            GameImageViewInterpolated handView = modelView;
            if (handView != null) {
                handView.onReset();
            }
        }
    }
}
