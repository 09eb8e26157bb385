/*
 * Plays the button-click sound from the fragment's sound pool, unless getActivity() has become
 * null by then; ButtonAnimListener posts it 300 ms after an animation starts.
 */
package com.calnedor.appforchildren;

class ButtonClickRunnable implements Runnable {
    final ButtonAnimListener buttonListener;

    ButtonClickRunnable(ButtonAnimListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    @Override
    public void run() {
        if (this.buttonListener.carGroupView.fragment.getActivity() != null) {
            DisplayUtil.playSound(this.buttonListener.carGroupView.fragment.soundPool, this.buttonListener.carGroupView.fragment.soundIds.get(R.raw.buttonclick));
        }
    }
}
