/*
 * Three audio focus levels, from none to full.
 */
package com.alroria.maha;

/**
 * Audio focus held by AudioService: none, none but allowed to play quietly (duck), or full focus.
 */
public enum FocusState {
    NoFocusNoDuck, NoFocusCanDuck, Focused
}
