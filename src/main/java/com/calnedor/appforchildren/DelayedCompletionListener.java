/*
 * Once a delayed player finishes, it releases that player by id and then runs the task's callback,
 * if any.
 */
package com.calnedor.appforchildren;

import android.media.MediaPlayer;

class DelayedCompletionListener implements MediaPlayer.OnCompletionListener {
    final DelayedPlayTask task;

    DelayedCompletionListener(DelayedPlayTask task) {
        this.task = task;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After shutdown, releaseAll has already freed the players, so both steps are skipped.
        if (!task.soundPlayer.shutdown) {
            task.soundPlayer.removePlayer(task.playerId);
            if (task.callback != null) {
                task.callback.onComplete();
            }
        }
    }
}
