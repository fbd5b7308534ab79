/*
 * Builds the side navigation drawer for an activity. setup reads the stored account values and
 * builds a profile header whose background is either a custom cover bitmap or the avatar URL. It
 * then adds menu items with fixed numeric identifiers and wires clicks so an item opens Main with
 * that identifier and name as extras. setup ends by calling updateBadges, which sets the bookmarks
 * badge and toggles a NEW badge. For guests or offline mode the bookmarks count comes from the
 * local favorites table; otherwise BookmarkCountTask fetches it from the server. The fields filled
 * in setup (preferences, database, login, drawer) are shared by updateBadges and the task, so
 * setup must run first.
 */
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
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one activity: setup binds it to that activity's context and keeps the built
 * drawer in the drawer field.
 */
public class NavigationDrawer {

    /**
     * The helper and its open database are created in setup and reused by updateBadges for the
     * local favorites count.
     */
    AnidubDatabase dbHelper;
    private SQLiteDatabase db;
    /**
     * Settings preferences from SettingConstants.settingTable; read in setup and updateBadges, and
     * written by the sign-in dialog.
     */
    SharedPreferences prefs;
    /**
     * Account values loaded in setup; login falls back to "OneDub App" and avatar to a default
     * image URL when empty, while userId, password and hash stay empty for a guest.
     */
    private String login;
    private String userId;
    private String password;
    private String avatar;
    private String hash;

    /**
     * Read from badge_privileged_user; when true the profile icon is replaced by the crown
     * drawable.
     */
    private boolean privilegedUser;
    /**
     * Decoded only when pref_cover is 1, from the file path stored under cover;
     * BitmapFactory.decodeFile yields null if the file cannot be decoded.
     */
    private Bitmap cover;

    private com.mikepenz.materialdrawer.AccountHeader accountHeader = null;
    private Drawer drawer = null;

    /**
     * Set by BookmarkCountTask on its background thread from the server reply and read in
     * onPostExecute; null means no count has been parsed, which hides the badge just like zero.
     */
    private Integer bookmarkCount = null;

