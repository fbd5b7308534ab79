/*
 * Robolectric tests of the episode picker on the Details screen, run against an ApiServer started
 * per test, with the sibnet_server preference pointed at it. open() builds Details for a title id,
 * waits for its details, opens the picker fragment and waits for rows. The other helpers then read
 * rows and their watched marks, switch sources, run popup menu actions and take the intent the
 * host starts. Tests seed and read the app's SQLite database through AnidubDatabase, and set the
 * video_player and is_no_first_play preferences to choose which player a tap leads to.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.model.AddressInfo;
import com.calvibex.ad.model.TransactionInfo;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.OneDubPlayer;
import com.calvibex.ad.ui.activity.ProxySettings;
import com.calvibex.ad.ui.activity.WebPlayer;
import com.calvibex.ad.ui.fragment.EpisodesFragment;
import com.thefinestartist.ytpa.YouTubePlayerActivity;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EpisodesTest {
    private ApiServer server;
    /**
     * Writable handle on the app's own database, so a test can seed last viewed episodes and read
     * back history and marks written by the screens.
     */
    private SQLiteDatabase db;
    private AnidubDatabase dbHelper;
    /**
     * host and picker are reassigned by every open() call and read by all other helpers, so those
     * helpers only work after open(); opening a second title drops the references to the first
     * screen.
     */
    private Details host;
    private EpisodesFragment picker;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // The sibnet source reads its host from this preference, so it is pointed at the same
        // server; replaceAll removes one trailing slash from the base URL.
        prefs().edit().putString("sibnet_server", server.baseUrl().replaceAll("/$", "")).commit();
        dbHelper = new AnidubDatabase(RuntimeEnvironment.getApplication());
        db = dbHelper.getWritableDatabase();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Opens the title screen and its episode picker, as a user does. */
    private void open(String id) throws Exception {
        // setup() runs the activity through create, start and resume; the id extra selects which
        // title the server describes, for example 1001 with twelve episodes.
        host = Robolectric.buildActivity(Details.class, new Intent().putExtra("id", id)).setup().get();
        // The episodes button is clicked only once ruTitle has text, so the click happens after
        // the details have been shown.
        await("the title", () -> ((TextView) host.findViewById(R.id.ruTitle)).length() > 0);
        host.findViewById(R.id.episodes).performClick();
        // The picker is attached under the tag episodes only after the click is processed, so it
        // is polled for rather than read at once.
        await("the picker", () -> host.getSupportFragmentManager().findFragmentByTag("episodes") != null);
        picker = (EpisodesFragment) host.getSupportFragmentManager().findFragmentByTag("episodes");
        // Waiting for child views, not just an adapter, lets row() and url() rely on laid-out
        // rows.
        await("the episodes", () -> list() != null && list().getChildCount() > 0);
    }

    private ListView list() {
        // Returns null while the fragment has no view yet, which the awaits in open() depend on
        // instead of throwing.
        return picker.getView() == null ? null : (ListView) picker.getView().findViewById(R.id.list);
    }

    private String url(int position) {
        // Adapter items are AddressInfo, so this is the URL of the episode at that adapter
        // position in the current source.
        return ((AddressInfo) list().getAdapter().getItem(position)).getUrl();
    }

    /**
     * Clicks the child at that index of multiple_switches without waiting; callers that need the
     * new list must wait themselves.
     */
    private void tapSource(int position) {
        ((ViewGroup) picker.getView().findViewById(R.id.multiple_switches)).getChildAt(position).performClick();
    }

    /**
     * Switches source and waits until the first episode's URL differs from the one before, so the
     * target source must have a different first URL; tapping the already selected source would
     * never satisfy the wait.
     */
    private void source(int position) {
        String before = url(0);
        tapSource(position);
        await("source " + position, () -> !url(0).equals(before) && list().getChildCount() > 0);
    }

    /** The episode's row, once the list shows it (scrolled to it when needed). */
    private View row(int position) {
        // Each poll checks that layout is settled and the position lies between the first and last
        // visible positions; if not, it calls setSelection to scroll there and reports false so
        // the check runs again after the list lays out.
        await("row " + position, () -> {
            boolean shown = !list().isLayoutRequested() && position >= list().getFirstVisiblePosition()
                    && position <= list().getLastVisiblePosition();
            if (!shown) {
                list().setSelection(position);
            }
            return shown;
        });
        // Converts the adapter position to a child index: with first visible position 4, position
        // 5 is child 1.
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private boolean watched(int position) {
        // A row counts as watched only when its watched view is VISIBLE; INVISIBLE and GONE both
        // count as unwatched.
        return row(position).findViewById(R.id.watched).getVisibility() == View.VISIBLE;
    }

    /** The newest dialog once it shows, other than the picker. */
    private Dialog dialog(Dialog before) {
        // Passing the dialog returned earlier stops an old, still latest dialog from being taken
        // for the new one, and the picker's own dialog is excluded; null accepts any other showing
        // dialog.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != picker.getDialog()
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void menu(int itemId) {
        // Opens the popup anchored on popupmenu, clicks the item with the given id, then confirms
        // the AlertDialog that item opens with its positive button.
        picker.getView().findViewById(R.id.popupmenu).performClick();
        await("the popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Every matching item is clicked because the loop does not stop at the first; if none
        // matches, nothing is clicked and the dialog wait below is never satisfied.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, itemId);
            }
        }
        // Advances the main looper by one second of simulated time so the popup's dismissal and
        // the dialog's appearance run before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((AlertDialog) dialog(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirmation so its effects are in place before the caller
        // checks marks or the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the episode and returns what the title screen starts. */
    private Intent play(int position) {
        // Fits only taps that start an activity without a chooser dialog first, as in tests that
        // set is_no_first_play or hit an episode with a single quality.
        row(position).performClick();
        return nextStarted(host);
    }

    /**
     * Builds the label-to-URL map a player receives: files("1001-1", "720p") gives key 720p with
     * baseUrl + "video/files/1001-1-720.mp4"; every p is removed from a label, and the base URL is
     * joined with no separator.
     */
    private Map<String, String> files(String video, String... labels) {
        Map<String, String> map = new HashMap<>();
        for (String label : labels) {
            map.put(label, server.baseUrl() + "video/files/" + video + "-" + label.replace("p", "") + ".mp4");
        }
        return map;
    }

    @Test
    public void listsTheSourcesEpisodesWithTheirWatchedMarks() throws Exception {
        // Seeds a last watched episode of 5 for title 1001; the picker then scrolls so position 4,
        // labelled 5 серия, is the first visible row.
        dbHelper.insertLastView(db, 1001, 5);
        open("1001");
        assertEquals(12, list().getAdapter().getCount());
        // Source 0's first URL is the video_ext.php page for episode 1001-1.
        assertTrue(url(0).endsWith("video/video_ext.php?oid=-1001&id=1001-1"));
        await("the last watched episode on top", () -> list().getFirstVisiblePosition() == 4);
        assertEquals("5 серия", ((TextView) row(4).findViewById(R.id.name)).getText().toString());
        assertTrue(watched(4));
        assertFalse(watched(5));

        // Each source gives a different first URL, so source() can detect the switch; the chosen
        // index is persisted as video_source.
        source(1);
        assertTrue(url(0).contains("sibnet"));
        source(2);
        assertTrue(url(0).contains("cdn-hls-dash"));
        assertEquals(2, prefs().getInt("video_source", 0));

        // Marking all as watched stores 11 for the twelve episodes and marks the last visible row;
        // clearing all stores 0 and removes the mark from row 4.
        menu(R.id.action_add_all);
        assertTrue(watched(list().getLastVisiblePosition()));
        assertEquals(11, dbHelper.getLastViewEpisode(db, "1001"));
        menu(R.id.action_remove_all);
        assertFalse(watched(4));
        assertEquals(0, dbHelper.getLastViewEpisode(db, "1001"));
    }

    @Test
    public void anEmptySourceShowsNoEpisodesAndNoneOfTheOtherSourcesRows() throws Exception {
        open("1006");
        // Title 1006 has three episodes in source 0 and none in source 2.
        assertEquals(3, list().getAdapter().getCount());
        View none = picker.getView().findViewById(R.id.error_no_episodes);
        // tapSource is used rather than source() because source() reads url(0), which cannot work
        // once the adapter is gone.
        tapSource(2);
        await("no episodes", () -> none.getVisibility() == View.VISIBLE);
        // The adapter is set to null rather than emptied, and no child views remain from the
        // previous source.
        assertNull(list().getAdapter());
        assertEquals(0, list().getChildCount());
        tapSource(0);
        await("source 1's rows", () -> list().getAdapter() != null && list().getChildCount() == 3);
    }

    @Test
    public void builtInPlayerPlaysEachHostsQualitiesAndMovesBetweenEpisodes() throws Exception {
        open("1001");
        // With no player preference stored, a tap asks which player to use; item 2 picks the
        // built-in player and is saved as video_player 2.
        row(0).performClick();
        ((AlertDialog) dialog(null)).getListView().performItemClick(null, 2, 2);
        Intent started = nextStarted(host);
        assertEquals("2", prefs().getString("video_player", ""));
        assertEquals(OneDubPlayer.class.getName(), started.getComponent().getClassName());
        // Source 0 of episode 1001-1 offers 240p, 360p and 720p.
        assertEquals(new TreeMap<>(files("1001-1", "240p", "360p", "720p")), started.getSerializableExtra("quality"));
        // Starting playback marks row 0 and writes a history entry whose title includes the
        // episode range.
        assertTrue(watched(0));
        List<TransactionInfo> history = dbHelper.getHistory(db, 10, 0);
        assertEquals("Кот из облаков / Kumo no Neko [1-12 из 12]", history.get(0).getTitle());
        assertEquals("1 серия", history.get(0).getEpisode());

        // Built from the started intent, the player starts with the 720p file.
        OneDubPlayer player = Robolectric.buildActivity(OneDubPlayer.class, started).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(files("1001-1", "720p").get("720p"), shadowOf(video).getVideoURIString());
        // Seeks to 60000 ms before moving on so the return to episode 1 can check the position.
        video.seekTo(60000);
        // Next switches to episode 2's 720p file and updates the episode label, the newest history
        // entry and the stored last viewed index to 1.
        player.findViewById(R.id.next).performClick();
        await("episode 2", () -> files("1001-2", "720p").get("720p").equals(shadowOf(video).getVideoURIString()));
        assertEquals("2 серия", ((TextView) player.findViewById(R.id.episode)).getText().toString());
        assertEquals("2 серия", dbHelper.getHistory(db, 10, 0).get(0).getEpisode());
        assertEquals(1, dbHelper.getLastViewEpisode(db, "1001"));
        // Going back to episode 1 is expected to resume at 60000 ms.
        player.findViewById(R.id.previous).performClick();
        await("episode 1", () -> files("1001-1", "720p").get("720p").equals(shadowOf(video).getVideoURIString()));
        assertEquals(60000, video.getCurrentPosition());

        source(1);
        // Sources 1 and 2 hand over a single entry keyed Source, here the 720p file.
        assertEquals(files("1001-1", "720p").get("720p"), ((Map<?, ?>) play(0).getSerializableExtra("quality")).get("Source"));
        source(2);
        assertEquals(files("1001-1", "720p").get("720p"), ((Map<?, ?>) play(0).getSerializableExtra("quality")).get("Source"));
        open("1002");
        // Title 1002 offers only 360p and 720p, while title 1003's keys carry no p suffix, so its
        // expected map is built by hand.
        assertEquals(new TreeMap<>(files("1002-1", "360p", "720p")), play(0).getSerializableExtra("quality"));
        open("1003");
        Map<String, String> playMd = new TreeMap<>();
        playMd.put("360", files("1003-1", "360p").get("360p"));
        playMd.put("720", files("1003-1", "720p").get("720p"));
        assertEquals(playMd, play(0).getSerializableExtra("quality"));
    }

    @Test
    public void webPlayerLoadsTheEpisodesPageWithoutAds() throws Exception {
        // Player 0 is the web player, and with is_no_first_play set the tap starts it without
        // asking which player to use.
        prefs().edit().putString("video_player", "0").putBoolean("is_no_first_play", true).commit();
        open("1001");
        Intent started = play(0);
        assertEquals(url(0), started.getStringExtra("url"));
        WebPlayer web = Robolectric.buildActivity(WebPlayer.class, started).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals(url(0), shadowOf(view).getLastLoadedUrl());
        // The page may never load insecure content into a secure page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        // A non-null response means the web view client answers the ad host's request itself
        // instead of fetching it; the episode page at url(1) returns null and loads normally.
        assertNotNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "https://ad.doubleclick.net/banner.js"));
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url(1)));

        // An empty url extra makes WebPlayer show an error at once; that dialog is the framework
        // AlertDialog, hence the other cast below, and its positive button finishes the activity.
        WebPlayer empty = Robolectric.buildActivity(WebPlayer.class, new Intent().putExtra("url", "")).setup().get();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Ссылка на видео не получена. Попробуйте изменить источник видео.", message(error));
        ((android.app.AlertDialog) error).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void outsidePlayerGetsTheStreamAfterTheQualityChoice() throws Exception {
        // Player 1 hands the stream to another app through an ACTION_VIEW intent.
        prefs().edit().putString("video_player", "1").putBoolean("is_no_first_play", true).commit();
        open("1001");
        row(0).performClick();
        AlertDialog choice = (AlertDialog) dialog(null);
        // The chooser lists quality labels, and position 2 is 720p.
        assertEquals("720p", choice.getListView().getAdapter().getItem(2));
        choice.getListView().performItemClick(null, 2, 2);
        Intent view = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(files("1001-1", "720p").get("720p"), view.getDataString());
        assertEquals("video/mp4", view.getType());

        open("1002");
        // Episode 2 of 1002 has only 480p, so the tap starts the viewer directly and passes the
        // title as an extra.
        Intent single = play(1);
        assertEquals(files("1002-2", "480p").get("480p"), single.getDataString());
        assertEquals("Hagane no Kawa", single.getStringExtra("title"));
    }

    @Test
    public void unsupportedBlockedAndFailedSourcesSayWhy() throws Exception {
        prefs().edit().putString("video_player", "1").putBoolean("is_no_first_play", true).commit();
        // Title 1005 uses a source the app does not support; the negative button of its notice
        // opens the web player instead.
        open("1005");
        row(0).performClick();
        AlertDialog notice = (AlertDialog) dialog(null);
        assertTrue(message(notice).startsWith("Данный источник не поддерживается."));
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(WebPlayer.class.getName(), nextStarted(host).getComponent().getClassName());

        open("1004");
        // Source 1 of 1004 reports the video as blocked; the positive button opens ProxySettings
        // and finishes the title screen.
        source(1);
        row(0).performClick();
        // Passing notice makes dialog() wait for a dialog other than the one shown for 1005.
        AlertDialog blocked = (AlertDialog) dialog(notice);
        assertEquals("Видео недоступно", ((TextView) blocked.findViewById(R.id.alertTitle)).getText().toString());
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ProxySettings.class.getName(), nextStarted(host).getComponent().getClassName());
        assertTrue(host.isFinishing());

        // Registering the YouTube app's package makes source 0 of 1004 start YouTubePlayerActivity
        // with the episode's video id.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        open("1004");
        source(0);
        Intent clip = play(0);
        assertEquals(YouTubePlayerActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals("1004-1", clip.getStringExtra("video_id"));

        // Removes episode 2's video from the server's data, inside a block synchronized on that
        // same object, so playback of 1001-2 fails.
        synchronized (server.data) {
            server.data.getJSONObject("videos").remove("1001-2");
        }
        open("1001");
        row(1).performClick();
        AlertDialog retry = (AlertDialog) dialog(blocked);
        assertTrue(message(retry).startsWith("Невозможно воспроизвести данную серию."));
        // The positive button of the retry dialog falls back to the episode's page URL.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(url(1), nextStarted(host).getStringExtra("url"));
    }

    @Test
    public void aSibnetPageThatFailsOffersTheWebPlayer() throws Exception {
        prefs().edit().putString("video_player", "1").putBoolean("is_no_first_play", true).commit();
        // With 1001-2 gone, the sibnet source also fails for episode 2 and shows the same message
        // as source 0.
        synchronized (server.data) {
            server.data.getJSONObject("videos").remove("1001-2");
        }
        open("1001");
        source(1);
        row(1).performClick();
        assertTrue(message(dialog(null)).startsWith("Невозможно воспроизвести данную серию."));
    }
}
