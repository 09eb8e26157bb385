package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Boat Scene
 *
 **/
public class BoatScene extends BaseFragment implements LifecycleTracker.LifecycleListener, DragController.DropTargetListener, DragController.DragItemCallback, GameObject, AnimationListener {

    private final Object lock = new Object();
    String logTag = "boat";

    private GameImageViewInterpolated boatHull;
    private GameImageViewInterpolated boatBody;
    private GameImageViewInterpolated boatFrontPiece;

    private int frameCounter = 0;
    Handler handler = new Handler();

    public interface Action {
        public void execute();
    }

    enum DudeAction {
        NONE,
        DRIVING_BOAT,
        STATE_DUDE_FISHING,
        DIVE_AFTER_TREASURE,
        CHANGING_SEASON,
        PUSHING_DUDE_0,
        FISHING_END,
        PUSHING_DUDE_1
    }

    private enum TreasureType {
        GOLD,
        MONEY,
        BOOT,
        BOTTLE
    }

    private enum TreasureSide {
        BOAT_TREASURE_RIGHT,
        BOAT_TREASURE_LEFT
    }

    public enum Season {
        WINTER,
        SUMMER
    }

    static class ToggleImageView extends ImageView {

        private BitmapDrawable firstBitmap;
        private BitmapDrawable secondBitmap;
        private boolean firstShown = true;

        public ToggleImageView(Context context) {
            super(context);
        }

        /**
         * The background is cleared before the bitmaps are recycled, so the view never draws a
         * recycled bitmap.
         */
        public void recycleBitmaps() {

            DisplayUtil.setBackgroundDrawable(this, null);
            if (firstBitmap != null)
                DisplayUtil.recycleBitmap(firstBitmap.getBitmap());
            if (secondBitmap != null)
                DisplayUtil.recycleBitmap(secondBitmap.getBitmap());
        }

        public void setBitmaps(int firstImage, int secondImage) {

            firstBitmap = DisplayUtil.getDrawable(getResources(), firstImage);
            secondBitmap = DisplayUtil.getDrawable(getResources(), secondImage);
            DisplayUtil.setBackgroundDrawable(this, firstBitmap);
        }

        public void toggleImage() {

            // The bitmap is chosen from the current flag before the flag flips, so the first call
            // shows the second bitmap.
            DisplayUtil.setBackgroundDrawable(this, firstShown ? secondBitmap : firstBitmap);
            firstShown = !firstShown;
        }
    }

    /**
     * Angles are negative, so every trick spins the same direction; 540 leaves the sprite upside
     * down, while 360 and 720 end upright.
     */
    enum AirTrick {

        BOAT_FISH_AIR_360(-360),
        BOAT_FISH_AIR_540(-540),
        BOAT_FISH_AIR_720(-720);
        public final int angle;
        AirTrick(int angle) {
            this.angle = angle;
        }
    }

    /**
     * STATE_BOAT_ALMOST_SINK is declared after STATE_BOAT_SINK, so ordinal order does not follow
     * the sinking sequence.
     */
    public enum BoatState {
        STATE_BOAT_IDLE,
        STATE_BOAT_SINK,
        STATE_BOAT_ALMOST_SINK
    };

    private BoatActor.DudeSprite boatSprite;
    private BoatActor.SecondDude secondDude;
    private AnimalTimerBase ambience;
    private int collectedCount;
    private AtomicBoolean running;

    abstract static class BoatActor extends GameImageViewInterpolated {

        static class DudeSprite extends BoatActor {

        public DudeSprite(Context context) {
            super(context);
            // The layout height is 262 while getModelHeight returns 279; getOffsetY lifts the
            // drawing by 10 scaled pixels to fit.
            setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(224), DisplayUtil.scaleHeightRound(262),
                    Gravity.START | Gravity.TOP));
            setY(DisplayUtil.roundScaleHeight(103f));
            setX(DisplayUtil.roundScaleWidth(636f));
        }

