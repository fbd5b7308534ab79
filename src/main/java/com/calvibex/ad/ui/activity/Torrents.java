/*
 * Searches with the title passed in the intent, using the URL ApiUrls.searchTorrents builds, and
 * shows the hits in a grid, or a random "not found" message when there are none. onCreate sets up
 * the toolbar, the fade animations and an adapter over the shared torrents list, then starts one
 * SearchTask with the URL-encoded title. The task fetches and parses on a background thread into
 * its own found list. showResults then appends that list to torrents on the main thread, notifies
 * the adapter and fades the progress bar, list and not-found views. fetchStatus is written during
 * the background work and returned as the task's result.
 */
package com.calvibex.ad.ui.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.TorrentAdapter;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.SeriesItem;
import com.calvibex.ad.view.AutofitRecyclerView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Torrents extends AppCompatActivity {

    private static final Random random = new Random();
    /**
     * Set to 1 once the request returns, and to 0 when the response array is empty or a
     * NullPointerException occurs; fetch returns it.
     */
    private int fetchStatus;
    private String[] notFoundMessages;
    private Animation progressFadeOut, progressFadeIn;
    private Animation listFadeOut, listFadeIn;
    private Animation notFoundFadeIn;
    /**
     * Read by showResults: 1 makes the list fade in, and the value returns to 0 when that fade
     * ends. With the default 0, the list is shown at once.
     */
    private int resultsFadePending;
    /**
     * showResults resets the values 1 and 2 to 0.
     */
    private int searchMode = 0;
    private int initialMode = 2;
    private String searchTitle;
    private TorrentAdapter adapter;
    private RelativeLayout notFoundLayout;
    private TextView toolbarTitle;
    private ProgressBar progressBar;
    private AutofitRecyclerView recyclerView;
    /**
     * The list the adapter displays. Items are appended to it only in showResults, on the main
     * thread.
     */
    private List<SeriesItem> torrents = new ArrayList<>();
    private View gradientShadow;
    private TextView notFoundText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_torrents);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The second setSupportActionBar replaces the first, so activity_main_toolbar becomes the
        // action bar and supplies the title view.
        toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Drawable backIcon = getResources().getDrawable(R.drawable.ic_back_material);
        backIcon.setColorFilter(getResources().getColor(R.color.md_white_1000),
                PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        toolbarTitle.setText("Поиск по трекеру");

        gradientShadow = findViewById(R.id.gradientShadow);
        // The gradient shadow stays visible only below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gradientShadow.setVisibility(View.GONE);
        }

        // Each fade is a separate Animation instance. An Animation holds one listener, and
        // setAnimationListener replaces it, so two views sharing one instance would overwrite each
        // other's end handlers.
        progressFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        progressFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);
        listFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        listFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);
        notFoundFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        notFoundLayout = (RelativeLayout) findViewById(R.id.not_found);
        notFoundText = (TextView) findViewById(R.id.tvNotFound);

        // This array needs at least one entry: onPreExecute picks from it with
        // Random.nextInt(length), which throws for 0.
        notFoundMessages = getResources().getStringArray(R.array.not_found_array);

        recyclerView = (AutofitRecyclerView) findViewById(R.id.recycler_view);
        adapter = new TorrentAdapter(this, torrents);
        recyclerView.setAdapter(adapter);

        searchTitle = getIntent().getExtras().getString("title");
        try {
            // The title is percent-encoded as UTF-8 before going into the URL. A missing "title"
            // extra makes encode throw NullPointerException before any task starts.
            new SearchTask().execute(new String[]{ApiUrls.searchTorrents(java.net.URLEncoder.encode(searchTitle, "UTF-8"))});
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * found belongs to a single task: it is filled during the background work and read in
     * showResults only after that work has ended.
     */
    public class SearchTask extends AsyncTask {
        private final List<SeriesItem> found = new ArrayList<>();

        /**
         * Collects the items in found, which showResults appends to torrents on the main thread
         * without clearing it, so items from earlier parses remain.
         */
        private void parseResults(String responce) {
            try {
                JSONObject mainObject = new JSONObject(responce);
                JSONArray data = mainObject.optJSONArray("Responce");
                String status = mainObject.optString("Status");
                // if null, initialise
                if (torrents == null) {
                    torrents = new ArrayList<>();
                }
                // An empty array sets fetchStatus to 0, overriding the 1 set in fetch. A missing
                // "Responce" array leaves data null, so data.length() throws NullPointerException;
                // the JSONException catch does not handle it, and fetch catches it and sets 0.
                if (data.length() == 0) {
                    fetchStatus = 0;
                }
                // Status "666" with a non-empty body ends parsing before any item is added, so
                // showResults appends nothing from this task.
                if (status.equals("666") && !responce.equals("")) {
                    return;
                }
                // for each item in the response
                for (int i = 0; i < data.length(); i++) {
                    JSONObject aliasObject = data.optJSONObject(i);

                    SeriesItem item = new SeriesItem();
                    item.setId(aliasObject.optString("Id"));
                    item.setTitle(aliasObject.optString("Title"));
                    item.setImageUrl(aliasObject.optString("Image"));
                    item.setUrl(aliasObject.optString("Title"));

                    found.add(item);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * fetchStatus becomes 1 as soon as sendHttpRequest returns, before parsing, so
         * parseResults can lower it. A null result array, or a NullPointerException during
         * parsing, gives 0. Other unchecked exceptions are not caught here.
         */
        protected Integer fetch(String... params) {
            String[] result;
            try {
                result = AppUtils.sendHttpRequest(true, params[0], "GET", null);
                fetchStatus = 1;
                parseResults(result[1]);
            } catch (NullPointerException e) {
                fetchStatus = 0;
            }
            return fetchStatus;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // The message is chosen before the request, so it is already in place if the not-found
            // view fades in.
            notFoundText.setText(notFoundMessages[random.nextInt(notFoundMessages.length)]);

        }

        /**
         * Notifying the adapter makes it redraw from torrents, which showResults has just
         * extended.
         */
        public void refreshList() {
            // Notify the recyclerView of the new items
            adapter.notifyDataSetChanged();
        }

        /**
         * Runs on the main thread after fetch. It chooses between the list and the not-found view
         * by torrents.size(), which counts items from this task and any earlier ones.
         */
        protected void showResults(Integer result) {
            // Appending here, not in parseResults, means the adapter's list changes only on the
            // main thread.
            torrents.addAll(found);
            // reset mode
            if (searchMode == 1 || searchMode == 2) searchMode = 0;
            // use fade-in animation, if necessary
            if (resultsFadePending == 1) {
                recyclerView.startAnimation(listFadeIn);
                // The listener is attached just after startAnimation. It still gets the end
                // callback, because the animation runs on later frames of this same thread.
                listFadeIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // no use
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resultsFadePending = 0;
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // no use
                    }
                });
            } else { // no animation needed
                recyclerView.setVisibility(View.VISIBLE);
            }
            // fade out progress bar
            progressBar.startAnimation(progressFadeOut);
            progressFadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // no use
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // no use
                }
            });
            // switch to not found layout if no new items
            if (torrents.size() > 0) {
                notFoundLayout.setVisibility(View.GONE);
                refreshList();
            } else { // if no items are present
                notFoundLayout.startAnimation(notFoundFadeIn);
                notFoundFadeIn.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // no use
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        notFoundLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // no use
                    }
                });
                // fade out the list
                recyclerView.startAnimation(listFadeOut);
                listFadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // no use
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The list is hidden only once its fade-out ends, so the fade stays
                        // visible.
                        recyclerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // no use
                    }
                });
                Log.e("RecyclerView", "Failed to fetch data!");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((Integer) result);
        }

    }
}
