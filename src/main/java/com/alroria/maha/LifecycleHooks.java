/*
 * Static hooks that the screens call at each lifecycle step. Every body is empty, so the calls
 * have no effect. The one exception is runPending, which runs the given action at once.
 */
package com.alroria.maha;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the hooks an outside service attached to the screens' lifecycle. The code
 * shows no effect of them, so they do nothing, except runPending, which runs the action the
 * screen hands over (opening the episode screen) at once.
 */
final class LifecycleHooks {

    /**
     * Private constructor, because only the static methods are meant to be used.
     */
    private LifecycleHooks() {
    }

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    /**
     * The screen's content layout is left as it is.
     */
    static void setup(Activity activity, LinearLayout contentLayout) {
    }

    /**
     * Runs the action now.
     */
    static void runPending(Activity activity, Runnable action) {
        // Runs on the caller's thread, so the action has finished before runPending returns.
        action.run();
    }
}
