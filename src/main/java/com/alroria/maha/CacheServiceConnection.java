/*
 * Binds the activity to the audio cache service, storing the service and a bound flag on the
 * activity once the connection comes up.
 */
package com.alroria.maha;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    /*
     * Connection to the audio cache service
     */
    final Radio116791 activity;

    CacheServiceConnection(Radio116791 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
        // The cast assumes the binder is a ServiceBinder wrapping an AudioCacheService; any other
        // binder throws ClassCastException.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.selectFile("Radio116791_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared.
        activity.cacheServiceBound = false;
    }
}
