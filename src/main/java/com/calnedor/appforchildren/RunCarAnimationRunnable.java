/*
 * Calls moveViewToGroup with the fragment's airplane for both group arguments, plus the passenger,
 * targetIndex, the completion action and two zero values. CarEntryAnimationListener posts it, and
 * it is skipped once the fragment has no activity.
 */
package com.calnedor.appforchildren;

class RunCarAnimationRunnable implements Runnable {
    final BoatScene.Action action;
    final CarEntryAnimationListener listener;
    final int targetIndex;

    RunCarAnimationRunnable(CarEntryAnimationListener listener, int targetIndex, BoatScene.Action action) {
        this.listener = listener;
        this.targetIndex = targetIndex;
        this.action = action;
    }

    @Override
    public void run() {
        if (this.listener.airplaneFragment.getActivity() != null) {
            this.listener.airplaneFragment.moveViewToGroup(this.listener.airplaneFragment.airplane, this.listener.airplaneFragment.airplane, this.listener.passenger, this.targetIndex, this.action, 0.0f, 0.0f);
        }
    }
}
