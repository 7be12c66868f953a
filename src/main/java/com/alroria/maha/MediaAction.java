/*
 * The three actions the player's support check tells apart.
 */
package com.alroria.maha;

/**
 * Operations AudioPlayer.supports() is asked about before they are sent to the MediaPlayer.
 */
public enum MediaAction {
    PLAY, PAUSE, SEEK_TO
}
