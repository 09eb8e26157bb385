/*
 * Second step after a door opens: if the host remains, shows the wagon's open image and calls
 * animatePassengersOut for the wagon and group.
 */
package com.calnedor.appforchildren;

class SettleRunnable implements Runnable {
    final DoorOpenRunnable listener;

    SettleRunnable(DoorOpenRunnable listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.getHostActivity() != null) {
            listener.wagon.showOpenImage();

            listener.fragment.animatePassengersOut(listener.wagon, listener.group);
        }
    }
}
