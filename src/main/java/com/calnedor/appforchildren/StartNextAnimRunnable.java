/*
 * Posted when a button animation ends; it builds a new prisoner animation for the same thief scene
 * and index and starts it, unless getActivity() is null.
 */
package com.calnedor.appforchildren;

class StartNextAnimRunnable implements Runnable {
    final ButtonAnimListener buttonListener;

    StartNextAnimRunnable(ButtonAnimListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void run() {
        if (this.buttonListener.carGroupView.fragment.getActivity() != null) {
            this.buttonListener.carGroupView.createPrisonerAnimation(this.buttonListener.thiefScene, this.buttonListener.index).start();
        }
    }
}
