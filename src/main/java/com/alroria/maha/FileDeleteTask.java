/*
 * AsyncTask that deletes a file on a worker thread and hands the result to DeleteResultHandler on
 * the main thread.
 */
package com.alroria.maha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and hands the outcome to its DeleteResultHandler.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    private final DeleteResultHandler handler;

    FileDeleteTask( DeleteResultHandler handler )
    {
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        // Only the first path is used. File.delete also returns false for a file that is already
        // gone, and the handler reports that as an error.
        return new File( paths[0] ).delete();
    }

    @Override
    protected void onPostExecute( Boolean deleted )
    {
        handler.onResult( deleted );
    }
}
