/*
 * Animates one selected model out of an array in two phases per tick: setAngle(time) decides from
 * the model's delays and flags whether a move, alpha or frame step is due, then records the new
 * target value and bumps a pending counter. onProgress later pushes those values onto the view and
 * decrements the counters. End-of-animation and end-of-alpha conditions are only flagged inside
 * onProgress; they reach listeners and onAnimationEvent at the start of the next setAngle.
 * resetState must run before any tick because it creates the counters and the listener list, while
 * onReset tears everything down and drops the models.
 */
package com.calnedor.appforchildren;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AnimatedModelView extends androidx.appcompat.widget.AppCompatImageView implements UpdateListener { 
	/**
	 * The pending move, frame and alpha counters count steps computed in setAngle but not yet
	 * applied in onProgress; resetState replaces them with new zeroed counters.
	 */
	private AtomicInteger pendingMoveCount;
	private BoatModel[] models;
	private boolean active;
	private int alphaDelay;
	private float currentAlpha;
	private int loopCount;
	private boolean firstFrame;
	private AtomicInteger pendingFrameCount;
	private float lastTriggerTime;
	private int pendingDelay;
	private int moveDelay;
	private float nextY;
	private boolean loopLimitReached;
	private int currentModelIndex;
	private float nextX;
	private float alphaTime;
	private boolean pendingAlphaEnd;
	private float moveStartTime;
	private boolean pendingAnimationEnd;
	private AtomicInteger pendingAlphaCount;
	private int currentFrameIndex;
	/**
	 * Guards notifyAnimationDone so the animation end is reported at most once between calls to
	 * resetState.
	 */
	private AtomicBoolean endNotified;
	
	private List<AnimationListener> listeners;

	
	public static enum AnimationEvent {
		TRANSLATE,
		ANIMATION,
		ALPHA,
	}
	
	private void notifyAnimationDone() {			
		if (!endNotified.getAndSet(true)) {
			for (AnimationListener listener: listeners) {			
				listener.onModelEvent(this,currentModelIndex,AnimationEvent.ANIMATION);
			}
			onAnimationEvent(currentModelIndex,AnimationEvent.ANIMATION);
			pendingAnimationEnd = false;
		}
	}
	
	
	private void notifyAlphaDone() {
		for (AnimationListener listener: listeners) {			
			listener.onModelEvent(this,currentModelIndex,AnimationEvent.ALPHA);
		}
		onAnimationEvent(currentModelIndex,AnimationEvent.ALPHA);
		pendingAlphaEnd = false;
	}
	
	/**
	 * If user of this class sub-classes this class can use the method to 
	 * track events.
	 * @param modelIndex
	 * @param event
	 */
	public void onAnimationEvent(int modelIndex,AnimationEvent event) {
		
	}
	
	/**
	 * Snaps an out-of-range alpha to the nearer bound, e.g. 1.2 becomes 1 and -0.1 becomes 0;
	 * values already within 0..1 are left untouched.
	 */
	private void clampAlpha() {
		if ((currentAlpha > 1) || (currentAlpha < 0)) {
			currentAlpha = (currentAlpha > 1) ? 1 : 0;
		}
	}
	
	/**
	 * Adds one step size to the alpha only while the model is paused and not yet done, and counts
	 * the step so onProgress will apply it.
	 */
	private void applyAlphaStep() {
		BoatModel model = models[currentModelIndex];
		if (active && model.isPaused() && !model.isDone()) {
			currentAlpha += model.getStepSize();
			clampAlpha();
			pendingAlphaCount.incrementAndGet();
		}
	}
	
	/**
	 * Uses the model's anchor index as the cursor into the frame order, selects that frame, then
	 * moves the anchor forward with wraparound. A wrap from a non-zero index back to 0 counts one
	 * loop: with order length 3 and anchor 2, next is 0, so loopCount rises, and once it equals
	 * getStride() the loop limit is set. Returns false when inactive, not cyclic or already at the
	 * limit.
	 */
	private boolean advanceFrame() {
		BoatModel model = models[currentModelIndex];
		if (active && (model.isCyclic()) && !loopLimitReached) {
			int index = model.getAnchorIndex();
			// An anchor of -1 starts the cycle at the first entry of the frame order.
			if (index == -1) {
				index = 0;
			}
			int fl = model.getFrameOrder().length;			
			currentFrameIndex = model.getFrameOrder()[index];
			int next = (index + 1) % fl;			
			if (!model.isFinished()) {								
				if (loopLimitReached) {
					return false;
				} else if (index > 0 && next == 0) {
					loopCount++;
					if (model.getStride() ==  loopCount) {
						loopLimitReached = true;
					}
				}				
			} 
			pendingFrameCount.incrementAndGet(); 
			model.setSelectedPosition(index);
			model.setAnchorIndex(next);
			return true;
		}
		return false;
    }
	
	/**
	 * Accumulates one offset onto the target position; the view itself only moves when onProgress
	 * applies it.
	 */
	private boolean applyMoveStep() {
		BoatModel model = models[currentModelIndex];
		if (active && model.isReady()) {
			nextX += model.getOffsetX();
			nextY += model.getOffsetY();
			pendingMoveCount.incrementAndGet();
			return true;
		}
		return false;
	}
	
	@Override
	public void onProgress(double progress) {
		BoatModel model = models[currentModelIndex];
		if (active) {
			// Each kind of step is applied only if its model flag is still set and at least one
			// step is pending, so progress calls with nothing queued change nothing.
			boolean call_move = model.isReady() && (pendingMoveCount.get() > 0);
			boolean call_alpha = model.isPaused() && (pendingAlphaCount.get() > 0);
			boolean call_frame = model.isCyclic() && (pendingFrameCount.get() > 0);			
			if (call_move) {
				setX(nextX);
				setY(nextY);
				pendingMoveCount.decrementAndGet();
			}
			if (call_alpha) {
				setAlpha(currentAlpha);				
				int after = pendingAlphaCount.decrementAndGet();
				if (model.isDone() && after == 0) {
					pendingAlphaEnd = true;
					 
				}
			}
			if (call_frame) {								
				// currentFrameIndex is -1 once the frame has been shown; a further call with the
				// limit reached and no alpha end pending ends the cycle instead.
				if (currentFrameIndex != -1) {
					DisplayUtil.setBackgroundDrawable(this, model.getFrames()[currentFrameIndex]);
					currentFrameIndex = -1;
					int after = pendingFrameCount.decrementAndGet();
					// The last queued frame of the final loop turns cycling off and flags the end,
					// which setAngle delivers on its next call.
					if (loopLimitReached && after == 0) {
						model.setCyclic(false);
						pendingAnimationEnd = true;
					}
				} else if (loopLimitReached && !pendingAlphaEnd) {
					model.setCyclic(false);
					pendingAnimationEnd = true;
				}
			}
			if (call_move || call_frame || call_alpha) {
				for (AnimationListener listener: listeners) {
					listener.onStateChanged(this);
				}
			}
		}
	}


	@Override
	public void onStart() {		
		for (AnimationListener listener: listeners) {			
			listener.onAnimationEnd2(this);
		}
	}


	@Override
	public void setAngle(float time) {		
		if (active) {			
			// End events flagged in onProgress are delivered here first, before any new step is
			// scheduled.
			if (pendingAnimationEnd) {
				notifyAnimationDone();
			}
			if (pendingAlphaEnd) {
				notifyAlphaDone();
			}
			BoatModel model = models[currentModelIndex];
			if (model.isReady()) {
				// isVisible acts as a one-shot start request: it captures the current view
				// position and the start time, then is cleared so later ticks only wait out the
				// phase delay, e.g. phase 200 started at time 1000 moves from time 1200 on.
				if (model.isVisible()) {
					nextX = this.getX();
					nextY = this.getY();
					moveStartTime = time;
					moveDelay = model.getPhase();
					model.setVisible(false);
				}
				if ((time - (moveStartTime + moveDelay)) >= 0) {
					model.isVisible();
					applyMoveStep();
				} 
			} 
			if (model.isPaused() && !model.isDone()) {				
				// isInterpolating is the one-shot start request for the fade: it records the delay
				// and start time, sets alpha to the range start, then is cleared.
				if (model.isInterpolating()) {
					alphaDelay = model.getAlphaDelay();
					alphaTime = time;
					currentAlpha = model.getRangeStart();
					model.setInterpolating(false);
				}
				if ((time - (alphaTime + alphaDelay)) >= 0) {
					model.isInterpolating();
					applyAlphaStep();
				}
			}
			if (model.isCyclic()) {
				int mf = 0;
				// Right after resetState the frame rate is not added, so only the initial delay
				// applies: a frame index of 100 captured at time 50 shows the first frame at 150,
				// and later frames wait getFrameRate() after the previous one.
				if (!firstFrame) {
					mf = model.getFrameRate();
				}
				
				// isActive restarts the cycle, resetting the loop count and limit and taking the
				// current time as the trigger time.
				if (model.isActive()) {
					pendingDelay = model.getFrameIndex();
					lastTriggerTime = time;
					loopLimitReached = false;
					loopCount = 0;
					model.setActive(false);
				}
				
				if ((time - (lastTriggerTime + mf + pendingDelay)) >= 0) {					
					firstFrame = false;					
					advanceFrame();					
					// Moving the trigger time and clearing the initial delay makes later frames
					// spaced by the frame rate alone.
					lastTriggerTime  = time;
					pendingDelay = 0;					
				}
			}
			for (AnimationListener listener: listeners) {
				listener.onFrame(this);
			}
		}		
	}

	/**
	 * resetState must come first because setModels calls showFallbackFrame, which reads
	 * currentModelIndex.
	 */
	public AnimatedModelView(Context context) {
		super(context);	
		resetState();
		setModels(new BoatModel());
	}

	
	@Override
	public void onStop() {
		for (AnimationListener listener: listeners) {
			listener.onAnimationStarted(this);
		}			
	}


	/**
	 * Returns null when no models are set or the current index is past the end.
	 */
	public BoatModel getCurrentModelInUse() {
		if (models != null && models.length > currentModelIndex) {
			return models[currentModelIndex];
		}
		return null;
	}


	public BoatModel[] getModels() {
		return models;
	}


	public float getNextX() {
		return nextX;
	}


	public float getNextY() {
		return nextY;
	}

	@Override
	public void onReset() {
		active = false;
		DisplayUtil.setBackgroundDrawable(this, null);
		if (models != null) {
			for (BoatModel model: models) {
				if (model != null) {
					model.recycleAll();
				}
			}
		
			if (listeners != null) {
				for (AnimationListener listener : listeners) {
					if (listener != null) {
						listener.onAnimationEnd2(this);
					}
				}
				listeners.clear();
				listeners = null;
			}
			resetState();	
			models = null;
		}		
	}

	@Override
	public void onFinish() {
		active = false;
		if (models != null) {
			for (BoatModel model: models) {
				if (model != null) {
					model.recycleFramesExcept();
				}
			}			
		}		
	}

	public void addListener(AnimationListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onPause() {
		for (AnimationListener listener: listeners) {
			listener.onAnimationResumed(this);
		}
	}

	/**
	 * Positions past the end are ignored, so the previous model stays selected.
	 */
	public void setCurrentModelInUse(int position) {
		if (models != null && models.length > position) {
			currentModelIndex = position;
		}				
	}

	/**
	 * Shows the current model's fallback frame at once, so the array must hold a model at
	 * currentModelIndex.
	 */
	public void setModels(BoatModel...models) {		
		this.models = models;
		showFallbackFrame();
	}


	public void setNextX(float nextX) {
		this.nextX = nextX;
	}


	public void setNextY(float nextY) {
		this.nextY = nextY;
	}

	
	/**
	 * Shows the frame at the fallback index only if the model is loaded and the index is not -1.
	 */
	public void showFallbackFrame() {
		int slot = models[currentModelIndex].getFallbackIndex();
		if (models[currentModelIndex].isLoaded() && slot != -1)	{
			DisplayUtil.setBackgroundDrawable(this, models[currentModelIndex].getFrames()[slot]);
		}	
 	}
	
	/**
	 * Also creates a new listener list, so listeners added before the call are dropped, and sets
	 * active back to true.
	 */
	public void resetState() {		
		firstFrame = true;		
		moveStartTime = 0;
		alphaDelay = 0;
		pendingAlphaEnd = false;
		pendingAlphaCount = new AtomicInteger(0);
		currentAlpha = 0;
		loopCount = 0;
		lastTriggerTime = 0;
		pendingFrameCount = new AtomicInteger(0);
		pendingMoveCount = new AtomicInteger(0);
		nextX = 0;
		nextY = 0;
		currentFrameIndex = -1;
		loopLimitReached = false;
		active = true;
		currentModelIndex = 0;
		pendingAnimationEnd = false;		
		listeners = new ArrayList<AnimationListener>();
		endNotified = new AtomicBoolean(false);
	}

	public boolean isActive() {
		return active;
	}
}
