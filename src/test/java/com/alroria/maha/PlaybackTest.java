/*
 * Drives the app's playback services end to end, through the same clicks, context menus, options
 * and seek-bar moves a user makes. Each test starts a screen through Device, acts on it and
 * asserts on the service's state, its position and URI, the visible controls, and the broadcasts
 * collected in setUp. Service work happens only when Device turns the looper, so every action is
 * followed by an idle or an until before anything is checked. The shadow MediaPlayer's reported
 * duration, and its exceptions for chosen data sources, stand for track lengths and for sources
 * that cannot be opened.
 */
package com.alroria.maha;

import static com.alroria.maha.Device.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback: AudioService and SoundboardService as the three screens drive them, with Robolectric's
 * MediaPlayer as the device's player and the stand-in hosts serving the playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Action prefix of the service broadcasts; both states() and last() match against the prefix
     * plus an action name.
     */
    private static final String BROADCAST = "com.alroria.maha.broadcast.";

    /**
     * JUnit makes a new test instance per test, so each test starts with an empty map of running
     * services.
     */
    private final Device device = new Device();
    /** The service's broadcasts, in the order sent. */
    private List<Intent> sent;
    private Podcast14110 podcast;
    private ActivityController<Podcast14110_Episode> episodeScreen;

    @Before
    public void setUp() throws Exception {
        Device.startServer();
        // Every data source reports a duration of 60000 ms, so a track ends after 60 s of looper
        // time; serviceTrackEnd shortens this to 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        // Registered before any screen starts, so the first Preparing broadcast is also captured.
        sent = Device.record(BROADCAST, asList("STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"));
    }

    /**
     * Runs once after every test in the class, so the server stays up between tests.
     */
    @AfterClass
    public static void stopServer() {
        Device.stopServer();
    }

    /** Job 1: the radio's controls. */
    @Test
    public void radioControls() throws Exception {
        Radio116791 radio = device.radio();
        AudioService service = radio.audioService;
        radio.getListView().performItemClick(null, 0, 0);
        device.until(service::isPlaying);
        // The first two STATE_CHANGED broadcasts are expected to be Preparing and then Playing.
        assertEquals(asList("Preparing", "Playing"), states());
        assertButtons(radio, true);
        assertEquals("Live One", text(radio, R.id.track_title));
        device.idle(2500);
        // 2500 ms played shows as 0:02 because the display counts whole seconds only.
        assertEquals("0:02", text(radio, R.id.time_current));

        click(radio, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertButtons(radio, false);
        // While paused, the test expects the elapsed-time text to be hidden after 600 ms and
        // visible again after 1100 ms in all.
        device.idle(600);
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.time_current).getVisibility());
        device.idle(500);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());

        click(radio, R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        // At least 2500 ms, because the track had already played that long before the pause.
        assertTrue(service.getPosition() >= 2500); // resumed, not restarted
        assertButtons(radio, true);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());

        click(radio, R.id.next);
        assertEquals(radio.playlist.getItem(1).getUri(), service.getCurrentUri());
        assertEquals("Live Two", text(radio, R.id.track_title));
        click(radio, R.id.prev);
        assertEquals(radio.playlist.getItem(0).getUri(), service.getCurrentUri());
        assertTrue(service.isPlaying());

        click(radio, R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(0, ((SeekBar) radio.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(radio, R.id.track_title));

        click(radio, R.id.next); // stopped: the service only moves the current row
        // Clicking next once while stopped moves the highlighted row from 0 to 1.
        assertEquals(1, highlightedRow(radio));
        assertTrue(service.isStopped());

        // Another screen's playlist in the service: next and previous only move the highlighted row
        service.setPlaylist(new PlaylistBuilder(Device.app()).setId("other").build());
        radio.findViewById(R.id.prev).performClick();
        // An empty queue of started services shows that the click sent no intent to the service.
        assertNull(shadowOf(Device.app()).peekNextStartedService());
        assertEquals(0, highlightedRow(radio));
    }

    /** Job 2: the podcast list's context menu acts on the service for the row. */
    @Test
    public void podcastContextMenu() throws Exception {
        Podcast14110 podcast = device.podcast();
        AudioService service = podcast.audioService;
        ListView list = podcast.getListView();
        String episode = podcast.playlist.getItem(0).getUri();
        // menu returns true only when the screen offered an entry with this title and the entry
        // was selected.
        assertTrue(menu(podcast, list, 0, R.string.audio_context_menu_stream));
        device.until(service::isPlaying);
        assertEquals(episode, service.getCurrentUri());
        assertTrue(service.isStreamPlayback());
        device.idle(2000);
        assertFalse(menu(podcast, list, 1, R.string.audio_context_menu_pause)); // not the playing row
        assertTrue(menu(podcast, list, 0, R.string.audio_context_menu_rewind));
        // Rewind takes the position from about 2000 ms back to 0.
        assertEquals(0, service.getPosition());
        assertTrue(menu(podcast, list, 0, R.string.audio_context_menu_pause));
        assertEquals(PlaybackState.Paused, service.getState());
        // Choosing stream again on the paused row resumes the same episode instead of opening
        // another one.
        assertTrue(menu(podcast, list, 0, R.string.audio_context_menu_stream));
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(episode, service.getCurrentUri());
        assertTrue(menu(podcast, list, 0, R.string.audio_context_menu_stop));
        assertEquals(PlaybackState.Stopped, service.getState());

        // The last playlist entry is expected to play from a local copy, as the isLocalPlayback
        // check below asserts.
        int embedded = podcast.playlist.size() - 1;
        assertTrue(menu(podcast, list, embedded, R.string.audio_context_menu_play));
        device.until(service::isPlaying);
        assertEquals(podcast.playlist.getItem(embedded).getUri(), service.getCurrentUri());
        assertTrue(service.isLocalPlayback());
    }

    /** Job 3: the episode screen's controls and the service's news of the episode. */
    @Test
    public void episodeControls() throws Exception {
        Podcast14110_Episode episode = episode(0);
        AudioService service = episode.audioService;
        String uri = episode.playlist.getItem(0).getUri();
        click(episode, R.id.play);
        device.until(service::isPlaying);
        assertEquals(uri, service.getCurrentUri());
        assertTrue(service.isStreamPlayback());
        assertButtons(episode, true);

        click(episode, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertButtons(episode, false);
        // The seek goes through the bar's listener, so both the service position and the cached
        // progress must follow it.
        seek(episode, 30000);
        assertEquals(30000, service.getPosition());
        // Progress is stored in the cache under the episode's URI, at the same 30000 ms the
        // service reports.
        assertEquals(30000, episode.audioCache.getProgress(uri));
        assertEquals("0:30", text(episode, R.id.time_current));
        assertTrue(menu(episode, episode.findViewById(R.id.play), 0, R.string.audio_context_menu_rewind));
        assertEquals(0, service.getPosition());
        assertTrue(menu(episode, episode.findViewById(R.id.play), 0, R.string.audio_context_menu_stop));
        assertEquals(PlaybackState.Stopped, service.getState());
        // Seeking while stopped still records progress, which the next play then starts from.
        seek(episode, 3000);
        assertEquals(3000, episode.audioCache.getProgress(uri));
        click(episode, R.id.play); // starts where the bar was left
        assertTrue(service.getPosition() >= 3000);

        // At the episode's end the service moves on to the next one, which cannot be opened
        String next = episode.playlist.getItem(1).getUri();
        // The shadow player throws this exception when the next episode's URI is set as a data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(next), new IOException("gone"));
        // 60000 ms is the whole duration set in setUp, so the current episode reaches its end
        // within this idle.
        device.idle(60000);
        // The screen shows the next episode's title even though its source failed, with an error
        // status beside it.
        assertEquals(episode.playlist.getItem(1).getTitle(), text(episode, R.id.title_text));
        assertEquals(CacheState.ERROR.getLabel(episode), text(episode, R.id.status_text));
    }

    /** Job 3: play follows the default play mode; a cached or embedded episode plays its local copy. */
    @Test
    public void episodePlayModes() throws Exception {
        // Mounted external storage lets the download play mode write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        Podcast14110_Episode episode = episode(1);
        AudioService service = episode.audioService;
        // Registering the cache service routes its started intents to this instance, not to a new
        // one.
        device.bound(episode.audioCache);
        String uri = episode.playlist.getItem(1).getUri();
        click(episode, R.id.play);
        device.until(service::isPlaying);
        assertEquals(uri, service.getCurrentUri());
        assertTrue(service.isLocalPlayback());
        // The download is expected to leave a file at the path the cache reports for this URI.
        assertTrue(new File(episode.audioCache.getPath(uri)).exists());
        assertTrue(menu(episode, episode.findViewById(R.id.play), 0, R.string.audio_context_menu_stop));
        click(episode, R.id.play); // cached now: played at once, without a download
        assertTrue(service.isPlaying());
        assertTrue(service.isLocalPlayback());

        int embedded = episode.playlist.size() - 1;
        podcast.getListView().performItemClick(null, embedded, embedded);
        // The list's new start intent goes to the open episode screen through newIntent, so the
        // same screen and service switch episodes.
        episodeScreen.newIntent(shadowOf(podcast).getNextStartedActivity());
        click(episode, R.id.play);
        assertEquals(episode.playlist.getItem(embedded).getUri(), service.getCurrentUri());
        assertTrue(service.isLocalPlayback());
    }

    /** Job 4: at a track's end the service follows the playlist's repeat mode and shuffle. */
    @Test
    public void serviceTrackEnd() throws Exception {
        // A 1000 ms duration makes each track end after about a second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        Radio116791 radio = device.radio();
        AudioService service = radio.audioService;
        int last = radio.playlist.size() - 1;
        play(radio, last - 1);
        // After 1100 ms the second-to-last track has ended and the last one has played for about
        // 100 ms.
        device.idle(1100);
        assertEquals(last, service.getTrackIndex());
        // 1000 ms more ends the last track; with repeat off and no track after it, playback stops.
        device.idle(1000);
        assertEquals(PlaybackState.Stopped, service.getState());

        option(radio, R.id.repeat_mode_single);
        play(radio, 1);
        device.idle(1100);
        // Single repeat restarts the same track, so the index stays at 1.
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());

        option(radio, R.id.repeat_mode_all);
        play(radio, last);
        device.idle(1100);
        // Repeat all wraps from the last track to index 0.
        assertEquals(0, service.getTrackIndex());

        option(radio, R.id.repeat_mode_off);
        option(radio, R.id.shuffle_mode_on);
        play(radio, last);
        device.idle(1100);
        assertTrue(service.isPlaying());
        // With shuffle on, the track after the last one is another index, and playback continues.
        assertNotEquals(last, service.getTrackIndex());
    }

    /** Job 4: audio focus, the notification, POSITION_CHANGED and a data source that fails. */
    @Test
    public void serviceFocusNotificationErrors() throws Exception {
        Radio116791 radio = device.radio();
        AudioService service = radio.audioService;
        play(radio, 0);
        // The shadow keeps the most recent focus request, including the listener the service
        // registered.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(
                (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent is expected to reopen the radio screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio116791.class.getName(), open.getComponent().getClassName());

        device.idle(2000);
        Intent position = last("POSITION_CHANGED");
        // After 2000 ms of playback, the POSITION_CHANGED extra is expected to report at least
        // 2000.
        assertTrue(position.getIntExtra("com.alroria.maha.extra.SEEK_POSITION", -1) >= 2000);
        assertEquals(service.getCurrentUri(), position.getStringExtra("com.alroria.maha.extra.FILE"));

        // Calling the focus listener directly simulates another app taking audio focus.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackState.Paused, service.getState());

        String uri = radio.playlist.getItem(1).getUri();
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("no route"));
        play(radio, 1);
        // A source that throws leaves the service stopped, and the exception text travels in the
        // ERROR broadcast.
        assertEquals(PlaybackState.Stopped, service.getState());
        String message = last("ERROR").getStringExtra("com.alroria.maha.extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("no route"));
        // The radio shows the same error message in place of the track title.
        assertEquals(message, text(radio, R.id.track_title));
    }

    /** Job 5: the soundboard's actions. */
    @Test
    public void soundboardActions() throws Exception {
        SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
        // The board is registered before any intent is sent, so send's start intents reach this
        // instance.
        device.bound(board);
        String[] clips = {"http://localhost:8765/podcast/episode-1.mp3", "http://localhost:8765/podcast/episode-2.mp3"};
        board.setPlaylist(new PlaylistBuilder(Device.app()).setId("board").addTrackArrays(clips,
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"AUDIO_FILE", "AUDIO_FILE"}).build());
        send(soundboard("PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        device.idle(2000);
        assertEquals(2000, board.getPosition());
        // PLAY without a track index is expected to restart the current clip from 0, though 2000
        // ms had played.
        send(soundboard("PLAY"));
        assertEquals(0, board.getPosition());
        assertTrue(board.isPlaying());
        send(soundboard("PAUSE"));
        assertTrue(board.isPaused());
        send(soundboard("PLAY_IF_PAUSED"));
        assertTrue(board.isPlaying());
        send(soundboard("PAUSE_IF_PLAYING"));
        assertTrue(board.isPaused());
        // SKIP moves the board from the first clip to the second.
        send(soundboard("SKIP"));
        assertEquals(clips[1], board.getCurrentUri());
        device.idle(1000);
        send(soundboard("REWIND"));
        assertEquals(0, board.getPosition());
        // URL plays the URI carried in the intent's data, here the first clip again.
        send(soundboard("URL").setData(Uri.parse(clips[0])));
        assertEquals(clips[0], board.getCurrentUri());
        assertTrue(board.isPlaying());
        send(soundboard("STOP"));
        assertTrue(board.isStopped());
        // PLAY_IF_PAUSED leaves a stopped board stopped.
        send(soundboard("PLAY_IF_PAUSED"));
        assertTrue(board.isStopped());
        // No STATE_CHANGED broadcast with the recorded prefix is expected while the board is in
        // use.
        assertTrue(states().isEmpty());
    }

    /** Opens the episode screen for a row of the podcast list, with the intent the list builds. */
    private Podcast14110_Episode episode(int row) throws Exception {
        // Kept in a field so episodePlayModes can click another list row and route the resulting
        // intent to the same episode screen.
        podcast = device.podcast();
        podcast.getListView().performItemClick(null, row, row);
        // The episode screen is built from the very intent the list row click started.
        episodeScreen = Robolectric.buildActivity(Podcast14110_Episode.class, shadowOf(podcast).getNextStartedActivity());
        Podcast14110_Episode episode = episodeScreen.setup().get();
        // Both services are awaited because the episode tests use the service and the cache.
        device.until(() -> episode.audioService != null && episode.audioCache != null);
        device.bound(episode.audioService);
        return episode;
    }

    /** Moves the seek bar as a user does. */
    private void seek(Activity activity, int millis) throws Exception {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(millis);
        // The listener is called directly with fromUser true, the way a user's drag reports it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        device.idle(0);
    }

    private void play(Radio116791 radio, int row) throws Exception {
        radio.getListView().performItemClick(null, row, row);
        // idle(0) runs the click's messages and any started service intents without moving the
        // looper's clock.
        device.idle(0);
    }

    private void option(Radio116791 radio, int id) {
        // The wrapper gives the screen a menu item that carries only the id it switches on.
        radio.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(id)));
    }

    private static Intent soundboard(String action) {
        // An explicit intent to SoundboardService, so runStartedServices can resolve its class
        // from the component.
        return new Intent("com.alroria.maha.soundboard.action." + action, null, Device.app(), SoundboardService.class);
    }

    private void send(Intent intent) throws Exception {
        Device.app().startService(intent);
        device.idle(0);
    }

    /** The last broadcast of the service with the given action. */
    private Intent last(String action) {
        Intent found = null;
        // Later matches overwrite earlier ones, so the newest broadcast wins; the result is null
        // when none matches.
        for (Intent intent : sent) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Picks the context menu entry with the given title; false when the screen does not offer it. */
    private boolean menu(Activity activity, View view, int row, int title) throws Exception {
        return device.contextMenu(activity, view, row, item -> activity.getString(title).equals(item.getTitle().toString()));
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        device.idle(0);
    }

    /** The list row that shows the current-track marker, once the list is drawn again. */
    private int highlightedRow(Radio116791 radio) throws Exception {
        // The 50 ms idle lets the list redraw its rows before the markers are read.
        device.idle(50);
        ListView list = radio.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.play_marker).getVisibility() == View.VISIBLE) {
                // Children are counted from the first visible row, so the child index is offset by
                // it; -1 means no row shows the marker.
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private static void assertButtons(Activity activity, boolean pauseShown) {
        // Pause and play are expected to swap, one VISIBLE and the other GONE, never both shown.
        assertEquals(pauseShown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(pauseShown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private List<String> states() {
        // The STATE extra of each STATE_CHANGED broadcast, in the order sent; empty when none was
        // recorded.
        List<String> states = new ArrayList<>();
        for (Intent intent : sent) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.alroria.maha.extra.STATE"));
            }
        }
        return states;
    }
}
