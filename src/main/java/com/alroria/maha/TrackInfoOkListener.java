package com.alroria.maha;

import android.content.DialogInterface;

/**
 * OK on the track info dialog. OK and cancel clear the same fields, so either way of closing
 * leaves no stale details for the next time the dialog opens.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Radio116791 activity;

    TrackInfoOkListener(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        clear(activity);
    }

    static void clear(Radio116791 activity) {
        activity.showingTrackInfo = false;
        activity.trackInfoTitle = null;
        activity.trackInfoAlbum = null;
        activity.trackInfoArtist = null;
        activity.trackInfoYear = null;
        activity.trackInfoShoutcast = null;
        activity.trackInfoDescription = null;
        if (activity.trackInfoLoader != null) {
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
        }
        activity.trackInfoItem = null;
    }
}
