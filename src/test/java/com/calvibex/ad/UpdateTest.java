/*
 * Starts Main against the ApiServer and checks the update dialog that info.getUpdate drives, step
 * by step on one server. With the default data no dialog appears. A newer version_code brings an
 * offer with a hide button. Hide stores skip_version so the same code is not offered again. A
 * min_version_code equal to the version removes hide, and accepting queues a download. publish
 * changes the server's update data under its lock. startMain waits up to two seconds for a new
 * dialog, and press clicks a button and runs the work it posts.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.calvibex.ad.ui.activity.Main;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import stubserver.ApiServer;

/** Main's update check against info.getUpdate. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void publish(int version, int minVersion) throws Exception {
        synchronized (server.data) {
            // Taking the lock that replies hold keeps this change from interleaving with a reply
            // being built.
            server.data.getJSONObject("update").put("version_code", version).put("min_version_code", minVersion);
        }
    }

    /** Starts Main and returns the dialog its update check shows within two seconds, or null. */
    private AlertDialog startMain() throws InterruptedException {
        // The dialog shown before start is recorded so that only a dialog from this Main counts.
        // Dialogs from earlier calls in the same test are ignored.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(Main.class).setup();
        // The bound is wall-clock time. A null result always waits the full two seconds, since
        // nothing ends the loop early.
        for (long end = System.currentTimeMillis() + 2000; ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog() != before ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewerVersionIsOfferedHideSkipsItAndUpdateDownloadsIt() throws Exception {
        // The server's starting data must not trigger an offer.
        assertEquals(null, startMain());

        publish(19080100, 0);
        AlertDialog offer = startMain();
        assertEquals("Исправлены ошибки.\nНовое расписание.", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Скрыть", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(offer, DialogInterface.BUTTON_NEGATIVE);
        // Hide stores the offered code. A new Main with the same published data then shows no
        // dialog.
        assertEquals(19080100, prefs().getInt("skip_version", 0));
        assertEquals(null, startMain());

        // A min_version_code equal to the version makes the update required, and the negative
        // button is hidden.
        publish(19080200, 19080200);
        AlertDialog required = startMain();
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(required, DialogInterface.BUTTON_POSITIVE);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        await("the download", () -> downloads.getRequestCount() == 1);
        // The download URL is the server base URL plus files/AppUpdate.apk, and only one request
        // must be queued.
        assertEquals(server.baseUrl() + "files/AppUpdate.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
    }
}
