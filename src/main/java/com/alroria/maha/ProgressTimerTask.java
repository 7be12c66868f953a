/*
 * Each run is one blink step of the current-time view.
 */
package com.alroria.maha;

import android.view.View;

/**
 * Podcast14110_Episode's ControlsAnimator task: each run toggles the current-time view, shown when
 * blinkShowsTime is set, and flips blinkShowsTime.
 */
final class ProgressTimerTask implements Runnable {
    final Podcast14110_Episode episode;

    ProgressTimerTask(Podcast14110_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (episode.currentTimeText != null) {
            // Visibility is set from the flag before it is flipped, so runs alternate between
            // shown and hidden; while the view is null, nothing changes, not even the flag.
            episode.currentTimeText.setVisibility(episode.blinkShowsTime ? View.VISIBLE : View.INVISIBLE);
            episode.blinkShowsTime = !episode.blinkShowsTime;
        }
    }
}
