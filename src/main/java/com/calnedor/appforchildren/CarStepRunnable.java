package com.calnedor.appforchildren;

/**
 * Posted step that moves the current thief piece into place, skipped once the fragment's getActivity()
 * returns null.
 */
class CarStepRunnable implements Runnable {
    final HuntCarStepListener huntCarStepListener;

    CarStepRunnable(HuntCarStepListener listener) {
        this.huntCarStepListener = listener;
    }

    @Override
    public void run() {
        // The guard repeats on every posted step because the fragment may be gone by the time the
        // handler runs it.
        if (this.huntCarStepListener.fragment.getActivity() != null) {
            this.huntCarStepListener.fragment.animatePieceIntoPlace(this.huntCarStepListener.thiefScene);
        }
    }
}
