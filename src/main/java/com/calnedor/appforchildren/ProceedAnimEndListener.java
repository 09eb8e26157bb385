/*
 * Posts a ProceedDelayRunnable when an animation ends; the fragment is reached through group, and
 * targetGroup is carried along for onWagonStopped.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ProceedAnimEndListener extends AnimatorListenerAdapter {
    final WagonGroup group;
    final TrainWagon wagon;
    final WagonGroup targetGroup;

    ProceedAnimEndListener(WagonGroup group, TrainWagon wagon,
                           WagonGroup targetGroup) {
        this.group = group;
        this.wagon = wagon;
        this.targetGroup = targetGroup;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Posted without a host check; ProceedDelayRunnable makes that check when it runs.
        super.onAnimationEnd(animation);
        group.fragment.handler.post(new ProceedDelayRunnable(this));
    }
}
