/*
 * Handles each request on the IntentService worker thread. The map comes through the parcel
 * CREATOR, which is readFrom over bytes, and the reply echoes the FILENAME extra.
 */
package com.alroria.maha;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of an intent to the named file in the app's files folder and answers
 * with SAVED or ERROR, each carrying the file name.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
        AudioCacheMap cache = intent.getParcelableExtra( "com.alroria.maha.extra.AUDIO_CACHE" );
        Intent result = new Intent();
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.alroria.maha.extra.FILENAME", filename );
        // MODE_PRIVATE replaces any earlier contents of the file. A failure part way through can
        // leave a shortened file, which AudioCacheLoader then reports as ERROR.
        try ( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( openFileOutput( filename, MODE_PRIVATE ) ) ) )
        {
            cache.writeTo( out );
            result.setAction( "com.alroria.maha.AudioCacheSaver.broadcast.SAVED" );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            result.setAction( "com.alroria.maha.AudioCacheSaver.broadcast.ERROR" );
        }
        // One broadcast is sent per request, on success and failure alike.
        sendBroadcast( result );
    }
}
