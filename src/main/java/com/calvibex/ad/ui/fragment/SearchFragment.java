/*
 * Builds a filtered anime search from spinner and multi-select choices and sends it as a POST to
 * ApiUrls.getFilteredAnime along with the stored account values. Pressing search fills requestUrl
 * and requestParams, hides the filter panel and starts a SearchTask. The adapter's load-more
 * callback reuses requestParams with a growing page number. Each SearchTask parses on a background
 * thread into its own list, then appends it in onPostExecute to items, the list the adapter shows.
 * loadMode chooses which progress indicator appears, and loadState decides whether another page
 * may be requested.
 */
package com.calvibex.ad.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.AnimeListAdapter2;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.view.AutofitRecyclerView;
import com.calvibex.ad.view.MultiSelectSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends android.support.v4.app.Fragment
        implements com.calvibex.ad.adapter.AnimeListAdapter2.OnFavoritesChangedListener, com.calvibex.ad.view.MultiSelectSpinner.OnSelectionListener {

    // UI references.
    private Spinner studioSpinner, categorySpinner,
            yearSpinner, sortSpinner, episodesSpinner;

    /**
     * Always set to true in onCreateView, so the ad space is always hidden.
     */
    private boolean hideAd;

    /**
     * 0 shows the central progress bar for a fresh search, while 1 or 2 show the swipe indicator
     * instead; load-more sets 2 and onPostExecute sets it back to 0.
     */
    private int loadMode = 0;
    /**
     * The first request carries no page parameter, so the first load-more asks for page 2, then 3
     * and so on.
     */
    private int pageNumber = 2;

    private String dubberValue;
    private String studioValue;
    private String categoryValue;
    private String yearValue;
    private Button searchButton;
    private List<ItemDetail> items = new ArrayList<>();
    private int pendingRefresh;
    /**
     * Holds the value reported by a MultiSelectSpinner until onTypeSelected says which filter it
     * belongs to.
     */
    private String pendingValue;
    private MultiSelectSpinner genreFilter, dubberFilter;
    private String genreValue;
    private String sortValue;
    private String episodesValue;
    private RelativeLayout searchParams;
    private FrameLayout resultsContainer;
    private ScrollView errorView;
    /**
     * Kept after the search button builds them, so load-more can repeat the same request with a
     * page parameter appended.
     */
    private String requestUrl;
    private String requestParams;
    private String userId;
    private String accPassword;
    private String accHash;
    private boolean favLocal;
    private boolean compactStyle;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private AnimeListAdapter2 adapter;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private SharedPreferences prefs;
    /**
     * Set to 1 once a response arrives and lowered to 0 when the Response array is empty or a
     * NullPointerException occurs. It is written on the task's background thread and read by
     * load-more.
     */
    private int loadState;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_full, container, false);

        new HashMap<>().put("section", "Фильтр");

        prefs = getActivity().
                getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);

        prefs.getBoolean("privileged_user", false);

        hideAd = true;

        Space space = (Space) view.findViewById(R.id.spaceAd);

        if (hideAd) {

            space.setVisibility(View.GONE);

        }

        // Empty strings when no account is stored; these values are sent as user_id, user_password
        // and user_hash with every search.
        userId = prefs.getString("acc_user", "");

        accPassword = prefs.getString("acc_password", "");

        accHash = prefs.getString("acc_hash", "");

        compactStyle = prefs.getBoolean("compact_style", false);

        favLocal = prefs.getBoolean("fav_local", false);

        // The non-compact layout expects recycler_view to be an AutofitRecyclerView and sets no
        // layout manager here, while compact style uses a single-column LinearLayoutManager.
        if (!compactStyle) {

            recyclerView = (AutofitRecyclerView) view.findViewById(R.id.recycler_view);

        } else {

            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

            layoutManager = new LinearLayoutManager(getActivity());

            recyclerView.setLayoutManager(layoutManager);

        }

        // The adapter receives items itself, so results must be appended to this list in place.
        adapter = new AnimeListAdapter2(getActivity(), items, recyclerView, true, compactStyle, favLocal);

        adapter.setFavoritesListener(this);

        recyclerView.setAdapter(adapter);

        searchParams = (RelativeLayout) view.findViewById(R.id.searchparam);

        resultsContainer = (FrameLayout) view.findViewById(R.id.results);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        swipeRefresh.setColorSchemeResources(R.color.adRed);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        errorView = (ScrollView) view.findViewById(R.id.error);

        adapter.setLoadMoreListener(new ActionCallback() {
            // Requests the next page while the previous request returned results
            @Override
            public void onAction() {

                loadMode = 2;

                if (loadState == 1) {

                    // The post-increment sends the current number, for example page=2, and leaves
                    // 3 for the next call even if this request returns nothing.
                    new SearchTask().execute(requestUrl,
                            requestParams + "&page=" + pageNumber++);

                }

            }

        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Pulling to refresh only clears its indicator and does not reload anything.
                swipeRefresh.setRefreshing(false);

            }
        });

        String[] genresArray = getResources().getStringArray(R.array.genres);

        String[] dubbersArray = getResources().getStringArray(R.array.dubbers);

        ArrayAdapter<CharSequence> studioAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.studio, R.layout.search_spinner_item);

        studioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.category, R.layout.search_spinner_item);

        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Index-aligned with the entries of R.array.category: the spinner position picks the value
        // sent as category, so both must keep the same order and count, with position 0 sending an
        // empty value.
        final String categories[] = {"", "2", "16", "14", "10", "11", "13", "3", "4", "5", "9", "6", "7", "8", "15"};

        ArrayAdapter<CharSequence> yearAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.yearssrch, R.layout.search_spinner_item);

        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.sort, R.layout.search_spinner_item);

        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Same position mapping for R.array.sort; position 0 sends an empty news_sort_by.
        final String sortBy[] = {"", "rating", "year", "comm_num"};

        ArrayAdapter<CharSequence> episodesAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.series, R.layout.search_spinner_item);

        episodesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Position mapping for R.array.series, sent as cnt_series; position 0 sends an empty
        // value.
        final String episodesCount[] = {"", "1", "2", "3", "4"};

        genreFilter = (MultiSelectSpinner) view.findViewById(R.id.genre);

        genreFilter.setItems(genresArray);

        // Starts with nothing selected, so genreValue stays null until a selection is reported,
        // and the search button turns null into an empty string.
        genreFilter.setSelection(new int[]{});

        genreFilter.setListener(this);

        genreFilter.setTitle(getString(R.string.select_genre));

        // Types 1 and 2 are the values onTypeSelected receives to route pendingValue to genreValue
        // or dubberValue.
        genreFilter.setType(1);

        dubberFilter = (MultiSelectSpinner) view.findViewById(R.id.dubber);

        dubberFilter.setItems(dubbersArray);

        dubberFilter.setSelection(new int[]{});

        dubberFilter.setListener(this);

        dubberFilter.setTitle(getString(R.string.select_dubber));

        dubberFilter.setType(2);

        studioSpinner = (Spinner) view.findViewById(R.id.studio);

        studioSpinner.setAdapter(studioAdapter);

        studioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v,
                                       final int pos, final long id) {

                // Studio and year send the display text of the chosen entry itself rather than a
                // mapped code.
                final String[] studios = getResources().getStringArray(R.array.studio);

                studioValue = studios[pos];

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }

        });

        categorySpinner = (Spinner) view.findViewById(R.id.category);

        categorySpinner.setAdapter(categoryAdapter);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v,
                                       final int pos, final long id) {

                categoryValue = categories[pos];

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }

        });


        yearSpinner = (Spinner) view.findViewById(R.id.year);

        yearSpinner.setAdapter(yearAdapter);

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v,
                                       final int pos, final long id) {

                final String[] years = getResources().getStringArray(R.array.yearssrch);

                yearValue = years[pos];

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }

        });

        sortSpinner = (Spinner) view.findViewById(R.id.sort);

        sortSpinner.setAdapter(sortAdapter);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v,
                                       final int pos, final long id) {

                sortValue = sortBy[pos];

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }

        });

        episodesSpinner = (Spinner) view.findViewById(R.id.episodes);

        episodesSpinner.setAdapter(episodesAdapter);

        episodesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View v,
                                       final int pos, final long id) {

                episodesValue = episodesCount[pos];

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }

        });

        searchButton = (Button) view.findViewById(R.id.search);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (genreValue == null) genreValue = "";

                if (dubberValue == null) dubberValue = "";

                // The literal entry Не важно in the studio and year arrays is sent as an empty
                // value instead of its text.
                if (studioValue.equals("Не важно")) studioValue = "";

                if (yearValue.equals("Не важно")) yearValue = "";

                requestUrl = ApiUrls.getFilteredAnime();

                // Every value is URL-encoded before formatting, so characters such as & or =
                // inside a value cannot split the body into extra parameters.
                requestParams = String.format("genre=%s&dubber=%s&year=%s" +
                                "&studio=%s&news_sort_by=%s&category=%s&cnt_series=%s" +
                                "&user_id=%s&user_password=%s&user_hash=%s",
                        AppUtils.DeleteRequestTask.urlEncode(genreValue),
                        AppUtils.DeleteRequestTask.urlEncode(dubberValue),
                        AppUtils.DeleteRequestTask.urlEncode(yearValue),
                        AppUtils.DeleteRequestTask.urlEncode(studioValue),
                        AppUtils.DeleteRequestTask.urlEncode(sortValue),
                        AppUtils.DeleteRequestTask.urlEncode(categoryValue),
                        AppUtils.DeleteRequestTask.urlEncode(episodesValue),
                        AppUtils.DeleteRequestTask.urlEncode(userId),
                        AppUtils.DeleteRequestTask.urlEncode(accPassword),
                        AppUtils.DeleteRequestTask.urlEncode(accHash));

                startSearch();

            }
        });

        return view;

    }

    public void startSearch() {

        // The filter panel is hidden and the results area shown before the request starts.
        searchParams.setVisibility(View.GONE);

        resultsContainer.setVisibility(View.VISIBLE);

        new SearchTask().execute(requestUrl, requestParams);

    }

    /**
     * Appends one ItemDetail per element of the Response array to the given list. Title,
     * Information and Rating and their fields are read with get methods, so a missing one throws a
     * JSONException; it is caught below, ending the loop with the items added so far kept. Id,
     * Adult and Poster use opt methods and fall back to defaults. A missing Response array leaves
     * entriesArray null, and the NullPointerException from length() leaves this method for
     * SearchTask's catch.
     */
    private void parseResponse(String jsonDataString, List<ItemDetail> items) {

        JSONArray entriesArray = null;

        try {

            JSONObject jsonData = new JSONObject(jsonDataString);

            entriesArray = jsonData.optJSONArray("Response");

            if (entriesArray.length() == 0) {

                // An empty page sets loadState to 0, which stops further load-more requests.
                loadState = 0;

                return;

            }

            if (items == null) {

                items = new ArrayList<>();

            }

            for (int i = 0; i < entriesArray.length(); i++) {

                JSONObject currentObj = entriesArray.optJSONObject(i);

                // Get the JSON object representing the title
                JSONObject title = currentObj.getJSONObject("Title");

                String full = title.getString("Full");

                String russian = title.getString("Russian");

                String original = title.getString("Original");

                String titleEpisodes = title.getString("Episodes");

                // Get the JSON object representing the information
                JSONObject information = currentObj.getJSONObject("Information");

                String year = information.getString("Year");

                String genres = information.getString("Genres");

                String country = information.getString("Country");

                String episodes = information.getString("Episodes");

                String release = information.getString("Release");

                String director = information.getString("Director");

                String author = information.getString("Author");

                String studio = information.getString("Studio");

                String dubbers = information.getString("Dubbers");

                String translators = information.getString("Translators");

                String description = information.getString("Description");

                // Get the JSON object representing the rating
                JSONObject rating = currentObj.getJSONObject("Rating");

                // Type is the only numeric field; org.json's getInt also accepts a numeric string.
                Integer type = rating.getInt("Type");

                String votes = rating.getString("Votes");

                String grade = rating.getString("Grade");

                ItemDetail item = new ItemDetail();

                item.setId(currentObj.optString("Id"));

                item.setAdult(currentObj.optBoolean("Adult"));

                item.setPoster(currentObj.optString("Poster"));

                item.setFullTitle(full);

                item.setOriginalTitle(original);

                item.setRussianTitle(russian);

                item.setEpisodes(titleEpisodes);

                item.setType(type);

                item.setVotes(votes);

                item.setGrade(grade);

                item.setGenres(genres);

                item.setYear(year);

                item.setCountry(country);

                item.setEpisodesInfo(episodes);

                item.setDubbers(dubbers);

                item.setTranslators(translators);

                item.setDescription(description);

                item.setRelease(release);

                item.setDirector(director);

                item.setAuthor(author);

                item.setStudio(studio);

// Adding item to feed
                items.add(item);

            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    @Override
    public void onValueSelected(String value) {

        // Only stores the value; onTypeSelected must follow for it to reach a filter field.
        pendingValue = value;

    }

    @Override
    public void onFavoritesChanged() {
    }

    @Override
    public void onTypeSelected(Integer filter) {

        // Copies whatever pendingValue holds, so onValueSelected must run first for the same
        // selection; other type numbers are ignored.
        if (filter == 1) {

            genreValue = pendingValue;

        } else if (filter == 2) {

            dubberValue = pendingValue;

        }

    }

    public class SearchTask extends AsyncTask<String, Void, Integer> {

        /**
         * Filled on the background thread and merged into items only in onPostExecute, so the
         * adapter's list is changed only on the UI thread.
         */
        private List<ItemDetail> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {

            if (loadMode == 1 || loadMode == 2) {

                swipeRefresh.setRefreshing(true);

            } else {

                progressBar.setVisibility(View.VISIBLE);

            }

        }

        @Override
        protected Integer doInBackground(String... paramsArray) {

            String responseJson = null;
            String[] responseParts = null;

            try {

                // paramsArray[0] is the URL and paramsArray[1] the form body; the second element
                // of the returned array is treated as the JSON text.
                responseParts = AppUtils.sendHttpRequest(true, paramsArray[0],
                        "POST", paramsArray[1]);

                responseJson = responseParts[1];

                // Set before parsing so that any response leaves 1 unless parseResponse lowers it
                // for an empty array.
                loadState = 1;

                parseResponse(responseJson, loaded);

            } catch (NullPointerException e) {

                // A null result from sendHttpRequest or a missing Response array lands here and
                // stops paging.
                loadState = 0;

            }

            return loadState;

        }

        public void showResults() {

            // Runs after items has grown, so the adapter redraws with the new page before
            // resetLoading is called.
            adapter.notifyDataSetChanged();

            adapter.resetLoading();

        }

        @Override
        protected void onPostExecute(Integer result) {

            if (loadMode == 1 || loadMode == 2) {
                loadMode = 0;
            }

            swipeRefresh.setRefreshing(false);

            items.addAll(loaded);

            // Both branches show the list; the only difference is that a pending flag of 1 is
            // cleared.
            if (pendingRefresh == 1) {

                pendingRefresh = 0;

                recyclerView.setVisibility(View.VISIBLE);

            } else {

                recyclerView.setVisibility(View.VISIBLE);

            }

            progressBar.setVisibility(View.GONE);

            // The check uses the accumulated items, so an empty later page keeps earlier results
            // visible and the error view appears only when nothing has been found at all.
            if (items.size() > 0) {

                errorView.setVisibility(View.GONE);

                showResults();

            } else {

                errorView.setVisibility(View.VISIBLE);

                recyclerView.setVisibility(View.GONE);

            }

        }

    }

}
