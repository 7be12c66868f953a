/*
 * Ties one download's source URI to its FileDownloader and relays byte counts as progress
 * broadcasts.
 */
package com.alroria.maha;

/**
 * The download FileDownloader runs: HttpDownloader reports its bytes here and stops once
 * cancelled is set.
 */
final class DownloadTask
{
    private final FileDownloader downloader;
    private final String sourceUri;
    /** Set on the main thread by a cancel request or onDestroy, read by the copy loop. */
    volatile boolean cancelled;

    DownloadTask( FileDownloader downloader, String sourceUri )
    {
        this.downloader = downloader;
        this.sourceUri = sourceUri;
    }

    /**
     * Broadcasts PROGRESS; totalBytes is -1 when the server sent no length.
     */
    final void onProgress( long progressBytes, long totalBytes )
    {
        // Called once per buffer read, so a broadcast goes out for each chunk of up to 16384
        // bytes.
        downloader.broadcastProgress( sourceUri, progressBytes, totalBytes );
    }
}
