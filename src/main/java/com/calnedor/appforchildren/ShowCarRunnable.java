/*
 * Posted when a passenger's exit animation ends, it calls walkPassengerOff with that passenger and
 * slot, unless the fragment has lost its activity.
 */
package com.calnedor.appforchildren;

class ShowCarRunnable implements Runnable {
    final CarExitAnimationListener listener;

    ShowCarRunnable(CarExitAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.airplaneFragment.getActivity() != null) {
            this.listener.airplaneFragment.walkPassengerOff(this.listener.passenger, this.listener.slot);
        }
    }
}
