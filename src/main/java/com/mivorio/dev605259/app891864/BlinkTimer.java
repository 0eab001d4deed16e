/*
 * Runs the given tick every half second on the thread whose looper built it; the first tick comes
 * half a second after start(), and ticks repeat until stop().
 */
package com.mivorio.dev605259.app891864;

import android.os.Handler;

/** Runs its tick every half second on the main thread, from start() until stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler();
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing any pending loop first stops repeated start() calls from running two loops at
        // once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
