/*
 * Shows series items as grid cards, each with an image and a title; tapping a card opens a
 * TorrentFragment dialog that receives the item's id under "id". Every position uses the same
 * holder and layout. The click handler casts context to the Torrents activity to reach its
 * fragment manager, so the adapter must be created with that activity as its context.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvibex.ad.R;
import com.calvibex.ad.holders.AnimeListViewHolder;
import com.calvibex.ad.model.SeriesItem;
import com.calvibex.ad.ui.activity.Torrents;
import com.calvibex.ad.ui.fragment.TorrentFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TorrentAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<SeriesItem> torrents;

    public TorrentAdapter(Context context, List<SeriesItem> torrents) {
        this.torrents = torrents;
        this.context = context;
    }

    private int layoutType = 1;

    public AnimeListViewHolder createTorrentHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false keeps the layout params from
        // item_torrent_grid without adding the view twice.
        View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_torrent_grid, parent, false);
        return new AnimeListViewHolder(v1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTorrentHolder((AnimeListViewHolder) holder, position);
    }

    /**
     * A new click listener is set on each bind, so a recycled card opens the dialog for its
     * current item.
     */
    public void bindTorrentHolder(AnimeListViewHolder holder, int position) {
        holder.cardView.setPreventCornerOverlap(false);
        final SeriesItem item = torrents.get(position);
        // Picasso shows the placeholder while loading and again if the load fails.
        Picasso.with(context).load(item.getImageUrl()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
        holder.ruTitle.setText(Html.fromHtml(item.getTitle()));
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = ((Torrents) context).getSupportFragmentManager();
                TorrentFragment dialogFragment = new TorrentFragment();
                Bundle args = new Bundle();
                args.putString("id", item.getId());
                dialogFragment.setArguments(args);
                dialogFragment.show(fm, "dialog");
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTorrentHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return torrents != null ? torrents.size() : 0;
    }
}
