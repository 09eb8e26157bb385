/*
 * Game view for one road item, with public lane, speed, position and state fields. Its identity is
 * a number taken from a shared counter at construction, so equality ignores every other field.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class RoadObject extends GameImageViewInterpolated {
    /**
     * Shared by all instances; the first object gets 1, and incrementAndGet keeps ids distinct
     * across threads.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);
    private final int instanceId;
    public int sortKey;
    public int laneIndex;
    public int speedLevel;
    public float startX;
    public float startY;
    public float speed;
    public float roadScaleX;
    public boolean isPaused;
    public boolean isDestroyed;
    public boolean isOnRoad;
    public int variant;
    public int layer;

    public String label;

    public float xOffset;
    
    public RoadObject(Context context) {
        super(context);
        instanceId = instanceCounter.incrementAndGet();
        Log.d("dd", "RoadObject: compareInt " + instanceId);
    }

    @Override
    public boolean equals(Object obj) {
        // Two objects are equal only if they share an id, so matching fields never make different
        // objects equal.
        return (obj instanceof RoadObject) && instanceId == (((RoadObject)obj).instanceId);
    }

    @Override
    public int hashCode() {
        return instanceId;
    }

    @Override
    public String toString() {
        // With a label this gives text such as "truck, w 120 h 80"; without one it gives the
        // default view text.
        return (label == null) ? super.toString() : (label + ", w " + getWidth() + " h " + getHeight());
    }
}
