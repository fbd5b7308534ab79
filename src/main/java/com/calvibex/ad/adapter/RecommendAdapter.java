/*
 * Feeds a RecyclerView with TagInfo entries, each shown through a TitleViewHolder with two titles.
 * onCreateViewHolder and onBindViewHolder only forward to the public create and bind helpers.
 * Tapping a row starts the Details screen with the entry's id in the "id" extra.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvibex.ad.R;
import com.calvibex.ad.holders.TitleViewHolder;
import com.calvibex.ad.model.TagInfo;
import com.calvibex.ad.ui.activity.Details;

import java.util.List;

public class RecommendAdapter extends RecyclerView.Adapter {
    private List<TagInfo> items;
    private Context context;

    public RecommendAdapter(Context context, List<TagInfo> recommendItems) {
        this.items = recommendItems;
        this.context = context;
    }

    public TitleViewHolder createRecommendHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommend, null);
        return new TitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a TitleViewHolder built by
        // createRecommendHolder.
        bindRecommendHolder((TitleViewHolder) holder, position);
    }

    public void bindRecommendHolder(TitleViewHolder holder, int position) {
        final TagInfo tag = items.get(position);

        // A null title skips setText, so the view keeps whatever text it already had.
        if (tag.getRuTitle() != null) {
            holder.ruTitle.setText(tag.getRuTitle());
        }

        if (tag.getTitle() != null) {
            holder.title.setText(tag.getTitle());
        }

        // Only the row at position 0 shows positionFirst; every other row uses GONE, so the view
        // takes no space.
        holder.positionFirst.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Details.class);
                intent.putExtra("id", tag.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createRecommendHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        // A null list is counted as empty instead of throwing.
        return (null != items ? items.size() : 0);
    }
}
