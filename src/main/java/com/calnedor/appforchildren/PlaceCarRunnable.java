/*
 * Moves the thief scene into the prison house. It zeroes the pivot, shifts the captured position
 * and translation by the prison house's x and y, and scales the scene to 0.8. It then adds the
 * scene and re-enables touch on it.
 */
package com.calnedor.appforchildren;

class PlaceCarRunnable implements Runnable {
    final PlaceCarListener placeListener;
    final float thiefX;
    final float thiefY;
    final float translateX;
    final float translateY;

    PlaceCarRunnable(PlaceCarListener listener, float f, float f2, float f3, float f4) {
        this.placeListener = listener;
        this.thiefX = f;
        this.thiefY = f2;
        this.translateX = f3;
        this.translateY = f4;
    }

    @Override
    public void run() {
        if (this.placeListener.carGroupView.fragment.getActivity() != null) {
            // A pivot of 0,0 makes the 0.8 scale shrink the scene toward its top-left corner
            // instead of its centre.
            this.placeListener.thiefScene.setPivotX(0.0f);
            this.placeListener.thiefScene.setPivotY(0.0f);
            // Subtracting the prison house's position turns drag-layer values into its own
            // coordinates; for example, x 500 with the house at x 420 gives 80.
            this.placeListener.thiefScene.setX(this.thiefX - this.placeListener.carGroupView.fragment.prisonHouse.getX());
            this.placeListener.thiefScene.setY(this.thiefY - this.placeListener.carGroupView.fragment.prisonHouse.getY());
            this.placeListener.thiefScene.setTranslationX(this.translateX - this.placeListener.carGroupView.fragment.prisonHouse.getX());
            this.placeListener.thiefScene.setTranslationY(this.translateY - this.placeListener.carGroupView.fragment.prisonHouse.getY());
            this.placeListener.thiefScene.setScaleX(0.8f);
            this.placeListener.thiefScene.setScaleY(0.8f);
            this.placeListener.carGroupView.fragment.prisonHouse.addPrisoner(this.placeListener.thiefScene);
            this.placeListener.carGroupView.fragment.touchController.setViewEnabled(this.placeListener.thiefScene, true);
        }
    }
}
