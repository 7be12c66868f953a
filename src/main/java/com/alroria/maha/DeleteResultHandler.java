/*
 * Holds the service, URI and path of one delete, and turns its outcome into cache updates and a
 * broadcast.
 */
package com.alroria.maha;

/**
 * Applies the outcome of a FileDeleteTask to the cache entry of one URI.
 */
final class DeleteResultHandler
{
    final AudioCacheService service;
    final String from;
    final String path;

    DeleteResultHandler( AudioCacheService service, String from, String path )
    {
        this.service = service;
        this.from = from;
        this.path = path;
    }

    /**
     * A deleted file clears the entry's cached flag and sets READY (as removeCachedFile does for a
     * file already gone), then DELETED is broadcast. A file that could not be deleted gives an
     * ERROR broadcast for the URI.
     */
    final void onResult( boolean deleted )
    {
        if ( deleted )
        {
            // The flag is cleared before READY is set, so a status listener sees the entry
            // uncached. The broadcast goes out last, after the store is updated.
            service.setCached( from, false );
            service.setStatus( from, CacheState.READY );
            service.broadcastDeleted( from, path );
        }
        else
        {
            service.broadcastFileError( from );
        }
    }
}
