package com.alroria.maha;

import android.widget.ScrollView;

/**
 * Posted to the track info dialog's ScrollView, which has not been laid out yet when the dialog is
 * prepared, so scrolling earlier would have no effect. It restores the saved scroll position.
 */
final class ScrollToBottom implements Runnable {
    final Radio116791 activity;
    final ScrollView scrollView;

    ScrollToBottom(Radio116791 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
