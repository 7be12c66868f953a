/*
 * Each job has its own names. Loading ends FRESH, STALE, ERROR_LOADING or CANCELLED_LOADING, while
 * expanding and saving have their own progress, result and error values.
 */
package com.alroria.maha;

/**
 * Status of a playlist manager's last job; its name is kept in the manager's preferences and sent
 * in the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    NOT_FOUND,
    LOADING,
    FRESH,
    STALE,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
