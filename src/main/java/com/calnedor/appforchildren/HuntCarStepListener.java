/*
 * Reacts to model state changes of a thief scene. When an arriving thief reaches its hunted x, the
 * model switches to waiting and a 1 s car translation to targetX is scheduled, ending in
 * CarStepEndListener. When the escaping model is initialized at frame 1, the tool view is attached
 * once. Animation events during escape post CarStepRunnable.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import com.calnedor.appforchildren.AnimatedModelView.AnimationEvent;
import com.calnedor.appforchildren.AnimationListener.AbstractAnimationListener;
import com.calnedor.appforchildren.PoliceCarThieves.ThiefSceneBase;

class HuntCarStepListener extends AbstractAnimationListener {
    final PoliceCarFragment fragment;
    final ThiefSceneBase thiefScene;
    final float targetX;
    /**
     * Set false after the first attach, so each listener adds thiefView to the drag layer at most
     * once.
     */
    private boolean toolAttachPending = true;

    HuntCarStepListener(PoliceCarFragment policeCarFragment, ThiefSceneBase thiefRecord, float f) {
        this.fragment = policeCarFragment;
        this.thiefScene = thiefRecord;
        this.targetX = f;
    }

    @Override
    public void onFrame(UpdateListener updateListener) {
    }

    @Override
    public void onStateChanged(UpdateListener updateListener) {
        AnimatedFrames currentModelInUse = this.thiefScene.getCurrentModelInUse();
        // For example, x 300 with huntedX 320 passes the position test, while x 330 does not.
        if (currentModelInUse.modelState.get() == ThiefSceneBase.STATE_ARRIVING && this.thiefScene.getX() <= this.thiefScene.getHuntedX()) {
            currentModelInUse.modelState.set(ThiefSceneBase.STATE_WAITING);
            currentModelInUse.setScale(0.0f);
            currentModelInUse.setStopped(false);
            Animator ofFloat = ObjectAnimator.ofFloat(this.fragment.carGroup, "translationX", new float[]{this.targetX});
            ofFloat.setStartDelay(this.thiefScene.getHuntedRunningDelayInMs());
            ofFloat.setDuration(1000);
            ofFloat.addListener(new CarStepEndListener(this));
            // The animator is started from the handler instead of inside this callback, after the
            // hunted running delay set as its start delay.
            this.fragment.handler.post(new StartAnimatorRunnable(this, ofFloat));
        } else if (this.toolAttachPending && currentModelInUse.modelState.get() == ThiefSceneBase.STATE_ESCAPING && currentModelInUse.isInitialized() && currentModelInUse.getFromFrame() == 1) {
            this.toolAttachPending = false;
            this.thiefScene.setToolCoords(this.fragment.thiefView);
            this.fragment.dragLayer.addView(this.fragment.thiefView);
        }
    }

    @Override
    public void onModelEvent(UpdateListener updateListener, int frame, AnimationEvent event) {
        if (event == AnimationEvent.ANIMATION && this.thiefScene.getCurrentModelInUse().modelState.get() == ThiefSceneBase.STATE_ESCAPING) {
            this.fragment.handler.post(new CarStepRunnable(this));
        }
    }
}
