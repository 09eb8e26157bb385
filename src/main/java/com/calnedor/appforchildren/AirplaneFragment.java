/*
 * Runs a stage in two phases on one drag layer: a drag-and-drop puzzle, then a looping plane ride
 * with passengers, parachuters and balloons. onCreateView builds every layer and the drop targets,
 * and onDropped reveals the next piece until all are placed; onPuzzleCompleted then builds the
 * plane, buttons and first passengers and starts the ride. From there, control passes between
 * timed runnables posted on mainHandler, Animator end listeners and per-frame listeners that watch
 * view positions and advance the state numbers held in airplane.pendingUpdates, groundView, the
 * clouds and each parachuter. Posted work re-checks getActivity(), so it does nothing once the
 * fragment is detached. BoardingController gates the two flight buttons through a set of pending
 * actions.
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
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import app.drag.DragController;
import app.drag.DragItem;
import app.drag.DragItemCallback;
import app.drag.DropTarget;
import app.drag.DropTargetListener;
import com.zennetix.JakeDragLayer;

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
 * the integer stored in airplane.pendingUpdates: 1 parked, 2 taking off, 3 cruising, 4 landing, 5
 * parachuters being lifted, 6 landing button pressed, 7 steering reversed after the last
 * parachuter.
 */
public class AirplaneFragment extends BaseFragment implements FocusStateTracker.StateListener,
        DropTargetListener, DragItemCallback, AnimationCallback, AnimationListener {
    /**
     * Created on the first boarding and kept across rounds, so passenger kinds continue one
     * shuffled cycle of 11 instead of restarting each round.
     */
    private ShuffledCycle passengerCycle;
    private ImageView dayBackground;
    private ImageView nightBackground;
    private View steeringArea;
    /**
     * Built once in startCruising. onIdle and updateBalloon repost it, and landAndAbort and
     * onDestroyView cancel it. Its run() does nothing unless roundRunning is set, so a copy that
     * fires after landing has begun has no effect.
     */
    private Runnable idleTask;
    /**
     * Built together with parachuteButtonFade on the first fadeOutButtons call and reused after
     * that, so both keep the duration that first call passed.
     */
    private Animator landingButtonFade;
    private Animator parachuteButtonFade;
    /**
     * Built on the first fadeToDay and restarted on later ones. dayFadeSet and nightFadeAnimator
     * both animate the two background ImageViews, which are created once and never replaced.
     */
    private AnimatorSet dayFadeSet;
    private Animator nightFadeAnimator;
    /**
     * Built once in movePlaneToCenter, so its target is fixed by the screen and plane size at that
     * moment.
     */
    private Animator planeMoveAnimator;
    /**
     * Built once in movePlaneToGate and aimed at the home position that createPlane captured.
     */
    private Animator landingAnimator;
    /**
     * Night-only runnable from startCruising that puts every passenger to sleep. startLanding
     * cancels it so it cannot fire during a landing.
     */
    private Runnable sleepTask;
    /**
     * Sizes of the slot outlines in design units, indexed by slot like slotPositions,
     * slotOutlineResIds and slotImageResIds. createSlotOutlines scales each one to screen pixels.
     */
    private Point[] slotSizes;
    private ArrayList<View> slotOutlines;
    private int[] slotOutlineResIds;
    private int[] slotImageResIds;
    /**
     * Index of the next drag item to reveal, also used to pick the matching group in revealGroups.
     * It starts at 0 and grows by one per reveal.
     */
    private int revealIndex;
    private ImageView puzzleFrame;
    /**
     * For each reveal step, the indices of the slot outlines that become visible together with
     * that piece.
     */
    private int[][] revealGroups;
    /**
     * Child index in dragLayer where the next placed piece is inserted. It starts at 6 and grows
     * by one per drop, so placed pieces stack in drop order beneath views added later.
     */
    private int viewInsertIndex;
    private GameImageViewInterpolated magicStarsView;
    private BoardingController boardingState;
    /**
     * With leftItem, one of the two placed pieces, at drop positions 7 and 4, that setupSlotViews
     * keeps as moving scenery after the puzzle. prepareTakeoff and speedUpBackgroundItems change
     * their speed.
     */
    private GameImageViewInterpolated rightItem;
    private FocusStateTracker gameEventTracker;
    /**
     * Drawable IDs of the draggable pieces. Its length sets pieceCount.
     */
    private int[] pieceResIds;
    /**
     * Screen positions for the slot outlines and drop targets, in design units.
     */
    private Point[] slotPositions;
    /**
     * Drag items in the same order as pieceResIds, so revealIndex reveals them in that order.
     */
    private List<DragItem> dragItems;
    private DragController dragController;
    private int[] pieceSoundResIds;
    /**
     * Full-screen invisible view, created only when DisplayUtil.isCoordsEnabled() is false.
     * onProgress invalidates it on every tick.
     */
    private View refreshView;
    private int pieceCount;
    /**
     * Set in onCreateView. onProgress checks it so that refreshView is not touched before it
     * exists.
     */
    private boolean viewCreated;
    /**
     * Number of pieces dropped so far. Reaching pieceCount ends the puzzle.
     */
    private int placedCount;
    private GameImageViewInterpolated leftItem;
    private ImageView homeIcon;
    SoundPlayer soundPlayer;
    /**
     * Sizes of the draggable pieces in design units, indexed like pieceResIds.
     */
    private Point[] pieceSizes;
    private GameImageViewInterpolated backgroundCloud;
    private GameImageViewInterpolated groundView;
    /**
     * Placed puzzle pieces in drop order, created lazily by the first onDropped. setupSlotViews
     * and createPuzzlePassengers index it by that drop order, not by slot ID.
     */
    private List<GameImageViewInterpolated> slotViews;
    /**
     * Set in createPlane. Besides the plane image, it is the parent of the passengers, whose
     * coordinates are therefore relative to the plane.
     */
    PlaneView airplane;
    private ViewRegistry viewRegistry;
    private ImageView landingButton;
    private JakeDragLayer dragLayer;
    private ImageView parachuteButton;
    private PuzzleTheme puzzleTheme;
    /**
     * Passengers currently inside the plane. dropParachuter removes from the front, and
     * boardNewPassengers replaces the whole list each round.
     */
    private List<TrainView3> passengers;
    private ImageView homeButton;
    /**
     * Set by startFlight. prepareTakeoff and takeOff speed up the scenery only when it is set.
     */
    private boolean flightStarted;
    SoundPool soundPool;
    private GameImageViewInterpolated takeoffCloudBack;
    /**
     * Maps a raw resource ID to the sample ID that SoundPool returned when loading it. loadSounds
     * fills it.
     */
    SparseIntArray soundIds;
    private GameImageViewInterpolated takeoffCloudFront;
    /**
     * Decides which views receive touches and in what order. Views are added relative to
     * steeringArea, parachuteButton or homeButton to keep that order.
     */
    private GlobalTouchController.TouchLock touchController;
    private GameImageViewInterpolated buildings;
    /**
     * Indexed by drop order, not by slot ID. Entries 4 and 7 are true, so those two placed pieces
     * survive the puzzle and the other eight are removed.
     */
    private boolean[] keepSlots;
    private CarouselView cloudsDay;
    private BgMusicPlayer bgMusicPlayer;
    /**
     * True while a cruise round is running. The front takeoff cloud sets it before posting
     * startCruising, so that call happens once per takeoff. landAndAbort clears it to stop
     * balloons from spawning.
     */
    private boolean roundRunning;
    private GameImageViewInterpolated moon;
    private CarouselView cloudsNight;
    private AnimatedSpriteLayout starsView;
    /**
     * Parachuters dropped this round, in drop order. startNextRound empties it.
     */
    private List<CharacterImageView> parachuters;
    /**
     * Balloons on screen, capped at 4 by obtainBalloon.
     */
    private List<RandomSwapImageView> balloons;
    /**
     * Stream ID of the looping sleeping sound, or -1 when none is playing.
     */
    private int sleepingStreamId = -1;
    String logTag = "airplane";
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment. View changes requested from frame listeners are routed through it.
     */
    Handler mainHandler = new Handler();

    /**
     * Returns null when obtainBalloon refuses a fifth balloon, which onIdle treats as a reason to
     * try again later. A model set stopped is the state the frame listeners here treat as active,
     * since they return early when isStopped() is false. Inserting at parachuteButton's index puts
     * the balloon just below both buttons, which were added after it.
     */
    private RandomSwapImageView addBalloon() {
        RandomSwapImageView balloon = obtainBalloon();
        if (balloon == null) {
            return null;
        }
        positionBalloon(balloon);
        balloon.getCurrentModelInUse().setStopped(true);
        int index = dragLayer.indexOfChild(parachuteButton);
        dragLayer.addView(balloon, index);
        return balloon;
    }

    /**
     * Runs once, after the puzzle is finished. Each placed piece loses its touch handling. Pieces
     * not marked in keepSlots are removed and their bitmaps recycled. The two kept pieces become
     * leftItem and rightItem, each with a motion model at angle 180 and an OffscreenRemover that
     * deletes it once it has slid past the left edge.
     */
    private void setupSlotViews() {
        int size = this.slotViews.size();
        for (int i = 0; i < size; i++) {
            GameImageViewInterpolated slotView = this.slotViews.get(i);
            touchController.removeView(slotView);
            if (!keepSlots[i]) {
                dragLayer.removeView(slotView);
                DisplayUtil.recycleViewBackground(slotView);
            } else {
                AnimatedFrames frames = new AnimatedFrames();
                if (i == 4) {
                    // The two kept pieces get different scales, 0.46 and 0.58, so they drift at
                    // different speeds.
                    frames.setScaleAndAngle(0.46F, 180.0);
                    leftItem = slotView;
                } else if (i == 7) {
                    frames.setScaleAndAngle(0.58F, 180.0);
                    rightItem = slotView;
                }
                frames.setStopped(false);
                slotView.addListener2(new OffscreenRemover(slotView, dragLayer, viewRegistry));
                slotView.setModels(frames);
                viewRegistry.addVisitor(slotView);
            }
        }
    }

    /**
     * Posted once per round, when the final parachuter nears the ground. It lays the earlier
     * parachuters out on the ground to the right of the last one. Everyone, the plane and the
     * clouds get a 4.8 scale at angle 90, and the plane moves to state 5. Example with four
     * parachuters: count is 2, spacing splits the space to the right of the last one in two, the
     * loop places index 0 and 1, and the block after the loop puts index 2 at the left edge.
     */
    private synchronized void landParachuters() {
        int size = parachuters.size();
        List<CharacterImageView> list = parachuters;
        int count = size - 1;
        CharacterImageView last = list.get(count);
        // With more than three parachuters, the second-to-last is left out of the loop and placed
        // separately below.
        if (size > 3) {
            count = size - 2;
        }
        // Ground positions start at the right edge of the last parachuter and fill the rest of the
        // screen width in equal steps, with each parachuter centered in its step.
        float startX = last.getX() + last.getWidth();
        float spacing = (DisplayUtil.screenLongSide - startX) / count;
        float offsetY = DisplayUtil.scaleHeightRound(30);
        int index = 0;
        for (CharacterImageView parachuter : parachuters) {
            // Different drops from the bottom stagger neighbours on the ground: index 0 uses 43,
            // index 1 uses 22, and so on up to index 4.
            if (index == 0) {
                offsetY = DisplayUtil.scaleHeightRound(43);
            } else if (index == 1) {
                offsetY = DisplayUtil.scaleHeightRound(22);
            } else if (index == 2) {
                offsetY = DisplayUtil.scaleHeightRound(45);
            } else if (index == 3) {
                offsetY = DisplayUtil.scaleHeightRound(20);
            } else if (index == 4) {
                offsetY = DisplayUtil.scaleHeightRound(47);
            }
            AnimatedFrames frames = parachuter.getCurrentModelInUse();
            if (frames != null) {
                parachuter.stopCurrentModel();
                parachuter.setX(index * spacing + startX + spacing / 2.0F - parachuter.getLayoutParams().width / 2.0F);
                parachuter.setY(DisplayUtil.screenShortSide - offsetY);
                frames.setScaleAndAngle(4.8F, 90.0);
                frames.setInitialized(true);
                frames.setStopped(true);
                parachuter.visible = true;
            }
            parachuter.setAlpha(1.0F);
            // Stops after count parachuters, so the last one (and, with four or more, the
            // second-to-last) is not placed here.
            if (++index == count) {
                break;
            }
        }
        if (size >= 4) {
            CharacterImageView parachuter = parachuters.get(size - 2);
            AnimatedFrames frames = parachuter.getCurrentModelInUse();
            if (frames != null) {
                frames.setStopped(false);
                parachuter.stopCurrentModel();
                parachuter.setX(DisplayUtil.scaleWidthRound(20));
                parachuter.setY(DisplayUtil.screenShortSide - DisplayUtil.scaleHeightRound(30));
                frames.setScaleAndAngle(4.8F, 90.0);
                frames.setInitialized(true);
                frames.setStopped(true);
                parachuter.setAlpha(1.0F);
            }
        }
        AnimatedFrames planeFrames = airplane.getCurrentModelInUse();
        if (planeFrames != null) {
            planeFrames.setScaleAndAngle(4.8F, 80.0);
            // State 5 makes PlaneView.setAngle return early, so steering is frozen while the
            // parachuters are lifted.
            airplane.pendingUpdates.set(5);
            planeFrames.setStopped(true);
        }
        if (cloudsNight != null) {
            cloudsNight.setSpeed(4.8F, 90.0);
        }
        cloudsDay.setSpeed(4.8F, 90.0);
        AnimatedFrames lastFrames = last.getCurrentModelInUse();
        if (lastFrames != null) {
            // A scale of zero halts the last parachuter. The frame listener in dropParachuter sets
            // it back to 4.8 in its next stage.
            lastFrames.setScaleAndAngle(0.0F, 90.0);
        }
    }

    /**
     * Removes every parachuter from the layer and the registry, then clears the list so that
     * dropParachuter's positions count from zero next round.
     */
    private synchronized void removeParachuters() {
        for (CharacterImageView parachuter : parachuters) {
            dragLayer.removeView(parachuter);
            viewRegistry.removeVisitor(parachuter);
        }
        parachuters.clear();
    }

    /**
     * Handles a landing button press. Steering is locked, and the plane is forced to tilt with
     * direction 10 in state 6. Clouds stop recycling so the sky can empty. landAndAbort follows
     * after 220 ms, or after 400 ms when the plane was steering with direction 20; that case also
     * sets boost, so setAngle tilts faster. The ground and buildings are placed just below the
     * screen to rise in later, and the engine loop starts 300 ms later.
     */
    private void startLanding() {
        touchController.setViewEnabled(steeringArea, false);
        // boost stays 1 until startNextRound or flyPlaneBackIn clears it. It also stretches the
        // delay in landAndAbort from 300 to 450 ms.
        if (airplane.direction == 20) {
            airplane.boost = 1;
        }
        airplane.direction = 10;
        airplane.pendingUpdates.set(6);
        if (cloudsNight != null) {
            cloudsNight.setRecycle(false);
        }
        cloudsDay.setRecycle(false);
        int delay = airplane.boost == 1 ? 400 : 220;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    landAndAbort();
                }
            }
        }, delay);
        groundView.stopCurrentModel();
        groundView.getCurrentModelInUse().modelState.set(1);
        groundView.setY(DisplayUtil.screenShortSide);
        groundView.setX(0.0F);
        groundView.getCurrentModelInUse().setAngle(150.0);
        groundView.setAlpha(1.0F);
        // The buildings are created on the first landing only and become a child of groundView, so
        // they move with it. Clipping is turned off because they sit above the ground view's top
        // edge.
        if (buildings == null) {
            createBuildings();
            groundView.setClipChildren(false);
            groundView.addView(buildings);
        }
        // Sets the buildings' bottom on the ground's top edge, 15 scaled pixels in from the
        // ground's right end.
        buildings.setX(groundView.getLayoutParams().width - buildings.getLayoutParams().width
                - DisplayUtil.scaleWidthRound(15));
        buildings.setY(-buildings.getLayoutParams().height);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    // The stream ID is kept so that fadeOutEngineSound can stop this loop after
                    // parking.
                    boardingState.engineStreamId = soundPlayer.playLooped(getContext(),
                            R.raw.a008727028_airplane_start_real);
                }
            }
        }, 300L);
        // The night sleep task must not fire once a landing has begun.
        if (sleepTask != null) {
            mainHandler.removeCallbacks(sleepTask);
        }
    }

    private void removePuzzleFrame() {
        dragLayer.removeView(puzzleFrame);
        DisplayUtil.recycleViewBackground(puzzleFrame);
    }

    /**
     * Sets up a takeoff once the passengers are seated: both cloud layers, a moon and stars for
     * night flights, a fast ground, and takeoff clouds entering from above. After 200 ms the
     * ground starts moving and the scenery speeds up 30 times. After 600 ms, takeOff begins.
     */
    private void prepareTakeoff() {
        setupCloudsNight();
        setupCloudsDay();
        if (!boardingState.isDay()) {
            setupMoon();
            createStars();
        }
        groundView.getCurrentModelInUse().setScaleAndAngle(25.0F, 180.0);
        // fromTop true makes the takeoff clouds enter above the screen and sweep down past the
        // plane.
        setupTakeoffClouds(true);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    startGroundMoving();
                    if (flightStarted) {
                        if (leftItem != null) {
                            AnimatedFrames frames = leftItem.getCurrentModelInUse();
                            if (frames != null) {
                                frames.setScale(frames.getScale() * 30.0F);
                            }
                        }
                        if (rightItem != null) {
                            AnimatedFrames frames = rightItem.getCurrentModelInUse();
                            if (frames != null) {
                                frames.setScale(frames.getScale() * 30.0F);
                            }
                        }
                        if (backgroundCloud != null) {
                            AnimatedFrames frames = backgroundCloud.getCurrentModelInUse();
                            if (frames != null) {
                                frames.setScale(frames.getScale() * 30.0F);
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

    /**
     * Clearing the initialized flag and publishing the frame freezes each passenger on its current
     * frame while the plane parks.
     */
    private void stopPassengerAnimations() {
        Iterator<TrainView3> iterator = passengers.iterator();
        while (iterator.hasNext()) {
            TrainView3 passenger = iterator.next();
            AnimatedFrames frames = passenger.getCurrentModelInUse();
            if (frames != null) {
                frames.setInitialized(false);
                passenger.publishCurrentFrame();
            }
        }
    }

    /**
     * When every passenger has jumped, there is nobody to walk off, so the next round starts
     * directly.
     */
    private void onLanded() {
        if (passengers.size() == 0) {
            startNextRound();
            return;
        }
        walkPassengersOut();
    }

    /**
     * Runs 530 ms after a drop. Removing PARACHUTE from the pending set lets both buttons work
     * again.
     */
    private void setParachuterIdle(CharacterImageView parachuter) {
        parachuter.setIdleImages(0.0F);
        boardingState.removePendingAction(ButtonAction.PARACHUTE);
    }

    /**
     * Turns the front passenger into a parachuter beside the plane. The passenger is taken out of
     * the plane, touch handling and the registry. If it was the last passenger, the parachuter is
     * marked paused with state 2 and becomes the one whose frame listener below drives the landing
     * of all parachuters. ParachuteFactory computes the position from the total count and this
     * parachuter's index.
     */
    private void dropParachuter() {
        TrainView3 passenger = passengers.remove(0);
        CharacterImageView parachuter = ParachuteFactory.create(getContext(), passenger);
        parachuter.setOnTouchListener(new ImageTapListener(this, parachuter));
        if (!DisplayUtil.isCoordsEnabled()) {
            parachuter.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        airplane.removeView(passenger);
        touchController.removeView(passenger);
        passenger.setAlpha(0.0F);
        viewRegistry.removeVisitor(passenger);
        // Only the final passenger's parachuter is paused, and the paused flag is what the stage
        // checks in the listener below look for.
        if (passengers.isEmpty()) {
            parachuter.paused = true;
            parachuter.pendingUpdates.set(2);
        }
        parachuters.add(parachuter);
        PointF position = ParachuteFactory.positionFor(parachuters.size() + passengers.size(),
                parachuters.size() - 1, airplane.getX(), airplane.getY(), airplane.getHeight());
        float liftY;
        // If the previous parachuter is still within 200 scaled pixels below the new spawn point,
        // the final one is raised 100 pixels and slowed to 0.84 of its scale. The others are set
        // to 1.4 times that scale so they pull ahead. Otherwise it starts at the computed point.
        if (parachuter.paused) {
            CharacterImageView newest = parachuters.get(parachuters.size() - 2);
            if (newest.getY() + newest.getHeight() / 2.0F - DisplayUtil.scaleHeightRound(200) <= position.y) {
                liftY = DisplayUtil.scaleHeightRound(100);
                AnimatedFrames frames = parachuter.getCurrentModelInUse();
                if (frames != null) {
                    frames.setScale(frames.getScale() * 0.84F);
                    for (CharacterImageView other : parachuters) {
                        if (other.paused) {
                            continue;
                        }
                        AnimatedFrames otherFrames = other.getCurrentModelInUse();
                        if (otherFrames != null) {
                            otherFrames.setScale(frames.getScale() * 1.4F);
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
        soundPlayer.playSound(getContext(), parachuter.soundResId);
        parachuter.setClickedImages(0.0F);
        // A parachuter starts from a sleeping passenger, so once none of the remaining passengers
        // sleeps, the snoring loop is stopped.
        if (allPassengersAwake()) {
            stopSleepingSound();
        }
        parachuter.addListener2(new AnimationListener.AbstractAnimationListener() {
            @Override
            public void onFrame(UpdateListener view) {
                CharacterImageView falling = (CharacterImageView) view;
                AnimatedFrames frames = falling.getCurrentModelInUse();
                if (frames == null) {
                    return;
                }
                if (!frames.isStopped()) {
                    return;
                }
                // Spinning advances 20 degrees per update. Because rotation starts at 0, it
                // reaches ±360 (or ±720 for two turns), which ends the spin and resets the
                // rotation to 0. A re-tap mid-spin can lower the limit below the rotation already
                // reached, so the test is "at or past" the limit rather than an exact match.
                if (falling.landed) {
                    // frameIndex 2 spins counter-clockwise, and a frameCount of 2 doubles the
                    // limit to two turns.
                    int delta = falling.frameIndex == 2 ? -20 : 20;
                    float rotation = falling.getRotation() + delta;
                    int turns = falling.frameCount;
                    int limit = 360;
                    if (turns != 1 && turns == 2) {
                        limit = 720;
                    }
                    int wholeRotation = (int) rotation;
                    if (wholeRotation >= limit || wholeRotation <= limit * -1) {
                        falling.landed = false;
                        rotation = 0.0F;
                    }
                    float finalRotation = rotation;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null) {
                                falling.setRotation(finalRotation);
                            }
                        }
                    });
                }
                // Stage 2 to 3, final parachuter only: when its bottom is within 10 scaled pixels
                // of the screen bottom, landParachuters runs on the main thread. Because the state
                // moves on at once, this happens only once.
                if (falling.paused && falling.pendingUpdates.get() == 2
                        && falling.getY() + falling.getHeight() >= DisplayUtil.screenShortSide
                                - DisplayUtil.scaleHeightRound(10)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null) {
                                landParachuters();
                            }
                        }
                    });
                    falling.pendingUpdates.set(3);
                }
                // Stage 3 to 4: once the first parachuter's center is level with or above this
                // one's center, this one gets scale 4.8 and all the others are halved.
                if (falling.paused && falling.pendingUpdates.get() == 3) {
                    CharacterImageView first = parachuters.get(0);
                    if (first.getY() + first.getHeight() / 2.0F <= falling.getY() + falling.getHeight() / 2.0F) {
                        AnimatedFrames lastFrames = falling.getCurrentModelInUse();
                        if (lastFrames != null) {
                            lastFrames.setScale(4.8F);
                        }
                        falling.pendingUpdates.set(4);
                        for (CharacterImageView other : parachuters) {
                            AnimatedFrames otherFrames = other.getCurrentModelInUse();
                            if (otherFrames != null) {
                                otherFrames.setScale(otherFrames.getScale() * 0.5F);
                            }
                        }
                    }
                }
                // Stage 4 to 5: when the final parachuter's center rises above the screen middle
                // minus 30 pixels, every parachuter gets scale 0 and state 5, and boost is set.
                // liftParachuters is posted with a 3 s delay, once for each parachuter in the
                // list.
                if (falling.paused && falling.pendingUpdates.get() == 4 && falling.getY() + falling.getHeight() / 2.0F
                        <= DisplayUtil.screenShortSide / 2.0F - DisplayUtil.scaleHeightRound(30)) {
                    for (CharacterImageView other : parachuters) {
                        AnimatedFrames otherFrames = other.getCurrentModelInUse();
                        if (otherFrames != null) {
                            otherFrames.setScale(0.0F);
                        }
                        other.pendingUpdates.set(5);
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
                // Stage 5, any parachuter: once its center passes 80 percent of the screen height
                // minus 30 pixels, the plane moves to state 3, parachuters lose touch, and the
                // plane flies back in 200 ms later. Setting state 3 first keeps this from
                // repeating for the other parachuters.
                if (falling.pendingUpdates.get() == 5 && airplane.pendingUpdates.get() != 3
                        && falling.getY() + falling.getHeight() / 2.0F
                                >= DisplayUtil.screenShortSide * 0.8F - DisplayUtil.scaleHeightRound(30)) {
                    airplane.pendingUpdates.set(3);
                    for (CharacterImageView other : parachuters) {
                        touchController.removeView(other);
                    }
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null) {
                                flyPlaneBackIn();
                            }
                        }
                    }, 200L);
                    soundPlayer.playSound(AirplaneFragment.this.getContext(), R.raw.a008732392_flyby_1);
                }
                // A parachuter whose top is within 20 pixels of the bottom has left the screen.
                // Its model stops and it is hidden, which lets onIdle count it as gone.
                if (falling.getY() + DisplayUtil.scaleHeightRound(20) >= DisplayUtil.screenShortSide) {
                    AnimatedFrames fallingFrames = falling.getCurrentModelInUse();
                    if (fallingFrames != null) {
                        fallingFrames.setInitialized(false);
                        fallingFrames.setStopped(false);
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
            public void onStateChanged(UpdateListener view) {}
        });
        // Added just above the plane, so parachuters draw in front of it.
        int index = dragLayer.indexOfChild(airplane);
        dragLayer.addView(parachuter, index + 1);
        viewRegistry.addVisitor(parachuter);
    }

    /**
     * Places a new balloon according to the plane's steering direction. Direction 10 brings it in
     * low from past the right edge, direction 20 from the right at the top, and no direction from
     * the right at mid-height. The final angle and scale are saved in duration and speed, the base
     * values that updateBalloon steers around.
     */
    private void positionBalloon(RandomSwapImageView balloon) {
        AnimatedFrames frames = balloon.getCurrentModelInUse();
        frames.setScaleAndAngle(3.2F, 180.0);
        int width = balloon.getLayoutParams().width;
        int height = balloon.getLayoutParams().height;
        float y;
        if (airplane.direction == 10) {
            frames.setAngle(145.0);
            balloon.setX(DisplayUtil.screenLongSide - width - width / 2.0F + DisplayUtil.scaleWidthRound(250));
            y = DisplayUtil.screenShortSide - DisplayUtil.scaleHeightRound(40);
        } else if (airplane.direction == 20) {
            frames.setAngle(145.0);
            balloon.setX(DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(30));
            y = 0.0F;
        } else {
            balloon.setX(DisplayUtil.screenLongSide - DisplayUtil.scaleWidthRound(30));
            y = DisplayUtil.screenShortSide / 2.0F - height / 2.0F - DisplayUtil.scaleHeightRound(30);
        }
        balloon.setY(y);
        balloon.duration = frames.getAngle();
        balloon.speed = frames.getScale();
    }

    /**
     * Starts the cruise after the puzzle. After 2.5 s the music starts silent and fades to full
     * over 2.5 s. If the game is paused at that moment, the music is instead paused at full
     * volume, so resuming plays it normally. Enabling boardingState lets the buttons respond.
     */
    private void startFlight() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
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
            cloudsNight.resetSpeed();
        }
        cloudsDay.resetSpeed();
    }

    /**
     * Builds the plane, steering area, buttons and first passengers before setupSlotViews runs,
     * because createPuzzlePassengers reads the positions of placed pieces that setupSlotViews then
     * removes. The sparkle, the cleanup and startFlight follow on the main thread, with
     * startFlight another 400 ms later.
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
                    // The home icon was added before the plane and buttons, so it is raised back
                    // above them.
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
     * Cross-fades from night to day over one second. The day bitmap is reloaded first, because
     * fadeToNight recycled it, and the day view starts transparent above the opaque night
     * background. After the fade, the night bitmap is recycled on the main thread.
     */
    private void fadeToDay() {
        setDayBackground();
        dayBackground.setAlpha(0.0F);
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
                            DisplayUtil.recycleViewBackground(nightBackground);
                        }
                    });
                }
            });
        }
        dayFadeSet.start();
    }

    /**
     * Plays a one-shot sparkle over the finished puzzle, with a sound. The frame order runs frames
     * 1 to 4, then 0, then 1 twice. Registering this fragment as a listener lets onModelEvent
     * remove the view and re-enable the home button when the sparkle ends.
     */
    private void showMagicStars() {
        magicStarsView = new GameImageViewInterpolated(getContext());
        magicStarsView.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(748),
                DisplayUtil.scaleHeightRound(372), Gravity.TOP | Gravity.START));
        magicStarsView.setX(DisplayUtil.roundScaleWidth(215.0F));
        magicStarsView.setY(DisplayUtil.roundScaleHeight(174.0F));
        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrameResIds(R.drawable.firetruck_magic_stars_0,
                R.drawable.firetruck_magic_stars_1,
                R.drawable.firetruck_magic_stars_2,
                R.drawable.firetruck_magic_stars_3,
                R.drawable.firetruck_magic_stars_4);
        frames.setFrameOrder(1, 2, 3, 4, 0, 1, 1);
        frames.setToFrame(0);
        frames.setFrameDuration(8);
        frames.setInitialized(true);
        frames.setReady(false);
        magicStarsView.setModels(frames);
        magicStarsView.onFinished();
        magicStarsView.addListener2(this);
        dragLayer.addView(magicStarsView);
        DisplayUtil.createMediaPlayer(getContext(), R.raw.magic_wand).start();
        viewRegistry.addVisitor(magicStarsView);
    }

    /**
     * Fades from day to night over 2.3 s. The night background sits below the day one, so showing
     * it at full alpha and fading the day view out reveals it. The day bitmap is then recycled,
     * and fadeToDay reloads it.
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
                            DisplayUtil.recycleViewBackground(dayBackground);
                        }
                    });
                }
            });
        }
        nightFadeAnimator.start();
    }

    private void fadeOutEngineSound() {
        // Pauses the engine loop and removes it after 500 ms.
        soundPlayer.pauseAndRemoveLater(boardingState.engineStreamId, 500);
    }

    /**
     * Runs when the front takeoff cloud leaves the screen. It levels the plane, returns the clouds
     * to their neutral angle of 180, and records the position that flyPlaneBackIn returns to.
     */
    private void resetPlaneRotation() {
        this.airplane.targetRotation = 0.0F;
        if (cloudsNight != null) {
            cloudsNight.applyTimeScale(180.0F);
        }
        if (cloudsDay != null) {
            cloudsDay.applyTimeScale(180.0F);
        }
        airplane.restX = airplane.getX();
        airplane.restY = airplane.getY();
    }

    /**
     * Disables both buttons before fading them, so they ignore taps while fading out.
     * flyPlaneBackIn and startCruising restore their alpha and touch.
     */
    private void fadeOutButtons(int duration) {
        touchController.setViewEnabled(parachuteButton, false);
        touchController.setViewEnabled(landingButton, false);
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
     * Flips between directions 10 and 20. With no direction set, only the state changes, to 7.
     */
    private void reverseSteering() {
        if (airplane.direction == 10) {
            airplane.direction = 20;
        } else if (airplane.direction == 20) {
            airplane.direction = 10;
        }
        airplane.pendingUpdates.set(7);
    }

    /**
     * Brings the plane back after the parachuters are lifted. It restarts just off the left edge
     * at its cruising height and slides to restX over 1.4 s. When the slide ends, the buttons and
     * steering return, boost is cleared and the plane steers again.
     */
    private void flyPlaneBackIn() {
        resetClouds();
        this.airplane.pendingUpdates.set(3);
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
                                touchController.setViewEnabled(parachuteButton, true);
                                touchController.setViewEnabled(landingButton, true);
                                airplane.boost = 0;
                                airplane.setRunning(true);
                                touchController.setViewEnabled(steeringArea, true);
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
        touchController.setViewEnabled(homeButton, enabled);
    }

    /**
     * Sends the parachuters upward at angle 270 with scale 7. It also halts the plane: scale 0,
     * level rotation, not running and no steering direction, so setAngle makes no changes.
     */
    private void liftParachuters() {
        for (CharacterImageView parachuter : parachuters) {
            AnimatedFrames frames = parachuter.getCurrentModelInUse();
            if (frames != null) {
                frames.setScaleAndAngle(7.0F, 270.0);
            }
        }
        AnimatedFrames planeFrames = airplane.getCurrentModelInUse();
        if (planeFrames != null) {
            planeFrames.setScaleAndAngle(0.0F, 0.0);
            airplane.targetRotation = 0.0F;
            planeFrames.setStopped(false);
            airplane.setRunning(false);
            airplane.direction = -1;
        }
    }

    /**
     * Shows the next piece and its outlines. The view is held weakly, so a collected view is
     * skipped, but the index still advances. It runs once from createPuzzlePieces and once for
     * every drop except the last, so revealIndex stays below pieceCount.
     */
    private void revealNextPiece() {
        DragItem item = dragItems.get(revealIndex);
        View view = (View) item.getView().get();
        if (view != null) {
            view.setAlpha(1.0F);
            item.setEnabled(true);
        }
        for (int outlineIndex : revealGroups[revealIndex]) {
            slotOutlines.get(outlineIndex).setAlpha(1.0F);
        }
        revealIndex++;
    }

    // Adds a balloon once no parachuter is on screen, otherwise tries again later.
    private void onIdle() {
        // Any visible parachuter blocks a balloon. The retry comes 7000 ms plus
        // DisplayUtil.nextRandom(5000) later. When a balloon was added, no retry is posted here;
        // updateBalloon reposts once that balloon leaves the screen.
        boolean allGone = true;
        for (CharacterImageView parachuter : parachuters) {
            if (parachuter.visible) {
                allGone = false;
            }
        }
        if (!allGone || addBalloon() == null) {
            int delay = DisplayUtil.nextRandom(5000);
            if (idleTask != null) {
                mainHandler.removeCallbacks(idleTask);
            }
            delay += 7000;
            mainHandler.postDelayed(idleTask, delay);
        }
    }

    /**
     * The background cloud joins the registry only here, so it starts moving together with the two
     * kept pieces once the flight starts.
     */
    private void startBackgroundItems() {
        viewRegistry.addVisitor(backgroundCloud);
        backgroundCloud.getCurrentModelInUse().setStopped(true);
        rightItem.getCurrentModelInUse().setStopped(true);
        leftItem.getCurrentModelInUse().setStopped(true);
    }

    /**
     * Synchronized with the other changes to the balloon list. A draw of 0 or 2 from the cycle
     * gives the first balloon style, and anything else the second.
     */
    private synchronized RandomSwapImageView obtainBalloon() {
        if (balloons.size() >= 4) {
            return null;
        }
        int kind = boardingState.balloonCycle.next();
        RandomSwapImageView balloon;
        if (kind != 0 && kind != 2) {
            balloon = createSecondBalloon();
        } else {
            balloon = createFirstBalloon();
        }
        balloons.add(balloon);
        return balloon;
    }

    /**
     * Hides the moon, both cloud carousels and the stars while the landing clouds cover the
     * screen, so the day scene can appear beneath them.
     */
    private void hideNightSky() {
        if (moon != null) {
            moon.setAlpha(0.0F);
            AnimatedFrames frames = moon.getCurrentModelInUse();
            if (frames != null) {
                frames.setStopped(false);
                frames.setInitialized(false);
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
     * Computes where a boarding passenger stands, in plane coordinates. The row starts 10 pixels
     * right of the screen's left edge, and index 0 stands farthest right. Example with three
     * passengers: index 0 is centered 240 scaled pixels right of the last passenger's center, and
     * index 2 sits at that center. Y is the current Y plus a small drop that depends on depth.
     */
    private float[] getSeatPosition(TrainView3 passenger, int index, int count) {
        float[] position = new float[2];
        float startX = -airplane.getX() + DisplayUtil.scaleWidthRound(10);
        float spacing = DisplayUtil.scaleWidthRound(120);
        float lastCenterX = startX + passengers.get(count - 1).getLayoutParams().width / 2.0F;
        int kind = passenger.depth;
        float offsetY;
        if (kind == 10) {
            offsetY = DisplayUtil.scaleHeightRound(5);
        } else if (kind == 2) {
            offsetY = DisplayUtil.scaleHeightRound(10);
        } else if (kind == 3) {
            offsetY = DisplayUtil.scaleHeightRound(14);
        } else if (kind != 5) {
            if (kind != 0) {
                offsetY = 0.0F;
            } else {
                offsetY = DisplayUtil.scaleHeightRound(4);
            }
        } else {
            offsetY = DisplayUtil.scaleHeightRound(2);
        }
        position[0] = lastCenterX + (count - (index + 1)) * spacing - passenger.getLayoutParams().width / 2.0F;
        position[1] = passenger.getY() + offsetY;
        return position;
    }

    /**
     * State 4 makes PlaneView.setAngle and the ground and back cloud listeners run their landing
     * steps.
     */
    private void startLandingClouds() {
        airplane.pendingUpdates.set(4);
        takeoffCloudBack.getCurrentModelInUse().setStopped(true);
        takeoffCloudFront.getCurrentModelInUse().setStopped(true);
    }

    /**
     * getParentActivity may return null after detach, in which case nothing happens.
     */
    private void goToMenu() {
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(Screen.MENU, 0);
        }
    }

    /**
     * Starts a cruise round. At night the moon and stars appear, and the passengers fall asleep
     * after 1.5 s. Clouds and plane start moving, and buttons and steering appear after 400 ms.
     * Passengers become touchable and animated. The first balloon attempt is scheduled 6 s later,
     * replacing any pending one.
     */
    private void startCruising() {
        roundRunning = true;
        // moon and its frames exist only after setupMoon has run for this night flight.
        if (!boardingState.isDay()) {
            AnimatedFrames moonFrames = moon.getCurrentModelInUse();
            if (moonFrames != null) {
                moonFrames.setInitialized(true);
                moonFrames.setStopped(true);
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
                    touchController.setViewEnabled(parachuteButton, true);
                    touchController.setViewEnabled(landingButton, true);
                    touchController.setViewEnabled(steeringArea, true);
                }
            }
        }, 400L);
        Iterator<TrainView3> iterator = passengers.iterator();
        while (iterator.hasNext()) {
            TrainView3 passenger = iterator.next();
            AnimatedFrames frames = passenger.getCurrentModelInUse();
            if (frames != null) {
                frames.setInitialized(true);
                touchController.addViewAfter(passenger, steeringArea, true);
                viewRegistry.addVisitor(passenger);
            }
        }
        if (idleTask == null) {
            idleTask = new Runnable() {
                @Override
                public void run() {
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

    /**
     * Builds one balloon style from three models: an outer motion model plus inner default and
     * spin animations. A tap disables further taps, plays sounds and switches to the spin model;
     * updateBalloon resets the model and re-enables touch after three full turns. A swapCount of 0
     * gives a spin step of 10 degrees.
     */
    private RandomSwapImageView createFirstBalloon() {
        RandomSwapImageView balloon = new RandomSwapImageView(getContext());
        balloon.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(440),
                DisplayUtil.scaleWidthRound(610), Gravity.TOP | Gravity.START));
        AnimatedFrames motion = new AnimatedFrames();
        motion.setScaleAndAngle(3.2F, 145.0);
        motion.setStopped(true);
        motion.setInitialized(false);
        AnimatedFrames defaultFrames = new AnimatedFrames();
        defaultFrames.setFrameResIds(R.drawable.airplane_airballoon0_default_0,
                R.drawable.airplane_airballoon0_default_1,
                R.drawable.airplane_airballoon0_default_2,
                R.drawable.airplane_airballoon0_default_3,
                R.drawable.airplane_airballoon0_default_4);
        defaultFrames.setFrameDuration(12);
        defaultFrames.setToFrame(0);
        defaultFrames.setFrameOrder(0, 1, 0, 2, 0, 1, 0, 1, 0, 2, 0, 1, 3, 4, 3, 4, 3, 1);
        defaultFrames.setInitialized(true);
        defaultFrames.setReady(true);
        defaultFrames.modelState.set(1);
        balloon.swapCount = 0;
        balloon.duration = motion.getAngle();
        balloon.speed = motion.getScale();
        balloon.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View view, float x, float y) {
                touchController.setViewEnabled(view, false);
                soundPlayer.playSound(AirplaneFragment.this.getContext(), R.raw.bubble_spin_1);
                soundPlayer.playDelayed(AirplaneFragment.this.getContext(), R.raw.rewardfall_laughter_pitch_loud_2_real,
                        300, null);
                balloon.activateSecondModel();
            }
        });
        if (!DisplayUtil.isCoordsEnabled()) {
            balloon.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        // Touch order puts balloons before parachuteButton, matching their drawing order below the
        // buttons.
        touchController.addViewBefore(balloon, parachuteButton, true);
        AnimatedFrames spinFrames = new AnimatedFrames();
        spinFrames.setFrameResIds(R.drawable.airplane_airballoon0_rotate_1);
        spinFrames.setFrameDuration(5);
        spinFrames.setToFrame(0);
        spinFrames.setFrameOrder(0);
        spinFrames.modelState.set(2);
        balloon.addListener2(new AnimationListener.AbstractAnimationListener() {
            @Override
            public void onFrame(UpdateListener view) {
                updateBalloon((RandomSwapImageView) view);
            }

            @Override
            public void onStateChanged(UpdateListener view) {}
        });
        balloon.setupInnerView(viewRegistry, defaultFrames, spinFrames);
        balloon.setModels(motion);
        viewRegistry.addVisitor(balloon);
        return balloon;
    }

    /**
     * Shows every passenger sleeping and starts a looping snore 700 ms later. Its stream ID is
     * kept in sleepingStreamId so that stopSleepingSound can end it.
     */
    private void makePassengersSleep() {
        for (TrainView3 passenger : passengers) {
            passenger.showSleeping();
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    sleepingStreamId = soundPlayer.playLooped(getContext(), R.raw.sleeping);
                }
            }
        }, 700L);
    }

    /**
     * Same structure as createFirstBalloon, with the second art set and sounds. A swapCount of 1
     * gives a 12 degree spin step.
     */
    private RandomSwapImageView createSecondBalloon() {
        AnimatedFrames motion = new AnimatedFrames();
        motion.setScaleAndAngle(3.2F, 145.0);
        motion.setStopped(true);
        motion.setInitialized(false);
        RandomSwapImageView balloon = new RandomSwapImageView(getContext());
        balloon.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(440),
                DisplayUtil.scaleWidthRound(610), Gravity.TOP | Gravity.START));
        AnimatedFrames defaultFrames = new AnimatedFrames();
        defaultFrames.setFrameResIds(R.drawable.airplane_airballoon_1_default_0,
                R.drawable.airplane_airballoon_1_default_1,
                R.drawable.airplane_airballoon_1_default_2,
                R.drawable.airplane_airballoon_1_default_3,
                R.drawable.airplane_airballoon_1_default_4);
        defaultFrames.setFrameDuration(12);
        defaultFrames.setToFrame(0);
        defaultFrames.setFrameOrder(0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 2, 3, 4, 3, 1, 0, 1);
        defaultFrames.setInitialized(true);
        defaultFrames.setReady(true);
        balloon.pendingUpdates.set(1);
        balloon.swapCount = 1;
        balloon.duration = motion.getAngle();
        balloon.speed = motion.getScale();
        balloon.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View view, float x, float y) {
                touchController.setViewEnabled(view, false);
                soundPlayer.playSound(AirplaneFragment.this.getContext(), R.raw.object_in_air_shorter);
                soundPlayer.playDelayed(AirplaneFragment.this.getContext(), R.raw.rewardfall_fear_male_voices_1, 200,
                        null);
                balloon.activateSecondModel();
            }
        });
        if (!DisplayUtil.isCoordsEnabled()) {
            balloon.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        AnimatedFrames spinFrames = new AnimatedFrames();
        spinFrames.setFrameResIds(R.drawable.airplane_airballoon_1_rotate_0);
        spinFrames.setFrameDuration(5);
        spinFrames.setToFrame(0);
        spinFrames.setFrameOrder(0);
        spinFrames.modelState.set(2);
        balloon.setModels(motion);
        balloon.addListener2(new AnimationListener.AbstractAnimationListener() {
            @Override
            public void onFrame(UpdateListener view) {
                updateBalloon((RandomSwapImageView) view);
            }

            @Override
            public void onStateChanged(UpdateListener view) {}
        });
        balloon.onFinished();
        balloon.setupInnerView(viewRegistry, defaultFrames, spinFrames);
        viewRegistry.addVisitor(balloon);
        touchController.addViewBefore(balloon, parachuteButton, true);
        return balloon;
    }

    /**
     * Makes the ground's model active, so it moves with the scale and angle that prepareTakeoff
     * set.
     */
    private void startGroundMoving() {
        groundView.getCurrentModelInUse();
        groundView.getCurrentModelInUse().setStopped(true);
    }

    /**
     * Places the plane a little right of center, with its center 30 pixels above the ground's top,
     * and saves that spot as home, where movePlaneToGate returns after landing. State 1 means
     * parked.
     */
    private void createPlane() {
        viewRegistry.addVisitor(groundView);
        this.airplane = new PlaneView(getContext());
        this.airplane.setup();
        this.airplane.setX(DisplayUtil.screenLongSide / 2.0F + DisplayUtil.scaleWidthRound(20)
                - this.airplane.getLayoutParams().width / 2.0F);
        this.airplane.setY(groundView.getY() - DisplayUtil.scaleHeightRound(30)
                - this.airplane.getLayoutParams().height / 2.0F);
        airplane.setHomePosition(airplane.getX(), this.airplane.getY());
        this.airplane.pendingUpdates.set(1);
        dragLayer.addView(this.airplane);
        viewRegistry.addVisitor(this.airplane);
    }

    /**
     * State 2 makes PlaneView.setAngle pitch the nose up to -20 degrees. The flying image replaces
     * the parked one 120 ms later.
     */
    private void takeOff() {
        // On takeoff the scenery switches to scale 25 at angle 230, replacing the 30-times boost
        // that prepareTakeoff applied.
        if (flightStarted) {
            speedUpBackgroundItems();
        }
        airplane.pendingUpdates.set(2);
        airplane.setRunning(true);
        // Angle 230 sends the ground off at a slant as the plane climbs. Its listener hides it
        // once it passes the bottom edge.
        groundView.getCurrentModelInUse().setAngle(230.0);
        takeoffCloudBack.getCurrentModelInUse().setStopped(true);
        takeoffCloudFront.getCurrentModelInUse().setStopped(true);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    airplane.showFlying();
                }
            }
        }, 120L);
        // Moves the plane to just right of screen center while it climbs.
        movePlaneToCenter();
    }

    /**
     * Creates the touch area for steering. It covers the right 85% of the screen at full height,
     * leaving the left strip to the buttons. It sits just above the day background, and comes
     * before the home button in touch order.
     */
    private void createSteeringArea() {
        Context context = getContext();
        steeringArea = new View(context);
        double screenWidth = DisplayUtil.screenLongSide;
        int screenHeight = DisplayUtil.screenShortSide;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (screenWidth * 0.85), screenHeight,
                Gravity.TOP | Gravity.START);
        steeringArea.setLayoutParams(params);
        steeringArea.setX(DisplayUtil.screenLongSide - params.width);
        steeringArea.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View view, float x, float y) {
                // Touches below the plane's axis steer one way, touches above it the other.
                double sin = Math.sin(Math.toRadians(-airplane.getRotation()));
                // Worked case with the plane level: sin is 0, so axisY equals centerY. A touch 50
                // pixels below the center gives direction 10, and one 50 pixels above gives 20.
                // Touches within 10 scaled pixels of the center's height leave the direction
                // unchanged; that distance is measured vertically, not from the axis.
                float centerX = airplane.getX() + airplane.getWidth() / 2.0F;
                float centerY = airplane.getY() + airplane.getHeight() / 2.0F;
                double distanceX = x - centerX;
                double axisY = centerY - distanceX * sin;
                float distance = Math.abs(y - centerY);
                int direction = 10;
                if (distance > DisplayUtil.scaleHeightRound(10)) {
                    if (!(y >= axisY)) {
                        direction = 20;
                    }
                    airplane.direction = direction;
                }
            }
        });
        if (!DisplayUtil.isCoordsEnabled()) {
            steeringArea.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        int index = dragLayer.indexOfChild(dayBackground) + 1;
        dragLayer.addView(steeringArea, index);
        touchController.addViewBefore(steeringArea, homeButton, false);
    }

    /**
     * Runs as the landing begins. The plane stops steering, the parachuters triple their speed at
     * angle 110, and the balloons go to five times their base speed at angle 140. Setting duration
     * to 140 also moves the base angle that updateBalloon uses.
     */
    private void speedUpFlyingObjects() {
        airplane.setRunning(false);
        for (CharacterImageView parachuter : parachuters) {
            AnimatedFrames frames = parachuter.getCurrentModelInUse();
            if (frames != null) {
                frames.setScaleAndAngle(frames.getScale() * 3.0F, 110.0);
            }
        }
        for (RandomSwapImageView balloon : balloons) {
            AnimatedFrames frames = balloon.getCurrentModelInUse();
            balloon.duration = 140.0;
            if (frames != null) {
                frames.setScaleAndAngle(balloon.speed * 5.0F, 140.0);
            }
        }
    }

    /**
     * Builds the airport buildings shown at the end of a landing. startLanding attaches them to
     * the ground.
     */
    private void createBuildings() {
        buildings = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(939),
                DisplayUtil.scaleHeightRound(453), Gravity.TOP | Gravity.START);
        buildings.setLayoutParams(params);
        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrameOrder(0);
        frames.setFrameResIds(R.drawable.airplane_airport_buildings);
        frames.setToFrame(0);
        buildings.setModels(frames);
        buildings.onFinished();
        viewRegistry.addVisitor(buildings);
    }

    /**
     * Synchronized because it is called from taps and from landing. Resetting to -1 makes a second
     * call do nothing.
     */
    private synchronized void stopSleepingSound() {
        int streamId = sleepingStreamId;
        if (streamId != -1) {
            soundPlayer.removePlayer(streamId);
            sleepingStreamId = -1;
        }
    }

    /**
     * Builds the front cloud carousel, inserted just above the plane; setupCloudsDay builds the
     * matching one behind it. Both carousels get the day and the night art, and setDaytime picks
     * between them on reuse. The carousel is 2.8 screen heights tall and centered, so it reaches
     * 0.9 screen heights above and below the screen. On a 720 pixel screen it is 2016 tall at Y
     * -648.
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
            int width = DisplayUtil.screenLongSide;
            int height = DisplayUtil.screenShortSide;
            int minGap = DisplayUtil.scaleWidthRound(25);
            int maxGap = DisplayUtil.scaleWidthRound(500);
            int screenWidth = DisplayUtil.screenLongSide;
            clouds.setup(width, (int) (height + height * 0.9F * 2.0F), dayClouds, nightClouds, 8.0F, 180.0, minGap,
                    maxGap, DisplayUtil.scaleWidthRound(120) + screenWidth);
            cloudsNight.setY(DisplayUtil.screenShortSide / 2.0F - cloudsNight.getLayoutParams().height / 2.0F);
            viewRegistry.addVisitor(cloudsNight);
            int index = dragLayer.indexOfChild(airplane) + 1;
            dragLayer.addView(cloudsNight, index);
        } else {
            // On later flights the carousel is reset and switched to the current time of day
            // instead of being rebuilt.
            cloudsNight.resetSpeed();
            cloudsNight.stepScroll();
            cloudsNight.setDaytime(boardingState.isDay());
            cloudsNight.setAlpha(1.0F);
            cloudsNight.setRecycle(true);
        }
    }

    /**
     * Seats 1 to 4 step right along one row at Y 150. Seat 0 shares seat 2's spot, and any other
     * value gets seat 3's.
     */
    private Point getSeatPoint(int seat) {
        if (seat == 1) {
            return new Point(DisplayUtil.scaleWidthRound(286), DisplayUtil.scaleHeightRound(150));
        }
        if (seat == 2) {
            return new Point(DisplayUtil.scaleWidthRound(386), DisplayUtil.scaleHeightRound(150));
        }
        if (seat == 3) {
            return new Point(DisplayUtil.scaleWidthRound(484), DisplayUtil.scaleHeightRound(150));
        }
        if (seat == 4) {
            return new Point(DisplayUtil.scaleWidthRound(582), DisplayUtil.scaleHeightRound(150));
        }
        if (seat == 0) {
            return new Point(DisplayUtil.scaleWidthRound(386), DisplayUtil.scaleHeightRound(150));
        }
        return new Point(DisplayUtil.scaleWidthRound(484), DisplayUtil.scaleHeightRound(150));
    }

    /**
     * Back cloud carousel, with speed 10 and drawn below the plane. Otherwise it is set up like
     * setupCloudsNight.
     */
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
            int width = DisplayUtil.screenLongSide;
            int height = DisplayUtil.screenShortSide;
            int minGap = DisplayUtil.scaleWidthRound(25);
            int maxGap = DisplayUtil.scaleWidthRound(500);
            int screenWidth = DisplayUtil.screenLongSide;
            clouds.setup(width, (int) (height + height * 0.9F * 2.0F), dayClouds, nightClouds, 10.0F, 180.0, minGap,
                    maxGap, DisplayUtil.scaleWidthRound(120) + screenWidth);
            cloudsDay.setY(DisplayUtil.screenShortSide / 2.0F - cloudsDay.getLayoutParams().height / 2.0F);
            viewRegistry.addVisitor(cloudsDay);
            int index = dragLayer.indexOfChild(airplane);
            dragLayer.addView(cloudsDay, index);
        } else {
            cloudsDay.resetSpeed();
            cloudsDay.stepScroll();
            cloudsDay.setDaytime(boardingState.isDay());
            cloudsDay.setRecycle(true);
            cloudsDay.setAlpha(1.0F);
        }
    }

    /**
     * Creates the landing and parachute buttons at the left edge, 179 pixels square, at tops 231
     * and 441. They start transparent, and startCruising makes them visible. Taps go to
     * boardingState, which decides whether they count.
     */
    private void createButtons() {
        landingButton = new ImageView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(179),
                DisplayUtil.scaleHeightRound(179), Gravity.TOP | Gravity.START);
        params.leftMargin = DisplayUtil.roundScaleWidth(20.0F);
        params.topMargin = DisplayUtil.roundScaleHeight(231.0F);
        landingButton.setLayoutParams(params);
        DisplayUtil.setBackgroundResource(getResources(), landingButton, R.drawable.airplane_button_landing_lightblue);
        landingButton.setOnTouchListener(new PressReleaseListener() {
            @Override
            public void onTap(View view) {
                boardingState.onButtonPressed(landingButton);
            }
        });
        parachuteButton = new ImageView(getContext());
        FrameLayout.LayoutParams parachuteParams = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(179),
                DisplayUtil.scaleHeightRound(179), Gravity.TOP | Gravity.START);
        parachuteParams.leftMargin = DisplayUtil.roundScaleWidth(20.0F);
        parachuteParams.topMargin = DisplayUtil.roundScaleHeight(441.0F);
        parachuteButton.setLayoutParams(parachuteParams);
        parachuteButton.setOnTouchListener(new PressReleaseListener() {
            @Override
            public void onTap(View view) {
                boardingState.onButtonPressed(parachuteButton);
            }
        });
        DisplayUtil.setBackgroundResource(getResources(), parachuteButton, R.drawable.airplane_button_parachute_lightblue);
        // Both buttons come after steeringArea in touch order, so taps on them are handled before
        // steering.
        touchController.addViewAfter(landingButton, steeringArea, false);
        touchController.addViewAfter(parachuteButton, steeringArea, false);
        parachuteButton.setAlpha(0.0F);
        landingButton.setAlpha(0.0F);
        dragLayer.addView(parachuteButton);
        dragLayer.addView(landingButton);
    }

    private void createDayBackground() {
        dayBackground = new ImageView(getContext());
        dayBackground.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide,
                DisplayUtil.screenShortSide));
        int index = dragLayer.indexOfChild(nightBackground) + 1;
        dragLayer.addView(dayBackground, index);
    }

    /**
     * Creates the first four passengers, of kinds 4, 0, 6 and 1, each centered on a placed piece
     * at drop positions 0, 2, 8 and 6. Subtracting the plane's position converts to plane
     * coordinates, so each passenger appears where its piece was. Each is inserted at the same
     * index just above the plane image, so the last one inserted draws lowest.
     */
    private void createPuzzlePassengers() {
        Context context = getContext();
        TrainView3 first = AirplaneFactory.createAirplane(4, context);
        first.applySize();
        first.setOnTouchListener(new PassengerTouchListener());
        if (!DisplayUtil.isCoordsEnabled()) {
            first.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        View firstSlot = slotViews.get(0);
        first.setX(firstSlot.getX() + firstSlot.getWidth() / 2.0F - this.airplane.getX()
                - first.getLayoutParams().width / 2.0F);
        first.setY(firstSlot.getY() + firstSlot.getHeight() / 2.0F - this.airplane.getY()
                - first.getLayoutParams().height / 2.0F);
        TrainView3 second = AirplaneFactory.createAirplane(0, context);
        second.applySize();
        second.setOnTouchListener(new PassengerTouchListener());
        if (!DisplayUtil.isCoordsEnabled()) {
            second.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        View secondSlot = slotViews.get(2);
        second.setX(secondSlot.getX() + secondSlot.getWidth() / 2.0F - this.airplane.getX()
                - second.getLayoutParams().width / 2.0F);
        second.setY(secondSlot.getY() + secondSlot.getHeight() / 2.0F - this.airplane.getY()
                - second.getLayoutParams().height / 2.0F);
        TrainView3 third = AirplaneFactory.createAirplane(6, context);
        third.applySize();
        third.setOnTouchListener(new PassengerTouchListener());
        if (!DisplayUtil.isCoordsEnabled()) {
            third.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        View thirdSlot = slotViews.get(8);
        third.setX(thirdSlot.getX() + thirdSlot.getWidth() / 2.0F - this.airplane.getX()
                - third.getLayoutParams().width / 2.0F);
        third.setY(thirdSlot.getY() + thirdSlot.getHeight() / 2.0F - this.airplane.getY()
                - third.getLayoutParams().height / 2.0F);
        TrainView3 fourth = AirplaneFactory.createAirplane(1, context);
        fourth.applySize();
        fourth.setOnTouchListener(new PassengerTouchListener());
        if (!DisplayUtil.isCoordsEnabled()) {
            fourth.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        View fourthSlot = slotViews.get(6);
        fourth.setX(fourthSlot.getX() + fourthSlot.getWidth() / 2.0F - this.airplane.getX()
                - fourth.getLayoutParams().width / 2.0F);
        fourth.setY(fourthSlot.getY() + fourthSlot.getHeight() / 2.0F - this.airplane.getY()
                - fourth.getLayoutParams().height / 2.0F);
        PlaneView plane = this.airplane;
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
     * Builds the 3400 pixel wide ground strip above the day background. atBottom places it
     * centered on the bottom edge at angle 180; otherwise it sits just below the screen at angle
     * 150. Its listener ends a takeoff by hiding the ground and ends a landing by calling
     * onLandingFinished.
     */
    private void createGroundView(boolean atBottom) {
        groundView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(3400),
                DisplayUtil.scaleHeightRound(186), Gravity.TOP | Gravity.START);
        groundView.setLayoutParams(params);
        AnimatedFrames frames = new AnimatedFrames();
        frames.setFrameResIds(R.drawable.iphone5_airplane_buttonbar_ground);
        frames.setToFrame(0);
        frames.setFrameOrder(0);
        frames.setInitialized(false);
        groundView.setModels(frames);
        groundView.onFinished();
        groundView.pendingUpdates.set(1);
        groundView.addListener2(new AnimationListener.AbstractAnimationListener() {
            // Extra distance the buildings must travel before the landing ends; it is non-zero
            // only when coordinates are enabled.
            final int extraMargin = DisplayUtil.isCoordsEnabled() ? DisplayUtil.scaleWidthRound(50) : 0;

            @Override
            public void onFrame(UpdateListener view) {
                if (!frames.isStopped()) {
                    return;
                }
                // Landing, state 4, in two steps. First the ground rises until its bottom, less
                // its scale, is on screen; it then turns to angle 180 and enters ground state 3.
                // Next, once the buildings' right edge plus extraMargin reaches the screen's right
                // edge, the ground stops, returns to state 1 and the landing ends.
                if (airplane.pendingUpdates.get() == 4) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) groundView.getLayoutParams();
                    if (groundView.pendingUpdates.get() != 3) {
                        if (frames.offsetY + layoutParams.height - frames.getScale()
                                <= DisplayUtil.screenShortSide) {
                            frames.setAngle(180.0);
                            groundView.pendingUpdates.set(3);
                        }
                    }
                    if (frames.offsetX + buildings.getX() + buildings.getLayoutParams().width + extraMargin
                            <= DisplayUtil.screenLongSide && groundView.pendingUpdates.get() == 3) {
                        frames.setStopped(false);
                        groundView.pendingUpdates.set(1);
                        onLandingFinished();
                    }
                } else {
                    // Any other plane state is a takeoff. Once the ground, or the buildings on it
                    // when they exist, moves past the bottom edge, the ground stops and is hidden.
                    if (buildings != null) {
                        if (!(frames.offsetY + buildings.getY() >= DisplayUtil.screenShortSide)) {
                            return;
                        }
                        frames.setStopped(false);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AirplaneFragment.this.getActivity() != null) {
                                    groundView.setAlpha(0.0F);
                                }
                            }
                        });
                    } else {
                        if (!(frames.offsetY >= DisplayUtil.screenShortSide)) {
                            return;
                        }
                        frames.setStopped(false);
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
            public void onStateChanged(UpdateListener view) {}
        });
        double angle;
        if (atBottom) {
            groundView.setX(DisplayUtil.screenLongSide / 2.0F - params.width / 2.0F);
            groundView.setY(DisplayUtil.screenShortSide - params.height);
            angle = 180.0;
        } else {
            groundView.setY(DisplayUtil.screenShortSide);
            angle = 150.0;
        }
        frames.setAngle(angle);
        int index = dragLayer.indexOfChild(dayBackground) + 1;
        dragLayer.addView(groundView, index);
    }

    /**
     * Builds the moon once; on later night flights it is only put back at its starting spot. Its
     * listener wraps it from past the left edge back to the right edge, so it keeps crossing the
     * sky.
     */
    private void setupMoon() {
        if (moon == null) {
            moon = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(250),
                    DisplayUtil.scaleWidthRound(249), Gravity.TOP | Gravity.START);
            moon.setLayoutParams(params);
            AnimatedFrames frames = new AnimatedFrames();
            frames.setFrameResIds(R.drawable.airplane_moon_0,
                    R.drawable.airplane_moon_1);
            frames.setFrameDuration(24);
            frames.setToFrame(0);
            frames.setFrameOrder(0, 1);
            frames.setScaleAndAngle(0.62F, 180.0);
            frames.setReady(true);
            moon.addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener view) {}

                @Override
                public void onStateChanged(UpdateListener view) {
                    if (moon.getX() + moon.getWidth() <= 0.0F) {
                        AnimatedFrames moonFrames = moon.getCurrentModelInUse();
                        if (moonFrames != null) {
                            moonFrames.setStopped(false);
                            moon.setX(DisplayUtil.screenLongSide);
                            moon.stopCurrentModel();
                            moonFrames.setStopped(true);
                        }
                    }
                }
            });
            int width = params.width;
            // Starts one and a half moon widths in from the right edge, just above the top.
            moon.setX(DisplayUtil.screenLongSide - width - width / 2.0F);
            moon.setY(-DisplayUtil.scaleHeightRound(8));
            moon.setModels(frames);
            moon.onFinished();
            moon.setAlpha(0.0F);
            int index = dragLayer.indexOfChild(dayBackground) + 1;
            dragLayer.addView(moon, index);
            viewRegistry.addVisitor(moon);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) moon.getLayoutParams();
            moon.stopCurrentModel();
            int width = layoutParams.width;
            moon.setX(DisplayUtil.screenLongSide - width - width / 2.0F);
            moon.setY(-DisplayUtil.scaleHeightRound(8));
        }
    }

    /**
     * Added first, so it is the lowest layer. Other backgrounds are inserted above it, relative to
     * dayBackground.
     */
    private void createNightBackground() {
        nightBackground = new ImageView(getContext());
        nightBackground.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide,
                DisplayUtil.screenShortSide));
        dragLayer.addView(nightBackground);
    }

    /**
     * The set drops duplicate resource IDs before loading. The pool plays up to 6 streams, and
     * soundIds maps each resource to its sample.
     */
    private void loadSounds() {
        int[] sounds = {R.raw.rooster_swoosh, R.raw.buttonclick,
                R.raw.pickup_1, R.raw.button_click, R.raw.handsflap};
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            set.add(sounds[i]);
        }
        soundIds = new SparseIntArray();
        soundPool = DisplayUtil.createSoundPool(6);
        for (Integer resId : set) {
            int id = resId;
            soundIds.put(id, soundPool.load(getContext(), id, 1));
        }
    }

    /**
     * Stars exist only when coordinates are enabled, which is why other code checks starsView for
     * null.
     */
    private void createStars() {
        if (starsView == null && DisplayUtil.isCoordsEnabled()) {
            starsView = new AnimatedSpriteLayout(getContext());
            starsView.setup(getContext(),
                    new int[]{R.drawable.airplane_stars_0_0,
                    R.drawable.airplane_stars_anim_0_1}, 2, DisplayUtil.scaleWidthFloat(0.62F), 14);
            starsView.setAlpha(0.0F);
            int index = dragLayer.indexOfChild(dayBackground) + 1;
            dragLayer.addView(starsView, index);
            viewRegistry.addVisitor(starsView);
        }
    }

    /**
     * Positions the two large clouds for a takeoff or a landing, building them on first use.
     * fromTop true starts both above the screen at scale 24 and angle 215 for takeoff. false
     * starts them below the screen at X 300 with scale 20 and angle 150 for landing. On reuse, the
     * model is stopped and reset and startIndex is cleared, since the listeners use it as a
     * progress marker.
     */
    private void setupTakeoffClouds(boolean fromTop) {
        GameImageViewInterpolated backCloud = takeoffCloudBack;
        AnimatedFrames backFrames;
        if (backCloud == null) {
            takeoffCloudBack = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(2292),
                    DisplayUtil.scaleHeightRound(453), Gravity.TOP | Gravity.START);
            takeoffCloudBack.setLayoutParams(params);
            backFrames = new AnimatedFrames();
            backFrames.setFrameResIds(R.drawable.airplane_cloud_tackeoff_landing_0);
            backFrames.setToFrame(0);
            takeoffCloudBack.setModels(backFrames);
            takeoffCloudBack.addListener2(new AnimationListener.AbstractAnimationListener() {
                final float fadeThreshold = DisplayUtil.scaleHeightRound(-20);

                @Override
                public void onFrame(UpdateListener view) {
                    GameImageViewInterpolated cloud = (GameImageViewInterpolated) view;
                    AnimatedFrames frames = cloud.getCurrentModelInUse();
                    if (frames != null && cloud.getCurrentModelInUse().isStopped()) {
                        float cloudY = (float) frames.offsetY;
                        // Landing checks: while the back cloud rises, it drives the change of sky.
                        if (airplane.pendingUpdates.get() == 4) {
                            int screenHeight = DisplayUtil.screenShortSide;
                            // startIndex walks from 0 to 3 to 2 to 1 as the back cloud passes 2/3, 1/2
                            // and 1/4 of the screen height during landing. At 1/4 the sky fades to
                            // day, but only if the flight was at night.
                            if (cloudY <= screenHeight / 1.5F && cloud.startIndex == 0) {
                                cloud.startIndex = 3;
                            }
                            if (cloudY <= screenHeight / 2.0F && cloud.startIndex == 3) {
                                cloud.startIndex = 2;
                            }
                            if (cloudY <= screenHeight / 4.0F && cloudsDay != null && cloud.startIndex == 2) {
                                cloud.startIndex = 1;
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
                            // The front cloud's startIndex is borrowed as a one-shot flag, so the night
                            // sky is hidden only once per landing.
                            if (cloudY <= this.fadeThreshold && takeoffCloudFront.startIndex == 0) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (AirplaneFragment.this.getActivity() != null) {
                                            hideNightSky();
                                        }
                                    }
                                });
                                takeoffCloudFront.startIndex = 1;
                            }
                            // Once the cloud passes 100 pixels above the top, the plane, which
                            // speedUpFlyingObjects stopped, runs again, so PlaneView.setAngle
                            // performs the state 4 landing rotation. Cloud state 2 makes this
                            // happen once.
                            if (cloudY <= DisplayUtil.scaleHeightRound(-100) && cloud.pendingUpdates.get() == 1) {
                                cloud.pendingUpdates.set(2);
                                airplane.setRunning(true);
                            }
                        } else if (cloudY >= DisplayUtil.screenShortSide) {
                            // Takeoff: once the back cloud has moved below the screen, it is
                            // hidden and stops.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cloud.setAlpha(0.0F);
                                }
                            });
                            frames.setStopped(false);
                        }
                    }
                }

                @Override
                public void onStateChanged(UpdateListener view) {}
            });
            takeoffCloudBack.onFinished();
            int index = dragLayer.indexOfChild(airplane);
            dragLayer.addView(takeoffCloudBack, index);
            viewRegistry.addVisitor(takeoffCloudBack);
        } else {
            backFrames = backCloud.getCurrentModelInUse();
            backFrames.setStopped(false);
            takeoffCloudBack.stopCurrentModel();
            takeoffCloudBack.startIndex = 0;
        }
        takeoffCloudBack.pendingUpdates.set(1);
        int backStartY;
        if (fromTop) {
            backFrames.setScaleAndAngle(24.0F, 215.0);
            takeoffCloudBack.setX(0.0F);
            backStartY = -takeoffCloudBack.getLayoutParams().height;
        } else {
            backFrames.setScaleAndAngle(20.0F, 150.0);
            takeoffCloudBack.setX(DisplayUtil.scaleWidthRound(300));
            backStartY = DisplayUtil.screenShortSide;
        }
        takeoffCloudBack.setY(backStartY);
        takeoffCloudBack.setAlpha(1.0F);
        GameImageViewInterpolated frontCloud = takeoffCloudFront;
        AnimatedFrames frontFrames;
        if (frontCloud == null) {
            takeoffCloudFront = new GameImageViewInterpolated(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(2292),
                    DisplayUtil.scaleHeightRound(453), Gravity.TOP | Gravity.START);
            takeoffCloudFront.setLayoutParams(params);
            frontFrames = new AnimatedFrames();
            frontFrames.setFrameResIds(R.drawable.airplane_cloud_tackeoff_landing_1);
            frontFrames.setToFrame(0);
            takeoffCloudFront.setModels(frontFrames);
            takeoffCloudFront.onFinished();
            // Inserted just below the home icon, so it passes in front of the plane and scene but
            // not in front of the icon.
            int index = dragLayer.indexOfChild(homeIcon);
            dragLayer.addView(takeoffCloudFront, index);
            takeoffCloudFront.addListener2(new AnimationListener.AbstractAnimationListener() {
                @Override
                public void onFrame(UpdateListener view) {
                    GameImageViewInterpolated cloud = (GameImageViewInterpolated) view;
                    AnimatedFrames frames = cloud.getCurrentModelInUse();
                    // The front cloud acts only during takeoff; state 4 belongs to the back
                    // cloud's landing steps.
                    if (frames != null && cloud.getCurrentModelInUse().isStopped() && airplane.pendingUpdates.get() != 4) {
                        float cloudY = (float) frames.offsetY;
                        if (cloudY >= DisplayUtil.screenShortSide) {
                            frames.setStopped(false);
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
                        // When the front cloud is 250 pixels from the bottom, the cruise starts.
                        // roundRunning is set here, before the post, so later frames do not start
                        // it again.
                        if (cloudY >= DisplayUtil.screenShortSide - DisplayUtil.scaleHeightRound(250)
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
                public void onStateChanged(UpdateListener view) {}
            });
            viewRegistry.addVisitor(takeoffCloudFront);
        } else {
            frontFrames = frontCloud.getCurrentModelInUse();
            frontFrames.setStopped(false);
            takeoffCloudFront.stopCurrentModel();
            takeoffCloudFront.startIndex = 0;
        }
        int frontStartY;
        if (fromTop) {
            frontFrames.setScaleAndAngle(24.0F, 215.0);
            takeoffCloudFront.setX(0.0F);
            frontStartY = -takeoffCloudFront.getLayoutParams().height;
        } else {
            frontFrames.setScaleAndAngle(20.0F, 150.0);
            takeoffCloudFront.setX(DisplayUtil.scaleWidthRound(300));
            frontStartY = DisplayUtil.screenShortSide;
        }
        takeoffCloudFront.setY(frontStartY);
        takeoffCloudFront.setAlpha(1.0F);
    }

    /**
     * Returns true for an empty list.
     */
    private boolean allPassengersAwake() {
        for (TrainView3 passenger : passengers) {
            if (passenger.isSleeping()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Second step of a landing. The landing clouds rise from below and the buttons fade over one
     * second. After 300 ms, or 450 ms with boost, the flying objects speed up and the plane enters
     * state 4. Clearing roundRunning and cancelling idleTask stops balloons from spawning.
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
        DisplayUtil.setBackgroundResource(getResources(), dayBackground, R.drawable.iphone5_airplane_background_day);
    }

    private void setNightBackground() {
        DisplayUtil.setBackgroundResource(getResources(), nightBackground, R.drawable.iphone5_airplane_background_night);
    }

    /**
     * Slides the plane to 30 pixels right of center, vertically centered, over one second. The
     * plane has no margins, so its translation equals its on-screen position.
     */
    private void movePlaneToCenter() {
        if (planeMoveAnimator == null) {
            float targetX = DisplayUtil.screenLongSide / 2.0F + DisplayUtil.scaleWidthRound(30)
                    - airplane.getWidth() / 2.0F;
            float targetY = DisplayUtil.screenShortSide / 2.0F - airplane.getHeight() / 2.0F;
            planeMoveAnimator = ObjectAnimator.ofPropertyValuesHolder(airplane,
                    PropertyValuesHolder.ofFloat("translationX", targetX),
                    PropertyValuesHolder.ofFloat("translationY", targetY));
            planeMoveAnimator.setDuration(1000L);
        }
        planeMoveAnimator.start();
    }

    /**
     * Posted by PlaneView.setAngle once the landing rotation reaches 10 degrees. Slides the plane
     * to its home spot in 600 ms and then shows the parked image. Passengers freeze at 600 ms and
     * the engine fades at 800 ms, while the sleeping loop stops at once.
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
     * Walks one passenger out to the screen's right edge, measured in plane coordinates, after
     * lowering it 25 pixels. The passenger at the last index in the list starts the next round
     * when its walk ends.
     */
    final void walkPassengerOff(TrainView3 passenger, int index) {
        DisplayUtil.playSound(soundPool, soundIds.get(R.raw.handsflap));
        int kind = passenger.depth;
        if (kind == 10) {
            DisplayUtil.scaleHeightRound(-18);
        } else if (kind == 9) {
            DisplayUtil.roundScaleHeight(-10.0F);
        }
        float targetX = DisplayUtil.screenLongSide - airplane.getX();
        passenger.getY();
        DisplayUtil.scaleHeightRound(15);
        passenger.setY(passenger.getY() + DisplayUtil.scaleHeightRound(25));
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
     * Clearing the pending LANDING action lets the buttons work again. New passengers are drawn
     * from a shuffled cycle over 11 kinds; createRandomAirplanes takes count as its
     * availableTraveledFrames and returns 4 on the cycle's first draw, otherwise 3 to 6.
     */
    private void boardNewPassengers(int count) {
        boardingState.removePendingAction(ButtonAction.LANDING);
        if (passengerCycle == null) {
            passengerCycle = new ShuffledCycle(11);
        }
        // The list is replaced, so passengers dropped or removed earlier are not in it.
        passengers = AirplaneFactory.createRandomAirplanes(getContext(), passengerCycle, count);
        walkPassengersIn();
    }

    /**
     * Moves each passenger from where it stands into the plane. Each is scaled by its origin over
     * its layout size and moved to a target scaled the same way. Example: an origin.x of 120 on a
     * 240 wide view gives a ratio of 0.5, so translationX is half of targetX. The animations start
     * at 500 ms and then every 300 ms, plus 200 ms for the set, and CarEntryAnimationListener
     * takes over at the end of each.
     */
    private void animatePassengersToWindows() {
        AnimatorSet set = new AnimatorSet();
        PlaneView plane = this.airplane;
        int planeImageIndex = plane.indexOfChild(plane.planeImage);
        int delay = 500;
        int index = 0;
        for (TrainView3 passenger : passengers) {
            float widthRatio = (float) passenger.origin.x / passenger.getLayoutParams().width;
            float heightRatio = (float) passenger.origin.y / passenger.getLayoutParams().height;
            float targetX = DisplayUtil.roundScaleWidth(20.0F) - passenger.origin.x / 2.0F;
            float targetY = DisplayUtil.roundScaleHeight(170.0F) - passenger.origin.y / 2.0F;
            Animator animator = ObjectAnimator.ofPropertyValuesHolder(passenger,
                    PropertyValuesHolder.ofFloat("translationX", targetX * widthRatio),
                    PropertyValuesHolder.ofFloat("translationY", targetY * heightRatio),
                    PropertyValuesHolder.ofFloat("scaleX", widthRatio),
                    PropertyValuesHolder.ofFloat("scaleY", heightRatio));
            animator.setDuration(800L);
            animator.addListener(new CarEntryAnimationListener(this, index, passenger, planeImageIndex, targetX, targetY));
            animator.setStartDelay(delay);
            set.play(animator);
            delay += 300;
            index++;
        }
        set.setStartDelay(200L);
        set.start();
    }

    /**
     * Small cloud at 76% across and 27.3% down. It is registered for motion only when
     * startBackgroundItems runs, and OffscreenRemover deletes it once it leaves to the left.
     */
    private void createBackgroundCloud() {
        backgroundCloud = new GameImageViewInterpolated(getContext());
        backgroundCloud.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(184),
                DisplayUtil.scaleHeightRound(127), Gravity.TOP | Gravity.START));
        backgroundCloud.setX(DisplayUtil.screenLongSide * 0.76F);
        backgroundCloud.setY(DisplayUtil.screenShortSide * 0.273F);
        AnimatedFrames frames = new AnimatedFrames();
        frames.setScaleAndAngle(0.5F, 180.0);
        frames.setFrameResIds(R.drawable.airplane_background_cloud);
        frames.setToFrame(0);
        frames.setFrameOrder(0);
        frames.setInitialized(false);
        GameImageViewInterpolated cloud = backgroundCloud;
        cloud.addListener2(new OffscreenRemover(cloud, dragLayer, viewRegistry));
        backgroundCloud.setModels(frames);
        backgroundCloud.onFinished();
        dragLayer.addView(backgroundCloud);
    }

    /**
     * Seats count down from 4, so the first passenger takes seat 4. Any index of 4 or more is
     * stored as seat 0 (kept in passenger.state). Only the last passenger's animation ends boarding.
     */
    final void seatPassenger(int index, TrainView3 passenger) {
        int seat = 4 - index;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                }
            }
        }, 300L);
        // Example: index 0 gives seat 4, whose point is at X 582. The passenger's own offset is
        // added and the result centered on the view's width. Index 5 gives seat -1, which
        // getSeatPoint maps to X 484, and 0 is stored as the seat.
        float targetX = getSeatPoint(seat).x + passenger.offset.x - passenger.getWidth() / 2.0F;
        float targetY = passenger.offset.y - passenger.getHeight() / 2.0F;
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
            passenger.state = 0;
        } else {
            passenger.state = seat;
        }
    }

    /**
     * Builds one hidden outline and one DropTarget per slot. The target's rectangle equals the
     * outline's bounds, and its tolerance is 18% of the short side, 129 pixels on a 720 pixel
     * screen. revealNextPiece shows outlines as pieces appear, and onDropped hides the one that
     * was filled.
     */
    private void createSlotOutlines() {
        slotOutlines = new ArrayList<>();
        new BitmapFactory.Options().inJustDecodeBounds = true;
        int tolerance = (int) (DisplayUtil.screenShortSide * 0.18F);
        Resources resources = getResources();
        int length = slotImageResIds.length;
        for (int i = 0; i < length; i++) {
            View outline = new ImageView(getContext());
            DisplayUtil.setBackgroundDrawable(outline,
                    DisplayUtil.getDrawable(resources, slotOutlineResIds[i]));
            Point size = slotSizes[i];
            int width = DisplayUtil.scaleWidthRound(size.x);
            int height = DisplayUtil.scaleHeightRound(size.y);
            Point position = slotPositions[i];
            int left = DisplayUtil.roundScaleWidth(position.x);
            int top = DisplayUtil.roundScaleHeight(position.y);
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            params.setMargins(left, top, 0, 0);
            outline.setLayoutParams(params);
            dragLayer.addView(outline);
            slotOutlines.add(outline);
            outline.setAlpha(0.0F);
            Rect rect = new Rect(left, top, width + left, height + top);
            DropTarget target = new DropTarget(this, i, rect, tolerance);
            dragController.addTarget(target);
        }
    }

    /**
     * Walks the new passengers in from just left of the screen's left edge, in plane coordinates,
     * near the bottom of the plane. Each slides to its getSeatPosition spot 200 ms after the one
     * before, with a swoosh. When all have finished, they move to the windows.
     */
    private void walkPassengersIn() {
        AnimatorSet set = new AnimatorSet();
        float startX = -airplane.getX() + DisplayUtil.scaleWidthRound(10);
        int count = passengers.size();
        int index = 0;
        int delay = 0;
        for (TrainView3 passenger : passengers) {
            passenger.applySize();
            passenger.setX(startX - passenger.getLayoutParams().width);
            passenger.setY(airplane.getHeight() - DisplayUtil.scaleHeightRound(100)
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
                            DisplayUtil.playSound(soundPool, soundIds.get(R.raw.rooster_swoosh));
                        }
                    }
                }
            });
            animator.setStartDelay(delay);
            set.play(animator);
            delay += 200;
            index++;
            passenger.setOnTouchListener(new PassengerTouchListener());
            if (!DisplayUtil.isCoordsEnabled()) {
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

    /**
     * Frame in the top-right corner, 222 scaled pixels tall with a proportional width.
     * createPuzzlePieces and the drag touch bounds read its margins.
     */
    private void createPuzzleFrame() {
        DisplayUtil.setBackgroundDrawable(puzzleFrame = new ImageView(getContext()),
                DisplayUtil.getDrawable(getResources(), R.drawable.puzzle_piece_background_1));
        int height = DisplayUtil.scaleHeightRound(222);
        int width = DisplayUtil.proportionalWidth(height, 222.0F, 210.0F);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        params.setMargins(DisplayUtil.screenLongSide - width, 0, 0, 0);
        puzzleFrame.setLayoutParams(params);
        dragLayer.addView(puzzleFrame);
    }

    /**
     * Slides each passenger to the plane's right edge, the first after 500 ms and the rest 250 ms
     * apart. CarExitAnimationListener handles the end of each slide.
     */
    private void walkPassengersOut() {
        AnimatorSet set = new AnimatorSet();
        int delay = 500;
        int index = 0;
        for (TrainView3 passenger : passengers) {
            Animator animator = ObjectAnimator.ofFloat(passenger, "translationX",
                    airplane.getWidth() - passenger.getWidth());
            animator.setDuration(600L);
            animator.addListener(new CarExitAnimationListener(this, passenger, index));
            animator.setStartDelay(delay);
            set.play(animator);
            delay += 250;
            index++;
        }
        set.start();
    }

    /**
     * Builds one hidden, disabled drag item per piece. Decoding bounds only reads each bitmap's
     * natural size without loading its pixels. The pickup scale is that size, scaled to the
     * screen, divided by the layout size, and is at least 1. Example: a natural width of 300 in a
     * 200 wide view gives 1.5, which onPicked animates to.
     */
    private void createPuzzlePieces() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        dragItems = new ArrayList<>();
        dragLayer.setDragController(dragController);
        Resources resources = getResources();
        Point[] positions = puzzleTheme.getSlotPositions();
        int frameWidth = puzzleFrame.getLayoutParams().width;
        float frameLeft = ((FrameLayout.LayoutParams) puzzleFrame.getLayoutParams()).leftMargin;
        float frameWidthF = frameWidth;
        int frameCenterX = (int) (frameLeft + frameWidthF / 2.0F);
        int[] resIds = this.pieceResIds;
        int index = 0;
        for (int resId : resIds) {
            View piece = new AnimatedModelView(getContext());
            DisplayUtil.setBackgroundDrawable(piece, DisplayUtil.getDrawable(resources, resId));
            BitmapFactory.decodeResource(getResources(), resId, options);
            int bitmapHeight = DisplayUtil.scaleHeightRound(options.outHeight);
            int bitmapWidth = DisplayUtil.scaleWidthRound(options.outWidth);
            Point size = pieceSizes[index];
            int width = DisplayUtil.scaleWidthRound(size.x);
            int height = DisplayUtil.scaleHeightRound(size.y);
            Point position = positions[index];
            int left = DisplayUtil.roundScaleWidth(position.x);
            int top = DisplayUtil.roundScaleHeight(position.y);
            // On wide screens, pieces are shrunk to 89% and stacked at the frame's center, nudged
            // right by 2% of the frame width.
            if (DisplayUtil.isWideScreen) {
                width = (int) (width * 0.89F);
                height = (int) (height * 0.89F);
                left = (int) (frameCenterX - width / 2 + 0.02F * frameWidthF);
            }
            ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
            params.setMargins(left, top, 0, 0);
            piece.setLayoutParams(params);
            dragLayer.addView(piece);
            piece.setAlpha(0.0F);
            DragItem item = new DragItem(piece, this, index);
            item.setEnabled(false);
            float pickupScaleX = (float) bitmapWidth / width;
            float pickupScaleY = (float) bitmapHeight / height;
            if (!(pickupScaleX > 1.0F)) {
                pickupScaleX = 1.0F;
            }
            if (!(pickupScaleY > 1.0F)) {
                pickupScaleY = 1.0F;
            }
            item.setScale(pickupScaleX, pickupScaleY);
            dragController.addItem(item);
            dragItems.add(item);
            index++;
        }
        // Shows the first piece; each drop shows the next one.
        revealNextPiece();
    }

    /**
     * Adds the parachuter to touch handling above the steering area. For the final parachuter it
     * also locks steering, fades the buttons over 800 ms and reverses steering 800 ms later. Every
     * parachuter goes idle after 530 ms, which re-enables the buttons.
     */
    private void onParachuterDropped(CharacterImageView parachuter) {
        touchController.addViewAfter(parachuter, steeringArea, true);
        if (parachuter.paused) {
            touchController.setViewEnabled(steeringArea, false);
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

    /**
     * Builds the home icon at the top left, with a transparent button 1.2 times its size on top
     * that takes the taps. A tap darkens the icon with a translucent black filter, plays a click
     * and goes to the menu. The initial filter color of 0 is transparent, so it leaves the icon as
     * drawn.
     */
    private void createHomeButton() {
        Resources resources = getResources();
        int top = DisplayUtil.roundScaleHeight(-11.0F);
        // The left margin keeps the same ratio to the top margin as -13 has to -11.
        int left = DisplayUtil.proportionalWidth(top, -11.0F, -13.0F);
        DisplayUtil.setBackgroundDrawable(homeIcon = new ImageView(getContext()),
                DisplayUtil.getDrawable(resources, puzzleTheme.getBackButtonImage()));
        int height = DisplayUtil.scaleHeightRound(108);
        float heightF = height;
        int width = DisplayUtil.proportionalWidth(heightF, 108.0F, 132.0F);
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
        params.setMargins(left, top, 0, 0);
        homeIcon.setLayoutParams(params);
        homeIcon.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_ATOP);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams((int) (width * 1.2F),
                (int) (heightF * 1.2F), Gravity.TOP | Gravity.START);
        homeButton = new ImageView(getContext());
        homeButton.setAlpha(0.0F);
        homeButton.setLayoutParams(buttonParams);
        homeButton.setOnTouchListener(new PressReleaseListener() {
            @Override
            public void onTap(View view) {
                homeIcon.getBackground().setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.buttonclick));
                goToMenu();
            }
        });
        touchController.addView(homeButton, true);
        dragLayer.addView(homeIcon);
        dragLayer.addView(homeButton);
    }

    /**
     * Takeoff begins 300 ms after the last passenger is seated. The engine start sound follows at
     * 400 ms, and its stream is kept in startStreamId.
     */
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
                boardingState.startStreamId = soundPlayer.playSound(getContext(),
                        R.raw.a008727028_airplane_start_real);
            }
        }, 400L);
    }

    /**
     * Per-frame balloon update while the balloon is active. In state 2 it spins 10 or 12 degrees
     * per frame and stops exactly at three turns, which both steps divide evenly: 108 or 90
     * frames. In other states, except during landing states 4 and 6, steering bends its angle.
     * Direction 10 lowers it by 1 while it is at least duration minus 27 and adds 2 to the speed;
     * direction 20 raises it by 2 while it is at most duration plus 55. With a duration of 145,
     * that keeps the angle between about 118 and 200.
     */
    private void updateBalloon(RandomSwapImageView balloon) {
        AnimatedFrames frames = balloon.getCurrentModelInUse();
        if (frames != null && frames.isStopped()) {
            int state = balloon.pendingUpdates.get();
            int step = 10;
            if (state == 2) {
                if (balloon.swapCount == 1) {
                    step = 12;
                }
                // A currentRotation of 0 spins counter-clockwise.
                int delta = balloon.currentRotation == 0 ? step * -1 : step;
                float rotation = balloon.getRotation() + delta;
                int wholeRotation = (int) rotation;
                if (wholeRotation == 1080 || wholeRotation == -1080) {
                    balloon.pendingUpdates.set(1);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                balloon.resetFirstModel();
                                touchController.setViewEnabled(balloon, true);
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
            } else if (airplane.pendingUpdates.get() != 6 && airplane.pendingUpdates.get() != 4) {
                double angle = frames.getAngle();
                float extraSpeed;
                if (airplane.direction != -1) {
                    if (airplane.direction == 10) {
                        if (angle >= balloon.duration - 27.0) {
                            angle -= 1.0;
                        }
                        extraSpeed = 2.0F;
                    } else {
                        if (airplane.direction == 20 && angle <= balloon.duration + 55.0) {
                            angle += 2.0;
                        }
                        extraSpeed = 0.0F;
                    }
                } else {
                    extraSpeed = 0.0F;
                }
                frames.setScaleAndAngle(balloon.speed + extraSpeed, angle);
            }
            // Once past the top or left edge, the balloon is removed on the main thread, and the
            // next idle attempt is scheduled 11000 ms plus a random extra later.
            if (balloon.getY() + balloon.getHeight() < 0.0F || balloon.getX() + balloon.getWidth() < 0.0F) {
                frames.setStopped(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            balloon.removeInnerView(viewRegistry);
                            viewRegistry.removeVisitor(balloon);
                            dragLayer.removeView(balloon);
                            touchController.removeView(balloon);
                            balloons.remove(balloon);
                        }
                    }
                });
                int delay = DisplayUtil.nextRandom(5000);
                if (idleTask != null) {
                    mainHandler.removeCallbacks(idleTask);
                }
                delay += 11000;
                mainHandler.postDelayed(idleTask, delay);
            }
        }
    }

    /**
     * Shows the parked plane and moves the buildings, which are children of the ground, so their
     * left edge sits at the screen's right edge.
     */
    private void onPlaneParked() {
        airplane.showAirport();
        buildings.setX(-groundView.getX() + DisplayUtil.screenLongSide);
    }

    /**
     * Ends a landing: parked state, no steering direction, and day and night swapped for the next
     * flight. resetLanding lets the next landing post movePlaneToGate again. onLanded follows 300
     * ms later.
     */
    private void onLandingFinished() {
        airplane.pendingUpdates.set(1);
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

    /**
     * Synchronized with obtainBalloon, which adds to the same list.
     */
    private synchronized void removeBalloons() {
        for (RandomSwapImageView balloon : balloons) {
            viewRegistry.removeVisitor(balloon);
            dragLayer.removeView(balloon);
            touchController.removeView(balloon);
        }
        balloons.clear();
    }

    /**
     * The passenger count is read before removePassengers clears the list and is handed on to
     * boardNewPassengers.
     */
    private void startNextRound() {
        airplane.boost = 0;
        removeParachuters();
        removeBalloons();
        if (!boardingState.isDay()) {
            // boardingState was toggled at landing, so night here means the coming flight takes
            // place at night.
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
                frames.setScaleAndAngle(25.0F, 230.0);
            }
        }
        GameImageViewInterpolated right = rightItem;
        if (right != null) {
            AnimatedFrames frames = right.getCurrentModelInUse();
            if (frames != null) {
                frames.setScaleAndAngle(25.0F, 230.0);
            }
        }
        GameImageViewInterpolated cloud = backgroundCloud;
        if (cloud != null) {
            AnimatedFrames frames = cloud.getCurrentModelInUse();
            if (frames != null) {
                frames.setScaleAndAngle(25.0F, 230.0);
            }
        }
    }

    /**
     * Reparents a view, shifting its X and Y by the offsets so it can keep its on-screen place
     * between parents with different origins. A negative index appends the view. The callback runs
     * after the view is added.
     */
    private void moveView(ViewGroup from, ViewGroup to, View view, int index, BoatScene.Action callback,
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
            callback.execute();
        }
    }

    /**
     * Needed only when coordinates are disabled; onProgress redraws it on every tick.
     */
    private void createRefreshView() {
        if (!DisplayUtil.isCoordsEnabled()) {
            refreshView = new View(getContext());
            refreshView.setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide,
                    DisplayUtil.screenShortSide));
            dragLayer.addView(refreshView);
            refreshView.setAlpha(0.0F);
        }
    }

    /**
     * Synchronized like the other methods that clear these lists.
     */
    private synchronized void removePassengers() {
        for (TrainView3 passenger : passengers) {
            airplane.removeView(passenger);
            viewRegistry.removeVisitor(passenger);
            touchController.removeView(passenger);
        }
        passengers.clear();
    }

    /**
     * Builds the puzzle phase, and the order matters. The night background is added before the day
     * one so it draws below it. The touch and drag controllers must exist before views register
     * with them. The puzzle frame must exist before the pieces and the touch bounds read its
     * layout. Music from another screen stops 520 ms after the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.police_car_view, container, false);
        dragLayer = view.findViewById(R.id.layer6);
        dragLayer.setClipChildren(false);
        viewCreated = true;
        soundPlayer = new SoundPlayer();
        soundPlayer.start();
        roundRunning = false;
        boardingState = new BoardingController();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MusicPlayer.stopMusic();
            }
        }, 520L);
        gameEventTracker = new FocusStateTracker(this);
        revealIndex = 0;
        viewInsertIndex = 6;
        // All puzzle data comes from one theme and is read into parallel arrays, indexed by slot
        // or by piece.
        puzzleTheme = PieceType.PUZZLE_5.getPuzzleInfo();
        pieceResIds = puzzleTheme.getSmallImages();
        slotImageResIds = puzzleTheme.getLargeImages();
        // Ten entries, one per drop position.
        keepSlots = new boolean[]{false, false, false, false, true, false, false, true, false, false};
        slotSizes = puzzleTheme.getPieceSizes();
        slotOutlineResIds = puzzleTheme.getBaseImages();
        slotPositions = puzzleTheme.getScatterPositions();
        pieceSoundResIds = puzzleTheme.getSoundEffects();
        pieceCount = pieceResIds.length;
        placedCount = 0;
        pieceSizes = puzzleTheme.getTargetPositions();
        revealGroups = puzzleTheme.getLinkedPieces();
        passengers = new ArrayList<>();
        parachuters = new ArrayList<>();
        balloons = new ArrayList<>();
        loadSounds();
        createNightBackground();
        createDayBackground();
        setDayBackground();
        touchController = new GlobalTouchController.TouchLock();
        DragController controller = dragController = new DragController(getContext());
        dragLayer.setDragController(controller);
        dragLayer.setNonDragController(touchController);
        viewRegistry = AnimatorFactory.create(this, getContext());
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
        // Gives the drag controller the puzzle frame's rectangle as its touch bounds.
        dragController.setTouchBounds(new Rect(leftMargin, topMargin,
                layoutParams.width + leftMargin, layoutParams.height + topMargin));
        bgMusicPlayer = new BgMusicPlayer(getContext(),
                R.raw.a023418502_pixels_retro_video_game_loop,
                R.raw.a023418502_pixels_retro_video_game_loop);
        return view;
    }

    /**
     * Releases everything the stage built: registry visitors, both cloud carousels, the bitmaps of
     * the backgrounds, buttons, placed and draggable pieces, the music, the sound pool and the
     * sound player. The idle task is cancelled so it cannot run against released views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewRegistry.handleCommand(CarAction.STOP_AND_FULL_RELEASE, gameEventTracker);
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
            DisplayUtil.recycleViewBackground(dayBackground);
        }
        if (nightBackground != null) {
            DisplayUtil.recycleViewBackground(nightBackground);
        }
        DisplayUtil.recycleViewBackground(parachuteButton);
        DisplayUtil.recycleViewBackground(landingButton);
        if (homeIcon != null) {
            DisplayUtil.recycleViewBackground(homeIcon);
        }
        if (slotViews != null) {
            for (View slotView : slotViews) {
                DisplayUtil.recycleViewBackground(slotView);
            }
            slotViews.clear();
            slotViews = null;
        }
        if (dragItems != null) {
            for (DragItem item : dragItems) {
                View pieceView = (View) item.getView().get();
                if (pieceView != null) {
                    DisplayUtil.recycleViewBackground(pieceView);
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
            DisplayUtil.recycleViewBackground(puzzleFrame);
        }
        boardingState.release();
        soundPlayer.shutdown();
    }

    /**
     * Pauses the registry and the sounds. When the fragment is being removed, the layer is clipped
     * to the screen; with sound disabled, the large clouds and the ground are dimmed to 0.1
     * instead. In that case all pending handler work is also dropped, and the registry gets a soft
     * release instead of a pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        gameEventTracker.onFocusEvent(FocusStateTracker.FocusState.pause);
        CarAction command;
        if (isRemoving()) {
            dragLayer.setClipChildren(true);
            if (DisplayUtil.isSoundEnabled()) {
                ViewCompat.setClipBounds(dragLayer, new Rect(0, 0, DisplayUtil.screenLongSide,
                        DisplayUtil.screenShortSide));
            } else {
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
            command = CarAction.STOP_AND_SOFT_RELEASE;
        } else {
            command = CarAction.PAUSE;
        }
        viewRegistry.handleCommand(command, gameEventTracker);
        soundPool.autoPause();
        bgMusicPlayer.pause();
    }

    @Override
    public View createContentView() {
        return dragLayer;
    }

    @Override
    public void onResume() {
        super.onResume();
        gameEventTracker.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
        soundPool.autoResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Invalidating refreshView on every tick forces the layer to redraw when coordinates are
     * disabled.
     */
    @Override
    public void onProgress(double delta) {
        if (viewCreated && !DisplayUtil.isCoordsEnabled()) {
            refreshView.invalidate();
        }
    }

    @Override
    public void onFrame(UpdateListener view) {}

    /**
     * Grows the picked piece to its pickup scale over 200 ms and plays a sound.
     */
    @Override
    public void onPicked(DragItem item) {
        View view = (View) item.getView().get();
        if (view != null) {
            DisplayUtil.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            view.animate().scaleX(item.getScaleX()).scaleY(item.getScaleY()).setDuration(200L).start();
        }
    }

    /**
     * Places the piece's large image exactly in the target rectangle, hides that slot's outline
     * and plays the slot's sound, which a later tap on the placed piece replays. The sound and
     * image are looked up by the target's ID. The last drop locks the home button and starts
     * onPuzzleCompleted; every other drop reveals the next piece.
     */
    @Override
    public void onDropped(DragItem item, DropTarget target) {
        item.setEnabled(false);
        placedCount++;
        int[] sounds = pieceSoundResIds;
        int slotIndex = target.targetId;
        int soundResId = sounds[slotIndex];
        slotOutlines.get(slotIndex).setAlpha(0.0F);
        GameImageViewInterpolated placed = new GameImageViewInterpolated(getContext());
        DisplayUtil.setBackgroundDrawable(placed,
                DisplayUtil.getDrawable(getResources(), slotImageResIds[target.targetId]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(target.bounds.width(),
                target.bounds.height(), Gravity.TOP | Gravity.START);
        placed.setX(target.bounds.left);
        placed.setY(target.bounds.top);
        placed.setLayoutParams(params);
        dragLayer.addView(placed, viewInsertIndex++);
        if (slotViews == null) {
            slotViews = new ArrayList<>();
        }
        slotViews.add(placed);
        placed.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View view, float x, float y) {
                if (AirplaneFragment.this.getActivity() != null) {
                    soundPlayer.playSound(AirplaneFragment.this.getContext(), soundResId);
                }
            }
        });
        if (!DisplayUtil.isCoordsEnabled()) {
            placed.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.addView(placed, true);
        soundPlayer.playSound(getContext(), soundResId);
        if (placedCount == pieceCount) {
            setHomeButtonEnabled(false);
            soundPlayer.playSoundWithVolume(getContext(), R.raw.sucess6_short_extreme, 0.75F);
            onPuzzleCompleted();
        } else {
            revealNextPiece();
        }
    }

    @Override
    public void onAnimationStarted(UpdateListener view) {}

    @Override
    public void onAnimationEnd2(UpdateListener view) {}

    @Override
    public void onStateChanged(UpdateListener view) {}

    @Override
    public void onEntered(DragItem item, DropTarget target) {}

    @Override
    public void onFrameAttached(ViewRegistry registry) {}

    @Override
    public void onModelEvent(UpdateListener view, int value, AnimatedModelView.AnimationEvent trigger) {
        // When the sparkle ends, it leaves the registry at once and the layer on the main thread,
        // and the home button locked on the last drop is unlocked.
        if (trigger == AnimatedModelView.AnimationEvent.ANIMATION && view == magicStarsView) {
            viewRegistry.removeVisitor(view);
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
    public void onAnimationPaused(UpdateListener view) {}

    /**
     * Forwards focus changes to the tracker, which decides when to pause or resume.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        FocusStateTracker tracker;
        FocusStateTracker.FocusState event;
        if (hasFocus) {
            tracker = gameEventTracker;
            event = FocusStateTracker.FocusState.onWindowFocusChangedFocused;
        } else {
            tracker = gameEventTracker;
            event = FocusStateTracker.FocusState.onWindowFocusChangedNotFocused;
        }
        tracker.onFocusEvent(event);
    }

    @Override
    public void onAnimationResumed(UpdateListener view) {}

    @Override
    public void onFrameDetached(ViewRegistry registry) {}

    @Override
    public void onFinished() {}

    @Override
    public void onReleased(DragItem item) {}

    @Override
    public void onExited(DragItem item, DropTarget target) {}

    /**
     * Restarts the registry and the background music.
     */
    @Override
    public void onPaused() {
        viewRegistry.handleCommand(CarAction.START, gameEventTracker);
        bgMusicPlayer.startPlayback();
    }

    public void moveViewToGroup(ViewGroup from, ViewGroup to, View view, int index, BoatScene.Action callback,
            float offsetX, float offsetY) {
        moveView(from, to, view, index, callback, offsetX, offsetY);
    }

    /**
     * Decides whether the flight buttons respond. pendingActions starts as {NONE}, and both
     * allowed sets hold only NONE, so a press counts only while no PARACHUTE or LANDING is
     * pending. Example: after a parachute press the set is {NONE, PARACHUTE}, so both buttons are
     * refused until setParachuterIdle removes PARACHUTE 530 ms later. LANDING is removed when the
     * next passengers board.
     */
    public class BoardingController implements DayModeProvider {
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
            // Balloon styles come from a shuffled cycle over 4 values.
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
            // XOR with true flips the flag.
            day ^= true;
        }

        /**
         * Ignored until startFlight enables it. A parachute press with an empty plane still plays
         * the click but adds no pending action.
         */
        public synchronized void onButtonPressed(View view) {
            if (!enabled.get()) {
                return;
            }
            if (view == parachuteButton && canPress(view)) {
                if (passengers.size() > 0) {
                    addPendingAction(ButtonAction.PARACHUTE);
                    dropParachuter();
                }
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
            } else if (view == landingButton && canPress(view)) {
                addPendingAction(ButtonAction.LANDING);
                DisplayUtil.playSound(soundPool, soundIds.get(R.raw.button_click));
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
     * Removes a view from its layout and the registry once its model is active and the view is
     * fully past the left edge. The weak references let the view, layout and registry be collected
     * even while this listener is attached.
     */
    private static class OffscreenRemover extends AnimationListener.AbstractAnimationListener {
        private final WeakReference<GameImageViewInterpolated> viewRef;
        private final WeakReference<FrameLayout> layoutRef;
        private final WeakReference<ViewRegistry> registryRef;

        public OffscreenRemover(GameImageViewInterpolated view, FrameLayout layout, ViewRegistry registry) {
            viewRef = new WeakReference<>(view);
            layoutRef = new WeakReference<>(layout);
            registryRef = new WeakReference<>(registry);
        }

        private boolean isOffscreen(AnimatedFrames frames, View view) {
            return frames.isStopped() && view.getX() <= -view.getWidth();
        }

        @Override
        public void onFrame(UpdateListener view) {}

        @Override
        public void onStateChanged(UpdateListener view) {
            GameImageViewInterpolated imageView = viewRef.get();
            if (imageView != null) {
                AnimatedFrames frames = imageView.getCurrentModelInUse();
                if (frames != null && isOffscreen(frames, imageView)) {
                    frames.setStopped(false);
                    ViewGroup layout = layoutRef.get();
                    if (layout != null) {
                        layout.removeView(imageView);
                    }
                    ViewRegistry registry = registryRef.get();
                    if (registry != null) {
                        registry.removeVisitor(imageView);
                    }
                }
            }
        }
    }

    /**
     * The plane: a container holding the interior image, the plane image on top of it, and the
     * passengers. direction is -1 for none, or 10 or 20 from steering. homeX and homeY are the
     * parked spot, and restX and restY the cruising spot. targetRotation is what setAngle computes
     * and onProgress applies.
     */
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
            setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(747),
                    DisplayUtil.scaleHeightRound(397), Gravity.TOP | Gravity.START));
            setClipChildren(false);
            planeImage = new ImageView(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(747),
                    DisplayUtil.scaleHeightRound(397), Gravity.TOP | Gravity.START);
            planeImage.setLayoutParams(params);
            showAirport();
            interiorImage = new ImageView(getContext());
            FrameLayout.LayoutParams interiorParams = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(747),
                    DisplayUtil.scaleHeightRound(397), Gravity.TOP | Gravity.START);
            interiorImage.setLayoutParams(interiorParams);
            DisplayUtil.setBackgroundResource(getResources(), interiorImage, R.drawable.airplane_plane_interior);
            addView(interiorImage);
            addView(planeImage);
            direction = -1;
        }

        void resetLanding() {
            landingStarted = false;
        }

        public synchronized void showFlying() {
            if (flyingDrawable == null) {
                flyingDrawable = DisplayUtil.getDrawable(getResources(), R.drawable.airplane_plane);
            }
            DisplayUtil.setBackgroundDrawable(planeImage, flyingDrawable);
        }

        public synchronized void showAirport() {
            if (airportDrawable == null) {
                airportDrawable = DisplayUtil.getDrawable(getResources(),
                        R.drawable.airplane_plane_airport);
            }
            DisplayUtil.setBackgroundDrawable(planeImage, airportDrawable);
        }

        public void setHomePosition(float x, float y) {
            homeX = x;
            homeY = y;
        }

        /**
         * Rotation is computed in setAngle but applied here, and only when it changed, which avoids
         * needless redraws.
         */
        @Override
        public void onProgress(double delta) {
            super.onProgress(delta);
            float current = currentRotation;
            float target = targetRotation;
            if (current != target) {
                currentRotation = target;
                setRotation(target);
            }
        }

        @Override
        public void setAngle(float delta) {
            // Each call advances the rotation according to the state, and the clouds get 180 minus
            // the new rotation. State 5 changes nothing. Outside the takeoff and landing states,
            // steering uses a step of 2 per call in state 6, or 2.8 with boost, and 1.6 in the
            // others.
            super.setAngle(delta);
            if (!isRunning()) {
                return;
            }
            int currentState = pendingUpdates.get();
            float rotation = targetRotation;
            float step = 2.0F;
            boolean changed = false;
            // Takeoff: at 2 degrees per call, a start from 0 reaches -20 after 10 calls; the plane
            // then stops running and enters cruising state 3.
            if (currentState == 2) {
                float next = rotation - 2.0F;
                targetRotation = next;
                if (AirplaneFragment.this.cloudsNight != null) {
                    AirplaneFragment.this.cloudsNight.applyTimeScale(180.0F - next);
                }
                if (AirplaneFragment.this.cloudsDay != null) {
                    AirplaneFragment.this.cloudsDay.applyTimeScale(180.0F - next);
                }
                if (next <= -20.0F) {
                    setRunning(false);
                    pendingUpdates.set(3);
                }
                return;
            }
            // Landing: 1 degree per call toward level. At 10 the gate move is posted once, guarded
            // by landingStarted. At 0.3 or less the plane stops and snaps level.
            if (currentState == 4) {
                float next = rotation - 1.0F;
                targetRotation = next;
                if (AirplaneFragment.this.cloudsNight != null) {
                    AirplaneFragment.this.cloudsNight.applyTimeScale(180.0F - next);
                }
                if (AirplaneFragment.this.cloudsDay != null) {
                    AirplaneFragment.this.cloudsDay.applyTimeScale(180.0F - next);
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
                        AirplaneFragment.this.cloudsNight.applyTimeScale(180.0F - next);
                    }
                    if (AirplaneFragment.this.cloudsDay != null) {
                        AirplaneFragment.this.cloudsDay.applyTimeScale(180.0F - next);
                    }
                    return;
                }
                // Passing 27 degrees starts the ground rising at scale 20, only once, because the
                // ground moves on to state 2.
                if (next <= 27.0F && AirplaneFragment.this.groundView.pendingUpdates.get() == 1) {
                    AnimatedFrames frames = AirplaneFragment.this.groundView.getCurrentModelInUse();
                    if (frames != null) {
                        frames.setScale(20.0F);
                        AirplaneFragment.this.groundView.pendingUpdates.set(2);
                        frames.setStopped(true);
                    }
                }
                return;
            }
            if (currentState == 5) {
                return;
            }
            // boost raises the landing-press step from 2 to 2.8.
            if (currentState == 6) {
                if (boost == 1) {
                    step = 2.8F;
                }
            } else {
                step = 1.6F;
            }
            int currentDirection = direction;
            // Direction 10 raises the rotation while it is at most 27, so it peaks just above 27.
            // Outside states 4 and 6, reaching level stops it: from -3.2 with step 1.6, two calls
            // reach 0 and the direction clears. From level it keeps going, because the first step
            // already leaves the ±0.3 band.
            if (currentDirection == 10) {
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
                // Direction 20 mirrors this, down to about -27, and clears at level in every
                // state.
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
                    AirplaneFragment.this.cloudsNight.applyTimeScale(180.0F - rotation);
                }
                if (AirplaneFragment.this.cloudsDay != null) {
                    AirplaneFragment.this.cloudsDay.applyTimeScale(180.0F - rotation);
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

    /**
     * One instance per passenger. ready blocks a second lift until finishTouch runs 370 ms later,
     * while the passenger's sound plays on every touch.
     */
    private class PassengerTouchListener extends PointerDownListener {
        private Runnable sleepTask;
        private AtomicBoolean ready = new AtomicBoolean(true);

        /**
         * Restores the passenger's height. At night while cruising, it reschedules this
         * passenger's sleep 8 s ahead and stops the snore if nobody is asleep. The pose then
         * restarts.
         */
        private void finishTouch(TrainView3 passenger, float originalY) {
            passenger.setY(originalY);
            if (!boardingState.isDay() && airplane.pendingUpdates.get() == 3) {
                if (sleepTask == null) {
                    sleepTask = new Runnable() {
                        @Override
                        public void run() {
                            if (AirplaneFragment.this.getActivity() != null && airplane.pendingUpdates.get() == 3) {
                                passenger.showSleeping();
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
            passenger.restartPose();
            passenger.pendingUpdates.set(1);
            this.ready.set(true);
        }

        @Override
        public void onPointerDown(View view, float x, float y) {
            TrainView3 passenger = (TrainView3) view;
            if (this.ready.compareAndSet(true, false)) {
                // Pose state 27 while lifted; finishTouch sets it back to 1.
                passenger.pendingUpdates.set(27);
                float offsetY = -DisplayUtil.scaleHeightRound(12);
                int seat = passenger.state;
                // The lift is 12 pixels by default and smaller for some kinds. In seats 1 and 4,
                // kinds 1, 7 and 8 lift 7, 5 and 8. In other seats, kind 7 lifts 9.
                if (seat != 1 && seat != 4) {
                    if (passenger.depth == 7) {
                        offsetY = -DisplayUtil.scaleHeightRound(9);
                    }
                } else {
                    int kind = passenger.depth;
                    if (kind == 1) {
                        offsetY = -DisplayUtil.scaleHeightRound(7);
                    } else if (kind != 7) {
                        if (kind == 8) {
                            offsetY = -DisplayUtil.scaleHeightRound(8);
                        }
                    } else {
                        offsetY = -DisplayUtil.scaleHeightRound(5);
                    }
                }
                float originalY = passenger.getY();
                passenger.setY(offsetY + originalY);
                if (passenger.isSleeping()) {
                    passenger.setIsSleeping(false);
                }
                passenger.showAwake();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AirplaneFragment.this.getActivity() != null) {
                            PassengerTouchListener.this.finishTouch(passenger, originalY);
                        }
                    }
                }, 370L);
            }
            soundPlayer.playSound(AirplaneFragment.this.getContext(), passenger.frame);
        }
    }

    /**
     * Actions tracked in BoardingController's pending set. NONE stays in it, since only PARACHUTE
     * and LANDING are ever removed.
     */
    private enum ButtonAction {
        NONE,
        PARACHUTE,
        LANDING
    }
}
