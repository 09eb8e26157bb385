/*
 * HideCarRunnable posts this right after hiding thiefView and removing it from the drag layer. It
 * passes thiefView and the thief scene to addCarPrisoner, then makes thiefView opaque, unless
 * getActivity() is null.
 */
package com.calnedor.appforchildren;

class ResetCarViewRunnable implements Runnable {
    final HideCarRunnable hideCarRunnable;

    ResetCarViewRunnable(HideCarRunnable hideCarRunnable) {
        this.hideCarRunnable = hideCarRunnable;
    }

    @Override
    public void run() {
        if (this.hideCarRunnable.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            this.hideCarRunnable.enterCarRunnable.enterListener.fragment.carGroup.addCarPrisoner(this.hideCarRunnable.enterCarRunnable.enterListener.thiefScene, this.hideCarRunnable.enterCarRunnable.enterListener.fragment.thiefView);
            this.hideCarRunnable.enterCarRunnable.enterListener.fragment.thiefView.setAlpha(1.0f);
        }
    }
}
