package com.alroria.maha;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: clears the same fields as OK does.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio116791 activity;

    TrackInfoCancelListener(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        TrackInfoOkListener.clear(activity);
    }
}
