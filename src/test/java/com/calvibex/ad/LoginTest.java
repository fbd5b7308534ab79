/*
 * Tests the Login screen against an ApiServer started per test, with a new Login built in setUp.
 * signIn() types the credentials, taps the auth button and waits for the AlertDialog that follows.
 * Tests then check its message, the acc_user, acc_login and acc_real_password preferences, and the
 * activity started next, including the one-time Intro that Login starts on first run.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.calvibex.ad.ui.activity.Login;
import com.calvibex.ad.ui.activity.Main;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private ApiServer server;
    private Login login;
    /**
     * Read once when JUnit creates the instance for each test, before setUp runs.
     */
    private final SharedPreferences prefs = prefs();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Building Login here also records its first-run start of Intro, which tests read back
        // with getNextStartedActivity.
        login = Robolectric.buildActivity(Login.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AlertDialog signIn(String user, String password) {
        ((EditText) login.findViewById(R.id.loginField)).setText(user);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        login.findViewById(R.id.authButton).performClick();
        // The type check is on the support AlertDialog, so a dialog of another class showing
        // during the request is not returned.
        await("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rightLoginStoresAccountAndOpensMainAfterAttention() {
        // On first run, Login starts Intro before anything else.
        assertEquals(Intro.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        AlertDialog attention = signIn("tester", "secret");
        // A right password stores the account before the attention dialog is confirmed: user id
        // 101, the login and the password.
        assertEquals(login.getString(R.string.attention_login), message(attention));
        assertEquals("101", prefs.getString("acc_user", ""));
        assertEquals("tester", prefs.getString("acc_login", ""));
        assertEquals("secret", prefs.getString("acc_real_password", ""));
        attention.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void emptyFieldAndWrongPasswordGiveTheirDialogs() {
        // An empty password and a wrong one each get their own message, and no user id is stored.
        assertEquals(login.getString(R.string.error_empty_field_msg), message(signIn("tester", "")));
        assertEquals(login.getString(R.string.error_wrong_logpass), message(signIn("tester", "nope")));
        assertEquals("", prefs.getString("acc_user", ""));
    }

    @Test
    public void serverErrorStatusClosesProgressWithAnError() throws Exception {
        // The maintenance flag in the server's data makes the sign-in request end with an error
        // status.
        server.data.put("maintenance", true);
        assertEquals(login.getString(R.string.error_unknown), message(signIn("tester", "secret")));
        // Only the error dialog is still showing, so the dialog shown during the request was
        // closed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        assertEquals("", prefs.getString("acc_user", ""));
    }

    @Test
    public void introShowsOnceAndClosesOnTapAndSkipOpensMain() {
        // Intro is built from the intent Login started on its first run.
        Intro intro = Robolectric.buildActivity(Intro.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(intro.getString(R.string.app_name), ((TextView) intro.findViewById(R.id.mi_title)).getText().toString());
        assertEquals(intro.getString(R.string.intro_description), ((TextView) intro.findViewById(R.id.mi_description)).getText().toString());
        ((View) intro.findViewById(R.id.mi_title).getParent()).performClick();
        // Tapping the parent of the title view closes Intro.
        assertTrue(intro.isFinishing());
        login.findViewById(R.id.skipAuth).performClick();
        assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
        // A second Login starts nothing, because the intro flag is now stored as false.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(prefs.getBoolean("intro", true));
    }
}
