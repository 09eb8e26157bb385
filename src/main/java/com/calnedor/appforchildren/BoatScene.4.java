package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scene fragment for the boat level: wires drag/drop, touch locking and per-frame animation
 * callbacks for the boat, the dude, the polar bear and the leftover puzzle sprites. Most view work
 * is posted to the handler so it runs on the UI thread after layout.
 */
public class BoatScene extends BaseFragment implements LifecycleTracker.LifecycleListener, DragController.DropTargetListener, DragController.DragItemCallback, AnimationCallback, AnimationListener {
    public interface Action {
        void execute();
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

    public enum BoatState {
        STATE_BOAT_IDLE,
        STATE_BOAT_SINK,
        STATE_BOAT_ALMOST_SINK
    }

    public enum Season {
        WINTER,
        SUMMER,
    }

    private BoatActor.DudeSprite boatSprite;
    private BoatActor.BoatDude dude;
    SoundPlayer soundPlayer;
    FishingStateMachine boatController;


    private List<GameImageViewInterpolated> fishSprites;
    private GameImageViewInterpolated diverDude;
    private GameImageViewInterpolated treasureItem;
    private ImageView frameView;
    private ImageView coverView;
    private GameImageViewInterpolated decorationA;
    private ImageView decorationB;
    private ImageView decorationC;

    private GameImageViewInterpolated boatRope;
    private GameImageViewInterpolated anchorSprite;
    private GameImageViewInterpolated boatMidPiece;
    private GameImageViewInterpolated boatFrontPiece;


    private ViewRegistry layerManager;
    private JakeDragLayer dragLayer;
    private PuzzleTheme touchHandler;
    GlobalTouchController.TouchLock touchController;
    private ImageView boatImage2;
    ToggleImageView boatImage;
    private ImageView buttonBackground;
    private int[] boatSlots;
    private boolean[] activeSlots;
    private final Object lock = new Object();
    private AtomicBoolean running;
    private int collectedCount;
    String logTag = "boat";
    private int frameCounter = 0;


    Handler handler = new Handler();
    private GameImageViewInterpolated boatHull;
    BoatLayout boatView;

