/*
 * When the partial move toward the car ends, it moves the thief scene from the drag layer into the
 * car group. It then posts a step that reapplies the scene's captured geometry and, after that,
 * the final move to the stored prisoner position.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ExitCarListener extends AnimatorListenerAdapter {
    final EnterCarRunnable enterCarRunnable;
    final float[] positions;

    ExitCarListener(EnterCarRunnable enterCarRunnable, float[] fArr) {
        this.enterCarRunnable = enterCarRunnable;
        this.positions = fArr;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (this.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            super.onAnimationEnd(animation);
            // Geometry is captured before removeView and addPrisonerToCar, so CarPositionRunnable
            // can reapply the values the scene had before the move.
            float x = this.enterCarRunnable.enterListener.thiefScene.getX();
            float y = this.enterCarRunnable.enterListener.thiefScene.getY();
            float translationX = this.enterCarRunnable.enterListener.thiefScene.getTranslationX();
            float translationY = this.enterCarRunnable.enterListener.thiefScene.getTranslationY();
            float scaleX = this.enterCarRunnable.enterListener.thiefScene.getScaleX();
            float scaleY = this.enterCarRunnable.enterListener.thiefScene.getScaleY();
            this.enterCarRunnable.enterListener.fragment.dragLayer.removeView(this.enterCarRunnable.enterListener.thiefScene);
            this.enterCarRunnable.enterListener.fragment.carGroup.addPrisonerToCar(this.enterCarRunnable.enterListener.thiefScene);
            // Both runnables go to the same handler in this order, so the geometry is reapplied
            // before ExitMoveRunnable starts its animation.
            this.enterCarRunnable.enterListener.fragment.handler.post(new CarPositionRunnable(this, x, y, scaleX, scaleY, translationX, translationY));
            this.enterCarRunnable.enterListener.fragment.handler.post(new ExitMoveRunnable(this));
        }
    }
}
