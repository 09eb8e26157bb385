/*
 * Drives the train puzzle scene end to end in Robolectric on a fixed 1136x640 landscape screen.
 * open() installs a MediaPlayer create listener and opens the bought PUZZLE_3 scene, place() drags
 * one tray piece onto its outline, and ride() places all ten pieces and waits for the ride to
 * start. Tests then tap the scene's buttons and views and read private state through
 * AppHost.field. Sounds are counted by the resource id of every MediaPlayer created. Each test
 * opens its own host, and close() releases it afterwards.
 */
package com.calnedor.appforchildren;

import static com.calnedor.appforchildren.AppHost.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** PUZZLE_3, the train: each job from the menu (behind the purchase lock), then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class TrainFragmentTest {
    /**
     * Geometry arrays indexed by piece number, combined by place() and the first test to find tray
     * and outline centres.
     */
    static final PuzzleTheme T = PieceType.PUZZLE_3.getPuzzleInfo();
    /**
     * Holds every MediaPlayer shadow created during the test, appended by the create listener.
     * count() locks the list while streaming, because iterating a synchronizedList is not guarded
     * by the list itself.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private AppHost host;
    private TrainFragment f;

    @After
    public void close() { if (host != null) host.close(); }

    /**
     * Reads a private field of the fragment by name and casts it to View.
     */
    private View view(String name) { return (View) field(f, name); }

    /**
     * The active steps as text, compared with "[NONE]" or searched for "STATION" and "TUNNEL" to
     * tell which step is running.
     */
    private String steps() { return field(field(f, "gameState"), "activeSteps").toString(); }

    /**
     * Counts the created MediaPlayers whose source is resId, not how many times one of them was
     * started. Tests wait for this number to rise.
     */
    private int count(int resId) {
        synchronized (players) {
            return (int) players.stream().filter(p -> p.getSourceResId() == resId).count();
        }
    }

    /**
     * Taps the centre of the view's visible rectangle in window coordinates, so the tap follows
     * the view wherever it has been moved.
     */
    private void tapOn(View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        host.tap(r.exactCenterX(), r.exactCenterY());
    }

    /** Whether the wagon's image (the track's last child: passengers go in below it) is closed. */
    private static boolean closed(TrainWagon w) {
        // The closed image is found by identity: the cached entry for train_wagon_0_default holds
        // a drawable, and the track's last child must use that same object as its background. If
        // nothing is cached yet, the door counts as open.
        Object ci = DisplayUtil.cachedImages.get(R.drawable.train_wagon_0_default);
        return ci != null && w.track.getChildAt(w.track.getChildCount() - 1).getBackground() == field(ci, "drawable");
    }

    /**
     * Example: pos (10,20) and size (100,50) give (60,45). Integer division drops half pixels.
     */
    private static Point centre(Point pos, Point size) { return new Point(pos.x + size.x / 2, pos.y + size.y / 2); }

    private void open() {
        // The listener is installed before the scene opens, so sounds created while it opens are
        // recorded too.
        ShadowMediaPlayer.setCreateListener((p, sh) -> players.add(sh));
        host = AppHost.openBought(PieceType.PUZZLE_3);
        f = (TrainFragment) host.shown();
    }

    /** Drags tray piece i to its outline, moved by (dx, dy). */
    private void place(int i, int dx, int dy) {
        // The start is the slot position plus half the matching target-positions entry; the drop
        // point is the outline's centre from its scatter position and piece size. dx and dy shift
        // the drop so that snapping tolerance can be tested.
        Point from = centre(T.getSlotPositions()[i], T.getTargetPositions()[i]);
        Point to = centre(T.getScatterPositions()[i], T.getPieceSizes()[i]);
        host.drag(from.x, from.y, to.x + dx, to.y + dy, 2);
        // Gives the drop time to settle, because place() is called back to back in loops.
        host.idle(100);
    }

    private boolean ready() { return ((TrainFragment.GameState) field(f, "gameState")).isReady(); }

    /** Opens the scene, builds the train and waits until the ride has started. */
    private void ride() {
        open();
        // Pieces go on in order 0 to 9. Starting the ride can take several seconds, hence the 8000
        // ms limit.
        for (int i = 0; i < 10; i++) place(i, 0, 0);
        assertTrue("ride starts", host.until(this::ready, 8000));
    }

    @Test
    public void puzzleBuildsTheTrainPieceByPiece() {
        open();
        // The first draggable piece, reached through the view reference of its DragItem; its scale
        // and translation are watched below.
        View piece0 = ((List<app.drag.DragItem>) field(f, "pieceViews")).get(0).getView().get();
        Point from = centre(T.getSlotPositions()[0], T.getTargetPositions()[0]);
        // A press held in place picks the piece up: after 300 ms the SoundPool has played the
        // pick-up sound and the piece is scaled above 1.5.
        long down = host.down(from.x, from.y);
        host.idle(300);
        assertTrue("pick-up sound", shadowOf(f.soundPool).wasResourcePlayed(R.raw.pickup_1));
        assertTrue("piece grows", piece0.getScaleX() > 1.5f);
        // The move and release at (100,100) are far from outline 0. So right after release the
        // piece is shifted far to the left, 500 ms later it is back at zero, and placedViews is
        // still null.
        host.activity().dispatchTouchEvent(
                MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, 100, 0));
        host.up(down, 100, 100);
        host.idle(50);
        assertTrue("dragged", piece0.getTranslationX() < -100f);
        host.idle(500);
        assertEquals("a miss bounces back", 0f, piece0.getTranslationX(), 0.5f);
        assertNull(field(f, "placedViews"));

        // A drop 60 px right of and 60 px above the outline centre still snaps. It creates
        // placedViews with one entry and one bonk player.
        place(0, 60, -60);
        assertEquals("a drop near the outline snaps", 1, ((List<?>) field(f, "placedViews")).size());
        assertTrue(host.until(() -> count(R.raw.a008727298_metallic_bonk) == 1, 2000));
        Point at = centre(T.getScatterPositions()[0], T.getPieceSizes()[0]);
        host.tap(at.x, at.y);
        assertTrue("replayed on tap", host.until(() -> count(R.raw.a008727298_metallic_bonk) == 2, 2000));

        // Placing the other nine completes the train. The product of the three counts is positive
        // only when the pop, the door close and the success sound have all played.
        for (int i = 1; i < 10; i++) place(i, 0, 0);
        assertTrue(host.until(() -> count(R.raw.puzzle9_pop) * count(R.raw.policedoor_close)
                * count(R.raw.sucess6_short_extreme) > 0, 2000));
        assertTrue("ride starts", host.until(this::ready, 8000));
        assertTrue(count(R.raw.magic_wand) > 0);
        assertEquals("the scene lifted", 573 - 119, view("groundBar").getY(), 1f);
        for (String b : new String[] {"speedButton", "wagonButton", "stationButton", "tunnelButton", "forwardButton"})
            assertEquals(b, 1f, view(b).getAlpha(), 0.01f);
        // Once the train is built, tapping the same piece spot creates no further bonk player
        // within 500 ms.
        int bonks = count(R.raw.a008727298_metallic_bonk);
        host.tap(at.x, at.y);
        host.idle(500);
        assertEquals("no replay once built", bonks, count(R.raw.a008727298_metallic_bonk));
    }

    @Test
    public void menuBadgeGoesToMenuExceptDuringTheStars() {
        open();
        for (int i = 0; i < 10; i++) place(i, 0, 0);
        // A tap on (50,40) while the completion stars show leaves the train scene in place. The
        // same tap opens the menu once magicStars has been detached.
        host.tap(50, 40);
        assertTrue(host.shown() instanceof TrainFragment);
        assertTrue("stars end", host.until(() -> view("magicStars").getParent() == null, 8000));
        host.tap(50, 40);
        host.idle(1000);
        assertTrue(host.shown() instanceof MenuFragment);
    }

    @Test
    public void speedButtonSpeedsUpOnPressAndWhileHeld() {
        ride();
        View dial = view("speedDial");
        // A single press turns the dial to 240 degrees and raises both the rail layer's speed and
        // the engine sound's speed.
        tapOn(view("speedButton"));
        assertEquals(240f, dial.getRotation(), 0.1f);
        assertTrue(((ScrollingStrip) field(f, "railLayer")).speed > 3.6f + 6f);
        assertEquals(1.19f, ((EngineSoundPlayer) field(f, "engineSound")).speed, 0.001f);
        // Pressed with raw down and up so the press can be held for a second. The dial must keep
        // turning to at least 300 and then stay still for 800 ms after release.
        long down = host.down(112, 540);
        host.idle(1000);
        host.up(down, 112, 540);
        float held = dial.getRotation();
        assertTrue("repeats while held: " + held, held >= 300f);
        host.idle(800);
        assertEquals("stops on release", held, dial.getRotation(), 0.1f);
    }

    @Test
    public void wagonButtonAddsThePickedWagonWithASparkle() {
        ride();
        tapOn(view("wagonButton"));
        assertTrue("picker", host.until(() -> field(f, "wagonSelectLayer") != null, 3000));
        host.idle(200);
        int wands = count(R.raw.magic_wand);
        // The tap picks a wagon in the picker. The train then has three wagons, the last with
        // wagonIndex 1, the sparkle view is attached to the train and one more wand player has
        // been created.
        host.tap(568, 180);
        assertEquals(3, f.trainView.getNrOfWagons());
        assertEquals(1, ((TrainWagon) f.trainView.getLastWagon()).wagonIndex);
        assertSame(f.trainView, view("magicWagonView").getParent());
        assertEquals(wands + 1, count(R.raw.magic_wand));
        for (TrainLayout w : f.trainView.getWagons()) assertEquals("no jump", 0f, w.getTranslationY(), 0f);
        assertTrue("ride resumes", host.until(() -> f.trainView.isRunning() && steps().equals("[NONE]"), 3000));
    }

    /** Speeds up, then taps the station button until a station comes (one at a time). */
    private void station() {
        // Three speed presses first. Then each poll of until() taps the station button again, so
        // the button keeps being pressed until activeSteps shows a STATION step.
        for (int k = 0; k < 3; k++) tapOn(view("speedButton"));
        assertTrue("station", host.until(() -> { tapOn(view("stationButton")); return steps().contains("STATION"); }, 8000));
    }

    @Test
    public void stationsFillTheTrainThenEveryWagonUnloadsAndTheLevelRises() {
        ride();
        tapOn(view("stationButton"));
        assertTrue("the train stops", host.until(() -> !f.trainView.isRunning(), 15000));
        // Boarding counts as done when one passenger is aboard and the STATION step has left
        // activeSteps.
        assertTrue("boarded", host.until(() -> f.trainView.getNrOfPassengers() == 1 && !steps().contains("STATION"), 15000));
        TrainWagon wagon = (TrainWagon) f.trainView.getWagons().get(1);
        TrainView3 first = wagon.getPassengers().get(0);
        // The boarded passenger must sit on the wagon's track, scaled by its own speed field. The
        // ternary turns any other parent into 0, which fails the check.
        assertEquals(first.speed, first.getParent() == wagon.track ? first.getScaleX() : 0, 0.001f);
        assertEquals(1, count(R.raw.policedoor_open));
        assertTrue(shadowOf(f.soundPool).wasResourcePlayed(R.raw.handsflap));
        assertTrue("door closed", closed(wagon));

        // Up to 14 more stations, stopping as soon as 11 passengers are aboard.
        for (int i = 0; i < 14 && f.trainView.getNrOfPassengers() < 11; i++) {
            station();
            assertTrue(host.until(() -> !steps().contains("STATION"), 15000));
        }
        assertEquals("level 0 holds 11", 11, f.trainView.getNrOfPassengers());
        // Copied before the unloading station, because the wagon's own list empties as passengers
        // leave.
        List<TrainView3> aboard = new ArrayList<>(wagon.getPassengers());
        station();
        assertTrue("unloaded", host.until(() -> f.trainView.getNrOfPassengers() == 0, 20000));
        // All unloaded passengers share one WagonGroup parent, and each must sit in it at scale
        // 0.94.
        ViewGroup platform = (ViewGroup) aboard.get(0).getParent();
        assertTrue(platform instanceof TrainFragment.WagonGroup);
        for (TrainView3 p : aboard) assertEquals(0.94f, p.getParent() == platform ? p.getScaleX() : 0, 0.001f);
        assertTrue(count(R.raw.buttonclick) >= 11);
        assertTrue("door closed", closed(wagon));
        // After the unload the station spawner has moved to level 1 with a passenger limit of 15.
        Object spawner = field(field(f, "gameState"), "stationSpawner");
        assertEquals(1, field(spawner, "level"));
        assertEquals(15, field(spawner, "passengerLimit"));
        assertTrue("ride resumes", host.until(() -> !steps().contains("STATION"), 5000));
    }

    @Test
    public void tappedPassengerHopsAndSpeaks() {
        ride();
        tapOn(view("stationButton"));
        assertTrue(host.until(() -> f.trainView.getNrOfPassengers() == 1 && !steps().contains("STATION"), 15000));
        TrainView3 p = f.trainView.getFirstEmptyWagon().getPassengers().get(0);
        float y = p.getY();
        tapOn(p);
        // The hop height depends on depth: 9 px at depth 7, 12 otherwise. The passenger's frame
        // field is also a MediaPlayer resource that must have played, and after 600 ms the
        // passenger is back at its old y.
        assertEquals(y - (p.depth == 7 ? 9 : 12), p.getY(), 0.5f);
        assertTrue(count(p.frame) > 0);
        host.idle(600);
        assertEquals(y, p.getY(), 0.5f);
    }

    @Test
    public void tunnelRingsTheBellStopsTheSmokeAndCapsTheSpeed() {
        ride();
        tapOn(view("tunnelButton"));
        assertEquals(TrainView2.TrainState.STATE_TRAIN_TUNNEL, f.trainView.state);
        assertTrue("bell", host.until(() -> count(R.raw.a034764958_train_bell_no_03) > 0, 2000));
        // A second tunnel tap while one tunnel runs leaves tunnelSpawner's count at 1.
        tapOn(view("tunnelButton"));
        assertEquals("one tunnel at a time", 1, field(field(field(f, "gameState"), "tunnelSpawner"), "count"));
        // The smoke state is polled: 101 inside the tunnel, 100 after it. In between, railSpeed is
        // read once and must be above 8 and at most 9.2.
        assertTrue("smoke stops inside", host.until(() -> f.trainView.engine.getSmokeState() == 101, 10000));
        float rail = (Float) field(f, "railSpeed");
        assertTrue("speed capped: " + rail, rail > 8f && rail <= 9.2f);
        assertTrue("smoke back", host.until(() -> f.trainView.engine.getSmokeState() == 100, 15000));
        assertTrue("tunnel gone", host.until(() -> f.trainView.state == TrainView2.TrainState.STATE_TRAIN_IDLE, 10000));
    }

    @Test
    public void forwardButtonRacesOffAndBack() {
        ride();
        // The resting scrollX is kept so the return can be checked exactly. "Off" means the train
        // has scrolled back by at least its whole length.
        int rest = f.trainView.getScrollX();
        tapOn(view("forwardButton"));
        assertTrue("off", host.until(() -> f.trainView.getScrollX() <= -f.trainView.getCurrentTrainLength(), 5000));
        assertTrue(host.until(() -> count(R.raw.a040338294_steam_drive_whistle) > 0, 2000));
        assertTrue("back", host.until(() -> steps().equals("[NONE]"), 6000));
        assertEquals(rest, f.trainView.getScrollX());
    }

    @Test
    public void engineCabRingsTheBellAndTheFrontPlaysTheGag() {
        ride();
        TrainDriverView driver = (TrainDriverView) field(f, "driverHand");
        Rect e = new Rect();
        f.trainView.engine.getGlobalVisibleRect(e);
        // Two rounds. Each tap 265 px right and 100 px down from the engine's visible top-left
        // adds exactly one bell player and puts the bell and the driver in state 2. The hand must
        // then show fully, and both states must drop back to 1 before the next round.
        for (int ring = 1; ring <= 2; ring++) {
            host.tap(e.left + 265, e.top + 100);
            final int rung = ring;
            assertTrue("bell " + ring, host.until(() -> count(R.raw.a034764958_train_bell_no_03) == rung, 2000));
            assertEquals(2, f.trainView.engine.getBellState());
            assertEquals(2, driver.driverState);
            assertTrue("hand", host.until(() -> driver.handView.getAlpha() == 1f, 2000));
            assertTrue("rung", host.until(() -> driver.driverState == 1 && f.trainView.engine.getBellState() == 1, 6000));
        }
        assertTrue(shadowOf(f.soundPool).wasResourcePlayed(R.raw.handsflap));
        // A tap 90 px in from the engine's left plays the chicken and whistle sounds at once and
        // puts the driver back in state 2.
        host.tap(e.left + 90, e.top + 100);
        assertTrue(count(R.raw.chicken_landing) * count(R.raw.toy_train_whistle_kp_1827460391) > 0);
        assertEquals(2, driver.driverState);
    }

    @Test
    public void ambientMagicCarLeavesWagonsBobAndWoodenCarsPass() {
        ride();
        View car = view("magicCarModel");
        assertTrue("magic car drives off", host.until(() -> car.getParent() == null, 8000));
        View track = ((TrainLayout) f.trainView.getWagons().get(1)).track;
        Set<Float> bob = new HashSet<>();
        // Samples the second wagon's track offset every 100 ms for two seconds, since the loop's
        // update step idles. Both +2 and -2 must appear.
        for (int i = 0; i < 20; i++, host.idle(100)) bob.add(track.getTranslationY());
        assertTrue("bob " + bob, bob.contains(2f) && bob.contains(-2f));
        assertTrue("wooden cars", host.until(() -> field(f, "trainCarA") != null, 12000));
        View wood = view("trainCarA");
        // The wooden car moves left: its X drops within half a second.
        float x = wood.getX();
        host.idle(500);
        assertTrue(wood.getX() < x);
    }

    @Test
    public void pauseStopsResumeRestartsAndLeavingReleases() {
        ride();
        View strip = ((ViewGroup) field(f, "railLayer")).getChildAt(0);
        MediaPlayer music = (MediaPlayer) field(field(f, "musicPlayer"), "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
        // Robolectric lifecycle calls. Leaving, pausing and stopping must freeze the first rail
        // strip child and pause the music player.
        host.controller.userLeaving().pause().stop();
        float x = strip.getX();
        host.idle(500);
        assertEquals(x, strip.getX(), 0f);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).getState());
        // Restart, start and resume plus window focus make the strip move again and put the music
        // back to STARTED.
        host.controller.restart().start().resume();
        host.controller.windowFocusChanged(true);
        host.idle(500);
        assertNotEquals(x, strip.getX(), 0f);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
        // The animation controller is kept before leaving, so its running flag can still be read
        // after the menu opens. Leaving also clears engineSound and ends the music player.
        Object loop = field(f, "animationController");
        assertTrue(host.until(() -> view("magicStars").getParent() == null, 3000));
        host.tap(50, 40);
        host.idle(1000);
        assertTrue(host.shown() instanceof MenuFragment);
        assertEquals(false, field(loop, "running"));
        assertNull(field(f, "engineSound"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void tunnelsAreCappedAtTwo() throws Exception {
        ride();
        tapOn(view("tunnelButton"));
        Object spawner = field(field(f, "gameState"), "tunnelSpawner");
        // spawnTunnel is private, so it is called by reflection to add a second tunnel and then a
        // third. The count stays at 2, and the refused tunnel must leave no TUNNEL step in
        // activeSteps.
        Method spawn = spawner.getClass().getDeclaredMethod("spawnTunnel");
        spawn.setAccessible(true);
        spawn.invoke(spawner);
        assertEquals(2, field(spawner, "count"));
        spawn.invoke(spawner);
        assertEquals(2, field(spawner, "count"));
        assertFalse("a refused tunnel frees the buttons", steps().contains("TUNNEL"));
    }

    @Test
    public void passengersTakeTheFirstWagonWithRoomAndLeaveFrontToBack() {
        // No scene here: a bare TrainView2 on the host's activity, given wagons of type 4, 0, 1
        // and 2 in that order.
        host = new AppHost();
        TrainView2 t = new TrainView2(host.activity());
        t.initLayout();
        for (int w : new int[] {4, 0, 1, 2}) t.addWagon(WagonFactory.createWagon(w, host.activity()));
        List<TrainLayout> w = t.getWagons();
        // The wagon at index 1 has no interior. While the others have room, boarding fills them
        // three at a time: i from 0 to 2 goes to wagon 2, 3 to 5 to wagon 3, and 6 to 8 to wagon
        // 4.
        assertFalse(((TrainWagon) w.get(1)).hasInterior);
        for (int i = 0; i < 9; i++) {
            assertSame("three to a wagon", w.get(2 + i / 3), t.getFirstEmptyWagon());
            t.boardPassenger(new TrainView3(host.activity()), t.getFirstEmptyWagon());
        }
        assertTrue(((TrainWagon) w.get(4)).isFull());
        // When every wagon with room is full, the first empty wagon falls back to wagon 1.
        assertSame("all full: the first wagon", w.get(1), t.getFirstEmptyWagon());
        assertEquals(9, t.getNrOfPassengers());

        // Repeated calls return the passenger wagons 2, 3 and 4 in turn and then null. They remove
        // no one, since takePassengers still collects all 9.
        assertSame("empty wagons are passed", w.get(2), t.getNextDropOffWagon());
        assertSame(w.get(3), t.getNextDropOffWagon());
        assertSame(w.get(4), t.getNextDropOffWagon());
        assertNull(t.getNextDropOffWagon());
        assertEquals(9, t.takePassengers().size());
        assertEquals(0, ((TrainWagon) w.get(4)).getPassengerCount());
        assertNull("nothing left to drop", t.getNextDropOffWagon());
    }
}
