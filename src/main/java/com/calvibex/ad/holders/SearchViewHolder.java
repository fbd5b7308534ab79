/*
 * Caches the query text and the row layout once per holder; layout is a plain View, so any
 * container type fits.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * A stored search query (item_search_history).
 */
public class SearchViewHolder extends RecyclerView.ViewHolder {

    public TextView query;
    public View layout;

    public SearchViewHolder(View view) {
        super(view);
        query = (TextView) view.findViewById(R.id.query);
        layout = view.findViewById(R.id.layout);
    }
}
