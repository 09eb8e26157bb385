/*
 * Touch listener for a fish view that reacts only to a pointer-down while firstTouch is true: it
 * plays the fish's touch sound and starts the scene's bounce, passing the firstTouch flag to
 * bounceView.
 */
package com.calnedor.appforchildren;

import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

class TouchHandler extends PointerDownListener {
    final FishingStarter starter;
    AtomicBoolean firstTouch =new AtomicBoolean(true);

    TouchHandler(FishingStarter starter) {
        this.starter = starter;
    }

    @Override
    public void onPointerDown(View view, float x, float y) {
        if (firstTouch.compareAndSet(true, false)) {
            starter.boatScene.soundPlayer.playSound(starter.boatScene.getContext(), starter.fishView.getSoundOnTouch());
            starter.boatScene.bounceView(starter.fishView, firstTouch);
        }
    }
}
