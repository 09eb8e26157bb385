/*
 * Switches one animated view between four tools, each with its own idle and active frame sets
 * filled in by subclasses. Each setter turns the current model off, swaps in the tool's frames,
 * and sets its frame duration and ready flag. It then stops and restarts the animation and turns
 * the model on again. The spray and squirt sets are marked ready, and the can and bubble sets are
 * not.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.util.Log;

public class WateringToolView extends GameImageViewInterpolated {

    protected int[] canIdleFrames;
    protected int[] sprayIdleFrames;

    protected int[] bubbleIdleFrames;

    protected int[] squirtIdleFrames;
    protected int[] canActiveFrames;
    protected int[] sprayActiveFrames;

    protected int[] bubbleActiveFrames;

    protected int[] squirtActiveFrames;

    public WateringToolView(Context context) {
       super(context);
    }

    public void setSprayImages(){
        AnimatedFrames frames=getCurrentModelInUse();
        if(frames!=null) {
            frames.setInitialized(false);
            this.setFrameData(sprayIdleFrames, sprayActiveFrames);
            frames.setFrameDuration(12);
            frames.setReady(true);
            stopAnimations();
            onFinished();
            frames.setInitialized(true);
        }
    }

    public void setBubbleImages() {
        AnimatedFrames frames=getCurrentModelInUse();
        if(frames!=null) {
            frames.setInitialized(false);
            setFrameData(bubbleIdleFrames, bubbleActiveFrames);
            // Only the bubble set loads its frames here, before the model is re-enabled.
            frames.loadIfNeeded(getResources());
            frames.setFrameDuration(8);
            frames.setReady(false);
            stopAnimations();
            onFinished();
            frames.setInitialized(true);
        }
    }

    public void setSquirtImages(){
        AnimatedFrames frames=getCurrentModelInUse();
        if(frames!=null) {
            frames.setInitialized(false);
            setFrameData(squirtIdleFrames, squirtActiveFrames);
            frames.setFrameDuration(7);
            frames.setReady(true);
            stopAnimations();
            onFinished();
            frames.setInitialized(true);
        }
    }

    public void setWateringCanImages() {
        Log.d("dd", "setWateringCanImages: ");
        // Needs a model already set; the other setters skip when it is null.
        AnimatedFrames frames=getCurrentModelInUse();
        frames.setInitialized(false);
        setFrameData(canIdleFrames, canActiveFrames);
        frames.setFrameDuration(10);
        frames.setReady(false);
        stopAnimations();
        onFinished();
        frames.setInitialized(true);
    }
}
