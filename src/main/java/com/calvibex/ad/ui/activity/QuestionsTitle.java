/*
 * Shows the questions posted for one title as a paged list: page 1 loads when the screen opens or
 * is pulled to refresh, and later pages are added when the adapter asks for more. onCreate reads
 * the title's id and name from the launching intent and the stored account values from
 * preferences, then starts a QuestionsLoader for page 1. Each QuestionsLoader fetches and parses a
 * page on a background thread through parseQuestions, then merges it on the main thread into the
 * questions list that the adapter displays. The shared fields refreshMode, page and loadState
 * decide which spinner shows, which page is asked for next and whether load-more may run. When a
 * result with request code 1 arrives, QuestionPoster posts the question and then reloads from page
 * 1.
 */
package com.calvibex.ad.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.QuestionTitleAdapter;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.ProfileInfo;
import com.calvibex.ad.util.TouchInterceptor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsTitle extends AppCompatActivity {
    
    Toolbar toolbar;
    
    TextView titleView;
    TextView animeTitleView;

    RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private QuestionTitleAdapter adapter;
    /**
     * Covers the list whenever the questions list is still empty after a load finishes.
     */
    RelativeLayout noConnectLayout;

    private String animeId;
    private String animeTitle;

    /**
     * This is the one list the adapter was built with. showResult changes it in place with clear
     * and addAll, so the adapter sees the current items after notifyDataSetChanged.
     */
    private List<ProfileInfo> questions = new ArrayList<>();
    /**
     * Set to 1 when a request returned a response, and to 0 when it got none or a page came back
     * empty. Load-more only requests while it is 1. It starts at 0 and is written on the loader's
     * background thread.
     */
    private int loadState;
    /**
     * The number of the next page load-more will request. The initial load and a refresh fetch
     * page 1, and a refresh resets this to 2.
     */
    private int page = 2;

    private ProgressBar progressBar;

    /**
     * Added to the list when a pull-to-refresh or a post-triggered reload starts. It is removed in
     * showResult when a load in mode 1 or 2 finishes.
     */
    private RecyclerView.OnItemTouchListener scrollListener;

    private int showRecycler;

    private SharedPreferences prefs;
    /**
     * These three account values are read once in onCreate, with an empty string when one is not
     * stored. QuestionPoster sends them with each question it posts.
     */
    private String userId;
    private String password;
    private String userHash;
    
    private View gradientShadow;

    /**
     * One instance is created here and kept, so the listener added when a refresh starts is the
     * same object that showResult removes.
     */
    public QuestionsTitle() {
        scrollListener = new TouchInterceptor();
    }

    // 0 = initial load, 1 = pull-to-refresh, 2 = loading the next page
    private int refreshMode = 0;

    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_title_questions);

        prefs = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        userId = prefs.getString("acc_user","");
        password = prefs.getString("acc_password","");
        userHash = prefs.getString("acc_hash","");
        
        gradientShadow = findViewById(R.id.gradientShadow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { gradientShadow.setVisibility(View.GONE); }

        // The launching intent must carry extras. getExtras() returns null when there are none,
        // and the getString call on it would then throw.
        animeId = getIntent().getExtras().getString("id");
        animeTitle = getIntent().getExtras().getString("title");

        // The second setSupportActionBar replaces the first. So the title views and all action bar
        // settings below apply to the toolbar with id activity_main_toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        animeTitleView = (TextView) toolbar.findViewById(R.id.toolbar_anime);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable backIcon = getResources().getDrawable(R.drawable.ic_back_material);
        // SRC_ATOP keeps the icon's shape and paints it in the theme's ad color.
        backIcon.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        titleView.setText("Вопросы");
        animeTitleView.setText(animeTitle);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.adRed);

        noConnectLayout = (RelativeLayout) findViewById(R.id.no_connect);
        recyclerView = (RecyclerView) findViewById(R.id.recycleview);

        // Set RecyclerView layout
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the same list object that showResult fills, together with the title's
        // name and id.
        adapter = new QuestionTitleAdapter(this, this.questions, this.recyclerView, this.animeTitle,
                this.animeId, true);
        this.recyclerView.setAdapter(adapter);
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Mode 1 makes onPreExecute use the swipe spinner and makes showResult replace the
                // list instead of appending to it. Resetting page means the next load-more asks
                // for page 2 again.
                refreshMode = 1;
                page = 2;
                recyclerView.addOnItemTouchListener(scrollListener);
                String refreshUrl = ApiUrls.getTitleQuestions(animeId, 1);
                new QuestionsLoader().execute(refreshUrl);
            }
        });

        this.adapter.setLoadMoreListener(new ActionCallback() {
            @Override
            public void onAction() {
                // Mode 2 makes showResult append the page. No request is made while loadState is
                // 0, that is before the first response, or after an empty page or a request that
                // got no response.
                refreshMode = 2;
                if(loadState == 1) {
                    // page++ sends the current number and then increments it. For example, the
                    // first load-more asks for page 2 and leaves page at 3.
                    String refreshUrl = ApiUrls.getTitleQuestions(animeId, page++);
                    new QuestionsLoader().execute(refreshUrl);
                }
            }
        });

        // refreshMode is still 0 here, so onPreExecute shows the progress bar rather than the
        // swipe spinner.
        String initialUrl = ApiUrls.getTitleQuestions(this.animeId, 1);
        new QuestionsLoader().execute(initialUrl);
    }

    /**
     * Adds one page of questions to read, running on the loader's background thread. A JSONException
     * ends the loop: items parsed before the bad one stay, and the rest of the page is dropped.
     */
    private void parseQuestions(String response, List<ProfileInfo> read) {
        try {
            JSONObject wrapper = new JSONObject(response);
            // optJSONArray returns null when "Responce" is missing or is not an array. The length
            // call below then throws NullPointerException, which fetchQuestions catches and turns
            // into loadState 0.
            JSONArray jsonArray = wrapper.optJSONArray("Responce");
            if (this.questions == null) {
                this.questions = new ArrayList<ProfileInfo>();
            }
            // An empty page stops further load-more requests.
            if (jsonArray.length() == 0) { loadState = 0; }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);

                // getJSONObject, getString and getInt throw JSONException on a missing key or a
                // wrong type, which ends the loop. The optString calls below do not throw.
                JSONObject user = jsonObject.getJSONObject("User");
                    String name = user.getString("Name");
                    String avatar = user.getString("Avatar");

                JSONObject info = jsonObject.getJSONObject("Info");
                    String date = info.getString("Date");
                    Integer answers = info.getInt("Answers");
                    Integer status = info.getInt("Status");

                ProfileInfo questionInfo = new ProfileInfo();

                questionInfo.setId(jsonObject.optString("Id"));
                questionInfo.setQuestion(jsonObject.optString("Title"));
                questionInfo.setContent(jsonObject.optString("Content"));
                questionInfo.setUserName(name);
                questionInfo.setAvatar(avatar);
                questionInfo.setDate(date);
                questionInfo.setAnswers(answers);
                questionInfo.setStatus(status);
                // Items go into read, not into questions. The main thread merges them in
                // showResult.
                read.add(questionInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one page request. onPreExecute picks the spinner and showResult merges the page and
     * updates the views, both on the main thread, while fetchQuestions runs the request and the
     * parse in the background. An AsyncTask runs only once, so each request creates a new
     * instance.
     */
    public class QuestionsLoader extends AsyncTask<String, Void, Integer> {
        // The mode at the request's start: an earlier request's showResult may reset refreshMode meanwhile.
        private final int mode = refreshMode;
        // The page read off the main thread, handed to the shown list in showResult; null when none was read.
        private List<ProfileInfo> read;

        @Override
        protected Integer doInBackground(String... strings) {
            return this.fetchQuestions(strings);
        }

        protected Integer fetchQuestions(String... strings) {
            try {
                // If the request's result is null, indexing it throws NullPointerException. The
                // catch then sets loadState to 0, and because read is assigned only after this
                // line, read stays null and showResult leaves the list as it was.
                String response = AppUtils.sendHttpRequest(true, strings[0], "GET", null)[1];
                // This is set before parsing. A JSONException in parseQuestions leaves it at 1,
                // while an empty array there sets it back to 0.
                loadState = 1;

                read = new ArrayList<>();
                parseQuestions(response, read);
            } catch(NullPointerException e) { loadState = 0; }
            return loadState;
        }

        /**
         * Redraws the whole list, then calls setLoaded on the adapter. showResult calls this only
         * when questions is not empty.
         */
        public void refreshAdapter() {
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
        }

        @Override
        protected void onPreExecute() {
            // This reads the shared refreshMode. The refresh and load-more listeners set it to 1
            // or 2 just before execute, and it is 0 for the initial load.
            if(refreshMode == 1 || refreshMode == 2) { swipeRefresh.setRefreshing(true); }
            else { progressBar.setVisibility(View.VISIBLE); }
        }

        @Override
        protected void onPostExecute(Integer integer) { this.showResult(integer); }

        protected void showResult(Integer integer) {
            // Putting refreshMode back to 0 means a later load that sets no mode shows the
            // progress bar again. The interceptor added for the refresh is removed here.
            if(refreshMode == 1 || refreshMode == 2) {
                refreshMode = 0;
                recyclerView.removeOnItemTouchListener(scrollListener);
            }

            // Both spinners are cleared, whichever one onPreExecute showed.
            swipeRefresh.setRefreshing(false);

            if(showRecycler == 1) {
                showRecycler = 0;
                recyclerView.setVisibility(View.VISIBLE);
            } else { recyclerView.setVisibility(View.VISIBLE); }

            progressBar.setVisibility(View.GONE);

            // The list is cleared on the initial load and on refresh, but kept when a further page
            // (mode 2) is appended.
            if (read != null) {
                if(mode != 2) { questions.clear(); }
                questions.addAll(read);
            }

            // The list is empty after the merge when no page has yet given any questions, or when
            // the page just loaded in mode 0 or 1 had none.
            if (questions.size() > 0) {
                noConnectLayout.setVisibility(View.GONE);
                refreshAdapter();
            } else {
                noConnectLayout.setVisibility(RelativeLayout.VISIBLE);
                Log.e("LOG", "Failed to fetch data!");
            }

        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the launched screen finished without setting a result intent, and then
        // nothing is posted.
        if (data == null) { return; }
        if (requestCode == 1) {
            String url = ApiUrls.addQuestion();
            // The values are URL-encoded into this form string. The whole string is then URL-encoded
            // again as the single "data" parameter.
            String postData =
                    String.format("title=%s&myquestion=%s&quest=1&news_id=%s",
                            Uri.encode(data.getStringExtra("title")),
                            Uri.encode(data.getStringExtra("question")),
                            data.getStringExtra("anime"));
            // QuestionPoster receives the endpoint as strings[0] and the form string as
            // strings[1].
            new QuestionPoster().execute(url, postData);
        }
    }

    /**
     * Posts one question in the background, then reloads the list from page 1 on the main thread.
     */
    private class QuestionPoster extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... strings) {
            return this.postQuestion(strings);
        }

        protected Integer postQuestion(String... strings) {
            URL url;
            try {

                url = new URL(strings[0]);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

                conn.setRequestMethod("POST");

                List<NameValuePair> params = new ArrayList<>();
                // The fields are written to the body in the order they are added here.
                params.add(new BasicNameValuePair("user_id", userId));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("user_hash", userHash));
                params.add(new BasicNameValuePair("data", strings[1]));

                // setDoOutput(true) must come before getOutputStream. The body is flushed and
                // closed before the response code is read.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();

                // Only HTTP 200 counts as success. The response body is read to its end but not
                // used.
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = in.readLine()) != null) { sb.append(line); }
                    return 1;
                } else { return 0; }
            } catch (Exception e) { Log.d("INFO", String.valueOf(e.getLocalizedMessage())); }
            return 0;
        }

        /**
         * Joins the pairs as name=value with "&" between them, URL-encoding each part as UTF-8.
         * For example, (a, "x y") and (b, "1") give "a=x+y&b=1".
         */
        private String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair: params) {
                if (first) { first = false; }
                else { result.append("&"); }
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            return result.toString();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            reloadQuestions(integer);
        }
        
        /**
         * This runs for both 1 and 0: the integer is not checked. It repeats the pull-to-refresh
         * steps, which are mode 1, page reset to 2, the interceptor added, and page 1 requested.
         */
        protected void reloadQuestions(Integer integer) {
            refreshMode = 1;
            page = 2;
            recyclerView.addOnItemTouchListener(scrollListener);
            String refreshUrl = ApiUrls.getTitleQuestions(animeId, 1);
            new QuestionsLoader().execute(refreshUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // The up arrow in the toolbar closes this screen.
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
