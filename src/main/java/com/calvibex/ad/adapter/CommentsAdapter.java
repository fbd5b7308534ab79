/*
 * Lists comments page by page with avatar, HTML-rendered text, rating and thumbs up/down voting,
 * and asks the host for the next page when the list is scrolled to its end. The signed-in account
 * is read from settings once in the constructor. It decides whether vote buttons appear and
 * whether the popup menu offers editing. A vote is first written to the local database and then
 * sent by RatingTask, which reads the new rating from the HTML reply, stores it on the comment and
 * rebinds the row, removing the local vote if sending fails. Paging relies on the host calling
 * resetLoading after each page.
 */
package com.calvibex.ad.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.holders.ReviewViewHolder;
import com.calvibex.ad.model.OrderInfo;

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

public class CommentsAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<OrderInfo> comments;

    private final SharedPreferences prefs;
    private final AnidubDatabase dbHelper;
    /**
     * Opened once for the adapter's lifetime; binding, vote clicks and RatingTask's result step
     * all use it on the main thread.
     */
    private final SQLiteDatabase database;

    private EditListener editListener;
    private ActionCallback loadMoreListener;

    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * With a threshold of 1, a page is requested only when the final item is visible. With 20
     * items, last visible index 19 gives 20 <= 20 and fires, while index 18 gives 20 <= 19 and
     * does not.
     */
    private int visibleThreshold = 1;
    private boolean loading;

    /**
     * Read once here, so a later sign-in or sign-out is seen only by an adapter created
     * afterwards; a missing value is the empty string.
     */
    private final String accLogin;
    private final String accUser;
    private final String accPassword;
    private final String accHash;
    private final String accAvatar;

    private String currentRating;

    public CommentsAdapter(Context context, List<OrderInfo> orderInfo, RecyclerView recyclerView) {
        this.comments = orderInfo;
        this.context = context;

        prefs = this.context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);

        accLogin = prefs.getString("acc_login", "");

        accUser = prefs.getString("acc_user", "");
        accPassword = prefs.getString("acc_password", "");
        accHash = prefs.getString("acc_hash", "");
        accAvatar = prefs.getString("acc_avatar", "");

        dbHelper = new AnidubDatabase(this.context);
        database = dbHelper.getWritableDatabase();

        // Paging needs a LinearLayoutManager or a subclass. With any other layout manager no
        // scroll listener is added and loadMoreListener is never called.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // request the next page once the end of the shown list is near (a list emptied for
                    // another page has no end to be near)
                    if (!loading && lastVisibleItem >= 0 && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (loadMoreListener != null) {
                            loadMoreListener.onAction();
                        }
                        // Set even when no listener is registered, so no further request fires
                        // until resetLoading clears it.
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * Copy is always offered; edit stays only when the comment's author equals the signed-in
     * login. editListener is called without a null check, so it has to be set before edit can be
     * chosen.
     */
    private void showCommentMenu(final View v, final Integer id, final String login, final String message){
        PopupMenu popup = new PopupMenu(context, v);

        popup.inflate(R.menu.menu_popup_comment);

        Menu menu = popup.getMenu();
        menu.setGroupCheckable(R.id.menugroup, false, false);

        if (!accLogin.equals(login)){
            menu.removeItem(R.id.action_edit);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_copy:
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the message as stored, including any HTML markup, not the
                        // rendered text shown in the row.
                        ClipData clip = ClipData.newPlainText("data", message);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, "\u0421\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u043e", Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.action_edit:
                        editListener.onEdit(id, message);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    public ReviewViewHolder onCreateCommentViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
        return new ReviewViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindComment((ReviewViewHolder) holder, position);
    }

    public void bindComment(final ReviewViewHolder holder, int position) {
        // Tags carry the bound position for the click listeners, which pass it to RatingTask so
        // the result rebinds this row.
        holder.popupMenu.setTag(position);
        holder.thumbUp.setTag(position);
        holder.thumbDown.setTag(position);

        final OrderInfo comment = comments.get(position);

        // Element 1 is the locally stored vote for this comment. It is compared below with "1" and
        // "0", the values the thumb-up and thumb-down clicks store.
        final String[] storedLike = dbHelper.getCommentLikes(database, comment.getId());

        currentRating = storedLike[1];

        // Guests (empty accUser) and the comment's own author see a single thumbs icon instead of
        // the two vote buttons.
        if (accUser.isEmpty() || accLogin.equals(comment.getAuthor())) {
            holder.thumbUp.setVisibility(View.GONE);
            holder.thumbDown.setVisibility(View.GONE);
            holder.thumbsUpDown.setVisibility(View.VISIBLE);
        }
        else {
            holder.thumbsUpDown.setVisibility(View.GONE);
            holder.thumbUp.setVisibility(View.VISIBLE);
            holder.thumbDown.setVisibility(View.VISIBLE);

            // Switching on a null String throws NullPointerException, so a missing vote is handled
            // separately with both icons unhighlighted.
            if (currentRating != null){
                switch (currentRating){
                    case "1":
                        holder.thumbUp.setImageResource(R.drawable.ic_thumb_up_color);
                        holder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
                        break;
                    case "0":
                        holder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                        holder.thumbDown.setImageResource(R.drawable.ic_thumb_down_color);
                        break;
                    default:
                        holder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                        holder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
                }
            }
            else {
                holder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                holder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
            }
        }

        Glide.with(context).load(comment.getAvatar()).into(holder.avatar);
        holder.message.setText(Html.fromHtml(comment.getMessage()));
        holder.rating.setText(comment.getRating());
        holder.info.setText(String.format("%s \u2022 %s", comment.getAuthor(), comment.getDate()));

        holder.thumbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                // The vote is stored before the request so the rebind after the reply shows it
                // highlighted; handleResult removes it again if the send fails.
                dbHelper.insertCommentLike(database, comment.getId(), 1);
                // '+1' or '-1' goes in the URL; RatingTask later writes the returned rating onto
                // this captured comment.
                new RatingTask(comment, pos).execute(new String[]{ApiUrls.rateComment("+1", comment.getId())});
            }
        });

        holder.thumbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                dbHelper.insertCommentLike(database, comment.getId(), 0);
                new RatingTask(comment, pos).execute(new String[]{ApiUrls.rateComment("-1", comment.getId())});
            }
        });

        holder.popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentMenu(v, comment.getId(), comment.getAuthor(), comment.getMessage());
            }
        });
    }

    /**
     * Lets the host open its own editor with the comment id and the message as stored.
     */
    public interface EditListener{
        void onEdit(Integer id, String message);
    }

    public void setEditListener(EditListener editListener){
        this.editListener = editListener;
    }

    public void setLoadMoreListener(ActionCallback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateCommentViewHolder(parent, viewType);
    }

    /**
     * The host must call this once a requested page is added or has failed; until then scrolling
     * requests nothing more.
     */
    public void resetLoading() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        return comments != null ? comments.size() : 0;
    }

    /**
     * Sends one vote off the main thread and applies the reply back on it. It keeps the comment
     * and position from the tap. Its result is an Integer: 1 for an HTTP 200 reply, 0 for any
     * other code or exception.
     */
    private class RatingTask extends AsyncTask {
        private OrderInfo comment;
        private int position;
        private String resultText;

        public RatingTask(OrderInfo currentComment, int pos){
            comment = currentComment;
            position = pos;
        }

        /**
         * Joins the pairs as form data, with names and values URL-encoded in UTF-8 and separated
         * by '&'; e.g. user_id 5 and user_hash 'a b' give 'user_id=5&user_hash=a+b'. Every Java
         * platform must support UTF-8, so the RuntimeException branch is not expected to run.
         */
        private String encodeParams(List<NameValuePair> params) {
            try {
                StringBuilder result = new StringBuilder();
                boolean firstParam = true;

                for (NameValuePair pair : params) {
                    if (firstParam) {
                        firstParam = false;
                    } else {
                        result.append("&");
                    }

                    result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
                return result.toString();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        // extracts the updated rating value from the returned HTML
        private void parseHtml(String source){
            Pattern p = Pattern.compile("<span style=\".*\">(.*?)<\\/span>");
            Matcher m = p.matcher(source);

            // If no span matches, resultText stays null and the comment keeps its old rating.
            if (m.find())
                resultText = m.group(1);
        }

        protected Integer sendRequest(String... strings) {
            try {
                // Only the first string is used; it is the full vote URL from ApiUrls.rateComment.
                URL url = new URL(strings[0]);

                Log.i("URL", String.valueOf(url));

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

                urlConnection.setRequestMethod("GET");
                // The account values go in the request body as form fields, apart from the vote
                // parameters already in the URL.
                List<NameValuePair> pairs = new ArrayList<>();
                pairs.add(new BasicNameValuePair("user_id", accUser));
                pairs.add(new BasicNameValuePair("password", accPassword));
                pairs.add(new BasicNameValuePair("user_hash", accHash));
                urlConnection.setDoOutput(true);

                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(encodeParams(pairs));
                writer.flush();
                writer.close();
                outputStream.close();

                // Any code other than 200 skips reading the body and returns 0.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder total = new StringBuilder();
                    String line;
                    // Lines are joined without separators, so parseHtml sees the whole reply as
                    // one line.
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                    r.close();
                    urlConnection.disconnect();

                    Log.i("URL", total.toString());
                    parseHtml(total.toString());

                    return 1;
                }
            } catch (Exception ex) {
                Log.d("INFO", String.valueOf(ex.getLocalizedMessage()));
            }
            return 0;
        }

        /**
         * Runs on the main thread through onPostExecute. resultText is set only on the 200 path,
         * so a rating is applied only after a successful send; the row is rebound in every case.
         */
        protected void handleResult(Integer result) {
            if (resultText != null){
                comment.setRating(resultText);
            }
            // A vote the server never got is taken back, so the thumbs can send it again.
            if (result != 1) {
                database.delete("comments_likes", "aId=?", new String[]{String.valueOf(comment.getId())});
                Toast.makeText(context, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            }
            notifyItemChanged(position);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives a String[] directly as its varargs array, so this cast holds.
            // Passing separate String arguments instead would make the array an Object[] and throw
            // ClassCastException.
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((Integer) o);
        }
    }
}
