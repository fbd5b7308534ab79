/*
 * Caches all thirteen views of a thread post at creation; question and answers share one layout,
 * so one holder type covers both and nothing here chooses which groups are visible.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * One post of a question's thread (item_question_page_qst): the question with its subject, or an
 * answer with its rating, the thumbs and the solution mark.
 */
public class RatingViewHolder extends RecyclerView.ViewHolder {

    public View popupMenuTitle;
    public View popupMenuRating;
    /**
     * thumbUp and thumbDown must be ImageViews in the layout, while thumbsUpDown, solved,
     * layoutTitle and layoutRating may be any View type.
     */
    public ImageView thumbUp;
    public ImageView thumbDown;
    public View thumbsUpDown;
    public ImageView avatar;
    public View layoutTitle;
    public TextView title;
    public View solved;
    public View layoutRating;
    public TextView rating;
    public TextView message;
    public TextView info;

    public RatingViewHolder(View v) {
        super(v);
        popupMenuTitle = v.findViewById(R.id.popupMenuTitle);
        popupMenuRating = v.findViewById(R.id.popupMenuRating);
        thumbUp = (ImageView) v.findViewById(R.id.thumbUp);
        thumbDown = (ImageView) v.findViewById(R.id.thumbDown);
        thumbsUpDown = v.findViewById(R.id.thumbsUpDown);
        avatar = (ImageView) v.findViewById(R.id.avatar);
        layoutTitle = v.findViewById(R.id.layoutTitle);
        title = (TextView) v.findViewById(R.id.title);
        solved = v.findViewById(R.id.solved);
        layoutRating = v.findViewById(R.id.layoutRating);
        // rating, message and info are TextViews; a different widget under those ids throws
        // ClassCastException here.
        rating = (TextView) v.findViewById(R.id.rating);
        message = (TextView) v.findViewById(R.id.message);
        info = (TextView) v.findViewById(R.id.info);
    }
}
