/*
 * Truck view that builds a child truck image with a two-frame animation and an empty backdrop
 * child, both sized like the view itself, and mirrors the whole view horizontally. setup registers
 * the truck image with a ViewRegistry and release removes it, so the two are called as a pair.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class TruckView extends GameImageViewInterpolated {
	public GameImageViewInterpolated truckImage;
	public GameImageViewInterpolated backdrop;
	private float scale;

	public TruckView(Context context) {
		super(context);
	}

	public void setup(float scale, ViewRegistry viewRegistry) {

		this.scale = scale;

		// Each side is the scaled base size times scale, rounded half up; with scale 0.5 and a
		// scaled width of 777, the width is 389.
		FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams((int) (DisplayUtil.scaleWidthRound(777) * this.scale + .5f),
				(int) (DisplayUtil.scaleHeightRound(426) * this.scale + .5f), Gravity.TOP | Gravity.START);

		this.setLayoutParams(vlp);

		// This guard runs after the layout size is fixed, so a scale of 0.1 or less still shrinks
		// the layout; only the stored scale becomes 1.
		if (this.scale <= .1f) this.scale = 1;

		this.truckImage = new GameImageViewInterpolated(this.getContext());
		truckImage.setLayoutParams(new FrameLayout.LayoutParams(vlp.width, vlp.height, vlp.gravity));
		AnimatedFrames truckModel = new AnimatedFrames();
		truckModel.setFrameResIds((R.drawable.truck_default_0),
				(R.drawable.truck_default_1));
		truckModel.setFrameOrder(0, 1);

		truckModel.setToFrame(0);
		truckModel.setReady(true);
		truckModel.setInitialized(false);
		truckModel.setFrameDuration(16);
		this.truckImage.setModels(truckModel);
		this.truckImage.onFinished();
		viewRegistry.addVisitor(this.truckImage);

		backdrop = new GameImageViewInterpolated(getContext());
		backdrop.setLayoutParams(new FrameLayout.LayoutParams(vlp.width, vlp.height, vlp.gravity));
		// backdrop is added first, so truckImage is drawn above it.
		this.addView(backdrop);
		this.addView(truckImage);

		this.setScaleX(-1);
	}

	@Override
	public void onReset() {
		super.onReset();
	}

	public void release(ViewRegistry viewRegistry) {
		viewRegistry.removeVisitor(this.truckImage);
	}
}
