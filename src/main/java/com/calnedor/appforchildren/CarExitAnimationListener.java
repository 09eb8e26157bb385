/*
 * When a passenger's exit animation ends, posts a ShowCarRunnable to the fragment's main handler,
 * which walks that passenger off from its slot. Nothing is posted if the fragment has already lost
 * its activity.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class CarExitAnimationListener extends AnimatorListenerAdapter {
    final AirplaneFragment airplaneFragment;
    final TrainView3 passenger;
    final int slot;

    CarExitAnimationListener(AirplaneFragment airplaneFragment, TrainView3 passenger, int slot) {
        this.airplaneFragment = airplaneFragment;
        this.passenger = passenger;
        this.slot = slot;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        if (this.airplaneFragment.getActivity() != null) {
            super.onAnimationEnd(animation);
            this.airplaneFragment.mainHandler.post(new ShowCarRunnable(this));
        }
    }
}