    // Load count of bookmark
    private class BookmarkCountTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(final String... args) {
            // args[0] is the favorites-count URL built from ApiUrls; the request runs off the UI
            // thread and the returned Integer is handed to onPostExecute.
            return fetchCount(args[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The result flag is passed along, but showCount decides only from the bookmarkCount
            // field that parseResponse stored.
            showCount(result);
        }

        /**
         * Returns 1 once a response array comes back and 0 when a NullPointerException occurs; if
         * sendHttpRequest returned null, reading raw[1], the body, throws and the method returns
         * 0.
         */
        private Integer fetchCount(String requestUrl) {
            Integer result = 0;
            String[] raw;
            String rawData;
            try {
                raw = AppUtils.sendHttpRequest(true , requestUrl, "GET", null);
                rawData = raw[1];
                // The flag is set before parsing, so a body that parseResponse cannot read still
                // returns 1.
                result = 1;
                parseResponse(rawData);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        /**
         * Expects a JSON object with a Status string and a Responce object holding an integer
         * Message. For a body whose Status is not 666 and whose Responce holds Message 5,
         * bookmarkCount becomes 5 and the badge later reads 5.
         */
        private void parseResponse(String rawData) {
            try {
                JSONObject jsonBase = new JSONObject(rawData);

                // optString gives an empty string when Status is absent, so a missing Status is
                // handled like any value other than 666 and Responce is read; a Status of 666
                // leaves bookmarkCount unchanged.
                if (!jsonBase.optString("Status").equals("666")) {
                    JSONObject jsonAnime = jsonBase.getJSONObject("Responce");
                    bookmarkCount = jsonAnime.getInt("Message");
                }
            } catch (JSONException e) {
                // A body that is not JSON, or that lacks Responce or Message, ends here with
                // bookmarkCount left as it was.
                e.printStackTrace();
            }
        }

        /**
         * Identifier 2 is the Bookmarks item; a non-zero count becomes the badge text, and null or
         * zero removes the badge.
         */
        private void showCount(Integer result) {
            // Any NullPointerException from the badge update is swallowed, leaving the badge as it
            // was.
            try {
                if (NavigationDrawer.this.bookmarkCount != null && NavigationDrawer.this.bookmarkCount != 0) {
                    drawer.updateBadge(2L, new com.mikepenz.materialdrawer.holder.StringHolder(String.valueOf(NavigationDrawer.this.bookmarkCount)));
                } else {
                    drawer.updateBadge(2L, null);
                }
            } catch (NullPointerException e) {
                // do nothing
            }
        }
    }

    /**
     * Needs setup to have run, since it reads prefs, login, dbHelper, db and drawer set there; it
     * can be called again later to refresh both badges.
     */
    public void updateBadges() {
        Boolean offlineMode = prefs.getBoolean("fav_local", false);
        // login is "OneDub App" when no acc_login was stored, because setup substitutes that name;
        // such guests and the fav_local offline mode count favorites in the local database right
        // away, while other users get the count from the server asynchronously.
        if (login.equals("OneDub App") || offlineMode) {
            // With a local count of 3 the badge reads "3"; with 0 it is removed. getFavoriteCount
            // is queried a second time for the text.
            Integer count = Integer.valueOf(dbHelper.getFavoriteCount(db));
            if (count != 0) {
                drawer.updateBadge(2L, new com.mikepenz.materialdrawer.holder.StringHolder("" + dbHelper.getFavoriteCount(db)));
            } else {
                drawer.updateBadge(2L, null);
            }
        } else {
            // Load count of bookmark
            new BookmarkCountTask().execute(ApiUrls.getFavoritesCount(userId, password, hash));
        }

        // new_future defaults to true, so the NEW badge on identifier 28 shows until that
        // preference is stored as false.
        Boolean isNewFuture = prefs.getBoolean("new_future", true);
        if (isNewFuture) {
            drawer.updateBadge(28L, new com.mikepenz.materialdrawer.holder.StringHolder("NEW"));
        } else {
            drawer.updateBadge(28L, null);
        }

    }

    /**
     * The context is cast to Activity, so a non-activity context throws ClassCastException.
     * Passing fitsSystemWindows as true clears fitsSystemWindows on the drawer layout on KitKat
     * and later. Everything is built first and updateBadges runs last.
     */
    public void setup(final Context context, boolean fitsSystemWindows) {

        // Database for navigationdrawer
        dbHelper = new AnidubDatabase(context);
        // The open database is kept in db for the favorites count in updateBadges.
        db = dbHelper.getWritableDatabase();

        // Context as activity
        final Activity current = (Activity) context;

        // Shared preference
        prefs = current.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        // Empty strings are the defaults, so a fresh install yields a guest with an empty userId,
        // which the profile-image click uses to offer sign-in.
        login = prefs.getString("acc_login", "");
        userId = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        avatar = prefs.getString("acc_avatar", "");
        hash = prefs.getString("acc_hash", "");

        // Drawer profile options
        login = ((!login.equals("")) ? login : "OneDub App");
        // The default avatar URL serves as the profile icon and, without a custom cover, as the
        // header background.
        avatar = ((!avatar.equals("")) ? avatar : "http://media.example/static/images/no_avatar.png");
        privilegedUser = prefs.getBoolean("badge_privileged_user", false);

        // The profile uses identifier 100, which none of the menu items use. The login is passed
        // through urlDecode before display, and the subtitle is fixed.
        ProfileDrawerItem item1User = new ProfileDrawerItem()
                .withName(AppUtils.DeleteRequestTask.urlDecode(login))
                .withEmail("Пользователь")
                .withIcon(avatar)
                .withIdentifier(100L);

        // Check privilegged user
        if (privilegedUser) {
            // The crown replaces the avatar URL as the icon, so privileged users see it instead of
            // their picture.
            item1User.withIcon(R.drawable.ic_crown);
        }

        // Image loader for drawer account header
        com.mikepenz.materialdrawer.util.DrawerImageLoader.init(new com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader() {
            // Picasso becomes the library's loader for URL icons and backgrounds such as the
            // avatar. It is registered before the header is built, and cancel drops a pending
            // Picasso request for the view.
            @Override public void cancel(ImageView imageView) {
                Picasso.with(imageView.getContext()).cancelRequest(imageView);
            }

            @Override public void set(ImageView imageView, Uri uri, Drawable placeholder) {
                Picasso.with(imageView.getContext()).load(uri).placeholder(placeholder).into(imageView);
            }
        });

        // Check use custom cover
        Integer coverNumber = prefs.getInt("pref_cover", 0);
        // pref_cover 1 selects a custom cover image stored at the path under cover; any other
        // value, including the default 0, uses the avatar as the header background.
        if (coverNumber == 1) {
            File imgFile = new File(prefs.getString("cover",""));
            cover = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        // Create account header
        if (coverNumber == 1) {
            // Cover variant: the decoded bitmap fills the header, center-cropped; otherwise both
            // header variants share the same profile and listener logic.
            accountHeader = new AccountHeaderBuilder()
                    .withActivity(current)
                    .withTranslucentStatusBar(true)
                    .withHeaderBackground(new com.mikepenz.materialdrawer.holder.ImageHolder(cover))
                    .withHeaderBackgroundScaleType(ImageView.ScaleType.CENTER_CROP)
                    .withSelectionListEnabledForSingleProfile(false)
                    .addProfiles(item1User)
                    .withOnAccountHeaderListener(new com.mikepenz.materialdrawer.AccountHeader.OnAccountHeaderListener() {
                        @Override
                        public boolean onProfileChanged(View view, com.mikepenz.materialdrawer.model.interfaces.IProfile profile, boolean current) {
                            // Selecting the profile entry opens Settings; returning false leaves
                            // the header's default handling in place.
                            context.startActivity(new Intent(context, Settings.class));
                            return false;
                        }
                    })
                    .withOnAccountHeaderProfileImageListener(new com.mikepenz.materialdrawer.AccountHeader.OnAccountHeaderProfileImageListener() {
                        @Override
                        public boolean onProfileImageClick(View v, com.mikepenz.materialdrawer.model.interfaces.IProfile profile, boolean current) {
                            // An empty userId means no account is stored, so a one-entry dialog
                            // offers sign-in; otherwise the Account screen opens.
                            if (userId.isEmpty()) {
                                String[] actions={"Войти в аккаунт"};
                                android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(context);
                                builder.setTitle("Действия с аккаунтом")
                                        .setItems(actions, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The single action ignores the index i. It stores
                                                // these flags, including pref_cover 1 so the next
                                                // setup takes the cover branch, then opens Login and
                                                // finishes this activity.
                                                prefs.edit().putBoolean("skip_auth", false).apply();
                                                prefs.edit().putBoolean("privileged_user", true).apply();
                                                prefs.edit().putBoolean("badge_privileged_user", true).apply();
                                                prefs.edit().putInt("pref_cover", 1).apply();
                                                context.startActivity(new Intent(context, Login.class));
                                                ((Activity)context).finish();
                                            }
                                        });

                                // Create and show alert
                                builder.setCancelable(true);
                                builder.create();
                                builder.show();
                            } else {
                                context.startActivity(new Intent(context, Account.class));
                            }
                            return false;
                        }

                        @Override
                        public boolean onProfileImageLongClick(View view, com.mikepenz.materialdrawer.model.interfaces.IProfile profile, boolean b) {
                            return false;
                        }
                    })
                    .build();
        } else {
            // Avatar variant: the header background is the avatar URL, loaded through the Picasso
            // loader, and its sign-in dialog has no title.
            accountHeader = new AccountHeaderBuilder()
                    .withActivity(current)
                    .withTranslucentStatusBar(true)
                    .withHeaderBackground(new com.mikepenz.materialdrawer.holder.ImageHolder(avatar))
                    .withSelectionListEnabledForSingleProfile(false)
                    .addProfiles(item1User)
                    .withOnAccountHeaderListener(new com.mikepenz.materialdrawer.AccountHeader.OnAccountHeaderListener() {
                        @Override
                        public boolean onProfileChanged(View view, com.mikepenz.materialdrawer.model.interfaces.IProfile profile, boolean current) {
                            context.startActivity(new Intent(context, Settings.class));
                            return false;
                        }
                    })
                    .withOnAccountHeaderProfileImageListener(new com.mikepenz.materialdrawer.AccountHeader.OnAccountHeaderProfileImageListener() {
                        @Override
                        public boolean onProfileImageClick(View v, com.mikepenz.materialdrawer.model.interfaces.IProfile profile, boolean current) {
                            if (userId.isEmpty()) {
                                String[] actions={"Войти в аккаунт"};
                                android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(context);
                                builder.setItems(actions, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // These are the same flags as in the cover branch, so
                                        // after Login the next setup reads pref_cover 1 and
                                        // decodes the cover file.
                                        prefs.edit().putBoolean("skip_auth", false).apply();
                                        prefs.edit().putBoolean("privileged_user", true).apply();
                                        prefs.edit().putBoolean("badge_privileged_user", true).apply();
                                        prefs.edit().putInt("pref_cover", 1).apply();
                                        context.startActivity(new Intent(context, Login.class));
                                        ((Activity)context).finish();
                                    }
                                });

                                // Create and show alert
                                builder.setCancelable(true);
                                builder.create();
                                builder.show();
                            } else {
                                context.startActivity(new Intent(context, Account.class));
                            }
                            return false;
                        }

                        @Override
                        public boolean onProfileImageLongClick(View view, com.mikepenz.materialdrawer.model.interfaces.IProfile profile, boolean b) {
                            return false;
                        }
                    })
                    .build();
        }

