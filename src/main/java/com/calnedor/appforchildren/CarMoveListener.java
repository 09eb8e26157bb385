/*
 * Handles an animator for one thief scene. At start, it schedules the hands-flap sound 600 ms
 * later. At end, it moves the scene out of the car group into the drag layer, shifting it by
 * deltaX and deltaY, then posts NextStepRunnable to drop it in with the stored index and drop
 * distance.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.calnedor.appforchildren.PoliceCarFragment.CarGroupView;
import com.calnedor.appforchildren.PoliceCarThieves.ThiefSceneBase;

class CarMoveListener extends AnimatorListenerAdapter {
    final CarGroupView carGroupView;
    final float deltaX;
    final ThiefSceneBase thiefScene;
    final float deltaY;
    final int index;
    final float dropDistance;

    CarMoveListener(CarGroupView carGroupView, float deltaX, ThiefSceneBase thiefScene, float deltaY, int index, float dropDistance) {
        this.carGroupView = carGroupView;
        this.deltaX = deltaX;
        this.thiefScene = thiefScene;
        this.deltaY = deltaY;
        this.index = index;
        this.dropDistance = dropDistance;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (this.carGroupView.fragment.getActivity() != null) {
            // Position and translation are read and shifted before removePrisoner detaches the
            // scene; for example, getY() of 200 with deltaY -30 gives y 170.
            float x = this.deltaX + this.thiefScene.getX();
            float y = this.deltaY + this.thiefScene.getY();
            float translationX = this.deltaX + this.thiefScene.getTranslationX();
            float translationY = this.deltaY + this.thiefScene.getTranslationY();
            this.carGroupView.fragment.carGroup.removePrisoner(this.thiefScene);
            this.thiefScene.setX(x);
            this.thiefScene.setY(y);
            this.thiefScene.setTranslationX(translationX);
            this.thiefScene.setTranslationY(translationY);
            this.carGroupView.fragment.dragLayer.addView(this.thiefScene);
            // The next step is posted instead of being run directly, so it runs only after this
            // callback has returned.
            this.carGroupView.fragment.handler.post(new NextStepRunnable(this));
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (this.carGroupView.fragment.getActivity() != null) {
            this.carGroupView.fragment.handler.postDelayed(new HandsFlapSoundRunnable(this), 600);
        }
    }
}
