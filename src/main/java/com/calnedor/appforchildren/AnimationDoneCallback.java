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
        CarEntryAnimationListener carEntryAnimationListener = this.listener;
        // Skipped when the fragment is no longer attached to an activity.
        if (carEntryAnimationListener.airplaneFragment.getActivity() != null) {
            CarEntryAnimationListener carEntryAnimationListener2 = this.listener;
            carEntryAnimationListener2.airplaneFragment.seatPassenger(carEntryAnimationListener2.slot, this.listener.passenger);
        }
    }
}
