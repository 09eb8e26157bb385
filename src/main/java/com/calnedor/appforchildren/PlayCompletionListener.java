/*
 * Attached by PlayTask. When playback ends, unless the SoundPlayer is shut down, it releases the
 * player by its id and then runs the task's callback, if one was given.
 */
package com.calnedor.appforchildren;

import android.media.MediaPlayer;

class PlayCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayTask task;

    PlayCompletionListener(PlayTask task) {
        this.task = task;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!task.soundPlayer.shutdown) {
            task.soundPlayer.removePlayer(task.playerId);
            if (task.callback != null) {
                task.callback.onComplete();
            }
        }
    }
}
