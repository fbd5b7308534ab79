/*
 * Caches the single image view of a screenshot cell at creation; loading the image into it happens
 * outside this class.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.calvibex.ad.R;

/**
 * A screenshot of the title screen's strip (item_screen).
 */
public class ScrollImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView scrollingVerticalImage;

    public ScrollImageViewHolder(View view) {
        super(view);
        scrollingVerticalImage = (ImageView) view.findViewById(R.id.scrollingVerticalImage);
    }
}
