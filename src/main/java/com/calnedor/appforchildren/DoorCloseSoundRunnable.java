/*
 * ExitAnimationListener posts this at 300 ms, after restoring the car. It runs 100 ms after
 * CarEnableRunnable and 700 ms before CarModelResumeRunnable, both posted by that same listener.
 */
package com.calnedor.appforchildren;

/**
 * Plays the door-close sound, unless the fragment's getActivity() has become null.
 */
class DoorCloseSoundRunnable implements Runnable {
    final ExitAnimationListener exitAnimationListener;

    DoorCloseSoundRunnable(ExitAnimationListener listener) {
        this.exitAnimationListener = listener;
    }

    @Override
    public void run() {
        if (this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            DisplayUtil.playSound(this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.soundPool, this.exitAnimationListener.exitMoveRunnable.exitListener.enterCarRunnable.enterListener.fragment.soundIds.get(R.raw.policedoor_close));
        }
    }
}
