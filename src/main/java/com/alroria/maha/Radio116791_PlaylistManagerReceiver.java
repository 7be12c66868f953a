/*
 * Applies PlaylistManager broadcasts to this activity. A loaded or expanded playlist is taken from
 * the static Radio116791_PlaylistManager.getCurrentPlaylist() and given repeat OFF and the mode in
 * use before the switch. It is then handed to the activity's service playlist and list view, and
 * pushed into AudioService with player type 3 when allowed. NOT_LOADED asks the activity to expand
 * the playlist. Only LOADED saves the playlist, refreshes now-playing and restarts a paused
 * animator.
 */
package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the manager service has loaded or expanded. It ends the refresh spinner
 * on expand completion and on expand errors.
 */
public class Radio116791_PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio116791 activity;

    public Radio116791_PlaylistManagerReceiver(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Update the service only if it has no playlist or the same one
            boolean updateService = true;
            // && binds tighter than ||, so the service is skipped when absent or when it holds
            // another playlist, and updated when it holds none. The comparison uses the old
            // activity.playlist, before it is replaced below.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSame(activity.playlist)) {
                updateService = false;
            }

            // Repeat is off in this activity
            RepeatMode repeatMode = RepeatMode.OFF;

            // Get the playlist mode currently in use
            PlaylistMode previousMode = activity.getPlaylistMode();

            // Retrieve the playlist from the manager
            Playlist loadedPlaylist = Radio116791_PlaylistManager.getCurrentPlaylist();
            // A null playlist from the manager leaves the activity, the service and the animator
            // as they were.
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;

                // Repeat and mode are set before setServicePlaylist and the list refresh, so both
                // see the final settings.
                activity.playlist.setRepeatMode(repeatMode);

                // Restore the playlist mode
                activity.playlist.setPlaylistMode(previousMode);

                // Pass the playlist to the service
                activity.setServicePlaylist(activity.playlist);

                // Refresh the list
                activity.updateListView(activity.getListView());

                // Save the playlist
                activity.savePlaylist();

                if (updateService) {
                    // audioService is non-null here, because updateService is false whenever it is
                    // null.
                    activity.audioService.setPlaylist(activity.playlist);
                    // This screen sets player type 3, while the episode screen's playback uses 2.
                    activity.audioService.setPlayerType(3);
                }

                // Now-playing is refreshed whether or not the service was updated above.
                activity.updateNowPlaying();

                // Only a Paused service restarts the animator here; Playing or Stopped leave it
                // untouched in this branch.
                if (activity.audioService != null && activity.isPlayingThisPlaylist()) {
                    if (activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.controlsAnimator != null) {
                            activity.controlsAnimator.start();
                        }
                    }
                }
            }
        } else if ("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist from the resources
            activity.expandPlaylist();
        } else if ("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Update the service only if it has no playlist or the same one
            boolean updateService = true;
            // This is the same test as for LOADED, again made against the playlist held before it
            // is replaced below.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSame(activity.playlist)) {
                updateService = false;
            }

            // Repeat is off in this activity
            RepeatMode repeatMode = RepeatMode.OFF;

            // Get the playlist mode currently in use
            PlaylistMode previousMode = activity.getPlaylistMode();

            // Retrieve the playlist from the manager
            Playlist expandedPlaylist = Radio116791_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;

                activity.playlist.setRepeatMode(repeatMode);

                // Restore the playlist mode
                activity.playlist.setPlaylistMode(previousMode);

                // Pass the playlist to the service
                activity.setServicePlaylist(activity.playlist);

                // Refresh the list
                activity.updateListView(activity.getListView());

                // Unlike LOADED, EXPANDED neither saves the playlist nor refreshes now-playing or
                // the animator; it only hides the progress bar afterwards, even when no playlist
                // came back.
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.setPlayerType(3);
                }
            }

            // Hide the progress bar
            activity.hideProgress();

        } else if ("com.alroria.maha.Radio116791.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing STATUS extra skips the switch, leaving any progress bar shown.
            String statusName = intent.getStringExtra("com.alroria.maha.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf() throws for a name not in PlaylistStatus; only ERROR_EXPANDING is acted
                // on.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                // Any status other than ERROR_EXPANDING changes nothing, so the progress bar stays
                // up.
                switch (status) {
                    case ERROR_EXPANDING:
                        // Hide any indeterminate progress bar
                        activity.hideProgress();
                        break;
                }
            }
        }
    }

}
