/*
 * Handles the end of the car group's translation animation. It clears the car-animating flag,
 * plays the thief's intro sounds, clears the running-animations flag, resets speeds and restores
 * full engine volume. At night it also shows the night light. Finally, it rebuilds the thief's
 * escape model.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class CarStepEndListener extends AnimatorListenerAdapter {
    final HuntCarStepListener huntCarStepListener;

    CarStepEndListener(HuntCarStepListener listener) {
        this.huntCarStepListener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (this.huntCarStepListener.fragment.getActivity() != null) {
            this.huntCarStepListener.fragment.carGroup.setCarAnimating(false);
            this.huntCarStepListener.thiefScene.playIntroSounds(this.huntCarStepListener.fragment.handler);
            this.huntCarStepListener.fragment.setAnimationsRunning(false);
            this.huntCarStepListener.fragment.resetSpeeds();
            this.huntCarStepListener.fragment.engineSound.setVolume(1.0f);
            if (!this.huntCarStepListener.fragment.gameState.daytime) {
                this.huntCarStepListener.fragment.carGroup.setNightLightVisible(true);
            }
            // getCurrentModelInUse is called again after setupEscapeModel, so the true flag lands
            // on whichever model is current at that point.
            this.huntCarStepListener.thiefScene.getCurrentModelInUse().setInitialized(false);
            this.huntCarStepListener.thiefScene.setupEscapeModel();
            this.huntCarStepListener.thiefScene.getCurrentModelInUse().setInitialized(true);
        }
    }
}
