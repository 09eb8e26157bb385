/*
 * After a passenger step, puts the wagon back to its default image and advances the group only
 * when that step was the last one.
 */
package com.calnedor.appforchildren;

class CheckLastStepRunnable implements Runnable {
    final StepAnimEndListener listener;

    CheckLastStepRunnable(StepAnimEndListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.wagon.showDefaultImage();
        // stepIndex is zero-based, so with 3 passengers only step 2 advances the group.
        if (listener.stepIndex == listener.wagon.getPassengerCount() - 1) {
            listener.group.advanceToNextStop();
        }
    }
}
