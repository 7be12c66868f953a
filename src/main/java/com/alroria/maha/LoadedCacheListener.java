/*
 * Forwards each cache status change to broadcastStatusChange on the receiver's service. It reads
 * receiver.service on every call instead of keeping the service itself.
 */
package com.alroria.maha;

/**
 * Listener of a map loaded from a cache file: the same STATUS_CHANGE broadcasts as
 * ServiceCacheListener, sent through the service of the loader receiver that installed the map.
 */
final class LoadedCacheListener implements CacheListener
{
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoadedCacheListener( AudioCacheService.AudioCacheLoaderReceiver receiver )
    {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChange( String from, CacheState newStatus )
    {
        receiver.service.broadcastStatusChange( from, newStatus );
    }
}
