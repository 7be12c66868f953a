package com.alroria.maha;

/**
 * Fills the activity's track-info fields from the file's tags, then shows TRACK_INFO_DIALOG.
 */
final class TrackInfoListener implements MetadataListener {
    final Podcast14110 activity;
    final AudioItem item;

    TrackInfoListener(Podcast14110 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(String title, String artist, String album, String year) {
        // The progress dialog is removed before the fields are filled; the info dialog is shown
        // only at the end.
        activity.removeDialog(Podcast14110.PROGRESS_DIALOG);

        // The tag title when the file has one, the playlist title otherwise.
        if (title != null && title.length() > 0) {
            activity.trackInfoTitle = title;
        } else {
            activity.trackInfoTitle = item.getTitle();
        }
        // Blank or missing tags are hidden by onPrepareDialog.
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        // A file has no listener statistics.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(Podcast14110.TRACK_INFO_DIALOG);
    }
}
