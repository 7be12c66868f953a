/*
 * Splits the check across threads: doInBackground only reads the cache and the disk, and
 * onPostExecute makes every change to the cache on the main thread. That way the store and the
 * adapter are only touched from one thread.
 */
package com.alroria.maha;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Run when the podcast's cache file was loaded: checks on a worker thread which playlist entries
 * the loaded cache calls cached whose file is gone from the cache path, clears those entries (as
 * removeCachedFile does for a missing file) and refreshes the list.
 */
final class CacheLoadTask extends AsyncTask<Void, Void, List<String>>
{
    private final Podcast14110 activity;

    CacheLoadTask( Podcast14110 activity )
    {
        this.activity = activity;
    }

    @Override
    protected List<String> doInBackground( Void... params )
    {
        List<String> missing = new ArrayList<>();
        AudioCacheService cache = activity.audioCacheService;
        Playlist playlist = activity.playlist;
        if ( cache != null && playlist != null )
        {
            // The loop stops early once the task is cancelled. AsyncTask then calls onCancelled
            // instead of onPostExecute, so a partial list is never applied.
            for ( int i = 0; i < playlist.size() && ! isCancelled(); i++ )
            {
                AudioItem item = playlist.getItem( i );
                if ( item != null && cache.isCached( item.getUri() ) && ! activity.isCachedFilePresent( item.getUri() ) )
                    missing.add( item.getUri() );
            }
        }
        return missing;
    }

    @Override
    protected void onPostExecute( List<String> missing )
    {
        AudioCacheService cache = activity.audioCacheService;
        if ( cache != null )
        {
            for ( String uri : missing )
            {
                // The flag is cleared before READY is set, so a listener told of the status
                // already finds the entry uncached.
                cache.setCached( uri, false );
                cache.setStatus( uri, CacheState.READY );
            }
        }
        // The list is refreshed even when no file was missing.
        BaseAdapter list = ( BaseAdapter ) activity.getListAdapter();
        if ( list != null )
            list.notifyDataSetChanged();
    }
}
