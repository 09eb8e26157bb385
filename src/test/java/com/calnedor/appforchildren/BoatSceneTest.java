/*
 * Drives the boat puzzle end to end through AppHost. open goes from the menu to PUZZLE_2, and
 * solve drags every piece from the column onto TARGETS. Each test then taps a bar button or a
 * scene view, waits, and checks sounds, view positions and the actions held by the scene's
 * boatController. Sounds are checked two ways: media players are recorded through a create
 * listener installed before each test, and pooled effects are read from the shadow of the scene's
 * private soundPool. Private fields are read by name with AppHost.field, so renaming a BoatScene
 * field breaks these tests. The last two tests call FishFactory and FishingStateMachine directly.
 */
package com.calnedor.appforchildren;

import static com.calnedor.appforchildren.AppHost.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** PUZZLE_2, the boat: each job from the menu, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class BoatSceneTest {
    /** Drop centres of the eight pieces (BoatTheme scatter position plus half the size). */
    private static final int[][] TARGETS = {{457, 286}, {665, 296}, {210, 573}, {764, 300}, {470, 294},
            {554, 451}, {158, 118}, {568, 554}};
    /** Centres of the horn, fishing, snow, forward and diving buttons, once the bar is up. */
    private static final int HORN = 112, FISHING = 340, SNOW = 568, FORWARD = 796, DIVING = 1024, BAR = 540;
    /**
     * Filled by the create listener and read by played. Both sides lock on the list, because the
     * activity has its own sound threads.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AppHost host;
    private BoatScene scene;

    @Before
    public void recordSounds() {
        // The listener is installed before every test, so players holds only the players created
        // since this test began.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(shadow);
            }
        });
    }

    private boolean played(int resId) {
        synchronized (players) {
            // This is true once any player has been created for resId, whether or not it was
            // started. Because nothing clears the list, a check stays true for the rest of the
            // test.
            return players.stream().anyMatch(p -> p.getSourceResId() == resId);
        }
    }

    private boolean pooled(int resId) {
        // This reads the scene's own pool, so it only works after open has set scene. The
        // hornButton test calls clearPlayed so its second check proves the second tap.
        return shadowOf((SoundPool) field(scene, "soundPool")).wasResourcePlayed(resId);
    }

    private void open() {
        host = new AppHost();
        host.toMenu();
        host.openPuzzle(PieceType.PUZZLE_2);
        // The cast fails at once if the shown fragment is not a BoatScene.
        scene = (BoatScene) host.shown();
    }

    /** Drags the eight pieces from the column on the right onto their places. */
    private void solved() {
        open();
        solve();
    }

    private void solve() {
        for (int[] t : TARGETS) {
            // Every drag starts at the same point at the top of the column, so TARGETS must list
            // the places in the order pieces arrive there.
            host.drag(1036, 107, t[0], t[1], 5);
            host.idle(200);
        }
        // This leaves time for the finish to play before any test taps the bar.
        host.idle(2500);
    }

    private void tap(View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        host.tap(r.exactCenterX(), r.exactCenterY());
    }

    private static <T> T find(View v, Class<T> type) {
        // The search is depth-first in child order and includes v itself. The first match is
        // returned, or null when there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void puzzleBuildsTheBoat() {
        open();
        View piece = ((List<app.drag.DragItem>) field(scene, "draggableViews")).get(0).getView().get();
        // The drop point is away from the piece's place.
        host.drag(1036, 107, 600, 500, 5);
        host.idle(1000);
        assertTrue(pooled(R.raw.pickup_1));
        // The piece must end near x 942, give or take 8 px, counting its translation, and no pop
        // may have played yet.
        assertEquals(942f, piece.getX() + piece.getTranslationX(), 8f);
        assertFalse(played(R.raw.a021480957_pop));
        solve();
        assertTrue(played(R.raw.a021480957_pop));
        assertTrue(played(R.raw.fish1));
        assertTrue(played(R.raw.magic_wand));
        assertTrue(played(R.raw.a023138925_puzzle_solver_video_game_music_real));
        assertEquals(1f, scene.boatView.getAlpha(), 0f);
    }

    @Test
    public void tutorialWigglesFirstPieceUntilPicked() {
        open();
        View piece = ((List<app.drag.DragItem>) field(scene, "draggableViews")).get(0).getView().get();
        float x = piece.getX();
        boolean moved = false;
        // The test polls for up to 40 times 200 ms, 8 s, and stops at the first frame where the
        // piece's x differs from where it started.
        for (int i = 0; i < 40 && !moved; i++) {
            host.idle(200);
            moved = piece.getX() != x;
        }
        assertTrue(moved);
        host.drag(1036, 107, TARGETS[0][0], TARGETS[0][1], 5);
        // Picking the piece up must turn the tutorial flag off in PurchaseStore.
        assertFalse(PurchaseStore.isTutorialEnabled(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void hornButtonAndBoatPlayTheFogHorn() {
        solved();
        host.tap(HORN, BAR);
        assertTrue(pooled(R.raw.a010704100_fog_horn_short));
        // The pool's record is cleared so the next check can only pass through the boat's own
        // touch area.
        shadowOf((SoundPool) field(scene, "soundPool")).clearPlayed();
        tap(scene.boatView.touchArea);
        assertTrue(pooled(R.raw.a010704100_fog_horn_short));
    }

    @Test
    public void forwardDrivesOffAndBack() {
        solved();
        float x = scene.boatView.getX();
        host.tap(FORWARD, BAR);
        // After 1.5 s the boat must be more than 100 px right of its start. 4 s later it is back
        // within 1 px and DRIVING_BOAT is gone.
        host.idle(1500);
        assertTrue(scene.boatView.getX() > x + 100);
        assertTrue(played(R.raw.a008604684_boat_short));
        host.idle(4000);
        assertEquals(x, scene.boatView.getX(), 1f);
        assertFalse(scene.boatController.hasAction(BoatScene.DudeAction.DRIVING_BOAT));
    }

    @Test
    public void fishingLandsATappableFish() {
        solved();
        host.tap(FISHING, BAR);
        // 7 s covers the whole cast, so the catch is on board and the fishing action has ended.
        host.idle(7000);
        assertEquals(1, scene.boatView.getCount());
        assertTrue(played(R.raw.a040364699_impact_short));
        assertTrue(played(R.raw.a038416765_weee));
        assertFalse(scene.boatController.hasAction(BoatScene.DudeAction.STATE_DUDE_FISHING));
        FishFactory.BaseFish fish = find(scene.boatView, FishFactory.BaseFish.class);
        // As the FishFactory test shows, a fresh factory's first pick is fish 3.
        assertEquals(3, fish.getFishId());
        tap(fish);
        assertTrue(played(R.raw.fish4_short));
    }

    @Test
    public void fullBoatSinksAndATapResetsIt() {
        solved();
        // Fourteen items already aboard (fourteen casts would take a minute); the catch is the 15th.
        host.activity().runOnUiThread(() -> {
            for (int i = 0; i < 14; i++) {
                View item = new View(host.activity());
                item.setLayoutParams(new android.widget.FrameLayout.LayoutParams(10, 10));
                scene.boatView.addItem(item);
            }
        });
        host.tap(FISHING, BAR);
        // 11 s lets the fifteenth item sink the boat. A rotation of -180 or less means it has
        // turned over, and the count drops to 0.
        host.idle(11000);
        assertTrue(scene.boatView.getRotation() <= -180f);
        assertTrue(played(R.raw.a025305378_cartoon_scared_shout));
        assertEquals(0, scene.boatView.getCount());
        // The tap at (568, 200) resets the boat. It is then upright, idle, and accepts a new cast
        // within 300 ms.
        host.tap(568, 200);
        host.idle(2000);
        assertTrue(played(R.raw.jeppe_oops1));
        assertEquals(0f, scene.boatView.getRotation(), 0f);
        assertEquals(BoatScene.BoatState.STATE_BOAT_IDLE, scene.boatView.state);
        host.tap(FISHING, BAR);
        host.idle(300);
        assertTrue(scene.boatController.hasAction(BoatScene.DudeAction.STATE_DUDE_FISHING));
    }

    @Test
    public void winterBringsIceAndAGreetingPenguin() {
        solved();
        host.tap(SNOW, BAR);
        View ice = (View) field(scene, "fishingOverlay");
        // No idle is run between the tap and the check, so the alpha of the view in fishingOverlay
        // must already be 1.
        assertEquals(1f, ice.getAlpha(), 0f);
        host.idle(7000);
        View penguin = (View) field(scene, "boatBody");
        assertNotNull(penguin);
        // x below 1136, the configured screen width, means the view has come onto the screen.
        assertTrue(penguin.getX() < 1136);
        host.tap(penguin.getX() + penguin.getWidth() / 2f, penguin.getY() + penguin.getHeight() / 2f);
        assertTrue(played(R.raw.fireman_hello));
        host.tap(SNOW, BAR);
        // A second snow tap returns both views to alpha 0 at once.
        assertEquals(0f, ice.getAlpha(), 0f);
        assertEquals(0f, penguin.getAlpha(), 0f);
    }

    @Test
    public void diverFetchesTreasureWhichLandsOnTheBoat() {
        solved();
        host.tap(DIVING, BAR);
        // 7.5 s brings the dive to the point where backgroundImage is set. backEndsADive checks
        // that it is null again afterwards.
        host.idle(7500);
        assertNotNull(field(scene, "backgroundImage"));
        View diver = (View) field(scene, "boatSprite");
        tap(diver);
        host.idle(300);
        assertNotEquals(0f, diver.getRotation(), 0f);
        assertTrue(played(R.raw.bubble_spin_1_short));
        host.idle(1000);
        Rect near = new Rect();
        ((View) field(scene, "firstPopup")).getGlobalVisibleRect(near);
        // The tap lands 20 px inside the lower-right corner of the visible part of firstPopup.
        host.tap(near.right - 20, near.bottom - 20);
        host.idle(4000);
        assertTrue(played(R.raw.a008863846_magic_cartoon));
        host.tap(568, 320);
        host.idle(1500);
        // After the middle tap and 1.5 s, the treasure is the one item on board and
        // DIVE_AFTER_TREASURE has ended.
        assertEquals(1, scene.boatView.getCount());
        assertFalse(scene.boatController.hasAction(BoatScene.DudeAction.DIVE_AFTER_TREASURE));
        // Child 1 of the boat is the group holding the items, and its last child is the one just
        // added. Child 4 is the area whose tap plays ladybug_short.
        ViewGroup deck = (ViewGroup) scene.boatView.getChildAt(1);
        tap(deck.getChildAt(deck.getChildCount() - 1));
        assertTrue(played(R.raw.jewelry_short));
        tap(scene.boatView.getChildAt(4));
        assertTrue(played(R.raw.ladybug_short));
    }

    @Test
    public void fourthPushTumblesTheDiverWhoClimbsBack() {
        solved();
        View area = scene.boatView.getChildAt(4);
        int[] voices = {R.raw.ladybug_short, R.raw.puzzle3_ooo, R.raw.rewardfall_chipmunk_laughing_at_2,
                R.raw.a038416765_ohno};
        // Each tap on child 4 plays the next voice in order, and each is given 700 ms.
        for (int voice : voices) {
            tap(area);
            host.idle(700);
            assertTrue(played(voice));
        }
        View diver = (View) field(scene, "boatSprite");
        // After the fourth push, the view held in boatSprite has left child 1. 8 s later it has
        // splashed and is back there, with PUSHING_DUDE_0 ended.
        assertTrue(diver.getParent() != scene.boatView.getChildAt(1));
        host.idle(8000);
        assertTrue(played(R.raw.car_splash_1));
        assertTrue(diver.getParent() == scene.boatView.getChildAt(1));
        assertFalse(scene.boatController.hasAction(BoatScene.DudeAction.PUSHING_DUDE_0));
    }

    @Test
    public void backEndsADiveThenOpensTheMenu() {
        solved();
        host.tap(DIVING, BAR);
        host.idle(7500);
        // The point (40, 40) is the back control. The first press only ends the dive and keeps
        // BoatScene shown; the second opens the menu.
        host.tap(40, 40);
        host.idle(500);
        assertTrue(host.shown() instanceof BoatScene);
        assertNull(field(scene, "backgroundImage"));
        assertFalse(scene.boatController.hasAction(BoatScene.DudeAction.DIVE_AFTER_TREASURE));
        host.tap(40, 40);
        host.idle(1000);
        assertTrue(host.shown() instanceof MenuFragment);
    }

    @Test
    public void pauseResumeAndTeardown() {
        solved();
        View cloud = (View) field(scene, "cloudView");
        // The test is away for 1 s. The cloud must still drift left after resuming, the horn still
        // plays, and leaving through the menu shuts soundPlayer down.
        host.leave(1000);
        float x = cloud.getX();
        host.idle(1000);
        assertTrue(cloud.getX() < x);
        host.tap(HORN, BAR);
        assertTrue(pooled(R.raw.a010704100_fog_horn_short));
        host.tap(40, 40);
        host.idle(1000);
        assertTrue(host.shown() instanceof MenuFragment);
        assertTrue(scene.soundPlayer.isShutdown());
    }

    @Test
    public void fishFactoryFirstCastThenEachStagesFavouredCounts() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        FishFactory factory = new FishFactory();
        // A fresh factory gives fish 3 on its first pick, tried here with 5 bars.
        assertEquals(3, factory.pickFish(context, 5).getFishId());
        // There is one row of favoured bar counts per stage, and the factory advances a stage
        // after each row. In the first stage, 5 and 9 bars must give fish 4, while 6 must not.
        int[][] favoured = {{5, 9}, {9, 14}, {5, 8, 11}, {5, 9}};
        for (int[] counts : favoured) {
            for (int bars = 0; bars <= 15; bars++) {
                // The copy exists because the lambda below needs an effectively final variable.
                int n = bars;
                boolean isFavoured = java.util.Arrays.stream(counts).anyMatch(c -> c == n);
                // A favoured count gives fish 4, which the random pick never gives.
                assertEquals("bars " + bars, isFavoured, factory.pickFish(context, bars).getFishId() == 4);
            }
            factory.advanceStage();
        }
    }

    @Test
    public void stateMachineAllowsEachViewOnlyDuringItsActions() {
        solved();
        BoatScene.FishingStateMachine m = scene.boatController;
        // The index of each name matches a character position in the table strings below.
        String[] names = {"doorButton", "backgroundView", "fishingButton", "driveButton", "flipImage", "bubbleImage",
                "boatSprite", "anchorView"};
        // Per action, which of the views above may be tapped meanwhile.
        Object[][] table = {
                {BoatScene.DudeAction.NONE, "11111111"},
                {BoatScene.DudeAction.DRIVING_BOAT, "11000000"},
                {BoatScene.DudeAction.STATE_DUDE_FISHING, "11000000"},
                {BoatScene.DudeAction.FISHING_END, "11110000"},
                {BoatScene.DudeAction.DIVE_AFTER_TREASURE, "00000000"},
                {BoatScene.DudeAction.PUSHING_DUDE_0, "11000001"},
                {BoatScene.DudeAction.PUSHING_DUDE_1, "11000010"}};
        for (Object[] row : table) {
            BoatScene.DudeAction action = (BoatScene.DudeAction) row[0];
            // Each action is added, its row is checked, and the action is removed again. NONE is
            // never removed, so the later rows are checked with it still added.
            m.addAction(action);
            for (int i = 0; i < names.length; i++) {
                assertEquals(action + " " + names[i], ((String) row[1]).charAt(i) == '1',
                        m.isAllowed((View) field(scene, names[i])));
            }
            if (action != BoatScene.DudeAction.NONE) m.removeAction(action);
        }
        // A dude that is not idle is not pushed, and no push state is left behind.
        View diver = (View) field(scene, "boatSprite");
        ((BoatScene.BoatActor) diver).getCurrentModelInUse().modelState.set(BoatScene.BoatActor.DudeState.JUMPING.ordinal());
        m.onClick(diver);
        assertFalse(m.hasAction(BoatScene.DudeAction.PUSHING_DUDE_0));
        // Disabled, it ignores every tap.
        m.setEnabled(false);
        m.onClick((View) field(scene, "driveButton"));
        assertFalse(m.hasAction(BoatScene.DudeAction.DRIVING_BOAT));
    }
}
