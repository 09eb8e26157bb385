/*
 * Drives a frame animation view from an array of AnimatedFrames models, of which only the one at
 * currentModelIndex is advanced and drawn. Each call to setAngle adds a fixed 33.33 to that
 * model's elapsed time and fires any pending finish events. It then starts new move, scroll, alpha
 * and frame steps once their delays have passed, and each started step raises a counter.
 * onProgress blends between the previous and target values by ratio, applies the result to the
 * view and lowers those counters. Loading runs on a ModelLoaderThread or in onFinished, and the
 * current frame is always published on the main thread.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GameImageViewInterpolated extends FrameLayout implements UpdateListener
{
    /**
     * Null after onReset; onProgress indexes this array directly, while the other readers copy it
     * to a local and check it for null first.
     */
    private AnimatedFrames[] models;
    /**
     * When false, setAngle and onProgress do nothing, and every advance method refuses to start a
     * step.
     */
    private boolean running;
    private List<AnimationListener> listeners;
	private AtomicInteger currentModelIndex;
	public int startIndex;
	public float offsetX;
	public float offsetY;
    public AtomicInteger pendingUpdates;

    @SuppressWarnings("unused")
	public GameImageViewInterpolated(Context context)
	{
		super(context);
        this.startIndex=0;
       // initState must run before setModels, because setModels publishes through
       // getCurrentModelInUse, which reads currentModelIndex.
       initState();
       setModels(new AnimatedFrames());
        currentModelIndex = new AtomicInteger(0);
    }

	public GameImageViewInterpolated(Context context, AttributeSet attrs)
    {
		super(context, attrs);
        initState();
        setModels(new AnimatedFrames());
        currentModelIndex = new AtomicInteger(0);
    }

    private void resetModels()
    {
        // Goes back to model 0; the array is copied to a local so the loop works on a single array
        // even if the field is replaced or nulled meanwhile.
        currentModelIndex.set(0);
        AnimatedFrames[] useModels = models;
        if (useModels != null)
        {
            for (AnimatedFrames model : useModels)
            {
                if (model != null)
                {
                    model.resetCounters();
                }
            }
        }
    }

    private void initState()
    {
        // onReset calls this after it nulls listeners, so this gives a fresh empty list for later
        // loops and also sets running back to true.
        running = true;
		currentModelIndex = new AtomicInteger(0);
		listeners = new ArrayList<AnimationListener>();
        pendingUpdates = new AtomicInteger(0);
    }

   
    private void advanceAlpha(AnimatedFrames model)
    {
        // Only acts when isCancelled() is true and the loop isn't complete. It adds the next step
        // to speed and clamps speed to 0..1, so 0.9 plus 0.3 gives 1.0, and it bumps frameCounter
        // so onProgress applies the value as alpha.
        if (running && model.isCancelled() && !model.isLoopComplete())
        {
            float alpha = model.advanceStep();
            model.speed += alpha;
            clampAlpha(model);
            model.frameCounter.incrementAndGet();
        }
    }

    private boolean advanceAnimationFrame(AnimatedFrames model)
    {
        // Returns false without changes when the view is not running, the model is uninitialized
        // or the model is paused.
        boolean proceed = running && model.isInitialized() && !model.paused;

        if (proceed)
        {
            // getStopFrame holds the order slot to show next, and -1 means nothing has been shown
            // yet.
            int frameNumber = model.getStopFrame();
            if (frameNumber == -1)
            {
                // no frame yet, start at the first one
                frameNumber = 0;
            }
            int size = model.getFrameOrder().length;
            // The frame chosen from the order is stored as the active frame, and onProgress draws
            // it and sets it back to -1.
            model.setActiveFrame(model.getFrameOrder()[frameNumber]);
            // Wraps to frame 0 after the last frame; with 4 order entries, entry 3 leads to 0.
            int futureFrameNumber = (frameNumber + 1) % size;
            if (!model.isReady())
            {
                if (model.paused)
                {

                    return false;
                }

                // count completed loops when wrapping around
                if (frameNumber > 0 && futureFrameNumber == 0)
                {
                    // With a one-slot order frameNumber is always 0, so a wrap is never counted
                    // and the model is never paused here.
                    model.resetCount++;
                    // should we pause the animations?
                    if (model.getDirection() == model.resetCount)
                    {
                        model.paused = true;
                    }
                }
            }

            // drawCount tells onProgress that a frame is waiting; fromFrame keeps the slot just
            // used and stopFrame keeps the next slot.
            model.drawCount.incrementAndGet();
            model.setFromFrame(frameNumber);
            model.setStopFrame(futureFrameNumber);
        }
        
        return proceed;
    }

    private void clampAlpha(AnimatedFrames model)
    {

        if (model.speed > 1.0f)
        {
            model.speed = 1.0f;
        }
        else if (model.speed < 0.0f)
        {
            model.speed = 0.0f;
        }
    }

    private boolean advanceScroll(AnimatedFrames model)
    {
        // Only acts while isDirty() is true; idleTicks is the pending count that onProgress checks
        // and lowers.
        boolean canDo = running && model.isDirty();

        if (canDo)
        {
            // The old target becomes the start, and the new target moves by minus the model's
            // pivot values, truncated to int. For example, target 100 with getPivotX 20 gives
            // start 100 and target 80.
            model.previousScrollX = model.targetScrollX;
            model.targetScrollX = (int) (model.previousScrollX - model.getPivotX());
            model.previousScrollY = model.targetScrollY;
            model.targetScrollY = (int) (model.previousScrollY - model.getPivotY());
            model.idleTicks.incrementAndGet();
        }

        return canDo;
    }

    private boolean advanceTranslation(AnimatedFrames model)
    {
        boolean canDo = running && model.isStopped();

        if (canDo)
        {
            // accel holds the start and offset the new target, moved by getRotationX/Y. For
            // example, offsetX 50 with getRotationX 10 gives start 50 and target 60.
            model.accelX = model.offsetX;
            model.offsetX = model.accelX + model.getRotationX();
            model.accelY = model.offsetY;
            model.offsetY = model.accelY + model.getRotationY();
            model.idleCount.incrementAndGet();
        }

        return canDo;
    }

    private void finishAlpha(AnimatedFrames model)
    {
        // Each listener is told first, then the subclass hook runs, and then model.running is
        // cleared, since setAngle reads that field as the alpha-finished flag.
        for (AnimationListener listener : listeners)
        {
            listener.onModelEvent(this, model.slotId, AnimatedModelView.AnimationEvent.ALPHA);
        }

        onAnimationEvent(model, AnimatedModelView.AnimationEvent.ALPHA);
        model.running = false;
    }

    private void finishAnimation(AnimatedFrames model)
    {
        // getAndSet checks and marks recycled in one step, so the ANIMATION event is sent only
        // while recycled was false; clearing finished afterwards stops setAngle from calling this
        // again.
        if (!model.recycled.getAndSet(true))
        {
            for (AnimationListener listener : listeners)
            {
                listener.onModelEvent(this, model.slotId, AnimatedModelView.AnimationEvent.ANIMATION);
            }

            onAnimationEvent(model, AnimatedModelView.AnimationEvent.ANIMATION);
            model.finished = false;
        }
    }
    // interface to subclasses
    public void onAnimationEvent(AnimatedFrames model, AnimatedModelView.AnimationEvent event)
    {
        // does nothing by default
    }

	// api to drive ME

	public void stopAnimations()
    {		
		// Listeners get onAnimationPaused, then every model's counters are reset with model 0
		// current, and that model's frame is published.
		for (AnimationListener l : listeners)
        {
            l.onAnimationPaused(this);
        }

        resetModels();
        publishCurrentFrame();		
	}

	public void resetCurrentModel()
	{
        AnimatedFrames currentModel = getCurrentModelInUse();
        if (currentModel != null)
		{
            currentModel.resetCounters();
		}
	
		publishCurrentFrame();
	}

	public void stopCurrentModel()
	{	
		AnimatedFrames currentModel = getCurrentModelInUse();
		currentModel.rewind();
	}

    public void publishCurrentFrame()
    {
        AnimatedFrames model = getCurrentModelInUse();
        // Publishes getToFrame, not the active frame, so this shows a still frame outside the tick
        // path, after loading or a reset.
        int stopFrame = model.getToFrame();

        if (model.isBuilt())
        {
            // stopFrame may be -1; nothing is published then
            if (stopFrame != -1)
            {
                DisplayUtil.setBackgroundDrawable(this, model.getFrames()[stopFrame]);
            }
        }
    }

	@Override
	public void onProgress(double ratio)
    {
		// Here ratio blends start and target: 0 gives the start and 1 gives the target. Each track
		// below applies only when setAngle has left it a pending count, and lowers that count
		// afterwards.
		AnimatedFrames model = models[currentModelIndex.get()];
		
		if (running)
		{
            boolean hasMove = model.isStopped() && model.idleCount.get() > 0;
            boolean hasAlpha = model.isCancelled() && model.frameCounter.get() > 0;
            boolean hasFrame = model.isInitialized() && model.drawCount.get() > 0;
            boolean hasRotate = model.isDirty() && model.idleTicks.get() > 0;

            
			if (hasMove)
			{
                // The move blends accel and offset linearly; start 50, target 60 and ratio 0.25
                // give 50*0.75 + 60*0.25 = 52.5.
                double k1 = (model.offsetX * ratio);
                double k2 = (model.accelX * (1 - ratio));
				float x1 = (float) (k1 + k2);
                k1 = (model.offsetY * ratio);
                k2 = (model.accelY * (1 - ratio));
				float y1 = (float) (k1 + k2);
				setX(x1);
				setY(y1);
                model.idleCount.decrementAndGet();
			}
			
			if (hasRotate)
			{
				if (model.targetScrollX != model.previousScrollX)
				{
					// Adding .5 before the int cast rounds the value; start 100, target 81 and
					// ratio 0.5 give 90.5 + .5, which is 91. An axis with no change is skipped.
					int scrollX = (int) ((model.targetScrollX * ratio) + (model.previousScrollX * (1 - ratio)) + .5);
					setScrollX(scrollX);
				}
				
				if (model.previousScrollY != model.targetScrollY)
				{
					int scrollY = (int) ((model.targetScrollY * ratio) + (model.previousScrollY * (1 - ratio)) + .5);
					setScrollY(scrollY);
				}
				
				model.idleTicks.decrementAndGet();
			}

			if (hasAlpha)
	        {
	            // speed is already clamped to 0..1 by advanceAlpha.
	            float alpha = model.speed;
	            setAlpha(alpha);
	            int count = model.frameCounter.decrementAndGet();
	
	            // Once the loop is complete and no alpha steps are left, running is set, and the
	            // next setAngle sends the ALPHA event through finishAlpha.
	            if (model.isLoopComplete() && count == 0)
	            {
	            	model.running = true;
	            }
	        }
			
			if (hasFrame)
			{
				// This is -1 when no new frame was queued since the last draw, because each draw
				// resets it to -1 below.
				int number = model.getActiveFrame();

                if (number != -1) {

                    BitmapDrawable frame;
                    // An out-of-range frame is logged with the model state and the first resource
                    // name, then rethrown, so the failure still surfaces.
                    try {
                        frame = model.getFrames()[number];
                    } catch (Exception oobe)
                    {
                        Log.d("dd","apa error publish: state "+model.modelState+", frame to publish "+number+"resname "
                                + getResources().getResourceName(model.getFrameResIds()[0]));
                        throw oobe;
                    }
                    DisplayUtil.setBackgroundDrawable(this, frame);
					model.setActiveFrame(-1);
					int active = model.drawCount.decrementAndGet();

					// When a model paused by its loop limit has no draws left, it is uninitialized
					// and marked finished; the next setAngle turns that into the ANIMATION event.
					if (model.paused && active == 0)
					{
						model.setInitialized(false);
						model.finished = true;
					}
				}
                else {

                    if (model.paused && model.running == false)
                    {
                        // the animation has finished and
                        // the queue is empty
                        Log.d("papa","ending animations since it's good");
                        model.setInitialized(false);
						model.finished = true;
                    }
                }
			}
			
			// Listeners get onStateChanged after every progress call while running, even when no
			// track applied.
			for (AnimationListener l : listeners)
	        {
	            l.onStateChanged(this);
	        }
		}
	}

	@Override
	public void onStart()
	{
		for (AnimationListener l : listeners)
        {
            l.onAnimationEnd2(this);
        }
	}

	@Override
	public void setAngle(float arg0)
	{
        // arg0 is ignored, and time advances by a fixed 33.33 on each call, so every delay below
        // is counted in calls, not wall-clock time.
        if (running)
        {
            // check for events
            AnimatedFrames model = getCurrentModelInUse();
            model.elapsed += 33.333333333333336;
            boolean canFinish = model.finished;
            // Finish events run before any new step starts, so an end set by the last onProgress
            // is reported first.
            if (canFinish)
            {
                finishAnimation(model);
            }

            canFinish = model.running;
            if (canFinish)
            {
                finishAlpha(model);
            }
            boolean canDo = model.isStopped();

            if (canDo)
            {
                boolean isRepeat = model.isRepeating();

                // A repeat restarts the move track from the view's current position, with
                // startTime 0.
                if (isRepeat)
                {
                    model.accelX = getX();
                    model.accelY = getY();
                    model.offsetX = model.accelX;
                    model.offsetY = model.accelY;
                    model.startTime = 0;
                    model.setRepeating(false);
                }

                // A move step is due once elapsed reaches startTime plus repeatCount. For example,
                // from elapsed 0 with repeatCount 100, it first fires on the third call. Since
                // neither value changes here, it then fires on every later call.
                boolean timeToAdvance = model.elapsed - (model.startTime + model.repeatCount) >= 0;

                if (timeToAdvance)
                {
                    advanceTranslation(model);
                }
            }

            canDo = model.isDirty();

            if (canDo)
            {
                boolean isWrapAround = model.isWrapAround();
                // A wrap-around restarts the scroll track at the view's current scroll, with no
                // extra delay.
                if (isWrapAround)
                {
                    model.previousScrollX = getScrollX();
                    model.previousScrollY = getScrollY();
                    model.targetScrollX = model.previousScrollX;
                    model.targetScrollY = model.previousScrollY;
                    model.maxFrames = 0;
                    model.setWrapAround(false);
                }

                // A scroll step is due once elapsed reaches totalFrames2 plus maxFrames.
                boolean timeToAdvance = model.elapsed - (model.totalFrames2 + model.maxFrames) >= 0;

                if (timeToAdvance)
                {
                    advanceScroll(model);
                }
            }


            canDo = model.isCancelled() && !model.isLoopComplete();

            if (canDo)
            {
                // are we doing an auto set
                boolean autoAdvance = model.isAutoAdvance();
                // Auto advance seeds the alpha track: it takes its delay from getTotalFrames, its
                // start time from now and its starting speed from getStartX.
                if (autoAdvance)
                {
                    model.totalFrames = model.getTotalFrames();
                    model.lastRotation = model.elapsed;
                    model.speed = model.getStartX();
                    model.setAutoAdvance(false);
                }

                // An alpha step is due once totalFrames has passed since lastRotation. Since
                // neither value changes after seeding, the step then fires on every call until the
                // loop completes.
                boolean timeToAdvance = model.elapsed - (model.lastRotation + model.totalFrames) >= 0;
                if (timeToAdvance)
                {
                    advanceAlpha(model);
                }
            }
            {
                double frameTime = 0;
                if (model.isInitialized())
                {
                    if (model.isLooping())
                    {
                        // Looping restarts the frame track: frameIndex becomes a one-off delay
                        // from getAlpha, the model is unpaused, and frameTime is 0, so the first
                        // frame waits only that delay.
                        model.frameIndex = model.getAlpha();
                        model.lastTime = model.elapsed;
                        model.paused = false;
                        model.setLooping(false);
                        frameTime = 0;
                    }
                    else
                    {
                        frameTime = model.getFrameInterval();
                    }

                    // For example, with lastTime 0, interval 60 and frameIndex 0, the frame is not
                    // due at 33.3 but is due at 66.7.
                    boolean timeToAdvance = model.elapsed - (model.lastTime + frameTime + model.frameIndex) >= 0;

                    if (timeToAdvance)
                    {
                        model.visible = false;
                        advanceAnimationFrame(model);
                        // lastTime moves to now and the one-off delay is cleared, so later frames
                        // wait only the interval; this happens even when advanceAnimationFrame
                        // returns false.
                        model.lastTime = model.elapsed;
                        int incrementFrame = 0;
                        model.frameIndex = incrementFrame;
                    }
                }
            }

            for (AnimationListener l : listeners)
            {
                l.onFrame(this);
            }
        }
	}

	public void addListener2(AnimationListener animationListener)
	{
		listeners.add(animationListener);
	}

	@Override
	public void onStop()
	{
		for (AnimationListener l : listeners)
        {
            l.onAnimationStarted(this);
        }
	}

	public AnimatedFrames getCurrentModelInUse()
	{
		AnimatedFrames model = null;
		int index = currentModelIndex.get();
		AnimatedFrames[] useModels = models;
		
		// Returns null when models is null or the index is past its end.
		if (useModels != null && useModels.length > index)
		{
			model = useModels[index];
		}
		
		return model;
	}

	public int getCurrentModelIndexInUse()
	{
		return currentModelIndex.get();
	}

	public AnimatedFrames[] getModels()
	{
		return models;
	}

	@Override
	public void onReset()
	{
		// While models are set, each one is released and listeners get onAnimationEnd2 before the
		// list is emptied. initState then sets running back to true with a fresh list and
		// counters, and models becomes null. With models already null, only running and the
		// background are cleared.
		running = false;
        DisplayUtil.setBackgroundDrawable(this,null);
		AnimatedFrames[] useModels = models;
		
		if (useModels != null)
		{
			for (AnimatedFrames model : useModels)
			{
				if (model != null)
				{
					model.release();
				}
			}

            if (listeners != null)
            {
                for (AnimationListener l : listeners)
                {

                    if (l != null)
                    {
                        l.onAnimationEnd2(this);
                    }
                }

                listeners.clear();
                listeners = null;

            }
			
			initState();
			models = null;
		}
	}

	@Override
	public void onFinish()
	{
		// Stops ticks and lets each model release the frames it no longer needs, using this view.
		running = false;
		AnimatedFrames[] useModels = models;
		 
		if (useModels != null)
		{
			for (AnimatedFrames model : useModels)
			{
				if (model != null)
				{
					model.releaseUnusedFrames(this);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		for (AnimationListener l : listeners)
        {
            l.onAnimationResumed(this);
        }
	}

	public synchronized void setFrameData(int[] resids, int[] order)
	{

        // The background is cleared before the frames are replaced. The method is synchronized, so
        // it cannot overlap onFinished on the same view.
        DisplayUtil.setBackgroundDrawable(this,null);
        getCurrentModelInUse().replaceFramesWithOrder(resids, order);
	}

	public boolean isRunning() {
		return running;
	}

	public synchronized void onFinished()
	{
		AnimatedFrames model = getCurrentModelInUse();
        // Loading is skipped when there is no current model or that model is already built.
        boolean done = model == null || model.isBuilt();

		if (!done)
		{	
			// lazy initialization
			for (AnimatedFrames m : models)
			{
				if (m != null)
				{
					m.loadIfNeeded(getResources());
				}
			}
			
			// The frame is published right away on the main thread; from any other thread it is
			// posted to run there.
			if (Looper.getMainLooper().getThread() == Thread.currentThread())
	        {
	            publishCurrentFrame();
	        }
	        else
	        {
	            // loading may take place in a worker thread
	            // but we must finish intialization in the 
	            // ui thread
	            post(new Runnable()
	            {
	                @SuppressWarnings("synthetic-access")
	                @Override
	                public void run()
	                {
	                    publishCurrentFrame();
	                }
	            });
	        }
		}		
	}

	public void setCurrentModelInUse(int index)
	{
		AnimatedFrames[] useModels = models;
		
		// The call is ignored when models is null or the index is past its end.
		if (useModels != null && useModels.length > index)
		{
			currentModelIndex.set(index);
		}
	}

	public void setModels(AnimatedFrames... models)
	{
		// The given array itself is stored; called with an existing array, varargs passes that
		// same array, so later changes to it are seen here.
		this.models = models;
		publishCurrentFrame();
	}

	public void loadModelsAsync(CompletionListener done)
	{
		AnimatedFrames model = getCurrentModelInUse();
		// No thread starts when there is no current model or it is already built, and done is then
		// never called.
		boolean canDo = model != null && !model.isBuilt();
		
		if (canDo)
		{
			ModelLoaderThread t = new ModelLoaderThread(this, done, models);
			t.start();
		}
	}

    public void stopModels()
    {
        AnimatedFrames[] useModels = this.models;

        if (useModels != null)
        {
            for (AnimatedFrames model : useModels)
            {
                if (model != null)
                {
                    // Each non-null model is reset through resetPlayback; the current index and
                    // running are left as they are.
                    model.resetPlayback();
                }
            }
        }
    }

    private static class ModelLoaderThread extends Thread
	{
		/**
		 * The view and the models are held weakly, so this thread does not keep them alive. If the
		 * view is gone by the end of run, neither the publish nor onComplete happens.
		 */
		private WeakReference<GameImageViewInterpolated> viewRef;
		private CompletionListener listener;
		private WeakReference<AnimatedFrames[]> modelsRef;
		
		ModelLoaderThread(GameImageViewInterpolated view,
                          CompletionListener done, AnimatedFrames[] models)
		{
			viewRef = new WeakReference<>(view);
			listener = done;
			modelsRef = new WeakReference<>(models);
		}
		
		@Override
		public void run()
		{
			AnimatedFrames[] useModels = modelsRef.get();
			
			// An empty or collected models array means no load and no callback.
			if (useModels != null && useModels.length > 0)
			{
				for (AnimatedFrames model : useModels)
				{
					if (model != null)
					{
						GameImageViewInterpolated view = viewRef.get();
								
						if (view != null)
						{
							model.loadIfNeeded(view.getResources());
						}
					}
				}

				// Copied to a local because run nulls the fields at its end, possibly before the
				// posted Runnable executes.
				CompletionListener done = listener;
				
				final GameImageViewInterpolated view = viewRef.get();

				if (view != null)
				{	
					// Publishing and the completion callback both run on the main looper, after
					// every model has been loaded.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@SuppressWarnings("synthetic-access")
						@Override
						public void run()
						{
							view.publishCurrentFrame();
							Log.d("dd","run: donelistner null ? "+(done == null)+" realdone null ? "+ (listener == null));
							if (done != null)
							{
								done.onComplete(true);
							}
						}
					});
				}	
			}
			
			viewRef = null;
			listener = null;
			modelsRef = null;
		}
	}	
}
