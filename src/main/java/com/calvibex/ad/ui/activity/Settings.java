/*
 * Shows the app's settings in a themed toolbar activity whose preference fragment is backed by the
 * settingTable preference file. The fragment inflates the preference XML and then attaches
 * listeners: some open other activities or dialogs, some write flags through one shared editor,
 * and two clear history tables through a writable database that the fragment opens. The static
 * preferences field is assigned while the fragment is being built and is read later by its
 * listeners. Switching night mode prompts the user to restart the process. Time preferences are
 * shown in a custom dialog fragment instead of the library default.
 */
package com.calvibex.ad.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.R;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.ui.activity.setting.Account;
import com.calvibex.ad.ui.fragment.BackupFragment;
import com.calvibex.ad.util.timepicker.TimePicker;
import com.calvibex.ad.util.timepicker.TimePickerDialog;
import com.calvibex.ad.util.timepicker.TimePreference;
import com.calvibex.ad.util.timepicker.TimePreferenceDialogFragment;
import com.calvibex.ad.view.UserPref;

import java.util.concurrent.TimeUnit;

/**
 * Settings screen. Its content goes into fragment_container. Because it implements
 * OnPreferenceStartScreenCallback, each nested PreferenceScreen opens as a new SettingsFragment,
 * built in onPreferenceStartScreen(...) below.
 */
