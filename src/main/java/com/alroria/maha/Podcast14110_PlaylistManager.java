package com.alroria.maha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages {@link Playlist}s for the 14110 Podcast application.
 * 
 */
public class Podcast14110_PlaylistManager extends IntentService {

  private static final String ACTIONBASE =
      "com.alroria.maha.Podcast14110.PlaylistManager.action";
  private static final String BROADCASTBASE =
      "com.alroria.maha.Podcast14110.PlaylistManager.broadcast";

  /** Intent action to load an existing {@link Playlist}. */
  public static final String ACTION_LOAD = ACTIONBASE + ".LOAD";
  /** Intent action to save an existing {@link Playlist}. */
  public static final String ACTION_SAVE = ACTIONBASE + ".SAVE";
  /** Intent action to expand an existing {@link Playlist}. */
  public static final String ACTION_EXPAND = ACTIONBASE + ".EXPAND";
  /** Intent action to cancel any operation in progress. */
  public static final String ACTION_CANCEL = ACTIONBASE + ".CANCEL";

  private static final String EXTRABASE = "com.alroria.maha.PlaylistManager.extra";

  /**
   * Name of Intent extra specifying the {@link Playlist} file filename; applies to
   * {@link #ACTION_LOAD} and {@link #ACTION_SAVE}.
   */
  public static final String EXTRA_FILENAME = EXTRABASE + ".FILENAME";

  /**
   * Name of Intent extra specifying the maximum age of a {@link Playlist} file; applies to
   * {@link #ACTION_LOAD}.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRABASE + ".MAX_AGE_MILLISECS";

  /**
   * Name of Intent extra specifying the array resource ID of string array resources containing the
   * track filenames; applies to {@link #ACTION_EXPAND};
   */
  public static final String EXTRA_FILES_RES_ID = EXTRABASE + ".FILES_RES_ID";
  /**
   * Name of Intent extra specifying the array resource ID of string array resources containing the
   * track titles; applies to {@link #ACTION_EXPAND}.
   */
  public static final String EXTRA_TITLES_RES_ID = EXTRABASE + ".TITLES_RES_ID";
  /**
   * Name of Intent extra specifying the array resource ID of string array resources containing the
   * track descriptions; applies to {@link #ACTION_EXPAND}.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRABASE + ".DESCRIPTIONS_RES_ID";
  /**
   * Name of Intent extra specifying the array resource ID of string array resources containing the
   * track types; applies to {@link #ACTION_EXPAND}.
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRABASE + ".TRACK_TYPES_RES_ID";
  /**
   * Name of Intent extra specifying whether an expanded playlist should be saved to disk when the
   * expansion operation completes; applies to {@link #ACTION_EXPAND}.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRABASE + ".SAVE_AFTER_EXPANDING";
  /**
   * Name of broadcast extra holding the current status of this service.
   */
  public static final String EXTRA_STATUS = EXTRABASE + ".STATUS";
  /**
   * Name of broadcast extra holding the ID of the affected playlist.
   */
  public static final String EXTRA_PLAYLIST_ID = EXTRABASE + ".PLAYLIST_ID";

  /**
   * <p>
   * The public name of a broadcast message sent to signal completion of a playlist load.
   * </p>
   */
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCASTBASE + ".PLAYLIST_LOADED";
  /**
   * <p>
   * The public name of a broadcast message sent to signal inability to load playlist.
   * </p>
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTBASE + ".PLAYLIST_NOT_LOADED";
  /**
   * <p>
   * The public name of a broadcast message sent to signal completion of a playlist save.
   * </p>
   */
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCASTBASE + ".PLAYLIST_SAVED";
  /**
   * <p>
   * The public name of a broadcast message sent to signal completion of a playlist expansion.
   * </p>
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTBASE + ".PLAYLIST_EXPANDED";
  /**
   * <p>
   * The public name of a broadcast message sent to signal that an error occurred during an
   * operation.
   * </p>
   */
  public static final String BROADCAST_ERROR = BROADCASTBASE + ".ERROR";

