/*
 * Drives a RecyclerView of question cards from a list of ProfileInfo, with a fixed header row at
 * adapter position 0 that opens the question editor. getItemViewType picks the header type for
 * position 0, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills either a
 * QuestionDetailViewHolder from items[position - 1] or the header. A scroll listener asks the
 * owner for more data through the ActionCallback set by setLoadMoreListener, and setLoaded re-arms
 * that trigger once new items are in. Login state is read from shared preferences on every bind.
 */
package com.calvibex.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.calvibex.ad.R;
import com.calvibex.ad.callbacks.ActionCallback;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.holders.EditViewHolder;
import com.calvibex.ad.holders.QuestionDetailViewHolder;
import com.calvibex.ad.model.ProfileInfo;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.QuestionAdd;
import com.calvibex.ad.ui.activity.QuestionPage;

import java.util.List;

public class QuestionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; onCreateViewHolder throws on any other value.
     */
    private final static int ITEM_HEADER = 0;
    private final static int ITEM_ITEM = 1;

    private int lastVisibleItem, totalItemCount;
    private boolean loadingMore;
    /**
     * How close to the end a scroll may come, in rows, before another page is requested.
     */
    private int loadThreshold = 5;
    private ActionCallback loadMoreListener;
    private List<ProfileInfo> items;
    private SharedPreferences prefs;
    private EditViewHolder headerHolder;
    private QuestionDetailViewHolder questionHolder;
    private Context context;
    /**
     * Refreshed from preferences at the start of each bind; an empty userId means no account is
     * stored.
     */
    private String userId, password;


    //constructor for linear/grid layout
    public QuestionListAdapter(Context context, List<ProfileInfo> items, RecyclerView recyclerView, Boolean isShowFooter) {
        this.items = items;
        this.context = context;
        //Create listener to request more data while scrolling
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // Only a linear layout manager, or a grid one since it extends it, gets paging; any
            // other manager leaves the adapter with no load-more trigger.
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Example: with 20 rows counted (header included) and row 15 the last visible,
                    // 20 <= 15 + 5 fires the request; loadingMore then blocks repeats until
                    // setLoaded.
                    if (!loadingMore && totalItemCount <= (lastVisibleItem + loadThreshold)) {
                        if (loadMoreListener != null)
                            loadMoreListener.onAction();
                        // Set after the callback returns, so setLoaded has to come later, once
                        // data arrives; a call made from inside onAction would be overwritten
                        // here.
                        loadingMore = true;
                    }
                }
            });
        }
    }

    //header position is zero, so all other items are shifted by one
    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
        prefs = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        userId = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        if (holder instanceof QuestionDetailViewHolder) {
            questionHolder = (QuestionDetailViewHolder) holder;
            // Declared final so the click listeners below capture this row's item; the index is
            // one less than the position because of the header.
            final ProfileInfo item = items.get(i - 1);
            questionHolder.cardView.setPreventCornerOverlap(false);
            if (item.getAvatar() != null) {
                Glide.with(context).load(item.getAvatar()).into(questionHolder.avatar);
            }
            questionHolder.question.setText(item.getQuestion());
            // The message holds HTML and is rendered, while the question line is set as plain
            // text.
            questionHolder.message.setText(Html.fromHtml(item.getMessage()));
            questionHolder.info.setText(String.format("%s • %s", item.getAuthor(), item.getDate()));
            if (item.getAnswers() >= 1) {
                questionHolder.answers.setVisibility(View.VISIBLE);
                questionHolder.answers.setText(String.valueOf(item.getAnswers()));
            } else {
                questionHolder.answers.setVisibility(View.GONE);
            }
            // Any nonzero status shows the answered icon; zero clears the image so a recycled card
            // does not keep the last one.
            if (item.getStatus() != 0) {
                questionHolder.status.setImageResource(R.drawable.ic_answer_yes);
            } else {
                questionHolder.status.setImageDrawable(null);
            }
            // The title strip appears only when showTitle is exactly 1; tapping it opens Details
            // for the item's titleId.
            if (item.getShowTitle() == 1) {
                questionHolder.layoutTitle.setVisibility(View.VISIBLE);
                questionHolder.title.setText(item.getTitle());
            } else {
                questionHolder.layoutTitle.setVisibility(View.GONE);
            }
            questionHolder.layoutTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Details.class);
                    intent.putExtra("id", item.getTitleId());
                    context.startActivity(intent);
                }
            });
            questionHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, QuestionPage.class);
                    intent.putExtra("id", item.getId());
                    // aId and aTitle are added only when the item has a title, so QuestionPage
                    // receives them just for questions tied to one.
                    if (item.getTitle() != null) {
                        intent.putExtra("aId", item.getTitleId());
                        intent.putExtra("aTitle", item.getTitle());
                    }
                    context.startActivity(intent);
                }
            });
        } else if (holder instanceof EditViewHolder) {
            headerHolder = (EditViewHolder) holder;
            // With an account stored the header opens QuestionAdd; without one the header and its
            // shadow are hidden.
            if (!userId.isEmpty()) {
                headerHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The context must be an Activity for the cast below; request code 1
                        // returns the editor's result to that activity.
                        Intent intent = new Intent(context, QuestionAdd.class);
                        ((Activity)context).startActivityForResult(intent, 1);
                    }
                });
            } else {
                headerHolder.layout.setVisibility(View.GONE);
                headerHolder.shadow.setVisibility(View.GONE);
            }
        }
    }

    public void setLoadMoreListener(ActionCallback mLoadMoreListener) {
        this.loadMoreListener = mLoadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;
        if (viewType == ITEM_ITEM) {
            // Inflated with no parent, so the item layout's root layout params are not applied by
            // the inflater.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question, null);
            vh = new QuestionDetailViewHolder(v);
        } else if (viewType == ITEM_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question_header, null);
            vh = new EditViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return ITEM_HEADER;
        return ITEM_ITEM;
    }

    public void setLoaded() {
        // Re-arms the scroll trigger; until this is called no further load requests fire.
        loadingMore = false;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty list still shows a single header row.
        return items.size() + 1;
    }

}
