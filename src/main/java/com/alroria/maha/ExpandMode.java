/*
 * Two-valued setting for how a playlist's feed rows expand.
 */
package com.alroria.maha;

/**
 * Whether a playlist's feed rows are expanded without being asked (AUTOMATIC) or only on request.
 */
public enum ExpandMode {
    MANUAL, AUTOMATIC
}
