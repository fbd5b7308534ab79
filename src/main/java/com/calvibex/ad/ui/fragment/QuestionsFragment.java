/*
 * Loads question lists from the API with AsyncTasks into two views: a ListView of recent questions
 * and a paged RecyclerView of all questions. reload starts two loaders together, mode 0 for the
 * recent list and mode 1 for page 1. The adapter's load-more callback starts mode 2 for the next
 * page only while loadState is 1. onActivityResult builds a form body from the new question and
 * the saved account fields, posts it with QuestionPoster, and reloads both lists when the post
 * finishes.
 */
package com.calvibex.ad.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.QuestionListAdapter;
import com.calvibex.ad.adapter.RecentQuestionAdapter;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.model.CommentInfo;
import com.calvibex.ad.model.ProfileInfo;
import com.calvibex.ad.ui.activity.QuestionAdd;
import com.calvibex.ad.ui.activity.QuestionPage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The questions of every title (drawer item "Вопросы"): the recently active ones on top, then all
 * questions page by page, with the header that asks a new one through QuestionAdd. The host passes
 * QuestionAdd's result (request code 1) on to onActivityResult, which posts it.
 */
public class QuestionsFragment extends Fragment {

    private RecyclerView recyclerView;
    private QuestionListAdapter adapter;
    private ListView recentList;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private RelativeLayout noConnectLayout;

