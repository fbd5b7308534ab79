/*
 * Shows anime items in a RecyclerView as image cards or as list rows with year, genre, episode and
 * rating lines. Each row can open the details screen or a favorites popup. A scroll listener on
 * the recycler calls the load-more callback as the end of the list nears, then makes no further
 * calls until resetLoading is invoked. The popup gets its favorite state from the server through
 * StatusUpdateTask when an account name is stored and the adapter is online, and from the local
 * AnidubDatabase otherwise. The account fields are reloaded on every bind and read later by the
 * click handlers and showFavoriteMenu.
 */
package com.calvibex.ad.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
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
import com.calvibex.ad.holders.AnimeListViewHolder;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.ui.activity.Details;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * isListMode is fixed at construction and picks both the layout inflated in onCreateViewHolder and
 * the branch in onBindViewHolder, so a holder always meets the binding code for its own type.
 */
public class AnimeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<ItemDetail> items;
    private final boolean isListMode;
    private final Boolean isOffline;
    /**
     * When false, a tap passes the whole ItemDetail to Details under "feed"; when true, only its
     * id under "id".
     */
    private final Boolean passFeedObject;
    private ActionCallback loadMoreListener;
    /**
     * Set after a load-more request and cleared only by resetLoading; while it is set, scrolling
     * sends no further requests.
     */
    private boolean isLoading;
    private int totalItemCount, lastVisibleItem;
    /**
     * Loading starts once the item count is at most the last visible position plus this threshold:
     * with the last visible position at 10, a count of 15 triggers it, 16 does not.
     */
    private int loadMoreThreshold = 5;
    /**
     * Created on the first showFavoriteMenu call; db is fetched again from it on every call.
     */
    private AnidubDatabase favDbHelper;
    private SQLiteDatabase db;
    private OnFavoritesChangedListener favoritesListener;
    /**
     * These hold the most recently bound holder of each mode and are overwritten by each bind.
     */
    private AnimeListViewHolder cardHolder;
    private AnimeCardViewHolder listHolder;
    SharedPreferences prefs;
    /**
     * Reloaded from the settings table on every bind; an empty accUser sends favorites to the
     * local database instead of the server.
     */
    private String accUser;
    private String accPassword;
    private String accHash;

    public interface OnFavoritesChangedListener {
        void onFavoritesChanged();
    }

    // Asks the server for the item's favorite state, then shows the popup menu
    private class StatusUpdateTask extends AsyncTask {
        /**
         * The item fields are kept so the popup shown after the request can save or update the
         * entry locally.
         */
        private final View anchorView;
        final private String animeId;
        final private String arturl;
        final private String ruTitle;
        final private String description;
        final private String genre;
        final private String year;
        final private String dubbers;
        final private String country;
        /**
         * -1 when the response cannot be parsed, so the error toast shows.
         */
        private int status;

        public StatusUpdateTask(View v, String id, String ru, String desc, String gen, String yr, String dubbers, String country, String url) {
            this.anchorView = v;
            this.animeId = id;
            this.ruTitle = ru;
            this.description = desc;
            this.genre = gen;
            this.year = yr;
            this.dubbers = dubbers;
            this.country = country;
            this.arturl = url;
        }

        /**
         * Runs on the background thread. It sends a GET to params[0] and parses the body into
         * status. It returns 1 once a response has been read, or 0 if a NullPointerException
         * occurs during the request or parse, in which case status keeps its value, 0 for a new
         * task.
         */
        protected Integer requestStatus(String... params) {
            Integer result = 0;
            try {
                String[] responseParts = AppUtils.sendHttpRequest(true, params[0], "GET", null);
                String response = responseParts[1];
                result = 1;
                parseStatus(response);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        /**
         * Runs on the UI thread. The menu opens for status 1, or for status 0 when the request
         * returned. For example, status 0 with result 1 opens it with only the add entry, while
         * status 0 with result 0, or status -1 from bad JSON, shows the error toast.
         */
        protected void onStatusResult(Integer result) {
            if (status != 1 && !(status == 0 && result != 0)) {
                Toast.makeText(context, "Произошла ошибка", Toast.LENGTH_SHORT).show();
            } else {
                showFavoriteMenu(anchorView, animeId, ruTitle, description, genre, year, dubbers, country, arturl, status);
            }
        }

        /**
         * Expects an object under "Responce" whose integer "Message" holds the favorite flag; any
         * value other than 0 or 1 ends in the error toast.
         */
        void parseStatus(String response) {
            try {
                JSONObject rootJsonObject = new JSONObject(response);
                JSONObject result = rootJsonObject.getJSONObject("Responce");
                status = result.getInt("Message");
            } catch (JSONException e) {
                e.printStackTrace();
                status = -1;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestStatus((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onStatusResult((Integer) result);
        }
    }

    public void setFavoritesListener(OnFavoritesChangedListener listener) {
        this.favoritesListener = listener;
    }

    public void setLoadMoreListener(ActionCallback listener) {
        this.loadMoreListener = listener;
    }

    public boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Returns 0 for position 0 and 1 for every other position; onCreateViewHolder chooses its
     * layout from isListMode, not from this value.
     */
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return 0;
        else
            return 1;
    }

    /**
     * Must be called after a requested page has been handled; until then the scroll listener sends
     * no more load-more requests.
     */
    public void resetLoading() {
        isLoading = false;
    }

    /**
     * The scroll listener is attached only if the recycler already has a LinearLayoutManager or a
     * subclass such as GridLayoutManager. The layout manager must therefore be set before this
     * constructor runs, or paging never triggers.
     */
    public AnimeListAdapter2(Context context, List<ItemDetail> items, RecyclerView recycler, Boolean passFeed, boolean isListMode, boolean isOffline) {
        this.items = items;
        this.context = context;
        this.passFeedObject = passFeed;
        this.isListMode = isListMode;
        this.isOffline = isOffline;
        if (recycler.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recycler.getLayoutManager();
            recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Request the next page once the end of the list comes near
                    if (!isLoading && totalItemCount <= (lastVisibleItem + loadMoreThreshold)) {
                        if (loadMoreListener != null) loadMoreListener.onAction();
                        // The flag is set even when no listener exists, so requests stay blocked
                        // until resetLoading.
                        isLoading = true;
                    }
                }
            });
        }
    }

    /**
     * Card mode inflates item_anime_card into an AnimeListViewHolder; list mode inflates
     * item_anime_list into an AnimeCardViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (!isListMode) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_card, null);
            vh = new AnimeListViewHolder(root);
        } else if (!isListMode)
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        else {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_list, null);
            vh = new AnimeCardViewHolder(root);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.title_color, tv, true);
        // Account values are reread on each bind, so the click handlers below use the values
        // stored at the most recent bind of any row.
        prefs = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        accUser = prefs.getString("acc_user", "");
        accPassword = prefs.getString("acc_password", "");
        accHash = prefs.getString("acc_hash", "");
        if (!isListMode) {
            cardHolder = (AnimeListViewHolder) holder;
            cardHolder.cardView.setPreventCornerOverlap(false);
            final ItemDetail item = items.get(position);
            // An IllegalArgumentException from Picasso is swallowed so the rest of the card still
            // binds.
            try {
                if (item.getImageUrl() != null)
                    Picasso.with(context).load(item.getImageUrl()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(cardHolder.image);
            } catch (IllegalArgumentException ignore) {
            }
            // A recycled holder may still have a view hidden for an earlier item, so both views
            // are shown first and the checks below hide them again when empty.
            cardHolder.ruTitle.setVisibility (View.VISIBLE);
            cardHolder.episode.setVisibility (View.VISIBLE);
            if (!AppUtils.isNullOrEmpty(item.getRuTitle())) {
                cardHolder.ruTitle.setText(Html.fromHtml(item.getRuTitle()));
            } else {cardHolder.ruTitle.setVisibility (View.GONE);}
            if (!AppUtils.isNullOrEmpty(item.getEpisodes())) {
                cardHolder.episode.setText(Html.fromHtml(item.getEpisodes()));
            } else {cardHolder.episode.setVisibility (View.GONE);}
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            cardHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, Details.class);
                    // Without passFeedObject the whole item travels as the "feed" extra; with it,
                    // Details receives only the id.
                    if (!passFeedObject) i.putExtra("feed", item);
                    else i.putExtra("id", item.getId());
                    context.startActivity(i);
                }
            });
            cardHolder.popupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a stored account name and online, the server is asked first and the
                    // menu opens when the reply arrives. Otherwise the menu opens at once with a
                    // null status and reads the local database.
                    if (!accUser.equals("") && !isOffline)
                        new StatusUpdateTask(v, item.getId(), item.getRuTitle(), item.getDescription(), item.getGenre(), item.getYear(), item.getDubbers(), item.getCountry(), item.getImageUrl()).execute(new String[]{ApiUrls.checkFavorite(item.getId(), accUser, accPassword, accHash)});
                    else
                        showFavoriteMenu(v, item.getId(), item.getTitle(), item.getDescription(), item.getGenre(), item.getYear(), item.getDubbers(), item.getCountry(), item.getImageUrl(), null);
                }
            });
        } else {
            listHolder = (AnimeCardViewHolder) holder;
            listHolder.cardView.setPreventCornerOverlap(false);
            final ItemDetail item = items.get(position);
            // Only an empty string skips the image load here, while card mode checks for null.
            if (!item.getImageUrl().equals(""))
                Picasso.with(context).load(item.getImageUrl()).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(listHolder.image);
            listHolder.ruTitle.setVisibility (View.VISIBLE);
            if (!AppUtils.isNullOrEmpty(item.getRuTitle())) {
                listHolder.ruTitle.setVisibility (View.VISIBLE);
                listHolder.ruTitle.setText(Html.fromHtml(item.getRuTitle()));
            } else {
                listHolder.ruTitle.setVisibility (View.GONE);
            }
            // Rows without usable details show only the description. This happens when year is "0"
            // with an empty genre, when year and genre both hold the literal "Не известно", or
            // when kplay, genre and grade are all empty. For example, year "2010", genre "" and
            // kplay "x" match none of the three and take the detail branch.
            if ((item.getYear().equals("0") && (item.getGenre().equals(""))) || (item.getYear().equals("Не известно") && (item.getGenre().equals("Не известно"))) || (item.getKplay().isEmpty() && item.getGenre().isEmpty() && item.getGrade().isEmpty())) {
                listHolder.description.setVisibility(View.VISIBLE);
                listHolder.description.setText(item.getDescription());
                listHolder.year.setVisibility(View.GONE);
                listHolder.episode.setVisibility(View.GONE);
                listHolder.grade.setVisibility(View.GONE);
                listHolder.genre.setVisibility(View.GONE);
            } else {
                listHolder.description.setVisibility(View.GONE);
                // Year and genre start visible and are hidden below when empty; episode and grade
                // are set in both of their cases.
                listHolder.year.setVisibility(View.VISIBLE);
                listHolder.genre.setVisibility(View.VISIBLE);
                if (!AppUtils.isNullOrEmpty(item.getEpisodes())) {
                    listHolder.episode.setVisibility(View.VISIBLE);
                    // Each detail line puts a label colored with the theme color in an HTML font
                    // tag, and Html.fromHtml turns it into styled text.
                    listHolder.episode.setText(Html.fromHtml(String.format("<font color='%s'>Серий:</font> %s", ThemeUtils.getThemeColorHex(context), item.getEpisodes())));
                } else {
                    listHolder.episode.setVisibility(View.GONE);
                }
                // The rating shows only when neither rating nor votes is the string "0"; for
                // example, rating "7.5" with votes "0" hides the line.
                if (!item.getRating().equals("0") && !item.getVotes().equals("0")) {
                    listHolder.grade.setVisibility(View.VISIBLE);
                    listHolder.grade.setText(Html.fromHtml(String.format("<font color='%s'>Рейтинг:</font> %s", ThemeUtils.getThemeColorHex(context), item.getRating())));
                } else {
                    listHolder.grade.setVisibility(View.GONE);
                }
                if (!AppUtils.isNullOrEmpty(item.getYear())) {
                    listHolder.year.setText(Html.fromHtml(String.format("<font color='%s'>Год:</font> %s", ThemeUtils.getThemeColorHex(context), item.getYear())));
                } else {
                    listHolder.year.setVisibility(View.GONE);
                }
                if (!AppUtils.isNullOrEmpty(item.getGenre())) {
                    listHolder.genre.setText(Html.fromHtml(String.format("<font color='%s'>Жанр: </font> %s", ThemeUtils.getThemeColorHex(context), item.getGenre())));
                } else {
                    listHolder.genre.setVisibility(View.GONE);
                }
            }
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            listHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, Details.class);
                    if (!passFeedObject) i.putExtra("feed", item);
                    else i.putExtra("id", item.getId());
                    context.startActivity(i);
                }
            });
            listHolder.popupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same server-or-local choice as in card mode.
                    if (!accUser.equals("") && !isOffline)
                        new StatusUpdateTask(v, item.getId(), item.getRuTitle(), item.getDescription(), item.getGenre(), item.getYear(), item.getDubbers(), item.getCountry(), item.getImageUrl()).execute(new String[]{ApiUrls.checkFavorite(item.getId(), accUser, accPassword, accHash)});
                    else
                        showFavoriteMenu(v, item.getId(), item.getTitle(), item.getDescription(), item.getGenre(), item.getYear(), item.getDubbers(), item.getCountry(), item.getImageUrl(), null);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is shown instead of failing.
        return items != null ? items.size() : 0;
    }

    /**
     * Builds the favorites popup for one item. Only one of the add and remove entries is kept,
     * chosen from status when logged in and online and from the local database otherwise, and the
     * stored watch status is checked. status is unboxed only in the logged-in, online branch, and
     * callers pass null only when that same condition is false.
     */
    @SuppressLint("RestrictedApi")
    private void showFavoriteMenu(View v, String id, String ru, String desc, String gen, String yr, String dubbers, String country, String url, Integer status) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(R.menu.menu_popup_title);
        if (favDbHelper == null) favDbHelper = new AnidubDatabase(context);
        db = favDbHelper.getWritableDatabase();
        Menu menu = popup.getMenu();
        menu.setGroupCheckable(R.id.menugroup, false, false);
        if (!accUser.equals("") && !isOffline) {
            // Status 1 means the item is already a favorite, so the add entry goes; any other
            // value removes the remove entry.
            if (status == 1)
                menu.removeItem(R.id.addfav);
            else
                menu.removeItem(R.id.delfav);
        } else {
            if (favDbHelper.isFavorite(db, id)) menu.removeItem(R.id.addfav);
            else menu.removeItem(R.id.delfav);
        }
        // The stored status number is used directly as a submenu position, so the submenu entries
        // must stay in the order of the numbers written below: empty 0, watching 1, completed 2,
        // plan_to_watch 3, dropped 4, on_hold 5, rewatching 6. Position 1 is counted after one
        // favorite entry has been removed.
        menu.getItem(1).getSubMenu().getItem(favDbHelper.getFavoriteStatus(db, id)).setChecked(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addfav:
                        // Logged in and online, the add request goes to the server through
                        // AppUtils.DeleteRequestTask; otherwise the item is saved locally with
                        // status 1.
                        if (!accUser.equals("") && !isOffline)
                            new AppUtils.DeleteRequestTask().execute(new String[]{ApiUrls.addFavorite(id, accUser, accPassword, accHash)});
                        else
                            favDbHelper.saveFavorite(db, id, ru, desc, gen, yr, dubbers, country, url, 1);
                        // favoritesListener is called without a null check, so
                        // setFavoritesListener has to run before any add or remove is chosen.
                        favoritesListener.onFavoritesChanged();
                        Toast.makeText(context, "\"" + ru + context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.delfav:
                        // Mirrors the add path. Locally it calls toggleFavorite, and this entry is
                        // offered there only when the item is already a local favorite.
                        if (!accUser.equals("") && !isOffline)
                            new AppUtils.DeleteRequestTask().execute(new String[]{ApiUrls.deleteFavorite(id, accUser, accPassword, accHash)});
                        else
                            favDbHelper.toggleFavorite(db, id);
                        favoritesListener.onFavoritesChanged();
                        Toast.makeText(context, "\"" + ru + context.getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.watching:
                        // The watch-status entries always write the local database, even when
                        // logged in, and each number must match the submenu position used for the
                        // check mark above.
                        favDbHelper.updateFavoriteStatus(db, id, ru, desc, gen, yr, dubbers, country, url, 1);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.empty:
                        favDbHelper.updateFavoriteStatus(db, id, ru, desc, gen, yr, dubbers, country, url, 0);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.completed:
                        favDbHelper.updateFavoriteStatus(db, id, ru, desc, gen, yr, dubbers, country, url, 2);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.plan_to_watch:
                        favDbHelper.updateFavoriteStatus(db, id, ru, desc, gen, yr, dubbers, country, url, 3);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.dropped:
                        favDbHelper.updateFavoriteStatus(db, id, ru, desc, gen, yr, dubbers, country, url, 4);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.on_hold:
                        favDbHelper.updateFavoriteStatus(db, id, ru, desc, gen, yr, dubbers, country, url, 5);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.rewatching:
                        favDbHelper.updateFavoriteStatus(db, id, ru, desc, gen, yr, dubbers, country, url, 6);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // A MenuPopupHelper over the same menu shows it with icons forced visible, aligned to the
        // end of the anchor. Clicks still reach the listener set on popup through the shared menu.
        MenuPopupHelper menuHelper = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
    }
}
