/*
 * Assembles an animated ice cream truck. build sizes this view, fills a container with an interior
 * image and an animated driver, then lays a four-frame car body view over it. The body and the
 * driver are both started and registered with the ViewRegistry, and the body's listener lifts the
 * container on some frames so the interior and driver bob with it. build must run before
 * startAnimation or detach, because both use the two views that build creates; detach unregisters
 * them and releases the interior background.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class IceCreamTruckScene extends GameImageViewInterpolated {


    private final int frameDelay = 12;
    ImageView carInterior;
    GameImageViewInterpolated carView;
    private float scale;
    private GameImageViewInterpolated driverView;
    private FrameLayout container;
    private final int[] frameIds = {R.drawable.icecreamtruck_car_default_0, R.drawable.icecreamtruck_car_default_1, R.drawable.icecreamtruck_car_default_2, R.drawable.icecreamtruck_car_default_3};

    public IceCreamTruckScene(Context context) {
        super(context);
    }

    private synchronized void recycleImages(){
        DisplayUtil.recycleViewBackground(carInterior);
    }

    private void setupCarAnimation() {
        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrameResIds(frameIds);
        frames.setFrameOrder(0,1,2,3);
        frames.setToFrame(0);
        frames.setFrameDuration(frameDelay);
        frames.setInitialized(true);
        frames.setReady(true);
        // Bounce height: 2 design units in screen pixels, captured by the listener below.
        final int offset = DisplayUtil.roundScaleHeight(2f);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.START
        );
        carView = new GameImageViewInterpolated(getContext());
        carView.setLayoutParams(l);
        carView.setModels(frames);
        carView.addListener2(new AnimationListener.AbstractAnimationListener() {
            @Override
            public void onFrame(UpdateListener view) {

            }

            @Override
            public void onStateChanged(UpdateListener uv) {
                AnimatedFrames frames = carView.getCurrentModelInUse();
                if (frames != null) {
                    // bounce the interior up on frames 0 and 2
                    if ((frames.isInitialized() && frames.getFromFrame() == 0) || (frames.getFromFrame() == 2)) {
                        container.setY(-offset);
                    } else {
                        container.setY(0);
                    }
                }
            }
        });
        // Added after the container, so the car body is drawn over the interior and the driver.
        addView(carView);
        carView.getCurrentModelInUse().setInitialized(true);
    }

    private void addDriverView() {
        driverView = new GameImageViewInterpolated(getContext());
        // 244 / 1.15 ≈ 212.2 by 188 / 1.15 ≈ 163.5 design pixels before screen scaling, so build
        // must set scale before this runs.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(244f / scale), DisplayUtil.roundScaleHeight(188f / scale), Gravity.TOP | Gravity.START);
        driverView.setLayoutParams(l);

        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrameResIds(
                R.drawable.icecreamtruck_driver_driving_0,
                R.drawable.icecreamtruck_driver_driving_1,
                R.drawable.icecreamtruck_driver_driving_2,
                R.drawable.icecreamtruck_driver_cooldriving_3,
                R.drawable.icecreamtruck_driver_cooldriving_4,
                R.drawable.icecreamtruck_driver_cooldriving_5
        );
        // 23 steps: the first 15 use only drawables 0 to 2, and the last 8 use only drawables 3 to
        // 5, with 5 shown once.
        frames.setFrameOrder(
                0,
                1,
                0,
                1,
                0,
                1,
                2,
                1,
                0,
                1,
                0,
                1,
                0,
                2,
                0,
                3,
                4,
                3,
                4,
                5,
                4,
                3,
                4
        );
        frames.setToFrame(0);
        // Driver frames use duration 20, against 12 for the car body.
        frames.setFrameDuration(20);
        frames.setInitialized(true);
        frames.setReady(true);
        driverView.setModels(frames);
        // Puts the driver's right edge flush with the scene's right edge, which needs the scene's
        // layout params to be set first.
        driverView.setX(getLayoutParams().width - driverView.getLayoutParams().width);
        // Centred vertically, then raised by 50 scaled units.
        driverView.setY(getLayoutParams().height / 2f - DisplayUtil.scaleHeightRound(50) - driverView.getLayoutParams().height / 2f);
        container.addView(driverView);
    }

    private void addInteriorImage(){
        carInterior = new ImageView(getContext());
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        DisplayUtil.setBackgroundResource(getResources(), carInterior, R.drawable.icecreamtruck_car_interior_0);
        container.addView(carInterior);
        carInterior.setLayoutParams(l);
    }

    public void build(ViewRegistry viewRegistry) {
        scale = 1.15f;
        // 927 × 454 design pixels over 1.15, about 806.1 × 394.8 before screen scaling.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(927f / scale), DisplayUtil.roundScaleHeight(454f / scale), Gravity.TOP | Gravity.START);
        setLayoutParams(l);
        // Unlike BusScene, the container gets the scene's exact pixel size rather than
        // MATCH_PARENT.
        l = new FrameLayout.LayoutParams(l.width, l.height, Gravity.TOP | Gravity.START);
        container = new FrameLayout(getContext());
        container.setLayoutParams(l);
        addView(container);
        addInteriorImage();
        addDriverView();
        setupCarAnimation();
        // Both views are started before they are registered.
        startAnimation();
        viewRegistry.addVisitor(carView);
        viewRegistry.addVisitor(driverView);
    }

    public void startAnimation() {
        carView.onFinished();
        driverView.onFinished();
    }

    public void detach(ViewRegistry viewRegistry){
        viewRegistry.removeVisitor(carView);
        viewRegistry.removeVisitor(driverView);
        recycleImages();
    }

    @Override
    public void onReset() {
        super.onReset();
    }
}
