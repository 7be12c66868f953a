/*
 * Hooks Podcast14110 up to AudioService: on connect it stores the service, sets audioBound and
 * reconciles the playlists, and on disconnect it only clears audioBound, leaving audioService set.
 * When the service's playlist is non-empty and matches, the activity and its adapter switch to the
 * service's instance. When the service's playlist is null or empty, the activity's playlist is
 * handed over. A non-matching playlist is left untouched.
 */
package com.alroria.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links Podcast14110 to the playback service and syncs the playlist once the service is
 * connected, as PlaybackServiceConnection does for the radio.
 */
final class AudioServiceConnection implements ServiceConnection {
    final Podcast14110 activity;

    AudioServiceConnection(Podcast14110 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // A binder that is not a ServiceBinder throws ClassCastException here.
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.audioBound = true;

        if (activity.playlist != null) {
            Playlist playlist = activity.audioService.getPlaylist();

            // Adopt the service's playlist if it matches; hand ours over when the service has none
            if ((playlist != null) && (playlist.size() != 0)) {
                if (activity.playlist.matches(playlist)) {
                    // Sharing the service's instance keeps the list and the player on one object.
                    activity.playlist = playlist;
                    activity.audioService.setPlayerType(2);
                    PlaylistRowAdapter adapter = (PlaylistRowAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.setPlayerType(2);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.audioBound = false;
    }
}
