/*
 * Stores the cache service and a bound flag on the episode, then selects the cache file before any
 * redraw.
 */
package com.alroria.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The episode screen's connection to the audio cache service. On connect the podcast's cache file
 * is selected and the shown episode is redrawn with its cache status, position and menu items.
 */
final class Podcast14110_Episode_CacheServiceConnection implements ServiceConnection
{
    final Podcast14110_Episode episode;

    Podcast14110_Episode_CacheServiceConnection( Podcast14110_Episode episode )
    {
        this.episode = episode;
    }

    @Override
    public final void onServiceConnected( final ComponentName name, final IBinder binder )
    {
        // The cast requires a ServiceBinder whose service is an AudioCacheService; any other
        // binder throws ClassCastException.
        episode.audioCache = ( AudioCacheService ) ( ( ServiceBinder ) binder ).getService();
        episode.cacheBound = true;
        // selectFile runs before displayTrack, so the redraw happens with this cache file already
        // selected.
        episode.audioCache.selectFile( "Podcast14110_cache.dat" );
        // Nothing is redrawn until a playlist exists and a track index other than -1 is set.
        if ( episode.playlist != null && episode.trackIndex != -1 )
            Podcast14110_Episode.displayTrack( episode, episode.trackIndex );
    }

    @Override
    public final void onServiceDisconnected( final ComponentName name )
    {
        // audioCache keeps its reference after a disconnect; only the flag changes.
        episode.cacheBound = false;
    }
}
