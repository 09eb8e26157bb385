/*
 * Runs ParentActivity under Robolectric for the UI tests and gives them a small set of gestures
 * and waits. The constructor sets the shadows up before the activity exists. It pauses the
 * Choreographer, caps clip lengths, moves the shadow clock ahead and sets touch mode, then brings
 * the activity up and gives it window focus. idle is the single way time moves: it advances the
 * shadow clock in frame-sized steps and sleeps the same amount, so the real and shadow clocks stay
 * in step. The touch helpers dispatch MotionEvents stamped with that clock straight to the
 * activity. The navigation helpers chain the touch helpers with fixed screen points and waits.
 * close must end every test, because the activity's threads otherwise outlive it.
 */
package com.calnedor.appforchildren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part under Robolectric: starts ParentActivity as Android does, plays media, lets time
 * pass in step with the real clock (the frame loop times itself by it) and delivers touches.
 */
class AppHost {
    /**
     * The only lifecycle handle; close and leave drive pause, stop, restart and destroy through
     * it.
     */
    final ActivityController<ParentActivity> controller;

    AppHost() {
        // A frame comes each time the clock moves, as on a device, not on every idle (the frame
        // loop asks for the next frame in each frame).
        ShadowChoreographer.setPaused(true);
        // Every clip lasts a minute: at each loop of a looping player Robolectric schedules the
        // next completion twice, so a short looping clip (music, engine) soon floods the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // FrameLoop starts timing from System.nanoTime(), but Robolectric's Choreographer stamps
        // frames with its own clock, far behind: a negative first gap would stall every loop.
        // Moving that clock an hour ahead makes the first gap count as zero (over one second).
        long behind = System.nanoTime() - SystemClock.uptimeMillis() * 1000000L;
        // Worked example: if nanoTime reads 5,000,000,000,000 and uptime reads 100 ms, the gap is
        // 4,999,900,000,000 ns, and one more hour is added on top. Math.max keeps a nanoTime that
        // is already behind from giving a negative advance.
        ShadowSystemClock.advanceBy(Duration.ofNanos(Math.max(0, behind) + 3600000000000L));
        // A touch screen is in touch mode, where buttons take no focus (touches here bypass the
        // window, which would switch it): else a hidden focused button moves focus to a menu card
        // and the menu scrolls to it.
        new android.app.Instrumentation().setInTouchMode(true);
        // setup() runs create, start, postCreate and resume, and makes the activity visible, as a
        // launch would.
        controller = Robolectric.buildActivity(ParentActivity.class).setup();
        // Posted startup work runs before focus arrives, and focus gets its own idle so that work
        // reacting to it also runs before the test starts.
        idle(100);
        controller.windowFocusChanged(true);
        idle(100);
    }

    ParentActivity activity() {
        return controller.get();
    }

    Fragment shown() {
        return activity().getSupportFragmentManager().findFragmentByTag("FragID");
    }

    /** Lets time pass, 100 ms at a time, until done holds or ms have passed; tells whether it holds. */
    boolean until(BooleanSupplier done, long ms) {
        // done is checked before each step, so a condition that already holds costs no time. ms
        // rounds up to whole steps: with 250 the loop idles at t = 0, 100 and 200, 300 ms in all.
        // The final check gives the answer even when time runs out.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) idle(100);
        return done.getAsBoolean();
    }

    /** The named field of o, of its own class or one above it. */
    static Object field(Object o, String name) {
        // Each class is searched from the object's own class upward, because getDeclaredField only
        // sees fields declared on that one class. The first match wins, so a subclass field hides
        // a superclass field with the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name, which fails the calling test.
        throw new AssertionError("no field " + name);
    }

