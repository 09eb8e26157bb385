/*
 * Restarts the round through the fragment unless getActivity() is null; PlaceCarStepRunnable posts
 * it 800 ms after handling the last slot index.
 */
package com.calnedor.appforchildren;

class FinishSequenceRunnable implements Runnable {
    final PlaceCarStepRunnable placeCarStepRunnable;

    FinishSequenceRunnable(PlaceCarStepRunnable placeCarStepRunnable) {
        this.placeCarStepRunnable = placeCarStepRunnable;
    }

    @Override
    public void run() {
        if (this.placeCarStepRunnable.placeListener.carGroupView.fragment.getActivity() != null) {
            this.placeCarStepRunnable.placeListener.carGroupView.fragment.restartRound();
        }
    }
}
