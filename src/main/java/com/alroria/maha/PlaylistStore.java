/*
 * Moves one playlist between memory and a private JSON file. save() writes every track and
 * playlist field plus the save time. load() reads the file into memory and takes its save time,
 * and readPlaylist() then builds the Playlist from what load() kept. Loading is split in two so a
 * caller can check savedAtMillis before building anything. The volatile state field tracks each
 * job from RUNNING to FINISHED or FAILED, and only load() honours a CANCELLED set from another
 * thread. Null fields are left out of the file and read back as null, since org.json's put drops a
 * key whose value is null and optString then falls back to null.
 */
package com.alroria.maha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Saves a playlist to, and loads it from, a JSON file in the app's files folder. The file holds
 * the time it was saved ("savedAt", ms since the epoch), which load() reads into savedAtMillis so
 * the caller can judge the playlist's age before readPlaylist() makes the Playlist.
 */
public class PlaylistStore {
    /** Job state; a playlist manager sets CANCELLED from another thread to stop a load. */
    public volatile TaskState state = TaskState.PENDING;
    /** When the loaded or saved file was saved. */
    public long savedAtMillis;

    /**
     * Set only by the saving constructor; save() reads it, so it must be non-null there.
     */
    private Playlist playlist;
    /**
     * The parsed file, kept between load() and readPlaylist(). It stays null until a load finishes
     * reading.
     */
    private JSONObject loaded;

    /** A store to load a playlist with. */
    public PlaylistStore() {
    }

    /** A store to save the given playlist with. */
    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file and its saved time. Stops early, leaving nothing loaded, once cancelled.
     * @throws java.io.FileNotFoundException No such file.
     * @throws IOException The file could not be read or is not a playlist file.
     */
    public void load(Context context, String fileName) throws IOException {
        // Overwrites any earlier state, including a CANCELLED set before load() was called, so
        // only a cancel during the read stops it.
        state = TaskState.RUNNING;
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException for a missing file; the IOException catch
            // below marks it FAILED and rethrows it.
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Reads in 8 KB chunks and checks the state after each read, so a cancel takes
                // effect within one chunk.
                while ((count = in.read(buffer)) != -1 && state == TaskState.RUNNING) {
                    text.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (state != TaskState.RUNNING) {
                // A cancelled read returns without parsing. The state stays CANCELLED, and loaded
                // and savedAtMillis keep their earlier values.
                return;
            }
            // The bytes are decoded as UTF-8 only after the whole file is in, so a character split
            // across two chunks is decoded correctly.
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            // getLong throws JSONException when savedAt is missing, so such a file counts as not a
            // playlist file. loaded is set only after this succeeds.
            savedAtMillis = json.getLong("savedAt");
            loaded = json;
        } catch (JSONException e) {
            state = TaskState.FAILED;
            // Wrapped so callers handle only IOException; the cause keeps the JSON error.
            throw new IOException("Not a playlist file: " + fileName, e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
        // Guarded so that a cancel arriving after the read, but before this point, is not
        // overwritten by FINISHED.
        if (state == TaskState.RUNNING) {
            state = TaskState.FINISHED;
        }
    }

    /**
     * Makes the Playlist from the file load() read.
     * @param context Unused: load() has read the whole file.
     * @throws IOException The file's content is not a playlist.
     */
    public Playlist readPlaylist(Context context) throws IOException {
        try {
            // Requires a finished load(). The tracks, categories and images arrays and the id and
            // mode keys must be present; the text fields are optional.
            JSONArray trackArray = loaded.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; i < trackArray.length(); i++) {
                JSONObject t = trackArray.getJSONObject(i);
                // uri and type are required. A missing title, description or date reads as null,
                // and a missing duration reads as 0. An unknown type name throws
                // IllegalArgumentException.
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                        t.optString("description", null), TrackType.valueOf(t.getString("type")),
                        t.optString("date", null), t.optInt("duration", 0));
                item.setTags(t.optString("infoTitle", null), t.optString("album", null), t.optString("artist", null));
                tracks.add(item);
            }
            Set<String> categories = new LinkedHashSet<String>();
            JSONArray array = loaded.getJSONArray("categories");
            for (int i = 0; i < array.length(); i++) {
                categories.add(array.getString(i));
            }
            List<String> images = new ArrayList<String>();
            array = loaded.getJSONArray("images");
            for (int i = 0; i < array.length(); i++) {
                images.add(array.getString(i));
            }
            // The file holds expanded tracks, so the builder only copies them.
            return new PlaylistBuilder(loaded.getString("id"), loaded.optString("title", null))
                    .setDescription(loaded.optString("description", null))
                    .setLink(loaded.optString("link", null))
                    .setPublishDate(loaded.optString("publishDate", null))
                    .setPlaylistMode(PlaylistMode.valueOf(loaded.getString("playlistMode")))
                    .setRepeatMode(RepeatMode.valueOf(loaded.getString("repeatMode")))
                    .setEpisodeActivity(loaded.optString("episodeActivity", null))
                    .setExpandMode(ExpandMode.MANUAL)
                    .addTracks(tracks)
                    .add(categories)
                    .add(images)
                    .build();
        } catch (JSONException e) {
            throw new IOException("Not a playlist file", e);
        }
    }

    /**
     * Writes the playlist with the current time as its saved time, replacing the file.
     */
    public void save(Context context, String fileName) throws IOException {
        state = TaskState.RUNNING;
        try {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks()) {
                // The type and both mode names are stored with name() and read back with valueOf,
                // so renaming a constant makes older files fail to load.
                tracks.put(new JSONObject()
                        .put("uri", item.getUri())
                        .put("title", item.getTitle())
                        .put("description", item.getDescription())
                        .put("type", item.getTrackType().name())
                        .put("date", item.getDate())
                        .put("duration", item.getDuration())
                        .put("infoTitle", item.getInfoTitle())
                        .put("album", item.getAlbum())
                        .put("artist", item.getArtist()));
            }
            // Taken just before writing and kept in savedAtMillis, so after save() the field
            // equals the file's savedAt.
            savedAtMillis = System.currentTimeMillis();
            JSONObject json = new JSONObject()
                    .put("savedAt", savedAtMillis)
                    .put("id", playlist.getId())
                    .put("title", playlist.getTitle())
                    .put("description", playlist.getDescription())
                    .put("link", playlist.getLink())
                    .put("publishDate", playlist.getPublishDate())
                    .put("playlistMode", playlist.getShuffleMode().name())
                    .put("repeatMode", playlist.getRepeatMode().name())
                    .put("episodeActivity", playlist.getEpisodeActivity())
                    .put("categories", new JSONArray(playlist.getCategories()))
                    .put("images", new JSONArray(playlist.getImages()))
                    .put("tracks", tracks);
            // MODE_PRIVATE replaces the file. The JSON is fully built before the file is opened,
            // so a JSON error leaves the old file untouched.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException("Cannot write playlist " + playlist.getId(), e);
        } catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
        // Reached only when writing succeeded; any failure has already set FAILED and thrown.
        state = TaskState.FINISHED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    public boolean isCancelling() {
        return state == TaskState.CANCELLING;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean hasFailed() {
        return state == TaskState.FAILED;
    }
}
