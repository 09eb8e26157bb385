/*
 * Runs 200 ms after the exit animation ends. It reaches the fragment through the chain of listener
 * fields, marks animations as running and hides the night light at night. It then counts one more
 * caught thief, flags and updates the game state, and re-enables touch on the thief scene.
 */
package com.calnedor.appforchildren;

class CarEnableRunnable implements Runnable {
    final ExitAnimationListener exitAnimationListener;

    CarEnableRunnable(ExitAnimationListener listener) {
        this.exitAnimationListener = listener;
    }

    @Override
    public void run() {
        if (this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.setAnimationsRunning(true);
            // The light is switched off only at night; CarStepEndListener switches it on under the
            // same condition, so in daytime neither step touches it.
            if (!this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.gameState.daytime) {
                this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.carGroup.setNightLightVisible(false);
            }
            this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.gameState.incrementCaughtCount();
            this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.gameState.setNeedsUpdate(true);
            this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.gameState.update();
            this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.touchController.setViewEnabled(this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.thiefScene, true);
        }
    }
}
