/*
 * Callback taking two raw lists, a main playlist and side-menu playlists.
 */
package com.alroria.maha;

import java.util.List;

public interface PlaylistsCallback {
    void onPlaylistsLoaded(List mainPlaylist, List sideMenuPlaylists);
}
