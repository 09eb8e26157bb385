/*
 * Runs a two-part children's game: a puzzle whose pieces are revealed one at a time and dragged
 * onto placeholder targets, then a driving scene with scrolling layers and buttons for gas,
 * wheels, mud, wash and overtaking. onCreateView builds the puzzle, onDropped advances it, and the
 * last drop calls addPlayerCar, whose posted work animates the layout in and ends in startGame
 * enabling touch. Five shared speed fields are changed by accelerate, updateAfterEscape, the wash
 * and the ramp in onFinished, then pushed to layers and moving models. GameStateController's set
 * of active states decides which buttons respond.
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
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.zennetix.JakeDragLayer;
import com.calnedor.appforchildren.AnimationListener.AbstractAnimationListener;
import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;
import com.calnedor.appforchildren.GlobalTouchController.TouchLock;
import com.calnedor.appforchildren.AnimatedModelView.AnimationEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * spriteManager is created in onCreateView with this fragment as its callback. The fragment also
 * serves the drag controller (onPicked, onDropped) and the opening star view, which it registers
 * itself on. Most of the remaining callbacks are left empty.
 */
public class PoliceCarFragment2 
        extends BaseFragment
        implements  FocusStateTracker.StateListener ,
                 DropTargetListener
                   ,DragItemCallback
                   ,AnimationCallback
        ,AnimationListener
{


    /**
     * Starting layer speeds, all scaled by screen width. INITIAL_SCALE_B seeds the road lines,
     * INITIAL_SCROLL the hills and INITIAL_SCALE_A the mountains. applySpeedDefaults restores
     * exactly these values, and the ramp-down in onFinished stops at them.
     */
    private static final float INITIAL_SCALE_B = DisplayUtil.scaleWidth(9.0F);
    private static final float INITIAL_SCROLL = DisplayUtil.scaleWidth(7.4F);
    private static final float INITIAL_SCALE_A = DisplayUtil.scaleWidth(1.4F);
    /**
     * Current road-line speed. applySpeedToViews and setupWash also hand it to the wash as its
     * per-step margin, so the wash moves by the same value the road lines receive as speed.
     */
    private float scaleB;
    private CarWash carWash;
    private int unusedOffset;
    /**
     * Per-target placeholder images from getBaseImages, indexed by drop-target id. addMudSplashes
     * reads one for each entry of carDrawableIds.
     */
    private int[] mudResIds;



    private ScrollingStrip roadLinesLayer;
    /**
     * True only when addFallbackLayer created frameCallbackView. onProgress checks it before
     * invalidating that view, so it stays false and the view stays null when DisplayUtil
     * coordinates are enabled.
     */
    private boolean frameTickEnabled;
    /**
     * Set by decreaseScrollIfNeeded when the hills are faster than their start speed. It is
     * cleared by accelerate, or by onFinished once every speed is back at its floor. While it is
     * set and increasing is false, onFinished steps the speeds down.
     */
    private boolean decreasing;
    private final AbstractAnimationListener eventListener = new AbstractAnimationListener() {
        @Override
        public void onFrame(UpdateListener listener) {
        }

        @Override
        public void onStateChanged(UpdateListener listener) {
        }

        @Override
        public void onModelEvent(UpdateListener listener, int slot, AnimationEvent event) {
            super.onModelEvent(listener, slot, event);
            if (listener instanceof GameImageViewInterpolated && event == AnimationEvent.ANIMATION) {
                GameImageViewInterpolated view = (GameImageViewInterpolated) listener;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // getActivity() being null means the view is gone, so posted work is skipped after
                        // teardown.
                        if (getActivity() != null) {
                            view.setAlpha(0.0F);
                        }
                    }
                });
            }
        }
    };

    /**
     * Single Handler for all posted and delayed work in this fragment. onPause drops all of its
     * callbacks when the fragment is being removed, while setGassing(false) removes only
     * gasRunnable.
     */
    private Handler handler = new Handler();
    /**
     * Index of the next puzzle piece that revealNextPiece will show. Pieces are revealed in array
     * order, whichever target the previous piece was dropped on.
     */
    private int rewardIndex;
    private float scaleA;
    /**
     * Set by startIncreasing when a wash begins. It is cleared by onFinished once no speed moves
     * any more, or by the wash when it stops the car. In onFinished it takes priority over
     * decreasing.
     */
    private boolean increasing;

    private OverlayView mountainsView;
    private PlayerCar playerCar;
    /**
     * Non-null exactly while the wheel picker is on screen. addWheelMenu does nothing while it is
     * set, and clearWheelMenu sets it back to null.
     */
    private FrameLayout wheelsOverlay;

    /**
     * Ceiling for the road-line speed in the ramp-up in onFinished.
     */
    private static final float MAX_SCALE_B = DisplayUtil.scaleWidth(20.6F);
    /**
     * Cap that accelerate applies when writing roadLinesLayer.speed; scaleB itself keeps growing
     * past it.
     */
    private static final float MAX_ROAD_LINES_SPEED = DisplayUtil.scaleWidth(40.0F);

    /**
     * Tracks the active states and the touch flag that gate every button. It also owns the mud
     * pool once the mud button is first used.
     */
    private GameStateController gameState;
    private FocusStateTracker focusTracker;

    /**
     * Ceiling for the mountain speed in the ramp-up. accelerate and updateAfterEscape instead
     * derive scaleA from speedStep.
     */
    private static final float MAX_STEP_A = DisplayUtil.scaleWidth(1.6F);
    /**
     * Root FrameLayout for every view of both game parts. Child order is draw order, so several
     * helpers insert relative to carBadge, playerCar or dashboardView instead of appending.
     */
    private JakeDragLayer gameLayer;
    /**
     * Unscaled width (x) and height (y) of each drop target, indexed like the targets.
     */
    private Point[] carPoints;

    /**
     * Unscaled top-left corner of each drop target, indexed like the targets.
     */
    private Point[] pieceTargets;
    /**
     * Child index at which onDropped inserts the next placed piece. It starts at 6 and grows by
     * one per drop, so placed pieces keep their drop order in the layer stack.
     */
    private int nextLayerIndex;
    /**
     * Sound resource per drop target. It plays when a piece lands there and again whenever the
     * placed piece is touched.
     */
    private int[] soundIds;
    /**
     * Number of pieces dropped so far. onDropped compares it with pieceCount to choose between
     * revealing the next piece and starting the driving part.
     */
    private int piecesPlaced;
    private int pieceCount;
    private ScrollingStrip hillsLayer;
    /**
     * The placed piece at index 5, kept after the puzzle as a moving scenery car; its model scale
     * follows speedValue.
     */
    private GameImageViewInterpolated rewardCar;
    private ImageView dashboardView;
    private SoundPool soundPool;
    private ImageView overtakeButton;
    private int dashboardY;

    private ImageView washButton;
    private List<ImageView> wheelViews;

    /**
     * Unscaled width (x) and height (y) of each draggable piece, read by setupPieces.
     */
    private Point[] pieceOffsets;

    private ViewRegistry spriteManager;
    private PuzzleTheme levelConfig;
    private View frameCallbackView;

    /**
     * Speed given through setScale to the reward car model and to active mud cars. It starts at 9
     * and moves with gas presses, washes and the ramps in onFinished.
     */
    private float speedValue;

    private ImageView gasButton;

    private ImageView steeringWheel;
    /**
     * Speed given to the secondary car model. accelerate and updateAfterEscape also derive the
     * mountain speed from it through scaleWidth.
     */
    private float speedStep;
    private ImageView puzzleBackgroundView;
    // vertical offset the scene slides by when the game starts
    private int dragOffsetY;

    /**
     * Upper bound for the hill speed. startIncreasing does nothing at or above it, and the ramp-up
     * stops there.
     */
    private static final float SCROLL_LIMIT = DisplayUtil.scaleWidth(19.0F);

    /**
     * One-shot star animation shown when driving starts. The fragment listens to it and removes it
     * in onModelEvent.
     */
    private GameImageViewInterpolated magicStarsView;

    /**
     * Drag items in the order of pieceResIds, so index i matches pieceOffsets[i], the slot
     * positions and pieceSlots[i].
     */
    private List<DragItem> pieceViews;
    private float scrollSpeed;
    private DragController dragController;

    // which placed pieces stay in the scene once the puzzle is done
    private boolean[] rewardEnabled;
    private GameImageViewInterpolated activeObstacle;
    /**
     * For each piece index, the drop-target ids whose placeholders become visible when that piece
     * is revealed.
     */
    private int[][] pieceSlots;



    /**
     * Images of the draggable pieces; their count sets pieceCount.
     */
    private int[] pieceResIds;
    /**
     * Views placed by onDropped, in drop order and created on the first drop. placeRewardViews
     * matches index i against rewardEnabled[i].
     */
    private List<GameImageViewInterpolated> rewardViews;
    /**
     * Maps a raw resource id to the SoundPool sample id; get returns 0 for an id that loadSounds
     * did not load.
     */
    private SparseIntArray soundIdMap;




    private SoundPlayer soundManager;
    private BgMusicPlayer musicPlayer;
    /**
     * The placed piece at index 1, moved to child index 1 by placeRewardViews; its model scale
     * follows speedStep.
     */
    private GameImageViewInterpolated secondaryCar;
    private TouchLock touchLock;

    /**
     * One placeholder view per drop target, indexed by target id. onDropped hides one,
     * revealNextPiece shows the linked ones, and animateLayoutIn removes them all.
     */
    private ArrayList<View> mudSplashViews;
    private ImageView roadView;
    private EngineSoundPlayer engineSound;
    /**
     * Re-run of accelerate, which accelerate itself posts 360 ms later. It only accelerates again
     * while the gas button is held, so holding gas repeats a step about every 360 ms.
     */
    private Runnable gasRunnable;
    String logTag = "car";

    /**
     * Back-to-menu badge at the top left. Obstacles are inserted just before it in gameLayer, and
     * addPlayerCar brings it to the front, so it stays above the scene.
     */
    private ImageView carBadge;
    /**
     * Invisible touch area, 1.2 times the badge size, that takes the taps meant for the badge.
     */
    private ImageView touchOverlay;

    private ImageView wheelButton;
    private ImageView mudButton;
    /**
     * Images shown in place of a target once its piece is dropped, indexed by target id. The
     * length of this array sets the number of drop targets.
     */
    private int[] carDrawableIds;

    /**
     * Does nothing once the fragment has no parent activity.
     */
    private void goToMenu() {
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(
                  Screen.MENU 

                    ,0);
        }
    }

    /**
     * Turns the steering wheel 20 degrees per gas press while its rotation is not above 500, and
     * reports whether it turned. From the start angle of 220, the fifteenth press takes it to 520,
     * after which it stays there.
     */
    private boolean rotateSteeringForward() {
        boolean rotated = false;
        float rotation = steeringWheel.getRotation();
        if (rotation > 500.0F) {
        } else {
            steeringWheel.setRotation(rotation + 20.0F);
            rotated = true;
        }
        return rotated;
    }

    /**
     * Only starts the ramp-up while the hills are below SCROLL_LIMIT; onFinished performs the
     * actual steps.
     */
    private void startIncreasing() {
        if (scrollSpeed < SCROLL_LIMIT) {
            increasing = true;
        }
    }

    /**
     * Builds the bus obstacle for an overtake. It enters at the right edge, standing on the road
     * above the dashboard, and is inserted under the badge. Its listener sequences the engine
     * loop, the horn, the player car's return and the final removal.
     */
    private GameImageViewInterpolated spawnHornCar() {
        BusScene bus = new BusScene(getContext());
        bus.build(spriteManager);
        AnimatedFrames model = new AnimatedFrames();
        model.setScaleAndAngle(12.0f, 180.0d);
        model.setStopped(true);
        bus.setModels(model);
        bus.phase = 0;
        // The listener moves through stages. In stage 0 it waits for the bus to pass the car, in
        // stage 1 it waits until the bus has fully left the screen, and stage 2 means done.
        bus.addListener2(new AbstractAnimationListener() {
            public EngineSoundPlayer engineLoop;
            public MediaPlayer hornPlayer;
            final float triggerX;
            int stage;
            public boolean hornQueued;
            boolean firstFrame;
            AtomicBoolean hornStarted;
            {
                hornPlayer = DisplayUtil.createMediaPlayer(getContext(), R.raw.car_horn_2);
                hornQueued = false;
                triggerX = DisplayUtil.scaleWidthRound(75);
                stage = 0;
                firstFrame = true;
                hornStarted = new AtomicBoolean(false);
            }

            @Override
            public void onFrame(UpdateListener listener) {
                // The engine loop is created on the first frame rather than at construction, so no
                // engine sound plays before the bus is animated.
                if (firstFrame) {
                    firstFrame = false;
                    engineLoop = new EngineSoundPlayer(getContext(), R.raw.bus_motor_4);
                    engineLoop.start();
                }
                // hornQueued is set from onStateChanged. Starting the horn here, guarded by
                // compareAndSet, plays it at most once.
                if (hornQueued && hornStarted.compareAndSet(false, true)) {
                    hornQueued = false;
                    hornPlayer.start();
                }
            }

            @Override
            public void onAnimationStarted(UpdateListener listener) {
                super.onAnimationStarted(listener);
                EngineSoundPlayer clip = engineLoop;
                if (clip != null) {
                    clip.resume();
                }
            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                float x = bus.getX();
                // Once the bus centre is triggerX past the left screen edge, the player car drops
                // back into its lane via animateCarEscape. Example: a bus 400 wide with triggerX
                // 75 fires this when x reaches -275.
                if (stage == 0
                        && (bus.getWidth() / 2.0f + x + this.triggerX <= 0.0f)) {
                    animateCarEscape();
                    stage = 1;
                } else if (bus.getWidth() / 2.0f + x
                        <= (DisplayUtil.screenLongSide * 0.65f)
                        && bus.phase == 0) {
                    // The horn is queued when the bus centre reaches 65% of the screen width, for
                    // example 738.4 on a 1136-wide screen. Setting phase to 1 keeps it from being
                    // queued again, and onFrame plays it.
                    hornQueued = true;
                    bus.phase = 1;
                } else if (stage == 1
                        && x + bus.getWidth() <= 0.0f) {
                    // This runs once, when the bus's right edge passes x = 0. Clearing engineLoop
                    // after handing it to soundManager for 2000 ms keeps onAnimationEnd2 from
                    // releasing it.
                    stage = 2;
                    model.setStopped(false);
                    gameLayer.removeView(bus);
                    soundManager.scheduleTask(engineLoop, 2000);
                    engineLoop = null;
                    spriteManager.removeVisitor(bus);
                    bus.detach(spriteManager);
                }
            }

            @Override
            public void onAnimationEnd2(UpdateListener listener) {
                super.onAnimationEnd2(listener);
                EngineSoundPlayer clip = engineLoop;
                if (clip != null) {
                    clip.release();
                    engineLoop = null;
                }
                // If the horn never started, the flag is flipped here, so a horn queued later
                // cannot start on a released player.
                if (hornStarted.compareAndSet(false, true)) {
                    try {
                        hornPlayer.release();
                    } catch (Exception e) {
                    }

                }
            }

            @Override
            public void onAnimationResumed(UpdateListener listener) {
                super.onAnimationResumed(listener);
                EngineSoundPlayer clip = engineLoop;
                if (clip != null) {
                    clip.pause();
                }
            }
        });
        // The bus starts 10 scaled units inside the right edge, with its bottom 19 scaled units
        // above the dashboard top.
        bus.setX(
                DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(10));
        bus.setY(dashboardView.getY()
                - bus.getLayoutParams().height
                - DisplayUtil.scaleHeightRound(19));
        addBeforeBadge(bus);
        return bus;
    }

    /**
     * Fire truck obstacle, using the same stage machine as the bus but without a horn. It starts a
     * looping siren on its first frame, turns its lights on, and is placed with its bottom 15
     * scaled units below the dashboard top.
     */
    private GameImageViewInterpolated spawnSirenCar() {
        FireTruckLayout fireTruck = new FireTruckLayout(getContext());
        fireTruck.init(1.05f, spriteManager);
        AnimatedFrames model = new AnimatedFrames();
        model.setScaleAndAngle(12.0f, 180.0d);
        model.setStopped(true);
        fireTruck.addListener2(new AbstractAnimationListener() {
            public EngineSoundPlayer engineSound;
            final float triggerX = DisplayUtil.scaleWidthRound(80);
            int stage = 0;
            boolean firstFrame;

            {
                firstFrame = true;
            }

            @Override
            public void onFrame(UpdateListener listener) {
                if (firstFrame) {
                    firstFrame = false;
                    engineSound = new EngineSoundPlayer(PoliceCarFragment2.this.getContext(), R.raw.firesiren);
                    engineSound.start();
                }
            }

            @Override
            public void onAnimationStarted(UpdateListener listener) {
                super.onAnimationStarted(listener);
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.resume();
                }
            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                float x = fireTruck.getX();
                if (stage == 0
                        && (fireTruck.getWidth() / 2f + x + triggerX <= 0f)) {
                    animateCarEscape();
                    stage = 1;
                } else if (stage == 1
                        && x + fireTruck.getWidth() <= 0f) {
                    stage = 2;
                    model.setStopped(false);
                    gameLayer.removeView(fireTruck);
                    soundManager.scheduleTask(engineSound, 2000);
                    engineSound = null;
                    spriteManager.removeVisitor(fireTruck);
                    fireTruck.release(spriteManager);
                }
            }

            @Override
            public void onAnimationEnd2(UpdateListener listener) {
                super.onAnimationEnd2(listener);
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.release();
                    engineSound = null;
                }
            }

            @Override
            public void onAnimationResumed(UpdateListener listener) {
                super.onAnimationResumed(listener);
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.pause();
                }
            }
        });
        fireTruck.setModels(model);
        fireTruck.setX(
                DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(18));
        fireTruck.setY(dashboardView.getY()
                - fireTruck.getLayoutParams().height
                + DisplayUtil.scaleHeightRound(15));
        fireTruck.setLightsOn(true);
        addSirenBeforeBadge(fireTruck);
        return fireTruck;
    }

    /**
     * Ice cream truck obstacle, using the same stage machine. Its jingle plays through
     * soundManager and is addressed by the returned id for resume, pause and delayed removal,
     * instead of being an EngineSoundPlayer.
     */
    private GameImageViewInterpolated spawnIceCreamTruck() {
        IceCreamTruckScene iceCreamTruck = new IceCreamTruckScene(getContext());
        iceCreamTruck.build(spriteManager);
        AnimatedFrames model = new AnimatedFrames();
        model.setScaleAndAngle(12.0f, 180.0d);
        model.setStopped(true);
        iceCreamTruck.setModels(model);
        iceCreamTruck.addListener2(new AbstractAnimationListener() {
            final float triggerX = DisplayUtil.scaleWidthRound(75);
            int stage = 0;
            boolean firstFrame;
            int jingleId;

            {
                firstFrame = true;
            }

            @Override
            public void onFrame(UpdateListener listener) {
                if (firstFrame) {
                    firstFrame = false;
                    jingleId = soundManager.playOnce(
                            PoliceCarFragment2.this.getContext(),
                            R.raw.icecreamtruck_real_short);
                }
            }

            @Override
            public void onAnimationStarted(UpdateListener listener) {
                super.onAnimationStarted(listener);
                soundManager.resumePlayer(
                        jingleId);
            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                float x = iceCreamTruck.getX();
                if (stage == 0
                        && (iceCreamTruck.getWidth() / 2f + x + triggerX <= 0f)) {
                    animateCarEscape();
                    stage = 1;
                } else if (stage == 1
                        && x + iceCreamTruck.getWidth() <= 0f) {
                    stage = 2;
                    model.setStopped(false);
                    gameLayer.removeView(iceCreamTruck);
                    soundManager
                            .pauseAndRemoveLater(
                                    jingleId,
                                    2000);
                    spriteManager.removeVisitor(iceCreamTruck);
                    iceCreamTruck.detach(spriteManager);
                }
            }

            @Override
            public void onAnimationEnd2(UpdateListener listener) {
                super.onAnimationEnd2(listener);
            }

            @Override
            public void onAnimationResumed(UpdateListener listener) {
                super.onAnimationResumed(listener);
                soundManager.pausePlayer(
                        jingleId);
            }
        });
        iceCreamTruck.setX(
                DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(5));
        iceCreamTruck.setY(dashboardView.getY()
                - iceCreamTruck.getLayoutParams().height
                - DisplayUtil.scaleHeightRound(21));
        addIceCreamBeforeBadge(iceCreamTruck);
        return iceCreamTruck;
    }

    /**
     * Police car obstacle. variant comes from gameState.overtakeMode, which is only ever 0 or 1,
     * and chooses a horizontal offset from basePositions and a fixed top. Example: variant 0 gives
     * x = screen width - scaleWidthRound(10 - basePositions[0][0]), so a larger base value starts
     * the car further right.
     */
    private GameImageViewInterpolated spawnPoliceCar(int variant) {
        PoliceCarView policeCar = new PoliceCarView(getContext());
        policeCar.setup(variant, spriteManager);
        AnimatedFrames model = new AnimatedFrames();
        model.setScaleAndAngle(12.0f, 180.0d);
        model.setStopped(true);
        policeCar.addListener2(new AbstractAnimationListener() {
            public EngineSoundPlayer engineSound;
            final float triggerX = DisplayUtil.scaleWidthRound(75);
            int stage = 0;
            boolean firstFrame;

            {
                firstFrame = true;
            }

            @Override
            public void onFrame(UpdateListener listener) {
                if (firstFrame) {
                    firstFrame = false;
                    engineSound = new EngineSoundPlayer(PoliceCarFragment2.this.getContext(), R.raw.policecar3_longer);
                    engineSound.start();
                }
            }

            @Override
            public void onAnimationStarted(UpdateListener listener) {
                super.onAnimationStarted(listener);
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.resume();
                }
            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                float x = policeCar.getX();
                if (stage == 0
                        && (policeCar.getWidth() / 2f + x + triggerX <= 0f)) {
                    animateCarEscape();
                    stage = 1;
                } else if (stage == 1
                        && x + policeCar.getWidth() <= 0f) {
                    stage = 2;
                    model.setStopped(false);
                    gameLayer.removeView(policeCar);
                    soundManager.scheduleTask(engineSound, 2000);
                    engineSound = null;
                    spriteManager.removeVisitor(policeCar);
                    policeCar.release(spriteManager);
                }
            }

            @Override
            public void onAnimationEnd2(UpdateListener listener) {
                super.onAnimationEnd2(listener);
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.release();
                    engineSound = null;
                }
            }

            @Override
            public void onAnimationResumed(UpdateListener listener) {
                super.onAnimationResumed(listener);
                Log.d(logTag, "loopPaused: kommer hit?");
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.pause();
                }
            }
        });
        policeCar.setModels(model);
        int screenWidth = DisplayUtil.screenLongSide;
        float y;
        int[][] basePositions = policeCar.basePositions ;
        if (variant == 0) {
            float x = screenWidth - DisplayUtil.scaleWidthRound(10 - basePositions[variant][0]);
            policeCar.setX(x);
            y = DisplayUtil.roundScaleHeight(-25.0f);
        } else {
            float x = screenWidth - DisplayUtil.scaleWidthRound(5  - basePositions[variant][0]);

            policeCar.setX(x);
            y = DisplayUtil.scaleHeightRound(-22);
        }
        policeCar.setY(y);
        policeCar.setLightsOn(true);
        addPoliceBeforeBadge(policeCar);
        return policeCar;
    }
    /**
     * Loads every effect used through soundPool exactly once. The HashSet drops any repeated
     * resource id before loading, and soundIdMap records the sample id that SoundPool returns for
     * each.
     */
    private void loadSounds() {
        int[] soundResIds = {
                R.raw.a006217677_mud_splat_heavy_07,
                R.raw.buttonclick,
                R.raw.pickup_1,
                R.raw.button_click,

                R.raw.a041510631_water_splash,
                R.raw.gas2,

                R.raw.car_horn_1_real,
                R.raw.car_horn_2,
                R.raw.car_horn_3,
        };
        int count = soundResIds.length;
        Set<Integer> uniqueIds = new HashSet<>();
        int i;
        for (i = 0; i < count; ++i) {
            uniqueIds.add(soundResIds[i]);
        }
        soundIdMap = new SparseIntArray();
        soundPool = DisplayUtil.createSoundPool(6);
        Iterator<Integer> iterator = uniqueIds.iterator();
        while (iterator.hasNext()) {
            int resId = iterator.next().intValue();
            soundIdMap.put(
                    resId,
                    soundPool.load(getContext(), resId, 1));
        }
    }

    /**
     * Creates the splash overlay for a mud car on its first hit. It is positioned from the player
     * car's right edge and plays frames 0 to 3, showing frame 3 for one extra step, with frame
     * duration 7 until applyMudStage shortens it.
     */
    private void attachMudSplash(final PoliceCarFragment2.MudCar mudCar) {
        GameImageViewInterpolated splashView = new GameImageViewInterpolated(getContext());
        mudCar.mudOverlay = splashView;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(463),
                DisplayUtil.scaleHeightRound(361),
                Gravity.TOP | Gravity.START);
        // The left margin puts the overlay's left edge 425 scaled units left of the player car's
        // right edge.
        layoutParams.leftMargin = (int) (playerCar.getX() + playerCar.getWidth() - DisplayUtil.scaleWidthRound(425));
        splashView.setLayoutParams(layoutParams);
        AnimatedFrames model = new AnimatedFrames(0, true);
        int[] frameResIds = new int[] {R.drawable.car_mud_splash_0,
                R.drawable.car_mud_splash_1,
                R.drawable.car_mud_splash_2,
                R.drawable.car_mud_splash_3,
        };
        model.setFrameResIds(frameResIds);
        model.setFrameOrder(0, 1, 2, 3, 3);
        model.setFrameDuration(7);
        model.setInitialized(false);
        model.setToFrame(0);

        // This listener turns reaching frame 2 into a single mud application. onFrame only notes
        // the frame change, and onStateChanged applies the mud and clears the flag, so it happens
        // once per pass.
        splashView.addListener2(new AbstractAnimationListener() {
            private int lastSound = -1;
            private boolean mudOnCar = false;
            private int lastFrame = -1;

            @Override
            public void onFrame(UpdateListener listener) {
                AnimatedFrames current = splashView.getCurrentModelInUse();
                int frame = current.getFromFrame();
                if (frame != lastFrame) {
                    if (current.getFromFrame() == 2) {
                        mudOnCar = true;
                    }
                    lastFrame = frame;
                }
            }

            // A pause resets the trackers so the next run of the same overlay can splash again.
            @Override
            public void onAnimationPaused(UpdateListener listener) {
                super.onAnimationPaused(listener);
                Log.d(logTag, "apa reset mud animation");
                mudOnCar = false;
                lastSound = -1;
                lastFrame = -1;
            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                if (mudOnCar) {
                    Log.d(logTag, "publish: apa put mud on car yes!");
                    mudOnCar = false;
                    // Each splash reads the car's current level (0 with no mud, else the
                    // accessory's position plus one) and passes it to setAccessory. Repeated
                    // splashes therefore step the mud up until setAccessory ignores levels above
                    // 5. Levels up to 3 play one splash sound and higher levels play the other.
                    int level = playerCar.getAccessoryLevel();
                    lastSound = level <= 3 ? R.raw.a035959406_foot_mud_splash6: R.raw.a033163614_sleet_mud_hit;
                    soundManager.playSound(getContext(), lastSound);
                    playerCar.setAccessory(level);
                }
            }

            // Any model event hides the overlay on the handler; applyMudStage makes it visible
            // again for the next hit.
            @Override
            public void onModelEvent(UpdateListener listener, int slot, AnimationEvent event) {
                super.onModelEvent(listener, slot, event);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (getActivity() != null) {
                            splashView.setAlpha(0.0f);
                        }

                    }
                });
            }
        });
        splashView.setModels(model);
        splashView.onFinished();
        gameLayer.addView(splashView);
        spriteManager.addVisitor(splashView);

    }

    /**
     * Truck obstacle, placed and sequenced like the others. addTruck appends it to the top of
     * gameLayer rather than inserting it before the badge, and its engine loop starts on the first
     * frame.
     */
    private GameImageViewInterpolated spawnTruck() {
        TruckView truckView = new TruckView(getContext());
        truckView.setup(1.05f, spriteManager);
        truckView.setX(DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(15));
        truckView.setY(dashboardView.getY() - truckView.getLayoutParams().height - DisplayUtil.scaleHeightRound(18));
        AnimatedFrames model = new AnimatedFrames();
        model.setScaleAndAngle(12.0f, 180.0d);
        model.setStopped(true);
        model.modelState.set(0);
        truckView.setModels(model);
        truckView.addListener2(new AbstractAnimationListener() {
            EngineSoundPlayer engineSound;
            final float triggerX = DisplayUtil.scaleWidthRound(80);
            int stage = 0;
            boolean firstFrame = true;

            @Override
            public void onFrame(UpdateListener listener) {
                if (firstFrame) {
                    firstFrame = false;
                    engineSound = new EngineSoundPlayer(getContext(), R.raw.a010766477_truck_engine_loop_1);
                    engineSound.start();
                }
            }

            @Override
            public void onAnimationStarted(UpdateListener listener) {
                super.onAnimationStarted(listener);
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.resume();
                }
            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                float x = truckView.getX();
                if (stage == 0
                        && (truckView.getWidth() / 2f + x + triggerX <= 0f)) {
                    animateCarEscape();
                    stage = 1;
                } else if (stage == 1
                        && x + truckView.getWidth() <= 0f) {
                    stage = 2;
                    model.setStopped(false);
                    gameLayer.removeView(truckView);
                    soundManager.scheduleTask(engineSound, 2000);
                    engineSound = null;
                    spriteManager.removeVisitor(truckView);
                    truckView.release(spriteManager);
                }
            }

            @Override
            public void onAnimationEnd2(UpdateListener listener) {
                super.onAnimationEnd2(listener);
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.release();
                    engineSound = null;
                }
            }

            @Override
            public void onAnimationResumed(UpdateListener listener) {
                super.onAnimationResumed(listener);
                EngineSoundPlayer clip = engineSound;
                if (clip != null) {
                    clip.pause();
                }
            }
        });
        addTruck(truckView);
        return truckView;
    }

    /**
     * Oncoming car obstacle: a second PlayerCar built with the alternate sprite set and no sound.
     * On removal its front and wheel sprites are unregistered as well, because setupSprites
     * registers them separately.
     */
    private GameImageViewInterpolated spawnOncomingCar() {
        PlayerCar car = new PlayerCar(getContext());
        car.setupDefaultSprite1(spriteManager);
        AnimatedFrames model = new AnimatedFrames();
        model.setScaleAndAngle(12.0f,  180.0d);
        model.setStopped(true);

        car.addListener2(new AbstractAnimationListener() {
            final float triggerX = DisplayUtil.scaleWidthRound(85);
            int stage = 0;

            @Override
            public void onFrame(UpdateListener listener) {
            }

            @Override
            public void onStateChanged(UpdateListener listener) {
                float x = car.getX();
                if (stage == 0
                        && (car.getWidth() / 2f + x + triggerX <= 0f)) {
                    animateCarEscape();
                    stage = 1;
                } else if (stage == 1
                        && x + car.getWidth() <= 0f) {
                    stage = 2;
                    model.setStopped(false);
                    gameLayer.removeView(car);
                    spriteManager.removeVisitor(car);
                    spriteManager.removeVisitor(car.frontSprite);
                    spriteManager.removeVisitor(car.engineSprite);
                }
            }
        });
        car.setModels(model);
        car.setX(DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(5));
        car.setY(dashboardView.getY() - car.getLayoutParams().height - DisplayUtil.scaleHeightRound(18));
        // setRunning(true) initializes both sprite models, so the oncoming car animates at once.
        car.setRunning(true);
        addPlayerCarLayer(car);
        return car;
    }

	/**
	 * Moves the player car back down and left to full size over 1000 ms, mirroring animateCarExit.
	 * When it ends, updateAfterEscape removes the overtake boost and OVERTAKE is cleared, which
	 * lets the overtake button respond again.
	 */
	private void animateCarEscape() {
        PlayerCar car = playerCar;
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("translationX",
                car.getX() - DisplayUtil.scaleWidthRound(80));
        PropertyValuesHolder holder2 =
                PropertyValuesHolder.ofFloat("translationY",
                        playerCar.getY() + DisplayUtil.scaleHeightRound(37));
        PropertyValuesHolder holder3 =
                PropertyValuesHolder.ofFloat("scaleX", 1.0f);
        PropertyValuesHolder holder4 =
                PropertyValuesHolder.ofFloat("scaleY", 1.0f);
        ObjectAnimator anim =
                ObjectAnimator.ofPropertyValuesHolder(car,
                        holder1,
                        holder2,
                        holder3, holder4);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (getActivity() != null) {
                    updateAfterEscape();
                    gameState.removeState(GameState.OVERTAKE);
                }
            }
        });
        anim.setDuration(1000L);
        anim.start();
    }

	/**
	 * Switches from the puzzle to driving. The target placeholders are removed, then over 700 ms
	 * the scenery slides by dragOffsetY, the car moves to a fixed top, the buttons move to a fixed
	 * row and fade in. startGame runs only from the end listener, so gameplay starts after the
	 * layout is in place.
	 */
	private void animateLayoutIn() {
        for (View view : mudSplashViews) {
            gameLayer.removeView(view);
            DisplayUtil.recycleViewBackground(view);
        }
        AnimatorSet set = new AnimatorSet();
        // dragOffsetY is negative, so adding it moves these views up. Example: with an unscaled
        // offset of -128, a view at y 582 slides to 454.
        float dashboardTargetY = dashboardView.getY() + this.dragOffsetY;
        float carTargetY = DisplayUtil.roundScaleHeight(72.0f);
        float starsTargetY = magicStarsView.getY() + this.dragOffsetY;
        float buttonsTargetY = DisplayUtil.roundScaleHeight(451.0f);
        set.play(ObjectAnimator.ofFloat(playerCar, "translationY", new float[]{carTargetY}))
                .with(ObjectAnimator.ofFloat(hillsLayer, "translationY", new float[]{hillsLayer.getY() + this.dragOffsetY}))
                .with(ObjectAnimator.ofFloat(roadLinesLayer, "translationY", new float[]{roadLinesLayer.getY() + this.dragOffsetY}))
                .with(ObjectAnimator.ofFloat(roadView, "translationY", new float[]{roadView.getY() + this.dragOffsetY}))
                .with(ObjectAnimator.ofFloat(magicStarsView, "translationY", new float[]{starsTargetY}))
                .with(ObjectAnimator.ofFloat(rewardCar, "translationY", new float[]{rewardCar.getY() + this.dragOffsetY}))
                .with(ObjectAnimator.ofFloat(gasButton, "translationY", new float[]{buttonsTargetY}))
                .with(ObjectAnimator.ofFloat(steeringWheel, "translationY", new float[]{dashboardTargetY}))
                .with(ObjectAnimator.ofFloat(wheelButton, "translationY", new float[]{buttonsTargetY}))
                .with(ObjectAnimator.ofFloat(mudButton, "translationY", new float[]{buttonsTargetY}))
                .with(ObjectAnimator.ofFloat(washButton, "translationY", new float[]{buttonsTargetY}))
                .with(ObjectAnimator.ofFloat(overtakeButton, "translationY", new float[]{buttonsTargetY}))
                .with(ObjectAnimator.ofFloat(dashboardView, "translationY", new float[]{dashboardTargetY}))
                .with(ObjectAnimator.ofFloat(gasButton, "alpha", new float[]{0.0f, 1.0f}))
                .with(ObjectAnimator.ofFloat(steeringWheel, "alpha", new float[]{0.0f, 1.0f}))
                .with(ObjectAnimator.ofFloat(wheelButton, "alpha", new float[]{0.0f, 1.0f}))
                .with(ObjectAnimator.ofFloat(mudButton, "alpha", new float[]{0.0f, 1.0f}))
                .with(ObjectAnimator.ofFloat(washButton, "alpha", new float[]{0.0f, 1.0f}))
                .with(ObjectAnimator.ofFloat(overtakeButton, "alpha", new float[]{0.0f, 1.0f}));
        set.setDuration(700L);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                if (PoliceCarFragment2.this.getActivity() != null) {
                    super.onAnimationEnd(animator);
                    DisplayUtil.bakeScaleCentered(PoliceCarFragment2.this.overtakeButton);
                    DisplayUtil.bakeScaleCentered(PoliceCarFragment2.this.gasButton);
                    DisplayUtil.bakeScaleCentered(PoliceCarFragment2.this.steeringWheel);
                    DisplayUtil.bakeScaleCentered(PoliceCarFragment2.this.wheelButton);
                    DisplayUtil.bakeScaleCentered(PoliceCarFragment2.this.washButton);
                    DisplayUtil.bakeScaleCentered(PoliceCarFragment2.this.mudButton);
                    PoliceCarFragment2.this.startGame();
                }
            }
        });
        // Bringing the dashboard forward first and then each button puts the buttons above the
        // dashboard and above everything inserted earlier.
        dashboardView.bringToFront();
        gasButton.bringToFront();
        steeringWheel.bringToFront();
        wheelButton.bringToFront();
        mudButton.bringToFront();
        washButton.bringToFront();
        overtakeButton.bringToFront();
        dashboardView.invalidate();
        gasButton.invalidate();
        steeringWheel.invalidate();
        wheelButton.invalidate();
        mudButton.invalidate();
        washButton.invalidate();
        overtakeButton.invalidate();
        set.start();
    }
    /**
     * Lifts the player car up and right into the passing position and shrinks it to 75% over 900
     * ms. startOvertake posts this 360 ms after the obstacle spawns.
     */
    private void animateCarExit() {
        PlayerCar car = playerCar;
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("translationX",
                car.getX() + DisplayUtil.scaleWidthRound(80));
        PropertyValuesHolder holder2 =
                PropertyValuesHolder.ofFloat("translationY",
                        playerCar.getY() - DisplayUtil.scaleHeightRound(37));
        PropertyValuesHolder holder3 =
                PropertyValuesHolder.ofFloat("scaleX", 0.75f);
        PropertyValuesHolder holder4 =
                PropertyValuesHolder.ofFloat("scaleY", 0.75f);
        ObjectAnimator anim =
                ObjectAnimator.ofPropertyValuesHolder(car,
                        holder1,
                        holder2,
                        holder3, holder4);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (getActivity() != null) {

                    playerCar.invalidate();
                    playerCar.engineSprite.invalidate();
                    playerCar.frontSprite.invalidate();
                }
            }
        });
        anim.setDuration(900L);
        anim.start();
    }

	/**
	 * Touch is enabled last. The button handlers reach accelerate, which reads engineSound, so
	 * they must not run before the engine player exists.
	 */
	private void startGame() {
        setCarsRunning(true);
        roadLinesLayer.setRunning(true);
        hillsLayer.setRunning(true);
        mountainsView.setRunning(true);
        playerCar.setRunning(true);
        musicPlayer.play();
        engineSound = new EngineSoundPlayer(getContext(), R.raw.engine_alt1_real_9);
        engineSound.setPlaybackRate(1.0f);
        engineSound.setVolume(0.4f);
        engineSound.start();
        gameState.setCanTouch(true);
    }

	/**
	 * Inserting at one less than the badge's index puts the bus under the child that sat directly
	 * below the badge. If the badge were at index 0, the index would be -1, which
	 * ViewGroup.addView treats as appending.
	 */
	private void addBeforeBadge(BusScene busScene) {
        int index = gameLayer.indexOfChild(carBadge) - 1;
        gameLayer.addView(busScene, index);
        spriteManager.addVisitor(busScene);
    }

    /**
     * Reparents a view with an offset. It is removed from source, shifted by offsetX and offsetY,
     * added to target at index (or appended when index is negative), and then action runs. With
     * the same group as source and target, only the draw order changes.
     */
    private void moveViewBetween(ViewGroup source, ViewGroup target, View view, int index, BoatScene.Action action, float offsetX, float offsetY) {
        source.removeView(view);
        view.setX(view.getX() + offsetX);
        view.setY(view.getY() + offsetY);
        if (index >= 0)
            target.addView(view, index);
        else
            target.addView(view);
        if (action != null)
            action.execute();
    }


    public void moveViewWithCallback(ViewGroup source, ViewGroup target, View view, int index, BoatScene.Action action, float offsetX, float offsetY) {
        moveViewBetween(source, target, view, index, action, offsetX, offsetY);
    }

	/**
	 * Full-width dashboard strip at a fixed top. The road, obstacles, wash views and buttons are
	 * positioned from its y, so it is created first.
	 */
	private void addDashboard() {
        this.dashboardView = new ImageView(this.getContext());
        this.dashboardY = DisplayUtil.roundScaleHeight(582.0f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(186), Gravity.TOP | Gravity.START);
        this.dashboardView.setLayoutParams(layoutParams);
        this.dashboardView.setY(this.dashboardY);
        this.dashboardView.setX(0.0f);
        DisplayUtil.setBackgroundResource(this.getResources(), this.dashboardView, R.drawable.iphone5_car_buttonbar);
        this.gameLayer.addView(this.dashboardView);
    }
    /**
     * Runs once the puzzle is finished and keeps only the placed pieces flagged in rewardEnabled,
     * which with the table in onCreateView are indices 1 and 5. Every placed piece leaves
     * touchLock. Discarded ones are removed and their backgrounds recycled; kept ones get a model
     * and an OffscreenRemover and are registered with spriteManager.
     */
    private void placeRewardViews() {
        GameImageViewInterpolated interpolated;
        int size = rewardViews.size();
        for (int i = 0; i < size; i++) {
            interpolated = this.rewardViews.get(i);
            this.touchLock.removeView(interpolated);
            if (!this.rewardEnabled[i]) {
                gameLayer.removeView(interpolated);
                DisplayUtil.recycleViewBackground(interpolated);
                continue;
            }
            AnimatedFrames model = new AnimatedFrames();
            // Index 1 becomes secondaryCar with scale 1.4 and moves to child index 1, above only
            // child 0. Index 5 becomes rewardCar with scale 9.
            if (i == 1) {
                model.setScaleAndAngle(1.4f, 180.0d);
                this.secondaryCar = interpolated;
                moveViewWithCallback(this.gameLayer, this.gameLayer, interpolated, 1, null, 0.0f, 0.0f);
            } else if (i == 5) {
                model.setScaleAndAngle(9.0f, 180.0d);
                this.rewardCar = interpolated;
            }
            // The flag starts false here. startGame's setCarsRunning later sets it to true, and
            // the speed setters only write the scale while isStopped() is true.
            model.setStopped(false);
            interpolated.addListener2(new OffscreenRemover(
                    interpolated,
                    gameLayer,
                    spriteManager));
            interpolated.setModels(model);
            spriteManager.addVisitor(interpolated);
        }
    }


    /**
     * Lays out five equal square buttons across the width, with a 2% margin on each side and four
     * equal gaps. Example: width 1136 and size 179 give margin 22.72 and step 227.89. The buttons
     * sit at x 22.72, 250.61, 478.50, 706.39 and 934.28, and the last ends at 1113.28, one margin
     * from the right edge.
     */
    private void layoutButtons() {
        int buttonsY = DisplayUtil.roundScaleHeight(579.0f);
        int height = DisplayUtil.scaleHeightRound(179);
        int screenWidth = DisplayUtil.screenLongSide;
        float margin = screenWidth * 0.02f;

        addGasButton(height, margin);
        // The steering wheel is centred on the gas button, so the gas button must be positioned
        // first. Adding the wheel to gameLayer after the gas button draws it on top.
        addSteeringWheel();

        // step is the button size plus one gap. The gap is the width left after five buttons and
        // two margins, divided by four.
        float step = height + (screenWidth - (height * 5 + 2.0f * margin)) / 4.0f;
        float x = margin + step;
        addWheelButton(height, x, buttonsY);
        x += step;
        addMudButton(height, x, buttonsY);
        x += step;
        addWashButton(height, x, buttonsY);
        addOvertakeButton(height, x + step, buttonsY);
        gameLayer.addView(gasButton);
        gameLayer.addView(steeringWheel);
        gameLayer.addView(wheelButton);
        gameLayer.addView(mudButton);
        gameLayer.addView(washButton);
        gameLayer.addView(overtakeButton);
    }

	private void removePuzzleBackground() {
        gameLayer.removeView(this.puzzleBackgroundView);
        DisplayUtil.recycleViewBackground(this.puzzleBackgroundView);
    }

	private void addSirenBeforeBadge(FireTruckLayout fireTruckLayout) {
        int index = gameLayer.indexOfChild(carBadge) - 1;
        this.gameLayer.addView(fireTruckLayout, index);
        spriteManager.addVisitor(fireTruckLayout);
    }

	/**
	 * Does nothing when no wheel menu is shown, so onDestroyView can call it unconditionally.
	 * Otherwise it removes the overlay and takes each wheel view out of touchLock before dropping
	 * the list.
	 */
	private synchronized void clearWheelMenu() {
        if (this.wheelsOverlay != null) {
            gameLayer.removeView(this.wheelsOverlay);
            DisplayUtil.recycleViewBackground(this.wheelsOverlay);
            this.wheelsOverlay = null;
            if (this.wheelViews != null) {
                for (View wheelView : this.wheelViews) {
                    touchLock.removeView(wheelView);
                    DisplayUtil.recycleViewBackground(wheelView);
                }
                wheelViews.clear();
                this.wheelViews = null;
            }
        }
    }

	/**
	 * Creates one invisible placeholder and one DropTarget per entry of carDrawableIds. It reads
	 * mudResIds, carPoints and pieceTargets at the same index, so those arrays need at least as
	 * many entries. Each target's rectangle is the placeholder's scaled bounds, and 18% of the
	 * short screen side is passed as its range argument.
	 */
	private void addMudSplashes()
    {
        mudSplashViews = new ArrayList<>();
        BitmapFactory.Options option =  new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        int targetRange = (int) (DisplayUtil.screenShortSide * 0.18f );
        Resources resources = getResources();
        int i = 0;
        for (int length = carDrawableIds.length; i < length; ++i) {
            View mudView = new ImageView(getContext());
            DisplayUtil.setBackgroundDrawable(mudView, DisplayUtil.getDrawable(resources, mudResIds[i]));
            Point cp = carPoints[i];
            int mudWidth = DisplayUtil.scaleWidthRound(cp.x);
            int mudHeight = DisplayUtil.scaleHeightRound(cp.y);

            Point mp = pieceTargets[i];
            int mudX = DisplayUtil.roundScaleWidth(mp.x);
            int mudY = DisplayUtil.roundScaleHeight(mp.y);
            FrameLayout.LayoutParams mudParams = new FrameLayout.LayoutParams(mudWidth, mudHeight, Gravity.TOP | Gravity.START);
            mudParams.setMargins(mudX, mudY, 0, 0);
            mudView.setLayoutParams(mudParams);
            gameLayer.addView(mudView);
            this.mudSplashViews.add(mudView);
            mudView.setAlpha(0.0f);
            Rect mudRect = new Rect(mudX, mudY, mudWidth + mudX, mudHeight + mudY);
            // The target id i is the same index used for mudSplashViews, soundIds and
            // carDrawableIds in onDropped.
            DropTarget mudTarget = new DropTarget(this, i, mudRect, targetRange);
            dragController.addTarget(mudTarget);
        }
    }

	/**
	 * 220 degrees is the start angle set in addSteeringWheel.
	 */
	private void resetSteeringRotation() {
        steeringWheel.setRotation(220.0F);
    }

    /**
     * Steps a scaled speed up by 0.2 scaled units while it is below max. It can pass max by less
     * than one step and then stays. Example: with max 19 and value 18.9 the result is 19.1, and
     * the next call returns 19.1 unchanged.
     */
    private float rampUp(float current,float max) {
        float value = current;
        if (value < max) {
            value += DisplayUtil.scaleWidth(0.2f);
        }
        return value;
    }

	private void addIceCreamBeforeBadge(IceCreamTruckScene iceCreamTruckScene) {
        int index = gameLayer.indexOfChild(carBadge) - 1;
        gameLayer.addView(iceCreamTruckScene, index);
        spriteManager.addVisitor(iceCreamTruckScene);
    }

	/**
	 * Restart speeds after a wash. Each layer speed is set to double its start value (scaleA to
	 * its start plus 0.1), speedValue to 18 and speedStep to 2.8. The two speedUpAnimation calls
	 * make exactly one attempt to shorten the front frame duration, whatever toggle was, and leave
	 * toggle as it started.
	 */
	private void resetSpeeds() {

        scaleA = INITIAL_SCALE_A + 0.1f;
        scrollSpeed = INITIAL_SCROLL * 2.0f;
        scaleB = INITIAL_SCALE_B * 2.0f;
        speedValue = 18.0F;
        speedStep = 2.8F;

        playerCar.speedUpAnimation();
        playerCar.speedUpAnimation();
        playerCar.slowAnimation();
        this.applySpeedToViews();
    }
    /**
     * Same as rampUp but for unscaled values, with an unscaled step of 0.2.
     */
    private float rampUpStep(float current,float max) {
        float value = current;
        if (value < max) {
            value += 0.2f;
        }
        return value;
    }

	/**
	 * Puzzle tray at the top right. It is 222 scaled units high, its width comes from that height
	 * through proportionalWidth with 222 and 210, and its left margin aligns its right edge with
	 * the screen edge. setupPieces and the drag bounds read its layout params.
	 */
	private void addPuzzleBackground() {
        DisplayUtil.setBackgroundDrawable(puzzleBackgroundView = new ImageView(this.getContext()),
                DisplayUtil.getDrawable(this.getResources(), R.drawable.puzzle_piece_background_1));
        int height = DisplayUtil.scaleHeightRound(222);
        int proportionalWidth = DisplayUtil.proportionalWidth(height, 222.0f, 210.0f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(proportionalWidth, height, Gravity.TOP | Gravity.START);
        layoutParams.setMargins(DisplayUtil.screenLongSide - proportionalWidth, 0, 0, 0);
        puzzleBackgroundView.setLayoutParams(layoutParams);
        gameLayer.addView(puzzleBackgroundView);
    }

	/**
	 * Returns to the start speeds and pushes them out. Unlike applySpeedToViews, the reward and
	 * secondary models get their scale regardless of isStopped. The engine rate goes back to 1,
	 * the car's frame durations to 12 and 10, and the steering wheel to 220 degrees.
	 */
	private void applySpeedDefaults() {

        scaleA = INITIAL_SCALE_A;
        scrollSpeed = INITIAL_SCROLL;
        scaleB = INITIAL_SCALE_B;
        speedValue = 9.0F;
        speedStep = 1.4F;
        hillsLayer.speed = scrollSpeed;
        mountainsView.speed = scaleA;
        roadLinesLayer.speed = scaleB;
        if (rewardCar != null) {
            AnimatedFrames rewardModel = rewardCar.getCurrentModelInUse();
            if (rewardModel != null) {
                rewardModel.setScale(speedValue);
            }

        }
        if (secondaryCar != null) {
            AnimatedFrames secondaryModel = secondaryCar.getCurrentModelInUse();
            if (secondaryModel != null) {
                secondaryModel.setScale(speedStep);
            }
        }
        if (gameState.mudController != null) {
            gameState.mudController.updateMudSpeed(speedValue);
        }
        if (engineSound != null)
        engineSound.setPlaybackRate( 1.0F);
        playerCar.resetAnimationSpeeds();
        resetSteeringRotation();
    }

	/**
	 * Creates one hidden, disabled drag item per piece image. Each piece's natural size comes from
	 * a bounds-only decode and is then scaled; its layout size comes from pieceOffsets. The drag
	 * scale is natural size over layout size, clamped to at least 1, so picking up a piece can
	 * enlarge it but never shrink it.
	 */
	private void setupPieces()
    {
        BitmapFactory.Options options =  new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        pieceViews = new ArrayList<>();
        gameLayer.setDragController(dragController);
        Resources resources = getResources();
        Point[] positions = levelConfig.getSlotPositions();

        int puzzleWidth = puzzleBackgroundView.getLayoutParams().width;
        float puzzleLeft = ((FrameLayout.LayoutParams)puzzleBackgroundView.getLayoutParams()).leftMargin;
        float puzzleWidthF = puzzleWidth;
        int puzzleCenterX = (int) (puzzleLeft + puzzleWidthF / 2.0f);

        int i = 0;
        for (int resId : pieceResIds)
        {

            View pieceView = new AnimatedModelView(getContext());
            DisplayUtil.setBackgroundDrawable(pieceView, DisplayUtil.getDrawable(resources, resId));
            BitmapFactory.decodeResource(getResources(), resId, options);
            int cropHeight = DisplayUtil.scaleHeightRound(options.outHeight);
            int cropWidth = DisplayUtil.scaleWidthRound(options.outWidth);
            int pieceWidth  = this.pieceOffsets[i].x;
            int pieceHeight = this.pieceOffsets[i].y;
            pieceWidth = DisplayUtil.scaleWidthRound(pieceWidth);
            pieceHeight = DisplayUtil.scaleHeightRound(pieceHeight);
            Point targetPos = positions[i];
            int pieceLeft = DisplayUtil.roundScaleWidth(targetPos.x);
            int pieceTop = DisplayUtil.roundScaleHeight(targetPos.y);
            // On wide screens each piece shrinks to 89% and is centred on the tray, shifted right
            // by 2% of the tray width; its top stays at the slot position.
            if (DisplayUtil.isWideScreen) {
                pieceWidth = (int) (pieceWidth * 0.89f);
                pieceHeight = (int) (pieceHeight * 0.89f);
                pieceLeft = (int) (puzzleCenterX - pieceWidth / 2 + 0.02f * puzzleWidthF);
            }
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pieceWidth, pieceHeight, Gravity.TOP | Gravity.START);
            layoutParams.setMargins(pieceLeft, pieceTop, 0, 0);
            pieceView.setLayoutParams(layoutParams);
            gameLayer.addView(pieceView);
            pieceView.setAlpha(0.0f);

            DragItem dragItem = new DragItem(pieceView, this, i);
            dragItem.setEnabled(false);
            // Example: a natural width of 200 against a layout width of 150 gives scaleX 1.33,
            // while a natural width of 120 is clamped to 1.
            float scaleX = (float) cropWidth / pieceWidth;
            float scaleY = (float) cropHeight / pieceHeight;
            if (scaleX > 1.0f) {
            } else {
                scaleX = 1.0f;
            }
            if (scaleY > 1.0f) {
            } else {
                scaleY = 1.0f;
            }
            dragItem.setScale(scaleX, scaleY);
            dragController.addItem(dragItem);
            pieceViews.add(dragItem);
            ++i;
        }
        // Shows the first piece; the rest follow from onDropped.
        revealNextPiece();
    }

	private void setBackground() {
        DisplayUtil.setBackgroundResource(this.getResources(), this.gameLayer, R.drawable.iphone5_car_background);
    }

	private void addPoliceBeforeBadge(PoliceCarView policeCarView) {
        int index = gameLayer.indexOfChild(carBadge) - 1;
        gameLayer.addView(policeCarView, index);
        spriteManager.addVisitor(policeCarView);
    }

	/**
	 * Enables or disables the badge overlay in touchLock. It is turned off when the puzzle is
	 * complete and on again when the opening star animation ends.
	 */
	private void setTouchOverlayVisible(boolean visible) {
        touchLock.setViewEnabled(touchOverlay, visible);
    }

	/**
	 * Guarded so that a second call adds nothing.
	 */
	private void addMountains() {
        if (mountainsView == null) {
            mountainsView = new OverlayView(getContext(), gameState);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.scaleHeightRound(304), Gravity.TOP | Gravity.START);
            mountainsView.setY(DisplayUtil.roundScaleHeight(10.0f));
            mountainsView.setLayoutParams(layoutParams);
            gameLayer.addView(mountainsView);
            int[] mountainLayers = new int[] {R.drawable.car_mountain_0,
                    R.drawable.car_mountain_1};

            mountainsView.init(mountainLayers, INITIAL_SCALE_A, DisplayUtil.roundScaleWidth(450.0f), DisplayUtil.roundScaleWidth(400.0f));
            spriteManager.addVisitor(mountainsView);
        }
    }

	/**
	 * Pushes the current speeds to the three layers, the mud cars and the wash margin. The reward
	 * and secondary models only take a new scale while isStopped() is true.
	 */
	private void applySpeedToViews() {
        this.roadLinesLayer.speed = scaleB;
        this.mountainsView.speed = scaleA;
        this.hillsLayer.speed = scrollSpeed;
        if (gameState.mudController != null) {
            gameState.mudController.updateMudSpeed(speedValue);
        }

        if (carWash != null) {
            carWash.setMargin( scaleB );
        }
        if (rewardCar != null) {
            AnimatedFrames rewardModel = rewardCar.getCurrentModelInUse();
            if (rewardModel != null && rewardModel.isStopped()) {
                rewardModel.setScale(speedValue);
            }
        }
        if (secondaryCar != null) {
            AnimatedFrames secondaryModel = this.secondaryCar.getCurrentModelInUse();
            if (secondaryModel != null && secondaryModel.isStopped()) {
                secondaryModel.setScale(speedStep);
            }
        }
    }

	/**
	 * Creates the back badge slightly off the top-left corner, plus the transparent overlay that
	 * handles its taps. A colour filter of 0 (fully transparent) leaves the badge untinted. A tap
	 * darkens it with 0x99000000, black at 60% alpha, plays the click and opens the menu.
	 */
	private void addSteeringButtons() {
        Resources res = getResources();
        int top = DisplayUtil.roundScaleHeight(-11.0f);
        int left = DisplayUtil.proportionalWidth(top, -11.0f, -13.0f);

        DisplayUtil.setBackgroundDrawable(carBadge = new ImageView(getContext()),
                DisplayUtil.getDrawable(res, levelConfig.getBackButtonImage()));
        int height = DisplayUtil.scaleHeightRound(108);
        float heightF = height;
        int width = DisplayUtil.proportionalWidth(heightF, 108.0f, 132.0f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        layoutParams.setMargins(left, top, 0, 0);
        carBadge.setLayoutParams(layoutParams);
        carBadge.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams((int) (width * 1.2f), (int) (heightF * 1.2f), Gravity.TOP | Gravity.START);
        touchOverlay = new ImageView(getContext());
        touchOverlay.setAlpha(0.0f);
        touchOverlay.setLayoutParams(overlayParams);
        View.OnTouchListener onTouchListener = new PressReleaseListener() {

            @Override
            public void onTap(View view) {
                carBadge.getBackground().setColorFilter(0x99000000,
                           PorterDuff.Mode.SRC_ATOP);
                DisplayUtil.playSound( soundPool, soundIdMap.get(R.raw.buttonclick));
                goToMenu();
            }
        };

        // The overlay is added after the badge, so it sits above the badge and receives the
        // touches.
        touchOverlay.setOnTouchListener(onTouchListener);
        touchLock.addView(touchOverlay, true);
        gameLayer.addView(carBadge);
        gameLayer.addView(touchOverlay);
    }

    /**
     * setupPieces calls this once and onDropped calls it after every drop but the last, so
     * rewardIndex stays below the piece count. DragItem holds the view weakly; if the view is
     * gone, only the placeholders are shown and the index still advances.
     */
    private void revealNextPiece() {
        DragItem item = pieceViews.get(rewardIndex);
        View pieceView = (View) item.getView().get();
        if (pieceView != null) {
            pieceView.setAlpha(1.0f);
            item.setEnabled(true);
        }
        for (int slot : pieceSlots[rewardIndex]) {
            mudSplashViews.get(slot).setAlpha(1.0F);
        }
        rewardIndex = rewardIndex + 1;
    }

	private void addTruck(TruckView truckView) {
        gameLayer.addView(truckView);
        // The truck image model is initialized immediately, so it animates from the first frame.
        truckView.truckImage.getCurrentModelInUse().setInitialized(true);
        spriteManager.addVisitor(truckView);
    }

	/**
	 * Removes the boost the overtake's accelerate added. The engine rate drops by speedBoost, and
	 * if animStep is positive and the hills are still under the 80-unit cap, each speed falls by
	 * that step. Example: a step of 13 raised speedValue by 13 and speedStep by 0.4, and both come
	 * back down here. animStep 0 means the cap was hit and nothing was added.
	 */
	private void updateAfterEscape() {
        int step = playerCar.animStep;
        EngineSoundPlayer engine = engineSound;
        engine.setPlaybackRate(engine.speed - playerCar.speedBoost);
        if (step > 0) {
            float stepF = (float) step;
            float scaledStep = DisplayUtil.scaleWidth(stepF);
            if (scrollSpeed < DisplayUtil.scaleWidth(80.0f)) {
                speedStep -= 0.4f;
                scaleA = DisplayUtil.scaleWidth(speedStep);
                scrollSpeed -= scaledStep;
                scaleB -= scaledStep;
                speedValue -= stepF;
                // The road lines are only updated when accelerate set gasBoost, meaning it wrote a
                // road-line speed.
                if (playerCar.gasBoost) {
                    roadLinesLayer.speed = scaleB;
                }
                mountainsView.speed = scaleA;
                hillsLayer.speed = scrollSpeed;
                if (gameState.mudController != null) {
                    gameState.mudController.updateMudSpeed(speedValue);
                }
                if (rewardCar != null) {
                    AnimatedFrames rewardModel = rewardCar.getCurrentModelInUse();

                    if (rewardModel != null && rewardModel.isStopped()) {
                        rewardModel.setScale(speedValue);
                    }
                }
                if (secondaryCar != null) {
                    AnimatedFrames secondaryModel = secondaryCar.getCurrentModelInUse();

                    if (secondaryModel != null && secondaryModel.isStopped()) {
                        secondaryModel.setScale(speedStep);
                    }
                }
            }
        }
        // The frame-duration changes are undone too. advanceAnimationStep lengthens the front
        // frames if they were shortened, bumpEngineSpeed does the same for the wheels, and the
        // steering wheel turns back one step.
        playerCar.advanceAnimationStep();
        playerCar.bumpEngineSpeed();
        rotateSteeringBack();
    }

	private void addPlayerCarLayer(PlayerCar playerCar) {
        this.gameLayer.addView(playerCar);
        spriteManager.addVisitor(playerCar);
    }

	/**
	 * Starts or stops the three scrolling layers, and sets the reward car's model flag to the same
	 * value when that car is running. It is called with false while the wheel menu or the wash
	 * holds the car, and with true afterwards.
	 */
	private void setControlsEnabled(boolean enabled) {
        mountainsView.setRunning(enabled);
        hillsLayer.setRunning(enabled);
        roadLinesLayer.setRunning(enabled);
        if (rewardCar != null && rewardCar.isRunning()) {

            AnimatedFrames rewardModel = rewardCar.getCurrentModelInUse();
            if (rewardModel != null) {
                rewardModel.setStopped(enabled);
            }
        }
    }

	/**
	 * When DisplayUtil coordinates are disabled, adds a transparent full-screen view. onProgress
	 * invalidates it on every call, which forces the layer to redraw.
	 */
	private void addFallbackLayer() {


        if (!DisplayUtil.isCoordsEnabled()) {
            frameCallbackView = new View(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide);
            frameCallbackView.setLayoutParams(layoutParams);
            gameLayer.addView(frameCallbackView);
            frameCallbackView.setAlpha(0.0F);
            frameTickEnabled = true;
        }
    }

    /**
     * A press accelerates once. Holding past 250 ms sets gassing, and the gasRunnable that each
     * accelerate posts keeps accelerating while gassing stays set. Release and cancel clear
     * gassing, which also drops the pending runnable. Both paths check canTouch and the gas
     * button's state rules first.
     */
    private void addGasButton(int size, float x) {
        this.gasButton = new ImageView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        this.gasButton.setLayoutParams(layoutParams);
        this.gasButton.setX(x);
        this.gasButton.setY(DisplayUtil.roundScaleHeight(570.0f));
        this.gasButton.setAlpha(0.0f);
        DisplayUtil.setBackgroundResource(this.getResources(), this.gasButton, R.drawable.policecar_button_speed_0);
        TouchHoldListener touchHoldListener = new TouchHoldListener(true) {
            @Override
            public void onReleased() {
                gameState.setGassing(false);
            }
            @Override
            public void onLongPressed() {
                Log.d(logTag, "holdingDown: gameStateController.canTouchButton(gasButton) " + gameState.canTouchButton(gasButton) + ", gameStateController.canTouch() " + gameState.canTouch());
                if (gameState.canTouch() && gameState.canTouchButton(gasButton)) {
                    gameState.setGassing(true);
                }
            }
            @Override
            public void onPressed() {
                if (gameState.canTouch() && gameState.canTouchButton(gasButton)) {
                    accelerate();
                }
            }
            @Override
            public void onCancelled() {
                gameState.setGassing(false);
            }
        };
        touchHoldListener.setLongPressDelay(250);

        this.gasButton.setOnTouchListener(touchHoldListener);
        this.touchLock.addView(this.gasButton, true);
    }

	/**
	 * Decorative wheel drawn over the gas button, with no touch listener of its own. Its rotation
	 * is changed by accelerate, updateAfterEscape and the speed resets.
	 */
	private void addSteeringWheel() {
        this.steeringWheel = new ImageView(getContext());
        int size = DisplayUtil.scaleHeightRound(185);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        this.steeringWheel.setLayoutParams(layoutParams);
        float x = this.gasButton.getX() + this.gasButton.getLayoutParams().width / 2.0f - layoutParams.width / 2.0f;
        float y = this.gasButton.getY() + this.gasButton.getLayoutParams().height / 2.0f - layoutParams.height / 2.0f;
        this.steeringWheel.setX(x);
        this.steeringWheel.setY(y);
        this.steeringWheel.setAlpha(0.0f);
        this.steeringWheel.setRotation(220.0F);
        DisplayUtil.setBackgroundResource(this.getResources(), this.steeringWheel, R.drawable.policecar_button_speed_1);
    }

    /**
     * Hill strip at a fixed top, scrolling from INITIAL_SCROLL and registered with spriteManager
     * alongside the other sprites.
     */
    private void addHills()
    {
        int y = DisplayUtil.roundScaleHeight(56.0f);

        int[] hillResIds = new int[] {
                R.drawable.car_hills_0,
                R.drawable.car_hills_1,
                R.drawable.car_hills_2,
                R.drawable.car_hills_3,
                R.drawable.car_hills_4,
        };
        this.hillsLayer = new ScrollingStrip(this.getContext());
        this.hillsLayer.setY(y);
        this.hillsLayer.init(this.getContext(), hillResIds, INITIAL_SCROLL);
        this.spriteManager.addVisitor( this.hillsLayer );
        this.gameLayer.addView(this.hillsLayer);
    }

	/**
	 * The mud, overtake, wash and wheel buttons share one pattern: a highlight touch listener
	 * forwards the press to gameState.onButtonClicked, which applies the touch flag and the state
	 * rules.
	 */
	private void addMudButton(int size, float x, int y) {

        mudButton = new ImageView(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        mudButton.setLayoutParams(layoutParams);
        mudButton.setX(x);
        mudButton.setY(y);
        mudButton.setAlpha(0.0F);
        DisplayUtil.setBackgroundResource(getResources(), mudButton, R.drawable.car_button_mud);
        View.OnTouchListener onTouchListener = new HighlightTouchListener(true) {
            @Override
            public void onPressed(View view) {
                gameState.onButtonClicked(mudButton);
            }
        };
        mudButton.setOnTouchListener(onTouchListener);
        touchLock.addView(mudButton, true);
    }

	private void addOvertakeButton(int size, float x, int y) {
        FrameLayout.LayoutParams layoutParams;
        overtakeButton = new ImageView(getContext());
        layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        overtakeButton.setLayoutParams(layoutParams);
        overtakeButton.setX(x);
        overtakeButton.setY(y);
        overtakeButton.setAlpha(0.0F);
        DisplayUtil.setBackgroundResource(getResources(), overtakeButton, R.drawable.car_button_overtake);
        View.OnTouchListener onTouchListener = new HighlightTouchListener(true) {


            @Override
            public void onPressed(View view) {

                gameState.onButtonClicked( overtakeButton);
            }
        };

        overtakeButton.setOnTouchListener(onTouchListener);
        touchLock.addView(overtakeButton, true);
    }

    /**
     * The road sits directly above the dashboard, so addDashboard must run first.
     */
    private void addRoad() {
        this.roadView = new ImageView(getContext());
        DisplayUtil.setBackgroundResource(getResources(), this.roadView, R.drawable.car_road);
        int height = DisplayUtil.scaleHeightRound(137);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, height, Gravity.TOP | Gravity.START);
        this.roadView.setX(0.0f);
        this.roadView.setY(this.dashboardView.getY() - height);
        this.roadView.setLayoutParams(layoutParams);
        this.gameLayer.addView(this.roadView);
    }

    private void addRoadLines()
    {
        int y = DisplayUtil.roundScaleHeight(481.0f);
        int[] roadLinesResIds = new int[] {
                R.drawable.car_road_lines_0,
                R.drawable.car_road_lines_1,
        };

        this.roadLinesLayer = new ScrollingStrip(this.getContext());
        this.roadLinesLayer.setY(y);
        this.roadLinesLayer.init(this.getContext(), roadLinesResIds, INITIAL_SCALE_B);
        this.spriteManager.addVisitor( this.roadLinesLayer);
        this.gameLayer.addView(this.roadLinesLayer);
    }

	private void addWashButton(int size, float x, int y)
    {
        FrameLayout.LayoutParams layoutParams;
        View.OnTouchListener onTouchListener;
        washButton = new ImageView(getContext());
        layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        washButton.setLayoutParams(layoutParams);
        washButton.setX(x);
        washButton.setY(y);
        washButton.setAlpha(0f);
        DisplayUtil.setBackgroundResource(getResources(), washButton, R.drawable.car_button_wash_alt1);
        onTouchListener = new HighlightTouchListener(true) {

            @Override
            public void onPressed(View view) {

                gameState.onButtonClicked( washButton);
            }
        };

        washButton.setOnTouchListener(onTouchListener);
        touchLock.addView(washButton, true);
    }

    private void addWheelButton(int size, float x, int y) {
        FrameLayout.LayoutParams layoutParams;
        View.OnTouchListener onTouchListener;
        wheelButton = new ImageView(getContext());
        layoutParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START);
        wheelButton.setLayoutParams(layoutParams);
        wheelButton.setX(x);
        wheelButton.setY(y);
        wheelButton.setAlpha(0.0f);
        DisplayUtil.setBackgroundResource(getResources(), wheelButton, R.drawable.car_button_wheel);
        onTouchListener = new HighlightTouchListener(true) {
            @Override
            public void onPressed(View view) {

                gameState.onButtonClicked( wheelButton);
            }
        };

        wheelButton.setOnTouchListener(onTouchListener);
        touchLock.addView(wheelButton, true);
    }

    /**
     * Steps a scaled speed down by 0.1 scaled units, half the ramp-up step, while it is above min,
     * and may end just below min. Example: with min 7.4 and value 7.45 the result is 7.35, which
     * then stays.
     */
    private float rampDown(float current,float min) {
        float value = current;
        if (value > min) {
            value -= DisplayUtil.scaleWidth(0.1f);
        }
        return value;
    }
    /**
     * Same as rampDown but for unscaled values, with an unscaled step of 0.1.
     */
    private float rampDownStep(float current,float min) {
        float value = current;
        if (value > min) {
            value -= 0.1f;
        }
        return value;
    }

	/**
	 * Undoes one 20-degree forward step while the rotation is at most 500.
	 */
	private void rotateSteeringBack() {
        float rotation = steeringWheel.getRotation();
        if (rotation <= 500.0F) {
            steeringWheel.setRotation(rotation - 20.0F);
        }
    }



    /**
     * Arms the ramp-down in onFinished only when the hills are above their start speed. The wash
     * calls this once its right edge is within 80% of the screen width.
     */
    private void decreaseScrollIfNeeded() {
        if (scrollSpeed > INITIAL_SCROLL) {
            Log.d(logTag, "decreaseScrollIfNeeded: will not decreaes");
            decreasing = true;
        }
    }

	/**
	 * Starts an overtake. gear 1 makes the following accelerate use the larger step of 13,
	 * resetState clears the previous boost bookkeeping, and pickMode chooses which obstacle
	 * enters. The car moves out 360 ms later, and the obstacle's listener brings it back through
	 * animateCarEscape once the obstacle has passed.
	 */
	private void startOvertake() {
        playerCar.gear = 1;
        playerCar.resetState();
        int mode = gameState.pickMode();
        // Modes 0 to 5 map to the oncoming car, truck, fire truck, bus, ice cream truck and police
        // car. Any other value spawns nothing and leaves activeObstacle unchanged.
        switch (mode) {
            case 0: {
                activeObstacle = spawnOncomingCar();
                break;
            }
            case 1: {
                activeObstacle = spawnTruck();
                break;
            }
            case 2: {
                activeObstacle = spawnSirenCar();
                break;
            }
            case 3: {
                activeObstacle = spawnHornCar();
                break;
            }
            case 4: {
                activeObstacle = spawnIceCreamTruck();
                break;
            }
            case 5: {
                activeObstacle = spawnPoliceCar(this.gameState.overtakeMode);
				GameStateController controller = this.gameState;
                // alternate between the two police car variants
                controller.overtakeMode = controller.overtakeMode != 0 ? 0 : 1;
                break;
            }
        }
        accelerate();


        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (PoliceCarFragment2.this.getActivity() != null) {
                    animateCarExit();
                }
            }
        };
        handler.postDelayed(r, 360L);

    }

	/**
	 * Applies one gas step: 13 on the first press of an overtake (gear 1, reset to 0 here),
	 * otherwise 7. While the hills are under 80 scaled units, speedStep rises by 0.4 and the
	 * mountains follow it, the hills and road lines rise by the scaled step, and speedValue rises
	 * by the raw step. animStep records the applied step (0 if capped) so updateAfterEscape can
	 * take it back.
	 */
	private void accelerate() {
        int appliedStep = 0;
        decreasing = false;
        int step;
        if (this.playerCar.gear == 1) {
            step = 13;
            this.playerCar.gear = 0;
        } else {
            step = 7;
        }

        float accel = step;
        float scaledAccel = DisplayUtil.scaleWidth(accel);

        // Engine pitch climbs by 0.1 per press until the rate reaches 1.8. speedBoost records
        // whether this press added it, so updateAfterEscape can subtract it.
        if (engineSound.speed < 1.8F) {
            playerCar.speedBoost = 0.1f;
            engineSound.setPlaybackRate(engineSound.speed + 0.1f);
        } else {
            playerCar.speedBoost = 0.0f;
        }
        this.rotateSteeringForward();
        this.playerCar.switchToGasSprite();
        if (scrollSpeed < DisplayUtil.scaleWidth(80.0f)) {
            speedStep += 0.4f;
            scaleA = DisplayUtil.scaleWidth(speedStep);
            scrollSpeed += scaledAccel;
            float newScaleB = scaleB + scaledAccel;
            scaleB = newScaleB;
            speedValue += accel;
            // The road-line speed is written only while scaleB is below MAX_ROAD_LINES_SPEED, and
            // gasBoost marks that such a write happened.
            if (newScaleB < MAX_ROAD_LINES_SPEED) {
                roadLinesLayer.speed = Math.min(newScaleB, MAX_ROAD_LINES_SPEED);
                roadLinesLayer.speed = scaleB;
                if (roadLinesLayer.speed > MAX_ROAD_LINES_SPEED) {
                    roadLinesLayer.speed = MAX_ROAD_LINES_SPEED;
                } else {
                    playerCar.gasBoost = true;
                }
            }
            mountainsView.speed = scaleA;
            hillsLayer.speed = scrollSpeed;
            if (gameState.mudController != null) {
                gameState.mudController.updateMudSpeed(speedValue);
            }
            if (rewardCar != null) {
                AnimatedFrames rewardModel = rewardCar.getCurrentModelInUse();

                if (rewardModel != null && rewardModel.isStopped()) {
                    rewardModel.setScale(speedValue);
                }
            }
            if (secondaryCar != null) {
                AnimatedFrames secondaryModel = secondaryCar.getCurrentModelInUse();

                if (secondaryModel != null && secondaryModel.isStopped()) {
                    secondaryModel.setScale(speedStep);
                }
            }
            appliedStep = step;
        }
        // The front frames shorten on every other press, through speedUpAnimation's toggle, and
        // the wheel frames on every press.
        playerCar.speedUpAnimation();
        playerCar.slowAnimation();
        // Posting gasRunnable after each step is what chains repeated steps while gas is held.
        handler.postDelayed(gasRunnable, 360L);
        DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.gas2));
        playerCar.animStep = appliedStep;
    }

	/**
	 * Runs once, from onDropped after the last piece. The car is added invisibly and the rest is
	 * posted to run on the handler after the drop handling returns. Inside, placeRewardViews sets
	 * rewardCar and secondaryCar and layoutButtons creates the steering wheel before
	 * applySpeedDefaults uses them, and startDriving2 creates the stars whose y animateLayoutIn
	 * reads.
	 */
	private void addPlayerCar() {
        this.gameState.overtakeMode = 0;
        this.playerCar = new PlayerCar(this.getContext());
        this.playerCar.setupDefaultSprite0( this.spriteManager);
        if (!DisplayUtil.isCoordsEnabled()) {
            this.playerCar.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        this.playerCar.setOnTouchListener(new PressReleaseListener() {
            // The first tap always plays the first horn; later taps pick one of the three at
            // random.
            boolean firstHonk = true;
            final int[] hornSounds = {R.raw.car_horn_1_real, R.raw.car_horn_2, R.raw.car_horn_3};

            @Override
            public void onTap(View view) {
                int s;
                if (firstHonk) {
                    s = 0;
                    firstHonk = false;
                } else {
                    s = DisplayUtil.nextRandom(3);
                }
                DisplayUtil.playSound(soundPool, soundIdMap.get(hornSounds[s]));
            }

        });

        // The car is registered in touchLock before the badge overlay.
        this.touchLock.addViewBefore(this.playerCar, this.touchOverlay, true);
        this.playerCar.setX(DisplayUtil.roundScaleWidth(-35.0f));
        this.playerCar.setY(DisplayUtil.roundScaleHeight(200.0f));
        this.playerCar.setAlpha(0.0f);
        this.gameLayer.addView(this.playerCar);
        this.handler.post(new Runnable() {
            @Override
            public void run() {

                if (PoliceCarFragment2.this.getActivity() != null) {
                    PoliceCarFragment2.this.playerCar.setAlpha(1.0f);
                    PoliceCarFragment2.this.startDriving2();
                    placeRewardViews();
                    removePuzzleBackground();
                    layoutButtons();
                    applySpeedDefaults();
                    animateLayoutIn();
                    PoliceCarFragment2.this.carBadge.bringToFront();
                    PoliceCarFragment2.this.carBadge.invalidate();
                }
            }
        });
    }

	/**
	 * Full-screen wheel picker with six choices in two rows of three; each tile's tag is its
	 * index, which becomes the wheel type. On narrow screens the width splits into three tiles and
	 * four gaps of 0.5% width. Example: width 1136 gives gap 5 and tile width 372, with tiles at
	 * left 5, 382 and 759. The rows are centred vertically with a 1-unit gap.
	 */
	private void addWheelMenu()
    {
        if(this.wheelsOverlay == null) {
            FrameLayout.LayoutParams layoutParams;
            this.wheelsOverlay = new FrameLayout(getContext());
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                       FrameLayout.LayoutParams.MATCH_PARENT,
                                       Gravity.TOP | Gravity.START);
            this.wheelsOverlay.setLayoutParams(layoutParams);
            Resources resources = getResources();
            DisplayUtil.setBackgroundResource(resources, this.wheelsOverlay, R.drawable.iphone5_background_wheels);
            int screenWidth = DisplayUtil.screenLongSide;
            int spaceWidth = (int) (screenWidth * 0.005);
            int spaceHeight = (int) (screenWidth * 0.005);
            int wheelWidth;
            // On wide screens the divisor is 3.5 instead of 3, and spaceHeight becomes the left
            // margin: half of the width left over by three tiles.
            if (DisplayUtil.isWideScreen) {

                int availableWidth = DisplayUtil.screenLongSide;
                int doubleSpaceWidth = spaceWidth * 2;
                int doubleSpaceHeight = spaceHeight * 2;
                wheelWidth = (int) ((availableWidth - doubleSpaceWidth - doubleSpaceHeight) / 3.5f + .5f);
                spaceHeight = (int) ((availableWidth - (doubleSpaceWidth - doubleSpaceHeight + wheelWidth * 3)) / 2f + .5f);
            } else {
                wheelWidth = (int) ((DisplayUtil.screenLongSide - spaceWidth * 2 - spaceHeight * 2) / 3.0f + .5f);
            }
            int wheelHeight = DisplayUtil.calcHeightFromWidth(this.getResources(), wheelWidth, R.drawable.car_button_wheel_0);
            int freeHeight = DisplayUtil.screenShortSide - wheelHeight * 2;
            int rowGap = (int) (spaceWidth * 0.1f + .5f);
            int top = (int) ((freeHeight - rowGap) / 2.0f + .5f) + 0;
            int spaceBetweenWheels = spaceWidth + wheelWidth;
            this.wheelViews = new ArrayList<>();
            // A tap clears the menu, applies the chosen wheels, restores the start speeds,
            // restarts the layers and removes STATE_SELECT_WHEELS, so the other buttons respond
            // again.
            View.OnTouchListener wheelListener = new PressReleaseListener() {
                @Override
                public synchronized void onTap(View view) {
                    DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.buttonclick));
                        clearWheelMenu();
                        playerCar.setWheels((Integer) view.getTag(),
                                            spriteManager);
                        applySpeedDefaults();
                        setControlsEnabled(true);
                        gameState.removeState(GameState.STATE_SELECT_WHEELS);
                }
            };
            int[] wheelDrawableId = new int[] {
                    R.drawable.car_button_wheel_0,
                    R.drawable.car_button_wheel_1,
                    R.drawable.car_button_wheel_2,
                    R.drawable.car_button_wheel_3,
                    R.drawable.car_button_wheel_4,
                    R.drawable.car_button_wheel_5 };
            int left = spaceHeight;
            int n = 0;

            for (int i = 0; i < 6; ++i) {
                int drawableResId = wheelDrawableId[i];

                ImageView wheelView = new ImageView(getContext());
                this.wheelViews.add(wheelView);
                wheelView.setTag(Integer.valueOf(n) );
                DisplayUtil.setBackgroundResource(resources, wheelView, drawableResId);
                this.wheelsOverlay.addView(wheelView, 0);
                // three wheels per row
                if (n > 0 && n % 3 == 0) {
                    top += wheelHeight + rowGap;
                    left = spaceHeight;
                }

                wheelView.setOnTouchListener(wheelListener);
                this.touchLock.addView(wheelView, true);
                layoutParams = new FrameLayout.LayoutParams(wheelWidth, wheelHeight, Gravity.TOP | Gravity.START);

                layoutParams.setMargins(left, top, 0, 0);
                wheelView.setLayoutParams(layoutParams);
                left += spaceBetweenWheels;
                ++n;
            }
            this.gameLayer.addView(this.wheelsOverlay);
            // Scrolling stops while the menu is shown; the tap handler restarts it.
            this.setControlsEnabled(false);
        }
    }

	/**
	 * Plays a mud hit on the car. The overlay is created on first use; later hits stop it so it
	 * replays. Faster hills shorten the frame duration to 6 from 30 scaled units and to 5 from 46.
	 * Below 30 the previous duration remains, which is 7 on a new overlay.
	 */
	private void applyMudStage(PoliceCarFragment2.MudCar mudCar)
    {
        if(mudCar.mudOverlay == null) {
            attachMudSplash(mudCar);
        }
        else {
            mudCar.mudOverlay.stopAnimations();
        }
        if (this.scrollSpeed >= DisplayUtil.scaleWidth(46.0F)) {
            mudCar.mudOverlay.getCurrentModelInUse().setFrameDuration(5);
        } else if (this.scrollSpeed >= DisplayUtil.scaleWidth(30.0F)) {
            mudCar.mudOverlay.getCurrentModelInUse().setFrameDuration(6);
        }
        mudCar.mudOverlay.setAlpha(1.0F);
        mudCar.mudOverlay.getCurrentModelInUse().setInitialized(true);
        DisplayUtil.playSound(this.soundPool,
                              this.soundIdMap.get(R.raw.a041510631_water_splash));
    }

    /**
     * Opening star effect when driving begins. The fragment listens to it and the magic wand sound
     * plays alongside.
     */
    private void startDriving2() {

        magicStarsView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DisplayUtil.scaleWidthRound(748),
                DisplayUtil.scaleHeightRound(372),
                                   Gravity.TOP | Gravity.START);

        magicStarsView.setLayoutParams(layoutParams);
        magicStarsView.setX(DisplayUtil.roundScaleWidth(215.0f));
        magicStarsView.setY(DisplayUtil.roundScaleHeight(174.0f));
        AnimatedFrames model = new AnimatedFrames();
        int[] resId = new int[]{
                R.drawable.firetruck_magic_stars_0,
                R.drawable.firetruck_magic_stars_1,
                R.drawable.firetruck_magic_stars_2,
                R.drawable.firetruck_magic_stars_3,
                R.drawable.firetruck_magic_stars_4};
        model.setFrameResIds(resId);
        // The frame order plays frames 1 to 4, returns to 0, then shows frame 1 twice more.
        int[] frameOrder = new int[]{1, 2, 3, 4, 0, 1, 1};
        model.setFrameOrder(frameOrder);
        model.setToFrame(0);
        model.setFrameDuration(8);
        model.setInitialized(true);
        model.setReversed(true);
        this.magicStarsView.setModels(model);
        magicStarsView.onFinished();
        magicStarsView.addListener2(this);
        gameLayer.addView(magicStarsView);
        DisplayUtil.createMediaPlayer(getContext(), R.raw.magic_wand).start();
        spriteManager.addVisitor(magicStarsView);
    }

    /**
     * Creates the wash, registers it with spriteManager like the other animated parts, and sets it
     * running. startIncreasing then ramps the speeds up while the wash approaches.
     */
    private void startWash() {
        carWash = new CarWash();
        carWash.setupWash();
        spriteManager.addVisitor(carWash);
        carWash.setRunning2(true);
        startIncreasing();
    }

	/**
	 * Requires both rewardCar and secondaryCar, which placeRewardViews sets from pieces 5 and 1.
	 */
	private void setCarsRunning(boolean running) {
        rewardCar.getCurrentModelInUse().setStopped(running);
        secondaryCar.getCurrentModelInUse().setStopped(running);
    }

    /**
     * Builds the puzzle part and the static scenery, and the call order matters. The dashboard
     * comes before the road and lines that read its y, and the tray before setupPieces reads its
     * layout. addMudSplashes runs before setupPieces, whose revealNextPiece reads mudSplashViews.
     * addSteeringButtons creates the overlay that addPlayerCar later inserts before.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frm = inflater.inflate(R.layout.police_car_view, container,
                                    false);

        gameLayer = frm.findViewById(R.id.layer6);
        gameLayer.setClipChildren(false);
        scaleA = INITIAL_SCALE_A;
        scrollSpeed = INITIAL_SCROLL;
        scaleB = INITIAL_SCALE_B;
        speedValue = 9.0F;
        dragOffsetY = DisplayUtil.roundScaleHeight(-128.0F);
        increasing = false;
        decreasing = false;
        unusedOffset = 0;
        soundManager = new SoundPlayer();
        soundManager.start();
        gameState = new GameStateController();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MusicPlayer.stopMusic();
            }
        };
        // Stops the menu music 520 ms after the view is created.
        handler.postDelayed(r, 520L);
        focusTracker = new FocusStateTracker(this);
        rewardIndex = 0;
        nextLayerIndex = 6;
        levelConfig = PieceType.PUZZLE_4.getPuzzleInfo();
        pieceResIds = levelConfig.getSmallImages();
        carDrawableIds = levelConfig.getLargeImages();

        this.rewardEnabled= new boolean[] {
                false,
                true,
                false,
                false,
                false,
                true,

                false,
                false,
                false,
                false,
                false,
        };
        this.carPoints = levelConfig.getPieceSizes();
        this.mudResIds = levelConfig.getBaseImages();
        this.pieceTargets =  levelConfig.getScatterPositions() ;
        this.soundIds= levelConfig.getSoundEffects();
        this.pieceCount = pieceResIds.length;
        this.piecesPlaced = 0;

        this.pieceOffsets = levelConfig.getTargetPositions();
        this.pieceSlots = levelConfig.getLinkedPieces();
        loadSounds();
        setBackground();
        touchLock = new TouchLock();
        dragController = new DragController(getContext());
        gameLayer.setDragController(dragController);
        gameLayer.setNonDragController(touchLock);
        spriteManager = AnimatorFactory.create(this, getContext());
        addDashboard();
        addMountains();
        addHills();
        addRoad();
        addRoadLines();
        addFallbackLayer();
        addPuzzleBackground();
        addMudSplashes();
        setupPieces();
        addSteeringButtons();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) puzzleBackgroundView.getLayoutParams();
        // Drags are bounded by the tray's rectangle, built from its margins and size.
        dragController.setTouchBounds(new Rect( params.leftMargin,params.topMargin, params.width + params.leftMargin,params.height + params.topMargin));
        musicPlayer = new BgMusicPlayer(
                getContext(),
               R.raw.a024465452_carefree_ukulele_fun_short,
                R.raw.a024465452_carefree_ukulele_fun_short,
                0.5f, 0.5f);

        gasRunnable = new Runnable() {
            @Override
            public void run()
            {
                if (PoliceCarFragment2.this.getActivity() != null) {
                    Log.d(logTag, "run: kommer den hit gameStateController.gassing " + gameState.gassing);
                    if (gameState.gassing && gameState.canTouch() && gameState.canTouchButton(gasButton)) {
                        accelerate();
                    }
                }
            }
        };
        return frm;
    }

    /**
     * Tears everything down in one pass. spriteManager stops with a full release, all view
     * backgrounds are recycled, and the placed and draggable piece lists are cleared. The music,
     * engine and sound pool are then released and nulled, and the wheel menu is cleared last.
     */
    @Override
	public void onDestroyView() {
        super.onDestroyView();
        this.spriteManager.handleCommand(CarAction.STOP_AND_FULL_RELEASE, this.focusTracker);
        if(gameLayer != null) {
            DisplayUtil.recycleViewBackground(this.gameLayer);
        }
        DisplayUtil.recycleViewBackground(roadView);
        if (carBadge != null) {
            DisplayUtil.recycleViewBackground(carBadge);
        }
        if(rewardViews != null) {
            for(View view : rewardViews) {
                DisplayUtil.recycleViewBackground(view);
            }
            rewardViews.clear();
            rewardViews = null;
        }
        if(pieceViews != null) {
            for(DragItem item : pieceViews) {
                View view = (View) item.getView().get();
                if (view != null) {
                    DisplayUtil.recycleViewBackground(view);
                }
            }
            pieceViews.clear();
            pieceViews = null;
        }
        if(musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        if(engineSound != null) {
            engineSound.release();
            engineSound = null;
        }
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;

        }

        if(dashboardView != null) {
            DisplayUtil.recycleViewBackground(dashboardView );
        }
        if(puzzleBackgroundView != null) {
            DisplayUtil.recycleViewBackground(puzzleBackgroundView);
        }
        if(wheelButton != null) {
            DisplayUtil.recycleViewBackground(wheelButton);
        }
        if(overtakeButton != null) {
            DisplayUtil.recycleViewBackground(overtakeButton);
        }
        if(mudButton != null) {
            DisplayUtil.recycleViewBackground(mudButton);
        }
        if(washButton != null) {
            DisplayUtil.recycleViewBackground(washButton);
        }

        gameState.reset();
        this.soundManager.shutdown();
        this.clearWheelMenu();
    }

    @Override
	public void onPause() {
        super.onPause();
        focusTracker.onFocusEvent(FocusStateTracker.FocusState.pause);
        // isRemoving() decides between a full stop with release and a plain pause; in the full-stop
        // case the handler's queued callbacks are also dropped.
        if(this.isRemoving() ) {
            gameLayer.setClipChildren(true);
            if (DisplayUtil.isSoundEnabled()) {
                ViewCompat.setClipBounds(gameLayer, new Rect(0, 0, DisplayUtil.screenLongSide, DisplayUtil.screenShortSide));
            } else {
                if (rewardCar != null) {
                    rewardCar.setAlpha(0.1f);
                }
                if (secondaryCar != null) {
                    secondaryCar.setAlpha(0.1f);
                }
            }
            handler.removeCallbacksAndMessages(null);
            spriteManager.handleCommand(CarAction.STOP_AND_SOFT_RELEASE, focusTracker);

        } else {
            spriteManager.handleCommand(CarAction.PAUSE, focusTracker);
        }
        // The engine, effects and music are paused in both cases. onResume resumes the engine and
        // effects, and onPaused restarts the music.
        EngineSoundPlayer engineSound = this.engineSound;
        if (engineSound != null) {
            engineSound.pause();
        }
        soundPool.autoPause();
        musicPlayer.pause();
    }

    @Override
    public View createContentView() {
        return this.gameLayer;
    }

    /**
     * Music is not resumed here; onPaused calls startPlayback on it.
     */
    @Override
	public void onResume() {
        super.onResume();
        focusTracker.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
        soundPool.autoResume();
        EngineSoundPlayer engineSound = this.engineSound;
        if (engineSound != null) {
            engineSound.resume();
        }
    }

    @Override
	public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

    }

    /**
     * Invalidates the fallback view on each call when addFallbackLayer created it.
     */
    @Override
    public void onProgress(double progress) {
        if (this.frameTickEnabled) {
            if (!DisplayUtil.isCoordsEnabled()) {
                this.frameCallbackView.invalidate();
            }
        }
    }

    @Override
    public void onFrame(UpdateListener listener) {
    }

    /**
     * Grows the picked piece to its drag scale over 200 ms and plays the pickup sound.
     */
    @Override
    public void onPicked(DragItem item) {
            View view = (View) item.getView().get();
            if (view != null) {
                DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.pickup_1));
                view.animate().scaleX(item.getScaleX()).scaleY(item.getScaleY()).setDuration(200L).start();
            }
    }

    /**
     * Handles a piece landing on target targetId. The drag item is disabled, that target's
     * placeholder is hidden, and a view with the target's large image is added at the target's
     * bounds, stacked at nextLayerIndex. The placed view replays the target's sound on touch.
     * After the last piece the driving part starts; otherwise the next piece is revealed.
     */
    @Override
    public void onDropped(DragItem item, DropTarget target) {
        item.setEnabled(false);
        ++piecesPlaced;
        int targetId = target.targetId;
        int soundId = soundIds[targetId];
        mudSplashViews.get(targetId).setAlpha(0.0F);
        GameImageViewInterpolated pieceView = new GameImageViewInterpolated(getContext());
        DisplayUtil.setBackgroundDrawable(pieceView,
                                          DisplayUtil.getDrawable(getResources(), carDrawableIds[target.targetId]));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), Gravity.TOP | Gravity.START);
        pieceView.setX(target.bounds.left);
        pieceView.setY(target.bounds.top);
        pieceView.setLayoutParams(layoutParams);
        gameLayer.addView(pieceView, this.nextLayerIndex++);
        if(rewardViews == null) {
            rewardViews = new ArrayList<>();
        }
        rewardViews.add(pieceView);
        pieceView.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View view, float x, float y) {
                if(getActivity() != null) {
                    soundManager.playSound(getContext(), soundId);
                }
            }
        });
        if(!DisplayUtil.isCoordsEnabled()) {
            pieceView.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchLock.addViewBefore(pieceView, touchOverlay, true);
        soundManager.playSound(getContext(), soundId);
        // On completion the badge overlay is disabled, a success sound plays at 75% volume, and
        // addPlayerCar begins the switch to driving.
        if(piecesPlaced == pieceCount) {
            setTouchOverlayVisible(false);
            soundManager.playSoundWithVolume(getContext(),
                                             R.raw.sucess6_short_extreme,
                                             0.75f);
            addPlayerCar();
        }
        else {
            revealNextPiece();
        }

    }

    @Override
    public void onAnimationStarted(UpdateListener listener)
    {
    }

    @Override
    public void onAnimationPaused(UpdateListener listener)
    {
    }

    @Override
    public void onStateChanged(UpdateListener listener) {
    }

    @Override
    public void onEntered(DragItem item, DropTarget target) {
    }

    @Override
    public void onFrameAttached(ViewRegistry registry) {
    }

    /**
     * When the opening stars finish, they leave spriteManager at once and the badge overlay is
     * enabled again; the view itself is removed on the handler.
     */
    @Override
    public void onModelEvent(UpdateListener target, int slot, AnimationEvent animationEvent) {
        if (animationEvent == AnimationEvent.ANIMATION
                && target == magicStarsView) {
            spriteManager.removeVisitor(target);
            setTouchOverlayVisible(true);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {

                        gameLayer.removeView( magicStarsView );
                    }
                }
            };
            handler.post(r);
        }
    }

    @Override
    public void onAnimationEnd2(UpdateListener listener) {
    }

    /**
     * Forwards focus changes to focusTracker as the matching FocusState.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            focusTracker.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedFocused);
        } else {
            focusTracker.onFocusEvent(FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
        }
    }

    @Override
    public void onAnimationResumed(UpdateListener listener) {
    }

    @Override
    public void onFrameDetached(ViewRegistry registry) {
    }

    /**
     * Steps all five speeds once per call. While increasing, each moves toward its ceiling by 0.2
     * (scaled for the layer speeds); otherwise, while decreasing, each moves down toward its start
     * value by 0.1. Any change above 0.001 pushes the speeds out, and a call where nothing moved
     * ends the ramp. Example: a speedValue of 9.25 ramps down to 9.15, 9.05 and 8.95, then stays.
     */
    @Override
    public void onFinished() {
        String message;
        if (increasing) {
            boolean changed = false;
            float previousScaleA = this.scaleA;
            this.scaleA = this.rampUp(previousScaleA, MAX_STEP_A);
            if (Math.abs(previousScaleA - this.scaleA) > 0.001f) {
                changed = true;
            }
            float previousScroll = this.scrollSpeed;
            this.scrollSpeed = this.rampUp(previousScroll, SCROLL_LIMIT);
            if (Math.abs(previousScroll - this.scrollSpeed) > 0.001f ) {
                changed = true;
            }
            float previousScaleB = this.scaleB;
            this.scaleB = this.rampUp(previousScaleB, MAX_SCALE_B );
            if (Math.abs(previousScaleB - this.scaleB) > 0.001f ) {
                changed = true;
            }
            float previousSpeed = this.speedValue;
            this.speedValue = this.rampUpStep(previousSpeed, 20.6f);
            if (Math.abs(previousSpeed - this.speedValue) > 0.001f ) {
                changed = true;
            }
            float previousStep = this.speedStep;
            this.speedStep = this.rampUpStep(previousStep, 1.6f);
            if (Math.abs(previousStep - this.speedStep) > 0.001f ) {
                changed = true;
            }

            if (changed) {
                this.applySpeedToViews();
                return;
            }
            increasing = false;
            message = "update: stopped increase";
        } else {
            if (!decreasing) {
                return;
            }
            boolean changed = false;
            float previousScaleA = this.scaleA;
            this.scaleA = this.rampDown(previousScaleA, INITIAL_SCALE_A);
            if (Math.abs(previousScaleA - this.scaleA) > 0.001f ) {
                changed = true;
            }
            float previousScroll = this.scrollSpeed;
            this.scrollSpeed = this.rampDown(previousScroll, INITIAL_SCROLL );
            if (Math.abs(previousScroll - this.scrollSpeed) > 0.001f) {
                changed = true;
            }
            float previousScaleB = this.scaleB;
            this.scaleB = this.rampDown(previousScaleB, INITIAL_SCALE_B );
            if (Math.abs(previousScaleB - this.scaleB) > 0.001f ) {
                changed = true;
            }
            float previousSpeed = this.speedValue;
            this.speedValue = this.rampDownStep(previousSpeed, 9.0f);
            if (Math.abs(previousSpeed - this.speedValue) > 0.001f) {
                changed = true;
            }
            float previousStep = this.speedStep;
            this.speedStep = this.rampDownStep(previousStep, 1.4f);
            if (Math.abs(previousStep - this.speedStep) > 0.001f ) {
                changed = true;
            }
            if (changed) {
                this.applySpeedToViews();
                message = "update: decarase";
            }
            else {
                decreasing = false;
                message = "update: stopped decrease";
            }
        }
        Log.d(logTag, message);
    }


    @Override
    public void onReleased(DragItem item) {
    }

    @Override
    public void onExited(DragItem item, DropTarget target) {
    }

    /**
     * Restarts spriteManager with START and resumes the background music.
     */
    @Override
    public void onPaused() {
        this.spriteManager.handleCommand(CarAction.START, this.focusTracker);
        this.musicPlayer.startPlayback();
    }

    /**
     * Pool of at most two mud cars, created on demand and reused once inactive.
     * GameStateController creates the pool on the first mud click and calls it from there.
     */
    private class TrafficMudPool {
        private MudCar[] mudCars = new MudCar[2];

        public TrafficMudPool() {
        }

        /**
         * A slot may be used only when the other slot is empty or inactive, or when its car is
         * already left of screen centre, which spaces the two cars apart. An empty slot gets a new
         * car inserted just below the player car, an inactive car is reused, and otherwise null is
         * returned. Example: slot 0 active at x 900 on a 1136 screen, with slot 1 empty, returns
         * null.
         */
        private synchronized MudCar obtainFreeCar() {
            for (int i = 0; i < mudCars.length; i++) {
                MudCar other = mudCars[i == 0 ? 1 : 0];
                MudCar current = mudCars[i];
                if (other == null || !other.active.get() || other.getX() < DisplayUtil.screenLongSide / 2.0F) {
                    if (current == null) {
                        MudCar created = new MudCar(getContext());
                        created.initMudCar();
                        mudCars[i] = created;
                        int index = gameLayer.indexOfChild(playerCar);
                        gameLayer.addView(created, index);
                        spriteManager.addVisitor(created);
                        return created;
                    }
                    if (!current.active.get()) {
                        return current;
                    }
                }
            }
            return null;
        }

        /**
         * Places the car at the right edge, vertically centred on the road plus 7 scaled units,
         * re-arms stage 1 and marks it active. MUD is removed whether or not a car was free, so
         * the button responds again at once.
         */
        public void dispatchMudCar() {
            MudCar car = obtainFreeCar();
            if (car != null) {
                car.setX(DisplayUtil.screenLongSide - DisplayUtil.roundScaleWidth(30.0F));
                car.setY(roadView.getY() + roadView.getHeight() / 2.0F - car.getLayoutParams().height / 2.0F
                        + DisplayUtil.roundScaleHeight(7.0F));
                AnimatedFrames model = car.getCurrentModelInUse();
                if (model != null) {
                    car.stage = 1;
                    model.setScale(speedValue);
                    car.stopCurrentModel();
                    model.setStopped(true);
                    car.active.set(true);
                }
            }
            gameState.removeState(GameState.MUD);
        }

        /**
         * Called once a mud car has fully left the screen; it flips the car's model flag and marks
         * the car free for reuse.
         */
        public synchronized void clearMud(MudCar car) {
            car.getCurrentModelInUse().setStopped(false);
            Log.d(logTag, "doMud:  model speed x " + car.getCurrentModelInUse().getRotationX());
            car.active.set(false);
        }

        /**
         * Only active cars follow the speed change.
         */
        public synchronized void updateMudSpeed(float speed) {
            for (MudCar car : mudCars) {
                if (car != null && car.active.get()) {
                    AnimatedFrames model = car.getCurrentModelInUse();
                    if (model != null) {
                        model.setScale(speed);
                    }
                }
            }
        }
    }

    /**
     * Removes a kept reward view once it has scrolled fully off the left edge. It holds only weak
     * references, so the listener does not keep the view, layout or registry reachable. Flipping
     * the model flag means the removal runs only once.
     */
    private static class OffscreenRemover extends AbstractAnimationListener {
        private final WeakReference<GameImageViewInterpolated> interpolatedRef;
        private final WeakReference<FrameLayout> layoutRef;
        private final WeakReference<ViewRegistry> controllerRef;

        public OffscreenRemover(
                GameImageViewInterpolated interpolated,
                FrameLayout layout,
                ViewRegistry registry) {
            interpolatedRef = new WeakReference<>(interpolated);
            layoutRef = new WeakReference<>(layout);
            controllerRef = new WeakReference<>(registry);
        }

        private boolean isOffScreen(AnimatedFrames model, View view) {
            return model.isStopped() && view.getX() <= -view.getWidth();
        }

        @Override
        public void onFrame(UpdateListener listener) {
        }

        @Override
        public void onStateChanged(UpdateListener listener) {
            GameImageViewInterpolated interpolated = interpolatedRef.get();
            if (interpolated != null) {
                AnimatedFrames model = interpolated.getCurrentModelInUse();
                if (model != null && this.isOffScreen(model, interpolated)) {
                    model.setStopped(false);
                    ViewGroup layout = this.layoutRef.get();
                    if (layout != null) {
                        layout.removeView(interpolated);
                    }

                    ViewRegistry registry = this.controllerRef.get();
                    if (registry != null) {
                        registry.removeVisitor(interpolated);
                    }
                }
            }
        }
    }

    /**
     * Mud-throwing car. stage 1 means armed and stage 2 means it has hit the player car; active
     * marks it as in use by TrafficMudPool. mudOverlay is the splash view, created on the first
     * hit and reused afterwards.
     */
    private class MudCar extends GameImageViewInterpolated {
        public GameImageViewInterpolated mudOverlay;
        public AtomicBoolean active;
        public int stage;

        public MudCar(Context context) {
            super(context);
            active = new AtomicBoolean(false);
        }

        /**
         * Sized 272 by 119 scaled units, with a single frame and its speed taken from speedValue
         * at creation.
         */
        public  void initMudCar() {
            int width = DisplayUtil.scaleWidthRound(272);
            int height = DisplayUtil.scaleHeightRound(119);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            setLayoutParams(params);
            AnimatedFrames model = new AnimatedFrames(0, true);
            model.setFrameResIds(R.drawable.car_mud);
            model.setFrameOrder(0);
            model.setToFrame(0);
            model.setScaleAndAngle(speedValue, 180.0);
            addListener2(new AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener listener) {
                }

                @Override
                public void onStateChanged(UpdateListener listener) {
                // The hit fires when the mud car's left edge reaches 83% of the way along the
                // player car. Once the car is more than its own width plus 20 scaled units past
                // the left edge, it goes back to the pool.
                float splatTrigger = playerCar.getX() + playerCar.getWidth() * 0.83f;
                    if(MudCar.this.getX() <= splatTrigger && MudCar.this.stage == 1) {
                        MudCar.this.stage = 2;
                        applyMudStage(MudCar.this);
                    }
                    else if(MudCar.this.active.get() && MudCar.this.getX() < -MudCar.this.getWidth() - DisplayUtil.roundScaleWidth(20.0f)) {
                        if(gameState.mudController != null) {
                            gameState.mudController.clearMud(MudCar.this);
                        }
                    }
                }
            });
            setModels(model);
            onFinished();
            this.stage = 1;
        }
    }


    /**
     * Car wash driven as a sprite. setAngle advances the start and target x by margin, and
     * onProgress blends them by progress. Example: start 1000 with margin 20 gives target 980, and
     * progress 0.5 places the views at 990. In phase 1 the building drives in until its middle
     * view is centred; in phase 2 it washes and, through stepCount 0 to 2, releases the button
     * states as it scrolls away.
     */
    private class CarWash implements UpdateListener {
        int phase;
        private float margin;
        private ImageView backLeftView;
        private ImageView backMidView;
        private ImageView buttonBarView;
        private GameImageViewInterpolated bubblesView;
        private GameImageViewInterpolated starsView;
        private int stepCount;
        private ImageView spongeView;
        AtomicBoolean running;
        float targetX;
        float startX;
        float targetButtonBarX;
        float startButtonBarX;

        public CarWash() {
            running = new AtomicBoolean(false);
        }

        /**
         * Ends the wash pause once the stars finish. Speeds restart raised, the layers and the
         * wash move again, the car and engine restart, and gas is allowed again.
         */
        private void resetAfterWash() {
            resetSpeeds();
            setControlsEnabled(true);
            carWash.setRunning2(true);
            playerCar.setRunning(true);
            engineSound.start();
            gameState.removeState(GameState.WASH_NO_GASSING);
        }

        /**
         * The sponge moves through nine 450 ms steps, just over four seconds in all. The bubbles
         * appear 300 ms in, and the car's mud is cleared when the fourth step ends.
         */
        private void animateSponge() {
            View sponge = spongeView;
            float spongeHeight = sponge.getLayoutParams().height;
            float halfHeight = spongeHeight / 2.0f;
            spongeView.getY();

            float spongeNewPosY1 = DisplayUtil.scaleHeightRound(20) - halfHeight;
            float spongeNewPosY2 = DisplayUtil.scaleHeightRound(40) - halfHeight;
            float spongeNewPosY3 = DisplayUtil.scaleHeightRound(-20) - halfHeight;
            float spongeNewPosY4 = DisplayUtil.scaleHeightRound(90) - halfHeight;
            float spongeNewPosY5 = DisplayUtil.scaleHeightRound(50) - halfHeight;
            float spongeNewPosY6 = DisplayUtil.scaleHeightRound(140) - halfHeight;
            float spongeNewPosY7 = DisplayUtil.scaleHeightRound(80) - halfHeight;
            float spongeNewPosY8 = DisplayUtil.scaleHeightRound(140) - halfHeight;
            float spongeOutY = -spongeHeight;
            spongeView.setY(spongeNewPosY1);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBubblesDone();
                }
            }, 300L);

            AnimatorSet set = new AnimatorSet();
            ObjectAnimator animSponge1 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {-spongeNewPosY1 - halfHeight});
            animSponge1.setDuration(450);
            ObjectAnimator animSponge2 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {spongeNewPosY2});
            animSponge2.setDuration(450);
            ObjectAnimator animSponge3 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {spongeNewPosY3});
            animSponge3.setDuration(450);
            ObjectAnimator animSponge4 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {spongeNewPosY4});
            animSponge4.setDuration(450);
            animSponge4.addListener(
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            super.onAnimationEnd(animator);
                            if (getActivity() != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playerCar.clearAccessory();
                                    }
                                });
                            }
                        }
                    });
            ObjectAnimator animSponge5 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {spongeNewPosY5});
            animSponge5.setDuration(450);
            ObjectAnimator animSponge6 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {spongeNewPosY6});
            animSponge6.setDuration(450);
            ObjectAnimator animSponge7 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {spongeNewPosY7});
            animSponge7.setDuration(450);
            ObjectAnimator animSponge8 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {spongeNewPosY8});
            animSponge8.setDuration(450);
            ObjectAnimator animSponge9 = ObjectAnimator.ofFloat(sponge, "translationY", new float[] {spongeOutY});
            animSponge9.setDuration(450);
            set.playSequentially(
                    animSponge1,
                    animSponge2,
                    animSponge3,
                    animSponge4,
                    animSponge5,
                    animSponge6,
                    animSponge7,
                    animSponge8,
                    animSponge9);
            set.start();
        }

        /**
         * The wash sounds start at 0, 200, 400, 400 and 800 ms.
         */
        private void startWashSequence2() {
            addSpongeAndBubbles();
            animateSponge();
            soundManager.playSound(getContext(), R.raw.carwash_start);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        soundManager.playSound(getContext(), R.raw.carwash_water);
                    }
                }
            }, 200);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (getActivity() != null) {
                        soundManager.playSound(getContext(), R.raw.carwash_backsound);
                    }
                }
            }, 400);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        soundManager.playSound(getContext(), R.raw.carwash_bubbles_small1);
                    }
                }
            }, 400);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        soundManager.playSound(getContext(), R.raw.carwash_bubbles);
                    }
                }
            }, 800);
        }

        /**
         * The sponge is centred horizontally above the top edge. The bubbles view starts invisible
         * and not initialized until showBubblesDone, and is inserted below the dashboard. When the
         * bubbles finish, the view fades over 1000 ms and then the magic stars are shown.
         */
        private void addSpongeAndBubbles() {
            spongeView = new ImageView(getContext());
            DisplayUtil.setBackgroundWithLayout(getResources(), spongeView, R.drawable.car_carwash_sponge);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) spongeView.getLayoutParams();
            spongeView.setX(DisplayUtil.screenLongSide / 2.0f - params.width / 2.0f);
            spongeView.setY(-params.width);
            gameLayer.addView(spongeView);
            bubblesView = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    DisplayUtil.scaleWidthRound(1136),
                    DisplayUtil.scaleHeightRound(536),
                                       Gravity.TOP | Gravity.START);
            bubblesView.setLayoutParams(layoutParams);
            AnimatedFrames model = new AnimatedFrames();
            int[] frameDrawableIds = new int[] {
                    R.drawable.car_carwash_bubbles_0,
                    R.drawable.car_carwash_bubbles_1,
                    R.drawable.car_carwash_bubbles_2,
                    R.drawable.car_carwash_bubbles_3,
                    R.drawable.car_carwash_bubbles_4,

                    R.drawable.car_carwash_bubbles_5,
                    R.drawable.car_carwash_bubbles_6,
                    R.drawable.car_carwash_bubbles_7
            };
            model.setFrameResIds(frameDrawableIds);
            int[] frameOrder = new int[]
                    {0, 1, 2, 3, 4, 5, 6, 6, 7, 7};
            model.setFrameOrder(frameOrder);
            model.setToFrame(0);
            model.setFrameDuration(13);
            model.setInitialized(false);
            bubblesView.setAlpha(0.0f);
            bubblesView.setY(backMidView.getY() + backMidView.getHeight() / 2.0f + DisplayUtil.scaleWidthRound(20) - layoutParams.height / 2.0f );
            bubblesView.setModels(model);
            bubblesView.addListener2(new AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener listener) {
                }

                @Override
                public void onStateChanged(UpdateListener listener) {
                }

                @Override
                public void onModelEvent(UpdateListener listener, int slot, AnimationEvent event) {
                    super.onModelEvent(listener, slot, event);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                Animator anim = ObjectAnimator.ofFloat(bubblesView, "alpha", new float[]{0.0f});
                                anim.setDuration(1000L);
                                anim.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        super.onAnimationEnd(animator);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() != null) {
                                                    showMagicStars();
                                                }
                                            }
                                        });
                                    }
                                });
                                anim.start();
                            }

                        }
                    });
                }
            });
            bubblesView.onFinished();
            int index = gameLayer.indexOfChild(dashboardView);
            gameLayer.addView(bubblesView, index);
        }

        /**
         * The stars are centred on the player car, offset 60 right and 20 down in scaled units.
         * When they finish they hide and call resetAfterWash, which closes the chain of sponge,
         * bubbles and stars.
         */
        private void createMagicStars() {
            starsView = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtil.scaleWidthRound(748),
                    DisplayUtil.scaleHeightRound(372),
                                   Gravity.TOP | Gravity.START);
            starsView.setLayoutParams(params);
            AnimatedFrames model = new AnimatedFrames();
            int[] frameResIds = new int[] {
                    R.drawable.firetruck_magic_stars_0,
                    R.drawable.firetruck_magic_stars_1,
                    R.drawable.firetruck_magic_stars_2,
                    R.drawable.firetruck_magic_stars_3,
                    R.drawable.firetruck_magic_stars_4
            };
            model.setFrameResIds(frameResIds);
            int[] frameOrder = new int[]
                    {1, 2, 3, 4, 0, 1, 1};
            model.setFrameOrder(frameOrder);
            model.setToFrame(0);
            model.setFrameDuration(9);
            model.setInitialized(true);
            model.setReversed(true);
            starsView.setModels(model);
            starsView.addListener2( new AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener listener) {

                }

                @Override
                public void onStateChanged(UpdateListener listener) {

                }

                @Override
                public void onModelEvent(UpdateListener target, int index, AnimationEvent event) {
                    super.onModelEvent(target, index, event);
                    if (PoliceCarFragment2.this.getActivity() != null) {
                        PoliceCarFragment2.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (PoliceCarFragment2.this.getActivity() != null) {
                                    starsView.setAlpha( 0.0F);
                                    resetAfterWash();
                                }

                            }
                        });

                    }

                }
            });
            starsView.onFinished();

            starsView.setX(playerCar.getX() + playerCar.getWidth() / 2.0f + DisplayUtil.scaleWidthRound(60) - params.width / 2.0f);
            starsView.setY(playerCar.getY() + playerCar.getHeight() / 2.0f + DisplayUtil.scaleHeightRound(20) - params.height / 2.0f);

        }

        private void showMagicStars() {
            createMagicStars();
            int index = gameLayer.indexOfChild(dashboardView);
            gameLayer.addView(starsView, index);
            spriteManager.addVisitor(starsView);
            soundManager.playSound(getContext(), R.raw.magic_wand);

        }

        private void showBubblesDone() {
            spriteManager.addVisitor(bubblesView);
            bubblesView.getCurrentModelInUse().setInitialized(true);
            bubblesView.setAlpha(1.0f);
        }

        @Override
        public void onProgress(double progress) {
            if (this.running.get()) {
                double remaining = 1.0 - progress;
                float x = (float) (this.targetX * progress + this.startX * remaining);
                this.backLeftView.setX(x);
                this.backMidView.setX(x);
                this.buttonBarView.setX((float) (this.targetButtonBarX * progress + this.startButtonBarX * remaining));
                // Phase 1 ends when the middle view's centre, minus one margin, reaches the screen
                // centre. The wash then snaps to centre and stops, gas is blocked, scrolling and
                // the car stop, the speeds reset, and the wash sequence starts.
                if (this.backMidView.getWidth() / 2.0f + x - this.margin <= DisplayUtil.screenLongSide / 2.0f && this.phase == 1) {
                    this.running.set(false);
                    float centeredX = DisplayUtil.screenLongSide / 2.0f - this.backMidView.getWidth() / 2.0f;
                    this.targetX = centeredX;
                    this.startX = centeredX;
                    float centeredBarX = DisplayUtil.screenLongSide / 2.0f - this.buttonBarView.getWidth() / 2.0f;
                    this.targetButtonBarX = centeredBarX;
                    this.startButtonBarX = centeredBarX;
                    this.backLeftView.setX(centeredX);
                    this.backMidView.setX(centeredX);
                    this.buttonBarView.setX(centeredBarX);
                    this.phase = 2;
                    gameState.addState(GameState.WASH_NO_GASSING);
                    setControlsEnabled(false);
                    applySpeedDefaults();
                    playerCar.setRunning(false);
                    playerCar.frontSprite.stopAnimations();
                    engineSound.stop();

                    increasing = false;
                    startWashSequence2();
                } else if (this.phase == 2 && this.stepCount == 0 && this.backMidView.getWidth() + x <= DisplayUtil.screenLongSide * 1.1f) {
                    gameState.addState(GameState.WASH_CAN_CHANGE_WHEELS);
                    gameState.removeState(GameState.WASH);
                    this.stepCount = 1;
                } else if (this.phase == 2 && this.stepCount == 1 && this.backMidView.getWidth() + x <= DisplayUtil.screenLongSide * 0.8f) {

                    this.stepCount = 2;
                    gameState.addState(GameState.WASH_ALL_BUTTONS_BUT_ITSELF);
                    gameState.removeState(GameState.WASH_CAN_CHANGE_WHEELS);
                    gameState.removeState(GameState.WASH_NO_GASSING);
                    decreaseScrollIfNeeded();
                } else if (this.phase == 2 && this.stepCount == 2 && x + this.backMidView.getWidth() <= 0.0f) {
                    this.setRunning2(false);
                    spriteManager.removeVisitor(this);
                    carWash = null;
                    gameState.removeState(GameState.WASH_ALL_BUTTONS_BUT_ITSELF);
                }


            }
        }

        @Override
        public void onStart() {
        }

        /**
         * While running, each call keeps the previous targets as the new starts and moves both
         * targets left by margin.
         */
        @Override
        public void setAngle(float angle) {
            if (this.running.get()) {
                this.startX = this.targetX;
                this.targetX -= this.margin;
                this.startButtonBarX = this.targetButtonBarX;
                this.targetButtonBarX -= this.margin;
            }
        }

        @Override
        public void onStop() {
        }

        /**
         * Removes every view the wash added and unregisters the animated ones.
         */
        @Override
        public void onReset() {

            gameLayer.removeView(backMidView);
            gameLayer.removeView(backLeftView);
            gameLayer.removeView(buttonBarView);
            DisplayUtil.recycleViewBackground(backMidView);
            DisplayUtil.recycleViewBackground(backLeftView);
            DisplayUtil.recycleViewBackground(buttonBarView);
            if (spongeView != null) {
                DisplayUtil.recycleViewBackground(spongeView);
                gameLayer.removeView(spongeView);
            }
            if (bubblesView != null) {
                spriteManager.removeVisitor(bubblesView);
                gameLayer.removeView(bubblesView);
            }
            if (starsView != null) {
                spriteManager.removeVisitor(starsView);
                gameLayer.removeView(starsView);
            }
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onPause() {
        }

        /**
         * Two 2428 by 535 background views start 30 scaled units inside the right edge, with their
         * bottom on the dashboard top. The button bar is centred under them at the screen bottom.
         * The left view goes just below the player car, the middle view just above it, and the bar
         * just above the dashboard.
         */
        public void setupWash() {
            this.stepCount = 0;
            this.backLeftView = new ImageView(PoliceCarFragment2.this.getContext());
            this.buttonBarView = new ImageView(PoliceCarFragment2.this.getContext());
            this.backMidView = new ImageView(PoliceCarFragment2.this.getContext());
            int width = DisplayUtil.scaleWidthRound(2428);
            int height = DisplayUtil.scaleHeightRound(535);
            this.backLeftView.setLayoutParams(new FrameLayout.LayoutParams(width,
                                                          height,
                                                          Gravity.TOP | Gravity.START));
            this.backMidView.setLayoutParams(new FrameLayout.LayoutParams(width,
                                                          height,
                                                          Gravity.TOP | Gravity.START));
            float startPosX = DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(30);
            this.startX = startPosX;
            this.targetX = startPosX;
            this.backLeftView.setX(startPosX);
            View backLeftView = this.backLeftView;
            float dashboardTop = dashboardView.getY();
            float heightF = height;
            backLeftView.setY(dashboardTop - heightF);
            this.backMidView.setX(this.targetX);
            this.backMidView.setY(dashboardView.getY() - heightF);
            DisplayUtil.setBackgroundNoScale(PoliceCarFragment2.this.getResources(), this.backLeftView, R.drawable.car_carwash_background_0);
            DisplayUtil.setBackgroundNoScale(PoliceCarFragment2.this.getResources(), this.backMidView, R.drawable.car_carwash_background_1);
            this.buttonBarView.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(
                    1304), DisplayUtil.scaleHeightRound(186), Gravity.TOP | Gravity.START));
            DisplayUtil.setBackgroundResource(PoliceCarFragment2.this.getResources(),
                                  this.buttonBarView,
                                  R.drawable.iphone5_car_carwash_buttonbar);
            this.buttonBarView.setX(this.backLeftView.getX() + width / 2.0f - this.buttonBarView.getLayoutParams().width / 2.0f);
            View buttonBarView = this.buttonBarView;
            buttonBarView.setY(DisplayUtil.screenShortSide - buttonBarView.getLayoutParams().height);
            this.startButtonBarX = this.buttonBarView.getX();
            this.targetButtonBarX = this.startButtonBarX;
            this.setMargin(PoliceCarFragment2.this.scaleB);
            this.phase = 1;
            int backIndex = gameLayer.indexOfChild(PoliceCarFragment2.this.playerCar);
            gameLayer.addView(this.backLeftView, backIndex);
            int midIndex = gameLayer.indexOfChild(PoliceCarFragment2.this.playerCar) + 1;
            gameLayer.addView(this.backMidView, midIndex);
            int barIndex = gameLayer.indexOfChild(dashboardView) + 1;
            gameLayer.addView(this.buttonBarView, barIndex);
        }

        public void setRunning2(boolean running) {
            this.running.set(running);
        }

        public void setMargin(float margin) {
            this.margin = margin;
        }
    }

    /**
     * A button responds only when every active state is in its allowed set. NONE is added at
     * construction and never removed. Example: after the wash button the states are {NONE, WASH}.
     * Gas, whose allowed set includes WASH, still works, while wash, mud, overtake and wheels do
     * not.
     */
    public class GameStateController implements DayModeProvider {
        private ShuffledCycle randomPicker;
        private TrafficMudPool mudController;
        public int overtakeMode;
        private final EnumSet<GameState> wheelAllowed;
        private final EnumSet<GameState> overtakeAllowed;
        private final EnumSet<GameState> mudAllowed;
        private final EnumSet<GameState> washAllowed;
        private final EnumSet<GameState> gasAllowed;
        private Set<GameState> activeStates;
        private final Random random;
        private final AtomicBoolean canTouchFlag;
        public boolean nextRandomMode;
        public int cycleIndex;
        ShuffledCycle cycleFour;
        ShuffledCycle cycleTwo;
        private boolean gassing;

        public GameStateController() {
            this.wheelAllowed = EnumSet.of(GameState.NONE,  GameState.WASH_ALL_BUTTONS_BUT_ITSELF, GameState.WASH_CAN_CHANGE_WHEELS);
            this.overtakeAllowed = EnumSet.of(GameState.NONE, GameState.WASH_ALL_BUTTONS_BUT_ITSELF );
            this.mudAllowed = EnumSet.of(GameState.NONE, GameState.WASH_ALL_BUTTONS_BUT_ITSELF );
            this.washAllowed = EnumSet.of(GameState.NONE );
            this.gasAllowed = EnumSet.of(GameState.NONE, GameState.WASH, GameState.WASH_CAN_CHANGE_WHEELS, GameState.WASH_CAN_CHANGE_WHEELS, GameState.WASH_ALL_BUTTONS_BUT_ITSELF);
            this.activeStates = new HashSet<>();
            this.random = new Random();
            this.activeStates.add(GameState.NONE);
            this.canTouchFlag = new AtomicBoolean(false);
            nextRandomMode = true;
            cycleIndex = 0;
            cycleFour = new ShuffledCycle(4, 0);
            cycleTwo = new ShuffledCycle(2, 0);
            gassing = false;
        }

        @Override
        public boolean isDay() {
            return true;
        }

        /**
         * The states are a HashSet, so adding a state twice has no effect.
         */
        public synchronized void addState(GameState state) {
            Log.d(logTag, "addState: " + state);
            this.activeStates.add(state);
        }

        public synchronized boolean isAllowed(EnumSet<GameState> allowed) {
            return allowed.containsAll(this.activeStates);
        }

        public boolean canTouch() {
            return this.canTouchFlag.get();
        }

        public synchronized boolean canTouchButton(View button) {
            boolean allowed;
            if(button == overtakeButton) {
                allowed = this.isAllowed(this.overtakeAllowed);
            }

            else if(button == mudButton) {
                allowed = this.isAllowed(this.mudAllowed);
            }
            else if (button == wheelButton) {
                allowed = isAllowed(wheelAllowed);
            }
            else if (button == washButton) {
                allowed = isAllowed(washAllowed);
            } else if (button == gasButton) {
                allowed = isAllowed(gasAllowed);
            } else {
                allowed = false;
            }
            return allowed;
        }

        /**
         * Each accepted click first adds its own state, so the same button stays blocked until
         * that state is removed. Wheels are released by the wheel tap, wash by its scroll-out,
         * overtake by animateCarEscape, and mud immediately in dispatchMudCar.
         */
        public synchronized void onButtonClicked(View button) {
            if (!this.canTouchFlag.get()) {
                return;
            }

            if(button == wheelButton && this.canTouchButton(button)) {
                Log.d(logTag, "click: doing wagonsbutton");
                this.addState(GameState.STATE_SELECT_WHEELS);
                DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.button_click));

                addWheelMenu();
            }

            else if(button == washButton && this.canTouchButton(button)) {
                this.addState(GameState.WASH);
                DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.button_click));
                startWash();
            }
            else if(button == mudButton && this.canTouchButton(button)) {
                this.addState(GameState.MUD);

                DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.a006217677_mud_splat_heavy_07));
                if(mudController == null) {
                    mudController = new TrafficMudPool();
                }

                mudController.dispatchMudCar();
            }

            else if(button == overtakeButton && this.canTouchButton(button)) {

                this.addState(GameState.OVERTAKE);

                DisplayUtil.playSound(soundPool, soundIdMap.get(R.raw.button_click));
                startOvertake();
            }

        }

        /**
         * Created on first use; the switch in startOvertake handles the values 0 to 5.
         */
        public int pickMode() {
            if (randomPicker == null) {
                randomPicker = new ShuffledCycle(6, 0);
            }
            return randomPicker.next();
        }

        public synchronized void reset() {
        }

        public synchronized void removeState(GameState state) {
            Log.d(logTag, "removeState: " + state);
            this.activeStates.remove(state);
        }

        public synchronized void setCanTouch(boolean canTouch) {
            this.canTouchFlag.set(canTouch);
        }

        /**
         * Releasing gas also cancels the pending repeat step.
         */
        public void setGassing(boolean gassing) {
            this.gassing = gassing;
            if(!gassing) {
                handler.removeCallbacks(gasRunnable);
            }
        }


    }

    /**
     * The player's car. frontSprite holds two models (slot 0 default, slot 1 gas), engineSprite
     * holds the wheels, and a mud accessory may sit on top. animStep, speedBoost and gasBoost
     * record what the last accelerate added, so updateAfterEscape can take it back. speedUp and
     * speedLimited record whether frame durations were shortened.
     */
    private class PlayerCar extends GameImageViewInterpolated {
        private GameImageViewInterpolated engineSprite;
        private PieceView accessory;
        private int animStep;
        private float speedBoost;
        private boolean gasBoost;
        private boolean speedUp;
        public int gear;
        private GameImageViewInterpolated frontSprite;
        private boolean toggle = false;
        private boolean speedLimited;

        public PlayerCar(Context context) {

            super(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(967), DisplayUtil.scaleHeightRound(361), Gravity.TOP | Gravity.START);
            this.setLayoutParams(params);
            this.speedLimited = false;
        }

        /**
         * Builds both front models and the wheels. The default model loops frames 0 to 3. The gas
         * model plays 0, 1, 2, 2, starts not ready, and switches back to default when it ends. The
         * wheels start uninitialized, so nothing animates until setRunning(true).
         */
        private void setupSprites(ViewRegistry registry, int[] defaultFrames, int[] gasFrames) {
            this.accessory = null;
            this.frontSprite = new GameImageViewInterpolated(this.getContext());
            AnimatedFrames defaultModel = new AnimatedFrames(0, false);
            defaultModel.setFrameOrder(new int[]{0, 1, 2, 3});
            defaultModel.setToFrame(0);
            defaultModel.setFrameResIds(defaultFrames);
            defaultModel.setFrameDuration(12);
            defaultModel.setInitialized(false);
            defaultModel.setReady( true);
            defaultModel.modelState.set( 0);
            AnimatedFrames gasModel = new AnimatedFrames(1, false);
            gasModel.setFrameOrder(new int[]{0, 1, 2, 2});
            gasModel.setToFrame(0);
            gasModel.setFrameResIds(gasFrames);
            gasModel.setFrameDuration(12);
            gasModel.setInitialized(false);
            gasModel.setReady( false);
            gasModel.modelState.set(1);
            this.bindAnimationListener();

            this.frontSprite.setModels(new AnimatedFrames[]{defaultModel, gasModel});
            this.frontSprite.onFinished();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(967), DisplayUtil.scaleHeightRound(361), Gravity.TOP | Gravity.START);
            this.frontSprite.setLayoutParams(params);
            this.addView(this.frontSprite);
            registry.addVisitor(this.frontSprite);
            this.setWheels(0, registry);
            this.engineSprite.getCurrentModelInUse().setInitialized(false);
        }

        /**
         * Alternates the accessory picture with the car frames. It is true on frames 0 and 2 of
         * the default model and on any other frame of the gas model.
         */
        private boolean isMovingForward() {
            AnimatedFrames model = this.frontSprite.getCurrentModelInUse();
            boolean gasSlot = false;
            if (model != null) {
                int frame = model.getFromFrame();
                if (model.slotId == 1) {
                    gasSlot = true;
                }
                if (frame != 0 && frame != 2) {
                    return gasSlot;
                }
                return !gasSlot;
            }

            return false;
        }

        /**
         * Front-sprite listener. Each state change updates the accessory picture from
         * isMovingForward, and an ANIMATION event from the gas slot switches back to the default
         * sprite on the handler.
         */
        private void bindAnimationListener() {
            this.frontSprite.addListener2(new AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener listener) {
                }

                @Override
                public void onStateChanged(UpdateListener listener) {
                    if (PlayerCar.this.accessory != null) {
                        if (PlayerCar.this.isMovingForward()) {
                            PlayerCar.this.accessory.showNormal();
                        } else {
                            PlayerCar.this.accessory.showActive();
                        }
                    }
                }

                @Override
                public void onModelEvent(UpdateListener listener, int slot, AnimationEvent event) {
                    super.onModelEvent(listener, slot, event);

                    PoliceCarFragment2.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(logTag, "run: onend gas animation");
                            if (PoliceCarFragment2.this.getActivity() != null && event == AnimationEvent.ANIMATION
                                    && slot == 1) {

                                switchToDefaultSprite();

                            }
                        }
                    });
                }
            });
        }

        /**
         * Replaces the wheels with the given type and keeps the old frame duration (10 on first
         * creation), so wheel speed carries over. Types 1 to 5 get small per-type offsets, other
         * types none, and every type then moves up 2 scaled units. Example: type 3 ends 2 right
         * and 3 down. The new wheels are added before the old ones are removed.
         */
        public synchronized void setWheels(int type, ViewRegistry registry) {
            GameImageViewInterpolated oldWheels = engineSprite;
            int duration;
            if (oldWheels != null) {
                duration = oldWheels.getCurrentModelInUse().getFrameDuration();
            } else {
                duration = 10;
            }
            engineSprite = WheelFactory.createWheel(type, getContext());
            engineSprite.getCurrentModelInUse().setFrameDuration(duration);
            float offsetX;
            float offsetY;
            if (type == 1) {
                offsetX = DisplayUtil.roundScaleWidth(1.0F);
                offsetY = DisplayUtil.roundScaleHeight(4.5F);
            } else if (type == 2) {
                offsetX = DisplayUtil.roundScaleWidth(1.0F);
                offsetY = DisplayUtil.roundScaleHeight(3.5F);
            } else if (type == 3) {
                offsetX = DisplayUtil.roundScaleWidth(2.0F);
                offsetY = DisplayUtil.roundScaleHeight(5.0F);
            } else if (type != 4 && type != 5) {
                offsetX = 0.0F;
                offsetY = 0.0F;
            } else {
                offsetX = DisplayUtil.roundScaleWidth(1.0F);
                offsetY = DisplayUtil.roundScaleHeight(4.0F);
            }
            engineSprite.setX(engineSprite.getX() + offsetX);
            engineSprite.setY(engineSprite.getY() + offsetY - DisplayUtil.scaleHeightRound(2));
            addView(engineSprite);
            registry.addVisitor(engineSprite);
            if (oldWheels != null) {
                removeView(oldWheels);
                registry.removeVisitor(oldWheels);
            }
        }

	/**
	 * Reverses one speedUpAnimation step by adding one to the default front frame duration when
	 * speedUp is set, and flips toggle.
	 */
	public void advanceAnimationStep() {
            AnimatedFrames model = this.frontSprite.getModels()[0];
            int duration = model.getFrameDuration();
            if (this.speedUp) {
                model.setFrameDuration(++duration);
            }

            this.toggle ^= true;
        }

        /**
         * Adds one to the wheel frame duration when slowAnimation had shortened it.
         */
        public void bumpEngineSpeed() {
            AnimatedFrames model = this.engineSprite.getCurrentModelInUse();
            int duration = model.getFrameDuration();
            if (PoliceCarFragment2.this.playerCar.speedLimited) {
                ++duration;
                model.setFrameDuration(duration);
            }
        }

        /**
         * Returns 0 with no mud, otherwise the accessory's position plus one.
         */
        public synchronized int getAccessoryLevel() {
            PieceView current = this.accessory;
            return current == null ? 0 : current.position + 1;
        }

        /**
         * Acts on every other call. With toggle set, it shortens the default front frame duration
         * by one while that duration is at least 7, so it never goes below 6, and marks speedUp.
         * Example: starting at 12 with toggle false, calls 2, 4 and 6 bring it to 11, 10 and 9.
         */
        public void speedUpAnimation() {
            if (this.toggle) {
                AnimatedFrames model = this.frontSprite.getModels()[0];
                int duration = model.getFrameDuration();
                if(duration >= 7) {
                    Log.d(logTag, "increaseAnimationSpeedIfPossible: front animation speed " + duration);
                    model.setFrameDuration(duration - 1);
                    Log.d(logTag, "increaseAnimationSpeedIfPossible: ;model.setUpdateFrequencyInFrameRate(updateFrequency - 1)" + model.getFrameDuration());
                    this.speedUp = true;
                }

            }

            this.toggle ^= true;
        }

        /**
         * Shortens the wheel frame duration by one while it is at least 2, so it never goes below
         * 1.
         */
        public void slowAnimation() {
            AnimatedFrames model = this.engineSprite.getCurrentModelInUse();
            int duration = model.getFrameDuration();
            if(duration >= 2) {
                model.setFrameDuration(duration - 1);
                this.speedLimited = true;
            }

        }

        /**
         * Sprite set for the player, with separate gas frames.
         */
        public void setupDefaultSprite0(ViewRegistry registry) {
            setupSprites( registry, new int[]{R.drawable.car_default_0_0,
            R.drawable.car_default_0_1,
            R.drawable.car_default_0_2,
            R.drawable.car_default_0_3},
                    new int[]{
                            R.drawable.car_gas_0_0,
                            R.drawable.car_gas_0_1,
                            R.drawable.car_gas_0_2});
        }

        /**
         * Sprite set for the oncoming car; its gas model repeats a single default frame.
         */
        public void setupDefaultSprite1(ViewRegistry registry)
        {
            setupSprites( registry, new int[]{R.drawable.car_default_1_0,
                            R.drawable.car_default_1_1,
                            R.drawable.car_default_1_2,
                            R.drawable.car_default_1_3},
                    new int[]{
                            R.drawable.car_default_1_0,
                            R.drawable.car_default_1_0,
                            R.drawable.car_default_1_0});
        }

        /**
         * Levels above 5 are ignored. The new accessory is added before the old one is removed on
         * the handler. With wheel model state 0 and level 4 or 5, it sits 1.5 scaled units lower.
         */
        public synchronized void setAccessory(int level) {
            if (level > 5) {
                return;
            }
            PieceView oldAccessory = accessory;
            accessory = CarMudFactory.forIndex(level, getContext() );
            if (engineSprite != null) {
                AnimatedFrames model = engineSprite.getCurrentModelInUse();
                if (model != null && model.modelState.get() == 0
                        && (level == 4
                        || level == 5)) {

                    accessory.setY(accessory.getY() + DisplayUtil.roundScaleHeight(1.5f));
                }
            }

            this.addView(this.accessory);
            if (oldAccessory != null) {
                PoliceCarFragment2.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PoliceCarFragment2.this.getActivity() != null) {

                            removeView(oldAccessory);
                            oldAccessory.recycle();
                        }
                    }
                });
            }
        }

        public synchronized void clearAccessory() {
            if (this.accessory != null) {
                removeView(this.accessory );
                accessory.recycle();
                accessory = null;
            }

        }

        /**
         * Clears what the previous gas step recorded; called at the start of each overtake.
         */
        public void resetState() {
            this.animStep = 0;

            this.speedBoost = 0.0F;
            this.gasBoost = false;
            this.speedUp = false;
            this.speedLimited = false;
        }

        /**
         * 12 and 10 are the durations set by setupSprites and by the first setWheels call.
         */
        public void resetAnimationSpeeds() {
            this.toggle = false;
            AnimatedFrames frontModel = this.frontSprite.getCurrentModelInUse();
            if (frontModel != null) {
                frontModel.setFrameDuration(12);
            }

            AnimatedFrames wheelModel = this.engineSprite.getCurrentModelInUse();
            if (wheelModel != null) {
                wheelModel.setFrameDuration(10);
            }

        }


        /**
         * Switches to the gas model only when it is not already active. It copies the current
         * duration so the gas frames run at the same pace, then restarts the model.
         */
        public void switchToGasSprite() {
            AnimatedFrames current = this.frontSprite.getCurrentModelInUse();
            if(current != null && current.slotId != 1) {
                int duration = current.getFrameDuration();
                current.setInitialized(false);
                AnimatedFrames gasModel = this.frontSprite.getModels()[1];
                gasModel.setFrameDuration(duration);
                gasModel.setInitialized(false);
                this.frontSprite.setCurrentModelInUse(1);
                this.frontSprite.resetCurrentModel();
                gasModel.setInitialized(true);
            }
        }
        /**
         * Always switches to the default model and restarts it from its first frame.
         */
        public void switchToDefaultSprite() {
            AnimatedFrames frontAnim = this.frontSprite.getCurrentModelInUse();
            if(frontAnim != null) {
                frontAnim.setInitialized(false);
                AnimatedFrames defaultModel = this.frontSprite.getModels()[0];
                defaultModel.setInitialized(false);
                this.frontSprite.setCurrentModelInUse(0);
                this.frontSprite.resetCurrentModel();
                defaultModel.setInitialized(true);
            }
        }

        @Override
        public void onReset() {
            this.clearAccessory();
        }

        /**
         * Starts or stops both the front and wheel models through their initialized flag.
         */
        public synchronized void setRunning(boolean running) {
            AnimatedFrames frontModel = this.frontSprite.getCurrentModelInUse();
            if (frontModel != null) {
                frontModel.setInitialized(running);
            }

            AnimatedFrames wheelModel = this.engineSprite.getCurrentModelInUse();
            if (wheelModel != null) {
                wheelModel.setInitialized(running);
            }

        }

    }

    /**
     * NONE stays in the active set for the whole game. The other states are added by button clicks
     * and by the wash, and removed when each action ends.
     */
    private enum GameState {
        NONE,
        STATE_SELECT_WHEELS,
        OVERTAKE,
        WASH,
        WASH_NO_GASSING,
        WASH_CAN_CHANGE_WHEELS,
        WASH_ALL_BUTTONS_BUT_ITSELF,
        MUD
    }
}
