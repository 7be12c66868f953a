/*
 * Shows one podcast's episode list and drives its playback and downloads through two bound
 * services, AudioService for playing and AudioCacheService for cached files. On creation the
 * tracks are either built straight from resource arrays or requested from
 * Podcast14110_PlaylistManager, a service started by intent, which returns its result through a
 * static cached-playlist slot plus a broadcast handled by PlaylistManagerReceiver. onStart binds
 * both services and registers four receivers, and onStop undoes all of it, so service references
 * and broadcast handling only hold between those two calls. Context-menu items carry the list row
 * as item id and an action group id, which onContextItemSelected turns back into a playlist index
 * and an action. Track details are fetched by a background loader behind a progress dialog, and
 * onPrepareDialog fills the track info dialog from fields that onSaveInstanceState keeps across
 * restarts.
 */
package com.alroria.maha;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Podcast14110 extends SherlockListActivity
        implements View.OnClickListener
{

    /**
     * -1 means the theme is not resolved yet; onCreate asks ThemeUtils only while the value is
     * still -1, and the share code uses the result to get the app title for its fallback text.
     */
    int themeId = -1;

    private ImageView       backgroundImage;

    private TextView 		trackTitleView;
    /**
     * Last text passed to showTrackTitle, including error messages from the audio service; it is
     * saved under "StatusText" and shown again after recreation and by the controls animator
     * callback.
     */
    private String 			statusText;

    /**
     * Looked up lazily by updateCurrentTimeText on the first position broadcast that needs it.
     */
    TextView 	  			currentTimeView;
    /**
     * POSITION_CHANGED broadcasts move it only while it is non-null; onStop sets it to null so a
     * stopped screen keeps no reference to the view.
     */
    SeekBar               	seekBar;

    /**
     * List scroll state captured in onSaveInstanceState and read back in onRestoreInstanceState;
     * onResume applies it once and then clears it, so later resumes do not jump back to it.
     */
    private Parcelable      listState;
    /**
     * Set to true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean         configurationChanging;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true only when the
     * playlist is expandable, and it survives restarts under "NeedRefreshAction".
     */
    private boolean         refreshNeeded;
    /**
     * Records that a refresh spinner was asked for while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu and pendingAction show the spinner later, and hideRefreshProgress clears
     * the flag.
     */
    private boolean         progressPending;
    /**
     * True when the tracks come from the manager's load and expand cycle rather than a direct
     * build; it controls the save in onStop and the reload in onRestart.
     */
    private boolean         playlistExpandable;
    /**
     * Added to a list row position to get the playlist index, in the click handler and in both
     * context-menu methods.
     */
    private int             listOffset;

    /**
     * Overwritten in onStart with the play mode from PodcastPreferences.
     */
    private PlayerType      playerType = PlayerType.STREAM;

    /**
     * Set by onCreateOptionsMenu only when refreshNeeded is true, and null otherwise; while it is
     * null, showRefreshProgress records the request in progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist shown in the list. PlaylistManager broadcasts replace it, nearly every handler
     * reads it, and it can be null while a load is still pending.
     */
    Playlist             	playlist;
    /**
     * Created on first use by setRepeatMode and then reused, so each repeat-mode message changes
     * the text of one Toast instead of making a new one.
     */
    private Toast toast = null;

    /**
     * Every playback path checks this for null before calling it; onDestroy drops the reference.
     */
    AudioService            audioService;
    /**
     * Together with audioConnecting this stops a second bind: bindAudioService binds only when
     * both are false, and onStop resets both after unbinding.
     */
    boolean                 audioBound = false;
    private boolean         audioConnecting = false;
    /**
     * When true, the next updateListAdapter call that has both a playlist and a service may start
     * track 0 and then clears the flag; onCreate resets it to false.
     */
    boolean					needsListSync;
    /**
     * These three flags gate the ringtone, notification and alarm groups in onContextItemSelected;
     * onCreateContextMenu adds no items in those groups.
     */
    private boolean         ringtoneEnabled = false;
    private boolean         notificationEnabled = false;
    private boolean         alarmEnabled = false;

    /**
     * Used for cache status, saved progress and downloads; context-menu entries that depend on the
     * cache are built only while it is non-null.
     */
    AudioCacheService       audioCacheService;
    boolean 				cacheServiceBound;
    /**
     * Set just before the cache service bindService call so onStart does not bind twice before the
     * connection reports back; onStop resets it along with cacheServiceBound.
     */
    private boolean         cacheServiceBinding;
    /**
     * When true, onCreateContextMenu adds the share item and onContextItemSelected handles it.
     */
    private boolean         contextShareEnabled = true;

    /**
     * False keeps the share item out of the options menu, because onCreateOptionsMenu removes it.
     */
    private boolean         shareMenuEnabled = false;

    /**
     * The four receivers are created and registered in onStart only while they are null, and
     * unregistered and set to null in onStop, so each is registered at most once per start.
     */
    private AudioCacheServiceReceiver   audioCacheReceiver;
    private AudioServiceReceiver        audioServiceReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    private PlaylistManagerReceiver     playlistReceiver;

    /**
     * Started by startCacheLoad when the cache file of this screen has loaded; onStop cancels it.
     */
    CacheLoadTask 			cacheLoadTask;
    CacheStore 				playlistLoadTask;

    boolean     suppressAutoplay = false;

    /**
     * Created with the activity, so the runnables posted to it from onPrepareDialog run after that
     * method returns.
     */
    private final Handler uiHandler = new Handler();

    private ServiceConnection audioConnection = new AudioServiceConnection( this );

    private ServiceConnection cacheConnection = new AudioCacheConnection( this );

    private ControlsAnimator controlsAnimator = new ControlsAnimator(
            new Runnable() {
                public void run() {
                    // The title text is shown when there is no service, or when the service is
                    // neither stopped nor paused on this playlist; for example, a service paused
                    // on some other playlist still leads to the text being shown.
                    if ( audioService == null ||
                            ! (audioService.isStopped() || audioService.isPaused() && isCurrentPlaylistPlaying() ) ) {
                        showTrackTitle( statusText );
                    }
                    // Rows are rebuilt only when a service exists, since the adapter's playback
                    // markers depend on it.
                    if ( audioService != null )
                        updateListAdapter( Podcast14110.this.getListView() );
                }
            }
    );

    Runnable pendingAction = new Runnable() {
        public void run() {
            // Posting to the list view delays the check until the view's queue runs, and the
            // spinner is set only if it is still pending and the refresh item has no action view
            // yet.
            getListView().post( new Runnable() {
                public void run() {
                    if ( progressPending && refreshMenuItem != null && refreshMenuItem.getActionView() == null )
                        Podcast14110.this.showRefreshProgress();
                }
            } );
        }
    };

    /**
     * Starts the manager's LOAD action for the shared JSON file, passing the maximum age the
     * stored copy may have. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge( long maxAgeMillis ) {
        Intent playlistIntent = new Intent( "com.alroria.maha.Podcast14110.PlaylistManager.action.LOAD", null, this, Podcast14110_PlaylistManager.class );
        playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.FILENAME", "Podcast14110_playlist.json" );
        playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( playlistIntent );
    }

    /**
     * Builds a shell playlist with this screen's id and modes, hands it to the manager through the
     * static slot, and sends the resource array ids from which the manager fills it. The spinner
     * then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    final void expandPlaylist() {
        Intent playlistIntent = new Intent( "com.alroria.maha.Podcast14110.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14110_PlaylistManager.class );
        Playlist playlist = new PlaylistBuilder( this )
                .setId( "Podcast14110/podcast_playlist_495744_495624_14110" )
                .setExpandMode( ExpandMode.MANUAL )
                .setPlaylistMode( getShuffleMode() )
                .setRepeatMode( RepeatMode.OFF )
                .setEpisodeActivity( "com.alroria.maha.Podcast14110_Episode" )
                .build();
        if ( playlist != null ) {
            // The shell goes into the manager's static slot before the intent is sent; the intent
            // itself carries only resource ids and the file name.
            Podcast14110_PlaylistManager.setCachedPlaylist( playlist );
            playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast14110_track_files );
            playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast14110_track_titles );
            playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast14110_track_descriptions );
            playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast14110_track_types );
            playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.FILENAME", "Podcast14110_playlist.json" );
            // Asks the manager to save the file after expanding, which is why the
            // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist itself.
            playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
            startService( playlistIntent );
            showRefreshProgress();
        } else {
            // When the build fails, the adapter is rebound to whatever playlist is already held,
            // so the list does not stay empty.
            Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
            updateListAdapter( getListView() );
        }
    }

    /**
     * Puts the current playlist into the static slot first, because the SAVE intent carries only
     * the file name and the manager has to get the playlist from that slot.
     */
    final void savePlaylist() {
        Intent playlistIntent = new Intent( "com.alroria.maha.Podcast14110.PlaylistManager.action.SAVE", null, this, Podcast14110_PlaylistManager.class );
        playlistIntent.putExtra( "com.alroria.maha.PlaylistManager.extra.FILENAME", "Podcast14110_playlist.json" );
        Podcast14110_PlaylistManager.setCachedPlaylist( playlist );
        startService( playlistIntent );
    }

    /**
     * Handles the manager's broadcasts, each chosen by its action string; the PLAYLIST_SAVED
     * action matches but does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Podcast14110 podcast;

        public PlaylistManagerReceiver( final Podcast14110 activity ) {
            this.podcast = activity;
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one; it is also true when the service has no playlist at all.
                final boolean includePlayer = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSame( playlist ) );

                // Both modes are read before the swap and written onto the new playlist;
                // getRepeatMode yields OFF and getShuffleMode yields SEQUENTIAL, so a loaded
                // playlist always gets those two.
                RepeatMode savedMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Podcast14110_PlaylistManager.getCachedPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode( savedMode );
                    playlist.setPlaylistMode( playlistMode );
                    // Moves the service's current track and playback state onto the new object
                    // before the rows are rebuilt, so the row markers match what is playing.
                    syncPlaylistWithService( Podcast14110.this, playlist );
                    updateListAdapter( getListView() );

                    // A loaded playlist is written back to the file at once.
                    savePlaylist();

                    if ( includePlayer ) {
                        audioService.setPlaylist( playlist );
                        audioService.setPlayerType( 2 );
                    }

                    // Makes onPrepareOptionsMenu run again, so the go-to-current-track item is
                    // shown or hidden to match the new playlist.
                    invalidateOptionsMenu();
                }
            } else if ( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No stored copy could be used, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                final boolean includePlayer = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSame( playlist ) );

                RepeatMode savedMode = getRepeatMode();
                PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Podcast14110_PlaylistManager.getCachedPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode( savedMode );
                    playlist.setPlaylistMode( playlistMode );
                    syncPlaylistWithService( Podcast14110.this, playlist );
                    updateListAdapter( getListView() );

                    if ( includePlayer ) {
                        audioService.setPlaylist( playlist );
                        audioService.setPlayerType( 2 );
                    }

                    invalidateOptionsMenu();
                }
                // The spinner is hidden even when the slot held no playlist, so a failed expand
                // does not leave it running.
                hideRefreshProgress();
            } else if ( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if ( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusName = intent.getStringExtra( "com.alroria.maha.PlaylistManager.extra.STATUS" );

                if ( statusName != null ) {
                    // valueOf throws IllegalArgumentException for any text that is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    // Only an expand error ends the spinner; other statuses are ignored here.
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the field with a new task and runs it; onStop cancels whichever task the field
     * holds at that time.
     */
    static void startCacheLoad( Podcast14110 activity ) {
        activity.cacheLoadTask = new CacheLoadTask( activity );
        if ( activity.cacheLoadTask != null)
            activity.cacheLoadTask.execute();
    }

    /**
     * Refreshes rows and starts playback or shows messages in reaction to AudioCacheService
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        final Podcast14110 podcast;

        public AudioCacheServiceReceiver(final Podcast14110 activity) {
            this.podcast = activity;
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            final Podcast14110 activity = podcast;
            String action = intent.getAction();
            // A download status has changed, so the rows are redrawn to show it.
            if ( "com.alroria.maha.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                BaseAdapter adapter = ( BaseAdapter ) podcast.getListAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            } else if ( "com.alroria.maha.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.alroria.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) ) {
                // The source URI is the track id; only tracks found in this screen's playlist go
                // further, so downloads for other playlists are ignored.
                String id = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
                if ( id != null && id.length() > 0 ) {
                    int index = -1;
                    if ( podcast.playlist != null )
                        index = podcast.playlist.indexOf( id );
                    if ( index != -1 ) {
                        boolean autoplay = intent.getBooleanExtra( "com.alroria.maha.extra.AUTOPLAY", false );

                        // Only downloads asked for with autoplay start playback: the playlist goes
                        // to the service, PLAY is sent with the found index, and bindAudioService
                        // is called, which does nothing if the service is already bound or
                        // binding.
                        if ( autoplay ) {
                            if ( podcast.audioService != null ) {
                                podcast.audioService.setPlaylist( podcast.playlist );
                                podcast.audioService.setPlayerType( 2 );
                                podcast.audioService.setAutoPlay( true );
                            }
                            final Intent playIntent = new Intent( "com.alroria.maha.audio.action.PLAY", null, activity, AudioService.class );
                            playIntent.putExtra( "com.alroria.maha.extra.TRACK_INDEX", index );
                            playIntent.putExtra( "com.alroria.maha.extra.PLAYER_TYPE", 2 );
                            activity.startService( playIntent );
                            activity.bindAudioService();
                        }
                    }
                }
            } else if ( "com.alroria.maha.AudioCache.broadcast.DELETED".equals( action ) ) {
                // The deletion toast appears only when the removed file belongs to a track of this
                // playlist.
                String id = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
                if ( id != null && id.length() > 0 ) {
                    if ( podcast.playlist != null ) {
                        int index = podcast.playlist.indexOf( id );
                        if ( index != -1 ) {
                            Toast.makeText( activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
            } else if ( "com.alroria.maha.AudioCache.broadcast.LOADED".equals( action ) ) {
                String filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
                // Only the load of this screen's own cache file starts the cache task and redraws
                // the rows.
                if ( filename != null && filename.equals( "Podcast14110_cache.dat" ) ) {
                    Podcast14110.startCacheLoad( podcast );
                    BaseAdapter adapter = ( BaseAdapter ) podcast.getListAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            } else if ( "com.alroria.maha.AudioCache.broadcast.CANCELLED".equals( action ) ) {
            } else if ( "com.alroria.maha.AudioCache.broadcast.ERROR".equals( action ) ) {
                // Service error text is shown as is, and an empty or missing message shows
                // nothing.
                String message = intent.getStringExtra( "com.alroria.maha.extra.ERROR_MESSAGE" );
                if ( message != null && message.length() > 0 ) {
                    Toast.makeText( activity, message, Toast.LENGTH_LONG ).show();
                }
            }
        }
    }

    /**
     * Registered in onStart like the other receivers; both recognised actions fall into empty
     * branches, so receiving them has no effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Podcast14110 podcast;

        public SetRingtoneReceiver(final Podcast14110 activity) {
            this.podcast = activity;
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            if ( "com.alroria.maha.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if ( "com.alroria.maha.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    final void bindAudioService() {
        // audioConnecting is set before bindService, so a second call made before the connection
        // callback does not bind again.
        if ( ! audioBound && ! audioConnecting ) {
            audioConnecting = true;
            final Intent playIntent = new Intent( "com.alroria.maha.audio.action.START", null, Podcast14110.this, AudioService.class );
            playIntent.putExtra( "com.alroria.maha.extra.PLAYER_TYPE", 2 );
            bindService( playIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE );
        }
    }

    /**
     * Makes a track current and starts it through the service, passing any saved cache progress as
     * the start position. The item is read through the list adapter, so a list adapter must
     * already be set; without a service nothing is started.
     */
    final void playTrack( int index ) {
        // The index is set even when the item lookup or the service check below fails, so the
        // list's current row still changes.
        if ( playlist != null )
            playlist.setCurrentIndex( index );

        AudioItem item = (AudioItem) getListAdapter().getItem( index );
        if ( item != null && audioService != null ) {
            audioService.setPlaylist( playlist );

            audioService.setPlayerType( 2 );
            audioService.setAutoPlay( true );

            final Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.alroria.maha.extra.TRACK_INDEX", index );

            if ( audioCacheService != null ) {
                // A result of 0 or more is sent as SEEK_TO, so playback resumes there; a negative
                // result leaves the extra out and the track starts from its beginning.
                int seek = audioCacheService.getProgress( item.getUri() );
                if ( seek >= 0 )
                    playIntent.putExtra( "com.alroria.maha.extra.SEEK_TO", seek );
            }

            startService( playIntent );

            // Dropping the cached view makes the next showTrackTitle look it up again.
            trackTitleView = null;

            // Binds with the same play intent when no bind has finished yet; unlike
            // bindAudioService this path does not check audioConnecting.
            if ( ! audioBound ) {
                audioConnecting = true;
                bindService( playIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE );
            }
        }
    }

    /**
     * Forwards AudioService broadcasts to the screen, but only while this screen's playlist is the
     * service's playlist; otherwise they are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        final Podcast14110 podcast;

        public AudioServiceReceiver(final Podcast14110 activity) {
            this.podcast = activity;
        }

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( ! podcast.isCurrentPlaylistPlaying() )
                return;
            if ( "com.alroria.maha.broadcast.STATE_CHANGED".equals( action ) ) {
                BaseAdapter adapter = ( BaseAdapter ) podcast.getListAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            } else if ( "com.alroria.maha.broadcast.POSITION_CHANGED".equals( action ) ) {
                if ( seekBar != null ) {
                    // A missing extra counts as position 0, and the seek bar and the time text are
                    // set from the same value, formatted by TimeFormat for the text.
                    int position = intent.getIntExtra( "com.alroria.maha.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );
                    updateCurrentTimeText( podcast, TimeFormat.formatTime( position ) );
                }
            } else if ( "com.alroria.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            } else if ( "com.alroria.maha.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if ( "com.alroria.maha.broadcast.ERROR".equals( action ) ) {
                // Service errors replace the title text, which also stores them in statusText.
                String text = intent.getStringExtra( "com.alroria.maha.extra.ERROR_MESSAGE" );
                if ( text != null ) {
                    podcast.showTrackTitle( text );
                }
            }
        }
    }

    // Carries the service's current track and playback state over to a freshly loaded playlist
    private static void syncPlaylistWithService( Podcast14110 activity, Playlist newPlaylist ) {
        // Nothing happens without a service or a new playlist.
        if ( activity.audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                // When the service's playlist still matches the old one held here, no index work
                // is done; otherwise the service's list has to be the same playlist as the new
                // one, or the method returns without touching the service.
                if ( ! servicePlaylist.matches( activity.playlist ) ) {
                    if ( ! servicePlaylist.isSame( newPlaylist ) )
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the service's current
                    // item; if not, the current item is searched in the new list first as an item
                    // and then by URI. For example, when the current item sits at index 5 of the
                    // new list, indexOf returns 5 and that becomes current.
                    if ( index == -1 || ! AudioItem.isSame( servicePlaylist.getItem( index ), activity.audioService.getCurrentItem() ) ) {
                        AudioItem current = activity.audioService.getCurrentItem();
                        if ( current != null ) {
                            index = newPlaylist.indexOf( current );
                            if ( index == -1 )
                                index = newPlaylist.indexOf( current.getUri() );
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or any other index the new playlist rejects leaves its
                    // current index as it was.
                    if ( newPlaylist.isValidIndex( index ) )
                        newPlaylist.setCurrentIndex( index );
                }
                // The playback state is copied whenever the service has a playlist, even when no
                // index was recomputed.
                newPlaylist.setPlaybackState( activity.audioService.getState() );
            }
            // Also reached when the service had no playlist, so the new playlist becomes the
            // service's in that case too.
            activity.audioService.setPlaylist( newPlaylist );
            activity.audioService.setPlayerType( 2 );
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI, and a file at the path the service
     * gives for that URI.
     */
    final boolean isCachedFilePresent( String uri ) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File( audioCacheService.getPath( uri ) ).exists();
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int soundType ) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException( "Invalid type: " + soundType );
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and, for a ringtone, that the device has
     * telephony. Each failed check ends with its own toast; otherwise SetRingtoneService gets the
     * item, the playlist id as folder, and the sound type.
     */
    private void setAsSound( int which, int soundType ) {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) )  {
            if ( playlist != null ) {
                AudioItem item = null;
                if ( playlist.isValidIndex( which ) )
                    item = playlist.getItem( which );

                if ( item != null ) {
                    if ( item.getTrackType().isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as telephony being present; only a
                        // phone type of NONE disables it, and that blocks only the ringtone type.
                        boolean isTelephonyEnabled = ! (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if ( ! isTelephonyEnabled && soundType == RingtoneManager.TYPE_RINGTONE ) {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        } else {
                            final Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.alroria.maha.SetRingtoneService.AUDIO_ITEM", item );
                            intent.putExtra( "com.alroria.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getId() );
                            intent.putExtra( "com.alroria.maha.SetRingtoneService.RINGTONE_TYPE", soundType );
                            startService( intent );
                        }
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Builds the plain-text share intent. With a ready service the text is the now-playing title
     * (unless it equals the no-track text) followed by the item URI; otherwise it comes from the
     * playlist's current item through describeTrack. When neither gives any text, the app title
     * from the theme is used.
     */
    private Intent createShareIntent() {
        String shareText = "";

        if ( audioService != null && audioService.isReady() ) {
            String trackTitle = audioService.getNowPlayingText();
            if ( trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals( getString( R.string.no_track) ) )
                shareText = getString( R.string.listening_to, trackTitle );
            AudioItem item = audioService.getCurrentItem();
            if ( item != null ) {
                // A space goes in only when a title came before the URI; with no usable title the
                // text is just the URI.
                if ( shareText.length() > 0 )
                    shareText += " ";
                shareText += item.getUri();
            }
        } else {
            // Without a ready service, a current index of -1 leaves the text empty so the theme
            // title is used.
            if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                AudioItem item = playlist.getCurrentItem();
                shareText = describeTrack( item );
            }
        }

        if ( shareText.length() == 0 ) {
            String appTitle = ThemeUtils.getThemeTitle( this, themeId );
            shareText = getString( R.string.listening_to, appTitle );
        }

        Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * Builds the share text for one track. Example: title T, artist A, no album, and a date gives
     * "T (A, <date>) <uri>" inside the listening-to string. Without a title only the URI is used,
     * and a null item gives an empty name that is still wrapped in that string.
     */
    private String describeTrack( AudioItem item ) {
        String trackName = "";
        if ( item != null ) {
            String name = item.getTitle();
            if ( name != null && name.length() > 0 ) {
                String album  = item.getAlbum();
                String artist = item.getArtist();
                String year   = item.getDate();

                boolean hasAlbum  = album  != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear   = year   != null && year.length() > 0;

                // The brackets are added only when at least one of album, artist or date is
                // present, and the parts present are joined with ", ".
                if ( hasAlbum || hasArtist || hasYear ) {
                    name += " (";
                    if ( hasAlbum ) {
                        name += album;
                        if ( hasArtist )
                            name += ", " + artist;
                        if ( hasYear )
                            name += ", " + DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE );
                    } else if ( hasArtist ) {
                        name += artist;
                        if ( hasYear )
                            name += ", " + DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE );
                    } else if ( hasYear ) {
                        name += DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE );
                    }
                    name += ")";
                }
                // The title is non-empty here, so a space always separates it from the URI.
                trackName = ( name.length() > 0 ? name + " " : name ) + item.getUri();
            } else {
                name = item.getUri();
                if ( name != null && name.length() > 0 )
                    trackName = item.getUri();
            }
        }
        return getString( R.string.listening_to, trackName );
    }

    /**
     * Gives OFF in every case, so loaded playlists get OFF and the repeat indicator always moves
     * on to ONE_TRACK.
     */
    private static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Yields SEQUENTIAL; expandPlaylist, the direct resource build and the playlist receiver all
     * take their playlist mode from here.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.getShuffleMode();
            else if ( audioService != null )
                mode = audioService.getPlaylistMode();
            else
                mode = PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the repeat mode to the service and the playlist, whichever exist, stores its name
     * under "REPEAT_MODE" in a shared preferences file, and shows a toast only for non-empty text.
     * The menu paths pass null, so they change the mode without a toast.
     */
    private void setRepeatMode( RepeatMode repeatMode, String toastText ) {
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );
        if ( playlist != null )
            playlist.setRepeatMode( repeatMode );

        SharedPreferences prefs = getSharedPreferences( "com.alroria.maha.SoundBoardActivity", MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                // commit writes at once, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 ) {
            if ( toastText != null && toastText.length() > 0 ) {
                if ( toast == null )
                    toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                if ( toast != null ) {
                    toast.setText( toastText );
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the first visible row and its pixel offset, so that setSelectionFromTop in
     * updateListAdapter puts that row back at the same place. For example, row 7 scrolled up by 30
     * pixels is stored as index 7 and top -30. The playlist's playback state and current index are
     * stored as well.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View first = getListView().getChildAt( 0 );
        // An empty list has no child view, so the offset falls back to 0.
        int top = first == null ? 0 : first.getTop();
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putInt( "listIndex", index );
                editor.putInt( "listTop", top );
                if ( playlist != null ) {
                    editor.putString( "playerState", playlist.getPlaybackState().name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onClick( View v ) {
        if ( v != null ) {
            int id = v.getId();
            // Play hands this playlist to the service and starts the current index, or index 0
            // when there is no playlist.
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.setPlayerType( 2 );
                    final Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    playIntent.putExtra( "com.alroria.maha.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex() );
                    playIntent.putExtra( "com.alroria.maha.extra.PLAYER_TYPE", 2 );
                    startService( playIntent );
                }
            } else if ( id == R.id.pause ) {
                if ( audioService != null )
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            } else if ( id == R.id.stop ) {
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            } else if ( id == R.id.prev ) {
                // When this playlist is the service's, the service moves to the previous track;
                // otherwise only the local current index moves and the rows are redrawn.
                if ( isCurrentPlaylistPlaying() ) {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        BaseAdapter adapter = ( BaseAdapter ) getListAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( id == R.id.next ) {
                // Same split as previous: the service moves while this playlist is the service's,
                // and otherwise only the local index advances, as a manual advance.
                if ( isCurrentPlaylistPlaying() ) {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                } else {
                    if ( playlist != null ) {
                        playlist.next( AdvanceMode.MANUAL );
                        BaseAdapter adapter = ( BaseAdapter ) getListAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( id == R.id.indicator_shuffle_box ) {
                if ( getShuffleMode() == PlaylistMode.SEQUENTIAL ) {
                    getString( R.string.audio_shuffle_is_on );
                } else {
                    getString( R.string.audio_shuffle_is_off );
                }
            } else if ( id == R.id.indicator_repeat_box ) {
                // The next mode depends on getRepeatMode; from OFF it becomes ONE_TRACK with the
                // repeating-current-song toast.
                switch ( getRepeatMode() ) {
                    case OFF:
                        setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hooks run before super, so they see the press before the activity handles it.
        LifecycleHooks.onBackPressed( this );
        super.onBackPressed();
    }

    /**
     * Runs the action of the chosen context item. The item id is the list row given in
     * onCreateContextMenu, and listOffset turns it back into a playlist index; an id of -1 and
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected( android.view.MenuItem item ) {
        Intent shareIntent = null;
        int itemId = item.getItemId();
        if ( itemId == -1 )
            return super.onContextItemSelected( item );

        int index = itemId + listOffset;
        switch ( item.getGroupId() ) {
            // The three set-as-sound groups act only when their enabled flags are set.
            case SET_RINGTONE_CONTEXT_GROUP_ID:
                if ( ringtoneEnabled )
                    setAsSound( index, RingtoneManager.TYPE_RINGTONE );
                break;
            case SET_NOTIFICATION_CONTEXT_GROUP_ID:
                if ( notificationEnabled )
                    setAsSound( index, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case SET_ALARM_CONTEXT_GROUP_ID:
                if ( alarmEnabled )
                    setAsSound( index, RingtoneManager.TYPE_ALARM );
                break;
            case SHARE_TRACK_CONTEXT_GROUP_ID:
                // Shares the chosen track rather than the one playing, using the same text as the
                // share menu, with the theme title as fallback.
                if ( contextShareEnabled ) {
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem( index );
                        if ( track != null ) {
                            String shareText = describeTrack( track );
                            if ( shareText.length() == 0 )
                                shareText = getString( R.string.listening_to, ThemeUtils.getThemeTitle( this, themeId ) );
                            shareIntent = new Intent( Intent.ACTION_SEND );
                            shareIntent.setType( "text/plain" );
                            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( shareIntent != null )
                        startActivity( shareIntent );
                }
                break;
            // Stores the track and opens the progress dialog; onPrepareDialog then starts the
            // loader for trackInfoItem.
            case TRACK_INFO_CONTEXT_GROUP_ID:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null ) {
                        trackInfoItem = track;
                        showDialog( PROGRESS_DIALOG );
                    }
                }
                break;
            // Download and then play: a bound cache service gets requestDownload, otherwise a
            // DOWNLOAD intent with AUTOPLAY true is sent. The cache receiver starts playback when
            // the download broadcast carries AUTOPLAY true. Live streams and tracks that cannot be
            // streamed are skipped.
            case CACHE_CONTEXT_GROUP_ID:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null && track.isStreamable() && ! track.getTrackType().isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.requestDownload( track.getUri(), false, true );
                        } else {
                            Intent downloadIntent = new Intent( "com.alroria.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.alroria.maha.extra.FROM_URI", track.getUri() );
                            downloadIntent.putExtra( "com.alroria.maha.extra.AUTOPLAY", true );
                            startService( downloadIntent );
                        }
                    }
                }
                break;
            // Same as the download-and-play case, but the request and the intent both turn
            // autoplay off, so the file is only stored.
            case CACHE_AND_SAVE_CONTEXT_GROUP_ID:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null && track.isStreamable() && ! track.getTrackType().isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.requestDownload( track.getUri(), false, false );
                        } else {
                            Intent downloadIntent = new Intent( "com.alroria.maha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.alroria.maha.extra.FROM_URI", track.getUri() );
                            downloadIntent.putExtra( "com.alroria.maha.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_CONTEXT_GROUP_ID:
                // Cancelling needs a bound cache service; without one nothing happens.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null )
                        audioCacheService.cancelDownload( track.getUri() );
                }
                break;
            // Streaming and plain play both go through playTrack, which reuses any saved cache
            // progress.
            case STREAMING_CONTEXT_GROUP_ID:
                playTrack( index );
                break;
            case PLAY_CONTEXT_GROUP_ID:
                playTrack( index );
                break;
            case PAUSE_PLAYBACK_CONTEXT_GROUP_ID:
                // Pause and stop act only on the row that is current in the service's own
                // playlist, so they never stop some other playlist.
                if ( audioService != null && playlist != null && playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrent( index ) ) {
                    audioService.setPlayerType( 2 );
                    audioService.setAutoPlay( true );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;
            case STOP_PLAYBACK_CONTEXT_GROUP_ID:
                if ( audioService != null && playlist != null && playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrent( index ) ) {
                    audioService.setPlayerType( 2 );
                    audioService.setAutoPlay( true );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            case REWIND_PLAYBACK_CONTEXT_GROUP_ID:
                if ( audioService != null && playlist != null ) {
                    boolean rewound;
                    // For the track now playing, the service seeks to 0 and the saved cache
                    // progress is reset; for any other track only the saved progress is reset. The
                    // rows are redrawn only when one of these happened.
                    if ( playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrent( index ) ) {
                        audioService.setPlayerType( 2 );
                        audioService.setAutoPlay( true );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                            audioCacheService.setProgress( playlist.getTrackId( index ), 0 );
                        rewound = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setProgress( playlist.getTrackId( index ), 0 );
                        rewound = true;
                    } else {
                        rewound = false;
                    }
                    if ( rewound ) {
                        BaseAdapter adapter = ( BaseAdapter ) getListAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case DELETE_CACHED_FILE_CONTEXT_GROUP_ID:
                if ( playlist != null ) {
                    AudioItem track = playlist.getItem( index );
                    if ( track != null ) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent asks the service to do it.
                        if ( audioCacheService != null ) {
                            audioCacheService.removeCachedFile( track.getUri() );
                        } else {
                            Intent deleteIntent = new Intent( "com.alroria.maha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.alroria.maha.extra.FROM_URI", track.getUri() );
                            startService( deleteIntent );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Sets up the layout, theme, action bar and context menu, restores saved dialog and refresh
     * state, and then picks where the playlist comes from: an already running manager load, a new
     * load request, or a direct build from resources.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.audio_list );

        if ( themeId == -1 )
            themeId = ThemeUtils.getThemeId( this );

        ActionBar bar = getSupportActionBar();
        if ( bar != null ) {
            ThemeUtils.styleActionBar( bar, false, listStyler.getStyle( this, "list" ) );
            ThemeUtils.applyTheme( this, bar, themeId );
        }

        ListView listView = getListView();

        registerForContextMenu( listView );

        backgroundImage = (ImageView) findViewById( R.id.background_image );
        if ( backgroundImage != null )
            ImageUtils.loadImage( backgroundImage, getResources(), R.drawable.podcast14110_background_image );

        View frostingView = findViewById(R.id.background_frosting);
        if ( frostingView != null )
            frostingView.setBackgroundColor( 0x7F333333 );

        // Becomes true when the track info dialog was showing or a lookup was pending before the
        // restart, which changes the maximum age asked for below.
        boolean showingTrackInfoSaved = false;
        
        if ( savedInstanceState != null ) {
            showingTrackInfoSaved = showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null )
                showingTrackInfoSaved = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // The saved status text is shown again right away; when it is null the title view
            // keeps its layout text.
            if ( statusText != null )
                showTrackTitle( statusText );

            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        needsListSync = false;
        // When the manager is already busy, no second request is started, and the running load's
        // broadcast delivers the playlist.
        if ( ! Podcast14110_PlaylistManager.isLoading( this ) ) {
            // Expandable means the tracks come through the manager, so the refresh item is needed
            // and a load is started; otherwise the playlist is built here and shown at once.
            playlistExpandable = Playlist.isExpandable( this, R.array.Podcast14110_track_types, R.array.Podcast14110_track_files );
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // A max age of 0 is passed instead of one day while the track info dialog is
                // showing or was being fetched before a restart.
                loadPlaylistWithMaxAge(
                        ! showingTrackInfo && ! showingTrackInfoSaved ?
                                DateUtils.DAY_IN_MILLIS :
                                0 );
            } else {
                playlist = new PlaylistBuilder( this )
                        .setId( "Podcast14110/podcast_playlist_495744_495624_14110" )
                        .setResources( this, R.array.Podcast14110_track_files,
                                R.array.Podcast14110_track_titles,
                                R.array.Podcast14110_track_descriptions,
                                R.array.Podcast14110_track_types )
                        .setExpandMode( ExpandMode.MANUAL )
                        .setPlaylistMode( getShuffleMode() )
                        .setRepeatMode( RepeatMode.OFF )
                        .setEpisodeActivity( "com.alroria.maha.Podcast14110_Episode" )
                        .build();
                updateListAdapter( listView );
            }
        } else {
            // On a fresh start the flags are computed from resources; after a restore the saved
            // values are kept. A running expand shows the spinner, which waits in progressPending
            // if the menu does not exist yet.
            if ( savedInstanceState == null )
                refreshNeeded = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast14110_track_types, R.array.Podcast14110_track_files );
            if ( Podcast14110_PlaylistManager.isExpanding( this ) )
                showRefreshProgress();
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout contentLayout = (LinearLayout) findViewById( R.id.contentLayout );
        LifecycleHooks.setup( this, contentLayout );

        AppInitializer.initialize( this );

        Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        // The rotation is read once, at creation.
        if ( display != null )
            displayRotation = display.getRotation();
    }

    /**
     * Builds the long-press menu for one row. Every item gets the row position as its id, so
     * onContextItemSelected must add listOffset again. Items are added only for a valid index, and
     * those that depend on the cache only while the cache service is bound.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu, v, menuInfo );
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if ( playlist != null && playlist.isValidIndex( index ) ) {
            AudioItem item = playlist.getItem( index );
            if ( item != null) {
                menu.setHeaderTitle( item.getTitle() );
                menu.add( TRACK_INFO_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( audioCacheService != null ) {
                // A track can be cached only if it is streamable, not local, and not already in
                // the cache; every branch below uses this split.
                boolean canCache = item != null && item.isStreamable() && ! item.isLocal() && !audioCacheService.isCached( item.getUri() );
                if ( canCache ) {
                    if ( downloadEnabled ) {
                        String trackId = item.getUri();
                        CacheState status;
                        // The download items are hidden while the track is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        boolean canPlayAndDownload =
                                audioCacheService != null &&
                                ( status = audioCacheService.getStatus( trackId ) ) != CacheState.QUEUED &&
                                status != CacheState.DOWNLOADING &&
                                status != CacheState.DOWNLOADED &&
                                status != CacheState.PLAYING;
                        if ( canPlayAndDownload ) {
                            if ( audioCacheService.getStatus( item.getUri() ) != CacheState.STREAMING )
                                menu.add( CACHE_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_download_and_play );
                            menu.add( CACHE_AND_SAVE_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_download );
                        }
                    }

                    String trackId = item.getUri();
                    // Cancel appears only during an active download.
                    boolean canCancel =
                            audioCacheService != null &&
                            audioCacheService.getStatus( trackId ) == CacheState.DOWNLOADING;
                    if ( canCancel )
                        menu.add( CANCEL_DOWNLOAD_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_cancel_download );

                    trackId = item.getUri();
                    CacheState streamStatus;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream =
                            audioCacheService != null &&
                                    ( streamStatus = audioCacheService.getStatus( trackId ) ) != CacheState.STREAMING &&
                                    streamStatus != CacheState.DOWNLOADING &&
                                    streamStatus != CacheState.DOWNLOADED &&
                                    streamStatus != CacheState.PLAYING;
                    if ( canStream )
                        menu.add( STREAMING_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_stream );
                    // Pause and stop apply only to the row that is current in the service's
                    // playlist: pause while playing, stop while playing or paused, and rewind when
                    // the service position is past 0. Any other row gets rewind only when the
                    // cache holds saved progress above 0.
                    boolean canStopOrPause = ( audioService != null && playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrent( index ) ); 
                    if ( canStopOrPause && audioService.isPlaying() )
                        menu.add( PAUSE_PLAYBACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_pause );
                    if ( canStopOrPause && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                        menu.add( STOP_PLAYBACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_stop );
                        if ( audioService != null && audioService.getPosition() > 0 )
                            menu.add( REWIND_PLAYBACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_rewind );
                    } else if ( audioCacheService.getProgress( item.getUri() ) > 0 ) {
                        menu.add( REWIND_PLAYBACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_rewind );
                    }
                } else {
                    boolean canStopOrPause = ( audioService != null && playlist.isSame( audioService.getPlaylist() ) && playlist.isCurrent( index ) ); 
                    // For tracks that are cached, local or not streamable, the playlist's stored
                    // playback state is used; Play is offered unless the row is the current one
                    // and is playing.
                    PlaybackState state = playlist.getPlaybackState();
                    boolean canPlay = ( ! canStopOrPause || state != PlaybackState.Playing );
                    if ( canPlay )
                        menu.add( PLAY_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_play );
                    if ( canStopOrPause ) {
                        if ( state == PlaybackState.Playing || state == PlaybackState.Preparing )
                            menu.add( PAUSE_PLAYBACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_pause );
                        if ( state != PlaybackState.Stopped )
                            menu.add( STOP_PLAYBACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_stop );
                        if ( audioService != null && audioService.getPosition() > 0 )
                            menu.add( REWIND_PLAYBACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_rewind );
                    } else {
                        if ( audioCacheService.getProgress( item.getUri() ) > 0 )
                            menu.add( REWIND_PLAYBACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_rewind );
                    }       
                    // Delete is offered only for tracks the cache reports as cached.
                    if ( item != null && audioCacheService.isCached( item.getUri() ) )
                        menu.add( DELETE_CACHED_FILE_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_delete );                            
                }
            }

            // Share is added to every valid row, whatever its cache state.
            if ( contextShareEnabled ) {
                menu.add( SHARE_TRACK_CONTEXT_GROUP_ID, info.position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Creates the row adapter on first use, and later just gives it the current playlist and, when
     * bound, the cache service. Each call then scrolls back to the position saved by
     * saveListPosition, which is row 0 at offset 0 when nothing was saved.
     */
    private void updateListAdapter( ListView listView ) {
        if ( listView != null ) {
            if ( getListAdapter() == null ) {
                setListAdapter( new PlaylistRowAdapter( this, playlist, audioCacheService ) );
            } else {
                PlaylistRowAdapter adapter = ( PlaylistRowAdapter ) getListAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist( playlist );
                    // With no cache service the adapter keeps its previous cache store; only
                    // onStop clears it.
                    if ( audioCacheService != null )
                        adapter.setCacheStore( audioCacheService );
                }
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                int index = prefs.getInt( "listIndex", 0 );
                int top   = prefs.getInt( "listTop", 0 );
                getListView().setSelectionFromTop( index, top );
            }

            // A pending list sync starts track 0 when the service is stopped, or when it is paused
            // on some other playlist, and then the flag is cleared whether or not playback
            // started.
            if ( needsListSync && playlist != null && audioService != null ) {
                boolean isCurrentPlaylistPlaying = playlist.isSame( audioService.getPlaylist() );

                if ( audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying )
                    playTrack( 0 );
                needsListSync = false;
            }
        }
    }

    /**
     * Builds the three managed dialogs. Cancelling the progress dialog drops the pending item and
     * cancels the loader, so no late result is shown. Closing the track info dialog by OK or by
     * cancel clears all fetched fields, so a restart will not show it again.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {

        Dialog dialog = null;
        switch ( id ) {
            case PLAYBACK_ERROR_DIALOG:
                dialog = DialogFactory.createDialog( this );
                break;
            case PROGRESS_DIALOG:
                {
                    ProgressDialog progressDialog = new ProgressDialog( this );
                    dialog = progressDialog;
                    progressDialog.setMessage( getString( R.string.getting_track_info ) );
                    progressDialog.setIndeterminate( true );
                    progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            trackInfoItem = null;
                            if ( trackInfoLoadTask != null ) {
                                trackInfoLoadTask.cancel( true );
                                trackInfoLoadTask = null;
                            }
                        }
                 } );
                }
                break;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                                trackInfoTitle = null;
                                trackInfoAlbum = null;
                                trackInfoArtist = null;
                                trackInfoYear = null;
                                trackInfoShoutcast = null;
                                trackInfoDescription = null;
                                if ( trackInfoLoadTask != null ) {
                                    trackInfoLoadTask.cancel( true );
                                    trackInfoLoadTask = null;
                                }
                                trackInfoItem = null;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                                trackInfoTitle = null;
                                trackInfoAlbum = null;
                                trackInfoArtist = null;
                                trackInfoYear = null;
                                trackInfoShoutcast = null;
                                trackInfoDescription = null;
                                if ( trackInfoLoadTask != null ) {
                                    trackInfoLoadTask.cancel( true );
                                    trackInfoLoadTask = null;
                                }
                                trackInfoItem = null;
                            }
                        } )
                    .create();
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate( R.menu.podcast_list_options_menu, menu );
        // With sharing on, the share provider gets a history file and a share intent built when
        // the menu is created.
        if ( shareMenuEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
                if ( actionProvider != null ) {
                    actionProvider.setShareHistoryFileName( "share_history.xml" );
                    actionProvider.setShareIntent( createShareIntent() );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        ThemeUtils.addMenuItems( inflater, menu, true );
        // The refresh item is kept only when refreshNeeded is true; a spinner asked for earlier is
        // applied now that the item exists.
        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressPending ) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onDestroy() {
        // Hooks run before super, then the running loader is cancelled and the service and
        // background references are released.
        LifecycleHooks.onDestroy( this );
        super.onDestroy();

        if ( trackInfoLoadTask != null ) {
            trackInfoLoadTask.cancel( true );
            trackInfoLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if ( backgroundImage != null ) {
            // Clearing both drawables lets the background bitmap be freed along with the activity.
            backgroundImage.setImageDrawable( null );
            backgroundImage.setBackgroundDrawable( null );
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the tapped row; CLEAR_TOP brings back an episode screen already
     * in the back stack instead of stacking a new one.
     */
    @Override
    protected void onListItemClick( ListView l, View v, int position, long id ) {
        int index = position + listOffset;

        if ( index >= 0 ) {
            final Intent intent = new Intent( this, Podcast14110_Episode.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intent.putExtra( "TRACK_INDEX", index );
            // The playlist goes through the manager's static slot, as before every episode launch
            // here, and the launch itself runs through LifecycleHooks.runPending.
            Podcast14110_PlaylistManager.setCachedPlaylist( playlist );
            LifecycleHooks.runPending( this, new Runnable() {
                @Override
                public void run() {
                    Podcast14110.this.startActivity( intent );
                }
            } );
        }

        super.onListItemClick( l, v, position, id );
    }

    /**
     * Cases not handled here, including both shuffle items, fall through to
     * ThemeUtils.handleMenuItem and then to super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean itemHandled = true;

        switch( item.getItemId() ) {
            case R.id.share:
                startActivity( createShareIntent() );
                break;
            case R.id.goto_current_track:
                if ( playlist != null && audioService != null ) {
                    boolean playing = playlist.isSame( audioService.getPlaylist() );
                    int index = playlist.getCurrentIndex();
                    // The episode screen opens only when this playlist is the service's and has a
                    // current index; otherwise a no-current-track toast is shown.
                    if ( playing && index != -1 ) {
                        final Intent intent = new Intent( this, Podcast14110_Episode.class );
                        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        intent.putExtra( "TRACK_INDEX", index );
                        Podcast14110_PlaylistManager.setCachedPlaylist( playlist );
                        startActivity( intent );
                    } else {
                        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                break;
            case R.id.shuffle_mode_on:
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item is left to the theme and
                // super handlers.
                if ( playlist != null )
                    setRepeatMode( RepeatMode.OFF, null );
                else
                    itemHandled = false;
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                else
                    itemHandled = false;
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                else
                    itemHandled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the adapter update after the expand puts
                // the list back where it was.
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                break;
            case R.id.preferences:
                startActivity( new Intent( this, PodcastPreferences.class ) );
                break;
            default:
                itemHandled = false;
                break;
        }

        return itemHandled || ThemeUtils.handleMenuItem( this, item ) || super.onOptionsItemSelected( item );
    }

    @Override
    protected void onPause() {
        // The hooks run before super, and the list position is saved after it.
        LifecycleHooks.onPause( this );

        super.onPause();

        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Runs on every show of a managed dialog. For the track info dialog each section appears only
     * when its text is non-empty, and for the progress dialog it starts the lookup that suits the
     * track.
     */
    @Override
    protected void onPrepareDialog( int id, final Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        if ( id == TRACK_INFO_DIALOG ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView title = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( title != null ) {
                    // A missing or empty title shows the no-title text rather than hiding the row.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        title.setText( trackInfoTitle );
                    else
                        title.setText( getString( R.string.track_has_no_title ) );
                }
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine    = trackInfoView.findViewById( R.id.artist_line );
                TextView artist    = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artist != null ) {
                        artist.setText( trackInfoArtist );
                        artist.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artist != null )
                        artist.setVisibility( View.GONE );
                }
                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine    = trackInfoView.findViewById( R.id.album_line );
                TextView album    = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( album != null ) {
                        album.setText( trackInfoAlbum );
                        album.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( album != null )
                        album.setVisibility( View.GONE );
                }
                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine    = trackInfoView.findViewById( R.id.year_line );
                TextView year    = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( year != null ) {
                        year.setText( trackInfoYear );
                        year.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( year != null )
                        year.setVisibility( View.GONE );
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine    = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcast    = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcast != null ) {
                        shoutcast.setText( trackInfoShoutcast );
                        shoutcast.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcast != null )
                        shoutcast.setVisibility( View.GONE );
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine    = trackInfoView.findViewById( R.id.description_line );
                TextView description    = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( description != null ) {
                        description.setText( trackInfoDescription );
                        description.setVisibility( View.VISIBLE );

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // The scroll is posted because the text was only just set and the view
                            // has not been laid out yet.
                            scrollView.post( new Runnable() {
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( description != null )
                        description.setVisibility( View.GONE );
                }
            }
        } else if ( id == PROGRESS_DIALOG ) {
            final AudioItem item = trackInfoItem;
            if ( item != null ) {
                // Live streams are queried by StreamInfoTask, asset tracks by AssetInfoTask with
                // an asset file descriptor, and other tracks by RemoteInfoTask with their URI; the
                // task is stored so the dialogs and onDestroy can cancel it.
                if ( item.getTrackType().isLiveStream() ) {
                    StreamInfoListener callback = new StreamInfoListener( this, item );

                    StreamInfoTask task = new StreamInfoTask( callback );
                    trackInfoLoadTask = task;

                    task.execute( item.getUri() );
                } else {
                    TrackInfoListener callback = new TrackInfoListener( this, item );

                    if ( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask( callback );
                        trackInfoLoadTask = task;
                        try {
                            String filename = item.getUri();
                            // The playlist may still be loading after a rotation; its id is the
                            // one this screen always builds it with.
                            String folder = playlist != null ? playlist.getId() : "Podcast14110/podcast_playlist_495744_495624_14110";
                            // An empty folder leaves just the file name; otherwise the path is
                            // folder, slash, and file name, for example the playlist id followed
                            // by "/ep1.mp3".
                            String assetPath = folder != null && ! "".equals( folder ) ? folder + "/" + filename : filename;
                            task.execute( getAssets().openFd( assetPath ) );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoLoadTask = null;
                            trackInfoItem = null;
                            if ( uiHandler != null ) {
                                uiHandler.post( new Runnable() {
                                     public void run() {
                                         Podcast14110.this.removeDialog( PROGRESS_DIALOG );
                                         Podcast14110.this.showDialog( PLAYBACK_ERROR_DIALOG );
                                     }
                                } );
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask( callback );
                        trackInfoLoadTask = task;
                        task.execute( item.getUri() );
                    }
                }
            } else {
                // No item is pending, for example after the progress dialog was cancelled, so the
                // dialog is removed and a toast is shown.
                if ( uiHandler != null ) {
                    uiHandler.post( new Runnable() {
                        public void run() {
                            Podcast14110.this.removeDialog( PROGRESS_DIALOG );
                            Toast.makeText( Podcast14110.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    } );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Shown under the same test the item's handler uses: this playlist is the service's and
        // has a current index.
        MenuItem item = menu.findItem( R.id.goto_current_track );
        if ( item != null ) {
            if ( playlist != null && audioService != null ) {
                boolean playing = playlist.isSame( audioService.getPlaylist() );
                int index = playlist.getCurrentIndex();
                item.setVisible( playing && index != -1 );
            } else {
                item.setVisible( false );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Only expandable playlists reload here. After an EXPANDED status the playlist is expanded
     * again, after SAVED it is loaded with a maximum age of one day, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            LifecycleHooks.onRestart();
        
            PlaylistStatus status = Podcast14110_PlaylistManager.getStoredStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylistWithMaxAge( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // Held until onResume, so the list state is applied after the adapter may have been set up
        // again.
        listState = savedInstanceState.getParcelable( "listState" );
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( listState != null ) {
            getListView().onRestoreInstanceState( listState );
            listState = null;
        }
        LifecycleHooks.onResume( this );
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the dialog fields and the refresh flags under the keys onCreate reads.
     * The track info scroll offset is read from the view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle savedInstanceState ) {
        super.onSaveInstanceState( savedInstanceState );
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable( "listState", listState );
        if ( trackInfoItem != null )
            savedInstanceState.putParcelable( "GettingTrackInfo", trackInfoItem );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", progressPending );
        savedInstanceState.putBoolean( "NeedRefreshAction", refreshNeeded );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        savedInstanceState.putString( "StatusText", statusText );
    }

    /**
     * Binds both services, loads the play mode, and registers the four receivers; onStop reverses
     * each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHooks.onStart( this );

        ThemeUtils.updateActionBar( getSupportActionBar(), themeId );

        playerType = PodcastPreferences.getDefaultPlayMode( this );

        bindAudioService();

        // The binding flag is set first, so another onStart before the connection reports back
        // does not bind twice.
        if ( ! cacheServiceBound && ! cacheServiceBinding ) {
            cacheServiceBinding = true;
            bindService(
                    new Intent( "com.alroria.maha.AudioCache.action.START", null, this, AudioCacheService.class ),
                    cacheConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        if ( audioCacheReceiver == null ) {
            // Each filter lists exactly the actions its receiver's onReceive checks for, plus the
            // default category.
            IntentFilter filter = new IntentFilter( "com.alroria.maha.AudioCache.broadcast.DOWNLOADED" );
            filter.addAction( "com.alroria.maha.AudioCache.broadcast.STATUS_CHANGE" );
            filter.addAction( "com.alroria.maha.AudioCache.broadcast.ALREADY_IN_CACHE" );
            filter.addAction( "com.alroria.maha.AudioCache.broadcast.DELETED" );
            filter.addAction( "com.alroria.maha.AudioCache.broadcast.LOADED" );
            filter.addAction( "com.alroria.maha.AudioCache.broadcast.CANCELLED" );
            filter.addAction( "com.alroria.maha.AudioCache.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioCacheReceiver = new AudioCacheServiceReceiver( this );
            if ( audioCacheReceiver != null )
                registerReceiver( audioCacheReceiver, filter );
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.alroria.maha.broadcast.STATE_CHANGED" );
            filter.addAction( "com.alroria.maha.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.alroria.maha.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.alroria.maha.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.alroria.maha.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver( this );
            if ( audioServiceReceiver != null )
                registerReceiver( audioServiceReceiver, filter );
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.alroria.maha.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.alroria.maha.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver( this );
            if ( ringtoneReceiver != null )
                registerReceiver( ringtoneReceiver, filter );
        }

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.alroria.maha.Podcast14110.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver( this );
            if ( playlistReceiver != null )
                registerReceiver( playlistReceiver, filter );
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services, unregisters all receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistExpandable && ! Podcast14110_PlaylistManager.isSaving( this ) )
            savePlaylist();
        if ( cacheLoadTask != null ) {
            cacheLoadTask.cancel( true );
            cacheLoadTask = null;
        }
        if ( audioBound ) {
            unbindService( audioConnection );
            audioBound = false;
            audioConnecting = false;
        }
        // The adapter loses its cache store before the cache service is unbound, so rows no longer
        // use a service that is going away.
        PlaylistRowAdapter adapter = ( PlaylistRowAdapter ) getListAdapter();
        if ( adapter != null )
            adapter.setCacheStore( null );
        if ( cacheServiceBound ) {
            unbindService( cacheConnection );
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if ( audioCacheReceiver != null ) {
            unregisterReceiver( audioCacheReceiver );
            audioCacheReceiver = null;
        }

        if ( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so the spinner is not restored from that flag after
        // a stop.
        hideRefreshProgress();

        // The hooks run last, after all services and receivers are released.
        LifecycleHooks.onStop( this );
    }

    /**
     * Despite the name, true whenever the service's playlist is the same as this one, whether
     * audio is playing, paused or stopped.
     */
    final boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSame( audioService.getPlaylist() );
    }

    final void hideRefreshProgress() {
        if ( refreshMenuItem != null )
            refreshMenuItem.setActionView( null );
        progressPending = false;
    }

    /**
     * With the refresh item present the spinner layout replaces its icon at once; otherwise the
     * request is kept in progressPending until onCreateOptionsMenu or pendingAction can apply it.
     */
    private void showRefreshProgress() {
        if ( refreshMenuItem != null ) {
            refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private static void updateCurrentTimeText( Podcast14110 activity, String text ) {
        if ( activity.currentTimeView == null )
            activity.currentTimeView = ( TextView ) activity.findViewById( R.id.time_current );
        if ( activity.currentTimeView != null )
            activity.currentTimeView.setText( text );
    }

    /**
     * The text is stored first, so it survives and is saved even when the title view cannot be
     * found.
     */
    private void showTrackTitle( String text ) {
        this.statusText = text;
        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );
        if ( trackTitleView != null )
            trackTitleView.setText( text );
    }

    /**
     * Cleared by the track info dialog's OK and cancel handlers, saved as "ShowingTrackInfo", and
     * read by onPrepareDialog before it fills the view.
     */
    boolean             showingTrackInfo;
    private View        trackInfoView;
    /**
     * The track whose details are being fetched; it is saved as "GettingTrackInfo", and a non-null
     * value after a restart makes onCreate request a maximum age of 0.
     */
    AudioItem           trackInfoItem;

    /**
     * Fetched track details shown by onPrepareDialog; all of them are cleared when the track info
     * dialog closes.
     */
    String       trackInfoTitle;
    String       trackInfoAlbum;
    String       trackInfoArtist;
    String       trackInfoYear;
    String       trackInfoShoutcast;
    String       trackInfoDescription;

    /**
     * Scroll offset of the description, captured in onSaveInstanceState and applied by a post in
     * onPrepareDialog.
     */
    int                 trackInfoScrollY;

    /**
     * The running details lookup; both dialog close paths and onDestroy cancel it with
     * interruption and set it to null.
     */
    TrackInfoLoader trackInfoLoadTask;

    /**
     * Ids for showDialog and onCreateDialog; they must not clash with each other.
     */
    final static int PLAYBACK_ERROR_DIALOG = 0;
    final static int TRACK_INFO_DIALOG = 2;
    final static int PROGRESS_DIALOG = 3;

    /**
     * Group ids put on context-menu items and switched on in onContextItemSelected; each action
     * needs a distinct value, including the share group declared further down.
     */
    final static int SET_RINGTONE_CONTEXT_GROUP_ID      = 1;
    final static int SET_NOTIFICATION_CONTEXT_GROUP_ID  = 2;
    final static int SET_ALARM_CONTEXT_GROUP_ID         = 3;
    final static int TRACK_INFO_CONTEXT_GROUP_ID        = 6;

    final static int CACHE_CONTEXT_GROUP_ID            = 11;
    final static int CACHE_AND_SAVE_CONTEXT_GROUP_ID   = 12;
    final static int CANCEL_DOWNLOAD_CONTEXT_GROUP_ID  = 13;
    final static int STREAMING_CONTEXT_GROUP_ID        = 14;
    final static int PLAY_CONTEXT_GROUP_ID             = 15;
    final static int PAUSE_PLAYBACK_CONTEXT_GROUP_ID   = 16;
    final static int STOP_PLAYBACK_CONTEXT_GROUP_ID    = 17;
    final static int REWIND_PLAYBACK_CONTEXT_GROUP_ID  = 18;
    final static int DELETE_CACHED_FILE_CONTEXT_GROUP_ID = 19;

    /**
     * Gates the download items in onCreateContextMenu.
     */
    private static boolean downloadEnabled = true;

    final static int SHARE_TRACK_CONTEXT_GROUP_ID       = 4;

    private static ActionBarStyler listStyler = new ActionBarStyler();

    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

}
