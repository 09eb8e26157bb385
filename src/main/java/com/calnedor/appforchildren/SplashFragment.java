/*
 * Builds and runs the splash screen: it inflates the layout, sizes and places the title, play
 * button, rate-us button and, on tablet-sized screens, a promotion icon, and plays three frame
 * animations (rainbow, vehicles, smoke) with looping background music. Every tappable view is
 * registered with one shared TouchLock that the container uses, and buttons stay disabled until
 * their fade-in or slide-in animation has ended. The rainbow drives the rest: entering its first
 * frame starts a timer that restarts the music, and reaching its last forward frame switches it to
 * a back loop and starts a timer that starts the vehicles. The vehicles in turn start the smoke
 * when they reach their last forward frame. onPause either fades out the music when the fragment
 * is being removed or pauses everything, and onDestroyView releases the animations, bitmaps and
 * players.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Passes itself to a FocusStateTracker as its StateListener and also takes the frame manager's
 * callbacks. Fields are filled in onCreateView, and several of them are set to null again in
 * onDestroyView.
 */
public class SplashFragment extends BaseFragment
                           implements FocusStateTracker.StateListener, AnimationCallback {

    /**
     * The root FrameLayout of the screen. It holds the background image and the promotion icon,
     * and it routes touches through touchController.
     */
    private GlobalTouchController container;
    private ImageView rateButton;
    private ImageView playButton;
    /**
     * Created in onCreateView before the three frame views are set up, because each setup method
     * adds its view as a visitor. It receives the START, PAUSE and STOP_AND_FULL_RELEASE commands.
     */
    private ViewRegistry animationManager;
    private GameImageViewInterpolated splashFrames;
    private GameImageViewInterpolated smokeFrames;
    private GameImageViewInterpolated rainbowAnimationFrames;
    private ImageView playButtonBg;
    private MediaPlayer bgMusicPlayer;
    /**
     * Set to true only when the play button is pressed and a parent activity exists. onPause uses
     * it to choose a 3000 ms music fade instead of 1100 ms.
     */
    private boolean launchingMenu;
    /**
     * Fixed at 51 in onCreateView. It is passed to fadeOutAndStop and is also the source of
     * bgVolume, which is 51 / 100 = 0.51.
     */
    private int bgFadeDuration;
    private float bgVolume;
    /**
     * Rebuilt on each press of the promotion icon. The previous layout's views are unregistered
     * and recycled first.
     */
    private FrameLayoutWithRecycleMethod promotionLayout;
    private View rootView;
    private ImageView titleText;
    private ImageView promotionView;
    /**
     * Shared by all tap handling here: views are added to it, enabled and disabled through it, and
     * removed from it. setClickable(false) is used alongside it, so taps come through the touch
     * listeners and not through click handling.
     */
    private GlobalTouchController.TouchLock touchController;
    /**
     * Picked in showPromotion and reused when a press on the icon builds the full promotion
     * layout, so the icon and the layout show the same source.
     */
    private PromotionViews.PromotionSource promotionType;
    private FocusStateTracker lifecycleListener;
    private SoundPlayer soundPlayer;

    /**
     * In this class setInitialized works as the run switch of a frame model. The loop swaps below
     * turn it off before changing the order and turn it on again afterwards.
     */
    private void setRainbowAnimating(boolean animating) {
        rainbowAnimationFrames.getCurrentModelInUse().setInitialized(animating);
    }

    private void setSmokeAnimating(boolean animating) {
        smokeFrames.getCurrentModelInUse().setInitialized(animating);
    }

    /**
     * Stops the drawable, recycles each frame's bitmap and clears the callbacks on the frames and
     * the drawable. A null argument is ignored. Both callers first give the view a different
     * background (a new one or null), so the view no longer draws these bitmaps when they are
     * recycled.
     */
    private static void recycleAnimationFrames(final AnimationDrawable frames) {
        if(frames != null) {
            frames.stop();
            for(int i = 0; i < frames.getNumberOfFrames() ; i++) {
                Drawable frame = frames.getFrame(i);
                if(frame instanceof BitmapDrawable) {
                    BitmapDrawable bframe = (BitmapDrawable)frame;
                    Bitmap b = bframe.getBitmap();
                    if(b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                    bframe.getBitmap().recycle();
                }
                frame.setCallback(null);
            }
            frames.setCallback(null);
        }
    }

    /**
     * Two frames of 500 ms each, repeating, so one full blink takes 1000 ms. setupPlayButton
     * starts it from a posted runnable.
     */
    private AnimationDrawable createPlayButtonAnimation() {
        Resources res = getResources();
        AnimationDrawable frames = new AnimationDrawable();

        BitmapDrawable frame1 = DisplayUtil.getDrawable(res, R.drawable.playicon_1_256x256);
        BitmapDrawable frame2 = DisplayUtil.getDrawable(res, R.drawable.playicon_2_256x256);

        frames.addFrame(frame1, 500);
        frames.addFrame(frame2, 500);

        frames.setOneShot(false);

        return frames;
    }

    /**
     * A one-shot sequence: three rounds of 3000 ms plus 1000 ms, then a final 1000 ms frame, for 3
     * × 4000 + 1000 = 13000 ms in total. Because it is one-shot, it stays on rate_us_0 after the
     * last frame.
     */
    private AnimationDrawable createRateUsAnimation() {
        Resources res = getResources();
        AnimationDrawable frames = new AnimationDrawable();

        BitmapDrawable frame1 = DisplayUtil.getDrawable(res, R.drawable.rate_us_0);
        BitmapDrawable frame2 = DisplayUtil.getDrawable(res, R.drawable.rate_us_1);

        frames.addFrame(frame1, 3000);
        frames.addFrame(frame2, 1000);
        frames.addFrame(frame1, 3000);
        frames.addFrame(frame2, 1000);
        frames.addFrame(frame1, 3000);
        frames.addFrame(frame2, 1000);
        frames.addFrame(frame1, 1000);

        frames.setOneShot(true);

        return frames;
    }

    /**
     * Each animator has the keyframes 0, 0 and end value, so the view stays invisible for the
     * first half of its run after the 3600 ms set delay and only then fades up. The play
     * background stops at 0.65 alpha; the other views reach 1. The alphas are set to 0 beforehand
     * so nothing flashes during the delay.
     */
    private void animateSplashIn() {
        playButton.setAlpha(0f);
        rateButton.setAlpha(0f);
        playButtonBg.setAlpha(0f);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(playButton, "alpha", 0f, 0f, 1f))
                .with(ObjectAnimator.ofFloat(playButtonBg, "alpha", 0f, 0f, 0.65f))
                .with(ObjectAnimator.ofFloat(rateButton, "alpha", 0f, 0f, 1f));
        // The promotion animator is added with its own play() call. It still belongs to the same
        // set, so the start delay and the end listener cover it too.
        if(promotionView != null) {
            promotionView.setAlpha(0f);
            set.play(ObjectAnimator.ofFloat(promotionView, "alpha", 0f, 0f, 1f));
        }
        set.setStartDelay(3600);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Turning the views on happens only after the fade, so taps cannot land on
                // invisible buttons. enableRateButton leaves the rate button off if its 6000 ms
                // slide-in has not finished yet; the slide-in's own end listener turns it on
                // later.
                enableRateButton();
                if(promotionView != null) {
                    touchController.setViewEnabled(promotionView, true);
                }
                touchController.setViewEnabled(playButton, true);
            }
        });
        set.start();
    }

    /**
     * Does nothing unless the screen is tablet-sized, in which case promotionView stays null and
     * every promotion branch elsewhere is skipped. An existing icon is unregistered from
     * touchController, detached and has its background recycled before the new icon takes its
     * place. onCreateView passes true, giving alpha 1, but animateSplashIn then resets the alpha
     * to 0 for its fade-in.
     */
    private void showPromotion(boolean fade) {
        if(PromotionViews.isTabletSized(getContext())) {
            promotionType = PromotionViews.PromotionSource.create();
            ImageView newPromotionView = PromotionViews.createIconView(getContext(), promotionType);
            ImageView oldPromotionView = promotionView;
            if(oldPromotionView != null) {
                touchController.removeView(oldPromotionView);
                promotionView = null;
                container.removeView(oldPromotionView);
                DisplayUtil.recycleViewBackground(oldPromotionView);
            }
            promotionView = newPromotionView;
            promotionView.setAlpha(fade ? 1f : 0f);
            container.addView(promotionView);
            setupPromotionTouch(promotionView);
            promotionView.setClickable(false);
        }
    }

    /**
     * If the store is unsupported, the exception is printed and manager stays null, so the rate
     * layout gets no listener and no slide-in. When a prompt is due, the show count is increased
     * once per view creation. A press hides the layout, unregisters the button, records the review
     * and opens the store URL with the purchasing flag set on the activity.
     */
    private void setupRateButton() {
        RatePromptManager manager = null;
        try {
            manager = RatePromptManager.create(getContext());
        } catch (StoreErrors.UnsupportedStoreException e) {
            e.printStackTrace();
        }
        if(manager != null && manager.shouldPrompt()) {
            PurchaseStore.incrementReviewShowCount(getContext());
            final View rateLayout =
                    rootView.findViewById(R.id.splash_rate_layout);
            final String url = manager.getStoreUrl();
            // Touch stays off until the slide-in, set up by the posted runnable, has ended.
            touchController.setViewEnabled(rateButton, false);
            rateButton.setOnTouchListener(new HighlightTouchListener() {
                @Override
                public void onPressed(View v) {
                    rateLayout.setVisibility(View.GONE);
                    touchController.removeView(rateButton);
                    PurchaseStore.setHasReviewed(getContext(), true);
                    final ParentActivity activity = getParentActivity();
                    if(activity != null) {
                        activity.setPurchasing(true);
                    }
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(rateIntent);
                }
            });
            // The cast relies on setupRateButtonAnimation having already set an AnimationDrawable
            // background, which is why onCreateView calls that method first.
            final AnimationDrawable rateAnimation = (AnimationDrawable) rateButton.getBackground();
            // Posted so that it runs after the view is attached. The one-shot rate animation
            // starts at once, while the slide-in of the whole layout is handed to the layout with
            // a 6000 ms offset and runs when the layout is drawn.
            rateButton.post(new Runnable() {
                @Override
                public void run() {
                    Animation animSlideUp = AnimationUtils.loadAnimation(getContext(),
                            R.anim.slide_in_bottom);
                    animSlideUp.setStartOffset(6000L);
                    animSlideUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // By the time this runs, the slide-in has ended, so enableRateButton
                            // turns the button on. This is the second path that enables the rate
                            // button, after the end of the splash fade.
                            enableRateButton();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    rateLayout.setVisibility(View.VISIBLE);
                    rateLayout.setAnimation(animSlideUp);
                    rateAnimation.start();
                }
            });
            touchController.addView(rateButton, false);
        }
    }

    /**
     * Reverses what the promotion press disabled: main buttons are enabled again and the
     * promotion's own views are switched off. The layout is hidden, not recycled, and is recycled
     * on the next open or in onDestroyView.
     */
    private void hidePromotion() {
        touchController.setViewEnabled(playButton, true);
        if (promotionView != null) {
            touchController.setViewEnabled(promotionView, true);

            // The promotion views stay registered but disabled, because the layout is only hidden.
            // The next press on the icon removes them from touchController before recycling them.
            for(View v : promotionLayout.getViewsWithImagesToReycle()) {
                touchController.setViewEnabled(v, false);
            }
        }
        if(rateButton != null) {
            // Goes through enableRateButton so that a close tapped before the rate slide-in ends
            // does not enable the rate button early.
            enableRateButton();
        }
        promotionLayout.setVisibility(View.GONE);
    }

    /**
     * The rate button takes taps only once it shows, so not while its slide-in is still to come.
     */
    private void enableRateButton() {
        // getAnimation returns the slide-in set in setupRateButton. When no prompt was set up it
        // is null, so the button is enabled at once. While the slide-in is pending or running,
        // hasEnded is false and the button stays off.
        Animation slideIn = rootView.findViewById(R.id.splash_rate_layout).getAnimation();
        if(slideIn == null || slideIn.hasEnded()) {
            touchController.setViewEnabled(rateButton, true);
        }
    }

    /**
     * A press on the icon disables the icon, the rate button and the play button, then drops and
     * recycles any earlier promotion layout and builds a new one inside the container from
     * promotionType. Children tagged "PROMOTION" open their URL and children tagged "CLOSE" call
     * hidePromotion. Children that are null, untagged or carry a non-String tag are skipped.
     * Finally the layout is added and shown.
     */
    private void setupPromotionTouch(final ImageView promotionView) {
        final FrameLayout layout = rootView.findViewById(R.id.container);
        promotionView.setOnTouchListener(new HighlightTouchListener(true) {
            @Override
            public void onPressed(View v) {
                // Inside the listener, this name refers to the method parameter, not the field.
                if(promotionView != null) {
                    touchController.setViewEnabled(promotionView, false);
                }
                if(rateButton != null) {
                    touchController.setViewEnabled(rateButton, false);
                }
                touchController.setViewEnabled(playButton, false);
                if(promotionLayout != null) {
                    for(View v2 : promotionLayout.getViewsWithImagesToReycle()) {
                        // Unregistering comes before recycleViews, so touchController holds no
                        // views from a layout that has been recycled.
                        touchController.removeView(v2);
                    }
                    promotionLayout.recycleViews();
                }
                promotionLayout = PromotionViews.createPromotionView(
                        getContext(),
                        layout,
                        promotionType);
                for(View v2 : promotionLayout.getViewsWithImagesToReycle()) {
                    if(v2 == null) {
                        continue;
                    }
                    Object taggedVal = v2.getTag(R.string.PROMOTION_CHECK_TYPE_KEY);
                    if (taggedVal == null || !(taggedVal instanceof String)) {
                        continue;
                    }
                    // A tagged child is registered with true, and hidePromotion later turns these
                    // views off without removing them.
                    if (taggedVal.equals("PROMOTION")) {
                        HighlightTouchListener touch = new HighlightTouchListener(true) {
                            @Override
                            public void onPressed(View v) {
                                openPromotionUrl(v2);
                            }
                        };
                        touch.setHighlightDelayed(false);
                        v2.setOnTouchListener(touch);
                        touchController.addView(v2, true);
                    }
                    else if(taggedVal.equals("CLOSE")) {
                        HighlightTouchListener touch = new HighlightTouchListener(true) {
                            @Override
                            public void onPressed(View v) {
                                hidePromotion();
                            }
                        };
                        touch.setHighlightDelayed(false);
                        v2.setOnTouchListener(touch);
                        touchController.addView(v2, true);
                        // In a FrameLayout the last child is drawn on top and is offered touches
                        // first, so bringing the close view to the front keeps it above the other
                        // promotion views.
                        v2.bringToFront();
                        v2.invalidate();
                    }
                }
                layout.addView(promotionLayout);
                promotionLayout.setVisibility(View.VISIBLE);
            }
        });
        // The icon is registered here and is turned on only when animateSplashIn ends.
        touchController.addView(promotionView, false);
    }

    /**
     * Runs once per view, guarded by the null check, since onDestroyView sets splashFrames to
     * null. The vehicle model plays the forward order 0 to 7, then loops 7 and 6, and starts the
     * smoke. It is built stopped; startSplashAnimation starts it later from the rainbow's timer.
     */
    private void setupSplashAnimation() {
        if(splashFrames == null) {
            splashFrames = rootView.findViewById(R.id.splash_animation_view);
            final int[] forwardAnim = new int[]{
                    0, 1, 2, 3, 4, 5,
                    6, 7
            };
            final int[] backwardAnim = new int[]{
                    7, 6
            };
            AnimatedFrames iterations = new AnimatedFrames();

            int[] frameIds = {
                    R.drawable.iphone5_start_vehicles_0,
                    R.drawable.iphone5_start_vehicles_1,
                    R.drawable.iphone5_start_vehicles_2,
                    R.drawable.iphone5_start_vehicles_3,
                    R.drawable.iphone5_start_vehicles_4,
                    R.drawable.iphone5_start_vehicles_5,
                    R.drawable.iphone5_start_vehicles_6,
                    R.drawable.iphone5_start_vehicles_7
            };

            iterations.setFrameResIds(frameIds);
            iterations.setReady(true);
            iterations.setFrameOrder(forwardAnim);
            iterations.setInitialized(false);
            // Frames 0 to 3 use duration 5. The landing frame and the back loop switch to 15, so
            // the early frames run three times faster than the later ones.
            iterations.setFrameDuration(5);
            iterations.setToFrame(0);
            iterations.modelState.set(0);
            iterations.loadIfNeeded(getResources());

            splashFrames.addListener2(new AnimationListener() {
                // These are positions in forwardAnim, which maps position n to frame n, so they
                // are also indexes into frameIds.
                final int landingFrame = 4;
                final int mudFrame = 6;
                // Both trackers start at -1 so that frame 0 counts as new on the first callback.
                // onAnimationPaused sets them back to -1.
                int lastEnteredFrame = -1;
                int lastExitedFrame = -1;
                @Override public void onFrame(UpdateListener obj) {
                    AnimatedFrames frames =
                            splashFrames.getCurrentModelInUse();
                    final int currentFrame = frames.getFromFrame();
                    // modelState 0 marks the forward pass, since it is set to 1 when the
                    // backward loop starts. Together with lastEnteredFrame, this plays each sound
                    // once on entering its frame and never during the backward loop.
                    if(currentFrame != lastEnteredFrame &&
                            frames.modelState.get() == 0) {
                        if(currentFrame == landingFrame) {
                            // Slows the remaining forward frames 4 to 7 to the pace of the back
                            // loop. The landing sounds are louder (0.5 and 0.6) than the softer
                            // repeat at frame 6 (0.2 and 0.2).
                            frames.setFrameDuration(15);
                            soundPlayer.playSoundWithVolume(getContext(),
                                    R.raw.chicken_landing,
                                    0.5f);
                            soundPlayer.playSoundWithVolume(getContext(),
                                    R.raw.sleet_mud_hit,
                                    0.6f);
                        }
                        else if(currentFrame == mudFrame) {
                            soundPlayer.playSoundWithVolume(getContext(),
                                    R.raw.chicken_landing,
                                    0.2f);
                            soundPlayer.playSoundWithVolume(getContext(),
                                    R.raw.sleet_mud_hit,
                                    0.2f);
                        }
                        lastEnteredFrame = currentFrame;
                    }
                }

                @Override public void onStateChanged(UpdateListener obj) {
                    AnimatedFrames frames =
                            splashFrames.getCurrentModelInUse();
                    final int currentFrame = frames.getFromFrame();
                    // Uses its own tracker so that the exit check does not share state with the
                    // sound check in onFrame.
                    if(currentFrame != lastExitedFrame &&
                            frames.modelState.get() == 0) {
                        // forwardAnim.length - 1 is 7, the last forward frame. Animation is
                        // stopped before the order and counters are swapped, then restarted, and
                        // smoke starts at the same moment.
                        if (currentFrame == forwardAnim.length - 1) {
                            frames.setInitialized(false);
                            frames.setFrameOrder(backwardAnim);
                            frames.resetCounters();
                            frames.setFrameDuration(15);
                            frames.modelState.set(1);
                            frames.setInitialized(true);
                            setSmokeAnimating(true);
                        }
                        lastExitedFrame = currentFrame;
                    }
                }

                @Override public void onAnimationStarted(UpdateListener obj) {

                }

                // Puts back the forward order, duration 5 and the -1 trackers, and switches the
                // model off. The next run then uses the forward pass again and plays its sounds
                // again.
                @Override public void onAnimationPaused(UpdateListener obj) {
                    AnimatedFrames frames =
                            splashFrames.getCurrentModelInUse();
                    frames.setInitialized(false);
                    frames.modelState.set(0);
                    frames.setFrameOrder(forwardAnim);
                    frames.setFrameDuration(5);
                    lastEnteredFrame = -1;
                    lastExitedFrame = -1;
                }

                @Override public void onModelEvent(UpdateListener obj, int eventKey, AnimatedModelView.AnimationEvent event) {

                }

                @Override public void onAnimationResumed(UpdateListener obj) {

                }

                @Override public void onAnimationEnd2(UpdateListener obj) {

                }
            });
            splashFrames.setModels(iterations);
            animationManager.addVisitor(splashFrames);
        }
    }

    /**
     * The height is scaled from the 640 design pixels, and the width is derived from it with the
     * 640 and 1136 figures so the image keeps its proportions. On a wide screen the title is
     * centred horizontally, for example (2400 − 1800) / 2 = 300 px from the start; otherwise both
     * margins come from scaled integer resources. setupRainbowAnimation reads these margins, so
     * this method must run before it, as it does in onCreateView.
     */
    private void layoutTitleText() {
        final int titleHeight = DisplayUtil.scaleHeightRound(640);
        //full height image 1136 x 640
        final int titleWidth = DisplayUtil.proportionalWidth(
                titleHeight, 640f, 1136f);
        final int titleHorizontalPosition;
        final int titleTopPosition;
        if (DisplayUtil.isWideScreen) {
            //full height image 1136 x 640
            titleHorizontalPosition = (DisplayUtil.screenLongSide - titleWidth) /2;
            titleTopPosition = 0;
        }
        else {
            Resources res = getResources();
            titleHorizontalPosition = DisplayUtil.roundScaleWidth(
                    res.getInteger(R.integer.splash_bg_text_x));
            titleTopPosition = DisplayUtil.roundScaleHeight(
                    res.getInteger(R.integer.splash_bg_text_y));
        }
        final FrameLayout.LayoutParams layoutParams;
        titleText = rootView.findViewById(R.id.splash_bg_title_text);
        DisplayUtil.setBackgroundDrawable(
                titleText,
                DisplayUtil.getDrawable(getResources(), R.drawable.start_text));
        layoutParams = new FrameLayout.LayoutParams(
                titleWidth,
                titleHeight, Gravity.START | Gravity.TOP);

        layoutParams.setMargins(titleHorizontalPosition,
                titleTopPosition, 0, 0);
        titleText.setLayoutParams(layoutParams);
    }

    /**
     * The first call finds the views, makes the rate layout 37% of the short screen side high, for
     * example 1080 × 0.37 = 399.6, truncated to 399 px, with a width taken from rate_us_0's
     * proportions, anchors it at bottom-start and registers the button. When rateButton is already
     * set, the new drawable is set before the old one is recycled, and only in that case is the
     * new one started here.
     */
    private void setupRateButtonAnimation() {
        AnimationDrawable oldFrames = null;
        AnimationDrawable newFrames;
        if(rateButton == null) {
            rateButton = rootView.findViewById(R.id.splash_rate_button);
            View rateUsLayout = rootView.findViewById(R.id.splash_rate_layout);
            double targetHeight = DisplayUtil.screenShortSide * 0.37;
            int targetHeightInt = (int)targetHeight;
            int targetWidth = DisplayUtil.calcWidthFromHeight(
                    getResources(),
                    targetHeightInt,
                    R.drawable.rate_us_0);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(targetWidth,
                    targetHeightInt, Gravity.BOTTOM | Gravity.START);
            rateUsLayout.setLayoutParams(params);
            touchController.addView(rateButton, false);
        }
        else {
            Drawable drawable = rateButton.getBackground();
            oldFrames = (AnimationDrawable) drawable;
        }
        newFrames = createRateUsAnimation();
        DisplayUtil.setBackgroundDrawable(rateButton, newFrames);
        recycleAnimationFrames(oldFrames);
        if(oldFrames != null) {
            newFrames.start();
        }
    }

    /**
     * The background disc is a square scaled from 354, and the button a square scaled from 330,
     * both centred. The button is shifted right by 0.5% of the long side, rounded: 1920 × 0.005 +
     * 0.5 = 10.1, giving 10 px. A press plays the click sound, and when an activity exists it sets
     * launchingMenu and shows the menu screen.
     */
    private void setupPlayButton() {
        int playSize = DisplayUtil.scaleWidthRound(354);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(playSize, playSize, Gravity.CENTER);
        playButtonBg = rootView.findViewById(R.id.splash_play_button_bg);
        playButtonBg.setLayoutParams(params);
        DisplayUtil.setBackgroundDrawable(playButtonBg,
                DisplayUtil.getDrawable(getResources(), R.drawable.playicon_0_256x256));

        int playSize2 = DisplayUtil.scaleWidthRound(330);
        int pixelOffset = (int) (DisplayUtil.screenLongSide * 0.005f + 0.5f);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(playSize2, playSize2, Gravity.CENTER);
        params2.setMargins(pixelOffset, 0, 0, 0);

        final AnimationDrawable frames = createPlayButtonAnimation();

        playButton = rootView.findViewById(R.id.splash_play_button);
        DisplayUtil.setBackgroundDrawable(playButton, frames);
        playButton.setLayoutParams(params2);

        playButton.setOnTouchListener(new HighlightTouchListener() {
            @Override
            public void onPressed(View v) {
                soundPlayer.playSound(getContext(),
                        R.raw.buttonclick);
                ParentActivity activity = getParentActivity();
                if(activity != null) {
                    launchingMenu = true;
                    activity.showScreen(Screen.MENU, 1);
                }
            }
        });
        touchController.addView(playButton, false);


        // The drawable is started from a posted runnable, so it starts after the view is attached,
        // not while it is still being set up.
        playButton.post(new Runnable()
        {
            @Override
            public void run()
            {
                frames.start();
            }
        });

        // Resets the shared static page index to 0 each time the splash view is built.
        DisplayUtil.selectedPage = 0;
    }

    /**
     * Called only by the rainbow's animationTimer, so the vehicles start after the rainbow has
     * reached its back loop.
     */
    private void startSplashAnimation() {
        splashFrames.getCurrentModelInUse().setInitialized(true);
    }

    /**
     * Built once per view. The rainbow is scaled from a height of 250 with a width in the 250 to
     * 330 proportion. On wide screens its x position adds the title's left margin, so it moves
     * with the centred title. It plays the forward frames 0 to 3 at duration 7, then loops 4 and 5
     * at duration 15.
     */
    private void setupRainbowAnimation() {
        if(rainbowAnimationFrames == null) {
            Resources res = getResources();
            rainbowAnimationFrames = rootView.findViewById(R.id.splash_animation_rainbow);

            final int rainbowHeight = DisplayUtil.scaleHeightRound(250);
            final int rainbowWidth = DisplayUtil.proportionalWidth(rainbowHeight, 250f, 330f);
            final int rainbowHrzntlPosition;
            final int rainbowVrtclPosition;
            int baseHrzntlPosition = DisplayUtil.roundScaleWidth(
                    res.getInteger(R.integer.splash_animation_rainbow_x));
            if(DisplayUtil.isWideScreen) {
                FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) titleText.getLayoutParams();
                rainbowHrzntlPosition = titleParams.leftMargin +
                        DisplayUtil.roundScaleWidth(
                        res.getInteger(R.integer.splash_animation_rainbow_x));
            }
            else {
                rainbowHrzntlPosition = baseHrzntlPosition;
            }
            rainbowVrtclPosition = DisplayUtil.roundScaleHeight(
                    res.getInteger(R.integer.splash_animation_rainbow_y));
            final FrameLayout.LayoutParams layoutParams;
            layoutParams = new FrameLayout.LayoutParams(
                    rainbowWidth,
                    rainbowHeight, Gravity.START | Gravity.TOP);
            layoutParams.setMargins(rainbowHrzntlPosition,
                    rainbowVrtclPosition, 0, 0);
            rainbowAnimationFrames.setLayoutParams(layoutParams);

            final int[] forwardAnim = new int[]{
                    0, 1, 2, 3
            };
            final int[] backwardAnim = new int[]{
                    4, 5
            };
            AnimatedFrames frames = new AnimatedFrames();

            int[] frameIds = {
                    R.drawable.start_rainbow_0,
                    R.drawable.start_rainbow_1,
                    R.drawable.start_rainbow_2,
                    R.drawable.start_rainbow_3,
                    R.drawable.start_rainbow_4,
                    R.drawable.start_rainbow_5
            };

            frames.setFrameResIds(frameIds);
            frames.setReady(true);
            frames.setFrameOrder(forwardAnim);
            frames.setInitialized(false);
            frames.setFrameDuration(7);
            frames.setToFrame(0);
            frames.modelState.set(0);
            frames.loadIfNeeded(getResources());
            frames.setAlpha(500);

            // starts the vehicle animation a while after the rainbow has looped
            final TickTimer animationTimer = new TickTimer() {
                @Override
                public void onElapsed() {
                    startSplashAnimation();
                }
            };
            // Both timers are advanced only by the tick() calls in onFrame, so they progress only
            // while the rainbow delivers frames.
            animationTimer.setInterval(200);

            // restarts the background music a while after the rainbow begins
            final TickTimer musicTimer = new TickTimer() {
                @Override public void onElapsed() {
                    // The player is null after onPause has handed it to the fade or after
                    // onDestroyView, and then no restart happens.
                    if(bgMusicPlayer == null) {
                        return;
                    }
                    try {
                        // Each trigger replays the track from the start at bgVolume (0.51). The
                        // catch keeps a player error from escaping the frame callback.
                        bgMusicPlayer.seekTo(0);
                        bgMusicPlayer.setVolume(bgVolume, bgVolume);
                        bgMusicPlayer.start();
                    }
                    catch (Exception e) {
                        Log.e("dd", "doIt: geta bgMusicMediaPlayer krashar ", e);
                    }
                }

            };
            musicTimer.setInterval(700);

            rainbowAnimationFrames.addListener2(new AnimationListener() {
                int lastWandFrame = -1;
                int lastLoopFrame = -1;
                @Override
                public void onFrame(UpdateListener obj) {
                    AnimatedFrames frames =
                            rainbowAnimationFrames.getCurrentModelInUse();
                    final int currentFrame = frames.getFromFrame();
                    if(currentFrame != lastWandFrame &&
                            frames.modelState.get() == 0) {
                        // Fires each time frame 0 is entered on a forward pass. It plays the wand
                        // sound and starts the 700-interval music timer.
                        if(currentFrame == 0) {
                            musicTimer.start();
                            soundPlayer.playSoundWithVolume(getContext(),
                                    R.raw.magic_wand,
                                    0.8f);
                        }
                        lastWandFrame = currentFrame;
                    }
                    animationTimer.tick();
                    musicTimer.tick();
                }

                @Override
                public void onStateChanged(UpdateListener obj) {
                    AnimatedFrames frames =
                            rainbowAnimationFrames.getCurrentModelInUse();
                    final int currentFrame = frames.getFromFrame();
                    if(currentFrame != lastLoopFrame &&
                            frames.modelState.get() == 0) {
                        // forwardAnim.length − 1 is 3, the last forward frame. The order is
                        // swapped while the model is off, and the 200-interval timer that starts
                        // the vehicles is started with it.
                        if (currentFrame == forwardAnim.length - 1) {
                            frames.setInitialized(false);
                            frames.setFrameOrder(backwardAnim);
                            frames.resetCounters();
                            frames.setFrameDuration(15);
                            frames.modelState.set(1);
                            frames.setInitialized(true);
                            animationTimer.start();
                        }
                        lastLoopFrame = currentFrame;
                    }
                }

                @Override
                public void onAnimationStarted(UpdateListener obj) {

                }

                // Resetting the timers stops a pending vehicle start or music restart from firing
                // after the pause. The model and trackers go back to the forward state, so the
                // next START replays the whole sequence.
                @Override
                public void onAnimationPaused(UpdateListener obj) {
                    animationTimer.reset();
                    musicTimer.reset();
                    AnimatedFrames frames =
                            rainbowAnimationFrames.getCurrentModelInUse();
                    frames.modelState.set(0);
                    frames.setFrameOrder(forwardAnim);
                    frames.setFrameDuration(7);
                    lastWandFrame = -1;
                    lastLoopFrame = -1;
                }

                @Override
                public void onModelEvent(UpdateListener obj, int eventKey, AnimatedModelView.AnimationEvent event) {

                }

                @Override
                public void onAnimationResumed(UpdateListener obj) {

                }

                @Override
                public void onAnimationEnd2(UpdateListener obj) {

                }
            });
            rainbowAnimationFrames.setModels(frames);
            animationManager.addVisitor(rainbowAnimationFrames);
        }
    }

    /**
     * Four frames in order at duration 14, built stopped. The vehicle listener starts the smoke
     * when the vehicles enter their back loop, and a pause switches it off again, so it waits for
     * that trigger once more.
     */
    private void setupSmokeAnimation() {
        if(smokeFrames == null) {
            smokeFrames = rootView.findViewById(R.id.splash_animation_smoke);
            AnimatedFrames frames = new AnimatedFrames();

            int[] frameIds = {
                    R.drawable.iphone5_start_smoke_0,
                    R.drawable.iphone5_start_smoke_1,
                    R.drawable.iphone5_start_smoke_2,
                    R.drawable.iphone5_start_smoke_3
            };

            frames.setFrameResIds(frameIds);
            frames.setReady(true);
            frames.setFrameOrder(0, 1, 2, 3);
            frames.setInitialized(false);
            frames.setFrameDuration(14);
            frames.setToFrame(0);
            frames.loadIfNeeded(getResources());
            smokeFrames.setModels(frames);

            smokeFrames.addListener2(new AnimationListener() {
                @Override
                public void onFrame(UpdateListener obj) {

                }

                @Override
                public void onStateChanged(UpdateListener obj) {

                }

                @Override
                public void onAnimationStarted(UpdateListener obj) {

                }

                @Override
                public void onAnimationPaused(UpdateListener obj) {
                    setSmokeAnimating(false);
                }

                @Override
                public void onModelEvent(UpdateListener obj, int eventKey, AnimatedModelView.AnimationEvent event) {

                }

                @Override
                public void onAnimationResumed(UpdateListener obj) {

                }

                @Override
                public void onAnimationEnd2(UpdateListener obj) {

                }
            });
            animationManager.addVisitor(smokeFrames);
        }
    }

    /**
     * The order matters here. touchController must exist before the setup methods register views.
     * layoutTitleText runs before setupRainbowAnimation, which reads the title margins.
     * setupRateButtonAnimation runs before setupRateButton, which casts the button's background.
     * animationManager is created before the frame views are added to it. soundPlayer is used only
     * from frame callbacks and presses, which come later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        rootView =
                inflater.inflate(R.layout.splash_view, container, false);
        touchController = new GlobalTouchController.TouchLock();
        lifecycleListener = new FocusStateTracker(this);
        this.container = rootView.findViewById(R.id.container);
        Resources res = getResources();
        Drawable backgroundImage =
                DisplayUtil.getDrawable(res, R.drawable.start_background);
        DisplayUtil.setBackgroundDrawable(this.container, backgroundImage);

        bgFadeDuration = 51;
        // 51 / 100f = 0.51, the volume used whenever the music restarts.
        bgVolume = bgFadeDuration / 100f;
        launchingMenu = false;

        layoutTitleText();
        setupPlayButton();
        showPromotion(true);
        // Handed to the container once the play button and promotion icon are registered.
        this.container.setTouchController(touchController);

        setupRateButtonAnimation();
        setupRateButton();

        rateButton.setClickable(false);
        playButton.setClickable(false);
        // The play button stays off until animateSplashIn's end listener enables it after the 3600
        // ms delay and the fade.
        touchController.setViewEnabled(playButton, false);
        animateSplashIn();

        // Created looping but not started here. The rainbow's musicTimer seeks it to 0 and starts
        // it.
        bgMusicPlayer = MediaPlayer.create(getContext(), R.raw.happy_go_lucky_short);
        bgMusicPlayer.setLooping(true);

        animationManager = AnimatorFactory.create(this, getContext());
        setupSplashAnimation();
        setupRainbowAnimation();
        setupSmokeAnimation();

        soundPlayer = new SoundPlayer();
        soundPlayer.start();

        return rootView;
    }

    /**
     * The frame manager is stopped and fully released before the bitmaps are recycled. Each
     * AnimationDrawable background is replaced with null before its frames are recycled, so the
     * buttons no longer draw them. bgMusicPlayer may already be null when onPause has handed it to
     * the fade.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        animationManager.handleCommand(
                CarAction.STOP_AND_FULL_RELEASE,
                lifecycleListener);
        if(container != null) {
            DisplayUtil.recycleViewBackground(container);
            container = null;
        }
        if(titleText != null) {
            DisplayUtil.recycleViewBackground(titleText);
            titleText = null;
        }
        if(playButtonBg != null) {
            DisplayUtil.recycleViewBackground(playButtonBg);
            playButtonBg = null;
        }
        if(rateButton != null) {
            Drawable drawable = rateButton.getBackground();
            DisplayUtil.setBackgroundDrawable(rateButton, null);
            if(drawable != null && drawable instanceof AnimationDrawable) {
                AnimationDrawable frames = (AnimationDrawable) drawable;
                recycleAnimationFrames(frames);
            }
        }
        if(playButton != null) {
            Drawable drawable = playButton.getBackground();
            DisplayUtil.setBackgroundDrawable(playButton, null);
            if(drawable != null && drawable instanceof AnimationDrawable) {
                AnimationDrawable frames = (AnimationDrawable) drawable;
                recycleAnimationFrames(frames);
            }
        }
        if(promotionView != null) {
            DisplayUtil.recycleViewBackground(promotionView);
            promotionView = null;
        }
        if (promotionLayout != null) {
            promotionLayout.recycleViews();
            promotionLayout = null;
        }
        rateButton = null;
        playButton = null;
        splashFrames = null;
        rainbowAnimationFrames = null;
        smokeFrames = null;
        if(bgMusicPlayer != null) {
            bgMusicPlayer.release();
            bgMusicPlayer = null;
        }
        soundPlayer.shutdown();
    }

    /**
     * Returns the view inflated in onCreateView, which is null before that call.
     */
    @Override
    public View createContentView() {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleListener.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
    }

    /**
     * Clears the purchasing flag that the store and promotion presses set before leaving the app.
     * It then sends START and switches the rainbow on, and the rainbow's listener starts the music
     * and vehicle timers from there.
     */
    @Override
    public void onPaused() {
        final ParentActivity activity = getParentActivity();
        if(activity != null) {
            activity.setPurchasing(false);
        }
        animationManager.handleCommand(CarAction.START, lifecycleListener);
        setRainbowAnimating(true);
    }

    /**
     * When the fragment is being removed, the music fades over 3000 ms on the way to the menu and
     * over 1100 ms otherwise. The field is cleared so that onDestroyView and musicTimer skip the
     * player. Otherwise everything is paused, and the rainbow model gets alpha 500 and looping
     * back for the next start.
     */
    @Override
    public void onPause() {
        super.onPause();
        lifecycleListener.onFocusEvent(FocusStateTracker.FocusState.pause);
        if(isRemoving()) {
            int fadeDuration = launchingMenu ? 3000 : 1100;
            DisplayUtil.fadeOutAndStop(fadeDuration,
                    bgMusicPlayer, bgFadeDuration);
            bgMusicPlayer = null;
        }
        else {
            animationManager.handleCommand(CarAction.PAUSE, lifecycleListener);
            bgMusicPlayer.pause();
            rainbowAnimationFrames.stopAnimations();
            rainbowAnimationFrames.getCurrentModelInUse().setAlpha(500);
            rainbowAnimationFrames.getCurrentModelInUse().setLooping(true);
            splashFrames.stopAnimations();
            smokeFrames.stopAnimations();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            lifecycleListener.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        }
        else {
            lifecycleListener.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    /**
     * The URL comes from the view's tag, and a missing or non-String tag does nothing. The
     * purchasing flag is set before the view intent is started.
     */
    public void openPromotionUrl(View v) {
        Object taggedVal = v.getTag(R.string.PROMOTION_URL_KEY);
        if(taggedVal == null || !(taggedVal instanceof String)) {
            return;
        }
        final ParentActivity activity = getParentActivity();
        if(activity != null) {
            activity.setPurchasing(true);
        }
        String url = (String) taggedVal;
        Intent promotionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(promotionIntent);
    }

    /**
     * These overrides are empty: progress, attach, detach and finish events need no handling on
     * this screen.
     */
    @Override
    public void onProgress(double v) {

    }

    @Override
    public void onFrameAttached(ViewRegistry fmgr) {

    }

    @Override
    public void onFrameDetached(ViewRegistry fmgr) {

    }

    @Override
    public void onFinished() {

    }
}
