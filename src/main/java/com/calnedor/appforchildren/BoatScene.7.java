package com.calnedor.appforchildren;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoatScene extends BaseFragment implements FocusStateTracker.StateListener, DragController.DropTargetListener, DragController.DragItemCallback, AnimationCallback, AnimationListener {

    private int[] boatSlots;
    BoatLayout boatView;
    private AtomicBoolean running;
    private ViewRegistry layerManager;
    private FishFactory boatState;
    private FocusStateTracker activityEvents;
    private SparseIntArray soundIds;
    private final Object lock = new Object();
    private GameImageViewInterpolated boatFrontPiece;
    SoundPlayerThread soundPlayer;
    private int frameCounter = 0;
    private BgMusicPlayer bubbleController;
    GlobalTouchController.TouchLock touchController;
    private BaseDudeView.DiverView boatSprite;
    FishingStateMachine boatController;
    Handler handler = new Handler();
    private BaseDudeView.FishermanView anchorView;
    private ImageView backgroundView;
    String logTag = "boat";
    private PuzzleTheme touchHandler;
    private TickTimer ambience;
    private JakeDragLayer dragLayer;
    private TreasureSide treasureSide;

    static class ToggleImageView extends ImageView {

        private BitmapDrawable firstBitmap;
        private boolean firstShown = true;
        private BitmapDrawable secondBitmap;

        public ToggleImageView(Context context) {
            super(context);
        }

        /**
         * The background is cleared first, so the view is not drawing a bitmap when that bitmap is
         * recycled.
         */
        public void recycleBitmaps() {
            DisplayUtil.setBackgroundDrawable(this, null);
            if (this.firstBitmap != null) {
                DisplayUtil.recycleBitmap(this.firstBitmap.getBitmap());
            }
            if (this.secondBitmap != null) {
                DisplayUtil.recycleBitmap(this.secondBitmap.getBitmap());
            }
        }

        public void setBitmaps(int firstRes, int secondRes) {
            this.firstBitmap = DisplayUtil.getDrawable(getResources(), firstRes);
            this.secondBitmap = DisplayUtil.getDrawable(getResources(), secondRes);
            DisplayUtil.setBackgroundDrawable(this, this.firstBitmap);
        }

        /**
         * Swaps the background between the two bitmaps each time it is called. setBitmaps must
         * have run first.
         */
        public void toggleImage() {
            if (this.firstShown) {
                DisplayUtil.setBackgroundDrawable(this, this.secondBitmap);
            } else {
                DisplayUtil.setBackgroundDrawable(this, this.firstBitmap);
            }
            this.firstShown = !this.firstShown;
        }
    }

    @Override
    public void onFinished() {
        bobBoat();
        if (this.ambience != null) {
            this.ambience.tick();
        }
        animateBoatFlip();
    }

    private enum TreasureSide {
        BOAT_TREASURE_RIGHT,
        BOAT_TREASURE_LEFT
    }

    public enum BoatState {
        STATE_BOAT_IDLE,
        STATE_BOAT_SINK,
        STATE_BOAT_ALMOST_SINK;

    }

    class BoatLayout extends FrameLayout implements UpdateListener {
        BoatState state;
        private final FrameLayout container;
        public final int leftOffset = DisplayUtil.roundScaleWidth(-85.0f);
        public final int topOffset = DisplayUtil.roundScaleHeight(55.0f);
        public float prevX;
        public float posX;
        public float prevY;
        public float posY;
        public int sinkDirection;
        private float offsetX;
        private float offsetY;
        public float startX;
        public float startY;
        public int stage;
        private final int baseWidth = DisplayUtil.scaleWidthRound(1048);
        private final int baseHeight = DisplayUtil.scaleHeightRound(500);
        private final int layoutWidth = DisplayUtil.screenLongSide - this.leftOffset;
        private List<View> dudes;
        View touchArea;
        private GameImageViewInterpolated frontView;
        private GameImageViewInterpolated backView;
        public DudeAction dudeAction;
        private final int maxCount = DisplayUtil.isCoordsEnabled() ? 15 : 10;

        public BoatLayout(Context context) {
            super(context);
            // The gravity value 8388659 is top|start, so setX/setY place the layout relative to
            // its parent's top-left corner.
            setLayoutParams(new FrameLayout.LayoutParams(this.layoutWidth, this.baseHeight, 8388659));
            setX((float) this.leftOffset);
            setY((float) this.topOffset);
            LayoutParams layoutParams = new FrameLayout.LayoutParams(this.layoutWidth, this.baseHeight, 8388659);
            this.container = new FrameLayout(context);
            this.container.setLayoutParams(layoutParams);
            this.dudes = new ArrayList<>();
            this.state = BoatState.STATE_BOAT_IDLE;
            resetOffset();
            this.stage = 0;
            this.posX = (float) this.leftOffset;
            this.prevX = this.posX;
            this.posY = (float) this.topOffset;
            this.prevY = this.posY;
        }

        /**
         * The model is marked uninitialized while it is swapped and its animations are stopped,
         * then marked ready again, so it is not drawn halfway through the change.
         */
        private void switchModel(int index) {
            AnimatedFrames oldModelRef = this.backView.getModels()[index];
            oldModelRef.setInitialized(false);
            this.backView.setCurrentModelInUse(index);
            this.backView.stopAnimations();
            oldModelRef.setInitialized(true);
        }

        public void selectIdleModel() {
            switchModel(0);
        }

        public void selectSinkModel() {
            switchModel(1);
        }

        private void addBoatTouchArea() {
            this.touchArea = new View(getContext());
            LayoutParams params = new FrameLayout.LayoutParams(DisplayUtil.scaleWidthRound(200), DisplayUtil.scaleWidthRound(140), 8388659);
            this.touchArea.setLayoutParams(params);
            this.touchArea.setX(this.frontView.getX() + ((float) DisplayUtil.roundScaleWidth(340.0f)));
            this.touchArea.setY(this.frontView.getY() + ((float) DisplayUtil.roundScaleHeight(60.0f)));
            this.touchArea.setAlpha(0.0f);
            addView(this.touchArea);
            this.touchArea.setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(View v, float x, float y) {
                    boatController.onViewTapped(backgroundView);
                }
            });
            touchController.addTouchView(this.touchArea, true);
        }

        private View addDudeTouchArea(BaseDudeView dude) {
            Rect request = dude.getTouchRect();
            View touchArea = new View(getContext());
            LayoutParams params = new FrameLayout.LayoutParams(request.width(), request.height(), 8388659);
            touchArea.setLayoutParams(params);
            Log.d(logTag, "getDudeTouchArea: x " + dude.getX() + ", y " +dude.getY());
            touchArea.setX(dude.getX() + (float) request.left);
            touchArea.setY(dude.getY() + (float) request.top);
            touchArea.setAlpha(0.0f);
            addView(touchArea);
            touchController.addTouchView(touchArea, true);
            return touchArea;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void setAngle(float opacity) {
            // Called once per animation step; it only moves the offsetX target, and onProgress
            // blends from the previous target (offsetY) toward it, so each step rotates smoothly
            // instead of jumping.
            if (BoatScene.this.boatView.state == BoatState.STATE_BOAT_ALMOST_SINK) {
                // The old target is saved as offsetY before offsetX moves; onProgress interpolates
                // between the two, and skipping this save would make the rotation snap.
                BoatScene.this.boatView.offsetY = BoatScene.this.boatView.offsetX;
                if (BoatScene.this.boatView.sinkDirection == 0) {
                    BoatLayout boatLayout = BoatScene.this.boatView;
                    boatLayout.offsetX -= 0.2f;
                } else {
                    BoatLayout boatLayout2 = BoatScene.this.boatView;
                    boatLayout2.offsetX += 1.0f;
                }
                // Wobble: offsetX falls by 0.2 per step down to -7 (about 35 steps), then climbs
                // by 1.0 per step to 0.5 (about 8 steps), then the boat goes idle and sinkBoat
                // runs 100 ms later.
                if (BoatScene.this.boatView.sinkDirection == 0) {
                    if (BoatScene.this.boatView.offsetX <= -7.0f) {
                        BoatScene.this.boatView.sinkDirection = 1;
                    }
                } else if (BoatScene.this.boatView.offsetX >= 0.5f) {
                    BoatScene.this.boatView.sinkDirection = 0;
                    // The state is set to idle before sinkBoat is posted so this branch does not
                    // match again while the 100 ms delay runs.
                    BoatScene.this.boatView.state = BoatState.STATE_BOAT_IDLE;
                    BoatScene.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BoatScene.this.sinkBoat();
                        }
                    }, 100);
                }
            } else if (BoatScene.this.boatView.state == BoatState.STATE_BOAT_SINK) {
                BoatScene.this.boatView.offsetY = BoatScene.this.boatView.offsetX;
                // Stage 0 tilts slowly (0.3 per step); stages 1 to 3 tilt at 3.5 per step. With
                // stage 1 starting near -3, the -180 stop is reached after about 51 more steps.
                if (BoatScene.this.boatView.stage == 0) {
                    BoatLayout boatLayout3 = BoatScene.this.boatView;
                    boatLayout3.offsetX -= 0.3f;
                } else if (BoatScene.this.boatView.stage == 1 || BoatScene.this.boatView.stage == 2 || BoatScene.this.boatView.stage == 3) {
                    BoatLayout boatLayout4 = BoatScene.this.boatView;
                    boatLayout4.offsetX -= 3.5f;
                } else if (BoatScene.this.boatView.stage == 4 || BoatScene.this.boatView.stage == 5) {
                    return;
                }
                // Once the tilt passes -5, the boat drifts down 6 scaled units per step, and right
                // by 3 only until posX passes leftOffset plus 320. The old position is kept in
                // prevX/prevY for onProgress to blend from.
                if (BoatScene.this.boatView.offsetX <= -5.0f) {
                    BoatScene.this.boatView.prevX = BoatScene.this.boatView.posX;
                    BoatScene.this.boatView.prevY = BoatScene.this.boatView.posY;
                    if (BoatScene.this.boatView.posX <= ((float) (BoatScene.this.boatView.leftOffset + DisplayUtil.scaleWidthRound(320)))) {
                        BoatLayout boatLayout5 = BoatScene.this.boatView;
                        boatLayout5.posX += (float) DisplayUtil.scaleWidthRound(3);
                    }
                    BoatLayout boatLayout7 = BoatScene.this.boatView;
                    boatLayout7.posY += (float) DisplayUtil.scaleHeightRound(6);
                }
                if (BoatScene.this.boatView.offsetX <= -3.0f && BoatScene.this.boatView.stage == 0) {
                    BoatScene.this.boatView.stage = 1;
                }
                // The stage check makes the dudes get pushed and the three fall sounds play only
                // once, even though offsetX stays below -13 from here on.
                if (BoatScene.this.boatView.offsetX <= -13.0f && BoatScene.this.boatView.stage == 1) {
                    BoatScene.this.boatView.stage = 2;
                    // Posted to the handler so the views are moved outside this animation
                    // callback; the host activity check skips the push if the fragment has been
                    // detached in the meantime.
                    BoatScene.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (BoatScene.this.getHostActivity() != null) {
                                BoatScene.this.boatView.pushDudeRight(BoatScene.this.boatSprite);
                                BoatScene.this.boatView.pushDudeRight(BoatScene.this.anchorView);
                            }
                        }
                    });
                    Context context = getContext();
                    BoatScene.this.soundPlayer.playSound(context, R.raw.a026389576_cartoon_falling_abyss);
                    BoatScene.this.soundPlayer.playSound(context, R.raw.a012737416_cartoon_tumble_down);
                    BoatScene.this.soundPlayer.playSound(context, R.raw.a025305378_cartoon_scared_shout);
                }
                // Once the tilt passes -70, every step lifts each dude by a random 10 to 19 scaled
                // units (nextInt(20) below 11 counts as 10), so they keep rising as the boat goes
                // down.
                if (BoatScene.this.boatView.offsetX <= -70.0f) {
                    int h = BoatScene.this.boatController.random.nextInt(20);
                    final float amount = (float) DisplayUtil.scaleHeightRound(h <= 10 ? 10 : h);
                    BoatScene.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (View view : boatView.dudes) {
                                view.setY(view.getY() - amount);
                            }
                        }
                    });
                }
                // Stage 4 stops offsetX from changing; onProgress then waits for the rotation to
                // reach -180 before finishing the sink.
                if (BoatScene.this.boatView.offsetX <= -180.0f) {
                    BoatScene.this.boatView.stage = 4;
                }
            }
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onProgress(double progress) {
            if (BoatScene.this.boatView.state == BoatState.STATE_BOAT_ALMOST_SINK) {
                // Linear blend, progress 0 gives offsetY and 1 gives offsetX. Example: offsetY -2,
                // offsetX -2.2, progress 0.5 gives -2.1.
                BoatScene.this.boatView.setRotation((float) ((BoatScene.this.boatView.offsetX * progress) + (BoatScene.this.boatView.offsetY * (1.0d - progress))));
            }
            double r10;
            // Rotation and position are blended together from the previous targets to the current
            // ones, so the sinking boat moves and turns in one smooth motion.
            if (BoatScene.this.boatView.state == BoatState.STATE_BOAT_SINK && BoatScene.this.boatView.stage < 5) {
                r10 = (double) BoatScene.this.boatView.offsetX;
                double r8 = (double) BoatScene.this.boatView.offsetY;
                double r12 = 1.0d - progress;
                BoatScene.this.boatView.setRotation((float) ((r10 * progress) + (r8 * r12)));
                r10 = (double) BoatScene.this.boatView.posX;
                r8 = (double) BoatScene.this.boatView.prevX;
                r10 = r10 * progress;
                double r14 = r8 * r12;
                BoatScene.this.boatView.setX((float) (r10 + r14));
                r10 = (double) BoatScene.this.boatView.posY;
                r8 = (double) BoatScene.this.boatView.prevY;
                r10 = r10 * progress;
                r8 *= r12;
                BoatScene.this.boatView.setY((float) (r10 + r8));
            }
            // The stage guard makes the splash show only once; stage 3 keeps the fast tilt going.
            if (((double) BoatScene.this.boatView.getRotation()) <= -160.0d && BoatScene.this.boatView.stage == 2) {
                BoatScene.this.showCenterSplash();
                BoatScene.this.boatView.stage = 3;
            }
            // Finish the sink: switch the back view to the sink model, play the sound at most once
            // per 3000 ms, remove the dudes and advance the stage. The touch catcher is added one
            // second later.
            if (((double) BoatScene.this.boatView.getRotation()) <= -180.0d && BoatScene.this.boatView.stage == 4) {
                BoatScene.this.boatView.stage = 5;
                BoatScene.this.boatView.selectSinkModel();
                BoatScene.this.soundPlayer.playSoundLimited(getContext(), R.raw.jeppe_oops1, 3000, null);
                BoatScene.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BoatScene.this.addTouchCatcher();
                    }
                }, 1000);
                BoatScene.this.boatView.clearDudes();
                BoatScene.this.boatState.advanceStage();
            }
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onPause() {
        }

        /**
         * Each dude's background is recycled and the dude is removed from both the container and
         * the touch controller, so no tap reaches a removed view.
         */
        private void clearDudes() {
            for (View view : this.dudes) {
                DisplayUtil.recycleViewBackground(view);
                this.container.removeView(view);
                BoatScene.this.touchController.removeTouchView(view);
            }
            this.dudes.clear();
        }

        public void addDudes(BaseDudeView.DiverView diver, BaseDudeView.FishermanView fisherman) {
            this.container.addView(diver);
            this.container.addView(fisherman);
            addDudeTouchArea(diver).setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(View v, float x, float y) {
                    boatController.onViewTapped(diver);
                }
            });
            addDudeTouchArea(fisherman).setOnTouchListener(new PointerDownListener() {
                @Override
                public void onPointerDown(View v, float x, float y) {
                    boatController.onViewTapped(fisherman);
                }
            });
        }

        public void addItem(View view) {
            insertItem(view, this.dudes.size());
        }

        /**
         * Keeps three orders in step: the dudes list, the child order in the container, and the
         * touch order. Out-of-range indexes are clamped to 0..size.
         */
        public void insertItem(View view, int index) {
            int size = this.dudes.size();
            if (index <= 0) {
                index = 0;
            } else if (index > size) {
                index = size;
            }
            int layerIndex;
            int zIndex;
            // The first dude goes at the end of the container and just above the boat touch area
            // in touch order. After that, new views are placed next to their neighbour in all
            // three orders.
            if (size == 0) {
                layerIndex = this.container.getChildCount();
                zIndex = 1 + BoatScene.this.touchController.indexOfTouchView(BoatScene.this.boatView.touchArea);
                this.dudes.add(view);
            } else if (index == size) {
                View prevView = this.dudes.get(index - 1);
                layerIndex = 1 + this.container.indexOfChild(prevView);
                zIndex = 1 + BoatScene.this.touchController.indexOfTouchView(prevView);
                this.dudes.add(view);
            } else {
                // Inserting takes over the next dude's slot in both orders, which pushes that dude
                // one place up.
                View nextView = this.dudes.get(index);
                layerIndex = this.container.indexOfChild(nextView);
                zIndex = BoatScene.this.touchController.indexOfTouchView(nextView);
                this.dudes.add(index, view);
            }
            this.container.addView(view, layerIndex);
            BoatScene.this.touchController.insertTouchView(view, false, zIndex);
        }

        public boolean isPushingLeft() {
            if (this.frontView != null) {
                AnimatedFrames frames = this.frontView.getCurrentModelInUse();
                if (frames != null) {
                    int frame = frames.getFromFrame();
                    // Front frames 0, 2 and 4 count as the boat rocking down. The dude container
                    // is only raised on the other frames.
                    if (frame == 0 || frame == 2 || frame == 4) {
                        return true;
                    }
                }
            }
            return false;
        }

        public void pushDudeLeft(final BaseDudeView dude) {
            // The dude's old slot in the container is stored, presumably so it can be put back
            // there later. The dude is then moved into the drag layer just above the boat.
            dude.parentIndex = this.container.indexOfChild(dude);
            Action action = new Action() {
                @Override
                public void execute() {
                    if (BoatScene.this.getHostActivity() != null) {
                        AnimatedFrames frames = dude.getCurrentModelInUse();
                        if (frames != null) {
                            dude.x = dude.getX();
                            dude.y = dude.getY();
                            frames.requestCount.set(BaseDudeView.DudeStateEnum.STATE_DUDE_PUSH_ROTATING.ordinal());
                            frames.setStopped(true);
                        }
                    }
                }
            };
            int index = BoatScene.this.dragLayer.indexOfChild(BoatScene.this.boatView) + 1;
            BoatScene boatScene = BoatScene.this;
            animateTreasure(this.container, boatScene.dragLayer, dude, index, action, boatScene.boatView.getLeft(), BoatScene.this.boatView.getTop());
        }

        public void pushDudeRight(final BaseDudeView dude) {
            dude.parentIndex = this.container.indexOfChild(dude);
            // Lifts the dude by 130 scaled units before the move. At the end of the action the
            // dude's target position is its home position, where pushDudeLeft keeps its current
            // one.
            dude.setY(dude.getY() - (float) DisplayUtil.roundScaleHeight(130.0f));
            Action action = new Action() {
                @Override
                public void execute() {
                    if (BoatScene.this.getHostActivity() != null) {
                        AnimatedFrames frames = dude.getCurrentModelInUse();
                        if (frames != null) {
                            dude.x = dude.homeX;
                            dude.y = dude.homeY;
                            frames.requestCount.set(BaseDudeView.DudeStateEnum.STATE_DUDE_PUSH_ROTATING.ordinal());
                            frames.setStopped(true);
                        }
                    }
                }
            };
            int index = BoatScene.this.dragLayer.indexOfChild(BoatScene.this.boatView) + 1;
            BoatScene boatScene = BoatScene.this;
            animateTreasure(this.container, boatScene.dragLayer, dude, index, action, boatScene.boatView.getLeft(), BoatScene.this.boatView.getTop());
        }

        public void setModelsEnabled(boolean enabled) {
            this.frontView.getCurrentModelInUse().setInitialized(enabled);
            this.backView.getCurrentModelInUse().setInitialized(enabled);
        }

        public int getCurrentFrame() {
            return this.frontView.getCurrentModelInUse().getFromFrame();
        }

        public int getCount() {
            return this.dudes.size();
        }

        /**
         * The limit is 15 dudes when coords are enabled and 10 otherwise.
         */
        public boolean isFull() {
            return getCount() >= this.maxCount;
        }

        public void resetOffset() {
            this.offsetY = 0.0f;
            this.offsetX = 0.0f;
        }

        /**
         * Resets the rotation, the offsets, the stage and the position together; leaving out any
         * one of them would make the next sink start from stale values.
         */
        public void resetBoat(DudeAction action) {
            BoatScene.this.boatView.state = BoatState.STATE_BOAT_IDLE;
            BoatScene.this.boatView.offsetX = 0.0f;
            BoatScene.this.boatView.offsetY = 0.0f;
            BoatScene.this.boatView.setX(BoatScene.this.boatView.startX);
            BoatScene.this.boatView.setY(BoatScene.this.boatView.startY);
            BoatScene.this.boatView.setRotation(0.0f);
            BoatScene.this.boatView.stage = 0;
            BoatScene.this.anchorView.resetState();
            resetDiverPose(BoatScene.this.anchorView);
            resetDiverPose(BoatScene.this.boatSprite);
            BoatScene.this.boatView.frontView.getCurrentModelInUse().setInitialized(false);
            frontView.stopAnimations();
            BoatScene.this.boatView.selectIdleModel();
            BoatScene.this.boatView.frontView.getCurrentModelInUse().setInitialized(true);
            BoatScene.this.boatController.removeState(action);
        }

        public void initModels() {
            AnimatedFrames boatFrontModel = new AnimatedFrames();
            boatFrontModel.setFrameDelays(new int[]{0, 1, 2, 3, 4, 5});
            boatFrontModel.setToFrame(0);
            boatFrontModel.setFrameResIds(new int[]{R.drawable.boat_default_0_0, R.drawable.boat_default_0_1, R.drawable.boat_default_0_2, R.drawable.boat_default_0_3, R.drawable.boat_default_0_4, R.drawable.boat_default_0_5});
            boatFrontModel.setFrameDuration(18);
            boatFrontModel.setInitialized(false);
            boatFrontModel.setReady(true);
            this.frontView = new GameImageViewInterpolated(getContext());
            LayoutParams frontLayoutParams = new FrameLayout.LayoutParams(this.baseWidth, this.baseHeight, 8388659);
            this.frontView.setLayoutParams(frontLayoutParams);
            this.frontView.setModels(boatFrontModel);
            this.frontView.onFinished();
            AnimatedFrames leftBoatModel = new AnimatedFrames(0, true);
            leftBoatModel.setFrameDelays(new int[]{0, 1, 2, 3, 4, 5});
            leftBoatModel.setToFrame(0);
            leftBoatModel.setFrameResIds(new int[]{R.drawable.boat_default_1_0, R.drawable.boat_default_1_1, R.drawable.boat_default_1_2, R.drawable.boat_default_1_3, R.drawable.boat_default_1_4, R.drawable.boat_default_1_5});
            leftBoatModel.setFrameDuration(18);
            leftBoatModel.setInitialized(false);
            leftBoatModel.setReady(true);
            this.backView = new GameImageViewInterpolated(getContext());
            LayoutParams leftLayoutParams = new FrameLayout.LayoutParams(this.baseWidth, this.baseHeight, 8388659);
            this.backView.setLayoutParams(leftLayoutParams);
            AnimatedFrames rightBoatModel = new AnimatedFrames(1, true);
            rightBoatModel.setFrameDelays(new int[]{0, 1});
            rightBoatModel.setToFrame(0);
            rightBoatModel.setFrameResIds(new int[]{R.drawable.boat_default_1_0, R.drawable.boat_default_1_1});
            rightBoatModel.setFrameDuration(18);
            rightBoatModel.setInitialized(false);
            rightBoatModel.setReady(true);
            this.backView.setModels(leftBoatModel, rightBoatModel);
            this.backView.onFinished();
            // Lifts the dudes' container while the boat frame rocks up
            this.frontView.addListener2(new AnimationListener.AbstractAnimationListener() {

                // These are read once when the listener is built, so the container's Y at that
                // moment is used as its resting Y.
                final float offset = DisplayUtil.roundScaleHeight(-4.0f);
                final float baseY = container.getY();
                final float raisedY = baseY + offset;

                @Override
                public void onFrame(UpdateListener listener) {
                }

                @Override
                public void onStateChanged(UpdateListener listener) {
                    float y;
                    FrameLayout frameLayout;
                    if (!isPushingLeft()) {
                        frameLayout = container;
                        y = raisedY;
                    } else {
                        frameLayout = container;
                        y = baseY;
                    }
                    frameLayout.setY(y);
                }
            });
            // The order of adding sets the drawing order: the back of the boat is drawn over the
            // dudes, and the dudes over the front.
            addView(this.frontView);
            addView(this.container);
            addView(this.backView);
            BoatScene.this.layerManager.registerView(frontView);
            BoatScene.this.layerManager.registerView(backView);
            // Must run after frontView is created, because the touch area is positioned from
            // frontView's coordinates.
            addBoatTouchArea();
        }
    }

    enum DudeAction {
        NONE,
        DRIVING_BOAT,
        STATE_DUDE_FISHING,
        DIVE_AFTER_TREASURE,
        CHANGING_SEASON,
        PUSHING_DUDE_0,
        FISHING_END,
        PUSHING_DUDE_1;
    }

    @Override
    public void onReleased(DragController.DragItem dragItem) {
    }

    @Override
    public void onExited(DragController.DragItem dragItem, DragController.DropTarget dropTarget) {
    }

    @Override
    public void onPaused() {
        this.layerManager.notifyAction(CarAction.START, this.activityEvents);
        this.bubbleController.startPlayback();
    }

    public TreasureSide chooseTreasureSide() {
        TreasureSide nextDudeAction;
        FishingStateMachine controller = this.boatController;
        // With no pending taps the right side is always chosen. An odd count switches away from
        // the last side, and an even count picks a side at random.
        if (controller.pendingTaps != 0) {
            if (controller.pendingTaps % 2 != 1) {
                nextDudeAction = TreasureSide.values()[controller.random.nextInt(2)];
            } else if (this.treasureSide != TreasureSide.BOAT_TREASURE_LEFT) {
                nextDudeAction = TreasureSide.BOAT_TREASURE_LEFT;
            } else {
                nextDudeAction = TreasureSide.BOAT_TREASURE_RIGHT;
            }
        } else {
            nextDudeAction = TreasureSide.BOAT_TREASURE_RIGHT;
        }
        return nextDudeAction;
    }

    public GameImageViewInterpolated createSplashView() {
        int offset = 0;
        AnimatedFrames frames = new AnimatedFrames(offset, true);
        frames.setFrameResIds(new int[]{R.drawable.boat_pushboat_splash_0, R.drawable.boat_pushboat_splash_1, R.drawable.boat_pushboat_splash_2, R.drawable.boat_pushboat_splash_3, R.drawable.boat_pushboat_splash_4, R.drawable.boat_pushboat_splash_5, R.drawable.boat_pushboat_splash_6});
        // The delay list has eight entries for seven frames; the last frame index is repeated at
        // the end.
        frames.setFrameDelays(new int[]{0, 1, 2, 3, 4, 5, 6, 6});
        frames.setToFrame(0);
        frames.setFrameDuration(5);
        frames.setInitialized(false);
        int width = DisplayUtil.scaleWidthRound(1136);
        int height = DisplayUtil.scaleHeightRound(454);
        GameImageViewInterpolated imageView = new GameImageViewInterpolated(getAppContext());
        imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height, 8388659));
        imageView.addListener2(this.animationListener);
        imageView.setModels(frames);
        imageView.onFinished();
        offset = dragLayer.indexOfChild(boatView);
        // The splash is added just above the boat in the drag layer.
        this.dragLayer.addView(imageView, offset + 1);
        this.layerManager.registerView(imageView);
        return imageView;
    }

    public interface Action {
        void execute();
    }
}
