/*
 * A full-screen FrameLayout of sprite views that is updated in two phases. setAngle advances each
 * sprite's logical x by one step of speed, and keeps the old x in previousX. It also counts down a
 * per-sprite timer that picks the next frame. onProgress then places each view between its old and
 * new x by the given ratio, and changes a background only where a frame changed. The atomic
 * running flag gates both phases, and the null check on sprites makes both phases do nothing
 * before setup and after onReset.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A screen-sized layer of small sprites (the airplane scene's night stars). While running, every
 * sprite drifts left by speed pixels per tick, wraps to the right edge once it has left the
 * screen, and twinkles by stepping through the frames at its own random pace. setAngle computes
 * the next state on the loop thread; onProgress applies it to the views on the UI thread.
 */
class AnimatedSpriteLayout extends FrameLayout implements UpdateListener {

    /**
     * Shared by all sprites; each sprite keeps only an index into this array.
     */
    private BitmapDrawable[] frames;
    private View[] sprites;
    // current and previous x of each sprite; onProgress blends between the two
    private float[] spriteX;
    private float[] previousX;
    /**
     * Per-sprite index into frames; it wraps with modulo in setAngle.
     */
    private int[] frameIndex;
    /**
     * Per-sprite countdown in ticks until the next frame, refilled from nextFrameTicks.
     */
    private int[] ticksToNextFrame;
    /**
     * Set by setAngle and cleared by onProgress, so each frame change costs one background swap
     * and not one per onProgress call.
     */
    private boolean[] frameChanged;
    /**
     * Used both as the off-screen threshold and as part of the wrap distance in setAngle.
     */
    private int spriteWidth;
    private float speed;
    private final Random random = new Random();
    private final AtomicBoolean running = new AtomicBoolean(false);

    public AnimatedSpriteLayout(Context context) {
        super(context);
    }

    /**
     * Loads frameCount frames from frameIds and places spriteCount sprites at random spots in the
     * upper 60% of the screen. Sprite size is the scaled size of the first frame. speed is in
     * screen pixels per tick.
     */
    public void setup(Context context, int[] frameIds, int frameCount, float speed, int spriteCount) {
        this.speed = speed;
        setLayoutParams(new FrameLayout.LayoutParams(DisplayUtil.screenLongSide, DisplayUtil.screenShortSide,
                Gravity.START | Gravity.TOP));

        Resources res = getResources();
        frames = new BitmapDrawable[frameCount];
        // frameIds must hold at least frameCount entries, and frameCount must be positive:
        // frameIds[0] is read below, and random.nextInt(frameCount) throws for zero.
        for (int i = 0; i < frameCount; i++) {
            frames[i] = DisplayUtil.getDrawable(res, frameIds[i]);
        }
        BitmapFactory.Options bounds = DisplayUtil.getBitmapBounds(res, frameIds[0]);
        spriteWidth = DisplayUtil.scaleWidthRound(bounds.outWidth);
        // The height follows the scaled width at the first frame's aspect ratio, so every sprite
        // keeps that frame's shape.
        int spriteHeight = DisplayUtil.proportionalHeight(spriteWidth, bounds.outWidth, bounds.outHeight);

        sprites = new View[spriteCount];
        spriteX = new float[spriteCount];
        previousX = new float[spriteCount];
        frameIndex = new int[spriteCount];
        ticksToNextFrame = new int[spriteCount];
        frameChanged = new boolean[spriteCount];
        // Top of the band where sprites may sit: 60% of the short side minus one sprite height, so
        // the lowest sprite still ends inside it. Example: short side 1080 and sprite height 40
        // give 648 - 40 = 608, so y falls in [0, 608).
        int skyHeight = (int) (DisplayUtil.screenShortSide * 0.6f) - spriteHeight;
        for (int i = 0; i < spriteCount; i++) {
            View sprite = new View(context);
            sprite.setLayoutParams(new FrameLayout.LayoutParams(spriteWidth, spriteHeight, Gravity.START | Gravity.TOP));
            frameIndex[i] = random.nextInt(frameCount);
            ticksToNextFrame[i] = nextFrameTicks();
            DisplayUtil.setBackgroundDrawable(sprite, frames[frameIndex[i]]);
            float x = random.nextInt(DisplayUtil.screenLongSide);
            spriteX[i] = x;
            // Old and new x start equal, so the first onProgress draws the sprite where it was
            // placed whatever the ratio.
            previousX[i] = x;
            sprite.setX(x);
            // Math.max keeps the bound at least 1, because nextInt throws for a non-positive bound
            // when the sprite is taller than the band.
            sprite.setY(random.nextInt(Math.max(skyHeight, 1)));
            sprites[i] = sprite;
            addView(sprite);
        }
    }

    // 12 to 47 ticks, about 0.4 to 1.6 s per frame
    private int nextFrameTicks() {
        return 12 + random.nextInt(36);
    }

    public void setRunning(boolean running) {
        this.running.set(running);
    }

    @Override
    public void setAngle(float a) {
        if (running.get() && sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                // Each tick moves the logical x left by speed. Adding screenLongSide + spriteWidth
                // on wrap makes one full cycle cover the screen width plus one sprite width.
                float x = spriteX[i] - speed;
                // Gone past the left edge: continue from just right of the screen, with no blend
                // across the jump.
                if (x + spriteWidth <= 0) {
                    x += DisplayUtil.screenLongSide + spriteWidth;
                    previousX[i] = x;
                } else {
                    previousX[i] = spriteX[i];
                }
                spriteX[i] = x;

                // Pre-decrement, so a timer of 12 switches frames on the 12th tick. Example with 3
                // frames: index 2 becomes (2 + 1) % 3 = 0.
                if (--ticksToNextFrame[i] <= 0) {
                    frameIndex[i] = (frameIndex[i] + 1) % frames.length;
                    frameChanged[i] = true;
                    ticksToNextFrame[i] = nextFrameTicks();
                }
            }
        }
    }

    @Override
    public void onProgress(double ratio) {
        if (running.get() && sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                View sprite = sprites[i];
                // Linear blend: ratio 1 gives the new x, and ratio 0 gives the old one. Example:
                // spriteX 100, previousX 103 and ratio 0.5 give 101.5.
                sprite.setX((float) (spriteX[i] * ratio + previousX[i] * (1.0 - ratio)));
                if (frameChanged[i]) {
                    frameChanged[i] = false;
                    DisplayUtil.setBackgroundDrawable(sprite, frames[frameIndex[i]]);
                }
            }
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onFinish() {
        // Only stops updates; the views and bitmaps stay until onReset.
        running.set(false);
    }

    /**
     * Stops the layer and frees its bitmaps; the backgrounds are cleared first so no sprite draws a
     * recycled bitmap.
     */
    @Override
    public void onReset() {
        running.set(false);
        if (sprites != null) {
            for (View sprite : sprites) {
                DisplayUtil.setBackgroundDrawable(sprite, null);
            }
        }
        if (frames != null) {
            for (BitmapDrawable frame : frames) {
                if (frame != null) {
                    DisplayUtil.recycleBitmap(frame.getBitmap());
                }
            }
            // With frames and sprites null, later setAngle and onProgress calls stop at their null
            // checks. The child views themselves stay attached to the layout.
            frames = null;
        }
        sprites = null;
    }
}
