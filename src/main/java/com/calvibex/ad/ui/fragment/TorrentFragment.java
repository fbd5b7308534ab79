/*
 * Opens as a dialog, requests the links of the torrent whose id is in its arguments, and lists one
 * SettingsInfo per link. onCreateView starts LinksTask. Its onPostExecute parses the JSON, appends
 * to the list the adapter already holds, and notifies the adapter.
 */
package com.calvibex.ad.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.TorrentLinkAdapter;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.model.SettingsInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The links of one torrent, shown as a dialog by TorrentAdapter with the torrent's "id".
 */
public class TorrentFragment extends DialogFragment {

    /**
     * Shared with TorrentLinkAdapter and only appended to, so it must stay the same instance.
     */
    private ArrayList<SettingsInfo> links = new ArrayList<>();
    private TorrentLinkAdapter adapter;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_torrent, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        adapter = new TorrentLinkAdapter(getActivity(), links);
        listView.setAdapter(adapter);
        // getArguments() must hold "id", or this line throws; each run of onCreateView starts a
        // task that appends to links.
        new LinksTask().execute(ApiUrls.getTorrentId(getArguments().getString("id")));
        return view;
    }

    private class LinksTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                return AppUtils.sendHttpRequest(true, params[0], "GET", null)[1];
            } catch (NullPointerException e) {
                // An empty string rather than null, so parsing fails with JSONException and no
                // links are added.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String responce) {
            // Hidden before parsing, so the spinner also goes away when the response fails.
            progressBar.setVisibility(View.GONE);
            try {
                JSONArray data = new JSONObject(responce).getJSONArray("Responce");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject linkObject = data.getJSONObject(i);
                    SettingsInfo link = new SettingsInfo();
                    // optString gives "" for a missing key, so an incomplete link still gets a
                    // row.
                    link.setRuTitle(linkObject.optString("Title"));
                    link.setSize(linkObject.optString("Size"));
                    link.setSeeds(linkObject.optString("Seeds"));
                    link.setLeechers(linkObject.optString("Leechers"));
                    link.setDownloads(linkObject.optString("Downloads"));
                    link.setEpisodes(linkObject.optString("Episodes"));
                    links.add(link);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after a failure too, showing whatever links were added before the error.
            adapter.notifyDataSetChanged();
        }
    }
}
