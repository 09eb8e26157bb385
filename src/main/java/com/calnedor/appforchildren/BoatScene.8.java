package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoatScene extends BaseFragment implements FocusStateTracker.StateListener, DragDrop.DropTargetListener,
        DragDrop.DragItemCallback, AnimationCallback, AnimationListener {
    ToggleImageView seasonIndicator;
    private ImageView homeButton;
    private ImageView diveButton;
    private ToggleImageView seasonButton;
    private ImageView fishingButton;
    private ImageView boatButton;
    private int counter;
    private GameImageViewInterpolated firstTapView;
    private AtomicBoolean busy;
    private GameImageViewInterpolated secondTapView;
    private BoatDude.DudeZero dudeZero;
    private BoatDude.DudeOne dudeOne;
    private GameImageViewInterpolated sceneryView;
    private GameImageViewInterpolated overlayView;
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private SceneController controller;
    private final Object lock = new Object();
    String sceneName = "boat";
    private int step = 0;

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

    public enum Season {
        WINTER,
        SUMMER
    }

    public class ActionController implements TouchLayer.Handler {
        float angle;
        // Sets of actions during which each view may still be tapped
        private final EnumSet<DudeAction> homeAllowed;
        private final EnumSet<DudeAction> diveAllowed;
        private final EnumSet<DudeAction> dudeZeroAllowed;
        private final EnumSet<DudeAction> dudeOneAllowed;
        private final EnumSet<DudeAction> boatAllowed;
        private final EnumSet<DudeAction> seasonAllowed;
        private final EnumSet<DudeAction> fishingAllowed;
        private final EnumSet<DudeAction> tapViewsAllowed;
        private int rotationCount;
        private Set<DudeAction> activeActions;
        private final Random random;
        private final AtomicBoolean enabled;
        private Season season;
        private boolean firstRun;
        int count;
        RangeCounter largeCounter;
        RangeCounter smallCounter;

        ActionController() {
            DudeAction none = DudeAction.NONE;
            homeAllowed = EnumSet.of(none, DudeAction.STATE_DUDE_FISHING, DudeAction.DRIVING_BOAT,
                    DudeAction.CHANGING_SEASON, DudeAction.PUSHING_DUDE_0, DudeAction.PUSHING_DUDE_1,
                    DudeAction.FISHING_END);
            diveAllowed = EnumSet.of(none);
            // Each dude may still be tapped while the other dude is being pushed, but not while it
            // is being pushed itself.
            dudeZeroAllowed = EnumSet.of(none, DudeAction.PUSHING_DUDE_1);
            dudeOneAllowed = EnumSet.of(none, DudeAction.PUSHING_DUDE_0);
            boatAllowed = EnumSet.of(none, DudeAction.FISHING_END);
            seasonAllowed = EnumSet.of(none);
            fishingAllowed = EnumSet.of(none, DudeAction.FISHING_END);
            // This is the same set instance as homeAllowed, not a copy, so the tap views always
            // follow the home button's rules.
            tapViewsAllowed = homeAllowed;
            rotationCount = 0;
            activeActions = new HashSet<>();
            random = new Random();
            // NONE is added here and no shown code removes it, so the active set is never empty
            // and isAllowed always checks it.
            activeActions.add(none);
            // Taps are ignored until setEnabled(true) is called.
            enabled = new AtomicBoolean(false);
            season = Season.SUMMER;
            firstRun = true;
            count = 0;
            largeCounter = new RangeCounter(4, 0);
            smallCounter = new RangeCounter(2, 0);
        }

        @Override
        public boolean isActive() {
            return true;
        }

        synchronized void addAction(DudeAction action) {
            activeActions.add(action);
        }

        boolean isAllowed(View view) {
            EnumSet<DudeAction> allowed;
            // A view may be tapped only when every currently active action is in its allowed set.
            // NONE stays in the active set, so each allowed set must contain NONE or the view can
            // never be tapped.
            if (view == BoatScene.this.seasonButton) {
                allowed = seasonAllowed;
            } else if (view == BoatScene.this.diveButton) {
                allowed = diveAllowed;
            } else if (view == BoatScene.this.fishingButton) {
                allowed = fishingAllowed;
            } else if (view == BoatScene.this.boatButton) {
                allowed = boatAllowed;
            } else if (view == BoatScene.this.homeButton) {
                allowed = homeAllowed;
            } else if (view == BoatScene.this.dudeOne) {
                allowed = dudeOneAllowed;
            } else if (view == BoatScene.this.dudeZero) {
                allowed = dudeZeroAllowed;
            } else {
                if (view != BoatScene.this.firstTapView && view != BoatScene.this.secondTapView) {
                    return false;
                }
                allowed = tapViewsAllowed;
            }
            // With NONE alone active, every listed view passes. Adding, say, DRIVING_BOAT blocks
            // every view whose set lacks it, and only the home button and the two tap views have
            // it.
            return allowed.containsAll(activeActions);
        }

        /**
         * Synchronized with addAction, removeAction and hasAction, so one tap's checks and changes
         * to the active set finish before another tap is handled.
         */
        public synchronized void onClick(View view) {
            if (!enabled.get()) {
                return;
            }
            if (view == BoatScene.this.homeButton && isAllowed(view)) {
                BoatScene.this.onHomeClicked();
            } else if (view == BoatScene.this.boatButton && isAllowed(view)) {
                GameUtil.playSound(BoatScene.this.soundPool,
                        BoatScene.this.soundIds.get(com.calnedor.appforchildren.R.raw.button_click));
                // The action is recorded before the drive starts, so taps on views that don't
                // allow DRIVING_BOAT are already refused while the drive runs.
                addAction(DudeAction.DRIVING_BOAT);
                BoatScene.this.startBoatDrive();
            } else if (view == BoatScene.this.fishingButton && isAllowed(view)) {
                addAction(DudeAction.STATE_DUDE_FISHING);
                // Fishing replaces any leftover FISHING_END. Otherwise the boat and fishing
                // buttons, which allow FISHING_END, could be tapped again mid-catch.
                removeAction(DudeAction.FISHING_END);
                GameUtil.playSound(BoatScene.this.soundPool,
                        BoatScene.this.soundIds.get(com.calnedor.appforchildren.R.raw.button_click));
                BoatScene.this.beginFishing();
            } else if (view == BoatScene.this.seasonButton && isAllowed(view)) {
                DudeAction changing = DudeAction.CHANGING_SEASON;
                // CHANGING_SEASON is only active for the length of this call. It is added and
                // removed within the same synchronized block.
                addAction(changing);
                // The season flips before the dudes are reset, so resetToIdle and the scenery
                // switch below see the new season.
                season = season == Season.SUMMER ? Season.WINTER : Season.SUMMER;
                GameUtil.playSound(BoatScene.this.soundPool,
                        BoatScene.this.soundIds.get(com.calnedor.appforchildren.R.raw.button_click));
                BoatScene.this.seasonButton.toggle();
                BoatScene.this.seasonIndicator.toggle();
                // Both dudes drop whatever they were doing and go back to the idle animation for
                // the new season.
                BoatScene.this.dudeZero.resetToIdle(season);
                BoatScene.this.dudeOne.resetToIdle(season);
                if (season == Season.WINTER) {
                    BoatScene.this.showWinter();
                } else {
                    BoatScene.this.showSummer();
                }
                removeAction(changing);
            } else if (view == BoatScene.this.diveButton && isAllowed(view)) {
                addAction(DudeAction.DIVE_AFTER_TREASURE);
                GameUtil.playSound(BoatScene.this.soundPool,
                        BoatScene.this.soundIds.get(com.calnedor.appforchildren.R.raw.button_click));
                BoatScene.this.startDiving();
            } else if (view == BoatScene.this.dudeOne && isAllowed(BoatScene.this.dudeOne)) {
                addAction(DudeAction.PUSHING_DUDE_1);
                AnimationModel currentModelInUse = BoatScene.this.dudeOne.getCurrentModelInUse();
                // Only an idle dude can be pushed
                if (currentModelInUse == null
                        || currentModelInUse.state.get() != BoatDude.DudeState.IDLE.ordinal()) {
                    return;
                }
                BoatScene.this.pushDude(BoatScene.this.dudeOne);
            } else if (view == BoatScene.this.dudeZero && isAllowed(BoatScene.this.dudeZero)) {
                addAction(DudeAction.PUSHING_DUDE_0);
                AnimationModel currentModelInUse = BoatScene.this.dudeZero.getCurrentModelInUse();
                if (currentModelInUse == null
                        || currentModelInUse.state.get() != BoatDude.DudeState.IDLE.ordinal()) {
                    return;
                }
                BoatScene.this.pushDude(BoatScene.this.dudeZero);
            } else if (view == BoatScene.this.firstTapView && isAllowed(view)) {
                BoatScene.this.onFirstTapViewClicked();
            } else if (view == BoatScene.this.secondTapView && isAllowed(view)) {
                BoatScene.this.onSecondTapViewClicked();
            }
        }

        synchronized boolean hasAction(DudeAction action) {
            return activeActions.contains(action);
        }

        // Alternates between a full turn one way and the other
        int nextRotation() {
            if (rotationCount++ % 2 == 0) {
                return 360;
            }
            return -360;
        }

        Season getSeason() {
            return season;
        }

        synchronized void removeAction(DudeAction action) {
            activeActions.remove(action);
        }

        public synchronized void setEnabled(boolean enabled) {
            this.enabled.set(enabled);
        }
    }

    /**
     * A tappable character on the boat. It has idle, fishing and push animations, and keeps its
     * pre-push position and size so they can be restored.
     */
    abstract static class BoatDude extends GameImageViewInterpolated {

        /**
         * Model lookups use getModels()[state.ordinal()], so the model array must be ordered to
         * match the order of these constants.
         */
        enum DudeState {
            IDLE,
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
        private int pushCount;
        protected DudeListener listener;
        public float savedX;
        public float savedY;
        public int savedWidth;
        public int savedHeight;
        float jumpHeight;
        float landingOffset;
        float minSwing;
        float maxSwing;
        float diveDepth;
        int direction;
        float targetX;
        float targetY;
        private BitmapDrawable pushDrawable;
        /**
         * A negative value, so lift() moves the dude up by a scaled 30 units.
         */
        private final int liftOffset = GameUtil.scaleY(-30.0F);
        private final int maxPushCount;
        float rotation;

        public BoatDude(Context context) {
            super(context);
            maxPushCount = 3;
            rotation = 0.0F;
            resetPushCount();
            initOffsets();
        }

        public synchronized void resetToIdle(Season season) {
            // The model is picked by season, but its state is always set to IDLE. The push check
            // in onClick compares against IDLE only, so this keeps snowy dudes pushable.
            int ordinal = (season == Season.SUMMER ? DudeState.IDLE : DudeState.IDLE_SNOW).ordinal();
            AnimationModel model = getModels()[ordinal];
            model.state.set(DudeState.IDLE.ordinal());
            stopAnimation();
            // The model is switched while the animation is stopped, then restarted. The model is
            // then marked not running, so it stays on its start frame.
            setCurrentModelInUse(ordinal);
            startAnimation();
            model.setRunning(false);
            DudeListener current = listener;
            // The listener field is read once into a local so the null check and reset() use the
            // same object.
            if (current != null) {
                current.reset();
                listener.setActive(true);
            }
        }

        public void lift() {
            setY(getY() + liftOffset);
        }

        public abstract float[] getSplashPosition();

        protected abstract int getPushHeight();

        protected abstract int getPushWidth();

        protected abstract int getPushOffsetX();

        protected abstract int getPushOffsetY();

        public int getPushCount() {
            return pushCount;
        }

        abstract DudeAction getPushAction();

        public abstract Rect getTouchArea();

        public void incrementPushCount() {
            pushCount++;
        }

        public boolean isPushedEnough() {
            // Three pushes count as enough. This matches the maxPushCount value set in the
            // constructor.
            return getPushCount() >= 3;
        }

        public void resetPushCount() {
            pushCount = 0;
        }

        /**
         * This uses the values stored by saveLayout. If applyPushLayout has never run, the saved
         * width, height and position are still zero.
         */
        public void restoreLayout() {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            layoutParams.width = savedWidth;
            layoutParams.height = savedHeight;
            setX(savedX);
            setY(savedY);
            setLayoutParams(layoutParams);
        }

        public void setListener(DudeListener listener) {
            this.listener = listener;
        }

        public void initOffsets() {
            jumpHeight = GameUtil.scaleY(-90.0F);
            landingOffset = GameUtil.scaleY(40.0F);
            minSwing = GameUtil.scaleY(-25.0F);
            maxSwing = GameUtil.scaleY(25.0F);
            diveDepth = GameUtil.scaleY(-300.0F);
        }

        /**
         * The current layout is saved first, so restoreLayout can undo the smaller push size and
         * its offset.
         */
        public void applyPushLayout() {
            saveLayout();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
            layoutParams.width = getPushWidth();
            layoutParams.height = getPushHeight();
            setX(savedX + getPushOffsetX());
            setY(savedY + getPushOffsetY());
            setLayoutParams(layoutParams);
        }

        public synchronized void showPush(Season season) {
            updatePushImage(season);
        }

        protected abstract void updatePushImage(Season season);

        // Shows the new drawable, then frees the previous one
        protected void setPushDrawable(BitmapDrawable drawable) {
            BitmapDrawable previous = pushDrawable;
            pushDrawable = drawable;
            GameUtil.setDrawable(this, drawable);
            if (previous != null) {
                GameUtil.recycle(previous.getBitmap());
            }
        }

        abstract void showPushFinal(Season season);

        abstract void showPushStart(Season season);

        public void saveLayout() {
            savedX = getX();
            savedY = getY();
            savedWidth = getWidth();
            savedHeight = getHeight();
        }

        @Override
        public void release() {
            super.release();
            BitmapDrawable drawable = pushDrawable;
            if (drawable != null) {
                GameUtil.recycle(drawable.getBitmap());
            }
        }

        static class DudeOne extends BoatDude {
            private FishCatalog.Fish caughtFish;

            public DudeOne(Context context) {
                super(context);
                // 8388659 is Gravity.TOP | Gravity.START, so setX and setY are measured from the
                // top-left of the parent.
                setLayoutParams(new FrameLayout.LayoutParams(GameUtil.scaleWidth(481), GameUtil.scaleHeight(509), 8388659));
                setY(GameUtil.scaleY(-20.0F));
                setX(GameUtil.scaleX(708.0F));
            }

            /**
             * This order has 16 steps over 15 frames, indices 0 to 14. The last frame is repeated
             * so the animation holds there briefly.
             */
            private int[] getFishingOrder() {
                return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14};
            }

            /**
             * This is the snow variant, with 15 steps over 14 frames, indices 0 to 13.
             */
            private int[] getSnowFishingOrder() {
                return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13};
            }

            private int[] getFishingFrames() {
                // Entries 3 and 4 show the same image. Entries 5 and 6 are overwritten with the
                // caught fish in playFishing.
                return new int[]{com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_1,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_3,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_4,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_4,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_5,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_6,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_7,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_8,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_9,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_10,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_11,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_12,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_11,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_fishing_default_13};
            }

            /**
             * Six idle frames that move back to frame 0 between poses, looped at 12 frames per
             * second in initModels.
             */
            private int[] getIdleFrames() {
                return new int[]{com.calnedor.appforchildren.R.drawable.boat_dude_1_default_1,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_0,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_0,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_default_0};
            }

            private int[] getSnowFishingFrames() {
                return new int[]{com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_1,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_3,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_4,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_4,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_5,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_6,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_7,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_8,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_9,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_10,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_11,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_12,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_fishing_default_13};
            }

            private int[] getSnowIdleFrames() {
                return new int[]{com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_1,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_0,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_0,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_2,
                        com.calnedor.appforchildren.R.drawable.boat_dude_1_snow_default_0};
            }

            private synchronized void setCaughtFish(FishCatalog.Fish fish) {
                caughtFish = fish;
            }

            @Override
            public float[] getSplashPosition() {
                return new float[]{getX() + GameUtil.scaleX(10.0F), getY() + GameUtil.scaleY(-50.0F)};
            }

            @Override
            protected int getPushHeight() {
                return GameUtil.scaleHeight(288);
            }

            @Override
            protected int getPushWidth() {
                return GameUtil.scaleWidth(224);
            }

            @Override
            protected int getPushOffsetX() {
                return GameUtil.scaleX(32.0F);
            }

            @Override
            protected int getPushOffsetY() {
                return GameUtil.scaleY(105.0F);
            }

            @Override
            DudeAction getPushAction() {
                return DudeAction.PUSHING_DUDE_1;
            }

            @Override
            public Rect getTouchArea() {
                // These bounds are in the dude's own view coordinates. For example, at scale 1 the
                // rectangle is (70, 114) to (250, 364).
                int left = GameUtil.scaleX(70.0F);
                int top = GameUtil.scaleY(114.0F);
                return new Rect(left, top, GameUtil.scaleWidth(180) + left, GameUtil.scaleHeight(250) + top);
            }

            // Picks the image and voice for the current push
            @Override
            public void updatePushImage(Season season) {
                // The push count picks the step. Counts 0 to 3 each have an image and a voice
                // clip, and any higher count shows the first image with no sound.
                int drawableId;
                MediaPlayer player;
                switch (getPushCount()) {
                    case 0:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_1
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_1;
                        player = GameUtil.createPlayer(getContext(), com.calnedor.appforchildren.R.raw.ladybug_short);
                        break;
                    case 1:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_2
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_2;
                        player = GameUtil.createPlayer(getContext(), com.calnedor.appforchildren.R.raw.puzzle11_yoho);
                        break;
                    case 2:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_3
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_3;
                        player = GameUtil.createPlayer(getContext(),
                                com.calnedor.appforchildren.R.raw.a034131636_short_aha);
                        break;
                    case 3:
                        // The fourth push reuses the second push image but plays a different
                        // voice.
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_2
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_2;
                        player = GameUtil.createPlayer(getContext(),
                                com.calnedor.appforchildren.R.raw.rewardfall_fear_male_voices_1);
                        break;
                    default:
                        drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_1
                                : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_1;
                        player = null;
                        break;
                }
                // The image is swapped before the voice starts, so the sound and the picture
                // change together.
                setPushDrawable(GameUtil.loadDrawable(getResources(), drawableId));
                if (player != null) {
                    player.start();
                }
            }

            @Override
            void showPushFinal(Season season) {
                int drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_4
                        : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_4;
                setPushDrawable(GameUtil.loadDrawable(getResources(), drawableId));
            }

            @Override
            void showPushStart(Season season) {
                int drawableId = season == Season.SUMMER ? com.calnedor.appforchildren.R.drawable.boat_dude1_push_0
                        : com.calnedor.appforchildren.R.drawable.boat_dude1_snow_push_0;
                setPushDrawable(GameUtil.loadDrawable(getResources(), drawableId));
            }

            // Plays the fishing animation with the caught fish put into frames 5 and 6
            public synchronized void playFishing(FishCatalog.Fish fish, Season season) {
                setCaughtFish(fish);
                Resources resources = getResources();
                int[] fishFrames = fish.getFrames(season);
                Season summer = Season.SUMMER;
                int[] frames;
                if (season == summer) {
                    frames = getFishingFrames();
                } else {
                    frames = getSnowFishingFrames();
                }
                int[] order;
                if (season == summer) {
                    order = getFishingOrder();
                } else {
                    order = getSnowFishingOrder();
                }
                frames[5] = fishFrames[0];
                frames[6] = fishFrames[1];
                // This is read before the model is changed, to decide whether the frames currently
                // in use must be swapped in place.
                int currentModelIndexInUse = getCurrentModelIndexInUse();
                DudeState fishing = DudeState.FISHING;
                int ordinal = fishing.ordinal();
                // Both seasons use the FISHING model. Only its frames and order change with the
                // season.
                AnimationModel model = getModels()[ordinal];
                model.state.set(fishing.ordinal());
                model.setRunning(false);
                if (currentModelIndexInUse == ordinal) {
                    // If the fishing model is already showing, its frames are replaced in place so
                    // the running view picks them up. Otherwise only the stored model is updated.
                    replaceCurrentFrames(frames, order);
                } else {
                    model.setFrames(frames, order);
                }
                DudeListener current = listener;
                if (current != null) {
                    // The listener is paused while fishing plays. resetToIdle turns it back on.
                    current.setActive(false);
                }
                refresh();
                // Frames are loaded before the animation starts, so the first drawn frame already
                // shows the new images.
                model.loadFrames(resources);
                startAnimation();
                model.setRunning(true);
                setCurrentModelInUse(ordinal);
            }

            public synchronized FishCatalog.Fish getCaughtFish() {
                return caughtFish;
            }

            public void initModels() {
                DudeState idle = DudeState.IDLE;
                // Models are passed to setModels in state order: IDLE, then IDLE_SNOW, then
                // FISHING. This keeps getModels()[ordinal] correct.
                AnimationModel idleModel = new AnimationModel(idle.ordinal(), true);
                idleModel.setFrameOrder(0, 1, 2, 3, 4, 5);
                idleModel.setStartFrame(0);
                idleModel.setFrameResIds(getIdleFrames());
                idleModel.setFrameRate(12);
                idleModel.setRunning(false);
                idleModel.setLooping(true);
                idleModel.state.set(idle.ordinal());
                AnimationModel snowIdleModel = new AnimationModel(DudeState.IDLE_SNOW.ordinal(), true);
                snowIdleModel.setFrameOrder(0, 1, 2, 3, 4, 5);
                snowIdleModel.setStartFrame(0);
                snowIdleModel.setFrameResIds(getSnowIdleFrames());
                snowIdleModel.setFrameRate(12);
                snowIdleModel.setRunning(false);
                snowIdleModel.setLooping(true);
                // The snow idle model deliberately carries the IDLE state so that state checks
                // treat both idle variants the same.
                snowIdleModel.state.set(idle.ordinal());
                DudeState fishing = DudeState.FISHING;
                AnimationModel fishingModel = new AnimationModel(fishing.ordinal(), true);
                // This starting order ends on frame 13, held twice, and plays once. playFishing
                // replaces it with the season's own order.
                fishingModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13);
                fishingModel.setStartFrame(0);
                fishingModel.setFrameResIds(getFishingFrames());
                fishingModel.setFrameRate(12);
                fishingModel.setRunning(false);
                fishingModel.setOneShot(true);
                fishingModel.state.set(fishing.ordinal());
                setModels(idleModel, snowIdleModel, fishingModel);
                refresh();
            }

            public synchronized void clearCaughtFish() {
                caughtFish = null;
            }
        }
    }
}
