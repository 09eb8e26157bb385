package com.calnedor.appforchildren;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class IceCreamTruckScene2 extends BaseFragment implements LifecycleTracker.StateListener, Animations.DragListener, Animations.ClickListener , AnimationCallback, AnimationListener {

    private ViewRegistry activeViews;
    private IceCreamTruckView truckView;
    private float touchX;
    private View rootLayout;
    private float touchY;
    private GameImageViewInterpolated splashView;
    private ItemImageView itemImageView;
    private IceCreamShopView truckView2;
    private SoundPlayer soundPlayer2;
    private int creationIndex;
    String truckName = "icecream truck";
    Handler mainHandler = new Handler();

    // Update states: 0 = idle, 5 = eating, 6 = good food reaction, 7 = bad food reaction
    private class TruckDudeView extends AbstractGameView {

        private boolean goodFood;
        private int lastIdleFrame = -1;
        private int lastEatFrame = -1;
        private int lastReactFrame = -1;

        private AnimatedFrames eatModel;
        private AnimatedFrames goodModel;
        private AnimatedFrames badModel;

        public TruckDudeView(Context context) {
            super(context);
        }

        /**
         * Swaps the eating frames into model slot 0 and switches the state to 5. The model is
         * marked uninitialized before its frames are replaced and initialized again only at the
         * end, so the update loop never runs on a half-swapped frame set.
         */
        private void beginEating() {
            createFoodView();
            AnimatedFrames current = getModels()[0];
            current.setInitialized(false);
            current.setFrames(eatModel.getFrameResIds(), eatModel.getFrameDelays());
            current.loadFrames(getResources());
            resetFrames();
            current.setReady(false);
            current.setFrameDuration(eatModel.getFrameDuration());
            // The model's request count and pendingUpdates must carry the same state value. The
            // model-event listeners and onProgress both branch on pendingUpdates.
            current.requestCount.set(5);
            pendingUpdates.set(5);
            setCurrentModelInUse(0);
            current.setInitialized(true);
            soundPlayer2.playSound(getContext(), R.raw.eat_big1);
        }

        /**
         * Builds the splash overlay for the good or bad food and adds it to the shop view. A new
         * view is created and registered on every call; the earlier one is not removed here.
         */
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
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidthRound(139), DisplayMediaHelper.scaleHeightRound(97), Gravity.START | Gravity.TOP);
            splashView.setLayoutParams(params);

            // There are four delay entries for three images, so the last image is held for an
            // extra step.
            int delays[] = new int[] {0, 1, 2, 2};
            AnimatedFrames splashModel = new AnimatedFrames();
            splashModel.setFrameDelays(delays);
            splashModel.setFrameDuration(9);
            splashModel.setToFrame(0);
            splashModel.setFrameResIds(outImages);
            int yDelta = DisplayMediaHelper.scaleHeightRound(30);

            splashView.setModels(splashModel);
            // onFinished is called after setModels and before the listener is attached, matching
            // the order used for the other animated views in this class.
            splashView.onFinished();
            splashView.addListener2(new AnimationListener.AbstractAnimationListener() {
                // This starts at -1 so the first frame reported after a start or pause always
                // counts as a change.
                int lastModelIndex = -1;

                @Override
                public void onFrame(UpdateListener listener) { }

                // When the splash pauses it is hidden, shrunk back to its small 139x97 size and
                // re-centred under the dude with the yDelta offset. This leaves it ready for the
                // next crunch. Alpha stays at 0 while the layout changes, so the resize is not
                // shown.
                @Override
                public void onAnimationPaused(UpdateListener model) {
                    super.onAnimationPaused(model);
                    splashView.setAlpha(0.0f);
                    lastModelIndex = -1;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)splashView.getLayoutParams();
                    params.width = DisplayMediaHelper.scaleWidthRound(139);
                    params.height = DisplayMediaHelper.scaleHeightRound(97);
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

                        // The layout is only touched when the frame index changes, not on every
                        // state callback.
                        if(index != lastModelIndex) {
                            if(index == 0) {
                                view.setAlpha(1.0f);
                            }

                            // From frame 1 the splash grows to 498x169 and is centred on the dude
                            // without yDelta. Both the size and the position have to change
                            // together, or the wider image would sit off-centre.
                            if(index == 1) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
                                params.width = DisplayMediaHelper.scaleWidthRound(498);
                                params.height = DisplayMediaHelper.scaleHeightRound(169);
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
                    // Model events may arrive off the UI thread, so view changes are posted to the
                    // main handler. The parent-activity check drops them once the fragment is
                    // detached.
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
            activeViews.register(splashView);
        }

        @Override
        public float measureHeight(View over) {
            return over.getY() - DisplayMediaHelper.scaleHeightRound(80);
        }

        /**
         * onSetup feeds the bad food: goodFood is false, so the bad splash is used and the state
         * goes 5 → 7 → fade-out.
         */
        @Override
        public void onSetup() {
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
                                // State 5 ending means the eating loop has finished, so the bad
                                // reaction (state 7) is loaded using the same load-then-initialize
                                // order as beginEating. The nose/hands overlay is hidden while
                                // that reaction starts.
                                if(pendingUpdates.get() == 5) {
                                    // just finished eating
                                    AnimatedFrames current = getModels()[0];
                                    current.setInitialized(false);
                                    current.setFrames(badModel.getFrameResIds(), badModel.getFrameDelays());
                                    current.loadFrames(getResources());
                                    resetFrames();
                                    current.setReady(false);
                                    // The frame duration is taken from eatModel, not badModel.
                                    // Both are set to 17 in onHide, and onProgress later changes
                                    // it during state 7.
                                    current.setFrameDuration(eatModel.getFrameDuration());
                                    current.requestCount.set(7);
                                    pendingUpdates.set(7);
                                    setCurrentModelInUse(0);
                                    modelView.setAlpha(0.0f);
                                    current.setInitialized(true);
                                    soundPlayer2.playSoundDelayed(getContext(), R.raw.ono, 400, null);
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

        /**
         * onShow feeds the good food: goodFood is true, so the state goes 5 → 6 → fade-out, and no
         * reaction sound is started here.
         */
        @Override
        public void onShow() {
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
                                    current.setFrames(goodModel.getFrameResIds(), goodModel.getFrameDelays());
                                    current.loadFrames(getResources());
                                    resetFrames();
                                    current.setReady(false);
                                    current.setFrameDuration(eatModel.getFrameDuration());
                                    current.requestCount.set(6);
                                    setCurrentModelInUse(0);
                                    // Here pendingUpdates is set after setCurrentModelInUse,
                                    // unlike the bad path. The model is still uninitialized at
                                    // that point, so onProgress does not yet act on the new state.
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

        /**
         * onHide builds every frame model for the dude: idle (slot 0), feed (slot 1), and eat,
         * good and bad, which are kept aside and copied into slot 0 on demand. It also sizes the
         * view, places it on the table, and creates the overlay.
         */
        @Override
        public void onHide() {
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
            // The idle model lists 11 drawables and 10 delays. onProgress keys its idle effects on
            // frames 0, 2, 4 and 7 of this sequence.
            model.setFrameDelays(1,2,3,4,5,6,7,8,9,10);
            model.setFrameDuration(17);
            model.setToFrame(0);
            model.setInitialized(false);
            model.setReady(true);

            AnimatedFrames model2 = new AnimatedFrames(1, false);
            model2.setFrameResIds(com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_feed_1,
                                  com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_feed_0);
            model2.setFrameDelays(0, 1);
            model2.setFrameDuration(17);
            model2.setToFrame(0);

            this.eatModel = new AnimatedFrames(5, true);
            this.eatModel.setFrameDelays(0,1,2,3,4,5,6,6);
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
            this.goodModel.setFrameDelays(0, 1, 2, 3, 3);
            this.goodModel.setFrameDuration(17);
            this.goodModel.setToFrame(0);
            this.goodModel.setFrameResIds(com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_1,
            com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_1,
            com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_1,
            com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_good_0);

            this.badModel = new AnimatedFrames(7, true);
            this.badModel.setFrameDelays(0,1,2,3,4, 5 ,6, 7 ,8, 9, 10, 11, 12, 13, 14, 15, 16, 16);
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

            // State 0 is idle. It has to be set before the view becomes active, because onProgress
            // reads it on every tick.
            pendingUpdates.set(0);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayMediaHelper.scaleWidthRound(586), DisplayMediaHelper.scaleHeightRound(526), Gravity.START | Gravity.TOP);
            setLayoutParams(params);

            // The dude is centred horizontally on the long side of the screen and stands with its
            // bottom edge on the table's top edge.
            setX((DisplayMediaHelper.screenLongSide/2f) - (params.width / 2.0f));
            setY(truckView2.tableImage.getY() - params.height);

            modelView = new GameImageViewInterpolated(getContext());

            AnimatedFrames modelOverlay = new AnimatedFrames(0, true);
            // The overlay uses model index 110 so it is not confused with the dude's own slot
            // indices 0/1. It is applied through modelIndex below.
            int MODEL_OVERLAY_INDEX = 110;
            modelOverlay.setFrameResIds(
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_nose_hands_0,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_nose_hands_1,
                    com.calnedor.appforchildren.R.drawable.icecreamtruck_shop_dude_1_nose_hands_2);

            modelOverlay.setFrameDelays(0, 1, 2);
            modelOverlay.setFrameDuration(17);
            model.setToFrame(0);
            modelOverlay.setInitialized(false);

            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidthRound(586), DisplayMediaHelper.scaleHeightRound(83), Gravity.START | Gravity.TOP);
            modelView.setLayoutParams(params2);

            modelView.setX(DisplayMediaHelper.scaleWidthRound(6));
            // The overlay sits at the dude's lower edge, straddling it by half its own height and
            // raised by 6 scaled units. For example, with the unscaled values 526, 83 and 6, y =
            // 526 − 41.5 − 6 = 478.5.
            modelView.setY(params.height - (params2.height / 2.0f) - DisplayMediaHelper.scaleHeightRound(6));
            modelView.setAlpha(0.0f);

            modelView.setModels(modelOverlay);
            modelView.onFinished();

            setModels(model, model2);
            onFinished();

            modelIndex = MODEL_OVERLAY_INDEX;

            addView(modelView);
            active = false;
        }

        /**
         * Returning to the first model always hides the overlay, so no nose/hands frame is left
         * showing over the idle pose.
         */
        @Override
        public synchronized void showFirstModel() {
            super.showFirstModel();
            // set the overlay alpha to hidden state
            modelView.setAlpha(0.0f);
        }

        /**
         * The second (feed) model shows overlay frame 1 directly as a background drawable, without
         * waiting for the overlay's own update.
         */
        @Override
        public synchronized void showSecondModel() {
            super.showSecondModel();
            AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
            if(overlayModel != null) {
                overlayModel.setFromFrame(1);
                DisplayMediaHelper.setBackgroundDrawable(modelView, overlayModel.getFrames()[1]);
            }
        }

        /**
         * Runs on every animation tick. Each last*Frame field makes a frame's sound or overlay
         * change fire once per frame change rather than once per tick.
         */
        @Override
        public void onProgress(double interpolation) {
            super.onProgress(interpolation);

            AnimatedFrames collection = getCurrentModelInUse();
            if(collection == null) {
              return;
            }

            int frame = collection.getFromFrame();
            int updates = pendingUpdates.get();

            if (updates == 0 && lastIdleFrame != frame) {
                // Idle frame 7 shows overlay frame 1 and plays the shocked sound. Idle frame 0
                // switches to overlay frame 2, and frame 2 switches back to frame 0.
                if (frame == 7) {
                    AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
                    if(overlayModel != null) {
                        overlayModel.setFromFrame(1);
                        DisplayMediaHelper.setBackgroundDrawable(modelView, overlayModel.getFrames()[1]);
                        modelView.setAlpha(1.0f);
                        modelView.startIndex = 1;
                    }
                    soundPlayer2.playSound(getContext(), R.raw.a027830213_shocked);
                }

                if (frame == 0) {
                    AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
                    if(overlayModel != null) {
                        overlayModel.setFromFrame(2);
                        DisplayMediaHelper.setBackgroundDrawable(modelView, overlayModel.getFrames()[2]);
                        modelView.setAlpha(1.0f);
                        modelView.startIndex = 1;
                    }
                } else {
                    if (frame == 2) {
                        AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
                        if(overlayModel != null) {
                            overlayModel.setFromFrame(0);
                            DisplayMediaHelper.setBackgroundDrawable(modelView, overlayModel.getFrames()[0]);
                            modelView.setAlpha(1.0f);
                            modelView.startIndex = 1;
                        }
                    } else {
                        // Frame 4 only plays the slurp sound; the overlay is left as it is.
                        if (frame == 4) {
                            soundPlayer2.playSound(getContext(), R.raw.a024859654_slurping);
                        }
                    }
                }

                lastIdleFrame = frame;
            }

            // While eating, frames 1, 3 and 5 are bites. Each one plays a crunch and restarts the
            // splash.
            if (updates == 5 && lastEatFrame != frame) {
                if (frame == 1) {
                    AnimatedFrames current = splashView.getCurrentModelInUse();
                    if(current != null) {
                        splashView.setAlpha(1.0f);
                        current.setInitialized(true);
                    }
                    soundPlayer2.playSound(getContext(), R.raw.a025708464_crunch);
                } else {
                    // On the later bites the running splash is stopped first, so that
                    // setInitialized restarts it from the beginning instead of continuing the
                    // previous pass.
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

            // Good reaction: frame 3 brings back overlay frame 0. The success sound plays when
            // frame 0 is reached.
            if (updates == 6 && lastReactFrame != frame) {
                if (frame == 3) {
                    AnimatedFrames overlayModel = modelView.getCurrentModelInUse();
                    if(overlayModel != null) {
                        overlayModel.setFromFrame(0);
                        DisplayMediaHelper.setBackgroundDrawable(modelView, overlayModel.getFrames()[0]);
                    }
                    modelView.setAlpha(1.0f);
                } else if (frame == 0) {
                    soundPlayer2.playSound(getContext(), R.raw.bird_success_3);
                }
            } else {
                // In the bad reaction, frame 0 sets the frame duration to 11 and frame 5 sets it
                // to 12. These values replace the 17 copied from eatModel. Frame 6 starts two
                // sounds delayed by 200 ms and 500 ms.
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
                        soundPlayer2.playSoundDelayed(getContext(), R.raw.rewardfall_falling_fear_moan, 200, null);
                        soundPlayer2.playSoundDelayed(getContext(), R.raw.bubble_spin_1, 500, null);
                    }
                } else {
                    // In any other state this returns before lastReactFrame is updated, so that
                    // field only tracks frames seen during states 6 and 7.
                    return;
                }
            }

            lastReactFrame = frame;
        }

        @Override
        public void setAngle(float angle) {
            super.setAngle(angle);
        }

        /**
         * Resets the overlay along with the dude, because the overlay is a child view with its own
         * animation state.
         */
        @Override
        public void onReset() {
            super.onReset();
            GameImageViewInterpolated overlayView = modelView;
            if(overlayView != null) {
                overlayView.onReset();
            }
        }
    }
}
