/*
 * The preference stores the constant name, so the names must match it.
 */
package com.alroria.maha;

/**
 * How an episode is played: streamed from its URL or downloaded first. Its names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
