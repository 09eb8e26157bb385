/*
 * Turns touch events into a single onPointerDown callback with the coordinates of the pointer that
 * went down, for the first and any further finger alike. Up, pointer-up and cancel events are
 * consumed without a callback, while moves return false.
 */
package com.calnedor.appforchildren;

import android.view.MotionEvent;
import android.view.View;

//The purpose of this class (and subclasses) is to ignore pointer up events.
public abstract class PointerDownListener implements View.OnTouchListener  {

	public abstract void onPointerDown(View view, float x, float y);
		
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    final int index = event.getActionIndex();
		final int action = event.getActionMasked();

		boolean r = false;
        switch(action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
        	onPointerDown(v,event.getX(index), event.getY(index));
        	r = true;
        	break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        	r = true;
        	break;
        case MotionEvent.ACTION_POINTER_UP:
        	r = true;
        	break;
        }
        return r;
	}
}
