/*
 * Background service that polls an updates endpoint and turns the result into Android
 * notifications. Each start spawns a thread that sleeps ten minutes, reads the notify settings,
 * then requests updates since the stored timestamp, optionally limited to ids from
 * getWatchingFavoriteIds. The synchronous HTTP callback saves the new timestamp, writes each
 * returned anime into the notify table by list index, and posts notifications: one per episode
 * plus a fixed-id group summary on Android N and later, or a single inbox-style summary read back
 * from the table on older versions. Most outcomes end in stopSelf, and onDestroy sends a broadcast
 * unless do-not-disturb is on.
 */
package com.calvibex.ad.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.Main;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * Id from nextNotificationId for the current post; it is never 0, because id 0 is used for the
     * summary notification.
     */
    private int notificationId;
    /**
     * Server timestamp of the last successful poll, loaded in onCreate and refreshed in onSuccess;
     * null or 0 makes the next poll use the current time in seconds.
     */
    private Long lastTimestamp;

    private SharedPreferences prefs;
    /**
     * Shared editor used by onSuccess; each apply writes its pending values asynchronously.
     */
    private SharedPreferences.Editor prefsEditor;

    private AnidubDatabase dbHelper;
    /**
     * Writable handle opened once in onCreate and passed to every dbHelper call.
     */
    private SQLiteDatabase database;
    /**
     * Parsed "notify_source": 0 requests updates with the timestamp alone, 1 adds a comma-joined
     * id list.
     */
    private int notifySource;

    /**
     * Read by the worker thread right before polling; the three feedback flags decide which
     * defaults posted notifications get, and dontDisturb is re-read before each request and in
     * onDestroy.
     */
    private boolean vibroEnabled, lightEnabled, soundEnabled, dontDisturb;

    NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; work starts only through onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = getSharedPreferences(SettingConstants.settingTable, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // onStartCommand checks this value, so a change made after creation is seen only by
        // requestUpdates and onDestroy.
        dontDisturb = prefs.getBoolean("notify_dont_disturb", false);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        dbHelper = new AnidubDatabase(this);
        database = dbHelper.getWritableDatabase();
        // Runs once per service creation, before any poll writes rows with insertLastAnimeNotify.
        dbHelper.clearLastAnimeNotify(database);

        // 0 when the key was never saved, which onStartCommand treats as no previous poll.
        lastTimestamp = prefs.getLong("last_timestamp", 0L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-read because the field may still hold an older value while the user can change the
        // setting at any time.
        dontDisturb = prefs.getBoolean("notify_dont_disturb", false);
        if (!dontDisturb) {
            sendBroadcast(new Intent("com.calvibex.ad.receiver.StartSyncAnimeReceiver"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // With do-not-disturb on, the service stops at once without polling.
        if (!dontDisturb) {
            // A plain thread, because the sleep and the synchronous HTTP call below would
            // otherwise block the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Wait before polling for updates
                    try {
                        TimeUnit.MINUTES.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupt only logs the stack trace and goes straight on to polling.
                        e.printStackTrace();
                    }

                    // Read after the wait so changes made during the ten minutes take effect; a
                    // non-numeric stored value throws NumberFormatException and ends this thread.
                    notifySource = Integer.parseInt(prefs.getString("notify_source", "0"));
                    soundEnabled = prefs.getBoolean("notify_sound", true);
                    vibroEnabled = prefs.getBoolean("notify_vibro", true);
                    lightEnabled = prefs.getBoolean("notify_light", true);
                    if (notifySource == 0) {
                        if ((lastTimestamp != null) && (lastTimestamp != 0)) {
                            requestUpdates(ApiUrls.getUpdates(lastTimestamp));
                        } else {
                            // Without a saved timestamp the request uses the current time in
                            // seconds, e.g. 1500 ms becomes 1.
                            Long timestamp = System.currentTimeMillis() / 1000;
                            requestUpdates(ApiUrls.getUpdates(timestamp));
                        }
                    } else if (notifySource == 1) {
                        String animeIds[] = dbHelper.getWatchingFavoriteIds(database);
                        String ids = "";
                        boolean needSeparator = false;
                        // Joins ids with commas and no trailing separator: {"12","40"} gives
                        // "12,40", an empty array gives "".
                        for (String animeId : animeIds) {
                            if (needSeparator) {
                                ids += ",";
                            }
                            needSeparator = true;
                            ids += animeId;
                        }
                        if ((lastTimestamp != null) && (lastTimestamp != 0)) {
                            requestUpdates(ApiUrls.getUpdates(lastTimestamp, ids));
                        } else {
                            Long timestamp = System.currentTimeMillis() / 1000;
                            requestUpdates(ApiUrls.getUpdates(timestamp, ids));
                        }
                    }
                }
            }).start();
        } else {
            stopSelf();
        }

        // Asks the system to recreate the service after it is killed; onCreate then reloads
        // settings and the timestamp.
        return START_STICKY;
    }

    private int nextNotificationId() {
        // The counter lives in preferences so ids keep increasing across service instances. The
        // loop skips 0: a stored -1 gives 0 and then 1; after Integer.MAX_VALUE the sum wraps to
        // Integer.MIN_VALUE, which is kept.
        int notificationId = prefs.getInt("notification_id", 0) + 1;
        while (notificationId == 0) {
            notificationId += 1;
        }
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("notification_id", notificationId);
        edit.apply();
        return notificationId;
    }

    private void requestUpdates(String url) {
        // Checked again just before the network call, so a setting turned on during the ten-minute
        // wait cancels the poll.
        dontDisturb = prefs.getBoolean("notify_dont_disturb", false);
        if (!dontDisturb) {
            // SyncHttpClient runs the request on the calling worker thread, so these callbacks and
            // all notification work below run there too.
            new SyncHttpClient().get(url, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Both failure variants, plain-text and JSON error body, end the service
                    // without touching the stored timestamp.
                    stopSelf();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    stopSelf();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A missing "Responce" object throws JSONException and ends the service;
                        // "Status" is read from the top level and becomes 0 when absent.
                        JSONObject responseObj = response.getJSONObject("Responce");
                        Integer status = response.optInt("Status");
                        Long timestamp = responseObj.optLong("Timestamp");
                        // Saved before the status check, so a 666 status or an empty list still
                        // moves it forward; a missing "Timestamp" stores 0, which makes the next
                        // poll use the current time.
                        prefsEditor.putLong("last_timestamp", timestamp);
                        prefsEditor.apply();
                        lastTimestamp = timestamp;
                        if (status != 666) {
                            JSONArray Anime = responseObj.getJSONArray("Anime");
                            if (Anime.length() != 0) {
                                for (int i = 0; i < Anime.length(); i++) {
                                    JSONObject animeObj = Anime.optJSONObject(i);
                                    JSONObject imageObj = animeObj.getJSONObject("Image");
                                    String animeId = animeObj.optString("Id");
                                    String animeTitle = animeObj.optString("Title");
                                    String imageUrl = imageObj.getString("Url");
                                    // Each entry is stored under its list position i, the index
                                    // buildSummaryNotification later reads back.
                                    dbHelper.insertLastAnimeNotify(database, i, Integer.valueOf(animeId), animeTitle, imageUrl);
                                    prefsEditor.apply();
                                    // On Android N and later each entry gets its own notification
                                    // as it arrives; older versions wait for the loop to end and
                                    // post one summary built from the stored rows.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        showEpisodeNotification(animeId, animeTitle, imageUrl);
                                    }
                                }
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    showSummaryNotification();
                                }
                            } else {
                                stopSelf();
                            }
                        } else {
                            stopSelf();
                        }
                    } catch (JSONException e) {
                        stopSelf();
                    }
                }
            });
        } else {
            stopSelf();
        }
    }

    void showEpisodeNotification(String animeId, String animeTitle, String imageUrl) {
        notificationId = nextNotificationId();
        Bitmap bitmapImage = null;
        try {
            // get() blocks this worker thread until the download ends; an interrupt or a failure
            // inside the task leaves the bitmap null and the notification goes out without a large
            // icon.
            bitmapImage = (Bitmap) new BitmapLoadTask().execute(new String[]{imageUrl}).get();
        } catch (InterruptedException | ExecutionException e) {
            // ignore
        }
        Notification mainNotification = buildEpisodeNotification(animeId, animeTitle, bitmapImage, "anime");
        // Feedback defaults follow the flags read in onStartCommand; FLAG_SHOW_LIGHTS is added
        // whatever lightEnabled says.
        if (soundEnabled) {
            mainNotification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibroEnabled) {
            mainNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (lightEnabled) {
            mainNotification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        mainNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        // Each episode gets a fresh id, so earlier episode notifications stay visible instead of
        // being replaced.
        notificationManager.notify(notificationId, mainNotification);

        // The group summary always uses id 0, so each new episode replaces the one summary rather
        // than stacking; no sound, vibration or light defaults are added to it here.
        Notification summaryNotification = buildUpdatesNotification("anime");
        summaryNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, summaryNotification);
        // Called after every episode; the loop in onSuccess keeps running on its thread for the
        // remaining entries.
        stopSelf();
    }

    private Notification buildEpisodeNotification(String animeId, String animeTitle, Bitmap image, String groupKey) {
        // Captures the first digit after "[" and at most one more character: "Title [05 of 12]"
        // yields "05", "[7]" yields "7"; without a bracketed digit the generic text is used.
        Pattern episodePattern = Pattern.compile("\\[(\\d.?).*\\]");
        Matcher episodeMatcher = episodePattern.matcher(animeTitle);
        Intent detailsIntent = new Intent(this, Details.class);
        detailsIntent.putExtra("id", animeId);
        // Request code is the time masked to 28 bits minus a random 0..9998, so notifications get
        // distinct PendingIntents; with flags 0 an equal request code and intent would reuse the
        // first PendingIntent and its "id" extra.
        PendingIntent pContentIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff) - new Random().nextInt(9999), detailsIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(animeTitle)
                .setColor(ContextCompat.getColor(this, R.color.adRed))
                .setSmallIcon(R.drawable.ic_notify)
                .setAutoCancel(true);

        builder.setGroup(groupKey).setContentIntent(pContentIntent);
        if (image != null) {
            builder.setLargeIcon(image);
        }
        if (episodeMatcher.find()) {
            builder.setContentText(String.format("Вышла новая %s серия", episodeMatcher.group(1)));
        } else {
            builder.setContentText("Вышла новая серия");
        }
        return builder.build();
    }

    void showSummaryNotification() {
        // A new id is drawn, but the post below uses 0, the id the N+ path uses for its group
        // summary, so each summary replaces the previous one.
        notificationId = nextNotificationId();
        Notification summaryNotification = buildSummaryNotification("anime");
        if (soundEnabled) {
            summaryNotification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibroEnabled) {
            summaryNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (lightEnabled) {
            summaryNotification.defaults |= Notification.DEFAULT_LIGHTS;
        }
        summaryNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(0, summaryNotification);
        stopSelf();
    }

    private Notification buildSummaryNotification(String groupKey) {
        Intent mainIntent = new Intent(this, Main.class);
        PendingIntent pContentIntent = PendingIntent.getActivity(
                this,
                (int) (System.currentTimeMillis() & 0xfffffff) - new Random().nextInt(9999),
                mainIntent,
                0);

        // Rows are read back by index 0..count-1, the positions insertLastAnimeNotify was given in
        // onSuccess.
        Integer animeCount = dbHelper.getLastAnimeNotifyCount(database);
        boolean needSlash = false;
        String groupMessage = "";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("Обновлено аниме: " + animeCount)
                .setSmallIcon(R.drawable.ic_notify)
                .setAutoCancel(true)
                .setGroup(groupKey)
                .setGroupSummary(true)
                .setContentIntent(pContentIntent);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < animeCount; i++) {
            String[] notifyRow = dbHelper.getLastAnimeNotify(database, i);
            if (needSlash) {
                groupMessage += " / ";
            }
            // Column 2 holds the title; a null title adds nothing but still sets needSlash, so a
            // separator can appear with no text beside it.
            String animeTitle = notifyRow[2];
            if (animeTitle != null) {
                // Takes the part before the first " /": "Name A / Alt A [03]" gives "Name A" plus
                // episode "03", so the row reads "[03] Name A"; a title without " /" is used
                // whole.
                Pattern titlePattern = Pattern.compile("(.*?)( \\/|$)");
                Matcher titleMatcher = titlePattern.matcher(animeTitle);
                Pattern episodePattern = Pattern.compile("\\[(\\d.?).*\\]");
                Matcher episodeMatcher = episodePattern.matcher(animeTitle);
                if (titleMatcher.find()) {
                    if (episodeMatcher.find()) {
                        groupMessage += String.format("[%s] %s", episodeMatcher.group(1), titleMatcher.group(1));
                        inboxStyle.addLine(String.format("[%s] %s\n", episodeMatcher.group(1), titleMatcher.group(1)));
                    } else {
                        groupMessage += String.format("%s", titleMatcher.group(1));
                        inboxStyle.addLine(String.format("%s\n", titleMatcher.group(1)));
                    }
                } else {
                    if (episodeMatcher.find()) {
                        groupMessage += String.format("[%s] %s", episodeMatcher.group(1), animeTitle);
                        inboxStyle.addLine(String.format("[%s] %s\n", episodeMatcher.group(1), animeTitle));
                    } else {
                        groupMessage += String.format("%s", animeTitle);
                        inboxStyle.addLine(String.format("%s\n", animeTitle));
                    }

                }
            }
            needSlash = true;
        }
        // Content text is skipped only when the joined string is just one separator, as with two
        // rows whose titles are both null.
        if (!groupMessage.equals(" / ")) {
            notificationBuilder.setContentText(groupMessage);
        }
        notificationBuilder.setStyle(inboxStyle);
        return notificationBuilder.build();
    }

    /**
     * Fixed-text summary for the N+ path; it marks the "anime" group so the per-episode
     * notifications gather under it.
     */
    private Notification buildUpdatesNotification(String groupKey) {
        return new NotificationCompat.Builder(this)
                .setContentTitle("Доступны новые серии")
                .setContentText("Обновления в приложении")
                .setColor(ContextCompat.getColor(this, R.color.adRed))
                .setSmallIcon(R.drawable.ic_notify)
                .setAutoCancel(true)
                .setGroup(groupKey)
                .setGroupSummary(true).build();
    }

    /**
     * Raw AsyncTask: execute must receive a String[] as its varargs array, because doInBackground
     * casts params straight to String[]; execute(imageUrl) would pass an Object[] and fail that
     * cast.
     */
    public class BitmapLoadTask extends AsyncTask {
        // Downloads the image and crops it to a centered square
        protected Bitmap loadBitmap(String... url) {
            URL imageUrl = null;
            Bitmap bitmap = null;
            try {
                imageUrl = new URL(url[0]);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                // Data that is no image decodes to null; the notification then goes out without it
                if (bitmap == null) {
                    return null;
                }
                // Crops to the largest centered square: 300x200 gives x = 150 - 100 = 50 and a
                // 200x200 square; 200x300 gives y = 50 the same way.
                if (bitmap.getWidth() >= bitmap.getHeight()) {
                    bitmap = Bitmap.createBitmap(
                            bitmap,
                            bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                            0,
                            bitmap.getHeight(),
                            bitmap.getHeight()
                    );
                } else {
                    bitmap = Bitmap.createBitmap(
                            bitmap,
                            0,
                            bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                            bitmap.getWidth(),
                            bitmap.getWidth()
                    );
                }
                return bitmap;
            } catch (IOException e) {
                // The method then returns whatever was decoded so far, null when the failure came
                // before decoding.
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((String[]) params);
        }
    }
}
