package com.alroria.maha;

/**
 * Kind of a playlist row. The *_track_types resource arrays name these constants.
 */
public enum TrackType {
    /** A live stream at a URL; it has no end, so it can be neither cached nor set as a ringtone. */
    LIVE_STREAM,
    /** An audio file at a URL. */
    AUDIO_FILE,
    /** An audio file shipped under assets/&lt;playlist id&gt;/. */
    EMBEDDED_FILE,
    /** An RSS feed URL; expanding the playlist replaces the row by the feed's episodes. */
    RSS_FEED;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
