package com.alroria.maha;

import static com.alroria.maha.Device.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The audio cache as the podcast list and the episode screen use it: downloads from the stand-in
 * hosts (and, for answers they cannot give, a small server of this test), cancel, delete, the
 * cache file across a restart, and the error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String CACHE = "com.alroria.maha.AudioCache.broadcast.";
    private static HttpServer server;
    private static String local;

    private final Device device = new Device();
    /** The cache service's broadcasts, in the order sent. */
    private List<Intent> sent;
    private ActivityController<Podcast14110> listScreen;
    private Podcast14110 list;
    private ActivityController<Podcast14110_Episode> episodeScreen;

    @Before
    public void setUp() throws Exception {
        Device.startServer();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // An error page where an episode should be
            server.createContext("/page.mp3", ex -> {
                byte[] page = "<html><body>Moved</body></html>".getBytes();
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                ex.close();
            });
            // An episode whose bytes come slowly: 1 MB, a kilobyte every 20 ms
            server.createContext("/slow.mp3", ex -> {
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                ex.sendResponseHeaders(200, 1 << 20);
                try (OutputStream out = ex.getResponseBody()) {
                    for (int i = 0; i < 1024; i++) {
                        out.write(new byte[1024]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // the app hung up
                }
            });
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            local = "http://localhost:" + server.getAddress().getPort();
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
        sent = Device.record(CACHE, asList("ALREADY_IN_CACHE", "LOADED"));
    }

    @After
    public void tearDown() {
        // The playlist slot is static: leave no playlist of this test in it for the next one.
        Podcast14110_PlaylistManager.setCachedPlaylist(null);
    }

    @AfterClass
    public static void stopServers() {
        Device.stopServer();
        if (server != null) server.stop(0);
        server = null;
    }

    /** Job 1: the episode screen's Download, followed in the list row and on the episode screen. */
    @Test
    public void download() throws Exception {
        Podcast14110_Episode episode = episode(0);
        String uri = episode.getCurrentUri();
        List<String> row = rowTexts(0);
        List<String> status = texts(episode, R.id.status_text);
        assertEquals(asList(R.id.download), shownOptions(episode));
        option(episode, R.id.download);
        device.until(() -> episode.audioCache.getStatus(uri) == CacheState.DOWNLOADED);
        device.idle(0);

        // The row reads the status when it redraws; a download this short may be over by then.
        row.remove("Downloading");
        assertEquals(asList("Queued", "Downloaded"), row);
        // The screen shows each status and the bytes as their broadcasts come, in either order.
        String size = Formatter.formatFileSize(episode, 16016);
        assertEquals("Queued", status.get(0));
        assertTrue(status.toString(), status.containsAll(asList("Downloading",
                episode.getString(R.string.downloading_x_of_y_bytesize, size, size))));
        assertEquals("Downloaded", status.get(status.size() - 1));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(15, bar.getMax());
        assertEquals(15, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/podcast/episode-3.mp3")),
                Files.readAllBytes(Paths.get(episode.audioCache.getPath(uri))));
        assertFalse(new File(episode.audioCache.getTempPath(uri)).exists());
        assertTrue(episode.audioCache.isCached(uri));
        assertEquals(asList(R.id.delete), shownOptions(episode));
    }

    /** Job 2: the list's Download and play: once downloaded, the episode plays from the cache. */
    @Test
    public void downloadAndPlay() throws Exception {
        list();
        String uri = list.playlist.getItem(1).getUri();
        listMenu(Podcast14110.CACHE_CONTEXT_GROUP_ID, 1);
        device.until(list.audioService::isPlaying);
        assertEquals(CacheState.DOWNLOADED, list.audioCacheService.getStatus(uri));
        assertEquals(uri, list.audioService.getCurrentUri());
        assertTrue(list.audioService.isLocalPlayback());
        assertTrue(new File(list.audioCacheService.getPath(uri)).exists());
    }

    /** Job 3: cancel a download under way: CANCELLED, and nothing is kept as cached. */
    @Test
    public void cancel() throws Exception {
        Podcast14110_Episode episode = episode(local + "/slow.mp3");
        AudioCacheService cache = episode.audioCache;
        String uri = episode.getCurrentUri();
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        contextMenu(episode, episode.findViewById(R.id.play), 0, 0, 12);
        // The cache's DOWNLOADING label may land after the first progress text; a later one replaces it.
        String total = " of " + Formatter.formatFileSize(episode, 1 << 20);
        device.until(() -> bar.getProgress() > 0 && text(episode, R.id.status_text).endsWith(total));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(CacheState.DOWNLOADING, cache.getStatus(uri));
        assertEquals(1024, bar.getMax());
        assertEquals(asList(R.id.cancel_download), shownOptions(episode));

        option(episode, R.id.cancel_download);
        device.until(() -> cache.getStatus(uri) == CacheState.CANCELLED && !new File(cache.getTempPath(uri)).exists());
        device.idle(500);
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertEquals("Cancelled", text(episode, R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        assertEquals(asList(R.id.download), shownOptions(episode));
    }

    /** Job 4: delete a cached file from the list: the file goes, the row clears, the toast shows. */
    @Test
    public void delete() throws Exception {
        Podcast14110_Episode episode = episode(0);
        String uri = episode.getCurrentUri();
        List<String> row = rowTexts(0);
        listMenu(Podcast14110.CACHE_AND_SAVE_CONTEXT_GROUP_ID, 0);
        device.until(() -> list.audioCacheService.isCached(uri));
        File file = new File(list.audioCacheService.getPath(uri));
        assertTrue(file.exists());

        listMenu(Podcast14110.DELETE_CACHED_FILE_CONTEXT_GROUP_ID, 0);
        device.until(() -> !file.exists() && ShadowToast.getLatestToast() != null);
        device.idle(0);
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(list.audioCacheService.isCached(uri));
        assertEquals("", row.get(row.size() - 1));
        assertEquals("Downloaded", row.get(row.size() - 2));
        assertEquals("Deleted", text(episode, R.id.status_text));
        device.idle(4500);
        assertEquals("", text(episode, R.id.status_text));
        assertEquals(asList(R.id.download), shownOptions(episode));
    }

    /**
     * Job 5: on a first run, the cache service saves a download from the list alone when it closes;
     * later the episode screen's stop saves the cache; each next connection loads it into the list.
     */
    @Test
    public void cacheOutlivesRestart() throws Exception {
        File saved = new File(Device.app().getFilesDir(), "Podcast14110_cache.dat");
        List<Intent> saves = Device.record("com.alroria.maha.AudioCacheSaver.broadcast.", asList("SAVED"));
        list();
        String kept = list.playlist.getItem(0).getUri();
        String gone = list.playlist.getItem(1).getUri();
        AudioCacheService first = list.audioCacheService;
        listMenu(Podcast14110.CACHE_AND_SAVE_CONTEXT_GROUP_ID, 0);
        device.until(() -> first.isCached(kept));
        List<String> row = rowTexts(0);
        restartList(saves);
        assertNotSame(first, list.audioCacheService);
        assertTrue(saved.exists());
        assertEquals(asList("", "Downloaded"), row);

        list.getListView().performItemClick(null, 1, 1);
        Podcast14110_Episode episode = open(shadowOf(list).getNextStartedActivity());
        option(episode, R.id.download);
        device.until(() -> list.audioCacheService.isCached(gone));
        // A cached file that disappears while the app is away
        assertTrue(new File(list.audioCacheService.getPath(gone)).delete());
        assertTrue(saved.delete());
        saves.clear();
        episodeScreen.pause().stop();
        device.until(() -> !saves.isEmpty());
        assertTrue(saved.exists());
        episodeScreen.destroy();
        row.clear();
        sent.clear();
        restartList(saves);
        assertEquals(CACHE + "LOADED", sent.get(0).getAction());
        assertEquals("Podcast14110_cache.dat", sent.get(0).getStringExtra("com.alroria.maha.extra.FILENAME"));
        assertEquals(asList("", "Downloaded"), row);
        assertTrue(list.audioCacheService.isCached(kept));
        assertEquals(CacheState.READY, list.audioCacheService.getStatus(gone));
    }

    /** Stops the podcast list until its cache service has saved on close, then starts it and waits for the load. */
    private void restartList(List<Intent> saves) throws Exception {
        saves.clear();
        listScreen.pause().stop();
        device.until(() -> !saves.isEmpty());
        device.running.clear();
        listScreen.restart().resume();
        bound(list.audioService, list.audioCacheService);
        device.until(() -> list.cacheLoadTask != null && !list.audioCacheService.loading);
        device.idle(0);
    }

    /** Job 6: an HTML answer or a 404 gives ERROR; no network starts nothing; a cached file is ALREADY_IN_CACHE. */
    @Test
    public void errors() throws Exception {
        String missing = "http://localhost:8765/podcast/missing.mp3";
        String episodeOne = "http://localhost:8765/podcast/episode-1.mp3";
        Podcast14110_Episode episode = episode(local + "/page.mp3", missing, episodeOne);
        AudioCacheService cache = episode.audioCache;
        assertError(episode, "Error: Unacceptable content-type.");
        show(1);
        assertError(episode, "Error: 404 Not Found");

        show(2);
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        option(episode, R.id.download);
        assertNull(shadowOf(Device.app()).peekNextStartedService());
        assertEquals(CacheState.NONE, cache.getStatus(episodeOne));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        option(episode, R.id.download);
        device.until(() -> cache.isCached(episodeOne));
        sent.clear();
        // What a screen sends while it is not bound to the cache service
        cache.onStartCommand(new Intent("com.alroria.maha.AudioCache.action.DOWNLOAD", null, Device.app(),
                AudioCacheService.class).putExtra("com.alroria.maha.extra.FROM_URI", episodeOne), 0, 1);
        assertNull(shadowOf(Device.app()).peekNextStartedService());
        device.idle(0);
        assertEquals(CACHE + "ALREADY_IN_CACHE", sent.get(0).getAction());
        assertEquals(cache.getPath(episodeOne), sent.get(0).getStringExtra("com.alroria.maha.extra.TO_PATH"));
        assertEquals("Downloaded", text(episode, R.id.status_text));
    }

    private void assertError(Podcast14110_Episode episode, String message) throws Exception {
        String uri = episode.getCurrentUri();
        option(episode, R.id.download);
        device.until(() -> episode.audioCache.getStatus(uri) == CacheState.ERROR);
        device.idle(0);
        assertEquals(message, text(episode, R.id.status_text));
        assertFalse(episode.audioCache.isCached(uri));
        assertFalse(new File(episode.audioCache.getPath(uri)).exists());
        assertFalse(new File(episode.audioCache.getTempPath(uri)).exists());
    }

    /** The podcast list, its feed expanded from the stand-in host and both services bound. */
    private void list() throws Exception {
        listScreen = Robolectric.buildActivity(Podcast14110.class).setup();
        list = listScreen.get();
        bound(list.audioService, list.audioCacheService);
        device.awaitList(list, R.array.Podcast14110_track_files);
        device.until(() -> list.audioCacheService != null && !list.audioCacheService.loading);
    }

    /**
     * The services a screen is bound to take the intents started for them, as on a device (Robolectric
     * also lists each bind intent as a started one).
     */
    private void bound(AudioService audio, AudioCacheService cache) {
        assertNotNull(audio);
        assertNotNull(cache);
        device.bound(audio, cache);
    }

    /** Opens the episode screen for a row of the list, with the intent the list builds. */
    private Podcast14110_Episode episode(int row) throws Exception {
        list();
        list.getListView().performItemClick(null, row, row);
        return open(shadowOf(list).getNextStartedActivity());
    }

    /** Opens the episode screen on the first of a playlist of the given episodes. */
    private Podcast14110_Episode episode(String... uris) throws Exception {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            items.add(new AudioItem(uri, uri, "", TrackType.AUDIO_FILE, "", 0));
        }
        Podcast14110_PlaylistManager.setCachedPlaylist(new PlaylistBuilder(Device.app())
                .setId("Podcast14110/podcast_playlist_495744_495624_14110").addTracks(items).build());
        return open(new Intent(Device.app(), Podcast14110_Episode.class).putExtra("TRACK_INDEX", 0));
    }

    private Podcast14110_Episode open(Intent intent) throws Exception {
        episodeScreen = Robolectric.buildActivity(Podcast14110_Episode.class, intent);
        Podcast14110_Episode episode = episodeScreen.setup().get();
        bound(episode.audioService, episode.audioCache);
        device.until(() -> !episode.audioCache.loading);
        return episode;
    }

    /** Shows another episode of the playlist on the episode screen. */
    private void show(int index) throws Exception {
        episodeScreen.newIntent(new Intent(Device.app(), Podcast14110_Episode.class).putExtra("TRACK_INDEX", index));
        device.idle(0);
    }

    private void listMenu(int group, int row) throws Exception {
        contextMenu(list, list.getListView(), row, group, row);
    }

    /** Picks an entry of a screen's context menu for a view, which must be offered. */
    private void contextMenu(Activity activity, View view, int position, int group, int id) throws Exception {
        assertTrue(device.contextMenu(activity, view, position, item -> item.getGroupId() == group && item.getItemId() == id));
    }

    /** The options menu as the episode screen shows it when opened. */
    private static Menu optionsMenu(Podcast14110_Episode episode) {
        Menu menu = new MenuBuilder(episode);
        episode.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        episode.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private static List<Integer> shownOptions(Podcast14110_Episode episode) {
        Menu menu = optionsMenu(episode);
        List<Integer> ids = new ArrayList<>();
        for (int id : new int[] {R.id.download, R.id.cancel_download, R.id.delete}) {
            if (menu.findItem(id).isVisible()) ids.add(id);
        }
        return ids;
    }

    /** Picks an item of the episode screen's options menu, which must be shown. */
    private void option(Podcast14110_Episode episode, int id) throws Exception {
        MenuItem item = optionsMenu(episode).findItem(id);
        assertTrue(item.isVisible());
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    /** The status text of a list row each time the list changes (repeats left out). */
    private List<String> rowTexts(int row) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                View view = adapter.getView(row, null, list.getListView());
                String text = ((TextView) view.findViewById(R.id.status)).getText().toString();
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(text)) texts.add(text);
            }
        });
        return texts;
    }

    /** Each text a view of the activity shows (repeats left out). */
    private static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) texts.add(s.toString());
            }
        });
        return texts;
    }
}
