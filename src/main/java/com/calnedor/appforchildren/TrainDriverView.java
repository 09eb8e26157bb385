/*
 * Shows a train driver as one of two frame animations on a GameImageViewInterpolated, on top of a
 * static background and with an optional hand image. initDrivers builds the default and bell
 * AnimatedFrames, registers them as models 0 and 1 and sets the no-hand background. It has to run
 * before showDefaultDriver or showBellDriver, which switch the current model and dereference both
 * models. releaseBackground and onReset recycle the bitmaps this view set up.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TrainDriverView extends GameImageViewInterpolated {

    private AnimatedFrames defaultDriver;
    private AnimatedFrames bellDriver;
    /**
     * 1 after showDefaultDriver, 2 after showBellDriver.
     */
    public int driverState;
    public int frameIndex ;
    public ImageView handView;
    private BitmapDrawable background;

    /**
     * Both models are marked uninitialized before model 0 is selected and reset, then only the
     * default model is marked initialized again.
     */
    public void showDefaultDriver() {

        this.driverState = 1;

        this.bellDriver.setInitialized(false);
        this.defaultDriver.setInitialized(false);
        this.setCurrentModelInUse(0);
        this.resetCurrentModel();
        this.defaultDriver.setInitialized(true);
    }

    /**
     * Same switch as showDefaultDriver but to model 1, with frameIndex first set back to 0.
     */
    public void showBellDriver() {

        this.frameIndex = 0;
        this.driverState = 2;
        this.defaultDriver.setInitialized(false);
        this.bellDriver.setInitialized(false);
        this.setCurrentModelInUse(1);
        this.resetCurrentModel();
        this.bellDriver.setInitialized(true);
    }


    public void initDrivers() {

        // default driver with no hand
        defaultDriver = new AnimatedFrames();
        defaultDriver.setFrameResIds(
                R.drawable.train_driver_default_0,
                R.drawable.train_driver_default_1,
                R.drawable.train_driver_default_2);
        // The order indexes the three frames and has 14 entries, so it spans more than the
        // frame count.
        defaultDriver.setFrameOrder(0,1,0,0,1,2,0,1,0,0,0,0,1,2);
        defaultDriver.setToFrame(0);
        defaultDriver.setFrameDuration(16);
        defaultDriver.setInitialized(false);
        defaultDriver.setReady(true);
        defaultDriver.modelState.set(1);

        bellDriver = new AnimatedFrames();
        bellDriver.setFrameResIds(
                R.drawable.train_driver_bell_0,
                R.drawable.train_driver_bell_1,
                R.drawable.train_driver_bell_2,
                R.drawable.train_driver_bell_3,
                R.drawable.train_driver_bell_4);
        bellDriver.setFrameOrder(0, 1, 2, 3, 2, 4, 2, 1, 1);
        bellDriver.setToFrame(0);
        bellDriver.setFrameDuration(13);
        bellDriver.setInitialized(false);
        bellDriver.setReversed(true);

        // Argument order sets the indices: model 0 is defaultDriver and model 1 is bellDriver.
        this.setModels(defaultDriver, bellDriver);

        this.onFinished();

        this.showNoHand();
        return;
    }

    public TrainDriverView(Context context) {

        super(context);
    }

    /**
     * When the stored drawable is still the view's background, the view's background is recycled,
     * otherwise its bitmap is recycled directly; clearing the field makes repeat calls do nothing.
     */
    public void releaseBackground() {

        if (this.background != null) {
            if (this.getBackground() == this.background) {
                DisplayUtil.recycleViewBackground(this);

            } else {
                DisplayUtil.recycleBitmap(this.background.getBitmap());
            }
            this.background = null;
        }
    }

    /**
     * Builds a hand ImageView sized from 183 by 135 scaled units at the given margins and hides it
     * with alpha 0; this method does not attach it to any parent.
     */
    public void addHandImage(int leftMargin, int topMargin) {
        this.handView = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(183), DisplayUtil.scaleHeightRound(135), Gravity.START | Gravity.TOP);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        this.handView.setLayoutParams(params);

        DisplayUtil.setBackgroundResource(this.getResources(), handView, R.drawable.train_driver_bell_hand);
        this.handView.setAlpha(0);
    }

    public void showNoHand() {

        this.background = DisplayUtil.getDrawable(getResources(), R.drawable.train_driver_default_no_hand);

        DisplayUtil.setBackgroundDrawable(this,
                this.background);
    }

    @Override
    public void onReset() {
        super.onReset();
        this.releaseBackground();

        // The hand's background is recycled and the view dropped, so setHandVisible has nothing to
        // act on afterwards.
        if (this.handView != null) {

            DisplayUtil.recycleViewBackground(this.handView);
            this.handView = null;
        }
    }

    /**
     * Does nothing before addHandImage or after onReset.
     */
    public void setHandVisible(boolean visible) {

        if (this.handView != null) {
            this.handView.setAlpha(visible ? 1.0f : 0.0f);
        }
    }


}
