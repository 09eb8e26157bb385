/*
 * Keeps one shared, looping background-music MediaPlayer behind static synchronized methods.
 * pauseMusic and resumeMusic both create the player on demand, so either may be called first.
 * stopMusic hands the player to a fade-out and drops the reference, so the next pause or resume
 * builds a new one.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicPlayer {
    private static MediaPlayer player;
    private static int volume, retryCount;

    private static synchronized void preparePlayer(final Context context) {
        if (player == null) {
            volume = 100;
            // A volume of 100 becomes a gain of 1.0 on both channels.
            final float vv = volume / 100f;
            player = MediaPlayer.create(context, R.raw.scrollworldbackgroundmusic);
            // creating the player can fail, so retry a limited number of times
            if (player == null) {
                if (retryCount < 10) {
                    // Each failed create adds 2 and recurses, so one call tries at most six times,
                    // at counts 0, 2, 4, 6, 8 and 10. Only a success resets the count, so once it
                    // is used up each later call tries once.
                    retryCount += 2;
                    preparePlayer(context);
                }
            } else {
                retryCount = 0;
                // set looping true
                player.setLooping(true);
                player.setVolume(vv, vv);
            }
        }
    }

    static synchronized void pauseMusic(final Context context) {
        preparePlayer(context);
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    static synchronized void resumeMusic(final Context context) {
        preparePlayer(context);
        try {
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    static synchronized void stopMusic() {
        if (player != null) {
            try {
                DisplayUtil.fadeOutAndStop(1000, player, volume);
                // This is skipped if the fade throws, so the old player stays in place.
                player = null;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
