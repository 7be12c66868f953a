/*
 * Static HTTP helpers for FileDownloader. openConnection returns a connection with a 2xx answer,
 * hasUnacceptableContentType screens its media type, and downloadToFile copies its body and then
 * disconnects it.
 */
package com.alroria.maha;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP side of FileDownloader: opens the connection, checks the content type and copies the body
 * to a file.
 */
final class HttpDownloader
{
    private HttpDownloader()
    {
    }

    /**
     * Connects and returns the connection once the server answered with a 2xx status. Any other
     * status throws FileNotFoundException with the status as its message, e.g. "404 Not Found".
     */
    static HttpURLConnection openConnection( String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout ) throws IOException
    {
        HttpURLConnection conn = ( HttpURLConnection ) new URL( uri ).openConnection();
        conn.setConnectTimeout( connectTimeout );
        conn.setReadTimeout( readTimeout );
        if ( acceptHeader != null )
            conn.setRequestProperty( "Accept", acceptHeader );
        if ( userAgent != null )
            conn.setRequestProperty( "User-Agent", userAgent );
        int code = conn.getResponseCode();
        // Integer division gives the status class: 206 / 100 = 2 passes, while 304 / 100 = 3 and
        // -1 / 100 = 0 throw.
        if ( code / 100 != 2 )
        {
            String message = code + " " + conn.getResponseMessage();
            // Disconnects before throwing, since the caller gets no connection to close.
            conn.disconnect();
            throw new FileNotFoundException( message );
        }
        return conn;
    }

    /**
     * True when the answer's media type (without parameters such as charset) is one of the given
     * types.
     */
    static boolean hasUnacceptableContentType( HttpURLConnection conn, Collection<?> unacceptableTypes )
    {
        String type = conn.getContentType();
        // An answer with no content type counts as acceptable.
        if ( type == null )
            return false;
        int semicolon = type.indexOf( ';' );
        if ( semicolon >= 0 )
            type = type.substring( 0, semicolon );
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". Both sides are lowercased, so
        // case never matters.
        type = type.trim().toLowerCase( Locale.US );
        for ( Object unacceptable : unacceptableTypes )
        {
            if ( type.equals( String.valueOf( unacceptable ).toLowerCase( Locale.US ) ) )
                return true;
        }
        return false;
    }

    /**
     * Copies the body to dest + ".tmp" (AudioCacheMap.getTempPath), reporting progress to the task,
     * and renames it to dest once complete. A cancelled or failed copy deletes the partial file, so
     * dest only ever holds a whole download.
     */
    static void downloadToFile( HttpURLConnection conn, File dest, DownloadTask task ) throws IOException
    {
        File temp = new File( dest.getPath() + ".tmp" );
        // This is -1 when the server sent no length, and it is passed on unchanged to onProgress.
        long totalBytes = conn.getContentLengthLong();
        boolean complete = false;
        try ( InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream( temp ) )
        {
            byte[] buffer = new byte[16384];
            long progressBytes = 0;
            int count;
            // The flag is checked before each read, so a cancel stops the copy at the next buffer.
            while ( ! task.cancelled && ( count = in.read( buffer ) ) != -1 )
            {
                out.write( buffer, 0, count );
                progressBytes += count;
                task.onProgress( progressBytes, totalBytes );
            }
            // A cancel leaves complete false, so the temp file is deleted and the method returns
            // without an exception. Callers check task.cancelled to tell a cancel apart.
            complete = ! task.cancelled;
        }
        finally
        {
            // Both streams are already closed here. A read or write exception also leaves complete
            // false, so the temp file is deleted before the exception propagates.
            conn.disconnect();
            if ( ! complete )
                temp.delete();
        }
        // renameTo returns false instead of throwing, so a failed rename is turned into an
        // IOException here.
        if ( complete && ! temp.renameTo( dest ) )
        {
            temp.delete();
            throw new IOException( "Unable to write " + dest.getPath() );
        }
    }
}
