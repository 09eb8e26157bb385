/*
 * ExitAnimationListener posts this 1000 ms after the exit move ends; it marks the thief scene's
 * current model as initialized, unless the fragment's getActivity() is null.
 */
package com.calnedor.appforchildren;

class CarModelResumeRunnable implements Runnable {
    final ExitAnimationListener exitAnimationListener;

    CarModelResumeRunnable(ExitAnimationListener listener) {
        this.exitAnimationListener = listener;
    }

    @Override
    public void run() {
        if (this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.thiefScene.getCurrentModelInUse().setInitialized(true);
        }
    }
}
