/*
 * Waits for a placing animation to end, then, if the fragment still has a host, posts a
 * DeferredPlaceRunnable that moves the wagon to the stored drop-off index.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PlaceAnimEndListener extends AnimatorListenerAdapter {
    final TrainView3 wagonView;
    final WagonGroup group;
    final TrainWagon wagon;
    final int dropOffIndex;
    final TrainFragment fragment;

    PlaceAnimEndListener(TrainFragment fragment, TrainView3 view, WagonGroup group,
                         TrainWagon wagon, int index) {
        this.fragment = fragment;
        this.wagonView = view;
        this.group = group;
        this.wagon = wagon;
        this.dropOffIndex = index;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Without a host nothing is posted and the chain stops here.
        if (fragment.getHostActivity() != null) {
            super.onAnimationEnd(animation);
            fragment.handler.post(new DeferredPlaceRunnable(this));
        }
    }
}
