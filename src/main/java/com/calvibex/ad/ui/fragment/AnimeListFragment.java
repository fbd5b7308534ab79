/*
 * Shows a list of titles for one filter chosen through fragment arguments, loading pages from the
 * anime-list endpoint and appending the parsed entries to a shared items list. onCreateView builds
 * the views and one RequestParams object holding the filter's keys, then starts the first fetch.
 * Retry, pull-to-refresh and scroll-to-bottom all reuse that params object and call fetchList,
 * changing only the page number. The fields refreshMode, loadState, page and revealPending carry
 * state between these triggers and the HTTP callbacks, which decide which spinner to show and
 * whether more pages may be requested.
 */
package com.calvibex.ad.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.AnimeListAdapter2;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.ui.activity.Main;
import com.calvibex.ad.util.TouchInterceptor;
import com.calvibex.ad.view.AutofitRecyclerView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimeListFragment extends Fragment implements AnimeListAdapter2.OnFavoritesChangedListener {
    private static final Integer DEFAULT_PAGE_SIZE = 20;

    /**
     * Filter code from the arguments; the switch in onCreateView maps it to request keys, and any
     * unlisted value is rewritten to 1.
     */
    private int filter;

    /**
     * Search text sent as xfsearch for filters 4, 5 and 6.
     */
    private String query;
    private Boolean paginated;

    /**
     * When 1, the next successful load fades the list in; it is set by the retry button and
     * cleared once that fade ends.
     */
    private int revealPending;
    private boolean compactStyle;
    private boolean favLocal;

    //Fetching
    private int refreshMode = 0;
    /**
     * 1 while a request is in flight or more pages may exist; 0 after a failure or an empty page,
     * which stops further load-more requests until a new fetch starts.
     */
    private int loadState;
    /**
     * Next page number for load-more; page 1 is always requested explicitly, so this starts at 2
     * and is reset to 2 on retry and refresh.
     */
    private int page = 2;
    SharedPreferences prefs;
    private String accountUser;
    private String accountPassword;

    //Views
    private AnimeListAdapter2 adapter;
    private RecyclerView recycler;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Added to the list when a pull-to-refresh starts and removed when that request succeeds or
     * fails.
     */
    private RecyclerView.OnItemTouchListener scrollListener = new TouchInterceptor();
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private RelativeLayout noConnectLayout;
    private Button retryButton;

    //Animation
    private Animation
            progressFadeOut,
            progressFadeIn,

            listFadeOut,
            listFadeIn,

            noConnectFadeIn;

    /**
     * Parsed entries, handed to the adapter; new pages are appended and retry or refresh clears it
     * first.
     */
    private List<ItemDetail> items = new ArrayList<>();

    /**
     * Reads preferences and arguments, builds the views and adapter, fills the shared request
     * parameters for the filter and fires the first request with refreshMode 0, so the centre
     * progress bar is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.fragment_anime, container, false);

        query = "";

        prefs = getActivity().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        accountUser = prefs.getString("acc_user", "");
        accountPassword = prefs.getString("acc_password", "");

        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            filter = args.getInt("filter");
            query = args.getString("query");
        }

        //Loading animation
        progressFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_300);
        progressFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_300);
        listFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_300);
        listFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_300);
        noConnectFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_300);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noConnectLayout = (RelativeLayout) view.findViewById(R.id.no_connect);
        retryButton = (Button) view.findViewById(R.id.rButton);
        //Start list of results
        final RequestParams params = new RequestParams();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads page 1 with this list's parameters. revealPending makes the list
                // fade in once data arrives, and refreshMode 0 brings back the centre progress
                // bar.
                items.clear();
                revealPending = 1;
                refreshMode = 0;
                page = 2;

                noConnectLayout.setVisibility(View.GONE);
                params.put("page", 1);
                fetchList(ApiUrls.getAnimeList(), params);
            }
        });

        //Views
        compactStyle = prefs.getBoolean("compact_style", false);
        favLocal = prefs.getBoolean("fav_local", false);
        // In compact style a LinearLayoutManager is set here; otherwise the view keeps its own
        // layout manager.
        if (!compactStyle) {
                recycler = (AutofitRecyclerView) view.findViewById(R.id.recycler_view);
        } else {
                recycler = (RecyclerView) view.findViewById(R.id.recycler_view);
                layoutManager = new LinearLayoutManager(getActivity());
                recycler.setLayoutManager(layoutManager);
        }
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.adRed);
        adapter = new AnimeListAdapter2(getActivity(), items, recycler, false, compactStyle, favLocal);
        adapter.setFavoritesListener(this);
        recycler.setAdapter(adapter);
        // The scroll listener below relies on the list's layout manager being a
        // LinearLayoutManager or a subclass of it.
        final LinearLayoutManager linearManager = (LinearLayoutManager) recycler.getLayoutManager();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pull-to-refresh is enabled only while the first item is fully visible. This is
                // re-checked on every scroll event.
                swipeRefresh.setEnabled(linearManager.findFirstCompletelyVisibleItemPosition() == 0);
            }
        });

        //All list
        switch (filter) {
            case 1:
                paginated = false;
                params.put("page", 1);
                break;

            //Search
            case 4:
                paginated = false;
                params.put("xfsearch", query);
                params.put("page", 1);
                break;
            case 5:
                paginated = false;
                params.put("xfsearch", query);
                params.put("page", 1);
                break;
            case 6:
                paginated = false;
                params.put("xfsearch", query);
                params.put("page", 1);
                break;

            //Ongoing list
            case 8:
                paginated = false;
                params.put("category", "anime_tv/anime_ongoing");
                params.put("page", 1);
                break;
            case 31:
                paginated = false;
                params.put("category", "anons_ongoing");
                params.put("page", 1);
                break;

            //Anime movie list
            case 9:
                paginated = false;
                params.put("category", "anime_movie");
                params.put("page", 1);
                break;

            //Ova list
            case 10:
                paginated = false;
                params.put("category", "anime_ova");
                params.put("page", 1);
                break;

            //Full list
            case 14:
                paginated = false;
                params.put("category", "anime_tv/full");
                params.put("page", 1);
                break;

            case 11:
                paginated = false;
                params.put("category", "dorama");
                params.put("page", 1);
                break;
            case 13:
                paginated = false;
                params.put("category", "podcasts");
                params.put("page", 1);
                break;

            //All list
            default:
                filter = 1;
                paginated = false;
                params.put("page", 1);
                break;
        }

        //Fetch data
        fetchList(ApiUrls.getAnimeList(), params);

        //onRefresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshMode 1 makes onStart show the swipe spinner instead of the centre bar;
                // items are cleared so page 1 replaces the list rather than being appended.
                refreshMode = 1;
                page = 2;
                recycler.addOnItemTouchListener(scrollListener);
                items.clear();

                //Fetch data
                params.put("page", 1);
                fetchList(ApiUrls.getAnimeList(), params);
            }
        });

        //onScrollToBottom
        adapter.setLoadMoreListener(new ActionCallback() {
            @Override
            public void onAction() {
                // page++ sends the current value and then increments, so the first load-more asks
                // for page 2 and leaves page at 3, the next asks for 3, and so on. Requests are
                // made only while loadState is 1.
                refreshMode = 2;
                if (loadState == 1) {
                    params.put("page", page++);
                    fetchList(ApiUrls.getAnimeList(), params);
                }
            }
        });

    return view;
    }

    /**
     * Requires the hosting context to be a Main activity; the cast fails otherwise.
     */
    @Override
    public void onFavoritesChanged() {
        ((Main) getContext()).updateFavoritesBadge();
    }

    /**
     * Posts params to url with a new client on each call, following redirects and timing out after
     * 10 seconds; the handler updates the shared fields and views when the request ends.
     */
    public void fetchList(String url, RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setEnableRedirects(true);
        client.setTimeout(10000);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // Mode 0 (first load or retry) uses the centre progress bar; refresh and load-more
                // use the swipe spinner. loadState becomes 1 so load-more is allowed while this
                // request runs.
                if (refreshMode != 1 && refreshMode != 2) {
                    progressBar.setVisibility(View.VISIBLE);
                } else swipeRefresh.setRefreshing(true);

                loadState = 1;
            }

            // Called only after a success that left items non-empty, so the adapter redraws and
            // its loading flag is reset for the next scroll to the bottom.
            void refreshAdapter() {
                adapter.notifyDataSetChanged();
                adapter.resetLoading();
            }

            // Failure with a JSON body: stops both spinners, hides the list and shows the
            // no-connection layout whose button retries. loadState 0 blocks load-more until a new
            // fetch starts.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeRefresh.setRefreshing(false);
                recycler.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noConnectLayout.setVisibility(View.VISIBLE);
                recycler.removeOnItemTouchListener(scrollListener);

                loadState = 0;
            }

            // Same handling as the JSON failure, for responses whose body is plain text.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                swipeRefresh.setRefreshing(false);
                recycler.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noConnectLayout.setVisibility(View.VISIBLE);
                recycler.removeOnItemTouchListener(scrollListener);

                loadState = 0;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The body must hold a "Response" array; if it is missing, the JSONException
                    // is caught below and no items are added.
                    JSONArray entries = response.getJSONArray("Response");
                    if (entries.length() == 0) {
                        // An empty page means the end of the list, so load-more stops; existing
                        // items stay.
                        loadState = 0;
                    } else {
                        if (items == null) {
                            items = new ArrayList<>();
                        }

                        // Each entry must contain Title, Information and Rating objects with every
                        // field read here; a missing one throws, ending the loop and keeping the
                        // entries already added.
                        for (int index = 0; index < entries.length(); index++) {
                            JSONObject entry = entries.optJSONObject(index);
                            JSONObject title = entry.getJSONObject("Title");
                            String full = title.getString("Full");
                            String russian = title.getString("Russian");
                            String original = title.getString("Original");
                            String titleEpisodes = title.getString("Episodes");

                            JSONObject info = entry.getJSONObject("Information");
                            String year = info.getString("Year");
                            String genres = info.getString("Genres");
                            String country = info.getString("Country");
                            String episodes = info.getString("Episodes");
                            String release = info.getString("Release");
                            String director = info.getString("Director");
                            String author = info.getString("Author");
                            String studio = info.getString("Studio");
                            String dubbers = info.getString("Dubbers");
                            String translators = info.getString("Translators");
                            String description = info.getString("Description");

                            JSONObject rating = entry.getJSONObject("Rating");
                            Integer type = rating.getInt("Type");
                            String votes = rating.getString("Votes");
                            String grade = rating.getString("Grade");

                            ItemDetail detail = new ItemDetail();
                            // Id, Adult and Poster use opt reads, so a missing value gives an
                            // empty string or false instead of throwing.
                            detail.setId(entry.optString("Id"));
                            detail.setAdult(entry.optBoolean("Adult"));
                            detail.setPoster(entry.optString("Poster"));
                            detail.setTitleFull(full);
                            detail.setTitleOriginal(original);
                            detail.setTitleRussian(russian);
                            detail.setTitleEpisodes(titleEpisodes);
                            detail.setRatingType(type);
                            detail.setVotes(votes);
                            detail.setGrade(grade);
                            detail.setGenres(genres);
                            detail.setYear(year);
                            detail.setCountry(country);
                            detail.setEpisodes(episodes);
                            detail.setDubbers(dubbers);
                            detail.setTranslators(translators);
                            detail.setDescription(description);
                            detail.setRelease(release);
                            detail.setDirector(director);
                            detail.setAuthor(author);
                            detail.setStudio(studio);

                            items.add(detail);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // After a refresh or load-more, the mode returns to 0 so the next fetch without a
                // mode change shows the centre bar, and the touch listener added on refresh is
                // removed.
                if (refreshMode == 1 || refreshMode == 2) {
                    refreshMode = 0;
                    recycler.removeOnItemTouchListener(scrollListener);
                }
                swipeRefresh.setRefreshing(false);

                // After a retry the list was hidden by the failure handler, so it is faded in and
                // made visible when the animation ends; otherwise it is shown at once.
                if (revealPending == 1) {
                    recycler.startAnimation(listFadeIn);
                    listFadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            revealPending = 0;
                            recycler.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else recycler.setVisibility(View.VISIBLE);

                // The centre progress bar is faded out and hidden on every success, even when the
                // swipe spinner was the one showing.
                progressBar.startAnimation(progressFadeOut);
                progressFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // With at least one item, the no-connection layout is hidden and the adapter
                // refreshed; an empty list after success is treated like a failure visually,
                // fading in the no-connection layout and fading out the list.
                if (items.size() > 0) {
                    noConnectLayout.setVisibility(View.GONE);
                    refreshAdapter();
                } else {
                    noConnectLayout.startAnimation(noConnectFadeIn);
                    noConnectFadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            noConnectLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    recycler.startAnimation(listFadeOut);
                    listFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            recycler.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    Log.e("RecyclerView", "Failed to fetch data!");
                }
            }
        });
    }
}
