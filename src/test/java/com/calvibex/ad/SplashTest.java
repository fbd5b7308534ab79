/*
 * Starts Splash against the ApiServer from TestSupport.startServer and checks that it always goes
 * on to Main, whatever the account sync gives. The stored acc_login and acc_real_password decide
 * whether a request is made. The reply decides which acc_* prefs and success_auth are written and
 * which toast shows. Each test gets a new server in setUp, and tearDown closes it.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.nextStarted;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import com.calvibex.ad.ui.activity.Main;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private ApiServer server;
    private final SharedPreferences prefs = prefs();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String startSplash() {
        // nextStarted waits until Splash launches its next activity. The asserts after startSplash
        // rely on the account prefs being written by the time Main is started.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        return nextStarted(splash).getComponent().getClassName();
    }

    @Test
    public void storedAccountIsSyncedBeforeMain() {
        prefs.edit().putString("acc_login", "юзер").putString("acc_real_password", "пароль 2").commit();
        assertEquals(Main.class.getName(), startSplash());
        assertEquals("102", prefs.getString("acc_user", ""));
        assertEquals("юзер", prefs.getString("acc_login", ""));
        // Only the lengths of the stored password and hash are checked, 32 and 64 characters. The
        // user id and avatar path are checked in full.
        assertEquals(32, prefs.getString("acc_password", "").length());
        assertEquals(64, prefs.getString("acc_hash", "").length());
        assertTrue(prefs.getString("acc_avatar", "").endsWith("images/avatar102.png"));
        assertTrue(prefs.getBoolean("success_auth", false));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongStoredPasswordToastsAndOpensMain() {
        // A wrong password must leave acc_user empty and success_auth false, and still go to Main
        // with an error toast.
        prefs.edit().putString("acc_login", "tester").putString("acc_real_password", "wrong").commit();
        assertEquals(Main.class.getName(), startSplash());
        assertEquals("Ошибка синхронизации с аккаунтом. Неверный логин или пароль.", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("acc_user", ""));
        assertTrue(!prefs.getBoolean("success_auth", false));
    }

    @Test
    public void serverErrorStatusToastsAndOpensMain() throws Exception {
        prefs.edit().putString("acc_login", "tester").putString("acc_real_password", "secret").commit();
        // This test expects the maintenance flag in server.data to turn the reply into an error
        // status. That is shown by a shorter toast than the wrong-password one.
        server.data.put("maintenance", true);
        assertEquals(Main.class.getName(), startSplash());
        assertEquals("Ошибка синхронизации с аккаунтом", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noStoredAccountGoesStraightToMain() {
        // With no stored login, success_auth is still set true and the server sees no request at
        // all.
        assertEquals(Main.class.getName(), startSplash());
        assertTrue(prefs.getBoolean("success_auth", false));
        assertTrue(server.requests.isEmpty());
    }
}