        @Override
        public void applySeasonImage(Season seasonCode) {
            // Each push count 0..3 picks its own pose and sound; counts above 3 fall back to the
            // first pose without a sound.
            final int pushVisibleCount = getPushCount();
            int currentDrawable;
            MediaPlayer effectPlayer;
            switch(pushVisibleCount) {

                case 0:
                    currentDrawable = seasonCode == Season.SUMMER        ? R.drawable.boat_dude0_push_1 :
                            R.drawable.boat_dude0_snow_push_1;
                    effectPlayer = DisplayUtil.createMediaPlayer(getContext(), R.raw.ladybug_short);
                    break;

                case 1:
                    currentDrawable = seasonCode == Season.SUMMER        ? R.drawable.boat_dude0_push_2 :
                        R.drawable.boat_dude0_snow_push_2;
                    effectPlayer = DisplayUtil.createMediaPlayer(getContext(), R.raw.puzzle3_ooo);
                    break;

                case 2:
                    currentDrawable = seasonCode == Season.SUMMER        ? R.drawable.boat_dude0_push_3 :
                            R.drawable.boat_dude0_snow_push_3;
                    effectPlayer = DisplayUtil.createMediaPlayer(getContext(),
                                                                 R.raw.rewardfall_chipmunk_laughing_at_2);
                    break;

                case 3:
                    // The fourth push reuses the second push pose.
                    currentDrawable = seasonCode == Season.SUMMER ? R.drawable.boat_dude0_push_2 : R.drawable.boat_dude0_snow_push_2;
                    effectPlayer = DisplayUtil.createMediaPlayer(getContext(), R.raw.a038416765_ohno);
                    // A second sound plays 400 ms after the first on the fourth push; getHandler()
                    // is the view's handler, so this assumes the view is attached at that point.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MediaPlayer player = DisplayUtil.createMediaPlayer(getContext(),
                                                                               R.raw.bubble_spin_1);
                            player.start();
                        }
                    }, 400);
                    break;

                default:
                    currentDrawable = seasonCode == Season.SUMMER        ? R.drawable.boat_dude0_push_1 :
                            R.drawable.boat_dude0_snow_push_1;
                    effectPlayer = null;
                    break;
            }
            setDrawable(DisplayUtil.getDrawable(getResources(), currentDrawable));
            // The default branch sets no player, so only counts 0..3 make a sound.
            if (effectPlayer != null) {
                effectPlayer.start();
            }
        }

        @Override
        void showRecoilPose(Season season) {
                int currentDrawable = season == Season.SUMMER ? R.drawable.boat_dude0_push_4 : R.drawable.boat_dude0_snow_push_4;
                setDrawable(DisplayUtil.getDrawable(getResources(), currentDrawable));
        }

        @Override
        void showRestPose(Season season) {
                int currentDrawable = season == Season.SUMMER ? R.drawable.boat_dude0_push_0 : R.drawable.boat_dude0_snow_push_0;
                setDrawable(DisplayUtil.getDrawable(getResources(), currentDrawable));
        }

        public void showDiverOnBoat() {
            final int modelId = DudeState.STATE_DUDE_DIVER_ON_BOAT.ordinal();
            AnimatedFrames animatedFrames = getModels()[modelId];
            animatedFrames.requestCount.set(DudeState.STATE_DUDE_DIVER_ON_BOAT.ordinal());
            animatedFrames.setInitialized(false);
            setCurrentModelInUse(modelId);
            publishCurrentFrame();
        }

        @Override
        DudeAction getState() {
                return DudeAction.PUSHING_DUDE_0;
        }

        @Override
        public float[] getHandPosition() {
            // The hand point is offset 10 scaled pixels right and 30 up from the sprite's
            // top-left, in the same scaled units as setX/setY.
            return new float[] {getX() + DisplayUtil.roundScaleWidth(10f), getY() + DisplayUtil.roundScaleHeight(-30f)};
        }

        public void showFishing(Season season) {
            // The frames for the chosen season are swapped into the FISHING slot, so one model
            // serves summer and winter; the frames are replaced before loadIfNeeded so the right
            // set is loaded.
            final int[] fishingFrames = season == Season.SUMMER ? getFishingFrames() : getSnowFishingFrames();
            final Resources resources = getResources();
            final int modelId = DudeState.FISHING.ordinal();
            AnimatedFrames animatedFrames = getModels()[modelId];
            animatedFrames.requestCount.set(DudeState.FISHING.ordinal());
            // The idle listener is read into a local once so the null check and the call use the
            // same reference.
            final BoatAnimationListener boatAnimationListener = idleListener;
            if (boatAnimationListener != null) {
                boatAnimationListener.setPaused(false);
            }
            // replaceFrames must precede loadIfNeeded, or the previously set season's frames would
            // be the ones loaded.
            animatedFrames.replaceFrames(resources, fishingFrames);
            animatedFrames.loadIfNeeded(resources);
            // Clearing initialized before switching models makes the animation restart from its
            // first frame instead of resuming an old position.
            animatedFrames.setInitialized(false);
            setCurrentModelInUse(modelId);
            publishCurrentFrame();
        }

        public void showDiverInWater() {
            final int modelId = DudeState.STATE_DUDE_DIVER_IN_WATER.ordinal();
            AnimatedFrames animatedFrames = getModels()[modelId];
            animatedFrames.requestCount.set(DudeState.STATE_DUDE_DIVER_IN_WATER.ordinal());
            animatedFrames.setInitialized(false);
            setCurrentModelInUse(modelId);
            // Unlike showDiverOnBoat, this resets the model rather than publishing the current
            // frame, so the diver in water starts its push cycle from the beginning.
            resetCurrentModel();
        }

        public int[] getDiverFrames() {
                return new int[] {R.drawable.boat_diver_1, R.drawable.boat_diver_2};
            }

        public int[] getDiverPushFrames() {
            return new int[] {R.drawable.boat_diver_3, R.drawable.boat_diver_4, R.drawable.boat_diver_3, R.drawable.boat_diver_5};
        }

        @Override
            protected int getModelHeight() {
                return DisplayUtil.scaleHeightRound(279);
            }

            @Override
            protected int getModelWidth() {
                return DisplayUtil.scaleWidthRound(224);
            }

            @Override
            protected int getOffsetX() {
                return 0;
            }

            @Override
            protected int getOffsetY() {
                return DisplayUtil.roundScaleHeight(-10f);
            }

            @Override
            public Rect getHitArea() {
                return new Rect(0, 0, DisplayUtil.scaleWidthRound(156),
                                DisplayUtil.scaleHeightRound(242));
            }

            protected int[] getFishingFrames() {
                return new int[] {R.drawable.boat_dude_0_fishing_0, R.drawable.boat_dude_0_fishing_1,
                                  R.drawable.boat_dude_0_fishing_2, R.drawable.boat_dude_0_fishing_3};
            }

            protected int[] getSnowFishingFrames() {
                return new int[] {R.drawable.boat_dude_0_snow_fishing_0, R.drawable.boat_dude_0_snow_fishing_1,
                        R.drawable.boat_dude_0_snow_fishing_2, R.drawable.boat_dude_0_snow_fishing_3};
            }

            int[] getIdleFrames() {
                return new int[] {R.drawable.boat_dude_0_default_1, R.drawable.boat_dude_0_default_2,
                                  R.drawable.boat_dude_0_default_0, R.drawable.boat_dude_0_default_2,
                                  R.drawable.boat_dude_0_default_0, R.drawable.boat_dude_0_default_2};
            }

            protected int[] getSnowIdleFrames() {
                return new int[] {R.drawable.boat_dude_0_snow_default_1, R.drawable.boat_dude_0_snow_default_2,
                        R.drawable.boat_dude_0_snow_default_0, R.drawable.boat_dude_0_snow_default_2,
                        R.drawable.boat_dude_0_snow_default_0, R.drawable.boat_dude_0_snow_default_2};
            }

            public void initModels() {
                DudeState requestedState;

                requestedState = DudeState.IDLE;
                AnimatedFrames idleFrames = new AnimatedFrames(requestedState.ordinal(), true);
                // One delay entry per frame; the count must match the six resource ids from
                // getIdleFrames.
                idleFrames.setFrameDelays(0, 1, 2, 3, 4, 5);
                idleFrames.setToFrame(0);
                idleFrames.setFrameResIds(getIdleFrames());
                idleFrames.setFrameDuration(12);
                idleFrames.setInitialized(false);
                idleFrames.setReady(true);
                idleFrames.requestCount.set(requestedState.ordinal());

                requestedState = DudeState.IDLE_SNOW;
                AnimatedFrames idleSnowFrames = new AnimatedFrames(requestedState.ordinal(), true);
                idleSnowFrames.setFrameDelays(0, 1, 2, 3, 4, 5);
                idleSnowFrames.setToFrame(0);
                idleSnowFrames.setFrameResIds(getSnowIdleFrames());
                idleSnowFrames.setFrameDuration(12);
                idleSnowFrames.setInitialized(false);
                idleSnowFrames.setReady(true);
                // The snow model is tagged with the IDLE ordinal, not IDLE_SNOW, so checks against
                // IDLE.ordinal() (as in BoatAnimationListener) treat summer and snow idle alike.
                idleSnowFrames.requestCount.set(DudeState.IDLE.ordinal());

                requestedState = DudeState.FISHING;
                AnimatedFrames fishingFrames = new AnimatedFrames(requestedState.ordinal(), true);
                fishingFrames.setFrameDelays(0, 1, 2, 3);
                fishingFrames.setToFrame(0);
                fishingFrames.setFrameResIds(getFishingFrames());
                fishingFrames.setFrameDuration(12);
                fishingFrames.setInitialized(false);
                // Unlike every other model, fishingFrames is not marked ready here; showFishing
                // replaces and loads its frames before it is used.
                fishingFrames.requestCount.set(requestedState.ordinal());

                requestedState = DudeState.FISHING_SNOW;
                AnimatedFrames fishingSnowFrames = new AnimatedFrames(requestedState.ordinal(), true);
                fishingSnowFrames.setFrameDelays(0, 1, 2, 3);
                fishingSnowFrames.setToFrame(0);
                fishingSnowFrames.setFrameResIds(getSnowFishingFrames());
                fishingSnowFrames.setFrameDuration(12);
                fishingSnowFrames.setInitialized(false);
                fishingSnowFrames.setReady(true);
                // Tagged with the FISHING ordinal so code keyed on the fishing state matches both
                // seasons.
                fishingSnowFrames.requestCount.set(DudeState.FISHING.ordinal());

                requestedState = DudeState.STATE_DUDE_DIVER_ON_BOAT;
                AnimatedFrames diverOnBoatFrames = new AnimatedFrames(requestedState.ordinal(), true);
                diverOnBoatFrames.setFrameDelays(0, 1);
                diverOnBoatFrames.setToFrame(0);
                diverOnBoatFrames.setFrameResIds(getDiverFrames());
                diverOnBoatFrames.setFrameDuration(12);
                diverOnBoatFrames.setInitialized(false);
                diverOnBoatFrames.setReady(true);
                diverOnBoatFrames.requestCount.set(requestedState.ordinal());

                requestedState = DudeState.STATE_DUDE_DIVER_IN_WATER;
                AnimatedFrames diverPushFrames = new AnimatedFrames(requestedState.ordinal(), true);
                diverPushFrames.setFrameDelays(0, 1, 2, 3);
                diverPushFrames.setToFrame(0);
                diverPushFrames.setFrameResIds(getDiverPushFrames());
                diverPushFrames.setFrameDuration(12);
                diverPushFrames.setInitialized(false);
                diverPushFrames.setReady(true);
                diverPushFrames.requestCount.set(requestedState.ordinal());

                // The order passed here must match DudeState ordinals IDLE through
                // STATE_DUDE_DIVER_IN_WATER, because models are looked up with
                // getModels()[state.ordinal()].
                this.setModels(idleFrames, idleSnowFrames, fishingFrames, fishingSnowFrames, diverOnBoatFrames, diverPushFrames);
                onModelsSet();
            }
        }

        enum DudeState {IDLE,
            IDLE_SNOW,
            FISHING,
            FISHING_SNOW,
            STATE_DUDE_DIVER_ON_BOAT,
            STATE_DUDE_DIVER_IN_WATER,
            JUMPING,
            STATE_DUDE_PUSH_ROTATING,
            STATE_DUDE_PUSH_RETURN_1,
            STATE_DUDE_PUSH_DIVING_AFTERSPLASH2,
            STATE_DUDE_PUSH_RETURN_2,
            STATE_DUDE_PUSH_RETURN_3,
            STATE_DUDE_PUSH_RETURN_4,
            STATE_DUDE_PUSH_RETURN_5,
            STATE_DUDE_PUSH_WAITING,
            STATE_DUDE_PUSH_DIVING_AFTERSPLASH,
            STATE_DUDE_DIVER_FOUND_TREASURE_ENABLED,
            STATE_DUDE_PUSH_DIVING
        }

        float angleMax;
        float baseY;
        protected BoatAnimationListener idleListener;
    }

    private static class BoatAnimationListener extends AnimationListener.AbstractAnimationListener {

        int lastPhase;
        int frameIndex;
        private boolean paused;
        private final WeakReference<BoatLayout> hostRef;

        BoatAnimationListener(BoatLayout boatLayout) {
            hostRef = new WeakReference<BoatLayout>(boatLayout);
            paused = false;
            resetCounters();
        }

        /**
         * lastPhase starts at -1 so the first callback always counts as a new phase, since layout
         * frames are compared against it.
         */
        public void resetCounters() {
            frameIndex = 0;
            lastPhase = -1;
        }

        public void setPaused(boolean state) {
            paused = state;
        }

        @Override
        public void onStateChanged(AnimatedTarget animatedTarget) {
            // hostRef is weak so this listener does not keep the layout alive; the frame work
            // below dereferences boatLayout, so it must only run while the layout is still
            // reachable.
            final BoatLayout boatLayout = hostRef.get();
            if (boatLayout == null && !paused) {
                return;
            }
            final GameImageViewInterpolated imageInterpolated = (GameImageViewInterpolated) animatedTarget;
            final AnimatedFrames animatedFrames = imageInterpolated.getCurrentModelInUse();
            // A new phase is detected by comparing the layout's current frame to lastPhase, so the
            // idle image changes once per phase, not once per animation callback.
            int phase = boatLayout.getCurrentFrame();
            // detect when entering a new phase of movement
            if (phase != lastPhase && animatedFrames != null && animatedFrames.requestCount.get() == BoatActor.DudeState.IDLE.ordinal()) {
                lastPhase = phase;
                if (!boatLayout.isPushingLeft()) {
                    // Cycles through frame indices 1..4 of the six idle frames, e.g. frameIndex
                    // 0,1,2,3,4 gives 1,2,3,4,1; index 0 is reserved for the pushing-left pose
                    // below, and index 5 is never picked here.
                    int newFrame = (1 + (frameIndex % 4));
                    animatedFrames.setFromFrame(newFrame);
                    DisplayUtil.setBackgroundDrawable(imageInterpolated, animatedFrames.getFrames()[newFrame]);
                    frameIndex++;
                } else {
                    animatedFrames.setFromFrame(0);
                    DisplayUtil.setBackgroundDrawable(imageInterpolated, animatedFrames.getFrames()[0]);
                }
            }
        }

        @Override
        public void onFrame(AnimatedTarget animatedTarget) {
        }
    }
}
