/*
 * Callback contract for animation lifecycle events, progress reported as a double, and angle
 * updates.
 */
package com.calnedor.appforchildren;

public interface UpdateListener {
	public abstract void onFinish();
	public abstract void onPause();
	public abstract void onStart();
	public abstract void onStop();
	public abstract void onReset();
	public abstract void onProgress(double d);
    void setAngle(float a);
}
