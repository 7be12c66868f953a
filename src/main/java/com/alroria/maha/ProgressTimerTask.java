package com.alroria.maha;

import android.view.View;

/**
 * Podcast14110_Episode's ControlsAnimator task: each run toggles the current-time view, shown when
 * stateFlag is set, and flips stateFlag.
 */
final class ProgressTimerTask implements Runnable {
    final Podcast14110_Episode episode;

    ProgressTimerTask(Podcast14110_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        if (episode.currentTimeText != null) {
            episode.currentTimeText.setVisibility(episode.stateFlag ? View.VISIBLE : View.INVISIBLE);
            episode.stateFlag = !episode.stateFlag;
        }
    }
}
