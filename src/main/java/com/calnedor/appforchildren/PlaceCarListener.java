/*
 * When the animator ends, takes the thief scene off the drag layer. It then posts PlaceCarRunnable
 * to add the scene to the prison house with its captured geometry. After delayMs it posts
 * PlaceCarStepRunnable to set the slot position, using slotIndex and slotCount to detect the last
 * slot.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.calnedor.appforchildren.PoliceCarFragment.CarGroupView;
import com.calnedor.appforchildren.PoliceCarThieves.ThiefSceneBase;

class PlaceCarListener extends AnimatorListenerAdapter {
    final CarGroupView carGroupView;
    final ThiefSceneBase thiefScene;
    final int slotIndex;
    final int slotCount;
    final int delayMs;

    PlaceCarListener(CarGroupView carGroupView, ThiefSceneBase thiefScene, int slotIndex, int slotCount, int delayMs) {
        this.carGroupView = carGroupView;
        this.thiefScene = thiefScene;
        this.slotIndex = slotIndex;
        this.slotCount = slotCount;
        this.delayMs = delayMs;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (this.carGroupView.fragment.getActivity() != null) {
            super.onAnimationEnd(animation);
            // Geometry is read before removeView, so PlaceCarRunnable can convert it into
            // prison-house coordinates.
            float x = this.thiefScene.getX();
            float y = this.thiefScene.getY();
            float translationX = this.thiefScene.getTranslationX();
            float translationY = this.thiefScene.getTranslationY();
            this.carGroupView.fragment.dragLayer.removeView(this.thiefScene);
            this.carGroupView.fragment.handler.post(new PlaceCarRunnable(this, x, y, translationX, translationY));
            this.carGroupView.fragment.handler.postDelayed(new PlaceCarStepRunnable(this), (long) this.delayMs);
        }
    }
}
