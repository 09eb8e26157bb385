/*
 * When the animator ends, shows the car shadow, plays the door-open sound and, 250 ms later, runs
 * EnterCarRunnable, which starts moving the thief toward the car.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.calnedor.appforchildren.PoliceCarThieves.ThiefSceneBase;

class CarEnterListener extends AnimatorListenerAdapter {
    final PoliceCarFragment fragment;
    final ThiefSceneBase thiefScene;

    CarEnterListener(PoliceCarFragment policeCarFragment, ThiefSceneBase thiefRecord) {
        this.fragment = policeCarFragment;
        this.thiefScene = thiefRecord;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // All three actions are skipped once getActivity() is null, so no later step in the chain
        // is scheduled.
        if (this.fragment.getActivity() != null) {
            this.fragment.carGroup.showShadow();
            this.fragment.handler.postDelayed(new EnterCarRunnable(this), 250);
            DisplayUtil.playSound(this.fragment.soundPool, this.fragment.soundIds.get(R.raw.policedoor_open));
        }
    }
}
