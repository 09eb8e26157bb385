package com.calnedor.appforchildren;

/**
 * Plays the hands-flap sound 600 ms after a prisoner's car move starts.
 */
class HandsFlapSoundRunnable implements Runnable {
    final CarMoveListener moveListener;

    HandsFlapSoundRunnable(CarMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public void run() {
        // Skipped if the fragment's getActivity() is null by the time this runs.
        if (this.moveListener.carGroupView.fragment.getActivity() != null) {
            DisplayUtil.playSound(this.moveListener.carGroupView.fragment.soundPool, this.moveListener.carGroupView.fragment.soundIds.get(R.raw.handsflap));
        }
    }
}
