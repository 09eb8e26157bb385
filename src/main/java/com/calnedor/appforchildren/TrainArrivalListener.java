/*
 * Tracks the arrival animation: on start it schedules the hands-flap sound for 400 ms later, and
 * on end it posts CompleteRunnable, which moves the wagon in; neither does anything once the
 * fragment has no host.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class TrainArrivalListener extends AnimatorListenerAdapter {
    final TrainView3 wagonView;
    final WagonGroup group;
    final TrainWagon wagon;
    final TrainFragment fragment;

    TrainArrivalListener(TrainFragment fragment, TrainView3 view, WagonGroup group, TrainWagon wagon) {
        this.fragment = fragment;
        this.wagonView = view;
        this.group = group;
        this.wagon = wagon;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (fragment.getHostActivity() != null) {
            super.onAnimationEnd(animation);
            fragment.handler.post(new CompleteRunnable(this));
        }
    }

    /**
     * The 400 ms delay is fixed, so with a shorter animation the sound comes after the end;
     * HandsFlapRunnable checks the host again before playing.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        if (fragment.getHostActivity() != null) {
            super.onAnimationStart(animation);
            // Play the hands-flap sound shortly after the animation starts
            fragment.handler.postDelayed(new HandsFlapRunnable(this), 400);
        }
    }
}
