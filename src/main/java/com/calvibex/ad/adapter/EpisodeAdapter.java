/*
 * Binds each AddressInfo to an item_episode row, asking AnidubDatabase on every bind whether that
 * episode was watched. A row tap reads the settings file: once is_no_first_play is set it plays
 * straight away, otherwise the dialog's pick stores video_player and the flag, then plays. play
 * writes to the caller-supplied database, redraws the list and hands off to VideoLinkResolver;
 * this class never opens or closes that database.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.model.AddressInfo;
import com.calvibex.ad.util.VideoLinkResolver;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The episodes of one source in the episode picker. A watched episode shows its mark. A tap marks
 * the episode watched, records it in the watch history and plays it; the first tap, before a
 * player was ever chosen, asks which player to use.
 */
public class EpisodeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<AddressInfo> episodes;
    /**
     * Parsed with Integer.valueOf on every bind and every play, so it must be a decimal string
     * such as "42"; anything else throws NumberFormatException.
     */
    private String seriesId;
    private String seriesTitle;
    private String seriesImage;
    private FrameLayout loadingLayout;
    private AnidubDatabase dbHelper;
    private SQLiteDatabase database;
    private LayoutInflater inflater;

    public EpisodeAdapter(Context context, ArrayList<AddressInfo> episodes, String seriesId, String seriesTitle, String seriesImage, FrameLayout loadingLayout, AnidubDatabase dbHelper, SQLiteDatabase database) {
        this.context = context;
        this.episodes = episodes;
        this.seriesId = seriesId;
        this.seriesTitle = seriesTitle;
        this.seriesImage = seriesImage;
        this.loadingLayout = loadingLayout;
        this.dbHelper = dbHelper;
        this.database = database;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return episodes.size();
    }

    @Override
    public Object getItem(int position) {
        return episodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps nothing from its old episode: the texts, the watched mark and the
        // click listener are all set again below.
        if (view == null) view = inflater.inflate(R.layout.item_episode, parent, false);
        final AddressInfo episode = episodes.get(position);
        ((TextView) view.findViewById(R.id.number)).setText(episode.getNumber());
        ((TextView) view.findViewById(R.id.name)).setText(episode.getEpisodeName());
        // One database lookup per bind; an episode number like "7" becomes 7, so the check pairs
        // the numeric series id with the numeric episode.
        boolean watched = dbHelper.hasLastView(database, Integer.valueOf(seriesId), Integer.valueOf(episode.getNumber()));
        view.findViewById(R.id.watched).setVisibility(watched ? View.VISIBLE : View.INVISIBLE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences prefs = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
                if (prefs.getBoolean("is_no_first_play", false)) {
                    play(episode);
                    return;
                }
                final String[] values = context.getResources().getStringArray(R.array.video_player_values);
                SingleChoiceAdapter players = new SingleChoiceAdapter(context,
                        Arrays.asList(context.getResources().getStringArray(R.array.video_player_entries)),
                        Arrays.asList(context.getResources().getStringArray(R.array.video_player_summaries)));
                new AlertDialog.Builder(context)
                        .setTitle(R.string.choose_video_player)
                        .setSingleChoiceItems(players, Arrays.asList(values).indexOf(prefs.getString("video_player", "0")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Player and flag are written in one apply; closing the dialog
                                // without a pick writes neither and plays nothing, so the dialog
                                // returns on the next tap.
                                prefs.edit().putString("video_player", values[which]).putBoolean("is_no_first_play", true).apply();
                                dialog.dismiss();
                                play(episode);
                            }
                        })
                        .show();
            }
        });
        return view;
    }

    private void play(AddressInfo episode) {
        // The watch record is written before notifyDataSetChanged, so the redrawn row shows its
        // mark; the history gets whole seconds, e.g. 90500 ms becomes 90.
        dbHelper.insertLastView(database, Integer.valueOf(seriesId), Integer.valueOf(episode.getNumber()));
        dbHelper.saveHistory(database, seriesId, seriesTitle, seriesImage, episode.getEpisodeName(), System.currentTimeMillis() / 1000);
        notifyDataSetChanged();

        ProgressBar progressBar = (ProgressBar) loadingLayout.findViewById(R.id.progressBar);
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The resolver is constructed and not kept; it receives the overlay, its progress bar and
        // the full episode list, so what happens after this point depends on it.
        new VideoLinkResolver(context, seriesId, episode.getName(), episode.getNameRu(), episode.getEpisodeName(), episode.getUrl(), episode.getNumber(), progressBar, loadingLayout, episodes);
    }
}
