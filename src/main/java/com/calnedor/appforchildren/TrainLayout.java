/*
 * Base for train scenes: a track layer filling the view, with a wheel animation pinned to the
 * bottom edge. While running and while the beat timer's beatOn is set, each tick shifts the track
 * by bounceOffset. The direction comes from comparing active with the timer's parity, and the
 * track moves only when that direction changes. setRunning also starts or stops the wheel model.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public abstract class TrainLayout extends FrameLayout implements UpdateListener {

    TrainWheelsView train;

    protected FrameLayout track;

    public static final int bounceOffset= DisplayUtil.scaleHeightRound(2);
    public boolean active=true;
    private float baseY;

    private boolean lastDirection=true;
    private boolean running=false;

    public TrainLayout(Context context) {
       super(context);
    }

    @Override
    public void onProgress(double d) {


        if(running) {
            if (TrainFragment.BeatTimer.beatOn) {
                // Equal flags give +bounceOffset, differing flags give -bounceOffset.
                boolean upward =active == TrainFragment.BeatTimer.parity;
                if (upward != lastDirection) {
                    track.setTranslationY(baseY + (upward ? bounceOffset : -bounceOffset));
                    lastDirection = upward;
                }
            }
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void setAngle(float a) {

    }

    public void registerTicks(ViewRegistry gameLoop){
        gameLoop.addVisitor(this);
        gameLoop.addVisitor(train);
    }
    @Override
    public void onStop() {

    }

    public void init(int w, int h){

        LayoutParams lp=new LayoutParams(w,h, Gravity.START | Gravity.TOP);
        this.setLayoutParams(lp);

        track=new FrameLayout(getContext());

        track.setLayoutParams(new LayoutParams(w,h, Gravity.START | Gravity.TOP));
        addView(track);

        train=new TrainWheelsView(getContext());
        train.loadWheels();
        FrameLayout.LayoutParams flp=(FrameLayout.LayoutParams )train.getLayoutParams();
        // Pins the wheels to the bottom; height 400 and wheel height 63 give a top margin of 337.
        flp.setMargins(0,getLayoutParams().height-flp.height,0,0);
        addView(train);
        baseY=0;
    }

    public void resetPosition(){
        track.setTranslationY(baseY);
        // With lastDirection back at true, the next upward beat causes no move and only a downward
        // one shifts the track.
        lastDirection=true;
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
    public synchronized void setRunning(boolean b){
        running=b;
        AnimatedFrames model=train.getCurrentModelInUse();
        if(model!=null){
            model.setInitialized(b);
        }
    }
}
