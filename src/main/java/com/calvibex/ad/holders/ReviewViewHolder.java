/*
 * Caches the eight views of a comment row in final fields, so they are assigned once in the
 * constructor and cannot be repointed later.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * A row of the comments list (item_comment).
 */
public class ReviewViewHolder extends RecyclerView.ViewHolder {

    public final View popupMenu, thumbsUpDown;
    public final ImageView thumbUp, thumbDown, avatar;
    public final TextView message, rating, info;

    public ReviewViewHolder(View itemView) {
        super(itemView);
        popupMenu = itemView.findViewById(R.id.popupMenu);
        thumbsUpDown = itemView.findViewById(R.id.thumbsUpDown);
        // Three ImageViews and three TextViews are cast here; a layout using other widgets under
        // these ids fails at construction.
        thumbUp = (ImageView) itemView.findViewById(R.id.thumbUp);
        thumbDown = (ImageView) itemView.findViewById(R.id.thumbDown);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        message = (TextView) itemView.findViewById(R.id.message);
        rating = (TextView) itemView.findViewById(R.id.rating);
        info = (TextView) itemView.findViewById(R.id.info);
    }
}
