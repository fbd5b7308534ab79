/*
 * Renders one row per SettingsInfo entry with a title, size, and seed, leech and download counts.
 * An episodes line is shown only when the entry has one. Rows are reused through a
 * TorrentLinkHolder kept in each view's tag, so the seven child views are looked up only when a
 * row is first inflated.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.model.SettingsInfo;
import com.calvibex.ad.view.MediumTextView;

import java.util.ArrayList;

public class TorrentLinkAdapter extends BaseAdapter {

    /**
     * Kept as passed; getCount and getView read it directly, and every entry must be non-null for
     * getView.
     */
    private ArrayList<SettingsInfo> links;

    private Context context;

    public TorrentLinkAdapter(Context context, ArrayList<SettingsInfo> links) {
        this.links = links;
        this.context = context;
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int i) {
        return links.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TorrentLinkHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_torrent_link, null);

            holder = new TorrentLinkHolder();

            holder.russianTitle = (MediumTextView) convertView.findViewById(R.id.ruTitle);
            holder.size = (TextView) convertView.findViewById(R.id.size);
            holder.seeds = (TextView) convertView.findViewById(R.id.seed);
            holder.leechers = (TextView) convertView.findViewById(R.id.leech);
            holder.downloads = (TextView) convertView.findViewById(R.id.download);
            holder.episodes = (TextView) convertView.findViewById(R.id.episodes);

            holder.episodesLayout = (RelativeLayout) convertView.findViewById(R.id.episodesLayout);

            convertView.setTag(holder);
        } else {
            holder = (TorrentLinkHolder) convertView.getTag();
        }

        final SettingsInfo link = links.get(position);

        holder.russianTitle.setText(link.getRuTitle());
        holder.size.setText(link.getSize());
        holder.seeds.setText(link.getSeeds());
        holder.leechers.setText(link.getLeechers());
        holder.downloads.setText(link.getDownloads());

        // the episodes value arrives as the text "null" when there is none
        if(!link.getEpisodes().equals("null")) {
            holder.episodesLayout.setVisibility(View.VISIBLE);
            holder.episodes.setText(link.getEpisodes());
        } else {
            holder.episodesLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * episodesLayout's visibility is set on every bind, so a reused row does not keep the previous
     * entry's state.
     */
    static class TorrentLinkHolder {
        MediumTextView russianTitle;
        TextView size;
        TextView seeds;
        TextView leechers;
        TextView downloads;
        TextView episodes;
        RelativeLayout episodesLayout;
    }
}
