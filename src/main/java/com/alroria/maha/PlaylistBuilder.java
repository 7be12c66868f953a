/*
 * Collects playlist fields through chained setters. build() then turns the collected rows into a
 * Playlist, replacing each feed row with that feed's episodes when expansion is on. The volatile
 * state field connects build() on the worker thread with cancel() on another thread. It goes
 * PENDING, then RUNNING, and ends FINISHED, FAILED or CANCELLED, passing through CANCELLING when a
 * cancel arrives mid-build. The row loop, the XML loop and end() all re-check that state, and
 * cancel() also disconnects the open connection so a blocked read stops. Channel data from a feed
 * fills only fields that are still null, so values set before build() win.
 */
package com.alroria.maha;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a Playlist from tracks, resource arrays and metadata. With ExpandMode.AUTOMATIC (the
 * default) build() expands the feed rows: it fetches each RSS_FEED row's URL and puts the feed's
 * episodes where the row was, keeping the other rows. Expansion runs on the calling thread, so
 * the playlist managers call build() on their worker thread; cancel() stops it from another
 * thread.
 */
public class PlaylistBuilder {
    /**
     * Per-feed connect timeout of 15 s and read timeout of 30 s. Hitting either throws an
     * IOException subclass, so build() ends FAILED unless a cancel came first.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private String id;
    private String title;
    private String description;
    private String link;
    private String publishDate;
    private String episodeActivity;
    /**
     * The defaults are sequential order, no repeat and AUTOMATIC expansion, so a builder with no
     * setters called still fetches its feed rows.
     */
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Rows as added, feed rows included. build() reads this list but never changes it, while
     * parsing adds more categories and images, and those two collections are handed to the
     * Playlist itself.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final Set<String> categories = new LinkedHashSet<String>();
    private final List<String> images = new ArrayList<String>();

    /**
     * Written under the lock in build(), end() and cancel(), and read without it in the loops.
     * Being volatile makes a cancel from another thread visible there at once.
     */
    private volatile TaskState state = TaskState.PENDING;
    /** The feed connection in use, so cancel() can break off a blocked read. */
    private volatile HttpURLConnection connection;

    /**
     * A builder for an activity's playlist; the activity is not kept. The playlist has no title
     * until a feed gives it one.
     */
    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * @param id Playlist id, also the folder of its embedded files under assets/.
     */
    public PlaylistBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistBuilder setPublishDate(String publishDate) {
        this.publishDate = publishDate;
        return this;
    }

    public PlaylistBuilder setLink(String link) {
        this.link = link;
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * @param className The activity that shows the playing item, for the playback notification.
     */
    public PlaylistBuilder setEpisodeActivity(String className) {
        this.episodeActivity = className;
        return this;
    }

    /**
     * Adds one row per entry of the four string arrays (files, titles, descriptions, types).
     */
    public PlaylistBuilder setResources(Context context, int filesResId, int titlesResId, int descrResId, int typesResId) {
        Resources resources = context.getResources();
        return addTrackArrays(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descrResId), resources.getStringArray(typesResId));
    }

    public PlaylistBuilder addTracks(List<AudioItem> items) {
        tracks.addAll(items);
        return this;
    }

