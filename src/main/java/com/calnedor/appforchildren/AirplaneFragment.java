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
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.zennetix.JakeDragLayer;
import com.calnedor.appforchildren.AnimatedSpriteLayout;
import com.calnedor.appforchildren.effects.DayNightSource;
import com.calnedor.appforchildren.util.ViewMoveCallback;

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
 * Hosts one stage that runs in two phases. First the player builds a puzzle: each piece is
 * revealed one at a time and dropped onto its slot. Once every piece is placed, a plane takes off
 * and the game loops through rounds of flight, landing and boarding. Flight progress is tracked by
 * the integer stored in airplane.state: 1 parked, 2 taking off, 3 cruising, 4 landing, 5
 * parachuters being lifted, 6 landing button pressed, 7 steering reversed after the last
 * parachuter.
 */
public class AirplaneFragment extends BaseFragment implements LifecycleTracker.LifecycleListener,
        DragDrop.DropTargetListener, DragDrop.DragItemCallback, AnimationCallback, AnimationListener {
    private ShuffledCycle passengerCycle;
    private ImageView dayBackground;
    private ImageView nightBackground;
    private View steeringArea;
    private Runnable idleTask;
    private Animator landingButtonFade;
    private Animator parachuteButtonFade;
    private AnimatorSet dayFadeSet;
    private Animator nightFadeAnimator;
    private Animator planeMoveAnimator;
    private Animator landingAnimator;
    private Runnable sleepTask;
    private Point[] slotSizes;
    private ArrayList<View> slotOutlines;
    private int[] slotOutlineResIds;
    private int[] slotImageResIds;
    private int revealIndex;
    private ImageView puzzleFrame;
    private int[][] revealGroups;
    private int viewInsertIndex;
    private GameImageViewInterpolated magicStarsView;
    private BoardingController boardingState;
    private GameImageViewInterpolated rightItem;
    private LifecycleTracker gameEventTracker;
    private int[] pieceResIds;
    private Point[] slotPositions;
    private List<DragDrop.DragItem> dragItems;
    private DragDrop.DragController dragController;
    private int[] pieceSoundResIds;
    private View refreshView;
    private int pieceCount;
    private boolean viewCreated;
    private int placedCount;
    private GameImageViewInterpolated leftItem;
    private ImageView homeIcon;
    SoundPlayer soundPlayer;
    private Point[] pieceSizes;
    private GameImageViewInterpolated backgroundCloud;
    private GameImageViewInterpolated groundView;
    private List<GameImageViewInterpolated> slotViews;
    PlaneView airplane;
    private ViewRegistry viewRegistry;
    private ImageView landingButton;
    private JakeDragLayer dragLayer;
    private ImageView parachuteButton;
    private PuzzleTheme puzzleTheme;
    private List<PassengerView> passengers;
    private ImageView homeButton;
    private boolean flightStarted;
    SoundPool soundPool;
    private GameImageViewInterpolated takeoffCloudBack;
    SparseIntArray soundIds;
    private GameImageViewInterpolated takeoffCloudFront;
    private GlobalTouchController.TouchLock touchController;
    private GameImageViewInterpolated buildings;
    private boolean[] keepSlots;
    private CarouselView cloudsDay;
    private BgMusicPlayer bgMusicPlayer;
    private boolean roundRunning;
    private GameImageViewInterpolated moon;
    private CarouselView cloudsNight;
    private AnimatedSpriteLayout starsView;
    private List<ParachuterView> parachuters;
    private List<BalloonView> balloons;
    private int sleepingStreamId = -1;
    String logTag = "airplane";
    Handler mainHandler = new Handler();

    /**
     * Returns null when the balloon cap is reached, so callers must treat null as "try again
     * later".
     */
    private BalloonView addBalloon() {
        BalloonView balloon = obtainBalloon();
        if (balloon == null) {
            return null;
        }
        positionBalloon(balloon);
        balloon.getCurrentModelInUse().setMoving(true);
        // Inserting at the parachute button's index keeps balloons drawn below the buttons.
        int index = dragLayer.indexOfChild(parachuteButton);
        dragLayer.addView(balloon, index);
        return balloon;
    }

    /**
     * Only the slots flagged in keepSlots (indices 4 and 7) stay on screen as moving scenery.
     * Every other placed piece is removed and its bitmap released. Each slot leaves the touch
     * controller either way, so placed pieces stop playing sounds once the flight begins.
     */
    private void setupSlotViews() {
        int size = this.slotViews.size();
        for (int i = 0; i < size; i++) {
            GameImageViewInterpolated slotView = this.slotViews.get(i);
            touchController.remove(slotView);
            if (!keepSlots[i]) {
                dragLayer.removeView(slotView);
                DisplayMediaHelper.releaseView(slotView);
            } else {
                AnimatedFrames frames = new AnimatedFrames();
                // Slot 4 becomes the left scenery item and slot 7 the right one. The two drift at
                // different speeds, which gives a parallax effect.
                if (i == 4) {
                    frames.setVelocity(0.46F, 180.0);
                    leftItem = slotView;
                } else if (i == 7) {
                    frames.setVelocity(0.58F, 180.0);
                    rightItem = slotView;
                }
                frames.setMoving(false);
                slotView.addAnimationListener(new OffscreenRemover(slotView, dragLayer, viewRegistry));
                slotView.setModels(frames);
                viewRegistry.add(slotView);
            }
        }
    }

    /**
     * Lines the parachuters up along the bottom of the screen after the last one lands. The last
     * parachuter is the anchor: the others are spread across the space to the right of it. With
     * more than three parachuters, the second-to-last one is placed at the far left instead.
     */
    private synchronized void landParachuters() {
        int size = parachuters.size();
        List<ParachuterView> list = parachuters;
        // count is the number of parachuters spread by the loop below. With 4 parachuters count is
        // 2. If startX is 400 and the screen is 1000 wide, spacing is 300, which centers the first
        // two at 550 and 850.
        int count = size - 1;
        ParachuterView last = list.get(count);
        if (size > 3) {
            count = size - 2;
        }
        float startX = last.getX() + last.getWidth();
        float spacing = (DisplayMediaHelper.screenWidth - startX) / count;
        float offsetY = DisplayMediaHelper.scaleHeight(30);
        int index = 0;
        for (ParachuterView parachuter : parachuters) {
            // The alternating vertical offsets stagger the row, so neighbouring parachuters do not
            // sit on one flat line.
            if (index == 0) {
                offsetY = DisplayMediaHelper.scaleHeight(43);
            } else if (index == 1) {
                offsetY = DisplayMediaHelper.scaleHeight(22);
            } else if (index == 2) {
                offsetY = DisplayMediaHelper.scaleHeight(45);
            } else if (index == 3) {
                offsetY = DisplayMediaHelper.scaleHeight(20);
            } else if (index == 4) {
                offsetY = DisplayMediaHelper.scaleHeight(47);
            }
            AnimatedFrames frames = parachuter.getCurrentModelInUse();
            if (frames != null) {
                parachuter.resetPosition();
                parachuter.setX(index * spacing + startX + spacing / 2.0F - parachuter.getLayoutParams().width / 2.0F);
                parachuter.setY(DisplayMediaHelper.screenHeight - offsetY);
                frames.setVelocity(4.8F, 90.0);
                frames.setAnimating(true);
                frames.setMoving(true);
                parachuter.visible = true;
            }
            parachuter.setAlpha(1.0F);
            // The loop stops after count parachuters. That leaves the second-to-last and the last
            // one to be handled separately below.
            if (++index == count) {
                break;
            }
        }
        if (size >= 4) {
            ParachuterView parachuter = parachuters.get(size - 2);
            AnimatedFrames frames = parachuter.getCurrentModelInUse();
            if (frames != null) {
                frames.setMoving(false);
                parachuter.resetPosition();
                parachuter.setX(DisplayMediaHelper.scaleWidth(20));
                parachuter.setY(DisplayMediaHelper.screenHeight - DisplayMediaHelper.scaleHeight(30));
                frames.setVelocity(4.8F, 90.0);
                frames.setAnimating(true);
                frames.setMoving(true);
                parachuter.setAlpha(1.0F);
            }
        }
        // The plane switches to state 5 and moves at the same speed as the clouds. This makes the
        // scene scroll while the landed parachuters stay in view.
        AnimatedFrames planeFrames = airplane.getCurrentModelInUse();
        if (planeFrames != null) {
            planeFrames.setVelocity(4.8F, 80.0);
            airplane.state.set(5);
            planeFrames.setMoving(true);
        }
        if (cloudsNight != null) {
            cloudsNight.setVelocity(4.8F, 90.0);
        }
        cloudsDay.setVelocity(4.8F, 90.0);
        // Zero speed keeps the anchor parachuter still while everything around it scrolls.
        AnimatedFrames lastFrames = last.getCurrentModelInUse();
        if (lastFrames != null) {
            lastFrames.setVelocity(0.0F, 90.0);
        }
    }

    private synchronized void removeParachuters() {
        for (ParachuterView parachuter : parachuters) {
            dragLayer.removeView(parachuter);
            viewRegistry.remove(parachuter);
        }
        parachuters.clear();
    }

    /**
     * Handles the landing button. Steering is disabled and the plane is forced to point down
     * (direction 10) with state 6. Then the ground, with its airport buildings, is brought up from
     * below the screen.
     */
    private void startLanding() {
        touchController.setEnabled(steeringArea, false);
        // If the player was steering upward when landing was pressed, the boost flag makes the
        // descent rotate faster. It also makes every delay that follows longer, so the plane has
        // time to turn around.
        if (airplane.direction == 20) {
            airplane.boost = 1;
        }
        airplane.direction = 10;
        airplane.state.set(6);
        if (cloudsNight != null) {
            cloudsNight.setSpawning(false);
        }
        cloudsDay.setSpawning(false);
        // With boost the landing sequence waits 400 ms instead of 220 ms.
        int delay = airplane.boost == 1 ? 400 : 220;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    landAndAbort();
                }
            }
        }, delay);
        groundView.resetPosition();
        groundView.getCurrentModelInUse().mode.set(1);
        groundView.setY(DisplayMediaHelper.screenHeight);
        groundView.setX(0.0F);
        groundView.getCurrentModelInUse().setAngle(150.0);
        groundView.setAlpha(1.0F);
        // The buildings are created only on the first landing. After that they stay as a child of
        // the ground view and are only repositioned.
        if (buildings == null) {
            createBuildings();
            // Disabling clipping lets the buildings, which sit above the ground's top edge at a
            // negative Y, still be drawn.
            groundView.setClipChildren(false);
            groundView.addView(buildings);
        }
        buildings.setX(groundView.getLayoutParams().width - buildings.getLayoutParams().width
                - DisplayMediaHelper.scaleWidth(15));
        buildings.setY(-buildings.getLayoutParams().height);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    boardingState.engineStreamId = soundPlayer.playLoop(getContext(),
                            R.raw.a008727028_airplane_start_real);
                }
            }
        }, 300L);
        // Passengers must not fall asleep during a landing.
        if (sleepTask != null) {
            mainHandler.removeCallbacks(sleepTask);
        }
    }

    private void removePuzzleFrame() {
        dragLayer.removeView(puzzleFrame);
        DisplayMediaHelper.releaseView(puzzleFrame);
    }

    /**
     * Builds or resets the sky for the next flight. The moon and stars are used only at night. The
     * ground and scenery are sped up 200 ms later, and takeOff runs 600 ms later.
     */
    private void prepareTakeoff() {
        setupCloudsNight();
        setupCloudsDay();
        if (!boardingState.isDay()) {
            setupMoon();
            createStars();
        }
        groundView.getCurrentModelInUse().setVelocity(25.0F, 180.0);
        setupTakeoffClouds(true);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    startGroundMoving();
                    // The 30x speed-up applies only once flightStarted is set. It makes the
                    // leftover puzzle scenery rush away as the plane accelerates.
                    if (flightStarted) {
                        if (leftItem != null) {
                            AnimatedFrames frames = leftItem.getCurrentModelInUse();
                            if (frames != null) {
                                frames.setSpeed(frames.getSpeed() * 30.0F);
                            }
                        }
                        if (rightItem != null) {
                            AnimatedFrames frames = rightItem.getCurrentModelInUse();
                            if (frames != null) {
                                frames.setSpeed(frames.getSpeed() * 30.0F);
                            }
                        }
                        if (backgroundCloud != null) {
                            AnimatedFrames frames = backgroundCloud.getCurrentModelInUse();
                            if (frames != null) {
                                frames.setSpeed(frames.getSpeed() * 30.0F);
                            }
                        }
                    }
                }
            }
        }, 200L);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    takeOff();
                }
            }
        }, 600L);
    }

    private void stopPassengerAnimations() {
        Iterator<PassengerView> iterator = passengers.iterator();
        while (iterator.hasNext()) {
            PassengerView passenger = iterator.next();
            AnimatedFrames frames = passenger.getCurrentModelInUse();
            if (frames != null) {
                frames.setAnimating(false);
                passenger.invalidateFrame();
            }
        }
    }

    /**
     * If no passengers are left because all of them jumped, the next round starts at once.
     * Otherwise the passengers walk out first, and the last exit animation starts the next round.
     */
    private void onLanded() {
        if (passengers.size() == 0) {
            startNextRound();
            return;
        }
        walkPassengersOut();
    }

    /**
     * Removing the pending PARACHUTE action here, 530 ms after a drop, re-enables both buttons.
     * This spaces out repeated parachute taps.
     */
    private void setParachuterIdle(ParachuterView parachuter) {
        parachuter.setIdleImages(0.0F);
        boardingState.removePendingAction(ButtonAction.PARACHUTE);
    }

    /**
     * Always takes the front passenger. The parachuter that empties the list is marked as last and
     * starts in state 2, which drives the landing sequence in the listener below.
     */
    private void dropParachuter() {
        PassengerView passenger = passengers.remove(0);
        ParachuterView parachuter = ParachuterFactory.create(getContext(), passenger);
        parachuter.setOnTouchListener(new ParachuterTouchListener(this, parachuter));
        if (!DisplayMediaHelper.hasViewProperties()) {
            parachuter.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        airplane.removeView(passenger);
        touchController.remove(passenger);
        passenger.setAlpha(0.0F);
        viewRegistry.remove(passenger);
        if (passengers.isEmpty()) {
            parachuter.isLast = true;
            parachuter.state.set(2);
        }
        parachuters.add(parachuter);
        // The drop position depends on the total number of jumpers (dropped plus still seated) and
        // on this parachuter's order. Each one therefore lands in its own column under the plane.
        PointF position = ParachuterFactory.getDropPosition(parachuters.size() + passengers.size(),
                parachuters.size() - 1, airplane.getX(), airplane.getY(), airplane.getHeight());
        float liftY;
        if (parachuter.isLast) {
            ParachuterView newest = parachuters.get(parachuters.size() - 1);
            // When the last jumper would start too close to the earlier ones, it is lifted 100
            // units and slowed. The earlier jumpers are sped up so the group spreads apart again.
            if (newest.getY() + newest.getHeight() / 2.0F - DisplayMediaHelper.scaleHeight(200) <= position.y) {
                liftY = DisplayMediaHelper.scaleHeight(100);
                AnimatedFrames frames = parachuter.getCurrentModelInUse();
                if (frames != null) {
                    frames.setSpeed(frames.getSpeed() * 0.84F);
                    for (ParachuterView other : parachuters) {
                        if (other.isLast) {
                            continue;
                        }
                        AnimatedFrames otherFrames = other.getCurrentModelInUse();
                        if (otherFrames != null) {
                            otherFrames.setSpeed(frames.getSpeed() * 1.4F);
                        }
                    }
                }
            } else {
                liftY = 0.0F;
            }
        } else {
            liftY = 0.0F;
        }
        parachuter.visible = true;
        parachuter.setX(position.x - parachuter.getLayoutParams().width / 2.0F);
        parachuter.setY(position.y - liftY - parachuter.getLayoutParams().height / 2.0F);
        onParachuterDropped(parachuter);
        soundPlayer.play(getContext(), parachuter.soundResId);
        parachuter.setClickedImages(0.0F);
        // A jump wakes the passenger, so the snoring loop stops once nobody is asleep.
        if (allPassengersAwake()) {
            stopSleepingSound();
        }
        parachuter.addAnimationListener(new AnimationListener.Adapter() {
            @Override
            public void onUpdate(AnimatedView view) {
                ParachuterView falling = (ParachuterView) view;
                AnimatedFrames frames = falling.getCurrentModelInUse();
                if (frames == null) {
                    return;
                }
                if (!frames.isMoving()) {
                    return;
                }
                // Spinning advances 20 degrees per update. Because rotation starts at 0, it hits
                // exactly ±360 (or ±720 for two turns). The integer comparison can then end the
                // spin and reset the rotation to 0.
                if (falling.spinning) {
                    int delta = falling.spinDirection == 2 ? -20 : 20;
                    float rotation = falling.getRotation() + delta;
                    int turns = falling.spinTurns;
                    int limit = 360;
                    if (turns != 1 && turns == 2) {
                        limit = 720;
                    }
                    int wholeRotation = (int) rotation;
                    if (wholeRotation == limit || wholeRotation == limit * -1) {
                        falling.spinning = false;
                        rotation = 0.0F;
                    }
                    float finalRotation = rotation;
                    // Rotation is set through the handler because this listener may run off the
                    // main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null) {
                                falling.setRotation(finalRotation);
                            }
                        }
                    });
                }
                // The last jumper drives a chain of states. In state 2, reaching the ground lines
                // everyone up. In state 3, passing the first jumper slows the group. In state 4,
                // reaching mid-screen stops everyone and schedules the lift. In state 5, the plane
                // flies back.
                if (falling.isLast && falling.state.get() == 2
                        && falling.getY() + falling.getHeight() >= DisplayMediaHelper.screenHeight
                                - DisplayMediaHelper.scaleHeight(10)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null) {
                                landParachuters();
                            }
                        }
                    });
                    // The state is advanced immediately, not inside the posted runnable, so the
                    // next update cannot post landParachuters a second time.
                    falling.state.set(3);
                }
                if (falling.isLast && falling.state.get() == 3) {
                    ParachuterView first = parachuters.get(0);
                    if (first.getY() + first.getHeight() / 2.0F <= falling.getY() + falling.getHeight() / 2.0F) {
                        AnimatedFrames lastFrames = falling.getCurrentModelInUse();
                        if (lastFrames != null) {
                            lastFrames.setSpeed(4.8F);
                        }
                        falling.state.set(4);
                        for (ParachuterView other : parachuters) {
                            AnimatedFrames otherFrames = other.getCurrentModelInUse();
                            if (otherFrames != null) {
                                otherFrames.setSpeed(otherFrames.getSpeed() * 0.5F);
                            }
                        }
                    }
                }
                if (falling.isLast && falling.state.get() == 4 && falling.getY() + falling.getHeight() / 2.0F
                        <= DisplayMediaHelper.screenHeight / 2.0F - DisplayMediaHelper.scaleHeight(30)) {
                    // Every parachuter is put into state 5 here. The 3-second liftParachuters call
                    // is posted once per parachuter.
                    for (ParachuterView other : parachuters) {
                        AnimatedFrames otherFrames = other.getCurrentModelInUse();
                        if (otherFrames != null) {
                            otherFrames.setSpeed(0.0F);
                        }
                        other.state.set(5);
                        airplane.boost = 1;
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AirplaneFragment.this.getActivity() != null) {
                                    liftParachuters();
                                }
                            }
                        }, 3000L);
                    }
                }
                // Checking airplane.state != 3 before setting it makes this branch run only once,
                // even though every parachuter in state 5 evaluates it.
                if (falling.state.get() == 5 && airplane.state.get() != 3
                        && falling.getY() + falling.getHeight() / 2.0F
                                >= DisplayMediaHelper.screenHeight * 0.8F - DisplayMediaHelper.scaleHeight(30)) {
                    airplane.state.set(3);
                    for (ParachuterView other : parachuters) {
                        touchController.remove(other);
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null) {
                                flyPlaneBackIn();
                            }
                        }
                    }, 200L);
                    soundPlayer.play(AirplaneFragment.this.getContext(), R.raw.a008732392_flyby_1);
                }
                // A parachuter that has fallen off the bottom edge stops animating and is hidden,
                // but it stays in the list. onIdle counts on the visible flag to know whether any
                // parachuter is still on screen.
                if (falling.getY() + DisplayMediaHelper.scaleHeight(20) >= DisplayMediaHelper.screenHeight) {
                    AnimatedFrames fallingFrames = falling.getCurrentModelInUse();
                    if (fallingFrames != null) {
                        fallingFrames.setAnimating(false);
                        fallingFrames.setMoving(false);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null) {
                                falling.visible = false;
                                falling.setAlpha(0.0F);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFrameDrawn(AnimatedView view) {}
        });
        // Added just above the plane, so jumpers are drawn in front of it.
        int index = dragLayer.indexOfChild(airplane);
        dragLayer.addView(parachuter, index + 1);
        viewRegistry.add(parachuter);
    }

    /**
     * Start position and heading depend on the current steering. When nosing down, the balloon
     * enters low from the right. When climbing, it enters at the top. When level, it enters at
     * mid-height.
     */
    private void positionBalloon(BalloonView balloon) {
        AnimatedFrames frames = balloon.getCurrentModelInUse();
        frames.setVelocity(3.2F, 180.0);
        int width = balloon.getLayoutParams().width;
        int height = balloon.getLayoutParams().height;
        float y;
        if (airplane.direction == 10) {
            frames.setAngle(145.0);
            balloon.setX(DisplayMediaHelper.screenWidth - width - width / 2.0F + DisplayMediaHelper.scaleWidth(250));
            y = DisplayMediaHelper.screenHeight - DisplayMediaHelper.scaleHeight(40);
        } else if (airplane.direction == 20) {
            frames.setAngle(145.0);
            balloon.setX(DisplayMediaHelper.screenWidth - DisplayMediaHelper.scaleWidth(30));
            y = 0.0F;
        } else {
            balloon.setX(DisplayMediaHelper.screenWidth - DisplayMediaHelper.scaleWidth(30));
            y = DisplayMediaHelper.screenHeight / 2.0F - height / 2.0F - DisplayMediaHelper.scaleHeight(30);
        }
        balloon.setY(y);
        // The base angle and speed are the reference that updateBalloon steers around. They must
        // be refreshed whenever the starting velocity changes.
        balloon.baseAngle = frames.getAngle();
        balloon.baseSpeed = frames.getSpeed();
    }

    private void startFlight() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The music starts at volume 0 and fades in over 2.5 s. If the game is paused when
                // the delay ends, playback is paused right away at full volume, so resuming does
                // not stay silent.
                if (getActivity() != null) {
                    bgMusicPlayer.setVolume(0.0F);
                    bgMusicPlayer.play();
                    if (gameEventTracker.isPaused()) {
                        bgMusicPlayer.pause();
                        bgMusicPlayer.setVolume(1.0F);
                    } else {
                        bgMusicPlayer.fadeInTo(2500, 1.0F);
                    }
                }
            }
        }, 2500L);
        boardingState.setEnabled(true);
        startBackgroundItems();
        flightStarted = true;
        animatePassengersToWindows();
    }

    private void resetClouds() {
        if (cloudsNight != null) {
            cloudsNight.reset();
        }
        cloudsDay.reset();
    }

    /**
     * Adds the plane, steering area, buttons and the four puzzle passengers before the puzzle art
     * is removed. This way the change to the flight scene happens in a single frame.
     */
    private void onPuzzleCompleted() {
        createPlane();
        createSteeringArea();
        createButtons();
        createPuzzlePassengers();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    showMagicStars();
                    setupSlotViews();
                    removePuzzleFrame();
                    homeIcon.bringToFront();
                    homeIcon.invalidate();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                startFlight();
                            }
                        }
                    }, 400L);
                }
            }
        });
    }

    /**
     * The night background stays fully opaque while the day background fades in over it. The night
     * bitmap is released only after the fade ends.
     */
    private void fadeToDay() {
        setDayBackground();
        dayBackground.setAlpha(0.0F);
        // The animator set is built once and reused on every later day fade.
        if (dayFadeSet == null) {
            dayFadeSet = new AnimatorSet();
            ObjectAnimator dayFadeIn = ObjectAnimator.ofFloat(dayBackground, "alpha", 1.0F);
            ObjectAnimator nightFadeOut = ObjectAnimator.ofFloat(nightBackground, "alpha", 0.0F);
            dayFadeSet.playTogether(dayFadeIn, nightFadeOut);
            dayFadeSet.setDuration(1000L);
            dayFadeSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DisplayMediaHelper.releaseView(nightBackground);
                        }
                    });
                }
            });
        }
        dayFadeSet.start();
    }

    private void showMagicStars() {
        magicStarsView = new GameImageViewInterpolated(getContext());
        magicStarsView.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(748),
                DisplayMediaHelper.scaleHeight(372), 8388659));
        magicStarsView.setX(DisplayMediaHelper.scaleX(215.0F));
        magicStarsView.setY(DisplayMediaHelper.scaleY(174.0F));
        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrames(R.drawable.firetruck_magic_stars_0,
                R.drawable.firetruck_magic_stars_1,
                R.drawable.firetruck_magic_stars_2,
                R.drawable.firetruck_magic_stars_3,
                R.drawable.firetruck_magic_stars_4);
        // The frame sequence ends on a repeated frame and notifies on end. onAnimationEvent uses
        // that signal to remove the stars and re-enable the home button.
        frames.setFrameSequence(1, 2, 3, 4, 0, 1, 1);
        frames.setFrameIndex(0);
        frames.setFrameDelay(8);
        frames.setAnimating(true);
        frames.setNotifyOnEnd(true);
        magicStarsView.setModels(frames);
        magicStarsView.prepare();
        magicStarsView.addAnimationListener(this);
        dragLayer.addView(magicStarsView);
        DisplayMediaHelper.createMediaPlayer(getContext(), R.raw.magic_wand).start();
        viewRegistry.add(magicStarsView);
    }

    /**
     * The night image is fully opaque beneath the day image. Fading the day image out over 2.3 s
     * reveals the night image without a cross-fade.
     */
    private void fadeToNight() {
        setNightBackground();
        nightBackground.setAlpha(1.0F);
        if (nightFadeAnimator == null) {
            nightFadeAnimator = ObjectAnimator.ofFloat(dayBackground, "alpha", 0.0F);
            nightFadeAnimator.setDuration(2300L);
            nightFadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DisplayMediaHelper.releaseView(dayBackground);
                        }
                    });
                }
            });
        }
        nightFadeAnimator.start();
    }

    private void fadeOutEngineSound() {
        soundPlayer.fadeOut(boardingState.engineStreamId, 500);
    }

    /**
     * Called when the takeoff cloud has passed. It stores the plane's cruising spot as the rest
     * position that flyPlaneBackIn returns to.
     */
    private void resetPlaneRotation() {
        this.airplane.targetRotation = 0.0F;
        if (cloudsNight != null) {
            cloudsNight.setAngle(180.0F);
        }
        if (cloudsDay != null) {
            cloudsDay.setAngle(180.0F);
        }
        airplane.restX = airplane.getX();
        airplane.restY = airplane.getY();
    }

    /**
     * Touch is disabled immediately so the buttons cannot be pressed while fading. The duration is
     * read only the first time, when the animators are created; later calls reuse the duration
     * from that first call.
     */
    private void fadeOutButtons(int duration) {
        touchController.setEnabled(parachuteButton, false);
        touchController.setEnabled(landingButton, false);
        if (landingButtonFade == null) {
            landingButtonFade = ObjectAnimator.ofFloat(landingButton, "alpha", 0.0F);
            parachuteButtonFade = ObjectAnimator.ofFloat(parachuteButton, "alpha", 0.0F);
            long durationMillis = duration;
            landingButtonFade.setDuration(durationMillis);
            parachuteButtonFade.setDuration(durationMillis);
        }
        landingButtonFade.start();
        parachuteButtonFade.start();
    }

    /**
     * After the last parachuter drops, this flips the current steering direction. State 7 applies
     * the normal 1.6-degree step.
     */
    private void reverseSteering() {
        if (airplane.direction == 10) {
            airplane.direction = 20;
        } else if (airplane.direction == 20) {
            airplane.direction = 10;
        }
        airplane.state.set(7);
    }

    /**
     * Brings the plane in from off the left edge back to its stored rest position over 1.4 s. The
     * buttons and steering are re-enabled only when it arrives.
     */
    private void flyPlaneBackIn() {
        resetClouds();
        this.airplane.state.set(3);
        airplane.setX(-airplane.getWidth());
        airplane.setY(airplane.restY);
        Animator animator = ObjectAnimator.ofFloat(airplane, "translationX", airplane.restX);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getActivity() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                parachuteButton.setAlpha(1.0F);
                                landingButton.setAlpha(1.0F);
                                touchController.setEnabled(parachuteButton, true);
                                touchController.setEnabled(landingButton, true);
                                airplane.boost = 0;
                                airplane.setRunning(true);
                                touchController.setEnabled(steeringArea, true);
                            }
                        }
                    });
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        animator.setDuration(1400L);
        animator.start();
    }

    private void setHomeButtonEnabled(boolean enabled) {
        touchController.setEnabled(homeButton, enabled);
    }

    /**
     * An angle of 270 moves the parachuters straight up off the screen. The plane stops and is
     * levelled while they leave.
     */
    private void liftParachuters() {
        for (ParachuterView parachuter : parachuters) {
            AnimatedFrames frames = parachuter.getCurrentModelInUse();
            if (frames != null) {
                frames.setVelocity(7.0F, 270.0);
            }
        }
        AnimatedFrames planeFrames = airplane.getCurrentModelInUse();
        if (planeFrames != null) {
            planeFrames.setVelocity(0.0F, 0.0);
            airplane.targetRotation = 0.0F;
            planeFrames.setMoving(false);
            airplane.setRunning(false);
            airplane.direction = -1;
        }
    }

    /**
     * Shows the next puzzle piece and makes it draggable, along with the slot outlines grouped for
     * it in revealGroups. revealIndex must stay below the number of pieces; onDropped calls this
     * only while pieces remain.
     */
    private void revealNextPiece() {
        DragDrop.DragItem item = dragItems.get(revealIndex);
        View view = (View) item.getViewRef().get();
        if (view != null) {
            view.setAlpha(1.0F);
            item.setDraggable(true);
        }
        for (int outlineIndex : revealGroups[revealIndex]) {
            slotOutlines.get(outlineIndex).setAlpha(1.0F);
        }
        revealIndex++;
    }

    // Adds a balloon once no parachuter is on screen, otherwise tries again later.
    private void onIdle() {
        // A balloon appears only when no parachuter is visible. If one is, or if the balloon cap
        // is reached, the check is retried after a random 7 to 12 seconds.
        boolean allGone = true;
        for (ParachuterView parachuter : parachuters) {
            if (parachuter.visible) {
                allGone = false;
            }
        }
        if (!allGone || addBalloon() == null) {
            int delay = DisplayMediaHelper.randomInt(5000);
            if (idleTask != null) {
                mainHandler.removeCallbacks(idleTask);
            }
            delay += 7000;
            mainHandler.postDelayed(idleTask, delay);
        }
    }

    private void startBackgroundItems() {
        viewRegistry.add(backgroundCloud);
        backgroundCloud.getCurrentModelInUse().setMoving(true);
        rightItem.getCurrentModelInUse().setMoving(true);
        leftItem.getCurrentModelInUse().setMoving(true);
    }

    /**
     * At most four balloons exist at once. The shuffled cycle draws one of four values, and values
     * 0 and 2 pick the first design, so each design makes up half of each cycle.
     */
    private synchronized BalloonView obtainBalloon() {
        if (balloons.size() >= 4) {
            return null;
        }
        int kind = boardingState.balloonCycle.next();
        BalloonView balloon;
        if (kind != 0 && kind != 2) {
            balloon = createSecondBalloon();
        } else {
            balloon = createFirstBalloon();
        }
        balloons.add(balloon);
        return balloon;
    }

    private void hideNightSky() {
        if (moon != null) {
            moon.setAlpha(0.0F);
            AnimatedFrames frames = moon.getCurrentModelInUse();
            if (frames != null) {
                frames.setMoving(false);
                frames.setAnimating(false);
            }
        }
        if (cloudsDay != null) {
            cloudsDay.setAlpha(0.0F);
            cloudsDay.setRunning(false);
        }
        if (cloudsNight != null) {
            cloudsNight.setAlpha(0.0F);
            cloudsNight.setRunning(false);
        }
        if (starsView != null) {
            starsView.setAlpha(0.0F);
            starsView.setRunning(false);
        }
    }

    /**
     * Computes where a boarding passenger stops on the ground, in plane-relative coordinates.
     * Index 0 goes furthest right and the last passenger nearest the entrance. With count 4, index
     * 0 sits 3 spacings right of the last passenger's center.
     */
    private float[] getSeatPosition(PassengerView passenger, int index, int count) {
        float[] position = new float[2];
        float startX = -airplane.getX() + DisplayMediaHelper.scaleWidth(10);
        float spacing = DisplayMediaHelper.scaleWidth(120);
        float lastCenterX = startX + passengers.get(count - 1).getLayoutParams().width / 2.0F;
        int kind = passenger.kind;
        float offsetY;
        // The small per-kind Y offsets make the feet of the different passenger sprites line up.
        if (kind == 10) {
            offsetY = DisplayMediaHelper.scaleHeight(5);
        } else if (kind == 2) {
            offsetY = DisplayMediaHelper.scaleHeight(10);
        } else if (kind == 3) {
            offsetY = DisplayMediaHelper.scaleHeight(14);
        } else if (kind != 5) {
            if (kind != 0) {
                offsetY = 0.0F;
            } else {
                offsetY = DisplayMediaHelper.scaleHeight(4);
            }
        } else {
            offsetY = DisplayMediaHelper.scaleHeight(2);
        }
        position[0] = lastCenterX + (count - (index + 1)) * spacing - passenger.getLayoutParams().width / 2.0F;
        position[1] = passenger.getY() + offsetY;
        return position;
    }

    private void startLandingClouds() {
        airplane.state.set(4);
        takeoffCloudBack.getCurrentModelInUse().setMoving(true);
        takeoffCloudFront.getCurrentModelInUse().setMoving(true);
    }

    private void goToMenu() {
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(Screen.MENU, 0);
        }
    }

    /**
     * Begins a cruising round. At night the moon and stars start and passengers fall asleep after
     * 1.5 s. Buttons and steering unlock after 400 ms, and the first balloon check comes after 6
     * s.
     */
    private void startCruising() {
        roundRunning = true;
        if (!boardingState.isDay()) {
            AnimatedFrames moonFrames = moon.getCurrentModelInUse();
            if (moonFrames != null) {
                moonFrames.setAnimating(true);
                moonFrames.setMoving(true);
            }
            if (starsView != null) {
                starsView.setRunning(true);
                starsView.setAlpha(1.0F);
            }
            if (sleepTask == null) {
                sleepTask = new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            makePassengersSleep();
                        }
                    }
                };
            }
            mainHandler.postDelayed(sleepTask, 1500L);
            moon.setAlpha(1.0F);
        }
        cloudsDay.setRunning(true);
        if (cloudsNight != null) {
            cloudsNight.setRunning(true);
        }
        airplane.setRunning(true);
        airplane.direction = -1;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    landingButton.setAlpha(1.0F);
                    parachuteButton.setAlpha(1.0F);
                    touchController.setEnabled(parachuteButton, true);
                    touchController.setEnabled(landingButton, true);
                    touchController.setEnabled(steeringArea, true);
                }
            }
        }, 400L);
        Iterator<PassengerView> iterator = passengers.iterator();
        while (iterator.hasNext()) {
            PassengerView passenger = iterator.next();
            AnimatedFrames frames = passenger.getCurrentModelInUse();
            if (frames != null) {
                frames.setAnimating(true);
                // Passengers are placed before the steering area in touch order, so tapping a
                // passenger is not taken as a steering touch.
                touchController.addBefore(passenger, steeringArea, true);
                viewRegistry.add(passenger);
            }
        }
        if (idleTask == null) {
            idleTask = new Runnable() {
                @Override
                public void run() {
                    // The roundRunning check stops a pending idle check from adding balloons after
                    // landing has begun.
                    if (getActivity() != null && roundRunning) {
                        onIdle();
                    }
                }
            };
        } else {
            mainHandler.removeCallbacks(idleTask);
        }
        mainHandler.postDelayed(idleTask, 6000L);
    }

    private BalloonView createFirstBalloon() {
        BalloonView balloon = new BalloonView(getContext());
        // Both balloon sizes are scaled by width on purpose, which keeps the sprite's aspect
        // ratio.
        balloon.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(440),
                DisplayMediaHelper.scaleWidth(610), 8388659));
        AnimatedFrames motion = new AnimatedFrames();
        motion.setVelocity(3.2F, 145.0);
        motion.setMoving(true);
        motion.setAnimating(false);
        AnimatedFrames defaultFrames = new AnimatedFrames();
        defaultFrames.setFrames(R.drawable.airplane_airballoon0_default_0,
                R.drawable.airplane_airballoon0_default_1,
                R.drawable.airplane_airballoon0_default_2,
                R.drawable.airplane_airballoon0_default_3,
                R.drawable.airplane_airballoon0_default_4);
        defaultFrames.setFrameDelay(12);
        defaultFrames.setFrameIndex(0);
        defaultFrames.setFrameSequence(0, 1, 0, 2, 0, 1, 0, 1, 0, 2, 0, 1, 3, 4, 3, 4, 3, 1);
        defaultFrames.setAnimating(true);
        defaultFrames.setLooping(true);
        defaultFrames.mode.set(1);
        balloon.kind = 0;
        balloon.baseAngle = motion.getAngle();
        balloon.baseSpeed = motion.getSpeed();
        balloon.setOnTouchListener(new TouchDownListener() {
            @Override
            public void onTouchDown(View view, float x, float y) {
                touchController.setEnabled(view, false);
                soundPlayer.play(AirplaneFragment.this.getContext(), R.raw.bubble_spin_1);
                soundPlayer.playDelayed(AirplaneFragment.this.getContext(), R.raw.rewardfall_laughter_pitch_loud_2_real,
                        300, null);
                balloon.startSpin();
            }
        });
        if (!DisplayMediaHelper.hasViewProperties()) {
            balloon.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        // Balloons sit after the parachute button in touch order, so the buttons get a touch
        // first.
        touchController.addAfter(balloon, parachuteButton, true);
        AnimatedFrames spinFrames = new AnimatedFrames();
        spinFrames.setFrames(R.drawable.airplane_airballoon0_rotate_1);
        spinFrames.setFrameDelay(5);
        spinFrames.setFrameIndex(0);
        spinFrames.setFrameSequence(0);
        spinFrames.mode.set(2);
        balloon.addAnimationListener(new AnimationListener.Adapter() {
            @Override
            public void onUpdate(AnimatedView view) {
                updateBalloon((BalloonView) view);
            }

            @Override
            public void onFrameDrawn(AnimatedView view) {}
        });
        // The spin models are passed the registry so they can swap in and out of animation while
        // the motion model keeps moving the balloon.
        balloon.setSpinModels(viewRegistry, defaultFrames, spinFrames);
        balloon.setModels(motion);
        viewRegistry.add(balloon);
        return balloon;
    }

    /**
     * The snoring loop starts 700 ms after the passengers fall asleep. Its stream id is kept so
     * stopSleepingSound can stop it.
     */
    private void makePassengersSleep() {
        for (PassengerView passenger : passengers) {
            passenger.fallAsleep();
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    sleepingStreamId = soundPlayer.playLoop(getContext(), R.raw.sleeping);
                }
            }
        }, 700L);
    }

    private BalloonView createSecondBalloon() {
        AnimatedFrames motion = new AnimatedFrames();
        motion.setVelocity(3.2F, 145.0);
        motion.setMoving(true);
        motion.setAnimating(false);
        BalloonView balloon = new BalloonView(getContext());
        balloon.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(440),
                DisplayMediaHelper.scaleWidth(610), 8388659));
        AnimatedFrames defaultFrames = new AnimatedFrames();
        defaultFrames.setFrames(R.drawable.airplane_airballoon_1_default_0,
                R.drawable.airplane_airballoon_1_default_1,
                R.drawable.airplane_airballoon_1_default_2,
                R.drawable.airplane_airballoon_1_default_3,
                R.drawable.airplane_airballoon_1_default_4);
        defaultFrames.setFrameDelay(12);
        defaultFrames.setFrameIndex(0);
        defaultFrames.setFrameSequence(0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 2, 3, 4, 3, 1, 0, 1);
        defaultFrames.setAnimating(true);
        defaultFrames.setLooping(true);
        balloon.state.set(1);
        balloon.kind = 1;
        balloon.baseAngle = motion.getAngle();
        balloon.baseSpeed = motion.getSpeed();
        balloon.setOnTouchListener(new TouchDownListener() {
            @Override
            public void onTouchDown(View view, float x, float y) {
                touchController.setEnabled(view, false);
                soundPlayer.play(AirplaneFragment.this.getContext(), R.raw.object_in_air_shorter);
                soundPlayer.playDelayed(AirplaneFragment.this.getContext(), R.raw.rewardfall_fear_male_voices_1, 200,
                        null);
                balloon.startSpin();
            }
        });
        if (!DisplayMediaHelper.hasViewProperties()) {
            balloon.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        AnimatedFrames spinFrames = new AnimatedFrames();
        spinFrames.setFrames(R.drawable.airplane_airballoon_1_rotate_0);
        spinFrames.setFrameDelay(5);
        spinFrames.setFrameIndex(0);
        spinFrames.setFrameSequence(0);
        spinFrames.mode.set(2);
        balloon.setModels(motion);
        balloon.addAnimationListener(new AnimationListener.Adapter() {
            @Override
            public void onUpdate(AnimatedView view) {
                updateBalloon((BalloonView) view);
            }

            @Override
            public void onFrameDrawn(AnimatedView view) {}
        });
        balloon.prepare();
        balloon.setSpinModels(viewRegistry, defaultFrames, spinFrames);
        viewRegistry.add(balloon);
        touchController.addAfter(balloon, parachuteButton, true);
        return balloon;
    }

    private void startGroundMoving() {
        groundView.getCurrentModelInUse();
        groundView.getCurrentModelInUse().setMoving(true);
    }

    /**
     * The plane's start spot is stored as its home position. movePlaneToGate returns it there
     * after each landing.
     */
    private void createPlane() {
        viewRegistry.add(groundView);
        this.airplane = new PlaneView(getContext());
        this.airplane.setup();
        this.airplane.setX(DisplayMediaHelper.screenWidth / 2.0F + DisplayMediaHelper.scaleWidth(20)
                - this.airplane.getLayoutParams().width / 2.0F);
        this.airplane.setY(groundView.getY() - DisplayMediaHelper.scaleHeight(30)
                - this.airplane.getLayoutParams().height / 2.0F);
        airplane.setHomePosition(airplane.getX(), this.airplane.getY());
        this.airplane.state.set(1);
        dragLayer.addView(this.airplane);
        viewRegistry.add(this.airplane);
    }

    /**
     * State 2 makes PlaneView.onTick pitch the nose up to -20 degrees. The flying image replaces
     * the parked one 120 ms later.
     */
    private void takeOff() {
        if (flightStarted) {
            speedUpBackgroundItems();
        }
        airplane.state.set(2);
        airplane.setRunning(true);
        groundView.getCurrentModelInUse().setAngle(230.0);
        takeoffCloudBack.getCurrentModelInUse().setMoving(true);
        takeoffCloudFront.getCurrentModelInUse().setMoving(true);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    airplane.showFlying();
                }
            }
        }, 120L);
        movePlaneToCenter();
    }

    private void createSteeringArea() {
        Context context = getContext();
        steeringArea = new View(context);
        double screenWidth = DisplayMediaHelper.screenWidth;
        int screenHeight = DisplayMediaHelper.screenHeight;
        // The steering area covers the right 85% of the screen. The left strip stays free for the
        // buttons.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (screenWidth * 0.85), screenHeight,
                8388659);
        steeringArea.setLayoutParams(params);
        steeringArea.setX(DisplayMediaHelper.screenWidth - params.width);
        steeringArea.setOnTouchListener(new TouchDownListener() {
            @Override
            public void onTouchDown(View view, float x, float y) {
                // Touches below the plane's axis steer one way, touches above it the other.
                double sin = Math.sin(Math.toRadians(-airplane.getRotation()));
                float centerX = airplane.getX() + airplane.getWidth() / 2.0F;
                float centerY = airplane.getY() + airplane.getHeight() / 2.0F;
                double distanceX = x - centerX;
                double axisY = centerY - distanceX * sin;
                float distance = Math.abs(y - centerY);
                int direction = 10;
                if (distance > DisplayMediaHelper.scaleHeight(10)) {
                    if (!(y >= axisY)) {
                        direction = 20;
                    }
                    airplane.direction = direction;
                }
            }
        });
        if (!DisplayMediaHelper.hasViewProperties()) {
            steeringArea.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        // Placed just above the day background, so every scene object is drawn over it and
        // receives touches first.
        int index = dragLayer.indexOfChild(dayBackground) + 1;
        dragLayer.addView(steeringArea, index);
        touchController.addAfter(steeringArea, homeButton, false);
    }

    /**
     * Used at landing. Parachuters and balloons are pushed out of view faster (3x or 5x) along
     * fixed headings while the plane stops turning.
     */
    private void speedUpFlyingObjects() {
        airplane.setRunning(false);
        for (ParachuterView parachuter : parachuters) {
            AnimatedFrames frames = parachuter.getCurrentModelInUse();
            if (frames != null) {
                frames.setVelocity(frames.getSpeed() * 3.0F, 110.0);
            }
        }
        for (BalloonView balloon : balloons) {
            AnimatedFrames frames = balloon.getCurrentModelInUse();
            balloon.baseAngle = 140.0;
            if (frames != null) {
                frames.setVelocity(balloon.baseSpeed * 5.0F, 140.0);
            }
        }
    }

    private void createBuildings() {
        buildings = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(939),
                DisplayMediaHelper.scaleHeight(453), 8388659);
        buildings.setLayoutParams(params);
        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrameSequence(0);
        frames.setFrames(R.drawable.airplane_airport_buildings);
        frames.setFrameIndex(0);
        buildings.setModels(frames);
        buildings.prepare();
        viewRegistry.add(buildings);
    }

    /**
     * -1 means no snoring stream is playing. Resetting it makes the method safe to call
     * repeatedly.
     */
    private synchronized void stopSleepingSound() {
        int streamId = sleepingStreamId;
        if (streamId != -1) {
            soundPlayer.stop(streamId);
            sleepingStreamId = -1;
        }
    }

    /**
     * Both cloud layers are built from the same day and night images. This one is faster (8 vs 10)
     * and drawn above the plane; the day layer is drawn below it. The layer is 2.8 screen heights
     * tall, so tilting it to follow the plane never shows an edge.
     */
    private void setupCloudsNight() {
        if (cloudsNight == null) {
            CarouselView clouds = cloudsNight = new CarouselView(getContext());
            int[] dayClouds = {R.drawable.airplane_day_cloud_0,
                    R.drawable.airplane_day_cloud_1,
                    R.drawable.airplane_day_cloud_2,
                    R.drawable.airplane_day_cloud_3};
            int[] nightClouds = {R.drawable.airplane_night_cloud_0,
                    R.drawable.airplane_night_cloud_1,
                    R.drawable.airplane_night_cloud_2,
                    R.drawable.airplane_night_cloud_3};
            int width = DisplayMediaHelper.screenWidth;
            int height = DisplayMediaHelper.screenHeight;
            int minGap = DisplayMediaHelper.scaleWidth(25);
            int maxGap = DisplayMediaHelper.scaleWidth(500);
            int screenWidth = DisplayMediaHelper.screenWidth;
            clouds.setup(width, (int) (height + height * 0.9F * 2.0F), dayClouds, nightClouds, 8.0F, 180.0, minGap,
                    maxGap, DisplayMediaHelper.scaleWidth(120) + screenWidth);
            cloudsNight.setY(DisplayMediaHelper.screenHeight / 2.0F - cloudsNight.getLayoutParams().height / 2.0F);
            viewRegistry.add(cloudsNight);
            int index = dragLayer.indexOfChild(airplane) + 1;
            dragLayer.addView(cloudsNight, index);
        } else {
            cloudsNight.reset();
            cloudsNight.restart();
            cloudsNight.setDay(boardingState.isDay());
            cloudsNight.setAlpha(1.0F);
            cloudsNight.setSpawning(true);
        }
    }

    /**
     * Seat X positions inside the plane. Seat 0 and any unlisted seat reuse the positions of seats
     * 2 and 3.
     */
    private Point getSeatPoint(int seat) {
        if (seat == 1) {
            return new Point(DisplayMediaHelper.scaleWidth(286), DisplayMediaHelper.scaleHeight(150));
        }
        if (seat == 2) {
            return new Point(DisplayMediaHelper.scaleWidth(386), DisplayMediaHelper.scaleHeight(150));
        }
        if (seat == 3) {
            return new Point(DisplayMediaHelper.scaleWidth(484), DisplayMediaHelper.scaleHeight(150));
        }
        if (seat == 4) {
            return new Point(DisplayMediaHelper.scaleWidth(582), DisplayMediaHelper.scaleHeight(150));
        }
        if (seat == 0) {
            return new Point(DisplayMediaHelper.scaleWidth(386), DisplayMediaHelper.scaleHeight(150));
        }
        return new Point(DisplayMediaHelper.scaleWidth(484), DisplayMediaHelper.scaleHeight(150));
    }

    private void setupCloudsDay() {
        if (cloudsDay == null) {
            CarouselView clouds = cloudsDay = new CarouselView(getContext());
            int[] dayClouds = {R.drawable.airplane_day_cloud_0,
                    R.drawable.airplane_day_cloud_1,
                    R.drawable.airplane_day_cloud_2,
                    R.drawable.airplane_day_cloud_3};
            int[] nightClouds = {R.drawable.airplane_night_cloud_0,
                    R.drawable.airplane_night_cloud_1,
                    R.drawable.airplane_night_cloud_2,
                    R.drawable.airplane_night_cloud_3};
            int width = DisplayMediaHelper.screenWidth;
            int height = DisplayMediaHelper.screenHeight;
            int minGap = DisplayMediaHelper.scaleWidth(25);
            int maxGap = DisplayMediaHelper.scaleWidth(500);
            int screenWidth = DisplayMediaHelper.screenWidth;
            clouds.setup(width, (int) (height + height * 0.9F * 2.0F), dayClouds, nightClouds, 10.0F, 180.0, minGap,
                    maxGap, DisplayMediaHelper.scaleWidth(120) + screenWidth);
            cloudsDay.setY(DisplayMediaHelper.screenHeight / 2.0F - cloudsDay.getLayoutParams().height / 2.0F);
            viewRegistry.add(cloudsDay);
            int index = dragLayer.indexOfChild(airplane);
            dragLayer.addView(cloudsDay, index);
        } else {
            cloudsDay.reset();
            cloudsDay.restart();
            cloudsDay.setDay(boardingState.isDay());
            cloudsDay.setSpawning(true);
            cloudsDay.setAlpha(1.0F);
        }
    }

    private void createButtons() {
        landingButton = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(179),
                DisplayMediaHelper.scaleHeight(179), 8388659);
        params.leftMargin = DisplayMediaHelper.scaleX(20.0F);
        params.topMargin = DisplayMediaHelper.scaleY(231.0F);
        landingButton.setLayoutParams(params);
        DisplayMediaHelper.setImageBackground(getResources(), landingButton, R.drawable.airplane_button_landing_lightblue);
        landingButton.setOnTouchListener(new TapListener() {
            @Override
            public void onTap(View view) {
                boardingState.onButtonPressed(landingButton);
            }
        });
        parachuteButton = new ImageView(getContext());
        FrameLayout.LayoutParams parachuteParams = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(179),
                DisplayMediaHelper.scaleHeight(179), 8388659);
        parachuteParams.leftMargin = DisplayMediaHelper.scaleX(20.0F);
        parachuteParams.topMargin = DisplayMediaHelper.scaleY(441.0F);
        parachuteButton.setLayoutParams(parachuteParams);
        parachuteButton.setOnTouchListener(new TapListener() {
            @Override
            public void onTap(View view) {
                boardingState.onButtonPressed(parachuteButton);
            }
        });
        DisplayMediaHelper.setImageBackground(getResources(), parachuteButton, R.drawable.airplane_button_parachute_lightblue);
        // The buttons come before the steering area in touch order, so a tap on a button does not
        // steer.
        touchController.addBefore(landingButton, steeringArea, false);
        touchController.addBefore(parachuteButton, steeringArea, false);
        parachuteButton.setAlpha(0.0F);
        landingButton.setAlpha(0.0F);
        dragLayer.addView(parachuteButton);
        dragLayer.addView(landingButton);
    }

    private void createDayBackground() {
        dayBackground = new ImageView(getContext());
        dayBackground.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.screenWidth,
                DisplayMediaHelper.screenHeight));
        int index = dragLayer.indexOfChild(nightBackground) + 1;
        dragLayer.addView(dayBackground, index);
    }

    /**
     * The four puzzle passengers start over the slots of puzzle pieces 0, 2, 8 and 6. Their
     * coordinates are converted to be relative to the plane, since they become its children.
     */
    private void createPuzzlePassengers() {
        Context context = getContext();
        PassengerView first = PassengerFactory.create(4, context);
        first.prepareIdle();
        first.setOnTouchListener(new PassengerTouchListener());
        if (!DisplayMediaHelper.hasViewProperties()) {
            first.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        View firstSlot = slotViews.get(0);
        first.setX(firstSlot.getX() + firstSlot.getWidth() / 2.0F - this.airplane.getX()
                - first.getLayoutParams().width / 2.0F);
        first.setY(firstSlot.getY() + firstSlot.getHeight() / 2.0F - this.airplane.getY()
                - first.getLayoutParams().height / 2.0F);
        PassengerView second = PassengerFactory.create(0, context);
        second.prepareIdle();
        second.setOnTouchListener(new PassengerTouchListener());
        if (!DisplayMediaHelper.hasViewProperties()) {
            second.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        View secondSlot = slotViews.get(2);
        second.setX(secondSlot.getX() + secondSlot.getWidth() / 2.0F - this.airplane.getX()
                - second.getLayoutParams().width / 2.0F);
        second.setY(secondSlot.getY() + secondSlot.getHeight() / 2.0F - this.airplane.getY()
                - second.getLayoutParams().height / 2.0F);
        PassengerView third = PassengerFactory.create(6, context);
        third.prepareIdle();
        third.setOnTouchListener(new PassengerTouchListener());
        if (!DisplayMediaHelper.hasViewProperties()) {
            third.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        View thirdSlot = slotViews.get(8);
        third.setX(thirdSlot.getX() + thirdSlot.getWidth() / 2.0F - this.airplane.getX()
                - third.getLayoutParams().width / 2.0F);
        third.setY(thirdSlot.getY() + thirdSlot.getHeight() / 2.0F - this.airplane.getY()
                - third.getLayoutParams().height / 2.0F);
        PassengerView fourth = PassengerFactory.create(1, context);
        fourth.prepareIdle();
        fourth.setOnTouchListener(new PassengerTouchListener());
        if (!DisplayMediaHelper.hasViewProperties()) {
            fourth.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        View fourthSlot = slotViews.get(6);
        fourth.setX(fourthSlot.getX() + fourthSlot.getWidth() / 2.0F - this.airplane.getX()
                - fourth.getLayoutParams().width / 2.0F);
        fourth.setY(fourthSlot.getY() + fourthSlot.getHeight() / 2.0F - this.airplane.getY()
                - fourth.getLayoutParams().height / 2.0F);
        PlaneView plane = this.airplane;
        // Each passenger is inserted at the same index, just above the plane image. The later ones
        // therefore end up beneath the earlier ones.
        int index = plane.indexOfChild(plane.planeImage) + 1;
        this.airplane.addView(first, index);
        this.airplane.addView(second, index);
        this.airplane.addView(third, index);
        this.airplane.addView(fourth, index);
        passengers.add(first);
        passengers.add(second);
        passengers.add(third);
        passengers.add(fourth);
    }

    /**
     * atBottom places the ground strip centered at the bottom for the puzzle phase. Otherwise it
     * waits just below the screen, tilted 150 degrees, to rise for a landing.
     */
    private void createGroundView(boolean atBottom) {
        groundView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(3400),
                DisplayMediaHelper.scaleHeight(186), 8388659);
        groundView.setLayoutParams(params);
        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrames(R.drawable.iphone5_airplane_buttonbar_ground);
        frames.setFrameIndex(0);
        frames.setFrameSequence(0);
        frames.setAnimating(false);
        groundView.setModels(frames);
        groundView.prepare();
        groundView.state.set(1);
        groundView.addAnimationListener(new AnimationListener.Adapter() {
            // The extra margin is used only when view properties are available. It makes the
            // ground stop slightly before the buildings reach the right edge.
            final int extraMargin = DisplayMediaHelper.hasViewProperties() ? DisplayMediaHelper.scaleWidth(50) : 0;

            @Override
            public void onUpdate(AnimatedView view) {
                if (!frames.isMoving()) {
                    return;
                }
                // During landing the ground rises until its bottom reaches the screen bottom
                // (state 3), then slides level until the buildings are in view. At that point the
                // landing is finished. In any other state, the ground just scrolls away and is
                // hidden once it leaves the screen.
                if (airplane.state.get() == 4) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) groundView.getLayoutParams();
                    if (groundView.state.get() != 3) {
                        if (frames.positionY + layoutParams.height - frames.getSpeed()
                                <= DisplayMediaHelper.screenHeight) {
                            frames.setAngle(180.0);
                            groundView.state.set(3);
                        }
                    }
                    if (frames.positionX + buildings.getX() + buildings.getLayoutParams().width + extraMargin
                            <= DisplayMediaHelper.screenWidth && groundView.state.get() == 3) {
                        frames.setMoving(false);
                        groundView.state.set(1);
                        onLandingFinished();
                    }
                } else {
                    if (buildings != null) {
                        if (!(frames.positionY + buildings.getY() >= DisplayMediaHelper.screenHeight)) {
                            return;
                        }
                        frames.setMoving(false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AirplaneFragment.this.getActivity() != null) {
                                    groundView.setAlpha(0.0F);
                                }
                            }
                        });
                    } else {
                        if (!(frames.positionY >= DisplayMediaHelper.screenHeight)) {
                            return;
                        }
                        frames.setMoving(false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AirplaneFragment.this.getActivity() != null) {
                                    groundView.setAlpha(0.0F);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFrameDrawn(AnimatedView view) {}
        });
        double angle;
        if (atBottom) {
            groundView.setX(DisplayMediaHelper.screenWidth / 2.0F - params.width / 2.0F);
            groundView.setY(DisplayMediaHelper.screenHeight - params.height);
            angle = 180.0;
        } else {
            groundView.setY(DisplayMediaHelper.screenHeight);
            angle = 150.0;
        }
        frames.setAngle(angle);
        int index = dragLayer.indexOfChild(dayBackground) + 1;
        dragLayer.addView(groundView, index);
    }

    private void setupMoon() {
        if (moon == null) {
            moon = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(250),
                    DisplayMediaHelper.scaleWidth(249), 8388659);
            moon.setLayoutParams(params);
            AnimatedFrames frames = new AnimatedFrames();
            frames.setFrames(R.drawable.airplane_moon_0,
                    R.drawable.airplane_moon_1);
            frames.setFrameDelay(24);
            frames.setFrameIndex(0);
            frames.setFrameSequence(0, 1);
            frames.setVelocity(0.62F, 180.0);
            frames.setLooping(true);
            moon.addAnimationListener(new AnimationListener.Adapter() {
                @Override
                public void onUpdate(AnimatedView view) {}

                @Override
                public void onFrameDrawn(AnimatedView view) {
                    if (moon.getX() + moon.getWidth() <= 0.0F) {
                        AnimatedFrames moonFrames = moon.getCurrentModelInUse();
                        if (moonFrames != null) {
                            moonFrames.setMoving(false);
                            moon.setX(DisplayMediaHelper.screenWidth);
                            moon.resetPosition();
                            moonFrames.setMoving(true);
                        }
                    }
                }
            });
            int width = params.width;
            moon.setX(DisplayMediaHelper.screenWidth - width - width / 2.0F);
            moon.setY(-DisplayMediaHelper.scaleHeight(8));
            moon.setModels(frames);
            moon.prepare();
            moon.setAlpha(0.0F);
            int index = dragLayer.indexOfChild(dayBackground) + 1;
            dragLayer.addView(moon, index);
            viewRegistry.add(moon);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) moon.getLayoutParams();
            moon.resetPosition();
            int width = layoutParams.width;
            moon.setX(DisplayMediaHelper.screenWidth - width - width / 2.0F);
            moon.setY(-DisplayMediaHelper.scaleHeight(8));
        }
    }

    private void createNightBackground() {
        nightBackground = new ImageView(getContext());
        nightBackground.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.screenWidth,
                DisplayMediaHelper.screenHeight));
        dragLayer.addView(nightBackground);
    }

    /**
     * The set removes duplicate resource ids before loading, so each sound is loaded into the pool
     * only once.
     */
    private void loadSounds() {
        int[] sounds = {R.raw.rooster_swoosh, R.raw.buttonclick,
                R.raw.pickup_1, R.raw.button_click};
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            set.add(sounds[i]);
        }
        soundIds = new SparseIntArray();
        soundPool = DisplayMediaHelper.createSoundPool(6);
        for (Integer resId : set) {
            int id = resId;
            soundIds.put(id, soundPool.load(getContext(), id, 1));
        }
    }

    private void createStars() {
        // Stars are created only once, and only on devices with view properties.
        if (starsView == null && DisplayMediaHelper.hasViewProperties()) {
            starsView = new AnimatedSpriteLayout(getContext());
            starsView.setup(getContext(),
                    new int[]{R.drawable.airplane_stars_0_0,
                    R.drawable.airplane_stars_anim_0_1}, 2, DisplayMediaHelper.scaleSize(0.62F), 14);
            starsView.setAlpha(0.0F);
            int index = dragLayer.indexOfChild(dayBackground) + 1;
            dragLayer.addView(starsView, index);
            viewRegistry.add(starsView);
        }
    }

    /**
     * fromTop drops both takeoff clouds from above at 215 degrees, used when climbing. Otherwise
     * they rise from the bottom at 150 degrees, used when landing. Existing clouds are stopped and
     * reset instead of recreated.
     */
    private void setupTakeoffClouds(boolean fromTop) {
        GameImageViewInterpolated backCloud = takeoffCloudBack;
        AnimatedFrames backFrames;
        if (backCloud == null) {
            takeoffCloudBack = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(2292),
                    DisplayMediaHelper.scaleHeight(453), 8388659);
            takeoffCloudBack.setLayoutParams(params);
            backFrames = new AnimatedFrames();
            backFrames.setFrames(R.drawable.airplane_cloud_tackeoff_landing_0);
            backFrames.setFrameIndex(0);
            takeoffCloudBack.setModels(backFrames);
            takeoffCloudBack.addAnimationListener(new AnimationListener.Adapter() {
                final float fadeThreshold = DisplayMediaHelper.scaleHeight(-20);

                @Override
                public void onUpdate(AnimatedView view) {
                    GameImageViewInterpolated cloud = (GameImageViewInterpolated) view;
                    AnimatedFrames frames = cloud.getCurrentModelInUse();
                    if (frames != null && cloud.getCurrentModelInUse().isMoving()) {
                        float cloudY = (float) frames.positionY;
                        if (airplane.state.get() == 4) {
                            int screenHeight = DisplayMediaHelper.screenHeight;
                            // stage walks from 0 to 3 to 2 to 1 as the back cloud passes 2/3, 1/2
                            // and 1/4 of the screen height during landing. At 1/4 the sky fades to
                            // day, but only if the flight was at night.
                            if (cloudY <= screenHeight / 1.5F && cloud.stage == 0) {
                                cloud.stage = 3;
                            }
                            if (cloudY <= screenHeight / 2.0F && cloud.stage == 3) {
                                cloud.stage = 2;
                            }
                            if (cloudY <= screenHeight / 4.0F && cloudsDay != null && cloud.stage == 2) {
                                cloud.stage = 1;
                                if (!boardingState.isDay()) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AirplaneFragment.this.getActivity() != null) {
                                                fadeToDay();
                                            }
                                        }
                                    });
                                }
                            }
                            // The front cloud's stage is borrowed as a one-shot flag, so the night
                            // sky is hidden only once per landing.
                            if (cloudY <= this.fadeThreshold && takeoffCloudFront.stage == 0) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AirplaneFragment.this.getActivity() != null) {
                                            hideNightSky();
                                        }
                                    }
                                });
                                takeoffCloudFront.stage = 1;
                            }
                            // state 1 to 2 makes sure the plane's rotation is restarted only once,
                            // after the cloud has fully left the top edge.
                            if (cloudY <= DisplayMediaHelper.scaleHeight(-100) && cloud.state.get() == 1) {
                                cloud.state.set(2);
                                airplane.setRunning(true);
                            }
                        } else if (cloudY >= DisplayMediaHelper.screenHeight) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cloud.setAlpha(0.0F);
                                }
                            });
                            frames.setMoving(false);
                        }
                    }
                }

                @Override
                public void onFrameDrawn(AnimatedView view) {}
            });
            takeoffCloudBack.prepare();
            int index = dragLayer.indexOfChild(airplane);
            dragLayer.addView(takeoffCloudBack, index);
            viewRegistry.add(takeoffCloudBack);
        } else {
            backFrames = backCloud.getCurrentModelInUse();
            backFrames.setMoving(false);
            takeoffCloudBack.resetPosition();
            takeoffCloudBack.stage = 0;
        }
        takeoffCloudBack.state.set(1);
        int backStartY;
        if (fromTop) {
            backFrames.setVelocity(24.0F, 215.0);
            takeoffCloudBack.setX(0.0F);
            backStartY = -takeoffCloudBack.getLayoutParams().height;
        } else {
            backFrames.setVelocity(20.0F, 150.0);
            takeoffCloudBack.setX(DisplayMediaHelper.scaleWidth(300));
            backStartY = DisplayMediaHelper.screenHeight;
        }
        takeoffCloudBack.setY(backStartY);
        takeoffCloudBack.setAlpha(1.0F);
        GameImageViewInterpolated frontCloud = takeoffCloudFront;
        AnimatedFrames frontFrames;
        if (frontCloud == null) {
            takeoffCloudFront = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(2292),
                    DisplayMediaHelper.scaleHeight(453), 8388659);
            takeoffCloudFront.setLayoutParams(params);
            frontFrames = new AnimatedFrames();
            frontFrames.setFrames(R.drawable.airplane_cloud_tackeoff_landing_1);
            frontFrames.setFrameIndex(0);
            takeoffCloudFront.setModels(frontFrames);
            takeoffCloudFront.prepare();
            int index = dragLayer.indexOfChild(homeIcon);
            dragLayer.addView(takeoffCloudFront, index);
            takeoffCloudFront.addAnimationListener(new AnimationListener.Adapter() {
                @Override
                public void onUpdate(AnimatedView view) {
                    GameImageViewInterpolated cloud = (GameImageViewInterpolated) view;
                    AnimatedFrames frames = cloud.getCurrentModelInUse();
                    if (frames != null && cloud.getCurrentModelInUse().isMoving() && airplane.state.get() != 4) {
                        float cloudY = (float) frames.positionY;
                        if (cloudY >= DisplayMediaHelper.screenHeight) {
                            frames.setMoving(false);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (AirplaneFragment.this.getActivity() != null) {
                                        cloud.setAlpha(0.0F);
                                        resetPlaneRotation();
                                    }
                                }
                            });
                        }
                        // roundRunning is set here before posting, so startCruising runs only once
                        // even though this check repeats each update.
                        if (cloudY >= DisplayMediaHelper.screenHeight - DisplayMediaHelper.scaleHeight(250)
                                && !roundRunning) {
                            roundRunning = true;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (AirplaneFragment.this.getActivity() != null) {
                                        startCruising();
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFrameDrawn(AnimatedView view) {}
            });
            viewRegistry.add(takeoffCloudFront);
        } else {
            frontFrames = frontCloud.getCurrentModelInUse();
            frontFrames.setMoving(false);
            takeoffCloudFront.resetPosition();
            takeoffCloudFront.stage = 0;
        }
        int frontStartY;
        if (fromTop) {
            frontFrames.setVelocity(24.0F, 215.0);
            takeoffCloudFront.setX(0.0F);
            frontStartY = -takeoffCloudFront.getLayoutParams().height;
        } else {
            frontFrames.setVelocity(20.0F, 150.0);
            takeoffCloudFront.setX(DisplayMediaHelper.scaleWidth(300));
            frontStartY = DisplayMediaHelper.screenHeight;
        }
        takeoffCloudFront.setY(frontStartY);
        takeoffCloudFront.setAlpha(1.0F);
    }

    private boolean allPassengersAwake() {
        for (PassengerView passenger : passengers) {
            if (passenger.isSleeping()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the landing clouds and hides the buttons. The idle task is cancelled and roundRunning
     * cleared, so no new balloons appear during the landing.
     */
    private void landAndAbort() {
        int delay = airplane.boost == 1 ? 450 : 300;
        setupTakeoffClouds(false);
        fadeOutButtons(1000);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    speedUpFlyingObjects();
                    startLandingClouds();
                }
            }
        }, delay);
        roundRunning = false;
        if (idleTask != null) {
            mainHandler.removeCallbacks(idleTask);
        }
    }

    private void setDayBackground() {
        DisplayMediaHelper.setScreenBackground(getResources(), dayBackground, R.drawable.iphone5_airplane_background_day);
    }

    private void setNightBackground() {
        DisplayMediaHelper.setScreenBackground(getResources(), nightBackground, R.drawable.iphone5_airplane_background_night);
    }

    /**
     * The animator is built once. Its target uses the plane's size at that moment, and later
     * takeoffs reuse that target.
     */
    private void movePlaneToCenter() {
        if (planeMoveAnimator == null) {
            float targetX = DisplayMediaHelper.screenWidth / 2.0F + DisplayMediaHelper.scaleWidth(30)
                    - airplane.getWidth() / 2.0F;
            float targetY = DisplayMediaHelper.screenHeight / 2.0F - airplane.getHeight() / 2.0F;
            planeMoveAnimator = ObjectAnimator.ofPropertyValuesHolder(airplane,
                    PropertyValuesHolder.ofFloat("translationX", targetX),
                    PropertyValuesHolder.ofFloat("translationY", targetY));
            planeMoveAnimator.setDuration(1000L);
        }
        planeMoveAnimator.start();
    }

    /**
     * Returns the plane to its home position over 600 ms. The airport image is restored after the
     * move ends. Passenger animations stop at 600 ms and the engine fades out at 800 ms.
     */
    private void movePlaneToGate() {
        if (landingAnimator == null) {
            PlaneView plane = this.airplane;
            landingAnimator = ObjectAnimator.ofPropertyValuesHolder(plane,
                    PropertyValuesHolder.ofFloat("translationX", plane.homeX),
                    PropertyValuesHolder.ofFloat("translationY", this.airplane.homeY));
            landingAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getActivity() != null) {
                        super.onAnimationEnd(animation);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    onPlaneParked();
                                }
                            }
                        });
                    }
                }
            });
            landingAnimator.setDuration(600L);
        }
        landingAnimator.start();
        soundPlayer.playDelayed(getContext(), R.raw.chicken_landing, 500, null);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    stopPassengerAnimations();
                }
            }
        }, 600L);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    fadeOutEngineSound();
                }
            }
        }, 800L);
        stopSleepingSound();
    }

    /**
     * Slides one passenger off to the right edge of the screen. Only the passenger whose index
     * equals the last list position starts the next round.
     */
    final void walkPassengerOff(PassengerView passenger, int index) {
        DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.handsflap));
        int kind = passenger.kind;
        if (kind == 10) {
            DisplayMediaHelper.scaleHeight(-18);
        } else if (kind == 9) {
            DisplayMediaHelper.scaleY(-10.0F);
        }
        float targetX = DisplayMediaHelper.screenWidth - airplane.getX();
        passenger.getY();
        DisplayMediaHelper.scaleHeight(15);
        passenger.setY(passenger.getY() + DisplayMediaHelper.scaleHeight(25));
        Animator animator = ObjectAnimator.ofFloat(passenger, "translationX", targetX);
        animator.setDuration(800L);
        if (index == passengers.size() - 1) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                startNextRound();
                            }
                        }
                    });
                }
            });
        }
        animator.start();
    }

    /**
     * Clearing the pending LANDING action lets the buttons work again. The same count of new
     * passengers is drawn from a shuffled cycle over 11 kinds.
     */
    private void boardNewPassengers(int count) {
        boardingState.removePendingAction(ButtonAction.LANDING);
        if (passengerCycle == null) {
            passengerCycle = new ShuffledCycle(11);
        }
        passengers = PassengerFactory.createPassengers(getContext(), passengerCycle, count);
        walkPassengersIn();
    }

    private void animatePassengersToWindows() {
        AnimatorSet set = new AnimatorSet();
        PlaneView plane = this.airplane;
        int planeImageIndex = plane.indexOfChild(plane.planeImage);
        int delay = 500;
        int index = 0;
        for (PassengerView passenger : passengers) {
            // Each passenger is scaled to its target size. The translation is multiplied by the
            // same ratio so the scaled sprite ends at the window spot.
            float widthRatio = (float) passenger.targetSize.x / passenger.getLayoutParams().width;
            float heightRatio = (float) passenger.targetSize.y / passenger.getLayoutParams().height;
            float targetX = DisplayMediaHelper.scaleX(20.0F) - passenger.targetSize.x / 2.0F;
            float targetY = DisplayMediaHelper.scaleY(170.0F) - passenger.targetSize.y / 2.0F;
            Animator animator = ObjectAnimator.ofPropertyValuesHolder(passenger,
                    PropertyValuesHolder.ofFloat("translationX", targetX * widthRatio),
                    PropertyValuesHolder.ofFloat("translationY", targetY * heightRatio),
                    PropertyValuesHolder.ofFloat("scaleX", widthRatio),
                    PropertyValuesHolder.ofFloat("scaleY", heightRatio));
            animator.setDuration(800L);
            animator.addListener(new PassengerBoardListener(this, index, passenger, planeImageIndex, targetX, targetY));
            animator.setStartDelay(delay);
            set.play(animator);
            // Passengers start 300 ms apart, so they board one after another.
            delay += 300;
            index++;
        }
        set.setStartDelay(200L);
        set.start();
    }

    private void createBackgroundCloud() {
        backgroundCloud = new GameImageViewInterpolated(getContext());
        backgroundCloud.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(184),
                DisplayMediaHelper.scaleHeight(127), 8388659));
        backgroundCloud.setX(DisplayMediaHelper.screenWidth * 0.76F);
        backgroundCloud.setY(DisplayMediaHelper.screenHeight * 0.273F);
        AnimatedFrames frames = new AnimatedFrames();
        frames.setVelocity(0.5F, 180.0);
        frames.setFrames(R.drawable.airplane_background_cloud);
        frames.setFrameIndex(0);
        frames.setFrameSequence(0);
        frames.setAnimating(false);
        GameImageViewInterpolated cloud = backgroundCloud;
        cloud.addAnimationListener(new OffscreenRemover(cloud, dragLayer, viewRegistry));
        backgroundCloud.setModels(frames);
        backgroundCloud.prepare();
        dragLayer.addView(backgroundCloud);
    }

    /**
     * Seats count down from 4, so the first passenger takes seat 4. Any index of 4 or more is
     * stored as seat 0. Only the last passenger's animation ends boarding.
     */
    final void seatPassenger(int index, PassengerView passenger) {
        int seat = 4 - index;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                }
            }
        }, 300L);
        float targetX = getSeatPoint(seat).x + passenger.seatOffset.x - passenger.getWidth() / 2.0F;
        float targetY = passenger.seatOffset.y - passenger.getHeight() / 2.0F;
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(passenger,
                PropertyValuesHolder.ofFloat("translationX", targetX),
                PropertyValuesHolder.ofFloat("translationY", targetY));
        animator.setDuration(600L);
        if (index == passengers.size() - 1) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {
                        onPassengersSeated();
                    }
                }
            });
        }
        animator.start();
        if (seat <= 0) {
            passenger.seat = 0;
        } else {
            passenger.seat = seat;
        }
    }

    private void createSlotOutlines() {
        slotOutlines = new ArrayList<>();
        new BitmapFactory.Options().inJustDecodeBounds = true;
        // Drops are accepted within 18% of the screen height of a slot's rectangle.
        int tolerance = (int) (DisplayMediaHelper.screenHeight * 0.18F);
        Resources resources = getResources();
        int length = slotImageResIds.length;
        for (int i = 0; i < length; i++) {
            View outline = new ImageView(getContext());
            DisplayMediaHelper.setViewBackground(outline,
                    DisplayMediaHelper.loadBitmapDrawable(resources, slotOutlineResIds[i]));
            Point size = slotSizes[i];
            int width = DisplayMediaHelper.scaleWidth(size.x);
            int height = DisplayMediaHelper.scaleHeight(size.y);
            Point position = slotPositions[i];
            int left = DisplayMediaHelper.scaleX(position.x);
            int top = DisplayMediaHelper.scaleY(position.y);
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, 8388659);
            params.setMargins(left, top, 0, 0);
            outline.setLayoutParams(params);
            dragLayer.addView(outline);
            slotOutlines.add(outline);
            outline.setAlpha(0.0F);
            Rect rect = new Rect(left, top, width + left, height + top);
            DragDrop.DropTarget target = new DragDrop.DropTarget(this, i, rect, tolerance);
            dragController.addDropTarget(target);
        }
    }

    /**
     * Passengers start just off the plane's left side. They walk to their spots 200 ms apart, then
     * move to the windows when the whole set ends.
     */
    private void walkPassengersIn() {
        AnimatorSet set = new AnimatorSet();
        float startX = -airplane.getX() + DisplayMediaHelper.scaleWidth(10);
        int count = passengers.size();
        int index = 0;
        int delay = 0;
        for (PassengerView passenger : passengers) {
            passenger.prepareIdle();
            passenger.setX(startX - passenger.getLayoutParams().width);
            passenger.setY(airplane.getHeight() - DisplayMediaHelper.scaleHeight(100)
                    - passenger.getLayoutParams().height / 2.0F);
            airplane.addView(passenger);
            float[] position = getSeatPosition(passenger, index, count);
            Animator animator = ObjectAnimator.ofPropertyValuesHolder(passenger,
                    PropertyValuesHolder.ofFloat("translationX", position[0]),
                    PropertyValuesHolder.ofFloat("translationY", position[1]));
            animator.setDuration(500L);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (getActivity() != null) {
                        super.onAnimationStart(animation);
                        if (getActivity() != null) {
                            DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.rooster_swoosh));
                        }
                    }
                }
            });
            animator.setStartDelay(delay);
            set.play(animator);
            delay += 200;
            index++;
            passenger.setOnTouchListener(new PassengerTouchListener());
            if (!DisplayMediaHelper.hasViewProperties()) {
                passenger.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
            }
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            animatePassengersToWindows();
                        }
                    }
                });
            }
        });
        set.start();
    }

    private void createPuzzleFrame() {
        DisplayMediaHelper.setViewBackground(puzzleFrame = new ImageView(getContext()),
                DisplayMediaHelper.loadBitmapDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        int height = DisplayMediaHelper.scaleHeight(222);
        // Width is derived from height using the frame's 210:222 ratio, so the frame keeps its
        // shape on any screen.
        int width = DisplayMediaHelper.scaleProportionally(height, 222.0F, 210.0F);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, 8388659);
        // The frame is pinned to the top-right corner. onCreateView also uses its bounds to limit
        // dragging.
        params.setMargins(DisplayMediaHelper.screenWidth - width, 0, 0, 0);
        puzzleFrame.setLayoutParams(params);
        dragLayer.addView(puzzleFrame);
    }

    private void walkPassengersOut() {
        AnimatorSet set = new AnimatorSet();
        int delay = 500;
        int index = 0;
        for (PassengerView passenger : passengers) {
            Animator animator = ObjectAnimator.ofFloat(passenger, "translationX",
                    airplane.getWidth() - passenger.getWidth());
            animator.setDuration(600L);
            animator.addListener(new PassengerExitListener(this, passenger, index));
            animator.setStartDelay(delay);
            set.play(animator);
            delay += 250;
            index++;
        }
        set.start();
    }

    private void createPuzzlePieces() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        dragItems = new ArrayList<>();
        dragLayer.setDragController(dragController);
        Resources resources = getResources();
        Point[] positions = puzzleTheme.getPiecePositions();
        int frameWidth = puzzleFrame.getLayoutParams().width;
        float frameLeft = ((FrameLayout.LayoutParams) puzzleFrame.getLayoutParams()).leftMargin;
        float frameWidthF = frameWidth;
        int frameCenterX = (int) (frameLeft + frameWidthF / 2.0F);
        int[] resIds = this.pieceResIds;
        int index = 0;
        for (int resId : resIds) {
            View piece = new AnimatedImageView(getContext());
            DisplayMediaHelper.setViewBackground(piece, DisplayMediaHelper.loadBitmapDrawable(resources, resId));
            BitmapFactory.decodeResource(getResources(), resId, options);
            int bitmapHeight = DisplayMediaHelper.scaleHeight(options.outHeight);
            int bitmapWidth = DisplayMediaHelper.scaleWidth(options.outWidth);
            Point size = pieceSizes[index];
            int width = DisplayMediaHelper.scaleWidth(size.x);
            int height = DisplayMediaHelper.scaleHeight(size.y);
            Point position = positions[index];
            int left = DisplayMediaHelper.scaleX(position.x);
            int top = DisplayMediaHelper.scaleY(position.y);
            // In compact mode, pieces are shrunk to 89% and stacked at the frame's center, nudged
            // right by 2% of the frame width.
            if (DisplayMediaHelper.compactPuzzle) {
                width = (int) (width * 0.89F);
                height = (int) (height * 0.89F);
                left = (int) (frameCenterX - width / 2 + 0.02F * frameWidthF);
            }
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, 8388659);
            params.setMargins(left, top, 0, 0);
            piece.setLayoutParams(params);
            dragLayer.addView(piece);
            piece.setAlpha(0.0F);
            DragDrop.DragItem item = new DragDrop.DragItem(piece, this, index);
            item.setDraggable(false);
            // The pickup scale grows a piece toward its full bitmap size while dragged. It is
            // never below 1, so a picked-up piece never shrinks.
            float pickupScaleX = (float) bitmapWidth / width;
            float pickupScaleY = (float) bitmapHeight / height;
            if (!(pickupScaleX > 1.0F)) {
                pickupScaleX = 1.0F;
            }
            if (!(pickupScaleY > 1.0F)) {
                pickupScaleY = 1.0F;
            }
            item.setPickupScale(pickupScaleX, pickupScaleY);
            dragController.addDragItem(item);
            dragItems.add(item);
            index++;
        }
        revealNextPiece();
    }

    /**
     * Jumpers take touches before the steering area. The last jumper also locks the controls and
     * reverses the steering 800 ms later.
     */
    private void onParachuterDropped(ParachuterView parachuter) {
        touchController.addBefore(parachuter, steeringArea, true);
        if (parachuter.isLast) {
            touchController.setEnabled(steeringArea, false);
            fadeOutButtons(800);
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        reverseSteering();
                    }
                }
            }, 800L);
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    setParachuterIdle(parachuter);
                }
            }
        }, 530L);
    }

    private void createHomeButton() {
        Resources resources = getResources();
        int top = DisplayMediaHelper.scaleY(-11.0F);
        // The home icon's left offset is derived from its top offset in the ratio 13:11.
        int left = DisplayMediaHelper.scaleProportionally(top, -11.0F, -13.0F);
        DisplayMediaHelper.setViewBackground(homeIcon = new ImageView(getContext()),
                DisplayMediaHelper.loadBitmapDrawable(resources, puzzleTheme.getHomeIconResId()));
        int height = DisplayMediaHelper.scaleHeight(108);
        float heightF = height;
        int width = DisplayMediaHelper.scaleProportionally(heightF, 108.0F, 132.0F);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, 8388659);
        params.setMargins(left, top, 0, 0);
        homeIcon.setLayoutParams(params);
        homeIcon.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        // The invisible home button is 20% larger than the icon, which makes it easier to hit.
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams((int) (width * 1.2F),
                (int) (heightF * 1.2F), 8388659);
        homeButton = new ImageView(getContext());
        homeButton.setAlpha(0.0F);
        homeButton.setLayoutParams(buttonParams);
        homeButton.setOnTouchListener(new TapListener() {
            @Override
            public void onTap(View view) {
                // Tinting darkens the icon while leaving the app.
                homeIcon.getBackground().setColorFilter(-1728053248, PorterDuff.Mode.SRC_ATOP);
                DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                goToMenu();
            }
        });
        touchController.add(homeButton, true);
        dragLayer.addView(homeIcon);
        dragLayer.addView(homeButton);
    }

    private void onPassengersSeated() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    prepareTakeoff();
                }
            }
        }, 300L);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boardingState.startStreamId = soundPlayer.play(getContext(),
                        R.raw.a008727028_airplane_start_real);
            }
        }, 400L);
    }

    /**
     * A spinning balloon turns 10 degrees per update (12 for the second design). It stops at
     * exactly ±1080, three full turns, reached because the rotation restarts from 0. A balloon
     * that is not spinning is steered with the plane: it heads down by up to 27 degrees and gains
     * 2 speed when the plane descends, and it heads up by up to 55 degrees when the plane climbs.
     */
    private void updateBalloon(BalloonView balloon) {
        AnimatedFrames frames = balloon.getCurrentModelInUse();
        if (frames != null && frames.isMoving()) {
            int state = balloon.state.get();
            int step = 10;
            if (state == 2) {
                if (balloon.kind == 1) {
                    step = 12;
                }
                int delta = balloon.spinDirection == 0 ? step * -1 : step;
                float rotation = balloon.getRotation() + delta;
                int wholeRotation = (int) rotation;
                if (wholeRotation == 1080 || wholeRotation == -1080) {
                    balloon.state.set(1);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                balloon.resetSpin();
                                touchController.setEnabled(balloon, true);
                            }
                        }
                    });
                    rotation = 0.0F;
                }
                float finalRotation = rotation;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            balloon.setRotation(finalRotation);
                        }
                    }
                });
            } else if (airplane.state.get() != 6 && airplane.state.get() != 4) {
                double angle = frames.getAngle();
                float extraSpeed;
                if (airplane.direction != -1) {
                    if (airplane.direction == 10) {
                        if (angle >= balloon.baseAngle - 27.0) {
                            angle -= 1.0;
                        }
                        extraSpeed = 2.0F;
                    } else {
                        if (airplane.direction == 20 && angle <= balloon.baseAngle + 55.0) {
                            angle += 2.0;
                        }
                        extraSpeed = 0.0F;
                    }
                } else {
                    extraSpeed = 0.0F;
                }
                frames.setVelocity(balloon.baseSpeed + extraSpeed, angle);
            }
            // A balloon that leaves the top or left edge is fully removed on the main thread. The
            // next balloon check is then rescheduled for 11 to 16 seconds later.
            if (balloon.getY() + balloon.getHeight() < 0.0F || balloon.getX() + balloon.getWidth() < 0.0F) {
                frames.setMoving(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            balloon.releaseModels(viewRegistry);
                            viewRegistry.remove(balloon);
                            dragLayer.removeView(balloon);
                            touchController.remove(balloon);
                            balloons.remove(balloon);
                        }
                    }
                });
                int delay = DisplayMediaHelper.randomInt(5000);
                if (idleTask != null) {
                    mainHandler.removeCallbacks(idleTask);
                }
                delay += 11000;
                mainHandler.postDelayed(idleTask, delay);
            }
        }
    }

    private void onPlaneParked() {
        airplane.showAirport();
        buildings.setX(-groundView.getX() + DisplayMediaHelper.screenWidth);
    }

    private void onLandingFinished() {
        airplane.state.set(1);
        airplane.direction = -1;
        boardingState.toggleDayNight();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    onLanded();
                }
            }
        }, 300L);
        airplane.resetLanding();
    }

    private synchronized void removeBalloons() {
        for (BalloonView balloon : balloons) {
            viewRegistry.remove(balloon);
            dragLayer.removeView(balloon);
            touchController.remove(balloon);
        }
        balloons.clear();
    }

    /**
     * The passenger count is read before removePassengers clears the list, so the new round boards
     * the same number of passengers.
     */
    private void startNextRound() {
        airplane.boost = 0;
        removeParachuters();
        removeBalloons();
        if (!boardingState.isDay()) {
            fadeToNight();
        }
        int count = passengers.size();
        removePassengers();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    boardNewPassengers(count);
                }
            }
        }, 500L);
    }

    private void speedUpBackgroundItems() {
        GameImageViewInterpolated left = leftItem;
        if (left != null) {
            AnimatedFrames frames = left.getCurrentModelInUse();
            if (frames != null) {
                frames.setVelocity(25.0F, 230.0);
            }
        }
        GameImageViewInterpolated right = rightItem;
        if (right != null) {
            AnimatedFrames frames = right.getCurrentModelInUse();
            if (frames != null) {
                frames.setVelocity(25.0F, 230.0);
            }
        }
        GameImageViewInterpolated cloud = backgroundCloud;
        if (cloud != null) {
            AnimatedFrames frames = cloud.getCurrentModelInUse();
            if (frames != null) {
                frames.setVelocity(25.0F, 230.0);
            }
        }
    }

    /**
     * Moves a view between groups while keeping it visually in place. The offset converts between
     * the two parents' coordinates. A negative index adds the view at the end.
     */
    private void moveView(ViewGroup from, ViewGroup to, View view, int index, ViewMoveCallback callback,
            float offsetX, float offsetY) {
        from.removeView(view);
        view.setX(view.getX() + offsetX);
        view.setY(view.getY() + offsetY);
        if (index >= 0) {
            to.addView(view, index);
        } else {
            to.addView(view);
        }
        if (callback != null) {
            callback.onMoved();
        }
    }

    private void createRefreshView() {
        if (!DisplayMediaHelper.hasViewProperties()) {
            refreshView = new View(getContext());
            refreshView.setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.screenWidth,
                    DisplayMediaHelper.screenHeight));
            dragLayer.addView(refreshView);
            refreshView.setAlpha(0.0F);
        }
    }

    private synchronized void removePassengers() {
        for (PassengerView passenger : passengers) {
            airplane.removeView(passenger);
            viewRegistry.remove(passenger);
            touchController.remove(passenger);
        }
        passengers.clear();
    }

    /**
     * Builds the puzzle phase. All flight objects are created later, in onPuzzleCompleted.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.police_car_view, container, false);
        dragLayer = (JakeDragLayer) view.findViewById(R.id.layer6);
        dragLayer.setClipChildren(false);
        viewCreated = true;
        soundPlayer = new SoundPlayer();
        soundPlayer.start();
        roundRunning = false;
        boardingState = new BoardingController();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemUiHelper.refresh();
            }
        }, 520L);
        gameEventTracker = new LifecycleTracker(this);
        revealIndex = 0;
        // Placed pieces are inserted from child index 6 upward. That keeps them beneath the views
        // added after the background layers.
        viewInsertIndex = 6;
        puzzleTheme = PuzzleType.PUZZLE_5.getTheme();
        pieceResIds = puzzleTheme.getPieceResIds();
        slotImageResIds = puzzleTheme.getSlotImageResIds();
        // Must line up with the slot indices that setupSlotViews keeps as scenery, which are 4 and
        // 7.
        keepSlots = new boolean[]{false, false, false, false, true, false, false, true, false, false};
        slotSizes = puzzleTheme.getSlotSizes();
        slotOutlineResIds = puzzleTheme.getSlotOutlineResIds();
        slotPositions = puzzleTheme.getSlotPositions();
        pieceSoundResIds = puzzleTheme.getPieceSoundResIds();
        pieceCount = pieceResIds.length;
        placedCount = 0;
        pieceSizes = puzzleTheme.getPieceSizes();
        revealGroups = puzzleTheme.getRevealGroups();
        passengers = new ArrayList<>();
        parachuters = new ArrayList<>();
        balloons = new ArrayList<>();
        loadSounds();
        createNightBackground();
        createDayBackground();
        setDayBackground();
        touchController = new GlobalTouchController.TouchLock();
        DragDrop.DragController controller = dragController = new DragDrop.DragController(getContext());
        dragLayer.setDragController(controller);
        dragLayer.setNonDragController(touchController);
        viewRegistry = ViewRegistries.create(this, getContext());
        createBackgroundCloud();
        createRefreshView();
        createPuzzleFrame();
        createSlotOutlines();
        createPuzzlePieces();
        createHomeButton();
        createGroundView(true);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) puzzleFrame.getLayoutParams();
        int leftMargin = layoutParams.leftMargin;
        int topMargin = layoutParams.topMargin;
        // Pieces can only be dragged within the puzzle frame's rectangle.
        dragController.setDragBounds(new Rect(leftMargin, topMargin,
                layoutParams.width + leftMargin, layoutParams.height + topMargin));
        bgMusicPlayer = new BgMusicPlayer(getContext(),
                R.raw.a023418502_pixels_retro_video_game_loop,
                R.raw.a023418502_pixels_retro_video_game_loop);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewRegistry.apply(RegistryCommand.STOP_AND_FULL_RELEASE, gameEventTracker);
        if (cloudsDay != null) {
            cloudsDay.release(viewRegistry);
        }
        if (cloudsNight != null) {
            cloudsNight.release(viewRegistry);
        }
        if (idleTask != null) {
            mainHandler.removeCallbacks(idleTask);
        }
        if (dayBackground != null) {
            DisplayMediaHelper.releaseView(dayBackground);
        }
        if (nightBackground != null) {
            DisplayMediaHelper.releaseView(nightBackground);
        }
        DisplayMediaHelper.releaseView(parachuteButton);
        DisplayMediaHelper.releaseView(landingButton);
        if (homeIcon != null) {
            DisplayMediaHelper.releaseView(homeIcon);
        }
        if (slotViews != null) {
            for (View slotView : slotViews) {
                DisplayMediaHelper.releaseView(slotView);
            }
            slotViews.clear();
            slotViews = null;
        }
        if (dragItems != null) {
            for (DragDrop.DragItem item : dragItems) {
                View pieceView = (View) item.getViewRef().get();
                if (pieceView != null) {
                    DisplayMediaHelper.releaseView(pieceView);
                }
            }
            dragItems.clear();
            dragItems = null;
        }
        if (bgMusicPlayer != null) {
            bgMusicPlayer.release();
            bgMusicPlayer = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (puzzleFrame != null) {
            DisplayMediaHelper.releaseView(puzzleFrame);
        }
        boardingState.release();
        soundPlayer.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        gameEventTracker.onEvent(LifecycleTracker.Event.pause);
        RegistryCommand command;
        // On this branch the layer starts clipping to the screen and every pending handler
        // callback is dropped, so no delayed step runs later. Views are stopped and partly
        // released instead of just paused.
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (DisplayMediaHelper.supportsClipBounds()) {
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, DisplayMediaHelper.screenWidth,
                        DisplayMediaHelper.screenHeight));
            } else {
                // Without clip bounds, the large off-screen clouds and ground are dimmed instead.
                if (takeoffCloudFront != null) {
                    takeoffCloudFront.setAlpha(0.1F);
                }
                if (takeoffCloudBack != null) {
                    takeoffCloudBack.setAlpha(0.1F);
                }
                if (groundView != null) {
                    groundView.setAlpha(0.1F);
                }
            }
            mainHandler.removeCallbacksAndMessages(null);
            command = RegistryCommand.STOP_AND_SOFT_RELEASE;
        } else {
            command = RegistryCommand.PAUSE;
        }
        viewRegistry.apply(command, gameEventTracker);
        soundPool.autoPause();
        bgMusicPlayer.pause();
    }

    @Override
    public View getContentLayer() {
        return dragLayer;
    }

    @Override
    public void onResume() {
        super.onResume();
        gameEventTracker.onEvent(LifecycleTracker.Event.onresume_running);
        soundPool.autoResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onFrame(double delta) {
        if (viewCreated && !DisplayMediaHelper.hasViewProperties()) {
            refreshView.invalidate();
        }
    }

    @Override
    public void onUpdate(AnimatedView view) {}

    @Override
    public void onPickedUp(DragDrop.DragItem item) {
        View view = (View) item.getViewRef().get();
        if (view != null) {
            DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            view.animate().scaleX(item.getPickupScaleX()).scaleY(item.getPickupScaleY()).setDuration(200L).start();
        }
    }

    @Override
    public void onDropped(DragDrop.DragItem item, DragDrop.DropTarget target) {
        // The piece is locked once placed and replaced by a new view at the slot rectangle. That
        // view replays the slot's sound on touch.
        item.setDraggable(false);
        placedCount++;
        int[] sounds = pieceSoundResIds;
        int slotIndex = target.index;
        int soundResId = sounds[slotIndex];
        slotOutlines.get(slotIndex).setAlpha(0.0F);
        GameImageViewInterpolated placed = new GameImageViewInterpolated(getContext());
        DisplayMediaHelper.setViewBackground(placed,
                DisplayMediaHelper.loadBitmapDrawable(getResources(), slotImageResIds[target.index]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(target.bounds.width(),
                target.bounds.height(), 8388659);
        placed.setX(target.bounds.left);
        placed.setY(target.bounds.top);
        placed.setLayoutParams(params);
        dragLayer.addView(placed, viewInsertIndex++);
        if (slotViews == null) {
            slotViews = new ArrayList<>();
        }
        slotViews.add(placed);
        placed.setOnTouchListener(new TouchDownListener() {
            @Override
            public void onTouchDown(View view, float x, float y) {
                if (AirplaneFragment.this.getActivity() != null) {
                    soundPlayer.play(AirplaneFragment.this.getContext(), soundResId);
                }
            }
        });
        if (!DisplayMediaHelper.hasViewProperties()) {
            placed.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.add(placed, true);
        soundPlayer.play(getContext(), soundResId);
        // When the last piece is placed, the home button is locked until the magic-stars animation
        // ends.
        if (placedCount == pieceCount) {
            setHomeButtonEnabled(false);
            soundPlayer.playWithVolume(getContext(), R.raw.sucess6_short_extreme, 0.75F);
            onPuzzleCompleted();
        } else {
            revealNextPiece();
        }
    }

    @Override
    public void onAnimationStarted(AnimatedView view) {}

    @Override
    public void onAnimationStopped(AnimatedView view) {}

    @Override
    public void onFrameDrawn(AnimatedView view) {}

    @Override
    public void onDragEntered(DragDrop.DragItem item, DragDrop.DropTarget target) {}

    @Override
    public void onRegistryStarted(ViewRegistry registry) {}

    @Override
    public void onAnimationEvent(AnimatedView view, int value, AnimatedImageView.Trigger trigger) {
        // Only the end of the magic-stars animation matters here. Removing the view is posted so
        // it does not happen inside the animation callback.
        if (trigger == AnimatedImageView.Trigger.ANIMATION && view == magicStarsView) {
            viewRegistry.remove(view);
            setHomeButtonEnabled(true);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        dragLayer.removeView(magicStarsView);
                    }
                }
            });
        }
    }

    @Override
    public void onAnimationPaused(AnimatedView view) {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LifecycleTracker tracker;
        LifecycleTracker.Event event;
        if (hasFocus) {
            tracker = gameEventTracker;
            event = LifecycleTracker.Event.onWindowFocusChangedFocused;
        } else {
            tracker = gameEventTracker;
            event = LifecycleTracker.Event.onWindowFocusChangedNotFocused;
        }
        tracker.onEvent(event);
    }

    @Override
    public void onAnimationResumed(AnimatedView view) {}

    @Override
    public void onRegistryStopped(ViewRegistry registry) {}

    @Override
    public void onGameStopped() {}

    @Override
    public void onDragCanceled(DragDrop.DragItem item) {}

    @Override
    public void onDragExited(DragDrop.DragItem item, DragDrop.DropTarget target) {}

    @Override
    public void onGameStarted() {
        viewRegistry.apply(RegistryCommand.START, gameEventTracker);
        bgMusicPlayer.resume();
    }

    public void moveViewToGroup(ViewGroup from, ViewGroup to, View view, int index, ViewMoveCallback callback,
            float offsetX, float offsetY) {
        moveView(from, to, view, index, callback, offsetX, offsetY);
    }

    /**
     * Decides when the two flight buttons respond. pendingActions always contains NONE. Each
     * allowed set holds only NONE, so a button works only while no PARACHUTE or LANDING action is
     * pending.
     */
    public class BoardingController implements DayNightSource {
        public int engineStreamId;
        public int startStreamId;
        private final EnumSet<ButtonAction> allowedForLanding;
        private final EnumSet<ButtonAction> allowedForParachute;
        private boolean day;
        private Set<ButtonAction> pendingActions;
        private final Random random;
        private final AtomicBoolean enabled;
        public ShuffledCycle balloonCycle;

        public BoardingController() {
            ButtonAction none = ButtonAction.NONE;
            allowedForLanding = EnumSet.of(none);
            allowedForParachute = EnumSet.of(none);
            day = true;
            pendingActions = new HashSet<>();
            random = new Random();
            pendingActions.add(none);
            enabled = new AtomicBoolean(false);
            // Balloon designs are drawn from a shuffled cycle of 4 values.
            balloonCycle = new ShuffledCycle(4, 0);
        }

        @Override
        public boolean isDay() {
            return day;
        }

        public synchronized void addPendingAction(ButtonAction action) {
            pendingActions.add(action);
        }

        public synchronized boolean isAllowed(EnumSet<ButtonAction> allowed) {
            return allowed.containsAll(pendingActions);
        }

        public synchronized boolean canPress(View view) {
            if (view == parachuteButton) {
                return isAllowed(allowedForParachute);
            }
            if (view == landingButton) {
                return isAllowed(allowedForLanding);
            }
            return false;
        }

        public void toggleDayNight() {
            // Flips between day and night after each landing.
            day ^= true;
        }

        public synchronized void onButtonPressed(View view) {
            if (!enabled.get()) {
                return;
            }
            // The click sound plays even when no passengers remain to drop. The pending action is
            // added before dropParachuter, so a second tap is rejected until setParachuterIdle
            // clears it.
            if (view == parachuteButton && canPress(view)) {
                if (passengers.size() > 0) {
                    addPendingAction(ButtonAction.PARACHUTE);
                    dropParachuter();
                }
                DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.button_click));
            } else if (view == landingButton && canPress(view)) {
                addPendingAction(ButtonAction.LANDING);
                DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.button_click));
                startLanding();
            }
        }

        public synchronized void release() {}

        public synchronized void removePendingAction(ButtonAction action) {
            pendingActions.remove(action);
        }

        public synchronized void setEnabled(boolean enabled) {
            this.enabled.set(enabled);
        }
    }

    /**
     * Holds only weak references, so a scenery view that is still registered does not keep the
     * layout or registry alive. When the view drifts fully past the left edge, it stops and is
     * removed from both.
     */
    private static class OffscreenRemover extends AnimationListener.Adapter {
        private final WeakReference<GameImageViewInterpolated> viewRef;
        private final WeakReference<FrameLayout> layoutRef;
        private final WeakReference<ViewRegistry> registryRef;

        public OffscreenRemover(GameImageViewInterpolated view, FrameLayout layout, ViewRegistry registry) {
            viewRef = new WeakReference<>(view);
            layoutRef = new WeakReference<>(layout);
            registryRef = new WeakReference<>(registry);
        }

        private boolean isOffscreen(AnimatedFrames frames, View view) {
            return frames.isMoving() && view.getX() <= -view.getWidth();
        }

        @Override
        public void onUpdate(AnimatedView view) {}

        @Override
        public void onFrameDrawn(AnimatedView view) {
            GameImageViewInterpolated imageView = viewRef.get();
            if (imageView != null) {
                AnimatedFrames frames = imageView.getCurrentModelInUse();
                if (frames != null && isOffscreen(frames, imageView)) {
                    frames.setMoving(false);
                    ViewGroup layout = layoutRef.get();
                    if (layout != null) {
                        layout.removeView(imageView);
                    }
                    ViewRegistry registry = registryRef.get();
                    if (registry != null) {
                        registry.remove(imageView);
                    }
                }
            }
        }
    }

    class PlaneView extends GameImageViewInterpolated {
        private ImageView planeImage;
        private ImageView interiorImage;
        private BitmapDrawable airportDrawable;
        private BitmapDrawable flyingDrawable;
        private int direction;
        private float homeX;
        private float homeY;
        public float restX;
        public float restY;
        private float targetRotation;
        private float currentRotation;
        private boolean running = false;
        private int boost = 0;
        private boolean landingStarted = false;

        public PlaneView(Context context) {
            super(context);
        }

        public void setup() {
            setLayoutParams(new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(747),
                    DisplayMediaHelper.scaleHeight(397), 8388659));
            setClipChildren(false);
            planeImage = new ImageView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(747),
                    DisplayMediaHelper.scaleHeight(397), 8388659);
            planeImage.setLayoutParams(params);
            showAirport();
            interiorImage = new ImageView(getContext());
            FrameLayout.LayoutParams interiorParams = new FrameLayout.LayoutParams(DisplayMediaHelper.scaleWidth(747),
                    DisplayMediaHelper.scaleHeight(397), 8388659);
            interiorImage.setLayoutParams(interiorParams);
            DisplayMediaHelper.setImageBackground(getResources(), interiorImage, R.drawable.airplane_plane_interior);
            addView(interiorImage);
            addView(planeImage);
            direction = -1;
        }

        void resetLanding() {
            landingStarted = false;
        }

        public synchronized void showFlying() {
            if (flyingDrawable == null) {
                flyingDrawable = DisplayMediaHelper.loadBitmapDrawable(getResources(), R.drawable.airplane_plane);
            }
            DisplayMediaHelper.setViewBackground(planeImage, flyingDrawable);
        }

        public synchronized void showAirport() {
            if (airportDrawable == null) {
                airportDrawable = DisplayMediaHelper.loadBitmapDrawable(getResources(),
                        R.drawable.airplane_plane_airport);
            }
            DisplayMediaHelper.setViewBackground(planeImage, airportDrawable);
        }

        public void setHomePosition(float x, float y) {
            homeX = x;
            homeY = y;
        }

        /**
         * Rotation is computed in onTick but applied here, and only when it changed, which avoids
         * needless redraws.
         */
        @Override
        public void onFrame(double delta) {
            super.onFrame(delta);
            float current = currentRotation;
            float target = targetRotation;
            if (current != target) {
                currentRotation = target;
                setRotation(target);
            }
        }

        /**
         * Per-tick rotation logic, active only while running. In state 2 the nose pitches up 2
         * degrees per tick until -20, then the plane switches to state 3. In state 4 the nose
         * comes down 1 degree per tick. At 27 degrees it starts the ground moving, at 10 it sends
         * the plane to the gate once, and at 0.3 it stops. In other states the plane steers toward
         * direction. The clouds are always tilted by the opposite angle.
         */
        @Override
        public void onTick(float delta) {
            super.onTick(delta);
            if (!isRunning()) {
                return;
            }
            int currentState = state.get();
            float rotation = targetRotation;
            float step = 2.0F;
            boolean changed = false;
            if (currentState == 2) {
                float next = rotation - 2.0F;
                targetRotation = next;
                if (AirplaneFragment.this.cloudsNight != null) {
                    AirplaneFragment.this.cloudsNight.setAngle(180.0F - next);
                }
                if (AirplaneFragment.this.cloudsDay != null) {
                    AirplaneFragment.this.cloudsDay.setAngle(180.0F - next);
                }
                if (next <= -20.0F) {
                    setRunning(false);
                    state.set(3);
                }
                return;
            }
            if (currentState == 4) {
                float next = rotation - 1.0F;
                targetRotation = next;
                if (AirplaneFragment.this.cloudsNight != null) {
                    AirplaneFragment.this.cloudsNight.setAngle(180.0F - next);
                }
                if (AirplaneFragment.this.cloudsDay != null) {
                    AirplaneFragment.this.cloudsDay.setAngle(180.0F - next);
                }
                if (next <= 10.0F && !landingStarted) {
                    landingStarted = true;
                    AirplaneFragment.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            movePlaneToGate();
                        }
                    });
                }
                if (next <= 0.3F) {
                    setRunning(false);
                    targetRotation = 0.0F;
                    if (AirplaneFragment.this.cloudsNight != null) {
                        AirplaneFragment.this.cloudsNight.setAngle(180.0F - next);
                    }
                    if (AirplaneFragment.this.cloudsDay != null) {
                        AirplaneFragment.this.cloudsDay.setAngle(180.0F - next);
                    }
                    return;
                }
                if (next <= 27.0F && AirplaneFragment.this.groundView.state.get() == 1) {
                    AnimatedFrames frames = AirplaneFragment.this.groundView.getCurrentModelInUse();
                    if (frames != null) {
                        frames.setSpeed(20.0F);
                        AirplaneFragment.this.groundView.state.set(2);
                        frames.setMoving(true);
                    }
                }
                return;
            }
            if (currentState == 5) {
                return;
            }
            // The landing turn uses 2.8 degrees per tick with boost. Without boost it keeps the
            // initial 2.0. Ordinary steering uses 1.6.
            if (currentState == 6) {
                if (boost == 1) {
                    step = 2.8F;
                }
            } else {
                step = 1.6F;
            }
            int currentDirection = direction;
            if (currentDirection == 10) {
                // Steering is limited to about ±27 degrees. Once the rotation passes through zero
                // it snaps to level and the steering direction is cleared. In states 4 and 6 a
                // downward turn is not cleared, so a landing keeps descending.
                if (rotation <= 27.0F) {
                    rotation += step;
                    changed = true;
                }
                if (currentState != 6 && currentState != 4 && rotation >= -0.3F && rotation <= 0.3F) {
                    direction = -1;
                    rotation = 0.0F;
                    changed = true;
                }
            } else if (currentDirection == 20) {
                if (rotation >= -27.0F) {
                    rotation -= step;
                    changed = true;
                }
                if (rotation >= -0.3F && rotation <= 0.3F) {
                    direction = -1;
                    rotation = 0.0F;
                    changed = true;
                }
            }
            if (changed) {
                targetRotation = rotation;
                if (AirplaneFragment.this.cloudsNight != null) {
                    AirplaneFragment.this.cloudsNight.setAngle(180.0F - rotation);
                }
                if (AirplaneFragment.this.cloudsDay != null) {
                    AirplaneFragment.this.cloudsDay.setAngle(180.0F - rotation);
                }
            }
        }

        @Override
        public synchronized boolean isRunning() {
            return running;
        }

        public synchronized void setRunning(boolean running) {
            this.running = running;
        }
    }

    private class PassengerTouchListener extends TouchDownListener {
        private Runnable sleepTask;
        private AtomicBoolean ready = new AtomicBoolean(true);

        /**
         * Restores the passenger's Y after the bounce. At night while cruising, the passenger
         * falls asleep again 8 s after the last touch. The shared runnable is rescheduled, not
         * duplicated.
         */
        private void finishTouch(PassengerView passenger, float originalY) {
            passenger.setY(originalY);
            if (!boardingState.isDay() && airplane.state.get() == 3) {
                if (sleepTask == null) {
                    sleepTask = new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null && airplane.state.get() == 3) {
                                passenger.fallAsleep();
                            }
                        }
                    };
                } else {
                    mainHandler.removeCallbacks(sleepTask);
                }
                mainHandler.postDelayed(sleepTask, 8000L);
                if (allPassengersAwake()) {
                    stopSleepingSound();
                }
            }
            passenger.resetTouchAnimation();
            passenger.state.set(1);
            this.ready.set(true);
        }

        @Override
        public void onTouchDown(View view, float x, float y) {
            PassengerView passenger = (PassengerView) view;
            // The flag stops a second touch from stacking another bounce before the 370 ms reset.
            // The touch sound still plays every time.
            if (this.ready.compareAndSet(true, false)) {
                passenger.state.set(27);
                float offsetY = -DisplayMediaHelper.scaleHeight(12);
                int seat = passenger.seat;
                // Passengers in the end seats, 1 and 4, and some kinds bounce by different
                // heights, so the hop fits inside the window.
                if (seat != 1 && seat != 4) {
                    if (passenger.kind == 7) {
                        offsetY = -DisplayMediaHelper.scaleHeight(9);
                    }
                } else {
                    int kind = passenger.kind;
                    if (kind == 1) {
                        offsetY = -DisplayMediaHelper.scaleHeight(7);
                    } else if (kind != 7) {
                        if (kind == 8) {
                            offsetY = -DisplayMediaHelper.scaleHeight(8);
                        }
                    } else {
                        offsetY = -DisplayMediaHelper.scaleHeight(5);
                    }
                }
                float originalY = passenger.getY();
                passenger.setY(offsetY + originalY);
                if (passenger.isSleeping()) {
                    passenger.setIsSleeping(false);
                }
                passenger.playTouchAnimation();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AirplaneFragment.this.getActivity() != null) {
                            PassengerTouchListener.this.finishTouch(passenger, originalY);
                        }
                    }
                }, 370L);
            }
            soundPlayer.play(AirplaneFragment.this.getContext(), passenger.soundResId);
        }
    }

    private enum ButtonAction {
        NONE,
        PARACHUTE,
        LANDING
    }
}
