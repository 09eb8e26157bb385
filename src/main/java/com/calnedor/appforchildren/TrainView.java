/*
 * Assembles a locomotive front view and a smoke view inside the inherited track and lets callers
 * drive them through model flags and state numbers. buildScene has to run first, because
 * registerTicks, attachHand and most getters and setters use those views without null checks.
 * attachHand in turn must come before the hand and bell methods. onProgress hides the smoke once
 * its model reaches frame index 4 in state 101.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class TrainView extends TrainLayout {
    private GameImageViewInterpolated frontView, smokeView;
    private TrainDriverView driverView;

    public TrainView(Context context) {
        super(context);
    }

    @Override
    public void onProgress(double blend) {
        super.onProgress(blend);
        AnimatedFrames frames = smokeView.getCurrentModelInUse();
        if (frames != null) {
            // Index 4 is the last entry of the smoke frame order. State 100, which buildScene
            // sets, never triggers the hide.
            if (frames.getFromFrame() == 4 && frames.modelState.get() == 101) {
                smokeView.setAlpha(0);
            }
        }
    }

    @Override
    public void registerTicks(ViewRegistry registry) {
        super.registerTicks(registry);
        registry.addVisitor(frontView);
        registry.addVisitor(smokeView);
    }

    public int getBellState() {
        AnimatedFrames frames = frontView.getCurrentModelInUse();
        // Returns 2 when there is no model, the same value setFrontActive stores. The bell
        // listener sets the state back to 1 on each model event.
        return frames != null ? frames.modelState.get() : 2;
    }

    public int getIndexOfFront() {
        return track.indexOfChild(frontView);
    }

    public int getIndexOfHand() {
        return track.indexOfChild(driverView.handView);
    }

    public int getSmokeState() {
        AnimatedFrames frames = smokeView.getCurrentModelInUse();
        // Returns 100 when there is no model, which matches the smoke's starting state from
        // buildScene.
        return frames != null ? frames.modelState.get() : 100;
    }

    public void attachHand(TrainDriverView driverView) {
        this.driverView = driverView;
        // Both views are inserted at the locomotive's index, hand last. The child order becomes
        // hand, driver, front, smoke, so the locomotive draws over both.
        int index = track.indexOfChild(frontView);
        track.addView(driverView, index);
        track.addView(driverView.handView, index);
    }

    public void buildScene() {
        int maxWidthPx = DisplayUtil.scaleWidthRound(359);
        int maxHeightPx = DisplayUtil.scaleHeightRound(285);
        frontView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(maxWidthPx, maxHeightPx, Gravity.START| Gravity.TOP);
        frontView.setLayoutParams(lp);
        final AnimatedFrames frames = new AnimatedFrames(0, false);
        frames.setFrameResIds(R.drawable.train_locomotive_0_default, R.drawable.train_locomotive_0_bell_0, R.drawable.train_locomotive_0_bell_1);
        // These are indexes into the three drawables: image 1 three times, image 2 twice,
        // alternating, then ending on image 0.
        frames.setFrameOrder(1,2,1,2,1,0);
        frames.setReady(false);
        frames.setFrameDuration(12);
        frames.setToFrame(0);
        frames.setReversed(true);
        frames.setInitialized(false);
        frames.modelState.set(1);
        // The listener captures frames, so every model event resets this model, even after
        // setFrontActive has set its state to 2.
        frontView.addListener2(new AnimationListener.AbstractAnimationListener() {

            @Override
            public void onFrame(UpdateListener target) {

            }

            @Override
            public void onStateChanged(UpdateListener target) {

            }

            @Override
            public void onModelEvent(UpdateListener target, int modelIndex, AnimatedModelView.AnimationEvent event) {
                super.onModelEvent(target, modelIndex, event);
                // return the bell to its resting state after each event
                frames.modelState.set(1);
            }
        });
        frontView.setModels(frames);
        frontView.onFinished();
        int smokeWidthPx = DisplayUtil.scaleWidthRound(472);
        int smokeHeightPx = DisplayUtil.scaleHeightRound(336);
        smokeView = new GameImageViewInterpolated(getContext());
        lp = new FrameLayout.LayoutParams(smokeWidthPx, smokeHeightPx, Gravity.START| Gravity.TOP);
        // Lines up the smoke's right edge with the locomotive's. At a scale of 1 this is 359 - 472
        // = -113, so the smoke overhangs 113 px to the left, and topMargin lifts it 280 units.
        lp.leftMargin = maxWidthPx - smokeWidthPx;
        lp.topMargin = DisplayUtil.scaleHeightRound(-280);
        smokeView.setLayoutParams(lp);
        AnimatedFrames smokeFrames = new AnimatedFrames(0, false);
        smokeFrames.setFrameResIds(R.drawable.train_smoke_0, R.drawable.train_smoke_1, R.drawable.train_smoke_2, R.drawable.train_smoke_3, R.drawable.train_smoke_4);
        smokeFrames.setFrameOrder(0,1,2,3,4);
        smokeFrames.setReady(true);
        smokeFrames.setFrameDuration(12);
        smokeFrames.setToFrame(0);
        smokeFrames.setInitialized(false);
        smokeFrames.modelState.set(100);
        smokeView.setModels(smokeFrames);
        smokeView.onFinished();
        init(maxWidthPx, maxHeightPx);
        // The negative margins place the smoke outside the view bounds, so neither this layout nor
        // track clips its children.
        setClipChildren(false);
        track.setClipChildren(false);
        track.addView(frontView);
        track.addView(smokeView);
    }

    public void stopFront() {
        frontView.stopAnimations();
    }

    public void stopSmoke() {
        if (smokeView != null) {
            smokeView.stopAnimations();
        }
    }

    public void setSmokeVisible(boolean active) {
        if (smokeView != null) {
            smokeView.setAlpha(active ? 1f : 0);
        }
    }

    public void setFrontActive(boolean active) {
        frontView.getCurrentModelInUse().setInitialized(active);
        frontView.getCurrentModelInUse().modelState.set(2);
    }

    /**
     * Ringing puts the driver into the bell animation (driver state 2), which TrainFragment's
     * driver listener waits for to show the hand; attachHand must run first.
     */
    public void setBellRinging(boolean ringing) {
        // Passing false leaves the driver as it is.
        if (ringing) {
            driverView.showBellDriver();
        }
    }

    public void setHandActive(boolean active) {
        // Toggles the driver view's model, not the model of handView.
        AnimatedFrames frames = driverView.getCurrentModelInUse();
        if (frames != null) {
            frames.setInitialized(active);
        }
    }

    public void setSmokeActive(boolean active) {
        // turn on/off the smoke
        AnimatedFrames frames = smokeView.getCurrentModelInUse();
        if (frames != null) {
            frames.setInitialized(active);
            // Unlike setSmokeVisible, this also toggles the model's initialized flag, and it does
            // nothing when smokeView has no model.
            smokeView.setAlpha(active ? 1f : 0);
        }
    }

    public void setSmokeState(int state) {
        AnimatedFrames frames = smokeView.getCurrentModelInUse();
        if (frames != null) {
            frames.modelState.set(state);
        }
    }

}
