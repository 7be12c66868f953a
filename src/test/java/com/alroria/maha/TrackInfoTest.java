/*
 * Drives the two list screens through their context menus and checks three things: the track-info
 * dialog, the share intent and the ringtone service. A local HTTP server is started before each
 * test and stopped once after the class. Actions go through context, which builds the screen's
 * real menu and selects the entry of a group. trackInfo then waits for the progress dialog to give
 * way to the info dialog, which text, assertHidden and ok inspect and close. File tags are
 * registered on the shadow retriever before a screen reads them. Ringtone writes are caught by
 * streams registered on the shadow content resolver.
 */
package com.alroria.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info, sharing and ringtones, from the list screens' context menus (issue 6).
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (the package names no class): in one shared with other test classes, the
// screens created there keep the stock ShadowActivity and DeviceDialogs does not apply to them.
@Config(shadows = TrackInfoTest.DeviceDialogs.class, instrumentedPackages = "com.alroria.maha.none")
public class TrackInfoTest {
    /**
     * Asset folder of the podcast's embedded files; openFd and the service's folder extra both
     * look up welcome.mp3 under it.
     */
    private static final String PODCAST_FOLDER = "Podcast14110/podcast_playlist_495744_495624_14110";
    private static final String NL = System.lineSeparator();
    /**
     * Group ids of the screens' context-menu entries; context picks an entry by its group, not by
     * item id or position.
     */
    private static final int TRACK_INFO = 6, SHARE = 4;

    /**
     * Every wait goes through this instance: until polls a condition, awaitList waits for a
     * screen's rows. It also runs the services that setSound starts.
     */
    private final Device device = new Device();

    /**
     * Managed dialogs as a device keeps them (Activity's own code). Robolectric's ShadowActivity
     * keeps a map of its own: it calls onPrepareDialog on a dialog's first show only and does not
     * save and restore the dialogs on rotation; the screens rely on both.
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's own showDialog, so the framework's managed-dialog map is used
            // instead of the shadow's, and its result is returned as is.
            return reflector(RealDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // Removal goes through the same framework map, so a removed dialog is created afresh
            // on its next show.
            reflector(RealDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * direct = true reaches the real Activity method body and skips the shadow; without it the
     * calls would route back into DeviceDialogs.
     */
    @ForType(value = Activity.class, direct = true)
    interface RealDialogs {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }

    @Before
    public void startServer() throws Exception {
        // Runs before every test, because radioLiveStationInfo stops the server partway through.
        Device.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Stopped only once, after the last test of the class.
        Device.stopServer();
    }

