/*
 * Decides how to play one episode's video URL and then launches playback. resolveVideo reads the
 * player choice from shared preferences and sorts the URL into a host kind by substring tests. It
 * then either opens the WebPlayer activity, hands the URL to YouTube or another app, or starts an
 * AsyncTask that scrapes the host page for direct stream URLs. Each task rebuilds the shared
 * sources map; on success its onPostExecute passes that map to openPlayer on the UI thread. On
 * failure in episode-list mode, showRetryDialog offers the web player instead. Work starts inside
 * both constructors, so the context must be an Activity, and an OneDubPlayer when the first
 * constructor is used.
 */
package com.calvibex.ad.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.model.AddressInfo;
import com.calvibex.ad.ui.activity.OneDubPlayer;
import com.calvibex.ad.ui.activity.ProxySettings;
import com.calvibex.ad.ui.activity.WebPlayer;
import com.thefinestartist.ytpa.YouTubePlayerActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance resolves exactly one URL. The constructor triggers the work, so callers only
 * construct it and keep no reference. Activities started here use request code 2, except the
 * YouTube and plain ACTION_VIEW launches, which use startActivity.
 */
public class VideoLinkResolver {

    /**
     * Cast to Activity at almost every use, for isFinishing, runOnUiThread and
     * startActivityForResult. With the first constructor, openPlayer also casts it to
     * OneDubPlayer.
     */
    private Context context;
    private String title;
    private String episodeName;
    private String titleRu;
    private String videoUrl;
    /**
     * Set only by the episode-list constructor; it stays null with the first constructor.
     * hideLoading tolerates that when it runs on the UI thread.
     */
    private FrameLayout loadingLayout;
    private ProgressBar progressBar;
    /**
     * Builder for the quality picker, shown when openPlayer has more than one source and the
     * player type is neither built-in nor web.
     */
    private android.support.v7.app.AlertDialog.Builder qualityDialog;
    private String userId;
    private String password;
    /**
     * Chooses the branch in openPlayer. When true, playback starts a new activity and failures
     * show dialogs. When false, the map goes to the current OneDubPlayer's playVideo.
     */
    private boolean fromEpisodeList;
    /**
     * Zero-based position within episodes, derived from the one-based episode string given to the
     * second constructor.
     */
    private Integer episodeIndex;
    private ArrayList<AddressInfo> episodes;
    /**
     * Parallel to qualityUrls: index i of the picker label selects qualityUrls[i], and both follow
     * the map's sorted key order.
     */
    private String[] qualityLabels;
    private String[] qualityUrls;
    private String animeId;
    /**
     * Written by the background tasks and read by openPlayer. Each parse step replaces it with a
     * new TreeMap, except RedirectTask, which adds to the map SibnetTask's parseSource just
     * created.
     */
    private TreeMap<String, String> sources;
    /**
     * Parsed from the "video_player" preference. In the shown branches, 0 means the WebPlayer
     * activity, 2 means the built-in OneDubPlayer, and any other value means an external app
     * through ACTION_VIEW.
     */
    private Integer playerType;
    private SharedPreferences prefs;
    /**
     * While true, an unsupported host with a non-web player first shows a warning dialog. The
     * "don't remind" button stores false under the same key.
     */
    private boolean showUnsupportedNotice;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Used where the caller is already an OneDubPlayer. With no loading views and fromEpisodeList
     * false, a resolved map is handed to that activity's playVideo rather than a new activity.
     */
    public VideoLinkResolver(Context context, String animeId, String title, String titleRu, String episodeName, String videoUrl) {
        this.title = title;
        this.titleRu = titleRu;
        this.episodeName = episodeName;
        this.animeId = animeId;
        this.context = context;
        this.videoUrl = videoUrl;
        this.fromEpisodeList = false;

        resolveVideo();

    }

