/*
 * Holds the state of one animated sprite: a polar position turned into screen offsets, an array of
 * bitmap frames with an index order, and a stepped transition from rangeStart to rangeEnd. The
 * radius setters convert the position into offsetX and offsetY at once. getAlphaDelay refreshes
 * the step plan, each getStepSize call then counts one step, and isDone reports when the count
 * reaches the plan. Frame bitmaps are released only while holding the lock, either all of them or
 * all but one kept frame.
 */
package com.calnedor.appforchildren;

import android.graphics.drawable.BitmapDrawable;

import java.util.concurrent.atomic.AtomicInteger;

class BoatModel {

	private float radius = 0;
	/**
	 * Angle in degrees; updatePosition converts it to radians before taking sine and cosine.
	 */
	private double angle = 0;
	private BitmapDrawable[] frames;
	private int frameRate;
	
	
	private int stride;
	private int phase;
	private int alphaDelay;
	private int stepsTaken;
	private float rangeStart;
	private float stepSize;
	private int duration;
	private float rangeEnd;
	
	private float offsetX;
	private float offsetY;
	
	private int frameIndex;
	private int anchorIndex;
	private int fallbackIndex;

	private boolean cyclic = false;
	private boolean paused;
	private boolean ready;
	private boolean active;
	private boolean visible;
	private boolean interpolating;
	private boolean finished;
	private boolean loaded;
	/**
	 * Both recycle methods synchronize on this, so two releases of the frames array do not
	 * interleave.
	 */
	private final Object lock;
	private boolean recycled;
	
	private int selectedPosition;
	private int totalSteps;
	/**
	 * Starts at -1 and, being atomic, can be read and set from other threads without taking the
	 * lock.
	 */
	public AtomicInteger requestedFrame;
	
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
	
	public void setInterpolating(boolean interpolating) {
		this.interpolating = interpolating;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setAnchorIndex(int anchorIndex) {
		this.anchorIndex = anchorIndex;
	}
	
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	public void setRadius(float radius) {
		this.radius = radius;

        // Keeps the current angle and recomputes both offsets for the new radius.
        updatePosition();
	}
	
	public void setRadiusAndAngle(float radius, double angle) {

        this.radius = radius;
        this.angle = angle;

        updatePosition();
	}
	
	public boolean isCyclic() {
		return cyclic;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public float getRangeStart() {
		return rangeStart;
	}
	
	public float getStepSize() {
		// Each call counts as one step taken, so call it once per step or isDone will report
		// completion early.
		stepsTaken++;
		return stepSize;
	}
	
	public int getDuration() {
		return duration;
	}	
	
	public float getRangeEnd() {
		return rangeEnd;
	}
	
	public int[] getFrameOrder() {
		return frameOrder;
	}
	
	public int getFrameRate() {
		return frameRate;
	}
	
	public BitmapDrawable[] getFrames() {
		return frames;
	}
	
	public int getFallbackIndex() {
		return fallbackIndex;
	}
	
	public int getAnchorIndex() {
		return anchorIndex;
	}
	
	public int getStride() {
		return stride;
	}
	
	public float getRadius() {
		return radius;
	}
	
	public int getAlphaDelay() {
		// Recomputes totalSteps and stepSize from the current duration and range, so call this
		// before stepping to refresh both. The delay itself is never set, so the fade starts at once.
		computeSteps();
		return alphaDelay;
	}
	
	public int getPhase() {
		return phase;
	}
	
	public float getOffsetX() {
		return offsetX;
	}
	
	public float getOffsetY() {
		return offsetY;
	}
		
	public int getFrameIndex() {
		return frameIndex;
	}
	
	public boolean isDone() {
		// With totalSteps still 0 before any getAlphaDelay call, this is already true.
		return (stepsTaken >= totalSteps);
	}
	
	public boolean isInterpolating() {
		return interpolating;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	public boolean isLoaded() {
		return loaded;
	}

    private int[] frameOrder;
	private boolean running;

    public BoatModel() {

        running = false;
        frameRate = 30;
        ready = false;
        loaded = false;
        active = true;
        phase = 0;
        stride = 1;

        paused = false;
        interpolating = true;

        visible = true;

        totalSteps = 0;
        stepsTaken = 0;
        lock = new Object();
        recycled = false;

        // Sets the selection and anchor to -1 once the other defaults are in place.
        reset();
        requestedFrame = new AtomicInteger(-1);

    }

    // derives the step count and per-step increment from the duration (33 ms per step)
    private void computeSteps() {

        float stepDuration = 33;
        // Example: a duration of 99 ms gives 3 steps, and a range of 0 to 0.9 then gives a step
        // size of 0.3. The count is rounded up, but the step size divides by the unrounded value.
        float numSteps = (getDuration() / stepDuration);
        totalSteps = (int) Math.ceil(numSteps);
        stepSize = (getRangeEnd() - getRangeStart()) / numSteps;

    }

    // converts radius and angle into scaled screen offsets
    private void updatePosition() {

        // Example: with angle 90 and radius 10, x is about 0 and y is 10, so offsetX is about 0
        // and offsetY is the scaled 10 negated, because screen y grows downward and the point
        // should sit above the centre.
        double radians = Math.toRadians(this.angle);
        float x = (float) Math.cos(radians) * this.radius;
        float y = (float) Math.sin(radians) * this.radius;

        this.offsetX = DisplayUtil.scaleWidth(x);
        this.offsetY = -DisplayUtil.scaleHeight(y);

    }

    // recycles all frames except the selected one (or the fallback frame)
    public void recycleFramesExcept() {

        synchronized (lock) {

            // Set even when there are no frames to release.
            recycled = true;

            BitmapDrawable[] f = frames;

            if (f != null) {

                // Stays -1 only when nothing is selected and fallbackIndex is -1, and then every
                // frame is released. fallbackIndex is never assigned in this class, so it stays 0
                // and frame 0 is kept when nothing is selected.
                int except = -1;

                if (selectedPosition != -1) {

                    // frameOrder maps the selected position to a frame index, so frameOrder must
                    // be set whenever a position is selected.
                    except = frameOrder[selectedPosition];

                } else if (fallbackIndex != -1) {

                    except = fallbackIndex;

                }

                int position = 0;

                for (BitmapDrawable frame: f) {

                    if (position != except) {

                        if (frame != null) {

                            DisplayUtil.recycleBitmap(frame.getBitmap());
                            // Writes through the field, which refers to the same array as f, so
                            // the released slot reads as null afterwards.
                            frames[position] = null;

                        }

                    }

                    position++;

                }

            }

        }

    }

    public void recycleAll() {

        synchronized (lock) {

            recycled = true;

            BitmapDrawable[] f = frames;

            if (f != null) {

                int position = 0;

                for (BitmapDrawable frame: f) {

                    if (frame != null) {

                        DisplayUtil.recycleBitmap(frame.getBitmap());
                        frames[position] = null;

                    }

                    position++;

                }

                // Drops the array itself as well, so getFrames returns null after this.
                frames = null;

            }

        }

    }

    public void reset() {

        // -1 means no selection, which makes recycleFramesExcept keep the fallback frame instead.
        selectedPosition = -1;

        anchorIndex = -1;

    }

}
