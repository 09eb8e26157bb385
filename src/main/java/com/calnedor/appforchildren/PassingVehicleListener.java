/*
 * Runs a vehicle through a stop-and-leave sequence, using vehicle.startIndex as its step. Step 0
 * waits for the stop zone, step 1 waits for the model to be stopped with the vehicle past the left
 * edge, and step 2 does nothing further.
 */
package com.calnedor.appforchildren;

import android.view.View;

class PassingVehicleListener extends AnimationListener.AbstractAnimationListener {
    final IceCreamTruckScene2.DudeSpawner spawner;
    final GameImageViewInterpolated vehicle;
    final int vehicleWidth;

    PassingVehicleListener(
            IceCreamTruckScene2.DudeSpawner spawner,
            GameImageViewInterpolated vehicle,
            int vehicleWidth
    ) {
        this.spawner = spawner;
        this.vehicle = vehicle;
        this.vehicleWidth = vehicleWidth;
    }

    private boolean isOffscreen(AnimatedFrames model, View view) {
        return model.isStopped() && view.getX() <= -vehicleWidth;
    }

    /**
     * Example: with screenLongSide 1920 the limit is 1632, so a 400-wide vehicle qualifies from x
     * = 1432, where its centre is at 1632.
     */
    private boolean isInStopZone(AnimatedFrames frames) {
        // The vehicle's centre must be at or left of 85% of the screen's long side, and the
        // model's modelState must be exactly 1.
        return ((vehicle.getX() + vehicleWidth / 2f) <= DisplayUtil.screenLongSide * 0.85f) && frames.modelState.get() == 1;
    }

    @Override
    public void onFrame(UpdateListener view) {
        //do nothing
    }

    @Override
    public void onStateChanged(UpdateListener uv) {
        AnimatedFrames frames = vehicle.getCurrentModelInUse();
        if (frames == null) {
            return;
        }

        if (vehicle.startIndex == 0) {
            if (isInStopZone(frames)) {
                spawner.pauseDudes();
                spawner.scene.setPaused(false);
                vehicle.pendingUpdates.set(2);
                spawner.scene.mainHandler.postDelayed(new DelayedModelStop(PassingVehicleListener.this, frames), 500);
                // Advanced right away, so the stop sequence fires only once even though the posted
                // runnable runs 500 ms later.
                vehicle.startIndex = 1;
            }
        } else if (vehicle.startIndex == 1) {
            if (isOffscreen(frames, vehicle)) {
                frames.setStopped(false);
                // Set to 2 before removal, so later callbacks for this vehicle match neither
                // branch.
                vehicle.startIndex = 2;
                spawner.scene.dragLayer.removeView(vehicle);
                spawner.removeDude(vehicle);
            }
        }
    }
}
