/*
 * Shows one series' episode list in a dialog, choosing among three JSON sources. onCreateView
 * reads the series id, title, image and a JSON string from MemoryCache and then clears the cache.
 * It splits the JSON into three arrays, opens the database and preferences, picks a source and
 * starts LoadEpisodesTask. The task builds AddressInfo objects off the main thread; onPostExecute
 * swaps them into episodes, installs a new EpisodeAdapter and scrolls to a stored position. The
 * toggle switch reloads for another source, and the popup menu sets or clears watched marks
 * through AnidubDatabase, using the episodes and adapter the latest load left behind.
 */
package com.calvibex.ad.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import belka.us.androidtoggleswitch.widgets.ToggleSwitch;
import belka.us.androidtoggleswitch.widgets.BaseToggleSwitch;

import com.calvibex.ad.R;
import com.calvibex.ad.adapter.EpisodeAdapter;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.data.Config;
import com.calvibex.ad.model.AddressInfo;
import com.calvibex.ad.util.MemoryCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodesFragment extends DialogFragment {
    /**
     * Replaced as a whole by each finished load. The popup menu reads its size both to guard
     * against an empty list and as the episode count to mark.
     */
    private ArrayList<AddressInfo> episodes = new ArrayList<>();
    /**
     * Stays null when the JSON string is missing, empty or unparsable; each array also stays null
     * when its key is absent, and a null source loads as an empty list.
     */
    private JSONObject mirrors = null;
    private JSONArray mirror1 = null;
    private JSONArray mirror2 = null;
    private JSONArray anidubMirror = null;
    private AnidubDatabase dbHelper;
    private SQLiteDatabase database;
    private String seriesId;
    private String seriesTitle;
    private String seriesImage;
    private String episodesJson;
    private TextView emptyText;
    private ImageView menuButton;
    private ListView episodeList;
    private ProgressBar loadingProgress;
    private FrameLayout listContainer;
    private EpisodeAdapter adapter;
    /**
     * 0, 1 and 2 select mirror1, mirror2 and anidubMirror in LoadEpisodesTask; other values select
     * nothing.
     */
    private int videoSource;
    private boolean hintClicked;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout hintLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which is why it happens
        // here, before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Получаем данные
        MemoryCache memoryCache = MemoryCache.getInstance();
        if (memoryCache != null) {
            if (memoryCache.contains("id")) {
                seriesId = (String) memoryCache.get("id");
            }
            if (memoryCache.contains("title")) {
                seriesTitle = (String) memoryCache.get("title");
            }
            if (memoryCache.contains("image")) {
                seriesImage = (String) memoryCache.get("image");
            }
            if (memoryCache.contains("array")) {
                episodesJson = (String) memoryCache.get("array");
            }
            // The values are read once and the cache is then emptied, so from here on the data
            // lives only in this fragment's fields.
            memoryCache.clear(); // очищаем данные из кэша.
        }

        // A parse failure is only logged; mirrors stays null, no array is set and the list shows
        // the empty text.
        if (episodesJson != null && !episodesJson.isEmpty()) {
            try {
                mirrors = new JSONObject(episodesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mirrors != null) {
                // Only Mirror1 is guarded by the length check; for an empty object optJSONArray
                // returns null anyway, so the result is the same.
                if (mirrors.length() > 0) {
                    mirror1 = mirrors.optJSONArray("Mirror1");
                }

                mirror2 = mirrors.optJSONArray("Mirror2");
                anidubMirror = mirrors.optJSONArray("Anidub");
            }
        }

        dbHelper = new AnidubDatabase(getActivity());
        database = dbHelper.getWritableDatabase();

        prefs = getActivity().getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
        // Starts from the source saved by the switch listener, or source 0 the first time.
        videoSource = prefs.getInt("video_source", 0);
        hintClicked = prefs.getBoolean("video_source_hint_click", false);
        prefsEditor = prefs.edit();

        // With a null root, the layout params in the XML root are ignored. The dialog's size is
        // set in onStart() instead.
        View rootView = inflater.inflate(R.layout.fragment_episodes, null);
        episodeList = (ListView) rootView.findViewById(R.id.list);
        menuButton = (ImageView) rootView.findViewById(R.id.popupmenu);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyText = (TextView) rootView.findViewById(R.id.error_no_episodes);
        hintLayout = (RelativeLayout) rootView.findViewById(R.id.layoutHint);
        listContainer = (FrameLayout) rootView.findViewById(R.id.hideListview);

        ToggleSwitch sw = (ToggleSwitch) rootView.findViewById(R.id.multiple_switches);
        ArrayList<String> labels = new ArrayList<>();
        labels.add("Источник 1");
        labels.add("Источник 2");
        labels.add("Источник 3");
        sw.setLabels(labels);

        // если остальные источники пусты, выбираем единственный доступный
        if (mirror1 != null && mirror1.length() == 0 && mirror2 != null && mirror2.length() == 0) {
            videoSource = 2;
        } else if (mirror1 != null && mirror1.length() == 0 && anidubMirror != null && anidubMirror.length() == 0) {
            videoSource = 1;
        } else if (mirror2 != null && mirror2.length() == 0 && anidubMirror != null && anidubMirror.length() == 0) {
            videoSource = 0;
        }

        // The change listener is attached only after this call, so setting the initial position
        // neither saves it nor starts a second load.
        sw.setCheckedTogglePosition(videoSource);
        new LoadEpisodesTask().execute(videoSource);

        sw.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // Saving the position makes the next opening of this dialog start on the same
                // source, unless the empty-source rule above overrides it.
                videoSource = position;
                prefsEditor.putInt("video_source", position).apply();
                new LoadEpisodesTask().execute(position);
            }
        });

        // The hint stays visible on every opening until it has been tapped once, after which the
        // stored flag keeps it hidden.
        if (!hintClicked) {
            hintLayout.setVisibility(View.VISIBLE);
        }

        hintLayout.setOnClickListener(v -> {
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
            hintLayout.startAnimation(fadeOut);
            hintLayout.setVisibility(View.GONE);
            prefsEditor.putBoolean("video_source_hint_click", true).apply();
        });

        ImageView closeButton = (ImageView) rootView.findViewById(R.id.close);
        closeButton.setOnClickListener(v -> dismiss());

        menuButton.setOnClickListener(v -> showPopupMenu(v));

        // onPostExecute runs on the main thread only after this method returns, so no adapter has
        // been set yet. The field is replaced in onPostExecute, and onResume checks it for null.
        adapter = (EpisodeAdapter) episodeList.getAdapter();

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, so it goes in onCreate rather than
        // onCreateView.
        setStyle(STYLE_NORMAL, R.style.Dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // The window exists by onStart. Setting full width and content height here replaces
            // the root layout params that were dropped by inflating with a null root.
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows on return to the dialog so that they show the current data.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.inflate(R.menu.menu_episode);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_remove_all:
                        // With no episodes loaded for the current source, a toast replaces the
                        // confirmation dialog.
                        if (episodes.size() > 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Подтверждение")
                                    .setMessage("Вы уверены, что хотите удалить все отметки просмотра?")
                                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Removes the stored marks for this series, then
                                            // redraws the rows.
                                            dbHelper.clearLastView(database, seriesId);
                                            adapter.notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            Toast.makeText(getActivity(), "Ни одной серии для выполнения данного действия не найдено", Toast.LENGTH_LONG).show();
                        }
                        return true;

                    case R.id.action_add_all:
                        if (episodes.size() > 0) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Подтверждение")
                                    .setMessage("Вы уверены, что хотите отметить все серии как просмотренные?")
                                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Passes the number of episodes in the current source
                                            // as the count to mark, for example 12 when 12
                                            // episodes are loaded.
                                            dbHelper.insertLastViewEpisodes(database, seriesId, episodes.size());
                                            adapter.notifyDataSetChanged();
                                        }
                                    })
                                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            Toast.makeText(getActivity(), "Ни одной серии для выполнения данного действия не найдено", Toast.LENGTH_LONG).show();
                        }
                        return true;

                    default:
                        break;
                }
                // Items not handled above return false, so the click is not consumed.
                return false;
            }
        });

        popup.show();
    }

    /**
     * Builds the episode list for one source index in the background and applies it to the UI in
     * onPostExecute.
     */
    private class LoadEpisodesTask extends AsyncTask<Integer, Void, Integer> {
        private ArrayList<AddressInfo> loaded;

        @Override
        protected Integer doInBackground(Integer... params) {
            // The index comes from execute(videoSource) in onCreateView or from the switch
            // position.
            final int source = params[0];
            int i = 0;
            // Each load fills a new list, handed to episodes on the main thread in onPostExecute,
            // so switching sources replaces the episodes rather than appending to them, and the
            // list still shown is not changed off the main thread.
            loaded = new ArrayList<>();

            JSONArray content = null;
            // An index outside 0 to 2 leaves content null, so the load yields an empty list.
            switch (source) {
                case 0:
                    content = mirror1;
                    break;
                case 1:
                    content = mirror2;
                    break;
                case 2:
                    content = anidubMirror;
                    break;
            }
            if (content != null) {
                for (i = 0; i < content.length(); i++) {
                    JSONObject json = content.optJSONObject(i);
                    AddressInfo episodeInfo = new AddressInfo();
                    episodeInfo.setSeriesId(seriesId);
                    episodeInfo.setUrl(json.optString("Url"));
                    episodeInfo.setName(json.optString("Name"));
                    episodeInfo.setNameRu(json.optString("NameRu"));
                    episodeInfo.setEpisodeName(json.optString("EpisodeName"));
                    // The number is the 1-based position in the array, not a value from the JSON:
                    // the third element gets "3".
                    episodeInfo.setNumber(String.valueOf(i + 1));
                    loaded.add(episodeInfo);
                }
            }
            // The returned value is unused; onPostExecute reads the loaded field instead.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // This runs on the main thread, so the menu and onResume only ever see a complete
            // list.
            episodes = loaded;
            if (episodes.size() > 0) {
                emptyText.setVisibility(View.GONE);

                // A new adapter is created for each load and given the database so it can work
                // with per-episode data for this series.
                adapter = new EpisodeAdapter(getActivity(), episodes, seriesId, seriesTitle, seriesImage, listContainer, dbHelper, database);
                episodeList.setAdapter(adapter);

                // The stored value is used directly as the list index to scroll to.
                int position = dbHelper.getLastViewEpisode(database, seriesId);
                episodeList.setSelection(position);

            } else if (episodes.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                // Clears the list so that rows from the previously selected source do not stay
                // visible.
                episodeList.setAdapter(null);
            }
        }
    }

}
