package com.calvibex.ad.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.c.a.t;
import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.ui.activity.Login;
import com.calvibex.ad.ui.activity.Main;
import com.calvibex.ad.ui.activity.Settings;
import com.calvibex.ad.ui.activity.setting.Account;
import com.mikepenz.materialdrawer.b_2;
import com.mikepenz.materialdrawer.c_2;
import com.mikepenz.materialdrawer.d.j;
import com.mikepenz.materialdrawer.d.k;
import com.mikepenz.materialdrawer.d.l;
import com.mikepenz.materialdrawer.d.m;
import com.mikepenz.materialdrawer.d_2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the side drawer with its account header and catalog entries, and keeps the bookmark and
 * "NEW" badges current. setup must run before updateBadges, because setup fills the preferences,
 * database, login and drawer fields that updateBadges reads.
 */
public class NavigationDrawer {

    AnidubDatabase dbHelper;
    private SQLiteDatabase db;
    SharedPreferences prefs;
    private String login;
    private String username;
    private String password;
    private String avatar;
    private String hash;

    private boolean privilegedUser;
    private Bitmap cover;

    private com.mikepenz.materialdrawer.a_2 accountHeader = null;
    private c_2 drawer = null;

    /**
     * Stays null until a server response with a count is parsed. A status of "666" leaves the last
     * value in place.
     */
    private Integer bookmarkCount = null;

