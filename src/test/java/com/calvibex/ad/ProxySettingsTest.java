/*
 * Drives the proxy settings screen under Robolectric: toggling the checkbox, checking and saving
 * the address and credentials, reloading them in a second activity, clearing them and opening
 * help. Each step is checked through the latest toast and the shared preferences, which both
 * activity instances share within the test.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.nextStarted;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;
import com.calvibex.ad.ui.activity.FAQ;
import com.calvibex.ad.ui.activity.ProxySettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProxySettingsTest {
    private final SharedPreferences prefs = prefs();

    /**
     * Only sets the field's text; nothing is stored until the save button is clicked.
     */
    private void type(ProxySettings proxy, int id, String text) {
        ((EditText) proxy.findViewById(id)).setText(text);
    }

    @Test
    public void switchSaveClearAndHelp() {
        ProxySettings proxy = Robolectric.buildActivity(ProxySettings.class).setup().get();
        proxy.findViewById(R.id.checkBox).performClick();
        assertEquals("Прокси включены", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("use_proxy", false));
        type(proxy, R.id.ip, "10.0.0.1");
        // The port is still empty, so save refuses and writes nothing; proxy_ip_port stays at its
        // default.
        proxy.findViewById(R.id.save).performClick();
        assertEquals("Ошибка! IP адрес или порт не указаны", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("proxy_ip_port", ""));
        type(proxy, R.id.port, "8080");
        type(proxy, R.id.login, "user");
        type(proxy, R.id.password, "pass");
        proxy.findViewById(R.id.save).performClick();
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        // Address and port are stored together as one "ip:port" string, and the credentials as one
        // "login:password" string.
        assertEquals("10.0.0.1:8080", prefs.getString("proxy_ip_port", ""));
        assertEquals("user:pass", prefs.getString("proxy_login_password", ""));

        // A fresh activity must refill its fields from the saved preferences.
        ProxySettings reopened = Robolectric.buildActivity(ProxySettings.class).setup().get();
        assertEquals("8080", ((EditText) reopened.findViewById(R.id.port)).getText().toString());
        reopened.findViewById(R.id.clear).performClick();
        // The default "x" tells a stored empty string from a missing key; clear writes empty
        // strings and leaves use_proxy on.
        assertEquals("", prefs.getString("proxy_ip_port", "x"));
        assertEquals("", prefs.getString("proxy_login_password", "x"));
        assertTrue(prefs.getBoolean("use_proxy", false));
        reopened.findViewById(R.id.checkBox).performClick();
        assertFalse(prefs.getBoolean("use_proxy", true));
        reopened.findViewById(R.id.help).performClick();
        assertEquals(FAQ.class.getName(), nextStarted(reopened).getComponent().getClassName());
    }
}
