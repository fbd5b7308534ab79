/*
 * Searches titles on the server for the text typed in the action bar field and shows the results
 * in a paged list, with the stored search history shown until a request starts. onCreate builds
 * the views and adapters, reads the history from the local database, and attaches the Enter-key
 * and load-more listeners. Pressing Enter or calling search clears the results and requests page 1
 * through fetchResults, and load-more requests the following pages for the same query.
 * fetchResults parses each JSON page into ItemDetail entries appended to results, the list the
 * adapter holds, and updates hasMorePages, loadState and page to control further requests. When a
 * response leaves results empty, a not-found view with a random hint fades in while the list fades
 * out.
 */
package com.calvibex.ad.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.AnimeListAdapter2;
import com.calvibex.ad.adapter.SearchHistoryAdapter;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.model.TokenInfo;
import com.calvibex.ad.util.NavigationDrawer;
import com.calvibex.ad.view.AutofitRecyclerView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AppCompatActivity implements AnimeListAdapter2.OnFavoritesChangedListener {

    /**
     * Static, so one generator is shared by all instances. It is used only to pick a not-found
     * hint.
     */
    private static final Random random = new Random();

    /**
     * The list the results adapter was built with. It is cleared and appended to in place, so the
     * adapter shows changes after notifyDataSetChanged.
     */
    private List<ItemDetail> results = new ArrayList<>();
    private List<TokenInfo> history;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Each view gets its own Animation objects, because the list and the not-found view can fade
     * at the same time and each listener is attached to its own animation.
     */
    private Animation fadeOutProgress;
    private Animation fadeInProgress;
    private Animation fadeOutResults;
    private Animation fadeInResults;
    private Animation fadeInNotFound;

    private ProgressBar progressBar;

    private ScrollView notFoundView;
    private TextView notFoundText;
    /**
     * Read from a string array resource. onStart indexes it with random.nextInt(length), which
     * throws IllegalArgumentException if the array is empty.
     */
    private String[] notFoundHints;

    private RecyclerView searchHistory;

    private RecyclerView resultsRecycler;
    private AnimeListAdapter2 resultsAdapter;
    private SearchHistoryAdapter historyAdapter;

    /**
     * The writable database is opened once in onCreate. It is used both to read the history and to
     * insert new queries.
     */
    private AnidubDatabase historyDb;
    private SQLiteDatabase sqliteDb;

    private SharedPreferences prefs;
    private boolean compactStyle, favLocal;

    // 2 while the next page is being loaded
    private int loadState = 0;
    /**
     * The number of the next page load-more will request. A new search fetches page 1 and resets
     * this to 2.
     */
    private int page = 2;

    /**
     * Load-more requests only while this is 1. A page with results sets it to 1; it is set to 0
     * when a request fails or a page comes back empty.
     */
    private int hasMorePages;
    private int animateResults;

    private EditText searchEdit;
    private InputMethodManager inputManager;

    private static final Integer defaultLimit = 20;

    /**
     * The text of the current search, kept so that load-more pages use the same query.
     */
    private String query;
    private Handler handler = new Handler();

    private View gradientShadow;

    /**
     * Starts a new search for newQuery and puts it in the field with the cursor at its end. Unlike
     * the Enter handler in onCreate, it does not save the query to the history database.
     */
    public void search(String newQuery) {
        inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        this.results.clear();
        resultsAdapter.notifyDataSetChanged();
        this.query = newQuery;
        // Resetting page and hasMorePages means no load-more runs until page 1 returns results,
        // and the first one then asks for page 2.
        page = 2;
        hasMorePages = 0;
        searchEdit.setText(this.query);
        searchEdit.setSelection(searchEdit.getText().length());
        String searchUrl = ApiUrls.searchAnime(this.query, 1);
        fetchResults(searchUrl);
    }

    /**
     * Sends one GET request with a new AsyncHttpClient. The handler below updates the views and
     * the shared paging fields when the request starts, fails or succeeds.
     */
    public void fetchResults(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Any request hides the history list for good. Nothing in this class shows it
                // again.
                searchHistory.setVisibility(View.GONE);
                resultsRecycler.setVisibility(View.VISIBLE);
                // Every load except a next-page load, including each new search, shows the
                // progress bar.
                if (loadState == 2) {
                    progressBar.setVisibility(View.GONE);
                } else { progressBar.setVisibility(View.VISIBLE); }
                // A hint is chosen when each request starts, before it is known whether the
                // not-found view will be needed.
                notFoundText.setText(notFoundHints[random.nextInt(notFoundHints.length)]);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { hasMorePages = 0; loadState = 0; progressBar.setVisibility(View.GONE); }

            // A failure with no body, such as a network error, arrives here.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { onFailure(statusCode, headers, (String) null, throwable); }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // If "Response" is missing, getJSONArray throws JSONException and control
                    // jumps to the catch with hasMorePages unchanged. A new search has already set
                    // it to 0.
                    JSONArray jsonArray = response.getJSONArray("Response");
                    // An empty page stops load-more but leaves the results of earlier pages in
                    // place.
                    if(jsonArray.length() == 0) {
                        hasMorePages = 0;
                    } else {
                        hasMorePages = 1;
                        if (results == null) { results = new ArrayList<ItemDetail>(); }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);

                            // Each getJSONObject, getString and getInt call throws JSONException
                            // on a missing key or a wrong type. Items added before the failing one
                            // stay, and the rest of the page is dropped.
                            JSONObject title = jsonObject.getJSONObject("Title");
                            String fullTitleText = title.getString("Full");
                            String russianTitleText = title.getString("Russian");
                            String engTitleText = title.getString("Original");
                            String titleEpisodesText = title.getString("Episodes");

                            JSONObject info = jsonObject.getJSONObject("Information");
                            String yearText = info.getString("Year");
                            String genresText = info.getString("Genres");
                            String countryText = info.getString("Country");
                            String episodesText = info.getString("Episodes");
                            String releaseText = info.getString("Release");
                            String directorText = info.getString("Director");
                            String authorText = info.getString("Author");
                            String studioText = info.getString("Studio");
                            String dubbersText = info.getString("Dubbers");
                            String translatorText = info.getString("Translators");
                            String descriptionText = info.getString("Description");

                            JSONObject rating = jsonObject.getJSONObject("Rating");
                            Integer type = rating.getInt("Type");
                            String votesText = rating.getString("Votes");
                            String ratingText = rating.getString("Grade");

                            ItemDetail detail = new ItemDetail();
                            // optString and optBoolean do not throw, so a missing Id, Adult or
                            // Poster does not drop the item.
                            detail.setId(jsonObject.optString("Id"));
                            detail.setAdult(jsonObject.optBoolean("Adult"));
                            detail.setPoster(jsonObject.optString("Poster"));
                            detail.setFullTitle(fullTitleText);
                            detail.setOriginalTitle(engTitleText);
                            detail.setRussianTitle(russianTitleText);
                            detail.setTitleEpisodes(titleEpisodesText);
                            detail.setRatingType(type);
                            detail.setVotes(votesText);
                            detail.setGrade(ratingText);
                            detail.setGenres(genresText);
                            detail.setYear(yearText);
                            detail.setCountry(countryText);
                            detail.setEpisodes(episodesText);
                            detail.setDubbers(dubbersText);
                            detail.setTranslators(translatorText);
                            detail.setDescription(descriptionText);
                            detail.setRelease(releaseText);
                            detail.setDirector(directorText);
                            detail.setAuthor(authorText);
                            detail.setStudio(studioText);

                            // Items are appended in page order, and the adapter is notified after
                            // the whole page has been parsed.
                            results.add(detail);
                        }
                    }
                } catch (JSONException e) { e.printStackTrace(); }
                // loadState returns to 0 whether or not parsing succeeded, so the next request's
                // onStart shows the progress bar unless load-more sets 2 again.
                if(loadState == 1 || loadState == 2) { loadState = 0; }
                // When animateResults is 1, the list fades in and the flag is cleared when the
                // fade ends. Otherwise the list is shown at once.
                if(animateResults == 1) {
                    resultsRecycler.startAnimation(fadeInResults);
                    fadeInResults.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animateResults = 0;
                            resultsRecycler.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                } else { resultsRecycler.setVisibility(View.VISIBLE); }
                // The spinner fades out after every successful response, even when onStart kept it
                // hidden for a next page. It is set to GONE when the fade ends.
                progressBar.startAnimation(fadeOutProgress);
                fadeOutProgress.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressBar.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                // results holds every page of the current search, so this tests whether anything
                // has been found at all. An empty further page leaves the earlier results showing.
                if (results.size() > 0) {
                    notFoundView.setVisibility(View.GONE);
                    refreshAdapter();
                } else {
                    // The not-found view fades in while the list fades out. Each view's visibility
                    // changes only when its own animation ends.
                    notFoundView.startAnimation(fadeInNotFound);
                    fadeInNotFound.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            notFoundView.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    resultsRecycler.startAnimation(fadeOutResults);
                    fadeOutResults.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            resultsRecycler.setVisibility(View.GONE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    Log.e("RecyclerView", "Failed to fetch data!");
                }
            }

            // Redraws the whole list, then calls resetLoading on the adapter. It is reached only
            // when results is not empty.
            void refreshAdapter() {
                resultsAdapter.notifyDataSetChanged();
                resultsAdapter.resetLoading();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_search);

        prefs = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);

        NavigationDrawer drawerController = new NavigationDrawer();
        drawerController.setup(this, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        Drawable backIcon = getResources().getDrawable(R.drawable.ic_back_material);
        backIcon.setColorFilter(getResources().getColor(R.color.md_grey_700), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        
        gradientShadow = findViewById(R.id.gradientShadow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { gradientShadow.setVisibility(View.GONE); }

        fadeOutProgress = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        fadeInProgress = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);
        fadeOutResults = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        fadeInResults = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);
        fadeInNotFound = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        notFoundView = (ScrollView) findViewById(R.id.not_found);
        notFoundText = (TextView) findViewById(R.id.tvNotFound);
        notFoundHints = getResources().getStringArray(R.array.not_found_array);

        resultsRecycler = (AutofitRecyclerView) findViewById(R.id.recycler_view);
        searchHistory = (RecyclerView) findViewById(R.id.recycler_view_history);

        // Both flags default to false and are read once. They are passed to the results adapter,
        // and compact style also gives the results a vertical LinearLayoutManager; otherwise no
        // layout manager is set on them here.
        compactStyle = prefs.getBoolean("compact_style", false);
        favLocal = prefs.getBoolean("fav_local", false);

        if(compactStyle) {
            layoutManager = new LinearLayoutManager(this);
            resultsRecycler.setLayoutManager(layoutManager);
        }

        // The same field is reused, so from here on layoutManager holds the history list's
        // manager, not the results'.
        layoutManager = new LinearLayoutManager(this);
        searchHistory.setLayoutManager(layoutManager);

        historyDb = new AnidubDatabase(this);

        // The history list comes from the database through the same connection that later receives
        // new queries, and it is passed to SearchHistoryAdapter.
        sqliteDb = historyDb.getWritableDatabase();
        history = new ArrayList<TokenInfo>();
        history = historyDb.getSearchHistory(sqliteDb, 10, 0);
        resultsAdapter = new AnimeListAdapter2(this, results, resultsRecycler, false, compactStyle, favLocal);
        resultsAdapter.setFavoritesListener(this);
        // This activity is registered as the favorites listener, and resultsAdapter shares the
        // results list.
        resultsRecycler.setAdapter(resultsAdapter);
        historyAdapter = new SearchHistoryAdapter(this, history);
        searchHistory.setAdapter(historyAdapter);
        
        getSupportActionBar().setCustomView(R.layout.action_bar_search_layout);
        View actionBar = getSupportActionBar().getCustomView();
        // The custom view is widened to fill the action bar's width.
        actionBar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        searchEdit = ((EditText) actionBar.findViewById(R.id.editText));
        // Enter starts a new search from the field's text. Other keys return false, so the field
        // handles them as usual.
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only the down event is handled, so one press
                // searches once.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                    inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    results.clear();
                    resultsAdapter.notifyDataSetChanged();
                    // String.valueOf turns the field's Editable into a plain String for the query.
                    query = String.valueOf(searchEdit.getText());
                    page = 2;
                    hasMorePages = 0;
                    // Only a non-empty query is saved to history, but an empty query is still sent
                    // to the server.
                    if (query.length() > 0) {
                        historyDb.insertSearchQuery(sqliteDb, query);
                    }
                    String searchUrl = ApiUrls.searchAnime(query, 1);
                    fetchResults(searchUrl);
                    return true;
                }
                return false;
            }
        });

        resultsAdapter.setLoadMoreListener(new ActionCallback() {
            @Override
            public void onAction() {
                // hasMorePages is 1 only after the latest response for this search had items, so
                // load-more stops after an empty page or a failure.
                if(hasMorePages == 1) {
                    // Set before the request, so the progress bar stays hidden while the next
                    // page loads.
                    loadState = 2;
                    // page++ sends the current number and then increments it. For example, the
                    // first load-more of a search asks for page 2 and leaves page at 3.
                    String searchUrl = ApiUrls.searchAnime(query, page++);
                    fetchResults(searchUrl);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow in the toolbar closes this screen.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This is registered with the results adapter in onCreate, but its body is empty, so a change
     * to favorites causes no update here.
     */
    @Override
    public void onFavoritesChanged() {}
}
