/*
 * Posted by PassingVehicleListener with a 500 ms delay. If the scene still has an activity, it
 * clears the vehicle model's initialized flag and asks the spawner to open the shop for that
 * vehicle.
 */
package com.calnedor.appforchildren;

class DelayedModelStop implements Runnable {
    final PassingVehicleListener vehicleListener;
    final AnimatedFrames model;

    DelayedModelStop(
            PassingVehicleListener l,
            AnimatedFrames model
    ) {
        vehicleListener = l;
        this.model = model;
    }

    @Override
    public void run() {
        if (vehicleListener.spawner.scene.getActivity() != null) {
            model.setInitialized(false);
            vehicleListener.spawner.openShop(vehicleListener.vehicle);
        }
    }
}
