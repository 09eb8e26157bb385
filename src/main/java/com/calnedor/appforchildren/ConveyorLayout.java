/*
 * Moves three pieces leftward like a conveyor, refilling them with pictures from the selected
 * ImageSequence. initModels loads every sequence's drawables and sizes and lines the pieces up
 * from a start x. Each setAngle tick moves active pieces left by scrollSpeed, keeping their
 * previous x in offsetY. It then marks pieces past the left edge inactive, advances the current
 * sequence and places free pieces behind the last placed one. onProgress eases active pieces
 * between old and new x, and refreshes inactive ones with the sequence's current picture, making
 * them active again. setCurrentModel changes which sequence feeds the refills.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

class ConveyorLayout extends FrameLayout implements UpdateListener {
    private AtomicBoolean running=new AtomicBoolean(false);

    /**
     * Fixed at three; setAngle and initModels loop to 3 directly, so the array length and those
     * loops must change together.
     */
    private SelectableImageView pieces[]=new SelectableImageView[3];
    private int currentModelIndex;
    /**
     * Index in pieces of the piece placed last; its x and width set where the next free piece
     * goes.
     */
    private int nextPieceIndex;
    public float scrollSpeed;
    private float initialSpeed;
    private ImageSequence models[];
    /**
     * Held weakly; when the provider is gone, pieces get the day background.
     */
    private final WeakReference<DayModeProvider> backgroundProviderRef;


    /**
     * Same repeat-limited picker as in CarouselView: the first call gives 0, then the same index
     * comes at most maxRepeats times in a row.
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
         * With maxRepeats 1, as ImageSequence uses, no index follows itself after the first call:
         * a draw equal to last while repeatCount is 1 is redrawn.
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
         * Draws in [0, range) with no repeat limit; range must be positive.
         */
        public int nextRandom(int range){

            return random.nextInt(range);
        }
    }

    public ConveyorLayout(Context context, DayModeProvider backgroundProvider) {
        super(context);
        backgroundProviderRef = new WeakReference<>(backgroundProvider);

        currentModelIndex=0;
    }

    /**
     * Fills drawables and sizes for every sequence, index-aligned with frameIds. Width is scaled
     * for the display and height keeps the aspect ratio.
     */
    private void loadImages(ImageSequence[] models) {
        Resources r = getResources();
        BitmapFactory.Options o;
        int width,height;
        for(ImageSequence model:models) {

            int[] frameIds = model.frameIds;
            model.drawables = new BitmapDrawable[frameIds.length];
            model.sizes = new Point[frameIds.length];
            int i = 0;
            for (int fid : frameIds) {
                o = DisplayUtil.getBitmapBounds(r, fid);
                width = DisplayUtil.scaleWidthRound(o.outWidth);
                height = DisplayUtil.proportionalHeight(width, o.outWidth, o.outHeight);
                model.sizes[i] = new Point(width, height);

                model.drawables[i] = DisplayUtil.getDrawable(r, fid);

                i++;
            }
        }
    }

    /**
     * Synchronized with setCurrentModel, so ticks see a consistent index.
     */
    private synchronized ImageSequence currentModel() {
        return models[currentModelIndex];
    }

    @Override
    public void onProgress(double d) {
        if(running.get()) {
            int i = 0;

            for (SelectableImageView v : pieces) {
                if (v.active) {

                    // Linear blend from the previous x (offsetY) to the current one (offsetX);
                    // offsetY 500, offsetX 480 and d 0.25 give 495.
                    v.setX((float) (v.offsetX * d + v.offsetY * (1 - d)));
                } else {
                    // setAngle has already placed inactive pieces; this shows the sequence's
                    // current picture at that x and sets the piece active.
                    refreshPiece(i, v.offsetX, currentModel());
                }
                i++;
            }
        }
    }

    @Override
    public void setAngle(float a) {

        if(running.get()) {
            for (SelectableImageView v : pieces) {
                if (v.active) {
                    // Keeps the old x so onProgress can blend from it.
                    v.offsetY = v.offsetX;

                    v.offsetX -= scrollSpeed;

                    // A piece is out once its right edge is at x 0 or less, for example offsetX
                    // -310 with width 300.
                    boolean outofview = v.offsetX + v.getWidth() <= 0;

                    if (outofview) {
                        v.active = false;
                    }
                }
            }
            for (int i = 0; i < 3; i++) {

                if (!pieces[i].active) {

                    // Advances once per inactive piece, but refreshPiece later reads only the
                    // index left by the last advance.
                    currentModel().advance();
                }
            }

            ImageSequence model = currentModel();
            // place every free piece behind the last placed one
            for (int i = 0; i < 3; i++) {
                if (!pieces[i].active) {

                    SelectableImageView predecessor = pieces[nextPieceIndex];
                    // A predecessor at 1500 with width 300 and a gap of 80 puts the piece at 1880.
                    // Because offsetY equals offsetX, the piece starts without a blend.
                    float nextX = predecessor.offsetX + predecessor.getWidth() + model.nextGap();

                    SelectableImageView newPiece = pieces[i];
                    newPiece.offsetY = nextX;
                    newPiece.offsetX = nextX;
                    // Further free pieces in this tick chain behind this one.
                    nextPieceIndex = i;
                }
            }
        }
    }

    public synchronized int getCurrentModelIndex() {
        return currentModelIndex;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onReset() {
        running.set(false);
        if(pieces!=null) {
            for (SelectableImageView v : pieces)
            {
                v.reset();

            }
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onPause() {

    }


    /**
     * The first piece starts at the screen's long side.
     */
    public void setModels(ImageSequence[] models,  float speed) {
            int startingoffset=DisplayUtil.screenLongSide;

            initModels(models, speed, startingoffset);
    }

    /**
     * Holds frame ids with their loaded drawables and sizes, plus gap settings; currentIndex is
     * the picture used by the next refresh.
     */
    public static class ImageSequence {
        public int[] frameIds;
        private int baseGap;
        private int gapRandom;
        private ConveyorLayout.NoRepeatRandom picker;
        public BitmapDrawable[] drawables;
        public Point[] sizes;
        private int currentIndex;

        public int getCurrentIndex() {
            return currentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            this.currentIndex = currentIndex;
        }

        /**
         * maxRepeats 1 keeps the same picture from coming twice in a row after the first pick;
         * picks need a non-empty frameIds.
         */
        public ImageSequence(int[] frameIds,  int baseGap, int gapRandom){

            this.frameIds=frameIds;
            this.baseGap=baseGap;
            this.gapRandom=gapRandom;
            this.picker =new ConveyorLayout.NoRepeatRandom(frameIds.length,1);
        }
        /**
         * baseGap plus a draw in [0, gapRandom), so gapRandom must be positive.
         */
        private int nextGap(){
            return baseGap+ picker.nextRandom(gapRandom);
        }
        public void advance(){
            setCurrentIndex( picker.next());
        }
    }
    /**
     * Loads all sequences and lays the three pieces from startingoffset using the sequence at
     * currentModelIndex; it must run before the layout ticks with running set.
     */
    public void initModels(ImageSequence[] models,  float speed, int startingoffset) {
        this.models=models;
        this.scrollSpeed=speed;
        this.initialSpeed=speed;
        loadImages(models);
        ImageSequence model= currentModel();
        SelectableImageView newPiece;
        int nextX=startingoffset;
        for(int i=0;i<3;i++){
            newPiece= new SelectableImageView(getContext());
            // Draws from the picker directly, so currentIndex keeps its previous value until the
            // first advance; the first draw is 0.
            int index=model.picker.next();
            BitmapDrawable d=model.drawables[index];
            Point s=model.sizes[index];
            newPiece.setLayoutParams(new FrameLayout.LayoutParams(s.x, s.y, Gravity.START | Gravity.BOTTOM));
            newPiece.setSavedBackground( d);
            DayModeProvider backgroundProvider = backgroundProviderRef.get();
            newPiece.setBackground(backgroundProvider == null || backgroundProvider.isDay());
            pieces[i]=newPiece;

            newPiece.setX(nextX);
            newPiece.offsetY=(nextX);
            newPiece.offsetX=(nextX);
            // Start 1920, width 300 and gap 80 put the next piece at 2300.
            nextX+=s.x+model.nextGap();
            newPiece.setLayerType(View.LAYER_TYPE_HARDWARE,null);
            addView(newPiece);
            newPiece.setActive(true);
        }

        // The last piece laid is the predecessor for the first refill.
        nextPieceIndex =pieces.length-1;

    }
    public synchronized void setCurrentModel(int i) {
        // Out-of-range indexes are ignored, keeping the current sequence.
        if(i<0||i>=models.length){
            return;
        }
        currentModelIndex=i;
        Log.d("dd", "setCurrentModel: currentModel incex "+i);
    }
    public void setRunning(boolean b){
        running.set(b);
    }

    /**
     * Resizes the layout to the new picture, since sizes differ between frames, and chooses the
     * day or night background from the provider.
     */
    public void refreshPiece(int i, float nextX, ImageSequence model) {
        SelectableImageView newPiece=pieces[i];
        BitmapDrawable d=model.drawables[model.getCurrentIndex()];
        Point s=model.sizes[model.getCurrentIndex()];
        newPiece.setSavedBackground( d);

        LayoutParams lp=(LayoutParams) newPiece.getLayoutParams();
        lp.width=s.x;
        lp.height=s.y;
        newPiece.setLayoutParams(lp);

        newPiece.setX(nextX);
        DayModeProvider backgroundProvider = backgroundProviderRef.get();
        newPiece.setBackground(backgroundProvider == null || backgroundProvider.isDay());
        newPiece.setActive(true);
    }

}
