/*
 * Adapts Radio116791's blink to ControlsAnimator by handing a BlinkRunnable to the UI thread on
 * each tick.
 */
package com.alroria.maha;

/**
 * Radio116791's ControlsAnimator task: blinks the current-time view on the UI thread.
 */
final class ControlsAnimatorListener implements Runnable {
    final Radio116791 activity;
    private final Runnable blink;

    ControlsAnimatorListener(Radio116791 activity) {
        this.activity = activity;
        // One BlinkRunnable is made here and reused for every tick.
        this.blink = new BlinkRunnable(activity);
    }

    @Override
    public final void run() {
        activity.runOnUiThread(blink);
    }
}
