/*
 * Drives the push-dive animation of a dude sprite in the boat scene from the state stored in its
 * current model. Each frame, a diving model grows in scale and a rotating one raises the sprite's
 * targetRotation toward maxRotation. On each state-change callback the rotation is applied, scale
 * and angle are set by how far it has turned, and once the sprite's centre passes the boat view's
 * height the model moves from rotating to after-splash with a splash sound. When an after-splash
 * sprite is fully below the boat view, it moves to a second after-splash state and a
 * ResetRotationTask is posted; on a sinking boat the dive only deinitializes the model.
 */
package com.calnedor.appforchildren;

class RotationListener extends AnimationListener.AbstractAnimationListener {
    final BoatScene boatScene;
    /**
     * onFrame clamps targetRotation to this cap, and onStateChanged derives its thresholds 170 and
     * 178 from it.
     */
    float maxRotation=179f;
    final BoatScene.BoatActor.DudeSprite dude;

    RotationListener(BoatScene boatScene, BoatScene.BoatActor.DudeSprite dude) {
        this.boatScene = boatScene;
        this.dude=dude;
    }

    @Override
    public void onFrame(UpdateListener container) {
        AnimatedFrames model = dude.getCurrentModelInUse();
        if(model==null) {return;}
        if(model.modelState.get()== BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING.ordinal()
                || model.modelState.get()== BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
            // Diving models grow by this much per frame, e.g. ten frames add 0.5 to the scale.
            float scaleDelta = 0.05f;
            model.setScale(model.getScale()+ scaleDelta);
        }
        else if((model.modelState.get() == BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal())
                || model.modelState.get()== BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
            float angleDelta = 14f;
            // On a sinking boat the sprite turns more slowly, 11 instead of 14 per frame.
            if(boatScene.boatView.state == BoatScene.BoatState.STATE_BOAT_SINK){angleDelta=11f;}
            float rotation = dude.getRotation();
            // The next target is built from the rotation already applied by onStateChanged, not
            // the previous target; from 168 with step 14 the value 182 is clamped to 179.
            if (rotation < maxRotation) {
                float nextRot=rotation+angleDelta;
                if(nextRot>=maxRotation){
                    dude.targetRotation=maxRotation;
                    return;
                }
                dude.targetRotation=nextRot;
            }
        }
    }

    @Override
    public void onStateChanged(UpdateListener container) {
        AnimatedFrames model = dude.getCurrentModelInUse();
        if(model==null) {return;}
        if(model.modelState.get()== BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING.ordinal()
                || model.modelState.get()== BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
            // Vertical centre of the sprite in its parent's coordinates.
            float targetY = dude.getY() + dude.getHeight() / 2;
            if(boatScene.boatView.state== BoatScene.BoatState.STATE_BOAT_SINK) {
                // When sinking, the dive ends once the centre reaches the boat image's bottom
                // edge, and no reset task is posted.
                if(targetY>=boatScene.boatImage.getY()+ boatScene.boatImage.getHeight()){
                    model.setInitialized(false);
                }
            }
            else if ((targetY >= boatScene.boatView.getHeight() + dude.getHeight() / 2)) {
                if(model.modelState.get()== BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()){
                    // Leaving the diving states here stops this branch from firing again, so only
                    // one ResetRotationTask is posted, running 1500 ms later.
                    model.modelState.set(BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH2.ordinal());
                    model.setInitialized(false);
                    model.setStopped(false);
                    boatScene.handler.postDelayed(new ResetRotationTask(this), 1500l);
                }
            }
        }
        else {
            if((model.modelState.get() == BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal())
                    || model.modelState.get() == BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()){
                dude.setRotation(dude.targetRotation);
                // Defaults (scale 1, angle -10) are set first and then overridden by the
                // thresholds below, so the last matching call wins; e.g. target 179 passes 170 and
                // 178 and ends at angle 270 with scale 16 (13 when sinking).
                float preservedScale=1;
                float preservedAngle=-10;
                if(boatScene.boatView.state == BoatScene.BoatState.STATE_BOAT_SINK) {
                    model.setScaleAndAngle(preservedScale,preservedAngle);
                }
                else {
                    model.setScaleAndAngle(preservedScale,preservedAngle);
                }
                if(dude.targetRotation>=maxRotation-9) {
                    preservedAngle=270;
                    preservedScale=12;
                    if(boatScene.boatView.state == BoatScene.BoatState.STATE_BOAT_SINK) {
                        preservedScale=8;
                    }
                    model.setScaleAndAngle(preservedScale,preservedAngle);
                }
                if(dude.targetRotation>=maxRotation-1) {
                    preservedScale=16;
                    if(boatScene.boatView.state == BoatScene.BoatState.STATE_BOAT_SINK) {
                        preservedScale=13;
                    }
                    model.setScale(preservedScale);
                }
                float targetY = dude.getY() + dude.getHeight() / 2;

                // Only the rotating state enters after-splash, so the sound plays once per dive;
                // after that the diving branch above handles the model.
                if ((targetY >= boatScene.boatView.getHeight()) && model.modelState.get() == BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal()) {
                    model.modelState.set(BoatScene.BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal());
                    boatScene.soundPlayer.playSound(boatScene.getContext(), R.raw.car_splash_1);
                    if(boatScene.boatView.state != BoatScene.BoatState.STATE_BOAT_SINK) {
                        boatScene.placeDiveSplash();
                    }
                }
            }
            // Runs for every state change of a non-diving model, whether or not it is rotating.
            boatScene.updatePushReturn(dude);
        }
    }
}
