package com.calnedor.appforchildren;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Encapsulates animation frame properties and playback state.
 *
 * This class stores frame resources, timing information and current animation
 * parameters so animation routines can reuse a stable data model. Public
 * setters and getters provide controlled access and small helper methods keep
 * the implementation thread-aware for drawing and loading.
 */
class AnimatedFrames {
	private int[] frameResIds;
    private BitmapDrawable[] frames;
    private int[] frameOrder;
    private int frameDuration;
    int totalFrames;
    int slotId;
    int frameIndex;
    public int totalFrames2;
    private boolean ready;
    public int maxFrames;
    int repeatCount;
    float speed;
    double lastTime;
    long startTime;
    private boolean stopped = false;
    AtomicBoolean recycled;
    private int fromFrame;
    private boolean looping = true;
    private boolean wrapAround = true;
    private boolean repeating = true;
    boolean running = false;
    /**
     * isLoopComplete compares elapsedFrames against this count; recomputeLayout rewrites it
     * whenever the frame height or start position changes.
     */
    private int framesPerLoop = 0;   // a loop is complete once elapsedFrames reaches framesPerLoop
    private int stopFrame;
    private int activeFrame;
    double offsetX, offsetY;
    double accelX, accelY;
    private float startX, startY;
    private float rotationX, rotationY;
    private double angle = 0.0;
    private float scale = 0.0f;
    private float pivotX, pivotY;
    private float targetScale;
    private double targetAngle;
    private int direction = 1;
    private float stepScale; // scale increment per step
    public int targetScrollX;
    private boolean initialized = false;
    public int targetScrollY;
	private boolean reversed = false;
    // derived from the frame duration; 30 until a duration is set
    private double frameInterval = 30;
    private boolean cancelled = false;
    private int alpha = 0;
    private int frameHeight;
    private boolean built = false;
    public AtomicInteger modelState;
    AtomicInteger frameCounter, drawCount, idleCount;
    public AtomicInteger idleTicks;
    public int previousScrollX;
    public int previousScrollY;
    double elapsed, lastRotation;
    private boolean autoAdvance = true;
    private int elapsedFrames = 0;
    private final Object frameLock = new Object();
    private boolean recycling = false;
    private final boolean mirrored;
    boolean visible;
    private boolean dirty = false;
    int resetCount;
    private int toFrame;
    boolean paused;
    boolean finished;

    public AnimatedFrames() {
        this(-1, false);
	}

    /**
     * Creates an instance for the given slot with default state.
     *
     * @param slotId   slot this instance belongs to
     * @param mirrored whether frames are loaded through the cached drawable path
     */
    public AnimatedFrames(int slotId, boolean mirrored) {
        this.slotId = slotId;
        this.mirrored = mirrored;
        // Must run before resetCounters, which calls set on drawCount and recycled; those objects
        // are created here, so reversing the order throws a NullPointerException.
        initDefaults();
        resetCounters();
        // -1 means no request yet
        modelState = new AtomicInteger(-1);
	}

    private void loadDrawables(Resources resources) {
        // The array keeps the order and length of frameResIds, so frames[i] belongs to
        // frameResIds[i]. Slots can be null if the drawable helper returns null.
        frames = new BitmapDrawable[frameResIds.length];
        int i = 0;
        for (int id : frameResIds) {
            BitmapDrawable d = mirrored
                    ? DisplayUtil.getCachedDrawable(resources, id)
                    : DisplayUtil.getDrawable(resources, id);
            frames[i++] = d;
        }
        built = true;
    }

