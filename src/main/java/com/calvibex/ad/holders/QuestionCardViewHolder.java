/*
 * Caches the views of one question card at creation, the same lookups as QuestionDetailViewHolder
 * minus the title row. status is an ImageView, so the question's state is shown as an image, not
 * text.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * One question of a title (item_question_title).
 */
public class QuestionCardViewHolder extends RecyclerView.ViewHolder {

    public CardView cardView;
    public ImageView avatar;
    public TextView question;
    public TextView message;
    public TextView info;
    public TextView answers;
    public ImageView status;

    public QuestionCardViewHolder(View v) {
        super(v);
        cardView = (CardView) v.findViewById(R.id.cardView);
        avatar = (ImageView) v.findViewById(R.id.avatar);
        question = (TextView) v.findViewById(R.id.question);
        message = (TextView) v.findViewById(R.id.message);
        info = (TextView) v.findViewById(R.id.info);
        answers = (TextView) v.findViewById(R.id.answers);
        status = (ImageView) v.findViewById(R.id.status);
    }
}
