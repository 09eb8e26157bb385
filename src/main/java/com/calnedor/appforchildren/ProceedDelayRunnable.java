/*
 * Reports the stopped wagon and its target group to onWagonStopped, and does nothing once the
 * fragment has lost its host activity.
 */
package com.calnedor.appforchildren;

class ProceedDelayRunnable implements Runnable {
    final ProceedAnimEndListener listener;

    ProceedDelayRunnable(ProceedAnimEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.group.fragment.getHostActivity() != null) {
            listener.group.fragment.onWagonStopped(listener.wagon, listener.targetGroup);
        }
    }
}
