/*
 * Builds an animated fire truck scene: a frame-animated truck body, flashing lights inside a
 * separate scene layer, and a red lamp view on top. init sizes the container, then builds lights,
 * truck and lamp in that order. The truck's listener uses the scene layer and lamp, and the lamp
 * copies the lights' size and position. The truck listener lifts the scene layer and lamp on
 * frames 0 and 2 so they bob with the body, while a listener on the lights shows the lamp only on
 * light frame 0. Both animated views join the game loop in init and leave it in release.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.PointF;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class FireTruckLayout extends GameImageViewInterpolated {
    private FrameLayout sceneLayer;
    GameImageViewInterpolated truck;
    GameImageViewInterpolated lights;
    ImageView lamp;
    /**
     * Lamp position before bobbing, copied from the lights' position.
     */
    private PointF lampOrigin;
    private float scale;
    private final int truckSpeed = 13;
    /**
     * Holds x, y, width and height of the truck view, scaled for the display.
     */
    private final int[] truckBounds;
    private final int[] truckFrames;

    public FireTruckLayout(Context context) {
        super(context);
        truckBounds = new int[]{0, 0, DisplayUtil.scaleWidthRound(918), DisplayUtil.scaleHeightRound(377)};
        truckFrames = new int[]{R.drawable.firetruck_car_default_0, R.drawable.firetruck_car_default_1, R.drawable.firetruck_car_default_2, R.drawable.firetruck_car_default_3};
    }

    private void buildTruck() {
        int[] bounds = truckBounds;
        final AnimatedFrames truckModel = new AnimatedFrames();
        truckModel.setFrameResIds(truckFrames);
        truckModel.setFrameOrder(0, 1, 2, 3);
        truckModel.setToFrame(0);
        truckModel.setFrameDuration(truckSpeed);
        truckModel.setInitialized(false);
        truckModel.setReady(true);

        // The listener below moves things only while this state is 0.
        truckModel.modelState.set(0);

        // Two height units scaled for the display; the scene layer and lamp move up by this on bob
        // frames.
        final int lampDrop = DisplayUtil.roundScaleHeight(2);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bounds[2], bounds[3], Gravity.START | Gravity.TOP);
        truck = new GameImageViewInterpolated(getContext());
        truck.setLayoutParams(lp);
        truck.setModels(truckModel);
        // on frames 0 and 2 the lights and the lamp move up with the truck body
        truck.addListener2(new AnimationListener.AbstractAnimationListener() {
            @Override
            public void onFrame(UpdateListener listener) {

            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                AnimatedFrames model = truck.getCurrentModelInUse();
                if (model != null) {
                    // Because && binds tighter than ||, frame 2 takes this branch even while the
                    // model is not initialized, and frame 0 takes it only when it is.
                    if (model.isInitialized() && model.getFromFrame() == 0 || model.getFromFrame() == 2) {
                        if (model.modelState.get() != 0) {
                            return;
                        }
                        sceneLayer.setY(-lampDrop);
                        lamp.setY(lampOrigin.y - lampDrop);
                    } else {
                        if (model.modelState.get() != 0) {
                            return;
                        }
                        sceneLayer.setY(0);
                        lamp.setY(lampOrigin.y);
                    }
                }
            }
        });
        truck.setX(bounds[0]);
        truck.setY(bounds[1]);
        addView(truck);
        // The model starts uninitialized and is switched on only after the view is added and its
        // listener attached.
        truck.getCurrentModelInUse().setInitialized(true);
    }

    private void buildLights() {
        final AnimatedFrames lightFrames = new AnimatedFrames();
        // Two frames played in the order 1 then 0, each with duration 12.
        lightFrames.setFrameOrder(1, 0);
        lightFrames.setToFrame(0);
        lightFrames.setFrameResIds(R.drawable.flashinglights_0, R.drawable.flashinglights_1);
        lightFrames.setFrameDuration(12);
        lightFrames.setInitialized(false);
        lightFrames.setReady(true);
        int w = DisplayUtil.roundScaleWidth(317 * scale);
        int h = DisplayUtil.roundScaleHeight(333 * scale);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
        lights = new GameImageViewInterpolated(getContext());
        lights.setLayoutParams(lp);
        lights.setModels(lightFrames);
        lights.addListener2(new AnimationListener.AbstractAnimationListener() {
            // Remembers the last seen frame, so lamp alpha is set only when the frame changes.
            int lastFrame = -1;

            @Override
            public void onFrame(UpdateListener listener) {

            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                // setLightsOn toggles this flag, so while the lights are off the listener leaves
                // the lamp alone.
                if (lightFrames.isInitialized()) {
                    int currentFrame = lightFrames.getFromFrame();
                    if (currentFrame != lastFrame) {
                        lamp.setAlpha(currentFrame == 0 ? 1f : 0f);
                        lastFrame = currentFrame;
                    }
                }
            }
        });

        // Centres the lights on a point three quarters across plus 28 scaled units; container
        // width 800, an unscaled 28 and light width 300 give 478. Needs this view's layout params,
        // set by init.
        float x = ((getLayoutParams().width * 3) / 4f + DisplayUtil.roundScaleWidth(28) - w / 2f);
        float y = (DisplayUtil.roundScaleHeight(56) - h / 2f);
        lights.setX(x);
        lights.setY(y);
        // Hidden until setLightsOn(true).
        lights.setAlpha(0f);
        sceneLayer.addView(lights);
    }

    private void buildLamp() {
        // The lights must be built first, since the lamp copies their size and position.
        FrameLayout.LayoutParams lampLp=(FrameLayout.LayoutParams)lights.getLayoutParams();
        lamp=new ImageView(getContext());

        lamp.setLayoutParams(new FrameLayout.LayoutParams(lampLp.width, lampLp.height, Gravity.START | Gravity.TOP));
        lampOrigin = new PointF(lights.getX(), lights.getY());
        lamp.setX(lampOrigin.x);
        lamp.setY(lampOrigin.y);
        lamp.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getResources(), lamp, R.drawable.flashinglights_red_lamp);
        // Added to this view rather than the scene layer, so the layer's shift does not move it;
        // the truck listener moves it separately.
        addView(lamp);
    }

    public void init(float scale, ViewRegistry gameLoop) {
        this.scale = scale;
        int w = DisplayUtil.roundScaleWidth(930 * scale);
        int h = DisplayUtil.roundScaleHeight(400 * scale);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.START | Gravity.TOP);
        setLayoutParams(lp);
        FrameLayout.LayoutParams sceneLp = new FrameLayout.LayoutParams(lp.width, lp.height, Gravity.START | Gravity.TOP);
        sceneLayer = new FrameLayout(getContext());
        sceneLayer.setLayoutParams(sceneLp);
        // Clipping is off on both layers so shifted children are not cut at the bounds.
        sceneLayer.setClipChildren(false);
        setClipChildren(false);
        addView(sceneLayer);
        buildLights();
        buildTruck();
        buildLamp();
        // Starts both animations before registering them with the game loop.
        startAnimations();
        gameLoop.addVisitor(lights);
        gameLoop.addVisitor(truck);
    }

    public void startAnimations() {
        truck.onFinished();
        lights.onFinished();
    }

    public void setLightsOn(boolean b) {
        // Toggling the model's initialized flag also turns the lamp listener's updates on or off.
        lights.getCurrentModelInUse().setInitialized(b);
        float opacity = b ? 1f : 0f;
        lights.setAlpha(opacity);
        lamp.setAlpha(opacity);
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    public void release(ViewRegistry gameloop) {
        gameloop.removeVisitor(lights);
        gameloop.removeVisitor(truck);
        DisplayUtil.recycleViewBackground(lamp);

    }
}
