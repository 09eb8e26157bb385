/*
 * Receives one gesture in three phases: down and up get the MotionEvent, while move also gets a
 * pointer index and returns a boolean to its caller.
 */
package com.calnedor.appforchildren;

import android.view.MotionEvent;

/**
 * Touch callbacks for one gesture. onTouchMove gets the pointer index and returns a boolean
 * result.
 */
public interface TouchDispatchListener {
    void onTouchDown(MotionEvent event);

    boolean onTouchMove(MotionEvent event, int pIndex);

    void onTouchUp(MotionEvent event);
}
