/*
 * Static factory for the alert dialog shown on a playback or track-info error.
 */
package com.alroria.maha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog 0 of the list and episode screens, which tells of a playback or track-info
 * error.
 */
final class DialogFactory {

    private DialogFactory() {
    }

    static Dialog createDialog(Activity activity) {
        // Builds a new dialog on every call. The OK button has no listener, so clicking it only
        // dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.error_could_not_get_selected_item)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
