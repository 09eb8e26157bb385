/*
 * Calls animatePassengersIn for the stored wagon and group 300 ms after the stop animation ends,
 * if the host is still there.
 */
package com.calnedor.appforchildren;

class StopDelayRunnable implements Runnable {
    final StopAnimEndListener listener;

    StopDelayRunnable(StopAnimEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.group.fragment.getHostActivity() != null) {
            listener.group.fragment.animatePassengersIn(listener.wagon, listener.group);
        }
    }
}
