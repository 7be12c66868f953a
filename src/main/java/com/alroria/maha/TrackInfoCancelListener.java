package com.alroria.maha;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: clears the same fields as TrackInfoOkListener.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio116791 activity;

    TrackInfoCancelListener(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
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
