package com.alroria.maha;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.StubServer;

/**
 * What a device does for the app under Robolectric: the stand-in hosts on port 8765 (the port the
 * app's playlists name), started services run, bound services receive the intents started for
 * them, and the main looper turns.
 */
final class Device {
    /**
     * Static so every test in the run shares one server; guarded by the synchronized start and
     * stop methods.
     */
    private static StubServer server;

    /** Services already running, by class; an intent started for one of them goes to it. */
    final Map<Class<?>, Service> running = new HashMap<>();

    static synchronized void startServer() throws Exception {
        // Repeat calls from each test's setUp reuse the running server; only the first call, or
        // the first after stopServer, starts one.
        if (server == null) server = StubServer.start(8765, Paths.get("stubs/data"));
    }

    static synchronized void stopServer() {
        if (server != null) server.stop();
        // Cleared so a later startServer starts a fresh server instead of reusing the stopped one.
        server = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Collects the app's broadcasts (category DEFAULT) of the given actions, in the order sent. */
    static List<Intent> record(String prefix, List<String> actions) {
        // Returned to the caller still empty; it fills later, as the receiver below is handed each
        // matching broadcast.
        List<Intent> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(prefix + action);
        // Only broadcasts that carry the DEFAULT category match, so each action alone is not
        // enough.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        return sent;
    }

    /** Hands each started intent to its service, creating the service when none runs. */
    void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop drains the queue,
        // including intents that onStartCommand itself starts.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Robolectric lists bindService intents too; the app binds with START only.
            if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) continue;
            // The intent must name a component, because its class name is loaded by reflection to
            // pick the service.
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = running.get(type);
            if (service == null) {
                // create() runs onCreate once; the instance is kept so every later intent for this
                // class reaches the same service.
                service = Robolectric.buildService(type, intent).create().get();
                running.put(type, service);
            }
            // Each intent is delivered with flags 0 and start id 1, whatever the count of earlier
            // starts.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** The services a screen is bound to take the intents started for them, as on a device. */
    void bound(Service... services) {
        // Keyed by the runtime class, so binding a second instance of a class replaces the first
        // as the target of started intents.
        for (Service service : services) running.put(service.getClass(), service);
    }

    /** Starts the radio screen and waits for its expanded list and its playback service. */
    Radio116791 radio() throws Exception {
        Radio116791 radio = Robolectric.buildActivity(Radio116791.class).setup().get();
        // The list counts as loaded only once the feed has added rows beyond the track files named
        // in the array resource.
        awaitList(radio, R.array.Radio116791_track_files);
        // The service reference is filled in asynchronously once binding completes, so it is
        // polled instead of read at once.
        until(() -> radio.audioService != null);
        bound(radio.audioService);
        return radio;
    }

    /** Starts the podcast list and waits for its expanded list and both its services. */
    Podcast14110 podcast() throws Exception {
        Podcast14110 podcast = Robolectric.buildActivity(Podcast14110.class).setup().get();
        awaitList(podcast, R.array.Podcast14110_track_files);
        // Both services are awaited, but only the playback service is registered here as the
        // target of started intents.
        until(() -> podcast.audioService != null && podcast.audioCacheService != null);
        bound(podcast.audioService);
        return podcast;
    }

    /** Waits until a list screen shows its feed rows expanded: more rows than its track files. */
    void awaitList(Activity screen, int filesRes) throws Exception {
        ListView list = screen.findViewById(android.R.id.list);
        // For example, an array of 3 files means the wait lasts until the adapter reports at least
        // 4 rows.
        int rows = screen.getResources().getStringArray(filesRes).length;
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > rows);
    }

    /** Turns the main looper and runs started services until the condition holds (20 s at most). */
    void until(BooleanSupplier condition) throws Exception {
        // The deadline uses the wall clock, because idle below runs only tasks already due and
        // does not move the looper's clock forward.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // fail throws an AssertionError, which ends the test with this message.
        fail("timed out");
    }

    /**
     * Long-presses a view (for a list, the given row) and picks the first entry of the context menu
     * the screen builds that matches; false when the screen offers none.
     */
    boolean contextMenu(Activity activity, View view, int row, Predicate<MenuItem> entry) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row is passed as both position and id of the menu info, so the screen reads the same
        // row from either field.
        activity.onCreateContextMenu(menu, view, new AdapterView.AdapterContextMenuInfo(view, row, row));
        for (int i = 0; i < menu.size(); i++) {
            if (entry.test(menu.getItem(i))) {
                activity.onContextItemSelected(menu.getItem(i));
                // Runs whatever the selection posted or started before the caller checks the
                // result.
                idle(0);
                return true;
            }
        }
        return false;
    }

    /** Runs what the main looper has due within the given time, and the services started meanwhile. */
    void idle(long millis) throws Exception {
        // idleFor moves the looper's clock forward and runs each task that falls due; idle(2500),
        // for example, lets a playing track advance 2.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStartedServices();
        // A second idle runs what the services posted while handling their intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        // The view with this id must be a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
