/*
 * An interpolated game image view that carries one obstacle's settings in public fields and can
 * replace its animation with a single background drawable. applyCachedBitmap marks the current
 * model uninitialized and shows a drawable looked up with bottomOffset. recycleBitmap frees that
 * drawable's bitmap and also runs from onReset after the parent's reset. resetModel reloads
 * frameIds and frameOrder into the model.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

public class ObstacleView extends GameImageViewInterpolated {
    public Point anchorPoint;
    public Point targetPoint;
    public int state;
    public boolean impactSound;
    public boolean fallSound;
    public int layer;
    public int variant;
    public int xOffset;
    public int bottomOffset;
    public float fallSpeed;
    public float bounce;
    public float gravity;
    public boolean active;
    public int[] frameIds;
    public int[] frameOrder;
    public boolean isRescued;
    public boolean hasExtraAnimation;
    public float widthFactor;
    public int firstSoundResId;
    public int secondSoundResId;
    private BitmapDrawable cachedDrawable;

    public ObstacleView(Context context) {
        super(context);
    }

    public synchronized void recycleBitmap() {
        if (cachedDrawable != null) DisplayUtil.recycleBitmap(cachedDrawable.getBitmap());
    }

    public void applyCachedBitmap() {
        final AnimatedFrames frames = getCurrentModelInUse();
        if (frames != null) {
            frames.setInitialized(false);
            cachedDrawable = DisplayUtil.getDrawable(getResources(), bottomOffset);
            DisplayUtil.setBackgroundDrawable(this, cachedDrawable);
        }
    }

    public synchronized void resetModel() {
        final AnimatedFrames frames = getCurrentModelInUse();
        // With no current model nothing happens, not even the reload of frameIds. Otherwise the
        // model reads as uninitialized during the reload and as initialized after onFinished.
        if (frames != null) {
            frames.setInitialized(false);
            setFrameData(frameIds, frameOrder);
            stopAnimations();
            onFinished();
            frames.setInitialized(true);
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        recycleBitmap();
    }
}
