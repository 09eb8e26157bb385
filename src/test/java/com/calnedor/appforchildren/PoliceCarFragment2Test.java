/*
 * Covers the car puzzle from the menu: building the car from eleven pieces, then each ride button
 * (gas, wheel menu, mud, wash and overtake), pausing and leaving. Helpers read private fields by
 * name through AppHost.field, count SoundPool plays through the Robolectric shadow, and count
 * MediaPlayers in STARTED state captured by a create listener. drive() is the shared setup: it
 * places all pieces and waits until the ride answers. until wraps host.until and fails the test
 * with the given message on timeout.
 */
package com.calnedor.appforchildren;

import static com.calnedor.appforchildren.AppHost.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** PUZZLE_4, the car (PoliceCarFragment2): each job from the menu, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class PoliceCarFragment2Test {
    static final PuzzleTheme T = PieceType.PUZZLE_4.getPuzzleInfo();
    /**
     * The x centres of the five ride buttons and their shared y.
     */
    static final int GAS = 112, WHEEL = 340, MUD = 568, WASH = 795, OVERTAKE = 1022, BUTTONS_Y = 540;
    /**
     * Filled by the create listener; every access is synchronized, since players may be created
     * off the main thread.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    AppHost host;
    PoliceCarFragment2 scene;

    void open() {
        ShadowMediaPlayer.setCreateListener((p, s) -> { synchronized (players) { players.add(s); } });
        host = AppHost.openBought(PieceType.PUZZLE_4);
        scene = (PoliceCarFragment2) host.shown();
    }

    /** Drags piece i from the tray onto its outline. */
    void place(int i) {
        Point s = T.getSlotPositions()[i], ts = T.getTargetPositions()[i];
        Point o = T.getScatterPositions()[i], os = T.getPieceSizes()[i];
        // Starts at the piece's slot centre in the tray (slot origin plus half the target size)
        // and drops it on its outline's centre (scatter origin plus half the piece size).
        host.drag(s.x + ts.x / 2f, s.y + ts.y / 2f, o.x + os.x / 2f, o.y + os.y / 2f, 10);
        host.idle(100);
    }

    /** Builds the car and waits until the ride has slid in and the buttons answer. */
    void drive() {
        open();
        for (int i = 0; i < 11; i++) place(i);
        // The ride counts as ready once the gas button is fully opaque and the stars view has been
        // removed from its parent; the wait is at most 8 s.
        until("ride ready", () -> view("gasButton").getAlpha() == 1f && ((GameImageViewInterpolated) get("magicStarsView")).getParent() == null, 8000);
    }

    void until(String what, BooleanSupplier c, long ms) {
        assertTrue(what, host.until(c, ms));
    }

    Object get(String name) {
        return field(scene, name);
    }

    View view(String name) {
        return (View) get(name);
    }

    int pool(int resId) {
        // Counts plays on the scene's own soundPool; the drag controller has a separate pool, read
        // directly in the first test.
        return shadowOf((SoundPool) get("soundPool")).getResourcePlaybacks(resId).size();
    }

    int started(int resId) {
        int n = 0;
        synchronized (players) {
            for (ShadowMediaPlayer p : players) {
                // Only players in STARTED count, so a finished or paused sound drops out of the
                // total.
                if (p.getSourceResId() == resId && p.getState() == ShadowMediaPlayer.State.STARTED) n++;
            }
        }
        return n;
    }

    ShadowMediaPlayer music() {
        synchronized (players) {
            for (ShadowMediaPlayer p : players) {
                // Returns the first player made for the background track, so later state checks
                // follow that one player through pause, resume and release.
                if (p.getSourceResId() == R.raw.a024465452_carefree_ukulele_fun_short) return p;
            }
        }
        throw new AssertionError("no music");
    }

    AudioTrack engine() {
        // The engine sound keeps its AudioTrack in a field named track, whose play state the tests
        // check.
        return (AudioTrack) field(get("engineSound"), "track");
    }

    /**
     * Walks depth first from v, adding v and every descendant that is an instance of c to out, and
     * returns out.
     */
    static <T> List<T> find(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
        }
        return out;
    }

    List<View> named(String simpleName) {
        List<View> out = new ArrayList<>();
        for (View v : find(scene.getView(), View.class, new ArrayList<>())) {
            // Matches the exact simple class name, so subclasses with other names are not
            // included.
            if (v.getClass().getSimpleName().equals(simpleName)) out.add(v);
        }
        return out;
    }

    float hillsX() {
        // Takes the first ScrollingStrip found depth first and uses the x of its first child as
        // the scenery position.
        return ((ViewGroup) find(scene.getView(), ScrollingStrip.class, new ArrayList<>()).get(0)).getChildAt(0).getX();
    }

    @Test
    public void piecesSnapWithSoundBounceBackOnAMissAndReplayWhenTapped() {
        open();
        View piece0 = (View) ((app.drag.DragItem) ((List<?>) get("pieceViews")).get(0)).getView().get();
        // Drags from the piece box straight down to y 400, away from every outline, so the drop
        // misses.
        host.drag(1037, 106, 1037, 400, 10);
        host.idle(500);
        SoundPool dragSounds = (SoundPool) field(get("dragController"), "soundPool");
        assertTrue("bounce", shadowOf(dragSounds).wasResourcePlayed(R.raw.bounce1));
        // The piece bounced back: its translation is 0 again within half a pixel, and it stays
        // visible.
        assertEquals(0f, piece0.getTranslationY(), 0.5f);
        assertEquals(View.VISIBLE, piece0.getVisibility());

        place(0);
        until("piece sound", () -> started(R.raw.piece_whissle_2) == 1, 2000);
        // Once placed, the tray piece is GONE and a single GameImageViewInterpolated stands at x
        // 301.
        assertEquals(View.GONE, piece0.getVisibility());
        List<View> placed = named("GameImageViewInterpolated");
        assertEquals(1, placed.size());
        assertEquals(301f, placed.get(0).getX(), 1f);
        // Placing piece 0 makes piece 1 in the tray fully opaque.
        assertEquals(1f, ((View) ((app.drag.DragItem) ((List<?>) get("pieceViews")).get(1)).getView().get()).getAlpha(), 0f);

        // (560, 355) lies on the placed piece; tapping it plays its sound a second time.
        host.tap(560, 355);
        until("tapped piece sound", () -> started(R.raw.piece_whissle_2) == 2, 2000);
    }

    @Test
    public void eleventhPieceBringsTheCarStarsSlideInButtonsEngineAndMusic() {
        open();
        for (int i = 0; i < 11; i++) place(i);
        assertNotNull(((View) get("playerCar")).getParent());
        assertNotNull(get("magicStarsView"));
        until("success and magic sounds", () -> started(R.raw.sucess6_short_extreme) == 1 && started(R.raw.magic_wand) == 1, 2000);
        until("buttons faded in", () -> view("overtakeButton").getAlpha() == 1f, 5000);
        host.idle(200);
        View dash = view("dashboardView");
        // The dashboard's bottom edge must meet the 640-high screen's bottom within 2 px, and the
        // car must sit at y 72.
        assertEquals(640f, dash.getY() + dash.getHeight(), 2f);
        assertEquals(72f, view("playerCar").getY(), 1f);
        until("engine", () -> engine().getPlayState() == AudioTrack.PLAYSTATE_PLAYING, 2000);
        assertEquals(ShadowMediaPlayer.State.STARTED, music().getState());
        float x = hillsX();
        host.idle(400);
        // The hills moving over 400 ms shows the scenery is scrolling.
        assertNotEquals(x, hillsX(), 0.1f);
    }

    @Test
    public void carHornsTheFirstHornFirstThenOneOfThree() {
        drive();
        host.tap(400, 250);
        host.idle(100);
        // The first tap on the car always plays car_horn_1_real; the six further taps each play
        // one of the three horns, making 7 in all.
        assertEquals(1, pool(R.raw.car_horn_1_real));
        assertEquals(0, pool(R.raw.car_horn_2) + pool(R.raw.car_horn_3));
        for (int i = 0; i < 6; i++) host.tap(400, 250);
        host.idle(100);
        assertEquals(7, pool(R.raw.car_horn_1_real) + pool(R.raw.car_horn_2) + pool(R.raw.car_horn_3));
    }

    @Test
    public void gasSpeedsUpTurnsTheWheelRaisesPitchToOnePointEightAndRepeatsWhileHeld() {
        drive();
        EngineSoundPlayer engine = (EngineSoundPlayer) get("engineSound");
        float hills = ((ScrollingStrip) get("hillsLayer")).speed;
        host.tap(GAS, BUTTONS_Y);
        assertEquals(1, pool(R.raw.gas2));
        // One tap takes the engine speed to 1.1 and turns the steering wheel to 240 degrees.
        assertEquals(1.1f, engine.speed, 0.01f);
        assertEquals(240f, view("steeringWheel").getRotation(), 0.1f);
        assertTrue(((ScrollingStrip) get("hillsLayer")).speed > hills);
        host.idle(500);
        assertEquals("a tap does not repeat", 1, pool(R.raw.gas2));

        // A drag from the button to itself, 200 steps long, keeps it pressed, so the press
        // repeats.
        host.drag(GAS, BUTTONS_Y, GAS, BUTTONS_Y, 200);
        assertTrue("repeats while held", pool(R.raw.gas2) >= 6);
        // The repeats stop raising the engine speed at 1.8, however long the button is held.
        assertEquals(1.8f, engine.speed, 0.01f);
        int n = pool(R.raw.gas2);
        host.idle(800);
        assertEquals("stops on release", n, pool(R.raw.gas2));
    }

    @Test
    public void wheelMenuOffersSixWheelsAndTheTappedOneGoesOnTheCar() {
        drive();
        host.tap(WHEEL, BUTTONS_Y);
        ViewGroup menu = (ViewGroup) get("wheelsOverlay");
        // The menu offers six wheels, and opening it plays button_click once; the scenery stops
        // while the menu is shown.
        assertEquals(6, menu.getChildCount());
        assertEquals(1, pool(R.raw.button_click));
        float x = hillsX();
        host.idle(300);
        assertEquals("scenery waits", x, hillsX(), 0.01f);

        // The entry at (190, 470) must put car_wheel_3_0 on the car as its engineSprite, and the
        // menu must close.
        host.tap(190, 470);
        assertNull(menu.getParent());
        GameImageViewInterpolated wheels = (GameImageViewInterpolated) field(get("playerCar"), "engineSprite");
        assertEquals(R.drawable.car_wheel_3_0, wheels.getCurrentModelInUse().getFrameResIds()[0]);
        assertSame(get("playerCar"), wheels.getParent());
        x = hillsX();
        host.idle(300);
        assertNotEquals("the ride resumes", x, hillsX(), 0.1f);
    }

    @Test
    public void mudCarsSplashAtMostTwoAtATimeAndMudRisesZeroToFive() {
        drive();
        View car = view("playerCar");
        int level = -1, splashes = 0;
        // Taps mud about every 200 ms of host time until seven water splashes are heard or the
        // loop's 40000 budget is used up. Every round checks that at most two MudCar views exist
        // and that the mud position never drops.
        for (long t = 0; t < 40000 && splashes < 7; t += 300) {
            host.tap(MUD, BUTTONS_Y);
            host.idle(200);
            assertTrue("at most two mud cars", named("MudCar").size() <= 2);
            PieceView mud = (PieceView) field(car, "accessory");
            if (mud != null) {
                assertTrue("mud only rises", mud.position >= level);
                level = mud.position;
            }
            splashes = pool(R.raw.a041510631_water_splash);
        }
        // More than seven heavy splats have played, and two mud cars are still on screen at the
        // end.
        assertTrue(pool(R.raw.a006217677_mud_splat_heavy_07) > 7);
        assertEquals(2, named("MudCar").size());
        // The third sleet hit must come within 3 s, by which time four foot splashes are playing.
        until("seventh splat", () -> started(R.raw.a033163614_sleet_mud_hit) == 3, 3000);
        assertEquals(4, started(R.raw.a035959406_foot_mud_splash6));
        host.idle(100);
        // The mud stays at position 5 and remains attached to the car.
        assertEquals("stays at 5", 5, ((PieceView) field(car, "accessory")).position);
        assertSame(car, ((View) field(car, "accessory")).getParent());
    }

    @Test
    public void washStopsTheCarScrubsOffTheMudAndDrivesOnFasterWhileOtherButtonsWait() {
        drive();
        View car = view("playerCar");
        host.tap(MUD, BUTTONS_Y);
        until("muddy", () -> field(car, "accessory") != null, 8000);
        host.tap(WASH, BUTTONS_Y);
        assertNotNull(get("carWash"));
        // Overtake and mud taps during the wash are ignored: no vehicle appears and no new splat
        // plays.
        host.tap(OVERTAKE, BUTTONS_Y);
        host.tap(MUD, BUTTONS_Y);
        assertNull("overtake waits", get("activeObstacle"));
        assertEquals("mud waits", 1, pool(R.raw.a006217677_mud_splat_heavy_07));
        until("car stops in the wash", () -> started(R.raw.carwash_start) == 1, 8000);
        // The engine is paused while the car stands in the wash, and gas taps are ignored.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, engine().getPlayState());
        host.tap(GAS, BUTTONS_Y);
        assertEquals("gas waits", 0, pool(R.raw.gas2));
        until("scrubbed clean", () -> field(car, "accessory") == null, 6000);
        until("bubbles", () -> started(R.raw.carwash_bubbles) == 1, 2000);
        until("stars", () -> started(R.raw.magic_wand) == 2, 8000);
        until("drives on", () -> engine().getPlayState() == AudioTrack.PLAYSTATE_PLAYING, 5000);
        // After the wash the ride goes on with scrollSpeed above 10.
        assertTrue("faster", (float) get("scrollSpeed") > 10f);
        until("wash gone", () -> get("carWash") == null, 10000);
        // Once the wash is gone, overtake works again.
        host.tap(OVERTAKE, BUTTONS_Y);
        assertNotNull(get("activeObstacle"));
    }

    @Test
    public void overtakePassesEachOfSixVehiclesAndTheCarPullsOutAndBack() {
        drive();
        View car = view("playerCar");
        Set<String> passed = new HashSet<>();
        boolean horn = false, jingle = false;
        // Six rounds: each first tap brings one vehicle, and a second tap during the pass keeps
        // that same vehicle.
        for (int k = 0; k < 6; k++) {
            host.tap(OVERTAKE, BUTTONS_Y);
            View vehicle = view("activeObstacle");
            passed.add(vehicle.getClass().getSimpleName());
            host.tap(OVERTAKE, BUTTONS_Y);
            assertSame("one at a time", vehicle, get("activeObstacle"));
            until("pulls out", () -> car.getX() > 30f, 3000);
            // Waits up to 12 s of host time for the vehicle to be removed, noting whether the bus
            // horn or the jingle played at any point.
            for (long t = 0; t < 12000 && vehicle.getParent() != null; t += 100) {
                host.idle(100);
                horn |= started(R.raw.car_horn_2) > 0;
                jingle |= started(R.raw.icecreamtruck_real_short) > 0;
            }
            assertNull("passed", vehicle.getParent());
            // -34 is the car's x in its lane; an x above 30 means it has pulled out.
            until("back in lane", () -> car.getX() == -34f, 3000);
        }
        // Six passes and six distinct class names mean each vehicle kind appeared exactly once.
        assertEquals(Set.of("PlayerCar", "TruckView", "FireTruckLayout", "BusScene", "IceCreamTruckScene", "PoliceCarView"), passed);
        assertTrue("bus horn", horn);
        assertTrue("ice-cream jingle", jingle);
        until("jingle freed after its pass", () -> started(R.raw.icecreamtruck_real_short) == 0, 3000);
        float speed = (float) get("scrollSpeed");
        host.tap(GAS, BUTTONS_Y);
        // After the overtakes, one gas press must raise scrollSpeed by exactly
        // DisplayUtil.scaleWidth(7f).
        assertEquals("a plain press after overtaking", DisplayUtil.scaleWidth(7f), (float) get("scrollSpeed") - speed, 0.01f);
    }

    @Test
    public void pauseHoldsTheRideResumeRestartsItAndTheBadgeGoesToTheMenuReleasingSound() {
        drive();
        // userLeaving, pause and stop take the activity off screen; the engine and music must
        // pause and the scenery freeze.
        host.controller.userLeaving().pause().stop();
        host.idle(100);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, engine().getPlayState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, music().getState());
        float x = hillsX();
        host.idle(300);
        assertEquals(x, hillsX(), 0.01f);
        host.controller.restart().start().resume();
        // Window focus is given back as well as resume before the test checks that the ride runs
        // again.
        host.controller.windowFocusChanged(true);
        host.idle(300);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, engine().getPlayState());
        assertEquals(ShadowMediaPlayer.State.STARTED, music().getState());
        assertNotEquals(x, hillsX(), 0.1f);

        AudioTrack track = engine();
        SoundPool sounds = (SoundPool) get("soundPool");
        // The tap at (40, 40) returns to the menu: the engine AudioTrack ends uninitialized,
        // buttonclick plays, and the music reaches END.
        host.tap(40, 40);
        until("torn down", () -> track.getState() == AudioTrack.STATE_UNINITIALIZED, 3000);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.buttonclick));
        assertTrue(host.shown() instanceof MenuFragment);
        assertEquals(ShadowMediaPlayer.State.END, music().getState());
    }

    @Test
    public void wheelAndMudFactoriesMapEachIndexToItsVariantAndOthersToZero() {
        Context c = RuntimeEnvironment.getApplication();
        int[] wheels = {R.drawable.car_wheel_0_0, R.drawable.car_wheel_1_0, R.drawable.car_wheel_2_0,
                R.drawable.car_wheel_3_0, R.drawable.car_wheel_4_0, R.drawable.car_wheel_5_0};
        // Indices -1 and 6 lie outside 0..5 and must map to variant 0; for example i = 6 gives v =
        // 0 and i = 3 gives v = 3.
        for (int i = -1; i <= 6; i++) {
            int v = i < 0 || i > 5 ? 0 : i;
            AnimatedFrames m = WheelFactory.createWheel(i, c).getCurrentModelInUse();
            assertEquals(wheels[v], m.getFrameResIds()[0]);
            assertEquals(v, m.modelState.get());
            assertEquals(v, CarMudFactory.forIndex(i, c).position);
        }
    }
}