    /** Job 1: a live station's info holds the server title and its listener statistics. */
    @Test
    public void radioLiveStationInfo() throws Exception {
        Radio116791 radio = start(Radio116791.class).get();
        // One listener on the station, so the counts the server reports are known.
        try (InputStream live = new URL("http://localhost:8765/live/one").openStream()) {
            // Reading one byte makes sure the server has taken the connection before the info is
            // asked for.
            live.read();
            AlertDialog info = trackInfo(radio, 0);
            assertEquals("Live One" + NL + NL + "Stand-in Live Loop", text(info, R.id.title_text));
            // Peak listeners is matched as any positive number; the other counts are fixed by the
            // single open connection.
            assertTrue(text(info, R.id.shoutcast_text).matches("Stream is online" + NL
                    + "Listeners: 1 \\(1 unique\\)" + NL + "Peak listeners: [1-9]\\d*" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 32 kbps"));
            assertEquals("Music around the clock", text(info, R.id.description_text));
            assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text);
            ok(info);
        }
        // With the server down the statistics cannot be fetched: the dialog shows only the station
        // title and hides the statistics line.
        Device.stopServer();
        try {
            AlertDialog info = trackInfo(radio, 0);
            assertEquals("Live One", text(info, R.id.title_text));
            assertHidden(info, R.id.shoutcast_text, R.id.artist_text, R.id.album_text, R.id.year_text);
        } finally {
            // Restarted in finally, so a failed assertion does not leave the later tests without a
            // server.
            Device.startServer();
        }
    }

    /**
     * Job 2: a remote and an embedded episode show their files' tags, a tag the file lacks is
     * hidden; an asset that is not there ends in dialog 0; a progress dialog with no item (as
     * when it is restored without one) ends in a toast, on both screens.
     */
    @Test
    public void podcastEpisodeInfo() throws Exception {
        Podcast14110 podcast = start(Podcast14110.class).get();
        // What the files hold: episode 1 and welcome.mp3 have four tags, episode 3 none.
        tags(DataSource.toDataSource("http://localhost:8765/podcast/episode-1.mp3"),
                "Episode 1: Hello", "Podcast Host", "Stand-in Podcast", "2024");
        // Turns a file descriptor into a key of the form asset@offset, so the asset source
        // registered next is matched by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = podcast.getAssets().openFd(PODCAST_FOLDER + "/welcome.mp3");
        tags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                "Welcome", "Maha", "Maha Podcast", "2024");

        // Row 2 is the remote episode 1 and row 3 the embedded welcome.mp3. Row 0, checked after
        // the loop, is episode 3, which has no tags, so only its title and description show.
        for (int row : new int[] {2, 3}) {
            AlertDialog info = trackInfo(podcast, row);
            assertEquals(row == 2 ? "Episode 1: Hello" : "Welcome", text(info, R.id.title_text));
            assertEquals(row == 2 ? "Podcast Host" : "Maha", text(info, R.id.artist_text));
            assertEquals(row == 2 ? "Stand-in Podcast" : "Maha Podcast", text(info, R.id.album_text));
            assertEquals("2024", text(info, R.id.year_text));
            assertHidden(info, R.id.shoutcast_text);
            ok(info);
        }
        AlertDialog info = trackInfo(podcast, 0);
        assertEquals("Episode 3: Goodbye", text(info, R.id.title_text));
        assertEquals("The third episode says goodbye in four seconds.", text(info, R.id.description_text));
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text);
        ok(info);

        // The appended item is the one picked at position 4; its asset cannot be opened, so the
        // progress dialog closes and an alert carries the error string.
        podcast.playlist.getTracks().add(new AudioItem("missing.mp3", "Missing", null, TrackType.EMBEDDED_FILE, null, 0));
        context(podcast, TRACK_INFO, 4);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Runs what the screen queued on the main looper, so the dialog swap is done before the
        // asserts.
        idle();
        assertFalse(progress.isShowing());
        assertEquals(podcast.getString(R.string.error_could_not_get_selected_item),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        assertNoItemToast(podcast, Podcast14110.PROGRESS_DIALOG);
        // The radio screen's progress dialog is opened by its id, 3.
        assertNoItemToast(start(Radio116791.class).get(), 3);
    }

