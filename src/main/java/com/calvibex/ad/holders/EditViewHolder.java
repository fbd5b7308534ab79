/*
 * Holds two plain Views found at creation; nothing here sets their visibility or listeners.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvibex.ad.R;

/**
 * The header of a questions list (item_question_header): the "ask a question" row and its shadow.
 */
public class EditViewHolder extends RecyclerView.ViewHolder {

    public View layout;
    public View shadow;

    public EditViewHolder(View v) {
        super(v);
        layout = v.findViewById(R.id.layout);
        shadow = v.findViewById(R.id.shadow);
    }
}
