package com.alroria.maha;

/**
 * Fills the activity's track-info fields from listener statistics, then shows TRACK_INFO_DIALOG.
 */
final class StreamInfoListener implements MetadataListener {
    final Podcast14110 activity;
    final AudioItem item;

    StreamInfoListener(Podcast14110 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        // The progress dialog is removed before the fields are filled; the info dialog is shown
        // only at the end.
        activity.removeDialog(Podcast14110.PROGRESS_DIALOG);

        // A null or empty result falls back to the title alone with no stats text.
        if (stats != null && stats != ListenerStats.empty()) {
            String LINE_SEPARATOR = System.getProperty("line.separator");

            if (stats.getServerTitle().length() > 0) {
                // The title and the server title are separated by a blank line.
                activity.trackInfoTitle = item.getTitle() + LINE_SEPARATOR + LINE_SEPARATOR + stats.getServerTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            activity.trackInfoShoutcast = ((stats.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) :
                    activity.getString(R.string.metadata_status_offline)) +
                    LINE_SEPARATOR +
                    activity.getString(R.string.metadata_current_listeners, stats.getCurrentListeners(), stats.getUniqueListeners()) +
                    LINE_SEPARATOR +
                    activity.getString(R.string.metadata_peak_listeners, stats.getPeakListeners()) +
                    LINE_SEPARATOR +
                    activity.getString(R.string.metadata_max_listeners, stats.getMaxListeners()) +
                    LINE_SEPARATOR +
                    activity.getString(R.string.metadata_bitrate, stats.getBitrate());
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared because these stats supply none of them.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(Podcast14110.TRACK_INFO_DIALOG);
    }
}