  private static final String PREFSNAME = "com.alroria.maha.Podcast14110.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  private volatile PlaylistStore fileStore;
  private volatile PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Once set, it stays true for the rest of this instance, so every later LOAD or EXPAND is
   * reported as cancelled.
   */
  private volatile boolean cancelRequested;

  /**
   * Static, so the last loaded or expanded playlist outlives a service instance and is shared with
   * other classes in the process.
   */
  private static Playlist cachedPlaylist;

  /**
   * Constructor: create a new instance.
   */
  public Podcast14110_PlaylistManager() {
    // Names the worker thread that runs onHandleIntent.
    super("Podcast14110_PlaylistManager");
  }

  /**
   * Retrieve our {@link Playlist}.
   * 
   * @return The playlist, may be null.
   */
  static Playlist getCachedPlaylist() {
    return cachedPlaylist;
  }

  static void setCachedPlaylist(Playlist playlist) {
    cachedPlaylist = playlist;
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    Playlist playlist = null;
    
    this.fileStore = new PlaylistStore();

    if (this.fileStore != null) {
      try {
        // The time is taken before the load, so time spent reading the file does not count toward
        // its age.
        long now = System.currentTimeMillis();

        this.fileStore.load(this, filename);
        // On cancellation the playlist stays null and the status is left as set by the caller.
        // onHandleIntent then reports the cancellation.
        if (this.fileStore.isCancelled() || this.fileStore.isCancelling()) {
          // Cancelled or cancelling
        } else {
          // Only load the playlist if it is not too old
          long ageMilliSecs = now - this.fileStore.savedAtMillis;
          // A maxAge of zero or less disables the age check. A negative age means the file is
          // dated after now, and it is also treated as stale. With the default one-day limit of
          // 86,400,000 ms, a file last modified 25 hours ago has an age of 90,000,000 ms and is
          // rejected as STALE.
          if (maxAgeMillisecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
            this.setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = this.fileStore.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException ex) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
        playlist = null;
      } catch (IOException ex) {
        ex.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    }

    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any component; it returns UNKNOWN if no status
   * was ever stored.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
        context.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_KEY)) {
      // valueOf throws IllegalArgumentException for a name that is not a constant. Renaming a
      // PlaylistStatus constant breaks values already stored.
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  /**
   * Save a playlist to a file on local storage.
   * @param playlist The playlist to save.
   * @param filename The name of the file to save to.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;

    // A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
    // with an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.fileStore = new PlaylistStore(playlist);
      if (this.fileStore == null) {
        return;
      }
      try {
        this.fileStore.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        saved = true;
        Intent broadcast = new Intent();
        broadcast.setAction(Podcast14110_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Podcast14110_PlaylistManager.EXTRA_FILENAME, filename);
        this.sendBroadcast(broadcast);
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    if (!saved) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
  }

  /**
   * Indicate that this service is expanding an existing playlist.
   * 
   * @param context The context used to read the stored status.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStoredStatus(context) == PlaylistStatus.EXPANDING;
  }
  /**
   * Indicate that this service is loading a playlist.
   * 
   * @param context The context used to read the stored status.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  /**
   * Indicate that this service is saving a playlist.
   * 
   * @param context The context used to read the stored status.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStoredStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Status is kept both in memory and in shared preferences. The static isLoading, isSaving and
   * isExpanding checks read only the stored copy. commit writes synchronously, so the stored value
   * is current before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs =
        this.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The error broadcast carries whatever status is current, so setStatus must be called before
    // broadcastError.
    broadcast.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.sendBroadcast(broadcast);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is not cancelled when the service is destroyed.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.fileStore != null) {
        if (this.fileStore.isPending() || this.fileStore.isRunning()) {
          this.fileStore.state = TaskState.CANCELLED;
        }
      }
    }
    if (this.expander != null) {
      if (this.expander.isPending() || this.expander.isRunning()) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        // File name of the playlist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Maximum allowed age of the playlist, default value of one day,
        // pass a value of 0 to indicate not to constraint on age
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A missing or empty filename is reported as ERROR_LOADING without touching storage.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = this.loadPlaylist(filename, maxAge);
          if (this.cancelRequested || (this.fileStore != null && this.fileStore.isCancelled())
              || (this.expander != null && this.expander.isCancelled())) {
            // Cancelled
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          } else {
            if (playlist != null) {
              // Successfully loaded, broadcast
              if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(Podcast14110_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The cache is set before the broadcast so receivers calling getCachedPlaylist see
                // this playlist.
                Podcast14110_PlaylistManager.cachedPlaylist = playlist;
                broadcast.putExtra(Podcast14110_PlaylistManager.EXTRA_FILENAME, filename);
                this.sendBroadcast(broadcast);
              }
            } else {
              // Could not be loaded, broadcast with the status explaining why
              Intent broadcast = new Intent();
              broadcast.setAction(Podcast14110_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(Podcast14110_PlaylistManager.EXTRA_STATUS, this.status.name());
              broadcast.putExtra(Podcast14110_PlaylistManager.EXTRA_FILENAME, filename);
              this.sendBroadcast(broadcast);
            }
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expand the currently loaded playlist using the string array
        // resources provided

        String titles[] = null;
        String files[] = null;
        String descriptions[] = null;
        String trackTypes[] = null;
        boolean save;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String filename = null;
        String playlistId = null;
        Playlist updatedPlaylist = null;
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist cached by an earlier LOAD or EXPAND. If there is none,
        // it reports ERROR_EXPANDING with no playlist ID.
        Playlist playlist = Podcast14110_PlaylistManager.cachedPlaylist;

        if (playlist != null) {
          playlistId = playlist.getId();
          // The IDs default to 0. All four must name existing array resources, since
          // getStringArray throws Resources.NotFoundException otherwise.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving even when the save extra is true.
          save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
  
          if (this.cancelRequested) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.getId());
            return;
          } else if (playlist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
              // Load the string arrays
              this.expander =
                  new PlaylistBuilder(playlist.getId(), playlist.getTitle());
              if (this.expander != null) {
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata and existing tracks are passed to the builder before the arrays from
                // resources.
                updatedPlaylist =
                    this.expander.setDescription(playlist.getDescription())
                        .setEpisodeActivity(playlist.getEpisodeActivity())
                        .setPublishDate(playlist.getPublishDate())
                        .setLink(playlist.getLink())
                        .addTracks(playlist.getTracks())
                        .addTrackArrays(files, titles, descriptions, trackTypes).build();
  
              } else {
                updatedPlaylist = null;
              }
            }
          }

          if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          } else if (updatedPlaylist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            if (updatedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(Podcast14110_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The cache is replaced before broadcasting so receivers read the expanded playlist.
              Podcast14110_PlaylistManager.cachedPlaylist = updatedPlaylist;
              broadcast.putExtra(Podcast14110_PlaylistManager.EXTRA_PLAYLIST_ID, updatedPlaylist.getId());
              this.sendBroadcast(broadcast);
            }

            // Saving runs after the EXPANDED broadcast. savePlaylist sends its own SAVED or error
            // broadcast and moves the status on from EXPANDED.
            if (save) {
              // Save the expanded, updated playlist
              this.savePlaylist(updatedPlaylist, filename);
            }
          } else {
            // Could not be expanded
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        String filename;
        filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(Podcast14110_PlaylistManager.cachedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent,
      final int flags, final int startId) {
    // Cancellation is handled here rather than in onHandleIntent because IntentService queues
    // intents on one worker thread. A queued CANCEL would only run after the operation it should
    // stop. This method runs on the main thread, so it can flag and cancel the running work at
    // once.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelRequested = true;
      // Cancel loading
      if (this.fileStore != null) {
        this.fileStore.state = TaskState.CANCELLED;
      }

      // Cancel expanding
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service runs onDestroy, which also cancels any pending store or builder work.
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
