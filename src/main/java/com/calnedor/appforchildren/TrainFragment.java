/*
 * Runs a two-phase children's game screen: a drag-and-drop puzzle whose pieces are revealed one at
 * a time, then, once every piece is dropped, a side-scrolling train ride built from the finished
 * picture. Parallax strips, tunnels and stations move by reading the shared speed fields
 * (trainSpeed, cloudSpeed, railSpeed, wheelSpeed); the per-frame onFinished callback eases these
 * up and advanceTrain boosts them. Button taps go through GameState, whose set of active steps
 * locks other buttons until the running step removes itself. Setup runs in a fixed order:
 * onCreateView builds the puzzle, the last drop calls setUpTrain, and its posted runnable leads to
 * animateSceneIn and then startRide, which finally marks the game ready for taps.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.zennetix.JakeDragLayer;

import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the frame listener for its animation registry, the drag-item and drop-target callback
 * for the puzzle, and the owner of every view in the scene. Most nested types read and write its
 * fields directly. Posted work checks getActivity, so it does nothing once the fragment has been
 * detached.
 */
public class TrainFragment extends BaseFragment
    implements FocusStateTracker.StateListener, DropTargetListener, DragItemCallback, AnimationCallback, AnimationListener
{
    /**
     * Removes a finished model view from the scene. It holds its three targets weakly, so the
     * listener alone keeps none of them reachable, and each reference is checked before use
     * because any of them may already be cleared.
     */
    private static class ModelRemovalListener extends AnimationListener.AbstractAnimationListener
    {
        private final WeakReference<GameImageViewInterpolated> interpolatedRef;
        private final WeakReference<FrameLayout> rootLayerRef;
        private final WeakReference<ViewRegistry> animationRegistryRef;

        ModelRemovalListener(GameImageViewInterpolated modelView, FrameLayout rootLayer, ViewRegistry animationController)
        {
            interpolatedRef = new WeakReference<>(modelView);
            rootLayerRef = new WeakReference<>(rootLayer);
            animationRegistryRef = new WeakReference<>(animationController);
        }

        /**
         * True only when the model reports stopped and the view's right edge is at or past the
         * left screen edge. For a view 300 wide that means x <= -300, so a view at x = -299 still
         * shows one pixel and stays.
         */
        private boolean isOffscreen(AnimatedFrames models, View v)
        {
            return models.isStopped() && v.getX() <= -v.getWidth();
        }

        @Override
        public void onFrame(UpdateListener imageModel)
        {

        }

        @Override
        public void onStateChanged(UpdateListener imageModel)
        {
            GameImageViewInterpolated v = interpolatedRef.get();

            if (v != null)
            {
                AnimatedFrames models = v.getCurrentModelInUse();

                // No model may be in use, so that is checked before the offscreen test. The
                // stopped flag is cleared first, then the view leaves the layout and the registry,
                // each only if its weak reference is still set.
                if (models != null && isOffscreen(models, v))
                {
                    models.setStopped(false);
                    ViewGroup rootLayer = rootLayerRef.get();
                    if (rootLayer != null) rootLayer.removeView(v);
                    ViewRegistry registry = animationRegistryRef.get();
                    if (registry != null) registry.removeVisitor(v);
                }
            }
        }
    }

    /**
     * Global static beat counter shared by every instance; advanceBeat runs once per frame from
     * onFinished. Although enabled starts true, onCreateView calls reset, which leaves it false,
     * so beats stay off from then until startRide turns them on.
     */
    public static class BeatTimer
    {
        public static boolean enabled = true;
        /**
         * Number of advanceBeat calls per beat; resetTrainState puts it back to 15.
         */
        static int beatLength = 15;
        /**
         * Set on each beat; within this class only reset clears it.
         */
        static boolean beatOn;
        /**
         * Flips on every beat, so with a length of 15 it changes every 15 frames.
         */
        static boolean parity = true;
        private static int beatCount;

        public static void reset()
        {
            beatCount = 0;
            beatLength = 15;
            beatOn = false;
            parity = true;
            enabled = false;
        }

        /**
         * A beat falls whenever beatCount is a multiple of beatLength, and that includes the first
         * call after reset, when beatCount is 0. The count is then zeroed and advanced to 1. With
         * beatLength 15, beats therefore fall on calls 1, 16, 31 and so on.
         */
        public static void advanceBeat()
        {
            if (!enabled) return;
            if (beatCount % beatLength == 0)
            {
                beatCount = 0;
                beatOn = true;
                parity = !parity;
            }
            beatCount++;
        }
    }

    /**
     * The ride's score. Only TrainView2.reduceScore reads and writes it; nothing shows it.
     */
    static class ScoreHolder
    {
        static int score;
    }

    /**
     * Drives the ambient scenery, mainly the pair of wooden cars from spawnTrainCars. tick runs
     * each frame from onFinished and spawns a new pair after a random number of ticks.
     * setAmbientOn passes the ride's on/off state to cars still in play. Both methods are
     * synchronized on this object, so the counter and flags change under one lock.
     */
    private class SceneAnimator
    {
        /**
         * Ticks since the last spawn. It starts at 1 and is pre-incremented, so with period 300
         * the first spawn comes on the 299th qualifying tick.
         */
        private int counter = 1;
        /**
         * Ticks between spawns: 300 at first, then redrawn after each spawn as a value from 200 to
         * 699.
         */
        private int period = 300;
        /**
         * Mirror of setAmbientOn; while it is false, tick neither counts nor spawns.
         */
        private boolean enabled = true;

        /**
         * Only touches the cars while car B has modelState 1, the value spawnTrainCars gives a
         * fresh pair; once tick has set it to 2, the cars are left alone. The stopped flag
         * receives the ride state unchanged. True, the value a new pair starts with, is also the
         * value under which onFinished keeps scaling their wheels.
         */
        public synchronized void setAmbientOn(boolean on)
        {
            enabled = on;

            if (trainCarB != null)
            {
                AnimatedFrames modelB = trainCarB.getCurrentModelInUse();

                if (modelB != null && modelB.modelState.get() == 1)
                {
                    // Set the other object first!
                    if (trainCarA != null)
                    {
                        AnimatedFrames modelA = trainCarA.getCurrentModelInUse();

                        if (modelA != null)
                        {
                            modelA.setStopped(on);
                        }
                    }

                    modelB.setStopped(on);
                }
            }
        }

        public synchronized void tick()
        {
            // Spawning needs the train running, ambient effects on, and either no cars yet or car
            // B already released (modelState 2). Because && short-circuits, the counter only
            // advances while all of that holds. Time spent paused, or with cars still in play,
            // does not count toward the period.
            if (trainView.isRunning() && enabled
                    && (trainCarB == null || trainCarB.getCurrentModelInUse().modelState.get() == 2)
                    && ++counter % period == 0)
            {
                // spawnTrainCars is posted rather than called, so it runs on the handler's thread
                // after this tick returns. The getActivity check drops it if the fragment has
                // gone.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            spawnTrainCars();
                        }
                    }
                });
                // nextInt(500) gives 0 to 499, so the next gap is 200 to 699 ticks; counter
                // restarts at 1 to match its initial value.
                period = gameState.random.nextInt(500) + 200;
                counter = 1;
            }

            // Releases the pair once car B has wholly left the screen on the left (x <= -width).
            // Setting modelState to 2 lets the spawn test above pass again on later ticks.
            // Clearing the stopped flags ends the wheel scaling in onFinished.
            if (trainCarB != null)
            {
                AnimatedFrames modelB = trainCarB.getCurrentModelInUse();

                if (modelB != null && modelB.modelState.get() == 1
                        && trainCarB.getX() <= -trainCarB.getWidth())
                {
                    // Set the other object first!
                    if (trainCarA != null)
                    {
                        AnimatedFrames modelA = trainCarA.getCurrentModelInUse();

                        if (modelA != null)
                        {
                            modelA.setStopped(false);
                        }
                    }

                    modelB.setStopped(false);
                    modelB.modelState.set(2);
                }
            }
        }
    }

    /**
     * Speed values are scaled to the screen width by DisplayUtil, so the ride looks the same
     * across screen sizes. maxSpeed caps only the rail layer, in advanceTrain.
     */
    private final static float maxSpeed = DisplayUtil.scaleWidthCeil(18.0f);
    /**
     * Starting values restored by resetTrainState. The train value feeds the mountains, the cloud
     * value the hills strip, and the rail value the rails, stations and tunnels.
     */
    private final static float INITIAL_TRAIN_SPEED = DisplayUtil.scaleWidth(0.6f);
    private final static float INITIAL_CLOUD_SPEED = DisplayUtil.scaleWidth(2.6f);
    private final static float INITIAL_RAIL_SPEED = DisplayUtil.scaleWidth(3.6f);

    /**
     * Targets for approach in onFinished outside a tunnel: trainSpeed eases toward the base value,
     * cloudSpeed toward the mid value and railSpeed toward the high one. The mid value also
     * decides, in checkRunThreshold, whether a new station or tunnel starts the speed-up.
     */
    private final static float NORMAL_THRESHOLD_BASE = DisplayUtil.scaleWidth(1.2f);
    private final static float MID_THRESHOLD_NORMAL = DisplayUtil.scaleWidth(13.0f);
    private final static float HIGH_THRESHOLD_NORMAL = DisplayUtil.scaleWidth(14.0f);

    /**
     * The same three targets while trainView.state is STATE_TRAIN_TUNNEL. They are lower, so
     * speeds eased inside a tunnel settle at a slower pace.
     */
    private final static float TUNNEL_THRESHOLD_BASE = DisplayUtil.scaleWidth(0.8f);
    private final static float MID_THRESHOLD_TUNNEL = DisplayUtil.scaleWidth(8.0f);
    private final static float HIGH_THRESHOLD_TUNNEL = DisplayUtil.scaleWidth(9.0f);

    String trainLabel = "Train";

    /**
     * Every delayed step of the scene is posted here. onPause drops all of them with
     * removeCallbacksAndMessages when the fragment is being removed; setTimerEnabled(false) drops
     * only scrollRunnable.
     */
    Handler handler = new Handler();

    private SceneAnimator ambientEffects;

    /**
     * Current ride speeds, each reset by resetTrainState and raised by onFinished and
     * advanceTrain. trainSpeed drives the mountains, railSpeed the rails and the station and
     * tunnel offsets, and cloudSpeed the hills.
     */
    private float trainSpeed;
    private float railSpeed;
    private float cloudSpeed;
    /**
     * Not scaled to the screen. It is the scale given to the magic car and wooden car wheel
     * models, rising from 3.6 toward 14 (9 in a tunnel) in onFinished.
     */
    private float wheelSpeed;
    private EngineSoundPlayer engineSound;
    private ImageView groundBar;
    private Point[] wagonCorners;
    private ArrayList<View> wagonViews;
    private int[] wagonImageIds;
    private int[] wagonPieceIds;
    /**
     * Count of pieces revealed so far, which is also the index of the next piece revealNextPiece
     * shows; it runs one ahead of piecesDropped.
     */
    private int piecesPlaced;
    private ImageView puzzlePiece;
    private int[][] wagonPieceSlots;
    /**
     * Child index for the next placed piece view; each drop inserts one index above the previous
     * one. It starts at 6 in onCreateView.
     */
    private int nextPieceZ;
    private ScrollingStrip hillsLayer;
    private GameImageViewInterpolated magicStars;
    private int horizonOffset;
    private ImageView wagonButton;
    private ImageView stationButton;
    private ImageView tunnelButton;
    private ImageView forwardButton;
    private GameState gameState;
    private GameImageViewInterpolated magicCarModel;
    private FocusStateTracker lifecycleLog;
    private int[] pieceIds;
    private Point[] pieceOffsets;
    private List<DragItem> pieceViews;
    private DragController dragController;
    private int[] pieceSoundIds;
    private int pieceTotal;
    private int piecesDropped;
    private ImageView badgeView;
    private Point[] pieceSizes;
    private List<GameImageViewInterpolated> placedViews;
    private GameImageViewInterpolated trainCarA;
    private ViewRegistry animationController;
    private GameImageViewInterpolated trainCarB;
    private JakeDragLayer rootLayer;
    /**
     * Scroll position trainView returns to after a drive. driveToWagonCenter sets it when the
     * train has exactly two wagons. endTrainDrive, startDriveOut and the tunnel timing read it.
     */
    private int trainScrollTarget;
    private PuzzleTheme puzzleSet;
    private List<ImageView> wagonButtons;
    private ImageView tapOverlay;
    private FrameLayout wagonSelectLayer;
    SoundPool soundPool;
    private GameImageViewInterpolated magicWagonView;
    SparseIntArray soundIds;
    private View dimOverlay;
    private GlobalTouchController.TouchLock touchController;
    /**
     * Set while the ride is stopped, and only when coordinates are disabled; while it is set,
     * onProgress keeps redrawing dimOverlay.
     */
    private boolean paused;
    /**
     * One flag per placed piece, read by restorePieces. Pieces flagged false are removed when the
     * train appears; the piece flagged true becomes the magic car.
     */
    private boolean[] puzzleFlags;
    /**
     * Pool of passenger stop positions, consumed one by one by nextStopPoint and cleared by
     * leaveStation so that each station refills it.
     */
    private ArrayList<Point> stopPoints;
    private BgMusicPlayer musicPlayer;
    private SoundPlayer soundPlayer;
    /**
     * While true, onFinished eases the speeds toward their thresholds every frame. Spawning a
     * station or tunnel can set it, and pinning a station at the centre clears it.
     */
    private boolean trainMoving;
    private ImageView speedButton;
    private ImageView speedDial;
    private OverlayView mountains;
    private ScrollingStrip railLayer;
    TrainView2 trainView;
    private TrainDriverView driverHand;
    private Runnable scrollRunnable;

    /**
     * One tunnel scrolling right to left past the train, driven by the animation registry through
     * UpdateListener. setAngle advances a position window by offset, and onProgress places both
     * views inside that window. A stage field times the smoke changes and the end of the TUNNEL
     * step.
     */
    private class TunnelSegment implements UpdateListener
    {
        /**
         * 1 while the train is passing through; 2 once the back view has gone by and TUNNEL was
         * removed from the active steps.
         */
        int stage;
        float startX;
        float endX;
        private float offset;
        private ImageView frontView;
        private ImageView backView;
        /**
         * While false, onProgress and setAngle do nothing. spawnTunnel sets it last, after the
         * views exist; removeTunnel and setMoving(false) clear it.
         */
        AtomicBoolean moving = new AtomicBoolean(false);

        TunnelSegment()
        {

        }

        /**
         * progress 0 gives endX, the previous position, and 1 gives startX, the new one. With endX
         * 1000, startX 996.4 and progress 0.5, both views sit at 998.2. Front and back always
         * share the same x.
         */
        @Override
        public void onProgress(double progress)
        {
            if (moving.get())
            {
                final float srcX = (float) (startX * progress + endX * (1.0 - progress));
                frontView.setX(srcX);
                backView.setX(srcX);
                // In train window coordinates
                float targetX = -trainScrollTarget + trainView.startX + trainView.engine.getWidth();

                // Smoke is hidden once the tunnel's left edge reaches 90% of targetX, the engine's
                // right edge; with targetX 400 that is srcX <= 360. trainView.counter makes each
                // smoke switch happen once: 0 allows hiding, 1 allows showing again.
                if (srcX <= 0.9f * targetX && trainView.counter == 0 && stage == 1)
                {
                    trainView.engine.setSmokeState(101);
                    trainView.engine.setSmokeVisible(false);
                    trainView.engine.setSmokeActive(false);
                    trainView.counter = 1;
                }

                // The back view's right edge is srcX plus its width. Once that edge is more than
                // 30 scaled pixels left of targetX, the smoke is restarted and counter goes back
                // to 0.
                if (backView.getWidth() + srcX < targetX - DisplayUtil.scaleWidthRound(30)
                        && trainView.counter == 1 && stage == 1)
                {
                    trainView.engine.stopSmoke();
                    trainView.engine.setSmokeState(100);
                    trainView.engine.setSmokeVisible(true);
                    trainView.engine.setSmokeActive(true);
                    trainView.counter = 0;
                }

                // A slightly later point, 35 scaled pixels, ends the step. Stage becomes 2, so
                // none of the three stage-1 checks fire again, and removing TUNNEL unlocks the
                // controls canEnter blocked. If one step jumps past both marks, smoke is restored
                // and the step ends in the same call.
                if (backView.getWidth() + srcX < targetX - DisplayUtil.scaleWidthRound(35) && stage == 1)
                {
                    stage = 2;
                    gameState.removeStep(GameStep.TUNNEL);
                    trainView.counter = 0;
                }

                // Finished once the front view's right edge is more than 44 scaled pixels past the
                // left screen edge. Moving stops, the spawner forgets the tunnel, and the train
                // goes back to idle, which restores the normal speed thresholds.
                if (srcX + DisplayUtil.scaleWidthRound(44) <= -frontView.getWidth())
                {
                    setMoving(false);
                    gameState.tunnelSpawner.removeTunnel(this);
                    trainView.state = TrainView2.TrainState.STATE_TRAIN_IDLE;
                }
            }
        }

        @Override
        public void onStart()
        {

        }

        /**
         * Shifts the window left by offset: the old startX becomes endX and startX moves one
         * offset further. With offset 3.6 and startX 1000, the window becomes 1000 to 996.4. It is
         * skipped while not moving, so a parked tunnel stays where it is.
         */
        @Override
        public void setAngle(float degrees)
        {
            if (moving.get())
            {
                endX = startX;
                startX = endX - offset;
            }
        }

        /**
         * Builds both views at the same size, bottom-aligned to the top of groundBar and starting
         * 30 scaled pixels inside the right screen edge. The front uses the fixed tunnel image;
         * the back uses the image passed in. Setting trainView.state to STATE_TRAIN_TUNNEL
         * switches every threshold getter to its tunnel value for the whole passage.
         */
        public void initTunnel(int resId)
        {
            frontView = new ImageView(getContext());
            backView = new ImageView(getContext());

            int width = DisplayUtil.scaleWidthRound(1950);
            int height = DisplayUtil.scaleHeightRound(590);

            frontView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP));
            backView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP));

            float start = DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(30);
            endX = start;
            startX = start;

            frontView.setX(start);
            frontView.setY(groundBar.getY() - height);
            backView.setX(startX);
            backView.setY(groundBar.getY() - height);
            DisplayUtil.setBackgroundNoScale(getResources(), frontView, R.drawable.train_tunnel_0);
            setOffset(railSpeed);
            DisplayUtil.setBackgroundNoScale(getResources(), backView, resId);

            stage = 1;
            trainView.state = TrainView2.TrainState.STATE_TRAIN_TUNNEL;

            // addView at trainView's index puts the front just under the train in drawing order,
            // so the train draws over it. The back view goes right above groundBar.
            final int indexOfChild = rootLayer.indexOfChild(trainView);

            rootLayer.addView(frontView, indexOfChild);

            final int indexOfChild2 = rootLayer.indexOfChild(groundBar) + 1;

            rootLayer.addView(backView, indexOfChild2);
        }

        @Override
        public void onStop()
        {

        }

        public void setMoving(boolean moving)
        {
            this.moving.set(moving);
        }

        /**
         * The value is read by setAngle on its next call, so a new speed takes effect from the
         * next step.
         */
        public synchronized void setOffset(float offset)
        {
            this.offset = offset;
        }

        /**
         * Takes both views out of rootLayer and frees their backgrounds.
         */
        @Override
        public void onReset()
        {
            rootLayer.removeView(backView);
            rootLayer.removeView(frontView);
            DisplayUtil.recycleViewBackground(backView);
            DisplayUtil.recycleViewBackground(frontView);
        }

        @Override
        public void onFinish()
        {

        }

        @Override
        public void onPause()
        {

        }
    }

    /**
     * Creates tunnels on demand, with at most two counted as alive, kept in a two-slot ring. Each
     * spawn also may start the speed-up and rings the bell; removeTunnel frees the slot once a
     * tunnel has passed.
     */
    private class TunnelSpawner extends AnimationListener.AbstractAnimationListener
    {
        int count = 0;
        private ShuffledCycle cycle = new ShuffledCycle(2, 0);
        private int nextSlot = 0;
        TunnelSegment[] slots = new TunnelSegment[2];

        TunnelSpawner()
        {

        }

        synchronized void spawnTunnel()
        {
            // With two tunnels already out, the tap is refused. TUNNEL, which onButtonTapped added
            // before calling here, is removed again so the other buttons are not left locked.
            if (count >= 2)
            {
                gameState.removeStep(GameStep.TUNNEL);
                return;
            }

            // The cycle picks which of the two back images this tunnel uses.
            final int resId = cycle.getPosition() == 0 ? R.drawable.train_tunnel_1 : R.drawable.train_tunnel_2;
            final TunnelSegment tunnel = new TunnelSegment();

            tunnel.initTunnel(resId);
            slots[nextSlot] = tunnel;
            nextSlot = (nextSlot + 1) % 2;
            count++;

            animationController.addVisitor(tunnel);

            checkRunThreshold();

            // At 15 scaled units or more the bell rings on the next handler pass; slower trains
            // wait 400 ms. trainSpeed only gets that high through repeated speed-button presses,
            // since onFinished eases it toward at most 1.2 scaled.
            if (trainSpeed >= DisplayUtil.scaleWidth(15.0f))
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ringBell();
                    }
                });
            }
            else
            {
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ringBell();
                    }
                }, 400);
            }

            // Moving is switched on only after the views, slot, registry entry and bell are set
            // up, so the first progress call finds a complete tunnel.
            tunnel.setMoving(true);
        }

        /**
         * Starts the gradual speed-up in onFinished when cloud speed is below the middle
         * threshold of the current state.
         */
        void checkRunThreshold()
        {
            if (cloudSpeed < getMidSpeedThreshold()) trainMoving = true;
        }

        /**
         * Clears every slot holding this tunnel and lowers count once per match; a tunnel not
         * found in the ring leaves count unchanged. The views are not detached here.
         */
        synchronized void removeTunnel(TunnelSegment view)
        {
            view.moving.set(false);
            animationController.removeVisitor(view);
            int pos = 0;

            for (TunnelSegment t : slots)
            {
                if (t == view)
                {
                    slots[pos] = null;
                    count--;
                }
                pos++;
            }
        }

        /**
         * Pushes the current rail speed to each live tunnel, so tunnels scroll at the same rate as
         * the rails.
         */
        public synchronized void setTunnelOffset(float speed)
        {
            for (TunnelSegment t : slots)
            {
                if (t != null)
                {
                    t.setOffset(speed);
                }
            }
        }

        @Override
        public void onFrame(UpdateListener imageModel)
        {

        }

        @Override
        public void onStateChanged(UpdateListener imageModel)
        {

        }
    }

    /**
     * Creates stations on demand, keeps up to two in a ring, and fills each with waiting
     * passengers while the train has room. level counts stations left behind and sets the
     * passenger limit: 11 at level 0, 15 afterwards.
     */
    private class StationSpawner extends AnimationListener.AbstractAnimationListener
    {
        /**
         * Most recently spawned station; canSpawn waits until it has moved far enough left.
         */
        WagonGroup current;
        private PressReleaseListener touchListener;
        private int level = 0;
        int activeCount = 0;
        private int passengerLimit = 0;
        private ShuffledCycle cycle = new ShuffledCycle(11, 4);
        private int nextSlot;
        WagonGroup[] slots;

        StationSpawner()
        {
            updatePassengerLimit();
            nextSlot = 0;
            slots = new WagonGroup[2];
        }

        /**
         * Builds the passengers for a station and lays out the first three side by side above its
         * bottom edge; later ones are not positioned here. All passengers share one touch
         * listener, created on the first call, and each is registered for animation updates.
         */
        private void populatePassengers(final WagonGroup station, ShuffledCycle s)
        {
            final TrainView3[] airplaneSet =
                    AirplaneFactory.createRandomAirplaneArray(TrainFragment.this.getContext(), s, trainView.getNrOfPassengers(), passengerLimit);

            if (touchListener == null)
            {
                touchListener = new PressReleaseListener()
                {
                    // Makes a passenger hop. The frame animation is paused, the view rises, and
                    // after 370 ms it drops back and returns to idle. Setting pendingUpdates to 2 is
                    // what makes canTap refuse the passenger while the hop is in progress.
                    private synchronized void tapPassenger(final View b)
                    {
                        final TrainView3 a = (TrainView3) b;

                        final AnimatedFrames animations = a.getCurrentModelInUse();

                        if (animations == null) return;

                        a.pendingUpdates.set(2);
                        animations.setInitialized(false);
                        a.showAwake();

                        // Passengers with depth 7 hop 9 scaled pixels; all others hop 12.
                        final float bounceHeight = a.depth == 7 ?
                                DisplayUtil.scaleHeightRound(9) :
                                DisplayUtil.scaleHeightRound(12);

                        // The start y is captured before the lift, so the delayed runnable puts
                        // the passenger back at that exact spot.
                        final float originalY = b.getY();

                        b.setY(originalY - bounceHeight);

                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // By the time the runnable runs, the fragment may be gone or the
                                // model replaced, so both are checked before the pose is restored.
                                if (getActivity() == null) return;

                                final AnimatedFrames current = a.getCurrentModelInUse();

                                if (current == null) return;

                                b.setY(originalY);
                                a.stopAnimations();
                                current.setInitialized(true);
                                a.restartPose();
                                a.pendingUpdates.set(1);
                            }
                        }, 370);

                        DisplayUtil.createMediaPlayer(TrainFragment.this.getContext(), a.frame).start();
                    }

                    @Override
                    public void onTap(View view)
                    {
                        // Taps are ignored unless passenger taps are allowed in the current steps
                        // and the passenger is not already hopping.
                        if (gameState.canTap(view))
                        {
                            tapPassenger(view);
                        }
                    }
                };
            }

            final FrameLayout.LayoutParams wagonParams = (FrameLayout.LayoutParams) station.getLayoutParams();
            int position = 0;
            float width;

            // Slot 0 is centred; slots 1 and 2 sit 1.5 passenger widths left and right of centre.
            // With a 1100-wide station and 100-wide passengers, the left edges are 500, 350 and
            // 650. All three sit 45 scaled pixels above the station's bottom.
            for (final TrainView3 passView : airplaneSet)
            {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) passView.getLayoutParams();
                Point size = passView.size;
                int sizeX = size.x;
                params.width = sizeX;
                params.height = size.y;

                // Lay out side by side from the station centre
                if (position == 0)
                {
                    width = wagonParams.width / 2.0f;
                    passView.setX(width - sizeX / 2.0f);
                    passView.setY(wagonParams.height - params.height - DisplayUtil.roundScaleHeight(45.0f));
                }
                else if (position == 1)
                {
                    width = wagonParams.width / 2.0f - sizeX * 1.5f;
                    passView.setX(width - sizeX / 2.0f);
                    passView.setY(wagonParams.height - params.height - DisplayUtil.roundScaleHeight(45.0f));
                }
                else if (position == 2)
                {
                    width = wagonParams.width / 2.0f + sizeX * 1.5f;
                    passView.setX(width - sizeX / 2.0f);
                    passView.setY(wagonParams.height - params.height - DisplayUtil.roundScaleHeight(45.0f));
                }

                station.addPassenger(passView);
                station.addView(passView);
                position++;

                if (!DisplayUtil.isCoordsEnabled())
                {
                    passView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
                }

                passView.setOnTouchListener(touchListener);
                animationController.addVisitor(passView);
            }

            // Turning busy on is what lets the station's progress and setAngle calls move it.
            station.setBusy(true);
        }

        /**
         * If there is no current station, or more than two are counted active, a spawn is allowed
         * at once. Otherwise the newest station's right edge must be left of 90% of the screen
         * width; on a 1920 screen, that means below 1728.
         */
        private synchronized boolean canSpawn()
        {
            if (current != null && activeCount <= 2)
            {
                return current.getX() + current.getWidth() < DisplayUtil.screenLongSide * 0.9f;
            }

            return true;
        }

        @Override
        public void onFrame(UpdateListener imageModel)
        {

        }

        /**
         * A refused spawn removes STATION again, so the tap does not leave the buttons locked.
         * scrollOffset records the train's scroll at spawn time for the stop alignment in
         * startStopAnimation.
         */
        synchronized void spawnStation()
        {
            if (!canSpawn())
            {
                gameState.removeStep(GameStep.STATION);
                return;
            }

            WagonGroup station = new WagonGroup(getContext());
            station.scrollOffset = trainView.getScrollX();
            current = station;

            slots[nextSlot] = station;
            nextSlot = (nextSlot + 1) % 2;

            activeCount++;
            station.initWagon();

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) station.getLayoutParams();

            station.setX(DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(30));
            station.setY(groundBar.getY() - params.height);
            station.currentX = station.targetX = station.getX();
            // busy is off while the station is registered and added, so nothing moves it in
            // between; it is switched on again once setup ends.
            station.setBusy(false);
            animationController.addVisitor(station);
            rootLayer.addView(station);

            // Passengers wait only while the train holds fewer than passengerLimit. A full train
            // gets an empty station, and the arrival check in onProgress then goes straight to
            // drop-off.
            if (trainView.getNrOfPassengers() <= passengerLimit - 1)
            {
                populatePassengers(station, cycle);
            }

            station.setBusy(true);

            checkRunThreshold();
        }

        void checkRunThreshold()
        {
            if (cloudSpeed < getMidSpeedThreshold()) trainMoving = true;
        }

        /**
         * Drops the ring and current but leaves activeCount as it is; called on teardown through
         * releaseStations.
         */
        public synchronized void reset()
        {
            for (int i = 0; i < slots.length; i++)
            {
                slots[i] = null;
            }

            current = null;
        }

        @Override
        public void onStateChanged(UpdateListener imageModel)
        {

        }

        /**
         * Called from a station's own onProgress once it has scrolled off in stage 3. It stops the
         * station, unregisters and detaches it, and clears each matching slot with one activeCount
         * decrement per match.
         */
        synchronized void removeStation(WagonGroup wagonGroup)
        {
            wagonGroup.busy.set(false);
            animationController.removeVisitor(wagonGroup);
            int pos = 0;

            for (WagonGroup group : slots)
            {
                if (group == wagonGroup)
                {
                    slots[pos] = null;
                    activeCount--;
                }
                pos++;
            }

            if (current == wagonGroup)
            {
                current = null;
            }

            rootLayer.removeView(wagonGroup);
        }

        void updatePassengerLimit()
        {
            // Level 0 gives 11 and any later level gives 15; nextStopPoint and moveToDropOff
            // branch on exactly these two values.
            passengerLimit = level == 0 ? 11 : 15;
        }

        public synchronized void applySpeedOffset(float speed)
        {
            for (WagonGroup g : slots)
            {
                if (g != null)
                {
                    g.setSpeedOffset(speed);
                }
            }
        }
    }

    /**
     * Activities that can be in progress. GameState adds NONE to its active set at construction,
     * and nothing shown here removes it, so only the other values lock controls.
     */
    private enum GameStep
    {
        NONE,
        DRIVING_BOAT,
        STATE_SELECT_WAGON,
        DIVE_AFTER_TREASURE,
        TUNNEL,
        STATION
    }

    /**
     * Takes a stop point off the list, refilling the 15 defaults when it is empty. With limit 11
     * the two last entries are skipped: from a full list it takes index 12, the point at 720
     * scaled, instead of index 14. Taken points are removed, so successive passengers get
     * different points until leaveStation clears the list.
     */
    private Point nextStopPoint()
    {
        if (stopPoints == null || stopPoints.size() == 0)
        {
            initStopPoints();
        }

        int adjust = gameState.stationSpawner.passengerLimit == 11 ? 2 : 0;
        int index = stopPoints.size() - adjust - 1;

        return stopPoints.remove(index);
    }

    /**
     * Decides which taps are allowed and starts the matching action. activeSteps holds NONE plus
     * each step in progress. A step is added before its action starts and removed by the code that
     * ends it. ready stays false until startRide, so no button acts during the scene-in.
     */
    public class GameState implements DayModeProvider
    {
        private StationSpawner stationSpawner;
        private TunnelSpawner tunnelSpawner;
        private final EnumSet<GameStep> wagonStates;
        private final EnumSet<GameStep> forwardStates;
        private final EnumSet<GameStep> stationStates;
        private final EnumSet<GameStep> passengerStates;
        private final EnumSet<GameStep> tunnelStates;
        private final EnumSet<GameStep> speedStates;
        private final EnumSet<GameStep> engineTapStates;
        private Set<GameStep> activeSteps;
        private final Random random;
        private final AtomicBoolean ready;
        ShuffledCycle cycleA;
        ShuffledCycle cycleB;
        private boolean timerEnabled;

        /**
         * Each set names which steps may be active for a control to work. Wagon, forward, station
         * and tunnel need nothing else running. Passengers can be tapped during a station or
         * drive, speed works during a tunnel, and the engine works during wagon selection, a drive
         * or a station.
         */
        GameState()
        {
            wagonStates = EnumSet.of(GameStep.NONE);
            forwardStates = EnumSet.of(GameStep.NONE);
            stationStates = EnumSet.of(GameStep.NONE);
            passengerStates = EnumSet.of(GameStep.NONE, GameStep.STATION, GameStep.DRIVING_BOAT);
            tunnelStates = EnumSet.of(GameStep.NONE);
            speedStates = EnumSet.of(GameStep.NONE, GameStep.TUNNEL);
            engineTapStates = EnumSet.of(GameStep.NONE, GameStep.STATE_SELECT_WAGON, GameStep.DRIVING_BOAT, GameStep.STATION);
            activeSteps = new HashSet<>();
            random = new Random();
            activeSteps.add(GameStep.NONE);
            ready = new AtomicBoolean(false);
            cycleA = new ShuffledCycle(4, 0);
            cycleB = new ShuffledCycle(2, 0);
            timerEnabled = false;
        }

        @Override
        public boolean isDay()
        {
            return true;
        }

        synchronized void addStep(GameStep step)
        {
            activeSteps.add(step);
        }

        /**
         * True when each active step belongs to stateSet. With activeSteps {NONE, TUNNEL},
         * speedStates {NONE, TUNNEL} passes while stationStates {NONE} fails. So the speed button
         * still works in a tunnel, but a station cannot start.
         */
        synchronized boolean canEnter(EnumSet<GameStep> stateSet)
        {
            return stateSet.containsAll(activeSteps);
        }

        public boolean isReady()
        {
            return ready.get();
        }

        /**
         * Maps each control to its set; any other view is refused.
         */
        synchronized boolean canTap(View v)
        {
            if (v == stationButton)
            {
                return canEnter(stationStates);
            }
            if (v == wagonButton)
            {
                return canEnter(wagonStates);
            }
            if (v == tunnelButton)
            {
                return canEnter(tunnelStates);
            }
            if (v == forwardButton)
            {
                return canEnter(forwardStates);
            }
            if (v == speedButton)
            {
                return canEnter(speedStates);
            }
            if (v instanceof TrainView3)
            {
                TrainView3 p = (TrainView3) v;
                // A passenger in the middle of a hop (pendingUpdates 2) cannot be tapped again until
                // the hop finishes.
                return canEnter(passengerStates) && p.pendingUpdates.get() != 2;
            }

            return false;
        }

        /**
         * Each branch checks canTap and adds its step as it starts the action. A second tap
         * arriving during the action finds the step active and is refused. The method is
         * synchronized, so two taps cannot both pass the check.
         */
        public synchronized void onButtonTapped(View v)
        {
            if (!ready.get()) return;

            if (v == forwardButton && canTap(v))
            {
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
                addStep(GameStep.DRIVING_BOAT);
                startDriveOut();
            }
            else if (v == wagonButton && canTap(v))
            {
                addStep(GameStep.STATE_SELECT_WAGON);
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
                driveToWagonCenter();
            }
            else if (v == tunnelButton && canTap(v))
            {
                addStep(GameStep.TUNNEL);
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));

                // Lazy load
                if (tunnelSpawner == null)
                {
                    tunnelSpawner = new TunnelSpawner();
                }

                tunnelSpawner.spawnTunnel();
            }
            else if (v == stationButton && canTap(v))
            {
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
                addStep(GameStep.STATION);

                // Lazy load
                if (stationSpawner == null)
                {
                    stationSpawner = new StationSpawner();
                }

                stationSpawner.spawnStation();
            }
            else if (v == wagonButton && canTap(v))
            {
                addStep(GameStep.DIVE_AFTER_TREASURE);
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
            }
        }

        public synchronized void releaseStations()
        {
            if (stationSpawner != null)
            {
                stationSpawner.reset();
            }
        }

        synchronized void removeStep(GameStep step)
        {
            activeSteps.remove(step);
        }

        public synchronized void setReady(boolean ready)
        {
            this.ready.set(ready);
        }

        /**
         * Turning the repeat off also removes any pending scrollRunnable, so a released speed
         * button stops at once rather than after the next 360 ms.
         */
        void setTimerEnabled(boolean enabled)
        {
            timerEnabled = enabled;

            if (!enabled)
            {
                handler.removeCallbacks(scrollRunnable);
            }
        }
    }

    /**
     * One speed-up step from the speed button, repeated every 360 ms while the button is held.
     * Below the 80 scaled cloud cap, trainSpeed grows by 0.6 and cloud and rail by 6.4 scaled.
     * Every layer, spawner and wheel model then gets the new values. The click sound plays even at
     * the cap.
     */
    private void advanceTrain()
    {
        boolean uncapped = cloudSpeed <= DisplayUtil.scaleWidth(80.0f);

        spinSpeedDial();

        // At the cap nothing is raised and scrollRunnable is not re-posted, so holding the button
        // stops repeating.
        if (uncapped)
        {
            float towardTarget = DisplayUtil.scaleWidth(6.4f);

            trainSpeed += DisplayUtil.scaleWidth(0.6f);

            cloudSpeed += towardTarget;
            railSpeed += towardTarget;

            wheelSpeed += 6.4f;

            // The rail layer only takes speeds below maxSpeed. At scale 1, rail goes 3.6, 10,
            // 16.4; the next value, 22.8, is not applied, and the layer keeps 16.4.
            if (railSpeed < maxSpeed) railLayer.speed = Math.min(railSpeed, maxSpeed);

            float threshold = getSpeedThreshold();

            // At scale 1 outside a tunnel the limit is 1.2 + 1 = 2.2. trainSpeed runs 0.6, 1.2,
            // 1.8, 2.4, so the third press costs a point, and so does each press after it.
            if (trainSpeed >= threshold + DisplayUtil.scaleWidthCeil(1.0f))
            {
                trainView.reduceScore(1);
            }

            mountains.speed = trainSpeed;
            hillsLayer.speed = cloudSpeed;

            if (gameState.stationSpawner != null) gameState.stationSpawner.applySpeedOffset(railSpeed);
            if (gameState.tunnelSpawner != null) gameState.tunnelSpawner.setTunnelOffset(railSpeed);

            if (magicCarModel != null)
            {
                AnimatedFrames models = magicCarModel.getCurrentModelInUse();

                if (models != null && models.isStopped())
                {
                    models.setScale(wheelSpeed);
                }
            }

            // trainCarA is created together with trainCarB in spawnTrainCars, so checking B covers
            // both.
            if (trainCarB != null)
            {
                AnimatedFrames modelA = trainCarA.getCurrentModelInUse();
                AnimatedFrames modelB = trainCarB.getCurrentModelInUse();

                if (modelA != null && modelB != null)
                {
                    modelA.setScale(wheelSpeed);
                    modelB.setScale(wheelSpeed);
                }
            }

            // Engine pitch rises by 0.04 per step and stops rising once speed reaches 1.8.
            if (engineSound.speed < 1.8f)
            {
                engineSound.setPlaybackRate(engineSound.speed + 0.04f);
            }

            // Re-posting here is what makes holding repeat. scrollRunnable only acts while the
            // timer is enabled, so after a single short press the post runs and does nothing.
            this.handler.postDelayed(scrollRunnable, 360);
        }

        DisplayUtil.playSound(soundPool, soundIds.get(R.raw.a041486096_car_switches_3));
    }

    /**
     * Turns the dial 20 degrees while it is at 500 or less. From the 220 reset it turns 15 times
     * and rests at 520. The return value tells whether it turned.
     */
    private boolean spinSpeedDial()
    {
        float r = speedDial.getRotation();

        if (r <= 500.0f)
        {
            speedDial.setRotation(r + 20.0f);
            return true;
        }

        return false;
    }

    /**
     * Fifteen fixed points: x is measured from the left of the station group, y up from its
     * bottom, both scaled to the screen. The same list object is reused across refills.
     */
    private void initStopPoints()
    {
        if (stopPoints == null)
        {
            stopPoints = new ArrayList<>();
        }

        stopPoints.clear();
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(335.0f), DisplayUtil.roundScaleHeight(60.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(250.0f), DisplayUtil.roundScaleHeight(60.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(160.0f), DisplayUtil.roundScaleHeight(60.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(100.0f), DisplayUtil.roundScaleHeight(45.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(195.0f), DisplayUtil.roundScaleHeight(45.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(290.0f), DisplayUtil.roundScaleHeight(45.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(370.0f), DisplayUtil.roundScaleHeight(50.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(440.0f), DisplayUtil.roundScaleHeight(46.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(500.0f), DisplayUtil.roundScaleHeight(46.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(570.0f), DisplayUtil.roundScaleHeight(45.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(640.0f), DisplayUtil.roundScaleHeight(45.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(720.0f), DisplayUtil.roundScaleHeight(45.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(800.0f), DisplayUtil.roundScaleHeight(45.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(890.0f), DisplayUtil.roundScaleHeight(45.0f)));
        stopPoints.add(new Point(DisplayUtil.roundScaleWidth(970.0f), DisplayUtil.roundScaleHeight(45.0f)));
    }

    /**
     * Walks a passenger to its platform point. x centres the scaled view on stop.x; y lifts its
     * scaled bottom stop.y above the station's bottom. When the 600 ms animation ends,
     * StepAnimEndListener checks whether this was the wagon's last passenger.
     */
    final void moveToStopPoint(TrainView3 view, WagonGroup wagonGroup,
                               final TrainWagon wagon, int placement)
    {
        Point stop = nextStopPoint();

        // Example: stop.x 335 and a 100-wide view at scale 0.94 give x = 335 - 47 = 288.
        float x = stop.x - view.getWidth() * view.getScaleX() / 2.0f;
        float y = wagonGroup.getHeight() - view.getHeight() * view.getScaleY() - stop.y;

        Animator a =
                ObjectAnimator.ofPropertyValuesHolder(view,
                        PropertyValuesHolder.ofFloat("translationX", x),
                        PropertyValuesHolder.ofFloat("translationY", y));

        a.setDuration(600);

        a.addListener(new StepAnimEndListener(wagon, placement, wagonGroup));
        a.start();
    }

    /**
     * Each call returns a new Point, so getSeatPoint can shift the result without affecting later
     * calls.
     */
    private Point getLeftPoint()
    {
        return new Point(DisplayUtil.roundScaleWidth(74.0f), DisplayUtil.roundScaleHeight(115.0f));
    }

    private Point getMidPoint()
    {
        return new Point(DisplayUtil.roundScaleWidth(172.0f), DisplayUtil.roundScaleHeight(115.0f));
    }

    private Point getRightPoint()
    {
        return new Point(DisplayUtil.roundScaleWidth(270.0f), DisplayUtil.roundScaleHeight(115.0f));
    }

    // Seat position inside the wagon for the passenger that was just added
    private Point getSeatPoint(TrainView3 passenger, TrainWagon wagon)
    {
        // Uses the count after trainView.boardPassenger has added this passenger, so the first
        // passenger gets index 0. Seats go right, middle, left, then three offset spots. Example:
        // index 0 with a 60 by 80 view at scale 1 returns (270 - 30, 115 - 40) = (240, 75).
        int index = wagon.getPassengers().size() - 1;
        Point point;

        if (index == 0)
        {
            point = getRightPoint();
        }
        else if (index == 1)
        {
            point = getMidPoint();
        }
        else if (index == 2)
        {
            point = getLeftPoint();

            if (passenger.depth == 9)
            {
                point.x = point.x + DisplayUtil.roundScaleWidth(18.0f);
            }
        }
        else if (index == 3)
        {
            point = getRightPoint();
            point.x = point.x - DisplayUtil.roundScaleWidth(40.0f);
        }
        else if (index == 4)
        {
            point = getMidPoint();
            point.x = point.x - DisplayUtil.roundScaleWidth(40.0f);
        }
        else
        {
            point = getMidPoint();
            point.x = point.x + DisplayUtil.roundScaleWidth(60.0f);
        }

        point.x = (int) (point.x - passenger.getWidth() / 2.0f);
        point.y = (int) (point.y - passenger.getHeight() / 2.0f);
        return point;
    }

    /**
     * Ignored while the bell state is 2, so a ring in progress is not restarted.
     */
    public synchronized void ringBell()
    {
        if (trainView.engine.getBellState() == 2)
        {
            return;
        }

        trainView.engine.stopFront();
        trainView.engine.setFrontActive(true);
        trainView.engine.setBellRinging(true);
        soundPlayer.playSound(getContext(), R.raw.a034764958_train_bell_no_03);
    }

    /**
     * Builds the train once the puzzle is complete. The train is added fully transparent, and the
     * rest runs on the next handler pass. Order there matters: restorePieces creates magicCarModel
     * and addButtonBar creates the dial and buttons. resetTrainState and animateSceneIn both use
     * those views.
     */
    private void setUpTrain()
    {
        Context context = getContext();

        trainView = new TrainView2(context);
        trainView.initLayout();
        addTrainTouchArea();
        addCarTouchArea();
        trainView.engine.setSmokeActive(false);
        trainView.engine.registerTicks(animationController);
        addDriverHand();

        // The train always starts with one wagon of type 0, whose ticks join the animation
        // registry.
        TrainLayout wagon = WagonFactory.createWagon(0, getContext());
        wagon.registerTicks(animationController);

        // Add first empty wagon!
        trainView.addWagon(wagon);
        trainView.setAlpha(0.0f);
        rootLayer.addView(trainView);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) return;

                trainView.setAlpha(1.0f);
                addMagicStars();
                restorePieces();
                removePuzzlePiece();
                addButtonBar();
                resetTrainState();
                animateSceneIn();
                // The badge was added during puzzle setup, before the train and buttons, so it is
                // raised again to stay on top.
                badgeView.bringToFront();
                badgeView.invalidate();
            }
        });
    }

    /**
     * One-shot star burst over the finished puzzle. When its ANIMATION event fires,
     * onModelEvent unregisters it, shows the badge again and removes the view.
     */
    private void addMagicStars()
    {
        magicStars = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        DisplayUtil.scaleWidthRound(748),
                        DisplayUtil.scaleHeightRound(372),
                        Gravity.START | Gravity.TOP);
        magicStars.setLayoutParams(params);
        magicStars.setX(DisplayUtil.roundScaleWidth(215.0f));
        magicStars.setY(DisplayUtil.roundScaleHeight(174.0f));
        AnimatedFrames anim = new AnimatedFrames();

        anim.setFrameResIds(R.drawable.firetruck_magic_stars_0,
                R.drawable.firetruck_magic_stars_1,
                R.drawable.firetruck_magic_stars_2,
                R.drawable.firetruck_magic_stars_3,
                R.drawable.firetruck_magic_stars_4);
        anim.setFrameOrder(1, 2, 3, 4, 0, 1, 1);
        anim.setToFrame(0);
        anim.setFrameDuration(8);
        anim.setInitialized(true);
        anim.setReversed(true);
        magicStars.setModels(anim);
        magicStars.onFinished();
        magicStars.addListener2(this);
        rootLayer.addView(magicStars);

        DisplayUtil.createMediaPlayer(getContext(), R.raw.magic_wand).start();

        animationController.addVisitor(magicStars);
    }

    /**
     * Spawns or resets the pair of decorative wooden cars off the right edge. Car B sits one width
     * further right, minus a small overlap so no seam shows, and starts with modelState 1.
     * SceneAnimator uses that count to release the cars once B has scrolled off.
     */
    private void spawnTrainCars()
    {
        int width = DisplayUtil.scaleWidthRound(1269);
        int height = DisplayUtil.scaleHeightRound(424);
        View carA = trainCarA;

        // The first call creates, places and registers both cars. Later calls only move them back
        // off the right edge and reset their models, reusing the views.
        if (carA == null)
        {
            trainCarA = new GameImageViewInterpolated(getContext());
            trainCarA.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP));
            // Car A starts one car width past the right edge. Car B starts one width further, less
            // a small floored overlap. With width 1269 on a 1920 screen, A is at 3189 and B near
            // 4458.
            trainCarA.setX(DisplayUtil.screenLongSide + width);
            float groundY = groundBar.getY();
            float carHeight = height;
            trainCarA.setY(groundY - carHeight);
            AnimatedFrames framesA = new AnimatedFrames();
            framesA.setFrameResIds(R.drawable.train_wood_0);
            framesA.setFrameOrder(0);
            framesA.setToFrame(0);
            framesA.setInitialized(false);
            framesA.setScaleAndAngle(wheelSpeed, 180.0);
            framesA.setStopped(true);
            trainCarA.setModels(framesA);
            trainCarA.onFinished();

            trainCarB = new GameImageViewInterpolated(getContext());
            trainCarB.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP));
            trainCarB.setX(DisplayUtil.screenLongSide + width * 2 - DisplayUtil.floorScaleWidth(0.6f));
            trainCarB.setY(groundBar.getY() - carHeight);
            AnimatedFrames framesB = new AnimatedFrames();
            framesB.setFrameResIds(R.drawable.train_wood_1);
            framesB.setFrameOrder(0);
            framesB.setToFrame(0);
            framesB.setInitialized(false);
            framesB.setScaleAndAngle(wheelSpeed, 180.0);
            framesB.setStopped(true);
            framesB.modelState.set(1);
            trainCarB.setModels(framesB);
            trainCarB.onFinished();

            // Both are inserted at the rail layer's index, so they are drawn under the rails. B,
            // inserted second at the same index, ends up under A.
            int indexOfChild = rootLayer.indexOfChild(railLayer);
            rootLayer.addView(trainCarA, indexOfChild);
            rootLayer.addView(trainCarB, indexOfChild);
            animationController.addVisitor(trainCarA);
            animationController.addVisitor(trainCarB);
        }
        else
        {
            carA.setX(DisplayUtil.screenLongSide + width);
            trainCarB.setX(DisplayUtil.screenLongSide + width * 2 - DisplayUtil.floorScaleWidth(0.6f));
            trainCarA.resetCurrentModel();
            trainCarB.resetCurrentModel();
            trainCarA.getCurrentModelInUse().setStopped(true);
            trainCarA.getCurrentModelInUse().setScale(wheelSpeed);
            trainCarB.getCurrentModelInUse().setStopped(true);
            trainCarB.getCurrentModelInUse().setScale(wheelSpeed);
            trainCarB.getCurrentModelInUse().modelState.set(1);
        }
    }

    /**
     * Sizes the wagon star burst to 73% of its first frame's bitmap bounds and registers it with
     * the registry without adding it to a layout. attachMagicWagon places and starts it.
     * onModelEvent removes it from trainView when its ANIMATION event fires.
     */
    private void createMagicWagon()
    {
        BitmapFactory.Options bounds = DisplayUtil.getBitmapBounds(getResources(),
                R.drawable.firetruck_magic_stars_0_wagon);

        magicWagonView = new GameImageViewInterpolated(getContext());
        magicWagonView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        DisplayUtil.roundScaleWidth(bounds.outWidth * 0.73f),
                        DisplayUtil.roundScaleHeight(bounds.outHeight * 0.73f),
                        Gravity.START | Gravity.TOP));
        AnimatedFrames anim = new AnimatedFrames();

        anim.setFrameResIds(R.drawable.firetruck_magic_stars_0_wagon,
                R.drawable.firetruck_magic_stars_1_wagon,
                R.drawable.firetruck_magic_stars_2_wagon,
                R.drawable.firetruck_magic_stars_3_wagon,
                R.drawable.firetruck_magic_stars_4_wagon);
        anim.setFrameOrder(1, 2, 3, 4, 0, 1, 1);
        anim.setToFrame(0);
        anim.setFrameDuration(6);
        anim.setInitialized(false);
        anim.setReversed(true);
        magicWagonView.setModels(anim);
        magicWagonView.onFinished();
        magicWagonView.addListener2(this);
        animationController.addVisitor(magicWagonView);
    }

    /**
     * The hand sits over the engine, 22 scaled pixels to the left, raised above the engine's
     * vertical centre by its own height plus 7 scaled. Its listener shows the hand and moves it to
     * the engine's front index when the driver reaches the matching frame; a later model event
     * plays a flap and hides it again.
     */
    private void addDriverHand()
    {
        driverHand = new TrainDriverView(getContext());
        driverHand.initDrivers();
        int height = DisplayUtil.scaleHeightRound(135);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(183),
                height,
                Gravity.START | Gravity.TOP);
        params.leftMargin = DisplayUtil.scaleWidthRound(-22);
        params.topMargin = (int) (trainView.engine.getLayoutParams().height / 2.0f - height - DisplayUtil.scaleHeightRound(7) + 0.5f);
        driverHand.setLayoutParams(params);
        driverHand.addHandImage(params.leftMargin, params.topMargin);
        driverHand.setHandVisible(false);

        driverHand.addListener2(new AnimationListener.AbstractAnimationListener()
        {
            @Override
            public void onFrame(UpdateListener imageModel)
            {

            }

            @Override
            public void onStateChanged(UpdateListener imageModel)
            {
                // frameIndex acts as a once flag: the move happens on the first matching state
                // change and is skipped after that until frameIndex returns to 0.
                if (driverHand.driverState == 2 &&
                        driverHand.getCurrentModelInUse().getFromFrame() == 1 &&
                        driverHand.frameIndex == 0)
                {
                    driverHand.setHandVisible(true);

                    int idx = trainView.engine.getIndexOfFront();
                    moveView(trainView.engine.track, trainView.engine.track, driverHand, idx, null, 0.0f, 0.0f);
                    driverHand.frameIndex = 1;
                }
            }

            @Override
            public void onModelEvent(UpdateListener imageModel, int frameNumber, AnimatedModelView.AnimationEvent event)
            {
                super.onModelEvent(imageModel, frameNumber, event);

                // The event work is posted, so the view moves run on the handler's thread.
                // driverState is checked again there because it may have changed in between.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null || driverHand.driverState != 2) return;

                        DisplayUtil.playSound(soundPool, soundIds.get(R.raw.handsflap));

                        // Runs after the hand has been moved back to the front index, hiding it
                        // and restoring the default driver.
                        BoatScene.Action action = new BoatScene.Action()
                        {
                            @Override
                            public void execute()
                            {
                                if (getActivity() == null) return;

                                driverHand.setHandVisible(false);
                                driverHand.showDefaultDriver();
                            }
                        };

                        int idx = trainView.engine.getIndexOfFront();
                        moveView(trainView.engine.track, trainView.engine.track, driverHand, idx, action, 0.0f, 0.0f);
                    }
                });
            }
        });

        animationController.addVisitor(driverHand);
        trainView.engine.attachHand(driverHand);
    }

    /**
     * Transparent view over the engine that rings the bell when tapped during a step allowed by
     * engineTapStates. It is registered with the touch lock like the other touchable views.
     */
    private void addTrainTouchArea()
    {
        View touchArea = new View(getContext());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        DisplayUtil.scaleWidthRound(150),
                        DisplayUtil.scaleHeightRound(200),
                        Gravity.START | Gravity.TOP
                );
        params.leftMargin = DisplayUtil.roundScaleWidth(190.0f);
        params.topMargin = DisplayUtil.roundScaleHeight(0.0f);

        touchArea.setLayoutParams(params);

        if (!DisplayUtil.isCoordsEnabled())
        {
            touchArea.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        trainView.engine.addView(touchArea);

        touchArea.setOnTouchListener(new PressReleaseListener()
        {
            @Override
            public void onTap(View view)
            {
                if (gameState.canEnter(gameState.engineTapStates))
                {
                    ringBell();
                }
            }
        });

        touchController.addView(touchArea, true);
    }

    /**
     * Same as the bell area, but placed at the engine's top-left, 180 wide, and it plays the car
     * sound instead.
     */
    private void addCarTouchArea()
    {
        View touchArea = new View(getContext());
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        DisplayUtil.scaleWidthRound(180),
                        DisplayUtil.scaleHeightRound(200),
                        Gravity.START | Gravity.TOP
                );

        touchArea.setLayoutParams(params);

        trainView.engine.addView(touchArea);

        if (!DisplayUtil.isCoordsEnabled())
        {
            touchArea.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        touchArea.setOnTouchListener(new PressReleaseListener()
        {
            @Override
            public void onTap(View view)
            {
                if (gameState.canEnter(gameState.engineTapStates))
                {
                    playCarSound();
                }
            }
        });

        touchController.addView(touchArea, true);
    }

    /**
     * Moves a passenger from the wagon's track into the station group, then walks it to a stop
     * point via ButtonTapListener. The child index depends on the drop index and the limit. With
     * 15, drops 6 and 9 go in at 1 and drop 7 at 2; with 11, drops 4 and 7 at 1 and drop 5 at 2;
     * all others at 0.
     */
    final void moveToDropOff(TrainView3 passView,
                             final WagonGroup wagonGroup,
                             final TrainWagon target,
                             final int dropOff)
    {
        final ButtonTapListener r = new ButtonTapListener(passView, wagonGroup, target, dropOff);

        int adjustIndex = 0;

        if (gameState.stationSpawner.passengerLimit == 15)
        {
            if (dropOff == 6 || dropOff == 9)
            {
                adjustIndex = 1;
            }
            else if (dropOff == 7)
            {
                adjustIndex = 2;
            }
        }
        else if (gameState.stationSpawner.passengerLimit == 11)
        {
            if (dropOff == 4 || dropOff == 7)
            {
                adjustIndex = 1;
            }
            else if (dropOff == 5)
            {
                adjustIndex = 2;
            }
        }

        // speed is used as the passenger's scale, so these are the pixels lost to scaling. A
        // 100-wide view at 0.8 gives 20, which is subtracted from the x shift.
        final float adjustY = passView.getHeight() - (passView.getHeight() * passView.speed);
        final float adjustX = passView.getWidth() - (passView.getWidth() * passView.speed);

        // The x shift converts from the wagon's track coordinates to station coordinates by
        // removing the wagon's translation and the train's scroll.
        moveView(target.track, wagonGroup, passView, adjustIndex, r,
                target.getTranslationX() - trainView.getScrollX() - adjustX,
                DisplayUtil.scaleHeightRound(30) + adjustY);
    }

    /**
     * Reparents a view by adding dx and dy to its position, so its place in the new parent's
     * coordinates can be kept. A negative pos appends; otherwise the view is inserted at that
     * index, which sets its drawing order. The action runs only after the view is in its new
     * parent.
     */
    private void moveViewBetweenGroups(ViewGroup layoutOld,
                                       ViewGroup layoutNew,
                                       final View view,
                                       final int pos,
                                       final BoatScene.Action action,
                                       final float dx, final float dy)
    {
        layoutOld.removeView(view);

        view.setX(view.getX() + dx);
        view.setY(view.getY() + dy);

        if (pos >= 0)
        {
            layoutNew.addView(view, pos);
        }
        else
        {
            layoutNew.addView(view);
        }

        if (action != null) action.execute();
    }

    /**
     * Public entry to the same reparenting. The driver hand uses it with the same group as source
     * and target, which only changes its child index.
     */
    public void moveView(ViewGroup layoutOld,
                         ViewGroup layoutNew,
                         View view,
                         int pos,
                         BoatScene.Action action,
                         float dx, float dy)
    {
        moveViewBetweenGroups(layoutOld, layoutNew, view, pos, action, dx, dy);
    }

    /**
     * Posted rather than run, so the door opens after the current callback returns.
     */
    final void onWagonStopped(final TrainWagon trainWagon, final WagonGroup g)
    {
        handler.post(new DoorOpenRunnable(trainWagon, g));
    }

    /**
     * Walks the station's passengers to the wagon's door. Each walk lasts 500 ms; the first starts
     * immediately and each later one 300 ms after the previous ends, and the whole set waits 500
     * ms. With three passengers, walks start at 500, 1300 and 2100 ms. TrainArrivalListener boards
     * each one on arrival.
     */
    final void animatePassengersOut(final TrainWagon group, WagonGroup wagonGroup)
    {
        final AnimatorSet alphaBounce = new AnimatorSet();
        Animator last = null;

        for (final TrainView3 r : wagonGroup.getPassengers())
        {
            float x = group.getX() + DisplayUtil.scaleWidthRound(40) - trainView.getScrollX();
            float y = r.getY() - DisplayUtil.scaleHeightRound(25);

            Animator a =
                    ObjectAnimator.ofPropertyValuesHolder(r,
                            PropertyValuesHolder.ofFloat("translationX", x),
                            PropertyValuesHolder.ofFloat("translationY", y));

            a.setDuration(500);
            a.addListener(new TrainArrivalListener(r, wagonGroup, group));

            if (last == null)
            {
                alphaBounce.play(a);
            }
            else
            {
                a.setStartDelay(300);
                alphaBounce.play(a).after(last);
            }

            last = a;
        }

        alphaBounce.setStartDelay(500);
        alphaBounce.start();
    }

    /**
     * The reverse walk, for drop-off. The wagon's passengers go back to their recorded door
     * coordinates, newest first. idx counts 0, 1, ... in that animation order and becomes the drop
     * index used by moveToDropOff. Each walk takes 200 ms, with 300 ms between walks.
     */
    final void animatePassengersIn(final TrainWagon group, final WagonGroup wagonGroup)
    {
        final AnimatorSet alphaBounce = new AnimatorSet();
        Animator last = null;
        float x;
        float y;

        List<TrainView3> viewsToAnimate = group.getPassengers();

        // Reverse order, the last passenger in leaves first
        int idx = 0;
        for (int i = viewsToAnimate.size() - 1; i >= 0; i--, idx++)
        {
            final TrainView3 r = viewsToAnimate.get(i);
            final PointF coords = r.getDoorCoords();
            final float adjustX = r.getWidth() - (r.getWidth() * r.speed);

            x = coords.x - adjustX;
            y = coords.y;

            Animator a =
                    ObjectAnimator.ofPropertyValuesHolder(r,
                            PropertyValuesHolder.ofFloat("translationX", x),
                            PropertyValuesHolder.ofFloat("translationY", y));

            a.setDuration(200);
            a.addListener(new PlaceAnimEndListener(r, wagonGroup, group, idx));

            if (last == null)
            {
                alphaBounce.play(a);
            }
            else
            {
                a.setStartDelay(300);
                alphaBounce.play(a).after(last);
            }

            last = a;
        }

        alphaBounce.start();
    }

    /**
     * Created on first use; later calls stop the previous run first. It is placed 12 scaled pixels
     * right of the wagon's x and 20 below its top margin, added to trainView, and started by
     * initializing its model.
     */
    private void attachMagicWagon(View station)
    {
        if (magicWagonView == null)
        {
            createMagicWagon();
        }
        else
        {
            magicWagonView.stopAnimations();
        }

        FrameLayout.LayoutParams stationParams = (FrameLayout.LayoutParams) station.getLayoutParams();
        FrameLayout.LayoutParams wagParams = (FrameLayout.LayoutParams) magicWagonView.getLayoutParams();

        wagParams.leftMargin = (int) station.getX() + DisplayUtil.scaleWidthRound(12);
        wagParams.topMargin = stationParams.topMargin + DisplayUtil.scaleHeightRound(20);

        magicWagonView.setLayoutParams(wagParams);
        trainView.addView(magicWagonView);

        magicWagonView.getCurrentModelInUse().setInitialized(true);

        DisplayUtil.createMediaPlayer(getContext(), R.raw.magic_wand).start();
    }

    /**
     * The station keeps the passengers taken off the train, and its onReset releases them later.
     * level goes up, so the next station allows 15. Stage 3 with busy on makes the station scroll
     * away and be removed. The engine restarts after endTrainDrive's duration, 300 or 1300 ms.
     */
    public void leaveStation(WagonGroup wagonGroup)
    {
        wagonGroup.setPassengers(trainView.takePassengers());
        // Clearing the list makes nextStopPoint refill it fresh for the next drop-off.
        stopPoints.clear();
        gameState.stationSpawner.level++;
        gameState.stationSpawner.updatePassengerLimit();
        wagonGroup.stage = 3;
        wagonGroup.setBusy(true);
        trainView.setRunning(true);
        int delay = endTrainDrive();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) return;

                engineSound.start();
                gameState.removeStep(GameStep.STATION);
                resetTrainState();
                setRideActive(true);
            }
        }, delay);
    }

    /**
     * A station platform that scrolls in from the right and stops at the screen centre. Stage 1 is
     * arriving, stage 2 is pinned while passengers board or leave, and stage 3 scrolls away until
     * removal. busy gates all movement: while it is false, progress and setAngle calls are
     * ignored.
     */
    class WagonGroup extends FrameLayout implements UpdateListener
    {
        /**
         * Train scroll at spawn time, used by startStopAnimation.
         */
        public float scrollOffset;
        int stage;
        float currentX;
        float targetX;
        private float speedOffset;
        private List<TrainView3> pendingPassengers;
        AtomicBoolean busy = new AtomicBoolean(false);
        private List<TrainView3> passengers = new ArrayList<>();

        public WagonGroup(Context context)
        {
            super(context);
        }

        /**
         * Aligns a drop-off wagon, using wagon 1 as the reference for trains of up to two wagons
         * and wagon 2 otherwise. Example: target x 500, reference x 700 and scrollOffset 0 give
         * -200, so the train scrolls to -200 over 1000 ms. With a zero or positive offset the
         * train stays, and passengers come out 300 ms after the door opens.
         */
        private void startStopAnimation(final TrainWagon target)
        {
            int shift = trainView.getNrOfWagons() <= 2 ? 1 : 2;

            final int targetOffset = (int) (target.getX() - trainView.getWagonX(shift) + scrollOffset + 0.5f);

            if (targetOffset < 0)
            {
                ObjectAnimator new_name = ObjectAnimator.ofInt(trainView,
                        "scrollX",
                        targetOffset);

                new_name.setDuration(1000);
                new_name.addListener(new StopAnimEndListener(target));
                new_name.start();
            }
            else
            {
                trainView.state = TrainView2.TrainState.STATE_TRAIN_AT_STOP_NOT_MOVED;
                target.showOpenImage();

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null) return;
                        animatePassengersIn(target, WagonGroup.this);
                    }
                }, 300);
            }
        }

        /**
         * Called after each wagon's drop-off finishes; once no wagon is left to empty, the station
         * is left.
         */
        final void advanceToNextStop()
        {
            TrainWagon next = trainView.getNextDropOffWagon();

            if (next != null)
            {
                startStopAnimation(next);
            }
            else
            {
                leaveStation(this);
            }
        }

        @Override
        public void onProgress(double progress)
        {
            if (busy.get())
            {
                // Same interpolation as TunnelSegment: progress 0 gives targetX, the previous
                // position, and 1 gives currentX.
                float srcX = (float) (currentX * progress + targetX * (1.0 - progress));

                // When the station's centre reaches the screen centre, it is pinned there exactly;
                // on a 1920 screen a 1100-wide station is set to 410. Movement stops, the speed-up
                // ends and stage becomes 2. A train with room goes to board at its first empty
                // wagon; a full train stops its smoke and begins drop-off.
                if (getWidth() / 2.0f + srcX <= DisplayUtil.screenLongSide / 2.0f && stage == 1)
                {
                    // Place pinned at midpoint
                    busy.set(false);
                    srcX = DisplayUtil.screenLongSide / 2.0f - getWidth() / 2.0f;
                    currentX = srcX;
                    targetX = srcX;
                    trainMoving = false;
                    stage = 2;

                    if (trainView.getNrOfPassengers() <= gameState.stationSpawner.passengerLimit - 1)
                    {
                        moveWagonTo(trainView.getFirstEmptyWagon(), this);
                    }
                    else
                    {
                        trainView.setRunning(false);
                        trainView.engine.setSmokeActive(false);
                        trainView.engine.setSmokeVisible(false);
                        trainView.engine.stopSmoke();
                        advanceToNextStop();
                    }

                    // In either case the engine sound and ride pause, and speeds return to their
                    // start values for the stop.
                    engineSound.stop();
                    setRideActive(false);
                    resetTrainState();
                    soundPlayer.playSoundWithVolume(getContext(), R.raw.a039342294_steam_locomotive_train_arrive_shorter, 0.7f);
                }
                else if (stage == 3 && getX() + DisplayUtil.scaleWidthRound(30) <= -getWidth())
                {
                    // Removed once more than 30 scaled pixels past the left edge; setX still runs
                    // for this last frame.
                    gameState.stationSpawner.removeStation(this);
                }

                setX(srcX);
            }
        }

        @Override
        public void onStart()
        {
        }

        @Override
        public void setAngle(float degrees)
        {
            // Each call moves the window left by speedOffset, the rail speed pushed in by
            // applySpeedOffset.
            if (busy.get())
            {
                if (stage == 1)
                {
                    float centre = currentX + getWidth() / 2.0f;
                    float half = DisplayUtil.screenLongSide / 2.0f;
                    int side = centre > half ? 1 : centre == half ? 0 : -1;
                }

                targetX = currentX;
                currentX = targetX - speedOffset;
            }
        }

        @Override
        public void onStop()
        {
        }

        public synchronized void setPassengers(List<TrainView3> pendingPassengers)
        {
            this.pendingPassengers = pendingPassengers;
        }

        public synchronized void addPassenger(TrainView3 passView)
        {
            passengers.add(passView);
        }

        /**
         * Frees the background, forgets the listed passengers, and unregisters the passengers
         * handed over by leaveStation from animation and touch handling.
         */
        @Override
        public void onReset()
        {
            DisplayUtil.recycleViewBackground(this);
            clearPassengers();

            if (pendingPassengers != null)
            {
                for (TrainView3 p : pendingPassengers)
                {
                    animationController.removeVisitor(p);
                    touchController.removeView(p);
                }

                pendingPassengers.clear();
                pendingPassengers = null;
            }
        }

        @Override
        public void onFinish()
        {
        }

        @Override
        public void onPause()
        {
        }

        public synchronized void clearPassengers()
        {
            passengers.clear();
        }

        /**
         * Like startStopAnimation, but measured from the train's current scroll. The wagon stop
         * goes to onWagonStopped, either after the scroll ends or at once.
         */
        public void moveWagonTo(final TrainWagon target, WagonGroup g)
        {
            int shift = trainView.getNrOfWagons() <= 2 ? 1 : 2;
            int offset = (int) (target.getX() - trainView.getWagonX(shift) + trainView.getScrollX() + 0.5f);

            if (offset < 0)
            {
                ObjectAnimator new_name = ObjectAnimator.ofInt(trainView,
                        "scrollX",
                        offset);

                new_name.setDuration(1000);
                new_name.addListener(new ProceedAnimEndListener(target, g));
                new_name.start();
            }
            else
            {
                onWagonStopped(target, g);
            }
        }

        public synchronized List<TrainView3> getPassengers()
        {
            return passengers;
        }

        /**
         * Sets a 1100 by 320 scaled size, the current rail speed as the first offset, and stage 1.
         */
        public void initWagon()
        {
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(
                            DisplayUtil.scaleWidthRound(1100),
                            DisplayUtil.scaleHeightRound(320),
                            Gravity.START | Gravity.TOP
                    );

            setLayoutParams(params);
            DisplayUtil.setBackgroundResource(getResources(), this, R.drawable.train_station_1);

            setSpeedOffset(railSpeed);
            stage = 1;
        }

        public void setBusy(boolean busy)
        {
            this.busy.set(busy);
        }

        public void setSpeedOffset(float speedOffset)
        {
            this.speedOffset = speedOffset;
        }

        class StopAnimEndListener extends AnimatorListenerAdapter
        {
            private final TrainWagon target;

            StopAnimEndListener(final TrainWagon target)
            {
                this.target = target;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                if (getActivity() == null) return;

                target.showOpenImage();

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null) return;

                        animatePassengersIn(target, WagonGroup.this);
                    }
                }, 300);
            }
        }

        class ProceedAnimEndListener extends AnimatorListenerAdapter
        {
            private final TrainWagon target;
            private final WagonGroup g;

            ProceedAnimEndListener(final TrainWagon target, WagonGroup wagonGroup)
            {
                this.target = target;
                g = wagonGroup;
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                if (getActivity() == null) return;

                onWagonStopped(target, g);
            }
        }
    }

    /**
     * Moves the scene into place after the puzzle. The wagon outlines are removed, and each listed
     * layer and button moves vertically over 700 ms while the buttons fade in. Each translationY
     * target is the view's current y plus horizonOffset, which is negative; the mountains, placed
     * at -horizonOffset, end at 0. When the animation ends, button scales are baked and startRide
     * begins.
     */
    private void animateSceneIn()
    {
        for (View v : wagonViews)
        {
            rootLayer.removeView(v);
            DisplayUtil.recycleViewBackground(v);
        }

        final AnimatorSet alphaBounce = new AnimatorSet();

        final float groundStartY = groundBar.getY() + horizonOffset;
        final float trainStartY = trainView.getY() + horizonOffset;
        final float magicStartY = magicStars.getY() + horizonOffset;
        final float speedDialStartY = speedDial.getY() + horizonOffset;
        // All five action buttons share buttonStartY from the speed button; they were placed at
        // the same y, so this keeps them in line.
        final float buttonStartY = speedButton.getY() + horizonOffset;

        alphaBounce.play(ObjectAnimator.ofFloat(trainView, "translationY", trainStartY))
                .with(ObjectAnimator.ofFloat(mountains, "translationY", mountains.getY() + horizonOffset))
                .with(ObjectAnimator.ofFloat(hillsLayer, "translationY", hillsLayer.getY() + horizonOffset))
                .with(ObjectAnimator.ofFloat(railLayer, "translationY", railLayer.getY() + horizonOffset))
                .with(ObjectAnimator.ofFloat(magicStars, "translationY", magicStartY))
                .with(ObjectAnimator.ofFloat(magicCarModel, "translationY", magicCarModel.getY() + horizonOffset))
                .with(ObjectAnimator.ofFloat(speedButton, "translationY", buttonStartY))
                .with(ObjectAnimator.ofFloat(speedDial, "translationY", speedDialStartY))
                .with(ObjectAnimator.ofFloat(wagonButton, "translationY", buttonStartY))
                .with(ObjectAnimator.ofFloat(stationButton, "translationY", buttonStartY))
                .with(ObjectAnimator.ofFloat(tunnelButton, "translationY", buttonStartY))
                .with(ObjectAnimator.ofFloat(forwardButton, "translationY", buttonStartY))
                .with(ObjectAnimator.ofFloat(groundBar, "translationY", groundStartY))
                .with(ObjectAnimator.ofFloat(speedButton, "alpha", 0f, 1.0f))
                .with(ObjectAnimator.ofFloat(speedDial, "alpha", 0f, 1.0f))
                .with(ObjectAnimator.ofFloat(wagonButton, "alpha", 0f, 1.0f))
                .with(ObjectAnimator.ofFloat(stationButton, "alpha", 0f, 1.0f))
                .with(ObjectAnimator.ofFloat(tunnelButton, "alpha", 0f, 1.0f))
                .with(ObjectAnimator.ofFloat(forwardButton, "alpha", 0f, 1.0f));

        alphaBounce.setDuration(700);
        alphaBounce.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (getActivity() == null) return;

                super.onAnimationEnd(animation);

                DisplayUtil.bakeScaleCentered(forwardButton);
                DisplayUtil.bakeScaleCentered(speedButton);
                DisplayUtil.bakeScaleCentered(speedDial);
                DisplayUtil.bakeScaleCentered(wagonButton);
                DisplayUtil.bakeScaleCentered(tunnelButton);
                DisplayUtil.bakeScaleCentered(stationButton);
                startRide();
            }
        });

        // Raised before the animation so the bar and buttons draw over scenery added after them.
        // The dial is raised after the speed button so it stays on top of it.
        groundBar.bringToFront();
        speedButton.bringToFront();
        speedDial.bringToFront();
        wagonButton.bringToFront();
        stationButton.bringToFront();
        tunnelButton.bringToFront();
        forwardButton.bringToFront();

        groundBar.invalidate();
        speedButton.invalidate();
        speedDial.invalidate();
        wagonButton.invalidate();
        stationButton.invalidate();
        tunnelButton.invalidate();
        forwardButton.invalidate();

        alphaBounce.start();
    }

    /**
     * Starts the ride at the end of the scene-in. SceneAnimator is created here, so onFinished has
     * no ambient ticks before this point. Smoke comes 300 ms later and the default driver after
     * 2000 ms. setReady comes last, so no button acts until every part is running.
     */
    private void startRide()
    {
        ambientEffects = new SceneAnimator();
        setMagicCarStopped(true);

        railLayer.setRunning(true);
        hillsLayer.setRunning(true);
        mountains.setRunning(true);

        trainView.setRunning(true);
        // Train wheels start moving immediately
        trainView.engine.setRunning(true);
        BeatTimer.enabled = true;

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) return;

                trainView.engine.setSmokeActive(true);
                trainView.engine.setSmokeVisible(true);
            }
        }, 300);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) return;

                driverHand.showDefaultDriver();
            }
        }, 2000);

        musicPlayer.play();

        engineSound = new EngineSoundPlayer(getContext(), R.raw.a033571342_9_loop_mono);
        engineSound.setPlaybackRate(1.15f);
        engineSound.setVolume(0.20f);
        engineSound.start();

        gameState.setReady(true);
    }

    /**
     * Places the back badge at the top-left, partly off screen, with a larger transparent overlay
     * on it that takes the taps; setBadgeVisible toggles that overlay. A zero color filter leaves
     * the badge untinted. A tap tints it, plays a click and opens the menu.
     */
    private void addBadgeAndOverlay()
    {
        Resources r = getResources();

        int top = DisplayUtil.roundScaleHeight(-11.0f);
        int left = DisplayUtil.proportionalWidth(top, -11.0f, -13.0f);

        badgeView = new ImageView(getContext());

        DisplayUtil.setBackgroundDrawable(badgeView, DisplayUtil.getDrawable(r, puzzleSet.getBackButtonImage()));

        int desiredHeight = DisplayUtil.scaleHeightRound(108);
        float heightF = desiredHeight;
        int width = DisplayUtil.proportionalWidth(heightF, 108.0f, 132.0f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                width,
                desiredHeight,
                Gravity.START | Gravity.TOP);

        params.setMargins(left, top, 0, 0);
        badgeView.setLayoutParams(params);
        badgeView.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);

        // Oversized overlay
        params = new FrameLayout.LayoutParams(
                (int) (width * 1.2f),
                (int) (heightF * 1.2f),
                Gravity.START | Gravity.TOP);

        tapOverlay = new ImageView(getContext());
        tapOverlay.setAlpha(0.0f);
        tapOverlay.setLayoutParams(params);

        tapOverlay.setOnTouchListener(new PressReleaseListener()
        {
            @Override
            public void onTap(View view)
            {
                badgeView.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                goToMenu();
            }
        });
        touchController.addView(tapOverlay, true);

        rootLayer.addView(badgeView);
        rootLayer.addView(tapOverlay);
    }

    private void goToMenu()
    {
        ParentActivity act = getParentActivity();

        if (act != null)
        {
            act.showScreen(Screen.MENU, 0);
        }
    }

    /**
     * Only the overlay's touch is toggled; the badge image stays visible.
     */
    private void setBadgeVisible(boolean visible)
    {
        touchController.setViewEnabled(tapOverlay, visible);
    }

    /**
     * Needs magicCarModel and its model, which restorePieces provides before startRide calls this.
     */
    private void setMagicCarStopped(boolean stopped)
    {
        magicCarModel.getCurrentModelInUse().setStopped(stopped);
    }

    /**
     * Created once. It is placed at -horizonOffset, below its final spot, so animateSceneIn can
     * lift it to 0.
     */
    private void addHills()
    {
        if (mountains == null)
        {
            mountains = new OverlayView(getContext(), gameState);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(455),
                Gravity.START | Gravity.TOP);
            mountains.setY(-horizonOffset);
            mountains.setLayoutParams(params);
            rootLayer.addView(mountains);

            final int[] layerIds =
                {
                    R.drawable.train_mountains_0,
                    R.drawable.train_mountains_1
                };

            mountains.setup(layerIds, INITIAL_TRAIN_SPEED, DisplayUtil.roundScaleWidth(200.0f),
                    DisplayUtil.roundScaleWidth(10.0f), DisplayUtil.roundScaleWidth(-60.0f));
            animationController.addVisitor(mountains);
        }
    }

    private void addBackground()
    {
        groundBar = new ImageView(getContext());
        final int top = DisplayUtil.roundScaleHeight(573.0f);
        final int height = DisplayUtil.scaleHeightRound(186);

        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        DisplayUtil.screenLongSide,
                        height,
                        Gravity.START | Gravity.TOP
                );
        groundBar.setLayoutParams(params);
        groundBar.setY(top);
        groundBar.setX(0.0f);

        DisplayUtil.setBackgroundResource(getResources(), groundBar, R.drawable.iphone5_train_buttonbar);
        rootLayer.addView(groundBar);
    }

    /**
     * Adds one outline per puzzle slot, invisible until revealNextPiece shows it, each paired with
     * a drop target on the same rectangle. Pieces snap within 18% of the short screen side, which
     * is 194 pixels on a 1080-high screen.
     */
    private void setUpWagonViews()
    {
        wagonViews = new ArrayList<>();
        new BitmapFactory.Options().inJustDecodeBounds = true;
        int snapDistance = (int) (DisplayUtil.screenShortSide * 0.18f);
        Resources r = getResources();
        int length = wagonPieceIds.length;

        for (int i = 0; i < length; i++)
        {
            View view = new ImageView(getContext());
            DisplayUtil.setBackgroundDrawable(view, DisplayUtil.getDrawable(r, wagonImageIds[i]));
            Point size = wagonCorners[i];
            int width = DisplayUtil.scaleWidthRound(size.x);
            int height = DisplayUtil.scaleHeightRound(size.y);
            Point offset = pieceOffsets[i];
            int left = DisplayUtil.roundScaleWidth(offset.x);
            int top = DisplayUtil.roundScaleHeight(offset.y);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
            params.setMargins(left, top, 0, 0);
            view.setLayoutParams(params);
            rootLayer.addView(view);
            wagonViews.add(view);
            view.setAlpha(0.0f);
            Rect rect = new Rect(left, top, width + left, height + top);
            DropTarget dropTarget = new DropTarget(this, i, rect, snapDistance);
            dragController.addTarget(dropTarget);
        }
    }

    /**
     * Starts or stops the scenery and the ambient cars together. The paused flag and dim overlay
     * change only when coordinates are disabled, since dimOverlay is created only then.
     */
    private void setRideActive(boolean set)
    {
        mountains.setRunning(set);
        hillsLayer.setRunning(set);
        railLayer.setRunning(set);

        if (magicCarModel != null && magicCarModel.getCurrentModelInUse() != null)
        {
            AnimatedFrames models = magicCarModel.getCurrentModelInUse();

            if (models != null)
            {
                models.setStopped(set);
            }
        }

        ambientEffects.setAmbientOn(set);

        if (!DisplayUtil.isCoordsEnabled())
        {
            paused = !set;
            dimOverlay.setAlpha(set ? 0.0f : 1.0f);
        }
    }

    /**
     * Moves up by a fixed 0.2 scaled per call and never down. From 0.6 toward 1.2 at scale 1 this
     * takes about three calls, and it may end a fraction past the target. A speed already above
     * target, for example after advanceTrain, stays there.
     */
    private float approach(float num, float target)
    {
        if (num < target)
        {
            return num + DisplayUtil.scaleWidth(0.2f);
        }

        return num;
    }

    /**
     * This getter, the other two threshold getters and getMaxWheelSpeed return tunnel values while
     * trainView.state is STATE_TRAIN_TUNNEL. initTunnel sets that state, and the tunnel's end
     * clears it.
     */
    private float getSpeedThreshold()
    {
        if (trainView.state == TrainView2.TrainState.STATE_TRAIN_TUNNEL)
        {
            return TUNNEL_THRESHOLD_BASE;
        }

        return NORMAL_THRESHOLD_BASE;
    }

    private float getMidSpeedThreshold()
    {
        if (trainView.state == TrainView2.TrainState.STATE_TRAIN_TUNNEL)
        {
            return MID_THRESHOLD_TUNNEL;
        }

        return MID_THRESHOLD_NORMAL;
    }

    private float getHighSpeedThreshold()
    {
        if (trainView.state == TrainView2.TrainState.STATE_TRAIN_TUNNEL)
        {
            return HIGH_THRESHOLD_TUNNEL;
        }

        return HIGH_THRESHOLD_NORMAL;
    }

    /**
     * Unscaled, like wheelSpeed.
     */
    private float getMaxWheelSpeed()
    {
        if (trainView.state == TrainView2.TrainState.STATE_TRAIN_TUNNEL)
        {
            return 9.0f;
        }

        return 14.0f;
    }

    private void removePuzzlePiece()
    {
        rootLayer.removeView(puzzlePiece);
        DisplayUtil.recycleViewBackground(puzzlePiece);
    }

    /**
     * Adds the panel at the right screen edge, 222 scaled high with width kept at 210:222, which
     * holds the pieces still to place.
     */
    private void addPuzzlePiece()
    {
        puzzlePiece = new ImageView(getContext());
        DisplayUtil.setBackgroundDrawable(puzzlePiece,
                DisplayUtil.getDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        int height = DisplayUtil.scaleHeightRound(222);
        int width = DisplayUtil.proportionalWidth(height, 222.0f, 210.0f);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        width,
                        height,
                        Gravity.START | Gravity.TOP
                );
        params.setMargins(DisplayUtil.screenLongSide - width, 0, 0, 0);
        puzzlePiece.setLayoutParams(params);

        rootLayer.addView(puzzlePiece);
    }

    /**
     * Runs when the train appears. Placed pieces leave touch handling, and those flagged false are
     * removed and freed. The flagged third piece stays as the magic car, with a new wheel model at
     * 3.6, the same start value as wheelSpeed. ModelRemovalListener later takes it off once it is
     * stopped and off screen.
     */
    private void restorePieces()
    {
        GameImageViewInterpolated p;

        int size = placedViews.size();

        for (int i = 0; i < size; i++)
        {
            p = placedViews.get(i);
            touchController.removeView(p);

            if (!puzzleFlags[i])
            {
                rootLayer.removeView(p);
                DisplayUtil.recycleViewBackground(p);
            }
            else if (i == 2)
            {
                // This piece stays on screen as the magic car
                AnimatedFrames anims = new AnimatedFrames();
                anims.setScaleAndAngle(3.6f, 180.0);
                magicCarModel = p;
                anims.setStopped(false);
                magicCarModel.addListener2(new ModelRemovalListener(magicCarModel, rootLayer, animationController));
                magicCarModel.setModels(anims);
                animationController.addVisitor(magicCarModel);
            }
        }
    }

    /**
     * Creates one draggable view per piece inside the panel, each invisible and disabled until
     * revealed. On wide screens each is shrunk to 89% and centred horizontally in the panel,
     * nudged right by 2% of the panel width. Pickup scale is bitmap size over view size, never
     * below 1: a 200-pixel bitmap in a 150-pixel view gives 1.33.
     */
    private void addTargetPieceViews()
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        pieceViews = new ArrayList<>();
        rootLayer.setDragController(dragController);
        Resources r = getResources();
        Point[] positions = puzzleSet.getSlotPositions();
        int pieceAreaWidth = puzzlePiece.getLayoutParams().width;
        final float marginLeft = ((FrameLayout.LayoutParams) puzzlePiece.getLayoutParams()).leftMargin;
        final float areaWidth = pieceAreaWidth;
        int centreX = (int) (marginLeft + areaWidth / 2.0f);
        int idx = 0;

        for (int pieceId : pieceIds)
        {
            View view = new AnimatedModelView(getContext());
            DisplayUtil.setBackgroundDrawable(view, DisplayUtil.getDrawable(r, pieceId));
            BitmapFactory.decodeResource(getResources(), pieceId, opts);
            int bitmapHeight = DisplayUtil.scaleHeightRound(opts.outHeight);
            int bitmapWidth = DisplayUtil.scaleWidthRound(opts.outWidth);

            Point size = pieceSizes[idx];
            int width = DisplayUtil.scaleWidthRound(size.x);
            int height = DisplayUtil.scaleHeightRound(size.y);

            Point position = positions[idx];
            int left = DisplayUtil.roundScaleWidth(position.x);
            int top = DisplayUtil.roundScaleHeight(position.y);

            if (DisplayUtil.isWideScreen)
            {
                width = (int) (width * 0.89f);
                height = (int) (height * 0.89f);
                left = (int) (centreX - width / 2 + 0.02f * areaWidth);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    width,
                    height,
                    Gravity.START | Gravity.TOP
            );
            params.setMargins(left, top, 0, 0);
            view.setLayoutParams(params);

            rootLayer.addView(view);
            // Fades in when the piece becomes available
            view.setAlpha(0.0f);

            DragItem item = new DragItem(view, this, idx);
            item.setEnabled(false);

            float scaleX = (float) bitmapWidth / width;
            float scaleY = (float) bitmapHeight / height;

            if (!(scaleX > 1.0f))
            {
                scaleX = 1.0f;
            }

            if (!(scaleY > 1.0f))
            {
                scaleY = 1.0f;
            }

            item.setScale(scaleX, scaleY);
            dragController.addItem(item);
            pieceViews.add(item);
            idx++;
        }

        revealNextPiece();
    }

    /**
     * Shows and enables the piece at piecesPlaced together with its linked outlines, then advances
     * the index. It is called once at setup and after each drop except the last, so it runs
     * pieceTotal times in all.
     */
    private void revealNextPiece()
    {
        DragItem target = pieceViews.get(piecesPlaced);
        View matchView = (View) target.getView().get();

        if (matchView != null)
        {
            matchView.setAlpha(1.0f);
            target.setEnabled(true);
        }

        for (int wagIdx : wagonPieceSlots[piecesPlaced])
        {
            wagonViews.get(wagIdx).setAlpha(1.0f);
        }

        piecesPlaced++;
    }

    private void setSceneBackground()
    {
        DisplayUtil.setBackgroundResource(getResources(), rootLayer, R.drawable.iphone5_boat_background);
    }

    /**
     * The set removes duplicate resource ids. soundIds maps each resource id to the pool id that
     * playSound needs.
     */
    private void addSounds()
    {
        int[] soundResIds =
                {
                    R.raw.button_click,
                    R.raw.buttonclick,
                    R.raw.pickup_1,
                    R.raw.a041486096_car_switches_3,
                    R.raw.handsflap
                };
        Set<Integer> set = new HashSet<>();

        for (int i = 0; i < 5; i++)
        {
            set.add(soundResIds[i]);
        }

        soundIds = new SparseIntArray();
        soundPool = DisplayUtil.createSoundPool(6);

        for (Integer id : set)
        {
            int resId = id;
            soundIds.put(resId, soundPool.load(getContext(), resId, 1));
        }
    }

    private void resetSpeedDial()
    {
        speedDial.setRotation(220.0f);
    }

    /**
     * Restores the starting speeds and pushes them to everything that reads them: layers,
     * spawners, car and magic car wheels, beat length, engine rate and dial. It runs before the
     * scene-in, when a station is reached, when leaving it, and when wagon selection opens.
     */
    private void resetTrainState()
    {
        trainSpeed = INITIAL_TRAIN_SPEED;
        cloudSpeed = INITIAL_CLOUD_SPEED;
        railSpeed = INITIAL_RAIL_SPEED;
        wheelSpeed = 3.6f;
        hillsLayer.speed = cloudSpeed;
        mountains.speed = trainSpeed;
        railLayer.speed = railSpeed;

        if (magicCarModel != null)
        {
            AnimatedFrames models = magicCarModel.getCurrentModelInUse();

            if (models != null)
            {
                models.setScale(3.6f);
            }
        }

        if (gameState.stationSpawner != null) gameState.stationSpawner.applySpeedOffset(railSpeed);
        if (gameState.tunnelSpawner != null) gameState.tunnelSpawner.setTunnelOffset(railSpeed);

        if (trainCarB != null)
        {
            AnimatedFrames modelA = trainCarA.getCurrentModelInUse();
            AnimatedFrames modelB = trainCarB.getCurrentModelInUse();

            if (modelA != null && modelB != null)
            {
                modelA.setScale(wheelSpeed);
                modelB.setScale(wheelSpeed);
            }
        }

        BeatTimer.beatLength = 15;

        if (engineSound != null)
        {
            engineSound.setSpeed(1.15f);
        }

        resetSpeedDial();
    }

    /**
     * Stops the engine sound and builds a full-screen picker of six wagon buttons, three per row.
     * On a wide screen each button is 1/3.5 of the usable width and the row is centred: 1920 wide
     * with 9-pixel gaps and padding gives 538-pixel buttons starting at x = 153. Otherwise buttons
     * are a third wide, 628 on the same screen.
     */
    private void showWagonSelect()
    {
        engineSound.stop();

        if (wagonSelectLayer == null)
        {
            wagonSelectLayer = new FrameLayout(getContext());
            wagonSelectLayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));
            Resources res = getResources();
            DisplayUtil.setBackgroundResource(res, wagonSelectLayer, R.drawable.iphone5_background_wheels);

            int screenWidth = DisplayUtil.screenLongSide;
            int gap = (int) (screenWidth * 0.005);
            int paddingLeft = (int) (screenWidth * 0.005);
            int elementWidth;

            if (DisplayUtil.isWideScreen)
            {
                int width = DisplayUtil.screenLongSide;
                int doubleGap = gap * 2;
                int doublePadding = paddingLeft * 2;
                elementWidth = (int) ((width - doubleGap - doublePadding) / 3.5f + 0.5f);

                // Centre one row
                paddingLeft = (int) ((width - (doubleGap - doublePadding + elementWidth * 3)) / 2.0f + 0.5f);
            }
            else
            {
                elementWidth = (int) ((DisplayUtil.screenLongSide - gap * 2 - paddingLeft * 2) / 3.0f + 0.5f);
            }

            int elementHeight = DisplayUtil.calcHeightFromWidth(getResources(), elementWidth, R.drawable.train_wagon_button_0);
            // The two rows are centred vertically in the height they leave free, with a small gap
            // between rows.
            int freeHeight = DisplayUtil.screenShortSide - elementHeight * 2;
            int rowGap = (int) (gap * 0.1f + 0.5f);
            int currentTop = (int) ((freeHeight - rowGap) / 2.0f + 0.5f) + 0;
            int step = gap + elementWidth;
            wagonButtons = new ArrayList<>();

            PressReleaseListener l =
                    new PressReleaseListener()
                    {
                        // A tap pauses the train, removes the picker, adds the wagon type named by
                        // the button's tag, and shows the magic wagon on it. The ride resumes
                        // after 800 ms. endTrainDrive runs at 900 ms, which removes
                        // STATE_SELECT_WAGON and unlocks the buttons.
                        @Override
                        public synchronized void onTap(View view)
                        {
                            DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                            trainView.engine.setSmokeActive(false);
                            trainView.engine.setSmokeVisible(false);
                            trainView.setRunning(false);
                            trainView.updateWagons();
                            clearWagonSelect();

                            TrainLayout wagon = WagonFactory.createWagon((Integer) view.getTag(), getContext());

                            wagon.registerTicks(animationController);
                            trainView.addWagon(wagon);
                            attachMagicWagon(wagon);

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (getActivity() == null) return;
                                    setRideActive(true);
                                    trainView.setRunning(true);
                                    engineSound.start();
                                }
                            }, 800);

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (getActivity() == null) return;
                                    endTrainDrive();
                                }
                            }, 900);
                        }
                    };

            int[] buttonImageIds =
                    {
                        R.drawable.train_wagon_button_0,
                        R.drawable.train_wagon_button_1,
                        R.drawable.train_wagon_button_2,
                        R.drawable.train_wagon_button_3,
                        R.drawable.train_wagon_button_4,
                        R.drawable.train_wagon_button_5
                    };

            int currentLeft = paddingLeft;
            int index = 0;

            for (int k = 0; k < 6; k++)
            {
                int imgId = buttonImageIds[k];
                ImageView button = new ImageView(getContext());
                wagonButtons.add(button);
                button.setTag(Integer.valueOf(index));

                DisplayUtil.setBackgroundResource(res, button, imgId);
                wagonSelectLayer.addView(button, 0);

                // Three buttons per row
                if (index > 0 && index % 3 == 0)
                {
                    currentTop += elementHeight + rowGap;
                    currentLeft = paddingLeft;
                }

                button.setOnTouchListener(l);
                touchController.addView(button, true);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        elementWidth,
                        elementHeight,
                        Gravity.START | Gravity.TOP);

                params.setMargins(currentLeft, currentTop, 0, 0);
                button.setLayoutParams(params);

                currentLeft += step;
                index++;
            }

            rootLayer.addView(wagonSelectLayer);

            // Runs each time the picker is built, which is every opening, since clearWagonSelect
            // sets the layer back to null.
            resetTrainState();
        }
    }

    /**
     * Drives the train off to the left and back in. A 1000 ms pull-back past trainScrollTarget
     * comes first, then a drive-out after 450 ms whose length grows with the wagon count, then a
     * 1700 ms return after 800 ms. DRIVING_BOAT, added by the forward tap, is removed when the
     * return ends.
     */
    private void startDriveOut()
    {
        // 14 or more wagons take 2800 ms, 10 to 13 take 2200, 6 to 9 take 1700, and fewer take
        // 1800.
        int duration = this.trainView.getNrOfWagons() >= 14 ? 2800
                : this.trainView.getNrOfWagons() >= 10 ? 2200 : this.trainView.getNrOfWagons() >= 6 ? 1700 : 1800;
        // The engine rate before the drive is kept so that the end of driveOut can restore it.
        final float playbackRate = engineSound.speed;
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator pullBack = ObjectAnimator.ofInt(trainView, "scrollX", trainScrollTarget + DisplayUtil.scaleWidthRound(170));
        pullBack.setDuration(1000);
        pullBack.setInterpolator(new AccelerateInterpolator());
        pullBack.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                if (getActivity() == null) return;

                engineSound.setPlaybackRate(1.8f);
                engineSound.setVolume(0.84999996f);

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null) return;

                        soundPlayer.playSound(getContext(), R.raw.a040338294_steam_drive_whistle);
                    }
                }, 500);
            }
        });

        // rightGap is the space between the engine's right edge and the screen edge; the drive-out
        // target is minus the train length minus that gap.
        int rightGap = (int) (DisplayUtil.screenLongSide - (trainView.engine.getX() + trainView.engine.getWidth()));
        ObjectAnimator driveOut = ObjectAnimator.ofInt(trainView, "scrollX", -trainView.getCurrentTrainLength() - rightGap);
        driveOut.setDuration(duration);
        driveOut.setStartDelay(450);
        driveOut.setInterpolator(new AccelerateInterpolator());
        driveOut.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (getActivity() == null) return;

                super.onAnimationEnd(animation);
                engineSound.setPlaybackRate(playbackRate);
                engineSound.setVolume(0.2f);
            }
        });

        // Train comes back in from the right
        ObjectAnimator driveIn = ObjectAnimator.ofInt(trainView, "scrollX",
                trainView.startX + trainView.engine.getWidth(), trainScrollTarget);
        // The return starts from the engine's start position plus its width and ends at
        // trainScrollTarget.
        driveIn.setStartDelay(800);
        driveIn.setDuration(1700);
        driveIn.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (getActivity() == null) return;

                super.onAnimationEnd(animation);
                gameState.removeStep(GameStep.DRIVING_BOAT);
            }
        });

        // before() chains the three animations, so each starts after the previous one ends, plus
        // its own start delay.
        set.play(pullBack).before(driveOut);
        set.play(driveOut).before(driveIn);
        set.start();
    }

    /**
     * With exactly two wagons, the first wagon's centring offset also becomes the new
     * trainScrollTarget. With any other count, it scrolls to the last wagon and the target is
     * unchanged. After the 1000 ms scroll and 300 ms more, the ride pauses and the picker opens.
     */
    private void driveToWagonCenter()
    {
        int offset;

        if (trainView.getNrOfWagons() == 2)
        {
            offset = getFirstWagonOffset();
            trainScrollTarget = offset;
        }
        else
        {
            offset = getLastWagonOffset();
        }

        ObjectAnimator new_name = ObjectAnimator.ofInt(trainView,
                "scrollX",
                offset);

        new_name.setDuration(1000);

        new_name.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null) return;
                        setRideActive(false);
                        showWagonSelect();
                    }
                }, 300);
            }
        });

        new_name.start();
    }

    /**
     * Returns the scroll duration so callers can wait for it: 300 ms when the train reached the
     * stop without moving, else 1300. Only trains of more than three wagons scroll back to
     * trainScrollTarget. It also sets the state to idle and removes STATE_SELECT_WAGON.
     */
    private int endTrainDrive()
    {
        int duration = trainView.state == TrainView2.TrainState.STATE_TRAIN_AT_STOP_NOT_MOVED ? 300 : 1300;

        if (trainView.getNrOfWagons() > 3)
        {
            ObjectAnimator new_name = ObjectAnimator.ofInt(trainView,
                    "scrollX",
                    trainScrollTarget);

            new_name.setDuration(duration);
            new_name.start();
        }

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) return;
                trainView.engine.setSmokeVisible(true);
                trainView.engine.setSmokeActive(true);
            }
        }, 100);

        trainView.state = TrainView2.TrainState.STATE_TRAIN_IDLE;
        gameState.removeStep(GameStep.STATE_SELECT_WAGON);
        return duration;
    }

    private synchronized void clearWagonSelect()
    {
        FrameLayout layer = wagonSelectLayer;

        if (layer != null)
        {
            rootLayer.removeView(layer);
            DisplayUtil.recycleViewBackground(wagonSelectLayer);
            wagonSelectLayer = null;

            if (wagonButtons != null)
            {
                for (View button : wagonButtons)
                {
                    touchController.removeView(button);
                    DisplayUtil.recycleViewBackground(button);
                }

                wagonButtons.clear();
                wagonButtons = null;
            }
        }
    }

    /**
     * Skipped while the driver is in state 2, so the bell-driver pose is not restarted during the
     * hand animation.
     */
    private void playCarSound()
    {
        if (driverHand.driverState == 2) return;

        DisplayUtil.createMediaPlayer(getContext(), R.raw.chicken_landing).start();
        driverHand.showBellDriver();
        DisplayUtil.createMediaPlayer(getContext(), R.raw.toy_train_whistle_kp_1827460391).start();
    }

    /**
     * Centres a 1077-wide frame; rightGap is the space to the right of wagon 0. On a 1920 screen
     * with wagon 0 at 600 and 500 wide, rightGap is 820 and the result is 421 - 820 = -399.
     */
    public int getFirstWagonOffset()
    {
        int rightGap = DisplayUtil.screenLongSide - ((int) trainView.getWagonX(0) + trainView.getWagonWidth(0));
        int centred = DisplayUtil.scaleWidthRound(1077);
        return (DisplayUtil.screenLongSide - centred) / 2 - rightGap;
    }

    /**
     * Offset that brings the last wagon to wagon 1's place from the current scroll; 0.5 is added
     * before the int cast.
     */
    public int getLastWagonOffset()
    {
        return (int) (trainView.getLastWagonPos() - trainView.getWagonX(1) + trainView.getScrollX() + 0.5f);
    }

    /**
     * Full-screen view, clear until setRideActive(false) makes it opaque; it is only created when
     * coordinates are disabled.
     */
    private void addOverlayView()
    {
        if (!DisplayUtil.isCoordsEnabled())
        {
            dimOverlay = new View(getContext());
            dimOverlay.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide));
            rootLayer.addView(dimOverlay);
            dimOverlay.setAlpha(0.0f);
        }
    }

    /**
     * A press gives one step, and holding for 250 ms turns the timer on. Repeats come from the
     * scrollRunnable post made by that first step, 360 ms after the press. Since 250 is below 360,
     * the first repeat already sees the timer on. Release or cancel stops the repeat.
     */
    private void addSpeedButton(int gemHeight, float leftWall, float topWall)
    {
        speedButton = new ImageView(getContext());

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(gemHeight, gemHeight, Gravity.START | Gravity.TOP);
        speedButton.setLayoutParams(params);
        speedButton.setX(leftWall);
        speedButton.setY(topWall);
        speedButton.setAlpha(0.0f);
        DisplayUtil.setBackgroundResource(getResources(), speedButton, R.drawable.policecar_button_speed_0);

        TouchHoldListener l = new TouchHoldListener(true)
        {
            @Override
            public void onReleased()
            {
                gameState.setTimerEnabled(false);
            }

            @Override
            public void onLongPressed()
            {
                if (gameState.isReady() && gameState.canTap(speedButton))
                {
                    gameState.setTimerEnabled(true);
                }
            }

            @Override
            public void onPressed()
            {
                if (gameState.isReady() && gameState.canTap(speedButton))
                {
                    advanceTrain();
                }
            }

            @Override
            public void onCancelled()
            {
                gameState.setTimerEnabled(false);
            }
        };

        l.setLongPressDelay(250);

        speedButton.setOnTouchListener(l);
        touchController.addView(speedButton, true);
    }

    /**
     * The dial shares the speed button's centre and starts at 220 degrees, the same value
     * resetSpeedDial uses.
     */
    private void addSpeedDialOverlay()
    {
        speedDial = new ImageView(getContext());

        int c = DisplayUtil.scaleHeightRound(185);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(c, c, Gravity.START | Gravity.TOP);

        speedDial.setLayoutParams(params);
        float x = speedButton.getX() + speedButton.getLayoutParams().width / 2.0f - params.width / 2.0f;
        float y = speedButton.getY() + speedButton.getLayoutParams().height / 2.0f - params.height / 2.0f;
        speedDial.setX(x);
        speedDial.setY(y);
        speedDial.setAlpha(0.0f);
        speedDial.setRotation(220.0f);

        DisplayUtil.setBackgroundResource(getResources(), speedDial, R.drawable.policecar_button_speed_1);
    }

    /**
     * Each action button passes its press to onButtonTapped, where the step rules decide whether
     * it acts.
     */
    private void addWagonsButton(int gemHeight, float leftWall, int topWall)
    {
        wagonButton = new ImageView(getContext());

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(gemHeight, gemHeight, Gravity.START | Gravity.TOP);
        wagonButton.setLayoutParams(params);
        wagonButton.setX(leftWall);
        wagonButton.setY(topWall);
        wagonButton.setAlpha(0.0f);
        DisplayUtil.setBackgroundResource(getResources(), wagonButton, R.drawable.train_button_wagons);

        wagonButton.setOnTouchListener(new HighlightTouchListener(true)
        {
            @Override
            public void onPressed(View v)
            {
                gameState.onButtonTapped(wagonButton);
            }
        });

        touchController.addView(wagonButton, true);
    }

    private void addTunnelButton(int gemHeight, float leftWall, int topWall)
    {
        tunnelButton = new ImageView(getContext());

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(gemHeight, gemHeight, Gravity.START | Gravity.TOP);
        tunnelButton.setLayoutParams(params);
        tunnelButton.setX(leftWall);
        tunnelButton.setY(topWall);
        tunnelButton.setAlpha(0.0f);
        DisplayUtil.setBackgroundResource(getResources(), tunnelButton, R.drawable.train_button_tunnel);

        tunnelButton.setOnTouchListener(new HighlightTouchListener(true)
        {
            @Override
            public void onPressed(View v)
            {
                gameState.onButtonTapped(tunnelButton);
            }
        });

        touchController.addView(tunnelButton, true);
    }

    private void addStationButton(int gemHeight, float leftWall, int topWall)
    {
        stationButton = new ImageView(getContext());

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(gemHeight, gemHeight, Gravity.START | Gravity.TOP);
        stationButton.setLayoutParams(params);
        stationButton.setX(leftWall);
        stationButton.setY(topWall);
        stationButton.setAlpha(0.0f);
        DisplayUtil.setBackgroundResource(getResources(), stationButton, R.drawable.train_button_station);

        stationButton.setOnTouchListener(new HighlightTouchListener(true)
        {
            @Override
            public void onPressed(View v)
            {
                gameState.onButtonTapped(stationButton);
            }
        });

        touchController.addView(stationButton, true);
    }

    private void addForwardButton(int gemHeight, float leftWall, int topWall)
    {
        forwardButton = new ImageView(getContext());

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(gemHeight, gemHeight, Gravity.START | Gravity.TOP);
        forwardButton.setLayoutParams(params);
        forwardButton.setX(leftWall);
        forwardButton.setY(topWall);
        forwardButton.setAlpha(0.0f);
        DisplayUtil.setBackgroundResource(getResources(), forwardButton, R.drawable.train_button_forward);

        forwardButton.setOnTouchListener(new HighlightTouchListener(true)
        {
            @Override
            public void onPressed(View v)
            {
                gameState.onButtonTapped(forwardButton);
            }
        });

        touchController.addView(forwardButton, true);
    }

    /**
     * Puts the speed button at the left margin and spaces the other four evenly up to the right
     * margin. On a 1920 screen with 179-pixel buttons, the margin is 38.4 and the step 416.05,
     * giving left edges 38.4, 454.45, 870.5, 1286.55 and 1702.6. The last button ends at 1881.6,
     * one margin from the edge.
     */
    private void addButtonBar()
    {
        int yWall = DisplayUtil.roundScaleHeight(570.0f);
        int gemHeight = DisplayUtil.scaleHeightRound(179);
        int screenWidth = DisplayUtil.screenLongSide;

        float screenMargin = screenWidth * 0.02f;

        addSpeedButton(gemHeight, screenMargin, yWall);
        addSpeedDialOverlay();

        // Five buttons spread evenly between the screen margins
        float step = gemHeight + (screenWidth - (gemHeight * 5 + 2.0f * screenMargin)) / 4.0f;
        float leftWall = screenMargin + step;

        addWagonsButton(gemHeight, leftWall, yWall);

        leftWall += step;

        addStationButton(gemHeight, leftWall, yWall);

        leftWall += step;

        addTunnelButton(gemHeight, leftWall, yWall);

        addForwardButton(gemHeight, leftWall + step, yWall);

        // The dial is added after the speed button so it draws on top of it.
        rootLayer.addView(speedButton);
        rootLayer.addView(speedDial);
        rootLayer.addView(wagonButton);
        rootLayer.addView(stationButton);
        rootLayer.addView(tunnelButton);
        rootLayer.addView(forwardButton);
    }

    /**
     * Ends boarding at a station: the ride restarts, the station leaves in stage 3, and the
     * boarded passengers join touch handling next to the wagon's older passengers. The insert slot
     * is the touch index of the passenger just before the new ones if the wagon already had some,
     * else the end of the list.
     */
    private void finishBoarding(WagonGroup g, TrainWagon target)
    {
        setRideActive(true);
        g.stage = 3;
        g.setBusy(true);
        trainView.setRunning(true);
        target.showDefaultImage();
        touchController.indexOfView(target);
        List<TrainView3> toDrop = g.getPassengers();
        int nrToDrop = toDrop.size();
        List<TrainView3> after = target.getPassengers();

        int vacatedSlot;

        // Example: with 2 older passengers and 3 new ones, after holds 5, so the slot comes from
        // after.get(5 - 1 - 3) = after.get(1).
        if (after.size() > 0 && after.size() > nrToDrop)
        {
            vacatedSlot = touchController.indexOfView(after.get(after.size() - 1 - nrToDrop));
        }
        else
        {
            vacatedSlot = touchController.getViewCount();
        }

        for (TrainView3 view : toDrop)
        {
            // A passenger that is not found gives a negative index; the first new passenger is
            // then appended, and its index is used for the rest.
            if (vacatedSlot < 0)
            {
                vacatedSlot = touchController.addView(view, true);
            }
            else
            {
                touchController.insertView(view, true, vacatedSlot);
            }
        }

        // The station's list is cleared once all of its passengers belong to the wagon.
        g.clearPassengers();
        endTrainDrive();
        engineSound.start();

        gameState.removeStep(GameStep.STATION);
    }

    final void onWagonStoppedAt(final TrainWagon trainWagon, final WagonGroup wagonGroup)
    {
        onWagonStopped(trainWagon, wagonGroup);
    }

    /**
     * Hills strip 119 scaled pixels from the top, moving at the cloud speed.
     */
    private void addHillsLayer()
    {
        int top = DisplayUtil.roundScaleHeight(119.0f);
        int[] layerIds =
                {
                    R.drawable.train_hills_0,
                    R.drawable.train_hills_1,
                    R.drawable.train_hills_2,
                    R.drawable.train_hills_3,
                    R.drawable.train_hills_4
                };

        hillsLayer = new ScrollingStrip(getContext());
        hillsLayer.setY(top);
        hillsLayer.init(getContext(), layerIds, INITIAL_CLOUD_SPEED);
        animationController.addVisitor(hillsLayer);
        rootLayer.addView(hillsLayer);
    }

    /**
     * Rails 557 scaled pixels from the top, moving at railSpeed.
     */
    private void addRails()
    {
        int top = DisplayUtil.roundScaleHeight(557.0f);
        int[] layerIds =
                {
                    R.drawable.train_rail_0,
                    R.drawable.train_rail_1
                };

        railLayer = new ScrollingStrip(getContext());
        railLayer.setY(top);
        railLayer.init(getContext(), layerIds, INITIAL_RAIL_SPEED);
        animationController.addVisitor(railLayer);
        rootLayer.addView(railLayer);
    }

    /**
     * Builds the puzzle phase; the train is built later in setUpTrain. BeatTimer.reset runs first
     * so beats stay off. gameState is created before any touch listener that reads it. puzzlePiece
     * exists before addTargetPieceViews centres pieces in it, and the drag controller exists
     * before targets and items are registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
    {
        BeatTimer.reset();
        View view = inflater.inflate(R.layout.police_car_view, group, false);
        rootLayer = view.findViewById(R.id.layer6);
        rootLayer.setClipChildren(false);
        trainSpeed = INITIAL_TRAIN_SPEED;
        cloudSpeed = INITIAL_CLOUD_SPEED;
        railSpeed = INITIAL_RAIL_SPEED;
        wheelSpeed = 3.6f;
        horizonOffset = DisplayUtil.roundScaleHeight(-119.0f);
        trainMoving = false;
        paused = false;
        gameState = new GameState();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                MusicPlayer.stopMusic();
            }
        }, 520);

        soundPlayer = new SoundPlayer();
        soundPlayer.start();
        lifecycleLog = new FocusStateTracker(this);
        piecesPlaced = 0;
        nextPieceZ = 6;
        puzzleSet = PieceType.PUZZLE_3.getPuzzleInfo();
        pieceIds = puzzleSet.getSmallImages();
        wagonPieceIds = puzzleSet.getLargeImages();
        // Only the third placed piece is kept by restorePieces, as the magic car.
        puzzleFlags = new boolean[]{false, false, true, false, false, false, false, false, false, false};
        wagonCorners = puzzleSet.getPieceSizes();
        wagonImageIds = puzzleSet.getBaseImages();
        pieceOffsets = puzzleSet.getScatterPositions();
        pieceSoundIds = puzzleSet.getSoundEffects();
        pieceTotal = pieceIds.length;
        piecesDropped = 0;
        pieceSizes = puzzleSet.getTargetPositions();
        wagonPieceSlots = puzzleSet.getLinkedPieces();
        addSounds();
        setSceneBackground();
        touchController = new GlobalTouchController.TouchLock();
        dragController = new DragController(getContext());
        rootLayer.setDragController(dragController);
        rootLayer.setNonDragController(touchController);
        animationController = AnimatorFactory.create(this, getContext());
        addBackground();
        addHills();
        addHillsLayer();
        addRails();
        addOverlayView();
        addPuzzlePiece();
        setUpWagonViews();
        addTargetPieceViews();
        addBadgeAndOverlay();

        FrameLayout.LayoutParams pieceParams = (FrameLayout.LayoutParams) puzzlePiece.getLayoutParams();
        int leftMargin = pieceParams.leftMargin;
        int topMargin = pieceParams.topMargin;
        // Drags can start only inside the piece panel.
        dragController.setTouchBounds(new Rect(leftMargin, topMargin,
                pieceParams.width + leftMargin, pieceParams.height + topMargin));

        musicPlayer = new BgMusicPlayer(getContext(), R.raw.a042832294_video_game,
                R.raw.a042832294_video_game, 0.5f, 0.5f);

        // Repeats the speed-up while the speed button is held
        scrollRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Each condition is checked again when the runnable runs, since the button may
                // have been released, the fragment detached or a step started during the 360 ms
                // wait.
                if (getActivity() != null && gameState.timerEnabled && gameState.isReady() && gameState.canTap(speedButton))
                {
                    advanceTrain();
                }
            }
        };

        return view;
    }

    /**
     * Teardown. Animations stop and release first, then bitmaps and players are freed. soundPlayer
     * is released without a null check, since setup always creates it.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        animationController.handleCommand(CarAction.STOP_AND_FULL_RELEASE, lifecycleLog);

        if (rootLayer != null)
        {
            DisplayUtil.recycleViewBackground(rootLayer);
        }

        if (badgeView != null)
        {
            DisplayUtil.recycleViewBackground(badgeView);
        }

        if (placedViews != null)
        {
            for (View view : placedViews)
            {
                DisplayUtil.recycleViewBackground(view);
            }

            placedViews.clear();
            placedViews = null;
        }

        if (pieceViews != null)
        {
            for (DragItem item : pieceViews)
            {
                View view = (View) item.getView().get();

                if (view != null)
                {
                    DisplayUtil.recycleViewBackground(view);
                }
            }

            pieceViews.clear();
            pieceViews = null;
        }

        if (musicPlayer != null)
        {
            musicPlayer.release();
            musicPlayer = null;
        }

        if (engineSound != null)
        {
            engineSound.release();
            engineSound = null;
        }

        if (soundPool != null)
        {
            soundPool.release();
            soundPool = null;
        }

        soundPlayer.shutdown();

        if (groundBar != null)
        {
            DisplayUtil.recycleViewBackground(groundBar);
        }

        if (puzzlePiece != null)
        {
            DisplayUtil.recycleViewBackground(puzzlePiece);
        }

        if (wagonButton != null)
        {
            DisplayUtil.recycleViewBackground(wagonButton);
        }

        if (forwardButton != null)
        {
            DisplayUtil.recycleViewBackground(forwardButton);
        }

        if (stationButton != null)
        {
            DisplayUtil.recycleViewBackground(stationButton);
        }

        if (tunnelButton != null)
        {
            DisplayUtil.recycleViewBackground(tunnelButton);
        }

        // Stations and the wagon picker are dropped last, after the views and players are freed.
        gameState.releaseStations();
        clearWagonSelect();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        lifecycleLog.onFocusEvent(FocusStateTracker.FocusState.pause);
        CarAction command;

        // When isRemoving() is true, clipping is turned on and every posted runnable is dropped before the
        // soft release, so no delayed step runs on a released scene.
        if (isRemoving())
        {
            rootLayer.setClipChildren(true);

            if (DisplayUtil.isSoundEnabled())
            {
                ViewCompat.setClipBounds(rootLayer, new Rect(0, 0, DisplayUtil.screenLongSide, DisplayUtil.screenShortSide));
            }
            else
            {
                View view = magicCarModel;

                if (view != null)
                {
                    view.setAlpha(0.1f);
                }
            }

            handler.removeCallbacksAndMessages(null);
            command = CarAction.STOP_AND_SOFT_RELEASE;
        }
        else
        {
            command = CarAction.PAUSE;
        }

        animationController.handleCommand(command, lifecycleLog);

        // engineSound is null until startRide, so a pause during the puzzle skips it.
        if (engineSound != null)
        {
            engineSound.pause();
        }

        soundPool.autoPause();
        musicPlayer.pause();
    }

    @Override
    public View createContentView()
    {
        return rootLayer;
    }

    /**
     * Resumes pooled sounds and the engine if it exists; onPaused is the path that restarts
     * animation and music.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        lifecycleLog.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
        soundPool.autoResume();

        if (engineSound != null)
        {
            engineSound.resume();
        }
    }

    /**
     * Moves a passenger who reached the door from the station into the wagon's track at index 0. x
     * shifts by the wagon's translation and the train's scroll; y shifts by the station-to-wagon
     * offset plus the passenger's own offset. After the move, it takes its scale, is seated, and
     * its position just outside the door is recorded.
     */
    public void boardPassenger(final TrainView3 passenger, final WagonGroup station, final TrainWagon wagon)
    {
        float dy = station.getY() - trainView.getY() - wagon.getY() + DisplayUtil.scaleHeightRound(-18) + passenger.offset.y;

        BoatScene.Action action = new BoatScene.Action()
        {
            @Override
            public void execute()
            {
                passenger.setScaleX(passenger.speed);
                passenger.setScaleY(passenger.speed);
                seatPassenger(passenger, station, wagon);
                passenger.setJustOutsideDoorPos(new PointF(passenger.getX(), passenger.getY()));
            }
        };

        moveView(station, wagon.track, passenger, 0, action, -wagon.getTranslationX() + trainView.getScrollX(), dy);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Records the door position that animatePassengersIn later returns to. The passenger is
     * registered with the train before getSeatPoint runs, because getSeatPoint counts the wagon's
     * passengers. A click plays at 300 ms; if this is the station's last passenger, finishBoarding
     * runs 800 ms later.
     */
    public void seatPassenger(TrainView3 passenger, final WagonGroup station, final TrainWagon wagon)
    {
        passenger.setDoorCoords(new PointF(passenger.getX(), passenger.getY()));
        trainView.boardPassenger(passenger, wagon);

        Animator a = ObjectAnimator.ofFloat(passenger, "translationX", getSeatPoint(passenger, wagon).x + passenger.offset.x);
        a.setDuration(400);
        a.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
            }
        });
        a.start();

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() != null)
                {
                    DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                }
            }
        }, 300);

        if (station.getPassengers().get(station.getPassengers().size() - 1) == passenger)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null)
                    {
                        finishBoarding(station, wagon);
                    }
                }
            }, 800);
        }
    }

    /**
     * While paused, the dim overlay is redrawn on every progress call.
     */
    @Override
    public void onProgress(double progress)
    {
        if (paused)
        {
            dimOverlay.invalidate();
        }
    }

    @Override
    public void onFrame(UpdateListener imageModel)
    {

    }

    /**
     * Plays the pickup sound and grows the piece to its pickup scale over 200 ms.
     */
    @Override
    public void onPicked(DragItem item)
    {
        View view = (View) item.getView().get();

        if (view != null)
        {
            DisplayUtil.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            view.animate().scaleX(item.getScaleX()).scaleY(item.getScaleY()).setDuration(200).start();
        }
    }

    /**
     * Turns a drop into a fixed piece. The item is disabled, the slot's outline hidden, and the
     * full-size image placed on the target's bounds at the next stacking index, tappable for its
     * sound. The last drop starts the train; any other drop reveals the next piece.
     */
    @Override
    public void onDropped(DragItem item, DropTarget target)
    {
        item.setEnabled(false);
        piecesDropped++;
        int targetIndex = target.targetId;
        // The sound is chosen by the target's index, so it matches the slot that was filled.
        final int soundId = pieceSoundIds[targetIndex];
        wagonViews.get(targetIndex).setAlpha(0.0f);

        GameImageViewInterpolated view = new GameImageViewInterpolated(getContext());
        DisplayUtil.setBackgroundDrawable(view, DisplayUtil.getDrawable(getResources(), wagonPieceIds[target.targetId]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(),
                Gravity.START | Gravity.TOP);
        view.setX(target.bounds.left);
        view.setY(target.bounds.top);
        view.setLayoutParams(params);
        rootLayer.addView(view, nextPieceZ++);

        if (placedViews == null)
        {
            placedViews = new ArrayList<>();
        }

        placedViews.add(view);

        view.setOnTouchListener(new PointerDownListener()
        {
            @Override
            public void onPointerDown(View v, float x, float y)
            {
                if (getActivity() != null)
                {
                    soundPlayer.playSound(getContext(), soundId);
                }
            }
        });

        if (!DisplayUtil.isCoordsEnabled())
        {
            view.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }

        touchController.addView(view, true);
        soundPlayer.playSound(getContext(), soundId);

        if (piecesDropped == pieceTotal)
        {
            setBadgeVisible(false);
            setUpTrain();
            soundPlayer.playSoundWithVolume(getContext(), R.raw.sucess6_short_extreme, 0.75f);
        }
        else
        {
            revealNextPiece();
        }
    }

    @Override
    public void onAnimationStarted(UpdateListener imageModel)
    {

    }

    @Override
    public void onAnimationEnd2(UpdateListener imageModel)
    {

    }

    @Override
    public void onStateChanged(UpdateListener imageModel)
    {

    }

    @Override
    public void onEntered(DragItem item, DropTarget target)
    {

    }

    @Override
    public void onFrameAttached(ViewRegistry registry)
    {

    }

    /**
     * Only ANIMATION events are handled. For the stars, the registry entry is removed at once, the
     * badge is enabled again, and the view removal is posted. For the magic wagon, only its
     * removal from trainView is posted; other views are ignored.
     */
    @Override
    public void onModelEvent(UpdateListener imageModel, int frameNumber, AnimatedModelView.AnimationEvent event)
    {
        if (event == AnimatedModelView.AnimationEvent.ANIMATION)
        {
            Runnable runnable;

            if (imageModel == magicStars)
            {
                animationController.removeVisitor(imageModel);
                setBadgeVisible(true);
                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            rootLayer.removeView(magicStars);
                        }
                    }
                };
            }
            else
            {
                if (imageModel != magicWagonView)
                {
                    return;
                }

                runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() != null)
                        {
                            trainView.removeView(magicWagonView);
                        }
                    }
                };
            }

            handler.post(runnable);
        }
    }

    @Override
    public void onAnimationPaused(UpdateListener imageModel)
    {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            lifecycleLog.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        }
        else
        {
            lifecycleLog.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onAnimationResumed(UpdateListener imageModel)
    {

    }

    @Override
    public void onFrameDetached(ViewRegistry registry)
    {

    }

    /**
     * Per-frame step: advance the beat, tick the ambient scenery once it exists, and, while
     * trainMoving, ease each speed toward its threshold and pass it to layers, spawners and wheel
     * models. The cars get the wheel scale only while car B is stopped.
     */
    @Override
    public void onFinished()
    {
        BeatTimer.advanceBeat();

        if (ambientEffects != null)
        {
            ambientEffects.tick();
        }

        if (trainMoving)
        {
            trainSpeed = approach(trainSpeed, getSpeedThreshold());
            cloudSpeed = approach(cloudSpeed, getMidSpeedThreshold());
            railSpeed = approach(railSpeed, getHighSpeedThreshold());
            wheelSpeed = approach(wheelSpeed, getMaxWheelSpeed());
            railLayer.speed = railSpeed;
            mountains.speed = trainSpeed;
            hillsLayer.speed = cloudSpeed;

            if (gameState.stationSpawner != null) gameState.stationSpawner.applySpeedOffset(railSpeed);
            if (gameState.tunnelSpawner != null) gameState.tunnelSpawner.setTunnelOffset(railSpeed);

            if (magicCarModel != null)
            {
                AnimatedFrames models = magicCarModel.getCurrentModelInUse();

                if (models != null && models.isStopped())
                {
                    models.setScale(wheelSpeed);
                }
            }

            if (trainCarB != null)
            {
                AnimatedFrames modelA = trainCarA.getCurrentModelInUse();
                AnimatedFrames modelB = trainCarB.getCurrentModelInUse();

                if (modelA != null && modelB != null && modelB.isStopped())
                {
                    modelA.setScale(wheelSpeed);
                    modelB.setScale(wheelSpeed);
                }
            }
        }
    }

    @Override
    public void onReleased(DragItem item)
    {

    }

    @Override
    public void onExited(DragItem item, DropTarget target)
    {

    }

    /**
     * Restarts the animation registry and the background music.
     */
    @Override
    public void onPaused()
    {
        animationController.handleCommand(CarAction.START, lifecycleLog);
        musicPlayer.startPlayback();
    }

    /**
     * Opens a wagon door: stops the train, plays the door sound, shows the open door and walks the
     * station's passengers toward it.
     */
    private class DoorOpenRunnable implements Runnable
    {
        private final WagonGroup g;
        private final TrainWagon trainWagon;

        DoorOpenRunnable(TrainWagon trainWagon, WagonGroup wagonGroup)
        {
            this.trainWagon = trainWagon;
            g = wagonGroup;
        }

        @Override
        public void run()
        {
            if (getActivity() == null)
            {
                return;
            }

            trainView.setRunning(false);
            DisplayUtil.createMediaPlayer(getContext(), R.raw.policedoor_open).start();
            trainWagon.showOpenImage();
            animatePassengersOut(trainWagon, g);
        }
    }

    /**
     * Attached to each passenger leaving the station: plays a hand-flap sound 400 ms after it
     * starts walking and boards it when it reaches the door.
     */
    private class TrainArrivalListener extends AnimatorListenerAdapter
    {
        private final TrainView3 passenger;
        private final WagonGroup wagonGroup;
        private final TrainWagon wagon;

        TrainArrivalListener(TrainView3 passenger, WagonGroup wagonGroup, TrainWagon wagon)
        {
            this.passenger = passenger;
            this.wagonGroup = wagonGroup;
            this.wagon = wagon;
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            super.onAnimationEnd(animation);

            if (getActivity() == null) return;

            boardPassenger(passenger, wagonGroup, wagon);
        }

        @Override
        public void onAnimationStart(Animator animation)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null) DisplayUtil.playSound(soundPool, soundIds.get(R.raw.handsflap));
                }
            }, 400);
        }
    }

    /**
     * Chains a passenger's walk back to the door into its walk to the station, passing its drop
     * index along.
     */
    private class PlaceAnimEndListener extends AnimatorListenerAdapter
    {
        private final WagonGroup g;
        private final TrainWagon targetGroup;
        private final TrainView3 view;
        private final int idx;

        PlaceAnimEndListener(TrainView3 r,
                             WagonGroup wagonGroup,
                             TrainWagon group,
                             int idx)
        {
            view = r;
            g = wagonGroup;
            targetGroup = group;
            this.idx = idx;
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            super.onAnimationEnd(animation);

            if (getActivity() == null) return;

            moveToDropOff(view, g, targetGroup, idx);
        }
    }

    /**
     * Runs once the passenger is in the station group: scales it to 0.94, plays a click and walks
     * it to a stop point.
     */
    private class ButtonTapListener implements BoatScene.Action
    {
        private final TrainView3 view;
        private final WagonGroup g;
        private final TrainWagon targetGroup;
        private final int index;

        ButtonTapListener(TrainView3 view, WagonGroup wagonGroup, TrainWagon group, int index)
        {
            this.view = view;
            g = wagonGroup;
            targetGroup = group;
            this.index = index;
        }

        @Override
        public void execute()
        {
            view.setScaleX(0.94f);
            view.setScaleY(0.94f);
            DisplayUtil.createMediaPlayer(getContext(), R.raw.buttonclick).start();
            moveToStopPoint(view, g, targetGroup, index);
        }
    }

    /**
     * Ends one passenger's walk to the platform; index is its place in the drop order.
     */
    private class StepAnimEndListener extends AnimatorListenerAdapter
    {
        private final WagonGroup g;
        private final int index;
        private final TrainWagon targetGroup;

        StepAnimEndListener(TrainWagon group, int index, WagonGroup wagonGroup)
        {
            this.targetGroup = group;
            this.index = index;
            g = wagonGroup;
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            super.onAnimationEnd(animation);

            if (getActivity() == null) return;

            targetGroup.showDefaultImage();
            // Continue once the last passenger of this wagon has reached the platform
            if (index == targetGroup.getPassengers().size() - 1)
            {
                g.advanceToNextStop();
            }
        }
    }
}
