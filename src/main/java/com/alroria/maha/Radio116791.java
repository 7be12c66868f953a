/*
 * Shows one radio playlist as a list with overlaid play, pause and stop controls, and drives
 * playback through a bound AudioService and downloads through AudioCacheService. When the
 * track-type resources mark the playlist as expandable, Radio116791_PlaylistManager loads, expands
 * and saves it through intents, and its broadcasts reach a receiver that onStart registers and
 * onStop removes; otherwise the playlist is built at once from resource arrays. The playlist is
 * handed to the service with setPlaylist before play requests are sent. Shuffle and repeat modes
 * persist in shared preferences, the list scroll position in this activity's own preferences, and
 * track-info state in the saved instance bundle.
 */
package com.alroria.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio116791 extends SherlockListActivity implements View.OnClickListener {

    private static boolean debugEnabled = true;

    /**
     * One styler is shared by every instance of this activity; onCreate asks it for the "list"
     * style before applying the theme to the action bar.
     */
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();

    /**
     * Receiver for the playlist manager's loaded, not-loaded, saved, expanded and error
     * broadcasts; onStart creates and registers it only while it is null, and onStop unregisters
     * and nulls it so the next start registers a fresh one.
     */
    private Radio116791_PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop when set.
     */
    private TrackInfoLoader trackInfoTask;
	
    /**
     * True when the track types call for expanding the playlist through the manager service. It
     * decides whether onCreate loads or builds the playlist, whether onRestart re-checks it and
     * whether onStop saves it, and it survives recreation under "PlaylistIsExpandable".
     */
    private boolean playlistIsExpandable;

    private boolean retainingConfig;

    /**
     * Scroll state of the list view: written by onSaveInstanceState, read back by
     * onRestoreInstanceState, then applied and cleared in onResume so it is used at most once.
     */
    private Parcelable listState;

    /**
     * Refresh action item, non-null only after onCreateOptionsMenu ran with needRefreshAction set;
     * showProgress and hideProgress swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressPending records a showProgress call made before the refresh item existed, so
     * onCreateOptionsMenu can start the spinner later, and it is saved as
     * "StartProgressWhenActionReady". needRefreshAction decides whether the options menu keeps the
     * refresh item. showingTrackInfo must be true for onPrepareDialog to fill the track-info
     * dialog.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Offset added to list positions to get playlist indices, in row clicks and in both
     * context-menu callbacks. For example, with an offset of 0, row 3 maps to playlist item 3.
     */
    private int playlistOffset;

    /**
     * -1 means not yet resolved; onCreate looks the theme up only while it is -1. playerType is
     * refreshed from the default play mode preference on each onStart.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is created lazily and reused by showToast, so a new status message replaces the
     * text of the previous toast instead of queueing another one.
     */
    private Toast statusToast = null;

    /**
     * serviceBound is cleared in onStop after unbinding. serviceStartRequested is set before each
     * bindService call here, so onStart does not bind again while a bind from playTrackAt or an
     * earlier onStart is pending; onStop resets both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * These flags decide both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them. The ringtone entry also needs telephony; showShareAction
     * decides whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;
    private boolean alarmSoundMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = false;

    boolean blinkShowsTime = false;

    /**
     * Handler on the thread that created the activity; onPrepareDialog posts its error runnables
     * here so they run after dialog preparation returns.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection that onStart and playTrackAt use to bind AudioService and that onStop uses to
     * unbind it.
     */
    private ServiceConnection playerConnection = new PlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Task that updateNowPlaying schedules on timeCurrentView one second ahead while playback
     * runs; onStop removes it.
     */
    Runnable positionUpdater = new ProgressUpdater(this);

    /**
     * Both service references are null until bound, so callers test them before use; onDestroy
     * drops audioService.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;

    // Handles service state change broadcasts
    // (registered in onStart(), unregistered in onStop())
    private Radio116791_AudioServiceReceiver audioServiceReceiver;

    // Handles set-ringtone broadcasts
    // (registered in onStart(), unregistered in onStop())
    private Radio116791_SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The activity's playlist; null until it is built in onCreate or delivered after loading,
     * which is why most handlers check it first.
     */
    Playlist playlist;

    private ImageView backgroundImage;

    /**
     * Content view of the track-info dialog: inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * Metadata shown by the track-info dialog; each value is saved and restored through the
     * instance bundle, and a null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, saved as "GettingTrackInfo" so a recreated activity
     * knows a lookup was in progress. trackInfoLoader is the running loader task, cancelled in
     * onDestroy; trackInfoScrollY is the dialog's saved scroll offset.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoLoader;
    int trackInfoScrollY;

    CacheStore pendingInfoTask;

    // Overlaid buttons for controlling playback
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    ControlsAnimator controlsAnimator = new ControlsAnimator(new ControlsAnimatorListener(this));
    /**
     * Dropped in onStop along with trackTitleView.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can carry it across recreation.
     */
    String statusText;

    boolean cacheServiceBound;

    /**
     * Set when the first track should start once playlist and service are both ready; onCreate
     * clears it and updateListView consumes it.
     */
    boolean playFirstTrackPending;

    /**
     * Builds the share and status line for an item. The item title comes first, followed by any
     * non-empty info title, album and artist in parentheses, then the URI for streamable items.
     * For example, title "Song", info title "T", no album, artist "A", not streamable gives "Song
     * (T, A)". With no title the URI alone is used, a null item gives an empty string, and in
     * every case the result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String status = "";
        if (item != null) {
            status = item.getTitle();
            if (status != null && status.length() > 0) {
                String title = item.getInfoTitle();
                String album = item.getAlbum();
                String artist = item.getArtist();
                // A field counts only when non-null and non-empty, so blank metadata adds no stray
                // comma or empty parentheses.
                boolean hasTitle = title != null? (title.length() > 0): false;
                boolean hasAlbum = album != null? (album.length() > 0): false;
                boolean hasArtist = artist != null? (artist.length() > 0): false;
                if (hasTitle || hasAlbum || hasArtist) {
                    status += " (";
                    if (hasTitle) {
                        status += title;
                        if (hasAlbum) {
                            status += ", " + album;
                        }
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                    } else if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                    } else if (hasArtist) {
                        status += artist;
                    }
                    status += ")";
                }
                if (item.isStreamable()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.getUri();
                }
            } else {
                status = item.getUri();
                // A missing or empty URI falls back to an empty string rather than null, so the
                // format argument is never null.
                if (status == null || status.length() <= 0) {
                    status = "";
                }
            }
        }
        return getString(R.string.listening_to, status);
    }
	
    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for the ringtone type only, that the device has
     * telephony. Each failing check shows a toast; when all pass, SetRingtoneService receives the
     * item, the playlist id as folder and the type. type must be one of the three RingtoneManager
     * constants, since getRingtoneTypeName throws for any other.
     */
    private void startSetRingtone(int i, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // External storage is "available"
            if (playlist != null) {
                AudioItem selectedItem = null;
				if (playlist.isValidIndex(i)) {
					selectedItem = playlist.getItem(i);
				}
                if (selectedItem == null) {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				} else if (selectedItem.getTrackType().isLiveStream()) {
					String name = getRingtoneTypeName(type);
					Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG);
					toast.show();				
				} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					toast.show();				
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
                	intent.putExtra("com.alroria.maha.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.alroria.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getId());
					intent.putExtra("com.alroria.maha.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);				
				}
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
		} else {
			// External storage is not available
			String name = getRingtoneTypeName(type);
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG);
			toast.show();				
		}			
	}

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. Nothing is returned here; onCreate and onRestart call this and leave the list
     * to be filled later, while the receiver registered in onStart listens for the manager's
     * loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        // Start service to load playlist
        Intent intent = new Intent("com.alroria.maha.Radio116791.PlaylistManager.action.LOAD", null, this, Radio116791_PlaylistManager.class);
        intent.putExtra("com.alroria.maha.PlaylistManager.extra.FILENAME", "Radio116791_playlist.json");
        intent.putExtra("com.alroria.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list: the first call creates the adapter, later calls hand
     * the existing adapter the new playlist. It then restores the scroll position saved by
     * savePlaybackState and, if requested, starts the first track. Nothing happens when list is
     * null.
     */
    void updateListView(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
				PlaylistRowAdapter adapter = new PlaylistRowAdapter(this, playlist, null);
                setListAdapter(adapter);
            } else {
                PlaylistRowAdapter adapter = (PlaylistRowAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 put the list at its first row when nothing has been saved yet.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);			
				ListView listView = getListView();
				listView.setSelectionFromTop(index, top);
            }

            // Start playing the first track if the flag is set
            if (playFirstTrackPending) {
				// The flag is cleared only once both the playlist and the service are available,
				// so a later call after the service binds can still start playback.
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
					// Starts track 0 only when the service is stopped, or ready with another
					// playlist; a service already playing this playlist keeps its current track.
					if (audioService.isStopped() || (audioService.isReady() && !samePlaylist)) {
						playTrackAt(0);
					}
					playFirstTrackPending = false;
				}
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, then
     * stores its enum name under "PLAYLIST_MODE" in the shared "com.alroria.maha.AudioActivity"
     * preferences; a non-empty message becomes a status toast. getPlaylistMode reads the mode back
     * from the playlist, which keeps the shuffle toggle in onClick consistent.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        // Set playlist mode
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }

        Playlist servicePlaylist = null;
        // The service's playlist is updated on its own because it may be a different playlist from
        // the one shown here.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
        }

        // Save playlist mode
        SharedPreferences settings = getSharedPreferences("com.alroria.maha.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        // Show status toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service and the activity's playlist
     * are both updated, and the name is stored under "REPEAT_MODE" in the same preferences file.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Set repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Save repeat mode
        SharedPreferences settings = getSharedPreferences("com.alroria.maha.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show status toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
	}

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Shows pause instead of play only when isPlaying is true and the service is playing this
     * screen's playlist, so another playlist playing still shows play here. Both buttons are
     * looked up lazily and each is skipped when absent.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the given file has been downloaded to the audio cache
    boolean isFileCached(String uri) {
        // False when the cache service is not bound or the URI is null or empty; otherwise the
        // existence of the file at the cache path for that URI decides.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Makes itemIndex the current track and asks the service to play it. The list adapter must
     * already be set, because the item is taken from it without a null check. The service first
     * receives this playlist and its settings, then a play intent carrying the index.
     */
    void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(itemIndex);
        if (item != null && audioService != null) {

            // Set the service playlist
            audioService.setPlaylist(playlist);

            // Set the player type
            audioService.setPlayerType(3);

            // Do NOT force shuffle mode
            audioService.setForceShuffle(false);

            // Send intent with index
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // startService also delivers the intent to a service that is already running, so the
            // index reaches it either way.
            intent.putExtra("com.alroria.maha.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateNowPlaying call look it up and
            // write the new now-playing text, since that method writes the title only when the
            // reference is null.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind; serviceStartRequested stops
            // onStart from issuing a second bind before the connection arrives.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update Now Playing time and player state
                updateNowPlaying();
            }
        }
    }

    /**
     * Hands a playlist to the service while keeping the service's track position. If the service
     * already holds a playlist that does not match the activity's own one, the argument is adopted
     * only when it isSame as the service's; otherwise the method returns and the service keeps its
     * playlist. The parameter shadows the field, so this.playlist refers to the activity's copy.
     */
    void setServicePlaylist(Playlist playlist) {
        // Check for valid service and playlist
        if (audioService != null && playlist != null) {

            // If existing service playlist is the same,
            // retain the existing playlist data.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                int serviceTrackIndex = -1;
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }

                    // Synchronize the playlist with the current track
                    serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the current item is searched in the new
                    // playlist, first as an item, then by URI; for example, index 4 holding
                    // another item and the current item found at 7 gives 7.
                    if (serviceTrackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceTrackIndex = playlist.indexOf(currentItem);
                            if (serviceTrackIndex == -1) {
                                // Item wasn't found: search by path
                                serviceTrackIndex = playlist.indexOf(currentItem.getUri());
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the new playlist is ignored, leaving the
                    // playlist's own current index.
                    if (playlist.isValidIndex(serviceTrackIndex)) {
                        playlist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Copy the service's playback state
                playlist.setPlaybackState(audioService.getState());
            }

            // Update the service playlist
            audioService.setPlaylist(playlist);

            // Set the player type
            audioService.setPlayerType(3);
        }
    }

    /**
     * Writes the elapsed-time label, looking the view up on first use and keeping the reference
     * afterwards.
     */
    void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Stores the text before touching the view, so statusText is kept for saving even when the
     * title view cannot be found.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild and expand the playlist. A new playlist with the fixed
     * id and the current shuffle mode goes into the manager through setCurrentPlaylist, while the
     * intent carries the four resource array ids and the file name. The refresh spinner starts
     * here; hideProgress is its counterpart.
     */
    final void expandPlaylist() {
        // Start service to expand the playlist
        Intent intent = new Intent("com.alroria.maha.Radio116791.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio116791_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setId("Radio116791/radio_playlist_495744_495624_116791")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setEpisodeActivity(getClass().getName())
			.build();
        // If the builder yields null, no request is sent; a toast is shown and the list is redrawn
        // from the current playlist.
        if (newPlaylist != null) {
			Radio116791_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			// Pass the resource arrays to use for building the playlist
			intent.putExtra("com.alroria.maha.PlaylistManager.extra.FILES_RES_ID", R.array.Radio116791_track_files);
			intent.putExtra("com.alroria.maha.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio116791_track_titles);
			intent.putExtra("com.alroria.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio116791_track_descriptions);
			intent.putExtra("com.alroria.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio116791_track_types);
        
            // Pass the playlist name
            intent.putExtra("com.alroria.maha.PlaylistManager.extra.FILENAME", "Radio116791_playlist.json");
			
			// Save the playlist file after expanding it
			intent.putExtra("com.alroria.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// Animate the refresh menu item, if it exists
			showProgress();
        } else {
            Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
            toast.show();
			updateListView(getListView());
        }
    }

    /**
     * Prefers the activity's playlist, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists, so the shuffle toggle always has a mode to flip.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode;
        if (playlist != null) {
            playlistMode = playlist.getShuffleMode();
        } else if (null != audioService) {
            playlistMode = audioService.getPlaylistMode();
        } else {
            playlistMode = PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Records the first visible row and the pixel offset of its top edge, which updateListView
     * feeds back to setSelectionFromTop. For example, row 12 scrolled 30 pixels past the top is
     * saved as listIndex 12 and listTop -30. Player state and current track are added only when a
     * playlist exists. Called from onPause and before a refresh expands the playlist.
     */
    private void savePlaybackState() {

        // Save list position
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        // An empty list has no child views, so the offset falls back to 0.
        int top = (topView == null) ? 0 : topView.getTop();

        // Save the list position and player state in preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
				prefsEdit.putInt("listIndex", index);
				prefsEdit.putInt("listTop", top);
                if (playlist != null) {
                    prefsEdit.putString("playerState", playlist.getPlaybackState().name());
                    prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEdit.commit();
            }
        }
    }

    /**
     * True only when both exist and the service's playlist isSame as this one; the controls use it
     * to choose between talking to the service and only moving the local selection.
     */
    final boolean isPlayingThisPlaylist() {
        boolean same = false;
        if (audioService != null && playlist != null) {
            same = playlist.isSame(audioService.getPlaylist());
        }
        return same;
    }

    /**
     * Assumes telephony is present when no TelephonyManager is returned; only PHONE_TYPE_NONE
     * counts as no phone service, which hides and refuses the ringtone option.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Chooses share text in three steps: the service's now-playing text when it is ready, then the
     * playlist's current item through buildNowPlayingText, then the theme title. With the service
     * ready, a streamable current item adds its URI; if the URI is the only text, it is shared
     * without the listening_to wrapper.
     */
    private Intent createShareIntent() {

        String itemName = "";

        // If the service is active, use its Now Playing text
        if (audioService != null && audioService.isReady()) {
            String nowPlaying = audioService.getNowPlayingText();
            // A text equal to the no_track string leaves itemName empty so the later fallbacks can
            // apply.
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                itemName = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem metaDataItem = audioService.getCurrentItem();
            if (metaDataItem != null && metaDataItem.isStreamable()) {
                if (itemName.length() > 0) {
                    itemName += " ";
                }
                itemName += metaDataItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem playlistItem = playlist.getCurrentItem();
            itemName = buildNowPlayingText(playlistItem);
        }
        // Defaults if service or playlist is not active
        if (itemName.length() == 0) {
            // Also reached when the service is ready but gave no usable text and no streamable
            // item.
            itemName = getString(R.string.listening_to, ThemeUtils.getThemeTitle(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
        return shareIntent;
    }

    /**
     * Before onCreateOptionsMenu has created the refresh item, the request is kept in
     * progressPending and the menu replays it once the item exists.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is always cleared, so a request hidden before the menu exists is not
     * replayed later.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refreshes the title, elapsed time and play/pause buttons, but only while the service is
     * playing this screen's playlist. A position of -1 is shown as 0:00, as is a service that is
     * not ready.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isReady()) {
				// The title is written only when the view reference is null, which is the case on
				// first use, after onStop and after playTrackAt, so the one-second position ticks
				// do not rewrite it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormat.formatTime(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					// While playing, positionUpdater is posted again after 1000 ms, replacing
					// one already pending. timeCurrentView has just been looked up by
					// setCurrentTimeText() above.
					timeCurrentView.removeCallbacks(positionUpdater);
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());			
		}
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist rather than the intent, and is
     * placed there before the service is started.
     */
    final void savePlaylist() {
        // Start service to save the playlist
        Intent intent = new Intent("com.alroria.maha.Radio116791.PlaylistManager.action.SAVE", null, this, Radio116791_PlaylistManager.class);
        intent.putExtra("com.alroria.maha.PlaylistManager.extra.FILENAME", "Radio116791_playlist.json");
        Radio116791_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The hook runs before super, since the superclass handler finishes the activity by default.
     */
    @Override
    public void onBackPressed() {
        LifecycleHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Previous and next go to the service when it is playing this
     * playlist; otherwise they only move the playlist's current index and redraw the list, leaving
     * playback alone. The shuffle and repeat indicators change modes through setPlaylistMode and
     * setRepeatMode, which also show a toast.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            int buttonId = button.getId();
            if (buttonId == R.id.play) {
                // PLAY button
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(3);
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the play intent asks for index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.alroria.maha.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.alroria.maha.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (buttonId == R.id.pause) {
                // PAUSE button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.stop) {
                // STOP button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // PREVIOUS TRACK button
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist is true only with a non-null service, so audioService
                    // is non-null in this branch and in the matching next branch.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Manually select the previous song
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (buttonId == R.id.next) {
                // NEXT TRACK button
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Manually select the next song
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (buttonId == R.id.indicator_shuffle_box) {
                // THIS IS A TOGGLE: Set to shuffle mode OR sequential mode
                PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat_box) {
                // THIS IS A TOGGLE: Cycle through repeat modes in this order:
                // OFF -> ONE_TRACK -> ALL_TRACKS -> OFF (etc)
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;

                // No default branch: a value outside the three listed modes leaves the mode
                // unchanged.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Context menu items carry the list position as their id and an action number as their group
     * id. The position plus playlistOffset gives the playlist index; an id of -1 and unlisted
     * groups go to the superclass. Listed actions report true even when a disabled flag or a
     * missing playlist makes them do nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean itemHandled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            itemHandled = true;
            itemIndex += playlistOffset;
            int type = item.getGroupId();
            switch (type) {
                case 1:
                    // SET AS RINGTONE
                    if (ringtoneMenuEnabled) {
                        startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    // SET AS NOTIFICATION SOUND
                    if (notificationSoundMenuEnabled) {
                        startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    // SET AS ALARM SOUND
                    if (alarmSoundMenuEnabled) {
                        startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Shares the chosen row rather than the current track; a null or empty text falls
                // back to the theme title as in createShareIntent.
                case 4:
                    // SHARE
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem == null) {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                String itemName = buildNowPlayingText(selectedItem);
                                if (itemName == null || itemName.length() == 0) {
                                    itemName = getString(R.string.listening_to, ThemeUtils.getThemeTitle(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

				case 6:
					// TRACK INFO
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							// The item is stored before showing the dialog because onPrepareDialog
							// reads trackInfoItem to choose and start the loader.
							trackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;

                case 11:
                    // DOWNLOAD and AUTOPLAY
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        // Only streamable, non-live items are downloaded. A bound cache service is
                        // called directly; otherwise the download intent starts the service, with
                        // the AUTOPLAY extra equal to the last requestDownload argument in the
                        // same case.
                        if (selectedItem != null && selectedItem.isStreamable() && !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.getUri(), false, true);
                            } else {
                                // Start intent service to download and autoplay the file
                                Intent intent = new Intent("com.alroria.maha.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alroria.maha.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.alroria.maha.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    // DOWNLOAD ONLY
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isStreamable() && !selectedItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(selectedItem.getUri(), false, false);
                            } else {
                                // Start intent service to download without autoplaying
                                Intent intent = new Intent("com.alroria.maha.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alroria.maha.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.alroria.maha.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the request has no effect.
                case 13:
                    // CANCEL DOWNLOAD
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;

                case 19:
                    // DELETE FROM CACHE
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            // Same fallback as the download cases: a direct call when the cache
                            // service is bound, a DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.removeCachedFile(selectedItem.getUri());
                            } else {
                                // Start intent service to delete the file from cache
                                Intent intent = new Intent("com.alroria.maha.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.alroria.maha.extra.FROM_URI", selectedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 14:
                    // SET AS CURRENT FILE and START PLAYING
                    playTrackAt(itemIndex);
                    break;

                case 15:
                    // SET AS CURRENT FILE but STAY STOPPED
                    playTrackAt(itemIndex);
                    break;

                case 16:
                    // PAUSE the current track
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                        // Acts only when the chosen row is the current track of the playlist the
                        // service is playing; other rows are ignored.
                        if (samePlaylist && playlist.isCurrent(itemIndex)) {
                            audioService.setPlayerType(3);
                            audioService.setForceShuffle(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // STOP the current track
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrent(itemIndex)) {
                            audioService.setPlayerType(3);
                            audioService.setForceShuffle(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // RESTART the track
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                        boolean changePlaylist = false;
                        // For the current track the service also seeks to 0. The row's cached
                        // progress is reset whenever the cache service is bound, and the list is
                        // redrawn so its progress bars update.
                        if (samePlaylist && playlist.isCurrent(itemIndex)) {
                            audioService.setPlayerType(3);
                            audioService.setForceShuffle(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackId(itemIndex), 0);
                            }
                            changePlaylist = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackId(itemIndex), 0);
                            changePlaylist = true;
                        }
                        // The progress bar changes should be reflected in the list
                        if (changePlaylist) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    itemHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * Builds the screen in a fixed order: content layout, controls stub, button listeners, themed
     * action bar, context menu, background, restored state, then the playlist. The playlist is
     * built synchronously from resources unless it is expandable, in which case loading goes to
     * the manager, and no request is made if the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Set content view
        setContentView(R.layout.audio_list);
		
		// Add the media player controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// The inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// Color.parseColor throws IllegalArgumentException for an unparsable
						// string; the catch then keeps the layout's color.
						titleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Keep the default text color
					}
				}
			}
		}

        // The buttons are looked up after the controls stub is inflated, and each sends its clicks
        // to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Apply the theme to the action bar
        if (themeId == -1) {
            themeId = ThemeUtils.getThemeId(this);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            ThemeUtils.styleActionBar(supportActionBar, false, actionBarStyler.getStyle(this, "list"));
            ThemeUtils.applyTheme(this, supportActionBar, themeId);
        }

        ListView listView = getListView();
        // Long-pressing a row then calls onCreateContextMenu with AdapterContextMenuInfo for that
        // row.
        registerForContextMenu(listView);

        // Background image and frosting
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtils.loadImage(backgroundImage, getResources(), R.drawable.radio116791_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Restore state
        boolean gettingTrackInfo = false;
        // Values written by onSaveInstanceState; a pending item and an open dialog both count as
        // track info in progress.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending= bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // playFirstTrackPending starts false on every creation. When the manager is already
        // loading or expanding, for example after a rotation, no new request is sent from here.
        playFirstTrackPending = false;

        // Load the playlist
        if (!Radio116791_PlaylistManager.isLoadingOrExpanding(this)) {
			
			// Determine whether the playlist is expandable
			// from the list of track types
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio116791_track_types, R.array.Radio116791_track_files);
			// Expandable playlists are loaded from the saved file through the manager; the others
			// are built here from the four resource arrays and shown immediately, so the adapter
			// exists before any row click.
			if (playlistIsExpandable) {

				// Show refresh button
				needRefreshAction = true;

				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Build the playlist using the resource arrays
				playlist = new PlaylistBuilder(this)
					.setId("Radio116791/radio_playlist_495744_495624_116791")
					.setResources(this, R.array.Radio116791_track_files, R.array.Radio116791_track_titles, R.array.Radio116791_track_descriptions, R.array.Radio116791_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setEpisodeActivity(getClass().getName())
					.build();
				updateListView(listView);
			}
        } else {
            // Without a saved bundle the flags cannot be restored, so they are recomputed from the
            // resources while the manager works.
            if (bundle == null) {
				// Initialize flags
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio116791_track_types, R.array.Radio116791_track_files);
            }

            // Animate the refresh menu item, if it exists
            if (Radio116791_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHooks.onCreate(this);

        AppInitializer.initialize(this);

        // Store the initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Adds the track-info entry for a readable item plus one entry per enabled option, each using
     * the row position as item id and an action number as group id, which onContextItemSelected
     * reads back. No entries are added for an invalid index or a missing playlist. The menuInfo
     * cast relies on the menu being registered only for the list view in onCreate.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Create the context menu
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int itemIndex = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(selectedItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }

            // Check the ringtone menu
            if (ringtoneMenuEnabled && hasPhoneService()) {
                // Matches the telephony check in startSetRingtone, so the entry is not offered
                // where it would be refused.
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            // Check the notification sound menu
            if (notificationSoundMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Check the alarm sound menu
            if (alarmSoundMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Check the share menu
            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * The framework calls this once per id and reuses the dialog, calling onPrepareDialog before
     * each showing, so content that changes per showing is set there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;

            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this))
                    .create();
                break;

            case 3:
                // Progress dialog while the track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then trims it: the share action is kept only with showShareAction
     * and gets a fresh share intent, and the refresh item is kept only with needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create the options menu
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add support for the Share from the ActionBar
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
                if (actionProvider != null) {
                    // Share history filename
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // Create and set the share intent
                    Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		
        // Apply the theme's menu extras
        ThemeUtils.addMenuItems(inflater, menu, false);

        // Make the Refresh action accessible to other methods
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Animate the refresh icon if an expansion is pending
            if (progressPending) {
                // showProgress now finds refreshMenuItem set and swaps in the spinner.
                showProgress();
            }
        } else {
            // Clearing the field keeps showProgress and hideProgress from touching an item that is
            // no longer in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops any track-info loader, drops references the destroyed activity no longer needs, and
     * detaches the drawables from the background view.
     */
    @Override
    protected void onDestroy() {
        LifecycleHooks.onDestroy(this);

        // Call the superclass handler
        super.onDestroy();

        // Clean up all resources.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
        audioService = null;

        // Release the background image
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView list, View item, int index, long id) {
        // Rows before playlistOffset give negative indices and are ignored; other clicks play the
        // tapped track.
        final int itemIndex = index + playlistOffset;
        if (itemIndex >= 0) {
            // Make this item the current track and play it
            playTrackAt(itemIndex);
        }

        super.onListItemClick(list, item, index, id);
    }

    /**
     * Handles the action bar items; items not marked handled here go to ThemeUtils, then to the
     * superclass. The shuffle items apply their mode without marking the item handled, and the
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio116791.this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;

            // The list position is saved first so updateListView can restore it when the expanded
            // playlist is shown.
            case R.id.refresh:
                // EXPAND PLAYLIST
                savePlaybackState();
                expandPlaylist();
                itemHandled = true;
                break;

            case R.id.share:
                // SHARE menu
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                itemHandled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                itemHandled = true;
                break;
        }
        if (!itemHandled) {
            itemHandled = ThemeUtils.handleMenuItem(this, item);
            if (!itemHandled) {
                itemHandled = super.onOptionsItemSelected(item);
            }
        }
        return itemHandled;
    }

    @Override
    protected void onPause() {
        LifecycleHooks.onPause(this);
        super.onPause();

        // Save the list position and player state
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the track-info view from the
     * trackInfo fields; for 3 it starts the loader that fetches the metadata.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                // Nothing is filled unless showingTrackInfo is set and the view exists. The
                // artist, album, year, Shoutcast and description rows all follow one rule: a
                // non-empty value shows heading, divider and text, otherwise all three are hidden
                // so no empty row remains.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Hide the Artist field if it's blank
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    // Hide the Album field if it's blank
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    // Hide the Year field if it's blank
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    // Hide the Shoutcast metadata field if it's blank
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    // Hide the Description field if it's blank
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Adjust the scroll position once the view is laid out
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToBottom(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks a loader by item kind: live streams use StreamInfoTask on the URI, assets use
            // AssetInfoTask on an opened file descriptor, and the rest use RemoteInfoTask on the
            // URI. Each task is kept in trackInfoLoader so onDestroy can cancel it.
            case 3:
                // Launch a task to load the track metadata
                if (trackInfoItem != null) {

                    // Check if the track is a live web stream
                    final AudioItem item = trackInfoItem;
                    if (item.getTrackType().isLiveStream()) {
						StreamInfoCallback callback = new StreamInfoCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoLoader = task;
						task.execute(item.getUri());
                    } else {
						InfoCallback callback = new InfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoLoader = task;
							try {
								String itemName = item.getUri();
								// Assets are opened under the playlist folder when it is set. For
								// example, folder "F" and path "a.mp3" open "F/a.mp3".
								// The playlist may still be loading after a rotation; its id is
								// the one this screen always builds it with.
								String folder = (playlist != null) ? playlist.getId() : "Radio116791/radio_playlist_495744_495624_116791";
								if (folder != null && !"".equals(folder)) {
									itemName = folder + "/" + itemName;
								}
								// openFd throws IOException when the asset cannot be opened; the
								// catch clears the loader and item and posts ItemErrorRunnable,
								// which runs after this method returns.
								AssetFileDescriptor descriptor = getAssets().openFd(itemName);
								task.execute(descriptor);			
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoLoader = null;
								trackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new ItemErrorRunnable(this, item));
								}				
							}			
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoLoader = task;
							task.execute(item.getUri());
						}
					}
                } else {
                    // Without an item there is nothing to load; NoItemRunnable is posted to run
                    // after preparation finishes.
                    if (mainHandler != null) {
                        mainHandler.post(new NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are re-checked. A manager status of EXPANDED starts expansion
     * again, SAVED reloads the file with a one-day age limit, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
		
		if (playlistIsExpandable) {
            LifecycleHooks.onRestart();
            PlaylistStatus status = Radio116791_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				// Start expanding the playlist
				expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the expanded playlist from file
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * The parcelable read here is held in listState until onResume applies it to the list view.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Restore the list position
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list position
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state and each track-info field under the keys onCreate reads back.
     * The dialog's scroll offset is stored only while the dialog is showing and its view exists;
     * otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The item key is written only while a lookup is pending, so a missing key restores as
        // null.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the service with the START action unless a bind is already done or requested,
     * registers each of the three receivers that is not yet registered, and finally refreshes the
     * now-playing display.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHooks.onStart(this);

        ThemeUtils.updateActionBar(getSupportActionBar(), themeId);

        // Read again on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService
        if (!serviceBound && !serviceStartRequested) {
            // Bind to AudioService and create the service instance if necessary
            serviceStartRequested = true;
            Intent intent = new Intent("com.alroria.maha.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alroria.maha.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Listen for state change broadcasts from the service
            IntentFilter filter = new IntentFilter("com.alroria.maha.broadcast.STATE_CHANGED");
            filter.addAction("com.alroria.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alroria.maha.broadcast.POSITION_CHANGED");
            filter.addAction("com.alroria.maha.broadcast.TRACK_CHANGED");
            filter.addAction("com.alroria.maha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio116791_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Listen for ringtone change broadcasts
            IntentFilter filter = new IntentFilter("com.alroria.maha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alroria.maha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio116791_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listen for broadcasts regarding the playlist
            IntentFilter filter = new IntentFilter("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alroria.maha.Radio116791.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio116791_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI based on the current stream state
        updateNowPlaying();
    }

    /**
     * Undoes onStart: the expandable playlist is saved, the service is unbound, the three
     * receivers are unregistered and nulled, position updates stop, control view references are
     * dropped and the refresh spinner is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistIsExpandable && !Radio116791_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so a second request is not sent
            // while one is running.
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister this activity from receiving playlist change broadcasts
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop the position updates; onStart() starts them again through updateNowPlaying()
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }

        // Un-reference the control views
        trackTitleView = null;
        seekBar = null;

        // Clear the progress animation
        hideProgress();

        LifecycleHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
