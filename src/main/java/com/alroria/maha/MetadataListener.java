package com.alroria.maha;

/**
 * Receives the result of a track-info fetch on the main thread. StreamInfoTask calls
 * onStatsLoaded, AssetInfoTask and RemoteInfoTask call onTagsLoaded; a listener implements the one
 * its task calls.
 */
interface MetadataListener {

    /**
     * @param stats The server's listener statistics, or ListenerStats.empty() when they could not
     *              be read.
     */
    default void onStatsLoaded(ListenerStats stats) {
    }

    /**
     * The file's tags. A tag the file lacks is null; all four are null when the file could not be
     * read.
     */
    default void onTagsLoaded(String title, String artist, String album, String year) {
    }
}
