/*
 * Wraps an inner interpolated image view holding two frame models and lets callers switch it to
 * the second model or restart the first. setupInnerView must run before the other methods, since
 * they all use innerView; it also registers the inner view with a ViewRegistry, which
 * removeInnerView unregisters. The public mutators are synchronized on this view.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class RandomSwapImageView extends GameImageViewInterpolated {

	public float speed;
	public double duration;
	public int swapCount;
	public int currentRotation; 
	public GameImageViewInterpolated innerView;

	public RandomSwapImageView(Context context) {
		super(context);
	}

	/**
	 * Returns 0 when nextRandom(2) gives 0 and 1 for any other result.
	 */
	private static int getRandomRotation() {
		int randomIndex = 0;
		int next = DisplayUtil.nextRandom(2);
		if (next == 0) {
			randomIndex = 0;
		} else {
			randomIndex = 1;
		}
		return randomIndex;
	}
		
	/**
	 * Clears the second model's initialized flag while switching and resetting, and sets
	 * pendingUpdates to 2 before re-enabling it.
	 */
	public synchronized void activateSecondModel() {
		AnimatedFrames[] models = innerView.getModels();
		if (models != null) {
			currentRotation = getRandomRotation();
			AnimatedFrames second = models[1];
			if (second != null) {
				second.setInitialized(false);
				innerView.setCurrentModelInUse(1);
				innerView.resetCurrentModel();
				
				pendingUpdates.set(2);
				second.setInitialized(true);														
			}
		}
	}

	public void setupInnerView(ViewRegistry registry,AnimatedFrames first,AnimatedFrames second) {
		innerView = new GameImageViewInterpolated(getContext());
		innerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.START|Gravity.TOP));
		innerView.setModels(first,second);
		innerView.onFinished();                	
		addView(innerView);
		registry.addVisitor(innerView);
	}
	
	public synchronized void removeInnerView(ViewRegistry registry) {
		registry.removeVisitor(innerView);			
	}
	
	public synchronized void resetFirstModel() {
		AnimatedFrames first = innerView.getModels()[0];
		first.setInitialized(false);		
		innerView.stopAnimations();
		first.setInitialized(true);
	}
	
	@Override
	public synchronized void onReset() {
		super.onReset();
	}
}
