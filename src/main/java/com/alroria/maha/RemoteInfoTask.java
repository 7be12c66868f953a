package com.alroria.maha;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads title, artist, album and year from the tags of an audio file at a URL (or a local path).
 * The listener gets four nulls when the file cannot be read.
 */
final class RemoteInfoTask extends AsyncTask<String, Void, String[]> implements TrackInfoLoader {
    private final MetadataListener listener;

    RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that accepts http URLs.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable file
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        AssetInfoTask.deliver(listener, tags);
    }
}
