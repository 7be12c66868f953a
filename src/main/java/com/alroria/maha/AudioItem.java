/*
 * Holds one immutable playlist row plus the mutable tag fields. Its shape helpers classify the
 * location, and isSame gives the identity AudioService uses to tell whether a row is already
 * loaded. The parcel writes every field, tags included, in a fixed order that CREATOR reads back.
 */
package com.alroria.maha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist row: a live stream, an audio file at a URL, an audio file embedded under
 * assets/&lt;playlist id&gt;/, or a feed that expansion replaces by its episodes. Parcelable, so it
 * travels in intents (CURRENT_ITEM, AUDIO_ITEM) and saved instance state.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String date;
    private final int duration;
    /**
     * Tag fields start null and are the only ones that can change after construction.
     */
    private String infoTitle;
    private String album;
    private String artist;

    /**
     * @param uri Location: an http(s) URL, a local file path, or an asset name under the playlist folder.
     * @param date Publication date as written in the feed (RFC 822), or null.
     * @param duration Length in seconds, 0 when unknown.
     */
    public AudioItem(String uri, String title, String description, TrackType trackType, String date, int duration) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.date = date;
        this.duration = duration;
    }

    /**
     * Sets the tag information, kept apart from the playlist title.
     */
    public void setTags(String infoTitle, String album, String artist) {
        this.infoTitle = infoTitle;
        this.album = album;
        this.artist = artist;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    /**
     * @return Publication date string, or null.
     */
    public String getDate() {
        return date;
    }

    /**
     * @return Length in seconds, 0 when unknown.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @return Title read from the file's tags, apart from the playlist title; may be null.
     */
    public String getInfoTitle() {
        return infoTitle;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * True for an http(s) URL: the item can be streamed or downloaded.
     */
    public boolean isStreamable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True for a file on the device (an absolute path or a file: URI).
     */
    public boolean isLocal() {
        // isStreamable and isLocal never both hold. An embedded asset is recognised by its track
        // type alone, since its URI is a bare name that matches neither test.
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /**
     * True for a file embedded under assets/&lt;playlist id&gt;/.
     */
    public boolean isAsset() {
        return trackType == TrackType.EMBEDDED_FILE;
    }

    /**
     * Same item: both null, or the same location, title and type.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Both null gives true; exactly one null gives false.
        if (a == null || b == null) {
            return a == b;
        }
        // Description, date, duration and tags are ignored, so re-read tags or an edited
        // description still count as the same item.
        return equal(a.uri, b.uri) && equal(a.title, b.title) && a.trackType == b.trackType;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type goes by its constant name, so it must be non-null here, and CREATOR's valueOf
        // must find the same name.
        dest.writeString(trackType.name());
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(infoTitle);
        dest.writeString(album);
        dest.writeString(artist);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow writeToParcel's order exactly; a change on one side shifts every
            // field after it.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            TrackType type = TrackType.valueOf(in.readString());
            // Java evaluates arguments left to right, so the date string is read before the
            // duration int, as written.
            AudioItem item = new AudioItem(uri, title, description, type, in.readString(), in.readInt());
            // The three reads land in setTags's parameter order, infoTitle, album, artist, which
            // matches the write order.
            item.setTags(in.readString(), in.readString(), in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
