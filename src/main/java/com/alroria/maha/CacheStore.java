/*
 * Defines the cache store's contract: per-URI getters and setters for status, position, cached
 * flag and download target, plus path helpers.
 */
package com.alroria.maha;

/**
 * The audio cache as its users see it: per URI a status, a playback position (progress, in
 * milliseconds) and whether the file is cached. A cached file's path is a function of its URI
 * alone: the cache directory plus getFileName(uri).
 */
public interface CacheStore
{
    CacheItem getItem( String from );

    String getCacheDirectory();

    /**
     * The listener given here is the one told of status changes.
     */
    void setListener( CacheListener l );

    void setProgress( String from, int progress );

    void setItemStatus( String path, int progress, CacheState status );

    void setStatus( String from, CacheState newStatus );

    void setTargetPath( String from, String to );

    void setCached( String from, boolean cached );

    boolean contains( String from );

    boolean isCached( String from );

    int getProgress( String from );

    CacheState getStatus( String from );

    String getPath( String from );

    String getFileName( String from );

    /**
     * A download first writes to this temporary path and is renamed to the cached path once it is
     * whole.
     */
    String getTempPath( String from );
}
