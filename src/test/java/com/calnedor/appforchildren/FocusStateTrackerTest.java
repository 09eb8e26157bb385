/*
 * Checks that FocusStateTracker holds back its resume callback until the right mix of pause,
 * resume and window-focus events has arrived. onFocusEvent returns true only on the event that
 * runs the callback, and the running counter records each run. A plain pause followed by resume
 * runs it at once. Once focus is lost while paused, both resume and regained focus must arrive, in
 * either order, before it runs.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnedor.appforchildren.FocusStateTracker.FocusState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusStateTrackerTest {
    private int running;
    /**
     * The callback only counts its calls, so running shows how many times the tracker actually
     * resumed.
     */
    private final FocusStateTracker tracker = new FocusStateTracker(() -> running++);

    @Test
    public void resumeAfterPlainPauseRunsAtOnce() {
        assertFalse(tracker.onFocusEvent(FocusState.pause));
        assertTrue(tracker.isPaused());
        assertTrue(tracker.onFocusEvent(FocusState.onresume_running));
        assertFalse(tracker.isPaused());
        assertEquals(1, running);
    }

    @Test
    public void focusLostWhilePausedWaitsForFocusInEitherOrder() {
        tracker.onFocusEvent(FocusState.pause);
        tracker.onFocusEvent(FocusState.onWindowFocusChangedNotFocused);
        assertTrue(tracker.isPaused());
        // With focus lost, resume alone is not enough: the tracker keeps waiting, returns false
        // and does not run the callback.
        assertFalse(tracker.onFocusEvent(FocusState.onresume_running));
        assertEquals(0, running);
        assertTrue(tracker.onFocusEvent(FocusState.onWindowFocusChangedFocused));
        assertEquals(1, running);

        tracker.onFocusEvent(FocusState.pause);
        tracker.onFocusEvent(FocusState.onWindowFocusChangedNotFocused);
        // Second round with the other order: focus comes first and returns false, and running
        // reaches 2 only on the resume.
        assertFalse(tracker.onFocusEvent(FocusState.onWindowFocusChangedFocused));
        assertTrue(tracker.onFocusEvent(FocusState.onresume_running));
        assertEquals(2, running);
    }

    @Test
    public void pauseWhileWaitingForFocusKeepsWaiting() {
        tracker.onFocusEvent(FocusState.pause);
        tracker.onFocusEvent(FocusState.onWindowFocusChangedNotFocused);
        tracker.onFocusEvent(FocusState.onresume_running);
        // A second pause during the wait returns false and keeps the focus requirement, so the
        // later resume still runs nothing.
        assertFalse(tracker.onFocusEvent(FocusState.pause));
        assertFalse(tracker.onFocusEvent(FocusState.onresume_running));
        assertEquals(0, running);
    }
}
