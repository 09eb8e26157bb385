/*
 * CarMoveListener posts this after the scene moves to the drag layer; it starts animateDropIn with
 * the stored index and drop distance unless getActivity() is null.
 */
package com.calnedor.appforchildren;

class NextStepRunnable implements Runnable {
    final CarMoveListener moveListener;

    NextStepRunnable(CarMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    @Override
    public void run() {
        if (this.moveListener.carGroupView.fragment.getActivity() != null) {
            this.moveListener.carGroupView.animateDropIn(this.moveListener.thiefScene, this.moveListener.index, this.moveListener.dropDistance);
        }
    }
}
