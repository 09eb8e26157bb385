/*
 * Starts the first leg of moving a thief into the car. It schedules HideCarRunnable 290 ms ahead
 * and gets the prisoner position for the current caught count. Over 400 ms, it animates the
 * scene's translation part of the way there while scaling it to its inside-car size.
 * ExitCarListener receives the full target.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

import com.calnedor.appforchildren.PoliceCarThieves.ThiefSceneBase;

class EnterCarRunnable implements Runnable {
    final CarEnterListener enterListener;

    EnterCarRunnable(CarEnterListener listener) {
        this.enterListener = listener;
    }

    @Override
    public void run() {
        if (this.enterListener.fragment.getActivity() != null) {
            this.enterListener.fragment.handler.postDelayed(new HideCarRunnable(this), 290);
            float[] prisonerPosition = this.enterListener.fragment.carGroup.getPrisonerPosition(this.enterListener.thiefScene, this.enterListener.fragment.gameState.getCaughtCount());
            float f = prisonerPosition[0] - this.enterListener.thiefScene.getX();
            float y = prisonerPosition[1] - this.enterListener.thiefScene.getY();
            // Only part of the remaining distance is covered, 1/1.2 on level 0 and 1/2.6
            // otherwise; for example, x 100 and target 360 on level 0 give 100 + 260/1.2 ≈ 316.7.
            float f2 = this.enterListener.fragment.gameState.level == 0 ? 1.2f : 2.6f;
            float x = this.enterListener.thiefScene.getX() + (f / f2);
            f2 = this.enterListener.thiefScene.getY() + (y / f2);
            Animator ofPropertyValuesHolder = ObjectAnimator.ofPropertyValuesHolder(this.enterListener.thiefScene, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("translationX", x), PropertyValuesHolder.ofFloat("translationY", f2), PropertyValuesHolder.ofFloat("scaleX", this.enterListener.thiefScene.getInsidePoliceCarScale()), PropertyValuesHolder.ofFloat("scaleY", this.enterListener.thiefScene.getInsidePoliceCarScale())});
            ofPropertyValuesHolder.setDuration(400);
            ofPropertyValuesHolder.addListener(new ExitCarListener(this, prisonerPosition));
            ofPropertyValuesHolder.start();
        }
    }
}