    // Load count of bookmark
    private class BookmarkCountTask extends AsyncTask<String, Void, Integer> {
        /**
         * The request URL is the only argument. The network call and parsing run off the UI
         * thread, and onPostExecute runs on it.
         */
        @Override
        protected Integer doInBackground(final String... args) {
            return fetchCount(args[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showCount(result);
        }

        private Integer fetchCount(String requestUrl) {
            // 1 means a response arrived and 0 means none. The count reaches the badge through the
            // bookmarkCount field, not through this value.
            Integer result = 0;
            String[] raw;
            String rawData;
            try {
                // A null response makes raw[1] throw. The catch turns that into 0, and the badge
                // is then drawn from whatever bookmarkCount already holds.
                raw = AppUtils.sendHttpRequest(true , requestUrl, "GET", null);
                rawData = raw[1];
                result = 1;
                parseResponse(rawData);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        private void parseResponse(String rawData) {
            try {
                JSONObject jsonBase = new JSONObject(rawData);

                // Any status other than "666" is read as carrying a count, including a missing
                // one, since optString gives "". A malformed body is only logged.
                if (!jsonBase.optString("Status").equals("666")) {
                    JSONObject jsonAnime = jsonBase.getJSONObject("Responce");
                    bookmarkCount = jsonAnime.getInt("Message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void showCount(Integer bookmarkCount) {
            try {
                // Null or zero clears the entry instead of showing "0". 2L is the id given to the
                // Закладки item in setup.
                if (NavigationDrawer.this.bookmarkCount != null && NavigationDrawer.this.bookmarkCount != 0) {
                    drawer.a(2L, new com.mikepenz.materialdrawer.a.e("" + String.valueOf(NavigationDrawer.this.bookmarkCount)));
                } else {
                    drawer.a(2L, null);
                }
            } catch (NullPointerException e) {
                // do nothing
            }
        }
    }

    /**
     * Guests and offline mode count favorites in the local database before this returns. Signed-in
     * users get the count from the server asynchronously, so the bookmark badge can change after
     * this method returns.
     */
    public void updateBadges() {
        Boolean offlineMode = prefs.getBoolean("fav_local", false);
        // "OneDub App" is the name setup substitutes when no login is stored, so it marks a
        // session without an account.
        if (login.equals("OneDub App") || offlineMode) {
            Integer count = Integer.valueOf(dbHelper.getFavoriteCount(db));
            if (count != 0) {
                drawer.a(2L, new com.mikepenz.materialdrawer.a.e("" + dbHelper.getFavoriteCount(db)));
            } else {
                drawer.a(2L, null);
            }
        } else {
            // Load count of bookmark
            new BookmarkCountTask().execute(ApiUrls.getFavoritesCount(username, password, hash));
        }

        // A missing flag counts as true, so 28L gets "NEW" until the preference is stored as
        // false.
        Boolean isNewFuture = prefs.getBoolean("new_future", true);
        if (isNewFuture) {
            drawer.a(28L, new com.mikepenz.materialdrawer.a.e("NEW"));
        } else {
            drawer.a(28L, null);
        }

    }

    /**
     * context must be an Activity, or the cast below throws. When fitsSystemWindows is true, false
     * is passed to setFitsSystemWindows, but only from API 19 up.
     */
    public void setup(final Context context, boolean fitsSystemWindows) {

        // Database for navigationdrawer
        dbHelper = new AnidubDatabase(context);
        // Opened once here and kept for updateBadges. setup is the only place it is assigned.
        db = dbHelper.getWritableDatabase();

        // Context as activity
        final Activity current = (Activity) context;

        // Shared preference
        prefs = current.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        login = prefs.getString("acc_login", "");
        username = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        avatar = prefs.getString("acc_avatar", "");
        hash = prefs.getString("acc_hash", "");

        // Drawer profile options
        login = ((!login.equals("")) ? login : "OneDub App");
        // Empty stored values fall back to a display name and a default avatar, so the profile
        // item never gets an empty string.
        avatar = ((!avatar.equals("")) ? avatar : "http://media.example/static/images/no_avatar.png");
        privilegedUser = prefs.getBoolean("badge_privileged_user", false);

        // Profile id is 100L. The crown icon is added only when the privileged badge flag is set.
        k item1User = new k()
                .b(AppUtils.DeleteRequestTask.urlDecode(login))
                .c("Пользователь")
                .a(avatar)
                .a(100L);

        // Check privilegged user
        if (privilegedUser) {
            item1User.d(R.drawable.ic_crown);
        }

        // Image loader for drawer account header
        com.mikepenz.materialdrawer.e.c.a(new com.mikepenz.materialdrawer.e.a_2() {
            @Override public void a(ImageView imageView) {
                t.a(imageView.getContext()).a(imageView);
            }

            @Override public void a(ImageView imageView, Uri uri, Drawable placeholder) {
                t.a(imageView.getContext()).a(uri).a(placeholder).a(imageView);
            }
        });

        // Check use custom cover
        Integer coverNumber = prefs.getInt("pref_cover", 0);
        // Cover mode 1 decodes the image path stored under "cover". An empty or unreadable path
        // leaves cover null. Any other value takes the avatar branch below.
        if (coverNumber == 1) {
            File imgFile = new File(prefs.getString("cover",""));
            cover = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        // Create account header
        if (coverNumber == 1) {
            // The two header branches differ in the background source and the dialog title. This
            // one uses the decoded cover bitmap; the other uses the avatar URL string.
            accountHeader = new b_2()
                    .a(current)
                    .a(true)
                    .a(cover)
                    .a(ImageView.ScaleType.CENTER_CROP)
                    .b(false)
                    .a(item1User)
                    .a(new com.mikepenz.materialdrawer.a_2.e() {
                        @Override
                        public boolean a(View view, com.mikepenz.materialdrawer.d.a.d profile, boolean current) {
                            context.startActivity(new Intent(context, Settings.class));
                            return false;
                        }
                    })
                    .a(new com.mikepenz.materialdrawer.a_2.c() {
                        @Override
                        public boolean a(View v, com.mikepenz.materialdrawer.d.a.d profile, boolean current) {
                            // Without a stored user name the profile offers only a sign-in entry.
                            // With one, it opens Account.
                            if (username.isEmpty()) {
                                String[] statusreport={"Войти в аккаунт"};
                                android.support.v7.app.d.a_2 builder=new android.support.v7.app.d.a_2(context);
                                builder.a("Действия с аккаунтом")
                                        .a(statusreport, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // These flags are written before Login starts and
                                                // this activity finishes, so they are already in the
                                                // preferences when the next screen reads them.
                                                prefs.edit().putBoolean("skip_auth", false).apply();
                                                prefs.edit().putBoolean("privileged_user", true).apply();
                                                prefs.edit().putBoolean("badge_privileged_user", true).apply();
                                                prefs.edit().putInt("pref_cover", 1).apply();
                                                context.startActivity(new Intent(context, Login.class));
                                                ((Activity)context).finish();
                                            }
                                        });

                                // Create and show alert
                                builder.a(true);
                                builder.b();
                                builder.c();
                            } else {
                                context.startActivity(new Intent(context, Account.class));
                            }
                            return false;
                        }

                        @Override
                        public boolean b(View view, com.mikepenz.materialdrawer.d.a.d profile, boolean b) {
                            return false;
                        }
                    })
                    .a();
        } else {
            accountHeader = new b_2()
                    .a(current)
                    .a(true)
                    .a(avatar)
                    .b(false)
                    .a(item1User)
                    .a(new com.mikepenz.materialdrawer.a_2.e() {
                        @Override
                        public boolean a(View view, com.mikepenz.materialdrawer.d.a.d profile, boolean current) {
                            context.startActivity(new Intent(context, Settings.class));
                            return false;
                        }
                    })
                    .a(new com.mikepenz.materialdrawer.a_2.c() {
                        @Override
                        public boolean a(View v, com.mikepenz.materialdrawer.d.a.d profile, boolean current) {
                            // Same sign-in flow as the cover branch, but the dialog has no title.
                            if (username.isEmpty()) {
                                String[] statusreport={"Войти в аккаунт"};
                                android.support.v7.app.d.a_2 builder=new android.support.v7.app.d.a_2(context);
                                builder.a(statusreport, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        prefs.edit().putBoolean("skip_auth", false).apply();
                                        prefs.edit().putBoolean("privileged_user", true).apply();
                                        prefs.edit().putBoolean("badge_privileged_user", true).apply();
                                        prefs.edit().putInt("pref_cover", 1).apply();
                                        context.startActivity(new Intent(context, Login.class));
                                        ((Activity)context).finish();
                                    }
                                });

                                // Create and show alert
                                builder.a(true);
                                builder.b();
                                builder.c();
                            } else {
                                context.startActivity(new Intent(context, Account.class));
                            }
                            return false;
                        }

                        @Override
                        public boolean b(View view, com.mikepenz.materialdrawer.d.a.d profile, boolean b) {
                            return false;
                        }
                    })
                    .a();
        }

        // Builder for the navigation drawer
        d_2 drawerSetup = new d_2()
                .a(current)
                .c(true)
                .d(true)
                .a(accountHeader);

        // Each item id is passed to Main as drawerItemId, so ids must stay unique and fit in an
        // int. 19L is the Категории group, and its children use ids between 8L and 14L.
        drawer = drawerSetup
                .a(
                        // Main
                        new j().a("Главная").a(R.drawable.drawer_ic_anicatalog).a(1L),
                        new j()
                                .a("Закладки").a(R.drawable.drawer_ic_bookmarks)
                                .a(new com.mikepenz.materialdrawer.a.a_2()
                                        .b(ThemeUtils.getBadgeTextColor(current))
                                        .a(ThemeUtils.getBadgeBgColor(current))
                                        .c(2)
                                        .d(8)
                                )
                                .a(2L),
                        new j().a("Случайное").a(R.drawable.drawer_ic_random).a(18L).d(false),
                        new j().a("Фильтр").a(R.drawable.drawer_ic_filter).a(3L),
                        new j().a("История").a(R.drawable.drawer_ic_history).a(30L),
                        new com.mikepenz.materialdrawer.d.f(),
                        new j().a("ТОП 20").a(R.drawable.drawer_ic_recommend).a(24L),
                        new j().a("Вопросы").a(R.drawable.drawer_ic_question).a(25L),
                        new j().a("Расписание").a(R.drawable.drawer_ic_calendar).a(29L),

                        // Catalog
                        new m().a("Каталог аниме"),
                        new j().a("По жанрам").a(R.drawable.drawer_ic_genres).a(4L),
                        new j().a("По дабберам").a(R.drawable.drawer_ic_dubbers).a(5L),
                        new j().a("По годам").a(R.drawable.drawer_ic_years).a(6L),
                        new com.mikepenz.materialdrawer.d.g()
                                .a("Категории").a(R.drawable.drawer_ic_allcategory).b(Color.parseColor("#ABAFB4"))
                                .a(19L).d(false).a(false).a(
                                new l().a("Завершённые").a(R.drawable.drawer_ic_category).a(14L),
                                new l().a("Ongoing").a(R.drawable.drawer_ic_category).a(8L),
                                new l().a("Фильмы").a(R.drawable.drawer_ic_category).a(9L),
                                new l().a("OVA").a(R.drawable.drawer_ic_category).a(10L),
                                new l().a("Дорамы").a(R.drawable.drawer_ic_category).a(11L),
                                new l().a("Видеоблоги").a(R.drawable.drawer_ic_category).a(13L)
                        ),

                        // General
                        new m().a("Приложение"),
                        new l().a("Помощь").a(R.drawable.drawer_ic_faq).a(26L).d(false),
                        new l().a("Поддержать проект").a(R.drawable.drawer_ic_donate).a(27L).d(false)


                )
                .a(
                new c_2.a_2() {
                    @Override public boolean a(View view, int i, com.mikepenz.materialdrawer.d.a.c iDrawerItem) {

                        // Null items and the Категории group (19L) start nothing. Any other click
                        // restarts Main with the item id and name, then finishes this activity so
                        // screens do not pile up on the back stack.
                        if (iDrawerItem != null && iDrawerItem.d() != 19L) {
                            Intent intent = new Intent(context, Main.class);
                            intent.putExtra("drawerItemId", (int)iDrawerItem.d());
                            intent.putExtra("drawerItemName", String.valueOf(((com.mikepenz.materialdrawer.d.a.e) iDrawerItem).r()));
                            drawer.c();
                            context.startActivity(intent);
                            ((Activity)context).finish();
                        }
                        return false;
                    }
                }
        ).a(
                new c_2.b() {
                    @Override public boolean a(View view, int i, com.mikepenz.materialdrawer.d.a.c iDrawerItem) {

                        // A long press opens Main like a click but leaves this activity running
                        // underneath.
                        Intent intent = new Intent(context, Main.class);
                        intent.putExtra("drawerItemId", (int)iDrawerItem.d());
                        intent.putExtra("drawerItemName", String.valueOf(((com.mikepenz.materialdrawer.d.a.e) iDrawerItem).r()));
                        drawer.c();
                        context.startActivity(intent);
                        return false;
                    }
                }
        ).e();

        // Runs only from API 19 up, and only when the caller passes true.
        if (Build.VERSION.SDK_INT >= 19 && fitsSystemWindows)
            drawer.b().setFitsSystemWindows(false);

        drawer.e().setVerticalScrollBarEnabled(false);
        drawer.a(-1L, false);

        // Update drawer number badge of bookmark and offline
        updateBadges();

    }

}
