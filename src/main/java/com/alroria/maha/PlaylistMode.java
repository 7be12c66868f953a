/*
 * next() goes on by one in SEQUENTIAL and picks at random in SHUFFLE.
 */
package com.alroria.maha;

/**
 * Order in which a playlist advances.
 */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
