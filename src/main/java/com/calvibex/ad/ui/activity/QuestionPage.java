/*
 * Shows one question's answers in a list and lets a logged-in user post a new answer. onCreate
 * takes the question id from an opened link or from intent extras, reads the stored account
 * fields, wires the views and starts LoadQuestionTask. The swipe gesture and the reply button
 * rerun that task with refreshMode 1, which switches the spinner and adds the touch listener for
 * the run. Sending runs PostAnswerTask, which then starts another LoadQuestionTask that scrolls to
 * the last answer. The answers list is shared with the adapter and is only replaced on the UI
 * thread in onPostExecute.
 */
package com.calvibex.ad.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.QuestionPageAdapter;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.ReviewInfo;
import com.calvibex.ad.util.TouchInterceptor;
import com.calvibex.ad.view.CommentItemDecoration;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPage extends AppCompatActivity {

    TextView toolbarTitle;
    TextView toolbarSubtitle;
    RecyclerView recyclerView;
    RelativeLayout noConnectView;
    /**
     * Replaced in onCreate by the manager actually attached to the list, so scrollToLast always
     * scrolls the one in use.
     */
    private LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    private QuestionPageAdapter adapter;
    private View gradientShadow;
    /**
     * Added to the list when a refresh starts and removed in LoadQuestionTask.onPostExecute, so it
     * is attached only while a refresh request runs.
     */
    private RecyclerView.OnItemTouchListener scrollListener = new TouchInterceptor();
    private Animation progressFadeOut, progressFadeIn, sendFadeOut, sendFadeIn;

    private EditText answerInput;
    private RelativeLayout sendPanel;
    private ImageView sendButton;
    private ProgressBar sendProgress, loadProgress;
    private Button replyButton;

    private SwipeRefreshLayout swipeRefresh;

    private SharedPreferences prefs;

    /**
     * animeId and animeTitle stay null when the screen is opened from a link, which hides the
     * subtitle and removes the anime menu item.
     */
    private String questionId, animeId, animeTitle, userId, userPassword, userHash;
    /**
     * refreshMode 0 means a first load shown with loadProgress; 1 or 2 means a refresh shown with
     * the swipe spinner, and onPostExecute sets it back to 0.
     */
    private int showRecycler, refreshMode = 0, loadState;
    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place rather
     * than reassigned.
     */
    private List<ReviewInfo> answers = new ArrayList<>();
    private int pageMode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_question_page);

        // A hierarchical data URI means the screen was opened from a link; only the question id
        // can be recovered from it.
        Uri uri = getIntent().getData();
        if (uri != null && uri.isHierarchical()) {
            String uriData = getIntent().getDataString();
            // For a link whose text contains "ask/123", group 1 is "123"; with no match questionId
            // stays null.
            Matcher matcher = Pattern.compile("ask\\/(\\d*)").matcher(uriData);
            if (matcher.find())
                questionId = matcher.group(1);
        } else {
            // Without link data the caller must supply extras; "id" is the question and
            // "aId"/"aTitle" are optional anime details.
            questionId = getIntent().getExtras().getString("id");
            animeId = getIntent().getExtras().getString("aId");
            animeTitle = getIntent().getExtras().getString("aTitle");
        }

        // Empty strings stand for a missing account; an empty userId hides the send panel below.
        prefs = getSharedPreferences(SettingConstants.settingTable, MODE_PRIVATE);
        userId = prefs.getString("acc_user", "");
        userPassword = prefs.getString("acc_password", "");
        userHash = prefs.getString("acc_hash", "");

        gradientShadow = findViewById(R.id.gradientShadow);
        // On API 21 and newer the separate gradient shadow view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            gradientShadow.setVisibility(View.GONE);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarSubtitle = (TextView) toolbar.findViewById(R.id.toolbar_anime);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        Drawable back = getResources().getDrawable(R.drawable.ic_back_material);
        // Tints the back arrow with the theme's colour; SRC_ATOP keeps the icon's shape and
        // replaces its colour.
        back.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(back);

        toolbarTitle.setText(R.string.question);
        if (animeTitle != null)
            toolbarSubtitle.setText(animeTitle);
        else
            toolbarSubtitle.setVisibility(View.GONE);

        progressFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        progressFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);
        sendFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_300);
        sendFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_300);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.adRed);

        noConnectView = (RelativeLayout) findViewById(R.id.no_connect);

        answerInput = (EditText) findViewById(R.id.editText);
        sendPanel = (RelativeLayout) findViewById(R.id.sendMsgPanel);
        sendButton = (ImageView) findViewById(R.id.send);
        sendProgress = (ProgressBar) findViewById(R.id.sendProgress);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new CommentItemDecoration(this));
        // The adapter gets the shared answers list and the RecyclerView itself.
        adapter = new QuestionPageAdapter(this, answers, recyclerView, true);
        recyclerView.setAdapter(adapter);
        loadProgress = (ProgressBar) findViewById(R.id.progressBar);

        // Only users with a stored id can post, so the input panel is removed for everyone else.
        if (userId.isEmpty())
            sendPanel.setVisibility(View.GONE);

        replyButton = (Button) findViewById(R.id.rButton);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the swipe refresh: marks the run as a refresh so onPreExecute uses
                // the swipe spinner instead of loadProgress.
                refreshMode = 1;
                pageMode = 2;
                recyclerView.addOnItemTouchListener(scrollListener);
                new LoadQuestionTask().execute(ApiUrls.getPageOfQuestion(questionId));
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = answerInput.getText().toString();
                // An empty box does nothing, so no request or animation starts.
                if (!answer.isEmpty()) {
                    // Fades the send icon out and the progress in; each view's visibility is set
                    // only when its animation ends.
                    sendButton.startAnimation(sendFadeOut);
                    sendFadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sendButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    sendProgress.startAnimation(progressFadeIn);
                    progressFadeIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sendProgress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // The answer is encoded into an inner form string, for example "hi there" with
                    // id 5 becomes "text=hi%20there&id=5&act=1", which is then sent as the single
                    // "data" field.
                    new PostAnswerTask().execute(ApiUrls.getAskService(),
                            String.format("text=%s&id=%s&act=1", Uri.encode(answer), questionId));
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMode = 1;
                pageMode = 2;
                recyclerView.addOnItemTouchListener(scrollListener);
                new LoadQuestionTask().execute(ApiUrls.getPageOfQuestion(questionId));
            }
        });

        // The first load runs with refreshMode 0, so the centred progress bar is shown instead of
        // the swipe spinner.
        new LoadQuestionTask().execute(ApiUrls.getPageOfQuestion(questionId));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_question_page, menu);
        menu.setGroupCheckable(R.id.menugroup, false, false);

        // Without an anime id there is nothing to open, so the item is dropped from the menu.
        if (animeId == null)
            menu.removeItem(R.id.action_anime);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_anime:
                Intent openAnime = new Intent(this, Details.class);
                openAnime.putExtra("id", animeId);
                startActivity(openAnime);
                return true;

            case R.id.action_browser:
                AppUtils.openCustomTab(this, Uri.parse("http://questions.example/ask/" + questionId));
                return true;

            case R.id.action_copy:
                // Copies the question's web link so it can be shared; a toast confirms the copy.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("data", "http://questions.example/ask/" + questionId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches and parses the question page off the main thread, then swaps the parsed answers into
     * the shared list and updates spinners, visibility and scroll position.
     */
    public class LoadQuestionTask extends AsyncTask<String, Integer, Integer> {
        private boolean scrollToLast = false;
        // The answers read off the main thread, handed to the shown list in onPostExecute; null when none were read.
        private List<ReviewInfo> page;

        public LoadQuestionTask() {
        }

        public LoadQuestionTask(boolean scrollToLast) {
            this.scrollToLast = scrollToLast;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Element 1 of the returned array is taken as the JSON text.
                String json = AppUtils.sendHttpRequest(true, params[0], "GET", null)[1];
                loadState = 1;
                page = new ArrayList<>();
                parseAnswers(json, page);
            } catch (NullPointerException npe) {
                loadState = 0;
            }
            return loadState;
        }

        public void refreshList() {
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
        }

        @Override
        protected void onPreExecute() {
            // Chooses the swipe spinner for refreshes and the full progress bar for the first
            // load.
            if (refreshMode == 1 || refreshMode == 2) {
                swipeRefresh.setRefreshing(true);
            } else
                loadProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Integer state) {
            // Only a run that got a response replaces the list, so a failed request keeps the
            // previous answers on screen.
            if (page != null) {
                answers.clear();
                answers.addAll(page);
            }
            // Ends refresh mode and removes the listener added when the refresh started.
            if (refreshMode == 1 || refreshMode == 2) {
                refreshMode = 0;
                recyclerView.removeOnItemTouchListener(scrollListener);
            }

            swipeRefresh.setRefreshing(false);
            if (showRecycler == 1) {
                showRecycler = 0;
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
            }
            loadProgress.setVisibility(View.GONE);

            // An empty list, whether from failure or a question without answers, shows the
            // no-connection view and hides the list.
            if (answers.size() > 0) {
                noConnectView.setVisibility(View.GONE);
                refreshList();
            } else {
                noConnectView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                Log.e("LOG", "Failed to fetch data!");
            }
            // Set only by the reload after posting, so the new answer, expected last, comes into
            // view.
            if (scrollToLast) {
                layoutManager.scrollToPosition(answers.size() - 1);
            }
        }
    }

    /**
     * Posts the form to the service with the stored account fields, returns 1 only for HTTP 200
     * and always ends by restoring the send button and reloading the page.
     */
    private class PostAnswerTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // The body is a UTF-8 url-encoded form built by buildFormBody.
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                urlConnection.setRequestMethod("POST");
                List<NameValuePair> data = new ArrayList<>();

                // Account fields go first, then the inner answer string as "data"; the order is
                // the order written into the body.
                data.add(new BasicNameValuePair("user_id", userId));
                data.add(new BasicNameValuePair("password", userPassword));
                data.add(new BasicNameValuePair("user_hash", userHash));
                data.add(new BasicNameValuePair("data", params[1]));

                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // buildFormBody encodes each value again, so the inner
                // "text=hi%20there&id=5&act=1" is sent as
                // "text%3Dhi%2520there%26id%3D5%26act%3D1".
                writer.write(buildFormBody(data));


                writer.flush();
                writer.close();
                os.close();

                // Any status other than 200 counts as failure; the body of a 200 response is read
                // only to log it.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        total.append(line);
                    }
                    Log.i("URL", total.toString());
                    result = 1;
                } else {
                    result = 0;
                }
            } catch (Exception e) {
                // Any failure, including a network or encoding error, is logged and leaves result
                // at 0.
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideKeyboard(QuestionPage.this, answerInput);
            // The text is cleared only on success, so after a failed post the answer stays in the
            // box to send again.
            if (result == 1) {
                answerInput.setText("");
            }
            // Reverses the fade started by the send click: progress fades out and the send icon
            // fades back in.
            sendProgress.startAnimation(progressFadeOut);
            progressFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sendProgress.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            sendButton.startAnimation(sendFadeIn);
            sendFadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    sendButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Reloads whether or not the post succeeded, with scrollToLast so the list ends at the
            // newest answer.
            new LoadQuestionTask(true).execute(ApiUrls.getPageOfQuestion(questionId));
        }
    }

    /**
     * Parses the response JSON into page; question-level fields (title, author, solved) are copied
     * into every answer item.
     */
    private void parseAnswers(String json, List<ReviewInfo> page) {
        try {
            JSONObject reply = new JSONObject(json).getJSONObject("Responce");
            String title = reply.getString("Title");
            String author = reply.getString("Author");
            Integer solved = reply.getInt("Solved");

            // optJSONArray returns null when Answers is absent, so length() then throws
            // NullPointerException, which doInBackground catches.
            JSONArray array = reply.optJSONArray("Answers");

            if (answers == null)
                answers = new ArrayList<>();
            // No answers sets loadState to 0, though onPostExecute decides on the list size.
            if (array.length() == 0)
                loadState = 0;

            // Any missing required field in an answer throws JSONException, caught below; answers
            // parsed before it stay in page.
            for (int i = 0; i < array.length(); i++) {
                JSONObject answerJ = array.optJSONObject(i);

                JSONObject auth = answerJ.getJSONObject("Author");
                String name = auth.getString("Name");
                String avatar = auth.getString("Avatar");

                JSONObject info = answerJ.getJSONObject("Info");
                Integer type = info.getInt("Type");
                String date = info.getString("Date");
                Integer rating = info.getInt("Rating");
                Integer ratingId = info.getInt("RatingId");

                ReviewInfo answer = new ReviewInfo();

                answer.setTitle(title);
                answer.setQuestionAuthor(author);
                answer.setSolved(solved);

                // Id and Content use optString, so a missing value becomes an empty string instead
                // of aborting the parse.
                answer.setId(answerJ.optString("Id"));
                answer.setContent(answerJ.optString("Content"));

                answer.setAuthorName(name);
                answer.setAvatar(avatar);

                answer.setType(type);
                answer.setDate(date);
                answer.setRating(rating);
                answer.setRatingId(ratingId);
                page.add(answer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Joins pairs as name=value with "&" between them, URL-encoding both sides as UTF-8; for
     * ("user_id","7") and ("data","a=b") the result is "user_id=7&data=a%3Db", and an empty list
     * gives "".
     */
    private String buildFormBody(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params) {
            // The first pair gets no leading separator; every later one is preceded by "&".
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
