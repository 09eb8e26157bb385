/*
 * Assembles an animated bus. build sizes this view, fills a container with an interior image and a
 * driver image, lays a four-frame bus body view over it and registers that view with the
 * ViewRegistry. The body's listener lifts the container on some frames, so the interior and driver
 * bob with the body. build must run before startAnimation or detach, because both use the body
 * view that build creates; detach unregisters that view and releases both image backgrounds.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BusScene extends GameImageViewInterpolated {

    private final int frameDelay = 12;
    ImageView interiorImage;
    ImageView driverImage;
    private FrameLayout container;
    private float scale;
    public int phase;
    private final int[] frameIds = {R.drawable.bus_default_0, R.drawable.bus_default_1, R.drawable.bus_default_2, R.drawable.bus_default_3};
    GameImageViewInterpolated busView;
    public BusScene(Context c) {
        super(c);
    }

    private synchronized void recycleImages(){
        DisplayUtil.recycleViewBackground(interiorImage);
        DisplayUtil.recycleViewBackground(driverImage);
    }

    private void setupBusAnimation() {
        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrameResIds(frameIds);
        frames.setFrameOrder(0,1,2,3);
        frames.setToFrame(0);
        frames.setFrameDuration(frameDelay);
        frames.setInitialized(true);
        frames.setReady(true);
        // Lift distance for the bounce: 2 design units turned into screen pixels. It is computed
        // once and captured by the listener below.
        final int offset = DisplayUtil.roundScaleHeight(2f);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.START
        );
        busView = new GameImageViewInterpolated(getContext());
        busView.setLayoutParams(l);
        busView.setModels(frames);
        busView.addListener2(new AnimationListener.AbstractAnimationListener() {
            @Override
            public void onFrame(UpdateListener view) {

            }

            @Override
            public void onStateChanged(UpdateListener uv) {
                AnimatedFrames frames = busView.getCurrentModelInUse();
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
        // Added after the container, so in this FrameLayout the bus body is drawn over the
        // interior and the driver.
        addView(busView);
        busView.getCurrentModelInUse().setInitialized(true);
    }

    private void addDriverImage(){
        driverImage = new ImageView(getContext());
        // Sizes are design pixels divided by scale before roundScaleWidth and roundScaleHeight map
        // them to the screen, e.g. 147 / 1.32 ≈ 111.4 wide by 155 / 1.32 ≈ 117.4 high.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(147f / scale), DisplayUtil.roundScaleHeight(155f / scale), Gravity.TOP | Gravity.START);
        driverImage.setLayoutParams(l);
        // Reads this view's layout params, so build must set them first; the driver's right edge
        // ends 142.5 scaled units left of the scene's right edge.
        driverImage.setX(getLayoutParams().width - driverImage.getLayoutParams().width - DisplayUtil.roundScaleWidth(142.5f));
        // Centres the driver vertically in the scene, then raises it by 38 scaled units.
        driverImage.setY(getLayoutParams().height / 2f - DisplayUtil.scaleHeightRound(38) - driverImage.getLayoutParams().height / 2f);
        DisplayUtil.setBackgroundNoScale(getResources(), driverImage, R.drawable.bus_driver);
        container.addView(driverImage);
    }

    private void addInteriorImage(){
        interiorImage = new ImageView(getContext());
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        DisplayUtil.setBackgroundResource(getResources(), interiorImage, R.drawable.bus_interior_1);
        container.addView(interiorImage);
        interiorImage.setLayoutParams(l);
    }

    public void build(ViewRegistry viewRegistry) {
        scale = 1.32f;
        // scale is set just above because the child sizes divide by it; the scene is 1339 × 455
        // design pixels over 1.32, about 1014.4 × 344.7 before screen scaling.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(DisplayUtil.roundScaleWidth(1339f / scale), DisplayUtil.roundScaleHeight(455f / scale), Gravity.TOP | Gravity.START);
        setLayoutParams(l);
        l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        container = new FrameLayout(getContext());
        container.setLayoutParams(l);
        addView(container);
        addInteriorImage();
        addDriverImage();
        setupBusAnimation();
        startAnimation();
        viewRegistry.addVisitor(busView);
    }

    public void startAnimation() {
        busView.onFinished();
    }

    public void detach(ViewRegistry viewRegistry){
        viewRegistry.removeVisitor(busView);
        recycleImages();
    }

    @Override
    public void onReset() {
        super.onReset();
    }
}
