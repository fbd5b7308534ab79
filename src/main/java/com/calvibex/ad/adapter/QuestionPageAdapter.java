/*
 * Shows a question and its replies in a RecyclerView, one RatingViewHolder per ReviewInfo with no
 * header, and lets a logged-in user vote on replies or mark one as the solution. Votes are written
 * to a local table through AnidubDatabase first and then posted to the ask service by the inner
 * RequestTask; when the request fails the local vote is deleted, and in every case the row is
 * rebound with notifyItemChanged. Account fields are reloaded from preferences on each bind and
 * read by later tasks, and solutionMade, once set, hides the make-solution option on every row.
 * Paging uses the same scroll trigger and setLoaded pair as the list adapters.
 */
package com.calvibex.ad.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.util.Linkify;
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
import com.calvibex.ad.holders.RatingViewHolder;
import com.calvibex.ad.model.ReviewInfo;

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

public class QuestionPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int lastVisibleItem, totalItemCount;
    private boolean loadingMore;
    private int loadThreshold = 5;
    private ActionCallback loadMoreListener;
    private List<ReviewInfo> questions;
    /**
     * One writable database opened in the constructor and kept for the adapter's lifetime; every
     * vote lookup and write in binds and click handlers goes through it.
     */
    private final SQLiteDatabase database;
    private final AnidubDatabase dbHelper;
    private SharedPreferences prefs;
    /**
     * Holds whichever row was bound last; click handlers do not use it, they read the position
     * from the clicked view's tag.
     */
    private RatingViewHolder holder;
    private Context context;
    /**
     * Overwritten on every bind from preferences; RequestTask reads userId, password and hash when
     * it runs, and login is compared with authors in the popup menu.
     */
    private String login, userId, password, hash, vote;
    /**
     * Set after a successful make-solution request and never reset, so only one solution can be
     * chosen per adapter instance.
     */
    private boolean solutionMade = false;

    public QuestionPageAdapter(Context context, List<ReviewInfo> items, RecyclerView recyclerView, Boolean isShowFooter) {
        this.questions = items;
        this.context = context;
        this.dbHelper = new AnidubDatabase(this.context);
        this.database = this.dbHelper.getWritableDatabase();
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Same trigger as the list adapters: it fires once the last visible row is
                    // within loadThreshold of the end, then stays off until setLoaded.
                    if (!loadingMore && totalItemCount <= (lastVisibleItem + loadThreshold)) {
                        if (loadMoreListener != null)
                            loadMoreListener.onAction();
                        loadingMore = true;
                    }
                }
            });
        }
    }

    /**
     * Posts one action to the ask service off the main thread and reports back on it. Type 0 is a
     * vote, whose reply carries the new rating; type 1 marks a solution. position is the row to
     * refresh afterwards.
     */
    private class RequestTask extends AsyncTask<String, String, Integer> {
        /**
         * Rating text pulled from a vote reply; stays null when the pattern finds nothing.
         */
        String result;
        int position;
        int type;
        ReviewInfo question;

        public RequestTask(int type, ReviewInfo question, int position) {
            this.type = type;
            this.question = question;
            this.position = position;
        }

        /**
         * Builds a form body, each name and value URL-encoded in UTF-8 and joined by &. Example:
         * data "id=7&act=5&doact=1" becomes data=id%3D7%26act%3D5%26doact%3D1, so the whole action
         * string travels as one field.
         */
        private String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (NameValuePair pair : params) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            return result.toString();
        }

        private void parseResult(String value) {
            // Greedy match from the first > to the last <. Example: the reply <b>12</b> gives 12,
            // which handleResult turns into the rating.
            Pattern resultPattern = Pattern.compile(">(.*)<");
            Matcher matcher = resultPattern.matcher(value);
            if (matcher.find()) {
                result = matcher.group(1);
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Stays 0 on any exception or non-200 status; 1 means the server answered with HTTP
            // OK.
            Integer resultCode = 0;
            HttpURLConnection connection = null;
            try {
                // params[0] is the service URL and params[1] the action string sent as the data
                // field.
                URL url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");
                connection.setRequestMethod("POST");

                List<NameValuePair> listParams = new ArrayList<NameValuePair>();
                listParams.add(new BasicNameValuePair("user_id", userId));
                listParams.add(new BasicNameValuePair("password", password));
                listParams.add(new BasicNameValuePair("user_hash", hash));
                listParams.add(new BasicNameValuePair("data", params[1]));

                // The body must be fully written and closed before getResponseCode, which sends
                // the request and waits for the reply.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodeParams(listParams));
                writer.flush();
                writer.close();
                os.close();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder response = new StringBuilder();
                    // Lines are joined with no separator, so the whole reply is one string for the
                    // regex.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                    }
                    rd.close();
                    Log.i("URL", response.toString());
                    // Only votes parse the reply; a solution request just needs the 200.
                    if (type == 0) {
                        parseResult(response.toString());
                    }
                    resultCode = 1;
                }
            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            } finally {
                // Disconnect runs on success and failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            // Runs on the main thread, so the toasts and notifyItemChanged in handleResult happen
            // there.
            handleResult(result);
        }

        protected void handleResult(final Integer result) {
            // this.result is only set after a 200 reply, so a parsed rating always comes from a
            // vote the server accepted.
            if (type == 0 && this.result != null) {
                question.setRating(Integer.valueOf(this.result));
            }
            if (type == 1 && result == 1) {
                question.setSolved(1);
                question.setStatus(1);
                // From here on showPopupMenu drops the make-solution option for every row.
                solutionMade = true;
                Toast.makeText(context, R.string.made_decision, Toast.LENGTH_SHORT).show();
            }
            // A vote or solution the server never got says so; the vote is taken back, so the thumbs
            // can send it again.
            if (result != 1) {
                if (type == 0) {
                    database.delete("question_likes", "aId=?", new String[]{String.valueOf(question.getId())});
                }
                Toast.makeText(context, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            }
            // Always rebinds the row at the tagged position so icons, rating and solved badge
            // reflect the outcome, including a deleted vote.
            notifyItemChanged(this.position);
        }
    }

    /**
     * Builds the per-row menu with Copy and, only when allowed, Make solution. That option
     * survives only if the current login wrote the question, did not write this reply, the reply
     * is unsolved and no solution was made yet in this adapter. Example: questionAuthor "a",
     * author "b", currentUser "a", solved 0 keeps it.
     */
    private void showPopupMenu(View view, ReviewInfo question, Integer solved, Integer qId, String questionAuthor, String author, String currentUser, String msg, Integer position) {
        final String text = msg;
        PopupMenu popup = new PopupMenu(context, view);
        popup.inflate(R.menu.menu_popup_ask);
        Menu menu = popup.getMenu();
        // Items in the menu group are shown without check marks.
        menu.setGroupCheckable(R.id.menugroup, false, false);
        if (author.equals(currentUser))
            menu.removeItem(R.id.action_make_solution);
        if (solved == 1)
            menu.removeItem(R.id.action_make_solution);
        // Check whether author of the question is logged in
        if (!questionAuthor.equals(currentUser))
            menu.removeItem(R.id.action_make_solution);
        if (solutionMade)
            menu.removeItem(R.id.action_make_solution);
        final ReviewInfo item = question;
        final int qid = qId;
        final int position_ = position;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_copy:
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The raw message string is copied, not the rendered text shown in the
                        // row.
                        ClipData clip = ClipData.newPlainText("data", text);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
                        return true;
                    case R.id.action_make_solution:
                        // Sends decision=<reply id>&act=2 as a type 1 task; the row is marked
                        // solved only when handleResult sees success.
                        new RequestTask(1, item, position_).execute(ApiUrls.getAskService(), String.format("decision=%s&act=2", qid));
                        return true;
                }
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        prefs = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        login = prefs.getString("acc_login", "");
        userId = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        hash = prefs.getString("acc_hash", "");

        // onCreateViewHolder only makes RatingViewHolder, so this cast holds for every row.
        holder = (RatingViewHolder) viewHolder;

        // Each button stores its bind position so its click handler knows which row to refresh.
        holder.popupMenuTitle.setTag(i);
        holder.popupMenuRating.setTag(i);
        holder.thumbUp.setTag(i);
        holder.thumbDown.setTag(i);
        final ReviewInfo review = questions.get(i);
        // Index 1 of the stored like record is the vote; it may be null, in which case neither
        // thumb is highlighted.
        vote = dbHelper.getQuestionLikes(database, review.getId())[1];
        if (!userId.isEmpty()) {
            holder.thumbsUpDown.setVisibility(View.GONE);
            holder.thumbUp.setVisibility(View.VISIBLE);
            holder.thumbDown.setVisibility(View.VISIBLE);
            if (vote != null) {
                // "1" is the up vote and "0" the down vote, the same values the thumb handlers
                // pass to insertQuestionLike; anything else highlights neither.
                switch (vote) {
                    case "0":
                        holder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                        holder.thumbDown.setImageResource(R.drawable.ic_thumb_down_color);
                        break;
                    case "1":
                        holder.thumbUp.setImageResource(R.drawable.ic_thumb_up_color);
                        holder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
                        break;
                    default:
                        holder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                        holder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
                        break;
                }
            } else {
                holder.thumbUp.setImageResource(R.drawable.ic_thumb_up);
                holder.thumbDown.setImageResource(R.drawable.ic_thumb_down);
            }
        } else {
            // Logged out: the two buttons give way to the single thumbsUpDown view.
            holder.thumbUp.setVisibility(View.GONE);
            holder.thumbDown.setVisibility(View.GONE);
            holder.thumbsUpDown.setVisibility(View.VISIBLE);
        }

        if (review.getAvatar() != null) {
            Glide.with(context).load(review.getAvatar()).into(holder.avatar);
        } else {
            // Clearing stops a recycled row from keeping the previous reply's avatar.
            Glide.clear(holder.avatar);
        }

        // Show question title if review is the question
        if (review.getType() == 0) {
            holder.layoutTitle.setVisibility(View.VISIBLE);
            holder.title.setText(review.getTitle());
        } else {
            holder.layoutTitle.setVisibility(View.GONE);
        }

        // Check if this answer is the solution
        if (review.getSolved() == 1 && review.getType() == 1)
            holder.solved.setVisibility(View.VISIBLE);
        else
            holder.solved.setVisibility(View.GONE);

        // Show rating if review is answer
        if (review.getType() != 0) {
            // The question row hides its rating; every reply shows it, including a value just
            // updated by a vote.
            holder.layoutRating.setVisibility(View.VISIBLE);
            holder.rating.setText(String.valueOf(review.getRating()));
        } else {
            holder.layoutRating.setVisibility(View.GONE);
        }

        // Set message of reply
        holder.message.setText(Html.fromHtml(review.getMessage()));
        // The link color applies to all links in the message; Linkify then turns plain web
        // addresses in it into links.
        holder.message.setLinkTextColor(context.getResources().getColor(R.color.md_light_blue_800));
        Linkify.addLinks(holder.message, Linkify.WEB_URLS);

        // Set author and post date text
        holder.info.setText(String.format("%s • %s", review.getAuthor(), review.getDate()));

        holder.thumbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                // The vote is stored locally before the request; handleResult deletes it again if
                // the request fails and rebinds the row either way.
                dbHelper.insertQuestionLike(database, review.getId(), 1);
                new RequestTask(0, review, position).execute(ApiUrls.getAskService(), String.format("id=%s&act=5&doact=1", review.getId()));
            }
        });
        holder.thumbDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                dbHelper.insertQuestionLike(database, review.getId(), 0);
                // Down vote: local value 0 and doact=2, otherwise the same path as the up vote.
                new RequestTask(0, review, position).execute(ApiUrls.getAskService(), String.format("id=%s&act=5&doact=2", review.getId()));
            }
        });
        holder.popupMenuTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                // Both menu buttons open the same menu with the same arguments, login standing for
                // the current user.
                showPopupMenu(view, review, review.getSolved(), review.getId(), review.getQuestionAuthor(), review.getAuthor(), login, review.getMessage(), position);
            }
        });
        holder.popupMenuRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                showPopupMenu(view, review, review.getSolved(), review.getId(), review.getQuestionAuthor(), review.getAuthor(), login, review.getMessage(), position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question_page_qst, null);
        return new RatingViewHolder(v);
    }

    public void setLoaded() {
        loadingMore = false;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return questions != null ? questions.size() : 0;
    }

}
