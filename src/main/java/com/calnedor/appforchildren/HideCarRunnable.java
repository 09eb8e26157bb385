/*
 * Runs 290 ms into the move toward the car. It makes thiefView invisible and removes it from the
 * drag layer, then posts ResetCarViewRunnable to attach it to the car group and show it again.
 */
package com.calnedor.appforchildren;

class HideCarRunnable implements Runnable {
    final EnterCarRunnable enterCarRunnable;

    HideCarRunnable(EnterCarRunnable enterCarRunnable) {
        this.enterCarRunnable = enterCarRunnable;
    }

    @Override
    public void run() {
        if (this.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            this.enterCarRunnable.enterListener.fragment.thiefView.setAlpha(0.0f);
            this.enterCarRunnable.enterListener.fragment.dragLayer.removeView(this.enterCarRunnable.enterListener.fragment.thiefView);
            this.enterCarRunnable.enterListener.fragment.handler.post(new ResetCarViewRunnable(this));
        }
    }
}
