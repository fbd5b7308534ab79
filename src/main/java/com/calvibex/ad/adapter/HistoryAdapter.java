/*
 * Shows viewing-history entries, each row with a title, episode, relative date and poster, plus
 * delete and open actions. Binding opens AnidubDatabase lazily on first use and keeps it for the
 * delete dialog; confirming a delete removes the entry from the database by numeric id and then
 * from the list. Tapping a row opens Details by id. A scroll listener from the constructor asks
 * for more entries once, then waits for resetLoading.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvibex.ad.R;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.holders.EpisodeViewHolder;
import com.calvibex.ad.model.TransactionInfo;
import com.calvibex.ad.ui.activity.Details;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HistoryAdapter extends RecyclerView.Adapter {
    private List<TransactionInfo> items = new ArrayList<>();
    private Context context;
    private Integer layoutType;
    private AnidubDatabase dbHelper;
    private SQLiteDatabase db;
    private SharedPreferences prefs;
    private String userId;
    private String password;
    private String hash;

    private int totalItemCount;
    private int lastVisibleItem;
    //adjust to meet your need
    private int loadThreshold = 1;
    private boolean loading;
    private ActionCallback loadMoreListener;
    private final Boolean compact;

    public HistoryAdapter(Context context, List<TransactionInfo> items, RecyclerView recyclerView, boolean compact) {
        this.context = context;
        this.items = items;
        this.layoutType = layoutType;
        this.compact = compact;

        // Only a LinearLayoutManager, or a subclass of it, gets the more-data trigger.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Ask the listener for more items once the scroll nears the threshold
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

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

    /**
     * Midnight at the start of today in the default time zone; this and the two helpers below give
     * the boundaries that pick the date format.
     */
    private java.util.Date getTodayStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Going back one day before zeroing the time also crosses month and year boundaries: on 1
     * March it gives 28 or 29 February.
     */
    private java.util.Date getYesterdayStart() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Midnight on 1 January of the current year.
     */
    private java.util.Date getYearStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Every row uses the same layout; viewType is not consulted.
     */
    public EpisodeViewHolder createHistoryViewHolder(ViewGroup parent, int viewType) {
        View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_anime_list_history, null);
        return new EpisodeViewHolder(view1);
    }

    /**
     * Later rows are marked changed so they rebind and their delete listeners capture the shifted
     * positions.
     */
    public void removeAt(int position) {
        this.items.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, this.items.size());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHistoryItem((EpisodeViewHolder) holder, position);
    }

    public void bindHistoryItem(final EpisodeViewHolder holder, final int position) {

        // The database is opened once per adapter, on the first bind, and reused by every delete
        // dialog.
        if (dbHelper == null) {
            dbHelper = new AnidubDatabase(context);
            db = dbHelper.getWritableDatabase();
        }
        prefs = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        userId = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        hash = prefs.getString("acc_hash", "");

        holder.cardView.setPreventCornerOverlap(false);

        final Integer pos = position;
        final String id = this.items.get(position).getId();
        String titleStr = this.items.get(position).getTitle();

        // A null or empty title hides the view; a matching title goes through Html.fromHtml,
        // otherwise the raw text is shown as is.
        if (titleStr != null && !titleStr.isEmpty()) {
            // Title is the part before " /"
            Matcher matcher = Pattern.compile("(.*?)( \\/|$)").matcher(titleStr);
            if (matcher.find()) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(Html.fromHtml(matcher.group(1)));
            } else {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(titleStr);
            }
        } else {
            holder.title.setVisibility(View.GONE);
        }

        // Timestamp is in seconds
        java.util.Date historyDate = new java.util.Date(this.items.get(position).getTimestamp() * 1000);
        // Today is tested first, then the year, then yesterday: an entry from 10:00 today reads
        // "сегодня в 10:00", one from last night "вчера в …"; on 1 January an entry from 31
        // December is before the year start and shows the full date with year, never "вчера".
        // Future times fall into the today branch.
        String dateStr;
        if (historyDate.before(getTodayStart())) {
            if (historyDate.before(getYearStart())) {
                dateStr = new SimpleDateFormat("dd MMM yyyy 'в' HH:mm").format(historyDate);
            } else if (historyDate.before(getYesterdayStart())) {
                dateStr = new SimpleDateFormat("dd MMM 'в' HH:mm").format(historyDate);
            } else {
                dateStr = new SimpleDateFormat("'вчера в' HH:mm").format(historyDate);
            }
        } else {
            dateStr = new SimpleDateFormat("'сегодня в' HH:mm").format(historyDate);
        }

        // The episode passes through Html.fromHtml, so any markup in it is rendered.
        holder.episode.setText(Html.fromHtml(String.format("%s", this.items.get(position).getEpisode())));
        holder.date.setText(Html.fromHtml(String.format("%s", dateStr)));

        // Picasso is called only for a non-empty URL.
        if (items.get(position).getImageUrl() != null && !items.get(position).getImageUrl().isEmpty()) {
            Picasso.with(context).load(items.get(position).getImageUrl())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(holder.image);
        }

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("Подтверждение")
                        .setMessage("Вы уверены, что хотите удалить это из своей истории?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The id string must parse as an integer; the database row is
                                // deleted first, then the list row at the position captured when
                                // the row was bound.
                                dbHelper.deleteHistoryEntry(db, Integer.valueOf(id));
                                removeAt(pos);
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        holder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent inApp = new Intent(context, Details.class);
                // Details receives only the id here, never the whole entry.
                inApp.putExtra("id", id);
                context.startActivity(inApp);
            }
        });
    }

    public void setLoadMoreListener(ActionCallback actionCallback) {
        this.loadMoreListener = actionCallback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHistoryViewHolder(parent, type);
    }

    /**
     * Must be called after new entries arrive; until then no further load is requested.
     */
    public void resetLoading() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
