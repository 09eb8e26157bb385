/*
 * Scrolls a row of picture items sideways and reuses items once they leave view. setup builds one
 * item per frame id and lays them left to right from a start offset, with random gaps and random
 * heights. Each item's picture comes from a generator that limits runs of the same index. On
 * game-loop ticks, onProgress marks items whose right edge has passed the scroll position as out
 * (state 2), setAngle picks a new picture and target spot for them (state 3), and the next
 * onProgress applies that spot and returns them to state 1. The running flag gates both ticks, and
 * the daytime flag selects between two parallel drawable sets.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class CarouselView extends GameImageViewInterpolated {
    /**
     * Negative, so each stepScroll moves the scroll position back by twice the screen's long side;
     * a long side of 1920 gives -3840 per call.
     */
    public static final int scrollStep=DisplayUtil.screenLongSide *-2;
    /**
     * Index-aligned with alternateFrames and sizes; all three are filled by loadFrames, and an
     * item's frameIndex selects one entry from each.
     */
    private BitmapDrawable[] frames;
    private BitmapDrawable[] alternateFrames;
    private Point[] sizes;
    private NoRepeatRandom picker;
    private int itemCount;
    private CarouselItemView[] items;
    /**
     * Index in items of the item placed last; setAngle uses its width to offset the next recycled
     * item.
     */
    private int lastIndex;
    private int spacing;
    private int topOffset;
    private int randomRange;
    private float baseScale=1;
    private double speed;
    private boolean daytime;
    /**
     * Written by setRunning and read inside the tick callbacks, so it is atomic; both tick methods
     * do nothing while it is false.
     */
    private AtomicBoolean running =new AtomicBoolean(false);
    /**
     * When false, items that leave view stay in state 2 and are not brought back.
     */
    private boolean recycle=true;

    /**
     * Index picker that returns the same value at most maxRepeats times in a row; its first call
     * returns 0.
     */
    private static class NoRepeatRandom {

        private Random random=new Random();
        private final int maxRepeats;
        private final int range;
        private boolean first;
        private int last;
        private int repeatCount;
        public NoRepeatRandom(int range, int maxRepeats){
            this.random=new Random();
            this.first=true;
            this.last=0;
            this.repeatCount=0;
            this.range=range;
            this.maxRepeats=maxRepeats;
        }
        /**
         * With maxRepeats 2, the first call gives 0 with repeatCount 1, and a second 0 is accepted
         * with repeatCount 2. A third 0 is redrawn until a different value appears, which resets
         * repeatCount to 0 before the increment below makes it 1.
         */
        public int next(){
            if(first){
                first=false;
                last=0;
            }
            else {
                int n;
                boolean retry;
                do {
                    n = random.nextInt(range);
                    retry = false;
                    if (n == last) {
                        // the same value came too often in a row, pick again
                        if (repeatCount == maxRepeats) {
                            retry = true;
                        }
                    } else {
                        repeatCount = 0;
                    }
                } while (retry);
                last=n;
            }
            repeatCount++;
            return last;
        }
        /**
         * Plain draw in [0, range) from the same Random, with no repeat limit and no effect on
         * last or repeatCount.
         */
        public int nextRandom(int range){
            return random.nextInt(range);
        }
    }
    public CarouselView(Context context) {
        super(context);
    }

    /**
     * Needs alternateFrameIds at least as long as frameIds. Sizes come from the main frame's
     * bounds alone, so a night picture is shown at its day counterpart's size.
     */
    private void loadFrames(int[] frameIds, int[] alternateFrameIds) {
        Resources r = getResources();
        BitmapFactory.Options o;
        int height,width;
        int count=frameIds.length;
        frames = new BitmapDrawable[count];
       alternateFrames= new BitmapDrawable[count];

        sizes = new Point[count];
        int i=0;
        for(int fid:frameIds){
            int afid=alternateFrameIds[i];

            o=DisplayUtil.getBitmapBounds(r,fid);
            // Bounds are read first, then the width is scaled for the display and the height keeps
            // the source aspect ratio.
            width=DisplayUtil.scaleWidthRound(o.outWidth);
            height=DisplayUtil.proportionalHeight(width,o.outWidth,o.outHeight);
            sizes[i]=new Point(width, height);
            frames[i]= DisplayUtil.getCachedDrawable(r, fid);
            alternateFrames[i]= DisplayUtil.getCachedDrawable(r, afid);

            i++;
        }
    }
    /**
     * Gap between neighbours is spacing plus a draw in [0, randomRange), so randomRange must be
     * positive; spacing 40 and randomRange 60 give 40 to 99.
     */
    private int nextGap(){
        return spacing+ picker.nextRandom(randomRange);
    }
    /**
     * Adds a whole-percent share of this view's layout height to topOffset; height 300 and a draw
     * of 40 give topOffset + 120. Needs the layout params set in setup.
     */
    private int topY(){
        return (int)(topOffset + ( getLayoutParams().height *picker.nextRandom(100)/100f));
    }
    private void applyFrame(CarouselItemView item){
        DisplayUtil.setBackgroundDrawable(item,daytime? frames[item.frameIndex] : alternateFrames[item.frameIndex]);
    }
    public void setRecycle(boolean recycle){
        this.recycle=recycle;
    }
    /**
     * Must run before the view ticks, since the other methods read the arrays it fills. The frames
     * parameter shadows the drawable field: itemCount counts the ids, while the picker below reads
     * this.frames after loadFrames has replaced it.
     */
    public void setup(int width,int height,  int[] frames,int[] alternateFrames, float baseScale,  double speed,int spacing, int randomRange, int totalBubbleWidth) {
        daytime=true;
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(width, height, Gravity.START | Gravity.TOP);
        setLayoutParams(lp);
        itemCount=frames.length;

        items=new CarouselItemView[itemCount];
        this.spacing=spacing;
        this.randomRange=randomRange;
        // Kept in fields so resetSpeed can restore them after setSpeed or applyTimeScale.
        this.baseScale=baseScale;
        this.speed=speed;
        AnimatedFrames model=new AnimatedFrames();
        model.setTargetScaleAndAngle(baseScale, speed);
        // The model starts with dirty false; setRunning later passes its own flag to setDirty.
        model.setDirty(false);
        setModels(model);
        loadFrames(frames, alternateFrames);
        picker = new NoRepeatRandom(this.frames.length,2);
        // Items are laid from x = totalBubbleWidth, and each next x adds the item's width and a
        // gap; offset 0, widths 200 and gaps 50 give 0, 250, 500.
        int startingOffset=totalBubbleWidth;
        CarouselItemView newItem;

        for(int i=0;i<itemCount;i++){

            newItem=new CarouselItemView(getContext());
            // The picker's first call returns 0, so the first item shows frame 0.
            newItem.frameIndex=picker.next();
            Point s=sizes[newItem.frameIndex];

            FrameLayout.LayoutParams lpf=new FrameLayout.LayoutParams(s.x, s.y, Gravity.START | Gravity.TOP);
            applyFrame(newItem);
            items[i]=newItem;
            int nextX;
            int nextGap=nextGap();
            float nextY=topY();
            nextX=startingOffset;

            newItem.setX(nextX);
            newItem.setY((int) nextY);
            startingOffset+=s.x+nextGap;

            newItem.setLayerType(View.LAYER_TYPE_HARDWARE,null);
            newItem.setLayoutParams(lpf);
            addView(newItem);

            // New items count as on screen, so onProgress starts checking them for leaving view.
            newItem.state.set(1);
        }
        // The rightmost item is the predecessor for the first recycled one.
        lastIndex=items.length-1;
    }

    /**
     * Clears item backgrounds at once, but recycles the bitmaps later on the main thread. Once
     * that runs, the frames can no longer be drawn, so setDaytime or repositioning must not
     * follow.
     */
    public synchronized void release(ViewRegistry gameLoop){
        for( CarouselItemView v:items){
            DisplayUtil.setBackgroundDrawable(v,null);
        }
        Handler mainHandler = new Handler(getContext().getMainLooper());

        Runnable myRunnable = new Runnable() {

            @Override
            public void run() {

                for(BitmapDrawable d:frames){
                    DisplayUtil.recycleBitmap(d.getBitmap());
                }
                for(BitmapDrawable d:alternateFrames){
                    DisplayUtil.recycleBitmap(d.getBitmap());
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    public synchronized void stepScroll(){

        setScrollX(getScrollX()+scrollStep);
        AnimatedFrames model=getCurrentModelInUse();
        model.resetIdleTicks();
    }
    public synchronized void applyTimeScale(float scale){
        AnimatedFrames model=getCurrentModelInUse();

        // The scale value is passed as the model's target angle, not as its scale.
        model.setTargetAngle(scale);
    }

    /**
     * Swaps every item to the matching drawable set without changing positions.
     */
    public synchronized void setDaytime(boolean daytime){
        this.daytime=daytime;
        for( CarouselItemView v:items) {
            applyFrame(v);
        }
    }
    /**
     * Restores the scale and speed given to setup, undoing setSpeed or applyTimeScale.
     */
    public void resetSpeed(){
        AnimatedFrames model=getCurrentModelInUse();
        model.setTargetScaleAndAngle(baseScale, speed);
    }
    /**
     * Values are not stored, so a later resetSpeed goes back to setup's values.
     */
    public synchronized void setSpeed(float baseScale, double speed ) {
        AnimatedFrames model=getCurrentModelInUse();

        model.setTargetScaleAndAngle(baseScale, speed);
    }

    private static class CarouselItemView extends androidx.appcompat.widget.AppCompatImageView {
        /**
         * Position relative to the scroll offset, chosen in setAngle and applied in
         * repositionItem.
         */
        int targetX;
        int targetY;
        /**
         * Index into frames, alternateFrames and sizes.
         */
        int frameIndex;
        // 1: on screen, 2: scrolled out, 3: waiting to be repositioned
        AtomicInteger state=new AtomicInteger();
        public CarouselItemView(Context context) {
            super(context);
        }

    }
    /**
     * Second half of recycling: the picture chosen in setAngle is shown here and the layout is
     * resized to it. The target is then offset by the current scroll; targetX 2270 with scrollX
     * -3840 sets x to -1570.
     */
    public synchronized void repositionItem(CarouselItemView newItem){
        if(running.get()) {
            applyFrame(newItem);
            FrameLayout.LayoutParams lpf = (FrameLayout.LayoutParams) newItem.getLayoutParams();
            Point s = sizes[newItem.frameIndex];
            lpf.width = s.x;
            lpf.height = s.y;
            newItem.setLayoutParams(lpf);
            newItem.setX(newItem.targetX + getScrollX());
            newItem.setY(newItem.targetY + getScrollY());


        }
    }
    @Override
    public void onProgress(double d) {
        if(running.get()) {
            super.onProgress(d);

            CarouselItemView item;
            // Read once per tick. An item counts as gone when its right edge is at or left of this
            // value; x 100, width 200 and scroll 300 give 0.
            float checkX=getScrollX();
            for (int i = 0; i < itemCount; i++) {
                // Stops mid-loop if setRunning(false) arrives from another thread.
                if(!running.get()){
                    return;
                }
                item = items[i];
                int state=item.state.get();
                if (state==1) {
                    if (item.getX()+item.getWidth() - checkX <= 0) {
                        Log.d("dd", "publish: out of scree");
                        item.state.set(2);
                    }

                }
                else if(state==3){
                    repositionItem(item);

                    // Back in state 1, the item is checked again for leaving view from the next
                    // tick.
                    item.state.set(1);
                }
            }
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void setAngle(float a) {
        if(running.get()) {
            super.setAngle(a);

            for (int i = 0; i < itemCount; i++) {
                CarouselItemView item = items[i];
                // give items that left the screen a new frame and a place ahead
                if (running.get() && item.state.get() == 2 && recycle) {
                    // The picture is picked now, but applyFrame runs later in repositionItem on
                    // the next onProgress.
                    item.frameIndex = picker.next();
                    CarouselItemView predecessor = items[lastIndex];

                    // Uses the predecessor's width but not its x, so the target stays relative to
                    // the scroll offset; long side 1920, width 200 and gap 150 give 2270.
                    int x = DisplayUtil.screenLongSide + predecessor.getWidth() + nextGap();
                    item.targetX = x;
                    item.targetY = topY();

                    // The recycled item becomes the predecessor whose width offsets the next
                    // recycled one.
                    lastIndex=i;
                    item.state.set(3);
                }


            }
        }
    }


    @Override
    public void onStop() {

    }

    @Override
    public void onReset() {
        // Stops both ticks until setRunning(true) is called.
        running.set(false);
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onPause() {

    }
    /**
     * Passes the same flag to the model's setDirty, so the model's dirty state follows running.
     */
    public synchronized void setRunning(boolean b){
        running.set(b);
        AnimatedFrames model=getCurrentModelInUse();
        model.setDirty(b);
    }

}
