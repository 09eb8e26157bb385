/*
 * Runnable that, while the boat scene still has an activity, makes a fish view touchable, adds it
 * to the scene's touch controller, and moves the boat controller from the fishing state to the
 * fishing-end action.
 */
package com.calnedor.appforchildren;

class FishingStarter implements Runnable {
    final BoatScene boatScene;
    final FishFactory.BaseFish fishView;

    FishingStarter(BoatScene scene, FishFactory.BaseFish fishView) {
        this.boatScene=scene;
        this.fishView=fishView;
    }

    @Override
    public void run() {
        if(boatScene.getActivity()==null){return;}
        fishView.setOnTouchListener(new TouchHandler(this));
        boatScene.touchController.addView(fishView, true);
        boatScene.boatController.addAction(BoatScene.DudeAction.FISHING_END);
        boatScene.boatController.removeAction(BoatScene.DudeAction.STATE_DUDE_FISHING);
    }
}
