/*
 * Handles arrival at a stop: if the fragment still has a host, it sets the train view's state,
 * calls setRunning(false), starts the engine disabled but unmuted, plays the door sound and chains
 * to SettleRunnable.
 */
package com.calnedor.appforchildren;

class DoorOpenRunnable implements Runnable {
    final TrainWagon wagon;
    final WagonGroup group;
    final TrainFragment fragment;

    DoorOpenRunnable(TrainFragment fragment, TrainWagon wagon, WagonGroup group) {
        this.fragment = fragment;
        this.wagon = wagon;
        this.group = group;
    }

    @Override
    public void run() {
        if (fragment.getHostActivity() != null) {
            fragment.trainView.state = TrainView2.TrainState.STATE_TRAIN_AT_STOP_MOVED_TRAIN;
            fragment.trainView.setRunning(false);
            fragment.trainView.engine.setEnabled(false);
            fragment.trainView.engine.setMuted(false);
            fragment.trainView.engine.start();

            // Play door open sound
            DisplayMediaHelper.createMediaPlayer(fragment.getContext(), R.raw.policedoor_open).start();

            // SettleRunnable reads this object's fragment, wagon and group, and runs 100 ms later
            // with its own host check.
            fragment.handler.postDelayed(new SettleRunnable(this), 100);
        }
    }
}
