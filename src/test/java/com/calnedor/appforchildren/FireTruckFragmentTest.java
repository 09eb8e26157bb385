/*
 * Tests the fire-truck scene opened through the purchase lock, using the helpers open, place,
 * played, find, call and tapCentre from TruckLevelFragmentTest. build places all eight pieces. The
 * tests then wait for the drive and read private fields to check the truck's position, the siren,
 * the scrolling trees and the cats on them. The last tests call rescueCat and CatRow directly, and
 * put lays those cats out by hand because no layout pass sizes them. The @After method closes the
 * host so the activity's threads stop before the next test.
 */
package com.calnedor.appforchildren;

import static com.calnedor.appforchildren.AppHost.field;
import static com.calnedor.appforchildren.TruckLevelFragmentTest.call;
import static com.calnedor.appforchildren.TruckLevelFragmentTest.find;
import static com.calnedor.appforchildren.TruckLevelFragmentTest.open;
import static com.calnedor.appforchildren.TruckLevelFragmentTest.place;
import static com.calnedor.appforchildren.TruckLevelFragmentTest.played;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** PUZZLE_6, the fire truck, from the menu behind the purchase lock; and CatRow's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class FireTruckFragmentTest {
    /**
     * Each test sets this. It stays null if a test fails before opening, which close checks for.
     */
    AppHost host;
    FireTruckFragment scene;

    @After
    public void close() {
        if (host != null) host.close();
    }

    void build() {
        host = open(PieceType.PUZZLE_6);
        scene = (FireTruckFragment) host.shown();
        PuzzleTheme t = PieceType.PUZZLE_6.getPuzzleInfo();
        // Places each of the eight pieces in turn, passing i for both index arguments of place.
        for (int i = 0; i < 8; i++) place(host, t, i, i);
    }

    /** Trees placed in the scene, in drawing order. */
    List<TreeView> trees() {
        List<TreeView> out = new ArrayList<>();
        // createContentView returns the same view on each call (the truck test asserts it is the
        // truck's parent), so this lists every TreeView under it. A tree counts as placed only
        // when its alpha is exactly 1.
        for (TreeView t : find(scene.createContentView(), TreeView.class, new ArrayList<>())) {
            if (t.getAlpha() == 1f) out.add(t);
        }
        return out;
    }

    /** Waits for a placed cat whose centre is well inside the screen. */
    ObstacleView catOnScreen() {
        for (int i = 0; i < 100; i++) {
            for (TreeView t : trees()) {
                // The cat must be centred between x 200 and 900. The test polls every 100 ms for
                // up to 10 s.
                float centre = t.scene.getX() + t.scene.getWidth() / 2f;
                if (centre > 200 && centre < 900) return t.scene;
            }
            host.idle(100);
        }
        throw new AssertionError("no cat came");
    }

    /** The cat a tap at the centre of this one reaches: the last added that holds the point. */
    ObstacleView topmostAt(ObstacleView cat) {
        // The list is in child order, where later views draw on top, so the last cat holding the
        // point is the one a tap reaches. The bounds are half-open, so a point on the right or
        // bottom edge misses.
        float x = cat.getX() + cat.getWidth() / 2f, y = cat.getY() + cat.getHeight() / 2f;
        ObstacleView top = null;
        for (ObstacleView c : find(scene.createContentView(), ObstacleView.class, new ArrayList<>())) {
            if (x >= c.getX() && x < c.getX() + c.getWidth() && y >= c.getY() && y < c.getY() + c.getHeight()) top = c;
        }
        return top;
    }

    @Test
    public void puzzlePiecesSnapWithTheirSoundAndStarsEndIt() {
        host = open(PieceType.PUZZLE_6);
        scene = (FireTruckFragment) host.shown();
        PuzzleTheme t = PieceType.PUZZLE_6.getPuzzleInfo();
        int[] sounds = t.getSoundEffects();
        // played returns a count, so each check compares it with the count taken just before.
        int wand = played(R.raw.magic_wand);
        for (int i = 0; i < 8; i++) {
            int before = played(sounds[i]);
            place(host, t, i, i);
            host.idle(150);
            assertEquals("piece " + i, before + 1, played(sounds[i]));
            // Each placed piece must add exactly one sound play and one entry in placedPieces.
            assertEquals(i + 1, ((List<?>) field(scene, "placedPieces")).size());
        }
        host.idle(300);
        // After the last piece and 300 ms, the wand sound has played once and the stars view is
        // attached.
        assertEquals(wand + 1, played(R.raw.magic_wand));
        assertNotNull(((View) field(scene, "magicStarsView")).getParent());
    }

    @Test
    public void afterThePuzzleTheFireTruckDrivesWithLightsAndSirenPastTreesWithCats() {
        build();
        host.idle(2500);
        FireTruckLayout truck = (FireTruckLayout) field(scene, "fireTruck");
        assertSame(scene.createContentView(), truck.getParent());
        // After 2.5 s the truck sits at y 14 and the button bar at y 454, each within 1 px, and
        // every placed piece has been removed from its parent.
        assertEquals(14f, truck.getY(), 1f);
        assertEquals(454f, ((View) field(scene, "buttonBar")).getY(), 1f);
        for (Object piece : (List<?>) field(scene, "placedPieces")) {
            assertNull(((View) piece).getParent());
        }
        assertEquals(1f, truck.lights.getAlpha(), 0f);
        assertTrue(truck.lights.getCurrentModelInUse().isInitialized());
        Object siren = field(scene, "sirenSound");
        assertEquals(R.raw.firesiren, (int) (Integer) field(siren, "resId"));
        assertTrue((Boolean) field(siren, "playing"));

        View hill = ((ViewGroup) field(scene, "hillsBackground")).getChildAt(0);
        float hillX = hill.getX();
        ObstacleView cat = catOnScreen();
        TreeView tree = null;
        for (TreeView t : trees()) if (t.scene == cat) tree = t;
        float treeX = tree.getX();
        // Worked rule: the cat's x is the tree's trunk x plus its anchor x plus its target x, and
        // its y is built the same way from the tree's y. Checking again after 500 ms shows the cat
        // moves with its tree.
        assertEquals(tree.computeTrunkX(tree) + cat.anchorPoint.x + cat.targetPoint.x, cat.getX(), 1f);
        assertEquals(tree.getY() + cat.anchorPoint.y + cat.targetPoint.y, cat.getY(), 1f);
        host.idle(500);
        // The tree must have moved more than 50 px left in 500 ms.
        assertTrue("tree moves left", tree.getX() < treeX - 50);
        assertEquals(tree.computeTrunkX(tree) + cat.anchorPoint.x + cat.targetPoint.x, cat.getX(), 1f);
        assertTrue("hills move left", hill.getX() < hillX);
    }

    @Test
    public void aTappedCatIsRescuedAndLaterTapsPlayItsSecondSound() {
        build();
        host.idle(2000);
        // Taking the topmost cat at the centre makes sure the tap rescues the very cat being
        // checked.
        ObstacleView cat = topmostAt(catOnScreen());
        int first = played(cat.firstSoundResId);
        TruckLevelFragmentTest.tapCentre(host, cat);
        host.idle(200);
        assertTrue(cat.isRescued);
        assertEquals(first + 1, played(cat.firstSoundResId));
        // A cat with an extra animation shows its frames. Any other cat stops its model and shows
        // its cached drawable as the background.
        if (cat.hasExtraAnimation) {
            assertArrayEquals(cat.frameIds, cat.getCurrentModelInUse().getFrameResIds());
        } else {
            assertFalse(cat.getCurrentModelInUse().isInitialized());
            assertSame(field(cat, "cachedDrawable"), cat.getBackground());
        }
        int second = played(cat.secondSoundResId);
        // A second tap plays the second sound once, and the cat stays rescued.
        TruckLevelFragmentTest.tapCentre(host, cat);
        host.idle(200);
        assertEquals(second + 1, played(cat.secondSoundResId));
        assertTrue(cat.isRescued);
    }

    @Test
    public void menuButtonLeavesAndTheDriveSurvivesPauseAndResume() {
        build();
        host.idle(2500);
        host.leave(500);
        // After 500 ms away, the siren's AudioTrack must be playing again, and trees must still
        // move more than 50 px in 500 ms.
        AudioTrack siren = (AudioTrack) field(field(scene, "sirenSound"), "track");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, siren.getPlayState());
        TreeView tree = trees().get(0);
        float x = tree.getX();
        host.idle(500);
        assertTrue("moves after resume", tree.getX() < x - 50);

        // The tap at (50, 40) hits the menu button. Leaving clears both sirenSound and soundPool.
        host.tap(50, 40);
        host.idle(1500);
        assertTrue(host.shown() instanceof MenuFragment);
        assertNull(field(scene, "sirenSound"));
        assertNull(field(scene, "soundPool"));
    }

    @Test
    public void rescuedLookAndSoundsFollowTheCatKind() {
        host = open(PieceType.PUZZLE_6);
        scene = (FireTruckFragment) host.shown();
        Context context = scene.getContext();
        // Variant 5 is the special kind; once rescued, it animates the two frames
        // firetruck_cat_5_2 and 5_3.
        ObstacleView special = CatRow.createCat(context, 5, TreeView.TreeType.WOOD_TREE);
        call(scene, "rescueCat", special);
        assertTrue(special.isRescued);
        assertArrayEquals(new int[] {R.drawable.firetruck_cat_5_2, R.drawable.firetruck_cat_5_3},
                special.getCurrentModelInUse().getFrameResIds());
        assertTrue(special.getCurrentModelInUse().isInitialized());

        ObstacleView cat = CatRow.createCat(context, 2, TreeView.TreeType.TOWN_TREE);
        int meow = played(R.raw.cat_meow), playful = played(R.raw.cat_playful);
        // The first rescue of a variant-2 cat meows once. The two later rescues each play the
        // playful sound, giving +2 while the meow count stays the same.
        call(scene, "rescueCat", cat);
        host.idle(200);
        assertEquals(meow + 1, played(R.raw.cat_meow));
        assertEquals(playful, played(R.raw.cat_playful));
        assertFalse(cat.getCurrentModelInUse().isInitialized());
        assertSame(field(cat, "cachedDrawable"), cat.getBackground());
        call(scene, "rescueCat", cat);
        call(scene, "rescueCat", cat);
        host.idle(200);
        assertEquals(meow + 1, played(R.raw.cat_meow));
        assertEquals(playful + 2, played(R.raw.cat_playful));
    }

    /** Lays a cat out at x with its layout width, as the scene's layout pass would. */
    static void put(ObstacleView cat, float x) {
        // The view is laid out at 0, 0 with its LayoutParams size so getWidth returns that width,
        // then moved with setX.
        int w = cat.getLayoutParams().width, h = cat.getLayoutParams().height;
        cat.layout(0, 0, w, h);
        cat.setX(x);
    }

    static float centre(ObstacleView cat) {
        return cat.getX() + cat.getWidth() / 2f;
    }

    @Test
    public void catsOfARowAreSpacedFromTheFirstAndTheFirstIsNeverTheSpecialKind() {
        Context context = RuntimeEnvironment.getApplication();
        CatRow row = new CatRow();
        ObstacleView first = row.addCat(context, TreeView.TreeType.WOOD_TREE, 0);
        // The first cat is never variant 5, and with no cat before it its spacing is 0.
        assertTrue(first.variant != 5);
        assertEquals(0f, row.computeCatSpacing(), 0f);
        put(first, 100);
        // Cats 2 to 4 each come right after the one before, overlapping it by part of their half
        // width (widthFactor).
        for (int n = 1; n < 4; n++) {
            ObstacleView prev = row.getCats().get(n - 1);
            ObstacleView cat = row.addCat(context, TreeView.TreeType.WOOD_TREE, n);
            float spacing = row.computeCatSpacing();
            float w = cat.getLayoutParams().width;
            // Spacing is measured from the first cat's centre. The new cat's left edge, the centre
            // plus the spacing minus its half width scaled by widthFactor, must meet the previous
            // cat's right edge. put then places it without that factor.
            assertEquals(prev.getX() + prev.getWidth(), centre(first) + spacing - w / 2f * cat.widthFactor, 0.01f);
            put(cat, centre(first) + spacing - w / 2f);
        }
        List<ObstacleView> cats = row.getCats();
        // Cats 5 to 7 sit half way between cats 0 and 1, 1 and 2, 2 and 3.
        for (int n = 4; n < 7; n++) {
            row.addCat(context, TreeView.TreeType.TOWN_TREE, n);
            // For cat 4 this is the midpoint of the centres of cats 0 and 1, and so on up to cats
            // 2 and 3 for cat 6.
            float between = (centre(cats.get(n - 4)) + centre(cats.get(n - 3))) / 2f;
            assertEquals(between, centre(first) + row.computeCatSpacing(), 0.01f);
            // The cat is laid out only so it has a width.
            put(cats.get(n), 0);
        }
        // Then a random spacing from 20 to 299.
        row.addCat(context, TreeView.TreeType.WOOD_TREE, 7);
        // Fifty draws check that every random spacing stays in 20 to 299.
        for (int i = 0; i < 50; i++) {
            float spacing = row.computeCatSpacing();
            assertTrue("random " + spacing, spacing >= 20 && spacing < 300);
        }
        // The active ones are the 2nd, 4th, 6th and 8th.
        for (int n = 0; n < 8; n++) {
            // Odd indexes are active and even ones are not.
            assertEquals(n % 2 == 1, cats.get(n).active);
        }
        // Every spacing is capped at 310.
        CatRow far = new CatRow();
        put(far.addCat(context, TreeView.TreeType.WOOD_TREE, 0), 0);
        put(far.addCat(context, TreeView.TreeType.WOOD_TREE, 1), 2000);
        far.addCat(context, TreeView.TreeType.WOOD_TREE, 2);
        // With cat 1 at x 2000, placing cat 2 right after it would need a spacing of about 2000,
        // so the cap of 310 applies.
        assertEquals(310f, far.computeCatSpacing(), 0f);
    }
}
