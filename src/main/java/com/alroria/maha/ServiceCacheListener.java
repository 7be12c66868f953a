package com.alroria.maha;

/**
 * Listener of the map AudioCacheService creates: each status change goes out as a STATUS_CHANGE
 * broadcast, so the list rows and the episode screen follow it.
 */
final class ServiceCacheListener implements CacheListener
{
    final AudioCacheService service;

    ServiceCacheListener( AudioCacheService service )
    {
        this.service = service;
    }

    @Override
    public void onStatusChange( String from, CacheState newStatus )
    {
        service.broadcastStatusChange( from, newStatus );
    }
}
