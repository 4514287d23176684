/*
 * Repeats a task through a Handler on the main looper: start() posts a Runnable that reposts
 * itself after each run, and stop() removes whichever post is pending, which ends the loop.
 */
package com.dorvezo.iza;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop(). Both calls may be
 * repeated: start() while running and stop() while stopped do nothing.
 */
public class Blinker {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * Runs the task and then schedules itself again, so each run books the next one half a second
     * later.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (running)
            return;
        running = true;
        // The first run comes one period after start(), not at once.
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
