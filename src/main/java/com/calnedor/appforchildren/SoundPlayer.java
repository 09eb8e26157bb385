/*
 * Plays sound resources for callers on any thread. Each play reserves an id at once and posts the
 * player's creation to the looper thread, where createPlayer stores the MediaPlayer under that id.
 * Callers later pause, resume, fade or release a sound by id, and players started through PlayTask
 * or DelayedPlayTask remove themselves on completion. The shutdown flag, checked under the
 * object's lock, turns later calls into no-ops.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs its own Looper; every play and delayed removal is posted to this thread's handler. Call
 * start() before any play method: it returns once run() has set the handler up.
 */
public class SoundPlayer extends Thread {
    @FunctionalInterface
    public interface CompletionCallback {
        void onComplete();
    }
    /**
     * Set only by shutdown() and never cleared; the completion listeners read it directly to skip
     * cleanup that releaseAll has already done.
     */
    boolean shutdown = false;
    /**
     * EngineSoundPlayers fading out via scheduleTask, kept so releaseAll can still release them if
     * shutdown comes before their delayed finishTask.
     */
    private List<EngineSoundPlayer> pendingTasks = new ArrayList<>();
    /**
     * Written by run() on the looper thread and polled by start() on the caller's thread.
     */
    private volatile Handler handler;
    /**
     * Keyed by the play id returned to callers; entries are added only by createPlayer and leave
     * through removePlayer or releaseAll.
     */
    private Map<Integer, MediaPlayer> players = new HashMap<>();
    /**
     * Ids start at 1, one new id per play; -1 means the player was shut down and nothing was
     * queued.
     */
    private AtomicInteger nextId = new AtomicInteger(0);

    /**
     * Called from tasks on the looper thread; returns null after shutdown so queued plays create
     * nothing.
     */
    final synchronized MediaPlayer createPlayer(Context context, int resId, int id, float volume) {
        if (!shutdown) {
            MediaPlayer player = MediaPlayer.create(context, resId);
            player.setVolume(volume, volume);
            players.put(id, player);
            return player;
        } else
            return null;
    }

    /**
     * Looper.myLooper() is the calling thread's looper, which is why shutdown posts this to the
     * sound thread.
     */
    private synchronized void quitLooper() {
        Looper.myLooper().quit();
    }