    /**
     * Adds one row per file; each type string names a TrackType constant.
     */
    public PlaylistBuilder addTrackArrays(String[] files, String[] titles, String[] descrs, String[] types) {
        // The loop is driven by files.length, so titles, descrs and types must be at least as
        // long, or an ArrayIndexOutOfBoundsException is thrown. An unknown type string throws
        // IllegalArgumentException. Each row starts with no date and a duration of 0.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descrs[i], TrackType.valueOf(types[i]), null, 0));
        }
        return this;
    }

    /**
     * Adds categories.
     */
    public PlaylistBuilder add(Set<String> categories) {
        this.categories.addAll(categories);
        return this;
    }

    /**
     * Adds image URLs.
     */
    public PlaylistBuilder add(List<String> images) {
        this.images.addAll(images);
        return this;
    }

    /**
     * Builds the playlist, expanding its feed rows first when the expand mode is AUTOMATIC.
     * @return The playlist, or null when a feed could not be fetched or read (state FAILED) or
     *         the builder was cancelled (state CANCELLED).
     */
    public Playlist build() {
        // Checking for CANCELLED and setting RUNNING in one locked block matters. A cancel()
        // before build() makes it return null at once, and a cancel() after this point sees
        // RUNNING and asks for CANCELLING instead.
        synchronized (this) {
            if (state == TaskState.CANCELLED) {
                return null;
            }
            state = TaskState.RUNNING;
        }
        // A separate output list, so the builder's rows stay as added and a feed row is replaced
        // only in the result.
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            for (AudioItem track : tracks) {
                // Checked before each row, so a cancel stops the work at the next row; end() then
                // drops the partial list.
                if (state != TaskState.RUNNING) {
                    break;
                }
                // With any ExpandMode other than AUTOMATIC, a feed row stays as a single unfetched
                // row. PlaylistStore uses MANUAL this way to copy tracks that were already
                // expanded.
                if (track.getTrackType() == TrackType.RSS_FEED && expandMode == ExpandMode.AUTOMATIC) {
                    expandFeed(track.getUri(), items);
                } else {
                    items.add(track);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            // Any fetch or parse error ends the whole build and drops rows already expanded. A
            // disconnect by cancel() also arrives here as an IOException, and end() turns it into
            // CANCELLED.
            e.printStackTrace();
            return end(TaskState.FAILED, null);
        }
        return end(TaskState.FINISHED, new Playlist(id, title, description, link, publishDate, items,
                categories, images, playlistMode, repeatMode, episodeActivity));
    }

    /**
     * Ends a build: a cancel that arrived meanwhile wins and gives null.
     */
    private synchronized Playlist end(TaskState endState, Playlist playlist) {
        // Locked together with cancel(), so a cancel either lands before this check and wins, or
        // after it. Example: a read broken by cancel() calls end(FAILED, null), which returns null
        // with the state CANCELLED.
        if (state == TaskState.CANCELLING) {
            state = TaskState.CANCELLED;
            return null;
        }
        state = endState;
        return playlist;
    }

    /**
     * Stops a running build (it ends CANCELLED), or keeps a later build() from running.
     */
    public void cancel() {
        synchronized (this) {
            // Only a running build is asked to wind down through CANCELLING. From PENDING or any
            // ended state, the state goes straight to CANCELLED.
            state = state == TaskState.RUNNING ? TaskState.CANCELLING : TaskState.CANCELLED;
        }
        // The volatile field is read once into a local, because expandFeed's finally block may set
        // it to null between the check and the call.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    /**
     * Fetches the RSS feed at url and adds one AUDIO_FILE item per episode with an enclosure. The
     * channel's title, description, link and date fill the playlist's where they are unset, and its
     * categories and image URLs are added.
     */
    private void expandFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
        // openConnection does not connect yet; getInputStream below does, after the state check.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        c.setReadTimeout(READ_TIMEOUT_MILLIS);
        // Published before the state check. A cancel() either sees this connection and disconnects
        // it, or has already changed the state, which the check below catches.
        connection = c;
        try {
            if (state != TaskState.RUNNING) {
                // An early return adds nothing. The row loop in build() then stops, and end()
                // reports the cancel.
                return;
            }
            InputStream in = c.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // Names keep their prefix ("itunes:duration"), so "atom:link" is not taken for "link".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work the encoding out from the document itself.
            parser.setInput(in, null);
            parseFeed(parser, items);
        } finally {
            // Cleared before disconnecting, so cancel() cannot reach a connection this method is
            // done with. The finally block also runs on errors and on the early return.
            connection = null;
            c.disconnect();
        }
    }

    private void parseFeed(XmlPullParser parser, List<AudioItem> items) throws IOException, XmlPullParserException {
        String channelTitle = null;
        String channelAuthor = null;
        boolean inItem = false;
        boolean inImage = false;
        String itemTitle = null;
        String itemDescription = null;
        String itemUrl = null;
        String itemDate = null;
        String itemDuration = null;
        String itemAuthor = null;
        int event = parser.getEventType();
        // Also stops between any two events once a cancel changes the state.
        while (event != XmlPullParser.END_DOCUMENT && state == TaskState.RUNNING) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // The order of these branches matters. Inside an item, every tag is item data.
                // Inside a channel image, only url is read, so the image's own title and link
                // never reach the channel fields. Everything else is channel data.
                if ("item".equals(name)) {
                    inItem = true;
                    // Cleared at each item start, so an item missing a tag does not inherit the
                    // previous item's value.
                    itemTitle = itemDescription = itemUrl = itemDate = itemDuration = itemAuthor = null;
                } else if (inItem) {
                    if ("title".equals(name)) {
                        // nextText leaves the parser on the element's end tag, so the next() at
                        // the bottom of the loop continues after it.
                        itemTitle = parser.nextText();
                    } else if ("description".equals(name)) {
                        itemDescription = parser.nextText();
                    } else if ("pubDate".equals(name)) {
                        itemDate = parser.nextText();
                    } else if ("enclosure".equals(name)) {
                        // Taken from the attribute; when an item has several enclosures, the last
                        // one wins.
                        itemUrl = parser.getAttributeValue(null, "url");
                    } else if ("itunes:duration".equals(name)) {
                        itemDuration = parser.nextText();
                    } else if ("itunes:author".equals(name)) {
                        itemAuthor = parser.nextText();
                    }
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (inImage) {
                    if ("url".equals(name)) {
                        images.add(parser.nextText().trim());
                    }
                } else if ("title".equals(name)) {
                    // channelTitle follows the latest channel-level title for the item tags below.
                    // title is set only while it is still null, so a title set on the builder, or
                    // the feed's first title, is kept.
                    channelTitle = parser.nextText();
                    if (title == null) {
                        title = channelTitle;
                    }
                } else if ("description".equals(name)) {
                    String text = parser.nextText();
                    if (description == null) {
                        description = text;
                    }
                } else if ("link".equals(name)) {
                    String text = parser.nextText().trim();
                    if (link == null) {
                        link = text;
                    }
                } else if ("pubDate".equals(name) || "lastBuildDate".equals(name)) {
                    String text = parser.nextText();
                    if (publishDate == null) {
                        publishDate = text;
                    }
                } else if ("category".equals(name)) {
                    // The LinkedHashSet drops categories repeated across feeds and keeps the order
                    // they were first seen.
                    categories.add(parser.nextText().trim());
                } else if ("itunes:author".equals(name)) {
                    channelAuthor = parser.nextText();
                } else if ("itunes:image".equals(name)) {
                    // Only the href attribute is read.
                    images.add(parser.getAttributeValue(null, "href"));
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    inItem = false;
                    // Items without an enclosure URL are skipped, so every expanded row has a URI
                    // to play.
                    if (itemUrl != null) {
                        AudioItem item = new AudioItem(itemUrl.trim(), itemTitle, itemDescription, TrackType.AUDIO_FILE,
                                itemDate == null ? null : itemDate.trim(), parseDuration(itemDuration));
                        // Uses the channel title and author read so far. An item that comes before
                        // the channel's title gets null there.
                        item.setTags(null, channelTitle, itemAuthor != null ? itemAuthor : channelAuthor);
                        items.add(item);
                    }
                } else if ("image".equals(name)) {
                    inImage = false;
                }
            }
            event = parser.next();
        }
    }

    /**
     * Reads an itunes:duration ("SS", "MM:SS" or "HH:MM:SS") as seconds; 0 when absent or unreadable.
     */
    private static int parseDuration(String text) {
        int seconds = 0;
        if (text != null) {
            try {
                // Each part shifts the running total by 60. Example: "1:02:03" gives (1×60+2)×60+3
                // = 3723, and "90" gives 90. "" or "1:xx" throws NumberFormatException and gives
                // 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                seconds = 0;
            }
        }
        return seconds;
    }
}
