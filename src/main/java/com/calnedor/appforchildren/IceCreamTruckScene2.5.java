package com.calnedor.appforchildren;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Scene with an animated ice cream truck and its driver.
 */
public class IceCreamTruckScene2 extends BaseFragment implements
        FocusStateTracker.StateListener,
        Animations.DragListener,
        Animations.ClickListener,
        AnimationCallback,
        AnimationListener {


    private GameImageViewInterpolated mainModelView;

    private static final float SCALE_FACTOR = DisplayMediaHelper.scaleWidth(1.8f);

    private ImageView backgroundView2;
    private View backgroundView;

    private float positionX;
    private float positionY;

    private int currentState;
    String truckName = "icecream truck";

    Handler mainHandler = new Handler();

    private SoundPlayerThread soundPlayer;//handles sound

    private GlobalTouchController.TouchLock touchController;

    private int lastFrame;

    private class BlankImageView extends GameImageViewInterpolated {
        public BlankImageView(Context context) {
            super(context);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onPause() {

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
        public synchronized void setAngle(float angle) {

        }

        @Override
        public synchronized void onProgress(double progress) {

        }
    }

    private class IceCreamTruckView extends GameImageViewInterpolated {
        GameImageViewInterpolated carView;
        ImageView interiorView;
        private GameImageViewInterpolated driverView;
        private GameImageViewInterpolated handView;
        private ImageView coolHandView;
        private FrameLayout container;

        private float scale;

        private final int frameRate = 12;

        private final int[] carFrames = new int[]{
                R.drawable.icecreamtruck_car_default_0,
                R.drawable.icecreamtruck_car_default_1,
                R.drawable.icecreamtruck_car_default_2,
                R.drawable.icecreamtruck_car_default_3
        };

        public IceCreamTruckView(Context context) {
            super(context);
        }

        private synchronized void releaseInterior() {
            DisplayMediaHelper.recycleViewBackground(interiorView);
        }

        private void setUpCar() {
            AnimatedFrames models = new AnimatedFrames();
            models.setFrameResIds(carFrames);
            models.setFrameDelays(0, 1, 2, 3);
            models.setToFrame(0);
            models.setFrameDuration(frameRate);
            models.setInitialized(true);
            models.setReady(true);

            int offset = DisplayMediaHelper.roundScaleHeight(2f);

            int gravity = Gravity.START | Gravity.TOP;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);

            carView = new GameImageViewInterpolated(getContext());
            carView.setLayoutParams(params);
            carView.setModels(models);

            carView.addListener2(new AnimationListener.AbstractAnimationListener() {
                // Remembers the last frame handled so the repositioning runs once per frame
                // change, not on every state callback.
                int lastFrame = -1;

                @Override
                public void onStateChanged(UpdateListener listener) {
                    AnimatedFrames model = carView.getCurrentModelInUse();

                    if(model != null){
                        if(model.isInitialized()){
                            int currentFrame = model.getFromFrame();

                            if(currentFrame != lastFrame){
                                if(currentFrame == 0 || currentFrame == 2){
                                    // On car frames 0 and 2 the whole cab shifts up by the offset,
                                    // so both hand overlays are lifted by the same amount to stay
                                    // aligned with the driver. The driver sits inside the
                                    // container, so its own Y is not changed here.
                                    float currentDriverY = driverView.getY() - offset;
                                    container.setY(-offset);
                                    coolHandView.setY(currentDriverY);
                                    handView.setY(currentDriverY);
                                } else {
                                    float currentDriverY = driverView.getY();
                                    container.setY(0);
                                    coolHandView.setY(currentDriverY);
                                    handView.setY(currentDriverY);
                                }

                                lastFrame = currentFrame;
                            }
                        }
                    } else {
                        // With no model in use the cab is returned to its rest position so it is
                        // not left shifted up.
                        container.setY(0);
                    }
                }

                @Override
                public void onFrame(UpdateListener listener) {

                }
            });

            addView(carView);

            // The car is built in its playing state and then switched off here, so it stays still
            // until setRunning(true) turns it on.
            AnimatedFrames currentModels = carView.getCurrentModelInUse();
            currentModels.setInitialized(false);
        }

        private void setUpHand() {
            handView = new GameImageViewInterpolated(getContext());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayMediaHelper.roundScaleWidth(244 / scale),
                    DisplayMediaHelper.roundScaleHeight(188 / scale),
                    Gravity.START | Gravity.TOP);

            handView.setLayoutParams(params);

            AnimatedFrames models = new AnimatedFrames();
            models.setFrameResIds(
                    R.drawable.icecreamtruck_driver_start_hand_0,
                    R.drawable.icecreamtruck_driver_start_hand_1
            );
            // The hand loops over two frames with a frame duration one tick longer than the
            // truck's, so it drifts against the car bounce instead of moving in step with it.
            models.setFrameDelays(1, 0, 1, 0, 0);
            models.setToFrame(0);
            models.setFrameDuration(frameRate + 1);
            models.setInitialized(true);
            // The hand starts not ready and hidden; setHandVisible turns it on when the driver
            // greets.
            models.setReady(false);

            handView.setModels(models);

            handView.addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onStateChanged(UpdateListener listener) {

                }

                @Override
                public void onModelEvent(UpdateListener listener, int actions, ModelAnimation.AnimationEvent event) {
                    super.onModelEvent(listener, actions, event);
                    // The hand model event fires from the animation callback, so switching to the
                    // driving loop is posted to the main thread and skipped once the scene is
                    // detached.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(IceCreamTruckScene2.this.getHostActivity() != null){
                                showDriverWaving();
                            }
                        }
                    });
                }

                @Override
                public void onFrame(UpdateListener listener) {

                }
            });

            addView(handView);

            handView.setAlpha(0);
            handView.setX(driverView.getX());
            handView.setY(driverView.getY());

            coolHandView = new ImageView(getContext());
            coolHandView.setLayoutParams(new FrameLayout.LayoutParams(
                    params.width, params.height, Gravity.START | Gravity.TOP));
            DisplayMediaHelper.setBackgroundResource(getResources(), coolHandView,
                    R.drawable.icecreamtruck_driver_cooldriving_hand_0);

            coolHandView.setAlpha(0);
            coolHandView.setX(driverView.getX());
            coolHandView.setY(driverView.getY());
            addView(coolHandView);
        }

        private void setUpDriver() {
            driverView = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayMediaHelper.roundScaleWidth(244 / scale),
                    DisplayMediaHelper.roundScaleHeight(188 / scale),
                    Gravity.START | Gravity.TOP);
            driverView.setLayoutParams(params);

            AnimatedFrames startModels = new AnimatedFrames(0, false);
            startModels.setFrameResIds(
                    R.drawable.icecreamtruck_driver_start_0,
                    R.drawable.icecreamtruck_driver_start_1
            );
            startModels.setFrameDelays(0, 1, 1);
            startModels.setToFrame(0);
            startModels.setFrameDuration(20);
            startModels.setInitialized(false);
            startModels.setReady(false);


            AnimatedFrames startHandModels = new AnimatedFrames(1, false);
            startHandModels.setFrameResIds(
                    R.drawable.icecreamtruck_driver_start_1
            );
            startHandModels.setFrameDelays(0);
            startHandModels.setToFrame(0);
            startHandModels.setFrameDuration(20);
            startHandModels.setInitialized(false);
            startHandModels.setReady(false);

            AnimatedFrames drivingModels = new AnimatedFrames(2, false);
            drivingModels.setFrameResIds(
                    R.drawable.icecreamtruck_driver_driving_0,
                    R.drawable.icecreamtruck_driver_driving_1,
                    R.drawable.icecreamtruck_driver_driving_2,
                    R.drawable.icecreamtruck_driver_cooldriving_3,
                    R.drawable.icecreamtruck_driver_cooldriving_4,
                    R.drawable.icecreamtruck_driver_cooldriving_5
            );
            drivingModels.setFrameDelays(
                    0, 1, 0, 1, 0, 1, 2, 1, 0, 1, 0, 1, 0, 2, 0, 3, 4, 3, 4, 5, 4, 3, 4
            );
            drivingModels.setToFrame(0);
            drivingModels.setFrameDuration(20);
            drivingModels.setInitialized(true);
            drivingModels.setReady(true);

            driverView.setModels(startModels, startHandModels, drivingModels);

            driverView.addListener2(new AnimationListener.AbstractAnimationListener() {
                // Each model keeps its own last-frame value so a frame number reached in one model
                // does not hide the same number in the other.
                int lastCoolFrame = -1;
                int lastStartFrame = -1;

                @Override
                public void onStateChanged(UpdateListener listener) {
                    AnimatedFrames model = driverView.getCurrentModelInUse();

                    if(model != null && model.isInitialized()){
                        int currentFrame = model.getFromFrame();
                        int currentModelId = model.slotId;

                        // Driving frame 15 is where the cool-driving frames start in the delay
                        // sequence, so the separate cool hand overlay is shown there and hidden
                        // again when the loop returns to frame 0.
                        if(currentModelId == 2 && currentFrame != lastCoolFrame){
                            if(currentFrame == 15){
                                setCoolHandVisible(true);
                            } else if(currentFrame == 0){
                                setCoolHandVisible(false);
                            }

                            lastCoolFrame = currentFrame;
                        } else if(currentModelId == 0 && currentFrame != lastStartFrame){
                            // On the second start frame the driver moves from the lower start
                            // position (50 above centre) to the higher driving position (30 above
                            // centre), and the waving hand is shown at the same height.
                            if(currentFrame == 1){
                                float y = IceCreamTruckView.this.getLayoutParams().height / 2f - DisplayMediaHelper.scaleHeightRound(30)
                                - IceCreamTruckView.this.driverView.getLayoutParams().height / 2f;

                                IceCreamTruckView.this.driverView.setY(y);
                                handView.setY(IceCreamTruckView.this.driverView.getY());

                                setHandVisible(true);

                                // The greeting sound is held back 300 ms after the hand appears,
                                // and it is skipped if the fragment has lost its host activity by
                                // then.
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(IceCreamTruckScene2.this.getHostActivity() != null){
                                            soundPlayer.playSound(getContext(),
                                                    R.raw.fireman_hello);
                                        }
                                    }
                                }, 300);
                            }

                            lastStartFrame = currentFrame;
                        }
                    }
                }

                @Override
                public void onFrame(UpdateListener listener) {

                }
            });

            // The driver is placed at the right edge of the truck. This relies on buildScene
            // having set this view's layout params first.
            driverView.setX(IceCreamTruckView.this.getLayoutParams().width - driverView.getLayoutParams().width);
            float y = getLayoutParams().height / 2f - DisplayMediaHelper.scaleHeightRound(50) - driverView.getLayoutParams().height / 2f;
            driverView.setY(y);

            // The driver goes into the container, not this view, so it moves with the cab when the
            // car bounces.
            container.addView(driverView);

            driverView.setOnTouchListener(new PressReleaseListener() {
                @Override
                public void onTap(View view) {
                    greetFireman();
                }
            });

            // This tag is set only when coordinate support is off; it marks the driver for the
            // helper's own coordinate handling.
            if (!DisplayMediaHelper.isCoordsEnabled()) {
                driverView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
            }
        }

        private void setUpInterior() {
            interiorView = new ImageView(getContext());

            int gravity = Gravity.START | Gravity.TOP;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity);

            DisplayMediaHelper.setBackgroundResource(getResources(), interiorView,
                    R.drawable.icecreamtruck_car_interior_0);
            container.addView(interiorView);
            interiorView.setLayoutParams(params);
        }

        public void enableDriverTouch(){
            touchController.setTouchEnabled(driverView, true);
        }

        /**
         * Switches to the driving loop (model 2) from its first frame and hides both hand
         * overlays. The driver is moved to the 30-px position so the driving frames line up with
         * the hands.
         */
        public void showDriverWaving(){
            if(driverView != null && isRunning()){
                driverView.setCurrentModelInUse(2);
                driverView.resetCurrentModel();
                driverView.getCurrentModelInUse().setInitialized(true);

                //hide hands
                setCoolHandVisible(false);
                setHandVisible(false);

                // move the driver back in place
                float y = getLayoutParams().height / 2f - DisplayMediaHelper.scaleHeightRound(30) - driverView.getLayoutParams().height / 2f;
                driverView.setY(y);
                handView.setY(driverView.getY());
                coolHandView.setY(driverView.getY());
            }
        }

        /**
         * Plays the greeting again on tap: model 1 is the single raised-hand frame. The cool hand
         * is hidden so two hands are not shown at once.
         */
        public void greetFireman() {
            if(driverView != null) {
                //reset greet animation
                coolHandView.setAlpha(0);
                driverView.setCurrentModelInUse(1);
                driverView.resetCurrentModel();
                setHandVisible(true);
                soundPlayer.playSound(getContext(),
                        R.raw.fireman_hello);
            }
        }

        public void buildScene(ViewRegistry registry) {
            // The truck art is drawn slightly larger than the area it fills. Every size here is
            // divided by this factor, for example 927 / 1.03 ≈ 900 wide before display scaling.
            scale = 1.03f;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayMediaHelper.roundScaleWidth(927 / scale),
                    DisplayMediaHelper.roundScaleHeight(454 / scale),
                    Gravity.START | Gravity.TOP);
            setLayoutParams(params);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    params.width, params.height, Gravity.START | Gravity.TOP);

            // The container is the same size as this view and holds the interior and the driver.
            // The car frame is added over it and the hands on top, in the order of the calls
            // below.
            container = new FrameLayout(getContext());
            container.setLayoutParams(layoutParams);

            addView(container);

            // The order matters. The driver's placement and the car listener need the container,
            // and setUpHand reads driverView's position, so the driver must exist before the
            // hands.
            setUpInterior();
            setUpDriver();
            setUpCar();
            setUpHand();

            // Everything starts stopped; only the car, driver and hand are registered, so the cool
            // hand overlay and interior are not driven by the registry.
            stopModels2();

            registry.register(carView);
            registry.register(driverView);
            registry.register(handView);
        }

        public void stopModels2(){
            carView.onFinished();
            driverView.onFinished();
            handView.onFinished();
        }

        /**
         * Puts the driver back to the start pose at the lower 50-px position with both hands
         * hidden, ready for the start animation.
         */
        public void resetDriver(){
            if(driverView != null){
                float y = getLayoutParams().height / 2f - DisplayMediaHelper.scaleHeightRound(50) - driverView.getLayoutParams().height / 2f;
                driverView.setY(y);

                driverView.setCurrentModelInUse(0);
                driverView.resetCurrentModel();
                driverView.getCurrentModelInUse().setInitialized(true);

                setCoolHandVisible(false);
                setHandVisible(false);
            }
        }

        /**
         * Only the interior and cool hand backgrounds are recycled here; the animated views are
         * registered with the registry instead.
         */
        public void releaseAll() {
            releaseInterior();
            DisplayMediaHelper.recycleViewBackground(coolHandView);
        }

        public void setCoolHandVisible(boolean visible){
            if(coolHandView != null){
                coolHandView.setAlpha(visible ? 1 : 0);
            }
        }

        /**
         * The hand animation is restarted from the beginning and runs only while the hand is
         * visible, so it cannot keep playing while hidden.
         */
        public void setHandVisible(boolean visible){
            if(handView != null){
                handView.resetCurrentModel();
                handView.getCurrentModelInUse().setInitialized(visible);

                handView.setAlpha(visible ? 1 : 0);
            }
        }

        @Override
        public void onReset() {
            super.onReset();
        }

        /**
         * Only the current car and driver models are toggled. This depends on setUpDriver having
         * run whenever carView exists, because driverView is not null-checked.
         */
        public void setRunning(boolean isRunning){
            if(carView != null){
                AnimatedFrames carModel = carView.getCurrentModelInUse();
                if(carModel != null){
                    carModel.setInitialized(isRunning);
                }

                AnimatedFrames driverModel = driverView.getCurrentModelInUse();
                if(driverModel != null){
                    driverModel.setInitialized(isRunning);
                }
            }
        }
    }
}
