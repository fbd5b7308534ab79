/*
 * Drives the Settings activity and checks what clicking each preference leads to: a started
 * screen, a dialog, a toast, or a value saved to prefs. The open helper builds a new activity on
 * every call and stores it in settings, so started and nextStarted always read the activity opened
 * last. The click and confirm helpers run the main looper, through await or idle, so dialogs and
 * their button handlers run before the asserts. The tests seed and read the prefs file from
 * TestSupport.prefs. They check database effects through their own AnidubDatabase helper.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.ui.activity.Donations;
import com.calvibex.ad.ui.activity.Login;
import com.calvibex.ad.ui.activity.ProxySettings;
import com.calvibex.ad.ui.activity.Settings;
import com.calvibex.ad.ui.activity.Terms;
import com.calvibex.ad.ui.activity.setting.Account;
import com.calvibex.ad.ui.activity.setting.Notify;
import com.calvibex.ad.util.timepicker.TimePreference;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * This is the settingTable preferences file. Tests write values here before opening a screen
     * (acc_user, acc_login) and read back what the screens saved.
     */
    private final SharedPreferences prefs = prefs();
    /**
     * Replaced by every open call. Reading it after a later open gives the newer activity, not the
     * one a dialog came from.
     */
    private Settings settings;

    /**
     * Each call builds a new Settings and takes it through setup, so a Preference from an earlier
     * call belongs to an older activity instance.
     */
    private Preference open(String key) {
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The cast assumes the fragment is already added under this tag once setup returns.
        // findPreference gives null for a key the screen lacks.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("preference_fragment");
        return fragment.findPreference(key);
    }

    /**
     * The latest dialog is recorded before the click. The wait can then tell a newly shown dialog
     * from one left over by an earlier step. If none appears within ten seconds, await throws an
     * AssertionError.
     */
    private static Dialog click(Preference preference) {
        Dialog before = ShadowDialog.getLatestDialog();
        preference.performClick();
        // Both checks are needed. A new dialog that is not yet showing, or a dismissed old one,
        // would otherwise pass.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The cast assumes a support AlertDialog. Idling the main looper after the positive click runs
     * the work the handler posts, such as a toast or a database change, before the caller asserts.
     */
    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This opens a new activity and clicks the preference directly, with no dialog. It then waits
     * for the activity that preference starts and returns its class name.
     */
    private String started(String key) {
        open(key).performClick();
        return nextStarted(settings).getComponent().getClassName();
    }

    @Test
    public void entriesOpenTheirScreens() {
        // With no acc_user stored, the "user" entry shows a list dialog. Its first item is
        // expected to start Login and set both privileged flags.
        Dialog login = click(open("user"));
        ListView items = ((AlertDialog) login).getListView();
        shadowOf(items).performItemClick(0);
        assertEquals(Login.class.getName(), nextStarted(settings).getComponent().getClassName());
        assertTrue(prefs.getBoolean("privileged_user", false) && prefs.getBoolean("badge_privileged_user", false));
        // Once acc_user is stored, started("user") expects the same entry to start Account with no
        // dialog in between.
        prefs.edit().putString("acc_user", "101").commit();
        assertEquals(Account.class.getName(), started("user"));
        assertEquals(Donations.class.getName(), started("donations"));
        assertEquals(ProxySettings.class.getName(), started("proxy"));
        assertEquals(Notify.class.getName(), started("notify"));
        assertEquals(Terms.class.getName(), started("terms"));
    }

    @Test
    public void aboutAndAdsDialogs() {
        Dialog about = click(open("version"));
        // This open builds a second activity just to read the summary. The about dialog from the
        // first activity stays in use below.
        assertEquals("Версия 5.0.1 (build 19072716)", open("version").getSummary());
        about.findViewById(R.id.website).performClick();
        Intent tab = shadowOf(settings).getNextStartedActivity();
        assertEquals("http://app-site.example/", tab.getDataString());
        // acc_login is written before open, so the ads dialog built afterwards is expected to show
        // it in R.id.name.
        prefs.edit().putString("acc_login", "tester").commit();
        Dialog ads = click(open("disable_ads"));
        assertEquals("tester", ((TextView) ads.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void switchesAndPlayerChoice() {
        // compact_style changes at once and only toasts. night_mode, below, shows a dialog that
        // cannot be cancelled.
        open("compact_style").performClick();
        assertEquals("Для применения перезапустите приложение", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("compact_style", false));
        Dialog restart = click(open("night_mode"));
        assertTrue(prefs.getBoolean("night_mode", false));
        assertFalse(shadowOf(restart).isCancelable());
        // The restart dialog is closed by hand because the test cannot cancel it with back.
        restart.dismiss();
        click(open("auto_day_night"));
        assertTrue(prefs.getBoolean("auto_day_night", false));
        // After auto_day_night is set, a newly opened activity has night_mode disabled.
        assertFalse(open("night_mode").isEnabled());
        ((ListPreference) open("video_player")).callChangeListener("2");
        // The call above runs the change listener with "2" without saving the list value. The flag
        // checked here is the expected side effect.
        assertTrue(prefs.getBoolean("is_no_first_play", false));
    }

    @Test
    public void rewindTimeIsPickedInMinutesAndSeconds() {
        Preference rewind = open("rewind_time");
        // The summary is minutes and seconds with two digits each. With the stored value it reads
        // "01:25", which is why the seconds picker starts at 25.
        assertEquals("01:25", rewind.getSummary());
        Dialog picker = click(rewind);
        // R.id.timePicker holds the minute picker as child 0 and the seconds picker as child 1.
        // This dialog is a framework android.app.AlertDialog, so confirm (which casts to the
        // support class) is not used and the button is pressed directly.
        NumberPicker minutes = (NumberPicker) ((android.view.ViewGroup) picker.findViewById(R.id.timePicker)).getChildAt(0);
        NumberPicker seconds = (NumberPicker) ((android.view.ViewGroup) picker.findViewById(R.id.timePicker)).getChildAt(1);
        assertEquals(25, seconds.getValue());
        minutes.setValue(2);
        seconds.setValue(5);
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("02:05", rewind.getSummary());
        // 2 min 5 s = 2 × 60 + 5 = 125 s, stored as 125000 ms. The summary shows it as "02:05".
        assertEquals(125000, prefs.getInt("rewind_time_value", 0));
    }

    @Test
    public void historiesAreClearedAfterConfirmation() {
        AnidubDatabase helper = new AnidubDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // One history row and one search query are seeded. The first clear must empty only
        // history, so the search count stays 1 until the second clear.
        helper.saveHistory(db, "1001", "Кот из облаков", "images/poster1001.png", "1", 1L);
        helper.insertSearchQuery(db, "кот");
        confirm(click(open("clear_history")));
        assertEquals("История успешно очищена", ShadowToast.getTextOfLatestToast());
        assertTrue(helper.getHistory(db, 10, 0).isEmpty());
        assertEquals(1, helper.getSearchHistory(db, 10, 0).size());
        confirm(click(open("clear_search_history")));
        assertTrue(helper.getSearchHistory(db, 10, 0).isEmpty());
    }

    @Test
    public void backupSavesAndRestoresTheDatabase() {
        AnidubDatabase helper = new AnidubDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        helper.insertSearchQuery(helper.getWritableDatabase(), "кот");
        open("backup").performClick();
        // The backup dialog is a DialogFragment found by fragment tag, not through ShadowDialog.
        // It is added later than the click, hence the wait.
        await("the backup dialog", () -> settings.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment backup = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dialog");
        backup.getDialog().findViewById(R.id.btn_export).performClick();
        // Export and import each show one further confirmation dialog, and confirm accepts it.
        confirm(ShadowDialog.getLatestDialog());
        File file = new File(Environment.getExternalStorageDirectory(), "MediaVault/BACKUP");
        assertTrue(file.length() > 0);
        assertFalse(prefs.getString("last_sync", "").isEmpty());
        // Search history is emptied and the helper closed before the import. The 1 read afterwards
        // through a new AnidubDatabase can then only come from the restored backup.
        helper.clearSearchHistory(helper.getWritableDatabase());
        helper.close();
        backup.getDialog().findViewById(R.id.btn_import).performClick();
        confirm(ShadowDialog.getLatestDialog());
        assertEquals(settings.getString(R.string.successfully_restored_backup),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        AnidubDatabase reopened = new AnidubDatabase(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals(1, reopened.getSearchHistory(reopened.getReadableDatabase(), 10, 0).size());
    }

    @Test
    public void aTimePreferenceIsConfirmedWithItsDialogButton() {
        // open is called here only to build an activity. The TimePreference is added to its screen
        // in code under key time_test.
        open("backup");
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("preference_fragment");
        TimePreference time = new TimePreference(fragment.getPreferenceManager().getContext(), null);
        time.setKey("time_test");
        fragment.getPreferenceScreen().addPreference(time);
        Dialog picker = click(time);
        ((TimePicker) picker.findViewById(R.id.edit)).setHour(9);
        ((TimePicker) picker.findViewById(R.id.edit)).setMinute(30);
        confirm(picker);
        // 9:30 is stored as minutes since midnight: 9 × 60 + 30 = 570.
        assertEquals(570, prefs.getInt("time_test", 0));
    }
}
