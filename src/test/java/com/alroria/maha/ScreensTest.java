/*
 * Checks what the radio and podcast screens show and do under Robolectric, with a MediaPlayer
 * shadow that gives every source a 60-second duration. Screens come from Device or are built
 * directly; the episode screen is opened through openEpisode, which keeps its controller in
 * episodeScreen so later steps can deliver new intents to the same instance. The helpers build
 * options menus as the platform does, select items or click views and then hand control to the
 * device, and read back texts, drawable resource ids and preference values for the assertions.
 * Several checks reach private fields or protected methods by reflection.
 */
package com.alroria.maha;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/**
 * Screens: titles, theme, menus, list rows, the episode screen, preferences and the controls'
 * widgets, as the screens show them with the stand-in hosts serving the playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Device device = new Device();
    /**
     * Set by openEpisode and null until a test opens the episode screen; newIntent calls go
     * through it.
     */
    private ActivityController<Podcast14110_Episode> episodeScreen;

    @Before
    public void setUp() throws Exception {
        Device.startServer();
        // Every source reports 60000 ms with no preparation delay, so playback starts as soon as
        // play is pressed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
    }

    @AfterClass
    public static void stopServer() {
        Device.stopServer();
    }

    /** Job 1: both lists open with the app's title, the frosted background and (radio) the controls. */
    @Test
    public void listScreens() throws Exception {
        Radio116791 radio = device.radio();
        Podcast14110 podcast = device.podcast();
        for (SherlockListActivity screen : asList(radio, podcast)) {
            ActionBar bar = screen.getSupportActionBar();
            assertEquals("Maha", bar.getTitle());
            // The list screens show home and title but no Up, unlike the episode screen.
            assertEquals(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, bar.getDisplayOptions());
            View frosting = screen.findViewById(R.id.background_frosting);
            // The exact ARGB value of the frosting view's background colour.
            assertEquals(0x7F333333, ((ColorDrawable) frosting.getBackground()).getColor());
            ViewGroup frame = (ViewGroup) frosting.getParent();
            // The frosting must come after the background image in its parent, so it is drawn over
            // it.
            assertTrue(frame.indexOfChild(frosting) > frame.indexOfChild(screen.findViewById(R.id.background_image)));
        }
        assertEquals(R.drawable.radio116791_background_image, drawableId(radio, R.id.background_image));
        assertEquals(R.drawable.podcast14110_background_image, drawableId(podcast, R.id.background_image));
        assertTrue(radio.findViewById(R.id.track_title) instanceof ScrollingTextView);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        // The podcast screen leaves its music controls as an uninflated ViewStub, so no play
        // button exists.
        assertTrue(podcast.findViewById(R.id.music_controls) instanceof ViewStub);
        assertNull(podcast.findViewById(R.id.play));
    }

    /** Job 2: list rows, the play marker by the service's state, and the podcast rows' status. */
    @Test
    public void listRows() throws Exception {
        Radio116791 radio = device.radio();
        ListView list = radio.getListView();
        AudioItem show = radio.playlist.getItem(2);
        View row = row(list, 2);
        assertEquals(show.getTitle(), text(row, R.id.title));
        // The four-second duration becomes a "0:04 - " prefix; row 0 has no such prefix and shows
        // its description alone.
        assertEquals("0:04 - " + show.getDescription(), text(row, R.id.description));
        assertEquals("March 5, 2024", text(row, R.id.date));
        assertEquals(radio.playlist.getItem(0).getDescription(), text(row(list, 0), R.id.description));

        // Clicking row 1 starts playback, so only that row shows the playing marker and row 0's
        // marker is hidden.
        list.performItemClick(null, 1, 1);
        device.until(radio.audioService::isPlaying);
        assertEquals(R.drawable.indicator_playing, marker(list, 1));
        assertEquals(-1, marker(list, 0));
        // Pause switches the marker to paused, and stop keeps the row marked as the current track.
        click(radio, R.id.pause);
        assertEquals(R.drawable.indicator_paused, marker(list, 1));
        click(radio, R.id.stop);
        assertEquals(R.drawable.indicator_current_track, marker(list, 1));

        Podcast14110 podcast = device.podcast();
        AudioCacheService cache = podcast.audioCacheService;
        list = podcast.getListView();
        String three = podcast.playlist.getItem(0).getUri(); // 4 s
        String welcome = podcast.playlist.getItem(3).getUri(); // no duration
        // PAUSED at 2000 ms of a four-second episode shows the time and 2000/4000 as "50%".
        cache.setStatus(three, CacheState.PAUSED);
        cache.setProgress(three, 2000);
        assertEquals("Paused at 0:02 (50%)", text(row(list, 0), R.id.status));
        // Without a duration no percent is shown, and without progress only "Paused"; 61000 ms
        // then shows as "1:01".
        cache.setStatus(welcome, CacheState.PAUSED);
        assertEquals("Paused", text(row(list, 3), R.id.status));
        cache.setProgress(welcome, 61000);
        assertEquals("Paused at 1:01", text(row(list, 3), R.id.status));
        // STOPPED shows the same kept progress as PAUSED.
        cache.setStatus(three, CacheState.STOPPED);
        assertEquals("Paused at 0:02 (50%)", text(row(list, 0), R.id.status));
        cache.setStatus(three, CacheState.DOWNLOADED);
        assertEquals("Downloaded", text(row(list, 0), R.id.status));
        cache.setStatus(three, CacheState.READY);
        // READY leaves the status empty.
        assertEquals("", text(row(list, 0), R.id.status));
    }

    /** Job 3: the episode screen, Up and back, and 'go to current track'. */
    @Test
    public void episodeScreen() throws Exception {
        Podcast14110 podcast = device.podcast();
        Podcast14110_Episode episode = episode(podcast, 0);
        AudioItem item = podcast.playlist.getItem(0);
        ActionBar bar = episode.getSupportActionBar();
        assertEquals("Maha", bar.getTitle());
        assertEquals(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions());
        assertEquals(item.getTitle(), text(episode, R.id.title_text));
        // Row index 0 of the four-track playlist shows as "1 of 4".
        assertEquals("1 of 4", text(episode, R.id.track_text));
        assertEquals("Feb 26, 2024", text(episode, R.id.date_text));
        assertEquals(item.getDescription(), text(episode, R.id.description_text));
        assertEquals("0:04", text(episode, R.id.time_total));
        assertEquals("", text(episode, R.id.status_text));

        click(episode, R.id.play);
        device.until(episode.audioService::isPlaying);
        assertEquals("Playing", text(episode, R.id.status_text));
        // The list's click starts a new episode intent, which is delivered to the open episode
        // screen so it switches to row 2, "3 of 4".
        podcast.getListView().performItemClick(null, 2, 2);
        episodeScreen.newIntent(shadowOf(podcast).getNextStartedActivity());
        assertEquals("3 of 4", text(episode, R.id.track_text));
        // Going to the current track brings back the playing item 0.
        option(episode, R.id.goto_current_track);
        assertEquals(item.getTitle(), text(episode, R.id.title_text));
        assertEquals("1 of 4", text(episode, R.id.track_text));

        // Up starts the podcast list and finishes the episode screen.
        option(episode, android.R.id.home);
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast14110.class.getName(), up.getComponent().getClassName());
        assertTrue(episode.isFinishing());
    }

    /** Job 3: an episode without description or a readable date; no current track; back. */
    @Test
    public void episodeWithoutDetails() throws Exception {
        // The first item has no description and a date that does not parse; the second has an
        // empty date and the description "Two".
        Podcast14110_PlaylistManager.setCachedPlaylist(playlist(
                item("episode-1", null, "Spring 2024", 0), item("episode-2", "Two", "", 0)));
        Podcast14110_Episode episode = openEpisode(episodeIntent(0));
        // A null description shows a fixed text and an unparsable date is shown as its raw text.
        assertEquals("No description", text(episode, R.id.description_text));
        assertEquals("Spring 2024", text(episode, R.id.date_text));
        option(episode, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        episodeScreen.newIntent(episodeIntent(1));
        // An empty date hides the date view altogether.
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        assertEquals("Two", text(episode, R.id.description_text));
        // Back finishes the screen without starting any activity.
        episode.onBackPressed();
        assertTrue(episode.isFinishing());
        assertNull(shadowOf(episode).getNextStartedActivity());
    }

    /** Job 4: the options menus of both lists. */
    @Test
    public void optionsMenus() throws Exception {
        Radio116791 radio = device.radio();
        Menu menu = menu(radio);
        // The radio's menu has no preferences item.
        assertNull(menu.findItem(R.id.preferences));
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isVisible());
        option(radio, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        radio.getListView().performItemClick(null, 0, 0);
        device.until(radio.audioService::isPlaying);
        // Playback is stopped and awaited before the mode changes.
        option(radio, R.id.stop);
        device.until(radio.audioService::isStopped);
        // ids is indexed by ordinal, so this order must follow the declaration order of
        // RepeatMode.
        int[] ids = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        // Each selection differs from the mode before it, so every step changes the playlist and
        // the stored value.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ALL_TRACKS, RepeatMode.ONE_TRACK, RepeatMode.OFF}) {
            option(radio, ids[mode.ordinal()]);
            assertEquals(mode, radio.playlist.getRepeatMode());
            assertEquals(mode.name(), pref(radio, "AudioActivity", "REPEAT_MODE"));
        }
        option(radio, R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, radio.playlist.getShuffleMode());
        option(radio, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref(radio, "AudioActivity", "PLAYLIST_MODE"));
        // The shuffle indicator toggles the mode, stores it and announces it in a toast.
        click(radio, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, radio.playlist.getShuffleMode());
        assertEquals("SHUFFLE", pref(radio, "AudioActivity", "PLAYLIST_MODE"));
        click(radio, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SEQUENTIAL, radio.playlist.getShuffleMode());
        // Starting from OFF, each click on the repeat indicator cycles to ONE_TRACK, ALL_TRACKS
        // and back to OFF.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF}) {
            click(radio, R.id.indicator_repeat_box);
            assertEquals(mode, radio.playlist.getRepeatMode());
            assertEquals(mode.name(), pref(radio, "AudioActivity", "REPEAT_MODE"));
        }
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        Podcast14110 podcast = device.podcast();
        menu = menu(podcast);
        assertNotNull(menu.findItem(R.id.preferences));
        // The podcast hides 'go to current track' while nothing is current, yet selecting it still
        // gives the toast.
        assertFalse(menu.findItem(R.id.goto_current_track).isVisible());
        option(podcast, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        option(podcast, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, podcast.playlist.getRepeatMode());
        // The podcast keeps its modes in the "SoundBoardActivity" preferences, the radio in
        // "AudioActivity".
        assertEquals("ALL_TRACKS", pref(podcast, "SoundBoardActivity", "REPEAT_MODE"));
        option(podcast, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());

        // Once the service holds the playlist with current index 1, the item becomes visible and
        // opens the episode screen with TRACK_INDEX 1.
        podcast.audioService.setPlaylist(podcast.playlist);
        podcast.playlist.setCurrentIndex(1);
        assertTrue(menu(podcast).findItem(R.id.goto_current_track).isVisible());
        option(podcast, R.id.goto_current_track);
        assertEquals(1, shadowOf(podcast).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    /** Job 5: the default play mode preference, its summary, and the episode screen's play. */
    @Test
    public void preferences() throws Exception {
        ActivityController<PodcastPreferences> screen = Robolectric.buildActivity(PodcastPreferences.class).setup();
        ListPreference mode = (ListPreference) screen.get().findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the summary shows the first entry.
        assertEquals("Stream", mode.getSummary().toString());
        // onClick is protected, so it is called by reflection to open the preference's list
        // dialog.
        ReflectionHelpers.callInstanceMethod(mode, "onClick");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.dismiss(); // what the preference posts to the dialog's window
        // Idling runs the posted work so the chosen value is stored and the summary updated.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download first", mode.getSummary().toString());
        screen.pause().stop().destroy();
        // A new preferences screen reads the stored value, so the choice survives the first
        // screen's destruction.
        PodcastPreferences again = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Download first", again.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());

        // Mounted external storage lets the download player mode queue a file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast14110_Episode episode = episode(device.podcast(), 0);
        assertEquals(PlayerType.DOWNLOAD, episode.playerMode);
        click(episode, R.id.play);
        String uri = episode.playlist.getItem(0).getUri();
        // In download mode, play queues the episode in the cache instead of starting playback.
        assertEquals(CacheState.QUEUED, episode.audioCache.getStatus(uri));
        assertFalse(episode.audioService.isPlaying());
    }

    /** Job 6: the controls are a SlidingPanel with its layout's duration and the fade; the title keeps its marquee. */
    @Test
    public void controlsWidgets() throws Exception {
        Radio116791 radio = Robolectric.buildActivity(Radio116791.class).setup().get();
        TextView title = (TextView) radio.findViewById(R.id.track_title);
        SlidingPanel panel = (SlidingPanel) title.getParent();
        // Both fields are private, read by reflection; 500 and 300 ms are the values the layout
        // sets.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "animationDuration"));
        Animation fade = ReflectionHelpers.getField(panel, "animation");
        assertTrue(fade instanceof AlphaAnimation);
        assertEquals(300, fade.getDuration());

        // The window shows (Robolectric leaves it hidden), then a title longer than the controls.
        ReflectionHelpers.callInstanceMethod(radio.getWindow().getDecorView(), "dispatchVisibilityAggregated",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Eight copies make the title far wider than the controls, so it needs the marquee; the
        // idle gives posted marquee work time to run.
        title.setText("A title far too long for the controls, so that it scrolls along. ".repeat(8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(marqueeRunning(title));
        // Losing window focus must not stop the title's marquee.
        title.dispatchWindowFocusChanged(false);
        assertTrue(marqueeRunning(title));
    }

    /** Job 7: a row's duration as h:mm:ss, a recent date as relative time, an unparsable date as text. */
    @Test
    public void rowTimesAndDates() throws Exception {
        // An RSS-style date two hours and one minute ago, so the row shows "2 hr. ago".
        String recent = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 2 * 3600000L - 60000));
        Radio116791 radio = Robolectric.buildActivity(Radio116791.class).setup().get();
        ListView list = radio.getListView();
        // The screen's adapter is replaced by one over a custom two-row playlist.
        list.setAdapter(new PlaylistRowAdapter(radio, playlist(
                item("a", "Intro", recent, 3725), item("b", null, "Spring 2024", 65)), null));
        // 3725 s is 1 h 2 min 5 s, giving "1:02:05"; 65 s gives "1:05", and a null description
        // leaves only the time.
        assertEquals("1:02:05 - Intro", text(row(list, 0), R.id.description));
        assertEquals("2 hr. ago", text(row(list, 0), R.id.date));
        assertEquals("1:05", text(row(list, 1), R.id.description));
        assertEquals("Spring 2024", text(row(list, 1), R.id.date));
    }

    /** Job 7: the rules of times, percent, byte sizes and RSS dates. */
    @Test
    public void timeAndDateRules() {
        // formatTime takes milliseconds: 3599999 is just under an hour and shows "59:59", dropping
        // the last fraction of a second.
        assertEquals("59:59", TimeFormat.formatTime(3599999));
        assertEquals("1:00:00", TimeFormat.formatTime(3600000));
        // formatDuration takes seconds: 36009 is 10 h 0 min 9 s.
        assertEquals("10:00:09", TimeFormat.formatDuration(36009));
        assertEquals("33%", TimeFormat.formatPercent(1, 3));
        // 43200000 * 100 overflows an int, yet the result is still "50%".
        assertEquals("50%", TimeFormat.formatPercent(43200000, 86400000));
        String format = Device.app().getString(R.string.downloading_x_of_y_bytesize);
        // 1536 bytes show as "1.54 kB" and 2000000 as "2.00 MB", using units of 1000.
        assertEquals("Downloading 1.54 kB of 2.00 MB", TimeFormat.formatProgress(Device.app(), 1536, 2000000, format));
        assertEquals("Downloading 512 B", TimeFormat.formatProgress(Device.app(), 512,
                Device.app().getString(R.string.downloading_x_bytesize)));
        // 3221225472 / 1024 = 3145728.
        assertEquals(3145728, TimeFormat.scaleBytes(3221225472L));

        long utc = 1055217600000L; // 10 Jun 2003 04:00:00 GMT
        // The same instant written in GMT, in EDT four hours behind, and with a numeric offset, a
        // two-digit year and no seconds all parse to one value.
        assertEquals(utc, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(utc, DateParser.parse("Sun, 10 Jun 2003 00:00:00 EDT").getTime());
        assertEquals(utc, DateParser.parse("10 Jun 03 06:00 +0200").getTime());
        // ISO text, a date without time and day 31 of a 30-day month all give null.
        assertNull(DateParser.parse("2003-06-10T04:00:00Z"));
        assertNull(DateParser.parse("Tue, 10 Jun 2003"));
        assertNull(DateParser.parse("Tue, 31 Jun 2003 04:00:00 GMT"));
    }

    private static AudioItem item(String name, String description, String date, int seconds) {
        // Items point to the local server's podcast path; seconds is the duration.
        return new AudioItem("http://localhost:8765/podcast/" + name + ".mp3", name, description,
                TrackType.AUDIO_FILE, date, seconds);
    }

    private static Playlist playlist(AudioItem... items) {
        // This builder takes a context and an id set afterwards.
        return new PlaylistBuilder(Device.app()).setId("own").addTracks(asList(items)).build();
    }

    /**
     * TRACK_INDEX picks the playlist row the episode screen shows.
     */
    private static Intent episodeIntent(int index) {
        return new Intent(Device.app(), Podcast14110_Episode.class).putExtra("TRACK_INDEX", index);
    }

    /** Opens the episode screen for a row of the podcast list, with the intent the list builds. */
    private Podcast14110_Episode episode(Podcast14110 podcast, int row) throws Exception {
        // Clicking the row makes the list start the episode screen; the recorded intent opens it.
        podcast.getListView().performItemClick(null, row, row);
        return openEpisode(shadowOf(podcast).getNextStartedActivity());
    }

    private Podcast14110_Episode openEpisode(Intent intent) throws Exception {
        // The controller is kept so tests can later deliver new intents to this screen.
        episodeScreen = Robolectric.buildActivity(Podcast14110_Episode.class, intent);
        Podcast14110_Episode episode = episodeScreen.setup().get();
        device.until(() -> episode.audioService != null && episode.audioCache != null);
        // The screen binds its services asynchronously, so both are awaited before being handed to
        // the device.
        device.bound(episode.audioService, episode.audioCache);
        return episode;
    }

    /** The options menu as the screen builds and prepares it, in the device's menu. */
    private static Menu menu(Activity activity) throws Exception {
        // Menu is an interface, so the platform's internal MenuBuilder is constructed by
        // reflection with the activity as its context, then filled and prepared as the platform
        // does.
        Menu menu = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.view.menu.MenuBuilder")
                .asSubclass(Menu.class), ReflectionHelpers.ClassParameter.from(Context.class, activity));
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(Activity activity, int id) throws Exception {
        Menu menu = menu(activity);
        android.view.MenuItem item = menu.findItem(id);
        // When the menu has no such item, as with android.R.id.home, a bare item with that id is
        // added so the selection still reaches the screen.
        activity.onOptionsItemSelected(item != null ? item : menu.add(0, id, 0, ""));
        // The condition already holds, so this only hands control to the device once before the
        // assertions.
        device.until(() -> true);
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        device.until(() -> true);
    }

    private static String pref(Activity activity, String file, String key) {
        return activity.getSharedPreferences("com.alroria.maha." + file, 0).getString(key, null);
    }

    private static View row(ListView list, int position) {
        // A null convert view makes every call build a new row.
        return list.getAdapter().getView(position, null, list);
    }

    /** The drawable resource of a row's play marker, or -1 when the marker is hidden. */
    private static int marker(ListView list, int position) {
        ImageView marker = row(list, position).findViewById(R.id.play_marker);
        // The marker's drawable is reported by its resource id; a hidden marker gives -1.
        return marker.getVisibility() == View.VISIBLE ? shadowOf(marker.getDrawable()).getCreatedFromResId() : -1;
    }

    private static int drawableId(Activity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    private static boolean marqueeRunning(TextView view) {
        // mMarquee is TextView's private marquee object, null until a marquee has been set up.
        Object marquee = ReflectionHelpers.getField(view, "mMarquee");
        return marquee != null && !(Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped");
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id), 0);
    }

    private static String text(View view, int id) {
        // An id of 0 means the given view is the text view itself.
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }
}
