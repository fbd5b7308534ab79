/*
 * Builds the account settings screen: the activity reads the stored login, avatar and credentials
 * from the shared settings file, shows the avatar and decoded login in the header, and hosts
 * AccountFragment for the preference list. The fragment wires four preferences: logout, the
 * favorites-only-local switch, the cover choice and the favorites transfer. The static prefs,
 * prefsEditor and rootView are shared by both classes, so onActivityResult and the fragment
 * dialogs depend on onCreate and onCreatePreferences having run first. A personal cover is a
 * two-step flow: the fragment launches a picker through the activity, and the activity's
 * onActivityResult stores the chosen path.
 */
package com.calvibex.ad.ui.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.ui.activity.Login;
import com.calvibex.ad.view.UserLogoutPref;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * Static and shared with AccountFragment; onCreate and onCreatePreferences both reassign them
     * to the same settings file, so whichever ran last owns the editor that the dialogs and
     * onActivityResult write through.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private String login;
    private String user;
    private String password;
    private String hash;
    private String avatar;
    private String cover;
    private View shadowView;
    /**
     * Static so the fragment's cover dialog can anchor its Snackbar to the activity content view;
     * it stays null until onCreate sets it.
     */
    private static View rootView;

    // Resolves a content Uri to a file path, falling back to the Uri's own path
    public String getRealPathFromUri(Uri contentUri) {
        String path = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor's lifecycle to this activity, and the projection asks only
        // for the DATA column.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read, because a picked content Uri names one image.
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } else
            path = contentUri.getPath();
        return path;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, final PreferenceScreen pref) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        AccountFragment prefFragment = new AccountFragment();

        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        prefFragment.setArguments(args);

        ft.add(R.id.fragment_container, prefFragment, pref.getKey());
        ft.addToBackStack(pref.getKey());
        ft.commit();

        return true;
    }

    // Stores the picked image as the personal cover
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // requestCode is not checked, so any OK result delivered to this activity is taken as the
        // picked image. A cancelled picker leaves cover and pref_cover unchanged.
        if (resultCode == RESULT_OK) {
            cover = getRealPathFromUri(data.getData());
            prefsEditor.putString("cover", cover);
            // Value 1 selects the personal cover, the same index the fragment's cover dialog uses
            // for its second item.
            prefsEditor.putInt("pref_cover", 1);
            prefsEditor.apply();
            Snackbar.make(rootView, R.string.need_restart, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that any theme it applies takes effect on the inflated
        // layout.
        ThemeUtils.applyNightModeTheme(Account.this);
        setContentView(R.layout.activity_settings_account);

        rootView = findViewById(android.R.id.content);
        // Every account field defaults to an empty string when its key is absent.
        prefs = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        login = prefs.getString("acc_login","");
        user = prefs.getString("acc_user","");
        password = prefs.getString("acc_password","");
        hash = prefs.getString("acc_hash","");
        avatar = prefs.getString("acc_avatar","");


        // The avatar is loaded only when a URL is stored; the placeholder covers both the loading
        // state and a failed load.
        if (!avatar.isEmpty()) {
            CircleImageView imageView = (CircleImageView) findViewById(R.id.avatar);
            Picasso.with(Account.this)
                    .load(avatar).placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder).into(imageView);
        }

        shadowView = findViewById(R.id.gradientShadow);
        // The gradient shadow is kept only below Lollipop and hidden from Lollipop onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shadowView.setVisibility(View.GONE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        try {
            // The stored login is URL-decoded for display, so "a%20b" shows as "a b" and a "+"
            // becomes a space.
            toolbarTitle.setText(URLDecoder.decode(login, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // Tints the back arrow with the app colour; SRC_ATOP keeps the arrow's shape and replaces
        // its colour.
        upArrow.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(Account.this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            String prefFragmentTag = "preference_fragment";
            Fragment prefFragment = this.getSupportFragmentManager().findFragmentByTag(prefFragmentTag);
            if (prefFragment == null) {
                prefFragment = new AccountFragment();
            }
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, prefFragment, prefFragmentTag);
            ft.commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the activity instead of navigating to a parent.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A preference list backed by the shared settings file. It holds its own copies of the
     * credentials and a writable database used by importFavorites.
     */
    public static class AccountFragment extends PreferenceFragmentCompat {
        private AnidubDatabase dbHelper;
        private SQLiteDatabase database;
        private String user;
        private String password;
        private String hash;
        private PreferenceScreen screen;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager manager = getPreferenceManager();
            // Points the preference framework at the same file as prefs, so switches such as
            // fav_local persist where the rest of the code reads them.
            manager.setSharedPreferencesName(SettingConstants.settingTable);
            manager.setSharedPreferencesMode(Context.MODE_PRIVATE);
            // rootKey is null for the top level, or the nested screen key passed by
            // onPreferenceStartScreen.
            setPreferencesFromResource(R.xml.preferences_account, rootKey);

            dbHelper = new AnidubDatabase(getActivity());
            // Opened writable because importFavorites inserts rows through it.
            database = dbHelper.getWritableDatabase();

            screen = getPreferenceScreen();

            Preference coverPref = findPreference("cover");
            Preference transferPref = findPreference("fav_transfer");
            // The XML must declare logout as a UserLogoutPref, or this cast throws
            // ClassCastException.
            final UserLogoutPref logout = (UserLogoutPref) findPreference("logout");

            prefs = getActivity().getSharedPreferences(SettingConstants.settingTable,Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();

            // The credentials are captured once here; importFavorites sends these values, not ones
            // re-read at click time.
            user = prefs.getString("acc_user","");
            password = prefs.getString("acc_password","");
            hash = prefs.getString("acc_hash","");

            logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.attention)
                            .setMessage(R.string.logout_confirm)
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirm, three flags are written, each with its own
                                    // apply.
                                    prefsEditor.putBoolean("privileged_user", true).apply();
                                    prefsEditor.putBoolean("badge_privileged_user", true).apply();
                                    prefsEditor.putInt("pref_cover",1).apply();
                                    Intent i = new Intent(getActivity(), Login.class);
                                    // NEW_TASK together with CLEAR_TASK removes every activity in
                                    // the task, so Back from Login cannot return to these
                                    // settings.
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                            })
                            .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                             .show();
                    return true;
                }
            });

            final SwitchPreferenceCompat favSwitch = (SwitchPreferenceCompat) findPreference("fav_local");
            favSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Toast.makeText(getActivity(),"Рекомендуется перезапустить приложение",Toast.LENGTH_SHORT).show();
                    // Returning true lets the framework persist the new switch value; the toast is
                    // the only side effect.
                    return true;
                }
            });


            coverPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final CharSequence[] items = { "Размытый аватар","Персональная" };
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Defaults to 0 when unset. The value is the preselected index in items: 0 for
                    // the first entry and 1 for the personal cover.
                    Integer coverInt = prefs.getInt("pref_cover", 0);
                    Integer selectedItem = coverInt == null ? 0 : coverInt;
                    builder.setTitle(R.string.select_cover);
                    builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // The restart Snackbar appears only when switching from
                                    // personal (1) back to 0; picking 0 again when it is already 0
                                    // just rewrites it.
                                    if (prefs.getInt("pref_cover",0) == 1) {
                                        Snackbar.make(rootView,R.string.need_restart, Snackbar.LENGTH_LONG).show();
                                    }
                                    prefsEditor.putInt("pref_cover",0); prefsEditor.apply();
                                    dialog.cancel();
                                    break;
                                case 1:
                                    // pref_cover is not written here. It becomes 1 only when the
                                    // picker returns RESULT_OK in the activity's onActivityResult.
                                    launchImagePicker();
                                    dialog.cancel();
                                    break;
                            }
                        }
                    }).setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                    return true;
                }
            });

            transferPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle("Перенос списка избранных")
                            .setMessage("Список избранных из вашего аккаунта будет перенесен в локальное хранилище. Вы сможете получить доступ к своему списку избранных без авторизации.")
                            .setPositiveButton("Перенести", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    importFavorites();
                                }
                            })
                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.setCancelable(true);
                    builder.show();
                    return true;
                }
            });
        }

        // The result is delivered to the hosting activity
        private void launchImagePicker() {
            // The result goes to Account.onActivityResult, not to this fragment, because the
            // activity starts the picker. The request code 0 is never checked there.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            getActivity().startActivityForResult(Intent.createChooser(intent, "Открыть с помощью"), 0);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (ThemeUtils.isNightMode((Activity) getContext())) { view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bluewood_dark)); }
            else { view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.md_white_1000)); }
        }

        public void importFavorites() {
            // This one builder is reused. It first shows a non-cancelable progress dialog, then is
            // reconfigured with a new title, message, button and cancelable flag to show the
            // result dialog.
            final AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
            build.setTitle("Подождите")
                    .setMessage("Процесс переноса может длиться от нескольких секунд до 2 минут...")
                    .setCancelable(false);
            final AlertDialog progress = build.show();
            AsyncHttpClient client = new AsyncHttpClient();
            // 120000 ms is two minutes, the upper bound the progress message mentions.
            client.setTimeout(120000);
            // Sends the user, password and hash read in onCreatePreferences.
            client.get(ApiUrls.getFullFavorites(user,password,hash), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONObject data;
                        // "Responce" is read before Status, so a response without that object goes
                        // to the JSONException branch whatever its status.
                        data = response.getJSONObject("Responce");
                        int status = response.getInt("Status");
                        // Status 777 marks a successful response
                        if (status == 777) {
                            JSONArray array = data.getJSONArray("Anime");
                            // Each entry is saved as soon as it is parsed. A missing Image,
                            // Information or inner field throws and stops the loop, so the earlier
                            // entries stay saved. Id and Title use optString and become "" when
                            // missing.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.optJSONObject(i);
                                JSONObject imageObject = object.getJSONObject("Image");
                                String image = imageObject.getString("Url");
                                JSONObject informationObject = object.getJSONObject("Information");
                                String year = informationObject.getString("Year");
                                String genres = informationObject.getString("Genre");
                                String country = informationObject.getString("Country");
                                String dub = informationObject.getString("Duber");
                                String desc = informationObject.getString("Description");
                                String id = object.optString("Id");
                                String title = object.optString("Title");
                                // Writes into the database opened in onCreatePreferences, passing
                                // 1 as the final argument for every entry.
                                dbHelper.saveFavorite(database, id, title, desc, genres, year, dub, country, image, 1);
                            }
                            // The progress dialog is dismissed only after every entry has been
                            // processed.
                            progress.dismiss();
                            build.setTitle("Успешно")
                            .setMessage("Список избранного был успешно перенесен.")
                                .setCancelable(true).setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                        }
                        else {
                            // Any status other than 777 shows the generic error dialog and saves
                            // nothing.
                            progress.dismiss();
                            build.setTitle("Ошибка")
                            .setMessage("Произошла непредвиденная ошибка. Попробуйте позже.")
                                .setCancelable(true).setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                }
                            }).show();
                        }
                    }
                    catch (JSONException e) {
                        // Parse failures take the same error path; entries saved before the
                        // failure are kept.
                        e.printStackTrace();
                        progress.dismiss();
                        build.setTitle("Ошибка")
                                .setMessage("Произошла непредвиденная ошибка. Попробуйте позже.")
                                .setCancelable(true).setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    progress.dismiss();
                    build.setTitle("Ошибка")
                    .setMessage("Произошла непредвиденная ошибка. Попробуйте позже.")
                            .setCancelable(true).setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    progress.dismiss();
                    build.setTitle("Ошибка")
                            .setMessage("Произошла непредвиденная ошибка. Попробуйте позже.")
                            .setCancelable(true).setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }
            });
        }
    }
}
