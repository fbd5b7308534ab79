/*
 * Shows one post's comments a server page at a time, and lets a logged-in user add comments and
 * edit them. onCreate reads the saved account fields, wires the views and starts FetchPagesTask.
 * That task stores the page count in lastPage and then runs FetchCommentsTask for the last page.
 * The navigation buttons, the page dialog and the adapter's load-more callback all move
 * currentPage and start another FetchCommentsTask. PostCommentTask and EditCommentTask send
 * form-encoded POSTs and, when they succeed, clear the list and fetch a page again. All of these
 * share the activity's fields: the page counters, the flags loading, loadMoreState,
 * loadMoreEnabled, resetScroll and scrollToEnd, and the comments list that the adapter draws.
 */
package com.calvibex.ad.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.adapter.CommentsAdapter;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.OrderInfo;
import com.calvibex.ad.util.TouchInterceptor;
import com.calvibex.ad.view.CommentItemDecoration;
import com.calvibex.ad.view.MediumTextView;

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

/**
 * Implements CommentsAdapter.EditListener, so the adapter can route an edit request for one
 * comment into showEditDialog through onEdit.
 */
public class Comments extends AppCompatActivity implements CommentsAdapter.EditListener {

    /**
     * Hides the soft keyboard using the window token of the given view; the flags value 0 asks for
     * no special hide behaviour.
     */
    public void hideKeyboard(Activity activity, View view) {
        InputMethodManager in = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }
    /**
     * Builds a dialog prefilled with the comment's current text. Its positive button sends the
     * edited text through EditCommentTask, keyed by the comment id. There is no negative button,
     * so leaving without changes means dismissing the dialog.
     */
    public void showEditDialog(final Integer id, String text) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(com.calvibex.ad.R.string.edit);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(com.calvibex.ad.R.layout.dialog_edit_comment, null);
        alertDialog.setView(dialogLayout);
        final EditText editText = (EditText) dialogLayout.findViewById(com.calvibex.ad.R.id.editText);
        editText.setText(text);
        alertDialog.setPositiveButton(com.calvibex.ad.R.string.change, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                String newText = editText.getText().toString();
                // Set before the task starts, so the page reloaded after the edit scrolls to its
                // last item in FetchCommentsTask.onResult.
                scrollToEnd = true;
                new EditCommentTask().execute(ApiUrls.editComment(), String.valueOf(id), newText);
                dialog.cancel();
            }});
        alertDialog.show();
    }

    /**
     * Callback from the adapter; it only opens the edit dialog for that comment's id and text.
     */
    @Override
    public void onEdit(Integer id, String text) {
        showEditDialog(id, text);
    }

    /**
     * Posts a new comment. It shows the toolbar spinner while the request runs and, on success,
     * reloads the last page so that the new comment is visible.
     */
    private class PostCommentTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            toolbarProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return sendComment(params);
        }

        /**
         * Joins the pairs as name=value with '&' between them, each part URL-encoded as UTF-8. For
         * example, ("a","x y") and ("b","1&2") give "a=x+y&b=1%262".
         */
        private String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();

            boolean first = true;
            for (NameValuePair pair : params) {
                if (first)
                    first = false;
                else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }
        /**
         * Expects args in the order URL, post id, comment text, author name; args[1..3] go into
         * post_id, comments and name. The account fields user, password and hash are added from
         * the activity's state.
         */
        protected Integer sendComment(String... args) {
            try {
                URL url = new URL(args[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Every request sends this fixed desktop-browser User-Agent instead of the
                // platform default.
                urlConnection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                urlConnection.setRequestMethod("POST");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("user_id", user));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("user_hash", hash));
                params.add(new BasicNameValuePair("post_id", args[1]));
                params.add(new BasicNameValuePair("comments", args[2]));
                params.add(new BasicNameValuePair("name", args[3]));
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(params));
                writer.flush();
                writer.close();
                os.close();
                // Only an HTTP 200 reply is read; any other status falls through to return 0.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    Log.i("URL", response.toString());
                    // readLine drops line breaks, so a multi-line body is compared with its lines
                    // joined. Success (1) means any 200 body except exactly "Hacking attempt!".
                    // Exceptions are logged and also give 0.
                    return (!response.toString().equals("Hacking attempt!")) ? 1 : 0;
                }
            } catch (Exception e){
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return 0;
        }

        /**
         * On success it empties the shown list before refetching, so the reloaded page replaces
         * the old rows instead of being appended to them. On failure it only shows a toast, and
         * the typed text is kept.
         */
        protected void onResult(Integer success) {
            toolbarProgressBar.setVisibility(View.GONE);
            hideKeyboard(Comments.this, commentInput);
            if (success == 1) {
                comments.clear();
                adapter.notifyDataSetChanged();
                scrollToEnd = true;
                if (lastPage == null) {
                    // the page count never came: asking for it loads the last page, the comment's
                    commentInput.setText("");
                    new FetchPagesTask().execute(ApiUrls.getComments(postId));
                    return;
                }
                // Uses the page count stored by FetchPagesTask when the screen opened. For
                // example, with lastPage "3", page 3 is fetched and the page label later shows 3.
                currentPage = Integer.parseInt(lastPage);
                commentInput.setText("");
                new FetchCommentsTask().execute(ApiUrls.getComments(postId, Integer.valueOf(lastPage)));
            } else {
                Toast.makeText(Comments.this, com.calvibex.ad.R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onPostExecute(Integer result) {
            onResult(result);
        }
    }
    /**
     * Sends an edited comment text, then reloads the page that is currently shown.
     */
    private class EditCommentTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            return sendEdit(params);
        }

        private String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();

            boolean first = true;
            for (NameValuePair pair : params) {
                if (first)
                    first = false;
                else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }
        /**
         * params are URL, comment id, new text, mapped to the form fields id and comm_txt. The
         * success rule is the same as in sendComment: HTTP 200 and a body other than "Hacking
         * attempt!".
         */
        protected Integer sendEdit(String... params) {
            try {
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                urlConnection.setRequestMethod("POST");
                List<NameValuePair> args = new ArrayList<NameValuePair>();
                args.add(new BasicNameValuePair("user_id", user));
                args.add(new BasicNameValuePair("password", password));
                args.add(new BasicNameValuePair("user_hash", hash));
                args.add(new BasicNameValuePair("id", params[1]));
                args.add(new BasicNameValuePair("comm_txt", params[2]));
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(args));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    Log.i("URL", response.toString());
                    return (!response.toString().equals("Hacking attempt!")) ? 1 : 0;
                }
            } catch (Exception e){
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            }
            return 0;
        }
        /**
         * Clears the main input box even though the edit happened in the dialog. Success clears
         * the list and refetches currentPage, so the same page is shown with the edit.
         */
        protected void onResult(Integer success) {
            hideKeyboard(Comments.this, commentInput);
            commentInput.setText("");
            if (success == 1) {
                comments.clear();
                adapter.notifyDataSetChanged();
                // currentPage is unchanged here, and scrollToEnd was set in the dialog, so the
                // view returns to the bottom of the same page.
                new FetchCommentsTask().execute(ApiUrls.getComments(postId, currentPage));
            } else {
                Toast.makeText(Comments.this, com.calvibex.ad.R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onPostExecute(Integer success) {
            onResult(success);
        }
    }
    /**
     * Loads one page of comments. Rows are parsed into the task's own list off the main thread and
     * are only added to the shared comments list in onResult, on the main thread.
     */
    public class FetchCommentsTask extends AsyncTask<String, Void, Integer> {
        private int success;
        // the page read off the main thread, added to the shown list in onResult
        private final List<OrderInfo> page = new ArrayList<OrderInfo>();
        @Override
        protected void onPreExecute() {
            // The toolbar spinner shows only for a load-more request after the first load has
            // finished; the initial load uses the full-screen progressBar instead.
            if (loadMoreState == 2 && loading == 0) {
                toolbarProgressBar.setVisibility(View.VISIBLE);
            }
        }
        private void parseComments(String result){
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Reads the "Responce" array and the "Status" string. A missing array makes
                // resultArray.length() throw a NullPointerException, which fetchComments turns
                // into failure.
                JSONArray resultArray = jsonObject.optJSONArray("Responce");
                String statusCode = jsonObject.optString("Status");
                if (comments == null) {
                    comments = new ArrayList<OrderInfo>();
                }
                // Any status other than "666" is treated as a page of rows. Each row needs a
                // "User" object, otherwise getJSONObject throws and parsing stops at that row.
                if (!statusCode.equals("666")) {
                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject c = resultArray.optJSONObject(i);
                        OrderInfo order = new OrderInfo();
                        JSONObject user =  c.getJSONObject("User");
                        order.setName(user.optString("Name"));
                        order.setImage(user.optString("Image"));
                        order.setId(c.optInt("Id"));
                        order.setRating(c.optString("Rating"));
                        order.setComment(c.optString("Comment"));
                        order.setInfo(c.optString("Info"));
                        page.add(order);
                    }
                } else {
                    // A load-more request had already incremented currentPage. Undoing it keeps
                    // the counter on the last real page, so on page 3 a load-more asks for 4, gets
                    // "666" and goes back to 3.
                    if (loadMoreState == 2) {
                        currentPage--;
                    }
                    // Stops the load-more callback from requesting further pages. The navigation
                    // buttons and the page dialog set loadMoreEnabled back to 1.
                    loadMoreEnabled = 0;
                    errorStatus = 2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        protected Integer fetchComments(String... apiUrl) {
            try {
                // success is set to 1 before parsing, so a NullPointerException from the request
                // or from parsing resets it to 0 in the catch block.
                String result = AppUtils.sendHttpRequest(true, apiUrl[0], "GET", null)[1];
                success = 1;
                parseComments(result);
            } catch (NullPointerException e) {
                success = 0;
            }
            return success;
        }
        /**
         * Redraws the list and resets the adapter's loading state so that it can fire load-more
         * again.
         */
        public void refreshAdapter() {
            adapter.notifyDataSetChanged();
            adapter.resetLoading();
        }
        protected void onResult(Integer success) {
            // Ends the load-more state whatever the outcome, so the next load-more callback starts
            // from 0.
            if (loadMoreState == 2) {
                loadMoreState = 0;
                list.removeOnItemTouchListener(scrollListener);
            }
            cardView.setVisibility(View.VISIBLE);
            list.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            toolbarProgressBar.setVisibility(View.GONE);
            if (success == 1) {
                pageNumber.setText(String.valueOf(currentPage));
                // Appends rather than replaces. Callers that want a fresh page clear comments
                // before starting the task, while load-more leaves the old rows in place.
                comments.addAll(page);
                refreshAdapter();
                // A navigation button asked for the top of the new page. The flag is cleared so
                // that later load-more appends keep their scroll position.
                if (resetScroll == 1) {
                    layoutManager.scrollToPositionWithOffset(0,0);
                    resetScroll = 0;
                }
                if (scrollToEnd) {
                    list.scrollToPosition(comments.size() - 1);
                    scrollToEnd = false;
                }
            } else if (!(errorStatus == 2 && loading == 1)) {
                if (success == 0) {
                    loading = 0;
                    list.setVisibility(View.GONE);
                    Log.e(logTag, "Failed to fetch data!");
                }
            }
            // Clearing loading here means later load-more requests may show the toolbar spinner in
            // onPreExecute.
            loading = 0;
        }
        @Override
        protected void onPostExecute(Integer result) {
            onResult(result);
        }
        @Override
        protected Integer doInBackground(String... params) {
            return fetchComments(params);
        }
    }
    /**
     * Fetches the number of comment pages for the post, then loads the last page of comments.
     */
    public class FetchPagesTask extends AsyncTask<String, Void, Integer> {
        private int success;
        @Override
        protected void onPreExecute() {
            // Not hidden by this task; FetchCommentsTask.onResult hides it once the first page
            // arrives.
            progressBar.setVisibility(View.VISIBLE);
        }
        private void parsePageCount(String result){
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONObject response = jsonObject.optJSONObject("Responce");
                String statusCode = jsonObject.optString("Status");
                // The count is kept as the string from "Responce"."Pages". Later code parses it
                // with Integer.parseInt or Integer.valueOf, so it must be numeric.
                if (!statusCode.equals("666")) {
                    lastPage = response.optString("Pages");
                } else {
                    // A "666" status is treated as a single page, so the first page is then
                    // requested.
                    lastPage = "1";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                success = 0;
            }
        }
        /**
         * success is set to 1 before parsing, so parsePageCount can still set it to 0 on a JSON
         * error. A NullPointerException from the request also gives 0.
         */
        protected Integer fetchPageCount(String... apiUrl) {
            try {
                String result = AppUtils.sendHttpRequest(true, apiUrl[0], "GET", null)[1];
                success = 1;
                parsePageCount(result);
            } catch (NullPointerException e){
                success = 0;
            }
            return success;
        }
        protected void onResult(Integer result) {
            if (result == 1) {
                // Starts on the last page, and because onCreate set scrollToEnd, the view opens
                // scrolled to the newest comments.
                currentPage = Integer.parseInt(lastPage);
                new FetchCommentsTask().execute(ApiUrls.getComments(postId, Integer.valueOf(lastPage)));
            } else {
                Log.e(logTag, "Failed to fetch data!");
            }
        }
        @Override
        protected void onPostExecute(Integer result) {
            onResult(result);
        }
        @Override
        protected Integer doInBackground(String... params) {
            return fetchPageCount(params);
        }
    }

    /**
     * Kept as a field so FetchCommentsTask can scroll to the top with scrollToPositionWithOffset.
     */
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    private RecyclerView list;
    /**
     * The list the adapter was built with. The code only clears it and adds to it in place, each
     * time followed by notifyDataSetChanged on that adapter.
     */
    private List<OrderInfo> comments = new ArrayList<OrderInfo>();
    private CommentsAdapter adapter;
    private ProgressBar progressBar;
    private ProgressBar toolbarProgressBar;
    private CardView cardView;
    private SharedPreferences prefs;

    private ImageView sendButton;
    private EditText commentInput;
    private RelativeLayout sendPanel;
    private String login;
    private String user;
    private String password;
    private String hash;
    private String avatar;

    /**
     * 1 from onCreate until the first FetchCommentsTask result, then 0. It chooses the spinner and
     * one failure branch in FetchCommentsTask.
     */
    private int loading;
    /**
     * Set to 2 after a "666" reply while parsing comments, and never cleared.
     */
    private int errorStatus;
    /**
     * 2 while a load-more fetch is pending, 0 otherwise. FetchCommentsTask checks it to decide how
     * to display the result and whether to undo the page increment.
     */
    private int loadMoreState = 0;
    /**
     * 1 lets the load-more callback request the next page. A "666" reply sets it to 0, and
     * navigation sets it back to 1.
     */
    private int loadMoreEnabled;

    String[] buffer = new String[3];

    /**
     * Page count as a string. It stays null until FetchPagesTask succeeds, and PostCommentTask
     * checks for that null.
     */
    private String lastPage;
    private String logTag;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private View actionBarLine;

    private MediumTextView pageNumber;
    private Button toStartButton;
    private Button backButton;
    private Button nextButton;
    private Button toEndButton;
    /**
     * 1-based page number of the page shown now. It is shown in pageNumber after a successful
     * fetch.
     */
    private int currentPage;
    private String postId;
    /**
     * 1 makes the next successful fetch scroll to the first row.
     */
    private int resetScroll;
    /**
     * true makes the next successful fetch scroll to the last row, and is then cleared. It is set
     * on open, after posting and before editing.
     */
    private boolean scrollToEnd;

    private RecyclerView.OnItemTouchListener scrollListener = new TouchInterceptor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNightModeTheme(this);
        setContentView(com.calvibex.ad.R.layout.activity_comments);

        actionBarLine = findViewById(com.calvibex.ad.R.id.lineActionBar);
        // On Lollipop and later the separator line under the toolbar is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBarLine.setVisibility(View.GONE);
        }

        // The account fields default to empty strings. An empty login hides the send panel below,
        // and the others are sent as they are with each post or edit.
        prefs = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        login = prefs.getString("acc_login", "");
        user = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        hash = prefs.getString("acc_hash", "");
        avatar = prefs.getString("acc_avatar", "");

        list = (RecyclerView) findViewById(com.calvibex.ad.R.id.RecyclerView);
        list.setLayoutManager(layoutManager);
        list.addItemDecoration(new CommentItemDecoration(this));
        adapter = new CommentsAdapter(this, comments, list);
        adapter.setEditListener(this);
        list.setAdapter(adapter);

        cardView = (CardView) findViewById(com.calvibex.ad.R.id.CardView);
        pageNumber = (MediumTextView) findViewById(com.calvibex.ad.R.id.pageNumber);
        nextButton = (Button) findViewById(com.calvibex.ad.R.id.nextButton);
        backButton = (Button) findViewById(com.calvibex.ad.R.id.backButton);
        toStartButton = (Button) findViewById(com.calvibex.ad.R.id.toStartButton);
        toEndButton = (Button) findViewById(com.calvibex.ad.R.id.toEndButton);

        sendPanel = (RelativeLayout) findViewById(com.calvibex.ad.R.id.sendMsgPanel);
        progressBar = (ProgressBar) findViewById(com.calvibex.ad.R.id.progressBar);
        toolbarProgressBar = (ProgressBar) findViewById(com.calvibex.ad.R.id.toolbarProgressBar);
        // Without a saved login the user cannot post, but can still read and move between pages.
        if (login.equals("")) {
            sendPanel.setVisibility(View.GONE);
        }
        commentInput = (EditText) findViewById(com.calvibex.ad.R.id.editText);
        sendButton = (ImageView) findViewById(com.calvibex.ad.R.id.send);

        toolbar = (Toolbar) findViewById(com.calvibex.ad.R.id.activity_main_toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(com.calvibex.ad.R.id.toolbar_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        final Drawable upArrow = getResources().getDrawable(com.calvibex.ad.R.drawable.ic_back_material);
        upArrow.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        toolbarTitle.setText("\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438");

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String commentN = commentInput.getText().toString();
                // Text shorter than 4 characters is refused with a dialog and no request. For
                // example, "abc" (length 3) is rejected and "abcd" is sent.
                if (commentN.length() < 4) {
                    AppUtils.showMessageDialog(getString(com.calvibex.ad.R.string.error), getString(com.calvibex.ad.R.string.error_comment_lenght), Comments.this);
                } else {
                    // The argument order must match sendComment: URL, post id, text, author name.
                    new PostCommentTask().execute(ApiUrls.addComment(), postId, commentN, login);
                }
            }
        });

        pageNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(Comments.this);
                alertDialog.setTitle(com.calvibex.ad.R.string.goto_page);
                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(com.calvibex.ad.R.layout.dialog_page, null);
                String pageMessage = getResources().getString(com.calvibex.ad.R.string.enter_page, lastPage);
                final TextView textView = (TextView) dialogLayout.findViewById(com.calvibex.ad.R.id.textView);
                final EditText pageInput = (EditText) dialogLayout.findViewById(com.calvibex.ad.R.id.editText);
                textView.setText(pageMessage);
                pageInput.setText(String.valueOf(currentPage));
                pageInput.setSelection(pageInput.getText().length());
                // Posted so that it runs after the dialog's views are attached; showSoftInput
                // needs the view to be in a window.
                pageInput.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(pageInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                alertDialog.setView(dialogLayout).setCancelable(true).setPositiveButton("\u041e\u041a", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        loadMoreEnabled = 1;
                        try {
                            // A page number not above lastPage replaces the list with that page.
                            // Anything larger shows the not-found toast, and the current page
                            // stays.
                            if (Integer.valueOf(pageInput.getText().toString()) <= Integer.valueOf(lastPage)) {
                                comments.clear();
                                adapter.notifyDataSetChanged();
                                currentPage = Integer.valueOf(pageInput.getText().toString());
                                new FetchCommentsTask().execute(ApiUrls.getComments(postId, currentPage));
                            } else {
                                Toast.makeText(getApplicationContext(), com.calvibex.ad.R.string.error_page_not_found, Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {
                            // empty or non-numeric page input
                            Toast.makeText(getApplicationContext(), com.calvibex.ad.R.string.error_page_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }});
                alertDialog.setView(dialogLayout).setCancelable(true).setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.cancel();
                    }});
                alertDialog.show();
            }
        });
        // Jumps to page 1 with a cleared list, scrolls to the top and enables load-more again.
        toStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                comments.clear();
                adapter.notifyDataSetChanged();
                loadMoreEnabled = 1;
                resetScroll = 1;
                currentPage = 1;
                new FetchCommentsTask().execute(ApiUrls.getComments(postId, 1));
                // Updates the label before the fetch finishes; the other paths set it only in
                // FetchCommentsTask.onResult.
                pageNumber.setText(String.valueOf(1));
            }
        });
        toEndButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                comments.clear();
                adapter.notifyDataSetChanged();
                loadMoreEnabled = 1;
                resetScroll = 1;
                currentPage = Integer.parseInt(lastPage);
                new FetchCommentsTask().execute(ApiUrls.getComments(postId, currentPage));
            }
        });
        // Decrements first and then checks the range. On page 1 the counter goes to 0, fails the
        // check and returns to 1, so no request is sent.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadMoreEnabled = 1;
                currentPage--;
                resetScroll = 1;
                if (currentPage >= 1) {
                    comments.clear();
                    adapter.notifyDataSetChanged();
                    new FetchCommentsTask().execute(ApiUrls.getComments(postId, currentPage));
                } else {
                    currentPage++;
                }
            }
        });
        // Increments first and compares with lastPage. On page 3 of 3 the counter goes to 4, is
        // reverted to 3, and a toast is shown.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadMoreEnabled = 1;
                currentPage++;
                resetScroll = 1;
                if (currentPage <= Integer.valueOf(lastPage)) {
                    comments.clear();
                    adapter.notifyDataSetChanged();
                    new FetchCommentsTask().execute(ApiUrls.getComments(postId, currentPage));
                } else {
                    currentPage--;
                    Toast.makeText(getApplicationContext(), com.calvibex.ad.R.string.error_comments_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        });

        final Bundle extras = getIntent().getExtras();
        // The post id comes from the launching intent's "id" extra, and every request URL is built
        // from it.
        postId = extras.getString("id");

        // Called by the adapter when more rows are wanted. It marks loadMoreState before the gate
        // check, so the next FetchCommentsTask result always resets that state.
        adapter.setLoadMoreListener(new ActionCallback() {
            @Override
            public void onAction() {
                loadMoreState = 2; //wait for update
                if (loadMoreEnabled == 1) {
                    currentPage++;
                    new FetchCommentsTask().execute(ApiUrls.getComments(postId, currentPage));
                }
            }
        });

        // The fields below are assigned after execute, but onPostExecute runs on the main thread,
        // which is still inside onCreate. So they are set before any result arrives.
        new FetchPagesTask().execute(ApiUrls.getComments(postId));
        loading = 1;
        loadMoreEnabled = 1;
        scrollToEnd = true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
