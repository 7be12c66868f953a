/*
 * Loads, expands and saves a playlist on the worker thread of an intent service, one intent at a
 * time, and reports each outcome by broadcast. LOAD reads a stored playlist and keeps it only if
 * it is fresh enough. EXPAND rebuilds the current playlist with extra tracks from four resource
 * arrays and can then save it. SAVE writes the current playlist to a file. The loaded or expanded
 * playlist is kept in one static field that later EXPAND and SAVE intents read. Each status is
 * also written to shared preferences, so other components can check progress through the static
 * helpers.
 */
package com.alroria.maha;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads a playlist from storage, expands it with tracks taken from
 * resource arrays and optionally saves the result for later use.
 */
public class Radio116791_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance in the process. LOAD and EXPAND set it on success, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set when a cancel request arrives.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Playlist store for storage and retrieval.
	 */
	private volatile PlaylistStore playlistStore;
	
	/**
	 * Playlist builder.
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * Creates a service that manages playlists.
	 */
	public Radio116791_PlaylistManager() {
		// The string names the worker thread that runs onHandleIntent.
		super("Radio116791_PlaylistManager");
	}

	/**
	 * Returns the status of the playlist manager persisted in the shared preferences.
	 * @param applicationContext Application context.
	 * @return Stored status or UNKNOWN if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper applicationContext) {
		// Reads from preferences rather than the status field, so callers need no service
		// instance.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = applicationContext.getSharedPreferences("com.alroria.maha.Radio116791.PlaylistManager", MODE_PRIVATE);
		if(null == prefs || !prefs.contains("STATUS")) {
			return result;
		}
		String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
		return PlaylistStatus.valueOf(statusString);
	}	
	
	/**
	 * Returns true if the transient state of the playlist managers reflects loading
	 * or expanding.
	 * @param applicationContext Application context.
	 * @return True if status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = readStatus(applicationContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the transient state of the playlist managers reflects saving
	 * or expanding.
	 * @param applicationContext Application context.
	 * @return True if status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = readStatus(applicationContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the transient state of the playlist managers reflects expanding.
	 * @param applicationContext Application context.
	 * @return True if status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper applicationContext) {
		PlaylistStatus status = readStatus(applicationContext);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
     * Service initialization.
     */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Service shutdown.
	 */
	@Override
	public void onDestroy() {
		// While saving, the store is left running so a save that has started still finishes when
		// the service is destroyed.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancels any prior work.
	 * @param intent Intent.
	 * @param flags Flags.
	 * @param startId Start ID.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onStartCommand on the main thread before it queues the intent. A
		// CANCEL therefore takes effect at once, even while another intent is still being handled
		// on the worker thread.
		if(intent != null) {
			String action = intent.getAction();
			if("com.alroria.maha.Radio116791.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if(playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, including CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads, expands or saves the playlist depending on the intent action.
	 */
	@Override
	protected void onHandleIntent(Intent aIntent) {
		if(aIntent == null) {
			return;
		}
		String action = aIntent.getAction();
	    if("com.alroria.maha.Radio116791.PlaylistManager.action.LOAD".equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
	    	// Get actual parameters from the intent.
	        String fileName = aIntent.getStringExtra("com.alroria.maha.PlaylistManager.extra.FILENAME");
	        // If the extra is absent, the maximum age defaults to one day
	        // (DateUtils.DAY_IN_MILLIS).
	        long maxAgeMillisecs = aIntent.getLongExtra("com.alroria.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        Playlist playlist;
	        if(fileName == null || "".equals(fileName)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(fileName, null);
	        } else {
	        	playlist = loadPlaylist(fileName, maxAgeMillisecs);
	        	// Cancellation is checked before the null result, so a load that was cancelled is
	        	// reported as CANCELLED_LOADING and not as not loaded.
	        	if(cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(fileName, null);
	        	} else if(playlist == null) {
	        		// The status extra tells receivers why nothing was loaded: NOT_FOUND, STALE,
	        		// ERROR_LOADING, or FRESH if the stored content came back null.
	        		Intent intent = new Intent();
	        		intent.setAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		intent.putExtra("com.alroria.maha.PlaylistManager.extra.STATUS", status.name());
	        		intent.putExtra("com.alroria.maha.PlaylistManager.extra.FILENAME", fileName);
	        		sendBroadcast(intent);
	        	} else if(playlist != null) {
		    		Intent intent = new Intent();
	        		intent.setAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Only the file name is broadcast. Receivers get the playlist itself through
		    		// getCurrentPlaylist, so it must be stored before sending.
		    		Radio116791_PlaylistManager.setCurrentPlaylist(playlist);
	        		intent.putExtra("com.alroria.maha.PlaylistManager.extra.FILENAME", fileName);
	        		sendBroadcast(intent);
	        	}
	        }
	    } else if("com.alroria.maha.Radio116791.PlaylistManager.action.EXPAND".equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	        Playlist playlist = Radio116791_PlaylistManager.getCurrentPlaylist();
	        String playlistId = null;
	        Playlist expanded = null;
	        if(playlist != null) {
	        	playlistId = playlist.getId();
	        	// Each resource ID defaults to 0 when the extra is missing.
	        	int filesResId = aIntent.getIntExtra("com.alroria.maha.PlaylistManager.extra.FILES_RES_ID", 0);
	        	int titlesResId = aIntent.getIntExtra("com.alroria.maha.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	int descrResId = aIntent.getIntExtra("com.alroria.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	int typesResId = aIntent.getIntExtra("com.alroria.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	String fileName = aIntent.getStringExtra("com.alroria.maha.PlaylistManager.extra.FILENAME");
	        	// A null file name passes this check, but savePlaylist later rejects it with
	        	// ERROR_SAVING.
	        	boolean saveAfterExpand = !"".equals(fileName) && aIntent.getBooleanExtra("com.alroria.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        	if(cancelRequested) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlist.getId());
	        		return;
	        	} else if(null == playlist) {
	        		expanded = null;
	        	} else {
	            	Resources resources = getResources();
	            	if(null == resources) {
	            		expanded = null;
	            	} else {
	            		expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
	                	if(null == expander) {
	                		expanded = null;
	                	} else {
		                	String[] files = resources.getStringArray(filesResId);
		                	String[] titles = resources.getStringArray(titlesResId);
		                	String[] descrs = resources.getStringArray(descrResId);
		                	String[] types = resources.getStringArray(typesResId);
		                	// The new playlist copies the description, episode activity, tracks,
		                	// categories and images of the current one, then appends the tracks
		                	// built from the four parallel resource arrays.
		                	expanded = expander.setDescription(playlist.getDescription())
		                			.setEpisodeActivity(playlist.getEpisodeActivity())
		                			.addTracks(playlist.getTracks())
		                			.add(playlist.getCategories())
		                			.add(playlist.getImages())
		                			.addTrackArrays(files, titles, descrs, types)
		                			.build();
	                	}
	            	}
	        	}
	        	// Checked after build, so a cancel that arrives from onStartCommand during the
	        	// build overrides any result.
	        	if(expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	        	} else if(expanded == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);	        		
	        	} else {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		if(expanded != null) {
	            		Intent intent = new Intent();
	            		intent.setAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	            		intent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The expanded playlist replaces the current one before the broadcast, so
	            		// receivers that read it see the new version.
	            		setCurrentPlaylist(expanded);
	            		intent.putExtra("com.alroria.maha.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
		        		sendBroadcast(intent);
	        		}
	        		if(saveAfterExpand) {
	        			// Saving happens only after the EXPANDED broadcast, and ends in its own
	        			// SAVED or ERROR broadcast.
	        			savePlaylist(expanded, fileName);
	        		}
	        	}
	        } else {
	    		// No current playlist, for example when no LOAD has succeeded yet, so the error
	    		// carries no ID.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
	        }
	
	    } else if("com.alroria.maha.Radio116791.PlaylistManager.action.SAVE".equals(action)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Saves whatever playlist is current. If it is null, savePlaylist reports
	    	// ERROR_SAVING.
	    	Playlist playlist = Radio116791_PlaylistManager.getCurrentPlaylist();
	        String fileName = aIntent.getStringExtra("com.alroria.maha.PlaylistManager.extra.FILENAME");
	        savePlaylist(playlist, fileName);
	    } else if("com.alroria.maha.Radio116791.PlaylistManager.action.CANCEL".equals(action)) {
	    	// Cancellation is handled in onStartCommand.
	    }
	}
	
	/**
	 * Returns the stored playlist only if it is fresh. In every other case it returns null, and
	 * the status field records the reason, which the caller's broadcast then reports.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if(playlistStore == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so slow storage does not add to the measured age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, fileName);
			if(playlistStore.isCancelled() || playlistStore.hasFailed()) {
				if(playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = now - playlistStore.savedAtMillis;
			// A maximum age of zero or less turns the check off. A negative age, which means a
			// save time later than now, counts as stale. For example, with the one-day limit of
			// 86,400,000 ms, a playlist saved 90,000,000 ms ago gives STALE and null.
			if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
				// Read content from storage.
				playlist = playlistStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return playlist;
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING and an error broadcast, and no store is
	 * created.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist==null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// Setting SAVING before the store exists keeps onDestroy from cancelling the write.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistStore(playlist);
		if(playlistStore == null) {
			return;
		}
		try {
			// write content to storage
			playlistStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.alroria.maha.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this method. Null
	 * arguments are simply left out of the intent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.alroria.maha.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null) {
			intent.putExtra("com.alroria.maha.PlaylistManager.extra.FILENAME", fileName);
		}
		if(playlistId != null) {
			intent.putExtra("com.alroria.maha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Sets the field for this instance and also writes the name to preferences, using the file
	 * name and key that readStatus uses.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.alroria.maha.Radio116791.PlaylistManager", MODE_PRIVATE);
		if(null == prefs) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if(null == editor) {
			return;
		}
		editor.putString("STATUS", status.name());
		// commit writes synchronously, so a readStatus call made after it returns sees the new
		// value.
		editor.commit();
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This is a plain static assignment with no locking. It is called from the worker thread and
	 * from wherever else the class is used.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
