package com.calnedor.appforchildren;

/**
 * Sends the passenger off once the exit animation has ended, if the fragment is still attached.
 */
class ShowCarRunnable implements Runnable {
    final CarExitAnimationListener listener;

    ShowCarRunnable(CarExitAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CarExitAnimationListener carExitAnimationListener = this.listener;
        if (carExitAnimationListener.airplaneFragment.getActivity() != null) {
            CarExitAnimationListener carExitAnimationListener2 = this.listener;
            carExitAnimationListener2.airplaneFragment.walkPassengerOff(carExitAnimationListener2.passenger, this.listener.slot);
        }
    }
}
