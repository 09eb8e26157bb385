/*
 * An image view that swaps between two preloaded bitmaps as its background: showNormal and
 * showActive pick one, and recycle frees both along with the background. It is sized from 967 by
 * 361 design units and anchored top-start in a FrameLayout. position is set by the caller.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PieceView extends ImageView {
    public int position;
    private BitmapDrawable normalDrawable;
    private BitmapDrawable activeDrawable;

    public PieceView(Context context, int position, int drawableResID, int activeDrawableResID) {
        super(context);
        this.position = position;
        normalDrawable = DisplayUtil.getDrawable(getResources(), drawableResID);
        activeDrawable = DisplayUtil.getDrawable(getResources(), activeDrawableResID);

        setLayoutParams(new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(967),
                DisplayUtil.scaleHeightRound(361),
                Gravity.TOP | Gravity.START));

    }

    /**
     * After this runs, showActive and showNormal would set recycled bitmaps as the background, so
     * neither should be called again.
     */
    public void recycle() {
        DisplayUtil.recycleViewBackground(this);

        if (activeDrawable != null) {
            DisplayUtil.recycleBitmap(activeDrawable.getBitmap());
        }

        if (normalDrawable != null) {
            DisplayUtil.recycleBitmap(normalDrawable.getBitmap());
        }

    }

    public void showActive() {
        DisplayUtil.setBackgroundDrawable(this, activeDrawable);
    }

    public void showNormal() {
        DisplayUtil.setBackgroundDrawable(this, normalDrawable);
    }
}
