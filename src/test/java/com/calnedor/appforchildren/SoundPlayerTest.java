/*
 * Tests that SoundPlayer gives each play its own id, and that removePlayer with one id ends only
 * that player. Every source reports a 60 s length with no prepare delay, and each created
 * MediaPlayer shadow is recorded in creation order. awaitStarted polls until all are STARTED
 * before anything is removed.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private final List<ShadowMediaPlayer> created = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SoundPlayer soundPlayer = new SoundPlayer();

    @Before
    public void startLooper() {
        // MediaInfo with a 60000 ms duration and a 0 ms preparation delay, so no player finishes
        // on its own during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (created) {
                created.add(shadow);
            }
        });
        // A play may follow start() at once.
        soundPlayer.start();
    }

    @After
    public void shutdown() {
        // Pairs with start() in startLooper, so every test that starts the player also shuts it
        // down.
        soundPlayer.shutdown();
    }

    private void awaitStarted(int count) throws InterruptedException {
        // Polls at most 400 times with 5 ms sleeps, roughly 2 s, and sleeps outside the lock so
        // the listener can still add players.
        for (int i = 0; i < 400; i++) {
            synchronized (created) {
                // Requires the exact count as well as all players STARTED, so an extra player also
                // keeps it waiting and the call fails.
                if (created.size() == count && created.stream().allMatch(p -> p.getState() == State.STARTED)) {
                    return;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("players not started: " + created.size());
    }

    @Test
    public void eachPlayGetsItsOwnIdAndStoppingOneLeavesTheOther() throws InterruptedException {
        int once = soundPlayer.playOnce(context, 1);
        int looped = soundPlayer.playLooped(context, 2);
        assertNotEquals(once, looped);
        awaitStarted(2);

        soundPlayer.removePlayer(once);

        // Index 0 is taken to be the playOnce player. END is the state after release, while the
        // looped one must still be playing.
        assertEquals(State.END, created.get(0).getState());
        assertEquals(State.STARTED, created.get(1).getState());
    }
}
