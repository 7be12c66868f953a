/*
 * Repeats a task on the main looper: start posts a tick that reposts itself, and stop removes it.
 */
package com.alroria.maha;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(). The screens use it
 * to blink the current-time view while playback is paused.
 */
final class ControlsAnimator {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        public void run() {
            task.run();
            // Because the tick reposts after the task runs, the 500 ms gap counts from the end of
            // one run.
            handler.postDelayed(this, 500);
        }
    };

    ControlsAnimator(Runnable task) {
        this.task = task;
    }

    /**
     * Begins (or restarts) running the task every 500 ms.
     */
    final void start() {
        // Removing the tick first means a second start restarts the delay instead of running two
        // chains.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 500);
    }

    /**
     * Ends the runs; the caller makes the animated view visible again.
     */
    final void stop() {
        handler.removeCallbacks(tick);
    }
}
