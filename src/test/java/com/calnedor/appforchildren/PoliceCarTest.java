/*
 * Robolectric tests take the first puzzle from the menu through a full game, using a shared
 * AppHost and keeping the shown PoliceCarFragment in f. open() registers a MediaPlayer recorder
 * and opens PUZZLE_1. drive() then makes one drag per piece, using the PUZZLE_1 layout arrays. The
 * helpers read the fragment's drag layer, sound pool and car group, so each test can wait for and
 * check the stages in turn: build, thief hunt, catch, seat, prison, night round and leaving.
 * open() must run before any helper that reads f or host. The last two tests skip the host and
 * build GameState directly, to check the thief order and the once-per-catch rule.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.calnedor.appforchildren.PoliceCarThieves.ThiefSceneBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * PUZZLE_1, the free police car: build it, hunt and catch the thieves, take them to the prison.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class PoliceCarTest {
    /**
     * Puzzle data for PUZZLE_1. drive() reads its slot, target, scatter and size arrays in
     * parallel with the same index.
     */
    static final PuzzleTheme T = PieceType.PUZZLE_1.getPuzzleInfo();
    /**
     * The create listener may add to this list off the test thread, so every read and write locks
     * on the list itself.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    AppHost host;
    PoliceCarFragment f;

    void open() {
        // The listener is set before the host exists, so the sounds of the scene's first moments
        // are counted too.
        ShadowMediaPlayer.setCreateListener((p, s) -> { synchronized (players) { players.add(s); } });
        host = new AppHost();
        host.toMenu();
        host.openPuzzle(PieceType.PUZZLE_1);
        f = (PoliceCarFragment) host.shown();
    }

    /** Builds the car, then waits for the stars to end and the car to drive. */
    void drive() {
        open();
        // Eleven drags, one per piece, matching the eleven pieces that
        // buildsThePoliceCarFromElevenPieces expects.
        for (int i = 0; i < 11; i++) {
            Point s = T.getSlotPositions()[i], ts = T.getTargetPositions()[i];
            Point o = T.getScatterPositions()[i], os = T.getPieceSizes()[i];
            // The first point is the center of slot i (slot corner plus half the target size), and
            // the second is the center of piece i's scatter spot (corner plus half the piece
            // size). For example, a slot at (100,50) with target size (80,40) gives (140,70).
            host.drag(s.x + ts.x / 2f, s.y + ts.y / 2f, o.x + os.x / 2f, o.y + os.y / 2f, 10);
            // Lets the drop settle before the next piece is dragged.
            host.idle(100);
        }
    }

    /** The placed pieces (and the stars while they play). */
    int placed() {
        int n = 0;
        for (int i = 0; i < f.dragLayer.getChildCount(); i++) {
            // Exact class comparison, so subclasses of GameImageViewInterpolated are not counted.
            if (f.dragLayer.getChildAt(i).getClass() == GameImageViewInterpolated.class) n++;
        }
        return n;
    }

    /**
     * Counts the recorded players whose source is resId. Every recorded player adds one, which the
     * tap test relies on with before + 1.
     */
    int played(int resId) {
        synchronized (players) {
            return (int) players.stream().filter(p -> p.getSourceResId() == resId).count();
        }
    }

    boolean pooled(int resId) {
        // Sounds from the fragment's SoundPool create no MediaPlayer, so they are checked on its
        // Robolectric shadow instead of with played().
        return shadowOf(f.soundPool).wasResourcePlayed(resId);
    }

    void await(long ms, BooleanSupplier done) {
        // Fails the test, with no message, when host.until reports that done did not hold within
        // ms.
        assertTrue(host.until(done, ms));
    }

    View shadow() {
        // Reads the car group's non-public "shadow" field through AppHost.field; it is null until
        // the car group sets it.
        return (View) AppHost.field(f.carGroup, "shadow");
    }

    ThiefSceneBase runningThief() {
        // Walks from the last child down, so a newer thief is found before an older one still in
        // the layer.
        for (int i = f.dragLayer.getChildCount() - 1; i >= 0; i--) {
            if (f.dragLayer.getChildAt(i) instanceof ThiefSceneBase) return (ThiefSceneBase) f.dragLayer.getChildAt(i);
        }
        return null;
    }

    @Test
    public void buildsThePoliceCarFromElevenPieces() {
        drive();
        assertTrue(placed() >= 11);
        for (int sound : T.getSoundEffects()) assertTrue(played(sound) > 0);
        assertTrue(played(R.raw.magic_wand) > 0);
        // Once the car group sits in the drag layer, the loose pieces and stars are gone, which
        // the next line checks with a count of zero.
        await(8000, () -> f.carGroup != null && f.carGroup.getParent() == f.dragLayer);
        assertEquals(0, placed());
    }

    @Test
    public void aThiefRunsInGivesUpAndDropsItsTool() {
        drive();
        await(8000, () -> runningThief() != null);
        ThiefSceneBase thief = runningThief();
        // The first thief is always ThiefScene0, which thievesComeInShuffledPassesOfTheFourKinds
        // also checks.
        assertEquals("ThiefScene0", thief.getClass().getSimpleName());
        assertTrue(f.engineSound != null && played(R.raw.a024465452_carefree_ukulele_fun_short) > 0);
        float startX = thief.getX();
        // STATE_WAITING on the current model is the sign that the thief has stopped running.
        await(5000, () -> thief.getCurrentModelInUse().modelState.get() == ThiefSceneBase.STATE_WAITING);
        assertTrue(played(R.raw.run_slower_slow) > 0 && played(R.raw.coins) > 0);
        // The thief ran left from where it started and stopped at or before its hunted x.
        assertTrue(thief.getX() < startX && thief.getX() <= thief.getHuntedX());
        // The car is back at translation zero, and thiefView has been added to the drag layer.
        await(5000, () -> f.carGroup.getTranslationX() == 0 && f.thiefView.getParent() == f.dragLayer);
        assertTrue(played(R.raw.human_vocal_female) > 0);
    }

    @Test
    public void theCaughtThiefGetsIntoItsSeat() {
        drive();
        await(8000, () -> runningThief() != null);
        ThiefSceneBase thief = runningThief();
        // While it climbs in, the shadow shows at its seat.
        await(15000, () -> shadow() != null && shadow().getVisibility() == View.VISIBLE);
        // Seat 0 is the first prisoner's seat. The shadow and, later, the thief must sit there
        // within 1 px.
        float[] seat = f.carGroup.getPrisonerPosition(thief, 0);
        assertEquals(seat[0], shadow().getX(), 1);
        await(15000, () -> f.gameState.getCaughtCount() == 1);
        // Idles on after the catch so the seat shadow has time to be hidden.
        host.idle(1000);
        assertEquals(View.GONE, shadow().getVisibility());
        // A seated thief is reparented into carFrame and scaled to its in-car scale.
        assertSame(f.carGroup.carFrame, thief.getParent());
        assertEquals(thief.getInsidePoliceCarScale(), thief.getScaleX(), 0.001f);
        assertEquals(seat[0], thief.getX(), 1);
        // Officer, lights, the two window bars and the shadow, then the prisoner and its stored tool.
        assertEquals(7, f.carGroup.carFrame.getChildCount());
        assertTrue(pooled(R.raw.policedoor_open) && pooled(R.raw.policedoor_close));
        assertTrue(f.carGroup.carView.getCurrentModelInUse().isInitialized());
        // The next running thief must be a new instance, not the one now seated.
        assertNotSame(thief, runningThief());
    }

    @Test
    public void tappingACaughtThiefPlaysItsSound() {
        drive();
        await(8000, () -> runningThief() != null);
        ThiefSceneBase thief = runningThief();
        await(15000, () -> f.gameState.getCaughtCount() == 1);
        host.idle(1500);
        // The tray pieces are gone by now: once collected, they must not swallow the tap.
        System.gc();
        // Taken right before the tap, so the expected rise of exactly one comes from the tap
        // alone.
        int before = played(R.raw.human_vocal_female);
        Rect r = new Rect();
        thief.getGlobalVisibleRect(r);
        host.tap(r.exactCenterX(), r.exactCenterY());
        host.idle(300);
        assertEquals(before + 1, played(R.raw.human_vocal_female));
    }

    @Test
    public void prisonersGoToPrisonThenANightRoundBegins() {
        drive();
        // Allows 60 s for enough catches to fill the prison house with four prisoners.
        await(60000, () -> f.prisonHouse != null && f.prisonHouse.getChildCount() == 4);
        HashSet<String> slots = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            android.widget.FrameLayout.LayoutParams slot = (android.widget.FrameLayout.LayoutParams) f.prisonHouse.getChildAt(i).getLayoutParams();
            // The margins are keyed as "left,top" so that equal slots collapse into one entry.
            // Four distinct keys mean that no two prisoners share a slot.
            slots.add(slot.leftMargin + "," + slot.topMargin);
        }
        assertEquals(4, slots.size());
        host.idle(100);
        for (int i = 0; i < 4; i++) {
            ThiefSceneBase prisoner = (ThiefSceneBase) f.prisonHouse.getChildAt(i);
            // In prison each thief shows its third model, models[2].
            assertSame(prisoner.getModels()[2], prisoner.getCurrentModelInUse());
            // A lower window: the thief's own base margin plus a random part of its maximum.
            float x = f.prisonHouse.computePrisonerPosition(prisoner, 2)[0];
            assertTrue(x >= prisoner.getLowerWindowBaseMarginX() && x < prisoner.getLowerWindowBaseMarginX() + prisoner.getLowerWindowMaxRandomMarginX());
        }
        assertTrue(pooled(R.raw.handsflap) && pooled(R.raw.buttonclick));
        // A caught count of zero together with a new running thief marks the next round, which
        // must be at night.
        await(3000, () -> f.gameState.getCaughtCount() == 0 && runningThief() != null);
        assertFalse(f.gameState.isDay());
        // At night the car's light shows while it stops at the thief.
        await(8000, () -> f.carGroup.flashingLightsView.getAlpha() == 1);
    }

    @Test
    public void menuButtonLeavesAndTheSceneSurvivesHome() {
        drive();
        await(8000, () -> runningThief() != null);
        ThiefSceneBase thief = runningThief();
        // The same thief is still running after host.leave(500), and the car returns to
        // translation zero, so the scene is kept rather than rebuilt.
        host.leave(500);
        await(5000, () -> f.carGroup.getTranslationX() == 0);
        assertSame(thief, runningThief());
        // The tap at (50,40) is expected to hit the menu button. Afterwards the menu shows, the
        // fragment has no view, and the shared thief sound player is shut down.
        host.tap(50, 40);
        await(5000, () -> host.shown() instanceof MenuFragment && f.getView() == null);
        assertTrue(ThiefSceneBase.soundPlayer.isShutdown());
    }

    @Test
    public void thievesComeInShuffledPassesOfTheFourKinds() {
        host = new AppHost();
        // GameState is an inner class, so it needs a fragment instance. Here that fragment is a
        // bare one, never attached.
        PoliceCarFragment.GameState state = new PoliceCarFragment().new GameState();
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < 12; i++) kinds.add(PoliceCarThieves.createThiefForState(host.activity(), state).getClass().getSimpleName());
        assertEquals("ThiefScene0", kinds.get(0));
        // Each block of four draws must hold four distinct kinds, so twelve draws give three full
        // passes.
        for (int pass = 0; pass < 3; pass++) assertEquals(4, new HashSet<>(kinds.subList(pass * 4, pass * 4 + 4)).size());
    }

    @Test
    public void updateActsOncePerCatchAndGoesToPrisonWhenTheSeatsAreFull() {
        final int[] calls = new int[2];
        // The overrides only count calls, sendThief in calls[0] and driveToPrison in calls[1], so
        // update() can be checked without running the scene.
        PoliceCarFragment scene = new PoliceCarFragment() {
            @Override
            void sendThief() {
                calls[0]++;
            }

            @Override
            void driveToPrison() {
                calls[1]++;
            }
        };
        PoliceCarFragment.GameState state = scene.new GameState();
        // An update before any catch must call neither hook, because the first check in the loop
        // expects exactly one sendThief.
        state.update();
        for (int caught = 1; caught <= PoliceCarFragment.SEATS; caught++) {
            state.incrementCaughtCount();
            state.setNeedsUpdate(true);
            // Two updates per catch: the second must not act again, since the first has used up
            // the needs-update flag.
            state.update();
            state.update();
            // While seats remain, each catch sends one more thief. The catch that fills the last
            // seat drives to prison instead, so for SEATS of n the final check is {n-1, 1}.
            assertArrayEquals(caught < PoliceCarFragment.SEATS ? new int[]{caught, 0} : new int[]{caught - 1, 1}, calls);
        }
    }
}
