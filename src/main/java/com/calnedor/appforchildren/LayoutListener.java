/*
 * Waits for the container's first global layout, posts a SplashStarter so the splash starts once
 * sizes are known, and unregisters itself so it fires only once.
 */
package com.calnedor.appforchildren;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final ParentActivity activity;
	final FrameLayout layout;
	LayoutListener(ParentActivity activity, FrameLayout layout) {
		this.activity = activity;
		this.layout = layout;
	}
	@Override
	public void onGlobalLayout() {			
		layout.post(new SplashStarter(this));
		
		if (layout.getViewTreeObserver().isAlive()) {
			layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}
}
