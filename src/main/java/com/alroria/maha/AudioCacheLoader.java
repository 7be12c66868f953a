/*
 * Handles each request on the IntentService worker thread. It decodes the file named by the
 * FILENAME extra with AudioCacheMap.readFrom and echoes that name in the reply broadcast.
 */
package com.alroria.maha;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the named file in the app's files folder and answers with LOADED
 * (carrying the map; an empty one while no such file exists yet) or ERROR (the file cannot be
 * read), each carrying the file name.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
        Intent result = new Intent();
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.alroria.maha.extra.FILENAME", filename );
        // A missing file gives a null stream, which try-with-resources does not close; it then
        // loads as an empty map rather than an error.
        try ( DataInputStream in = !getFileStreamPath( filename ).exists() ? null
                : new DataInputStream( new BufferedInputStream( openFileInput( filename ) ) ) )
        {
            // An IOException from readFrom, such as EOFException for a file cut short, skips both
            // puts and leads to the ERROR action.
            result.putExtra( "com.alroria.maha.extra.AUDIO_CACHE", in == null ? new AudioCacheMap() : AudioCacheMap.readFrom( in ) );
            result.setAction( "com.alroria.maha.AudioCacheLoader.broadcast.LOADED" );
        }
        catch ( IOException e )
        {
            result.setAction( "com.alroria.maha.AudioCacheLoader.broadcast.ERROR" );
        }
        // Exactly one broadcast is sent per request, whichever action was set.
        sendBroadcast( result );
    }
}
