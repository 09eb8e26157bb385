/*
 * Robolectric tests driving the airplane fragment end to end through AppHost: a bought PUZZLE_5 is
 * opened, its ten pieces are dragged into place, and the flight that follows is checked through
 * taps, looper idling and fields read by reflection. Every MediaPlayer is recorded at creation so
 * heard can wait for a sound started after a given mark, and cruising is the settled state most
 * tests wait for before acting. The last tests call AirplaneFactory, ParachuteFactory and
 * PlaneView directly with fixed inputs.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** PUZZLE_5: the puzzle, then the plane's rounds of flight, jumps, balloons and landings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class AirplaneFragmentTest {
    /**
     * At mdpi with the 1136x640 landscape qualifiers a dp is a pixel, so these are tap
     * coordinates: the x of the button column and the y of the landing and parachute buttons.
     */
    private static final int BUTTONS_X = 109, LANDING_Y = 320, PARACHUTE_Y = 530;
    /**
     * Players are appended in creation order, so a size taken before an action marks where its
     * sounds begin; streams over it lock the list, as a synchronized list needs for iteration.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private AppHost host;
    private AirplaneFragment f;

    private void open() {
        // The listener is set before the fragment opens, so sounds started during startup are
        // caught too.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        host = AppHost.openBought(PieceType.PUZZLE_5);
        f = (AirplaneFragment) host.shown();
    }

    /**
     * Drags from the centre of the box made by slot position i and target size i to the centre of
     * the box made by scatter position i and piece size i.
     */
    private void place(int i) {
        PuzzleTheme t = PieceType.PUZZLE_5.getPuzzleInfo();
        Point s = t.getSlotPositions()[i], ss = t.getTargetPositions()[i];
        Point o = t.getScatterPositions()[i], os = t.getPieceSizes()[i];
        host.drag(s.x + ss.x / 2f, s.y + ss.y / 2f, o.x + os.x / 2f, o.y + os.y / 2f, 10);
    }

    private void fly() {
        open();
        for (int i = 0; i < 10; i++) place(i);
        // Up to 20 s of simulated time, covering the boarding and take-off that follow the last
        // piece.
        until(20000, this::cruising);
    }

    /**
     * All three must hold at once: plane pendingUpdates at 3, landing button fully opaque, and the
     * plane back at its resting x.
     */
    private boolean cruising() {
        return f.airplane.pendingUpdates.get() == 3 && alpha("landingButton") == 1f && f.airplane.getX() == f.airplane.restX;
    }

    private float alpha(String view) {
        return this.<View>get(view).getAlpha();
    }

    private void until(long ms, BooleanSupplier done) {
        // host.until returns false when the condition is still unmet after ms, which fails the
        // test.
        assertTrue("timed out", host.until(done, ms));
    }

    /** Waits for one of the sounds, started after the given count of players. */
    private void heard(int since, int... resIds) {
        // Only players created after since are searched, for example since 5 skips the first five;
        // only the first and last ids are compared, and callers pass one or two, so each given id
        // counts.
        until(2000, () -> {
            synchronized (players) {
                return players.subList(since, players.size()).stream()
                        .anyMatch(p -> p.getSourceResId() == resIds[0] || p.getSourceResId() == resIds[resIds.length - 1]);
            }
        });
    }

    /**
     * Unlike heard, this looks at every player ever created, but it must be in STARTED state now.
     */
    private boolean playing(int resId) {
        synchronized (players) {
            return players.stream().anyMatch(p -> p.getSourceResId() == resId && p.getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name) {
        // The cast is unchecked, so a wrong type fails only where the caller uses the value.
        return (T) AppHost.field(f, name);
    }

    private void onIdle() throws Exception {
        // onIdle is private; calling it by reflection lets a test run it at a chosen moment, as
        // the balloon tests do.
        Method m = AirplaneFragment.class.getDeclaredMethod("onIdle");
        m.setAccessible(true);
        m.invoke(f);
    }

    private void tapView(View v) {
        int[] at = new int[2];
        // Window coordinates include translation and parent offsets, so the tap lands on the
        // view's centre as drawn.
        v.getLocationInWindow(at);
        host.tap(at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    @After
    public void close() {
        // Null when a test never opened the fragment.
        if (host != null) host.close();
    }

    @Test
    public void piecesSnapOnTheirOutlineAndReplayTheirSound() {
        open();
        List<app.drag.DragItem> items = get("dragItems");
        View first = items.get(0).getView().get();
        // Only the first piece is visible at first; the next one appears after the first is
        // placed, as checked below.
        assertEquals(0f, items.get(1).getView().get().getAlpha(), 0f);
        assertTrue("in the frame", first.getAlpha() == 1f && first.getX() > 900 && first.getY() < 100);
        // Dropping mid-screen places nothing, so slotViews stays null.
        host.drag(1030, 100, 600, 100, 10);
        host.idle(500);
        assertNull("not placed far away", get("slotViews"));
        // The mark is taken before placing, so heard ignores sounds started earlier.
        int sound = PieceType.PUZZLE_5.getPuzzleInfo().getSoundEffects()[0], mark = players.size();
        place(0);
        List<View> placed = get("slotViews");
        assertEquals(32f, placed.get(0).getX(), 0f);
        assertEquals(452f, placed.get(0).getY(), 0f);
        // The pickup sound goes through the SoundPool, the piece's own sound through MediaPlayer.
        assertTrue(shadowOf(f.soundPool).wasResourcePlayed(R.raw.pickup_1));
        heard(mark, sound);
        assertEquals(1f, items.get(1).getView().get().getAlpha(), 0f);
        assertEquals(1f, this.<List<View>>get("slotOutlines").get(2).getAlpha(), 0f);
        mark = players.size();
        // Tapping a placed piece plays its sound again.
        tapView(placed.get(0));
        heard(mark, sound);
    }

    @Test
    public void lastPieceBoardsFourPassengersAndTakesOff() {
        open();
        int mark = players.size();
        for (int i = 0; i < 10; i++) place(i);
        // (50, 40) is the home button; while the magic stars show, the tap leaves this fragment
        // shown.
        host.tap(50, 40);
        assertSame("home waits for the magic stars", f, host.shown());
        View stars = get("magicStarsView");
        heard(mark, R.raw.sucess6_short_extreme);
        heard(mark, R.raw.magic_wand);
        until(20000, this::cruising);
        // Once cruising, the stars view has been removed from its parent.
        assertNull("the stars are gone", stars.getParent());
        List<TrainView3> ps = get("passengers");
        int[] kinds = new int[4], seats = new int[4];
        for (int i = 0; i < 4; i++) {
            kinds[i] = ps.get(i).depth;
            seats[i] = ps.get(i).state;
            assertSame(f.airplane, ps.get(i).getParent());
            // x falls with index, so passenger 0 is the frontmost on the plane.
            if (i > 0) assertTrue(ps.get(i).getX() < ps.get(i - 1).getX());
        }
        // Exact values: the first boarding is the same on every run.
        assertArrayEquals(new int[] {4, 0, 6, 1}, kinds);
        assertArrayEquals(new int[] {4, 3, 2, 1}, seats);
        assertEquals(121.5f, f.airplane.getY(), 1f);
        heard(mark, R.raw.a008727028_airplane_start_real);
        assertTrue(playing(R.raw.a023418502_pixels_retro_video_game_loop));
        CarouselView clouds = get("cloudsDay");
        int scroll = clouds.getScrollX();
        host.idle(300);
        // The day clouds scroll sideways during flight.
        assertNotEquals("the clouds pass", scroll, clouds.getScrollX());
    }

    @Test
    public void steeringUpTo27DegreesTiltsCloudsAndBalloons() {
        fly();
        List<RandomSwapImageView> balloons = get("balloons");
        until(8000, () -> !balloons.isEmpty());
        RandomSwapImageView balloon = balloons.get(0);
        CarouselView clouds = get("cloudsDay");
        // A tap near the top raises the nose one step and a tap near the bottom lowers it one
        // step: -27.2 degrees, level 0, then 27.2.
        host.tap(300, 40);
        host.idle(1500);
        assertEquals("nose up", -27.2f, f.airplane.getRotation(), 0.5f);
        int scroll = clouds.getScrollY();
        host.idle(200);
        // Nose up makes the clouds' scrollY fall; nose down makes it rise.
        assertTrue("clouds sink", clouds.getScrollY() < scroll);
        // The balloon's model angle follows the tilt, read against its duration field: about +55
        // nose up and -27 nose down, where its scale also becomes speed + 2.
        assertEquals(balloon.duration + 55, balloon.getCurrentModelInUse().getAngle(), 2.5);
        host.tap(300, 600);
        host.idle(1500);
        assertEquals("level", 0f, f.airplane.getRotation(), 0f);
        host.tap(300, 600);
        // From level, the second downward tap gets up to 3 s to reach 27.2.
        host.idle(3000);
        assertEquals("nose down", 27.2f, f.airplane.getRotation(), 0.5f);
        scroll = clouds.getScrollY();
        host.idle(200);
        assertTrue("clouds rise", clouds.getScrollY() > scroll);
        assertEquals(balloon.duration - 27, balloon.getCurrentModelInUse().getAngle(), 1.5);
        assertEquals(balloon.speed + 2, balloon.getCurrentModelInUse().getScale(), 0.01f);
    }

    @Test
    public void tappedPassengerHopsWithItsSound() {
        fly();
        TrainView3 p = this.<List<TrainView3>>get("passengers").get(0);
        float y = p.getY();
        int mark = players.size();
        tapView(p);
        // The hop is 12 px up at once and undone within 500 ms; the sound played is the resource
        // in p.frame.
        assertEquals(y - 12, p.getY(), 0.5f);
        heard(mark, p.frame);
        host.idle(500);
        assertEquals(y, p.getY(), 0.5f);
    }

    @Test
    public void parachutersJumpLineUpRiseAndThePlaneFliesBack() throws Exception {
        fly();
        List<TrainView3> ps = get("passengers");
        List<CharacterImageView> jumpers = get("parachuters");
        int front = ps.get(0).depth, mark = players.size();
        // A jump takes the front passenger off the plane, 4 becoming 3, and the jumper's
        // variantIndex is that passenger's depth.
        host.tap(BUTTONS_X, PARACHUTE_Y);
        assertEquals(3, ps.size());
        assertEquals(front, jumpers.get(0).variantIndex);
        heard(mark, jumpers.get(0).soundResId);
        onIdle();
        // While a jumper is showing, onIdle adds no balloon.
        assertTrue("no balloon while a jumper shows", this.<List<?>>get("balloons").isEmpty());
        for (int i = 0; i < 2; i++) {
            host.idle(700);
            host.tap(BUTTONS_X, PARACHUTE_Y);
        }
        host.idle(3000);
        // After a 3 s pause the fourth and last passenger jumps.
        host.tap(BUTTONS_X, PARACHUTE_Y);
        assertEquals(4, jumpers.size());
        CharacterImageView last = jumpers.get(3);
        // Expected centre y is plane y + 198.5 - 140, within 10 px.
        assertEquals("far from the one before: not lifted", f.airplane.getY() + 198.5f - 140,
                last.getY() + last.getLayoutParams().height / 2f, 10f);
        // With no passengers left the landing button hides, then the plane reaches state 5.
        until(2000, () -> alpha("landingButton") == 0f);
        until(15000, () -> f.airplane.pendingUpdates.get() == 5);
        // The first three are lined up low (y above 450), then all jumpers reach state 5 and the
        // last has risen above y 320.
        for (int i = 0; i < 3; i++) assertTrue("lined up at the bottom", jumpers.get(i).getY() > 450);
        until(8000, () -> jumpers.stream().allMatch(j -> j.pendingUpdates.get() == 5));
        float risen = last.getY();
        assertTrue(risen < 320);
        mark = players.size();
        // When the plane returns to state 3 the flyby sound plays and the last jumper starts
        // falling again.
        until(8000, () -> f.airplane.pendingUpdates.get() == 3);
        heard(mark, R.raw.a008732392_flyby_1);
        assertTrue("drifting down", last.getY() > risen);
        until(5000, this::cruising);
        // Back in cruise, the parachute button is shown again.
        assertEquals(1f, alpha("parachuteButton"), 0f);
    }

    @Test
    public void tappedJumperPosesWithSoundAndSometimesSpins() {
        fly();
        List<CharacterImageView> jumpers = get("parachuters");
        host.tap(BUTTONS_X, PARACHUTE_Y);
        CharacterImageView j = jumpers.get(0);
        host.idle(600);
        float y = j.getY();
        int mark = players.size();
        tapView(j);
        // A tap shows frame 2 of the jumper's current model and lifts it more than 40 px.
        assertSame("clicked pose", j.getCurrentModelInUse().getFrames()[2], j.getBackground());
        assertTrue(j.getY() < y - 40);
        heard(mark, j.soundResId);
        for (int i = 0; i < 3; i++) {
            host.idle(600);
            host.tap(BUTTONS_X, PARACHUTE_Y);
        }
        until(15000, () -> f.airplane.pendingUpdates.get() == 5);
        CharacterImageView last = jumpers.get(3);
        // Up to 16 taps 150 ms apart; one must set landed, which starts a spin that ends with
        // landed false and rotation 0 within 4 s.
        for (int i = 0; i < 16 && !last.landed; i++) {
            host.idle(150);
            tapView(last);
        }
        assertTrue("spinning", last.landed);
        until(1000, () -> last.getRotation() != 0);
        until(4000, () -> !last.landed && last.getRotation() == 0);
    }

    @Test
    public void balloonsComeAtMostFourAndSpinWhenTapped() throws Exception {
        fly();
        List<RandomSwapImageView> balloons = get("balloons");
        until(8000, () -> !balloons.isEmpty());
        RandomSwapImageView b = balloons.get(0);
        // Balloons enter past x 1000 from the right and move left.
        assertTrue("from the right", b.getX() > 1000);
        until(3000, () -> b.getX() < 1000);
        int mark = players.size();
        // Tapped 60 px right of its left edge at mid height: state 2 is set at once and two sounds
        // follow, one from each pair.
        host.tap(b.getX() + 60, b.getY() + b.getHeight() / 2f);
        assertEquals(2, b.pendingUpdates.get());
        heard(mark, R.raw.bubble_spin_1, R.raw.object_in_air_shorter);
        heard(mark, R.raw.rewardfall_laughter_pitch_loud_2_real, R.raw.rewardfall_fear_male_voices_1);
        until(1000, () -> b.getRotation() != 0);
        // The spin ends back in state 1 with rotation 0.
        until(6000, () -> b.pendingUpdates.get() == 1 && b.getRotation() == 0);
        // Four direct onIdle calls still leave at most four balloons, two of them with swapCount
        // 0.
        for (int i = 0; i < 4; i++) onIdle();
        assertEquals("at most four", 4, balloons.size());
        assertEquals("two of each design", 2, balloons.stream().filter(r -> r.swapCount == 0).count());
    }

    @Test
    public void landingSwapsDayAndBoardsNewPassengers() {
        fly();
        List<TrainView3> old = new ArrayList<>(this.<List<TrainView3>>get("passengers"));
        int mark = players.size();
        // Landing: the button hides, the scene leaves day mode, and the plane parks at y about
        // 225.5 with the buildings placed on the ground view.
        host.tap(BUTTONS_X, LANDING_Y);
        until(3000, () -> alpha("landingButton") == 0f);
        DayModeProvider day = get("boardingState");
        until(15000, () -> !day.isDay());
        assertEquals("parked", 225.5f, f.airplane.getY(), 1f);
        assertSame(get("groundView"), this.<View>get("buildings").getParent());
        heard(mark, R.raw.chicken_landing);
        // The old passengers all leave the plane, a hand-flap sound plays through the SoundPool,
        // and four new ones board with state values 1 to 4.
        until(8000, () -> old.stream().allMatch(p -> p.getParent() == null));
        assertTrue(shadowOf(f.soundPool).wasResourcePlayed(R.raw.handsflap));
        until(25000, this::cruising);
        List<TrainView3> now = get("passengers");
        assertEquals(4, now.size());
        for (TrainView3 p : now) {
            assertFalse(old.contains(p));
            assertSame(f.airplane, p.getParent());
            assertTrue(p.state >= 1 && p.state <= 4);
        }
    }

    @Test
    public void nightShowsMoonAndStarsAndSleepersWakeAndSleepAgain() {
        fly();
        host.tap(BUTTONS_X, LANDING_Y);
        // One landing from day leads to night flight; 40 s covers landing, boarding and take-off.
        until(40000, this::cruising);
        assertFalse(this.<DayModeProvider>get("boardingState").isDay());
        assertEquals(0f, alpha("dayBackground"), 0f);
        View moon = get("moon");
        AnimatedSpriteLayout stars = get("starsView");
        float moonX = moon.getX(), starX = stars.getChildAt(0).getX();
        List<TrainView3> ps = get("passengers");
        // At night every passenger falls asleep and a sleeping sound plays; the moon and all 14
        // star views are fully visible and drift.
        until(3000, () -> ps.stream().allMatch(TrainView3::isSleeping));
        until(2000, () -> playing(R.raw.sleeping));
        assertTrue(moon.getAlpha() == 1f && stars.getAlpha() == 1f && stars.getChildCount() == 14);
        assertTrue("the moon drifts", moon.getX() < moonX);
        assertNotEquals("the stars drift", starX, stars.getChildAt(0).getX());
        TrainView3 p = ps.get(0);
        // A tapped sleeper wakes and stays awake for at least 7 s, then sleeps again within 2 s
        // more.
        tapView(p);
        assertFalse("awake", p.isSleeping());
        host.idle(7000);
        assertFalse(p.isSleeping());
        until(2000, p::isSleeping);
    }

    @Test
    public void homeGoesToMenuAndLeavingPausesTheFlight() {
        fly();
        CarouselView clouds = get("cloudsDay");
        int scroll = clouds.getScrollX();
        // While away for 1500 ms the clouds scroll less than 150 px, then at least 150 px within a
        // second of returning, and the music is still playing.
        host.leave(1500);
        assertTrue("paused while away", Math.abs(clouds.getScrollX() - scroll) < 150);
        host.idle(1000);
        assertTrue("running again", Math.abs(clouds.getScrollX() - scroll) >= 150);
        assertTrue(playing(R.raw.a023418502_pixels_retro_video_game_loop));
        // Home opens the menu; the fragment then nulls its SoundPool and the flight music stops.
        host.tap(50, 40);
        until(2000, () -> host.shown() instanceof MenuFragment);
        until(2000, () -> f.soundPool == null);
        assertFalse("released", playing(R.raw.a023418502_pixels_retro_video_game_loop));
    }

    @Test
    public void passengerCountsAreFourFirstThenThreeToSix() {
        Context c = RuntimeEnvironment.getApplication();
        // ShuffledCycle(11) is shared by all 31 calls below.
        ShuffledCycle cycle = new ShuffledCycle(11);
        // A fresh cycle gives four passengers on the first call; later calls give 3 to 6 with no
        // repeated depth, including the i = 0 call that passes 0 again.
        assertEquals(4, AirplaneFactory.createRandomAirplanes(c, cycle, 0).size());
        for (int i = 0; i < 30; i++) {
            List<TrainView3> ps = AirplaneFactory.createRandomAirplanes(c, cycle, i % 7);
            HashSet<Integer> kinds = new HashSet<>();
            for (TrainView3 p : ps) kinds.add(p.depth);
            assertTrue(ps.size() >= 3 && ps.size() <= 6 && kinds.size() == ps.size());
        }
    }

    @Test
    public void jumpersDropInAnotherColumnThanTheOneBefore() {
        for (int pop = 2; pop <= 6; pop++) {
            float before = -1;
            for (int n = 0; n < pop; n++) {
                // With arguments 100, 50, 400, y is always 50 + 200 - 140 = 110, and x stays
                // within 250..900 and differs from the previous jumper's x.
                PointF at = ParachuteFactory.positionFor(pop, n, 100, 50, 400);
                assertEquals(50 + 200 - 140, at.y, 1f);
                assertTrue(at.x >= 100 + 150 && at.x <= 100 + 800 && at.x != before);
                before = at.x;
            }
        }
        // A population above 6, or an index n not below pop, gives (0, 0).
        assertEquals(new PointF(0, 0), ParachuteFactory.positionFor(7, 0, 100, 50, 400));
        assertEquals(new PointF(0, 0), ParachuteFactory.positionFor(3, 3, 100, 50, 400));
    }

    @Test
    public void steeringStopsAt27LevelsAt0AndKeepsDivingToLand() throws Exception {
        // PlaneView is an inner class, so it is built on a new, unattached AirplaneFragment.
        AirplaneFragment.PlaneView plane = new AirplaneFragment().new PlaneView(RuntimeEnvironment.getApplication());
        Field direction = AirplaneFragment.PlaneView.class.getDeclaredField("direction");
        Field target = AirplaneFragment.PlaneView.class.getDeclaredField("targetRotation");
        direction.setAccessible(true);
        target.setAccessible(true);
        plane.setRunning(true);
        // Each turn sets state, start rotation and direction, then calls setAngle(1f) 60 times and
        // onProgress(1): in state 3 the plane stops at -27.2, 0 and 27.2, and direction becomes -1
        // after levelling; in state 6 it passes 27.2 and reaches 28.
        int[] states = {3, 3, 3, 6}, dirs = {20, 10, 10, 10}, after = {20, -1, 10, 10};
        float[] from = {0f, -27.2f, 0f, -4f}, to = {-27.2f, 0f, 27.2f, 28f};
        for (int turn = 0; turn < 4; turn++) {
            plane.pendingUpdates.set(states[turn]);
            target.setFloat(plane, from[turn]);
            direction.setInt(plane, dirs[turn]);
            for (int i = 0; i < 60; i++) plane.setAngle(1f);
            plane.onProgress(1);
            assertEquals(to[turn], plane.getRotation(), 0.01f);
            assertEquals(after[turn], direction.getInt(plane));
        }
    }
}
