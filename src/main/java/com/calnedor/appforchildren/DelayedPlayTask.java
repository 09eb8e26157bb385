/*
 * SoundPlayer.playDelayedWithVolume posts this task with a delay. On the player's looper thread it
 * creates the MediaPlayer under the id reserved at posting time, then starts it with a
 * DelayedCompletionListener that cleans up afterwards.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.media.MediaPlayer;

class DelayedPlayTask implements Runnable {
    final SoundPlayer soundPlayer;
    final Context context;
    final int resId;
    final int playerId;
    final float volume;
    final SoundPlayer.CompletionCallback callback;

    DelayedPlayTask(SoundPlayer soundPlayer, Context context, int resId, int playerId, float volume, SoundPlayer.CompletionCallback callback) {
        this.soundPlayer = soundPlayer;
        this.context = context;
        this.resId = resId;
        this.playerId = playerId;
        this.volume = volume;
        this.callback = callback;
    }

    @Override
    public void run() {
        MediaPlayer player = soundPlayer.createPlayer(context, resId, playerId, volume);
        // Null means shutdown happened during the delay, so nothing plays and the callback never
        // runs.
        if (player != null) {
            player.setOnCompletionListener(new DelayedCompletionListener(this));
            player.start();
        }
    }
}
