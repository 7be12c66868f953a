/*
 * Removes the progress dialog and shows a long toast with the could-not-get-selected-item message.
 * It does nothing more, so no fetch follows.
 */
package com.alroria.maha;

import android.widget.Toast;

/**
 * Posted when the progress dialog (3) opens with no stored item: there is nothing to fetch, so
 * the dialog is removed again and a toast says so.
 */
final class NoItemRunnable implements Runnable {
    final Radio116791 activity;

    NoItemRunnable(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
