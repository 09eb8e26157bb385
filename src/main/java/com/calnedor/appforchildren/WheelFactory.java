/*
 * Builds six animated wheel views by index. Each is a GameImageViewInterpolated of 967 × 361
 * design pixels scaled to the screen, holding one model that shows its three drawables in order 0,
 * 1, 2 at frame duration 10. Wheel N uses its own drawables and starts its modelState at N. Every
 * builder calls onFinished on the view before returning it, and createWheel maps any index outside
 * 1 to 5 to wheel 0.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class WheelFactory {


    private static GameImageViewInterpolated createWheel0(Context context){
        GameImageViewInterpolated listenerView = new GameImageViewInterpolated(context);
        // Fixed design size of 967 × 361, turned into screen pixels; the other five wheels use the
        // same size.
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(967),
                DisplayUtil.scaleHeightRound(361),
                Gravity.TOP | Gravity.START
        );
        listenerView.setLayoutParams(l);
        AnimatedFrames b = new AnimatedFrames();
        b.setFrameOrder(0, 1, 2);
        b.setToFrame(0);
        // The frame order above indexes these three drawables 0 to 2; wheel N's files end in _N_0
        // to _N_2.
        b.setFrameResIds(R.drawable.car_wheel_0_0, R.drawable.car_wheel_0_1, R.drawable.car_wheel_0_2);
        // Duration 10, shorter than the 12 used by the bus and truck bodies.
        b.setFrameDuration(10);
        // The model is marked initialized and ready before it is handed to the view, the same
        // order the scene classes use.
        b.setInitialized(true);
        b.setReady(true);
        // Each wheel's modelState starts at its own index. The only difference between wheels is
        // this value and the drawables.
        b.modelState.set(0);
        // modelState is already set when the model reaches the view through setModels.
        listenerView.setModels(b);
        // Called last, once the model is attached, as the scene classes do in startAnimation.
        listenerView.onFinished();
        return listenerView;
    }

    /**
     * Same as wheel 0, but modelState starts at 1.
     */
    private static GameImageViewInterpolated createWheel1(Context context){
        GameImageViewInterpolated listenerView = new GameImageViewInterpolated(context);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(967),
                DisplayUtil.scaleHeightRound(361),
                Gravity.TOP | Gravity.START
        );
        listenerView.setLayoutParams(l);
        AnimatedFrames b = new AnimatedFrames();
        b.setFrameOrder(0, 1, 2);
        b.setToFrame(0);
        b.setFrameResIds(R.drawable.car_wheel_1_0, R.drawable.car_wheel_1_1, R.drawable.car_wheel_1_2);
        b.setFrameDuration(10);
        b.setInitialized(true);
        b.setReady(true);
        // 1 is also the modelState value that PassingVehicleListener's stop-zone check requires of
        // a vehicle's model.
        b.modelState.set(1);
        listenerView.setModels(b);
        listenerView.onFinished();
        return listenerView;
    }

    /**
     * Same as wheel 0, but modelState starts at 2.
     */
    private static GameImageViewInterpolated createWheel2(Context context){
        GameImageViewInterpolated listenerView = new GameImageViewInterpolated(context);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(967),
                DisplayUtil.scaleHeightRound(361),
                Gravity.TOP | Gravity.START
        );
        listenerView.setLayoutParams(l);
        AnimatedFrames b = new AnimatedFrames();
        b.setFrameOrder(0, 1, 2);
        b.setToFrame(0);
        b.setFrameResIds(R.drawable.car_wheel_2_0, R.drawable.car_wheel_2_1, R.drawable.car_wheel_2_2);
        b.setFrameDuration(10);
        b.setInitialized(true);
        b.setReady(true);
        b.modelState.set(2);
        listenerView.setModels(b);
        listenerView.onFinished();
        return listenerView;
    }

    /**
     * Same as wheel 0, but modelState starts at 3.
     */
    private static GameImageViewInterpolated createWheel3(Context context){
        GameImageViewInterpolated listenerView = new GameImageViewInterpolated(context);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(967),
                DisplayUtil.scaleHeightRound(361),
                Gravity.TOP | Gravity.START
        );
        listenerView.setLayoutParams(l);
        AnimatedFrames b = new AnimatedFrames();
        b.setFrameOrder(0, 1, 2);
        b.setToFrame(0);
        b.setFrameResIds(R.drawable.car_wheel_3_0, R.drawable.car_wheel_3_1, R.drawable.car_wheel_3_2);
        b.setFrameDuration(10);
        b.setInitialized(true);
        b.setReady(true);
        b.modelState.set(3);
        listenerView.setModels(b);
        listenerView.onFinished();
        return listenerView;
    }

    /**
     * Same as wheel 0, but modelState starts at 4.
     */
    private static GameImageViewInterpolated createWheel4(Context context){
        GameImageViewInterpolated listenerView = new GameImageViewInterpolated(context);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(967),
                DisplayUtil.scaleHeightRound(361),
                Gravity.TOP | Gravity.START
        );
        listenerView.setLayoutParams(l);
        AnimatedFrames b = new AnimatedFrames();
        b.setFrameOrder(0, 1, 2);
        b.setToFrame(0);
        b.setFrameResIds(R.drawable.car_wheel_4_0, R.drawable.car_wheel_4_1, R.drawable.car_wheel_4_2);
        b.setFrameDuration(10);
        b.setInitialized(true);
        b.setReady(true);
        b.modelState.set(4);
        listenerView.setModels(b);
        listenerView.onFinished();
        return listenerView;
    }

    /**
     * Same as wheel 0, but modelState starts at 5.
     */
    private static GameImageViewInterpolated createWheel5(Context context){
        GameImageViewInterpolated listenerView = new GameImageViewInterpolated(context);
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(967),
                DisplayUtil.scaleHeightRound(361),
                Gravity.TOP | Gravity.START
        );
        listenerView.setLayoutParams(l);
        AnimatedFrames b = new AnimatedFrames();
        b.setFrameOrder(0, 1, 2);
        b.setToFrame(0);
        b.setFrameResIds(R.drawable.car_wheel_5_0, R.drawable.car_wheel_5_1, R.drawable.car_wheel_5_2);
        b.setFrameDuration(10);
        b.setInitialized(true);
        b.setReady(true);
        // Highest starting value; createWheel reaches this builder only through case 5.
        b.modelState.set(5);
        listenerView.setModels(b);
        listenerView.onFinished();
        return listenerView;
    }

    public static GameImageViewInterpolated createWheel(int index, Context context){
        // Out-of-range indices, e.g. -1 or 6, build wheel 0, so every int gives a wheel view.
        switch (index){
            case 1: return createWheel1(context);
            case 2: return createWheel2(context);
            case 3: return createWheel3(context);
            case 4: return createWheel4(context);
            case 5: return createWheel5(context);
            case 0: default: return createWheel0(context);
        }
    }
}
