/*
 * Shows and edits the proxy settings kept in the app's private settings store: an on/off flag, an
 * "address:port" string and a "login:password" string. onCreate reads the stored values, splits
 * each string at its last colon into the four text fields, and then attaches listeners. The
 * checkbox writes the flag as soon as it is toggled. The text fields only update in-memory copies,
 * which the save button later joins back into the two strings. The clear button empties the fields
 * and both strings, and two links open an external proxy-list search and the FAQ screen.
 */
package com.calvibex.ad.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.R;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxySettings extends AppCompatActivity {

    /**
     * One editor is shared by every listener in this screen; each put is followed by apply(),
     * which commits the change without blocking the UI thread.
     */
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences preferences;

    private boolean useProxy;
    /**
     * These four copies mirror the text fields through the watchers below and are what the save
     * button reads. They start empty so the isEmpty checks hold when nothing was stored.
     */
    private String proxyIp = "";
    private String proxyPort = "";
    private String proxyLogin = "";
    private String proxyPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views use the night or day
        // colours.
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_proxy_settings);
        preferences = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        View gradientShadow = findViewById(R.id.gradientShadow);
        // The gradientShadow view is hidden on API 21 and above and stays visible only on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) gradientShadow.setVisibility(View.GONE);

        /* настройка тулбара */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Настройки прокси");
        /* конец настройка тулбара */

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The built-in title is blanked because the custom TextView in the toolbar carries the
        // screen title.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // Tints the back arrow with the theme's accent colour; SRC_ATOP keeps the arrow's shape
        // and replaces only its colour.
        upArrow.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
        final EditText proxyIpField = (EditText) findViewById(R.id.ip);
        final EditText proxyPortField = (EditText) findViewById(R.id.port);
        final EditText proxyLoginField = (EditText) findViewById(R.id.login);
        final EditText proxyPasswordField = (EditText) findViewById(R.id.password);
        Button saveButton = (Button) findViewById(R.id.save);
        Button clearButton = (Button) findViewById(R.id.clear);
        TextView searchField = (TextView) findViewById(R.id.search);
        TextView helpField = (TextView) findViewById(R.id.help);

        useProxy = preferences.getBoolean("use_proxy", false);
        // Both values are single strings that the save button below joins with a colon.
        String proxyIpAndPort = preferences.getString("proxy_ip_port", "");
        String proxyLoginAndPassword = preferences.getString("proxy_login_password", "");

        Pattern patternIpAndPort = Pattern.compile("(.*):(.*)");
        Matcher matcherIpAndPort = patternIpAndPort.matcher(proxyIpAndPort);
        // An empty stored string does not match, because the pattern needs a colon, so the fields
        // and copies stay empty.
        if (matcherIpAndPort.find()) {
            proxyIp = matcherIpAndPort.group(1);
            proxyIpField.setText(proxyIp);
            proxyPort = matcherIpAndPort.group(2);
            proxyPortField.setText(proxyPort);
        }

        Pattern patternLoginAndPassword = Pattern.compile("(.*):(.*)");
        Matcher matcherLoginAndPassword = patternLoginAndPassword.matcher(proxyLoginAndPassword);
        // The split also falls at the last colon here, so "user:pa:ss" loads as the login
        // "user:pa" and the password "ss".
        if (matcherLoginAndPassword.find()) {
            proxyLogin = matcherLoginAndPassword.group(1);
            proxyLoginField.setText(proxyLogin);
            proxyPassword = matcherLoginAndPassword.group(2);
            proxyPasswordField.setText(proxyPassword);
        }

        // The box is checked before its listener is attached below, so restoring the saved state
        // neither rewrites the flag nor shows a toast.
        if (useProxy) {
            checkBox.setChecked(true);
        }

        // Toggling takes effect at once and does not need the save button; the other fields are
        // not checked here.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferencesEditor.putBoolean("use_proxy", true).apply();
                    useProxy = true;
                    Toast.makeText(getApplicationContext(), "Прокси включены", Toast.LENGTH_SHORT).show();
                }

                else {
                    preferencesEditor.putBoolean("use_proxy", false).apply();
                    useProxy = false;
                    Toast.makeText(getApplicationContext(), "Прокси выключены", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each of these four watchers copies its field's whole text into the matching copy after
        // every edit, including edits made by setText in the clear button.
        proxyIpField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                proxyIp = s.toString();
            }
        });

        proxyPortField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                proxyPort = s.toString();
            }
        });

        proxyLoginField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                proxyLogin = s.toString();
            }
        });

        proxyPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                proxyPassword = s.toString();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is written only when both the IP and the port are non-empty.
                // Otherwise the stored pair keeps its old value and an error toast is shown.
                if (!proxyIp.isEmpty() && !proxyPort.isEmpty()) {
                    preferencesEditor.putString("proxy_ip_port", proxyIp + ":" + proxyPort).apply();
                    Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_LONG).show();
                }

                else Toast.makeText(getApplicationContext(), "Ошибка! IP адрес или порт не указаны", Toast.LENGTH_LONG).show();

                // Credentials are handled on their own and are saved even when the address check
                // above failed. If either part is empty, the previously stored pair is left
                // unchanged rather than erased.
                if (!proxyLogin.isEmpty() && !proxyPassword.isEmpty()) {
                    preferencesEditor.putString("proxy_login_password", proxyLogin + ":" + proxyPassword).apply();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear resets the copies, the fields and both stored strings, but leaves the
                // use_proxy flag as it is.
                proxyIp = "";
                proxyPort = "";
                proxyLogin = "";
                proxyPassword = "";

                // These setText calls fire the watchers, which set the same empty copies again.
                proxyIpField.setText("");
                proxyPortField.setText("");
                proxyLoginField.setText("");
                proxyPasswordField.setText("");

                preferencesEditor.putString("proxy_ip_port", "").apply();
                preferencesEditor.putString("proxy_login_password", "").apply();

                Toast.makeText(getApplicationContext(), "Сохранено", Toast.LENGTH_LONG).show();
            }
        });

        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.google.com/#q=free+proxy+list");

                // AppUtils.openCustomTab is given the search URI with this activity as context.
                AppUtils.openCustomTab(ProxySettings.this, uri);
            }
        });

        helpField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProxySettings.this, FAQ.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow simply closes this screen; other items go to the default
            // handling.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