    private void releaseDrawables() {
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    DisplayUtil.recycleBitmap(frames[i].getBitmap());
                    frames[i] = null;
                }
            }
            frames = null;
        }
    }

    private void updateOffsets() {
        double radians = Math.toRadians(angle);
        rotationX = DisplayUtil.scaleWidth((float) Math.cos(radians) * scale);
        rotationY = -DisplayUtil.scaleHeight((float) Math.sin(radians) * scale);
    }

    private void updatePivot() {
        double radians = Math.toRadians(this.targetAngle);
        this.pivotX = DisplayUtil.scaleWidth((float) Math.cos(radians) * this.targetScale);
        this.pivotY = -DisplayUtil.scaleHeight((float) Math.sin(radians) * this.targetScale);
    }

    private void recomputeLayout() {
        // Derives the number of steps per loop and the scale increment per step
        // from the frame height and the start values.
        final float stepsPerLoopFloat = getFrameHeight() / 33.0f;

        // Integer loop length in frames (ceil to ensure at least one frame).
        int stepsPerLoopInt = (int) Math.ceil(stepsPerLoopFloat);

        // Example: a frame height of 100 gives 100 / 33 = 3.03, rounded up to 4 steps per loop. A
        // height of 0 gives 0 steps, so isLoopComplete is true at once.
        framesPerLoop = stepsPerLoopInt;
        // Uses the rounded step count, so over framesPerLoop steps the total matches the
        // distance. Example: startX 0, startY 10 and height 100 give 10 / 4 = 2.5 per step.
        // A frame height of 0 divides by zero and yields infinity or NaN.
        stepScale = (getStartY() - getStartX()) / stepsPerLoopInt;
    }

    public float getPivotY() {
        return pivotY;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public boolean isLoopComplete() {
        return elapsedFrames >= framesPerLoop;
	}

    public boolean isAutoAdvance() {
        return autoAdvance;
	}

    public boolean isLooping() {
        return looping;
	}

    public boolean isWrapAround() {
        return wrapAround;
	}

    public boolean isRepeating() {
        return repeating;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public boolean isBuilt() {
        return built;
	}

	public void loadIfNeeded(Resources resources) {
        // The first check runs without frameLock, so two threads can both pass it. The recycling
        // check inside the lock stops a load after release or releaseUnusedFrames has begun.
        if (built || frameResIds == null) return;
        synchronized (frameLock) {
            // Once recycling is set it is never cleared in this class, so no further loads or
            // frame replacements happen on this instance.
            if (recycling) return;
            loadDrawables(resources);
		}
	}

	public void releaseUnusedFrames(View view) {
        synchronized (frameLock) {
            recycling = true;
            if (frames == null) return;
            // The cast assumes the view's background is a BitmapDrawable. Any other drawable type
            // throws ClassCastException.
            Bitmap bg = (view != null && view.getBackground() != null)
                    ? ((BitmapDrawable) view.getBackground()).getBitmap()
                    : null;
            int i = 0;
            for (BitmapDrawable drawable : frames) {
                // Keeps the frame currently shown as the view background and recycles the rest.
                // With no view or no background, bg is null and nothing is recycled; the recycling
                // flag is still set.
                if (bg != null && drawable != null && drawable.getBitmap() != bg) {
                    DisplayUtil.recycleBitmap(drawable.getBitmap());
                    frames[i] = null;
                }
                i++;
			}
		}
	}

    public void release() {
        synchronized (frameLock) {
            recycling = true;
            releaseDrawables();
		}
	}

    public void resetPlayback() {
        startX = 0f;
        startY = 0f;
        totalFrames = 0;
        frameHeight = 0;
        autoAdvance = true;
        stepScale = 0f;
        framesPerLoop = 0;
        elapsedFrames = 0;
        running = false;
        frameCounter.set(0);
        speed = 0f;
        lastRotation = 0.0;
	}

    // Resets per-playback counters and state flags.
    public void resetCounters() {
        fromFrame = -1;
        stopFrame = -1;
        visible = true;
        frameIndex = 0;
        lastTime = 0;
        drawCount.set(0);
        activeFrame = -1;
        paused = false;
        resetCount = 0;
        finished = false;
        recycled.set(false);
    }

    public void rewind() {
        idleCount.set(0);
        setRepeating(true);
    }

    public void resetIdleTicks() {
        idleTicks.set(0);
        setWrapAround(true);
    }

    /**
     * Sets all numeric state to its defaults and creates the counters.
     */
    public void initDefaults() {
        elapsed = 0;
        visible = true;
        startTime = 0;
        maxFrames = 0;
        totalFrames = 0;
        running = false;
        frameCounter = new AtomicInteger(0);
        speed = 0f;
        resetCount = 0;
        lastTime = 0;
        drawCount = new AtomicInteger(0);
        idleCount = new AtomicInteger(0);
        idleTicks = new AtomicInteger(0);
        accelX = accelY = offsetX = offsetY = 0.0;
        previousScrollY = previousScrollX = targetScrollY = targetScrollX = 0;
        activeFrame = -1;
        paused = false;
        finished = false;
        recycled = new AtomicBoolean(false);
	}

	public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
        recomputeLayout();
    }

    public void setStartPosition(float startX, float startY) {
        this.startX = startX;
        this.startY = startY;
        recomputeLayout();
    }

    public void setAngle(double angle) {
        if (this.angle == angle) return;
        this.angle = angle;
        updateOffsets();
    }

	public void setTargetAngle(double targetAngle) {
        if (this.targetAngle == targetAngle) return;
        this.targetAngle = targetAngle;
        updatePivot();
    }

	public void setFrameOrder(int... order) {
        this.frameOrder = order;
	}

	public void setFromFrame(int fromFrame) {
        this.fromFrame = fromFrame;
	}

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
	}

	public void setLooping(boolean looping) {
        this.looping = looping;
	}

	public void setWrapAround(boolean wrapAround) {
        this.wrapAround = wrapAround;
	}

	// Replace frame resources and reset playback state, unless the frames
    // are being recycled. frameLock is held while the frames are updated.
    public synchronized void replaceFrames(Resources resources, int... ids) {
        // Synchronizes on both the instance monitor and frameLock, in that order. Other code that
        // nests these locks must take them in the same order to avoid deadlock.
        synchronized (frameLock) {
            if (recycling) return;
            setInitialized(false);
            releaseDrawables();
            setFrameResIds(ids);
            // Cleared so the next loadIfNeeded builds drawables for the new ids.
            built = false;
            resetCounters();
		}
	}

	public void setRepeating(boolean repeating) {
        this.repeating = repeating;
	}

	/**
     * Replace the frame set and order and reset the playback counters,
     * unless the frames are being recycled.
     */
    public synchronized void replaceFramesWithOrder(int[] ids, int[] order) {
        synchronized (frameLock) {
            if (recycling) return;
            setInitialized(false);
            releaseDrawables();
            setFrameResIds(ids);
            setFrameOrder(order);
            built = false;
            resetCounters();
		}
	}

	public void setFrameResIds(int... frameResIds) {
        this.frameResIds = frameResIds;
	}

    // Returns a new AnimatedFrames instance with copies of the resource ids,
    // order and numeric state. Bitmaps are not copied; the copy loads its
    // own frames when loadIfNeeded is called.
    @Override
    public AnimatedFrames clone() {
        AnimatedFrames g = new AnimatedFrames(this.slotId, this.mirrored);
        // Throws NullPointerException if the resource ids were never set.
        g.setFrameResIds(this.frameResIds.clone());
        g.setFrameOrder(this.frameOrder == null ? null : this.frameOrder.clone());
        g.setFrameDuration(this.getFrameDuration());
        // getTotalFrames calls recomputeLayout on the source, which has no visible effect on the
        // copy. Frame height is not copied, so the copy keeps a frame height of 0 until one is
        // set.
        g.setTotalFrames(this.getTotalFrames());
        g.setAlpha(this.getAlpha());
        g.setRepeatCount(this.getRepeatCount());
        g.setStartPosition(this.getStartX(), this.getStartY());
        g.setScaleAndAngle(this.getScale(), this.getAngle());
        g.modelState.set(this.modelState.get());
        // The copy shares no drawables and its built flag is false, yet it reports the source's
        // ready state.
        g.setReady(this.isReady());
        return g;
	}

	public synchronized void setActiveFrame(int activeFrame) {
        this.activeFrame = activeFrame;
	}

	public float getStartX() {
        return startX;
    }

	public void setToFrame(int toFrame) {
        this.toFrame = toFrame;
	}

	// Advances one step and returns the scale increment per step.
    public float advanceStep() {
        elapsedFrames++;
        return stepScale;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public int getFrameHeight() {
        return frameHeight;
	}

	public void setStopFrame(int stopFrame) {
        this.stopFrame = stopFrame;
	}

	public float getStartY() {
        return startY;
    }

	public synchronized void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

	public double getAngle() {
        return angle;
	}

	public synchronized void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

	public int[] getFrameOrder() {
        return frameOrder;
	}

	public void setReversed(boolean reversed) {
        this.reversed = reversed;
	}

	public double getFrameInterval() {
        return frameInterval;
	}

	public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
	}

	public int getFromFrame() {
        return fromFrame;
	}

	public synchronized void setStopped(boolean stopped) {
        this.stopped = stopped;
	}

    public int[] getFrameResIds() {
        return frameResIds;
	}

	/**
	 * Set the current animation scale factor.
	 * Updates rotation offsets when changed.
	 *
	 * @param scale new scale factor
	 */
    public void setScale(float scale) {
        if (this.scale == scale) return;
        this.scale = scale;
        updateOffsets();
	}

	public synchronized int getActiveFrame() {
        return activeFrame;
	}

	/**
	 * Set both scale and angle and update the rotation offsets once.
	 *
	 * @param scale scale factor
	 * @param angle rotation angle in degrees
	 */
    public void setScaleAndAngle(float scale, double angle) {
        if (this.scale == scale && this.angle == angle) return;
        this.scale = scale;
        this.angle = angle;
        updateOffsets();
	}

	public BitmapDrawable[] getFrames() {
        return frames;
	}

    public void setTargetScaleAndAngle(float targetScale, double targetAngle) {
        if (this.targetScale == targetScale && this.targetAngle == targetAngle) return;
        this.targetScale = targetScale;
        this.targetAngle = targetAngle;
        updatePivot();
    }

	public int getToFrame() {
        return toFrame;
    }

    public void setTotalFrames(int totalFrames) {
        this.totalFrames = totalFrames;
    }

    public int getStopFrame() {
        return stopFrame;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

	public int getDirection() {
        return direction;
    }

	public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

	public float getScale() {
        return scale;
	}

	/*
     * Sets the frame duration and derives the frame interval from it
     */
    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
        // A duration is multiplied by 1000/30 ms; for example, a duration of 3 gives an interval
        // of 100.0.
        frameInterval = frameDuration * 33.333333333333336;
    }

    public int getTotalFrames() {
        // Every call rewrites framesPerLoop and stepScale from the current height and start
        // values.
        recomputeLayout();
        return totalFrames;
    }

	public synchronized boolean isInitialized() {
        return initialized;
    }

	public int getAlpha() {
        return alpha;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
	}

	public int getFrameDuration() {
        return frameDuration;
	}

    public synchronized boolean isDirty() {
        return dirty;
    }

    public float getRotationX() {
        return rotationX;
    }

    public synchronized boolean isStopped() {
        return stopped;
	}

	public float getPivotX() {
        return pivotX;
    }

    public float getRotationY() {
        return rotationY;
    }
}
