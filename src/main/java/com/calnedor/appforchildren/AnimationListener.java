/*
 * Callback contract through which an animated view reports its lifecycle, per-tick frames, applied
 * state changes and per-model ALPHA, ANIMATION or TRANSLATE events. AbstractAnimationListener
 * leaves onFrame and onStateChanged abstract and gives empty bodies for the rest, so subclasses
 * override only what they need.
 */
package com.calnedor.appforchildren;

public interface  AnimationListener {
	public void onAnimationStarted(UpdateListener model);
	public void onAnimationPaused(UpdateListener model);
	public void onAnimationResumed(UpdateListener model);
	public void onAnimationEnd2(UpdateListener model);
	public void onFrame(UpdateListener model);
	public void onStateChanged(UpdateListener model);	
	public void onModelEvent(UpdateListener model, int modelIndex, AnimatedModelView.AnimationEvent event);

	public abstract static class AbstractAnimationListener implements AnimationListener {

		@Override
		public void onAnimationStarted(UpdateListener model) {			
		}

		@Override
		public void onAnimationPaused(UpdateListener model) {		
		}

		@Override
		public void onModelEvent(UpdateListener model, int modelIndex,
				AnimatedModelView.AnimationEvent event) {
		}
		
		@Override
		public void onAnimationEnd2(UpdateListener model) {
			
		}
		
		@Override
		public void onAnimationResumed(UpdateListener model) {
		}		
	}
}
