/*
 * Shows the account's favourites fetched from the remote API as cards, one page per request, with
 * the stored credentials put into every URL. Page 1 loads when the view is created, load-more asks
 * for nextPage only if the previous load succeeded, and pull-to-refresh clears the list and
 * requests page 1 again. LoadAnimeTask does the request in the background and fills its own list
 * through parseResponse. Its onPostExecute then appends that list on the UI thread and chooses
 * between the list, an error message and the empty view. refreshMode and lastLoadOk are shared
 * between the listeners and the task.
 */
package com.calvibex.ad.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.AnimeCardAdapter;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.util.TouchInterceptor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteListFragment extends Fragment {

    RecyclerView recyclerView;

    private int page;
    private int startPage = 1;
    /**
     * Page number for the next load-more request; it starts at 2 because page 1 loads at creation,
     * and refresh sets it back to 2.
     */
    private int nextPage = 2;
    private AnimeCardAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private Boolean authSuccess;

    private TextView errorText;
    private ProgressBar progressBar;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Added to the list while a refresh runs and removed in onPostExecute when refreshMode is 1 or
     * 2.
     */
    private RecyclerView.OnItemTouchListener scrollListener = new TouchInterceptor();

    private String user, password, hash;

    /**
     * 0 for the first load (centre progress bar), 1 for pull-to-refresh and 2 for load-more (swipe
     * spinner); onPostExecute sets it back to 0.
     */
    private int refreshMode = 0;

    /**
     * 1 after a request that returned and parsed with items; 0 after a failed request, an empty
     * page or a JSON error, which also blocks any further load-more.
     */
    private int lastLoadOk;

    // The load in flight; a pull-to-refresh cancels it, so its page doesn't join the new list.
    private LoadAnimeTask loadTask;

    ScrollView emptyView;

    private List<ItemDetail> animes = new ArrayList<>();

    private SharedPreferences prefs;

    private int category;

    public static RemoteListFragment newInstance(int category) {
        RemoteListFragment remoteListFragment = new RemoteListFragment();
        Bundle args = new Bundle();
        args.putInt("category", category);
        remoteListFragment.setArguments(args);
        return remoteListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bmpage, container, false);

        prefs = getActivity().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        user = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        hash = prefs.getString("acc_hash", "");
        authSuccess = prefs.getBoolean("success_auth", false);

        // The list is a field, so it outlives a recreated view, and clearing it keeps the new
        // first load from adding duplicates.
        animes.clear();

        category = getArguments().getInt("category", 0);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.adRed);
        emptyView = (ScrollView) rootView.findViewById(R.id.empty);
        errorText = (TextView) rootView.findViewById(R.id.error_text);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleview);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AnimeCardAdapter(getActivity(), animes, recyclerView, true, true, category);
        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMode = 1;
                nextPage = 2;
                recyclerView.addOnItemTouchListener(scrollListener);
                animes.clear();
                adapter.notifyDataSetChanged();
                // onCreateView always starts a task before the refresh listener can fire, so
                // loadTask is never null here; cancel(false) lets the background work finish but
                // skips its onPostExecute.
                loadTask.cancel(false);
                loadTask = (LoadAnimeTask) new LoadAnimeTask().execute(ApiUrls.getFavorites(1, user, password, hash));
            }
        });

        adapter.setLoadMoreListener(new ActionCallback() {
            @Override
            public void onAction() {
                refreshMode = 2;
                if (lastLoadOk == 1) {
                    // After creation the first load-more requests page 2 and leaves nextPage at 3.
                    // When lastLoadOk is 0 nothing is requested, though refreshMode is still set
                    // to 2.
                    loadTask = (LoadAnimeTask) new LoadAnimeTask().execute(ApiUrls.getFavorites(nextPage++, user, password, hash));
                }
            }
        });

        loadTask = (LoadAnimeTask) new LoadAnimeTask().execute(ApiUrls.getFavorites(1, user, password, hash));
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public class LoadAnimeTask extends AsyncTask<String, Void, Integer> {

        private List<ItemDetail> loaded = new ArrayList<>();

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Element 1 of the returned array is used as the response body; a null result
                // becomes a NullPointerException that is caught below and marks the load as
                // failed.
                String responce = AppUtils.sendHttpRequest(true, params[0], "GET", null)[1];
                // Set before parsing because parseResponse lowers it to 0 on an empty page or bad
                // JSON.
                lastLoadOk = 1;
                parseResponse(responce, loaded);
            } catch (NullPointerException e) {
                lastLoadOk = 0;
            }
            return lastLoadOk;
        }

        @Override
        protected void onPreExecute() {
            // The first load shows the centre progress bar; refresh and load-more show the swipe
            // spinner instead.
            if (refreshMode != 1 && refreshMode != 2) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                refreshLayout.setRefreshing(true);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            if ((refreshMode == 1) || (refreshMode == 2)) {
                refreshMode = 0;
                recyclerView.removeOnItemTouchListener(scrollListener);
            }
            refreshLayout.setRefreshing(false);

            // On failure loaded is empty, or holds only the items parsed before a JSON error.
            animes.addAll(loaded);

            if (page == 1) {
                page = 0;
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);

            // Items present show the list; no items with a failed login show the sync error text;
            // no items otherwise show the plain empty view.
            if (animes.size() > 0) {
                emptyView.setVisibility(View.GONE);
                refreshAdapter();
            } else if (authSuccess == false){
                errorText.setText("Невозможно синхронизировать список избранных");
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }

        public void refreshAdapter() {
            adapter.notifyDataSetChanged();
            adapter.resetLoading();
        }
    }

    /**
     * Expects a top-level "Responce" object holding an "Anime" array, where every entry needs
     * Image.Url, the Information fields and the Rating fields. A missing nested key throws
     * JSONException, which sets lastLoadOk to 0 and keeps the entries already added.
     */
    private void parseResponse(String response, List<ItemDetail> animes) {

        JSONObject responseObject = null;
        JSONArray animeArray;
        try {
            responseObject = (new JSONObject(response)).getJSONObject("Responce");
            animeArray = responseObject.optJSONArray("Anime");

            if (animes == null) {
                animes = new ArrayList<>();
            }
            // An empty page marks the end of the list, so load-more stops requesting further
            // pages.
            if (animeArray.length() == 0) {
                lastLoadOk = 0;
            }

            for (int i = 0; i < animeArray.length(); i++) {
                JSONObject animeJson = animeArray.optJSONObject(i);
                String image = animeJson.getJSONObject("Image").getString("Url");
                JSONObject information = animeJson.getJSONObject("Information");
                String year = information.getString("Year");
                String genre = information.getString("Genre");
                String country = information.getString("Country");
                String episodes = information.getString("Episodes");
                String duber = information.getString("Duber");
                JSONObject rating = animeJson.getJSONObject("Rating");
                String vote = rating.getString("Votes");
                String grade = rating.getString("Grade");
                ItemDetail itemDetail = new ItemDetail();
                // Id and Title use optString, which gives an empty string when the key is missing
                // instead of throwing.
                itemDetail.setId(animeJson.optString("Id"));
                itemDetail.setTitle(animeJson.optString("Title"));
                itemDetail.setGenre(genre);
                itemDetail.setVotes(vote);
                itemDetail.setGrade(grade);
                itemDetail.setImage(image);
                itemDetail.setYear(year);
                itemDetail.setCountry(country);
                itemDetail.setEpisodes(episodes);
                itemDetail.setDuber(duber);
                animes.add(itemDetail);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            lastLoadOk = 0;
        }
    }
}
