package com.calnedor.appforchildren;

/**
 * Makes the fish touchable and starts fishing, queueing the end action first.
 */
class FishingStarter implements Runnable {
    final BoatScene boatScene;
    final FishFactory.FishView fishView;

    FishingStarter(BoatScene scene, FishFactory.FishView fishView) {
        this.boatScene=scene;
        this.fishView=fishView;
    }

    @Override
    public void run() {
        // Posted runnable; skips the work when the scene has lost its activity.
        if(boatScene.getHostActivity()==null){return;}
        fishView.setOnTouchListener(new TouchHandler(this));
        boatScene.touchController.attach(fishView, true);
        boatScene.boatController.queue(BoatScene.DudeAction.FISHING_END);
        boatScene.boatController.push(BoatScene.DudeAction.STATE_DUDE_FISHING);
    }
}
