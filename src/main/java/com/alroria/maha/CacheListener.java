/*
 * Callback interface for status changes of one cached URI.
 */
package com.alroria.maha;

/**
 * Told by a CacheStore each time an entry's status is set.
 */
public interface CacheListener
{
    void onStatusChange( String from, CacheState newStatus );
}