    /**
     * If reset throws, release is still tried on its own; exceptions are logged and swallowed, and
     * null is ignored.
     */
    private synchronized void releasePlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e("dd", "removeDelayedMediaPlayer: fan! ", e);
                try {
                    mediaPlayer.release();
                } catch (Exception e2) {
                    Log.e("dd", "removeDelayedMediaPlayer: fan2! ", e2);
                }
            }
        }
    }

    private synchronized void finishTask(EngineSoundPlayer soundPlayer) {
        if (!shutdown && soundPlayer != null) {
            soundPlayer.release();
            pendingTasks.remove(soundPlayer);
        }
    }

    /**
     * Removal runs 50 ms after the fade should end, so for duration 300 it runs at 350 ms. It is
     * posted even for an unknown id, where it releases nothing.
     */
    public synchronized void pauseAndRemoveLater(Integer playerId, int duration) {
        if (!shutdown) {
            MediaPlayer player = players.get(playerId);
            if (player != null)
                DisplayUtil.fadeOutAndPause(duration, player, 100);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("dd", "run: on ui trhead? " + (Looper.myLooper() == Looper.getMainLooper()));
                    removePlayer(playerId);
                }
            }, duration + 50);
        }
    }

    /**
     * Same timing as pauseAndRemoveLater: with duration 500 the task fades now and is released and
     * dropped from pendingTasks at 550 ms.
     */
    public synchronized void scheduleTask(final EngineSoundPlayer soundPlayer, int duration) {
        if (!shutdown) {
            pendingTasks.add(soundPlayer);
            soundPlayer.fadeOut(duration);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("dd", "run: on ui trhead? " + (Looper.myLooper() == Looper.getMainLooper()));
                    finishTask(soundPlayer);
                }
            }, duration + 50);
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public synchronized int playSound(Context context, int resId) {
        return playWithCallback(context, resId, null);
    }

    public synchronized int playSoundWithVolume(Context context, int resId, float volume) {
        return playWithCallbackAndVolume(context, resId, null, volume);
    }

    public synchronized int playDelayed(Context context, int resId, int delayMs, CompletionCallback callback) {
        return playDelayedWithVolume(context, resId, delayMs, callback, 1f);
    }

    /**
     * The id is returned before the player exists, so until delayMs passes, pausePlayer or
     * removePlayer with it find nothing.
     */
    public synchronized int playDelayedWithVolume(Context context, int resId, int delayMs, CompletionCallback callback, float volume) {
        int id = -1;
        if (!shutdown) {
            id = nextId.incrementAndGet();
            handler.postDelayed(new DelayedPlayTask(this, context, resId, id, volume, callback), delayMs);
        }
        return id;
    }

    public synchronized int playWithCallback(Context context, int resId, CompletionCallback callback) {
        return playWithCallbackAndVolume(context, resId, callback, 1f);
    }

    /**
     * The player exists only once the looper thread runs the PlayTask, so a pause right after this
     * call can find no player yet.
     */
    public synchronized int playWithCallbackAndVolume(Context context, int resId, CompletionCallback callback, float volume) {
        int id = -1;
        if (!shutdown) {
            id = nextId.incrementAndGet();
            handler.post(new PlayTask(this, context, resId, id, volume, callback));
        }
        return id;
    }

    public synchronized int playOnce(Context context, int resId) {
        return playOnceWithVolume(context, resId, 1f);
    }

    /**
     * No completion listener is set, so the finished player stays in players until removePlayer,
     * releaseAll or shutdown.
     */
    public synchronized int playOnceWithVolume(final Context context, final int resId, final float volume) {
        int id = -1;
        if (!shutdown) {
            // Incremented like the other plays, so each player gets an id of its own.
            id = nextId.incrementAndGet();
            final int playerId = id;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayer player = createPlayer(context, resId, playerId, volume);
                    if (player != null)
                        player.start();
                }
            });
        }
        return id;
    }

    public synchronized int playLooped(Context context, int resId) {
        return playLoopedWithVolume(context, resId, 1f);
    }

    public synchronized int playLoopedWithVolume(Context context, int resId, float volume) {
        int id = -1;
        if (!shutdown) {
            // A new id, as in playOnceWithVolume, so the looped player can be stopped on its own.
            id = nextId.incrementAndGet();
            final int playerId = id;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MediaPlayer player = createPlayer(context, resId, playerId, volume);
                    if (player != null) {
                        player.setLooping(true);
                        player.start();
                    }
                }
            });
        }
        return id;
    }

    /**
     * Spins, yielding, until run() has assigned handler, so the play methods that follow can post
     * to it.
     */
    @Override
    public void start() {
        super.start();
        // A play right after start() (a new thief's running sounds) would find no handler yet.
        while (handler == null) {
            Thread.yield();
        }
    }

    /**
     * Looper.prepare() must come before new Handler() so the handler binds to this thread's
     * looper; loop() then blocks until quitLooper runs.
     */
    @Override
    public void run() {
        super.run();
        Looper.prepare();
        this.handler = new Handler();
        Looper.loop();
        Log.d("dd", "run: quit the delayed looper");
    }

    public synchronized void pausePlayer(Integer playerId) {
        if (!shutdown) {
            final MediaPlayer player = players.get(playerId);
            if (player != null)
                try {
                    player.pause();
                } catch (Exception e) {

                }
        }
    }

    /**
     * Does not look at shutdown; called alone, it frees everything, but plays already posted still
     * create new players afterwards.
     */
    public synchronized void releaseAll() {
        for (EngineSoundPlayer task : pendingTasks) {
            task.release();
        }
        pendingTasks.clear();
        for (MediaPlayer player : players.values()) {
            releasePlayer(player);
        }
        players.clear();
    }

    /**
     * Does nothing unless the thread is alive and not yet shut down. The flag is set before
     * releasing so later tasks and listeners see it. The quit is posted so it runs on the looper
     * thread, and Looper.quit then drops delayed messages not yet run.
     */
    public synchronized void shutdown() {
        if (isAlive() && !shutdown) {
            shutdown = true;
            releaseAll();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    quitLooper();
                }
            });
        }
    }

    /**
     * Map.remove yields null for an unknown or already removed id, which releasePlayer ignores.
     */
    public synchronized void removePlayer(int id) {
        if (!shutdown) {
            Log.d("dd", "removeDelayedMediaPlayer: about remove load id " + id);
            releasePlayer(players.remove(id));
        }
    }

    public synchronized void resumePlayer(Integer playerId) {
        if (!shutdown) {
            final MediaPlayer player = players.get(playerId);
            if (player != null)
                try {
                    player.start();
                } catch (Exception e) {

                }
        }
    }
}