    /**
     * episode is a one-based number as text; "3" becomes episodeIndex 2. Integer.valueOf throws
     * NumberFormatException for non-numeric text before any resolution starts.
     */
    public VideoLinkResolver(Context context, String animeId, String title, String titleRu, String episodeName, String videoUrl, String episode, ProgressBar progressBar, FrameLayout loadingLayout, ArrayList<AddressInfo> listData) {
        this.title = title;
        this.titleRu = titleRu;
        this.episodeName = episodeName;
        this.animeId = animeId;
        this.context = context;
        this.videoUrl = videoUrl;
        this.progressBar = progressBar;
        this.loadingLayout = loadingLayout;
        this.episodes = listData;
        this.fromEpisodeList = true;
        this.episodeIndex = Integer.valueOf(episode) - 1;

        resolveVideo();
    }

    /**
     * The map keys are quality labels and the values are stream URLs. It may be empty, or null if
     * a task never created it. The raw TreeMap type lets it go straight into the Bundle as a
     * Serializable.
     */
    private void openPlayer(TreeMap quality) {
        // Task callbacks can arrive after the user has left, so nothing is shown or launched once
        // the Activity is finishing.
        if (!((Activity) context).isFinishing()) {
            SharedPreferences settings = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
            // Re-read at call time rather than reusing the playerType field, so it reflects the
            // setting when the fetch finishes. A stored value that is not an integer throws
            // NumberFormatException here.
            Integer playerType = Integer.parseInt(settings.getString("video_player", "0"));
            if (fromEpisodeList) {
                hideLoading();
                if (quality != null && !quality.isEmpty()) {
                    // Built-in player. On API 15 (ICE_CREAM_SANDWICH_MR1) and below, only an error
                    // dialog pointing to Settings is shown.
                    if (playerType == 2) {
                        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            new android.support.v7.app.AlertDialog.Builder(context)
                                    .setTitle("Ошибка")
                                    .setMessage("Ваша версия Android устарела и не поддерживается видеоплеером приложения. Смените видеоплеер в Настройках.")
                                    .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                        } else {
                            // OneDubPlayer receives the whole map plus the episode list and the
                            // zero-based index under these Bundle keys.
                            Intent player = new Intent(context, OneDubPlayer.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("quality", quality);
                            bundle.putString("aid", animeId);
                            bundle.putString("title", title);
                            bundle.putString("titleRu", titleRu);
                            bundle.putString("episodeName", episodeName);
                            bundle.putBoolean("fromEpisodesList", true);
                            bundle.putSerializable("listData", episodes);
                            bundle.putInt("episode", episodeIndex);
                            player.putExtras(bundle);
                            ((Activity) context).startActivityForResult(player, 2);
                        }
                    } else {
                        // TreeMap iteration sorts keys as strings, so labels and URLs line up
                        // index by index. The order is lexicographic, not numeric: "1080p" would
                        // come before "240p".
                        Object[] keys = quality.keySet().toArray();
                        Object[] urls = quality.values().toArray();
                        qualityLabels = Arrays.copyOf(keys, keys.length, String[].class);
                        qualityUrls = Arrays.copyOf(urls, urls.length, String[].class);

                        for (int i = 0; i < qualityLabels.length; i++) {
                            // The greedy pattern removes everything up to and including the last
                            // underscore, so "2_720p" becomes "720p". A label with no underscore
                            // stays as it is.
                            qualityLabels[i] = qualityLabels[i].replaceAll(".*_", "");
                        }

                        // Both arrays always have the same length, and an empty map never reaches
                        // here. So exactly one entry launches straight away, and two or more show
                        // the picker.
                        if (qualityLabels.length != 1 || qualityUrls.length != 1) {
                            qualityDialog = new android.support.v7.app.AlertDialog.Builder(context);
                            qualityDialog
                                    .setTitle("Выберите качество")
                                    .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setSingleChoiceItems(qualityLabels, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int index) {
                                            try {
                                                Intent videoPlayer = new Intent(Intent.ACTION_VIEW);
                                                // The fixed video/mp4 type lets video apps offer to
                                                // handle the stream. ActivityNotFoundException comes
                                                // from startActivityForResult when no app matches,
                                                // and it is caught below.
                                                videoPlayer.setDataAndType(Uri.parse(qualityUrls[index]), "video/mp4");
                                                ((Activity) context).startActivityForResult(videoPlayer, 2);
                                                dialog.cancel();
                                            } catch (ActivityNotFoundException anf) {
                                                new android.support.v7.app.AlertDialog.Builder(context)
                                                        .setMessage("Сторонний плеер не найден")
                                                        .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                dialogInterface.dismiss();
                                                            }
                                                        })
                                                        .show();
                                            }
                                        }
                                    });

                            qualityDialog.show();
                        } else {
                            try {
                                Intent videoPlayer = new Intent(Intent.ACTION_VIEW);
                                videoPlayer.setDataAndType(Uri.parse(qualityUrls[0]), "video/mp4");
                                // The title extra is added only on this single-source path, not
                                // when a choice is made from the picker.
                                videoPlayer.putExtra("title", title);
                                ((Activity) context).startActivityForResult(videoPlayer, 2);
                            } catch (ActivityNotFoundException anf) {
                                new android.support.v7.app.AlertDialog.Builder(context)
                                        .setMessage("Сторонний плеер не найден")
                                        .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                } else {
                    // Reached with a null or empty map, for example when FileListTask found no
                    // file:"..." entry but still reported success.
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setMessage("Невозможно воспроизвести видео. Попробуйте сменить источник.")
                            .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .show();
                }
            } else {
                ((OneDubPlayer) context).playVideo(quality, title, titleRu, episodeName);
            }
        }
    }

    /**
     * Returns true when the package manager knows the package. getPackageInfo signals absence with
     * NameNotFoundException, which becomes false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager pm) {
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Callers run on the UI thread or on the thread that built this object. runOnUiThread runs the
     * Runnable at once when already on the UI thread, so the catch covers null loading views only
     * in that case.
     */
    private void hideLoading() {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                }
            });
        } catch (NullPointerException e) {
        }
    }

    /**
     * Can be called from a worker thread, since SibnetTask's parseSource runs inside
     * doInBackground, hence runOnUiThread. Every caller checks fromEpisodeList first, so the
     * loading views it hides are set.
     */
    private void showRetryDialog() {
        if (!((Activity) context).isFinishing()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    new android.support.v7.app.AlertDialog.Builder(context)
                            .setTitle("Ошибка")
                            .setMessage("Невозможно воспроизвести данную серию.\n\nПопробовать запустить через Веб-плеер?")
                            .setPositiveButton("Попробовать", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The retry reopens the original page URL in the web player,
                                    // not any partially resolved stream.
                                    Intent webplayerIntent = new Intent(context, WebPlayer.class);
                                    webplayerIntent.putExtra("url", videoUrl);
                                    ((Activity) context).startActivityForResult(webplayerIntent, 2);
                                }
                            })
                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Runs once from each constructor. Calling it again re-reads the preferences and starts a new
     * resolution for the same videoUrl.
     */
    public void resolveVideo() {

        // The default "0" means the web player when the setting has never been saved.
        playerType = Integer.parseInt(
                context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE)
                        .getString("video_player", "0"));
        // Kept in fields because SibnetTask reads a server prefix from prefs and the
        // unsupported-host dialog writes through prefsEditor later.
        prefs = context.getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        userId = prefs.getString("acc_user", "");
        password = prefs.getString("acc_password", "");
        showUnsupportedNotice = prefs.getBoolean("unsup_player_notice", true);
        Integer providerId;

        // The first matching substring wins. A URL containing both "sibnet" and "stormo" is
        // treated as kind 2, and anything that matches none becomes kind 4.
        if (videoUrl.contains("video_ext.php"))
            providerId = 1;
        else if (videoUrl.contains("sibnet"))
            providerId = 2;
        else if (videoUrl.contains("stormo"))
            providerId = 3;
        else if (videoUrl.contains("cdn-hls-dash"))
            providerId = 10;
        else providerId = 4;

        // For kinds 1, 2, 3 and 10, player type 0 always goes straight to the web player. Any
        // other type scrapes direct streams first.
        if (providerId == 1) {
            if (playerType == 0) {
                hideLoading();
                Intent webplayerIntent = new Intent(context, WebPlayer.class);
                webplayerIntent.putExtra("url", videoUrl);
                ((Activity) context).startActivityForResult(webplayerIntent, 2);
            } else {
                // This task uses execute, the default serial executor. The other scraping tasks
                // run on THREAD_POOL_EXECUTOR and can overlap.
                new PlayerParamsTask().execute(videoUrl);
            }
        } else if (providerId == 2) {
            if (playerType == 0) {
                hideLoading();
                Intent webplayerIntent = new Intent(context, WebPlayer.class);
                webplayerIntent.putExtra("url", videoUrl);
                ((Activity) context).startActivityForResult(webplayerIntent, 2);
            } else {
                new SibnetTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl);
            }
        } else if (providerId == 3) {
            if (playerType == 0) {
                hideLoading();
                Intent webplayerIntent = new Intent(context, WebPlayer.class);
                webplayerIntent.putExtra("url", videoUrl);
                ((Activity) context).startActivityForResult(webplayerIntent, 2);
            } else {
                new FileListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl);
            }
        } else if (providerId == 4 && !videoUrl.contains("adcdn.tv")) {
            if (videoUrl.contains("youtube")) {
                // The group captures everything after "embed/", including any query string. For
                // ".../embed/abc?x=1" the id is "abc?x=1".
                Matcher m = Pattern.compile("embed\\/(.*)").matcher(videoUrl);
                if (m.find()) {
                    hideLoading();
                    // The YouTube player activity used here needs the YouTube app installed.
                    // Without it, the embed page opens in the web player.
                    if (isPackageInstalled("com.google.android.youtube", context.getPackageManager())) {
                        // From API 16 (JELLY_BEAN) the in-app YouTube activity is used. Below
                        // that, the embed URL goes to whatever app handles ACTION_VIEW.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            final String videoId = m.group(1);

                            Intent intent = new Intent(context, YouTubePlayerActivity.class);

                            intent.putExtra("video_id", videoId);
                            intent.putExtra("player_style", com.google.android.youtube.player.YouTubePlayer.PlayerStyle.DEFAULT);
                            intent.putExtra("orientation", com.thefinestartist.ytpa.enums.Orientation.ONLY_LANDSCAPE);
                            intent.putExtra("show_audio_ui", true);
                            intent.putExtra("handle_error", true);
                            // The activity is started with startActivity and this flag, so no
                            // result comes back to the caller on request code 2.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(intent);
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                            context.startActivity(i);
                        }
                    } else {
                        hideLoading();
                        Intent webplayerIntent = new Intent(context, WebPlayer.class);
                        webplayerIntent.putExtra("url", videoUrl);
                        ((Activity) context).startActivityForResult(webplayerIntent, 2);
                    }
                } else {
                    hideLoading();
                    Intent webplayerIntent = new Intent(context, WebPlayer.class);
                    webplayerIntent.putExtra("url", videoUrl);
                    ((Activity) context).startActivityForResult(webplayerIntent, 2);
                }
            } else if (videoUrl.contains("play.md")) {
                if (playerType == 0) {
                    hideLoading();
                    Intent webplayerIntent = new Intent(context, WebPlayer.class);
                    webplayerIntent.putExtra("url", videoUrl);
                    ((Activity) context).startActivityForResult(webplayerIntent, 2);
                } else {
                    new PlayMdTask().execute(videoUrl);
                }
            } else if (videoUrl.contains("play.md")) {
                if (playerType == 0) {
                    hideLoading();
                    Intent webplayerIntent = new Intent(context, WebPlayer.class);
                    webplayerIntent.putExtra("url", videoUrl);
                    ((Activity) context).startActivityForResult(webplayerIntent, 2);
                } else {
                    new PlayMdTask().execute(videoUrl);
                }
            } else {
                // This warning is checked before the "not-available.php" case, so with a non-web
                // player and the notice still enabled, that case's proxy dialog is not reached.
                // Both buttons open the web player; the dialog cannot be cancelled.
                if (playerType != 0 && showUnsupportedNotice) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new android.support.v7.app.AlertDialog.Builder(context)
                                    .setTitle("Предупреждение")
                                    .setMessage("Данный источник не поддерживается. Видео с неподдерживаемыми источниками будут принудительно открываться в Веб-плеере.")
                                    .setCancelable(false)
                                    .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            hideLoading();
                                            Intent webplayerIntent = new Intent(context, WebPlayer.class);
                                            webplayerIntent.putExtra("url", videoUrl);
                                            ((Activity) context).startActivityForResult(webplayerIntent, 2);
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton("Больше не напоминать", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    hideLoading();
                                    Intent webplayerIntent = new Intent(context, WebPlayer.class);
                                    webplayerIntent.putExtra("url", videoUrl);
                                    ((Activity) context).startActivityForResult(webplayerIntent, 2);
                                    // Persisting false means later unsupported hosts skip this
                                    // dialog and fall through to the checks below.
                                    prefsEditor.putBoolean("unsup_player_notice", false);
                                    prefsEditor.apply();
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    });
                } else if(videoUrl.contains("not-available.php")) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new android.support.v7.app.AlertDialog.Builder(context)
                                .setTitle("Видео недоступно")
                                .setMessage("Видео заблокировано правообладателем. Для доступа к ролику в приложении вам необходимо включить прокси в насторойках приложения и перезайти на страницу с сериалом.\n\nВы также можете продолжить просмотр на сайте анидаба.")
                                .setPositiveButton("Включить прокси", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The current activity is finished before ProxySettings
                                        // starts. The user must reopen the series page afterwards,
                                        // as the message says.
                                        hideLoading();
                                        dialogInterface.dismiss();
                                        ((Activity) context).finish();
                                        ((Activity) context).startActivity(new Intent(context, ProxySettings.class));
                                    }
                                })
                                .setNegativeButton("Открыть на сайте", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        hideLoading();
                                        Intent webplayerIntent = new Intent(context, WebPlayer.class);
                                        webplayerIntent.putExtra("url", videoUrl);
                                        ((Activity) context).startActivityForResult(webplayerIntent, 2);
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        }
                    });
                } else {
                    hideLoading();
                    Intent webplayerIntent = new Intent(context, WebPlayer.class);
                    webplayerIntent.putExtra("url", videoUrl);
                    ((Activity) context).startActivityForResult(webplayerIntent, 2);
                }
            }
        } else if (providerId == 10) {
            if (playerType == 0) {
                hideLoading();
                Intent webplayerIntent = new Intent(context, WebPlayer.class);
                webplayerIntent.putExtra("url", videoUrl);
                ((Activity) context).startActivityForResult(webplayerIntent, 2);
            } else {
                // Runs on the thread pool. The second argument becomes params[1] in fetchPage.
                new AdcdnSourceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoUrl, String.valueOf(episodeIndex));
            }
        } else {
            // Only URLs of kind 4 that contain "adcdn.tv" get here, since every other kind has its
            // own branch above.
            if (fromEpisodeList) {
                hideLoading();
            }
            if (playerType == 0) {
                hideLoading();
                Intent webplayerIntent = new Intent(context, WebPlayer.class);
                webplayerIntent.putExtra("url", videoUrl);
                ((Activity) context).startActivityForResult(webplayerIntent, 2);
            } else {
                // Opens the raw URL with no MIME type, so Android chooses among apps that handle
                // that URI. There is no ActivityNotFoundException handling on this path.
                Intent videoPlayer = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                context.startActivity(videoPlayer);
            }
        }
    }

    /**
     * Loads the page and pulls the JSON assigned to playerParams out of its script. It then builds
     * a map of 240p to 720p stream URLs.
     */
    private class PlayerParamsTask extends AsyncTask<String, Integer, Integer> {
        /**
         * These stay null for any quality the JSON lacks, so that quality is left out of sources.
         */
        private String url720 = null;
        private String url480 = null;
        private String url360 = null;
        private String url240 = null;

        private void parseJson(String line) {
            try {

                // Uses only the first element of the "params" array. If the array is missing, this
                // throws NullPointerException, not JSONException. fetchPage's catch then turns
                // that into result 0.
                JSONObject jObjct =
                        new JSONObject(line).optJSONArray("params").optJSONObject(0);

                String u240 = jObjct.optString("url240");
                String u360 = jObjct.optString("url360");
                String u480 = jObjct.optString("url480");
                String u720 = jObjct.optString("url720");
                String cache240 = jObjct.optString("cache240");
                String cache360 = jObjct.optString("cache360");
                String cache480 = jObjct.optString("cache480");
                String cache720 = jObjct.optString("cache720");

                // optString returns "" for a missing key, so an empty value means the quality is
                // absent. When a cache key exists, its value replaces the plain URL even if it is
                // empty: {"url240":"a","cache240":""} yields "".
                if (!u240.equals("")) {
                    url240 = u240;
                    if (jObjct.has("cache240")) {
                        url240 = cache240;
                    }
                }
                if (!u360.equals("")) {
                    url360 = u360;
                    if (jObjct.has("cache360")) {
                        url360 = cache360;
                    }
                }
                if (!u480.equals("")) {
                    url480 = u480;
                    if (jObjct.has("cache480")) {
                        url480 = cache480;
                    }
                }
                if (!u720.equals("")) {
                    url720 = u720;
                    if (jObjct.has("cache720")) {
                        url720 = cache720;
                    }
                }

                // A new map is built on each parse. The keys sort as "240p" < "360p" < "480p" <
                // "720p", which is the order the picker shows.
                sources = new TreeMap<>();

                if (url240 != null)
                    sources.put("240p", url240);

                if (url360 != null)
                    sources.put("360p", url360);

                if (url480 != null)
                    sources.put("480p", url480);

                if (url720 != null)
                    sources.put("720p", url720);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns 1 only for HTTP 200 with a playerParams match. Any exception, including one from
         * parseJson, returns 0.
         */
        protected Integer fetchPage(String... params) {
            try {
                Integer result = 0;

                HttpURLConnection urlConnection;
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

                urlConnection.setRequestMethod("GET");
                final int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the joined page is one line and the pattern
                    // below can match JSON that spanned several lines.
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }

                    // The greedy .* extends the group to the last "};" in the joined page, not the
                    // first one after playerParams.
                    Pattern p = Pattern.compile("playerParams = (\\{\".*\\});");
                    Matcher m = p.matcher(response.toString());
                    if (m.find()) {
                        parseJson(m.group(1));
                        result = 1;
                    }
                    Log.i("URL", response.toString());
                } else {
                    result = 0;
                }
                return result;
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Runs on the UI thread from onPostExecute. A failure shows the retry dialog only in
         * episode-list mode and is otherwise just logged.
         */
        protected void onFetchResult(Integer result) {
            if (result == 1) {
                openPlayer(sources);
            } else {
                if (fromEpisodeList)
                    showRetryDialog();
                Log.e("INFO", "Failed to fetch data!");
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFetchResult(result);
        }
    }

    // The player is opened by the RedirectTask started from parseSource
    private class SibnetTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Relative path taken from the page. It stays null when no src: "..." appears.
         */
        private String sourceUrl;

        /**
         * parseSource runs here on the worker thread and starts RedirectTask itself. The value
         * returned only tells onPostExecute whether the page load failed.
         */
        protected Integer fetchPage(String... params) {
            try {
                Integer result = 0;

                HttpURLConnection urlConnection;
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

                urlConnection.setRequestMethod("GET");
                final int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }

                    // The result is 1 even when no source path was found. In that case parseSource
                    // has already shown the retry dialog in episode-list mode.
                    parseSource(response.toString());
                    result = 1;
                    Log.i("URL", response.toString());
                } else {
                    result = 0;
                }
                return result;
            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
                return 0;
            }
        }

        public void parseSource(String html) {
            // Non-greedy, so only the first quoted value after "src: " is taken.
            Matcher m = Pattern.compile("src: \"(.*?)\"").matcher(html);
            if (m.find()) {
                sourceUrl = m.group(1);
            }
            // Created before the redirect is requested, because RedirectTask adds its result to
            // this same map instead of creating one.
            sources = new TreeMap<>();

            if (sourceUrl != null) {
                // The server prefix comes from the "sibnet_server" preference, with a built-in
                // default. The page's path is appended to it as is.
                String redirectUrl = prefs.getString("sibnet_server", "https://video.sibnet.ru") + sourceUrl;
                new RedirectTask().execute(redirectUrl);
            } else {
                if (fromEpisodeList) {
                    showRetryDialog();
                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A loaded page has been handled by parseSource; a failed one gets the retry dialog.
            if (result == 0 && fromEpisodeList) {
                showRetryDialog();
            }
        }
    }

    /**
     * Sends one request with redirects disabled and uses the Location header as the stream URL.
     */
    private class RedirectTask extends AsyncTask<String, Integer, Integer> {

        protected Integer fetchRedirect(String... params) {
            try {
                Integer result = 0;

                HttpURLConnection urlConnection;
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();
                // With automatic redirects off, a 3xx response keeps its Location header readable.
                // getHeaderField sends the request itself.
                urlConnection.setInstanceFollowRedirects(false);
                // The episode page is sent as Referer, alongside a mobile WebView user agent.
                urlConnection.setRequestProperty("Referer", videoUrl);
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

                urlConnection.setRequestMethod("GET");
                final String redirectUrl = urlConnection.getHeaderField("Location");

                if (redirectUrl != null && !redirectUrl.isEmpty()) {
                    String finalUrl = redirectUrl;
                    if (!finalUrl.contains("http")) {
                        finalUrl = "https:" + redirectUrl;
                    }
                    // Adds a single "Source" entry to the map SibnetTask created, so openPlayer
                    // launches it directly without a picker.
                    sources.put("Source", finalUrl);
                    result = 1;
                } else {
                    result = 0;
                }
                return result;
            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
                return 0;
            }
        }

        protected void onFetchResult(Integer result) {
            if (result == 1) {
                openPlayer(sources);
            } else {
                if (fromEpisodeList) {
                    showRetryDialog();
                }
                Log.e("INFO", "Failed to fetch data!");
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchRedirect(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFetchResult(result);
        }
    }

    private class PlayMdTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Keys are "720" and "360", so the TreeMap lists "360" first. Each pattern takes the
         * source tag that carries the number among its own attributes; a resolution without such
         * a tag is left out.
         */
        private void parseResolutions(String html) {
            sources = new TreeMap<>();
            // Both the resolution marker and a matching source tag must be present. Otherwise that
            // key is missing, and an empty map still leads to openPlayer's "cannot play" message.
            if (html.contains("data-resolution=\"720p\"")) {
                Matcher m = Pattern.compile("source src=\"([^\"]+)\"[^>]*720").matcher(html);
                if (m.find()) {
                    sources.put("720", m.group(1));
                }
            }
            if (html.contains("data-resolution=\"360p\"")) {
                Matcher m = Pattern.compile("source src=\"([^\"]+)\"[^>]*360").matcher(html);
                if (m.find()) {
                    sources.put("360", m.group(1));
                }
            }
        }

        /**
         * Only index 1 of sendHttpRequest's result is read as the page body. Only
         * NullPointerException is caught: a null result or null body ends as 0, while other
         * exceptions are not handled here.
         */
        protected Integer fetchPage(String... params) {
            Integer result;
            try {
                // result is set to 1 before parsing, but a null html makes parseResolutions throw
                // and the catch resets it to 0.
                String html = AppUtils.sendHttpRequest(true, params[0], "GET", null)[1];
                result = 1;

                parseResolutions(html);
            } catch (NullPointerException e) {
                result = 0;
            }
            return result;
        }

        protected void onFetchResult(Integer result) {
            if (result == 1) {
                openPlayer(sources);
            } else {
                if (fromEpisodeList) {
                    showRetryDialog();
                }
                Log.e("INFO", "Failed to fetch data!");
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFetchResult(result);
        }
    }

    /**
     * Scrapes the page's file:"..." player setting, which holds either "[label]url" entries
     * separated by commas or one plain URL.
     */
    private class FileListTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Holds the raw quoted value from the page, before it is split on commas.
         */
        private String fileUrl;

        protected Integer fetchPage(String... params) {
            try {
                Integer result = 0;

                HttpURLConnection urlConnection;
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

                urlConnection.setRequestMethod("GET");
                final int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }

                    // Returns 1 even if no file:"..." was found. The empty map then makes
                    // openPlayer show its "cannot play" message.
                    parseFileList(response.toString());
                    result = 1;
                    Log.i("URL", response.toString());
                } else {
                    result = 0;
                }
                return result;
            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
                return 0;
            }
        }

        protected void onFetchResult(Integer result) {
            if (result == 1) {
                openPlayer(sources);
            } else {
                if (fromEpisodeList) {
                    showRetryDialog();
                }
                Log.e("INFO", "Failed to fetch data!");
            }
        }

        /**
         * Splitting "[720p]a,[360p]b" gives the keys "720p" and "360p". The format is decided from
         * the first element alone.
         */
        public void parseFileList(String html) {
            sources = new TreeMap<>();
            Matcher m = Pattern.compile("file:\"(.*?)\"").matcher(html);
            if (m.find()) {
                fileUrl = m.group(1);

                String[] sourcesArray = fileUrl.split(",");

                if (Pattern.compile("\\[(.*)](.*)").matcher(sourcesArray[0]).find()) {
                    // Entries are visited from last to first, so for a duplicated label the
                    // earliest entry in the list is written last and wins.
                    for (int i = sourcesArray.length - 1; i >= 0; i--) {
                        Matcher n = Pattern.compile("\\[(.*)](.*)").matcher(sourcesArray[i]);
                        if (n.find()) {
                            Log.e("video", n.group(1) + " " + n.group(2));
                            sources.put(n.group(1), n.group(2));
                        }
                    }
                } else {
                    // Without a bracket label, the whole string, commas included, becomes the
                    // single "Source" URL.
                    sources = new TreeMap<>();
                    if (fileUrl != null) {
                        sources.put("Source", fileUrl);
                    }

                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFetchResult(result);
        }
    }

    /**
     * Scrapes a page for file: "..." (with a space, unlike FileListTask) and plays that one URL.
     * The outcome is carried in the status field.
     */
    private class AdcdnSourceTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Shared between fetchPage and parseFileUrl so that parsing can turn a successful download
         * into a failure. onFetchResult reads this field rather than its argument.
         */
        private Integer status = 0;

        protected Integer fetchPage(String... params) {
            try {
                Integer result = 0;

                HttpURLConnection urlConnection;
                URL url = new URL(params[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

                urlConnection.setRequestMethod("GET");
                final int statusCode = urlConnection.getResponseCode();

                if (statusCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(
                                    urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                    // Set before parsing, because parseFileUrl can only lower it to 0; the result
                    // returned is whatever status ends as.
                    status = 1;
                    parseFileUrl(response.toString(), params[1]);
                    result = status;
                    Log.i("URL", response.toString());
                } else {
                    status = 0;
                    result = 0;
                }
                return result;
            } catch (Exception e) {
                // On an exception, it returns whatever status held at that point instead of a
                // fixed 0.
                return status;
            }
        }

        protected void onFetchResult(Integer result) {
            // Checks the status field written on the worker thread, which equals the value
            // returned by fetchPage.
            if (status == 1) {
                openPlayer(sources);
            } else {
                if (fromEpisodeList)
                    showRetryDialog();
                Log.e("INFO", "Failed to fetch data!");
            }
        }

        /**
         * The episode argument is accepted but plays no part in choosing the URL. Only the first
         * non-greedy match is kept, as the single "Source" entry.
         */
        public void parseFileUrl(String html, String episode) {

            Matcher m = Pattern.compile("file: \"(.*?)\"").matcher(html);
            boolean found = m.find();
            sources = new TreeMap<>();

            if (found && m.group(1) != null) {
                Log.e("ADCDN", "=> " + m.group(1));
                sources.put("Source", m.group(1));
            } else {
                // No match leaves the map empty and sets status to 0, so onFetchResult shows the
                // retry dialog instead of opening the player.
                status = 0;
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            onFetchResult(result);
        }
    }
}
