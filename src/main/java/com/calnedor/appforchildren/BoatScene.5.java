package com.calnedor.appforchildren;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zennetix.JakeDragLayer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoatScene extends BaseFragment implements FocusStateTracker.StateListener, DragController.DropTargetListener, DragController.DragItemCallback, AnimationCallback, AnimationListener {

    private static final int LEFT_MARGIN = DisplayMediaHelper.roundScaleWidth(20);
    private final Object lock = new Object();
    String logTag = "boat";
    private boolean animating;
    private boolean enabled = true;
    private int frameCounter = 0;
    private int hits = 0;
    private int flipCounter = 0;

    private AtomicBoolean firstPickup;
    private AtomicBoolean running;
    Handler handler = new Handler();
    private int[] boatSlots;
    private int[][] pieceSlots;
    private ArrayList<View> boatLayers;
    private List<DragController.DragItem> draggableViews;
    private JakeDragLayer dragLayer;
    private ImageView skyView;
    private ImageView seaFoam;
    private ImageView backgroundImage;
    private float boatStartX = 0;
    private float boatStartY = 0;

    private GameImageViewInterpolated boatRope;
    private GameImageViewInterpolated cloudView;
    private View dragHandle;
    private int puzzleStep;
    private TiledBackgroundLayout fishingOverlay;
    private TickTimer ambience;

    private int bobDirection;
    private int boatStep;
    private View firstPopup;
    private AnimatorSet idleAnimator;

    BoatLayout boatView;
    private ViewRegistry layerManager;
    private ImageView seaLayer;
    private ImageView doorButton;
    private GameImageViewInterpolated diverBubbles;
    private GameImageViewInterpolated animatingView;
    private BoatActor.DudeSprite boatSprite;
    private BoatActor.BoatDude anchorView;
    ToggleImageView boatImage;
    private BgMusicPlayer bubbleController;
    private GameImageViewInterpolated boatHull;
    private GameImageViewInterpolated boatBody;

    GlobalTouchController.TouchLock touchController;
    FishingStateMachine boatController;
    SoundPlayerThread soundPlayer;


    enum DudeAction {
        NONE,
        DRIVING_BOAT,
        STATE_DUDE_FISHING,
        DIVE_AFTER_TREASURE,
        CHANGING_SEASON,
        PUSHING_DUDE_0,
        FISHING_END,
        PUSHING_DUDE_1,
    }

    public enum BoatState {
        STATE_BOAT_IDLE, STATE_BOAT_SINK, STATE_BOAT_ALMOST_SINK
    }

    enum AirTrick {
        /**
         * Angles are negative, so every trick turns the same direction. A 540 trick ends upside
         * down compared with the other two.
         */
        BOAT_FISH_AIR_360(-360),
        BOAT_FISH_AIR_540(-540),
        BOAT_FISH_AIR_720(-720);

        public final int angle;  // in degrees

        AirTrick(int angle) {
            this.angle = angle;
        }

    }

    public interface Action {
        void execute();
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
         * The background is detached before recycling so the view never draws a recycled bitmap.
         */
        public void recycleBitmaps() {
            DisplayMediaHelper.setBackgroundDrawable(this, null);
            if (firstBitmap != null) {
                DisplayMediaHelper.recycleBitmap(firstBitmap.getBitmap());
            }
            if (secondBitmap != null) {
                DisplayMediaHelper.recycleBitmap(secondBitmap.getBitmap());
            }
        }

        public void setBitmaps(int first, int second) {
            firstBitmap = DisplayMediaHelper.getDrawable(getResources(), first);
            secondBitmap = DisplayMediaHelper.getDrawable(getResources(), second);
            DisplayMediaHelper.setBackgroundDrawable(this, firstBitmap);
        }

        /**
         * Flips between the two bitmaps set by setBitmaps. Calling it before setBitmaps sets a
         * null background.
         */
        public void toggleImage() {
            DisplayMediaHelper.setBackgroundDrawable(this, firstShown ? secondBitmap : firstBitmap);
            firstShown = !firstShown;
        }
    }

    private void addDiverBackground() {
        backgroundImage = new ImageView(getContext());
        DisplayMediaHelper.setBackgroundResource(getResources(), backgroundImage, R.drawable.boat_diver_background);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DisplayMediaHelper.screenLongSide,
                DisplayMediaHelper.scaleHeightRound(1263), Gravity.TOP | Gravity.START);
        float bgOffset = 60F;
        backgroundImage.setLayoutParams(layoutParams);
        backgroundImage.setX(0);
        // The top of the diver background sits 60 scaled units below the middle of the short
        // screen side.
        backgroundImage.setY(DisplayMediaHelper.screenShortSide / 2F + DisplayMediaHelper.roundScaleHeight(bgOffset));
    }

    private GameImageViewInterpolated addDiverBubbles() {
        AnimatedFrames bubbles = new AnimatedFrames();
        bubbles.setFrameResIds(R.drawable.boat_diver_bubbles_0, R.drawable.boat_diver_bubbles_1,
                R.drawable.boat_diver_bubbles_2, R.drawable.boat_diver_bubbles_3,
                R.drawable.boat_diver_bubbles_4, R.drawable.boat_diver_bubbles_5,
                R.drawable.boat_diver_bubbles_6, R.drawable.boat_diver_bubbles_7,
                R.drawable.boat_diver_bubbles_8, R.drawable.boat_diver_bubbles_9);

        // One delay entry per frame, for ten frames.
        bubbles.setFrameDelays(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        bubbles.setToFrame(0);
        bubbles.setFrameDuration(9);
        bubbles.setReady(true);
        bubbles.setInitialized(true);
        BitmapFactory.Options dim = DisplayMediaHelper.getBitmapBounds(getResources(), R.drawable.boat_diver_bubbles_9);
        int w = DisplayMediaHelper.scaleWidthRound(dim.outWidth);
        int h = DisplayMediaHelper.scaleHeightRound(dim.outHeight);

        GameImageViewInterpolated bubblesView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
        int bubbleSpace = 80;

        float boatRopeHeight = DisplayMediaHelper.roundScaleHeight(bubbleSpace);
        // Adding 0.5 before the int cast rounds the position to the nearest pixel. The bubbles are
        // placed above the diver by half their height plus 80 scaled units.
        layoutParams.setMargins((int) (boatSprite.getX() + 0.5F),
                (int) (boatSprite.getY() - h / 2F - boatRopeHeight + 0.5F), 0, 0);

        bubblesView.setLayoutParams(layoutParams);
        bubblesView.setModels(bubbles);
        bubblesView.onFinished();
        bubblesView.setAlpha(0);

        dragLayer.addView(bubblesView);
        layerManager.register(bubblesView);

        return bubblesView;
    }

    public GameImageViewInterpolated addDiverSplash() {
        AnimatedFrames splash = new AnimatedFrames(0, true);
        splash.setFrameResIds(R.drawable.boat_diver_splash_0, R.drawable.boat_diver_splash_1,
                R.drawable.boat_diver_splash_2);
        // Four delays for three frames, so the last frame is listed twice.
        splash.setFrameDelays(0, 1, 2, 2);
        splash.setToFrame(0);
        splash.setFrameDuration(8);
        splash.setInitialized(false);
        BitmapFactory.Options dim = DisplayMediaHelper.getBitmapBounds(getResources(), R.drawable.boat_diver_splash_0);
        int w = DisplayMediaHelper.scaleWidthRound(dim.outWidth);
        int h = DisplayMediaHelper.scaleHeightRound(dim.outHeight);

        GameImageViewInterpolated splashView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.START);
        splashView.setLayoutParams(layoutParams);
        splashView.addListener2(animationListener);
        splashView.setModels(splash);
        splashView.onFinished();

        // Inserted just below the boat image so the splash is drawn behind it.
        int index = dragLayer.indexOfChild(boatImage);
        dragLayer.addView(splashView, index);
        layerManager.register(splashView);
        return splashView;
    }


    private void addMagicStars() {
        animatingView = new GameImageViewInterpolated(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DisplayMediaHelper.scaleWidthRound(748),
                DisplayMediaHelper.scaleHeightRound(372),
                Gravity.TOP | Gravity.START);
        animatingView.setLayoutParams(layoutParams);
        animatingView.setX(DisplayMediaHelper.roundScaleWidth(215F));
        animatingView.setY(DisplayMediaHelper.roundScaleHeight(174F));
        AnimatedFrames animatedFrames = new AnimatedFrames();
        animatedFrames.setFrameResIds(R.drawable.firetruck_magic_stars_0, R.drawable.firetruck_magic_stars_1, R.drawable.firetruck_magic_stars_2,
                R.drawable.firetruck_magic_stars_3, R.drawable.firetruck_magic_stars_4);
        animatedFrames.setFrameDelays(1, 2, 3, 4, 0, 1);
        animatedFrames.setToFrame(0);
        animatedFrames.setFrameDuration(8);
        animatedFrames.setInitialized(true);
        animatedFrames.setReversed(true);
        animatingView.setModels(animatedFrames);
        animatingView.onFinished();

        animatingView.addListener2(this);
        dragLayer.addView(animatingView);
        soundPlayer.playSound(getContext(), R.raw.magic_wand);
        layerManager.register(animatingView);
    }


    private void setSceneBackground() {
        DisplayMediaHelper.setBackgroundResource(getResources(), dragLayer, R.drawable.iphone5_boat_background);
    }


    /**
     * The boat body and hull are both hidden and made untouchable, but only when the overlay
     * exists. showOverlays also locks them.
     */
    private void hideOverlays() {
        if (null != ambience) {
            ambience.stop();
        }

        if (fishingOverlay != null) {
            fishingOverlay.setAlpha(0);

            if (boatBody != null) {
                boatBody.setAlpha(0);
                touchController.setTouchable(boatBody, false);
            }

            if (boatHull != null) {
                boatHull.setAlpha(0);
                touchController.setTouchable(boatHull, false);
            }

            fishingOverlay.setRunning(false);
        }

    }


    private static void addScaledView(Resources resources,
                                      FrameLayout parent,
                                      View innerView, float x, float y,
                                      int origWidth, int origHeight, int drawableId) {
        int height = DisplayMediaHelper.scaleHeightRound(origHeight);

        // The width follows from the scaled height so the image keeps its aspect ratio, and only
        // origHeight is used for the scale factor.
        int width = DisplayMediaHelper.proportionalWidth(height, origHeight, origWidth);

        DisplayMediaHelper.setBackgroundResource(resources, innerView, drawableId);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);

        innerView.setLayoutParams(layoutParams);
        innerView.setX(DisplayMediaHelper.roundScaleWidth(x));
        innerView.setY(DisplayMediaHelper.roundScaleHeight(y));
        parent.addView(innerView);
    }

    private void bobBoat() {
        // Moves the sea, foam and sky once every 18 calls, switching direction each time so the
        // layers sway back and forth. Sea and sky move by +offset and the foam by -offset.
        if (animating) {
            ++boatStep;
            int boatRate = 18;
            if (boatStep % boatRate == 0) {
                // The offset is taken on the calling thread and applied on the handler's thread.
                // bobDirection is flipped right away so the next step moves the other way whatever
                // the handler does.
                final float offset = LEFT_MARGIN * bobDirection;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every posted runnable checks getActivity() first, because a delayed
                        // callback can run after the fragment has left its activity.
                        if (getActivity() != null) {
                            seaLayer.setX(seaLayer.getX() + offset);
                            seaFoam.setX(seaFoam.getX() - offset);
                            skyView.setX(skyView.getX() + offset);
                        }
                    }
                });
                bobDirection *= -1;
            }
        }
    }

    private void showFishingCatch() {

        AnimatedFrames frames = boatSprite.getCurrentModelInUse();
        if (frames != null) {
            int stopFrame = 3;
            frames.setFromFrame(stopFrame);
            DisplayMediaHelper.setBackgroundDrawable(boatSprite, frames.getFrames()[stopFrame]);
        }

        int fishingDelay = 900;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (boatSprite != null && boatController.hasState(DudeAction.FISHING_END)) {
                        boatSprite.applySeason(boatController.season);
                    }
                }
            }
        }, fishingDelay);
    }

    private void showOverlays() {

        // addIceMountain is expected to create fishingOverlay, because the code dereferences it
        // right after.
        if (fishingOverlay == null) {
            addIceMountain();
        }

        fishingOverlay.setRunning(true);
        fishingOverlay.setAlpha(1);

        // The timer and the first animal, due after 5 seconds, are set up only once. Later calls
        // only restart the timer that already exists.
        if (ambience == null) {
            int initialDelay = 5000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        generateWinterAnimal();
                    }
                }
            }, initialDelay);

            // On each tick, an animal is spawned on the UI thread and the timer re-arms itself
            // with a new interval of 25 to 44 seconds. The overridden setInterval adds 0 to 19
            // whole seconds to every interval it receives, including the first one of 25000.
            ambience = new TickTimer() {

                @Override
                public void onElapsed() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = generateWinterAnimal();
                            Log.d(logTag, "doIt: generate animal i counter, gick det bra= " + success);
                        }
                    });
                    setInterval(25000);
                    reset();
                    start();
                }

                @Override
                public void setInterval(int interval) {
                    super.setInterval(interval + randomDelay());
                }

                int randomDelay() {
                    return boatController.random.nextInt(20) * 1000;
                }
            };
            ambience.setInterval(25000);
        }
        ambience.start();

        if (boatBody != null) {
            boatBody.setAlpha(1);
            touchController.setTouchable(boatBody, true);
            touchController.lockView(boatBody);
        }
        if (boatHull != null) {
            boatHull.setAlpha(1);
            touchController.setTouchable(boatHull, true);
            touchController.lockView(boatHull);
        }

    }

    private void dispatchState() {
        // pushTimer values 0 to 3 choose gold, boot, money or bottle treasure. Any other value
        // spawns nothing.
        int index = boatController.pushTimer.next();
        if (index == 0) {
            createGoldTreasure();

        } else if (index == 1) {
            addBootTreasure();
        } else if (index == 2) {
            createMoneyTreasure();
        } else if (index == 3) {
            addBottleTreasure();
        }

    }


    private void addTouchCatcher() {
        final View touchCatcher = new View(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                DisplayMediaHelper.screenLongSide,
                DisplayMediaHelper.screenShortSide - boatImage.getHeight(), Gravity.TOP | Gravity.START);

        touchCatcher.setLayoutParams(layoutParams);
        touchCatcher.setOnTouchListener(new PointerDownListener() {
            @Override
            public void onPointerDown(View v, float x, float y) {
                if (getActivity() != null) {
                    boatView.resetBoat(boatView.dudeAction);
                    touchController.unlockView(touchCatcher);
                    dragLayer.removeView(touchCatcher);
                }
            }
        });
        dragLayer.addView(touchCatcher);
        touchController.registerView(touchCatcher, true);
    }

    private void setHintVisible(boolean visible) {
        touchController.setTouchable(doorButton, visible);
    }

    /**
     * Despite the name, a value of true stops the cloud and rope animations.
     */
    private void setWaterEffectsActive(boolean turnOff) {
        AnimatedFrames animatedFrames = cloudView.getCurrentModelInUse();
        animatedFrames.setStopped(turnOff);
        animatedFrames = boatRope.getCurrentModelInUse();
        animatedFrames.setStopped(turnOff);
    }

    private void revealNextGroup() {
        // puzzleStep indexes both draggableViews and pieceSlots. Calling this once more than there
        // are groups throws an index exception.
        DragController.DragItem item = draggableViews.get(puzzleStep);

        View itemView = item.getView().get();
        if (itemView != null) {
            itemView.setAlpha(1F);
            item.setEnabled(true);
        }
        // Each entry lists the boatLayers indexes that become visible together with that step's
        // draggable piece.
        int[] current = pieceSlots[puzzleStep];
        for (int slot : current) {
            View view = boatLayers.get(slot);
            view.setAlpha(1F);
        }

        ++puzzleStep;
    }


    private synchronized boolean generateWinterAnimal() {
        Log.d(logTag, "generateWinterAnimal: trying to do animal");
        // Animals appear only in winter and only while running is false. The caller learns from
        // the return value whether an animal was spawned.
        if (boatController.season == Season.WINTER && !running.get()) {

            // waitTimer result 0 gives a penguin and any other value gives a polar bear.
            int which = boatController.waitTimer.next();
            if (which == 0) {
                spawnPenguin();
            } else {
                addPolarBear();
            }

            return true;
        }
        return false;
    }

    private void sinkBoat() {
        // The current position is copied into pos, prev and start so the sinking starts from where
        // the boat is now and does not jump.
        boatView.posX = boatView.prevX = boatView.startX = boatView.getX();
        boatView.posY = boatView.prevY = boatView.startY = boatView.getY();

        boatView.stage = 0;
        boatView.sinkDirection = 0;
        boatView.state = BoatState.STATE_BOAT_SINK;

        soundPlayer.playSound(getContext(), R.raw.car_splash_1);
    }

    // Places the item on the boat and returns the point where it should land.
    private PointF computeLandingPoint(View getSpecialPoint) {
        PointF landingPoint = new PointF();

        int nrOfItems = boatView.getCount();
        int offsetY = 15;
        float x0 = DisplayMediaHelper.scaleWidthRound(50);
        float x1 = DisplayMediaHelper.scaleWidthRound(100);
        float x2 = DisplayMediaHelper.scaleWidthRound(75);

        float specialOffset = 0;
        // Fish ids 0, 3 and 4 sit higher by 15 scaled units and fish id 1 uses a narrower outer x
        // offset (85 instead of 100). Any non-fish sits 20 scaled units higher. Other fish ids
        // keep no vertical offset.
        if (getSpecialPoint instanceof FishFactory.BaseFish) {
            FishFactory.BaseFish fish = ((FishFactory.BaseFish) getSpecialPoint);
            if (fish.getFishId() == 0 || fish.getFishId() == 3) {
                specialOffset = DisplayMediaHelper.scaleHeightRound(offsetY);
            } else if (fish.getFishId() == 1) {
                specialOffset = 0;
                x1 = DisplayMediaHelper.scaleWidthRound(85);
            } else if (fish.getFishId() == 4) {
                specialOffset = DisplayMediaHelper.scaleHeightRound(offsetY);
            }
        } else {
            specialOffset = DisplayMediaHelper.scaleHeightRound(20);
        }

        // Up to four items already aboard, the new item is appended. From five on it is inserted,
        // at position 3 when the count is exactly 5 and at position 0 otherwise, which changes its
        // place in the boat's item order.
        if (nrOfItems <= 4) {
            boatView.addItem(getSpecialPoint);

        } else {
            int position = 0;
            if (nrOfItems == 5) {
                Log.d(logTag, "getLandingPointForFoundStuffAndAdd: nrOfItemsOnBoat == 5");
                position = nrOfItems - 2;
            }
            boatView.insertItem(getSpecialPoint, position);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getSpecialPoint.getLayoutParams();
        // Halving the item size turns a centre point into a top-left position. For example, a 60
        // by 40 item centred at (300, 200) lands at (270, 180).
        float halfX = lp.width / 2F;
        float halfY = lp.height / 2F;
        float centerX = boatView.getX() + (boatView.getWidth() / 2F);
        // centerY is taken from the boat's height alone, without the boat's y position, while
        // centerX does include the boat's x position.
        float centerY = boatView.getHeight() / 2F;

        // Landing slot is picked by the item count before this item was added, so the first item
        // uses case 0 and the fifteenth uses case 14. Counts of 15 or more fall to the default and
        // land at (0, 0).
        switch (nrOfItems) {
            case 0:
                landingPoint.x = centerX - halfX;
                landingPoint.y = centerY + DisplayMediaHelper.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 1:
                landingPoint.x = centerX - x0 - halfX;
                landingPoint.y = centerY + DisplayMediaHelper.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 2:
                landingPoint.x = centerX + x0 - halfX;
                landingPoint.y = centerY + DisplayMediaHelper.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 3:
                landingPoint.x = centerX - x1 - halfX;
                landingPoint.y = centerY + DisplayMediaHelper.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 4:
                landingPoint.x = centerX + x1 - halfX;
                landingPoint.y = centerY + DisplayMediaHelper.scaleHeightRound(80) - specialOffset - halfY;
                break;
            case 5:
                landingPoint.x = centerX - halfX;
                landingPoint.y = centerY + DisplayMediaHelper.scaleHeightRound(55) - specialOffset - halfY;
                break;
            case 6:
                landingPoint.x = centerX - x2 - halfX;
                landingPoint.y = centerY + DisplayMediaHelper.scaleHeightRound(15) - specialOffset - halfY;
                break;
            case 7:
                landingPoint.x = centerX + x2 - halfX;
                landingPoint.y = centerY + DisplayMediaHelper.scaleHeightRound(15) - specialOffset - halfY;
                break;
            case 8:
                landingPoint.x = centerX - halfX;
                landingPoint.y = centerY - DisplayMediaHelper.scaleHeightRound(5) - specialOffset - halfY;
                break;
            case 9:
                landingPoint.x = centerX - x0 - halfX;
                landingPoint.y = centerY - DisplayMediaHelper.scaleHeightRound(55) - specialOffset - halfY;
                break;
            case 10:
                landingPoint.x = centerX + x0 - halfX;
                landingPoint.y = centerY - DisplayMediaHelper.scaleHeightRound(55) - specialOffset - halfY;
                break;
            case 11:
                landingPoint.x = centerX - x1 - halfX;
                landingPoint.y = centerY - DisplayMediaHelper.scaleHeightRound(68) - specialOffset - halfY;
                break;
            case 12:
                landingPoint.x = centerX - halfX;
                landingPoint.y = centerY - DisplayMediaHelper.scaleHeightRound(115) - specialOffset - halfY;
                break;
            case 13:
                landingPoint.x = centerX - x1 - halfX;
                landingPoint.y = centerY - DisplayMediaHelper.scaleHeightRound(122) - specialOffset - halfY;
                break;
            case 14:
                landingPoint.x = centerX - x0 - halfX;
                landingPoint.y = centerY - DisplayMediaHelper.scaleHeightRound(167) - specialOffset - halfY;
                break;
            default:
                landingPoint.x = 0.0F;
                landingPoint.y = 0.0F;
                break;
        }

        return landingPoint;
    }


    /**
     * Unlike sinkBoat, this leaves the stored positions and stage unchanged and records which
     * action to resume. The touch catcher passes that action back to resetBoat.
     */
    private void almostSinkBoat(DudeAction action) {
        boatView.sinkDirection = 0;
        boatView.state = BoatState.STATE_BOAT_ALMOST_SINK;
        boatView.dudeAction = action;
        soundPlayer.playSound(getContext(), R.raw.car_splash_1);

    }


    private void resetDiverViews() {
        boatSprite.saveHomePosition();
        anchorView.saveHomePosition();
    }

    private AirTrick pickAirTrick(FishFactory.BaseFish fish) {
        // The first trick after ready is set, and every trick for fish id 4, is a single 360 spin.
        // Asking for a trick clears ready. Otherwise one of the three tricks is chosen with equal
        // odds.
        if (boatController.ready || fish.getFishId() == 4) {
            boatController.ready = false;
            return AirTrick.BOAT_FISH_AIR_360;
        } else {
            AirTrick[] trickValues = AirTrick.values();
            int index = boatController.random.nextInt(trickValues.length);
            return AirTrick.values()[index];
        }
    }

    private void startDiverInWater() {

        // The request count carries a DudeState ordinal, and it must be set before
        // showDiverInWater so the sprite's model picks up the in-water state.
        boatSprite.getCurrentModelInUse().requestCount.set(BoatActor.DudeState.STATE_DUDE_DIVER_IN_WATER.ordinal());
        boatSprite.showDiverInWater();
        // Centres the diver vertically at 60% of the short screen side.
        boatSprite.setY(DisplayMediaHelper.screenShortSide * 0.6F - boatSprite.getHeight() / 2F);
        boatSprite.getCurrentModelInUse().setInitialized(true);
        diverBubbles = addDiverBubbles();

        DisplayMediaHelper.applyPivotScale(boatSprite);
    }

    private void openMenu() {
        ParentActivity activity = getParentActivity();
        if (activity != null) {
            activity.showScreen(ScreenId.MENU, 0);
        }
    }


    private void animateBoatFlip() {
        // Runs per tick under lock. On the first call with firstPickup set, it only swaps in a
        // frame model and captures drawables and the start position on the handler thread. Later
        // calls drive the flip cycle.
        synchronized (lock) {


            View view = draggableViews.get(0).getView().get();
            if (firstPickup.get() && view != null) {

                final AnimatedModelView modelView = ((AnimatedModelView) view);
                final FrameStateModel animatedFrames = modelView.getCurrentModelInUse();

                if (enabled) {
                    enabled = false;
                    final FrameStateModel toggleIt = new FrameStateModel();
                    toggleIt.requestedFrame.set(3);
                    modelView.setModels(toggleIt);

                    toggleIt.setActive(false);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                boatFlipDrawable = DisplayMediaHelper.getDrawable(getResources(), R.drawable.boat0_2);
                                boatNormalDrawable = (BitmapDrawable) boatLayers.get(0).getBackground();
                                boatStartY = modelView.getY();
                                boatStartX = modelView.getX();
                            }
                        }
                    });
                } else {

                    int flipRate = 12;
                    int endFrames = 8;
                    int boatUp = 3;
                    int boatDown = 1;
                    int boatMoving = 2;
                    int endRange = 90;

                    // After 8 flips the boat is parked at frame 3, the up frame, and hit and flip
                    // counters restart.
                    if (flipCounter == endFrames) {
                        hits = 0;
                        flipCounter = 0;
                        animatedFrames.requestedFrame.set(boatUp);
                        return;
                    }

                    // While parked up, the boat waits 90 calls and then returns to frame 1, the
                    // down frame, to start flipping again. hits still increments after reaching 90
                    // and is reset only when 8 flips have completed.
                    if (animatedFrames.requestedFrame.get() == boatUp) {
                        if (hits == endRange) {
                            animatedFrames.requestedFrame.set(boatDown);
                            frameCounter = 0;
                            flipCounter = 0;
                        }
                        hits++;

                    } else {
                        // The frame toggles between down (1) and moving (2) once every 12 ticks.
                        // The flipped image is shown shifted by endY in x and flipOffsetY in y,
                        // and the normal image is shown at the captured start position.
                        if (frameCounter % flipRate == 0) {

                            if (animatedFrames.requestedFrame.get() == boatDown) {
                                animatedFrames.requestedFrame.set(boatMoving);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            DisplayMediaHelper.setBackgroundDrawable(boatLayers.get(0), boatFlipDrawable);
                                            // endY is applied to x here, so the flip shifts the
                                            // boat left by 6 scaled width units.
                                            modelView.setX(boatStartX + endY);
                                            modelView.setY(boatStartY + flipOffsetY);
                                        }
                                    }
                                });
                            } else {

                                animatedFrames.requestedFrame.set(boatDown);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            DisplayMediaHelper.setBackgroundDrawable(boatLayers.get(0), boatNormalDrawable);
                                            modelView.setX(boatStartX);
                                            modelView.setY(boatStartY);
                                        }
                                    }
                                });
                            }
                            flipCounter++;
                        }
                        frameCounter++;
                    }
                }
            }
        }
    }

    private BitmapDrawable boatFlipDrawable;
    private BitmapDrawable boatNormalDrawable;

    /**
     * These are computed when the fragment instance is created, so DisplayMediaHelper scaling must
     * be ready by then.
     */
    private float flipOffsetY = DisplayMediaHelper.scaleHeightRound(7);
    private float endY = -DisplayMediaHelper.scaleWidthRound(6);


    /**
     * running is cleared here so winter animals can spawn again. The DIVE_AFTER_TREASURE state is
     * cleared 150 ms later, after the views have been torn down.
     */
    private synchronized void resetFishing() {
        touchController.setTouchable(boatSprite, false);

        removeWreckSprite();
        removeSnowOverlay();
        removeTreasureBackground();
        running.set(false);

        if (idleAnimator != null) {
            idleAnimator.cancel();
        }
        descendBoat();
        removeFishingDude();

        // firstPopup and dragHandle keep their references after removal, so a second reset removes
        // them again.
        if (firstPopup != null) {
            dragLayer.removeView(firstPopup);
            touchController.unlockView(firstPopup);
        }
        if (dragHandle != null) {
            dragLayer.removeView(dragHandle);
            touchController.unlockView(dragHandle);
        }
        int sinkDelay = 150;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    boatController.removeState(DudeAction.DIVE_AFTER_TREASURE);

                }

            }
        }, sinkDelay);
    }
}
