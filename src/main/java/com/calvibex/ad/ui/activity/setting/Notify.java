package com.calvibex.ad.ui.activity.setting;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.database.DatabaseHelper;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.service.NotificationService;

public class Notify extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private View shadowView;
    /**
     * Static so NotifyFragment can read and reassign it. The fragment points it at the settings
     * file.
     */
    private static SharedPreferences prefs;

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, final PreferenceScreen pref) {
        // A nested PreferenceScreen opens as a new NotifyFragment rooted at that screen.
        FragmentTransaction ft = this.f().a();
        NotifyFragment prefFragment = new NotifyFragment();

        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.C());
        prefFragment.g(args);

        ft.a(R.id.fragment_container, prefFragment, pref.C());
        ft.a(pref.C());
        ft.c();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNightModeTheme(Notify.this);
        setContentView(R.layout.activity_settings);
        shadowView = findViewById(R.id.gradientShadow);
        if (Build.VERSION.SDK_INT >= 21) { shadowView.setVisibility(View.GONE); }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Уведомления");
        a(toolbar);
        g().b(true);
        g().a(true);
        g().a("");
        g().d(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        upArrow.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(Notify.this)), PorterDuff.Mode.SRC_ATOP);
        g().a(upArrow);

        // Only the first creation adds the fragment. After recreation the restored one is kept, so
        // two are never stacked.
        if (savedInstanceState == null) {
            String prefFragmentTag = "preference_fragment";
            Fragment prefFragment = this.f().a(prefFragmentTag);
            if (prefFragment == null) {
                prefFragment = new NotifyFragment();
            }
            FragmentTransaction ft = this.f().a();
            ft.b(R.id.fragment_container, prefFragment, prefFragmentTag);
            ft.c();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NotifyFragment extends PreferenceFragmentCompat {
        private DatabaseHelper dbHelper;
        private SQLiteDatabase database;
        private android.content.SharedPreferences.Editor prefsEditor;
        private PreferenceScreen screen;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The same file name and private mode as the prefs field are given before the XML is
            // loaded, so widgets and listeners use one settings file.
            PreferenceManager manager = b();
            manager.a(SettingConstants.settingTable);
            manager.a(Context.MODE_PRIVATE);
            a(R.xml.preferences_notify, rootKey);

            dbHelper = new DatabaseHelper(o());
            database = dbHelper.getWritableDatabase();

            prefs = o().getSharedPreferences(SettingConstants.settingTable,Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            screen = c();

            final ListPreference sourcePref = (ListPreference) a("notify_source");
            final SwitchPreference soundPref = (SwitchPreference) a("notify_sound");
            final SwitchPreference vibroPref = (SwitchPreference) a("notify_vibro");
            final SwitchPreference lightPref = (SwitchPreference) a("notify_light");
            final boolean light = o().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            final SwitchPreference dontDisturbPref = (SwitchPreference) a("notify_dont_disturb");

            // The stored do-not-disturb flag gets the same treatment of the four dependent options
            // as the change listener uses when it is turned on, so the screen opens consistent
            // with it.
            if (Boolean.valueOf(prefs.getBoolean("notify_dont_disturb",false))) {
                sourcePref.a(false);
                soundPref.a(false);
                vibroPref.a(false);
                lightPref.a(false);
            }

            // The light option is only offered on devices with a camera flash
            if (!light) { screen.e(lightPref); }

            dontDisturbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false at the end stops the library from storing newValue itself,
                    // so each branch has to apply the switch state.
                    if (!(boolean) newValue) {
                        dontDisturbPref.e(false);
                        sourcePref.a(true);
                        soundPref.a(true);
                        vibroPref.a(true);
                        lightPref.a(true);
                        // The service is stopped and then started, so a fresh instance runs even
                        // if one was already running.
                        prefsEditor.putBoolean("notification", true);
                        prefsEditor.apply();
                        o().stopService(new Intent(o(), NotificationService.class));
                        o().startService(new Intent(o(), NotificationService.class));
                    }
                    else {
                        dontDisturbPref.e(true);
                        sourcePref.a(false);
                        soundPref.a(false);
                        vibroPref.a(false);
                        lightPref.a(false);
                        // Resetting last_timestamp to 0 and notification to false comes before
                        // clearing shown notifications and stopping the service.
                        prefsEditor.putLong("last_timestamp", 0).putBoolean("notification", false);
                        prefsEditor.apply();
                        NotificationManager notificationManager = (NotificationManager) o().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        o().stopService(new Intent(o(), NotificationService.class));
                    }
                    return false;
                }
            });
        }

        // Always passes 2 to the superclass, ignoring the given value
        @Override
        public void d(int value) {
            super.d(2);
        }
    }

}
