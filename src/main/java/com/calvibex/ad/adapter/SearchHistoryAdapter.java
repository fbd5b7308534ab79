/*
 * Lists earlier search queries and reruns one when its row is tapped, by passing the query to
 * search on the hosting Search activity.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvibex.ad.R;
import com.calvibex.ad.holders.SearchViewHolder;
import com.calvibex.ad.model.TokenInfo;
import com.calvibex.ad.ui.activity.Search;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter {
    private List<TokenInfo> items = new ArrayList<>();
    private Context context;

    public SearchHistoryAdapter(Context context, List<TokenInfo> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Every row uses item_search_history; viewType is not consulted.
     */
    public SearchViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {
        View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_history, null);
        return new SearchViewHolder(view1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSearchItem((SearchViewHolder) holder, position);
    }

    public void bindSearchItem(SearchViewHolder holder, final int position) {
        holder.query.setText(this.items.get(position).getQuery());

        // The click reads the query at the position captured at bind time, and the cast requires
        // this adapter to live inside a Search activity.
        holder.layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((Search) context).search(items.get(position).getQuery());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createSearchViewHolder(parent, type);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
