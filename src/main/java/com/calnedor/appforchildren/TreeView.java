/*
 * Tree obstacle view with two looks, wood and town, taken from the two-frame model that
 * setupFireTree builds. setWoodTree and setTownTree record the type and resize the view to that
 * frame's bitmap, and computeTrunkX uses the type to locate the trunk. If no model is in use,
 * setBG leaves the view unchanged, so setupFireTree has to run first.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class TreeView extends GameImageViewInterpolated {

	public enum TreeType {WOOD_TREE, TOWN_TREE}
	public ObstacleView scene;

	public TreeType treeType;

	public TreeView(Context context) {
		super(context);
	}

	/**
	 * Both types take two thirds of the tree's width minus a scaled trunk offset, 40 for wood and
	 * 20 otherwise; x 100 and width 300 give 300 minus the scaled 40 for a wood tree. Any type
	 * other than WOOD_TREE, null included, takes the 20 branch.
	 */
	public float computeTrunkX(View tree)
	{
		int trunkWidth;
		if (treeType == TreeType.WOOD_TREE) {
			trunkWidth = 40;
			return tree.getX() + 0.6666667f * tree.getWidth() - DisplayUtil.scaleWidthRound(trunkWidth);
		} else {
			trunkWidth = 20;
			return tree.getX() + 0.6666667f * tree.getWidth() - DisplayUtil.scaleWidthRound(trunkWidth);
		}
	}

	private void setBG(int frame) {

		AnimatedFrames simpleModel = this.getCurrentModelInUse();
		if (simpleModel != null) {

			BitmapFactory.Options bounds;
			bounds = DisplayUtil.getBitmapBounds
					  (this.getResources(),
						simpleModel.getFrameResIds()[frame]);

			// The view takes the chosen frame's scaled bitmap size, and existing layout params are
			// reused when present, so their gravity and margins are kept.
			int texWidth = DisplayUtil.scaleWidthRound(bounds.outWidth);
			int texHeight = DisplayUtil.scaleHeightRound(bounds.outHeight);

			// set size of frame
			FrameLayout.LayoutParams vlp = (FrameLayout.LayoutParams) this.getLayoutParams();
			if (vlp == null)
			  vlp = new FrameLayout.LayoutParams(texWidth, texHeight, Gravity.TOP | Gravity.START);
			else {
				vlp.width = texWidth;
			  	vlp.height = texHeight;
			}
			this.setLayoutParams(vlp);
			DisplayUtil.setBackgroundDrawable(this,
						simpleModel.getFrames()
							[frame]);
		}

	}

	/**
	 * Builds a two-frame model with the frame order {0} and starts the view fully transparent. The
	 * pending update count is set before the models are attached and onFinished runs.
	 */
	public void setupFireTree(float scale) 
		{

		AnimatedFrames model1 = new AnimatedFrames(0, true);

		model1.setFrameResIds(R.drawable.firetruck_cat_tree_0_2,
							  R.drawable.firetruck_cat_tree_1);

		model1.setFrameOrder(0);

		model1.setInitialized(false);

		model1.setScaleAndAngle(scale, 180);

		this.pendingUpdates.set(2);
		this.setModels(model1);
		this.onFinished();
		this.setAlpha(0);
	}

	public void setTownTree() 
	{
		this.treeType = TreeType.TOWN_TREE;
	   	this.setBG(1);
	}

	public void setWoodTree() 
	{
		this.treeType = TreeType.WOOD_TREE;
	   	this.setBG(0);
	}
}
