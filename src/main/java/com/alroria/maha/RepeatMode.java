package com.alroria.maha;

/**
 * What a playlist does after its last track, or with the current one.
 */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
