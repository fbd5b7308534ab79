/*
 * Pages through history records stored in AnidubDatabase and shows them in a RecyclerView, ten at
 * a time. The first page is read directly in onCreateView. Later pages come from HistoryLoadTask,
 * which the adapter's load-more callback starts after moving offset. A swipe refresh clears the
 * list and starts again at offset 0. historyItems is the same list the adapter shows, so every
 * load appends to it and then notifies the adapter.
 */
package com.calvibex.ad.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.calvibex.ad.R;
import com.calvibex.ad.adapter.HistoryAdapter;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.model.TransactionInfo;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {

    /**
     * Opened once in onCreateView and reused by every HistoryLoadTask on its background thread.
     */
    private SQLiteDatabase db;

    AnidubDatabase historyDb;

    List<TransactionInfo> historyItems;

    private boolean favLocal;
    private HistoryAdapter adapter;
    private SharedPreferences prefs;
    private static final Integer PAGE_SIZE = 10;
    /**
     * Row offset of the page most recently requested; it grows by PAGE_SIZE on each load-more,
     * giving 0, 10, 20 and so on.
     */
    private Integer offset = 0;
    /**
     * Stays 1 while the last page read returned at least one row and becomes 0 once a page comes
     * back empty; only 1 lets load-more start another task.
     */
    private int hasMore = 1;

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    RecyclerView recycler;
    ScrollView emptyView;
    private RecyclerView.LayoutManager layoutManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_history, container, false);

        prefs = getActivity().
                getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);

        favLocal = prefs.getBoolean("fav_local", false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        swipeRefresh.setColorSchemeResources(R.color.adRed);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        progressBar.setVisibility(View.GONE);

        emptyView = (ScrollView) view.findViewById(R.id.empty);

        historyDb = new AnidubDatabase(getActivity());

        // gets the database in write mode
        db = historyDb.getWritableDatabase();
        historyItems = new ArrayList<>();
        // The first page is read synchronously at offset 0, before the adapter exists.
        historyItems = historyDb.getHistory(db, PAGE_SIZE, 0);

        recycler = (RecyclerView) view.findViewById(R.id.recycleview);

        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());

        recycler.setLayoutManager(layoutManager);

        // The adapter receives this exact list, so later code changes it in place with clear and
        // addAll rather than assigning a new list.
        adapter = new HistoryAdapter(getActivity(), historyItems, recycler, favLocal);

        recycler.setAdapter(adapter);

        // Checked only once, after the first page, so an empty history shows the empty view.
        if (adapter.getItemCount() == 0) emptyView.setVisibility(View.VISIBLE);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Clearing and notifying before the task runs empties the screen at once; the task
                // then fills it with the page starting at row 0.
                offset = 0;
                hasMore = 1;
                historyItems.clear();
                adapter.notifyDataSetChanged();
                new HistoryLoadTask().execute();

            }
        });

        adapter.setLoadMoreListener(new ActionCallback() {

            @Override
            public void onAction() {

                if (hasMore == 1) {

                    swipeRefresh.setRefreshing(true);
                    // The offset moves before the task is built because the task copies it into
                    // from when it is constructed.
                    offset+=PAGE_SIZE;
                    new HistoryLoadTask().execute();

                }

            }

        });

        return view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public class HistoryLoadTask extends AsyncTask<String, Void, Integer> {

        private List<TransactionInfo> loaded;

        // The offset when the load starts, as a later load-more moves the field on.
        private final Integer from = offset;

        @Override
        protected Integer doInBackground(String... params) {

            loaded = historyDb.getHistory(db, PAGE_SIZE, from);

            // A full page does not end paging: with 20 rows, the load at offset 20 is the one that
            // returns nothing and sets hasMore to 0.
            hasMore = loaded.size() == 0 ? 0 : 1;

            return hasMore;
        }

        @Override
        protected void onPostExecute(Integer result) {

            updateUi(result);

        }

        protected void updateUi(Integer result) {

            swipeRefresh.setRefreshing(false);

            // Runs on the UI thread, so the adapter's list is only changed there.
            historyItems.addAll(loaded);

            adapter.notifyDataSetChanged();

            adapter.resetLoading();

        }

    }

}
