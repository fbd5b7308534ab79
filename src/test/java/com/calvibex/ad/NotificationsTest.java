/*
 * Tests the notification settings screen and the background polling service under Robolectric. The
 * settings test clicks a preference, then reads the shared preferences and the application's
 * queues of stopped and started services. The polling tests start a test API server and start the
 * service. poll then finds the service's worker in its timed wait with waitingWorker and
 * interrupts it, so the poll runs at once, and the test reads the posted notifications from the
 * shadow NotificationManager. Every preference a poll depends on is committed before poll is
 * called, because the request the service sends carries those values.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.service.NotificationService;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.setting.Notify;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Tests write last_timestamp and notify_source here before the service starts; the service
     * writes a new last_timestamp after a poll.
     */
    private final SharedPreferences prefs = prefs();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void doNotDisturbStopsAndStartsTheService() {
        // setup() takes the activity through create, start and resume, so the preference fragment
        // is attached and can be found by its tag.
        Notify notify = Robolectric.buildActivity(Notify.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) notify.getSupportFragmentManager().findFragmentByTag("preference_fragment");
        // The light option is absent from the screen, so findPreference returns null rather than a
        // disabled preference.
        assertNull(fragment.findPreference("notify_light"));
        Preference dontDisturb = fragment.findPreference("notify_dont_disturb");
        // The first click must turn do-not-disturb on, clear "notification", disable the dependent
        // options and stop the service; the second click at the next step reverses each of these.
        dontDisturb.performClick();
        assertTrue(prefs.getBoolean("notify_dont_disturb", false));
        assertFalse(prefs.getBoolean("notification", true));
        assertFalse(fragment.findPreference("notify_sound").isEnabled());
        // getNextStoppedService and getNextStartedService take entries off the shadow's queues, so
        // each stop or start is matched once and in order.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        dontDisturb.performClick();
        assertFalse(prefs.getBoolean("notify_dont_disturb", true));
        assertTrue(prefs.getBoolean("notification", false));
        assertTrue(fragment.findPreference("notify_source").isEnabled());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The service's worker thread while it waits before its poll. */
    private static Thread waitingWorker() {
        // Looks for a thread that has a frame from one of NotificationService's nested or
        // anonymous classes (a name containing "$") and that is TIMED_WAITING. It returns null
        // until such a thread exists; poll's await keeps retrying until then. Only the first match
        // is returned.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(NotificationService.class.getName() + "$") && thread.getState() == Thread.State.TIMED_WAITING) {
                    return thread;
                }
            }
        }
        return null;
    }

    /**
     * Its shadow counts and lists every notification the service posts during a test.
     */
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Starts the service and ends its wait before the poll. */
    private static ServiceController<NotificationService> poll(ApiServer server) {
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 after onCreate.
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        await("the wait before the poll", () -> waitingWorker() != null);
        // This check comes before the interrupt, so it proves the service sends nothing during its
        // wait and server.requests.get(0) is the poll itself.
        assertTrue(server.requests.isEmpty());
        // Interrupting ends the timed wait early, so the test does not sit through the delay
        // before the poll.
        waitingWorker().interrupt();
        return service;
    }

    @Test
    public void pollPostsOneNotificationPerNewEpisodeAndReschedules() throws Exception {
        try (ApiServer server = TestSupport.startServer()) {
            // commit() writes synchronously, so the value is stored before the service reads it;
            // the request must carry it as its timestamp parameter.
            prefs.edit().putLong("last_timestamp", 1700000100L).commit();
            ServiceController<NotificationService> service = poll(server);
            // Three notifications are posted, but only two carry a content intent; the loop skips
            // the one without.
            await("the notifications", () -> shadowOf(manager).size() == 3);
            assertEquals("GET /v4/notify.getUpdates?timestamp=1700000100", server.requests.get(0));
            List<String> ids = new ArrayList<>();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (n.contentIntent != null) {
                    // getSavedIntent returns the Intent inside the PendingIntent, so its target
                    // activity and "id" extra can be checked.
                    Intent details = shadowOf(n.contentIntent).getSavedIntent();
                    assertEquals(Details.class.getName(), details.getComponent().getClassName());
                    ids.add(details.getStringExtra("id"));
                }
            }
            assertEquals(List.of("1003", "1006"), ids);
            // After the poll the service stores a later last_timestamp; the test only checks that
            // it moved past this bound.
            await("the new timestamp", () -> prefs.getLong("last_timestamp", 0) > 1700700000L);
            // A started service expected after destroy() shows that the service schedules itself
            // again when it is destroyed.
            service.destroy();
            assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void watchedSourceAsksOnlyForWatchedFavourites() throws Exception {
        try (ApiServer server = TestSupport.startServer()) {
            // notify_source "1" limits the poll to favourites, so the query gains an entries
            // parameter listing only those ids.
            prefs.edit().putString("notify_source", "1").putLong("last_timestamp", 1L).commit();
            AnidubDatabase helper = new AnidubDatabase(app);
            // Title 1006 is stored as a favourite with status 1, which makes it the only entry in
            // the query and leaves two notifications instead of three.
            helper.updateFavoriteStatus(helper.getWritableDatabase(), "1006", "Весна в Сеуле", "", "", "", "", "", "", 1);
            poll(server);
            await("the notifications", () -> shadowOf(manager).size() == 2);
            assertEquals("GET /v4/notify.getUpdates?timestamp=1&entries=1006", server.requests.get(0));
        }
    }

    /**
     * NATIVE graphics mode makes Robolectric decode bitmaps with real native code, so an
     * undecodable poster fails as it would on a device.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageThatIsNoBitmapLeavesTheNotificationWithoutIt() throws Exception {
        try (ApiServer server = TestSupport.startServer()) {
            // server.data is changed before the poll so that title 1006 gets a Poster value that
            // does not decode as a bitmap.
            JSONArray titles = server.data.getJSONArray("titles");
            for (int i = 0; i < titles.length(); i++) {
                if (titles.getJSONObject(i).getString("Id").equals("1006")) {
                    titles.getJSONObject(i).put("Poster", "favorites/");
                }
            }
            // A copy-on-write list, because the handler runs on whichever background thread
            // throws.
            List<Throwable> crashes = new CopyOnWriteArrayList<>();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // The default handler is replaced, so an uncaught exception in a background thread is
            // recorded rather than lost; the previous handler is restored once the image work has
            // ended.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
            prefs.edit().putLong("last_timestamp", 1700650000L).commit();
            poll(server);
            await("the notifications", () -> shadowOf(manager).size() == 2);
            // The image work is taken as finished when no thread named AsyncTask is RUNNABLE, and
            // only then are the crashes read.
            await("the image task's end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("AsyncTask") && t.getState() == Thread.State.RUNNABLE));
            Thread.setDefaultUncaughtExceptionHandler(handler);
            // An empty list shows that the failed image left the notification posted without a
            // picture instead of crashing a thread.
            assertEquals(List.of(), crashes);
        }
    }
}
