/*
 * Runs after the container's first layout: records its measured size as the screen size, then
 * shows the splash screen with animation type 2.
 */
package com.calnedor.appforchildren;

class SplashStarter implements Runnable {
	private final LayoutListener listener;
	
	SplashStarter(LayoutListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		DisplayUtil.initScreenSize(listener.activity,listener.layout.getWidth(), listener.layout.getHeight());
		listener.activity.showScreen(Screen.SPLASH,2);					
	}
}
