package com.alroria.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results for the file in savingFile. Saved, cancelled and error all end
 * the save and start the load that selectFile deferred. A failed save therefore does not block the
 * file switch.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver( AudioCacheService service )
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(  Context context, Intent intent )
    {
        String action = intent.getAction();
        String filename;
        if ("com.alroria.maha.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            filename = intent.getStringExtra("com.alroria.maha.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile))
            {
                service.broadcastSaved( filename );
                // Save state is cleared before the deferred load, so a later selectFile can start
                // a new save.
                service.saving = false;
                service.savingFile = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    // This is cleared even when loadCache ignores the request because that file is
                    // already loading, so the load is never retried.
                    service.pendingLoadFile = "";
                }
            }
        }
        else if ( "com.alroria.maha.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
        {
            filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
            if ( filename != null && filename.equals( service.savingFile ) )
            {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                if ( service.pendingLoadFile != null && service.pendingLoadFile.length() > 0 )
                {
                    service.loadCache( service.pendingLoadFile );
                    service.pendingLoadFile = "";
                }
            }
        }
        else if ( "com.alroria.maha.AudioCacheSaver.broadcast.ERROR".equals( action ) )
        {
            filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
            if ( filename != null && filename.equals( service.savingFile ) )
            {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if ( service.pendingLoadFile != null && service.pendingLoadFile.length() > 0 )
                {
                    service.loadCache( service.pendingLoadFile );
                    service.pendingLoadFile = "";
                }
            }
        }
    }
}
