/*
 * Reacts to the start and end of a passenger's entry animation for an AirplaneFragment. On start
 * it schedules a ShowHandsFlapRunnable 600 ms later. On end it resets the passenger's size and
 * scale, pins it at targetX and targetY, and posts a RunCarAnimationRunnable; that runnable
 * carries an AnimationDoneCallback, which seats the passenger in slot once the move finishes. Each
 * step first checks that the fragment still has an activity, so a detached fragment ends the chain
 * at whatever step it reached.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.widget.FrameLayout;

class CarEntryAnimationListener extends AnimatorListenerAdapter {
    final AirplaneFragment airplaneFragment;
    final TrainView3 passenger;
    final int slot;
    final int targetIndex;
    final float targetX;
    final float targetY;

    CarEntryAnimationListener(AirplaneFragment airplaneFragment, int slot, TrainView3 passenger, int targetIndex, float targetX, float targetY) {
        this.airplaneFragment = airplaneFragment;
        this.slot = slot;
        this.passenger = passenger;
        this.targetIndex = targetIndex;
        this.targetX = targetX;
        this.targetY = targetY;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animation) {
        if (this.airplaneFragment.getActivity() != null) {
            super.onAnimationEnd(animation);
            AnimationDoneCallback animationDoneCallback = new AnimationDoneCallback(this);
            int i = this.targetIndex;
            // Restore the passenger's original size and place it at the target position
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.passenger.getLayoutParams();
            // origin's x and y become the layout width and height, and the scale is then reset to
            // 1, so the view ends the entry at that size.
            Point point = this.passenger.origin;
            layoutParams.width = point.x;
            layoutParams.height = point.y;
            this.passenger.setLayoutParams(layoutParams);
            this.passenger.setScaleX(1.0f);
            this.passenger.setScaleY(1.0f);
            this.passenger.setX(this.targetX);
            this.passenger.setY(this.targetY);
            // Posting puts the move in a later mainHandler message, so it begins only after this
            // listener has returned.
            this.airplaneFragment.mainHandler.post(new RunCarAnimationRunnable(this, i, animationDoneCallback));
        }
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationStart(Animator animation) {
        if (this.airplaneFragment.getActivity() != null) {
            super.onAnimationStart(animation);
            this.airplaneFragment.mainHandler.postDelayed(new ShowHandsFlapRunnable(this), 600L);
        }
    }
}
