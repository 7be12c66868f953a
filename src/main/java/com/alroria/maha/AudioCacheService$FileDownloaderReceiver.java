package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto cache entries. URIs absent from the cache are ignored. The
 * receiver is registered after onCreate sets cache and unregistered before onDestroy nulls it.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(  Context context, Intent intent )
    {
        String action = intent.getAction( );
        if ( "com.alroria.maha.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
        {
            String from = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
            if ( from != null && from.length() > 0 )
            {
                if ( service.cache.contains( from ) )
                {
                    String to = intent.getStringExtra("com.alroria.maha.extra.TO_PATH");
                    service.cache.setStatus( from, CacheState.DOWNLOADING );
                    service.broadcastDownloading( from,  to );
                }
            }
        }
        // A plain if rather than else-if. The actions are distinct strings, so at most one branch
        // runs.
        if ( "com.alroria.maha.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
        {
            String from = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
            if ( from != null && from.length() > 0 )
            {
                if ( service.cache.contains( from ) )
                {
                    String to = intent.getStringExtra("com.alroria.maha.extra.TO_PATH");
                    service.cache.setCached( from, true );
                    // The status stays DOWNLOADED, not READY. requestDownload sets READY later
                    // when it finds the file on disk.
                    service.cache.setStatus( from, CacheState.DOWNLOADED );
                    boolean autoPlay = intent.getBooleanExtra( "com.alroria.maha.extra.AUTOPLAY", false );
                    service.broadcastDownloaded( from, to, autoPlay );
                }
            }
        }
        else if ( "com.alroria.maha.FileDownloader.broadcast.CANCELLED".equals( action ) )
        {
            String from = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
            if ( from != null && from.length() > 0 )
            {
                if ( service.cache.contains( from ) )
                {
                    // No broadcast is sent from here; only the entry's status changes.
                    service.cache.setStatus( from, CacheState.CANCELLED );
                }
            }
        }
        else if ( "com.alroria.maha.FileDownloader.broadcast.ERROR".equals( action ) )
        {
            String from = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
            if ( from != null && from.length() > 0 )
            {
                if ( service.cache.contains( from ) )
                {
                    // The ERROR status is set whether or not a message accompanied the broadcast.
                    service.cache.setStatus( from,  CacheState.ERROR );
                    String error_message = intent.getStringExtra( "com.alroria.maha.extra.ERROR_MESSAGE" );
                    if ( error_message != null && error_message.length() > 0 )
                    {
                        service.broadcastErrorMessage( from, error_message );
                    }
                    else
                    {
                        service.broadcastError(  );
                    }
                }
            }
        }
    }
}
