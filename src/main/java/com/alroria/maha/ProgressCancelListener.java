/*
 * Clears the pending track-info item and cancels its loader when the progress dialog is cancelled.
 */
package com.alroria.maha;

import android.content.DialogInterface;

/**
 * Cancelling the progress dialog stops the fetch, so its callback no longer has an item to show.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Radio116791 activity;

    ProgressCancelListener(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.trackInfoItem = null;
        if (activity.trackInfoLoader != null) {
            // The reference is dropped after cancel(true), so a second cancel skips this block and
            // the old loader is not cancelled again.
            activity.trackInfoLoader.cancel(true);
            activity.trackInfoLoader = null;
        }
    }
}
