/*
 * Exercises the radio and podcast playlist managers through their intents and broadcasts under
 * Robolectric. setUp starts the local server and registers one receiver that turns every manager
 * broadcast into a short "screen ACTION STATUS" string in sent, so each test asserts on the exact
 * order of those strings. Tests drive the managers either by starting a screen, where start waits
 * for PLAYLIST_SAVED, or by sending intents built by order, then call until so the device runs and
 * queued broadcasts reach sent. Playlist files are seeded with writeFile or write and read back
 * through PlaylistStore in stored, so the file on disk can be compared with the playlist in
 * memory.
 */
package com.alroria.maha;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.MenuItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Playlists: the two playlist managers as the screens drive them (LOAD, EXPAND, SAVE, CANCEL), the
 * builder's feed expansion from the stand-in hosts, the store's file, and the Playlist rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Each file name is the screen's simple name plus "_playlist.json", which is how the refresh
     * test derives them in its loop.
     */
    private static final String RADIO_FILE = "Radio116791_playlist.json";
    private static final String PODCAST_FILE = "Podcast14110_playlist.json";
    private static final String EXTRA = "com.alroria.maha.PlaylistManager.extra.";
    /**
     * One hour in milliseconds; writeFile subtracts an age from the current time, so 23 * HOUR
     * gives a file saved 23 hours ago and -HOUR gives one saved an hour ahead.
     */
    private static final long HOUR = 3600000;
    /**
     * Titles in the order the list shows them after expansion; row index 2 is the feed episode
     * whose details the first test checks field by field.
     */
    private static final String[] RADIO_ROWS = {"Live One", "Live Two", "Evening Show", "Morning Show"};
    private static final String[] PODCAST_ROWS =
            {"Episode 3: Goodbye", "Episode 2: Meanwhile", "Episode 1: Hello", "Welcome"};

    private final Device device = new Device();
    private final Application app = Device.app();
    /** The managers' broadcasts, e.g. "Radio116791 PLAYLIST_NOT_LOADED NOT_FOUND" (with its STATUS extra). */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Device.startServer();
        // One filter covers five actions for each of the two screens, for example
        // "com.alroria.maha.Radio116791.PlaylistManager.broadcast.PLAYLIST_LOADED"; broadcasts
        // with any other action are never recorded.
        IntentFilter filter = new IntentFilter();
        for (String screen : asList("Radio116791", "Podcast14110")) {
            for (String action : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
                filter.addAction("com.alroria.maha." + screen + ".PlaylistManager.broadcast." + action);
            }
        }
        // Intent filter matching requires every category of an intent to be in the filter, so this
        // lets broadcasts carrying the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The package prefix is dropped and the middle part becomes a space: a NOT_LOADED
                // broadcast for the radio with STATUS NOT_FOUND becomes "Radio116791
                // PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast without STATUS gets no trailing
                // word.
                sent.add(intent.getAction().replace("com.alroria.maha.", "").replace(".PlaylistManager.broadcast.", " ")
                        + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * Runs once after all tests of the class, while setUp starts the server before every test.
     */
    @AfterClass
    public static void stopServer() {
        Device.stopServer();
    }

    /** Job 1: a first start expands the feed rows from the hosts in place, shows them and saves the file. */
    @Test
    public void firstStartExpandsFeedRowsAndSaves() throws Exception {
        // No file exists yet, so the manager reports NOT_FOUND, expands the feed rows and then
        // saves, giving exactly these three broadcasts in this order.
        Radio116791 radio = start(Radio116791.class).get();
        assertEquals(asList("Radio116791 PLAYLIST_NOT_LOADED NOT_FOUND", "Radio116791 PLAYLIST_EXPANDED",
                "Radio116791 PLAYLIST_SAVED"), sent);
        assertRows(radio, RADIO_ROWS);
        // Row 2 is built from the feed, so its description, URI, date, four-second duration and
        // AUDIO_FILE type all come from the fetched data.
        AudioItem show = radio.playlist.getItem(2);
        assertEquals(asList("The evening show: four seconds of quiet to end the day.",
                        "http://localhost:8765/radio/evening-show.mp3", "Tue, 05 Mar 2024 19:00:00 +0000", 4, TrackType.AUDIO_FILE),
                asList(show.getDescription(), show.getUri(), show.getDate(), show.getDuration(), show.getTrackType()));
        // The file written by the save must match the playlist the screen shows.
        assertTrue(stored(RADIO_FILE).matches(radio.playlist));

        sent.clear();
        Podcast14110 podcast = start(Podcast14110.class).get();
        assertEquals(asList("Podcast14110 PLAYLIST_NOT_LOADED NOT_FOUND", "Podcast14110 PLAYLIST_EXPANDED",
                "Podcast14110 PLAYLIST_SAVED"), sent);
        assertRows(podcast, PODCAST_ROWS);
        // Row 3 keeps its EMBEDDED_FILE type through expansion and saving.
        assertEquals(TrackType.EMBEDDED_FILE, podcast.playlist.getItem(3).getTrackType());
        assertTrue(stored(PODCAST_FILE).matches(podcast.playlist));
    }

    /** Job 2: a file within the max age loads (FRESH) with no fetch, an older one is STALE and expanded again. */
    @Test
    public void laterStartLoadsFreshFileAndExpandsStaleOne() throws Exception {
        // A max age of 0 loads a file of any age; one dated after now is STALE, one unreadable fails
        writeFile(RADIO_FILE, 30 * 24 * HOUR);
        // A file 30 days old still loads here because this LOAD passes a max age of 0.
        app.startService(order(Radio116791.class, "LOAD").putExtra(EXTRA + "FILENAME", RADIO_FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        until(() -> sent.contains("Radio116791 PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, Radio116791_PlaylistManager.readStatus(app));
        assertEquals("Saved Show", Radio116791_PlaylistManager.getCurrentPlaylist().getItem(0).getTitle());
        // The receiver has already recorded PLAYLIST_LOADED, so waiting for two entries waits for
        // this second LOAD's answer.
        writeFile(RADIO_FILE, -HOUR);
        app.startService(order(Radio116791.class, "LOAD").putExtra(EXTRA + "FILENAME", RADIO_FILE));
        until(() -> sent.size() == 2);
        // Text that is not a playlist makes the third LOAD answer ERROR_LOADING.
        write(RADIO_FILE, "not a playlist");
        app.startService(order(Radio116791.class, "LOAD").putExtra(EXTRA + "FILENAME", RADIO_FILE));
        until(() -> sent.size() == 3);
        // subList(1, 3) skips the PLAYLIST_LOADED at index 0 and checks the answers to the two
        // later LOADs.
        assertEquals(asList("Radio116791 PLAYLIST_NOT_LOADED STALE", "Radio116791 PLAYLIST_NOT_LOADED ERROR_LOADING"),
                sent.subList(1, 3));

        sent.clear();
        // A file 23 hours old loads on start while one 25 hours old is STALE, so the screen's own
        // max age lies between those two ages.
        writeFile(RADIO_FILE, 23 * HOUR);
        Radio116791 radio = start(Radio116791.class).get();
        // A fresh file is loaded without any expansion, yet the manager still saves it.
        assertEquals(asList("Radio116791 PLAYLIST_LOADED", "Radio116791 PLAYLIST_SAVED"), sent);
        assertRows(radio, "Saved Show");

        sent.clear();
        writeFile(PODCAST_FILE, 25 * HOUR);
        Podcast14110 podcast = start(Podcast14110.class).get();
        // Only the first broadcast is checked; start has already waited for the save that follows
        // the new expansion.
        assertEquals("Podcast14110 PLAYLIST_NOT_LOADED STALE", sent.get(0));
        assertRows(podcast, PODCAST_ROWS);
    }

    /** Job 3: the refresh item expands the playlist again, with the spinner until PLAYLIST_EXPANDED. */
    @Test
    public void refreshExpandsAgainUnderSpinner() throws Exception {
        // The same steps run for both screens, with file names and broadcast strings derived from
        // the simple name.
        for (Class<? extends SherlockListActivity> type : asList(Radio116791.class, Podcast14110.class)) {
            String name = type.getSimpleName();
            // A one-hour-old file loads, so the screen shows only "Saved Show" before the refresh.
            writeFile(name + "_playlist.json", HOUR);
            SherlockListActivity screen = start(type).get();
            // Cleared after the start so only the refresh's broadcasts are compared.
            sent.clear();
            screen.onOptionsItemSelected(option(R.id.refresh));
            // Checked right after selecting refresh and before until runs the device, so the
            // expansion cannot have finished yet.
            assertTrue(spinning(screen));
            until(() -> sent.contains(name + " PLAYLIST_SAVED"));
            assertEquals(asList(name + " PLAYLIST_EXPANDED", name + " PLAYLIST_SAVED"), sent);
            assertFalse(spinning(screen));
            assertRows(screen, type == Radio116791.class ? RADIO_ROWS : PODCAST_ROWS);
            // The saved file now holds the four expanded rows instead of the single seeded one.
            assertEquals(4, stored(name + "_playlist.json").size());
        }
    }

    /** Jobs 3 and 5: a refresh while a feed episode plays keeps its row current, on the screen and in the service. */
    @Test
    public void refreshWhilePlayingKeepsCurrentRow() throws Exception {
        // Every media source reports 60000 ms with no preparation delay, so the clicked episode
        // starts at once and is still playing during the refresh.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Radio116791 radio = start(Radio116791.class).get();
        // The service connection arrives asynchronously, so the test waits for the field before
        // handing the service to the device.
        until(() -> radio.audioService != null);
        device.bound(radio.audioService);
        // Row 3 is clicked, so the expanded playlist's current index is 3 before the refresh.
        radio.getListView().performItemClick(null, 3, 3);
        until(radio.audioService::isPlaying);
        sent.clear();
        radio.onOptionsItemSelected(option(R.id.refresh));
        until(() -> sent.contains("Radio116791 PLAYLIST_EXPANDED"));
        // After the refresh the screen and the service hold the very same Playlist object, and its
        // current index is still 3.
        assertSame(radio.playlist, radio.audioService.getPlaylist());
        assertEquals(3, radio.playlist.getCurrentIndex());
    }

    /** Job 4: an unreachable feed ends the refresh in ERROR_EXPANDING; the spinner stops, the list stays. */
    @Test
    public void unreachableFeedStopsSpinner() throws Exception {
        writeFile(PODCAST_FILE, HOUR);
        Podcast14110 podcast = start(Podcast14110.class).get();
        sent.clear();
        // The server is stopped inside try so that finally restarts it even when an assertion
        // fails, keeping the host up for later tests.
        Device.stopServer();
        try {
            podcast.onOptionsItemSelected(option(R.id.refresh));
            assertTrue(spinning(podcast));
            until(() -> !sent.isEmpty());
        } finally {
            Device.startServer();
        }
        // The failed expansion sends only ERROR with ERROR_EXPANDING; nothing is saved.
        assertEquals(asList("Podcast14110 ERROR ERROR_EXPANDING"), sent);
        assertFalse(spinning(podcast));
        // The list keeps the one track loaded from the file.
        assertRows(podcast, "Saved Show");
    }

    /**
     * Job 4: LOAD or SAVE without a file name fail; CANCEL stops an expansion at work; the status
     * in the managers' preferences drives isLoading, isExpanding and isSaving, and the screens.
     */
    @Test
    public void managerErrorsCancelAndStoredStatus() throws Exception {
        for (Class<? extends Activity> screen : asList(Radio116791.class, Podcast14110.class)) {
            // These intents carry no FILENAME extra, so LOAD and SAVE each answer with ERROR.
            app.startService(order(screen, "LOAD"));
            app.startService(order(screen, "SAVE"));
            // The expected size is computed before waiting because sent grows while the device
            // runs.
            int count = sent.size() + 2;
            until(() -> sent.size() == count);
        }
        assertEquals(asList("Radio116791 ERROR ERROR_LOADING", "Radio116791 ERROR ERROR_SAVING",
                "Podcast14110 ERROR ERROR_LOADING", "Podcast14110 ERROR ERROR_SAVING"), sent);
        // After the failures none of the status flags stored in the preferences stays set.
        assertFalse(Podcast14110_PlaylistManager.isLoading(app) || Podcast14110_PlaylistManager.isSaving(app)
                || Radio116791_PlaylistManager.isLoadingOrExpanding(app) || Radio116791_PlaylistManager.isSavingOrExpanding(app));

        sent.clear();
        // A feed host that takes the connection and never answers keeps the builder at work
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Limits accept to 20 seconds so the test fails instead of hanging when no fetch
            // arrives.
            silent.setSoTimeout(20000);
            // The cached playlist has a single RSS_FEED track pointing at the silent socket, with
            // MANUAL expand mode.
            Podcast14110_PlaylistManager.setCachedPlaylist(new PlaylistBuilder("silent", null).setExpandMode(ExpandMode.MANUAL)
                    .addTracks(asList(new AudioItem("http://localhost:" + silent.getLocalPort() + "/feed.xml", "Silent", null,
                            TrackType.RSS_FEED, null, 0))).build());
            // EXPAND names the podcast's track resource arrays through these four extras.
            app.startService(order(Podcast14110.class, "EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast14110_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast14110_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast14110_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast14110_track_types));
            device.runStartedServices();
            // accept returns once the builder has connected, so from here the expansion is stuck
            // in its fetch.
            Socket fetch = silent.accept();
            // While expanding, the manager also reports loading and saving, which the screen
            // relies on to avoid starting a LOAD of its own.
            assertTrue(Podcast14110_PlaylistManager.isExpanding(app) && Podcast14110_PlaylistManager.isLoading(app)
                    && Podcast14110_PlaylistManager.isSaving(app));

            // A screen started meanwhile waits for the expansion instead of loading, under the spinner
            Podcast14110 podcast = Robolectric.buildActivity(Podcast14110.class).setup().get();
            // Drains every started service; none may be a playlist manager, which shows the new
            // screen sent no LOAD.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                assertFalse(started.getComponent().getClassName().endsWith("_PlaylistManager"));
            }
            assertTrue(spinning(podcast));

            app.startService(order(Podcast14110.class, "CANCEL"));
            until(() -> !sent.isEmpty());
            // The fetch socket is closed only after CANCEL has been answered, so the cancel acts
            // on a fetch still in progress.
            fetch.close();
        }
        // Cancelling ends with one ERROR broadcast carrying CANCELLED_EXPANDING.
        assertEquals(asList("Podcast14110 ERROR CANCELLED_EXPANDING"), sent);
        assertFalse(Podcast14110_PlaylistManager.isExpanding(app));
    }

    /** Job 5: shuffle and repeat set from the menus act on the screen's playlist and are kept. */
    @Test
    public void menusSetShuffleAndRepeat() throws Exception {
        writeFile(RADIO_FILE, HOUR);
        ActivityController<Radio116791> screen = start(Radio116791.class);
        Radio116791 radio = screen.get();
        radio.onOptionsItemSelected(option(R.id.shuffle_mode_on));
        radio.onOptionsItemSelected(option(R.id.repeat_mode_single));
        assertEquals(PlaylistMode.SHUFFLE, radio.playlist.getShuffleMode());
        assertEquals(RepeatMode.ONE_TRACK, radio.playlist.getRepeatMode());
        // Both modes are kept by enum name in the "com.alroria.maha.AudioActivity" preferences.
        assertEquals("SHUFFLE", app.getSharedPreferences("com.alroria.maha.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.alroria.maha.AudioActivity", 0).getString("REPEAT_MODE", null));
        // Leaving the screen saves the playlist with its modes
        sent.clear();
        // Pausing and stopping the screen triggers a save, which writes the modes into the file.
        screen.pause().stop();
        until(() -> sent.contains("Radio116791 PLAYLIST_SAVED"));
        Playlist kept = stored(RADIO_FILE);
        assertEquals(asList(PlaylistMode.SHUFFLE, RepeatMode.ONE_TRACK), asList(kept.getShuffleMode(), kept.getRepeatMode()));
    }

    /** Job 5: current index, next and previous by the modes, indexOf, isSame against matches, isValidIndex. */
    @Test
    public void playlistRules() {
        AudioItem a = item("a"), b = item("b"), c = item("c");
        Playlist list = playlist("id", a, b, c);
        // A new playlist has no current item, so getCurrentItem is null and isCurrent(0) is false.
        assertNull(list.getCurrentItem());
        assertFalse(list.isValidIndex(-1) || list.isValidIndex(3) || list.isCurrent(0));
        // With no current item, the first automatic next goes to index 0.
        assertEquals(0, list.next(AdvanceMode.AUTOMATIC));
        assertTrue(list.isCurrent(0));
        // previous from index 0 wraps to the last index, 2.
        assertEquals(2, list.previous());
        // Past the last item: a track's end stops there unless all tracks repeat, a user wraps
        assertEquals(-1, list.next(AdvanceMode.AUTOMATIC));
        // Returning -1 leaves the current item at c.
        assertEquals(c, list.getCurrentItem());
        // A manual next from the last item wraps to 0.
        assertEquals(0, list.next(AdvanceMode.MANUAL));
        list.setCurrentIndex(2);
        list.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS an automatic next from index 2 wraps to 0.
        assertEquals(0, list.next(AdvanceMode.AUTOMATIC));
        list.setRepeatMode(RepeatMode.ONE_TRACK);
        // With ONE_TRACK an automatic next stays on index 0, while a manual next still moves on to
        // 1.
        assertEquals(0, list.next(AdvanceMode.AUTOMATIC));
        assertEquals(1, list.next(AdvanceMode.MANUAL));
        list.setPlaylistMode(PlaylistMode.SHUFFLE);
        // In shuffle, each of 20 manual steps must land on a valid index different from the
        // current one.
        for (int i = 0; i < 20; i++) {
            int current = list.getCurrentIndex();
            int next = list.next(AdvanceMode.MANUAL);
            assertTrue(list.isValidIndex(next) && next != current);
        }

        // indexOf with an item finds an equal item with the same URI and title; the renamed one
        // differs only in title and is not found, yet indexOf by URI finds index 1.
        assertEquals(1, list.indexOf(new AudioItem("http://host/b", "b", null, TrackType.AUDIO_FILE, null, 0)));
        AudioItem renamed = new AudioItem("http://host/b", "B", null, TrackType.AUDIO_FILE, null, 0);
        assertEquals(-1, list.indexOf(renamed));
        assertEquals(1, list.indexOf(renamed.getUri()));
        assertEquals(-1, list.indexOf("http://host/d"));

        // same holds equal copies of the three items; fewer shares the id but lacks b.
        Playlist same = playlist("id", item("a"), item("b"), item("c")), fewer = playlist("id", a, c);
        // matches also compares the current index, so it fails while same has none.
        assertFalse(list.matches(same));
        same.setCurrentIndex(list.getCurrentIndex());
        fewer.setCurrentIndex(list.getCurrentIndex());
        // isSame holds for fewer, which has the same id but fewer items, while matches requires
        // the items too.
        assertTrue(list.matches(same) && list.isSame(fewer) && !list.matches(fewer));
        // A different id makes isSame false even with identical items.
        assertFalse(list.isSame(playlist("other", a, b, c)));
    }

    /** Starts a screen as the launcher does and waits until its manager has saved the playlist. */
    private <T extends Activity> ActivityController<T> start(Class<T> type) throws Exception {
        // setup runs the screen through create, start and resume, which is what triggers its
        // manager's LOAD.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        until(() -> sent.contains(type.getSimpleName() + " PLAYLIST_SAVED"));
        return screen;
    }

    /** Runs the device until the condition holds, then delivers the broadcasts still queued. */
    private void until(BooleanSupplier condition) throws Exception {
        device.until(condition);
        // Idling the main looper delivers broadcasts queued while the device ran, so sent is
        // complete before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An intent to a screen's playlist manager. */
    private Intent order(Class<? extends Activity> screen, String action) throws Exception {
        // For Radio116791 and LOAD the action is
        // "com.alroria.maha.Radio116791.PlaylistManager.action.LOAD" and the target class is
        // com.alroria.maha.Radio116791_PlaylistManager, looked up by name.
        String name = "com.alroria.maha." + screen.getSimpleName();
        return new Intent(name + ".PlaylistManager.action." + action, null, app, Class.forName(name + "_PlaylistManager"));
    }

    /** Writes a playlist file with one track, "Saved Show", saved the given time ago. */
    private void writeFile(String name, long age) throws Exception {
        // savedAt is the current time minus age, so a negative age puts the save time in the
        // future.
        write(name, "{\"savedAt\":" + (System.currentTimeMillis() - age) + ",\"id\":\"saved\",\"playlistMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"categories\":[],\"images\":[],\"tracks\":[{\"uri\":"
                + "\"http://localhost:8765/radio/saved.mp3\",\"title\":\"Saved Show\",\"type\":\"AUDIO_FILE\"}]}");
    }

    private void write(String name, String text) throws Exception {
        // Mode 0 opens the app-private file and replaces any earlier content.
        try (OutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes(UTF_8));
        }
    }

    private Playlist stored(String name) throws Exception {
        // A new store loads the named file and then reads it back as a Playlist.
        PlaylistStore store = new PlaylistStore();
        store.load(app, name);
        return store.readPlaylist(app);
    }

    private static void assertRows(Activity screen, String... titles) {
        ListView list = screen.findViewById(android.R.id.list);
        List<String> shown = new ArrayList<>();
        // Passing null as the convert view makes the adapter build a fresh row for every position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(asList(titles), shown);
    }

    /** Whether the screen's refresh item shows the progress spinner. */
    private static boolean spinning(Activity screen) throws Exception {
        // getDeclaredField looks only in the screen's own class, so each screen must declare
        // refreshMenuItem itself; the spinner counts as shown while an action view is set.
        java.lang.reflect.Field field = screen.getClass().getDeclaredField("refreshMenuItem");
        field.setAccessible(true);
        return ((MenuItem) field.get(screen)).getActionView() != null;
    }

    private static MenuItem option(int id) {
        // The Robolectric item is wrapped in the ActionBarSherlock type that the screens'
        // onOptionsItemSelected accepts; only its id is set.
        return new MenuItemWrapper(new RoboMenuItem(id));
    }

    private static AudioItem item(String name) {
        return new AudioItem("http://host/" + name, name, null, TrackType.AUDIO_FILE, null, 0);
    }

    private static Playlist playlist(String id, AudioItem... items) {
        // MANUAL expand mode builds the playlist from the given tracks as they are.
        return new PlaylistBuilder(id, null).setExpandMode(ExpandMode.MANUAL).addTracks(asList(items)).build();
    }
}
