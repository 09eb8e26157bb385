/*
 * When the stop animation ends, marks the train view as at the station, shows the wagon open and
 * posts StopDelayRunnable to run 300 ms later.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StopAnimEndListener extends AnimatorListenerAdapter {
    final WagonGroup group;
    final TrainWagon wagon;

    StopAnimEndListener(WagonGroup group, TrainWagon wagon) {
        this.group = group;
        this.wagon = wagon;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The super call runs even when the host is gone; only the steps below are skipped.
        super.onAnimationEnd(animation);
        if (group.fragment.getHostActivity() != null) {
            group.fragment.trainView.state = TrainView2.TrainState.STATE_TRAINSTATION_AT_STOP;
            wagon.showOpenImage();
            group.fragment.handler.postDelayed(new StopDelayRunnable(this), 300);
        }
    }
}
