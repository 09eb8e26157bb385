/*
 * Lays out a train as a row of wagon views that grows leftward from the engine, and tracks the
 * passengers aboard. initLayout sizes the view, creates the lists and adds the engine as the first
 * wagon, so it has to run before the other methods. Passengers are boarded into a wagon and listed
 * here, handed out wagon by wagon through the getNextDropOffWagon cursor, and taken all at once by
 * takePassengers, which also resets that cursor. The passenger and running methods synchronize on
 * this view; addWagon and the getters do not.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class TrainView2 extends FrameLayout {

    public int startX;

    private boolean running = false;

    /**
     * Height of the train strip; addWagon aligns each wagon's bottom with it.
     */
    public static int trainHeight = DisplayUtil.scaleHeightRound(285);

    private List<TrainLayout> wagons;
    private List<TrainView3> passengers;
    /**
     * Cursor into wagons for getNextDropOffWagon; takePassengers sets it back to 0.
     */
    private int nextDropOffIndex;
    /**
     * Sum of the widths of all added wagons.
     */
    private int currentLength;
    private int nextX;

    public TrainView engine;
    public TrainView2(Context context) {
        super(context);
    }

    public synchronized void boardPassenger(TrainView3 passenger, TrainWagon wagon) {

        this.passengers.add(passenger);
        wagon.addPassenger(passenger);
    }

    /**
     * The wagon must already carry FrameLayout.LayoutParams with width and height set; with
     * trainHeight 285, a 200-high wagon gets topMargin 85. The first wagon sits at nextX itself,
     * and each later wagon takes the opposite active flag of the one before.
     */
    public void addWagon(final TrainLayout wagon) {
        FrameLayout.LayoutParams params = (LayoutParams) wagon.getLayoutParams();

        params.topMargin = trainHeight - params.height;
        wagon.setLayoutParams(params);

        int width = wagon.getLayoutParams().width;
        // Each later wagon goes to the left of the previous one, so nextX falls by its own width.
        if(this.wagons.size() > 0) {
            nextX -= width;
        }
        wagon.setX(nextX);
        Log.d("dd", "addWagon: addx wagon " + nextX + ", topMArgin " + params.topMargin );
        if(this.wagons.size() > 0) {
            wagon.active = !this.wagons.get(this.wagons.size() -1).active;
        }
        this.currentLength += width;
        this.addView(wagon);
        this.wagons.add(wagon);
    }

    public float getWagonX(int index) {
        return this.wagons.get(index).getX();
    }

    public int getWagonWidth(int index) {
        return this.wagons.get(index).getWidth();
    }

    /**
     * Subtracts only while the shared score is at least 9: a score of 10 minus 3 gives 7, and a
     * score of 8 stays 8.
     */
    public void reduceScore(int howMuch) { 
        int current = TrainFragment.ScoreHolder.score;
        if(current >= 9) {
            TrainFragment.ScoreHolder.score = current  - howMuch;
         }
    }

    enum TrainState {
        STATE_TRAIN_IDLE,
        STATE_TRAIN_AT_STOP_NOT_MOVED,
        STATE_TRAIN_AT_STOP_MOVED_TRAIN,
        STATE_TRAINSTATION_AT_STOP,
        STATE_TRAIN_TUNNEL,
    }

    public int counter = 0;

    public TrainState state;

    public void initLayout() {

        LayoutParams params = new LayoutParams(DisplayUtil.screenLongSide, TrainView2.trainHeight);
        this.setLayoutParams(params);
        this.setClipChildren(false);
        this.setY(DisplayUtil.roundScaleHeight(281.0F));

        this.startX = DisplayUtil.scaleWidthRound(559);
        this.currentLength = 0;
        this.nextX = this.startX;
        this.nextDropOffIndex = 0;

        this.state = TrainState.STATE_TRAIN_IDLE;
        this.wagons = new ArrayList<TrainLayout>();
        this.passengers = new ArrayList<TrainView3>();
        this.engine = new TrainView(this.getContext());
        this.engine.buildScene();
        this.addWagon(this.engine);
        return;
    }

    public synchronized boolean isRunning() {
        return this.running;
    }

    public int getCurrentTrainLength() {
            return this.currentLength;
    }

    /**
     * Returns the first TrainWagon that has an interior and is not full; failing that, the first
     * TrainWagon in the list, or null if the list holds none.
     */
    public TrainWagon getFirstEmptyWagon() {
        TrainWagon result = null;

        for (TrainLayout trainLayout : wagons) {
            if(trainLayout instanceof TrainWagon) {
                final TrainWagon t = (TrainWagon) trainLayout;

                if (result == null) result = t;

                if (t.hasInterior && !t.isFull()) return t;
            }
        }

        return result;
    }

    public TrainLayout getLastWagon() {
        return this.wagons.get(this.wagons.size() -1);
    }

    public float getLastWagonPos() {
        return getWagonX(this.wagons.size() - 1);
    }

    /**
     * Scans from the cursor for the next wagon holding passengers and moves the cursor past it, so
     * repeated calls walk the train once and then return null.
     */
    public synchronized TrainWagon getNextDropOffWagon() {

        if(nextDropOffIndex < this.wagons.size()) {
            for (int i = nextDropOffIndex; i < this.wagons.size(); i++) {
                final TrainLayout trainLayout = this.wagons.get(i);
                if(trainLayout instanceof TrainWagon) {

                    final TrainWagon trainWagon = (TrainWagon) trainLayout;
                    if (trainWagon.getPassengers().size() > 0) {
                        nextDropOffIndex = i + 1;
                        return trainWagon;
                    }
                }
            }
        }
        return null;
    }

    public int getNrOfPassengers() {
        return this.passengers.size();
    }
    public int getNrOfWagons() {
        return this.wagons.size();
    }
    public int getTrainWidth() {
        return this.currentLength;
    }

    /**
     * Returns the live list, not a copy.
     */
    public synchronized List<TrainLayout> getWagons() {
        return wagons;
    }

    /**
     * Empties every wagon and puts a new list in place, so later boardings do not appear in the
     * returned list.
     */
    public synchronized List<TrainView3> takePassengers() {
         for (TrainLayout trainLayout : this.wagons) {
            if(trainLayout instanceof TrainWagon) {
                final TrainWagon wagon = (TrainWagon) trainLayout;
                wagon.clearPassengers();
            }
        }

        final List<TrainView3> result =  this.passengers;
        this.passengers = new ArrayList<TrainView3>();
        this.nextDropOffIndex = 0;
        return result;
    }

    public void updateWagons() {
        for (TrainLayout trainLayout : this.wagons) {
            trainLayout.resetPosition();
        }
    }

    /**
     * Passes the flag on to every wagon, the engine included.
     */
    public synchronized void setRunning(boolean running) {
        this.running = running;
        for (TrainLayout trainLayout : this.wagons) {
            trainLayout.setRunning(running);
        }
    }

}
