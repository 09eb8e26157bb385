/*
 * Finishes the move into the car that EnterCarRunnable began: it animates the thief scene's
 * translation over 380 ms to the prisoner position kept by ExitCarListener. ExitAnimationListener
 * handles the end, and nothing happens once getActivity() is null.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

class ExitMoveRunnable implements Runnable {
    final ExitCarListener exitListener;

    ExitMoveRunnable(ExitCarListener listener) {
        this.exitListener = listener;
    }

    @Override
    public void run() {
        if (this.exitListener.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            // positions[0] and positions[1] become the translation targets.
            Animator ofPropertyValuesHolder = ObjectAnimator.ofPropertyValuesHolder(this.exitListener.enterCarRunnable.enterListener.thiefScene, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("translationX", this.exitListener.positions[0]), PropertyValuesHolder.ofFloat("translationY", this.exitListener.positions[1])});
            ofPropertyValuesHolder.setDuration(380);
            ofPropertyValuesHolder.addListener(new ExitAnimationListener(this));
            ofPropertyValuesHolder.start();
        }
    }
}
