/*
 * Caches the views of one title card at creation; it has no grade, year, genre, description or
 * layout fields, so code written for the row holder cannot bind those here.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * A title as a card (item_anime_card).
 */
public class AnimeListViewHolder extends RecyclerView.ViewHolder {

    public CardView cardView;
    public ImageView image;
    public TextView ruTitle;
    public TextView episode;
    public View popupMenu;

    /**
     * Only five lookups; ids the layout lacks leave their fields null.
     */
    public AnimeListViewHolder(View view) {
        super(view);
        cardView = (CardView) view.findViewById(R.id.cardView);
        image = (ImageView) view.findViewById(R.id.image);
        ruTitle = (TextView) view.findViewById(R.id.ruTitle);
        episode = (TextView) view.findViewById(R.id.episode);
        popupMenu = view.findViewById(R.id.popupMenu);
    }
}
