/*
 * Enumerates cache entry statuses, each tied to the string resource of its label.
 */
package com.alroria.maha;

import android.content.Context;

/**
 * Status of one entry of the audio cache. Its name travels in STATUS_CHANGE broadcasts and in the
 * saved cache file. NONE means the cache knows nothing of the URI and has an empty label.
 */
public enum CacheState
{
    /**
     * A zero labelId marks no label resource, and getLabel then returns an empty string without
     * calling getString.
     */
    NONE( 0 ),
    /**
     * Constant names are the values written out, so renaming one changes what broadcasts and the
     * saved cache file carry.
     */
    READY( R.string.cache_status_ready ),
    QUEUED( R.string.cache_status_queued ),
    DOWNLOADING( R.string.cache_status_downloading ),
    DOWNLOADED( R.string.cache_status_downloaded ),
    CANCELLED( R.string.cache_status_cancelled ),
    ERROR( R.string.cache_status_error ),
    STREAMING( R.string.cache_status_streaming ),
    PLAYING( R.string.cache_status_playing ),
    PAUSED( R.string.cache_status_paused ),
    STOPPED( R.string.cache_status_stopped );

    private final int labelId;

    CacheState( int labelId )
    {
        this.labelId = labelId;
    }

    /**
     * The text shown for this status in a list row or on the episode screen.
     */
    public final String getLabel( Context context )
    {
        // Every other constant looks up its resource through the given context.
        return labelId != 0 ? context.getString( labelId ) : "";
    }
}
