/*
 * Caches the two title texts and two plain Views of a recommendation row at creation;
 * positionFirst and layout are untyped Views, and nothing here sets their visibility or listeners.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * A recommended title (item_recommend).
 */
public class TitleViewHolder extends RecyclerView.ViewHolder {

    public TextView ruTitle;
    public TextView title;
    public View positionFirst;
    public View layout;

    public TitleViewHolder(View view) {
        super(view);
        ruTitle = (TextView) view.findViewById(R.id.ruTitle);
        title = (TextView) view.findViewById(R.id.title);
        positionFirst = view.findViewById(R.id.positionFirst);
        layout = view.findViewById(R.id.layout);
    }
}
