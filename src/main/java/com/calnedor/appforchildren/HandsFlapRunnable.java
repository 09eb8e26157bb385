/*
 * If the fragment still has a host, plays the hands-flap clip through the fragment's sound pool,
 * using the id that soundIds holds under R.raw.handsflap.
 */
package com.calnedor.appforchildren;

class HandsFlapRunnable implements Runnable {
    final TrainArrivalListener listener;

    HandsFlapRunnable(TrainArrivalListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.getHostActivity() != null) {
            DisplayMediaHelper.playSound(listener.fragment.soundPool,
                    listener.fragment.soundIds.get(R.raw.handsflap));
        }
    }
}
