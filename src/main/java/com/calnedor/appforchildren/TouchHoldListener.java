/*
 * Turns the touch stream on one view into press, long-press, release and cancel callbacks for one
 * tracked pointer, tinting the view while it is held. A down inside the view's visible area claims
 * the pointer, tints the view and posts the long press on the handler. Lifting that pointer,
 * dragging it out of the area or a cancel event clears the pending long press and ends the press.
 * Subclasses supply the four callbacks.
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

public abstract class TouchHoldListener implements View.OnTouchListener {
    private boolean restoreTintOnRelease;
    private boolean pressed;
    /**
     * Id of the one pointer being tracked, or INVALID_POINTER_ID when none; up events of other
     * pointers are ignored.
     */
    private int activePointerId;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this listener. It
     * holds both the long press and the delayed tint, so removeCallbacksAndMessages(null) drops
     * both.
     */
    private Handler handler;
    /**
     * Milliseconds from press to onLongPressed.
     */
    private int longPressDelay = 500;
    private int feedbackDelay;
    /**
     * Color 0 is fully transparent, and SRC_ATOP with a transparent color leaves the drawable as
     * drawn, so applying it clears the visible tint.
     */
    private int normalTint;
    private int pressedTint;

    public TouchHoldListener(boolean restoreTintOnRelease) {
        this.restoreTintOnRelease = restoreTintOnRelease;
        pressed = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        normalTint = 0;
        // semi-transparent black (0x99000000)
        pressedTint = 0x99000000;
        handler = new Handler();
    }

    /**
     * Filters the background if there is one, else an ImageView's drawable, else nothing; the view
     * is invalidated either way, and a null view is skipped.
     */
    public static void applyTintSafe(View view, int tint) {
        if (view != null) {
            if (view.getBackground() != null) {
                Drawable background = view.getBackground();
                background.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                Drawable background = ((ImageView) view).getDrawable();
                background.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            }
            view.invalidate();
        }
    }

    /**
     * Same as applyTintSafe without the null check on the view.
     */
    public static void applyTint(View view, int tint) {
        if (view.getBackground() != null) {
            Drawable background = view.getBackground();
            background.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable background = ((ImageView) view).getDrawable();
            background.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        }
        view.invalidate();
    }

    public abstract void onReleased();

    public abstract void onLongPressed();

    public abstract void onPressed();

    public abstract void onCancelled();

    public void setLongPressDelay(int longPressDelay) {
        this.longPressDelay = longPressDelay;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        // For POINTER_DOWN and POINTER_UP this is the pointer that changed; other actions give
        // index 0.
        final int index = event.getActionIndex();
        final int pointerId = event.getPointerId(index);
        Rect rect = new Rect();
        Point offset = new Point();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (index < 0) {
                    return false;
                }
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                // The visible rectangle comes back in global coordinates, with the view's global
                // origin in offset. Subtracting offset moves it to view coordinates, as getX and
                // getY use. A clipped left edge is then moved to 0 with its width kept, so local
                // 20 to 120 becomes 0 to 100.
                boolean offsetViaGlobal = view.getGlobalVisibleRect(rect, offset);
                rect.offset(-offset.x, -offset.y);
                if (offsetViaGlobal && rect.left > 0) {
                    rect.right -= rect.left;
                    rect.left = 0;
                }

                // A down outside the visible area returns false and leaves any tracked pointer as
                // it is.
                if (rect.contains(x, y)) {
                    pressed = true;
                    activePointerId = pointerId;
                    // Clears a long press left from an earlier press so at most one is pending.
                    handler.removeCallbacksAndMessages(null);
                    if (feedbackDelay > 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyTint(view, pressedTint);
                            }
                        }, 200);
                    } else {
                        applyTint(view, pressedTint);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onLongPressed();
                        }
                    }, longPressDelay);
                    onPressed();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only the tracked pointer ends the press. The pending long press is removed
                // first; if it already fired, onReleased still follows.
                if (pointerId == activePointerId) {
                    handler.removeCallbacksAndMessages(null);
                    if (pressed) {
                        onReleased();
                        // When restoreTintOnRelease is false, the pressed tint is kept after
                        // release; when it is true, the normal tint is restored.
                        if (!restoreTintOnRelease) {
                            applyTint(view, pressedTint);
                        } else {
                            applyTintSafe(view, normalTint);
                        }
                    } else {
                        applyTintSafe(view, normalTint);
                    }
                    pressed = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    boolean contains;
                    offsetViaGlobal = view.getGlobalVisibleRect(rect, offset);
                    rect.offset(-offset.x, -offset.y);
                    if (offsetViaGlobal && rect.left > 0) {
                        rect.right -= rect.left;
                        rect.left = 0;
                    }
                    // Gives -1 when the tracked pointer is gone from the event. Tracking is then
                    // dropped without onCancelled or a tint reset, since neither branch below
                    // matches.
                    int indexOfActive = event.findPointerIndex(activePointerId);
                    if (indexOfActive < 0) {
                        pressed = false;
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                        contains = false;
                    } else {
                        contains = rect.contains((int) event.getX(indexOfActive), (int) event.getY(indexOfActive));
                    }
                    if (!pressed && contains) {
                        pressed = true;
                        applyTint(view, pressedTint);
                    } else if (pressed && !contains) {
                        handler.removeCallbacksAndMessages(null);
                        applyTintSafe(view, normalTint);
                        pressed = false;
                        activePointerId = MotionEvent.INVALID_POINTER_ID;
                        onCancelled();
                    }
                    return true;
                }
                return false;
            // Runs onCancelled even when no press was active.
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacksAndMessages(null);
                applyTintSafe(view, normalTint);
                pressed = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                onCancelled();
                return true;
            default:
                return false;
        }
    }
}
