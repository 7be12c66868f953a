/*
 * Downloads a URL to a local file on an IntentService worker thread, one request at a time, and
 * reports each stage to listeners through broadcasts. onStartCommand runs before queuing and
 * handles cancel requests at once by setting flags. onHandleIntent reads the extras, calls
 * downloadFile, and then broadcasts DOWNLOADED or CANCELLED. The volatile fields sourceUri,
 * cancelled and downloadTask are written on one thread and read on the other, which is how a
 * cancel reaches a running transfer. broadcastProgress is package-visible so transfer code in this
 * package can report byte counts.
 */
package com.alroria.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    // Broadcast actions
    public static final String BROADCAST_PROGRESS = "com.alroria.maha.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.alroria.maha.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.alroria.maha.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.alroria.maha.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.alroria.maha.FileDownloader.broadcast.CANCELLED";

    // Extra names to include in Intents
    public static final String EXTRA_AUTOPLAY = "com.alroria.maha.extra.AUTOPLAY";
    public static final String EXTRA_TOTAL_BYTES = "com.alroria.maha.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.alroria.maha.extra.PROGRESS_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.alroria.maha.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.alroria.maha.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.alroria.maha.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.alroria.maha.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.alroria.maha.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.alroria.maha.extra.OVERWRITE";
    // Actions
    public static final String ACTION_CANCEL = "com.alroria.maha.FileDownloader.action.CANCEL";

    /**
     * Set by the worker in onHandleIntent and read on the main thread in onStartCommand to decide
     * whether a cancel request targets the current download.
     */
    private volatile String sourceUri;
    /**
     * Set on the main thread by onStartCommand and onDestroy, then reset and read by the worker
     * for each request.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file on success or when an existing file is kept. Returns null on
     * null arguments or after an IOException, once the error has been broadcast. The
     * IllegalArgumentException for an unguessable name is not caught here.
     */
    private File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
        if (sourceUri == null || targetPath == null) return null;

        File dest = new File(targetPath);
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            dest = new File(dest, filename);
        }

        // An existing file is returned without a DOWNLOADING broadcast, but the caller still
        // reports it as DOWNLOADED.
        if (!overwrite && dest.exists()) {
            return dest;
        }

        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e1) {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    e1.printStackTrace();
                }
            }

            // Notify download is in progress
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_DOWNLOADING);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            notifyIntent.putExtra(EXTRA_TO_PATH, dest.getAbsolutePath());
            // Sent before the connection opens, so listeners learn the resolved path even if the
            // transfer then fails.
            sendBroadcast(notifyIntent);

            HttpURLConnection conn = null;

            // Open connection and download file
            downloadTask = new DownloadTask(this, sourceUri);
            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // downloadTask is stored in the field before connecting, so a cancel from
            // onStartCommand during connect or transfer sets its flag.
            conn = HttpDownloader.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            if (conn != null) {
                // Check mime types
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                    // Mime types for this connection are unacceptable. Throw FileNotFoundException.
                    conn.disconnect();
                    // A FileNotFoundException is an IOException, so the catch below broadcasts
                    // "Unacceptable content-type." and the method returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                // Write data to local file
                HttpDownloader.downloadToFile(conn, dest, downloadTask);
            }

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUri, e.getMessage());
            return null;
        } finally {
            // isHeld guards the case where acquire threw or was never called.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return dest;
    }

    private void broadcastCancelled(final String fromUri) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Task for the current transfer. The worker assigns it, and the main thread sets its cancelled
     * flag.
     */
    volatile DownloadTask downloadTask;

    @Override
    public void onDestroy() {
        // Stopping the service counts as a cancel, so a running transfer can stop and
        // onHandleIntent reports CANCELLED.
        cancelled = true;
        if (downloadTask != null) downloadTask.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; super.onStartCommand also queues it here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Each download starts uncancelled; a cancel only applies to the one it interrupted.
        cancelled = false;
        // Kept in the field rather than a local so that cancel requests can be matched against it.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With no extra, overwrite defaults to true and the file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error is broadcast even when sourceUri is null, so listeners receive a null
        // FROM_URI.
        if (sourceUri == null || targetPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Cancellation is checked first, so a file that finished before the flag was read is still
        // reported as CANCELLED.
        if (cancelled) {
            broadcastCancelled(sourceUri);
        } else if (file != null) {
            // File download finished
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            Intent notifyIntent = new Intent();
            notifyIntent.setAction(BROADCAST_DOWNLOADED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(EXTRA_FROM_URI, sourceUri);
            notifyIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            notifyIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(notifyIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A null FROM_URI cancels whatever is current. A non-empty value must equal the
                // running sourceUri, so a cancel for b.mp3 during a.mp3 is ignored, and an empty
                // string matches nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
                    cancelled = true;
                    if (downloadTask != null) downloadTask.cancelled = true;
                    // The CANCELLED broadcast goes out at once. When the worker returns,
                    // onHandleIntent sees cancelled still true and broadcasts it again.
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }

        // Cancel intents are also queued by the superclass, and onHandleIntent's early return
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The values are forwarded unchanged, so listeners compute any percentage from PROGRESS_BYTES
     * over TOTAL_BYTES themselves.
     */
    final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }
}
