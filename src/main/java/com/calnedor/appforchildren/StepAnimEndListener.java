/*
 * When a passenger step animation ends and the fragment has a host, waits 100 ms and then runs
 * CheckLastStepRunnable, which compares stepIndex with the wagon's passenger count.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class StepAnimEndListener extends AnimatorListenerAdapter {
    final TrainFragment fragment;
    final TrainWagon wagon;
    /**
     * Zero-based step number; the last step is the passenger count minus 1.
     */
    final int stepIndex;
    final WagonGroup group;

    StepAnimEndListener(TrainFragment fragment, TrainWagon wagon, int stepIndex, WagonGroup group) {
        this.fragment = fragment;
        this.wagon = wagon;
        this.stepIndex = stepIndex;
        this.group = group;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (fragment.getHostActivity() != null) {
            super.onAnimationEnd(animation);
            fragment.handler.postDelayed(new CheckLastStepRunnable(this), 100);
        }
    }
}
