/*
 * Checks that GlobalTouchController.TouchLock sends an ACTION_DOWN to the front-most enabled view
 * that contains the point, with the point translated into that view's own coordinates. Each view
 * made by the helper logs its name and the local point it got into the shared touched list. The
 * one test reorders, disables and inserts views between dispatches, then compares the whole log at
 * once.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchLockTest {
    /**
     * Shared log written by every view's listener, one "name x,y" entry per event received.
     */
    private final List<String> touched = new ArrayList<>();

    /**
     * Makes a 100x100 view that is moved to (left, top) by setX/setY rather than by layout. Its
     * listener consumes every event it is given.
     */
    private View view(String name, int left, int top) {
        View v = new View(RuntimeEnvironment.getApplication());
        v.layout(0, 0, 100, 100);
        v.setX(left);
        v.setY(top);
        v.setTag(R.integer.USE_VIEWHELPER_COORDS, new Object());
        v.setOnTouchListener((view, ev) -> {
            touched.add(name + " " + (int) ev.getX() + "," + (int) ev.getY());
            return true;
        });
        return v;
    }

    private static MotionEvent event(int action, int x, int y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void downGoesToTheTopmostEnabledViewInItsOwnCoordinates() {
        GlobalTouchController.TouchLock lock = new GlobalTouchController.TouchLock();
        View bottom = view("bottom", 0, 0);
        View top = view("top", 50, 50);
        lock.addView(bottom, true);
        lock.addView(top, true);

        assertTrue(lock.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 60, 70)));
        lock.setViewEnabled(top, false);
        lock.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 60, 70));
        lock.bringToFront(bottom);
        lock.setViewEnabled(top, true);
        lock.addViewBefore(view("under", 0, 0), top, true);
        lock.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 20));

        // Trace: (60,70) falls inside top at (50,50), giving 10,20. With top disabled the same
        // point reaches bottom as 60,70. After bottom is brought to the front, (20,20) lies only
        // inside bottom and under, and bottom gets it as 20,20.
        assertEquals(List.of("top 10,20", "bottom 60,70", "bottom 20,20"), touched);
    }
}