    /**
     * The adapter holds this same list, so the loaders change it in place and call
     * notifyDataSetChanged rather than replacing it.
     */
    private List<ProfileInfo> questions = new ArrayList<>();
    /**
     * Rebuilt by each mode 0 response and read by position in the recent list's click handler.
     */
    private ArrayList<CommentInfo> recent = new ArrayList<>();
    // Next page for load-more, and 1 while the last page was not empty
    private int page = 2;
    /**
     * Each page response sets it to 0, and only a response with items sets it back to 1; an empty
     * or failed page stops load-more until a later page brings items.
     */
    private int loadState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_questions, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.adRed);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        noConnectLayout = (RelativeLayout) view.findViewById(R.id.no_connect);
        recentList = (ListView) view.findViewById(R.id.recentList);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new QuestionListAdapter(getActivity(), questions, recyclerView, true);
        recyclerView.setAdapter(adapter);

        adapter.setLoadMoreListener(new ActionCallback() {
            @Override
            public void onAction() {
                // page++ passes the current value and then advances it: after reload page is 2, so
                // the first load-more asks for page 2 and leaves 3 for the next.
                if (loadState == 1) {
                    new QuestionsLoader(2).execute(ApiUrls.getQuestions(page++));
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), QuestionPage.class);
                // recent and the ListView's rows are in the same order because mode 0 sets the
                // adapter from this list right after filling it.
                intent.putExtra("id", recent.get(position).getId());
                startActivity(intent);
            }
        });

        // The progress bar is only for the first load; a swipe refresh shows its own indicator,
        // and any page response hides both.
        progressBar.setVisibility(View.VISIBLE);
        reload();
        return view;
    }

    private void reload() {
        // page returns to 2 because page 1 is loaded here; the two responses may arrive in either
        // order, and each mode touches only its own list.
        page = 2;
        new QuestionsLoader(0).execute(ApiUrls.getRecentQuestions());
        new QuestionsLoader(1).execute(ApiUrls.getQuestions(1));
    }

    /**
     * Mode 0 loads the recent questions, 1 the first page (replacing the list), 2 the next page.
     */
    private class QuestionsLoader extends AsyncTask<String, Void, String> {
        private final int mode;

        QuestionsLoader(int mode) {
            this.mode = mode;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Index 1 of the returned array is taken as the response text; a
                // NullPointerException from the call becomes a null response that onPostExecute
                // treats as a failed load.
                return AppUtils.sendHttpRequest(true, urls[0], "GET", null)[1];
            } catch (NullPointerException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // the drawer may have replaced the fragment meanwhile
            if (getActivity() == null) {
                return;
            }
            // Any page response ends the refresh and the first-load spinner and zeroes loadState,
            // whether or not it parses.
            if (mode != 0) {
                loadState = 0;
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
            try {
                // A null or malformed response throws here, before the clear below, so the lists
                // keep their old content; an item that fails later stops the loop but keeps the
                // items added before it.
                JSONArray array = new JSONObject(response).getJSONArray("Responce");
                if (mode == 0) {
                    recent.clear();
                } else if (mode == 1) {
                    questions.clear();
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    JSONObject info = item.getJSONObject("Info");
                    if (mode == 0) {
                        CommentInfo question = new CommentInfo();
                        question.setId(item.optString("Id"));
                        question.setMessage(item.optString("Title"));
                        // CommentInfo takes the answer count as text, and the Status value goes
                        // into its rating.
                        question.setAnswers(String.valueOf(info.getInt("Answers")));
                        question.setRating(info.getInt("Status"));
                        recent.add(question);
                    } else {
                        // "User" and "Info" are required, so a missing one throws and ends the
                        // loop; "Anime" is optional.
                        JSONObject user = item.getJSONObject("User");
                        ProfileInfo question = new ProfileInfo();
                        question.setId(item.optString("Id"));
                        question.setQuestion(item.optString("Title"));
                        question.setContent(item.optString("Content"));
                        question.setUserName(user.getString("Name"));
                        question.setAvatar(user.getString("Avatar"));
                        question.setDate(info.getString("Date"));
                        question.setAnswers(info.getInt("Answers"));
                        question.setStatus(info.getInt("Status"));
                        JSONObject anime = item.optJSONObject("Anime");
                        if (anime != null) {
                            question.setTitleId(anime.getString("Id"));
                            question.setTitle(anime.getString("Title"));
                            // Only questions that carry an "Anime" object get a title id, a title
                            // and setShowTitle(1).
                            question.setShowTitle(1);
                        }
                        questions.add(question);
                    }
                }
                // Only a non-empty page turns load-more back on: page 3 returning [] leaves
                // loadState 0, and page has already moved to 4.
                if (mode != 0 && array.length() > 0) {
                    loadState = 1;
                }
            } catch (JSONException | NullPointerException e) {
                Log.e("LOG", "Failed to fetch data!");
            }
            // These updates run after a failed parse too, so the views always show what the lists
            // hold.
            if (mode == 0) {
                recentList.setAdapter(new RecentQuestionAdapter(getActivity(), recent));
                QuestionAdd.fitListViewHeight(recentList);
            } else {
                // The no-connection layout shows whenever the list is empty after a page response,
                // which covers both a failed first page and a response with no questions.
                noConnectLayout.setVisibility(questions.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                // Called on every page response, including failures.
                adapter.setLoaded();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Posted as QuestionsTitle posts it; the question's title comes from QuestionAdd ("null" without one).
        if (data == null || requestCode != 1) {
            return;
        }
        // The account fields come from the shared settings file; missing values are sent as empty
        // strings.
        SharedPreferences prefs = getActivity().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        // The question fields are percent-encoded into an inner form string that is then
        // URL-encoded again as the single "data" field, so a space in the title becomes %20 and
        // then %2520 in the body.
        String postData = String.format("title=%s&myquestion=%s&quest=1&news_id=%s",
                Uri.encode(data.getStringExtra("title")), Uri.encode(data.getStringExtra("question")), data.getStringExtra("anime"));
        try {
            String body = "user_id=" + URLEncoder.encode(prefs.getString("acc_user", ""), "UTF-8")
                    + "&password=" + URLEncoder.encode(prefs.getString("acc_password", ""), "UTF-8")
                    + "&user_hash=" + URLEncoder.encode(prefs.getString("acc_hash", ""), "UTF-8")
                    + "&data=" + URLEncoder.encode(postData, "UTF-8");
            // The URL and the body reach doInBackground as strings[0] and strings[1].
            new QuestionPoster().execute(ApiUrls.addQuestion(), body);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this catch only meets the
            // checked exception.
            Log.d("INFO", e.getLocalizedMessage());
        }
    }

    private class QuestionPoster extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The response is ignored, and a NullPointerException from the request is only
                // logged.
                AppUtils.sendHttpRequest(true, strings[0], "POST", strings[1]);
            } catch (NullPointerException e) {
                Log.d("INFO", "Failed to post the question");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list reloads whatever the result of the post was, as QuestionsTitle does.
            if (getActivity() != null) {
                reload();
            }
        }
    }
}
