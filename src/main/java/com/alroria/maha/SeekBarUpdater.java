package com.alroria.maha;

/**
 * Moves the episode's seek bar and time text with the service's position. It reposts itself every
 * 1000 ms while the service plays the episode shown.
 */
final class SeekBarUpdater implements Runnable {
    final Podcast14110_Episode episode;

    SeekBarUpdater(Podcast14110_Episode episode) {
        this.episode = episode;
    }

    @Override
    public final void run() {
        AudioService service = episode.audioService;
        if (service != null && episode.getSeekBar() != null && episode.isCurrentTrack(service.getCurrentUri())) {
            int position = service.getPosition();
            if (position > 0) {
                episode.seekBar.setProgress(position);
                episode.setCurrentTimeText(TimeFormat.formatTime(position));
            } else {
                episode.seekBar.setProgress(0);
                episode.setCurrentTimeText("0:00");
            }
            if (service.isPlaying()) {
                episode.seekBar.postDelayed(episode.seekBarUpdater, 1000);
            }
        }
    }
}
