/*
 * Reacts to the playback service binding by storing the service on the activity, refreshing the
 * now-playing display and reconciling the activity's playlist with the service's. Control goes
 * from the connection to a paused-state animation, then to a playlist hand-over in one direction
 * or the other, and ends with the list view update for a deferred first track. Disconnecting
 * clears the bound flag.
 */
package com.alroria.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Radio116791 activity;

    PlaybackServiceConnection(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;

        activity.updateNowPlaying();
        // The controls animation starts only when the service is paused and is already playing
        // this activity's playlist.
        if ((activity.audioService != null) && (activity.isPlayingThisPlaylist())) {
            if (activity.audioService.getState() == PlaybackState.Paused) {
                activity.controlsAnimator.start();
            }
        }

        if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist playlist = activity.audioService.getPlaylist();

            // Adopt the service's playlist if it matches; hand ours over when the service has none
            if ((playlist != null) && (playlist.size() != 0)) {
                // On a match, the service's instance replaces the activity's own, so both share
                // one playlist object and the adapter is pointed at it.
                if (activity.playlist.matches(playlist)) {
                    activity.playlist = playlist;
                    activity.audioService.setPlayerType(3);
                    PlaylistRowAdapter adapter = (PlaylistRowAdapter) activity.getListAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.setPlayerType(3);
            }

            // A pending start of the first track runs only after both the service and the
            // playlist are available.
            if (activity.playFirstTrackPending) {
                activity.updateListView(activity.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.serviceBound = false;
    }
}
