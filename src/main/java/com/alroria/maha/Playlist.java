/*
 * Holds a playlist's fixed metadata and track list, plus mutable playback state: the current
 * index, the playback state and the shuffle and repeat modes. Index lookups go through
 * isValidIndex, so getItem, getTrackId and getCurrentItem give null instead of throwing for -1 or
 * an out-of-range index. Only next() and previous() move the index by their own rules, and both
 * leave it alone on an empty list. The track list, categories and images are stored as handed in,
 * not copied, so the builder that made them shares them with the playlist.
 */
package com.alroria.maha;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * An ordered list of AudioItems with a current index, a playback state, and the shuffle and
 * repeat modes that decide where next() and previous() go. Built by PlaylistBuilder; its id is
 * also the folder that holds its embedded files (assets/&lt;id&gt;/).
 */
public class Playlist {
    /**
     * One generator shared by all playlists for shuffle picks; next() is its only user.
     */
    private static final Random random = new Random();

    private final String id;
    private final String title;
    private final String description;
    private final String link;
    private final String publishDate;
    private final List<AudioItem> tracks;
    private final Set<String> categories;
    private final List<String> images;
    private final String episodeActivity;
    private PlaylistMode playlistMode;
    private RepeatMode repeatMode;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * -1 means no current item. setCurrentIndex stores any value without a check, so readers
     * should go through isValidIndex or getCurrentItem.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, String description, String link, String publishDate,
            List<AudioItem> tracks, Set<String> categories, List<String> images,
            PlaylistMode playlistMode, RepeatMode repeatMode, String episodeActivity) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.link = link;
        this.publishDate = publishDate;
        this.tracks = tracks;
        this.categories = categories;
        this.images = images;
        this.playlistMode = playlistMode;
        this.repeatMode = repeatMode;
        this.episodeActivity = episodeActivity;
    }

    /**
     * True when a row of the resource arrays is a feed with a URL, so the playlist has to be
     * expanded (and is then loaded from and saved to its file).
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Rows are paired by position, and only the shorter array's length is scanned. An empty
        // file entry is a feed row with no URL, which needs no expansion. TrackType.valueOf throws
        // IllegalArgumentException for a type string that names no constant.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.valueOf(types[i]) == TrackType.RSS_FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id, which is also the folder of the playlist's embedded files.
     */
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public List<AudioItem> getTracks() {
        return tracks;
    }

    public Set<String> getCategories() {
        return categories;
    }

    /**
     * @return Image URLs.
     */
    public List<String> getImages() {
        return images;
    }

    /**
     * Class name of the activity that shows the playing item (for the playback notification).
     */
    public String getEpisodeActivity() {
        return episodeActivity;
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * @return The item at index, or null for an index outside the playlist.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * @return The URI of the item at index, or null for an index outside the playlist.
     */
    public String getTrackId(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getUri();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return Index of the first item that AudioItem.isSame() the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.isSame(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return Index of the first item with this URI, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Matches by exact string equality; when a URI occurs twice, the first position is
            // returned.
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean containsUri(String uri) {
        return indexOf(uri) != -1;
    }

    /**
     * Same playlist: the same id, whatever the tracks.
     */
    public boolean isSame(Playlist other) {
        // A null argument gives false instead of an exception.
        return other != null && id.equals(other.id);
    }

    /**
     * Same id, the same tracks in the same order and the same current index, so a playlist that
     * matches needs no syncing of its current track.
     */
    public boolean matches(Playlist other) {
        // The cheap checks come first: id, then length, then current index. The per-item loop runs
        // only when all three agree. Example: same id and tracks, but current index 2 against 3,
        // gives false.
        if (!isSame(other) || other.tracks.size() != tracks.size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.isSame(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    public PlaylistMode getShuffleMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    /**
     * Moves to the next item and returns its index. With ONE_TRACK repeat, the end of a track
     * (AUTOMATIC) stays on it. SHUFFLE picks another item at random. SEQUENTIAL goes on by one: past
     * the last item a user (MANUAL) or ALL_TRACKS repeat wraps to the first, while the end of a
     * track with repeat OFF returns -1 and leaves the current index as it was.
     * @return The new current index, or -1 when there is nothing to play next.
     */
    public int next(AdvanceMode advanceMode) {
        int size = tracks.size();
        // An empty list returns -1 at once and leaves currentIndex as it was, whatever the modes.
        if (size == 0) {
            return -1;
        }
        int index;
        // ONE_TRACK holds only on automatic advances with a valid current index. A MANUAL next
        // under ONE_TRACK, or a missing current item, falls through to the shuffle or sequential
        // rules below.
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (playlistMode == PlaylistMode.SHUFFLE && size > 1) {
            // Any index but the current one
            index = random.nextInt(size - 1);
            // nextInt(size - 1) leaves one slot out, and a draw at or above the current index is
            // shifted up by one, which skips the current item. Example: size 5, current 2, draws
            // 0..3, so 2 becomes 3 and 3 becomes 4, giving 0, 1, 3 or 4. With no current index
            // (-1) nothing is shifted.
            if (index >= currentIndex && currentIndex >= 0) {
                index++;
            }
        } else if (currentIndex + 1 < size) {
            // SHUFFLE with a single item also lands here. Example: size 5, current 3 gives 4.
            index = currentIndex + 1;
        } else if (advanceMode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            // Past the end: with size 5 and current 4, this gives 0 on a MANUAL advance or under
            // ALL_TRACKS.
            index = 0;
        } else {
            // An AUTOMATIC advance at the end with repeat OFF stops, and currentIndex stays on the
            // last item.
            return -1;
        }
        // Reached only with a new index, so none of the -1 returns above ever overwrites
        // currentIndex.
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the previous item, from the first to the last, and returns its index (-1 for an
     * empty playlist).
     */
    public int previous() {
        int size = tracks.size();
        if (size == 0) {
            return -1;
        }
        // Shuffle and repeat modes are ignored here. Example: size 3, current 0 or -1 gives 2;
        // current 2 gives 1.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : size - 1;
        return currentIndex;
    }
}
