/*
 * A touch listener that follows one pointer from down to up and calls onTap when that same pointer
 * lifts. A cancel clears the press without a tap. Pressing can tint the view with pressColor; the
 * tint is restored to transparent on release or cancel only when both highlight flags are set.
 */
package com.calnedor.appforchildren;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public abstract class PressReleaseListener implements View.OnTouchListener {
    private int activePointerId;
    private boolean pressed;
    private final boolean highlightOnPress;
    private int restoreColor;
    private boolean highlightOnRelease;
    private int pressColor;

    public PressReleaseListener() {
        // The default constructor applies no tint on press or release.
        this(false, false);
    }

    public PressReleaseListener(boolean highlightOnPress, boolean highlightOnRelease) {
        this.highlightOnRelease = highlightOnRelease;
        this.highlightOnPress = highlightOnPress;
        pressed = false;
        activePointerId = -1;
        restoreColor = Color.TRANSPARENT;
        pressColor = 0x99000000;
    }

    public abstract void onTap(View view);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int pid = event.getPointerId(event.getActionIndex());
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                // Any down, including an extra finger, takes over activePointerId, so the last
                // finger down owns the tap.
                activePointerId = pid;
                if (highlightOnPress) {
                    HighlightTouchListener.tintView(view, pressColor);
                }

                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                // An up from a different pointer is ignored but still reported as handled.
                if (pid == activePointerId) {
                    if (pressed) {
                        onTap(view);
                    }
                    pressed = false;
                    activePointerId = -1;
                    if (highlightOnPress && highlightOnRelease) {
                        HighlightTouchListener.tintViewNullable(view, restoreColor);
                    }
                }
                handled = true;

                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pid == activePointerId) {
                    if (pressed) {
                        onTap(view);
                    }
                    pressed = false;
                    activePointerId = -1;
                    if (highlightOnPress && highlightOnRelease) {
                        HighlightTouchListener.tintViewNullable(view, restoreColor);
                    }
                }
                handled = true;

                break;
            // Moves are not consumed and never cancel the press, so a finger that slides off the
            // view still taps on release.
            case MotionEvent.ACTION_MOVE:

                break;

            case MotionEvent.ACTION_CANCEL:
                if (highlightOnPress && highlightOnRelease) {
                    HighlightTouchListener.tintViewNullable(view, restoreColor);
                }
                pressed = false;
                activePointerId = -1;
                handled = true;
                break;
        }

        return handled;

    }
}
