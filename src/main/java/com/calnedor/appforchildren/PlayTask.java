/*
 * SoundPlayer.playWithCallbackAndVolume posts this task at once, and it runs on the player's
 * looper thread. There it creates and starts the MediaPlayer for the reserved id, with a
 * PlayCompletionListener that releases the player and runs the callback when playback ends.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

class PlayTask implements Runnable {
    final SoundPlayer soundPlayer;
    final Context context;
    final int resId;
    final int playerId;
    final float volume;
    final SoundPlayer.CompletionCallback callback;

    PlayTask(SoundPlayer soundPlayer, Context context, int resId, int playerId, float volume, SoundPlayer.CompletionCallback callback) {
        this.soundPlayer = soundPlayer;
        this.context = context;
        this.resId = resId;
        this.playerId = playerId;
        this.volume = volume;
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.d("dd", "run: player id "+Thread.currentThread());
        MediaPlayer player = soundPlayer.createPlayer(context, resId, playerId, volume);
        // Null after shutdown, so a task still queued then plays nothing and never calls back.
        if (player != null) {
            player.setOnCompletionListener(new PlayCompletionListener(this));
            player.start();
        }
    }
}
