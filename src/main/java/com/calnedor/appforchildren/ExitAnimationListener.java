/*
 * When the final move toward the car ends, it restores the car and posts three delayed steps:
 * CarEnableRunnable at 200 ms, the door-close sound at 300 ms and CarModelResumeRunnable at 1000
 * ms. The delays make them run in that order, even though they are posted in a different order.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ExitAnimationListener extends AnimatorListenerAdapter {
    final ExitMoveRunnable exitMoveRunnable;

    ExitAnimationListener(ExitMoveRunnable exitMoveRunnable) {
        this.exitMoveRunnable = exitMoveRunnable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A null activity skips the whole callback, including the superclass call.
        if (this.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            super.onAnimationEnd(animation);
            if (this.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.getActivity() != null) {
                this.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.carGroup.restoreCar();
                this.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.handler.postDelayed(new DoorCloseSoundRunnable(this), 300);
                this.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.handler.postDelayed(new CarModelResumeRunnable(this), 1000);
                this.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.handler.postDelayed(new CarEnableRunnable(this), 200);
            }
        }
    }
}