    /**
     * Creates the polar bear sprite on first use and places it just above the boat image, off
     * screen at the right edge. Later calls only move the existing sprite back there. Both cases
     * then install fresh bear and penguin models.
     */
    private void addPolarBear() {
        Log.d(logTag, "dopolar bear: ");
        if (boatHull == null) {
            boatHull = new GameImageViewInterpolated(getContext());
            BitmapFactory.Options optionsA = DisplayMediaHelper.readImageBounds(getResources(), R.drawable.boat_snow_polarbear_0);
            int boatWidth = DisplayMediaHelper.scaleWidth(optionsA.outWidth);
            int boatHeight = DisplayMediaHelper.scaleHeight(optionsA.outHeight);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    boatWidth, boatHeight, Gravity.START | Gravity.TOP);
            boatHull.setLayoutParams(params);
            boatHull.setX(DisplayMediaHelper.screenLongSide);
            boatHull.setY(boatImage.getY() - boatHeight);
            DisplayMediaHelper.prepareView(boatHull);
            // Inserted directly above boatImage so it draws over the boat but under later layers.
            int placeIndex = dragLayer.indexOfChild(boatImage);
            placeIndex++;
            dragLayer.addView(boatHull, placeIndex);
            boatHull.setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(View v, float x, float y) {
                    boatController.onSpriteTouched(boatHull);
                }
            });
            touchController.attachTouch(boatHull, true);
        } else {
            boatHull.setX(DisplayMediaHelper.screenLongSide);
            boatHull.setY(boatImage.getY() - boatHull.getHeight());
            touchController.refreshTouch(boatHull);
        }
        final AnimatedFrames modelBear = new AnimatedFrames(0, false);
        modelBear.setFrames(R.drawable.boat_snow_polarbear_0, R.drawable.boat_snow_polarbear_1);
        // The bear loops this nine-step sequence at 12 fps while moving at heading 180. The
        // penguin model does not repeat, so its end event is what triggers the swap below.
        modelBear.setFrameSequence(
                0, 1, 0, 0, 0, 0, 1, 0, 0);
        modelBear.setStartFrame(0);
        modelBear.setFrameRate(12);
        modelBear.setVelocity(2.0F, 180.0);
        modelBear.setMoving(true);
        modelBear.setAnimating(true);
        modelBear.setRepeating(true);

        final AnimatedFrames modelPenguin = new AnimatedFrames(1, false);
        modelPenguin.setFrames(R.drawable.boat_snow_polarbear_3, R.drawable.boat_snow_penguin_4);
        modelPenguin.setFrameSequence(
                0, 0, 0);
        modelPenguin.setStartFrame(0);
        modelPenguin.setFrameRate(12);
        modelPenguin.setVelocity(2.0F, 180.0);
        modelPenguin.setMoving(true);
        modelPenguin.setAnimating(true);
        boatHull.addListener2(new AnimationListener.AbstractAnimationListener() {

            @Override
            public void onFrame(UpdateListener view) {

            }

            @Override
            public void onStateChanged(UpdateListener view) {
                boolean onScreen = true;
                // Once the sprite has moved a full width past the left edge, it stops receiving
                // layer updates.
                if (boatHull.getCurrentModelInUse().offsetX <= -boatHull.getWidth()) {
                    onScreen = false;
                }

                if (!onScreen) {
                    layerManager.unregister(boatHull);
                }
            }

            @Override
            public void onModelEvent(UpdateListener updateListener, final int modelIndex, final AnimatedModelView.AnimationEvent event) {
                super.onModelEvent(updateListener, modelIndex, event);

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Log.d(logTag, "run: onend penguine animation");
                        // The fragment may be detached before a posted runnable runs; each such
                        // runnable bails out when getActivity() is null.
                        if (getActivity() == null) {
                            return;
                        }
                        boolean done = false;

                        if (event == AnimatedModelView.AnimationEvent.ANIMATION) {
                            done = modelIndex == 1;
                        }
                        // In winter, when the penguin (model 1) finishes, both models are stopped
                        // and the bear model is restarted from its first frame. The fields are
                        // cleared before the model switch and reset, then set again afterwards.
                        if (done && boatController.season == Season.WINTER) {
                            AnimatedFrames models[] = boatHull.getModels();
                            if (models[1] != null) {
                                AnimatedFrames model = models[1];
                                model.setAnimating(false);
                                model.setMoving(false);
                                model = models[0];
                                model.setAnimating(false);
                                model.setMoving(false);
                                boatHull.setCurrentModelInUse(0);
                                boatHull.resetCurrentModel();
                                boatHull.stopCurrentModel();
                                model.setAnimating(true);
                                model.setMoving(true);
                            }
                        }
                    }
                });
            }
        });

        boatHull.setModels(modelBear, modelPenguin);
        // Applies the models set just above before the sprite is registered for updates.
        boatHull.onFinished();
        layerManager.register(boatHull);
    }

    private void hideOverlayView() {
        dragLayer.removeView(boatImage2);
        DisplayMediaHelper.releaseView(boatImage2);

    }

    /**
     * fishSprites and activeSlots are indexed in parallel, so activeSlots must be at least as long
     * as the list. Inactive sprites are removed and released. Slot 6, if still active, becomes the
     * drifting rope sprite.
     */
    private void reattachSprites() {
        int size = fishSprites.size();
        for (int i = 0; i < size; i++) {
            GameImageViewInterpolated sprite = fishSprites.get(i);
            touchController.trackTouch(sprite);
            if (!activeSlots[i]) {
                dragLayer.removeView(sprite);
                DisplayMediaHelper.releaseView(sprite);
            } else if (i == 6) {
                AnimatedFrames model = new AnimatedFrames();
                model.setVelocity(0.35F, 180.0);
                boatRope = sprite;
                final float x = sprite.getX();
                final float y = boatRope.getY();
                final float ty = boatRope.getTranslationY();
                final float tx = boatRope.getTranslationX();
                // Re-adding at index 1 moves the rope near the bottom of the z-order. Its position
                // is captured first and put back on the next message, because the re-add can reset
                // it.
                dragLayer.removeView(boatRope);
                dragLayer.addView(boatRope, 1);

                model.setMoving(false);
                boatRope.addListener2(new OffscreenExitListener(OffscreenExitListener.Direction.LEFT));
                boatRope.setModels(model);
                layerManager.register(boatRope);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        boatRope.setX(x);
                        boatRope.setY(y);
                        boatRope.setTranslationX(tx);
                        boatRope.setTranslationY(ty);
                    }
                });
            }
        }
    }

    /**
     * Sets the dude to JUMPING for the boarding season. If it cannot place an item, it raises it,
     * returns it to IDLE after 400 ms, and clears its controller state 30 ms later. The push count
     * goes up on both paths.
     */
    private void jumpDude(final BoatActor dude) {
        AnimatedFrames model = dude.getCurrentModelInUse();
        // The request counter holds a DudeState ordinal; the frame listeners compare against these
        // ordinals.
        model.requestCount.set(BoatActor.DudeState.JUMPING.ordinal());
        dude.updateSeason(boatController.boardingSeason());
        dude.updateLayout();
        if (dude.canPlaceItem()) {
            placeItem(dude);
        } else {
            dude.raise();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    dude.applyLayout();
                    AnimatedFrames current = dude.getCurrentModelInUse();
                    dude.resetCurrentModel();
                    if (current != null) {
                        current.requestCount.set(BoatActor.DudeState.IDLE.ordinal());
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            boatController.removeState(dude.getState());
                        }
                    }, 30L);
                }
            }, 400L);
        }
        dude.incrementPushCount();
    }

    /**
     * decorationB alone guards the removal, so decorationC is assumed to have been added together
     * with it. Nulling the field makes repeat calls a no-op.
     */
    private synchronized void removeSnowOverlay() {
        if (decorationB != null) {
            DisplayMediaHelper.releaseView(decorationB);
            dragLayer.removeView(decorationB);
            DisplayMediaHelper.releaseView(decorationC);
            dragLayer.removeView(decorationC);
            decorationB = null;
        }
    }

    /**
     * Two posted steps run in order: the first builds the boat, the dude and their listeners with
     * the boat hidden; the second shows the boat and tears down the puzzle overlay. The first runs
     * before the second's null check, so it assumes a live fragment.
     */
    private void setUpBoatScene() {
        addMagicStars();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                boatView = new BoatLayout(context);
                boatView.initModels();

                layerManager.register(boatView);
                boatSprite = createSpinningBoat();
                dude = new BoatActor.BoatDude(context);
                final BoatAnimationListener boatListener = new BoatAnimationListener(boatView);
                dude.setListener(boatListener);
                dude.addListener2(boatListener);

                dude.addListener2(new AnimationListener.AbstractAnimationListener() {

                    private int lastFrame = -1;

                    @Override
                    public void onFrame(UpdateListener view) {
                        AnimatedFrames model = dude.getCurrentModelInUse();
                        if (model == null) {
                            return;
                        }
                        int counter = model.requestCount.get();

                        // Tilts the dude 10 or 14 degrees per frame toward a 179 degree cap. Once
                        // the dude reaches a point 320 scaled px short of the boat's right edge,
                        // the angle snaps to the cap even if it has not reached 179 yet.
                        if (counter == BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal() ||
                                counter == BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
                            float rotateRateIncrease = boatView.state == BoatState.STATE_BOAT_SINK ? 10F : 14F;

                            float ster = boatView.getX() + boatView.getWidth();
                            ster -= DisplayMediaHelper.scaleWidth(320);
                            float rotation = dude.getRotation();
                            if (rotation < 179F) {
                                rotation += rotateRateIncrease;
                                if (rotation >= 179F ||
                                        model.offsetX >= ster) {
                                    dude.angleLimit = 179F;
                                } else {
                                    dude.angleLimit = rotation;
                                }
                            }
                        }
                    }

                    @Override
                    public void onStateChanged(UpdateListener view) {
                        AnimatedFrames model = dude.getCurrentModelInUse();
                        if (model == null) {
                            return;
                        }
                        int counter = model.requestCount.get();


                        // Fishing animation: each frame index fires its step once, since lastFrame
                        // filters repeated callbacks for the same frame. 3 plays a jump sound and
                        // prepares the diver, 4 and 8 swap the boat image, 5 widens the dude to
                        // the frame's bitmap, 7 restores the width and throws the fish, and 10
                        // plays the success sound.
                        if (counter == BoatActor.DudeState.FISHING.ordinal()) {
                            if (lastFrame == model.getFrameIndex()) {
                                return;
                            }
                            lastFrame = model.getFrameIndex();
                            final FishTypes.BaseFish selection = dude.getModelSet();
                            if (lastFrame == 3) {
                                soundPlayer.playSound(getContext(),
                                        R.raw.a006134103_fish_small_jump_02);
                                prepareDiver();
                            } else if (lastFrame == 4) {
                                AnimatedFrames boatModel = boatSprite.getCurrentModelInUse();
                                // The boat frame only changes at frame 4 if the boat model is also
                                // in the fishing state. Frame 8 swaps the image without that
                                // check.
                                if (boatModel != null
                                        && boatModel.requestCount.get() == BoatActor.DudeState.FISHING.ordinal()) {
                                    boatModel.showFrame(1);
                                    DisplayMediaHelper.setImage(boatSprite, boatModel.getDrawables()[1]);
                                }
                            } else if (lastFrame == 5) {
                                soundPlayer.playSound(getContext(), R.raw.skate_out_of_vak);
                                dude.saveHomePosition();
                                // Width comes from the current frame's bitmap bounds scaled to the
                                // screen. The saved home width is put back at frame 7.
                                int resId = model.getFrameIds()[model.getFrameIndex()];
                                int width = DisplayMediaHelper.readImageBounds(getResources(), resId).outWidth;
                                width = DisplayMediaHelper.scaleWidth(width);

                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dude.getLayoutParams();
                                params.width = width;
                                dude.setLayoutParams(params);
                            } else if (lastFrame == 7) {
                                int homeWidth = dude.homeWidth;
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dude.getLayoutParams();
                                params.width = homeWidth;
                                dude.setLayoutParams(params);
                                throwFish();
                            } else if (lastFrame == 8) {
                                AnimatedFrames boatModel = boatSprite.getCurrentModelInUse();
                                if (boatModel != null) {
                                    boatModel.showFrame(2);
                                    DisplayMediaHelper.setImage(boatSprite, boatModel.getDrawables()[2]);
                                }
                            } else if (lastFrame == 10) {
                                if (selection != null) {
                                    int sound = selection.getSuccessSound();
                                    soundPlayer.playSoundDelayed(getContext(), sound, 150, null);
                                }
                            }
                        }

                        // Push sequence, run on every state change while the dude is rotating or
                        // diving: applies the angle computed in onFrame, then steers the motion
                        // from the current angle. A sinking boat uses slower, shallower values.
                        if (counter == BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal() ||
                                counter == BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
                            dude.setRotation(dude.angleLimit);
                            float swingRate = boatView.state == BoatState.STATE_BOAT_SINK ? 1.0F : 12F;
                            float angle = -10F;
                            model.setVelocity(swingRate, angle);
                            float attackAngle = 170F;

                            if (boatView.state == BoatState.STATE_BOAT_SINK) {
                                attackAngle = 140F;
                            }

                            // Past the attack angle the motion switches to a steep downward
                            // heading; the angle is lower (140) when sinking so the dive starts
                            // sooner.
                            if (dude.angleLimit >= attackAngle) {
                                angle = 275F;
                                swingRate = 12F;
                                if (boatView.state == BoatState.STATE_BOAT_SINK) {
                                    angle = 280F;
                                    swingRate = 8.0F;
                                }
                                model.setVelocity(swingRate, angle);
                            }

                            if (dude.angleLimit >= 178F) {
                                model.setSpeed(boatView.state != BoatState.STATE_BOAT_SINK ? 16.0F : 12.0F);
                            }
                            // Splash and stop tests use the dude's vertical centre.
                            float split = dude.getY() + dude.getHeight() / 2F;

                            // A sinking boat triggers the splash higher up, near the boat image
                            if (boatView.state == BoatState.STATE_BOAT_SINK) {
                                if (split >= boatImage.getY() - DisplayMediaHelper.scaleLength(70.0F)) {
                                    // The stage check makes the splash sound and sprite play once;
                                    // the counter moves to AFTERSPLASH, which this branch no
                                    // longer matches.
                                    if (model.requestCount.get() == BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal()) {
                                        model.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal());
                                        soundPlayer.playSound(getContext(), R.raw.car_splash_1);
                                        placeSinkSplash();
                                    }
                                }
                            } else {
                                if (split >= boatView.getHeight()) {
                                    if (model.requestCount.get() == BoatActor.DudeState.STATE_DUDE_PUSH_ROTATING.ordinal()) {
                                        model.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal());
                                        soundPlayer.playSound(getContext(), R.raw.car_splash_1);
                                        placeSinkSplash();
                                    }
                                }
                            }

                            if (boatView.state == BoatState.STATE_BOAT_SINK) {
                                if (split >= (boatImage.getY() +
                                        boatImage.getHeight())) {
                                    model.setAnimating(false);
                                }
                            } else {
                                // In the idle case the dude goes half its height below the splash
                                // line, then freezes. After 1.5 s it is pushed back out. The
                                // AFTERSPLASH2 stage keeps the delayed push from being scheduled
                                // more than once.
                                if (split >= (boatView.getHeight() + dude.getHeight() / 2F)) {
                                    if (model.requestCount.get() == BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH.ordinal()) {
                                        model.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_DIVING_AFTERSPLASH2.ordinal());
                                        model.setAnimating(false);
                                        model.setMoving(false);
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                pushDiverOut(dude);
                                            }
                                        }, 1500L);
                                    }
                                }
                            }
                        }

                        updatePushReturn(dude);
                    }

                    @Override
                    public void onModelEvent(UpdateListener updateListener, int modelIndex, AnimatedModelView.AnimationEvent event) {
                        super.onModelEvent(updateListener, modelIndex, event);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }

                                AnimatedFrames model = dude.getCurrentModelInUse();
                                if (model == null) {
                                    return;
                                }

                                // The end of a fishing animation is acted on only when FISHING_END
                                // was queued. Resetting lastFrame lets frame 3 fire again on the
                                // next cast.
                                if (model.requestCount.get() == BoatActor.DudeState.FISHING.ordinal()) {
                                    if (boatController.hasState(DudeAction.FISHING_END)) {
                                        Log.d(logTag, "onEnd: is here");
                                        lastFrame = -1;
                                        dude.applySeason(boatController.season);
                                        boatController.removeState(DudeAction.FISHING_END);
                                    }
                                }
                            }
                        });
                    }
                });

                dude.initModels();

                layerManager.register(boatSprite);
                layerManager.register(dude);

                // Kept transparent until the second posted step, so the boat appears only after
                // everything is attached.
                boatView.setAlpha(0.0F);

                // The boat layout goes in at a fixed child index 4, which relies on the drag layer
                // already holding at least four children.
                dragLayer.addView(boatView, 4);
                boatView.addDudes(boatSprite, dude);
            }
        });


        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                boatView.setAlpha(1.0F);

                reattachSprites();

                hideOverlayView();

                DisplayMediaHelper.releaseView(coverView);
                dragLayer.removeView(coverView);

                addTreasureSlots();

                animateOut();
                // Keeps the buttons above the newly added boat views.
                buttonBackground.bringToFront();
                buttonBackground.invalidate();
            }
        });
    }

    private synchronized void removeWreckSprite() {
        if (decorationA != null) {
            dragLayer.removeView(decorationA);
            layerManager.unregister(decorationA);
            decorationA = null;
        }
    }

    /**
     * Walks the dude back out of the water in five legs, each triggered when the dude's vertical
     * centre crosses a threshold and the request counter is in the matching RETURN stage. Checking
     * both the position and the stage keeps each leg from firing twice. Only runs while the boat
     * is idle.
     */
    final synchronized void updatePushReturn(final BoatActor dude) {
        if (boatView.state == BoatState.STATE_BOAT_IDLE) {
            AnimatedFrames model = dude.getCurrentModelInUse();

            int counter = model.requestCount.get();
            float dudeY = dude.getY();
            dudeY += (dude.getHeight() / 2F);
            if (dudeY <= dude.angleMin
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_1.ordinal()) {
                model.setDirection(-90.0);
                // The next threshold is set relative to the current centre, so the leg length is
                // whatever the field held before, offset by where the dude turned.
                dude.angleMax += dudeY;
                model.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_2.ordinal());
            } else if (dudeY >= dude.angleMax
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_2.ordinal()) {
                dude.showRestPose(boatController.season);
                model.setVelocity(3.5F, 90.0);
                // The old swingMin is counted twice here: for swingMin 40 and a centre of 300 the
                // new value is 40 + (40 + 300) = 380.
                dude.swingMin += (dude.swingMin + dudeY);
                model.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_3.ordinal());
            } else if (dudeY <= dude.swingMin
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_3.ordinal()) {
                model.setDirection(-90.0);
                dude.swingMax += dudeY;
                model.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_4.ordinal());
            } else if (dudeY >= dude.swingMax
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_4.ordinal()) {
                model.setVelocity(25.0F, 90.0);
                dude.swingFar += dudeY;
                model.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_5.ordinal());
                soundPlayer.playSound(getContext(), R.raw.skate_out_of_vak);
            } else if (dudeY <= dude.swingFar
                    && counter == BoatActor.DudeState.STATE_DUDE_PUSH_RETURN_5.ordinal()) {
                // The final leg: the dude stops moving and is handed back into the boat container
                // at depth z, which defaults to the top of the container.
                model.setMoving(false);

                int z = boatView.container.getChildCount();
                // When the actor returning is the boat sprite itself, it takes the dude's index so
                // it is inserted below the dude rather than above it.
                if (dude == boatSprite) {
                    // the boat sprite goes back below the dude
                    int boatZ = boatView.container.indexOfChild(this.dude);
                    if (boatZ >= 0) {
                        z = boatZ;
                    }
                }
                Log.d(logTag, "doReturnFromWaterOnTimer: return z " + z);
                // The negative left and top offsets convert drag-layer coordinates into the boat
                // container's coordinate space.
                animateTreasure(dragLayer, boatView.container, dude, z, null,
                        -boatView.getLeft(),
                        -boatView.getTop());

                // Layout and model reset are deferred one message so they run after the
                // reparenting above has taken effect.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        dude.applyLayout();
                        dude.stopCurrentModel();

                        AnimatedFrames current = dude.getCurrentModelInUse();
                        dude.resetCurrentModel();
                        if (current != null) {
                            current.requestCount.set(BoatActor.DudeState.IDLE.ordinal());
                        }

                        boatController.removeState(dude.getState());
                    }
                });

                // Parks the counter in WAITING and resets the push ranges right away, so the
                // branches above cannot match again before the posted reset runs.
                model.requestCount.set(BoatActor.DudeState.STATE_DUDE_PUSH_WAITING.ordinal());
                dude.resetPushCount();
                dude.initRanges();
            }
        }
    }

    /**
     * Removes the diver and the treasure and clears their fields. frameView is released but its
     * field is kept.
     */
    private synchronized void removeFishingSprites() {
        if (diverDude != null) {
            dragLayer.removeView(diverDude);
            layerManager.unregister(diverDude);
            diverDude = null;
        }

        if (treasureItem != null) {
            dragLayer.removeView(treasureItem);
            layerManager.unregister(treasureItem);
            treasureItem = null;
        }

        if (frameView != null) {
            DisplayMediaHelper.releaseView(frameView);
            dragLayer.removeView(frameView);
        }
    }

}
