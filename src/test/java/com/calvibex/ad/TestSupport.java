/*
 * Gives the test classes one path to the app's settingTable prefs and a way to point the app at a
 * new ApiServer. It also provides a polling wait that runs the main looper between checks.
 * startServer stores the server in current, and await then takes the lock of current.data around
 * every condition check. It falls back to the class lock when no server was started, so await
 * works either way but takes the server lock only after startServer. nextStarted builds on await.
 * signIn copies a server user's account prefs, and drawerItem opens Main the way the drawer does.
 */
package com.calvibex.ad;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.ui.activity.Main;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import stubserver.ApiServer;

/** Shared by the tests: the replacement server, the app pointed at it, and a bounded wait. */
public final class TestSupport {
    private TestSupport() {}

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
    }

    /** Starts the server and points the app's settings at it, as a user would in the settings; grants storage. */
    public static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer();
        // current is set before any await can run for this server. It stays set after close until
        // the next startServer replaces it.
        current = server;
        // useMultiServer plus the server and site_server URLs are what point the app's requests at
        // this server. commit writes them at once, so an activity built next reads them.
        prefs().edit().putBoolean("useMultiServer", true).putString("server", server.baseUrl())
                .putString("site_server", server.baseUrl()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return server;
    }

    /** The last server started: a wait's condition reads its data under the lock its replies hold. */
    private static ApiServer current;

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        // The main looper is idled before each check, so work posted since the last pass is seen.
        // The deadline is checked only after a failed check, so a condition that holds at the last
        // moment still passes. Between passes the loop sleeps 10 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // With no server started, the class object serves as the lock, so conditions still run
            // one at a time.
            synchronized (current == null ? TestSupport.class : current.data) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        // The wait only peeks so the intent is not consumed. getNextStartedActivity then takes it,
        // and a second call would get the following start.
        await("an activity start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /** Leaves the app signed in as this server user, with the account prefs Login stores. */
    public static void signIn(ApiServer server, String login) throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        // Every entry from accountPrefs is written as a string, overwriting any earlier values,
        // and the single commit saves them together.
        for (java.util.Map.Entry<String, String> e : server.accountPrefs(login).entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.commit();
    }

    /** Main as the drawer starts it for that item. */
    public static Main drawerItem(int id) {
        // drawerItemId tells Main which drawer item to open. setup takes the activity through
        // resume before it is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("drawerItemId", id);
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }
}
