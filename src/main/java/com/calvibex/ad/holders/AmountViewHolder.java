/*
 * Looks up each view of the donor row once, when RecyclerView creates the holder, so rebinding a
 * recycled row needs no further findViewById. An id missing from the inflated layout leaves its
 * field null.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * One donor row of the donations list (R.layout.item_donation).
 */
public class AmountViewHolder extends RecyclerView.ViewHolder {
    public TextView name;
    public TextView amount;
    public View positionFirst;
    public View layout;

    public AmountViewHolder(View view) {
        super(view);
        name = (TextView) view.findViewById(R.id.name);
        amount = (TextView) view.findViewById(R.id.amount);
        positionFirst = view.findViewById(R.id.positionFirst);
        layout = view.findViewById(R.id.layout);
    }
}
