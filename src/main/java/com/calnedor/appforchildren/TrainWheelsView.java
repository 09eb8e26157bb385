/*
 * Shows train wheels as a three-frame animation at a fixed scaled size. loadWheels sets up the
 * model with frame duration 7 and leaves it uninitialized, so the wheels turn only once
 * TrainLayout.setRunning(true) switches the model on.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class TrainWheelsView extends GameImageViewInterpolated{

    public TrainWheelsView(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(359), DisplayUtil.scaleHeightRound(63),Gravity.START | Gravity.TOP));
    }

    public void loadWheels(){
        AnimatedFrames model=new  AnimatedFrames(0, true);
        model.setFrameResIds(R.drawable.train_wheels_0,R.drawable.train_wheels_1,R.drawable.train_wheels_2);
        model.setFrameOrder(0,1,2);
        model.setReady(true);
        model.setFrameDuration(7);

        model.setToFrame(0);
        model.setInitialized(false);
        setModels(model);
        onFinished();
    }



}
