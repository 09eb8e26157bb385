/*
 * Counts ticks while running, at 33 ms each, and calls onElapsed once before stopping when count
 * times 33 reaches the interval. With 100 ms it fires on the fourth tick (99, then 132). stop
 * keeps the count, so only reset restarts it from zero.
 */
package com.calnedor.appforchildren;

import java.util.concurrent.atomic.AtomicInteger;

abstract class TickTimer {
    private boolean running = false;
    private AtomicInteger elapsedTicks = new AtomicInteger(0);
    private int threshold;

    public abstract void onElapsed();

    public void reset() {
        stop();
        elapsedTicks.set(0);

    }

    public void setInterval(int timeMillis) {
        threshold = timeMillis;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void tick() {
        if (running) {
            int elapsed = elapsedTicks.incrementAndGet();
            // each tick counts as 33 ms
            if (elapsed * 33 >= threshold) {
                stop();
                onElapsed();
            }
        }

    }
}
