/*
 * Scrolls three image tiles leftward along the bottom of a frame and sends each tile that passes
 * the left edge back to the right end of the row. setup, or init, loads the drawables, places the
 * tiles side by side from a start x and marks the last tile as rightmost through nextIndex. Each
 * setAngle call is one step: active tiles shift left by speed with their prior x kept in offsetY,
 * and tiles that left the screen are placed after the rightmost tile. onProgress then blends each
 * tile's drawn x between its old and new position and reskins inactive tiles with drawIndex.
 * Neither update acts before setRunning(true), and both need setup to have filled tiles.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

class OverlayView extends FrameLayout implements UpdateListener {

    /**
     * Pixels each active tile moves per setAngle step.
     */
    public float speed;
    private RandomSlotSequence sequence;

    private int gapMin;
    private int gapRange;
    private float scale = 1f;
    private BitmapDrawable[] drawables;
    private Point[] sizes;
    /**
     * Drawable picked by the latest setAngle step for tiles that went off-screen; onProgress
     * passes it to resetTile.
     */
    private int drawIndex;
    /**
     * Index of the rightmost tile, which a recycled tile is placed after.
     */
    private int nextIndex;
    /**
     * Held weakly; once the provider is gone the tiles get day backgrounds.
     */
    private final WeakReference<DayModeProvider> listener;

    public OverlayView(Context context, final DayModeProvider listener) {
        super(context);
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Fills drawables and sizes at matching indices; each width comes from
     * DisplayUtil.scaleWidthRound of the bitmap bounds and the height from proportionalHeight with
     * that width and the original bounds.
     */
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
     * Gap in [gapMin, gapMin + gapRange); gapRange must be positive because Random.nextInt rejects
     * a bound of 0 or less. For gapMin 40 and gapRange 60 the result lies in 40 to 99.
     */
    private int nextGap() {
        return gapMin + sequence.randomBelow(gapRange);
    }

    @Override
    public void onProgress(double position) {

        if (running.get()) {

            SelectableImageView[] tiles = this.tiles;
            for (int i = 0, count = tiles.length; i < count; ++i) {
                SelectableImageView tile = tiles[i];
                // offsetY is the x before the last step and offsetX the x after it, and position
                // blends them: offsetY 100, offsetX 90 and position 0.25 give x = 90·0.25 +
                // 100·0.75 = 97.5.
                if (tile.active) {

                    // animate movement

                    tile.setX((float) ((double) tile.offsetX * position + (double) tile.offsetY * (1.0 - position)));

                } else {

                    // the tile is off-screen: reuse it with the next drawable

                    resetTile(i, tile.offsetX, drawIndex);
                }
            }
        }
    }

    @Override
    public void onStart() {
    }

    long lastTime = -1;

    int historyCount = 0;
    int historySize = 200;
    float[] history = new float[historySize];
    int historyIndex = 0;

    boolean recording = true;

    @Override
    public void setAngle(float angle) {
        if (running.get()) {
            SelectableImageView[] tiles = this.tiles;
            for (int i = 0, count = tiles.length; i < count; ++i) {
                SelectableImageView tile = tiles[i];
                if (tile.active) {

                    // animate the movement

                    tile.offsetY = tile.offsetX;
                    tile.offsetX -= speed;

                    // The tile goes inactive once its right edge reaches x 0, meaning it is fully
                    // past the left side.
                    if (tile.offsetX + tile.getWidth() <= 0) tile.active = false;
                }
            }
            // Draws a fresh drawable index for each inactive tile; when several are inactive, only
            // the last draw stays in drawIndex.
            for (int i = 0; i <3; i++) {
                SelectableImageView tile = tiles[i];
                if (!tile.active) drawIndex = sequence.next();
            }

            for (int i = 0; i < 3; i++) {

                SelectableImageView tile = tiles[i];
                if (!tile.active) {
                    SelectableImageView previous = tiles[nextIndex];

                    // The recycled tile starts after the rightmost tile plus a gap: previous at
                    // 500 with width 300 and gap 50 puts it at 850. Both offsets get that x so
                    // onProgress draws it there without blending from its old spot.
                    float x = previous.offsetX + previous.getWidth() + nextGap();

                    tile.offsetY = x;
                    tile.offsetX = x;
                    nextIndex = i;
                }
            }
        }
    }

    @Override
    public void onStop() {
    }

    /**
     * Uses DisplayUtil.screenLongSide as the first tile's x.
     */
    public void init(int[] resIds, float speed, int gapMin, int gapRange) {
        setup(resIds, speed, gapMin, gapRange, DisplayUtil.screenLongSide);
    }

    private AtomicBoolean running = new AtomicBoolean(false);

    private SelectableImageView[] tiles = new SelectableImageView[3];

    /**
     * Stops updates and resets each tile; setup must have run, since the tile slots hold null
     * until then.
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

    /**
     * Tiles go left to right, each starting at the previous start plus that tile's width and
     * nextGap; startX 1000 with widths 300 and gaps 50 gives 1000, 1350 and 1700.
     */
    public void setup(int[] resIds, float speed, int gapMin, int gapRange, int startX) {
        this.gapMin = gapMin;
        this.gapRange = gapRange;
        this.speed = speed;
        this.scale = speed;

        // load background images
        loadBitmaps(resIds);
        sizes = sizes;

        // initialize the three tiles

        sequence = new RandomSlotSequence(drawables.length, 2);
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

        // The last tile placed is the rightmost.
        nextIndex = tiles.length - 1;
    }

    public void setRunning(boolean running) {
        this.running.set(running);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Reskins the tile with the given drawable, sizes its layout params to that drawable's stored
     * size, moves it to x and marks it active.
     */
    public void resetTile(int index, float x, int drawableIndex) {

        // reset all tile properties to re-use

        final SelectableImageView tile = tiles[index];

        // set new bitmap
        tile.setSavedBackground(drawables[drawableIndex]);

        // adjust size

        final FrameLayout.LayoutParams params = (LayoutParams) tile.getLayoutParams();
        drawables[drawableIndex].getBitmap();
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

    private static class RandomSlotSequence {

        private Random random = new Random();
        private final int size;
        private final int maxRepeats;
        private boolean first;
        private int lastIndex;
        private int repeatCount;

        public RandomSlotSequence(int size, int maxRepeats) {
            this.random = new Random();
            this.first = true;
            this.lastIndex = 0;
            this.repeatCount = 0;
            this.size = size;
            this.maxRepeats = maxRepeats;
        }

        /**
         * The first call returns 0 with no random draw. Later calls draw again while the pick
         * equals lastIndex and lastIndex has already come up maxRepeats times in a row: with
         * maxRepeats 2, after 0 and 0 a third 0 is redrawn.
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

            // Counts how many times in a row lastIndex has been returned; it was zeroed just above
            // when the index changed.
            ++repeatCount;
            return lastIndex;
        }

        public int randomBelow(int max) {
            return random.nextInt(max);
        }
    }
}
