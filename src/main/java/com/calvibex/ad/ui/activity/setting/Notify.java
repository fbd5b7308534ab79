/*
 * Shows the notification settings: the activity sets up the themed toolbar and hosts
 * NotifyFragment, which edits the shared settings file. The do-not-disturb switch drives the other
 * options: turning it on disables them, clears pending notifications and stops
 * NotificationService, and turning it off re-enables them and restarts the service. The light
 * option is removed on devices without a camera flash. The static prefs field is assigned by the
 * fragment, not by the activity.
 */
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
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.service.NotificationService;

public class Notify extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private View shadowView;
    /**
     * Static and assigned only in NotifyFragment.onCreatePreferences; the activity itself never
     * reads it.
     */
    private static SharedPreferences prefs;

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, final PreferenceScreen pref) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        NotifyFragment prefFragment = new NotifyFragment();

        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        prefFragment.setArguments(args);

        ft.replace(R.id.fragment_container, prefFragment, pref.getKey());
        ft.addToBackStack(pref.getKey());
        ft.commit();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNightModeTheme(Notify.this);
        setContentView(R.layout.activity_settings);
        shadowView = findViewById(R.id.gradientShadow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { shadowView.setVisibility(View.GONE); }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Уведомления");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        upArrow.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(Notify.this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // The fragment is added only on a fresh start, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            String prefFragmentTag = "preference_fragment";
            Fragment prefFragment = this.getSupportFragmentManager().findFragmentByTag(prefFragmentTag);
            if (prefFragment == null) {
                prefFragment = new NotifyFragment();
            }
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, prefFragment, prefFragmentTag);
            ft.commit();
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
        private AnidubDatabase dbHelper;
        private SQLiteDatabase database;
        private android.content.SharedPreferences.Editor prefsEditor;
        private PreferenceScreen screen;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager manager = getPreferenceManager();
            manager.setSharedPreferencesName(SettingConstants.settingTable);
            manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
            setPreferencesFromResource(R.xml.preferences_notify, rootKey);

            dbHelper = new AnidubDatabase(getActivity());
            database = dbHelper.getWritableDatabase();

            // Reassigns the static field on every fragment creation, pointing it at the same file
            // the preference manager uses.
            prefs = getActivity().getSharedPreferences(SettingConstants.settingTable,Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            screen = getPreferenceScreen();

            final ListPreference sourcePref = (ListPreference) findPreference("notify_source");
            final SwitchPreference soundPref = (SwitchPreference) findPreference("notify_sound");
            final SwitchPreference vibroPref = (SwitchPreference) findPreference("notify_vibro");
            final SwitchPreference lightPref = (SwitchPreference) findPreference("notify_light");
            final boolean hasCameraFlash = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            final SwitchPreference dontDisturbPref = (SwitchPreference) findPreference("notify_dont_disturb");

            // The initial enabled state mirrors the stored do-not-disturb flag, which defaults to
            // false.
            if (prefs.getBoolean("notify_dont_disturb",false)) {
                sourcePref.setEnabled(false);
                soundPref.setEnabled(false);
                vibroPref.setEnabled(false);
                lightPref.setEnabled(false);
            }

            // The light option is only offered on devices with a camera flash
            if (!hasCameraFlash) { screen.removePreference(lightPref); }

            // The listener returns false, so the framework does not persist newValue itself.
            // setChecked on the switch stores the state, along with the other writes made here.
            dontDisturbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A false newValue means do-not-disturb is being turned off. The service is
                    // stopped and then started, so it restarts even if it was already running.
                    if (!(boolean) newValue) {
                        dontDisturbPref.setChecked(false);
                        sourcePref.setEnabled(true);
                        soundPref.setEnabled(true);
                        vibroPref.setEnabled(true);
                        lightPref.setEnabled(true);
                        prefsEditor.putBoolean("notification", true);
                        prefsEditor.apply();
                        getActivity().stopService(new Intent(getActivity(), NotificationService.class));
                        getActivity().startService(new Intent(getActivity(), NotificationService.class));
                    }
                    else {
                        dontDisturbPref.setChecked(true);
                        sourcePref.setEnabled(false);
                        soundPref.setEnabled(false);
                        vibroPref.setEnabled(false);
                        lightPref.setEnabled(false);
                        // Resetting last_timestamp to 0 and cancelling every shown notification
                        // clears the previous state before the service stops.
                        prefsEditor.putLong("last_timestamp", 0).putBoolean("notification", false);
                        prefsEditor.apply();
                        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                        getActivity().stopService(new Intent(getActivity(), NotificationService.class));
                    }
                    return false;
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Closes the helper opened in onCreatePreferences.
            dbHelper.close();
        }

        // Always passes 2 to the superclass, ignoring the given value
        @Override
        public void setDividerHeight(int value) {
            // Divider height is in pixels, so the divider is 2 px at every screen density.
            super.setDividerHeight(2);
        }
    }

}
