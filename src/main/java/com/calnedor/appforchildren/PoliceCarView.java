/*
 * Builds a police car from layered views for variant 0 or 1 and animates it through AnimatedFrames
 * models. setup must run first: it creates carFrame, which holds the officer, the flashing lights
 * and both window bars, while the car body and the siren lamp are added straight to this view,
 * above carFrame. The body's state listener lifts carFrame and the lamp on its frames 0 and 2 to
 * make a bounce, and the lights' listener blinks the lamp in step with the light frames.
 * setLightsOn turns the lights on or off, and release unregisters the three animated views and
 * recycles the image backgrounds.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PoliceCarView extends GameImageViewInterpolated {
    /**
     * One {x, y} offset in design units per variant, with row 0 for variant 0 and row 1 for
     * variant 1.
     */
    public final int[][] basePositions;
    GameImageViewInterpolated carView;
    FrameLayout carFrame;
    private final int[][] carModelFrames;
    private final int[][] carRects;
    GameImageViewInterpolated flashingLightsView;
    private final int[][] lightsRects;
    private final int layer;
    GameImageViewInterpolated officerView;
    private final int[][] officerRects;
    ImageView sirenLamp;
    private final int[][] sirenRects;
    private int variant;
    ImageView windowBarBack;
    private final int[][] windowBarImages;
    ImageView windowBarFront;

    public PoliceCarView(final Context context) {
        super(context);
        this.layer = 12;
        this.basePositions = new int[][]{new int[]{-20, 77}, new int[]{21, 26}};
        // Each rect is {x, y, width, height}. For example, variant 0's officer gets x = 616 +
        // (-20) = 596 and y = 67 + 77 = 144 before scaling, while width 148 and height 147 are
        // scaled without any offset.
        this.officerRects = new int[][]{new int[]{DisplayUtil.roundScaleWidth(this.basePositions[0][0] + 616), DisplayUtil.roundScaleHeight(this.basePositions[0][1] + 67), DisplayUtil.scaleWidthRound(148), DisplayUtil.scaleHeightRound(147)}, new int[]{DisplayUtil.roundScaleWidth(this.basePositions[1][0] + 628), DisplayUtil.roundScaleHeight(this.basePositions[1][1] + 144), DisplayUtil.scaleWidthRound(132), DisplayUtil.scaleHeightRound(131)}};
        this.carRects = new int[][]{new int[]{DisplayUtil.roundScaleWidth(this.basePositions[0][0]), DisplayUtil.roundScaleHeight(this.basePositions[0][1]), DisplayUtil.scaleWidthRound(918), DisplayUtil.scaleHeightRound(377)}, new int[]{DisplayUtil.roundScaleWidth(this.basePositions[1][0]), DisplayUtil.roundScaleHeight(this.basePositions[1][1]), DisplayUtil.scaleWidthRound(833), DisplayUtil.scaleHeightRound(428)}};
        // Every rect scales its design position with the base added first, so the parts keep
        // their places relative to each other on any screen.
        this.lightsRects = new int[][]{new int[]{DisplayUtil.roundScaleWidth(this.basePositions[0][0] + 431), DisplayUtil.roundScaleHeight(this.basePositions[0][1] - 73), DisplayUtil.scaleWidthRound(259), DisplayUtil.scaleHeightRound(272)}, new int[]{DisplayUtil.roundScaleWidth(this.basePositions[1][0] + 474), DisplayUtil.roundScaleHeight(this.basePositions[1][1] - 64), DisplayUtil.scaleWidthRound(276), DisplayUtil.scaleHeightRound(290)}};
        this.sirenRects = new int[][]{new int[]{DisplayUtil.roundScaleWidth(this.basePositions[0][0] + 515), DisplayUtil.roundScaleHeight(this.basePositions[0][1]), DisplayUtil.scaleWidthRound(113), DisplayUtil.scaleHeightRound(69)}, new int[]{DisplayUtil.roundScaleWidth(this.basePositions[1][0] + 564), DisplayUtil.roundScaleHeight(this.basePositions[1][1] + 22), DisplayUtil.scaleWidthRound(121), DisplayUtil.scaleHeightRound(74)}};
        // Four body frames per variant, which setCar plays in the order 0 to 3.
        this.carModelFrames = new int[][]{new int[]{R.drawable.policecar_car0_default_0, R.drawable.policecar_car0_default_1, R.drawable.policecar_car0_default_2, R.drawable.policecar_car0_default_3}, new int[]{R.drawable.policecar_car1_default_0, R.drawable.policecar_car1_default_1, R.drawable.policecar_car1_default_2, R.drawable.policecar_car1_default_3}};
        // In each pair, index 0 is drawn on windowBarBack and index 1 on windowBarFront.
        this.windowBarImages = new int[][]{new int[]{R.drawable.policecar_car0_interior_1, R.drawable.policecar_car0_interior_0}, new int[]{R.drawable.policecar_car1_interior_0, R.drawable.policecar_car1_interior_1}};
    }

    /**
     * Covers only the two window bars; release recycles the siren lamp on its own.
     */
    private synchronized void recycleBitmaps() {
        DisplayUtil.recycleViewBackground(this.windowBarFront);
        DisplayUtil.recycleViewBackground(this.windowBarBack);
    }

    /**
     * Creates carView as a direct child of this view, sized and placed by carRects[variant], with
     * a listener that moves carFrame and the siren lamp rather than the body itself.
     */
    private void setCar(int variant) {
        final AnimatedFrames animatedFrames = new AnimatedFrames();
        int[] carRect = this.carRects[variant];
        if (variant == 0) {
            animatedFrames.setFrameResIds(this.carModelFrames[0]);
        } else {
            animatedFrames.setFrameResIds(this.carModelFrames[1]);
        }
        animatedFrames.setFrameOrder(0, 1, 2, 3);
        animatedFrames.setToFrame(0);
        animatedFrames.setFrameDuration(12);
        // The model stays uninitialized until after addView, so the frame-0 lift in the listener
        // cannot fire before the view is attached.
        animatedFrames.setInitialized(false);
        animatedFrames.setReady(true);
        animatedFrames.modelState.set(0);
        // Bounce height is 2 design units, scaled to the screen height.
        final int offsetY = DisplayUtil.roundScaleHeight(2.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(carRect[2], carRect[3], Gravity.TOP | Gravity.START);
        this.carView = new GameImageViewInterpolated(getContext());
        this.carView.setLayoutParams(params);
        this.carView.setModels(animatedFrames);
        this.carView.addListener2(new AnimationListener.AbstractAnimationListener() {
            @Override
            public void onFrame(UpdateListener model) {
            }

            @Override
            public void onStateChanged(UpdateListener model) {
                // The listener reads the model carView currently uses, not the animatedFrames
                // built above, and does nothing if that is null.
                AnimatedFrames models = PoliceCarView.this.carView.getCurrentModelInUse();
                if (models == null) {
                    return;
                }
                // Frames 0 and 2 lift the car body and siren lamp slightly for a bouncing effect
                if ((models.isInitialized() && models.getFromFrame() == 0) || models.getFromFrame() == 2) {
                    // Positions are only moved while modelState is 0. It is set to 0 in setCar,
                    // so the bounce is active from the start.
                    if (models.modelState.get() == 0) {
                        PoliceCarView.this.carFrame.setY(-offsetY);
                        // The lamp sits in this view, not in carFrame, so it has to be lifted by
                        // the same amount by hand to stay on the car.
                        PoliceCarView.this.sirenLamp.setY(PoliceCarView.this.sirenRects[PoliceCarView.this.variant][1] - offsetY);
                        return;
                    }
                    return;
                }
                // Any other frame, or frame 0 while the model is uninitialized, returns carFrame
                // and the lamp to their resting y.
                if (models.modelState.get() == 0) {
                    PoliceCarView.this.carFrame.setY(0.0f);
                    PoliceCarView.this.sirenLamp.setY(PoliceCarView.this.sirenRects[PoliceCarView.this.variant][1]);
                }
            }
        });
        this.carView.setX(carRect[0]);
        this.carView.setY(carRect[1]);
        addView(this.carView);
        // Initialization happens after addView; from here on, frame 0 counts as a lift frame.
        this.carView.getCurrentModelInUse().setInitialized(true);
    }

    /**
     * The lights use two frames in the order 1, 0, and start invisible and uninitialized, so they
     * stay off until setLightsOn(true).
     */
    private void setFlashingLights(int variant) {
        final AnimatedFrames animatedFrames = new AnimatedFrames();
        int[] lightsRect = this.lightsRects[variant];
        animatedFrames.setFrameOrder(1, 0);
        animatedFrames.setToFrame(0);
        animatedFrames.setFrameResIds(R.drawable.flashinglights_0, R.drawable.flashinglights_1);
        animatedFrames.setFrameDuration(12);
        animatedFrames.setInitialized(false);
        animatedFrames.setReady(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lightsRect[2], lightsRect[3], Gravity.TOP | Gravity.START);
        this.flashingLightsView = new GameImageViewInterpolated(getContext());
        this.flashingLightsView.setLayoutParams(params);
        this.flashingLightsView.setModels(animatedFrames);
        this.flashingLightsView.addListener2(new AnimationListener.AbstractAnimationListener() {
            // Starting at -1 makes the first initialized callback always set the lamp's alpha,
            // whichever frame is showing.
            int lastFrame = -1;

            @Override
            public void onFrame(UpdateListener model) {
            }

            @Override
            public void onStateChanged(UpdateListener model) {
                // Blink the siren lamp in step with the flashing lights
                if (animatedFrames.isInitialized()) {
                    int frame = animatedFrames.getFromFrame();
                    if (frame != this.lastFrame) {
                        // Light frame 0 hides the lamp and frame 1 shows it, so the lamp blinks
                        // against the lights.
                        PoliceCarView.this.sirenLamp.setAlpha(frame == 0 ? 0.0f : 1.0f);
                        this.lastFrame = frame;
                    }
                }
            }
        });
        this.flashingLightsView.setX(lightsRect[0]);
        this.flashingLightsView.setY(lightsRect[1]);
        this.flashingLightsView.setAlpha(0.0f);
        this.carFrame.addView(this.flashingLightsView);
    }

    /**
     * The officer animates on its own from the start, because the model is initialized at once.
     */
    private void setOfficer(int variant) {
        AnimatedFrames animatedFrames = new AnimatedFrames();
        int[] officerRect = this.officerRects[variant];
        // A 22-step cycle that is mostly frame 0, with frame 1 at steps 13 and 21 (counting from
        // 0), so the officer changes pose briefly twice per cycle.
        animatedFrames.setFrameOrder(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1);
        animatedFrames.setToFrame(0);
        animatedFrames.setFrameResIds(R.drawable.policecar_car0_police_0, R.drawable.policecar_car0_police_1);
        animatedFrames.setFrameDuration(7);
        animatedFrames.setInitialized(true);
        animatedFrames.setReady(true);
        this.officerView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(officerRect[2], officerRect[3], Gravity.TOP | Gravity.START);
        this.officerView.setLayoutParams(params);
        this.officerView.setModels(animatedFrames);
        this.officerView.setX(officerRect[0]);
        this.officerView.setY(officerRect[1]);
        this.carFrame.addView(this.officerView);
    }

    /**
     * Creates the lamp only on the first call, invisible and above carView; later calls just move
     * and resize it to the variant's rect.
     */
    private void setSirenLamp(int variant) {
        int[] rect = this.sirenRects[variant];
        if (this.sirenLamp == null) {
            this.sirenLamp = new ImageView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect[2], rect[3], Gravity.TOP | Gravity.START);
            this.sirenLamp.setLayoutParams(params);
            this.sirenLamp.setX(rect[0]);
            this.sirenLamp.setY(rect[1]);
            this.sirenLamp.setAlpha(0.0f);
            DisplayUtil.setBackgroundResource(getResources(), this.sirenLamp, R.drawable.flashinglights_blue_2_lamp);
            addView(this.sirenLamp);
            return;
        }
        // On a reuse, the existing layout params are resized in place and set again so the new
        // size takes effect.
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) this.sirenLamp.getLayoutParams();
        this.sirenLamp.setX(rect[0]);
        this.sirenLamp.setY(rect[1]);
        params2.width = rect[2];
        params2.height = rect[3];
        this.sirenLamp.setLayoutParams(params2);
    }

    /**
     * Both bars cover the whole car rect inside carFrame; the back bar is added first, so it draws
     * behind the front bar.
     */
    private void setWindowBar(int variant) {
        int[] carRect = this.carRects[variant];
        Resources rs = getResources();
        FrameLayout.LayoutParams params;
        FrameLayout.LayoutParams params2;
        // Both bars are created together, so checking windowBarFront alone is enough to tell
        // whether this is the first call.
        if (this.windowBarFront == null) {
            Context c = getContext();
            this.windowBarBack = new ImageView(c);
            params = new FrameLayout.LayoutParams(carRect[2], carRect[3], Gravity.TOP | Gravity.START);
            this.carFrame.addView(this.windowBarBack);
            this.windowBarFront = new ImageView(c);
            params2 = new FrameLayout.LayoutParams(carRect[2], carRect[3], Gravity.TOP | Gravity.START);
            this.carFrame.addView(this.windowBarFront);
        } else {
            params2 = (FrameLayout.LayoutParams) this.windowBarFront.getLayoutParams();
            params = (FrameLayout.LayoutParams) this.windowBarBack.getLayoutParams();
        }
        params.width = carRect[2];
        params.height = carRect[3];
        params2.width = carRect[2];
        params2.height = carRect[3];
        this.windowBarBack.setLayoutParams(params);
        this.windowBarBack.setX(carRect[0]);
        this.windowBarBack.setY(carRect[1]);
        int[] windowBarRes = this.windowBarImages[variant];
        // The old background is recycled before the new one is set, so that repeated calls do not
        // keep old bitmaps.
        DisplayUtil.recycleViewBackground(this.windowBarBack);
        DisplayUtil.setBackgroundResource(rs, this.windowBarBack, windowBarRes[0]);
        this.windowBarFront.setLayoutParams(params2);
        this.windowBarFront.setX(carRect[0]);
        this.windowBarFront.setY(carRect[1]);
        DisplayUtil.recycleViewBackground(this.windowBarFront);
        DisplayUtil.setBackgroundResource(rs, this.windowBarFront, windowBarRes[1]);
        // Variant 0 hides the back bar and shows only the front; variant 1 shows both.
        if (variant == 0) {
            this.windowBarBack.setAlpha(0.0f);
        } else {
            this.windowBarBack.setAlpha(1.0f);
        }
        this.windowBarFront.setAlpha(1.0f);
    }

    /**
     * Builds the whole car for variant and registers its three animated views with registry; call
     * release with the same registry to undo this.
     */
    public void setup(int variant, ViewRegistry registry) {
        // The view spans the screen's long side by its short side, that is, the full landscape
        // screen.
        setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide, Gravity.TOP | Gravity.START));
        FrameLayout.LayoutParams carFrameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        this.carFrame = new FrameLayout(getContext());
        this.carFrame.setLayoutParams(carFrameParams);
        addView(this.carFrame);
        // This order is required: setFlashingLights and setWindowBar add into carFrame, which was
        // created above, and setCar's listener uses carFrame and sirenLamp, which setSirenLamp
        // creates straight after.
        setOfficer(variant);
        setFlashingLights(variant);
        setWindowBar(variant);
        setCar(variant);
        setSirenLamp(variant);
        // Animations start stopped; variant is stored afterwards for the body listener to use when
        // it picks the lamp's rect.
        stopAnimations2();
        this.variant = variant;
        // Only these three views are registered; the lamp and window bars are plain ImageViews
        // with no animation model.
        registry.addVisitor(this.flashingLightsView);
        registry.addVisitor(this.carView);
        registry.addVisitor(this.officerView);
    }

    /**
     * Calls onFinished on the officer, body and lights views.
     */
    public void stopAnimations2() {
        this.officerView.onFinished();
        this.carView.onFinished();
        this.flashingLightsView.onFinished();
    }

    /**
     * Unregisters the same three views that setup registered, then frees the window-bar and lamp
     * backgrounds.
     */
    public void release(ViewRegistry registry) {
        registry.removeVisitor(this.flashingLightsView);
        registry.removeVisitor(this.carView);
        registry.removeVisitor(this.officerView);
        recycleBitmaps();
        DisplayUtil.recycleViewBackground(this.sirenLamp);
    }

    /**
     * The initialized flag both gates the lights' frame listener and shows or hides the lights and
     * lamp together; when turned off, the listener stops touching the lamp, so it stays at alpha
     * 0.
     */
    public void setLightsOn(boolean isOn) {
        this.flashingLightsView.getCurrentModelInUse().setInitialized(isOn);
        float alpha = isOn ? 1.0f : 0.0f;
        this.flashingLightsView.setAlpha(alpha);
        this.sirenLamp.setAlpha(alpha);
    }

    @Override // com.calnedor.appforchildren.GameImageViewInterpolated
    public void onReset() {
        super.onReset();
    }
}
