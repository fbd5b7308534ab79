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
import android.support.v4.app.k;
import android.support.v4.app.p;
import android.support.v4.app.w;
import android.support.v7.app.e;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.g;
import android.support.v7.preference.j;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.R;
import com.calvibex.ad.database.AppDatabase;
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
 * Settings screen. Its content goes into fragment_container. Because it implements g.d, each
 * nested PreferenceScreen opens as a new SettingsFragment, built in a(...) below.
 */
public class Settings extends e implements g.d {
    /**
     * Static, so the fragment's listeners and every fragment instance share one handle. It is
     * assigned only in SettingsFragment's setup, so it stays null until a fragment has been set
     * up.
     */
    private static SharedPreferences preferences;
    private View gradientShadow;

    @Override
    public boolean a(g caller, PreferenceScreen pref) {
        // Instantiate the new Fragment
        final String ARG_PREFERENCE_ROOT = "android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";
        // A nested screen reuses SettingsFragment. The screen's key is passed as the root
        // argument, so a fragment shows only that subtree.
        final SettingsFragment fragment = new SettingsFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_PREFERENCE_ROOT, pref.C());
        fragment.g(args);

        // Replace the existing Fragment with the new Fragment
        w ft = f().a();
        // The same pref.C() value is the root argument, the fragment tag and the argument on the
        // next line, so all three always agree.
        ft.a(R.id.fragment_container, fragment, pref.C());
        ft.a(pref.C());
        ft.c();
        return true;
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This comes before setContentView so the night-mode theme applies to the inflated layout.
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_settings);

        gradientShadow = findViewById(R.id.gradientShadow);
        // The gradient view stays visible only below API 21; from 21 on it is hidden.
        if (Build.VERSION.SDK_INT >= 21) {
            gradientShadow.setVisibility(View.GONE);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText("Настройки");
        a(toolbar);
        g().b(true);
        g().a(true);
        g().a("");
        g().d(true);
        // The back arrow is tinted with the theme's ad colour. SRC_ATOP keeps the icon's shape and
        // replaces only its colour.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_back_material);
        drawable.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)), PorterDuff.Mode.SRC_ATOP);
        g().a(drawable);
        // The fragment is added only on a fresh start. After recreation, the restored fragment
        // state is relied on, so a second copy is not stacked on top.
        if (bundle == null) {
            k fragment = f().a("preference_fragment");
            if (fragment == null) fragment = new SettingsFragment();
            w ft = f().a();
            ft.b(R.id.fragment_container, fragment, "preference_fragment");
            ft.c();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up closes the whole activity, even while a nested screen is showing.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds every setting from R.xml.preferences and wires each click and change listener to it.
     */
    public static class SettingsFragment extends g {
        private String username;
        private String login;
        private String password;
        private int videoPlayerValue;
        private AppDatabase historyHelper;
        private SQLiteDatabase database;
        private SharedPreferences.Editor editor;
        private ListPreference videoPlayerPref;

        private PreferenceScreen preferenceScreen;
        private PreferenceCategory settingsCategory, playerCategory, otherCategory;
        private Preference versionPreference;

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {
            j manager = b();
            // These are set before the XML is inflated, so the preference widgets read and write
            // the same private file that is opened below as preferences.
            manager.a(SettingConstants.settingTable);
            manager.a(Context.MODE_PRIVATE);
            a(R.xml.preferences, rootKey);

            historyHelper = new AppDatabase(o());
            // One writable handle is opened per setup. Both history-clearing actions reuse it.
            database = historyHelper.getWritableDatabase();
            preferences = o().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
            editor = preferences.edit();

            login = preferences.getString("acc_login", "");
            // An empty or missing acc_user counts as logged out; the user click handler checks
            // this.
            username = preferences.getString("acc_user", "");
            password = preferences.getString("acc_password", "");
            preferenceScreen = c();

            versionPreference = a("version");
            versionPreference.a("Версия 5.0.1 (build 19072716)");

            settingsCategory = (PreferenceCategory) a("settings");
            playerCategory = (PreferenceCategory) a("settings_player");
            otherCategory = (PreferenceCategory) a("settings_other");
            preferenceScreen.d(settingsCategory);

            UserPref userPref = (UserPref) a("user");
            userPref.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    // A logged-out user gets a one-item login dialog. A logged-in user goes
                    // straight to Account.
                    if (username.isEmpty()) {
                        String[] item = {"Войти в аккаунт"};
                        android.support.v7.app.d.a_2 dialog = new android.support.v7.app.d.a_2(o());
                        dialog.a(item, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both flags are written before Login starts, whether or not the
                                // login later succeeds.
                                preferences.edit().putBoolean("privileged_user", true).apply();
                                preferences.edit().putBoolean("badge_privileged_user", true).apply();
                                Intent intent = new Intent(o(), Login.class);
                                SettingsFragment.this.a(intent);
                            }
                        });
                        dialog.a(true);
                        dialog.b();
                        dialog.c();
                    } else {
                        Intent intent = new Intent(o(), Account.class);
                        SettingsFragment.this.a(intent);
                    }
                    return false;
                }
            });

            // The list value is stored as a string. A missing value becomes 0, but any stored
            // non-numeric text makes parseInt throw NumberFormatException here.
            videoPlayerValue = Integer.parseInt(preferences.getString("video_player", "0"));

            videoPlayerPref = (ListPreference) a("video_player");
            videoPlayerPref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    // is_no_first_play is set on every change, even when the same player is picked
                    // again.
                    editor.putBoolean("is_no_first_play", true).apply();
                    return true;
                }
            });

            Preference preference_background = (Preference) a("backup");

            preference_background.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    p fm = o().f();
                    BackupFragment frg = new BackupFragment();
                    frg.a(0, R.style.CustomDialog);
                    frg.a(fm, "dialog");
                    return false;
                }
            });

            Preference donations = a("donations");
            donations.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    final Intent intent = new Intent(o(), Donations.class);
                    SettingsFragment.this.a(intent);
                    return false;
                }
            });

            Preference proxySettings = a("proxy");
            proxySettings.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    final Intent intent = new Intent(o(), ProxySettings.class);
                    SettingsFragment.this.a(intent);
                    return false;
                }
            });

            SwitchPreferenceCompat preference_compact = (SwitchPreferenceCompat)a("compact_style");
            preference_compact.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    // The new style is saved at once but takes effect only after a restart.
                    Toast.makeText(o(), "Для применения перезапустите приложение", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            final SwitchPreferenceCompat nightModePref = (SwitchPreferenceCompat) a("night_mode");
            nightModePref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    new android.support.v7.app.d.a_2(o())
                            .a("Внимание")
                            .b("Для применения изменений перезапустите приложение.")
                            .a("Перезапустить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The restart dialog is not cancelable. Finishing and then
                                    // calling System.exit(0) ends the process, so the theme is
                                    // read fresh on the next launch.
                                    o().finish();
                                    System.exit(0);
                                }
                            })
                            .a(false)
                            .c();
                    return true;
                }
            });

            SwitchPreferenceCompat autoDayNightPref = (SwitchPreferenceCompat) a("auto_day_night");
            autoDayNightPref.a(new Preference.c() {
                @Override
                public boolean a(Preference preference, Object newValue) {
                    // This branches on the switch's state as read, not on newValue. Each branch
                    // gives night_mode the opposite flag to the one the startup check below sets
                    // for the matching stored value.
                    if (((SwitchPreferenceCompat) preference).a()) {
                        c().b("night_mode").a(true);
                    } else {
                        // When this branch runs, night_mode is switched on before its flag is
                        // changed, and a restart is offered as for manual night mode.
                        nightModePref.e(true);
                        c().b("night_mode").a(false);

                        new android.support.v7.app.d.a_2(o())
                                .a("Внимание")
                                .b("Для применения изменений перезапустите приложение.")
                                .a("Перезапустить", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        o().finish();
                                        System.exit(0);
                                    }
                                })
                                .a(false)
                                .c();
                    }
                    return true;
                }
            });

            // The initial night_mode state follows the stored auto_day_night value, so the two
            // switches are consistent when the screen opens.
            if (manager.c().getBoolean("auto_day_night", false)) {
                c().b("night_mode").a(false);
            } else {
                c().b("night_mode").a(true);
            }


            Preference disableAds = a("disable_ads");
            disableAds.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    AppUtils.showAdsDisabledDialog(o());

                    return false;
                }
            });


            Preference rewindTimePref = a("rewind_time");
            // Rewind time is stored in milliseconds, with a default of 85000. The summary shows
            // mm:ss. For 85000: minutes = 1 and seconds = 85 − 60 = 25, so it shows "01:25".
            int rewindTime = preferences.getInt("rewind_time_value", 85000);

            rewindTimePref.a(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(rewindTime),
                    TimeUnit.MILLISECONDS.toSeconds(rewindTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(rewindTime))));

            rewindTimePref.a(new Preference.d() {
                @Override
                public boolean a(final Preference preference) {
                    // The stored value is read again on each click, so the picker opens at the
                    // last saved time rather than the one read during setup.
                    final int rewindTime = preferences.getInt("rewind_time_value", 85000);

                    TimePickerDialog dialog = new TimePickerDialog(m(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker tp, int hours, int minutes, int seconds) {
                                    // minutes and seconds
                                    preference.a(String.format("%02d", minutes)
                                            + ":" + String.format("%02d", seconds));
                                    // Hours from the picker are ignored. Example: 2 min 5 s is
                                    // stored as 2·60000 + 5000 = 125000 ms.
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

            Preference purge_preference = a("clear_history");
            purge_preference.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    new android.support.v7.app.d.a_2(o())
                            .a("Подтверждение")
                            .b("Вы уверены, что хотите очистить историю просмотра? Это не удалит Ваши отметки о просмотре серий.")
                            .a("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "Yes" clears the history through the shared writable handle;
                                    // "No" only dismisses the dialog.
                                    historyHelper.clearHistory(database);
                                    dialog.dismiss();
                                    Toast.makeText(o(), "История успешно очищена", Toast.LENGTH_LONG).show();
                                }
                            })
                            .b("Нет", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .c();
                    return false;
                }
            });

            Preference clearSearchHistoryPref = a("clear_search_history");
            clearSearchHistoryPref.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    new android.support.v7.app.d.a_2(o())
                            .a("Подтверждение")
                            .b("Вы уверены, что хотите очистить историю поиска?")
                            .a("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    historyHelper.clearSearchHistory(database);
                                    dialog.dismiss();
                                    Toast.makeText(o(), "История поиска успешно очищена", Toast.LENGTH_LONG).show();
                                }
                            })
                            .b("Нет", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .c();
                    return false;
                }
            });

            // This looks up the same "version" preference whose summary was set above, and
            // attaches the About dialog to it.
            Preference about = a("version");
            about.a(new Preference.d() {
                @Override
                public boolean a(Preference preference) {
                    final android.support.v7.app.d.a_2 builder = new android.support.v7.app.d.a_2(o(), R.style.AboutDialog);

                    final LayoutInflater inflater = o().getLayoutInflater();
                    // The view is inflated without a parent because the dialog builder attaches
                    // it.
                    final View dialogView = inflater.inflate(R.layout.dialog_about, null);

                    builder.a("О приложении");
                    builder.b(dialogView);

                    TextView description = (TextView) dialogView.findViewById(R.id.description);
                    // about_desc is rendered as HTML, so markup in that string shows as
                    // formatting.
                    description.setText(Html.fromHtml(o().getString(R.string.about_desc)));

                    TextView vk = (TextView) dialogView.findViewById(R.id.vk);
                    vk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse("http://vk.com/example_group");
                            AppUtils.openCustomTab(o(), uri);
                        }
                    });

                    TextView website = (TextView) dialogView.findViewById(R.id.website);
                    website.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse("http://app-site.example/");
                            AppUtils.openCustomTab(o(), uri);
                        }
                    });

                    builder.c();
                    return false;
                }
            });
        }

        @Override
        public void a(View view, Bundle savedInstanceState) {
            super.a(view, savedInstanceState);

            // Set window background
            if (ThemeUtils.isNightMode((Activity) m())) {
                view.setBackgroundColor(android.support.v4.content.a_2.c(m(), R.color.bluewood_dark));
            } else {
                view.setBackgroundColor(android.support.v4.content.a_2.c(m(), R.color.md_white_1000));
            }
        }

        @Override
        public void b(Preference preference) {
            TimePreferenceDialogFragment f = null;
            // Only TimePreference gets the custom dialog, with this fragment as its target and
            // request code 0. Every other type goes to the superclass.
            if (preference instanceof TimePreference) {
                f = TimePreferenceDialogFragment.newInstance(preference.C());
            }
            if (f != null) {
                f.a(this, 0);
                f.a(q(),
                        "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.b(preference);
            }
        }

        @Override
        public void w() {
            super.w();
        }
    }
}
