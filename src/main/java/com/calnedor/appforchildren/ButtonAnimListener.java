/*
 * Listens to an animator tied to one thief scene and slot index. When the animation starts, it
 * schedules a button-click sound 300 ms later. When it ends, it posts StartNextAnimRunnable, which
 * builds and starts a new prisoner animation for the same scene and index.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.calnedor.appforchildren.PoliceCarFragment.CarGroupView;
import com.calnedor.appforchildren.PoliceCarThieves.ThiefSceneBase;

class ButtonAnimListener extends AnimatorListenerAdapter {
    final CarGroupView carGroupView;
    final ThiefSceneBase thiefScene;
    final int index;

    ButtonAnimListener(CarGroupView carGroupView, ThiefSceneBase thiefScene, int index) {
        this.carGroupView = carGroupView;
        this.thiefScene = thiefScene;
        this.index = index;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Unlike onAnimationStart, this posts without checking getActivity(), but the posted step checks getActivity()
        // before it does anything.
        this.carGroupView.fragment.handler.post(new StartNextAnimRunnable(this));
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        // Nothing is scheduled once getActivity() is null, so a listener outliving its activity
        // plays no click.
        if (this.carGroupView.fragment.getActivity() != null) {
            this.carGroupView.fragment.handler.postDelayed(new ButtonClickRunnable(this), 300);
        }
    }
}
