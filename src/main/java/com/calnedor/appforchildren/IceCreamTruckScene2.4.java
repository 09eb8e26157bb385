package com.calnedor.appforchildren;

import android.graphics.Point;
import android.media.SoundPool;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.zennetix.JakeDragLayer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class IceCreamTruckScene2 extends BaseFragment
        implements FocusStateTracker.StateListener, DragController.DropTargetListener,
        DragController.DragItemCallback, AnimationCallback, AnimatedModelListener {
    private FocusStateTracker focusTracker;
    private int[] soundResIds;
    private int totalItems;
    private int itemsPicked;
    private List<GameImageViewInterpolated> droppedViews;
    private ViewRegistry activeViews;
    JakeDragLayer dragLayer;
    private SoundPool soundPool;
    private SparseIntArray soundIds;
    private GlobalTouchController.TouchLock touchController;
    private BgMusicPlayer ambientSoundPlayer;
    private ScrollingStrip bottomLayer;
    private ScrollingStrip cloudSmall;
    private float offsetY;
    private float startX;
    private View backgroundView;
    private boolean animating;
    private float scrollOffset;
    private BlankImageView backRow;
    private ScrollingPalmRow ambientSound;
    private SoundPlayer soundPlayer;
    private IceCreamTruckView truckView;
    // the full sized palms that can be tapped
    private BlankImageView frontRow;
    private GameImageViewInterpolated pendingView;
    private ArrayList<View> pickupViews;
    private int[] imageResIds;
    private int currentState;
    private int insertIndex;
    private GameImageViewInterpolated animatingView;
    String truckName = "icecream truck";
    Handler mainHandler = new Handler();

    @Override
    public void onProgress(double percentDone) {
        // Without view-helper coordinates the background has to be redrawn by hand on each
        // progress step while animating.
        if (animating && !DisplayMediaHelper.isCoordsEnabled()) {
            backgroundView.invalidate();
        }
    }

    @Override
    public void onFrame(UpdateListener view) {}

    @Override
    public void onDragStarted(DragController.DragItem item) {
        // The view reference may already be cleared, in which case the sound and scale animation
        // are skipped.
        View view = (View) item.getViewRef().get();
        if (view != null) {
            DisplayMediaHelper.playSound(soundPool, soundIds.get(R.raw.pickup_1));
            view.animate().scaleX(item.getScaleX()).scaleY(item.getScaleY()).setDuration(200L).start();
        }
    }

    @Override
    public void onDrop(DragController.DragItem item, DragController.DropTarget target) {
        item.setDraggable(false);
        // The dropped item is made undraggable before counting, so each item counts towards
        // totalItems only once.
        itemsPicked++;
        int index = target.index;
        final int soundResId = soundResIds[index];
        // The pickup view at the target index is hidden rather than removed, and a new view at the
        // target's bounds takes its place.
        pickupViews.get(index).setAlpha(0.0F);
        GameImageViewInterpolated view = new GameImageViewInterpolated(getSceneContext());
        DisplayMediaHelper.setBackground(view, DisplayMediaHelper.loadDrawable(getSceneResources(), imageResIds[target.index]));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(target.bounds.width(), target.bounds.height(), Gravity.START | Gravity.TOP);
        view.setX(target.bounds.left);
        view.setY(target.bounds.top);
        view.setLayoutParams(params);
        // insertIndex grows with each drop, so later dropped views are added above earlier ones in
        // the drag layer.
        dragLayer.addView(view, insertIndex++);
        if (droppedViews == null) {
            droppedViews = new ArrayList<>();
        }
        droppedViews.add(view);
        // The sound resource is captured as a final value so a later tap replays the sound for
        // this target index. The activity check keeps a tap after detach from using a missing
        // context.
        view.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View touchedView, float x, float y) {
                if (getSceneActivity() != null) {
                    soundPlayer.playSound(getSceneContext(), soundResId);
                }
            }
        });
        // The tag marks views that should use view-helper coordinates whenever the global
        // coordinate mode is off; its value is never read here.
        if (!DisplayMediaHelper.isCoordsEnabled()) {
            view.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        }
        touchController.register(view, true);
        soundPlayer.playSound(getSceneContext(), soundResId);
        // The last drop hides the sign and starts the intro sequence; any earlier drop reveals the
        // next item instead.
        if (itemsPicked == totalItems) {
            setSignVisible(false);
            runIntroSequence();
        } else {
            revealNextItem();
        }
    }

    @Override
    public void onAnimationStarted(UpdateListener source) {}

    @Override
    public void onAnimationResumed(UpdateListener source) {}

    @Override
    public void onAnimationPaused(UpdateListener source) {}

    @Override
    public void onDragEntered(DragController.DragItem item, DragController.DropTarget target) {}

    @Override
    public void onRegistryAttached(ViewRegistry registry) {}

    @Override
    public void onAnimationEvent(UpdateListener source, int frame, AnimationEvents.Kind kind) {
        // Only the end of the tracked animating view counts. It is unregistered at once, but its
        // removal from the layout is posted to the handler so the layer is not changed inside this
        // callback. The activity check skips removal once the scene is detached.
        if (kind == AnimationEvents.Kind.ANIMATION && source == animatingView) {
            activeViews.unregister(source);
            setSignVisible(true);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getSceneActivity() != null) {
                        dragLayer.removeView(animatingView);
                    }
                }
            });
        }
    }

    @Override
    public void onAnimationRepeated(UpdateListener source) {}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        focusTracker.update(hasFocus ? FocusStateTracker.FocusState.onWindowFocusChangedFocused :
                FocusStateTracker.FocusState.onWindowFocusChangedNotFocused);
    }

    @Override
    public void onAnimationCancelled(UpdateListener source) {}

    @Override
    public void onRegistryDetached(ViewRegistry registry) {}

    @Override
    public void onDragsCleared() {}

    @Override
    public void onDragEnded(DragController.DragItem item) {}

    @Override
    public void onDragExited(DragController.DragItem item, DragController.DropTarget target) {}

    @Override
    public void onPaused() {
        activeViews.dispatch(CarAction.START, focusTracker);
        ambientSoundPlayer.startPlayback();
    }

    private class ScrollingPalmRow implements UpdateListener {
        private AtomicBoolean scrolling = new AtomicBoolean(false);
        private float speedFactor;
        private float scrollX = 0.0F;
        private float scrollBase = 0.0F;
        private final Point[] slotSizes;
        private final int startX;
        private final int spacing;
        // 1 = front palms shown, 2 = back palms shown
        AtomicInteger state = new AtomicInteger(2);
        private List<GameImageViewInterpolated> frontViews = new ArrayList<>();
        private List<GameImageViewInterpolated> backViews = new ArrayList<>();
        private RandomHelper.RandomTileSequence randomizer = new RandomHelper.RandomTileSequence(3, 2);

        private AtomicBoolean pendingSwap = new AtomicBoolean(false);
        private int chosenSlot;
        private int chosenIndex;
        private int chosenOffset;
        private PressReleaseListener touchHandler;

        ScrollingPalmRow(int startX, int spacing, Point[] slotSizes) {
            this.startX = startX;
            this.spacing = spacing;
            this.slotSizes = slotSizes;
            touchHandler = new PressReleaseListener() {
                @Override
                public void onTap(View view) {
                    // Taps only play a sound while the front palms are shown (state 1). The sound
                    // depends on the slot id of the frame set currently in use.
                    if (ambientSound.state.get() == 1) {
                        AnimatedFrames frame = ((GameImageViewInterpolated) view).getCurrentModelInUse();
                        if (frame != null) {
                            int soundId;
                            switch (frame.slotId) {
                                case 0:
                                    soundId = R.raw.a038416775_cartoon_voices_woo_hoo_hooray;
                                    break;
                                case 1:
                                    soundId = R.raw.a020644409_cartoon_game_voice_weeeee;
                                    break;
                                default:
                                    soundId = R.raw.a008728080_cartoon_vocal_yeaa;
                                    break;
                            }
                            soundPlayer.playSound(getSceneContext(), soundId);
                        }
                    }
                }
            };
        }

        // index of the first back view that has scrolled fully past the left edge, or -1
        private int findFirstHidden() {
            float scrollXX = scrollX;
            int index = 0;
            for (View view: backViews) {
                // Position and width are compared against scrollX, the row's scroll offset, so
                // only a palm whose whole width lies left of the visible area counts as hidden.
                if ((view.getX() + view.getWidth()) < scrollXX) {
                    return index;
                }
                index += 1;
            }
            return -1;
        }

        /**
         * Returns null when there are no back views, and the caller handles that case.
         */
        private Float rightmostEdge() {
            Float rightMost = null;
            for (View view: backViews) {
                // The layout width is read instead of getWidth(), so a palm resized in onProgress
                // counts with its new size even before it has been laid out again.
                float viewX = view.getX() + view.getLayoutParams().width;
                if (rightMost == null || viewX > rightMost) {
                    rightMost = viewX;
                }
            }
            return rightMost;
        }

        private boolean isOffscreenRight (View view) {
            // True only once the view's left edge lies beyond the visible width measured from the
            // current scroll offset.
            return view.getX() > scrollX + DisplayMediaHelper.screenLongSide;
        }

        @Override
        public synchronized void onProgress(double percentDone) {
            if (scrolling.get()) {
                // interpolate between the old and the new position
                int xPos = (int) (0.5 + ((scrollX*percentDone) + (scrollBase*(1.0-percentDone))));
                backRow.setScrollX(xPos);
                frontRow.setScrollX(xPos);
            }
            if (pendingSwap.get()) {
                float offscreenXPos;
                int spacing;
                Float rightMost = rightmostEdge();
                // If the row is empty or its right edge plus the new gap would still land on
                // screen, the recycled palm is placed just past the right screen edge with a fixed
                // gap. Otherwise it goes after the current rightmost palm, spaced by the randomly
                // chosen offset.
                if (rightMost == null || ((rightMost + scrollX + chosenOffset) < DisplayMediaHelper.screenLongSide)) {
                    offscreenXPos = scrollX + DisplayMediaHelper.screenLongSide;
                    spacing = DisplayMediaHelper.scaleWidthRound(50);
                } else {
                    offscreenXPos = rightMost;
                    spacing = chosenOffset;
                }
                float newXPos = offscreenXPos + spacing;
                // The recycled pair is set up so only the row matching the current state is
                // visible. State 1 shows the front view and hides the back one; state 2 does the
                // reverse.
                boolean isVisible = state.get() == 1;
                // init front view
                GameImageViewInterpolated gview = frontViews.get(chosenIndex);
                gview.setCurrentModelInUse(chosenSlot);
                gview.resetCurrentModel();

                // A front palm recycled while the front row is hidden is left uninitialized,
                // matching what hideAll does to the others.
                gview.getCurrentModelInUse().setInitialized(isVisible);

                FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) gview.getLayoutParams();
                Point viewSize = slotSizes[chosenSlot];
                viewParams.width = viewSize.x;
                viewParams.height = viewSize.y;
                gview.setLayoutParams(viewParams);
                gview.setAlpha(isVisible ? 1.0F : 0.0F);

                gview.setX(newXPos);

                // init back view
                gview = backViews.get(chosenIndex);
                gview.setCurrentModelInUse(chosenSlot);
                gview.resetCurrentModel();

                viewParams = (FrameLayout.LayoutParams) gview.getLayoutParams();
                viewParams.width = viewSize.x;
                viewParams.height = viewSize.y;
                gview.setLayoutParams(viewParams);
                gview.setAlpha(isVisible ? 0.0F : 1.0F);

                gview.setX(newXPos);

                // Clearing the flag only after both views are placed lets setAngle schedule the
                // next recycle. Until then, setAngle ignores any further hidden views.
                pendingSwap.set(false);
            }

        }

        @Override
        public void onStart() {
        }

        @Override
        public synchronized void setAngle(float scrollByAngle) {
            if (scrolling.get()) {
                float scrollOffset = scrollByAngle * speedFactor;
                // The old position is kept as scrollBase before scrollX moves, so onProgress can
                // interpolate between the two. Subtracting means a positive angle scrolls the rows
                // towards larger negative offsets.
                scrollBase = scrollX; // set the base value
                scrollX -= scrollOffset;
            }
            // recycle the first view that left the screen by moving it to the right of the row
            int indexOffscreen = findFirstHidden();
            // Only one palm is recycled per pending swap. The choice is made here, and onProgress
            // applies it on its next call, so view changes happen in onProgress rather than in
            // this call.
            if (indexOffscreen > -1 && !pendingSwap.get()) {
                // pick a new random palm type and spacing for it
                chosenSlot = randomizer.next();
                chosenIndex = indexOffscreen;
                chosenOffset = nextSpacing();
                pendingSwap.set(true);
            }
        }

        @Override
        public void onStop() {

        }

        int nextSpacing() {
            // The gap is startX plus a random value drawn with spacing as its bound, so every gap
            // is at least startX.
            return startX + randomizer.randomBelow(spacing);
        }

        @Override
        public void onReset() {

            for (GameImageViewInterpolated view : backViews) {
                view.onReset();
            }
            // After reset the listener field is cleared, but views built earlier keep the listener
            // they were given.
            touchHandler = null;
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onFinish() {

        }

        void buildRow() {
            AnimatedFrames frames1 = new AnimatedFrames(0, true);
            frames1.setFrameResIds(
                    R.drawable.icecreamtruck_palm_0,
                    R.drawable.icecreamtruck_music_palm_0_0,
                    R.drawable.icecreamtruck_music_palm_0_1,
                    R.drawable.icecreamtruck_music_palm_0_2);
            frames1.setFrameDelays(2,3,2,1,2,1);
            frames1.setReady(true);
            frames1.setToFrame(0);
            frames1.setFrameDuration(12);

            AnimatedFrames frames2 = new AnimatedFrames(1, true);
            frames2.setFrameResIds(
                    R.drawable.icecreamtruck_palm_1,
                    R.drawable.icecreamtruck_music_palm_1_0,
                    R.drawable.icecreamtruck_music_palm_1_1,
                    R.drawable.icecreamtruck_music_palm_1_2);
            frames2.setFrameDelays(2,3,2,1,2,1);
            frames2.setReady(true);
            frames2.setToFrame(0);
            frames2.setFrameDuration(12);

            AnimatedFrames frames3 = new AnimatedFrames(2, true);
            frames3.setFrameResIds(
                    R.drawable.icecreamtruck_palm_2,
                    R.drawable.icecreamtruck_music_palm_2_0,
                    R.drawable.icecreamtruck_music_palm_2_1,
                    R.drawable.icecreamtruck_music_palm_2_2);
            frames3.setFrameDelays(2,3,2, 1);
            frames3.setReady(true);
            frames3.setToFrame(0);
            frames3.setFrameDuration(12);

            // start just off the right edge of the screen
            int xPos = DisplayMediaHelper.screenLongSide;

            int randomTypeIndex = randomizer.next();
            GameImageViewInterpolated goptView1 = new GameImageViewInterpolated(getSceneContext());
            Point size1 = slotSizes[randomTypeIndex];
            goptView1.setLayoutParams(new FrameLayout.LayoutParams(size1.x, size1.y, Gravity.START|Gravity.BOTTOM));
            goptView1.setX(xPos);
            // Each view gets its own clones of the three frame sets, so switching or resetting the
            // model on one palm never changes another.
            goptView1.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptView1.setCurrentModelInUse(randomTypeIndex);
            goptView1.onFinished();
            goptView1.setOnTouchListener(touchHandler);

            // Each palm starts where the previous one ends, plus a random gap, so the first three
            // never overlap.
            xPos += (size1.x + nextSpacing());

            randomTypeIndex = randomizer.next();
            GameImageViewInterpolated goptView2 = new GameImageViewInterpolated(getSceneContext());
            Point size2 = slotSizes[randomTypeIndex];
            goptView2.setLayoutParams(new FrameLayout.LayoutParams(size2.x, size2.y, Gravity.START|Gravity.BOTTOM));
            goptView2.setX(xPos);
            goptView2.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptView2.setCurrentModelInUse(randomTypeIndex);
            goptView2.onFinished();
            goptView2.setOnTouchListener(touchHandler);

            xPos += (size2.x + nextSpacing());

            randomTypeIndex = randomizer.next();
            GameImageViewInterpolated goptView3 = new GameImageViewInterpolated(getSceneContext());
            Point size3 = slotSizes[randomTypeIndex];
            goptView3.setLayoutParams(new FrameLayout.LayoutParams(size3.x, size3.y, Gravity.START|Gravity.BOTTOM));
            goptView3.setX(xPos);
            goptView3.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptView3.setCurrentModelInUse(randomTypeIndex);
            goptView3.onFinished();
            goptView3.setOnTouchListener(touchHandler);

            // The front palms start hidden to match the initial state 2, where the back palms are
            // shown.
            goptView1.setAlpha(0.0F);
            goptView2.setAlpha(0.0F);
            goptView3.setAlpha(0.0F);

            activeViews.register(goptView1);
            activeViews.register(goptView2);
            activeViews.register(goptView3);

            frontRow.addView(goptView1);
            frontRow.addView(goptView2);
            frontRow.addView(goptView3);
            frontViews.add(goptView1);
            frontViews.add(goptView2);
            frontViews.add(goptView3);
            // init back row
            GameImageViewInterpolated goptBack1 = new GameImageViewInterpolated(getSceneContext());
            // Each back palm copies the slot, size and x position of the front palm at the same
            // list index. The swap logic in onProgress, showAll and hideAll depends on frontViews
            // and backViews staying paired by index.
            Point bsize1 = slotSizes[goptView1.getCurrentModelIndexInUse()];
            goptBack1.setLayoutParams(new FrameLayout.LayoutParams(bsize1.x, bsize1.y, Gravity.START|Gravity.BOTTOM));
            goptBack1.setX(goptView1.getX());
            goptBack1.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptBack1.setCurrentModelInUse(goptView1.getCurrentModelIndexInUse());
            goptBack1.onFinished();

            GameImageViewInterpolated goptBack2 = new GameImageViewInterpolated(getSceneContext());
            Point bsize2 = slotSizes[goptView2.getCurrentModelIndexInUse()];
            goptBack2.setLayoutParams(new FrameLayout.LayoutParams(bsize2.x, bsize2.y, Gravity.START|Gravity.BOTTOM));
            goptBack2.setX(goptView2.getX());
            goptBack2.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptBack2.setCurrentModelInUse(goptView2.getCurrentModelIndexInUse());
            goptBack2.onFinished();
            if (!DisplayMediaHelper.isCoordsEnabled()) {
                goptView1.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
                goptView2.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
                goptView3.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
            }
            GameImageViewInterpolated goptBack3 = new GameImageViewInterpolated(getSceneContext());
            Point bsize3 = slotSizes[goptView3.getCurrentModelIndexInUse()];
            goptBack3.setLayoutParams(new FrameLayout.LayoutParams(bsize3.x, bsize3.y, Gravity.START|Gravity.BOTTOM));
            goptBack3.setX(goptView3.getX());
            goptBack3.setModels(frames1.clone(), frames2.clone(), frames3.clone());
            goptBack3.setCurrentModelInUse(goptView3.getCurrentModelIndexInUse());
            goptBack3.onFinished();

            backRow.addView(goptBack1);
            backRow.addView(goptBack2);
            backRow.addView(goptBack3);

            backViews.add(goptBack1);
            backViews.add(goptBack2);
            backViews.add(goptBack3);

            // Front palms are registered with touch disabled and only become tappable in showAll.
            touchController.register(goptView1, false);
            touchController.register(goptView2, false);
            touchController.register(goptView3, false);
        }

        public void setAnimating(boolean changeTo) {
            scrolling.set(changeTo);
        }

        synchronized void showAll() {
            state.set(1);
            // Every front palm is initialized, made visible and tappable, and all back palms are
            // hidden, whatever their position.
            for (GameImageViewInterpolated animView: frontViews) {
                AnimatedFrames frameOrig = animView.getCurrentModelInUse();
                if (frameOrig != null) {
                    frameOrig.setInitialized(true);
                }
                animView.setAlpha(1.0F);
                touchController.setTouchEnabled(animView, true);
            }
            for (View view: backViews) {
                view.setAlpha(0.0F);
            }
        }

        synchronized void hideAll() {
            state.set(2);
            int n = backViews.size();
            for(int i = 0; i < n; i++) {
                GameImageViewInterpolated backView = backViews.get(i);
                GameImageViewInterpolated frontView = frontViews.get(i);
                // Only pairs that are still off screen to the right swap back at once. Palms
                // already in view keep their current look until they scroll out and are recycled
                // in onProgress.
                if (isOffscreenRight(backView)) {
                    backView.setAlpha(1.0F);
                    frontView.setAlpha(0.0F);
                }
                // Resetting the frame set stops a front palm's animation while it is hidden, so it
                // starts from the beginning when shown again.
                AnimatedFrames frame = frontView.getCurrentModelInUse();
                if (frame != null) {
                    frame.setInitialized(false);
                    frontView.resetCurrentModel();
                }
                touchController.setTouchEnabled(frontView, false);
            }
        }
    }
}
