package com.alroria.maha;

import android.widget.SeekBar;

/**
 * A move of the episode's seek bar by the user seeks the service when it has the episode loaded,
 * and keeps the position in the cache either way.
 */
final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Podcast14110_Episode episode;

    SeekBarChangeListener(Podcast14110_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            episode.setCurrentTimeText(TimeFormat.formatTime(progress));
            AudioService service = episode.audioService;
            if (service != null && service.isReady() && episode.isCurrentTrack(service.getCurrentUri())) {
                service.seekTo(progress);
            }
            if (episode.audioCache != null && episode.playlist != null) {
                episode.audioCache.setProgress(episode.getCurrentUri(), progress);
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
