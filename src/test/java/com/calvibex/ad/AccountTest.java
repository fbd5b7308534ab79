/*
 * Robolectric tests of the Account settings screen against a local stub ApiServer. setUp starts
 * the server, signs in as "tester" and points the saved avatar at the server, so each test opens
 * Account already signed in. tearDown closes the server. The helpers open a fresh screen and find
 * a preference by key, click a preference and wait for a new dialog, press a dialog button and
 * drain the main looper, and read a dialog's message text.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.model.AccountInfo;
import com.calvibex.ad.ui.activity.Login;
import com.calvibex.ad.ui.activity.setting.Account;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ApiServer server;
    private Account account;
    /**
     * The same SharedPreferences the app reads, obtained through TestSupport.
     */
    private final SharedPreferences prefs = prefs();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signIn(server, "tester");
        // Points the avatar at the stub server so the image request shows up in server.requests.
        prefs.edit().putString("acc_avatar", server.baseUrl() + "images/avatar101.png").commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Preference open(String key) {
        // Each call builds a new Account, so account always refers to the last screen opened.
        account = Robolectric.buildActivity(Account.class).setup().get();
        return ((PreferenceFragmentCompat) account.getSupportFragmentManager().findFragmentByTag("preference_fragment")).findPreference(key);
    }

    private static AlertDialog click(Preference preference) {
        // Keeping the previous dialog lets await wait for a different one, rather than accept a
        // dialog left over from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        preference.performClick();
        await("a dialog", () -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work posted by the click before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void loginAvatarAndLogout() {
        AlertDialog logout = click(open("logout"));
        // The toolbar title shows the signed-in user's name.
        assertEquals("tester", ((TextView) account.findViewById(R.id.toolbar_title)).getText().toString());
        // Waits until Account has requested the avatar from the saved URL.
        await("the avatar", () -> server.requests.contains("GET /images/avatar101.png"));
        assertEquals(account.getString(R.string.logout_confirm), message(logout));
        press(logout, DialogInterface.BUTTON_POSITIVE);
        Intent login = nextStarted(account);
        // Logout must start Login as a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // The checks below run after Login has been created, so they pass whichever of the two
        // screens clears the account fields.
        Robolectric.buildActivity(Login.class, login).setup();
        assertEquals("", prefs.getString("acc_user", ""));
        assertEquals("", prefs.getString("acc_login", ""));
    }

    @Test
    public void offlineSwitchAndCover() {
        open("fav_local").performClick();
        // Turning fav_local on shows this toast and stores true.
        assertEquals("Рекомендуется перезапустить приложение", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("fav_local", false));
        AlertDialog cover = click(open("cover"));
        // Item 1 of the cover dialog starts a chooser whose wrapped intent is ACTION_PICK.
        shadowOf(cover.getListView()).performItemClick(1);
        Intent chooser = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning a file URI stores its path in "cover" and sets "pref_cover" to 1.
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/cover.png")));
        assertEquals("/sdcard/cover.png", prefs.getString("cover", ""));
        // The default 0 differs from the expected value, so this fails if nothing was written.
        assertEquals(1, prefs.getInt("pref_cover", 0));
        shadowOf(click(open("cover")).getListView()).performItemClick(0);
        // The default 1 here likewise makes the check fail unless item 0 really wrote 0.
        assertEquals(0, prefs.getInt("pref_cover", 1));
    }

    @Test
    public void favouritesImportCopiesTheServerList() {
        // Confirming the transfer copies the stub server's favourites for "tester" into the local
        // database.
        press(click(open("fav_transfer")), DialogInterface.BUTTON_POSITIVE);
        await("the result", () -> message(ShadowDialog.getLatestDialog()).equals("Список избранного был успешно перенесен."));
        AnidubDatabase helper = new AnidubDatabase(RuntimeEnvironment.getApplication());
        List<AccountInfo> favorites = helper.getFavorites(helper.getReadableDatabase(), 0, 10, 0);
        assertEquals(3, favorites.size());
        // Row order matters: the title is checked on the first row and id "1001" on the third.
        assertEquals("Звёздный почтальон / Hoshi no Yuubinya [1-5 из 12]", favorites.get(0).getTitle());
        assertEquals("1001", favorites.get(2).getId());
    }

    @Test
    public void favouritesImportWithWrongAccountShowsError() {
        // A wrong hash makes the transfer fail; the error dialog must appear and nothing is stored
        // locally.
        prefs.edit().putString("acc_hash", "wrong").commit();
        press(click(open("fav_transfer")), DialogInterface.BUTTON_POSITIVE);
        await("the result", () -> message(ShadowDialog.getLatestDialog()).equals("Произошла непредвиденная ошибка. Попробуйте позже."));
        AnidubDatabase helper = new AnidubDatabase(RuntimeEnvironment.getApplication());
        assertTrue(helper.getFavorites(helper.getReadableDatabase(), 0, 10, 0).isEmpty());
    }

    @Test
    public void favouritesImportWithoutAListShowsError() throws Exception {
        // Signs in again as a different user and expects the same error message for that user's
        // transfer.
        TestSupport.signIn(server, "юзер");
        press(click(open("fav_transfer")), DialogInterface.BUTTON_POSITIVE);
        await("the result", () -> message(ShadowDialog.getLatestDialog()).equals("Произошла непредвиденная ошибка. Попробуйте позже."));
    }
}
