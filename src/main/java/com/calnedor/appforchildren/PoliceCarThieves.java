/*
 * Builds the animated thief views for the police car game: four scene classes share the abstract
 * ThiefSceneBase, and the static factories choose which one to build. Each constructor sets up
 * three frame models in a fixed order. Model 0 walks in, model 1 stays hidden until
 * setupEscapeModel() fills it, and model 2 is filled only by setupPrisonModel(). Both setup
 * methods start their model at the view's current x/y, load its frames and make it the model in
 * use. All scenes share one static SoundPlayer, and the sound ids returned by the running sounds
 * let the intro sounds stop them later.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import static android.view.Gravity.START;
import static android.view.Gravity.TOP;

/**
 * Holds only the static factories and the nested scene classes; every thief view the game gets
 * comes from one of the three create methods below.
 */
class PoliceCarThieves {
    /**
     * The intro thief is always scene 3 in intro mode. It plays its idle frames at angle 0 and
     * does not attach the listener that plays a sound while arriving.
     */
    public static ThiefSceneBase createIntroThief(Context context) {
        return new ThiefScene3(context, true);
    }

    /**
     * The int from gameState.next() is used as an ordinal into SceneType.values(). For example, 2
     * gives TWO and so a ThiefScene2. Any value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException at the array lookup.
     */
    public static ThiefSceneBase createThiefForState(Context context, PoliceCarFragment.GameState gameState) {
        return createThiefOfType(context, PoliceCarThieves.SceneType.values()[gameState.next()]);
    }

    public static ThiefSceneBase createThiefOfType(Context context, SceneType sceneType) {
        // The default label shares the ZERO branch, so every enum value returns a view. A null
        // sceneType throws NullPointerException when the switch reads it, before any case is
        // tried.
        switch (sceneType) {
            case THREE:
                return new ThiefScene3(context, false);
            case TWO:
                return new ThiefScene2(context);
            case ONE:
                return new ThiefScene1(context);
            case ZERO:
            default:
                return new ThiefScene0(context);
        }
    }

    /**
     * The declaration order matters, because createThiefForState picks the constant by index (ZERO
     * = 0 up to THREE = 3). Reordering the constants changes which thief each game state produces.
     */
    static enum SceneType {ZERO, ONE, TWO, THREE}

    /**
     * Scene 0 plays a 24-frame walk, escapes with its short idle sequence, and keeps two sound ids
     * so the intro can stop its running and coin sounds.
     */
    private static class ThiefScene0 extends ThiefSceneBase {
        /**
         * The design offsets (-40, 60) are scaled once, when the class is first loaded. The same
         * array object is returned on every getStartOffsetXY() call, so callers must not write
         * into it.
         */
        private static final int[] startOffsetXY = new int[]{
                DisplayUtil.roundScaleWidth(-40.0f),
                DisplayUtil.roundScaleHeight(60.0f)};
        private static final int huntedXPosition = DisplayUtil.roundScaleWidth(845);
        /**
         * The arriving walk shown by model 0. Repeating a drawable holds that pose for another
         * frame duration; for example, the _0_1/_0_2 pair alternates three times before the body
         * frames begin.
         */
        private static final int[] walkFrames = new int[]{
                R.drawable.policecar_theif_0_1,
                R.drawable.policecar_theif_0_2,
                R.drawable.policecar_theif_0_1,
                R.drawable.policecar_theif_0_2,
                R.drawable.policecar_theif_0_1,
                R.drawable.policecar_theif_0_2,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_5,
                R.drawable.policecar_theif_0_6,
                R.drawable.policecar_theif_0_7,
                R.drawable.policecar_theif_0_9,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_5,
                R.drawable.policecar_theif_0_6,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_8,
                R.drawable.policecar_theif_0_9};
        private static final int[] alarmFrames = new int[]{
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_5,
                R.drawable.policecar_theif_0_6,
                R.drawable.policecar_theif_0_7,
                R.drawable.policecar_theif_0_9,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_5,
                R.drawable.policecar_theif_0_6,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_3,
                R.drawable.policecar_theif_0_4,
                R.drawable.policecar_theif_0_8,
                R.drawable.policecar_theif_0_9};
        /**
         * Scene 0 uses these five frames for its escape model. Drawable _0_11 appears three times,
         * so the middle pose lasts three frame durations (27 ticks at duration 9).
         */
        private static final int[] idleFrames = new int[]{
                R.drawable.policecar_theif_0_10,
                R.drawable.policecar_theif_0_11,
                R.drawable.policecar_theif_0_11,
                R.drawable.policecar_theif_0_11,
                R.drawable.policecar_theif_0_12};
        /**
         * The 19 frames shown by model 2 once setupPrisonModel() runs.
         */
        private static final int[] prisonFrames = new int[]{
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_1,
                R.drawable.policecar_theif_0_prison_1,
                R.drawable.policecar_theif_0_prison_2,
                R.drawable.policecar_theif_0_prison_2,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_3,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_0,
                R.drawable.policecar_theif_0_prison_3,
                R.drawable.policecar_theif_0_prison_0
        };
        /**
         * Both ids stay 0 until playRunningSounds() stores the values returned by the player.
         * playIntroSounds() passes them to stopSound().
         */
        private int coinsSoundId;

        private int runningSoundId;

