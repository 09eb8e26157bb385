/*
 * Times the app's absence with SystemClock.elapsedRealtime, which keeps counting through deep
 * sleep and ignores wall-clock changes, so time with the screen off counts toward the limit.
 */
package com.calnedor.appforchildren;

import android.os.SystemClock;

/**
 * Measures how long the app has been left. start records the time, stop clears it, and
 * isExpired tells whether the limit has passed since start.
 */
public class IdleTimer {
    /**
     * Time away after which a return restarts the app.
     */
    public static final long IDLE_LIMIT_MS = 10 * 60 * 1000;

    /**
     * -1 while stopped.
     */
    private long startTime = -1;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        startTime = -1;
    }

    public boolean isExpired() {
        // The -1 check means a timer that was never started, or was stopped, never reports expiry,
        // however much time passes.
        return startTime != -1 && SystemClock.elapsedRealtime() - startTime >= IDLE_LIMIT_MS;
    }
}