    /** Job 3: OK and back clear the info; an open info dialog comes back after a rotation. */
    @Test
    public void infoDialogClosesAndSurvivesRotation() throws Exception {
        ActivityController<Radio116791> controller = start(Radio116791.class);
        Radio116791 radio = controller.get();
        ok(trackInfo(radio, 1));
        // OK must reset the showing flag and every cached field, or a later rotation would bring
        // the dialog back.
        assertCleared(radio.showingTrackInfo, radio.trackInfoTitle, radio.trackInfoShoutcast, radio.trackInfoItem);

        // Back on the dialog must clear the same state as OK.
        trackInfo(radio, 1).onBackPressed();
        idle();
        assertCleared(radio.showingTrackInfo, radio.trackInfoTitle, radio.trackInfoShoutcast, radio.trackInfoItem);

        ActivityController<Podcast14110> podcastScreen = start(Podcast14110.class);
        Podcast14110 podcast = podcastScreen.get();
        ok(trackInfo(podcast, 1));
        // The podcast screen caches a description where the radio screen caches statistics.
        assertCleared(podcast.showingTrackInfo, podcast.trackInfoTitle, podcast.trackInfoDescription, podcast.trackInfoItem);
        trackInfo(podcast, 1).onBackPressed();
        idle();
        assertCleared(podcast.showingTrackInfo, podcast.trackInfoTitle, podcast.trackInfoDescription, podcast.trackInfoItem);

        // Rotated while the info dialog is open: the framework restores it, and onPrepareDialog
        // fills it from the fields onCreate restored.
        AlertDialog open = trackInfo(radio, 1);
        // The statistics are read before the rotation; the restored dialog is checked without any
        // wait, so its text must come from the saved fields.
        String shown = text(open, R.id.shoutcast_text);
        controller.recreate();
        // recreate replaces the activity, and the restored dialog must be a new instance, so the
        // old dialog's text proves nothing.
        assertNotSame(radio, controller.get());
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(open, restored);
        assertTrue(restored.isShowing());
        assertEquals("Live Two" + NL + NL + "Stand-in Live Loop", text(restored, R.id.title_text));
        assertEquals(shown, text(restored, R.id.shoutcast_text));
        ok((AlertDialog) restored);

        // Rotated while the info is being fetched: the saved item is fetched again.
        awaitList(controller.get());
        context(controller.get(), TRACK_INFO, 0);
        controller.recreate();
        // Waits for the fetch restarted from the saved item; row 0 is Live One, unlike row 1 shown
        // before.
        device.until(() -> controller.get().showingTrackInfo);
        assertEquals("Live One" + NL + NL + "Stand-in Live Loop", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // The same for an embedded file, while the recreated list's playlist is still loading.
        context(podcast, TRACK_INFO, 3);
        // Recreated right after the pick, before the fetch finishes.
        podcastScreen.recreate();
        device.until(() -> podcastScreen.get().showingTrackInfo);
        assertEquals("Welcome", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    /** Job 4: share from either list sends the "listening to" text composed from the item. */
    @Test
    public void shareFromBothLists() throws Exception {
        Radio116791 radio = start(Radio116791.class).get();
        context(radio, SHARE, 0);
        // A radio row shares its title and stream URL.
        assertShared(radio, "Listening to Live One http://localhost:8765/live/one");

        Podcast14110 podcast = start(Podcast14110.class).get();
        // An episode with album, artist and date gets them in parentheses after its title. The
        // embedded file shares its bare file name instead of a URL.
        context(podcast, SHARE, 2);
        assertShared(podcast, "Listening to Episode 1: Hello (Stand-in Podcast, Podcast Host, Feb 12, 2024)"
                + " http://localhost:8765/podcast/episode-1.mp3");
        context(podcast, SHARE, 3);
        assertShared(podcast, "Listening to Welcome welcome.mp3");
    }

    /**
     * Job 5: the item's audio is copied into the media store under the folder of its type and
     * made that default; an item that cannot be read gives ERROR.
     */
    @Test
    public void setRingtoneService() throws Exception {
        // The receiver below records each broadcast action in the order it arrives.
        Context app = Device.app();
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent's categories must all be in the filter, so DEFAULT lets broadcasts carrying it
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        // The service's resolver numbers the entries it adds from 1.
        Uri ringtone = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        // The alarm gets entry 2 because the ringtone is set first.
        Uri alarm = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2");
        ByteArrayOutputStream ringtoneBytes = new ByteArrayOutputStream(), alarmBytes = new ByteArrayOutputStream();
        // The registered streams capture what the service writes, so the byte counts can be
        // compared with the sources.
        shadowOf(app.getContentResolver()).registerOutputStream(ringtone, ringtoneBytes);
        shadowOf(app.getContentResolver()).registerOutputStream(alarm, alarmBytes);

        // Three starts in order: an embedded asset, a remote episode and an asset that does not
        // exist.
        setSound(new AudioItem("welcome.mp3", "Welcome", null, TrackType.EMBEDDED_FILE, null, 0), RingtoneManager.TYPE_RINGTONE);
        setSound(new AudioItem("http://localhost:8765/podcast/episode-2.mp3", "Episode 2", null, TrackType.AUDIO_FILE, null, 3),
                RingtoneManager.TYPE_ALARM);
        setSound(new AudioItem("missing.mp3", "Missing", null, TrackType.EMBEDDED_FILE, null, 0), RingtoneManager.TYPE_NOTIFICATION);
        // Waits for all three broadcasts, the error included.
        device.until(() -> answers.size() == 3);

        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_RINGTONE_SET,
                SetRingtoneService.ACTION_ERROR), answers);
        // The defaults point at the inserted entries; the failed notification leaves its default
        // unset.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The copied bytes must match the asset's size, and the alarm's must match the file under
        // stubs/data.
        assertEquals(size(app.getAssets().open(PODCAST_FOLDER + "/welcome.mp3")), ringtoneBytes.size());
        assertEquals(Files.size(Paths.get("stubs/data/podcast/episode-2.mp3")), alarmBytes.size());
        // Insert statements are kept in call order: 0 is the ringtone, 1 the alarm.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Ringtones/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        values = shadowOf(app.getContentResolver()).getInsertStatements().get(1).getContentValues();
        assertEquals("Alarms/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    /** Starts a screen as the app does and waits for its feed to be expanded. */
    private <T extends Activity> ActivityController<T> start(Class<T> type) throws Exception {
        // setup runs create, start, resume and visible, as a launch on a device does.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        awaitList(controller.get());
        return controller;
    }

    private void awaitList(Activity activity) throws Exception {
        // Any activity that is not Radio116791 waits for the podcast array.
        device.awaitList(activity, activity instanceof Radio116791
                ? R.array.Radio116791_track_files : R.array.Podcast14110_track_files);
    }

    /** Long-presses a row and picks the entry of a group (action) from the menu the screen builds. */
    private static void context(Activity activity, int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The view is null and the row position is also passed as the row id, so the screen gets
        // the row only from the menu info.
        activity.onCreateContextMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, position, position));
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            // If several entries share the group, the last one is taken; assertNotNull fails when
            // the screen offers none for this row.
            if (menu.getItem(i).getGroupId() == group) picked = menu.getItem(i);
        }
        assertNotNull("offered: " + group, picked);
        // The screen's handler is called directly, as if the entry were tapped.
        activity.onContextItemSelected(picked);
    }

