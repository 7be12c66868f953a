/*
 * Click handler that starts playback of its episode. It reads the episode's playerMode field at
 * click time, so a mode changed later is the one used.
 */
package com.alroria.maha;

import android.view.View;

/**
 * The episode's play button: plays the episode shown in the default play mode.
 */
final class PlayClickListener implements View.OnClickListener {
    final Podcast14110_Episode episode;

    PlayClickListener(Podcast14110_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onClick(View view) {
        Podcast14110_Episode.beginPlayback(episode, episode.playerMode);
    }
}
