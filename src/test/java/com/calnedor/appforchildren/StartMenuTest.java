/*
 * Robolectric tests walk the start path through AppHost on a landscape screen 1136 by 640 dp at
 * mdpi: splash intro, menu paging, card taps, purchase popup, rate prompt, promotion popup and the
 * idle restart. The later tests check the rules behind these directly on RatePromptManager,
 * PurchaseStore, PromotionViews and IdleTimer. Sounds are observed by recording every MediaPlayer
 * shadow that is created, and non-public fields are read by reflection through field().
 * returningUser() rewrites the prefs before a host is built, so the host's own start then adds one
 * to the count written. After each test the paid answer is set back to unpaid, so a paying test
 * cannot unlock cards for the next.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/** The start path: ParentActivity, splash, menu, purchase lock, rate prompt, promotion, idle restart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class StartMenuTest {
    /**
     * One day in milliseconds, 86,400,000, as a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordSounds() {
        ShadowMediaPlayer.setCreateListener((p, sh) -> {
            synchronized (players) {
                players.add(sh);
            }
        });
    }

    @After
    public void unpaid() {
        PurchaseManager.setAnswerPaidForTest(false);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // A Class argument means a static field, read with a null receiver. Any other object is
        // searched only in its own runtime class, so a field declared in a superclass throws
        // NoSuchFieldException.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o instanceof Class ? null : o);
    }

    /** Whether a MediaPlayer was made for the sound (its resource is known once it is made). */
    private boolean played(int resId) {
        synchronized (players) {
            // True as soon as any recorded player loaded resId. Unlike PoliceCarTest.played, it
            // does not count.
            return players.stream().anyMatch(p -> p.getSourceResId() == resId);
        }
    }

    private static void tapCenter(AppHost host, View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        host.tap(r.exactCenterX(), r.exactCenterY());
    }

    private static Intent nextStarted(AppHost host) {
        // Takes the next started intent from the shadow activity, or null when none was started.
        return shadowOf(host.activity()).getNextStartedActivity();
    }

    /** Prefs of a returning user: started that many times, bought daysAgo days ago (null: not). */
    private void returningUser(int starts, Long daysAgo) {
        // Passing true always clears, as the rules test at its end confirms, so earlier tests
        // leave no counts behind.
        PurchaseStore.resetPrefs(context, true);
        for (int i = 0; i < starts; i++) {
            PurchaseStore.incrementTimesStarted(context);
        }
        if (daysAgo != null) {
            // Backdates the purchase: 3L gives now minus 259,200,000 ms.
            PurchaseStore.setPurchased(context, true, new Date(System.currentTimeMillis() - daysAgo * DAY));
        }
    }

    @Test
    public void startTakesTheScreenShowsTheSplashAndReplaysAChangeAskedWhilePaused() {
        AppHost host = new AppHost();
        ParentActivity activity = host.activity();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        int full = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals("full screen", full, ui & full);
        // With mdpi one dp is one pixel, so the sides read from the qualifier are 1136 and 640.
        assertEquals(1136, DisplayUtil.screenLongSide);
        assertEquals(640, DisplayUtil.screenShortSide);
        assertNotNull(DisplayUtil.getTypeface());
        // The host's own start is the first one counted in fresh prefs.
        assertEquals(1, PurchaseStore.getTimesStarted(activity));
        assertTrue(host.shown() instanceof SplashFragment);

        host.controller.pause();
        // A screen change asked for while paused must not switch at once. It is applied after
        // resume.
        activity.showScreen(Screen.MENU, 1);
        assertTrue(host.shown() instanceof SplashFragment);
        host.controller.resume();
        host.idle(100);
        assertTrue(host.shown() instanceof MenuFragment);
    }

    @Test
    public void splashIntroPlaysThenPlayOpensTheMenu() throws Exception {
        AppHost host = new AppHost();
        SplashFragment splash = (SplashFragment) host.shown();
        // Long enough for the whole intro, so the vehicle frames have reached modelState 1.
        host.idle(5000);
        GameImageViewInterpolated vehicles = field(splash, "splashFrames");
        GameImageViewInterpolated smoke = field(splash, "smokeFrames");
        assertTrue("vehicles landed and rock", vehicles.getCurrentModelInUse().modelState.get() == 1);
        assertTrue("smoke runs", smoke.getCurrentModelInUse().isInitialized());
        assertTrue(played(R.raw.chicken_landing) && played(R.raw.sleet_mud_hit) && played(R.raw.magic_wand));
        MediaPlayer music = field(splash, "bgMusicPlayer");
        assertTrue("looping music", music.isPlaying() && music.isLooping());
        View play = host.activity().findViewById(R.id.splash_play_button);
        assertEquals(1f, play.getAlpha(), 0.01f);

        tapCenter(host, play);
        host.idle(200);
        assertTrue(played(R.raw.buttonclick));
        assertTrue(host.shown() instanceof MenuFragment);
        // The splash music is still open when the menu shows, and is released by 3.5 s later.
        host.idle(3500);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void finishingOnTheSplashReleasesItsMusic() throws Exception {
        AppHost host = new AppHost();
        host.idle(1000);
        MediaPlayer music = field(host.shown(), "bgMusicPlayer");
        host.close();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void swipeSnapsToTheNextPageAndStopsAtTheLast() throws Exception {
        AppHost host = new AppHost();
        host.toMenu();
        HorizontalScrollViewPaging pager = host.activity().findViewById(R.id.swipehorScroll);
        // pageWidth is non-public, and one swipe must scroll by exactly that much.
        int pageWidth = field(pager, "pageWidth");
        host.swipePages(1);
        assertEquals(1, pager.getCurrentpage());
        assertEquals(pageWidth, pager.getScrollX());

        // Page 7 is treated as the last page, so a further swipe keeps both the page and the
        // scroll at 7 page widths.
        pager.setCurrentPage(7);
        host.swipePages(1);
        assertEquals(7, pager.getCurrentpage());
        assertEquals(7 * pageWidth, pager.getScrollX());
    }

    @Test
    public void unlockedCardOpensItsSceneWhichStopsTheMenuMusic() throws Exception {
        AppHost host = new AppHost();
        host.toMenu();
        // Read from the static field of MusicPlayer. It becomes null once the scene has taken
        // over.
        MediaPlayer music = field(MusicPlayer.class, "player");
        assertTrue("menu music", music.isPlaying() && music.isLooping());
        SoundPool click = field(host.shown(), "clickSound");

        // (568,320) is the screen center. On the first menu page this hits the card that opens
        // PoliceCarFragment.
        host.tap(568, 320);
        assertTrue(shadowOf(click).wasResourcePlayed(R.raw.buttonclick));
        assertTrue(host.shown() instanceof PoliceCarFragment);
        // The menu music keeps playing into the scene and is released 2.5 s later.
        assertTrue("music plays into the scene", music.isPlaying());
        host.idle(2500);
        assertNull(field(MusicPlayer.class, "player"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void lockedCardShowsLockAndPopupAndStaysLockedWhenUnpaid() throws Exception {
        AppHost host = new AppHost();
        host.toMenu();
        // Two pages on, the centered card is PUZZLE_3's, which is locked while unpaid.
        host.swipePages(2);
        Map<PieceType, View> locks = field(host.shown(), "lockViews");
        assertEquals(6, locks.size());
        assertEquals(View.VISIBLE, locks.get(PieceType.PUZZLE_3).getVisibility());
        View popup = host.activity().findViewById(R.id.purchase_layout);

        host.tap(568, 320);
        host.idle(300);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(host.activity().findViewById(R.id.purchase_price_text).isShown());
        host.tapView(R.id.purchase_no_button);
        assertEquals(View.GONE, popup.getVisibility());

        host.tap(568, 320);
        host.idle(300);
        // With the unpaid answer the yes button still closes the popup, but nothing is stored, the
        // lock stays and the next tap shows the popup again.
        host.tapView(R.id.purchase_yes_button);
        host.idle(300);
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(PurchaseStore.isPurchased(host.activity()));
        assertEquals(View.VISIBLE, locks.get(PieceType.PUZZLE_3).getVisibility());
        host.tap(568, 320);
        host.idle(300);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertTrue(host.shown() instanceof MenuFragment);
    }

    @Test
    public void paidAnswerUnlocksEveryCard() throws Exception {
        // Set before the host is built so that buy() gets a paid answer.
        PurchaseManager.setAnswerPaidForTest(true);
        AppHost host = new AppHost();
        host.toMenu();
        host.buy();
        assertTrue(PurchaseStore.isPurchased(host.activity()));
        Map<PieceType, View> locks = field(host.shown(), "lockViews");
        for (View lock : locks.values()) {
            assertEquals(View.GONE, lock.getVisibility());
        }
        host.openPuzzle(PieceType.PUZZLE_3);
        assertTrue(host.shown() instanceof TrainFragment);
    }

    @Test
    public void ratePromptForAPurchaserOpensTheStore() throws Exception {
        // Nine stored starts plus the host's own start make ten, with a purchase three days old,
        // which meets the rate rule.
        returningUser(9, 3L);
        AppHost host = new AppHost();
        host.idle(5000);
        // Not slid in yet: the button takes no tap.
        host.tapView(R.id.splash_rate_button);
        assertNull(nextStarted(host));
        // Together with the earlier 5000 ms idle, the rate layout has now slid in and its show
        // count is stored as 1.
        host.idle(1500);
        View rate = host.activity().findViewById(R.id.splash_rate_layout);
        assertEquals(View.VISIBLE, rate.getVisibility());
        assertEquals(1, PurchaseStore.getReviewShowCount(host.activity()));

        host.tapView(R.id.splash_rate_button);
        Intent store = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The rate button opens the app's own store page, then hides itself and records the
        // review.
        assertEquals("market://details?id=com.calnedor.appforchildren", store.getDataString());
        assertEquals(View.GONE, rate.getVisibility());
        assertTrue(PurchaseStore.hasReviewed(host.activity()));
    }

    @Test
    public void promotionAfterTenStartsShowsAppsOpensTheStoreAndCloses() throws Exception {
        // Ten starts with no purchase: the rate prompt stays hidden, and the promotion icon shows
        // instead.
        returningUser(9, null);
        AppHost host = new AppHost();
        host.idle(4500);
        assertEquals(View.GONE, host.activity().findViewById(R.id.splash_rate_layout).getVisibility());
        SplashFragment splash = (SplashFragment) host.shown();
        View icon = field(splash, "promotionView");
        assertTrue(icon.isShown());

        tapCenter(host, icon);
        View popup = field(splash, "promotionLayout");
        assertEquals(View.VISIBLE, popup.getVisibility());
        View app = popup.findViewById(R.id.promotion_promotion_icon_1);
        tapCenter(host, app);
        Intent store = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Each promotion icon carries its store link as a tag, and the started intent must use
        // that link.
        assertEquals(app.getTag(R.string.PROMOTION_URL_KEY), store.getDataString());
        assertTrue(store.getDataString().startsWith("market://details?id=com.calnedor."));

        tapCenter(host, popup.findViewById(R.id.promotion_close_button));
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void comingBackAfterTheIdleLimitRestartsTheAppBeforeItDoesNotAndBackDoesNothing() {
        AppHost host = new AppHost();
        // Back on the splash neither finishes the activity nor changes the screen.
        host.activity().onBackPressed();
        assertFalse(host.activity().isFinishing());
        assertTrue(host.shown() instanceof SplashFragment);

        // host.leave(500) is expected to start no new activity.
        host.leave(500);
        assertNull(nextStarted(host));

        // A full background and foreground cycle, with the clock moved 1 s past
        // IdleTimer.IDLE_LIMIT_MS while stopped.
        host.controller.userLeaving().pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(IdleTimer.IDLE_LIMIT_MS + 1000));
        host.controller.restart().start().resume();
        host.idle(100);
        Intent restart = nextStarted(host);
        assertEquals(ParentActivity.class.getName(), restart.getComponent().getClassName());
        // The restart targets ParentActivity with CLEAR_TOP set.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // ---- rules ----

    @Test
    public void ratePromptNeedsPurchaseTwoDaysTenStartsNoReviewAndAStoredShowCountUpToSix() throws Exception {
        // Starting point: ten starts, bought three days ago, not reviewed and show count 0, which
        // prompts. Each later case changes one condition.
        returningUser(10, 3L);
        RatePromptManager manager = RatePromptManager.create(context);
        assertTrue(manager.shouldPrompt());
        for (int i = 0; i < 6; i++) {
            PurchaseStore.incrementReviewShowCount(context);
        }
        assertTrue("count 6: still shown", manager.shouldPrompt());
        PurchaseStore.incrementReviewShowCount(context);
        // The stored show count may reach 6 and still prompt, but 7 does not.
        assertFalse("count 7", manager.shouldPrompt());

        returningUser(9, 3L);
        assertFalse("9 starts", manager.shouldPrompt());
        returningUser(10, 1L);
        // One day since purchase is under the two-day minimum.
        assertFalse("bought a day ago", manager.shouldPrompt());
        returningUser(10, null);
        assertFalse("not bought", manager.shouldPrompt());
        returningUser(10, 3L);
        PurchaseStore.setHasReviewed(context, true);
        assertFalse("reviewed", manager.shouldPrompt());
    }

    @Test
    public void purchaseStoreKeepsTheFirstDateUnlocksAllAndResetsOnlyOnFirstRun() {
        // resetPrefs with false clears only on its first call in these prefs; a later call with
        // false keeps the count.
        PurchaseStore.incrementTimesStarted(context);
        PurchaseStore.resetPrefs(context, false);
        assertEquals("the first run clears", 0, PurchaseStore.getTimesStarted(context));
        PurchaseStore.incrementTimesStarted(context);
        PurchaseStore.resetPrefs(context, false);
        assertEquals("later runs keep", 1, PurchaseStore.getTimesStarted(context));

        // While unpaid only two products are available, one of them PUZZLE_2.
        assertEquals(2, PurchaseStore.getAvailableProducts(context).size());
        assertTrue(PurchaseStore.getAvailableProducts(context).contains(PieceType.PUZZLE_2));
        PurchaseStore.setPurchased(context, true, new Date(1000));
        // A second purchase keeps the first date, 1000, rather than 5000.
        PurchaseStore.setPurchased(context, true, new Date(5000));
        assertEquals(1000, PurchaseStore.getPurchaseDate(context).getTime());
        assertEquals(PieceType.values().length, PurchaseStore.getAvailableProducts(context).size());
        // Setting unpaid clears the stored date, so getPurchaseDate falls back to the current
        // time, which is greater than 5000.
        PurchaseStore.setPurchased(context, false, new Date());
        assertFalse(PurchaseStore.isPurchased(context));
        assertTrue("no date: now", PurchaseStore.getPurchaseDate(context).getTime() > 5000);
        PurchaseStore.resetPrefs(context, true);
        assertEquals(0, PurchaseStore.getTimesStarted(context));
    }

    @Test
    public void promotionNeedsTenStarts() {
        returningUser(9, null);
        // The test expects this false with nine starts and true once a tenth is added.
        assertFalse(PromotionViews.isTabletSized(context));
        PurchaseStore.incrementTimesStarted(context);
        assertTrue(PromotionViews.isTabletSized(context));
    }

    @Test
    public void idleTimerExpiresOnlyWhenStartedAndTheLimitHasPassed() {
        IdleTimer timer = new IdleTimer();
        // A timer that was never started never expires.
        assertFalse(timer.isExpired());
        timer.start();
        // One ms short of the limit is not expired, and exactly the limit is, so expiry is at
        // elapsed time of at least IDLE_LIMIT_MS.
        ShadowSystemClock.advanceBy(Duration.ofMillis(IdleTimer.IDLE_LIMIT_MS - 1));
        assertFalse(timer.isExpired());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(timer.isExpired());
        // stop() clears the start, so an expired timer reads as not expired again.
        timer.stop();
        assertFalse(timer.isExpired());
    }
}
