/*
 * Shows a scrolling list of anime cards, each bound from an AccountInfo entry, and lets the user
 * open a title's details or change its favorite flag and watch status from a popup menu on each
 * card. Every bind reloads the account credentials from shared preferences into fields that the
 * popup and the background status check then read. With no stored user, or when localOnly is set,
 * the popup works only against the local AnidubDatabase. Otherwise it first asks the server
 * whether the title is a favorite through FavoriteStatusTask, and add or delete requests go to the
 * server. A scroll listener calls the load-more callback near the end of the list, and the loading
 * flag blocks repeat calls until resetLoading is called.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.holders.AnimeCardViewHolder;
import com.calvibex.ad.model.AccountInfo;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.Main;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimeListAdapter extends RecyclerView.Adapter {
    /**
     * Number of rows past the last visible one at which loading starts. With 1, a list of 20 items
     * triggers once the last visible position reaches 19, because 20 <= 19 + 1.
     */
    private int threshold = 1;
    private List<AccountInfo> items = new ArrayList<>();
    private int totalItemCount, lastVisibleItem;
    private boolean loading;
    private Context context;
    private ActionCallback loadMoreListener;
    /**
     * A value of 0 is the case where removing a favorite drops the row. A value above 0 is the
     * watch status the list is filtered to, so a row whose status changes to any other value is
     * dropped.
     */
    private Integer statusFilter;
    private final Boolean localOnly;

    private SharedPreferences prefs;
    private AnidubDatabase dbHelper;
    private SQLiteDatabase database;
    /**
     * Overwritten from shared preferences on every bind. An empty userId switches the popup to
     * local-only handling.
     */
    private String userId, userPassword, userHash;

    public AnimeListAdapter(Context context, List<AccountInfo> list, Integer status, RecyclerView recyclerView, boolean localOnly) {
        this.context = context;
        items = list;
        statusFilter = status;
        this.localOnly = localOnly;

        // Load-more works only with a LinearLayoutManager. With any other layout manager no scroll
        // listener is added, so loadMoreListener is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Ask for more items once the end of the list comes near
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // loading stays true after the first trigger, so later scroll events don't
                    // call the callback again until resetLoading runs. It is set even when no
                    // listener is attached.
                    if (!loading && totalItemCount <= lastVisibleItem + threshold) {
                        if (loadMoreListener != null)
                            loadMoreListener.onAction();
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * status is the server's favorite flag, where 1 means the title is already a favorite, and it
     * is read only when a user is stored and localOnly is false; local callers pass null. The
     * database is opened writable on every call and kept in a field that the click handler uses.
     */
    private void showFavoriteMenu(final View view, final String id, final String animeName, final Integer position, Integer status) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.inflate(R.menu.menu_popup_title);
        if (dbHelper == null) dbHelper = new AnidubDatabase(context);
        database = dbHelper.getWritableDatabase();
        // Make the popup show the item icons
        try {
            // PopupMenu hides item icons by default, so the private mPopup helper is reached by
            // reflection to force them on. If either caught exception occurs, it is logged and the
            // menu still shows.
            Field field = popupMenu.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            ((android.support.v7.view.menu.MenuPopupHelper) field.get(popupMenu)).setForceShowIcon(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Menu menuAdd = popupMenu.getMenu();
        menuAdd.setGroupCheckable(R.id.menugroup, false, false);
        // Only one of the add and remove entries is kept. Locally the choice follows whether the
        // database marks the id as a favorite; otherwise it follows the server status.
        if (userId.equals("") || localOnly) {
            if (dbHelper.isFavorite(database, id)) {
                menuAdd.removeItem(R.id.addfav);
            } else {
                menuAdd.removeItem(R.id.delfav);
            }
        } else {
            if (status == 1) {
                menuAdd.removeItem(R.id.addfav);
            } else {
                menuAdd.removeItem(R.id.delfav);
            }
        }
        // The stored watch status is used directly as an index into the submenu of the second menu
        // item, so status 3 checks the fourth entry. This needs the submenu order to match the
        // status values 0 to 6 written below.
        menuAdd.getItem(1).getSubMenu().getItem(dbHelper.getFavoriteStatus(database, id)).setChecked(true);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each watch-status case writes its number, 0 to 6, to the local database only,
                // even for a stored user. It then drops the row if the list is filtered to a
                // different status. Example: with statusFilter 3, choosing completed stores 2 and,
                // since 3 differs from 2, removes the row; choosing plan_to_watch stores 3 and
                // keeps it.
                switch (item.getItemId()) {
                    case R.id.empty:
                        dbHelper.updateFavoriteStatus(database, id,null,null,null,null,null,null,null, 0);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        // Status 0 never equals a positive filter, so the row leaves every
                        // status-filtered list.
                        if (statusFilter > 0) {
                            removeAt(position);
                        }
                        return true;
                    case R.id.watching:
                        dbHelper.updateFavoriteStatus(database, id,null,null,null,null,null,null,null, 1);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (statusFilter > 0 && statusFilter != 1) {
                            removeAt(position);
                        }
                        return true;
                    case R.id.completed:
                        dbHelper.updateFavoriteStatus(database, id,null,null,null,null,null,null,null, 2);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (statusFilter > 0 && statusFilter != 2) {
                            removeAt(position);
                        }
                        return true;
                    case R.id.plan_to_watch:
                        dbHelper.updateFavoriteStatus(database, id,null,null,null,null,null,null,null, 3);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (statusFilter > 0 && statusFilter != 3) {
                            removeAt(position);
                        }
                        return true;
                    case R.id.dropped:
                        dbHelper.updateFavoriteStatus(database, id, null,null,null,null,null,null,null,4);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (statusFilter > 0 && statusFilter != 4) {
                            removeAt(position);
                        }
                        return true;
                    case R.id.on_hold:
                        dbHelper.updateFavoriteStatus(database, id, null,null,null,null,null,null,null, 5);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (statusFilter > 0 && statusFilter != 5) {
                            removeAt(position);
                        }
                        return true;
                    case R.id.rewatching:
                        dbHelper.updateFavoriteStatus(database, id,null,null,null,null,null,null,null, 6);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        if (statusFilter > 0 && statusFilter != 6) {
                            removeAt(position);
                        }
                        return true;
                    // Locally the title is saved with status 1. For a stored user only the server
                    // request is sent and no local row is written. The badge update casts the
                    // context, so it must be a Main activity.
                    case R.id.addfav:
                        if (userId.equals("") || localOnly) {
                            dbHelper.saveFavorite(database,id,null,null,null,null,null,null,null,1);
                        } else {
                            new AppUtils.DeleteRequestTask().execute(new String[]{ApiUrls.addFavorite(id, userId, userPassword, userHash)});
                        }
                        ((Main) context).updateFavoritesBadge();
                        Toast.makeText(context, "\"" + animeName + context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.delfav:
                        // Locally this flips the stored favorite flag; the remove entry is shown
                        // only when that flag is set.
                        if (userId.equals("") || localOnly) {
                            dbHelper.toggleFavorite(database, id);
                        } else {
                            new AppUtils.DeleteRequestTask().execute(new String[]{ApiUrls.deleteFavorite(id, userId, userPassword, userHash)});
                        }
                        ((Main) context).updateFavoritesBadge();
                        // Only the list with statusFilter 0 drops the row; status-filtered lists
                        // keep it.
                        if (statusFilter == 0) {
                            removeAt(position);
                        }
                        Toast.makeText(context, "\"" + animeName +context.getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    public AnimeCardViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_list, null);
        return new AnimeCardViewHolder(view);
    }

    /**
     * notifyItemRangeChanged makes the following rows rebind, which refreshes the positions their
     * click listeners captured at bind time. Without it, a later popup on one of those rows would
     * act on an index that is off by one.
     */
    public void removeAt(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
        bindHolder((AnimeCardViewHolder) holder, p);
    }

    /**
     * All rows write to the same credential fields, so the popup uses whatever the most recent
     * bind read.
     */
    public void bindHolder(AnimeCardViewHolder holder, int position) {
        prefs = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        userId = prefs.getString("acc_user", "");
        userPassword = prefs.getString("acc_password", "");
        userHash = prefs.getString("acc_hash", "");
        holder.cardView.setPreventCornerOverlap(false);
        // Captured for the popup at bind time; removeAt relies on rebinding to keep this value
        // current.
        final Integer boxedPosition = position;
        final String animeId = items.get(position).getId();
        final String animeName = items.get(position).getTitle();
        if (animeName != null && !animeName.isEmpty()) {
            // Group 1 is the text before the first " /", or the whole title when there is none.
            // The episode count is whatever lies between the first '[' and the last ']'. Example:
            // "Name / Other [12]" gives "Name" and "12".
            Pattern rutitle = Pattern.compile("(.*?)( \\/|$)");
            Matcher rutitlem = rutitle.matcher(animeName);
            Pattern eposodes = Pattern.compile("\\[(.*)\\]");
            Matcher eposodesm = eposodes.matcher(animeName);
            if (rutitlem.find()) {
                holder.ruTitle.setVisibility(View.VISIBLE);
                holder.ruTitle.setText(Html.fromHtml(rutitlem.group(1)));
            } else {
                holder.ruTitle.setVisibility(View.VISIBLE);
                holder.ruTitle.setText(animeName);
            }
            if (eposodesm.find()) {
                holder.episode.setVisibility(View.VISIBLE);
                // The label is colored with the current theme color, passed as a hex string into a
                // font tag.
                holder.episode.setText(Html.fromHtml(String.format("<font color='%s'>Эпизодов:</font> %s",
                        ThemeUtils.getThemeColorHex(context), eposodesm.group(1))));
            } else {
                holder.episode.setVisibility(View.GONE);
            }
        } else {
            holder.ruTitle.setVisibility(View.GONE);
            holder.episode.setVisibility(View.GONE);
        }
        // Year, country and genre fill the year, grade and genre views, each after a label in the
        // theme color.
        holder.year.setText(Html.fromHtml(String.format("<font color='%s'>Год: </font> %s", ThemeUtils.getThemeColorHex(context), items.get(position).getYear())));
        holder.grade.setText(Html.fromHtml(String.format("<font color='%s'>Страна: </font> %s", ThemeUtils.getThemeColorHex(context), items.get(position).getCountry())));
        holder.genre.setText(Html.fromHtml(String.format("<font color='%s'>Жанр: </font> %s", ThemeUtils.getThemeColorHex(context), items.get(position).getGenre())));
        // Picasso is called only when a URL is present, and it shows the placeholder both while
        // loading and on error.
        if (items.get(position).getImageUrl() != null && !items.get(position).getImageUrl().isEmpty()) {
            Picasso.with(context)
                    .load(items.get(position).getImageUrl())
                    .error(R.drawable.placeholder)
                    .placeholder(R.drawable.placeholder)
                    .into(holder.image);
        }
        holder.popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In local mode the menu opens at once. Otherwise the server status is fetched
                // first and the menu opens from onPostExecute.
                if (userId.equals("") || localOnly) {
                    showFavoriteMenu(v, animeId, animeName, boxedPosition, null);
                } else {
                    new FavoriteStatusTask(v, animeId, animeName, boxedPosition).execute(ApiUrls.checkFavorite(animeId, userId, userPassword, userHash));
                }
            }
        });
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Details receives the anime id under the "id" extra.
                Intent intent = new Intent(context, Details.class);
                intent.putExtra("id", animeId);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Runs the favorite check off the main thread. doInBackground returns 1 when a response
     * arrived and 0 when a NullPointerException was thrown, while status holds the parsed server
     * flag. onPostExecute runs on the main thread, where the popup can be shown.
     */
    private class FavoriteStatusTask extends AsyncTask<String, Integer, Integer> {

        private final View anchorView;
        private final String animeId;
        private final String animeName;
        private int status;
        private final int position;

        public FavoriteStatusTask(View anchorView, String animeId, String animeName, int position) {
            this.anchorView = anchorView;
            this.animeId = animeId;
            this.animeName = animeName;
            this.position = position;
        }

        protected Integer fetchStatus(String... url) {
            Integer s = 0;
            try {
                // Element 1 of the returned array is taken as the response body. s is set to 1
                // before parsing, so a body that fails to parse still counts as received, and
                // parseStatus then sets status to -1.
                String responce = AppUtils.sendHttpRequest(true, url[0], "GET", null)[1];
                s = 1;
                parseStatus(responce);
            } catch (NullPointerException ignored) {
                s = 0;
            }
            return s;
        }

        protected void showResult(Integer result) {
            // The menu opens for status 1, or for status 0 when a response arrived. Status 0 with
            // result 0 means the request threw before parsing, leaving status at its default 0.
            // Any other value, including -1 from a parse error, shows the error toast.
            if (status == 1 || (status == 0 && result != 0)) {
                showFavoriteMenu(anchorView, animeId, animeName, position, status);
            } else {
                Toast.makeText(context, "Произошла ошибка", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Expects a body shaped like {"Responce":{"Message":n}} and stores n in status. A
         * malformed body, a missing key or a non-integer value sets -1.
         */
        void parseStatus(String result) {
            try {
                JSONObject responseObject = new JSONObject(result);
                JSONObject messageObject = responseObject.getJSONObject("Responce");
                status = messageObject.getInt("Message");
            } catch (JSONException e) {
                e.printStackTrace();
                status = -1;
            }
        }

        @Override
        protected Integer doInBackground(String... url) {
            return fetchStatus(url);
        }

        @Override
        protected void onPostExecute(Integer result) {
            showResult(result);
        }
    }

    public void setLoadMoreListener(ActionCallback actionCallback) {
        this.loadMoreListener = actionCallback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * The owner must call this once a load finishes; until then the scroll listener won't request
     * another page.
     */
    public void resetLoading() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
