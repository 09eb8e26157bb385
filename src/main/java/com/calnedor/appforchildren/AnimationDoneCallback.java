package com.calnedor.appforchildren;

/**
 * Runs once the passenger's move onto the airplane has finished, and hands the passenger on to
 * seatPassenger.
 */
class AnimationDoneCallback implements BoatScene.Action {
    final CarEntryAnimationListener listener;

    AnimationDoneCallback(CarEntryAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void execute() {
        // Skipped when the fragment is no longer attached to an activity.
        if (this.listener.airplaneFragment.getActivity() != null) {
            this.listener.airplaneFragment.seatPassenger(this.listener.slot, this.listener.passenger);
        }
    }
}
