/*
 * Scrolls three image tiles sideways in either direction along the bottom of a frame. A tile that
 * moves two of its widths past either edge is sent to the far end of the row. init loads the
 * drawables, lays the tiles out left to right from startX and records tiles 0 and 2 as leftIndex
 * and rightIndex. Each setAngle call shifts active tiles by speed, keeps the prior x in offsetY,
 * and for a tile that left picks nextDrawable, places the tile beyond the opposite end and rotates
 * the two end indices. onProgress blends the drawn x between offsetY and offsetX and reskins
 * inactive tiles through resetTile, and neither update acts before setRunning(true).
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

class ScrollingTileLayout extends FrameLayout implements UpdateListener {

    /**
     * Subtracted from offsetX each step: positive values move tiles left, negative values move
     * them right.
     */
    public float speed;
    private RandomTileSequence sequence;

    private int minGap;
    private int gapRange;
    private float scale = 1f;
    private BitmapDrawable[] drawables;
    private Point[] sizes;

    /**
     * leftIndex and rightIndex name the tiles at the two ends of the row; recycling uses them as
     * anchors.
     */
    private int leftIndex;
    private int rightIndex;
    /**
     * Drawable picked when a tile last left the screen; onProgress hands it to resetTile.
     */
    private int nextDrawable;

    private final WeakReference<DayModeProvider> listener;
    private AtomicBoolean running = new AtomicBoolean(false);
    private SelectableImageView[] tiles = new SelectableImageView[3];


    public ScrollingTileLayout(Context context, final DayModeProvider listener) {
        super(context);
        this.listener = new WeakReference<>(listener);
    }

    private void loadBitmaps(int[] resIds) {

        // load drawables from resouces
        Resources res = getResources();

        drawables = new BitmapDrawable[resIds.length];
        sizes = new Point[resIds.length];
        int i = 0;
        for (int resId : resIds) {
            BitmapFactory.Options opt = DisplayUtil.getBitmapBounds(res, resId);
            int width = DisplayUtil.scaleWidthRound(opt.outWidth);
            int height = DisplayUtil.proportionalHeight(width, opt.outWidth, opt.outHeight);
            sizes[i] = new Point(width, height);
            drawables[i] = DisplayUtil.getDrawable(res, resId);
            ++i;
        }
    }

    /**
     * Gap in [minGap, minGap + gapRange); gapRange must be positive for Random.nextInt.
     */
    private int nextGap() {
        return minGap + sequence.randomBelow(gapRange);
    }

    @Override
    public void onProgress(double position) {

        if (running.get()) {

            SelectableImageView[] tiles = this.tiles;
            for (int i = 0, count = tiles.length; i < count; ++i) {
                SelectableImageView tile = tiles[i];
                // The drawn x blends offsetY, the x before the step, with offsetX, the x after it:
                // 200 and 180 at position 0.5 give 190.
                if (tile.active) {

                    // animate movement

                    tile.setX((float) ((double) tile.offsetX * position + (double) tile.offsetY * (1.0 - position)));

                } else {

                    // the tile is off-screen: reuse it with the next drawable

                    resetTile(i, tile.offsetX, nextDrawable);
                }
            }
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void setAngle(float angle) {
        if (running.get()) {

            SelectableImageView[] tiles = this.tiles;
            for (int i = 0, count = tiles.length; i < count; ++i) {

                SelectableImageView tile = tiles[i];
                if (tile.active) {

                    //animate the movement

                    tile.offsetY = tile.offsetX;
                    tile.offsetX -= speed;

                    // Both tests measure from x 0 in units of the tile's own width: a 300-wide
                    // tile counts as gone at offsetX −600 or less, or at 600 or more.
                    final boolean movedOutOfScreenToLeft = tile.offsetX + (tile.getWidth() * 2) <= 0;
                    final boolean movedOutOfScreenToRight = tile.offsetX >= tile.getWidth() * 2;
                    if (movedOutOfScreenToLeft) {
                        tile.active = false;

                        // choose next image

                        nextDrawable = sequence.next();

                        // set new position

                        SelectableImageView newRightMost = tiles[i];
                        // Tile i goes after the current rightmost tile plus a gap and becomes
                        // rightIndex, while leftIndex advances modulo 3: with left 0 and right 2,
                        // tile 0 leaving gives left 1 and right 0.
                        SelectableImageView currentRightMost = tiles[rightIndex];
                        float x = currentRightMost.offsetX + currentRightMost.getWidth() + nextGap();


                        // Both offsets get the same x, so onProgress draws the tile there at once
                        // instead of sweeping it across the row.
                        newRightMost.offsetY = x;
                        newRightMost.offsetX = x;

                        leftIndex = ++leftIndex % 3;
                        rightIndex = i;
                        Log.d("dd", "update: movedOutOfScreenToleft currentRightMostIndex " + rightIndex + ", currentLeftMostIndex " + leftIndex);

                    } else if (movedOutOfScreenToRight) {
                        tile.active = false;

                        // choose next background

                        nextDrawable = sequence.next();

                        // set new position

                        SelectableImageView currentLeftMost = tiles[leftIndex];
                        // Mirror case: tile i goes before the current leftmost, at its offsetX
                        // minus its width minus a gap. rightIndex steps back with 0 wrapping to 2,
                        // and leftIndex becomes i: with left 0 and right 2, tile 2 leaving gives
                        // right 1 and left 2.
                        SelectableImageView newLeftMost = tiles[i];
                        float x = currentLeftMost.offsetX - currentLeftMost.getWidth() - nextGap();

                        newLeftMost.offsetY = x;
                        newLeftMost.offsetX = x;

                        rightIndex = --rightIndex >= 0 ? rightIndex : 2;
                        leftIndex = i;
                        Log.d("dd", "update: movedOutOfScreenToRight currentRightMostIndex " + rightIndex + ", currentLeftMostIndex " + leftIndex);

                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
    }

    /**
     * Each tile starts at the previous start plus that tile's width and nextGap: startX 0 with
     * widths 300 and gaps 50 gives 0, 350 and 700.
     */
    public void init(int[] resIds, float speed, int minGap, int gapRange, int startX) {
        this.minGap = minGap;
        this.gapRange = gapRange;
        this.speed = speed;
        this.scale = speed;

        // load background images
        loadBitmaps(resIds);
        sizes = sizes;

        // initialize the three tiles

        sequence = new RandomTileSequence(drawables.length, 2);
        for (int i = 0; i < 3; ++i) {
            SelectableImageView tile = new SelectableImageView(getContext());

            // choose next background

            int index = sequence.next();
            BitmapDrawable bg = drawables[index];
            Point size = sizes[index];

            tile.setLayoutParams(new LayoutParams(size.x, size.y, Gravity.START | Gravity.BOTTOM));
            tile.setSavedBackground(bg);

            // set night/day background
            final DayModeProvider provider = listener.get();
            // Day background when no provider is attached or it reports day.
            tile.setBackground(provider == null || provider.isDay());

            tile.setLayerType(LAYER_TYPE_HARDWARE, null);

            // set starting position

            tiles[i] = tile;
            int gap = nextGap();
            float x = startX;

            tile.setX(x);
            tile.offsetY = x;
            tile.offsetX = x;

            // start of next tile

            startX += size.x + gap;
            tile.setLayerType(LAYER_TYPE_HARDWARE, null);

            addView(tile);
            tile.setActive(true);
        }

        // After init, tile 0 is leftmost and tile 2 rightmost.
        leftIndex = 0;
        rightIndex = 2;
    }

    /**
     * Stops updates and resets each tile; init must have run, since the tile slots hold null until
     * then.
     */
    @Override
    public void onReset() {
        running.set(false);
        final SelectableImageView[] tiles = this.tiles;
        if (tiles != null) {
            for (SelectableImageView tile : tiles) {
                tile.reset();
            }
        }
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onPause() {
    }

    public void setRunning(boolean running) {
        this.running.set(running);
    }

    /**
     * Reskins the tile with the drawable, sizes its layout params to that drawable's stored size,
     * moves it to x and marks it active.
     */
    public void resetTile(int index, float x, int drawableIndex) {

        // reset all tile properties to re-use

        final SelectableImageView tile = tiles[index];

        // set new bitmap
        tile.setSavedBackground(drawables[drawableIndex]);

        // adjust size

        final FrameLayout.LayoutParams params = (LayoutParams) tile.getLayoutParams();
        Point size = sizes[drawableIndex];
        params.width = size.x;
        params.height = size.y;
        tile.setLayoutParams(params);

        tile.setX(x);

        // set night/day background

        final DayModeProvider provider = listener.get();
        tile.setBackground(provider == null || provider.isDay());
        tile.setActive(true);
    }

    public static class RandomTileSequence {
        private final int size;
        private final int maxRepeats;

        private Random random = new Random();
        private boolean first;
        private int lastIndex;
        private int repeatCount;

        public RandomTileSequence(int size, int maxRepeats) {
            this.random = new Random();
            this.first = true;
            this.lastIndex = 0;
            this.repeatCount = 0;
            this.size = size;
            this.maxRepeats = maxRepeats;
        }

        /**
         * The first call returns 0. Later calls draw again only while the pick equals lastIndex
         * and that index has already been returned maxRepeats times in a row, so with maxRepeats 2
         * no index appears three times in a row.
         */
        public int next() {
            if (first) {
                first = false;
                lastIndex = 0;
            } else {
                boolean repeat;
                do {
                    int nextIndex = random.nextInt(this.size);
                    if (nextIndex == lastIndex) {
                        repeat = (repeatCount == maxRepeats);
                    } else {
                        repeatCount = 0;
                        repeat = false;
                    }

                    if (!repeat) {
                        lastIndex = nextIndex;
                    }
                } while (repeat);
            }

            // Counts how many times in a row lastIndex has been returned; it was zeroed above when
            // the index changed.
            ++repeatCount;
            return lastIndex;
        }

        public int randomBelow(int max) {
            return random.nextInt(max);
        }
    }
}
