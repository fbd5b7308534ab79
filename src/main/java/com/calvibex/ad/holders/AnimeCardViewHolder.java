/*
 * Caches ten views of one title row at creation, so a recycled holder is rebound without searching
 * its view tree again; nothing here sets text, images or listeners.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * A title as a compact row (item_anime_list).
 */
public class AnimeCardViewHolder extends RecyclerView.ViewHolder {

    public CardView cardView;
    public ImageView image;
    public TextView ruTitle;
    public TextView episode;
    public TextView grade;
    public TextView year;
    public TextView genre;
    public TextView description;
    public View popupMenu;
    public View layout;

    public AnimeCardViewHolder(View view) {
        super(view);
        // The cast needs R.id.cardView to be a CardView in the inflated layout; any other widget
        // there makes construction throw ClassCastException.
        cardView = (CardView) view.findViewById(R.id.cardView);
        image = (ImageView) view.findViewById(R.id.image);
        ruTitle = (TextView) view.findViewById(R.id.ruTitle);
        episode = (TextView) view.findViewById(R.id.episode);
        grade = (TextView) view.findViewById(R.id.grade);
        year = (TextView) view.findViewById(R.id.year);
        genre = (TextView) view.findViewById(R.id.genre);
        description = (TextView) view.findViewById(R.id.description);
        popupMenu = view.findViewById(R.id.popupMenu);
        layout = view.findViewById(R.id.layout);
    }
}