    void idle(long ms) {
        // Steps are 16 ms, about one 60 Hz frame, and the last step is whatever is left: 50 ms
        // runs as 16, 16, 16 and 2.
        for (long t = 0; t < ms; t += 16) {
            long step = Math.min(16, ms - t);
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // The thread sleeps for what is left of the step, so System.nanoTime, which the frame
            // loop reads, advances as far as the shadow clock did. When idleFor itself took longer
            // than the step, it does not sleep.
            long left = step - (System.nanoTime() - start) / 1000000;
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored instead of being swallowed.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    void tap(float x, float y) {
        // With zero moves, a tap is a down, 50 ms, an up at the same point and then 50 ms more.
        drag(x, y, x, y, 0);
    }

    /** Down at (x1,y1), the given number of moves to (x2,y2), then up. */
    void drag(float x1, float y1, float x2, float y2, int moves) {
        // Every event of the gesture carries this one down time, while send stamps each event with
        // the clock's current time.
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int m = 1; m <= moves; m++) {
            idle(16);
            // Moves are spaced evenly along the line, and m = moves lands exactly on (x2, y2). For
            // example, from x 900 to 200 in 10 moves, the first move sits at 830. When moves is 0,
            // the loop is skipped.
            send(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * m / moves, y1 + (y2 - y1) * m / moves);
        }
        idle(50);
        send(down, MotionEvent.ACTION_UP, x2, y2);
        idle(50);
    }

    /** A finger put down at (x,y) and held there; returns its down time for up(). */
    long down(float x, float y) {
        // Unlike drag, this does not idle afterwards; the returned time must be passed to up so
        // the up belongs to the same gesture.
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x, y);
        return down;
    }

    /**
     * Ends the activity as Android does, so its timer, frame loop and sound threads stop; call it
     * after each test (threads left running slow down, and can stall, the tests after it).
     */
    void close() {
        // The lifecycle steps run in the order Android uses, and the idle lets callbacks posted by
        // teardown run before the next test.
        controller.pause().stop().destroy();
        idle(50);
    }

    /** Lifts the finger put down by down(). */
    void up(long down, float x, float y) {
        send(down, MotionEvent.ACTION_UP, x, y);
    }

    private void send(long down, int action, float x, float y) {
        // The event goes to the activity directly instead of through the window, which is why the
        // constructor sets touch mode itself. It is recycled only after dispatch returns.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** From the splash to the menu: the intro, then a tap on play. */
    void toMenu() {
        // The intro runs for 4 s, then the middle of the 1136 by 640 screen the tests configure is
        // tapped.
        idle(4000);
        tap(568, 320);
        idle(1500);
    }

    /** Swipes the menu the given number of pages forward (negative: back). */
    void swipePages(int pages) {
        for (int i = 0; i < Math.abs(pages); i++) {
            // A forward swipe drags from x 900 to 200, and a back swipe from 200 to 900 (1100
            // minus the start). Each swipe has 10 moves and 600 ms to settle.
            float from = pages > 0 ? 900 : 200;
            drag(from, 320, 1100 - from, 320, 10);
            idle(600);
        }
    }

    /** Taps the middle of the view with the given id. */
    void tapView(int id) {
        android.graphics.Rect r = new android.graphics.Rect();
        // Only the visible part of the view counts, in window coordinates, which match the points
        // send dispatches.
        activity().findViewById(id).getGlobalVisibleRect(r);
        tap(r.exactCenterX(), r.exactCenterY());
    }

    /** In the menu on page 0: the purchase popup of a locked card, and Yes. */
    void buy() {
        // This assumes the menu is on page 0 and the card two pages on is locked. It ends back on
        // page 0, so openPuzzle can count pages from there.
        swipePages(2);
        tap(568, 320);
        idle(500);
        tapView(R.id.purchase_yes_button);
        idle(500);
        swipePages(-2);
    }

    /** A new host whose store answers paid: it buys in the menu, then opens the given puzzle. */
    static AppHost openBought(PieceType piece) {
        // The store answer is set before the host exists so the activity sees it from the start.
        // Nothing here resets it.
        PurchaseManager.setAnswerPaidForTest(true);
        AppHost host = new AppHost();
        host.toMenu();
        host.buy();
        host.openPuzzle(piece);
        return host;
    }

    /** In the menu on page 0: opens the puzzle of the given card. */
    void openPuzzle(PieceType piece) {
        // The page to swipe to is the card's ordinal, so the menu cards must follow the PieceType
        // order.
        swipePages(piece.ordinal());
        tap(568, 320);
        idle(1500);
    }

    /** Home, then back after the given time. */
    void leave(long ms) {
        // userLeaving comes before pause, as when Home is pressed. Time passes while the activity
        // is stopped, then restart, start and resume bring it back. Focus is given again, as the
        // constructor does.
        controller.userLeaving().pause().stop();
        idle(ms);
        controller.restart().start().resume();
        controller.windowFocusChanged(true);
        idle(100);
    }
}
