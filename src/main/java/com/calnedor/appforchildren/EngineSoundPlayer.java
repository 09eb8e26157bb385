/*
 * Plays a WAV raw resource as an endless loop through a static AudioTrack. load parses the header
 * with WavHeader, reads the PCM bytes, writes them into the track once and sets loop points over
 * the whole clip. The playing flag is set only by start and cleared by stop and release. pause and
 * resume act only while it is set, and rewind only while it is clear. Volume is clamped to 0..1 by
 * setVolume and passed to DisplayUtil for setting and fading, and speed is applied by scaling the
 * track's sample rate.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class EngineSoundPlayer {
    private final Context context;
    private final int resId;
    private AudioTrack track;
    private int sampleRate;
    private boolean playing;
    private float volume;
    private final float initialVolume;
    public float speed;

    /**
     * Starts at full volume, 1.
     */
    public EngineSoundPlayer(Context context, int resId) {
        this(context, resId, 1);
    }

    public EngineSoundPlayer(Context context, int resId, float initialVolume) {
        this.context = context;
        this.resId = resId;
        // load must run before setVolume below, because setVolume hands track to DisplayUtil and
        // track is created in load.
        load();
        speed = 1f;
        playing = false;
        this.volume = initialVolume;
        this.initialVolume = initialVolume;
        setVolume(initialVolume);
    }

    private void load() {
        InputStream input = context.getResources().openRawResource(resId);
        byte[] pcm = new byte[0];

        WavHeader header = null;
        try {
            header = WavHeader.read(input);
            pcm = readPcm(header, input);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int channels = header.stereo ? 2 : 1;
        sampleRate = header.sampleRate;
        // MODE_STATIC with a buffer exactly the PCM byte count, so the whole clip is written once
        // before play. Samples are read as 16-bit PCM.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, header.getChannelConfig(), AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
        track.write(pcm, 0, pcm.length);
        // loop over the whole clip, measured in 16-bit frames
        track.setLoopPoints(0, pcm.length / (channels * 2), -1);

    }

    public static byte[] readPcm(WavHeader header, InputStream inputStream) throws IOException {
        byte[] data = new byte[header.dataSize];
        inputStream.read(data, 0, header.dataSize);
        return data;
    }

    /**
     * Uses the stored volume as the last argument and leaves the field unchanged. fadeTo stores
     * its new volume, unclamped unlike setVolume, so later fadeIn and fadeOut calls use it.
     */
    public void fadeIn(int fadeOutDur) {
        DisplayUtil.fadeInTrack(track, fadeOutDur, 0, volume);
    }

    public void fadeTo(int dur, float volume) {
        DisplayUtil.fadeInTrack(track, dur, 0, volume);
        this.volume = volume;
    }

    public void fadeOut(int fadeOutDur) {
        DisplayUtil.fadeOutTrack(track, fadeOutDur, volume, 0);
    }

    public float getVolume() {
        return volume;
    }

    public synchronized void pause() {
        if (playing) {
            track.pause();
        }
    }

    public synchronized void resume() {
        if (playing) {
            track.play();
        }
    }

    /**
     * The track is stopped only if it is playing but is always released. No later call can use it.
     */
    public synchronized void release() {
        if (playing) {
            track.stop();
        }
        track.release();
        playing = false;
    }

    public synchronized void setSpeed(float speedFactor) {
        setPlaybackRate(speedFactor);
    }

    /**
     * Acts only while stopped or before start; the head position is counted in frames.
     */
    public synchronized void rewind() {
        if (!playing) {
            track.setPlaybackHeadPosition(0);
        }
    }

    /**
     * The rate is the sample rate scaled by the factor and truncated. For example, 44100 Hz at 1.5
     * gives 66150, and at 0.5 gives 22050.
     */
    public synchronized void setPlaybackRate(float speedFactor) {
        speed = speedFactor;
        track.setPlaybackRate((int) (sampleRate * speedFactor));
    }

    public void setVolume(float volume) {
        // Out-of-range values are clamped before storing. For example, 1.3 becomes 1 and -0.2
        // becomes 0.
        if (volume > 1) {
            volume = 1;
        } else if (volume < 0) {
            volume = 0;
        }
        this.volume = volume;
        DisplayUtil.setTrackVolume(track, volume);
    }

    public synchronized void start() {
        track.play();
        playing = true;
    }

    /**
     * Pauses rather than stopping the track, so start continues from the current head; call rewind
     * first to restart from frame 0.
     */
    public synchronized void stop() {
        if (playing) {
            track.pause();
            playing = false;
        }
    }
}