        public ThiefScene0(final Context context) {
            super(context);

            // The view's layout size, scaled from design units. createToolView() later reuses
            // these layout params so the tool image matches the thief's box.
            final int width = DisplayUtil.scaleWidthRound(281);
            final int height = DisplayUtil.scaleHeightRound(263);

            // The walking model is drawn at scale 6.4 and angle 180, the same as the walking
            // variants of scenes 1 to 3.
            AnimatedFrames mainModel = new AnimatedFrames(STATE_ARRIVING, true);
            mainModel.setFrameDuration(9);
            mainModel.setFrameResIds(walkFrames);
            // One order index per entry of walkFrames (24 values for 24 frames); changing the
            // frame list needs a matching change here.
            mainModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23);
            mainModel.setToFrame(0);
            mainModel.setScaleAndAngle(6.4f, 180.0);
            // The chained assignment gives offset and accel the same rounded value, (1096, 191) in
            // design units. setX/setY then put the view at that same point, so model and view
            // start together.
            mainModel.offsetX = mainModel.accelX = DisplayUtil.roundScaleWidth(1096.0f);
            mainModel.offsetY = mainModel.accelY = DisplayUtil.roundScaleHeight(191.0f);
            // modelState holds one of the STATE_* values.
            mainModel.modelState.set(STATE_ARRIVING);
            setX((float) mainModel.offsetX);
            setY((float) mainModel.offsetY);

            // Model 1 is created empty and hidden. setupEscapeModel() later gives it frames, a
            // position and STATE_ESCAPING.
            AnimatedFrames popupModel = new AnimatedFrames(STATE_HIDDEN, true);
            popupModel.modelState.set(STATE_HIDDEN);

            // The array order is fixed: setupEscapeModel() reads getModels()[1] and
            // setupPrisonModel() reads getModels()[2], so reordering these arguments would make
            // both methods fill the wrong model.
            setModels(
                    mainModel,// 0
                    popupModel,// 1 (STATE_HIDDEN)
                    new AnimatedFrames(2, false)
            );
            // With START | TOP gravity the parent FrameLayout lays the view out at its top-left
            // corner, so the setX/setY values alone decide where the thief appears.
            setLayoutParams(new FrameLayout.LayoutParams(width, height, START | TOP));
        }

        @Override
        public int[] getModelOffsetXY(int index) {
            // A new array is built on each call, so callers may keep or change it. Indexes 0 to 3
            // have their own offsets, and any other index falls back to (0, 27) scaled.
            switch (index) {
                case 0:
                    return new int[]{DisplayUtil.roundScaleWidth(-5), DisplayUtil.roundScaleHeight(31)};
                case 1:
                    return new int[]{0, DisplayUtil.roundScaleHeight(27)};
                case 2:
                    return new int[]{DisplayUtil.roundScaleWidth(-35), DisplayUtil.roundScaleHeight(27)};
                case 3:
                    return new int[]{DisplayUtil.roundScaleWidth(35), DisplayUtil.roundScaleHeight(27)};
                default:
                    return new int[]{0, DisplayUtil.roundScaleHeight(27)};
            }
        }

        @Override
        public int[] getWindowOffsetXY(int index, int fromFrame) {
            // Scene 0 ignores index and only checks whether the frame is 0. Frame 0 gives (26,
            // -10) scaled, and every later frame gives (10, 0).
            if (fromFrame == 0) {
                return new int[]{DisplayUtil.roundScaleWidth(26), DisplayUtil.roundScaleHeight(-10)};
            }
            return new int[]{DisplayUtil.roundScaleWidth(10), 0};
        }

        @Override
        public void playIntroSounds(Handler handler) {
            // Stopping the stored ids first means the running and coin sounds started by
            // playRunningSounds() do not play under the intro voice.
            stopSound(runningSoundId);
            stopSound(coinsSoundId);
            // The vocal starts after 200 and the sigh after 1300, so the two clips are staggered
            // rather than played at once.
            playSoundWithDelay(handler, R.raw.human_vocal_female, 200);
            playSoundWithDelay(handler, R.raw.cartoon_gremlin_sigh, 1300);
        }

        @Override
        void playRunningSounds(Handler handler) {
            // Both sounds are started with the same 200 delay, at volumes 0.78 and 0.7. Their ids
            // are kept for playIntroSounds() to stop.
            runningSoundId = playSoundWithVolume(handler, R.raw.run_slower_slow,200,0.78f);
            coinsSoundId = playSoundWithVolume(handler, R.raw.coins,200,0.7f);
        }

        @Override
        public void playAlarm() {
            // The alarm plays the same clip as the intro voice, but at once and without stopping
            // any other sound.
            playSound(R.raw.human_vocal_female);
        }

        @Override
        public void playSoundAt(Handler handler, int delay) {
            // The same clip as playAlarm(), started after the caller's delay instead of at once.
            playSoundWithDelay(handler, R.raw.human_vocal_female,delay);
        }

        @Override
        public void setupPrisonModel() {
            // Model 2 has no frames until this point. It gets the slower duration of 12 and its
            // full prison sequence here.
            AnimatedFrames model = getModels()[2];
            model.setFrameDuration(12);
            model.setFrameResIds(prisonFrames);
            // 19 order indexes match the 19 entries of prisonFrames; repeated drawables in that
            // list stretch a pose over several frames.
            model.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18);
            model.setToFrame(0);
            // The prison model starts at the view's current x/y rather than at a fixed point, so
            // the prison frames appear where the thief is standing when this is called.
            model.offsetX = model.accelX = getX();
            model.offsetY = model.accelY = getY();
            // The model is marked ready and then its frames are loaded from the view's resources.
            // Both happen after the frame list is set, so the resources loaded are the prison
            // ones.
            model.setReady(true);
            model.loadIfNeeded(getResources());

