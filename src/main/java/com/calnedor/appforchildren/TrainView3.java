/*
 * Wagon view with two swappable backgrounds: the awake and sleeping drawables load on first use
 * from awakeResId and sleepResId, replace the background and mark the current animation model
 * uninitialized. onReset or the recycle methods free them, so the next show call loads them again.
 * It also holds layout size, door positions and movement fields for callers. Methods that touch
 * the drawables or the sleeping flag are synchronized on the view.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

public class TrainView3 extends GameImageViewInterpolated {
    public Point size;
    public int depth;
    /**
     * Cached per pose; null until first shown and again after recycling.
     */
    private BitmapDrawable awakeDrawable, sleepDrawable;
    /**
     * Written only by showSleeping and setIsSleeping.
     */
    private boolean sleeping;
    private PointF doorCoords;
    public int frame;
    public Point origin;
    public Point anchor;
    public Point offset;
    public int sleepResId, awakeResId;
    int state;
    Point startPos;
    Point endPos;
    float speed;
    private PointF justOutsideDoorPos;

    public TrainView3(Context context) {
        super(context);
    }

    public synchronized boolean isSleeping() {
        return sleeping;
    }

    public synchronized void recycleAwake() {
        if (awakeDrawable != null) {
            DisplayUtil.recycleBitmap(awakeDrawable.getBitmap());
            awakeDrawable = null;
        }
    }

    public synchronized void recycleSleep() {
        if (sleepDrawable != null) {
            DisplayUtil.recycleBitmap(sleepDrawable.getBitmap());
            sleepDrawable = null;
        }
    }

    /**
     * Needs size to be set and FrameLayout.LayoutParams to be attached already; otherwise this
     * throws.
     */
    public void applySize() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getLayoutParams();
        p.width = size.x;
        p.height = size.y;
        setLayoutParams(p);
    }

    /**
     * Loads the drawable only when it is missing, so after recycleAwake the next call reads
     * awakeResId again; the sleeping flag is left as it was, unlike in showSleeping.
     */
    public synchronized void showAwake() {
        if (awakeDrawable == null) {
            awakeDrawable = DisplayUtil.getDrawable(getResources(), awakeResId);
        }

        AnimatedFrames curModel = getCurrentModelInUse();
        if (curModel != null) {
            curModel.setInitialized(false);
        }

        DisplayUtil.setBackgroundDrawable(this, awakeDrawable);
    }

    /**
     * Not synchronized, and with no current model it does nothing. The model is marked
     * uninitialized, animations are stopped, and then the model is marked initialized again.
     */
    public void restartPose() {
        AnimatedFrames actionModel = getCurrentModelInUse();
        if (actionModel != null) {
            actionModel.setInitialized(false);
            stopAnimations();
            actionModel.setInitialized(true);
        }
    }

    public synchronized void showSleeping() {
        if (sleepDrawable == null) {
            sleepDrawable = DisplayUtil.getDrawable(getResources(), sleepResId);
        }

        AnimatedFrames curModel = getCurrentModelInUse();
        if (curModel != null) {
            curModel.setInitialized(false);
        }

        DisplayUtil.setBackgroundDrawable(this, sleepDrawable);
        sleeping = true;
    }

    public PointF getDoorCoords() {
        return doorCoords;
    }

    public PointF getJustOutsideDoorPos() {
        return justOutsideDoorPos;
    }

    /**
     * Clears the view's background through DisplayUtil before recycling both cached bitmaps, which
     * leaves both fields null for the next show call.
     */
    @Override
    public synchronized void onReset() {
        super.onReset();
        DisplayUtil.recycleViewBackground(this);
        recycleAwake();
        recycleSleep();
    }

    public void setDoorCoords(PointF doorCoords) {
        this.doorCoords = doorCoords;
    }

    public synchronized void setIsSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    public void setJustOutsideDoorPos(PointF justOutsideDoorPos) {
        this.justOutsideDoorPos = justOutsideDoorPos;
    }
}
