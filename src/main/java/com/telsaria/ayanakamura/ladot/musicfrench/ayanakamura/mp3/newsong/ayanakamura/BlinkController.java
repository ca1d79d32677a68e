/*
 * Repeats a caller's step on the main looper. start schedules a tick that runs the step and then
 * posts itself again; stop removes the pending tick, which ends the chain.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.os.Handler;
import android.os.Looper;

/** Runs its blink step on the main thread every half second between start and stop. */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Clearing the pending tick first means repeated start calls leave a single chain. The
        // first step comes a full interval after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