        // Builder for the navigation drawer
        DrawerBuilder drawerSetup = new DrawerBuilder()
                .withActivity(current)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withAccountHeader(accountHeader);

        // Identifiers are what Main receives as drawerItemId and what updateBadges targets, with 2
        // for Bookmarks. Items marked not selectable, such as 18, 19, 26 and 27, do not stay
        // highlighted after a tap.
        drawer = drawerSetup
                .addDrawerItems(
                        // Main
                        new PrimaryDrawerItem().withName("Главная").withIcon(R.drawable.drawer_ic_anicatalog).withIdentifier(1L),
                        new PrimaryDrawerItem()
                                .withName("Закладки").withIcon(R.drawable.drawer_ic_bookmarks)
                                .withBadgeStyle(new com.mikepenz.materialdrawer.holder.BadgeStyle()
                                        .withTextColor(ThemeUtils.getBadgeTextColor(current))
                                        .withColor(ThemeUtils.getBadgeBgColor(current))
                                        .withCorners(2)
                                        .withPaddingLeftRightDp(8)
                                )
                                .withIdentifier(2L),
                        new PrimaryDrawerItem().withName("Случайное").withIcon(R.drawable.drawer_ic_random).withIdentifier(18L).withSelectable(false),
                        new PrimaryDrawerItem().withName("Фильтр").withIcon(R.drawable.drawer_ic_filter).withIdentifier(3L),
                        new PrimaryDrawerItem().withName("История").withIcon(R.drawable.drawer_ic_history).withIdentifier(30L),
                        new com.mikepenz.materialdrawer.model.DividerDrawerItem(),
                        new PrimaryDrawerItem().withName("ТОП 20").withIcon(R.drawable.drawer_ic_recommend).withIdentifier(24L),
                        new PrimaryDrawerItem().withName("Вопросы").withIcon(R.drawable.drawer_ic_question).withIdentifier(25L),
                        new PrimaryDrawerItem().withName("Расписание").withIcon(R.drawable.drawer_ic_calendar).withIdentifier(29L),

                        // Catalog
                        new SectionDrawerItem().withName("Каталог аниме"),
                        new PrimaryDrawerItem().withName("По жанрам").withIcon(R.drawable.drawer_ic_genres).withIdentifier(4L),
                        new PrimaryDrawerItem().withName("По дабберам").withIcon(R.drawable.drawer_ic_dubbers).withIdentifier(5L),
                        new PrimaryDrawerItem().withName("По годам").withIcon(R.drawable.drawer_ic_years).withIdentifier(6L),
                        new com.mikepenz.materialdrawer.model.ExpandableDrawerItem()
                                .withName("Категории").withIcon(R.drawable.drawer_ic_allcategory).withArrowColor(Color.parseColor("#ABAFB4"))
                                .withIdentifier(19L).withSelectable(false).withIsExpanded(false).withSubItems(
                                new SecondaryDrawerItem().withName("Завершённые").withIcon(R.drawable.drawer_ic_category).withIdentifier(14L),
                                new SecondaryDrawerItem().withName("Ongoing").withIcon(R.drawable.drawer_ic_category).withIdentifier(8L),
                                new SecondaryDrawerItem().withName("Фильмы").withIcon(R.drawable.drawer_ic_category).withIdentifier(9L),
                                new SecondaryDrawerItem().withName("OVA").withIcon(R.drawable.drawer_ic_category).withIdentifier(10L),
                                new SecondaryDrawerItem().withName("Дорамы").withIcon(R.drawable.drawer_ic_category).withIdentifier(11L),
                                new SecondaryDrawerItem().withName("Видеоблоги").withIcon(R.drawable.drawer_ic_category).withIdentifier(13L)
                        ),

                        // General
                        new SectionDrawerItem().withName("Приложение"),
                        new SecondaryDrawerItem().withName("Помощь").withIcon(R.drawable.drawer_ic_faq).withIdentifier(26L).withSelectable(false),
                        new SecondaryDrawerItem().withName("Поддержать проект").withIcon(R.drawable.drawer_ic_donate).withIdentifier(27L).withSelectable(false)


                )
                .withOnDrawerItemClickListener(
                new Drawer.OnDrawerItemClickListener() {
                    // Identifier 19 is the expandable Categories group, so tapping it only expands
                    // or collapses. Any other item closes the drawer, starts Main with its
                    // identifier and name, and finishes this activity, so the new Main replaces
                    // the current screen.
                    @Override public boolean onItemClick(View view, int i, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem iDrawerItem) {

                        if (iDrawerItem != null && iDrawerItem.getIdentifier() != 19L) {
                            Intent intent = new Intent(context, Main.class);
                            // The long identifier is cast to int for the extra; the name comes
                            // from the item's Nameable holder through String.valueOf.
                            intent.putExtra("drawerItemId", (int)iDrawerItem.getIdentifier());
                            intent.putExtra("drawerItemName", String.valueOf(((com.mikepenz.materialdrawer.model.interfaces.Nameable) iDrawerItem).getName()));
                            drawer.closeDrawer();
                            context.startActivity(intent);
                            ((Activity)context).finish();
                        }
                        return false;
                    }
                }
        ).withOnDrawerItemLongClickListener(
                new Drawer.OnDrawerItemLongClickListener() {
                    // A long press opens Main the same way but does not finish this activity, so
                    // it stays beneath the new one, and there is no null or Categories check here.
                    @Override public boolean onItemLongClick(View view, int i, com.mikepenz.materialdrawer.model.interfaces.IDrawerItem iDrawerItem) {

                        Intent intent = new Intent(context, Main.class);
                        intent.putExtra("drawerItemId", (int)iDrawerItem.getIdentifier());
                        intent.putExtra("drawerItemName", String.valueOf(((com.mikepenz.materialdrawer.model.interfaces.Nameable) iDrawerItem).getName()));
                        drawer.closeDrawer();
                        context.startActivity(intent);
                        return false;
                    }
                }
        ).build();

        // fitsSystemWindows is turned off on the drawer layout only on KitKat and later, and only
        // when the caller passes true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fitsSystemWindows)
            drawer.getDrawerLayout().setFitsSystemWindows(false);

        drawer.getRecyclerView().setVerticalScrollBarEnabled(false);
        // -1 matches no identifier, so nothing starts highlighted. false keeps the click listener
        // from firing, which would otherwise start Main.
        drawer.setSelection(-1L, false);

        // Update drawer number badge of bookmark and offline
        updateBadges();

    }

}
