package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. Only the result whose filename equals loadingFile is used, so
 * late results from an earlier load are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver( AudioCacheService service )
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(  Context context, Intent intent )
    {
        String action = intent.getAction();
        String filename;
        if ( "com.alroria.maha.AudioCacheLoader.broadcast.LOADED".equals( action ) )
        {
            filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
            if ( filename != null && filename.equals( service.loadingFile ) )
            {
                // The loaded file becomes the save target for selectFile and onDestroy.
                service.pendingSaveFile = filename;
                // The whole cache is replaced by the map from the parcel, and all state in the
                // previous map is dropped.
                service.cache = ( AudioCacheMap ) intent.getParcelableExtra( "com.alroria.maha.extra.AUDIO_CACHE" );
                if ( filename.equals( service.pendingLoadFile ) )
                    service.pendingLoadFile = "";
                // The replacement map needs its own listener. The one set in onCreate stays on the
                // previous map.
                service.cache.setListener( new LoadedCacheListener( this ) );
                service.broadcastLoaded( filename );
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ( "com.alroria.maha.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
        {
            filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
            if ( filename != null && filename.equals( service.loadingFile ) )
            {
                service.broadcastCancelled( filename );
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ( "com.alroria.maha.AudioCacheLoader.broadcast.ERROR".equals( action ) )
        {
            filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
            if ( filename != null && filename.equals( service.loadingFile ) )
            {
                // The error broadcast carries no file name, only an empty FILE extra.
                service.broadcastError();

                service.loading = false;
                service.loadingFile = "";
            }
        }
    }

}
