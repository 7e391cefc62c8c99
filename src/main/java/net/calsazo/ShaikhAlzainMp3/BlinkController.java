/*
 * Uses a Runnable that posts itself again on a main-looper Handler. start clears any pending tick
 * and schedules one, each tick toggles and schedules the next, and stop clears the pending tick.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread twice a second between start and stop, to blink a view.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable toggle) {
        tick = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing any pending tick first keeps repeated start calls from running two chains at
        // the same time.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
