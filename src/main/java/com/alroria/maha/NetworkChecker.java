/*
 * Two stateless checks. One asks ConnectivityManager for the active network; the other compares
 * the external storage state with MEDIA_MOUNTED.
 */
package com.alroria.maha;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can start: a connected network, and mounted external storage (where the audio
 * cache lives).
 */
final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    static boolean isConnected( Context context )
    {
        ConnectivityManager manager = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the manager gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
}
