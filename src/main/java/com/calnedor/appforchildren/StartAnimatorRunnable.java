package com.calnedor.appforchildren;

import android.animation.Animator;

/**
 * Starts a prepared animator on the handler, but only while the fragment's getActivity() is still non-null.
 */
class StartAnimatorRunnable implements Runnable {
    final HuntCarStepListener huntCarStepListener;
    final Animator animator;

    StartAnimatorRunnable(HuntCarStepListener listener, Animator animator) {
        this.huntCarStepListener = listener;
        this.animator = animator;
    }

    @Override
    public void run() {
        if (this.huntCarStepListener.fragment.getActivity() != null) {
            this.animator.start();
        }
    }
}
