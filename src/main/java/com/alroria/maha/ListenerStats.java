/*
 * Holds one immutable snapshot of a stream server's listener figures, bitrate and announced title.
 * A single shared EMPTY instance, made of zeros and an empty title, marks statistics that could
 * not be read.
 */
package com.alroria.maha;

/**
 * The SHOUTcast listener statistics of a stream server, as its /7.html page gives them.
 */
final class ListenerStats {
    /**
     * Callers compare against this instance by identity. A server that really reports all zeros
     * still yields a distinct object, so it does not count as empty.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String serverTitle;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String serverTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.serverTitle = serverTitle;
    }

    /**
     * The one instance that stands for "no statistics"; callers compare against it by identity.
     */
    static ListenerStats empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /**
     * @return 1 when the server's source is connected (online), 0 otherwise.
     */
    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    /**
     * @return Stream bitrate in kbps.
     */
    int getBitrate() {
        return bitrate;
    }

    /**
     * @return The song title the server announces, "" when none.
     */
    String getServerTitle() {
        return serverTitle;
    }
}
