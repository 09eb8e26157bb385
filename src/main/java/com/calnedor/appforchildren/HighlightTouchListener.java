/*
 * Darkens a touched view while a finger is on it and reports a completed tap through the abstract
 * onPressed. onTouch follows one pointer: a down inside the view's visible area records its id and
 * applies highlightColor, and a move that leaves the area drops the tracking and restores
 * normalColor. An up from the tracked pointer posts onPressed through the shared Handler. The
 * static tint helpers put a SRC_ATOP color filter on the view's background, or on an ImageView's
 * source drawable when there is no background.
 */
package com.calnedor.appforchildren;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class HighlightTouchListener implements View.OnTouchListener {

    /**
     * Default 0x99000000 is semi-transparent black; under SRC_ATOP it darkens only the drawable's
     * opaque pixels.
     */
    private int highlightColor;
    /**
     * Default 0x00000000 is fully transparent, so a SRC_ATOP filter with it leaves the drawable
     * looking unchanged.
     */
    private int normalColor;

    private boolean pressed;
    private boolean persistent;
    /**
     * Id of the pointer being followed, or INVALID_POINTER_ID when none; a later pointer that goes
     * down inside the view replaces it.
     */
    private int activePointer;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the listener.
     */
    private Handler handler;

    private int delay;

    public HighlightTouchListener() {
        this(false);
    }

    public HighlightTouchListener(boolean persistent) {
        this.persistent = persistent;
        this.pressed = false;
        this.activePointer = MotionEvent.INVALID_POINTER_ID;
        this.normalColor = 0x00000000;
        this.highlightColor = 0x99000000;
        this.handler = new Handler();
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    public void setHighlightDelayed(boolean delayed) {
        // Only on or off matters: the posted tint in onTouch waits a fixed 200 ms whenever delay
        // is positive.
        this.delay = delayed ? 200 : 0;
    }

    public abstract void onPressed(final View v);

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // For down and up actions the action index names the pointer that changed; for ACTION_MOVE
        // it is 0, which is why the move case looks up activePointer instead.
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Rect rect = new Rect();
                Point location = new Point();
                if (index >= 0) {
                    int x = (int) event.getX(index);
                    int y = (int) event.getY(index);

                    // getGlobalVisibleRect fills rect in screen coordinates and location with the
                    // view's screen origin; subtracting location puts rect into the view's own
                    // coordinates, the same space as getX and getY.
                    final boolean globalMapping = v.getGlobalVisibleRect(rect, location);
                    rect.offset(-location.x, -location.y);

                    // A view clipped on its left gives a positive rect.left; the rect is slid back
                    // to start at 0 with its width kept, so left 40 and right 200 become 0 and
                    // 160.
                    if (globalMapping && rect.left > 0) {

                        rect.right -= rect.left;
                        rect.left = 0;
                    }
                    if (rect.contains(x, y)) {
                        pressed = true;
                        activePointer = pointerId;

                        if (delay > 0) {
                            // Removes any earlier pending tint or callback, so only the latest
                            // delayed highlight runs.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tintView(v, highlightColor);
                                }
                            }, 200);
                        } else {
                            tintView(v, highlightColor);
                        }

                        // Returning true claims the gesture so later move and up events reach this
                        // listener; a down outside the rect returns false.
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                if (activePointer != MotionEvent.INVALID_POINTER_ID) {
                    Rect rect = new Rect();
                    boolean contains;
                    Point location = new Point();

                    final boolean globalMapping = v.getGlobalVisibleRect(rect, location);
                    rect.offset(-location.x, -location.y);

                    if (globalMapping && rect.left > 0) {
                        rect.right -= rect.left;
                        rect.left = 0;
                    }

                    // A negative index means the tracked pointer is not in this event; tracking
                    // then ends below without retinting.
                    int pointerIndex = event.findPointerIndex(activePointer);
                    if (pointerIndex >= 0) {
                        int x = (int) event.getX(pointerIndex);
                        int y = (int) event.getY(pointerIndex);
                        contains = rect.contains(x, y);

                        if (!pressed && contains) {
                            pressed = true;
                            tintView(v, highlightColor);
                            return true;
                        }
                        // Tracking continues while the pointer is unpressed and outside, or
                        // pressed and still inside; only a pressed pointer that has left the rect
                        // falls through.
                        if (!pressed || contains) {
                            return true;
                        }
                        // The finger left the view: the pending highlight is cancelled, the normal
                        // color restored and tracking cleared, so this touch can no longer reach
                        // onPressed.
                        handler.removeCallbacksAndMessages(null);
                        tintViewNullable(v, normalColor);
                    }

                    pressed = false;
                    activePointer = MotionEvent.INVALID_POINTER_ID;
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                handler.removeCallbacksAndMessages(null);
                tintViewNullable(v, normalColor);
                pressed = false;
                activePointer = MotionEvent.INVALID_POINTER_ID;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                if (pointerId == activePointer) {
                    // Cancels a highlight still waiting on its delay, so it cannot land after the
                    // release.
                    handler.removeCallbacksAndMessages(null);

                    if (pressed) {

                        // With persistent true the tint is cleared on release; with persistent
                        // false highlightColor stays applied after the tap.
                        if (persistent) {
                            tintViewNullable(v, normalColor);
                        } else {
                            tintView(v, highlightColor);
                        }

                        // notify after a short delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onPressed(v);
                            }
                        }, 1);

                    } else {
                        tintViewNullable(v, normalColor);
                    }

                    pressed = false;
                    activePointer = MotionEvent.INVALID_POINTER_ID;
                    return true;
                } else {
                    // Ups from other pointers are not consumed.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Null-tolerant twin of tintView: it skips a null view, while tintView dereferences its view
     * at once.
     */
    public static void tintViewNullable(View view, int normalFilterColor) {
        if (view != null) {
            if (view.getBackground() != null) {
                Drawable background = view.getBackground();
                background.setColorFilter(normalFilterColor, PorterDuff.Mode.SRC_ATOP);

            } else if (view instanceof ImageView) { //null - check for Image Source

                ImageView imgView = (ImageView) view;
                if (imgView.getDrawable() != null) {

                    Drawable imgSrc = imgView.getDrawable();
                    imgSrc.setColorFilter(normalFilterColor, PorterDuff.Mode.SRC_ATOP);
                }
            }

            view.invalidate();
        }
    }

    public static void tintView(View view, int pressedFilterColor) {
        if (view.getBackground() != null) {
            Drawable background = view.getBackground();
            background.setColorFilter(pressedFilterColor, PorterDuff.Mode.SRC_ATOP);

        } else if (view instanceof ImageView) { //null - check for Image Source

            ImageView imgView = (ImageView) view;
            if (imgView.getDrawable() != null) {

                Drawable imgSrc = imgView.getDrawable();
                imgSrc.setColorFilter(pressedFilterColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        view.invalidate();
    }
}
