/*
 * Opens Torrents with a title extra and checks the result cards, the not-found hint, and the link
 * list shown when a card is opened. The links helper returns null until the DialogFragment tagged
 * "dialog" exists and has a view, so await can poll it safely. Each test starts its own server in
 * setUp and closes it in tearDown.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.calvibex.ad.ui.activity.Torrents;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class TorrentsTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Torrents search(String title) {
        // The title goes in as the "title" extra. setup takes the activity through resume, which
        // is where these tests expect the search to start.
        return Robolectric.buildActivity(Torrents.class, new Intent().putExtra("title", title)).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The link list of the torrent dialog, once it shows. */
    private static ListView links(Torrents screen) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        // Either null check can apply. The fragment is added after the click, and its view exists
        // only once it has been created.
        return dialog == null || dialog.getView() == null ? null : (ListView) dialog.getView().findViewById(R.id.listView);
    }

    @Test
    public void findsTheTitlesTorrentsAndOpensTheirLinks() {
        Torrents screen = search("Кот из облаков");
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        // getChildCount counts laid-out rows, so waiting for exactly 2 also fails if a third
        // result appears.
        await("the results", () -> grid.getChildCount() == 2);
        assertEquals("Кот из облаков / Kumo no Neko [TV] [1-12 из 12] [1080p]", text(grid.getChildAt(0), R.id.ruTitle));
        assertEquals("Кот из облаков / Kumo no Neko [OST]", text(grid.getChildAt(1), R.id.ruTitle));
        assertEquals(View.GONE, screen.findViewById(R.id.not_found).getVisibility());

        // Clicking the first card should ask for its torrent links (id 5001, checked below) and
        // show two of them in the dialog. The second link's fields are compared in order.
        grid.getChildAt(0).findViewById(R.id.cardView).performClick();
        await("the links", () -> links(screen) != null && links(screen).getChildCount() == 2);
        View link = links(screen).getChildAt(1);
        assertEquals(Arrays.asList("Кот из облаков [720p]", "4.1 GB", "17", "1", "980", "1-12"),
                Arrays.asList(text(link, R.id.ruTitle), text(link, R.id.size), text(link, R.id.seed),
                        text(link, R.id.leech), text(link, R.id.download), text(link, R.id.episodes)));
        assertTrue(server.requests.contains("GET /v5/anime.getTorrentId?id=5001"));
    }

    @Test
    public void nothingFoundShowsTheHint() {
        Torrents screen = search("Нет такого");
        View notFound = screen.findViewById(R.id.not_found);
        await("the hint", () -> {
            // idleFor moves the looper clock ahead 100 ms on every pass, so posts delayed in time
            // also run. Plain idle runs only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return notFound.getVisibility() == View.VISIBLE;
        });
        // Any entry of not_found_array is accepted, because the test does not depend on which one
        // the screen picks.
        assertTrue(Arrays.asList(screen.getResources().getStringArray(R.array.not_found_array))
                .contains(text(notFound, R.id.tvNotFound)));
    }
}
