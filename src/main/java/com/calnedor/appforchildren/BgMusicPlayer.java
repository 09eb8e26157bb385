/*
 * Plays looping background music from one of two raw resources through a single MediaPlayer,
 * keeping a separate remembered volume for the primary ("left") and alternate ("right") track.
 * leftActive picks which remembered volume the fades and setVolume read and overwrite. Playback
 * starts only after play has set playRequested, and the paused flag, changed by compare-and-set,
 * makes startPlayback and pause act once per transition. createPlayer replaces the player and
 * resets paused to true, so a new player stays silent until startPlayback runs. fadeOutAndRelease
 * and release clear the player reference, after which fade, volume, pause and start calls skip it
 * until a player is created again.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class BgMusicPlayer {
    private final Context context;
    private final float initialVolume;
    private final float defaultRightVolume;
    private float leftVolume;
    private float rightVolume;
    /**
     * Set only by play and never cleared here; startPlayback and pause act only while it is true.
     */
    private AtomicBoolean playRequested;
    private MediaPlayer player;
    /**
     * True while the player is not started; starts true and is set back to true by every
     * createPlayer.
     */
    private AtomicBoolean paused;
    private int resId;
    private int altResId;
    private boolean leftActive;

    public BgMusicPlayer(Context context, int resId, int altResId) {
        this(context, resId, altResId,1f,1f);
    }

    public BgMusicPlayer(Context context, int resId, int altResId,float initialVolume,float altVolume) {
        this.context = context;
        this.initialVolume = initialVolume;
        this.leftVolume = initialVolume;
        this.defaultRightVolume = altVolume;
        this.rightVolume = altVolume;
        playRequested = new AtomicBoolean(false);
        paused = new AtomicBoolean(true);
        this.resId = resId;
        this.altResId = altResId;
        leftActive = true;
        initPlayer();
    }

    public synchronized void fadeInTo(int duration, float volume) {
        try {
            MediaPlayer local = player;
            if(local != null) {
                // The new target becomes the active slot's remembered volume before fading, so the
                // next fade starts from it; e.g. fadeInTo(1000, 0.8f) with leftVolume 0.3 fades
                // from 0.3 to 0.8 and stores 0.8.
                float vol0=0;
                if(leftActive){vol0= leftVolume;leftVolume=volume;}
                else{vol0= rightVolume;rightVolume=volume;}
                DisplayUtil.fadeInPlayer(local, duration, vol0, volume);
            }
        }catch(Exception e){
            //do not care
        }
    }

    public synchronized void fadeOutTo(int duration, float volume) {
        try {
            MediaPlayer local = player;
            if(local != null) {
                float vol0=0;
                if(leftActive){vol0= leftVolume;leftVolume=volume;}
                else{vol0= rightVolume;rightVolume=volume;}
                DisplayUtil.fadeOutPlayer(local, duration,vol0, volume);
            }
        }catch(Exception e){
            //really nothing
        }
    }

    public synchronized void fadeOutAndRelease() {
        try {
            MediaPlayer local = player;
            if(local != null) {
                float vol0=0;
                if(leftActive){vol0= leftVolume;}
                else{vol0= rightVolume;}
                // The remembered volume is scaled by 100 and truncated for fadeOutAndStop, e.g.
                // 0.6 becomes 60.
                DisplayUtil.fadeOutAndStop(500, local, (int) (100 * vol0));
                // The fade keeps using the local copy while the field is cleared, so later calls
                // in this class do not touch that player.
                player=null;
            }
        }catch(Exception e){
            //really nothing
        }
    }

    public synchronized void play() {
        // Always switches back to the primary volume slot, even when the alternate resource is
        // loaded.
        leftActive=true;
        playRequested.set(true);
        startPlayback();
    }

    public synchronized void pause() {
        // Only the first pause after a start reaches player.pause; repeated pauses find paused
        // already true and do nothing.
        if(paused.compareAndSet(false,true) && playRequested.get()) {
            if (player != null) {
                player.pause();
            }
        }
    }

    public synchronized boolean startPlayback() {
        // Returns true only when play was requested, the flag flips from paused to playing, and a
        // player exists.
        if(playRequested.get() && paused.compareAndSet(true,false)) {
            if (player != null) {
                player.start();
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the reference, so later fade and start calls skip the released player.
     */
    public synchronized void release() {
        try {
            if (player != null) {
                player.reset();
                player.release();
            }
        }catch(Exception ex){
            Log.d("apa","release: bgmusic didn't went well");
            //don't care
        }
        player = null;
    }

    public synchronized void initPlayer() {createPlayer(resId,initialVolume);}

    public synchronized void restartWithVolume(float volume){
        leftActive=true;
        createPlayer(resId,volume);
    }

    /**
     * Replaces any current player with a new looping one for resid at the given volume; the
     * finally block creates it even if reset or release throws.
     */
    public void createPlayer(int resid,float volume) {
        try {
            if (player != null) {
                player.reset();
                player.release();
            }
        }catch(Exception e){
            // releasing the old player may fail; a new one is created anyway
        }finally {
            // A fresh player is not started, so paused is reset so that the next startPlayback can
            // start it.
            paused.set(true);
            player = MediaPlayer.create(context,resid);
            player.setLooping(true);
            player.setVolume(volume, volume);
            // Only the primary slot is recorded here; rightVolume is left unchanged when
            // leftActive is false.
            if(leftActive){leftVolume=volume;}
        }
    }

    /**
     * Loads the alternate resource without changing leftActive, so volume calls keep addressing
     * whichever slot was active before.
     */
    public synchronized void startAlternate(){createPlayer(altResId,defaultRightVolume);}

    public synchronized void startRightChannel(float volume){
        // Switches fades and setVolume to the alternate slot before loading altResId.
        leftActive=false;
        createPlayer(altResId,volume);
    }

    public synchronized void setVolume(float volume) {
        if(leftActive){leftVolume=volume;}
        else{rightVolume=volume;}
        // Skipped if the player was dropped by fadeOutAndRelease.
        if (player != null) {
            player.setVolume(volume,volume);
        }
    }
}
