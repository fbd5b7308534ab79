/*
 * Caches the header's text and its two buttons once per holder; donateButton and helpButton are
 * held as plain Views, so any clickable view in the layout fits them.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * The header row of the donations list (R.layout.donations_header).
 */
public class DonateViewHolder extends RecyclerView.ViewHolder {
    public TextView text;
    public View donateButton;
    public View helpButton;

    public DonateViewHolder(View view) {
        super(view);
        text = (TextView) view.findViewById(R.id.text);
        donateButton = view.findViewById(R.id.donateButton);
        helpButton = view.findViewById(R.id.helpButton);
    }
}
