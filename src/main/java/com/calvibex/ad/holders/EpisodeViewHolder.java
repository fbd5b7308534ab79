/*
 * Caches the views of one history row when RecyclerView creates the holder; binding and the
 * handling of the delete view are done outside it.
 */
package com.calvibex.ad.holders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.ad.R;

/**
 * A watched title in the history (item_anime_list_history).
 */
public class EpisodeViewHolder extends RecyclerView.ViewHolder {

    public CardView cardView;
    public TextView title;
    public TextView episode;
    public TextView date;
    public ImageView image;
    public View delete;
    public View layout;

    public EpisodeViewHolder(View view) {
        super(view);
        // The card is cast to CardView and the image to ImageView, so the layout must use those
        // widget types or construction throws ClassCastException.
        cardView = (CardView) view.findViewById(R.id.cardView);
        title = (TextView) view.findViewById(R.id.title);
        episode = (TextView) view.findViewById(R.id.episode);
        date = (TextView) view.findViewById(R.id.date);
        image = (ImageView) view.findViewById(R.id.image);
        delete = view.findViewById(R.id.delete);
        layout = view.findViewById(R.id.layout);
    }
}
