package com.calnedor.appforchildren;

/**
 * Defines callbacks that receive animation lifecycle events.
 */
public interface AnimationCallback {
	/**
	 * Receives the registry when a frame is attached.
	 */
	void onFrameAttached(ViewRegistry registry);
	void onFrameDetached(ViewRegistry registry);
	void onProgress(double progress);
	void onFinished();
}
