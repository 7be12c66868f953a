/*
 * Binds Podcast14110 to the audio cache service. On connect it stores the service on the activity
 * and marks it bound, then points the list adapter at it. Last, it selects the activity's cache
 * file. A disconnect only clears the bound flag; the service reference stays set.
 */
package com.alroria.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Podcast14110's connection to the audio cache service. On connect the list rows take their status
 * from the service and the podcast's cache file is selected, which loads it (LOADED then starts a
 * CacheLoadTask in the activity's receiver).
 */
final class AudioCacheConnection implements ServiceConnection
{
    final Podcast14110 activity;

    AudioCacheConnection( Podcast14110 activity )
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected( final ComponentName name, final IBinder binder )
    {
        // The cast expects a ServiceBinder whose service is an AudioCacheService; any other binder
        // throws ClassCastException.
        activity.audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) binder ).getService();
        activity.cacheServiceBound = true;
        PlaylistRowAdapter adapter = ( PlaylistRowAdapter ) activity.getListAdapter();
        // The list adapter may not be set yet when the binding arrives; in that case the rows get
        // no store here.
        if ( adapter != null )
            adapter.setCacheStore( activity.audioCacheService );
        activity.audioCacheService.selectFile( "Podcast14110_cache.dat" );
    }

    @Override
    public final void onServiceDisconnected( final ComponentName name )
    {
        activity.cacheServiceBound = false;
    }
}