public class Settings extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * Static, so the activity and every fragment instance share one reference; it stays null until
     * a SettingsFragment has run onCreatePreferences.
     */
    private static SharedPreferences preferences;
    private View gradientShadow;

    /**
     * Handles a tap on a nested PreferenceScreen. Returning true tells the preference library that
     * the screen was opened here, so it does not try to open it itself.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Instantiate the new Fragment
        // A nested screen reuses SettingsFragment. The screen's key is passed as the root
        // argument, so a fragment shows only that subtree.
        final SettingsFragment fragment = new SettingsFragment();
        final Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);

        // Replace the existing Fragment with the new Fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The same pref.getKey() value is the root argument, the fragment tag and the argument on the
        // next line, so all three always agree.
        ft.add(R.id.fragment_container, fragment, pref.getKey());
        ft.addToBackStack(pref.getKey());
        ft.commit();
        return true;
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Applied before setContentView so the inflated layout picks up the night or day theme.
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_settings);

        gradientShadow = findViewById(R.id.gradientShadow);
        // The gradient shadow view is shown only below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gradientShadow.setVisibility(View.GONE);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText("Настройки");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The back arrow is tinted with the theme's accent colour; SRC_ATOP recolours only the
        // drawable's opaque pixels.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_back_material);
        drawable.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        // Only on first creation; after a configuration change the fragment manager restores the
        // existing fragments, and adding another here would stack a duplicate.
        if (bundle == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("preference_fragment");
            if (fragment == null) fragment = new SettingsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment, "preference_fragment");
            ft.commit();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up button finishes the whole activity, even when a nested screen is on top,
            // rather than popping the back stack.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Must stay a public static class with a no-argument constructor because the fragment manager
     * re-creates it by reflection. The same class shows both the root screen and every nested
     * screen.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        private String userId;
        private String login;
        private String password;
        /**
         * Parsed from the stored string; not read again in the code shown.
         */
        private int videoPlayerValue;
        private AnidubDatabase historyHelper;
        private SQLiteDatabase database;
        private SharedPreferences.Editor editor;
        private ListPreference videoPlayerPref;

        private PreferenceScreen preferenceScreen;
        private PreferenceCategory settingsCategory, playerCategory, otherCategory;
        private Preference versionPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The file name and mode must be set before setPreferencesFromResource. Otherwise the
            // inflated preferences would read and write the default preferences file instead of
            // settingTable.
            PreferenceManager manager = getPreferenceManager();
            manager.setSharedPreferencesName(SettingConstants.settingTable);
            manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
            // rootKey is null for the root screen; for a nested screen it is the key passed in
            // onPreferenceStartScreen, so only that subtree is inflated.
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // Opened once per fragment; the same database handle is later used by both
            // clear-history dialogs.
            historyHelper = new AnidubDatabase(getActivity());
            database = historyHelper.getWritableDatabase();
            preferences = getActivity().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
            // A single editor kept as a field; the video player and rewind time listeners both
            // write through it.
            editor = preferences.edit();

            // Missing account values default to empty strings, and the user preference treats an
            // empty userId as not signed in. They are read once here, so a sign-in made after this
            // point is not picked up until the fragment is rebuilt.
            login = preferences.getString("acc_login", "");
            userId = preferences.getString("acc_user", "");
            password = preferences.getString("acc_password", "");
            preferenceScreen = getPreferenceScreen();

            versionPreference = findPreference("version");
            versionPreference.setSummary("Версия 5.0.1 (build 19072716)");

            settingsCategory = (PreferenceCategory) findPreference("settings");
            playerCategory = (PreferenceCategory) findPreference("settings_player");
            otherCategory = (PreferenceCategory) findPreference("settings_other");
            preferenceScreen.addPreference(settingsCategory);

            UserPref userPref = (UserPref) findPreference("user");
            // When no user is signed in, a one-item list dialog offers sign-in; otherwise the
            // Account screen opens.
            userPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (userId.isEmpty()) {
                        String[] item = {"Войти в аккаунт"};
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setItems(item, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both flags are written before the Login activity starts, even if
                                // sign-in later fails or is cancelled.
                                preferences.edit().putBoolean("privileged_user", true).apply();
                                preferences.edit().putBoolean("badge_privileged_user", true).apply();
                                Intent intent = new Intent(getActivity(), Login.class);
                                SettingsFragment.this.startActivity(intent);
                            }
                        });
                        dialog.setCancelable(true);
                        dialog.create();
                        dialog.show();
                    } else {
                        Intent intent = new Intent(getActivity(), Account.class);
                        SettingsFragment.this.startActivity(intent);
                    }
                    // Returning false means the click is not treated as consumed, so the library's
                    // default click handling still runs.
                    return false;
                }
            });

            // A ListPreference stores its selection as a string, so it is parsed here; a stored
            // value that is not an integer would throw NumberFormatException.
            videoPlayerValue = Integer.parseInt(preferences.getString("video_player", "0"));

            videoPlayerPref = (ListPreference) findPreference("video_player");
            videoPlayerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Records that a player has been chosen; returning true lets the new list
                    // value be saved.
                    editor.putBoolean("is_no_first_play", true).apply();
                    return true;
                }
            });

            Preference backupPref = findPreference("backup");

            backupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    BackupFragment frg = new BackupFragment();
                    // CustomDialog style is set before show(), because a DialogFragment reads its
                    // style only when its dialog is created.
                    frg.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
                    frg.show(fm, "dialog");
                    return false;
                }
            });

            Preference donations = findPreference("donations");
            donations.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Intent intent = new Intent(getActivity(), Donations.class);
                    SettingsFragment.this.startActivity(intent);
                    return false;
                }
            });

            Preference proxySettings = findPreference("proxy");
            proxySettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final Intent intent = new Intent(getActivity(), ProxySettings.class);
                    SettingsFragment.this.startActivity(intent);
                    return false;
                }
            });

            SwitchPreferenceCompat compactStylePref = (SwitchPreferenceCompat)findPreference("compact_style");
            compactStylePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true saves the new switch value right away, but the toast tells
                    // the user it only takes effect after a restart.
                    Toast.makeText(getActivity(), "Для применения перезапустите приложение", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            final SwitchPreferenceCompat nightModePref = (SwitchPreferenceCompat) findPreference("night_mode");
            nightModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The dialog cannot be dismissed by back or outside taps, so the only way out
                    // is the restart button. The switch value is already saved because the
                    // listener returns true.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Внимание")
                            .setMessage("Для применения изменений перезапустите приложение.")
                            .setPositiveButton("Перезапустить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                    // Ends the process after finishing the activity, so the next
                                    // launch starts fresh and reads the new theme setting.
                                    System.exit(0);
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return true;
                }
            });

            SwitchPreferenceCompat autoDayNightPref = (SwitchPreferenceCompat) findPreference("auto_day_night");
            autoDayNightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A change listener runs before the new value is stored, so isChecked() still
                    // returns the old state. Example: the switch is on and the user turns it off,
                    // so isChecked() is true and night_mode is enabled again.
                    if (((SwitchPreferenceCompat) preference).isChecked()) {
                        getPreferenceScreen().findPreference("night_mode").setEnabled(true);
                    } else {
                        // When automatic day/night is being turned on, night_mode is forced on and
                        // locked so the user cannot switch it separately.
                        nightModePref.setChecked(true);
                        getPreferenceScreen().findPreference("night_mode").setEnabled(false);

                        new AlertDialog.Builder(getActivity())
                                .setTitle("Внимание")
                                .setMessage("Для применения изменений перезапустите приложение.")
                                .setPositiveButton("Перезапустить", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().finish();
                                        System.exit(0);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                    return true;
                }
            });

            // Sets night_mode's enabled state from the stored auto_day_night value, so the lock
            // set by the listener above is also in place when the screen is reopened.
            if (manager.getSharedPreferences().getBoolean("auto_day_night", false)) {
                getPreferenceScreen().findPreference("night_mode").setEnabled(false);
            } else {
                getPreferenceScreen().findPreference("night_mode").setEnabled(true);
            }


            Preference disableAds = findPreference("disable_ads");
            disableAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppUtils.showAdsDisabledDialog(getActivity());

                    return false;
                }
            });


            Preference rewindTimePref = findPreference("rewind_time");
            // The default is 85000 ms. Example: toMinutes gives 1, toSeconds gives 85, and 85 − 60
            // leaves 25, so the summary reads "01:25".
            int rewindTime = preferences.getInt("rewind_time_value", 85000);

            rewindTimePref.setSummary(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(rewindTime),
                    TimeUnit.MILLISECONDS.toSeconds(rewindTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(rewindTime))));

            rewindTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Re-read on every click so the picker opens at the most recently saved value,
                    // not the value from when the screen was built.
                    final int rewindTime = preferences.getInt("rewind_time_value", 85000);

                    TimePickerDialog dialog = new TimePickerDialog(getContext(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker tp, int hours, int minutes, int seconds) {
                                    // minutes and seconds
                                    preference.setSummary(String.format("%02d", minutes)
                                            + ":" + String.format("%02d", seconds));
                                    // Minutes and seconds are converted back to milliseconds; for
                                    // example, 2 minutes and 5 seconds gives 2·60000 + 5·1000 =
                                    // 125000. The hours value is ignored.
                                    editor.putInt("rewind_time_value", minutes * 60*1000 + seconds*1000);
                                    editor.apply();
                                }
                            },
                            (int) TimeUnit.MILLISECONDS.toMinutes(rewindTime), (int) (TimeUnit.MILLISECONDS.toSeconds(rewindTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(rewindTime))));

                    dialog.show();
                    return false;
                }
            });

            Preference clearHistoryPref = findPreference("clear_history");
            clearHistoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Подтверждение")
                            .setMessage("Вы уверены, что хотите очистить историю просмотра? Это не удалит Ваши отметки о просмотре серий.")
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Works on the writable database opened in
                                    // onCreatePreferences. The message warns that episode watch
                                    // marks are kept.
                                    historyHelper.clearHistory(database);
                                    dialog.dismiss();
                                    Toast.makeText(getActivity(), "История успешно очищена", Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return false;
                }
            });

            Preference clearSearchHistoryPref = findPreference("clear_search_history");
            clearSearchHistoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Подтверждение")
                            .setMessage("Вы уверены, что хотите очистить историю поиска?")
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    historyHelper.clearSearchHistory(database);
                                    dialog.dismiss();
                                    Toast.makeText(getActivity(), "История поиска успешно очищена", Toast.LENGTH_LONG).show();
                                }
                            })
                            .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    return false;
                }
            });

            // Looks up the same "version" preference whose summary was set above, this time to
            // open the about dialog.
            Preference about = findPreference("version");
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AboutDialog);

                    final LayoutInflater inflater = getActivity().getLayoutInflater();
                    // The view is inflated with a null parent because the AlertDialog supplies its
                    // own container once setView is called.
                    final View dialogView = inflater.inflate(R.layout.dialog_about, null);

                    builder.setTitle("О приложении");
                    builder.setView(dialogView);

                    TextView description = (TextView) dialogView.findViewById(R.id.description);
                    // The about text is an HTML string resource, and Html.fromHtml turns it into
                    // styled text.
                    description.setText(Html.fromHtml(getActivity().getString(R.string.about_desc)));

                    TextView vk = (TextView) dialogView.findViewById(R.id.vk);
                    // Each link view opens a fixed URI through AppUtils.openCustomTab.
                    vk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse("http://vk.com/example_group");
                            AppUtils.openCustomTab(getActivity(), uri);
                        }
                    });

                    TextView website = (TextView) dialogView.findViewById(R.id.website);
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse("http://app-site.example/");
                            AppUtils.openCustomTab(getActivity(), uri);
                        }
                    });

                    builder.show();
                    return false;
                }
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Set window background
            if (ThemeUtils.isNightMode((Activity) getContext())) {
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bluewood_dark));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_white_1000));
            }
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Only TimePreference gets a custom dialog; every other preference type falls through
            // to the library's default.
            TimePreferenceDialogFragment f = null;
            if (preference instanceof TimePreference) {
                f = TimePreferenceDialogFragment.newInstance(preference.getKey());
            }
            if (f != null) {
                // The target fragment lets the dialog find this fragment, and through it the
                // preference it edits. The tag is the one the library uses for its own preference
                // dialogs.
                f.setTargetFragment(this, 0);
                f.show(getFragmentManager(),
                        "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }
}
