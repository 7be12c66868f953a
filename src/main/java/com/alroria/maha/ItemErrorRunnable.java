/*
 * Replaces the progress dialog with the error dialog on the activity. The item is kept in a field,
 * but run() never reads it.
 */
package com.alroria.maha;

/**
 * Posted when the selected item's file cannot be opened: closes the progress dialog (3) and shows
 * the error dialog (0).
 */
final class ItemErrorRunnable implements Runnable {
    final Radio116791 activity;
    final AudioItem item;

    ItemErrorRunnable(Radio116791 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.showDialog(0);
    }
}