    /** Track info on a row: the progress dialog shows, then the info dialog. */
    private AlertDialog trackInfo(Activity activity, int position) throws Exception {
        context(activity, TRACK_INFO, position);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Right after the pick the progress dialog must be the latest dialog and showing.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits until another dialog becomes the latest, and that one must be the showing info
        // dialog.
        device.until(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    /**
     * Tags are found only for the same data source the screen sets, so this must run before the
     * row is opened.
     */
    private static void tags(DataSource file, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The progress dialog opened with no item closes again and a toast says so. */
    private static void assertNoItemToast(Activity activity, int progressId) {
        // Goes through DeviceDialogs, so onPrepareDialog runs as on a device and finds no selected
        // item.
        activity.showDialog(progressId);
        Dialog progress = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    private static void ok(AlertDialog info) {
        // Clicks the positive button, then lets the looper run the dismissal before checking.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Fails on a hidden field, so every text check also proves the field is shown.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // Hidden means GONE; INVISIBLE fails.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private static void assertCleared(boolean showing, Object... fields) {
        assertFalse(showing);
        for (Object field : fields) {
            assertNull(field);
        }
    }

    private static void assertShared(Activity activity, String text) {
        // getNextStartedActivity takes the intent off the queue, so each share is checked once, in
        // order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Starts SetRingtoneService with the extras the screens give it. */
    private void setSound(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(Device.app(), SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, PODCAST_FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Device.app().startService(intent);
        // startService alone only records the intent under Robolectric; runStartedServices makes
        // the service do its work and send its broadcast.
        device.runStartedServices();
    }

    private static int size(InputStream in) throws Exception {
        // The stream is closed even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes().length;
        }
    }
}
