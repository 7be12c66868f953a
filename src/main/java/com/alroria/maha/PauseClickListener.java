/*
 * Click handler that calls pausePlayback on its episode screen on every click; the clicked view is
 * ignored.
 */
package com.alroria.maha;

import android.view.View;

/**
 * The episode's pause button: pauses the episode when the service is playing it.
 */
final class PauseClickListener implements View.OnClickListener {
    final Podcast14110_Episode episode;

    PauseClickListener(Podcast14110_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        episode.pausePlayback();
    }
}
