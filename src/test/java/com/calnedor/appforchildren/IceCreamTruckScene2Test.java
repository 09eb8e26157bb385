/*
 * Plays the ice-cream truck puzzle end to end on an emulated 1136 by 640 landscape screen. Each
 * test opens the bought scene through AppHost, drags the eight pieces into place, then taps the
 * button row and checks sounds, views and motion. Every MediaPlayer created is captured by a
 * Robolectric create listener, and opened marks how many existed before the scene, so heard counts
 * only sounds played after it opened. Private views are looked up by field name through field and
 * v. host.idle and host.until advance the clock and must be called for animations to progress.
 */
package com.calnedor.appforchildren;

import static com.calnedor.appforchildren.AppHost.field;
import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** PUZZLE_7, the ice-cream truck, from the menu (behind the purchase lock). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class IceCreamTruckScene2Test {
    /**
     * Piece positions, sizes and sounds come from the PUZZLE_7 theme, so the drags follow the
     * theme's data rather than fixed coordinates.
     */
    static final PuzzleTheme T = PieceType.PUZZLE_7.getPuzzleInfo();
    // button centres once the scene has slid up (buttons at y 451, 179 high)
    static final float HORN = 112, RAIN = 340, SHOP = 568, MUSIC = 796, FORWARD = 1024, BY = 540;
    /**
     * heard(HORNS) sums matches across the whole array, so any one of these sounds counts as a
     * honk.
     */
    static final int[] HORNS = {R.raw.a026945943_car_horn, R.raw.a012739381_car_horn_7, R.raw.a024169367_short_horn_2,
            R.raw.a024169367_short_horn_1, R.raw.a024169367_short_horn_3, R.raw.a026941679_car_horn_short};
    // the reactions of customers 0, 1 and 2
    static final int[] BAD = {R.raw.jeppe_oops2, R.raw.ono, R.raw.a039183428_cartoon_spin};
    static final int[] GOOD = {R.raw.puzzle11_laughter1, R.raw.bird_success_3, R.raw.eat1};

    /**
     * Synchronized because players may be created off the main thread; heard and playing lock it
     * while iterating.
     */
    final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    int opened; // players made before the scene opened
    AppHost host;
    IceCreamTruckScene2 scene;

    void open() {
        ShadowMediaPlayer.setCreateListener((p, sh) -> players.add(sh));
        host = AppHost.openBought(PieceType.PUZZLE_7);
        scene = (IceCreamTruckScene2) host.shown();
        opened = players.size();
    }

    /** Drags the piece shown in the box (top right) onto outline i. */
    void place(int i) {
        Point o = T.getScatterPositions()[i], s = T.getPieceSizes()[i];
        // The drag starts at 1031, 111 and drops on the outline's centre, origin plus half the
        // size. Example: origin (200, 100) and size (120, 80) give (260, 140).
        host.drag(1031, 111, o.x + s.x / 2f, o.y + s.y / 2f, 10);
    }

    /** Opens the scene and solves the puzzle; returns once the buttons have slid in. */
    void solve() {
        open();
        for (int i = 0; i < 8; i++) place(i);
        // 4500 ms covers the slide-in, which the first test measures as done 4300 ms after the
        // last piece (300 + 4000).
        host.idle(4500);
    }

    int heard(int... res) {
        int n = 0;
        synchronized (players) {
            // Counts each captured player whose source matches any of the given ids, so two
            // players of one sound count twice; players made before opening are skipped.
            for (ShadowMediaPlayer p : players.subList(opened, players.size()))
                for (int r : res) if (p.getSourceResId() == r) n++;
        }
        return n;
    }

    boolean playing(int res) {
        synchronized (players) {
            // Searches all captured players, including those from before opening, and counts only
            // those still in STARTED.
            return players.stream().anyMatch(p -> p.getSourceResId() == res && p.getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    View v(Object o, String name) {
        return (View) field(o, name);
    }

    void tapView(View view) {
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        host.tap(r.exactCenterX(), r.exactCenterY());
    }

    /** The newest customer (drawn just above the front palm row), if any. */
    View customer() {
        // The newest customer sits directly after frontRow among dragLayer's children. getChildAt
        // returns null past the end, and a view there without an Integer tag is treated as no
        // customer.
        View v = scene.dragLayer.getChildAt(scene.dragLayer.indexOfChild(v(scene, "frontRow")) + 1);
        return v != null && v.getTag() instanceof Integer ? v : null;
    }

    /** Orders a customer and waits until the shop has faded in. */
    View openShop() {
        host.tap(SHOP, BY);
        // Polls up to 4 s until truckView2 exists and its alpha is exactly 1, so the fade-in must
        // end on exactly 1f.
        assertTrue("shop opens", host.until(() -> field(scene, "truckView2") != null && v(scene, "truckView2").getAlpha() == 1f, 4000));
        return v(scene, "truckView2");
    }

    /** Drags the shop's ice cream of a flavour that is (or is not) 4 or 8 to the customer's mouth. */
    void feed(View shop, boolean bad) {
        AbstractGameView customer = (AbstractGameView) field(shop, "truck");
        for (View ice : (View[]) field(shop, "iceCreams")) {
            int id = (Integer) ice.getTag();
            // Picks the first ice cream whose "is flavour 4 or 8" answer equals bad: bad true
            // picks flavour 4 or 8, bad false picks any other flavour.
            if ((id == R.drawable.icecream_4 || id == R.drawable.icecream_8) == bad) {
                Rect r = new Rect();
                ice.getGlobalVisibleRect(r);
                host.drag(r.exactCenterX(), r.exactCenterY(), customer.getX() + customer.getWidth() / 2f,
                        customer.measureHeight(v(shop, "tableImage")) - 100, 10);
                return;
            }
        }
        // Reached only if no ice cream in the shop is of the wanted kind.
        fail("no such flavour");
    }

    @Test
    public void puzzlePiecesSnapSoundAndEndInTheDrivingScene() {
        open();
        place(0);
        assertEquals(1, heard(T.getSoundEffects()[0]));
        Point o = T.getScatterPositions()[0];
        // Taps 60 px inside the placed piece 0, which must replay that piece's sound.
        host.tap(o.x + 60, o.y + 60);
        host.idle(200);
        assertEquals("a placed piece replays its sound", 2, heard(T.getSoundEffects()[0]));
        for (int i = 1; i < 8; i++) {
            place(i);
            assertEquals("piece " + i, 1, heard(T.getSoundEffects()[i]));
        }
        host.idle(300);
        assertEquals(1, heard(R.raw.magic_wand));
        View truck = v(scene, "truckView");
        assertSame(scene.dragLayer, truck.getParent());
        View horn = v(scene, "catsButton");
        // Before the slide the buttons' top is still below 560, near the bottom of the 640-high
        // screen.
        assertTrue("buttons below the screen", horn.getY() > 560);
        host.idle(4000);
        assertEquals("buttons slid in", 451f, horn.getY(), 1f);
        assertEquals(1f, horn.getAlpha(), 0f);
        // The stars view must have been removed from its parent.
        assertNull("stars gone", v(scene, "animatingView").getParent());
        View palms = v(scene, "backRow");
        int scroll = palms.getScrollX();
        host.idle(500);
        // Over 500 ms the back palm row must scroll more than 50 px.
        assertTrue("the scene scrolls", palms.getScrollX() > scroll + 50);
        assertTrue("beach music", playing(R.raw.a023418327_tropical_island_beach_real));
    }

    @Test
    public void hornButtonHonks() {
        solve();
        host.tap(HORN, BY);
        host.idle(300);
        assertEquals(1, heard(HORNS));
    }

    @Test
    public void rainButtonSwitchesWeatherAndBackground() {
        solve();
        Drawable sun = scene.dragLayer.getBackground();
        host.tap(RAIN, BY);
        host.idle(300);
        assertEquals(1, heard(R.raw.a008875497_rain_short));
        // The background must be a different Drawable object, which the tap on RAIN swaps in.
        assertNotSame(sun, scene.dragLayer.getBackground());
        View rain = v(scene, "rainLayerA");
        assertEquals(1f, rain.getAlpha(), 0f);
        float y = rain.getY();
        host.idle(400);
        // Any change in the rain layer's y over 400 ms counts as falling.
        assertTrue("rain falls", rain.getY() != y);
        Drawable wet = scene.dragLayer.getBackground();
        host.tap(RAIN, BY);
        host.idle(300);
        assertNotSame(wet, scene.dragLayer.getBackground());
        assertEquals(0f, rain.getAlpha(), 0f);
        // The rain sound's player must have reached END, so it was released and not only paused.
        assertTrue("rain sound stopped", players.stream().anyMatch(p -> p.getSourceResId() == R.raw.a008875497_rain_short
                && p.getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void musicButtonMakesPalmsDanceAndTappedPalmsCheer() {
        solve();
        host.tap(MUSIC, BY);
        host.idle(300);
        assertEquals(1, heard(R.raw.icecreamtruck_real));
        ViewGroup row = (ViewGroup) v(scene, "frontRow");
        View palm = null;
        // Polls up to 40 times 100 ms for a fully opaque front palm whose on-screen x (child x
        // minus the row's scroll) lies between 50 and 1086, inside the 1136-wide screen; the last
        // match in the row is kept.
        for (int t = 0; t < 40 && palm == null; t++) {
            host.idle(100);
            for (int i = 0; i < row.getChildCount(); i++) {
                View p = row.getChildAt(i);
                float x = p.getX() - row.getScrollX();
                if (p.getAlpha() == 1f && x > 50 && x + p.getWidth() < 1086) palm = p;
            }
        }
        assertNotNull("a dancing palm on screen", palm);
        // Taps the palm's on-screen horizontal centre at y 420.
        host.tap(palm.getX() - row.getScrollX() + palm.getWidth() / 2f, 420);
        host.idle(300);
        assertEquals(1, heard(R.raw.a038416775_cartoon_voices_woo_hoo_hooray, R.raw.a020644409_cartoon_game_voice_weeeee,
                R.raw.a008728080_cartoon_vocal_yeaa));
    }

    @Test
    public void forwardButtonDrivesTheTruckOffAndBack() {
        solve();
        View truck = v(scene, "truckView");
        // x0 is the truck's resting place; min and max track how far it moves either way over the
        // next 6 s.
        float x0 = truck.getX(), min = x0, max = x0;
        host.tap(FORWARD, BY);
        for (int t = 0; t < 60; t++) {
            host.idle(100);
            min = Math.min(min, truck.getX());
            max = Math.max(max, truck.getX());
        }
        assertTrue("backs up", min < x0 - 100);
        // 1136 is the screen width, so the truck must leave the screen on the right.
        assertTrue("drives off to the right", max >= 1136);
        assertEquals("comes back", x0, truck.getX(), 1f);
        assertTrue(heard(R.raw.a029675256_burnout_tire_skids_4_test3) >= 1);
    }

    @Test
    public void iceCreamButtonBringsACustomer() {
        solve();
        host.tap(SHOP, BY);
        host.idle(200);
        View customer = customer();
        assertNotNull(customer);
        float x = customer.getX();
        host.idle(300);
        // The customer must start at or left of the right edge, 1136, and move left over 300 ms.
        assertTrue("walks in from the right", customer.getX() < x && x <= 1136);
    }

    @Test
    public void shopServesCustomersAndFlavours4And8GiveABadReaction() {
        solve();
        View shop = openShop();
        host.idle(200);
        feed(shop, true);
        // Flavour 4 or 8 must give exactly one BAD sound within 8 s and no GOOD sound.
        assertTrue("bad reaction", host.until(() -> heard(BAD) == 1, 8000));
        assertEquals(0, heard(GOOD));
        host.tap(HORN, BY);
        host.idle(300);
        // While the shop is open, taps on the button row are ignored.
        assertEquals("the buttons wait while the shop is open", 0, heard(HORNS));
        assertTrue("the shop closes", host.until(() -> shop.getParent() == null, 15000));
        host.tap(HORN, BY);
        host.idle(300);
        assertEquals("the scene runs again", 1, heard(HORNS));
        View shop2 = openShop();
        host.idle(200);
        feed(shop2, false);
        assertTrue("happy reaction", host.until(() -> heard(GOOD) == 1, 8000));
        assertEquals(1, heard(BAD));
        assertTrue(host.until(() -> shop2.getParent() == null, 15000));
        View shop3 = openShop();
        // The tap at (50, 50) is on the shop's back button; the scene must still be the shown
        // screen afterwards.
        host.tap(50, 50);
        assertTrue("the shop's back button closes it", host.until(() -> shop3.getParent() == null, 3000));
        assertSame(scene, host.shown());
    }

    @Test
    public void tappedDriverWavesAndSaysHello() {
        solve();
        // Takes the count first, since earlier steps may already have played the same greeting.
        int hellos = heard(R.raw.fireman_hello);
        tapView(v(v(scene, "truckView"), "driverView"));
        host.idle(300);
        assertEquals(hellos + 1, heard(R.raw.fireman_hello));
        assertEquals("the waving hand", 1f, v(v(scene, "truckView"), "handView").getAlpha(), 0f);
    }

    @Test
    public void pauseResumeAndBackToTheMenu() {
        solve();
        View palms = v(scene, "backRow");
        // leave takes the app through a 1000 ms absence; the scroll must start again afterwards.
        host.leave(1000);
        int scroll = palms.getScrollX();
        host.idle(500);
        assertTrue("scrolls again after resume", palms.getScrollX() > scroll + 50);
        // In the scene itself, a tap at (50, 50) leads back to the menu and tears down the scene's
        // view.
        host.tap(50, 50);
        host.idle(1500);
        assertTrue(host.shown() instanceof MenuFragment);
        assertNull("torn down", scene.getView());
    }

    @Test
    public void buttonPhaseRules() {
        open();
        for (int i = 0; i < 8; i++) place(i);
        host.idle(1000);
        // One second after the last piece the buttons are still low, so the tap goes to y 610
        // where they are; nothing must sound.
        host.tap(HORN, 610);
        host.idle(300);
        assertEquals("no clicks before the round starts", 0, heard(HORNS));
        host.idle(3500);
        // At 4.5 s the buttons are in place. FORWARD starts the drive, and during it rain and shop
        // are ignored while the horn still works.
        host.tap(FORWARD, BY);
        host.idle(300);
        host.tap(RAIN, BY);
        host.tap(SHOP, BY);
        host.tap(HORN, BY);
        host.idle(300);
        assertEquals("the horn works while the truck drives", 1, heard(HORNS));
        assertEquals("the weather waits", 0, heard(R.raw.a008875497_rain_short));
        assertFalse("no customer either", customer() instanceof GameImageViewInterpolated);
        // Another 5.5 s lets the truck get back to its place before the rain button is tried
        // again.
        host.idle(5500);
        host.tap(RAIN, BY);
        host.idle(300);
        assertEquals("back in place, the weather button works", 1, heard(R.raw.a008875497_rain_short));
        host.idle(600);
        // The customer is still walking when the horn is tapped, so the horn count must stay at 1.
        host.tap(SHOP, BY);
        host.tap(HORN, BY);
        host.idle(300);
        assertEquals("a walking customer blocks even the horn", 1, heard(HORNS));
    }
}
