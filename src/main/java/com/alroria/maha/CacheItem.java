/*
 * Plain mutable record of one cache entry's state, filled in and read through the cache store.
 */
package com.alroria.maha;

/**
 * One entry of the audio cache, keyed by its URI in AudioCacheMap. progress is the playback
 * position in milliseconds; cached is true once the file was downloaded to the entry's cache path.
 */
public final class CacheItem
{
    CacheState status = CacheState.NONE;
    int progress;
    boolean cached;
    /** Where the running download writes; recorded by AudioCacheService.requestDownload. */
    String targetPath = "";

    /**
     * An entry with no status, no position and no file, for a URI the cache does not hold.
     */
    static CacheItem empty()
    {
        // Returns a new instance on every call, so a caller that changes it alters no shared
        // entry.
        return new CacheItem();
    }
}
