/*
 * Watches an interpolated view's state changes. Once the view has fully crossed the chosen screen
 * edge, it moves the view's model to just beyond the opposite edge and leaves the model stopped.
 */
package com.calnedor.appforchildren;

import android.view.View;

class OffscreenExitListener extends AnimationListener.AbstractAnimationListener {
    enum Direction {LEFT, RIGHT}
    private final Direction direction;

    public OffscreenExitListener(Direction d) {
        direction = d;
    }

    private boolean isBeyondEdge(View view) {
        if (direction == Direction.LEFT) {
            // True only when the whole view is past the left edge, e.g. a view of width 200 at x =
            // -200.
            return view.getX() <= -view.getWidth();
        } else {
            return view.getX() >= DisplayUtil.screenLongSide;
        }
    }

    // moves the model to the opposite edge so it wraps around
    private void positionOffscreen(View newV, AnimatedFrames model) {
        // A left exit restarts the model at screenLongSide and a right exit at minus the view's
        // width; offsetX and accelX always get the same value.
        if (direction == Direction.LEFT) {
            model.offsetX = DisplayUtil.screenLongSide;
            model.accelX = DisplayUtil.screenLongSide;
        } else {
            model.offsetX = -newV.getWidth();
            model.accelX = -newV.getWidth();
        }
    }

    @Override
    public void onFrame(UpdateListener view) {
    }

    @Override
    public void onStateChanged(UpdateListener uv) {
        GameImageViewInterpolated newV = (GameImageViewInterpolated) uv;
        AnimatedFrames model = newV.getCurrentModelInUse();
        if (model == null) {
            return;
        }
        if (isBeyondEdge(newV)) {
            model.setStopped(false);
            positionOffscreen(newV, model);
            model.setStopped(true);
        }
    }
}
