/*
 * Feeds a RecyclerView with anime entries, shown either as compact cards or as detailed list rows;
 * isListLayout picks one layout for every row. Binding loads the poster with Picasso, splits the
 * raw title into a display title and an episode tag by regex, and makes a tap open Details. The
 * overflow button starts a StatusTask that asks the server whether the entry is a favorite, and
 * its reply opens showStatusMenu, which sends favorite requests and writes the local watch status.
 * A scroll listener from the constructor asks for more data near the end, then stays quiet until
 * resetLoading.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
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
import com.calvibex.ad.holders.AnimeListViewHolder;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.Main;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AnimeCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ItemDetail> items;
    private Context context;
    private SQLiteDatabase db;
    private AnidubDatabase dbHelper;
    /**
     * Refilled from shared preferences on every bind and read by the popup's server requests, so a
     * click uses the credentials stored at the most recent bind of any row.
     */
    SharedPreferences prefs;
    /**
     * Each holder field keeps only the most recently bound holder; the click listeners capture
     * their own item, position and matcher instead.
     */
    private AnimeListViewHolder cardHolder;
    private AnimeCardViewHolder listHolder;
    private String userId;
    private String password;
    private String hash;
    /**
     * Compared with 0 when a favorite is deleted; only then is the row also removed from this
     * list.
     */
    private final Integer listType;

    private int totalItemCount;
    private int lastVisibleItem;
    //adjust to meet your need
    private int loadThreshold = 5;
    /**
     * Set when a load is requested, even with no listener set, and cleared only by resetLoading,
     * so one request fires per page.
     */
    private boolean loading;
    private ActionCallback loadMoreListener;
    /**
     * Chooses whether Details receives the whole item as the "feed" extra or only its id under
     * "id".
     */
    private final Boolean openById;
    private final boolean isListLayout;

    /**
     * The scroll trigger is installed only when the RecyclerView already has a LinearLayoutManager
     * (a GridLayoutManager counts, since it extends it); with any other manager no more-data
     * request ever fires.
     */
    public AnimeCardAdapter(Context context, List<ItemDetail> items, RecyclerView recyclerView, Boolean openById, boolean isListLayout, Integer listType) {
        this.items = items;
        this.context = context;
        this.openById = openById;
        this.isListLayout = isListLayout;
        this.listType = listType;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Ask the listener for more items once the scroll nears the threshold
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // findLastVisibleItemPosition returns -1 when nothing is visible, so if this
                    // runs on an empty list, 0 <= -1 + 5 holds and a load is requested at once.
                    if (!loading && totalItemCount <= lastVisibleItem + loadThreshold) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onAction();
                        }

                        loading = true;
                    }
                }
            });

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Missing preference keys become empty strings, which still go into the favorite request
        // URLs.
        prefs = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        userId = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        hash = prefs.getString("acc_hash", "");


        if (!isListLayout)
        {
            cardHolder = (AnimeListViewHolder) holder;
            cardHolder.cardView.setPreventCornerOverlap(false);

            final ItemDetail item = this.items.get(position);
            final Integer pos = position;
            if (item.getImageUrl() != null) {
                Picasso.with(this.context).load(item.getImageUrl())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(cardHolder.image);
            }
            // Title is the part before " /", the last bracketed part holds the episodes
            final Matcher titleMatcher = Pattern.compile("(.*?)( \\/|$)").matcher(item.getTitle());
            // The title pattern stops lazily at the first " /" or the end, so "Title A / Title B
            // [12]" shows "Title A" and a title without " /" is shown whole; titleMatcher is final
            // because the popup listener reads group(1) from it again.
            Matcher tagMatcher = Pattern.compile("(\\[(.*?)])").matcher(item.getTitle());

            // Both views are made visible first because a recycled holder may still carry GONE
            // from an earlier row.
            cardHolder.ruTitle.setVisibility(View.VISIBLE);
            cardHolder.episode.setVisibility(View.VISIBLE);

            if (titleMatcher.find()) {
                cardHolder.ruTitle.setText(Html.fromHtml(titleMatcher.group(1)));
            } else {
                cardHolder.ruTitle.setVisibility(View.GONE);
            }

            String episodeString = "";
            // Each find overwrites the string, so the last bracket pair wins: "X [TV] [01-12]"
            // gives "01-12"; with no brackets it stays empty and the view is hidden.
            while (tagMatcher.find())
                episodeString = tagMatcher.group(2);
            if (!episodeString.isEmpty()) {
                cardHolder.episode.setText(Html.fromHtml(episodeString));
            } else {
                cardHolder.episode.setVisibility(View.GONE);
            }

            cardHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent feedIntent = new Intent(context, Details.class);
                    // With openById false the item object itself goes to Details; otherwise only
                    // its id, and the item is loaded there.
                    if (!openById) {
                        feedIntent.putExtra("feed", item);
                    } else {
                        feedIntent.putExtra("id", item.getId());
                    }
                    context.startActivity(feedIntent);
                }
            });

            cardHolder.popupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is not built here: the task first asks the server for the favorite
                    // state, and the menu opens from onPostExecute on the main thread with the
                    // position captured at bind time.
                    StatusTask statusTask = new StatusTask(v, item.getId(), titleMatcher.group(1), item.getDescription(), item.getGenre(), item.getYear(), item.getDubbers(), item.getCountry(), item.getImageUrl(), pos);
                    statusTask.execute(ApiUrls.checkFavorite(item.getId(), userId, password, hash));
                }
            });
        }
        else
        {
            // List rows repeat the card logic and add themed labels for episodes, rating, year and
            // genre, each hidden when its value is empty or "0".
            listHolder = (AnimeCardViewHolder) holder;
            listHolder.cardView.setPreventCornerOverlap(false);

            final ItemDetail item = this.items.get(position);
            final Integer pos = position;
            if (item.getImageUrl() != null) {
                Picasso.with(context).load(item.getImageUrl())
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .into(listHolder.image);
            }
            final Matcher titleMatcher = Pattern.compile("(.*?)( \\/|$)").matcher(item.getTitle());
            Matcher tagMatcher = Pattern.compile("(\\[(.*?)])").matcher(item.getTitle());

            listHolder.ruTitle.setVisibility(View.VISIBLE);

            if (titleMatcher.find()) {
                listHolder.ruTitle.setVisibility(View.VISIBLE);
                listHolder.ruTitle.setText(Html.fromHtml(titleMatcher.group(1)));
            } else {
                listHolder.ruTitle.setVisibility(View.GONE);
            }

            //Episode
            String episodeStr = "";
            while (tagMatcher.find())
                episodeStr = tagMatcher.group(2);
            if (!episodeStr.isEmpty()) {
                listHolder.episode.setVisibility(View.VISIBLE);
                // The theme colour arrives as a hex string for an HTML font tag, so only the label
                // is tinted and the value keeps the default text colour.
                listHolder.episode.setText(Html.fromHtml(String.format("<font color='%s'>Серий:</font> %s", ThemeUtils.getThemeColorHex(context), episodeStr)));
            } else {
                listHolder.episode.setVisibility(View.GONE);
            }

            //Grade (rate)
            if (!item.getRating().equals("0") && !item.getVotes().equals("0")) {
                listHolder.grade.setVisibility(View.VISIBLE);
                listHolder.grade.setText(Html.fromHtml(String.format("<font color='%s'>Рейтинг:</font> %s", ThemeUtils.getThemeColorHex(context), item.getRating())));
            } else {
                listHolder.grade.setVisibility(View.GONE);
            }

            //Year
            if (!item.getYear().equals("0")) {
                listHolder.year.setVisibility(View.VISIBLE);
                listHolder.year.setText(Html.fromHtml(String.format("<font color='%s'>Год:</font> %s", ThemeUtils.getThemeColorHex(context), item.getYear())));
            } else {
                listHolder.year.setVisibility(View.GONE);
            }

            //Genre
            if (!item.getGenre().isEmpty()) {
                listHolder.genre.setVisibility(View.VISIBLE);
                listHolder.genre.setText(Html.fromHtml(String.format("<font color='%s'>Жанр: </font> %s", ThemeUtils.getThemeColorHex(context), item.getGenre())));
            } else {
                listHolder.genre.setVisibility(View.GONE);
            }

            listHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent feedIntent = new Intent(context, Details.class);
                    if (!openById) {
                        feedIntent.putExtra("feed", item);
                    } else {
                        feedIntent.putExtra("id", item.getId());
                    }
                    context.startActivity(feedIntent);
                }
            });

            listHolder.popupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatusTask statusTask = new StatusTask(v, item.getId(), titleMatcher.group(1), item.getDescription(), item.getGenre(), item.getYear(), item.getDubbers(), item.getCountry(), item.getImageUrl(), pos);
                    statusTask.execute(ApiUrls.checkFavorite(item.getId(), userId, password, hash));
                }
            });
        }

    }

    public void setLoadMoreListener(ActionCallback actionCallback) {
        this.loadMoreListener = actionCallback;
    }

    /**
     * Carries the item's fields across the background request so the menu can store them locally;
     * responseMessage starts at 0 and responseStatus at 666 until a reply is parsed.
     */
    private class StatusTask extends AsyncTask<String, Void, Integer> {
        private final View anchorView;
        private final String animeId;
        private final String animeTitle;
        private final String description;
        private final String genre;
        private final String year;
        private final String dubbers;
        private final String country;
        private final String imageUrl;
        private final int position;
        private int responseMessage;
        private int responseStatus = 666;

        public StatusTask(View v, String id, String title, String description, String genre, String year, String dubbers, String country, String imageUrl, int position) {
            this.anchorView = v;
            this.animeId = id;
            this.animeTitle = title;
            this.description = description;
            this.genre = genre;
            this.year = year;
            this.dubbers = dubbers;
            this.country = country;
            this.imageUrl = imageUrl;
            this.position = position;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            Integer result = 0;
            try {

                // Element 1 of the array from sendHttpRequest is used as the body; a
                // NullPointerException thrown while requesting or parsing resets result to 0,
                // while JSON errors are handled inside parseResponse and leave result at 1.
                String output = AppUtils.sendHttpRequest(true, urls[0], "GET", null)[1];
                result = 1;
                parseResponse(output);
            } catch (NullPointerException e) {
                // No response: report failure
                result = 0;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Message 1 opens the menu whatever the request result; message 0 opens it only if the
            // request returned (result 1); -1 from a JSON error, or any other code, gives the
            // error toast.
            if (responseMessage == 1 || (responseMessage == 0 && result == 1)) {
                showStatusMenu(anchorView, animeId, animeTitle, description, genre, year, dubbers, country, imageUrl, position, responseMessage, responseStatus);
            } else {
                Toast.makeText(context, "Произошла ошибка", Toast.LENGTH_SHORT).show();
            }
        }


        void parseResponse(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // Message comes from the "Responce" object and Status from the top level; any
                // missing key or bad JSON sets responseMessage to -1, overwriting a Message
                // already read, so the error toast follows.
                JSONObject responseObj = json.getJSONObject("Responce");
                responseMessage = responseObj.getInt("Message");
                responseStatus = json.getInt("Status");
            } catch (JSONException e) {
                e.printStackTrace();
                responseMessage = -1;
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute; builds the overflow menu with either an add or a
     * delete favorite item, plus a radio submenu of local watch statuses read from and written to
     * AnidubDatabase.
     */
    private void showStatusMenu(View v, final String animeId, final String animeTitle, final String description, final String genre, final String year, final String dubbers, final String country, final String imageUrl, final Integer position, Integer responceMessage, Integer responceStatus) {

        PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(R.menu.menu_popup_title);

        //Create or open database
        if (dbHelper == null) dbHelper = new AnidubDatabase(context);
        // The helper is created once per adapter and reused; a writable database is fetched each
        // time a menu opens and shared by the click handlers below.
        db = dbHelper.getWritableDatabase();

        // Force the popup to show item icons
        try {
            // MenuPopupHelper is reached through the private field mPopup of the support
            // PopupMenu; if that field is missing, the exception is only logged and the menu opens
            // without icons.
            Field mFieldPopup = popup.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popup);
            mPopup.setForceShowIcon(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        Menu menu = popup.getMenu();
        // After one favorite item is removed, the submenu at menu position 1 is used, and the
        // locally stored status code serves directly as the index of the radio item to check, so
        // the submenu order must match the codes below: 0 empty, 1 watching, 2 completed, 3 plan
        // to watch, 4 dropped, 5 on hold, 6 rewatching.
        menu.setGroupCheckable(R.id.menugroup, false, false);

        // Message 1 or status 666 removes "add" and leaves "delete"; any other pair removes
        // "delete".
        if (responceMessage == 1 || responceStatus == 666) {
            menu.removeItem(R.id.addfav);
        } else {
            menu.removeItem(R.id.delfav);
        }

        //Check current favorite status and set radiobutton accordingly
        menu.getItem(1).getSubMenu().getItem(dbHelper.getFavoriteStatus(db, animeId)).setChecked(true);

        //Registering callback
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Favorite add and delete go to the server through DeleteRequestTask and then
                // refresh the badge on Main, so these branches require context to be a Main
                // activity.
                switch (item.getItemId()) {
                    case R.id.addfav:
                        AppUtils.DeleteRequestTask favoriteSubmitTask = new AppUtils.DeleteRequestTask();
                        favoriteSubmitTask.execute(new String[]{ApiUrls.addFavorite(animeId, userId, password, hash)});
                        ((Main) context).updateFavoritesBadge();
                        Toast.makeText(context, "\"" + animeTitle + context.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.delfav:
                        AppUtils.DeleteRequestTask favoriteSubmitTask2 = new AppUtils.DeleteRequestTask();
                        favoriteSubmitTask2.execute(new String[]{ApiUrls.deleteFavorite(animeId, userId, password, hash)});
                        ((Main) context).updateFavoritesBadge();
                        Toast.makeText(context, "\"" + animeTitle + context.getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
                        // The row is removed only when listType is 0, at the position captured
                        // when the row was bound.
                        if (listType == 0) removeAt(position);
                        return true;
                    case R.id.watching:
                        // Status choices change only the local database, storing the item's fields
                        // together with the code; nothing is sent to the server.
                        dbHelper.updateFavoriteStatus(db, animeId, animeTitle, description, genre, year, dubbers, country, imageUrl, 1);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.completed:
                        dbHelper.updateFavoriteStatus(db, animeId, animeTitle, description, genre, year, dubbers, country, imageUrl, 2);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.on_hold:
                        dbHelper.updateFavoriteStatus(db, animeId, animeTitle, description, genre, year, dubbers, country, imageUrl, 5);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.dropped:
                        dbHelper.updateFavoriteStatus(db, animeId, animeTitle, description, genre, year, dubbers, country, imageUrl, 4);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.plan_to_watch:
                        dbHelper.updateFavoriteStatus(db, animeId, animeTitle, description, genre, year, dubbers, country, imageUrl, 3);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.rewatching:
                        dbHelper.updateFavoriteStatus(db, animeId, animeTitle, description, genre, year, dubbers, country, imageUrl, 6);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.empty:
                        dbHelper.updateFavoriteStatus(db, animeId, animeTitle, description, genre, year, dubbers, country, imageUrl, 0);
                        Toast.makeText(context, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        //Showing the popup menu
        popup.show();
    }

    /**
     * Used by getItemViewType: position 0 gets type 0 and every other row type 1, but
     * onCreateViewHolder ignores the type.
     */
    public boolean isFirstPosition(int position) {
        return position == 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (!isListLayout) {
            // isListLayout alone picks the layout: false inflates item_anime_card into an
            // AnimeListViewHolder, true inflates item_anime_list into an AnimeCardViewHolder,
            // matching the casts in onBindViewHolder.
            View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_card, null);
            return new AnimeListViewHolder(view1);

        } else if (isListLayout) {
            View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_list, null);
            return new AnimeCardViewHolder(view1);

        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isFirstPosition(position) ? 0 : 1;
    }

    /**
     * The owner must call this after new items arrive; until then the scroll listener requests
     * nothing more.
     */
    public void resetLoading() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Rows from position to the end are marked changed so they rebind and their click listeners
     * capture the new positions; without that, a later delete would use a stale index.
     */
    public void removeAt(int position) {
        this.items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.items.size());
    }
}
