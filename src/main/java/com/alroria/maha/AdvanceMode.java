/*
 * Playlist.next gets MANUAL from a user skip and AUTOMATIC from a track's end.
 */
package com.alroria.maha;

/**
 * Who moves a playlist on: the user (MANUAL) or the end of a track (AUTOMATIC).
 */
public enum AdvanceMode {
    MANUAL, AUTOMATIC
}
