package com.alroria.maha;

import android.view.View;

/**
 * Each run toggles the current-time view. blinkShowsTime picks the state and is flipped afterwards.
 * Nothing happens while the view is null.
 */
final class BlinkRunnable implements Runnable {
    final Radio116791 activity;

    BlinkRunnable(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.timeCurrentView != null) {
            if (activity.blinkShowsTime) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            activity.blinkShowsTime = !activity.blinkShowsTime;
        }
    }
}
