/*
 * Repeats an action on the main thread every 500 ms from start() until stop(). Each run posts the
 * next one itself, so the first run comes half a second after start(), not at once.
 */
package com.mivorio.dev413647.app993834;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread twice a second between start() and stop(). */
public class AnimatedTicker {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public AnimatedTicker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    public void start() {
        // Clearing first keeps a repeated start() from running two chains of ticks at the same
        // time.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
