/*
 * Reapplies position, scale and translation captured from the thief scene before it was moved into
 * the car group. ExitCarListener posts it right after re-parenting the scene, and it does nothing
 * once getActivity() is null.
 */
package com.calnedor.appforchildren;

class CarPositionRunnable implements Runnable {
    final ExitCarListener exitCarListener;
    final float thiefX;
    final float thiefY;
    final float thiefScaleX;
    final float thiefScaleY;
    final float thiefTranslateX;
    final float thiefTranslateY;

    /**
     * Parameters come in the order x, y, scaleX, scaleY, translationX, translationY;
     * ExitCarListener passes them in this order, which differs from the order in which it reads
     * them.
     */
    CarPositionRunnable(ExitCarListener listener, float f, float f2, float f3, float f4, float f5, float f6) {
        this.exitCarListener = listener;
        this.thiefX = f;
        this.thiefY = f2;
        this.thiefScaleX = f3;
        this.thiefScaleY = f4;
        this.thiefTranslateX = f5;
        this.thiefTranslateY = f6;
    }

    @Override
    public void run() {
        if (this.exitCarListener.enterCarRunnable.enterListener.fragment.getActivity() != null) {
            this.exitCarListener.enterCarRunnable.enterListener.thiefScene.setX(this.thiefX);
            this.exitCarListener.enterCarRunnable.enterListener.thiefScene.setY(this.thiefY);
            this.exitCarListener.enterCarRunnable.enterListener.thiefScene.setScaleX(this.thiefScaleX);
            this.exitCarListener.enterCarRunnable.enterListener.thiefScene.setScaleY(this.thiefScaleY);
            this.exitCarListener.enterCarRunnable.enterListener.thiefScene.setTranslationX(this.thiefTranslateX);
            this.exitCarListener.enterCarRunnable.enterListener.thiefScene.setTranslationY(this.thiefTranslateY);
        }
    }
}
