/*
 * Shows the playback position on the activity's seek bar and current-time text, then reposts the
 * activity's positionUpdater after one second while the service is playing, so the loop stops once
 * playback does. Without a seek bar, only the text is updated and the repost goes through the
 * current-time view.
 */
package com.alroria.maha;

final class ProgressUpdater implements Runnable {
    final Radio116791 activity;

    ProgressUpdater(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int progress = activity.audioService.getPosition();

                // A position of -1 still goes to the seek bar, but the text shows 0:00 instead of
                // a formatted time.
                if (progress != -1) {
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTimeText(TimeFormat.formatTime(progress));
                } else {
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTimeText("0:00");
                }

                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000);
                }
            } else {
                int progressMS = activity.audioService.getPosition();

                if (progressMS != -1) {
                    activity.setCurrentTimeText(TimeFormat.formatTime(progressMS));
                } else {
                    activity.setCurrentTimeText("0:00");
                }

                if (activity.audioService.isPlaying()) {
                    activity.timeCurrentView.postDelayed(activity.positionUpdater, 1000);
                }
            }
        }
    }
}
