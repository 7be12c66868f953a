/*
 * Opens a MediaMetadataRetriever on a worker thread over the byte range an AssetFileDescriptor
 * marks, and reads the four tags. onPostExecute then passes them to a MetadataListener on the main
 * thread. A failed read makes doInBackground return null, and deliver turns that into the all-null
 * call. The listener is therefore called once per run whatever happens.
 */
package com.alroria.maha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads title, artist, album and year from the tags of an audio file embedded in the app's
 * assets. The listener gets four nulls when the file cannot be read.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements TrackInfoLoader {
    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so execute must be given at least one.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor refers to the whole
            // package file; without them the retriever would start reading at the package's first
            // byte.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for an unreadable file
            return null;
        } finally {
            // This runs after readTags has built its array, so the tags are read before the
            // retriever is freed, on success and on failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }

    /**
     * @return title, artist, album and year, each null when the file lacks it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing more to free
        }
    }

    static void deliver(MetadataListener listener, String[] tags) {
        // A null array comes only from a failed setDataSource in doInBackground.
        if (tags != null) {
            listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        } else {
            listener.onTagsLoaded(null, null, null, null);
        }
    }
}
