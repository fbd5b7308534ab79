/*
 * Plays one episode's streams in a VideoView and keeps a resume position per episode in
 * AnidubDatabase. onCreate wires the views and reads the extras, then playVideo fills the quality
 * spinner and startPlayback seeks to the stored position before starting. Everything that leaves a
 * stream (a quality change, an episode change, a pause) calls savePosition first. That way the
 * position is written under the old episode and stream before episode or selectedQuality change.
 * qualityUrls doubles as the "a stream is loaded" flag that savePosition checks.
 */
package com.calvibex.ad.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.calvibex.ad.R;
import com.calvibex.ad.adapter.StringSpinnerAdapter;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.model.AddressInfo;
import com.calvibex.ad.util.VideoLinkResolver;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The built-in player, started by VideoLinkResolver with the episode's "quality" map (label to
 * stream URL), the titles, the source's episode list "listData" and the 0-based "episode". It
 * plays the chosen quality from the position saved for the episode, saves the position when it
 * leaves it, and goes to the next or previous episode through VideoLinkResolver, which hands the
 * new sources back to playVideo.
 */
public class OneDubPlayer extends AppCompatActivity {

    private VideoView videoView;
    private Spinner qualitySpinner;
    private TextView titleText;
    private TextView episodeText;
    private ProgressBar progressBar;
    private Button previousButton;
    private Button nextButton;

    private String animeId;
    /**
     * When false, both episode buttons stay disabled and listData is not read by playVideo.
     */
    private boolean fromEpisodesList;
    private ArrayList<AddressInfo> listData;
    /**
     * 0-based index into listData; the database keys positions by episode + 1.
     */
    private int episode;
    /**
     * Stream URLs in the TreeMap's sorted key order, so index i matches spinner label i; null
     * while no stream is loaded, which makes savePosition write nothing.
     */
    private String[] qualityUrls;
    /**
     * -1 until playVideo sets it to the last index; it is set before setSelection, so the
     * selection event that follows matches it and does not restart playback.
     */
    private int selectedQuality = -1;

    private AnidubDatabase dbHelper;
    private SQLiteDatabase database;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        videoView = (VideoView) findViewById(R.id.videoView);
        qualitySpinner = (Spinner) findViewById(R.id.quality);
        titleText = (TextView) findViewById(R.id.title);
        episodeText = (TextView) findViewById(R.id.episode);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        previousButton = (Button) findViewById(R.id.previous);
        nextButton = (Button) findViewById(R.id.next);

        dbHelper = new AnidubDatabase(this);
        // One writable handle, opened here and passed to every dbHelper call for the activity's
        // life.
        database = dbHelper.getWritableDatabase();
        prefs = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);

        videoView.setMediaController(new MediaController(this));

        Bundle extras = getIntent().getExtras();
        animeId = extras.getString("aid");
        fromEpisodesList = extras.getBoolean("fromEpisodesList");
        listData = (ArrayList<AddressInfo>) extras.getSerializable("listData");
        episode = extras.getInt("episode");

        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the label already playing does nothing; otherwise the old stream's
                // position is saved under the same episode, so the new quality resumes from that
                // point.
                if (position != selectedQuality) {
                    savePosition();
                    selectedQuality = position;
                    startPlayback();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playEpisode(episode - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playEpisode(episode + 1);
            }
        });
        findViewById(R.id.rewind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps forward by the "rewind_time_value" setting in milliseconds, 85000 (85 s)
                // when unset; nothing here limits the sum to the video's duration.
                videoView.seekTo(videoView.getCurrentPosition() + prefs.getInt("rewind_time_value", 85000));
            }
        });

        // "quality" must be a TreeMap: its sorted keys decide the default, e.g. labels "360p" and
        // "720p" put "720p" last at index 1, and that is what plays first.
        playVideo((TreeMap<String, String>) extras.getSerializable("quality"), extras.getString("title"),
                extras.getString("titleRu"), extras.getString("episodeName"));
    }

    /**
     * Plays the best quality of the sources (the last label), from the position saved for the
     * current episode. Without sources it says so and keeps the episode buttons.
     */
    public void playVideo(TreeMap<String, String> quality, String title, String titleRu, String episodeName) {
        progressBar.setVisibility(View.GONE);
        titleText.setText(titleRu);
        episodeText.setText(episodeName);
        // With 5 episodes, index 0 disables previous and index 4 disables next, so playEpisode
        // only receives 0..size-1.
        previousButton.setEnabled(fromEpisodesList && episode > 0);
        nextButton.setEnabled(fromEpisodesList && episode < listData.size() - 1);

        // The buttons are already set above, so the user can still move to another episode;
        // qualityUrls null stops savePosition from storing a position for a stream that never
        // played.
        if (quality == null || quality.isEmpty()) {
            qualityUrls = null;
            Toast.makeText(this, "Невозможно воспроизвести видео. Попробуйте сменить источник.", Toast.LENGTH_LONG).show();
            return;
        }
        // values() follows the same key order as keySet() below, keeping URLs and spinner labels
        // parallel.
        qualityUrls = quality.values().toArray(new String[0]);
        selectedQuality = qualityUrls.length - 1;
        qualitySpinner.setAdapter(new StringSpinnerAdapter(this, quality.keySet().toArray(new String[0])));
        qualitySpinner.setSelection(selectedQuality);
        startPlayback();
    }

    private void startPlayback() {
        videoView.setVideoURI(Uri.parse(qualityUrls[selectedQuality]));
        // Reads with the same 1-based episode number savePosition writes, so quality switches and
        // returns to the episode resume at the saved point.
        videoView.seekTo(dbHelper.getPlayerPosition(database, animeId, episode + 1));
        videoView.start();
    }

    private void savePosition() {
        if (qualityUrls != null) {
            dbHelper.savePlayerPosition(database, animeId, (long) videoView.getCurrentPosition(), episode + 1);
        }
    }

    /**
     * Leaves the current episode for the one at index: marks it watched, moves the watch history
     * to it and resolves its page.
     */
    private void playEpisode(int index) {
        // Must come before episode changes; otherwise the old position would be stored under the
        // new episode.
        savePosition();
        videoView.stopPlayback();
        // Cleared so an onPause while the next episode resolves writes nothing for the stopped
        // stream.
        qualityUrls = null;
        episode = index;
        AddressInfo info = listData.get(index);
        // animeId is parsed as an integer here, so a non-numeric id throws NumberFormatException;
        // the episode is passed 1-based.
        dbHelper.insertLastView(database, Integer.valueOf(animeId), index + 1);
        dbHelper.updateHistoryEpisode(database, animeId, info.getEpisodeName(), System.currentTimeMillis() / 1000);
        progressBar.setVisibility(View.VISIBLE);
        new VideoLinkResolver(this, animeId, info.getName(), info.getNameRu(), info.getEpisodeName(), info.getUrl());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so leaving the screen or the app keeps the place; nothing is
        // written while qualityUrls is null.
        savePosition();
    }
}