            // The view switches to model 2 before publishCurrentFrame() is called; swapping these
            // two lines would publish from the model that was active before.
            setCurrentModelInUse(2);
            publishCurrentFrame();
        }

        @Override
        public void setupEscapeModel() {
            // Model 1 gets STATE_ESCAPING before its frames are set. It then starts at the thief's
            // current position, in the same way as the prison model.
            AnimatedFrames models = getModels()[1];

            models.modelState.set(STATE_ESCAPING);
            models.setFrameDuration(9);
            models.setFrameResIds(idleFrames);
            models.setFrameOrder(0, 1, 2, 3, 4);
            models.setToFrame(0);
            models.offsetX = models.accelX = getX();
            models.offsetY = models.accelY = getY();
            models.loadIfNeeded(getResources());

            setCurrentModelInUse(1);
            publishCurrentFrame();
        }

        @Override
        public boolean isCaughtInside() {
            // Scenes 0, 1 and 2 return true here and scene 3 returns false, so only scene 3 takes
            // the game's other branch.
            return true;
        }

        @Override
        public int[] getStartOffsetXY() {
            return startOffsetXY;
        }
        @Override
        public int getHuntedRunningDelayInMs() {
            // Scenes 0 and 1 wait 800 here, and scenes 2 and 3 wait 700.
            return 800;
        }
        @Override
        public int getHuntedX() {
            return huntedXPosition;
        }
        @Override
        public float getInsidePoliceCarScale() {
            // Scene-specific scale for the thief when shown inside the police car: 0.81 here,
            // 0.79, 0.84 and 0.78 in scenes 1 to 3.
            return 0.81f;
        }
        @Override
        protected int getToolResId() {
            // The drawable that createToolView() puts behind its ImageView for this scene.
            return R.drawable.policecar_theif_0_tool;
        }

        @Override
        public int[] getPrisonDoorOffsetXY() {
            // Scene 0 moves the prison door only horizontally, 35 design units; scenes 2 and 3
            // also add a small vertical shift.
            return new int[] {DisplayUtil.roundScaleWidth(35), 0};
        }

    }

    /**
     * Scene 1 walks with 12 frames and escapes with its alarm frames. It does not store sound ids,
     * so its running sounds are never stopped through stopSound().
     */
    private static class ThiefScene1 extends ThiefSceneBase {
        private static final int[] startOffsetXY = new int[]{
                DisplayUtil.roundScaleWidth(-20.0f),
                DisplayUtil.roundScaleHeight(54.0f)};
        private static final int huntedXPosition = DisplayUtil.roundScaleWidth(885);
        /**
         * The walk repeats the _1_1/_1_2 pair three times between single poses, which gives 12
         * entries and 12 order indexes in the constructor.
         */
        private static final int[] walkFrames = new int[]{
                R.drawable.policecar_theif_1_0,
                R.drawable.policecar_theif_1_1,
                R.drawable.policecar_theif_1_2,
                R.drawable.policecar_theif_1_11,
                R.drawable.policecar_theif_1_4,
                R.drawable.policecar_theif_1_1,
                R.drawable.policecar_theif_1_2,
                R.drawable.policecar_theif_1_5,
                R.drawable.policecar_theif_1_6,
                R.drawable.policecar_theif_1_1,
                R.drawable.policecar_theif_1_2,
                R.drawable.policecar_theif_1_3};
        private static final int[] alarmFrames = new int[]{
                R.drawable.policecar_theif_1_7,
                R.drawable.policecar_theif_1_8,
                R.drawable.policecar_theif_1_8,
                R.drawable.policecar_theif_1_8,
                R.drawable.policecar_theif_1_9,
                R.drawable.policecar_theif_1_10,
                R.drawable.policecar_theif_1_9};
        private static final int[] prisonFrames = new int[]{
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_1,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_2,
                R.drawable.policecar_theif_1_prison_2,
                R.drawable.policecar_theif_1_prison_3,
                R.drawable.policecar_theif_1_prison_3,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_1,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_1,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0,
                R.drawable.policecar_theif_1_prison_0
        };

        public ThiefScene1(final Context context) {
            super(context);

            final int width = DisplayUtil.scaleWidthRound(231);
            final int height = DisplayUtil.scaleHeightRound(246);

            // Unlike scene 0, the walking model passes 0 as its first constructor argument, while
            // its modelState is still set to STATE_ARRIVING below.
            AnimatedFrames mainModel = new AnimatedFrames(0, true);
            mainModel.setFrameDuration(9);
            mainModel.setFrameResIds(walkFrames);
            mainModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
            mainModel.setToFrame(0);
            mainModel.setScaleAndAngle(6.4f, 180.0);
            mainModel.offsetX = mainModel.accelX = DisplayUtil.roundScaleWidth(1096.0f);
            mainModel.offsetY = mainModel.accelY = DisplayUtil.roundScaleHeight(208.0f);
            mainModel.modelState.set(STATE_ARRIVING);
            setX((float) mainModel.offsetX);
            setY((float) mainModel.offsetY);

            AnimatedFrames popupModel = new AnimatedFrames(STATE_HIDDEN, true);
            popupModel.modelState.set(STATE_HIDDEN);

            // The same fixed layout as scene 0: index 1 for the escape model and index 2 for
            // prison, as read by the setup methods.
            setModels(
                    mainModel,// 0
                    popupModel,// 1 (STATE_HIDDEN)
                    new AnimatedFrames(2, false)
            );
            setLayoutParams(new FrameLayout.LayoutParams(width, height, START | TOP));
        }

        @Override
        public int[] getModelOffsetXY(int index) {// round scale
            switch (index) {
                case 0:
                    return new int[]{DisplayUtil.roundScaleWidth(-5), DisplayUtil.roundScaleHeight(14)};
                case 1:
                    return new int[]{DisplayUtil.roundScaleWidth(5), DisplayUtil.roundScaleHeight(20)};
                case 2:
                    return new int[]{DisplayUtil.roundScaleWidth(-35), DisplayUtil.roundScaleHeight(20)};
                case 3:
                    return new int[]{DisplayUtil.roundScaleWidth(35), DisplayUtil.roundScaleHeight(20)};
                default:
                    return new int[]{0, DisplayUtil.roundScaleHeight(20)};
            }
        }

        @Override
        public int[] getWindowOffsetXY(int index, int fromFrame) {
            // Worked cases: frame 0 with index 0 gives (25, -20); frame 0 with any other index
            // gives (33, 0); any frame other than 0 gives (-15, 0).
            if (fromFrame == 0) {
                if (index == 0) {
                    return new int[]{DisplayUtil.roundScaleWidth(25), DisplayUtil.roundScaleHeight(-20)};
                }
                return new int[]{DisplayUtil.roundScaleWidth(33), 0};
            }
            return new int[]{DisplayUtil.roundScaleWidth(-15), 0};
        }

        @Override
        public void playIntroSounds(Handler handler) {
            // The "ono" clip after 200 and the sigh after 1100. Nothing is stopped first, because
            // scene 1 keeps no running-sound ids.
            playSoundWithDelay(handler, R.raw.ono, 200);
            playSoundWithDelay(handler, R.raw.cartoon_gremlin_sigh, 1100);
        }

        @Override
        void playRunningSounds(Handler handler) {
            // The same clip is scheduled twice, at 300 and at 1700. The returned ids are
            // discarded, so neither call can be cancelled through stopSound().
            playSoundWithDelay(handler, R.raw.nanana,300);
            playSoundWithDelay(handler, R.raw.nanana,1700);
        }

        @Override
        public void playAlarm() {
            playSound(R.raw.ono);
        }

        @Override
        public void playSoundAt(Handler handler, int delay) {
            playSoundWithDelay(handler, R.raw.ono,delay);
        }

        @Override
        public void setupPrisonModel() {
            // Same sequence as scene 0's prison setup, with 21 frames: fill model 2, place it at
            // the view, mark it ready, load it, switch to it, then publish.
            AnimatedFrames model = getModels()[2];
            model.setFrameDuration(12);
            model.setFrameResIds(prisonFrames);
            // 21 order indexes match the 21 prison frames.
            model.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20);
            model.setToFrame(0);
            model.offsetX = model.accelX = getX();
            model.offsetY = model.accelY = getY();
            model.setReady(true);
            model.loadIfNeeded(getResources());

            setCurrentModelInUse(2);
            publishCurrentFrame();
        }

        @Override
        public void setupEscapeModel() {
            AnimatedFrames models = getModels()[1];

            models.modelState.set(STATE_ESCAPING);
            models.setFrameDuration(9);
            // Scene 1 escapes with alarmFrames: 7 frames in an order of 7.
            models.setFrameResIds(alarmFrames);
            models.setFrameOrder(0, 1, 2, 3, 4, 5, 6);
            models.setToFrame(0);
            models.offsetX = models.accelX = getX();
            models.offsetY = models.accelY = getY();
            models.loadIfNeeded(getResources());

            setCurrentModelInUse(1);
            publishCurrentFrame();
        }

        @Override
        public boolean isCaughtInside() {
            return true;
        }

        @Override
        public int[] getStartOffsetXY() {
            return startOffsetXY;
        }
        @Override
        public int getHuntedRunningDelayInMs() {
            return 800;
        }
        @Override
        public int getHuntedX() {
            return huntedXPosition;
        }
        @Override
        public float getInsidePoliceCarScale() {
            return 0.79f;
        }
        @Override
        protected int getToolResId() {
            return R.drawable.policecar_theif_1_tool;
        }

        @Override
        public int[] getPrisonDoorOffsetXY() {
            return new int[] {DisplayUtil.roundScaleWidth(40), 0};
        }
    }

    /**
     * Scene 2 walks with 8 frames, escapes with its alarm frames and narrows the random
     * lower-window margin to 16.
     */
    private static class ThiefScene2 extends ThiefSceneBase {
        private static final int huntedXPosition = DisplayUtil.roundScaleWidth(809);
        private static final int[] startOffsetXY = new int[]{
                DisplayUtil.roundScaleWidth(-10.0f),
                DisplayUtil.roundScaleHeight(50.0f)};
        private static final int[] walkFrames = new int[]{
                R.drawable.policecar_theif_2_0,
                R.drawable.policecar_theif_2_1,
                R.drawable.policecar_theif_2_3,
                R.drawable.policecar_theif_2_4,
                R.drawable.policecar_theif_2_0,
                R.drawable.policecar_theif_2_2,
                R.drawable.policecar_theif_2_3,
                R.drawable.policecar_theif_2_4};
        private static final int[] alarmFrames = new int[]{
                R.drawable.policecar_theif_2_5,
                R.drawable.policecar_theif_2_6,
                R.drawable.policecar_theif_2_7,
                R.drawable.policecar_theif_2_8,
                R.drawable.policecar_theif_2_9,
                R.drawable.policecar_theif_2_9,
                R.drawable.policecar_theif_2_10};
        /**
         * Eleven prison frames, matched by the 11 order indexes in setupPrisonModel().
         */
        private static final int[] prisonFrames = new int[]{
                R.drawable.policecar_theif_2_prison_0,
                R.drawable.policecar_theif_2_prison_0,
                R.drawable.policecar_theif_2_prison_0,
                R.drawable.policecar_theif_2_prison_0,
                R.drawable.policecar_theif_2_prison_3,
                R.drawable.policecar_theif_2_prison_0,
                R.drawable.policecar_theif_2_prison_0,
                R.drawable.policecar_theif_2_prison_1,
                R.drawable.policecar_theif_2_prison_1,
                R.drawable.policecar_theif_2_prison_2,
                R.drawable.policecar_theif_2_prison_2
        };
        /**
         * Filled by playRunningSounds() and stopped by playIntroSounds(). The third running clip
         * is not stored, so it is not stopped.
         */
        private int runningSoundId;
        private int jewelrySoundId;

        public ThiefScene2(final Context context) {
            super(context);

            final int width = DisplayUtil.scaleWidthRound(307);
            final int height = DisplayUtil.scaleHeightRound(283);

            AnimatedFrames mainModel = new AnimatedFrames(0, true);
            mainModel.setFrameDuration(9);
            mainModel.setFrameResIds(walkFrames);
            mainModel.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7);
            // Only scene 2 marks its walking model ready in the constructor; the other scenes call
            // setReady(true) only on their prison models.
            mainModel.setReady(true);
            mainModel.setToFrame(0);
            mainModel.setScaleAndAngle(6.4f, 180.0);
            mainModel.offsetX = mainModel.accelX = DisplayUtil.roundScaleWidth(1096.0f);
            mainModel.offsetY = mainModel.accelY = DisplayUtil.roundScaleHeight(171.0f);
            mainModel.modelState.set(STATE_ARRIVING);
            setX((float) mainModel.offsetX);
            setY((float) mainModel.offsetY);

            AnimatedFrames popupModel = new AnimatedFrames(STATE_HIDDEN, true);
            popupModel.modelState.set(STATE_HIDDEN);

            setModels(
                    mainModel,// 0
                    popupModel,// 1 (STATE_HIDDEN)
                    new AnimatedFrames(2, false)
            );
            setLayoutParams(new FrameLayout.LayoutParams(width, height, START | TOP));
        }

        @Override
        public int[] getModelOffsetXY(int index) {
            switch (index) {
                case 0:
                    return new int[]{DisplayUtil.roundScaleWidth(12), DisplayUtil.roundScaleHeight(44)};
                case 1:
                    return new int[]{DisplayUtil.roundScaleWidth(14), DisplayUtil.roundScaleHeight(34)};
                case 2:
                    return new int[]{DisplayUtil.roundScaleWidth(-16), DisplayUtil.roundScaleHeight(34)};
                case 3:
                    return new int[]{DisplayUtil.roundScaleWidth(45), DisplayUtil.roundScaleHeight(34)};
                default:
                    return new int[]{0, DisplayUtil.roundScaleHeight(34)};
            }
        }

        @Override
        public int[] getWindowOffsetXY(int index, int fromFrame) {
            // Scene 2 ignores index. Frame 0 gives (40, 0) scaled, and any other frame gives (2,
            // 16).
            if (fromFrame == 0) {
                return new int[]{DisplayUtil.roundScaleWidth(40), 0};
            } else {
                return new int[]{DisplayUtil.roundScaleWidth(2), DisplayUtil.roundScaleHeight(16)};
            }
        }

        @Override
        public void playIntroSounds(Handler handler) {
            // Both stored running sounds are stopped before the "oh no" clip plays after 200.
            stopSound(runningSoundId);
            stopSound(jewelrySoundId);
            playSoundWithDelay(handler, R.raw.oh_no_cartoon, 200);
        }

        @Override
        void playRunningSounds(Handler handler) {
            // The running and jewelry clips share a 200 delay and their ids are kept. The "oh no"
            // clip follows at 300 and is not tracked.
            runningSoundId = playSoundWithDelay(handler, R.raw.run_slower_slow,200);
            jewelrySoundId = playSoundWithDelay(handler, R.raw.jewelry,200);
            playSoundWithDelay(handler, R.raw.oh_no_cartoon,300);
        }

        @Override
        public void playAlarm() {
            playSound(R.raw.oh_no_cartoon);
        }

        @Override
        public void playSoundAt(Handler handler, int delay) {
            playSoundWithDelay(handler, R.raw.oh_no_cartoon,delay);
        }

        @Override
        public void setupPrisonModel() {
            AnimatedFrames model = getModels()[2];
            model.setFrameDuration(12);
            model.setFrameResIds(prisonFrames);
            model.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
            model.setToFrame(0);
            model.offsetX = model.accelX = getX();
            model.offsetY = model.accelY = getY();
            model.setReady(true);
            model.loadIfNeeded(getResources());

            setCurrentModelInUse(2);
            publishCurrentFrame();
        }

        @Override
        public void setupEscapeModel() {
            AnimatedFrames models = getModels()[1];

            models.modelState.set(STATE_ESCAPING);
            models.setFrameDuration(9);
            models.setFrameResIds(alarmFrames);
            models.setFrameOrder(0, 1, 2, 3, 4, 5, 6);
            models.setToFrame(0);
            models.offsetX = models.accelX = getX();
            models.offsetY = models.accelY = getY();
            models.loadIfNeeded(getResources());

            setCurrentModelInUse(1);
            publishCurrentFrame();
        }

        @Override
        public boolean isCaughtInside() {
            return true;
        }

        @Override
        public int[] getStartOffsetXY() {
            return startOffsetXY;
        }
        @Override
        public int getHuntedRunningDelayInMs() {
            return 700;
        }
        @Override
        public int getHuntedX() {
            return huntedXPosition;
        }
        @Override
        public float getInsidePoliceCarScale() {
            return 0.84f;
        }
        @Override
        protected int getToolResId() {
            return R.drawable.policecar_theif_2_tool;
        }

        /**
         * Replaces the base default of 30 design units with 16 for this scene; the base margin
         * stays at the default of 0.
         */
        @Override
        public int getLowerWindowMaxRandomMarginX() {
            return DisplayUtil.scaleWidthRound(16);
        }

        @Override
        public int[] getPrisonDoorOffsetXY() {
            // The door offset is (40, 8) design units; scene 1 uses the same x but no vertical
            // shift.
            return new int[] {DisplayUtil.roundScaleWidth(40), DisplayUtil.roundScaleHeight(8)};
        }
    }

    /**
     * Scene 3 has two constructor modes: intro mode for the opening thief, and a walking mode with
     * a listener that plays a sound during arrival. It is the only scene whose isCaughtInside()
     * returns false.
     */
    private static class ThiefScene3 extends ThiefSceneBase {
        private static final int huntedXPosition = DisplayUtil.roundScaleWidth(829);
        /**
         * The start offset (60, 140) is larger than in the other scenes, whose offsets lie between
         * -40 and -10 across and 50 and 60 down.
         */
        private static final int[] startOffsetXY = new int[]{
                DisplayUtil.roundScaleWidth(60.0f),
                DisplayUtil.roundScaleHeight(140.0f)};
        private static final int[] walkFrames = new int[]{
                R.drawable.policecar_theif_3_0,
                R.drawable.policecar_theif_3_1,
                R.drawable.policecar_theif_3_3,
                R.drawable.policecar_theif_3_4,
                R.drawable.policecar_theif_3_5,
                R.drawable.policecar_theif_3_6,
                R.drawable.policecar_theif_3_0,
                R.drawable.policecar_theif_3_2,
                R.drawable.policecar_theif_3_3,
                R.drawable.policecar_theif_3_4,
                R.drawable.policecar_theif_3_5,
                R.drawable.policecar_theif_3_6};
        private static final int[] alarmFrames = new int[]{
                R.drawable.policecar_theif_3_7,
                R.drawable.policecar_theif_3_8,
                R.drawable.policecar_theif_3_8,
                R.drawable.policecar_theif_3_9,
                R.drawable.policecar_theif_3_9,
                R.drawable.policecar_theif_3_10,
                R.drawable.policecar_theif_3_11,
                R.drawable.policecar_theif_3_10};
        private static final int[] prisonFrames = new int[]{
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_1,
                R.drawable.policecar_theif_3_prison_1,
                R.drawable.policecar_theif_3_prison_2,
                R.drawable.policecar_theif_3_prison_2,
                R.drawable.policecar_theif_3_prison_3,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_3,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0,
                R.drawable.policecar_theif_3_prison_0
        };

        /**
         * The walking sequence from walkFrames with one prison drawable added in front. Intro mode
         * plays these frames.
         */
        private static final int[] idleFrames = new int[]{
                R.drawable.policecar_theif_3_prison_2,
                R.drawable.policecar_theif_3_0,
                R.drawable.policecar_theif_3_1,
                R.drawable.policecar_theif_3_3,
                R.drawable.policecar_theif_3_4,
                R.drawable.policecar_theif_3_5,
                R.drawable.policecar_theif_3_6,
                R.drawable.policecar_theif_3_0,
                R.drawable.policecar_theif_3_2,
                R.drawable.policecar_theif_3_3,
                R.drawable.policecar_theif_3_4,
                R.drawable.policecar_theif_3_5,
                R.drawable.policecar_theif_3_6
        };

        /**
         * Set by playRunningSounds() and stopped by playIntroSounds(); it stays 0 if the intro
         * sounds play before any running sound.
         */
        private int runningSoundId;

        /**
         * introMode is chosen only by createIntroThief(); createThiefOfType() always passes false.
         */
        public ThiefScene3(final Context context, boolean introMode) {
            super(context);

            final int width;
            final int height;

            // Each branch sets only accel; the offsets are copied from accel after the branch, so
            // one assignment covers both modes.
            AnimatedFrames mainModel = new AnimatedFrames(0, true);

            // Intro mode uses a smaller view (289x227 against 319x251), angle 0 instead of 180 and
            // a different target point. It also leaves modelState unset, so only the walking
            // variant is marked STATE_ARRIVING.
            if (introMode) {
                width = DisplayUtil.scaleWidthRound(289);
                height = DisplayUtil.scaleHeightRound(227);
                mainModel.setFrameDuration(10);
                mainModel.setFrameResIds(idleFrames);
                // The intro order starts at 1 and gives 12 values for the 13 idleFrames. The
                // walking list below skips 1 and gives 11 values for 12 walkFrames. Both count one
                // fewer order entry than frames.
                mainModel.setFrameOrder(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
                mainModel.setToFrame(0);
                mainModel.setScaleAndAngle(6.4f, 0.0);
                // Intro target in design units: (898, 346), against (1096, 203) for the walking
                // variant.
                mainModel.accelX = DisplayUtil.roundScaleWidth(898.0f);
                mainModel.accelY = DisplayUtil.roundScaleHeight(346.0f);
            } else {
                width = DisplayUtil.scaleWidthRound(319);
                height = DisplayUtil.scaleHeightRound(251);
                mainModel.setFrameDuration(10);
                mainModel.setFrameResIds(walkFrames);
                mainModel.setFrameOrder(0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
                mainModel.setToFrame(0);
                mainModel.setScaleAndAngle(6.4f, 180.0);
                mainModel.accelX = DisplayUtil.roundScaleWidth(1096.0f);
                mainModel.accelY = DisplayUtil.roundScaleHeight(203.0f);
                mainModel.modelState.set(STATE_ARRIVING);

                // plays the "yo-ho" sound once when the arriving animation reaches frame 3
                AnimationListener.AbstractAnimationListener whosThereListener = new AnimationListener.AbstractAnimationListener() {

                    // Starts at -1 so the first check is never treated as a repeat of an earlier
                    // frame.
                    int lastFrame = -1;

                    @Override
                    public void onFrame(UpdateListener updateListener) {
                    }

                    @Override
                    public void onStateChanged(UpdateListener updateListener) {
                        // Reads whichever model is in use at call time, so after a switch to the
                        // escape or prison model the STATE_ARRIVING check fails and no sound
                        // plays.
                        AnimatedFrames am = ThiefScene3.this.getCurrentModelInUse();
                        final int currentFrame = am.getFromFrame();
                        if (am.modelState.get() == STATE_ARRIVING) {
                            // Trace: on the first call at frame 3 the sound plays and lastFrame
                            // becomes 3. lastFrame is only ever set to 3, so any later return to
                            // frame 3 finds currentFrame equal to lastFrame and stays silent.
                            if (currentFrame != lastFrame) {
                                if (am.getFromFrame() == 3) {
                                    ThiefScene3.this.playSound(R.raw.puzzle11_yoho);
                                    lastFrame = currentFrame;
                                }
                            }
                        }
                    }
                };
                // Registered only in the walking branch, so the intro thief never plays this
                // sound.
                addListener2(whosThereListener);
            }

            // Copies the target chosen above into the model's offset. setX/setY then use it, so
            // the view and model 0 start at the same point.
            mainModel.offsetX = mainModel.accelX;
            mainModel.offsetY = mainModel.accelY;

            setX((float) mainModel.offsetX);
            setY((float) mainModel.offsetY);

            // Model 1 stays hidden until setupEscapeModel() gives it the alarm frames.
            AnimatedFrames hiddenModel = new AnimatedFrames(STATE_HIDDEN, true);
            hiddenModel.modelState.set(STATE_HIDDEN);

            setModels(
                    mainModel,// 0
                    hiddenModel,// 1 (STATE_HIDDEN)
                    new AnimatedFrames(2, false)
            );

            setLayoutParams(new FrameLayout.LayoutParams(width, height, START | TOP));
        }

        @Override
        public int[] getModelOffsetXY(int index) {
            switch (index) {
                case 0:
                    return new int[]{DisplayUtil.roundScaleWidth(32), DisplayUtil.roundScaleHeight(8)};
                case 1:
                    return new int[]{DisplayUtil.roundScaleWidth(35), DisplayUtil.roundScaleHeight(25)};
                case 2:
                    return new int[]{DisplayUtil.roundScaleWidth(-5), DisplayUtil.roundScaleHeight(25)};
                case 3:
                    return new int[]{DisplayUtil.roundScaleWidth(60), DisplayUtil.roundScaleHeight(25)};
                default:
                    return new int[]{0, DisplayUtil.roundScaleHeight(25)};
            }
        }

        @Override
        public int[] getWindowOffsetXY(int index, int fromFrame) {
            // Only frame 0 depends on index: index 0 gives (55, -30), 1 gives (70, -18), 2 gives
            // (35, -18) and any other index gives (55, -24). Every other frame gives (28, -20).
            if (fromFrame == 0) {
                switch (index) {
                    case 0:
                        return new int[]{DisplayUtil.roundScaleWidth(55), DisplayUtil.roundScaleHeight(-30)};
                    case 1:
                        return new int[]{DisplayUtil.roundScaleWidth(70), DisplayUtil.roundScaleHeight(-18)};
                    case 2:
                        return new int[]{DisplayUtil.roundScaleWidth(35), DisplayUtil.roundScaleHeight(-18)};
                    default:
                        return new int[]{DisplayUtil.roundScaleWidth(55), DisplayUtil.roundScaleHeight(-24)};
                }
            }
            return new int[]{DisplayUtil.roundScaleWidth(28), DisplayUtil.roundScaleHeight(-20)};
        }

        @Override
        public void playIntroSounds(Handler handler) {
            // Stops the single running sound, then plays "onoo" after 200 and the sigh after 1200.
            stopSound(runningSoundId);
            playSoundWithDelay(handler, R.raw.onoo, 200);
            playSoundWithDelay(handler, R.raw.cartoon_gremlin_sigh, 1200);
        }

        @Override
        void playRunningSounds(Handler handler) {
            // Only this clip is tracked; its id is the one playIntroSounds() stops.
            runningSoundId = playSoundWithDelay(handler, R.raw.running_cartoon, 200);
        }

        @Override
        public void playAlarm() {
            playSound(R.raw.onoo);
        }

        @Override
        public void playSoundAt(Handler handler, int delay) {
            playSoundWithDelay(handler, R.raw.onoo,delay);
        }

        @Override
        public void setupPrisonModel() {
            // The same prison sequence as the other scenes, with 19 frames and duration 12. The
            // variable is named models but holds the single model at index 2.
            AnimatedFrames models = getModels()[2];

            models.setFrameDuration(12);
            models.setFrameResIds(prisonFrames);
            models.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18);
            models.setToFrame(0);
            models.offsetX = models.accelX = getX();
            models.offsetY = models.accelY = getY();
            models.setReady(true);
            models.loadIfNeeded(getResources());

            setCurrentModelInUse(2);
            publishCurrentFrame();
        }

        @Override
        public void setupEscapeModel() {
            AnimatedFrames models = getModels()[1];

            models.modelState.set(STATE_ESCAPING);
            // The escape model runs at duration 10, the same as scene 3's walking model; scenes 0
            // to 2 escape at 9.
            models.setFrameDuration(10);
            models.setFrameResIds(alarmFrames);
            models.setFrameOrder(0, 1, 2, 3, 4, 5, 6, 7);
            models.setToFrame(0);
            models.offsetX = models.accelX = getX();
            models.offsetY = models.accelY = getY();
            models.loadIfNeeded(getResources());

            setCurrentModelInUse(1);
            publishCurrentFrame();
        }

        @Override
        public boolean isCaughtInside() {
            // The only scene that returns false.
            return false;
        }

        @Override
        public int[] getStartOffsetXY() {
            return startOffsetXY;
        }
        @Override
        public int getHuntedRunningDelayInMs() {
            return 700;
        }
        @Override
        public int getHuntedX() {
            return huntedXPosition;
        }
        @Override
        public float getInsidePoliceCarScale() {
            return 0.78f;
        }
        @Override
        protected int getToolResId() {
            return R.drawable.policecar_theif_3_tool;
        }

        @Override
        public int getLowerWindowBaseMarginX() {
            return DisplayUtil.scaleWidthRound(25);
        }

        @Override
        public int getLowerWindowMaxRandomMarginX() {
            return DisplayUtil.scaleWidthRound(40);
        }

        @Override
        public int[] getPrisonDoorOffsetXY() {
            return new int[] {DisplayUtil.roundScaleWidth(38), DisplayUtil.roundScaleHeight(6)};
        }
    }

    /**
     * Base view for every thief. It holds the state numbers, the shared sound player, the tool
     * view helpers and the per-scene values that subclasses must supply.
     */
    protected static abstract class ThiefSceneBase extends GameImageViewInterpolated {
        /**
         * modelState values set by the scenes, numbered 1 to 4. STATE_WAITING is not set anywhere
         * in the shown code.
         */
        public static int STATE_ARRIVING = 1;
        public static int STATE_WAITING = 2;
        public static int STATE_HIDDEN = 3;
        public static int STATE_ESCAPING = 4;

        /**
         * One player is shared by all scene instances, because the field is static. Every play and
         * stop call goes through it.
         */
        protected static SoundPlayer soundPlayer;

        public ThiefSceneBase(Context context) {
            super(context);

            // Each construction checks the shared player first, so the first thief built creates
            // it and later thieves reuse it.
            ensureSoundPlayer();
        }

        private static void ensureSoundPlayer() {
            // A player that was shut down is replaced by a new one and started. After
            // shutdownSoundPlayer(), the next scene constructed gets a working player.
            if (soundPlayer == null || soundPlayer.isShutdown()) {
                soundPlayer = new SoundPlayer();
                soundPlayer.start();
            }
        }

        /**
         * Does nothing when no scene has been constructed yet. The reference is kept after
         * shutdown; ensureSoundPlayer() replaces it on the next construction.
         */
        public static void shutdownSoundPlayer() {
            if (soundPlayer != null) {
                soundPlayer.shutdown();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Puts the tool at the thief's current top-left position. Together with createToolView()
         * using the same size, the tool covers exactly the thief's box.
         */
        public void setToolCoords(View tool) {
            tool.setX(getX());
            tool.setY(getY());
        }

        /**
         * Builds a new ImageView each call. Its size is taken from this view's layout params, so
         * it must be called after the constructor has set them.
         */
        public View createToolView() {
            View v = new ImageView(getContext());
            // The layout size, not getWidth()/getHeight(), which are 0 until the thief is laid out.
            v.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams().width,getLayoutParams().height,START|TOP));
            // Each scene supplies the drawable through getToolResId().
            DisplayUtil.setBackgroundResource(getResources(),v,getToolResId());
            return v;
        }

        /**
         * Per-model drawing offset, indexed like the models array; each scene returns a new scaled
         * array for indexes 0 to 3 and a fallback for any other index.
         */
        abstract int[] getModelOffsetXY(int i);
        public abstract int[] getWindowOffsetXY(int index, int fromFrame);

        /**
         * Plays at once through the shared player. The returned id is the value that stopSound()
         * accepts.
         */
        public int playSound(int resId) {
            return soundPlayer.playSound(getContext(),resId);
        }

        public int playSoundWithDelay(Handler handler, int resId, int delay) {
            // The delay is passed straight to the player with no listener; the returned id can be
            // stored to stop the sound later.
            return soundPlayer.playDelayed(getContext(),resId,delay,null);
        }

        public int playSoundWithVolume(Handler handler, int resId, int delay, float volume) {
            // Like playSoundWithDelay, but also passes a volume; scene 0 uses 0.78 and 0.7.
            return soundPlayer.playDelayedWithVolume(getContext(),resId,delay,null,volume);
        }

        /**
         * Hooks each scene overrides. The intro and running pairs share state through stored ids
         * in scenes 0, 2 and 3.
         */
        abstract void playIntroSounds(Handler handler);
        abstract void playRunningSounds(Handler handler);
        abstract void playAlarm();
        abstract public void playSoundAt(Handler handler, int time);

        /**
         * Both setup methods fill a model from getModels(), so they must run after the
         * constructor's setModels() call.
         */
        abstract public void setupPrisonModel();
        abstract public void setupEscapeModel();

        public void stopSound(int playerId) {
            // Removes the player with that id from the shared sound player.
            soundPlayer.removePlayer(playerId);
        }

        public abstract boolean isCaughtInside();

        public abstract int[] getStartOffsetXY();
        public abstract int getHuntedRunningDelayInMs();
        public abstract int getHuntedX();
        public abstract float getInsidePoliceCarScale();

        /**
         * Default base lower-window margin; only scene 3 raises it, to 25 scaled.
         */
        public int getLowerWindowBaseMarginX() {
            return 0;
        }

        public int getLowerWindowMaxRandomMarginX() {
            // Default maximum random lower-window margin, 30 design units scaled; scene 2 uses 16
            // and scene 3 uses 40.
            return DisplayUtil.scaleWidthRound(30);
        }

        /**
         * Each scene returns a new array of x and y in scaled units.
         */
        abstract int[] getPrisonDoorOffsetXY();

        protected abstract int getToolResId();
    }
}
