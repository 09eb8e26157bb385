/*
 * Sets the thief scene to its computed slot in the prison house, switches it to its prison model
 * and calls DisplayUtil.bakeScalePivot. It then plays sounds. For the last slot index, it
 * schedules FinishSequenceRunnable 800 ms later.
 */
package com.calnedor.appforchildren;

class PlaceCarStepRunnable implements Runnable {
    final PlaceCarListener placeListener;

    PlaceCarStepRunnable(PlaceCarListener listener) {
        this.placeListener = listener;
    }

    @Override
    public void run() {
        if (this.placeListener.carGroupView.fragment.getActivity() != null) {
            float[] computePrisonerPosition = this.placeListener.carGroupView.fragment.prisonHouse.computePrisonerPosition(this.placeListener.thiefScene, this.placeListener.slotIndex);
            this.placeListener.thiefScene.setX(computePrisonerPosition[0]);
            this.placeListener.thiefScene.setY(computePrisonerPosition[1]);
            this.placeListener.thiefScene.setupPrisonModel();
            DisplayUtil.bakeScalePivot(this.placeListener.thiefScene);
            // The click sound plays only when slotCount is three or fewer.
            if (this.placeListener.slotCount <= 3) {
                DisplayUtil.playSound(this.placeListener.carGroupView.fragment.soundPool, this.placeListener.carGroupView.fragment.soundIds.get(R.raw.buttonclick));
            }
            this.placeListener.thiefScene.playSoundAt(this.placeListener.carGroupView.fragment.handler, 300);
            // slotIndex is treated as 0-based, so with slotCount 4 only slot 3 triggers the
            // finish.
            if (this.placeListener.slotIndex == this.placeListener.slotCount - 1) {
                this.placeListener.carGroupView.fragment.handler.postDelayed(new FinishSequenceRunnable(this), 800);
            }
        }
    }
}
