/*
 * Character view whose public fields carry its variant, sound resource, state flags and frame
 * counters. Two synchronized methods stop the current animation model and shift the view
 * vertically by an offset, and the clicked variant then pins one fixed frame as the background.
 */
package com.calnedor.appforchildren;

import android.content.Context;

public class CharacterImageView extends GameImageViewInterpolated {

	public int variantIndex;
	public int soundResId;

	public boolean paused;
	public boolean visible;
	public boolean landed;

	public int frameIndex;
	public int frameCount;


	public CharacterImageView(Context context) {
		super(context);
	}

	public synchronized void setClickedImages(float offset)
	{
		AnimatedFrames model = getCurrentModelInUse();
		if (model != null)
		{
			model.setInitialized(false); 
			model.setStopped(false);
			stopCurrentModel();

			setY(getY() + offset);
			// Index 2 needs at least three frames; ParachuteFactory registers three frame
			// resources per model.
			DisplayUtil.setBackgroundDrawable(this, model.getFrames()[2]);
			model.setStopped(true);
		}
	}


	public synchronized void setIdleImages(float offset)
	{
		AnimatedFrames model = getCurrentModelInUse();
		if (model != null)
		{
			model.setInitialized(false);
			model.setStopped(false);

			stopAnimations();
			stopCurrentModel();

			setY(getY() + offset);

			model.setInitialized(true);
			model.setStopped(true);
		}
	}
}
