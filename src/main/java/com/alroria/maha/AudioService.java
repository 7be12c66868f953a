/*
 * Holds one AudioPlayer and drives the Playlist through it. Start commands and bound clients call
 * playFromStart, skip, previous, pause, stop or seekTo. playTrack and open load a source and
 * prepare it asynchronously, and AudioPlayer's callbacks return control to onPrepared,
 * onCompletion and onError. Every state change passes through setPlaybackState, which mirrors it
 * onto the playlist and fires the matching hook. Focus is requested before each start and given
 * back on a user pause and on stop. A main-looper Handler repeats the position report only while
 * Playing.
 */
package com.alroria.maha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Plays a Playlist with a MediaPlayer, driven by the com.alroria.maha.audio.action.* intents and
 * by bound clients. A cached copy of an item (AudioCacheService's path for its URI) is played
 * when the file exists, an embedded item is opened from assets/&lt;playlist id&gt;/&lt;uri&gt;,
 * and anything else is streamed from its URI.
 * <p>
 * It tells the screens about itself with broadcasts (category DEFAULT): STATE_CHANGED (STATE,
 * PLAYER_TYPE, CURRENT_ITEM), POSITION_CHANGED (SEEK_POSITION in ms, FILE), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT), TRACK_CHANGED (TRACK_INDEX) and ERROR (ERROR_MESSAGE). The first three are
 * sent from the protected hooks, which a subclass may silence.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * In a PLAY intent, a playlist index; in TRACK_CHANGED, the new index.
     */
    static final String EXTRA_TRACK_INDEX = "com.alroria.maha.extra.TRACK_INDEX";
    /**
     * An extra value of 0 means "leave the player type as it is".
     */
    static final String EXTRA_PLAYER_TYPE = "com.alroria.maha.extra.PLAYER_TYPE";
    /**
     * Start position in ms for PLAY, 0 by default.
     */
    static final String EXTRA_SEEK_TO = "com.alroria.maha.extra.SEEK_TO";

    /** Volume while another app lets this one play on quietly. */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Shared by every instance; it is used only to pick the next track when forceShuffle is on.
     */
    private static final Random random = new Random();

    /** Null until a track is opened, and again after stop(). */
    protected AudioPlayer player;
    protected AudioFocusHelper focusHelper;
    protected FocusState focusState = FocusState.NoFocusNoDuck;
    protected PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    /** The loaded item, null for a URL played with playUrl(). */
    private AudioItem currentItem;
    /**
     * Never null, so the length checks below need no null test.
     */
    private String currentUri = "";
    /** Playlist index of the loaded item, -1 for none. */
    private int trackIndex = -1;
    /**
     * Zero until a START or PLAY intent, or setPlayerType, gives a type.
     */
    private int playerType;
    private boolean forceShuffle;
    private boolean autoPlay = true;
    /**
     * Set by open() for each source; meaningful only while currentUri is non-empty.
     */
    private boolean localPlayback;
    private String nowPlayingText = "";
    /** Position (ms) to seek to once the loaded track is prepared. */
    private int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reports the position every second while playing.
     */
    private final Runnable progressTask = new Runnable() {
        public void run() {
            // The task stops rescheduling itself once the state leaves Playing, so the loop ends
            // even without removeCallbacks.
            if (playbackState == PlaybackState.Playing) {
                onTrackProgress(currentUri, getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // On Android O and later the "playback" channel must exist before updateNotification
        // builds with it; creating it again with the same id is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("playback",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first, so no progress report runs against a released player.
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        if (focusHelper != null) {
            focusHelper.abandonFocus();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder; clients get this service back from it.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android can hand a null intent here; then nothing is done.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playFromStart(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.alroria.maha.audio.action.START".equals(action)) {
                // START only records a non-zero player type; it plays nothing.
                int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                if (type != 0) {
                    playerType = type;
                }
            }
        }
        // After the process is killed, the service is not recreated to play on by itself.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.alroria.maha.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.alroria.maha.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.alroria.maha.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.alroria.maha.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.alroria.maha.audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return "com.alroria.maha.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.alroria.maha.audio.action.REWIND";
    }

    /**
     * The player type sent in broadcasts: 1 soundboard, 2 podcast, 3 radio.
     */
    int getServiceType() {
        return playerType;
    }

    /**
     * Id of this service's notification, so that each kind of audio service has its own.
     */
    int getServiceKind() {
        return 1;
    }

    /**
     * PLAY: plays the TRACK_INDEX item of the playlist (by default the loaded track), starting at
     * SEEK_TO ms. When that item is already loaded, a paused track resumes where it was and a
     * playing one goes on.
     */
    void playFromStart(Intent intent) {
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        if (type != 0) {
            playerType = type;
        }
        // While stopped, the playlist's own current index is used, which can differ from
        // trackIndex; otherwise the loaded track is the default.
        int defaultIndex = trackIndex;
        if (playbackState == PlaybackState.Stopped && playlist != null) {
            defaultIndex = playlist.getCurrentIndex();
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultIndex);
        boolean loaded;
        if (currentItem != null) {
            // The item is matched by content, so the loaded item still counts after the playlist
            // shifts it to another index.
            loaded = playlist != null && playlist.isValidIndex(index)
                    && AudioItem.isSame(playlist.getItem(index), currentItem);
        } else {
            // A URL from playUrl() has no index
            loaded = index == -1 && currentUri.length() > 0;
        }
        // stop() released the player, so a Stopped service plays even the loaded item anew through
        // playTrack.
        if (loaded && playbackState != PlaybackState.Stopped) {
            if (currentItem != null) {
                // Index and playlist are re-synced, since isSame may have matched the item at a
                // new index.
                trackIndex = index;
                playlist.setCurrentIndex(index);
            }
            // A Preparing track is left alone; onPrepared will start it.
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else if (playlist != null && playlist.isValidIndex(index)) {
            playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
        }
    }

    /**
     * URL: plays the intent's data URI, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null && url.length() > 0) {
            trackIndex = -1;
            // Clearing the item makes the isSame checks fail and makes getTrackTitle fall back to
            // the URL.
            currentItem = null;
            currentUri = url;
            startPosition = 0;
            nowPlayingText = url;
            onTrackTitleChanged(nowPlayingText);
            // With a null item the asset branch is never taken: a cached copy is played if
            // present, else the URL itself.
            open(null, url);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            playFromStart(intent);
        }
    }

    /**
     * Pauses a playing track.
     * @param abandonFocus True for a pause asked for by the user, which gives the audio focus
     *            back; false when the pause comes from losing the focus for a while.
     */
    void pause(boolean abandonFocus) {
        // Only a playing track pauses; Preparing, Paused and Stopped are left as they are.
        if (playbackState == PlaybackState.Playing && player != null && player.supports(MediaAction.PAUSE)) {
            player.pause();
            handler.removeCallbacks(progressTask);
            setPlaybackState(PlaybackState.Paused);
            // The focus state is reset only when the system accepts the abandon. On a focus-loss
            // pause the focus stays registered, so a later gain is still reported.
            if (abandonFocus && focusHelper != null && focusHelper.abandonFocus()) {
                focusState = FocusState.NoFocusNoDuck;
            }
        }
    }

    /**
     * Ends playback and releases the player; the loaded item stays current.
     */
    void stop() {
        // Progress reports stop before the player is released, and the Stopped broadcast goes out
        // before focus is given back.
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        setPlaybackState(PlaybackState.Stopped);
        if (focusHelper != null && focusHelper.abandonFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
        // stopSelf ends the started service; while clients are still bound it is not destroyed.
        stopForeground(true);
        stopSelf();
    }

    /**
     * NEXT and SKIP: the playlist's next item, which is played unless the service is stopped.
     */
    void skip() {
        if (playlist != null) {
            // MANUAL lets Playlist.next tell a user skip from a track's end.
            moveTo(playlist.next(AdvanceMode.MANUAL));
        }
    }

    /**
     * PREVIOUS: the playlist's previous item, which is played unless the service is stopped.
     */
    void previous() {
        if (playlist != null) {
            moveTo(playlist.previous());
        }
    }

    private void moveTo(int index) {
        // An index the playlist rejects, for example when there is no next item, is ignored.
        if (playlist.isValidIndex(index)) {
            // A paused track is also replaced, and the new one starts playing.
            if (playbackState != PlaybackState.Stopped) {
                playTrack(index, 0);
            } else {
                // While stopped nothing is loaded: trackIndex and currentItem keep the old track
                // and only the screens hear of the new index.
                sendTrackChanged(index);
                // The state broadcast makes the screens redraw their lists at the new current item
                onServiceStopped();
            }
        }
    }

    /**
     * REWIND: back to the start of the loaded track.
     */
    void rewind() {
        // Goes through seekTo, so it does nothing before preparation or on a live stream.
        seekTo(0);
    }

    /**
     * Seeks the loaded track (ms) and reports the new position. Does nothing when the track cannot
     * seek (nothing prepared, or a live stream).
     */
    public void seekTo(int position) {
        if (player != null && player.supports(MediaAction.SEEK_TO)) {
            player.seekTo(position);
            // The requested position is reported at once rather than after the seek completes;
            // seekTo(30000) broadcasts SEEK_POSITION 30000.
            onTrackProgress(currentUri, position);
        }
    }

    /**
     * Loads the playlist item at index and prepares it; it starts playing once prepared.
     */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // This is worked out before the fields are overwritten. Replaying the loaded track, for
        // example after stop at the same index, sends no TRACK_CHANGED but still updates the
        // now-playing text.
        boolean changed = index != trackIndex || currentItem == null || !AudioItem.isSame(item, currentItem);
        trackIndex = index;
        currentItem = item;
        currentUri = item.getUri();
        startPosition = seekTo;
        playlist.setCurrentIndex(index);
        // getTrackTitle reads currentItem and currentUri, so this must come after they are set.
        nowPlayingText = getTrackTitle();
        if (changed) {
            sendTrackChanged(index);
        }
        onTrackTitleChanged(nowPlayingText);
        open(item, currentUri);
    }

    /**
     * Opens the data source for the item (null for a plain URL) and prepares it. A source that
     * cannot be opened ends in the Stopped state with an ERROR broadcast.
     */
    private void open(AudioItem item, String uri) {
        // Stops the reports for the previous track before its player is reset.
        handler.removeCallbacks(progressTask);
        // After stop() or fail() the player is null and a new one is built; otherwise the existing
        // one is reset to idle for the new source.
        if (player == null) {
            player = new AudioPlayer(this);
        } else {
            player.reset();
        }
        try {
            if (item != null && item.isAsset()) {
                // Embedded items live at "<playlist id>/<uri>" in assets. openFd fails with an
                // IOException for a compressed asset, which ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(playlist.getId() + "/" + uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer duplicates the descriptor during setDataSource, so closing it right
                // after is allowed.
                afd.close();
                localPlayback = true;
            } else {
                // A fresh map is enough, since the path depends only on the URI. Whether the file
                // exists is what decides.
                String cachedPath = new AudioCacheMap().getPath(uri);
                if (new File(cachedPath).exists()) {
                    player.setDataSource(cachedPath);
                    localPlayback = true;
                } else {
                    player.setDataSource(uri);
                    // A device path played through playUrl has no item, so it counts as streamed:
                    // "/sdcard/a.mp3" gives localPlayback false.
                    localPlayback = item != null && item.isLocal();
                }
            }
            // The state changes before prepareAsync, so the Preparing broadcast goes out before
            // onPrepared can arrive.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to set the source or prepare ends in fail(), which releases the half-set
            // player.
            String detail = e.getMessage() != null ? e.getMessage() : e.toString();
            fail(getString(R.string.error_message, detail));
        }
    }

    /**
     * Plays the prepared or paused track and shows it in the notification.
     */
    private void resume() {
        // Playing is set before the player starts, and updateNotification keeps the service in the
        // foreground.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    /**
     * Starts the prepared player after asking for audio focus, quietly while it may only duck,
     * and starts the position reports.
     */
    void startPlayer() {
        // Playback goes on even when focus is refused; focusState then keeps its old value, and
        // the volume below follows it.
        updateFocusState();
        if (player != null && player.supports(MediaAction.PLAY)) {
            player.setVolume(focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1.0f);
            player.start();
            // Removing first keeps a single report loop running, and the post gives a first report
            // at once.
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    /**
     * Asks for audio focus unless it is held; the state changes only when it is granted.
     */
    void updateFocusState() {
        // A refused request leaves focusState unchanged, so the next start asks again.
        if (focusState != FocusState.Focused && focusHelper != null
                && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    final void onGainedFocus() {
        focusState = FocusState.Focused;
        // Only the volume comes back here. A track paused by a focus loss stays paused until it is
        // played again.
        if (playbackState == PlaybackState.Playing && player != null) {
            player.setVolume(1.0f);
        }
    }

    final void onLostFocus(boolean canDuck) {
        focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        if (playbackState == PlaybackState.Playing && player != null) {
            if (canDuck) {
                player.setVolume(DUCK_VOLUME);
            } else {
                // Passing false keeps focus registered, so the system can still report a later
                // gain.
                pause(false);
            }
        }
    }

    private void fail(String message) {
        // Unlike stop(), this neither calls stopSelf nor abandons focus. The Stopped state
        // broadcast goes out before the ERROR broadcast.
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        Intent intent = new Intent("com.alroria.maha.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alroria.maha.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A start position is applied only to a seekable track, so a live stream always starts at
        // its live point.
        if (startPosition > 0 && player.supports(MediaAction.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        resume();
    }

    /**
     * At a track's end the service moves on as the playlist's repeat and shuffle modes say, and
     * stops when there is nothing to play next or auto play is off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTask);
        int next = -1;
        // A URL from playUrl has index -1, so it always stops at its end.
        if (autoPlay && playlist != null && trackIndex != -1) {
            if (forceShuffle && playlist.size() > 0) {
                // Any index from 0 to size-1 can come out, the one just played included; with 5
                // items it is 0 to 4.
                next = random.nextInt(playlist.size());
            } else {
                // A result of -1 means the playlist's modes leave nothing to play next.
                next = playlist.next(AdvanceMode.AUTOMATIC);
            }
        }
        if (next != -1) {
            playTrack(next, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_message, "MediaPlayer error " + what + " (" + extra + ")"));
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called.
        return true;
    }

    /**
     * Sets the state, on the playlist too, and calls the hook for it: Preparing
     * onServiceStarted(), Playing onPlaybackResumed(), Paused onPlaybackPaused(), Stopped
     * onServiceStopped().
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist holds the state too, so anything reading it sees the same playback
            // state.
            playlist.setPlaybackState(state);
        }
        switch (state) {
            case Preparing:
                onServiceStarted();
                break;
            case Playing:
                onPlaybackResumed();
                break;
            case Paused:
                onPlaybackPaused();
                break;
            case Stopped:
                onServiceStopped();
                break;
        }
    }

    /**
     * Shows the text in the service's notification, which opens the playlist's owner activity,
     * and keeps the service in the foreground.
     */
    void updateNotification(String text) {
        // Before Android O a notification builder takes no channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "playback") : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.getEpisodeActivity() != null) {
            Intent intent = new Intent();
            // The playlist gives the activity's class name as a string.
            intent.setClassName(this, playlist.getEpisodeActivity());
            // The index goes under the plain key "TRACK_INDEX", not EXTRA_TRACK_INDEX.
            intent.putExtra("TRACK_INDEX", trackIndex);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with the latest index. Newer Android requires FLAG_IMMUTABLE.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The same id is used on each call, so the notification is updated instead of a second one
        // being posted.
        startForeground(getServiceKind(), builder.build());
    }

    /**
     * Title of the loaded item, or its URI when it has none.
     */
    String getTrackTitle() {
        String title = currentItem != null ? currentItem.getTitle() : null;
        // An empty title falls back to the URI just as a null one does.
        return title != null && title.length() > 0 ? title : currentUri;
    }

    /** Preparing: broadcasts the state. */
    protected void onServiceStarted() {
        sendState();
    }

    /** Stopped: broadcasts the state. */
    protected void onServiceStopped() {
        sendState();
    }

    /** Playing: broadcasts the state. */
    protected void onPlaybackResumed() {
        sendState();
    }

    /** Paused: broadcasts the state. */
    protected void onPlaybackPaused() {
        sendState();
    }

    /** Broadcasts NOW_PLAYING_TEXT_CHANGED. */
    protected void onTrackTitleChanged(String trackName) {
        Intent intent = new Intent("com.alroria.maha.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alroria.maha.extra.NOW_PLAYING_TEXT", trackName);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts POSITION_CHANGED.
     * @param trackName URI of the loaded track (the FILE extra).
     */
    protected void onTrackProgress(String trackName, long trackPositionMillisecs) {
        Intent intent = new Intent("com.alroria.maha.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The position is sent as an int, which holds about 24 days of milliseconds.
        intent.putExtra("com.alroria.maha.extra.SEEK_POSITION", (int) trackPositionMillisecs);
        intent.putExtra("com.alroria.maha.extra.FILE", trackName);
        sendBroadcast(intent);
    }

    private void sendState() {
        Intent intent = new Intent("com.alroria.maha.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alroria.maha.extra.STATE", playbackState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getServiceType());
        // May be null, for example for a URL from playUrl; receivers get a null extra then.
        intent.putExtra("com.alroria.maha.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private void sendTrackChanged(int index) {
        Intent intent = new Intent("com.alroria.maha.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    /**
     * Sets the repeat mode of the service's playlist, which decides where a track's end leads.
     */
    public void setRepeatMode(RepeatMode repeatMode) {
        // Without a playlist the call has no effect, so it must follow setPlaylist.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    /**
     * When on, a track's end leads to a random item whatever the playlist's mode.
     */
    public void setForceShuffle(boolean forceShuffle) {
        this.forceShuffle = forceShuffle;
    }

    /**
     * When off, the service stops at a track's end instead of moving on.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaylistMode getPlaylistMode() {
        // forceShuffle wins over the playlist's own mode, as it does in onCompletion.
        if (forceShuffle) {
            return PlaylistMode.SHUFFLE;
        }
        return playlist != null ? playlist.getShuffleMode() : PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * A track is loaded: playing or paused.
     */
    public boolean isReady() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * The loaded track is a file on the device: a cached copy, an embedded asset or a local file.
     */
    public boolean isLocalPlayback() {
        // With no track loaded both this and isStreamPlayback are false.
        return currentUri.length() > 0 && localPlayback;
    }

    /**
     * The loaded track is streamed from its URL.
     */
    public boolean isStreamPlayback() {
        return currentUri.length() > 0 && !localPlayback;
    }

    /**
     * The loaded item; null before any, or for a URL played with playUrl().
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * URI of the loaded track, "" for none.
     */
    public String getCurrentUri() {
        return currentUri;
    }

    /**
     * Playlist index of the loaded track, -1 for none.
     */
    public int getTrackIndex() {
        return trackIndex;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position in ms while a track is loaded, else -1.
     */
    public int getPosition() {
        // Gives -1 while Preparing or Stopped, even though the player exists while preparing.
        return isReady() && player != null ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the loaded track in ms; 0 while none is prepared, -1 for a live stream.
     */
    public int getDuration() {
        // While Preparing the player exists but is not prepared, so this gives 0.
        return player != null ? player.getDuration() : 0;
    }
}
