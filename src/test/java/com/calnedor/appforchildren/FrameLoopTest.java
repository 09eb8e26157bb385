/*
 * Drives FrameLoop through its start, pause, unpause and release commands. FrameLoop runs a render
 * thread, ticks visitors from Choreographer frames and relays their progress to the main looper. A
 * recording AnimationCallback and UpdateListener log each lifecycle call in order, and counters
 * capture frame ticks (setAngle) and progress reports. Each test waits for the render thread
 * through its private flag, then settle() drains the messages that thread posted to the main
 * looper before the log is compared.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.calnedor.appforchildren.FocusStateTracker.FocusState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FrameLoopTest {
    /**
     * Synchronized because callbacks arrive from both the render thread and the main thread.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger ticks = new AtomicInteger();
    private final AtomicInteger progress = new AtomicInteger();
    private final FocusStateTracker tracker = new FocusStateTracker(() -> { });

    private final AnimationCallback scene = new AnimationCallback() {
        @Override public void onFrameAttached(ViewRegistry registry) { calls.add("attached"); }
        @Override public void onFrameDetached(ViewRegistry registry) { calls.add("detached"); }
        @Override public void onProgress(double p) { }
        @Override public void onFinished() { }
    };

    private final UpdateListener visitor = new UpdateListener() {
        @Override public void onFinish() { calls.add("onFinish"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onReset() { calls.add("onReset"); }
        @Override public void onProgress(double d) { progress.incrementAndGet(); }
        @Override public void setAngle(float a) { ticks.incrementAndGet(); }
    };

    @Before
    public void framesOnlyWhenTheClockMoves() {
        // The loop reposts its frame callback on every frame; with a paused Choreographer a frame
        // comes only when the test moves the clock (idleFor), not on every idle().
        ShadowChoreographer.setPaused(true);
    }

    /** Waits until the render thread runs its looper (the loop's private running flag). */
    private static void awaitRenderThread(FrameLoop loop) throws Exception {
        // The flag is read by name through reflection, so renaming that field breaks this helper
        // at run time rather than at compile time.
        Field running = FrameLoop.class.getDeclaredField("running");
        running.setAccessible(true);
        // Polls at most 400 times 5 ms, about two seconds, before the assertion fails.
        for (int i = 0; i < 400 && !running.getBoolean(loop); i++) {
            Thread.sleep(5);
        }
        assertTrue("render thread started", running.getBoolean(loop));
    }

    /** Lets messages relayed by the render thread reach the main looper and runs them. */
    private static void settle() throws InterruptedException {
        // Five rounds of sleep-then-idle give cross-thread messages time to arrive; a single idle
        // could run before the render thread has posted anything.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void commandsStartPauseAndReleaseTheVisitors() throws Exception {
        FrameLoop loop = new FrameLoop(scene, RuntimeEnvironment.getApplication());
        awaitRenderThread(loop);
        loop.addVisitor(visitor);
        settle();

        assertTrue(loop.handleCommand(CarAction.START, tracker));
        loop.handleCommand(CarAction.START, tracker);          // already running: nothing again
        loop.handleCommand(CarAction.PAUSE, tracker);
        tracker.onFocusEvent(FocusState.pause);
        loop.handleCommand(CarAction.UNPAUSE, tracker);        // tracker paused: stays paused
        tracker.onFocusEvent(FocusState.onresume_running);
        loop.handleCommand(CarAction.UNPAUSE, tracker);
        loop.handleCommand(CarAction.STOP_AND_SOFT_RELEASE, tracker);
        assertFalse(loop.handleCommand(CarAction.CREATE, tracker));

        // The log holds every call from addVisitor onward, so an extra, missing or reordered
        // callback from any of the commands above fails this one comparison.
        assertEquals(List.of("onStop", "attached", "onPause", "detached", "onStop", "attached",
                "detached", "onStart", "onFinish"), calls);
    }

    @Test
    public void visitorAddedRightAfterCreationIsDrivenUntilFullRelease() throws Exception {
        // FrameLoop times frames against System.nanoTime(); Robolectric's Choreographer stamps
        // them with its own clock. Moving that clock ahead first keeps the first gap positive (a
        // gap over one second counts as zero).
        long behind = System.nanoTime() - SystemClock.uptimeMillis() * 1000000L;
        // Example: if nanoTime is 5 s ahead of the shadow uptime, the clock moves 7 s, so
        // Choreographer stamps end up 2 s past nanoTime. If the clock is not behind, it is left
        // alone.
        if (behind > 0) {
            ShadowSystemClock.advanceBy(Duration.ofNanos(behind + 2000000000L));
        }
        FrameLoop loop = new FrameLoop(scene, RuntimeEnvironment.getApplication());
        // Here the visitor is added before the render thread is confirmed running, so registration
        // during startup is covered as well.
        loop.addVisitor(visitor);
        awaitRenderThread(loop);
        settle();

        loop.handleCommand(CarAction.START, tracker);
        // Each idleFor(17) moves the paused clock by about one frame, so one frame callback fires;
        // the short sleep lets the render thread consume it before the next step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            Thread.sleep(2);
        }
        settle();
        // ticks counts setAngle calls and progress counts onProgress calls; both must have
        // happened at least once during the twenty frames.
        assertTrue("ticks on the render thread", ticks.get() > 0);
        assertTrue("progress on the UI thread", progress.get() > 0);

        loop.handleCommand(CarAction.STOP_AND_FULL_RELEASE, tracker);
        // A full release ends the log with onReset, where the soft release in the other test ends
        // with detached, onStart and onFinish.
        assertEquals(List.of("onStop", "attached", "onStart", "onReset"), calls);
    }
}
