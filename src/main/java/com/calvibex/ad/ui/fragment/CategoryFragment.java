/*
 * Lists the saved favourites of one category from the local database, ten at a time. The first
 * page is read directly in onCreateView, later pages come from PageLoadTask when the adapter asks
 * for more, and pull-to-refresh clears the list and reloads from offset 0. The animes list is the
 * same object the adapter holds, so each page is appended to it and the adapter is then notified.
 * The has_more flag stops further requests once a page comes back empty.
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
import com.calvibex.ad.adapter.AnimeListAdapter;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.model.AccountInfo;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends Fragment {
    private SQLiteDatabase db;
    List<AccountInfo> animes;

    RecyclerView recycleView;
    ScrollView emptyView;

    AnidubDatabase database;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView.LayoutManager mLayoutManager;
    private AnimeListAdapter adapter;

    private int category;

    /**
     * Used as both the page length and the step by which offset moves for each load-more.
     */
    private static final Integer PAGE_SIZE = 10;

    private Integer offset = 0;
    /**
     * 1 while another page may exist; PageLoadTask sets it to 0 when a page comes back empty.
     */
    private int has_more = 1;
    private SharedPreferences prefs;
    private boolean favLocal;
    private ProgressBar progressBar;

    public static CategoryFragment newInstance(int category) {
        CategoryFragment categoryFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("category", category);
        categoryFragment.setArguments(args);
        return categoryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_bmpage, container, false);

        prefs = getActivity().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        favLocal = prefs.getBoolean("fav_local", false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.adRed);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        emptyView = (ScrollView) rootView.findViewById(R.id.empty);
        category = getArguments().getInt("category", 0);

        database = new AnidubDatabase(getActivity());
        db = database.getWritableDatabase();

        animes = new ArrayList<>();
        // The first page is read on the main thread; the empty ArrayList made just above is
        // replaced, and this returned list is what the adapter receives and what later pages are
        // added to.
        animes = database.getFavorites(db, category, PAGE_SIZE, 0);

        recycleView = (RecyclerView) rootView.findViewById(R.id.recycleview);
        recycleView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        recycleView.setLayoutManager(mLayoutManager);

        adapter = new AnimeListAdapter(getActivity(), animes, category, recycleView, favLocal);
        recycleView.setAdapter(adapter);

        // The empty view is set only here, from the first page; later refreshes and loads do not
        // change it.
        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging and clears the shared list before the task runs, so the reload
                // starts again at offset 0.
                offset = 0;
                has_more = 1;
                animes.clear();
                new PageLoadTask().execute();
            }
        });

        adapter.setLoadMoreListener(new ActionCallback() {
            @Override
            public void onAction() {
                if (has_more == 1) {
                    mSwipeRefreshLayout.setRefreshing(true);
                    // Offset goes 0, then 10, then 20 for each successive load-more, while
                    // has_more stays 1.
                    offset += PAGE_SIZE;
                    new PageLoadTask().execute();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public class PageLoadTask extends AsyncTask<String, Void, Integer> {
        private List<AccountInfo> page_animes;

        @Override
        protected Integer doInBackground(String... params) {
            // Runs on a background thread and reads the current offset and the shared db handle.
            page_animes = database.getFavorites(db, category, PAGE_SIZE, offset);
            // Only an empty page stops paging. With 23 favourites the pages hold 10, 10 and 3,
            // then offset 30 returns nothing and has_more becomes 0.
            has_more = (page_animes.size() == 0) ? 0 : 1;
            return has_more;
        }

        @Override
        protected void onPostExecute(Integer result) {

            mSwipeRefreshLayout.setRefreshing(false);
            // Back on the UI thread, the page is appended to the list the adapter shows, and
            // resetLoading is called after every page, including empty ones.
            animes.addAll(page_animes);
            adapter.notifyDataSetChanged();
            adapter.resetLoading();
        }
    }
}
