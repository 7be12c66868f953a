/*
 * Turns the loaded tags into the activity's track-info fields. The tag title is used when it is
 * non-empty, and the item's own title otherwise. The activity is marked as showing track info
 * before dialog 2 opens, so the dialog's preparation finds every field already set.
 */
package com.alroria.maha;

/**
 * Fills the activity's track-info fields from the file's tags, then shows dialog 2.
 */
final class InfoCallback implements MetadataListener {
    final Radio116791 activity;
    final AudioItem item;

    InfoCallback(Radio116791 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(String title, String artist, String album, String year) {
        // Dialog 3 is removed before the fields are filled. Dialog 2 is shown only at the end.
        activity.removeDialog(3);

        // The tag title when the file has one, the playlist title otherwise.
        if (title != null && title.length() > 0) {
            activity.trackInfoTitle = title;
        } else {
            activity.trackInfoTitle = item.getTitle();
        }
        // Blank or missing tags are hidden by onPrepareDialog(2).
        activity.trackInfoArtist = artist;
        activity.trackInfoAlbum = album;
        activity.trackInfoYear = year;
        // A file has no listener statistics.
        activity.trackInfoShoutcast = "";
        // The description always comes from the playlist item, because the tag callback carries
        // none.
        activity.trackInfoDescription = item.getDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
