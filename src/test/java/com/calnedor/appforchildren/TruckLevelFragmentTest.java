/*
 * Exercises the dump-truck scene, PUZZLE_8, in Robolectric on a 1136x640 landscape screen. Static
 * helpers open the bought scene while recording every MediaPlayer, drag tray pieces onto outlines,
 * call private methods by reflection and search view trees. build() assembles all nine parts and
 * idles three seconds. Tests then press the dump and move buttons with raw down and up events, tap
 * junk and the cab, and read private fields through AppHost.field to check sounds, positions and
 * pool counts. The players list is static, so open() clears it before each scene.
 */
package com.calnedor.appforchildren;

import static com.calnedor.appforchildren.AppHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** PUZZLE_8, the dump truck, from the menu behind the purchase lock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class TruckLevelFragmentTest {
    // Button centres after the slide-in (1136x640, scale 1): dump, "right" (drives +1), "left" (-1).
    static final float DUMP_X = 146, RIGHT_X = 505, LEFT_X = 899, BUTTON_Y = 540;
    /**
     * Static so the static helpers can read it. Without the clear in open(), players from an
     * earlier test would still be counted.
     */
    static final List<ShadowMediaPlayer> players = java.util.Collections.synchronizedList(new ArrayList<>());

    AppHost host;
    TruckLevelFragment scene;

    @After
    public void close() {
        if (host != null) host.close();
    }

    /**
     * Clears the list and installs the listener before the scene opens, so counts start at zero
     * and include sounds created while it opens.
     */
    static AppHost open(PieceType piece) {
        players.clear();
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        return AppHost.openBought(piece);
    }

    /** How many sounds with this resource the scene's MediaPlayers have played so far. */
    static int played(int resId) {
        // Each MediaPlayer created with that source counts once, however often it was started.
        synchronized (players) {
            return (int) players.stream().filter(p -> p.getSourceResId() == resId).count();
        }
    }

    /**
     * True while at least one player with this source is in the STARTED state.
     */
    static boolean playing(int resId) {
        synchronized (players) {
            return players.stream().anyMatch(p -> p.getSourceResId() == resId && p.getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    /** Drags tray piece i onto the outline at the given index. */
    static void place(AppHost host, PuzzleTheme t, int i, int outline) {
        // Drags from the centre of tray slot i, the slot position plus half of target entry i, to
        // the centre of the chosen outline, in ten move steps. Example: slot (100,500) with entry
        // (80,60) starts at (140,530).
        Point s = t.getSlotPositions()[i], ts = t.getTargetPositions()[i];
        Point o = t.getScatterPositions()[outline], os = t.getPieceSizes()[outline];
        host.drag(s.x + ts.x / 2f, s.y + ts.y / 2f, o.x + os.x / 2f, o.y + os.y / 2f, 10);
        host.idle(100);
    }

    /**
     * Invokes the first declared method of the object's own class with this name and argument
     * count. Overloads with the same count are not told apart, and superclasses are not searched.
     * Any reflection failure, including an exception thrown inside the method, surfaces as an
     * AssertionError.
     */
    static Object call(Object o, String name, Object... args) {
        try {
            for (Method m : o.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth first, parent before children: appends every view of type c to out and returns that
     * same list.
     */
    static <T> List<T> find(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), c, out);
        }
        return out;
    }

    /**
     * Taps the view's position on screen plus half its unscaled width and height.
     */
    static void tapCentre(AppHost host, View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        host.tap(at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** Opens the truck and builds it; returns once the scene has slid in and the engine runs. */
    void build() {
        host = open(PieceType.PUZZLE_8);
        scene = (TruckLevelFragment) host.shown();
        PuzzleTheme t = PieceType.PUZZLE_8.getPuzzleInfo();
        // Each part i goes to its own outline i.
        for (int i = 0; i < 9; i++) place(host, t, i, i);
        host.idle(3000);
    }

    float scroll() {
        // Horizontal scroll of roadScroller in pixels. Driving changes it, and tests compare
        // readings taken before and after.
        return ((View) field(scene, "roadScroller")).getScrollX();
    }

    View truckBed() {
        // Loaded junk is reparented to this view.
        return (View) field(field(scene, "truck"), "firstPartView");
    }

    @Test
    public void puzzlePartsSnapOntoTheirOwnOutlineAndAMissBouncesBack() {
        host = open(PieceType.PUZZLE_8);
        scene = (TruckLevelFragment) host.shown();
        PuzzleTheme t = PieceType.PUZZLE_8.getPuzzleInfo();
        ViewGroup layer = (ViewGroup) scene.createContentView();
        View tray0 = ((app.drag.DragItem) ((List<?>) field(scene, "pieceHolders")).get(0)).getView().get();
        View tray1 = ((app.drag.DragItem) ((List<?>) field(scene, "pieceHolders")).get(1)).getView().get();
        // Only tray piece 0 starts visible. Piece 1 stays at alpha 0 until piece 0 is placed.
        assertEquals(1f, tray0.getAlpha(), 0f);
        assertEquals(0f, tray1.getAlpha(), 0f);
        int children = layer.getChildCount();

        // Part 0 dropped on outline 1: no child is added, the part returns to zero translation and
        // the drag controller's SoundPool plays bounce1.
        place(host, t, 0, 1);
        host.idle(400);
        assertEquals(children, layer.getChildCount());
        assertEquals(0f, tray0.getTranslationX() + tray0.getTranslationY(), 1f);
        assertEquals(1f, tray0.getAlpha(), 0f);
        assertTrue(shadowOf((SoundPool) field(field(scene, "dragController"), "soundPool")).wasResourcePlayed(R.raw.bounce1));

        // On its own outline the part is added to the layer as child 6 and one pop player is
        // created. Tray piece 1 is then shown, outlines 2 and 4 appear and outline 3 stays hidden.
        place(host, t, 0, 0);
        host.idle(300);
        assertEquals(children + 1, layer.getChildCount());
        View placed = layer.getChildAt(6);
        assertEquals(284f, placed.getX(), 0f);
        assertEquals(254, placed.getWidth());
        assertEquals(1, played(R.raw.a021480957_pop));
        assertEquals(1f, tray1.getAlpha(), 0f);
        List<?> outlines = (List<?>) field(scene, "pieceImageViews");
        assertEquals(1f, ((View) outlines.get(2)).getAlpha(), 0f);
        assertEquals(1f, ((View) outlines.get(4)).getAlpha(), 0f);
        assertEquals(0f, ((View) outlines.get(3)).getAlpha(), 0f);

        // Tapping a placed part replays the pop, which creates a second player.
        tapCentre(host, placed);
        host.idle(300);
        assertEquals(2, played(R.raw.a021480957_pop));
    }

    @Test
    public void completionPlaysStarsThenSlidesTheSceneUpAndStartsTheTruck() {
        host = open(PieceType.PUZZLE_8);
        scene = (TruckLevelFragment) host.shown();
        PuzzleTheme t = PieceType.PUZZLE_8.getPuzzleInfo();
        int wand = played(R.raw.magic_wand);
        for (int i = 0; i < 9; i++) place(host, t, i, i);
        // The success sound plays as the ninth part lands, and the wand 200 ms later.
        assertEquals(1, played(R.raw.sucess6_short_extreme));
        host.idle(200);
        assertEquals(wand + 1, played(R.raw.magic_wand));
        View stars = (View) field(scene, "magicStarsView");
        assertNotNull(stars.getParent());
        // The menu tap at (50,40) is ignored while the stars show.
        host.tap(50, 40);
        host.idle(200);
        assertSame(scene, host.shown());

        // Three seconds later the stars are gone, the button bar has slid up, the buttons show,
        // engine and music run, the dump station exists and the puzzle background is detached.
        host.idle(3000);
        assertNull(stars.getParent());
        assertEquals(454f, ((View) field(scene, "buttonBar")).getY(), 1f);
        assertEquals(1f, ((View) field(scene, "dumpButton")).getAlpha(), 0f);
        assertEquals(1f, ((View) field(scene, "leftButton")).getAlpha(), 0f);
        assertTrue((Boolean) field(field(scene, "engineSound"), "playing"));
        assertTrue(playing(R.raw.a025039546_beautiful_island_girl_short));
        assertNotNull(field(scene, "dumpStation"));
        assertNull(((View) field(scene, "puzzleBackground")).getParent());
    }

    @Test
    public void holdingAMoveButtonDrivesAndTheOtherButtonIsIgnored() {
        build();
        EngineSoundPlayer engine = (EngineSoundPlayer) field(scene, "engineSound");
        View strip = ((ViewGroup) field(scene, "hillsBackground")).getChildAt(0);
        float stripX = strip.getX();
        // Left is pressed with a raw down so it can be held. After a second the engine runs at
        // speed 1.2 and volume 0.85, and both the road and the hills strip have moved.
        long down = host.down(LEFT_X, BUTTON_Y);
        host.idle(1000);
        assertEquals(1.2f, engine.speed, 0f);
        assertEquals(0.85f, engine.getVolume(), 0f);
        float driven = scroll();
        assertTrue("road scrolled " + driven, driven > 100);
        assertTrue("hills moved", strip.getX() < stripX);

        // A second finger on the other button while driving changes nothing.
        pointer(MotionEvent.ACTION_POINTER_DOWN, down);
        host.idle(500);
        pointer(MotionEvent.ACTION_POINTER_UP, down);
        assertTrue(scroll() > driven);
        assertEquals(-11.6f, (Float) field(field(scene, "roadScroller"), "scrollPosition"), 0f);

        // After release the engine drops back to speed 1.0 and the road stops: a reading taken 500
        // ms later must match.
        host.up(down, LEFT_X, BUTTON_Y);
        host.idle(300);
        assertEquals(1.0f, engine.speed, 0f);
        float stopped = scroll();
        host.idle(500);
        assertEquals(stopped, scroll(), 0f);
    }

    /** A second pointer at the "right" button while the first holds "left". */
    void pointer(int action, long down) {
        // Builds a two-pointer event: pointer 0 stays on the left button and pointer 1 sits on the
        // right. Shifting by ACTION_POINTER_INDEX_SHIFT makes the action refer to pointer index 1,
        // so ACTION_POINTER_DOWN means the second finger went down.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = LEFT_X;
        coords[0].y = BUTTON_Y;
        coords[1].x = RIGHT_X;
        coords[1].y = BUTTON_Y;
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        host.activity().dispatchTouchEvent(ev);
        // Recycled after dispatch because MotionEvent.obtain takes events from a shared pool.
        ev.recycle();
    }

    @Test
    public void tappingJunkOnTheRoadLoadsItIntoTheBed() {
        build();
        // Uses object 2 of roadObjects. Its variant field is also used as the resource id of its
        // sound, so one more player for that id shows that the tap sounded.
        RoadObject junk = ((List<RoadObject>) field(scene, "roadObjects")).get(2);
        int sounds = played(junk.variant);
        tapCentre(host, junk);
        host.idle(200);
        assertEquals(sounds + 1, played(junk.variant));
        assertSame(truckBed(), junk.getParent());
        // Once loaded, its parent is the truck bed, pendingUpdates is 2 and it stays fully opaque.
        assertEquals(2, junk.pendingUpdates.get());
        assertEquals(1f, junk.getAlpha(), 0f);
    }

    @Test
    public void tappingLoadedJunkMakesItHop() {
        build();
        RoadObject junk = ((List<RoadObject>) field(scene, "roadObjects")).get(2);
        tapCentre(host, junk);
        host.idle(200);
        int sounds = played(junk.variant);
        float y = junk.getY();
        // A second tap on loaded junk lifts it 14 px at once, returns it within 600 ms and plays
        // its sound again.
        tapCentre(host, junk);
        assertEquals(y - 14, junk.getY(), 0.5f);
        host.idle(600);
        assertEquals(y, junk.getY(), 0f);
        assertEquals(sounds + 1, played(junk.variant));
    }

    @Test
    public void dumpingTipsTheTruckAndTheJunkLandsBackOnTheRoad() {
        build();
        List<RoadObject> junk = new ArrayList<>((List<RoadObject>) field(scene, "roadObjects"));
        // Loads junk 2, then 1, then 0, so junk 0 goes in last.
        for (int i = 2; i >= 0; i--) {
            tapCentre(host, junk.get(i));
            host.idle(100);
        }
        // The dump starts: the air brake plays, secondPartView turns transparent and the shadow
        // shows.
        host.tap(DUMP_X, BUTTON_Y);
        host.idle(300);
        assertEquals(1, played(R.raw.a039894003_truck_air_brake_01));
        assertEquals(0f, ((View) field(field(scene, "truck"), "secondPartView")).getAlpha(), 0f);
        assertEquals(View.VISIBLE, ((View) field(field(scene, "truck"), "shadowView")).getVisibility());
        // Moves are ignored while the dump runs.
        long down = host.down(LEFT_X, BUTTON_Y);
        host.idle(300);
        host.up(down, LEFT_X, BUTTON_Y);
        assertEquals(0f, scroll(), 0f);

        // After the dump every piece of junk is back on roadScroller, upright, with pendingUpdates
        // 1. Away from the station no success sound plays.
        host.idle(3000);
        View road = (View) field(scene, "roadScroller");
        for (RoadObject o : junk) {
            assertSame(road, o.getParent());
            assertEquals(1, o.pendingUpdates.get());
            assertEquals(0f, o.getRotation(), 0f);
        }
        assertEquals(1f, ((View) field(field(scene, "truck"), "secondPartView")).getAlpha(), 0f);
        assertEquals(0, played(R.raw.success_jippie));
        // The first one back (the last loaded) lies on top; some may land past the right edge.
        RoadObject again = null;
        // Takes the first junk in list order whose centre lies left of x 1130, so the tap lands on
        // screen.
        for (RoadObject o : junk) {
            if (again == null && o.getX() + o.getWidth() / 2f < 1130) again = o;
        }
        tapCentre(host, again);
        host.idle(100);
        assertSame(truckBed(), again.getParent());

        // Over the dump station, which comes ahead after some driving, a dump is a success.
        View station = (View) field(field(scene, "dumpStation"), "leftImage");
        down = host.down(LEFT_X, BUTTON_Y);
        // Holds left and polls every 100 ms, up to 300 times, until the station's left image is
        // visible and less than 600 px ahead of the scroll. The same condition is asserted after
        // release.
        for (int i = 0; i < 300 && !(station.getAlpha() == 1f && station.getX() - scroll() < 600); i++) {
            host.idle(100);
        }
        host.up(down, LEFT_X, BUTTON_Y);
        host.idle(300);
        assertTrue("station ahead", station.getAlpha() == 1f && station.getX() - scroll() < 600);
        host.tap(DUMP_X, BUTTON_Y);
        host.idle(2500);
        // A dump there plays each success sound exactly once.
        assertEquals(1, played(R.raw.success_jippie));
        assertEquals(1, played(R.raw.sucess5));
    }

    @Test
    public void tappingTheCabSoundsTheHorn() {
        build();
        // The horn goes through the scene's SoundPool, not a MediaPlayer, so it is checked on that
        // pool's shadow.
        host.tap(300, 300);
        host.idle(100);
        assertTrue(shadowOf((SoundPool) field(scene, "soundPool")).wasResourcePlayed(R.raw.a008896732_truck_horn_real));
    }

    @Test
    public void newJunkSpawnsAheadFarJunkGoesAndTheStationMovesAhead() {
        build();
        // Copied because the pool's list changes while driving.
        List<RoadObject> start = new ArrayList<>((List<RoadObject>) field(scene, "roadObjects"));
        View station = (View) field(field(scene, "dumpStation"), "leftImage");
        assertEquals(0f, station.getAlpha(), 0f);
        long down = host.down(LEFT_X, BUTTON_Y);
        ObjectSpawner pool = (ObjectSpawner) field(scene, "roadObjectPool");
        // Drives left until the pool holds more than its starting three, for at most 5 s. The new
        // object at index 3 must lie more than half the 1136 px width ahead of the scroll.
        for (int i = 0; i < 50 && pool.count() == 3; i++) {
            host.idle(100);
        }
        RoadObject fresh = pool.getObject(3);
        assertNotNull("spawned", fresh);
        assertTrue("ahead", fresh.getX() - scroll() > 568);
        // Keeps driving, for at most 25 s, until the first starting object is removed. By then all
        // three must be gone and the station shown ahead.
        for (int i = 0; i < 250 && start.get(0).getParent() != null; i++) {
            host.idle(100);
        }
        host.up(down, LEFT_X, BUTTON_Y);
        for (RoadObject o : start) {
            assertNull(o.getParent());
        }
        assertEquals(1f, station.getAlpha(), 0f);
        assertTrue("station ahead", station.getX() - scroll() > 0);
    }

    @Test
    public void menuButtonLeavesAndTheSceneSurvivesPauseAndResume() {
        build();
        // After host.leave(500) a held left press must still scroll the road more than 50 px, and
        // the engine sound must still be playing.
        host.leave(500);
        long down = host.down(LEFT_X, BUTTON_Y);
        host.idle(700);
        host.up(down, LEFT_X, BUTTON_Y);
        assertTrue("drives after resume", scroll() > 50);
        assertTrue((Boolean) field(field(scene, "engineSound"), "playing"));

        // Leaving through the menu tap clears engineSound and soundPool.
        host.tap(50, 40);
        host.idle(1500);
        assertTrue(host.shown() instanceof MenuFragment);
        assertNull(field(scene, "engineSound"));
        assertNull(field(scene, "soundPool"));
    }

    @Test
    public void theBedHoldsNineteenAndDumpCrashSoundsGrowWithTheLoad() {
        build();
        ViewGroup ground = (ViewGroup) field(scene, "roadScroller");
        List<RoadObject> load = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Makes 20 objects through the private factory, kinds 0 to 5 in turn. Each is marked
            // destroyed, added to the road and then loaded. Only 19 fit, so object 19 ends with no
            // parent, while object 18 is loaded with pendingUpdates 2.
            RoadObject o = (RoadObject) call(scene, "createRoadObject", i % 6, false);
            o.isDestroyed = true;
            ground.addView(o);
            load.add(o);
            call(scene, "loadRoadObjectIntoTruck", o);
        }
        host.idle(100);
        // Slots 0 to 18: the count taken before loading starts at -1 and may reach 17.
        assertEquals(19, ((ViewGroup) truckBed()).getChildCount());
        assertEquals(19, (int) (Integer) call(field(scene, "truck"), "getNrOfRoadObjects"));
        assertNull(load.get(19).getParent());
        assertEquals(2, load.get(18).pendingUpdates.get());

        int[] crashes = {R.raw.a039235546_metallic_junk_02, R.raw.a039235541_metallic_junk_01,
                R.raw.a008735281_crashjunk, R.raw.a008860372_junk_crash, R.raw.a008735282_crashjunk};
        // Each load size goes to playCrashSounds, and the rise across the five crash sounds is
        // counted after 1.3 s: 6 gives 0, 7 gives 2, 10 gives 3, 13 gives 4 and 16 gives 8.
        int[] loads = {6, 7, 10, 13, 16};
        int[] sounds = {0, 2, 3, 4, 8};
        for (int k = 0; k < loads.length; k++) {
            int before = 0;
            for (int c : crashes) before += played(c);
            call(scene, "playCrashSounds", loads[k]);
            host.idle(1300);
            int after = 0;
            for (int c : crashes) after += played(c);
            assertEquals("crash sounds for " + loads[k], sounds[k], after - before);
        }
    }

    @Test
    public void spawnsComeOneToThreeAtATimeAndNeverOnTheStation() {
        build();
        ObjectSpawner pool = (ObjectSpawner) field(scene, "roadObjectPool");
        Object station = field(scene, "dumpStation");
        // Far from every spawn point: one round of the seven spawn kinds gives 1,1,1,1,1,2,3.
        call(station, "setPosition", 100000f);
        int before = pool.count();
        for (int i = 0; i < 7; i++) {
            call(scene, "generateObjectOnRoad");
        }
        host.idle(100);
        // Seven calls give 1+1+1+1+1+2+3 = 10 new objects. Each is on roadScroller with
        // pendingUpdates 1 and ends left of x 568.
        assertEquals(10, pool.count() - before);
        for (int i = before; i < pool.count(); i++) {
            RoadObject o = pool.getObject(i);
            assertSame(field(scene, "roadScroller"), o.getParent());
            assertEquals(1, o.pendingUpdates.get());
            assertTrue("ahead on the left: " + o.getX(), o.getX() + o.getWidth() < 568);
        }
        // Over the station: nothing spawns, whatever the kind.
        call(station, "setPosition", -1000f);
        // With the station at -1000, none of the seven calls adds to the pool.
        before = pool.count();
        for (int i = 0; i < 7; i++) {
            call(scene, "generateObjectOnRoad");
        }
        assertEquals(before, pool.count());
    }
}
