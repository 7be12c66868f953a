/*
 * The constant names are the stored and broadcast text, so renaming one changes that text.
 */
package com.alroria.maha;

/**
 * State of the playback service; its name travels in STATE_CHANGED broadcasts and preferences.
 */
public enum PlaybackState {
    Stopped, Preparing, Playing, Paused
}
