/*
 * Runnable, posted by RotationListener, that asks the boat scene to push the listener's dude
 * sprite out.
 */
package com.calnedor.appforchildren;

class ResetRotationTask implements Runnable {
    final RotationListener rotationListener;

    ResetRotationTask(RotationListener listener) {
        rotationListener=listener;
    }

    @Override
    public void run() {
        RotationListener l=rotationListener;
        l.boatScene.pushDiverOut(l.dude);
    }
}
