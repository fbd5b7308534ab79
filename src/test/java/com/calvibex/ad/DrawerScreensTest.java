/*
 * Robolectric tests for three drawer entries of Main against a stub ApiServer. Item 18 starts
 * Details for a random id, item 24 puts a TOP list into frgmCont, and item 29 puts a WebView there
 * that loads the schedule page. The test fetches that page itself and feeds a link from it to the
 * WebView's client, which must open the linked title.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.drawerItem;
import static com.calvibex.ad.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.Main;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;

/** The drawer's Random, TOP 20 and schedule entries. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static View screen(Main main) {
        // A drawer screen replaces the content of frgmCont, and its first child is the screen's
        // root view.
        return ((ViewGroup) main.findViewById(R.id.frgmCont)).getChildAt(0);
    }

    @Test
    public void randomTopAndScheduleShowWhatTheServerSaysAndOpenTheTitle() throws Exception {
        Intent random = nextStarted(drawerItem(18));
        assertEquals(Details.class.getName(), random.getComponent().getClassName());
        // Passing the id as the assertion message shows which id the server returned if the check
        // fails.
        assertTrue(random.getStringExtra("id"), List.of("1001", "1002", "1003", "1004", "1005", "1006").contains(random.getStringExtra("id")));

        Main top = drawerItem(24);
        RecyclerView list = (RecyclerView) screen(top);
        // At least two rows must be laid out so that getChildAt(1) exists.
        await("the TOP", () -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 1);
        View first = list.getChildAt(0);
        assertEquals("Кот из облаков", ((TextView) first.findViewById(R.id.ruTitle)).getText().toString());
        assertEquals("Kumo no Neko", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Only the first row shows positionFirst.
        assertEquals(View.VISIBLE, first.findViewById(R.id.positionFirst).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.positionFirst).getVisibility());
        list.getChildAt(1).findViewById(R.id.layout).performClick();
        assertEquals("1002", nextStarted(top).getStringExtra("id"));

        Main schedule = drawerItem(29);
        WebView page = (WebView) screen(schedule);
        assertEquals(server.baseUrl() + "v4/calendar.get?night=false", shadowOf(page).getLastLoadedUrl());
        // The test loads the page itself to read its HTML, since only the loaded URL is known
        // through the WebView.
        URLConnection loaded = new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        assertTrue(loaded.getContentType().startsWith("text/html"));
        String html = new String(loaded.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The group captures the href of the title's link under the Thursday heading.
        Matcher link = Pattern.compile("<h3>Четверг</h3><p><a href=\"([^\"]+)\">Кот из облаков</a>").matcher(html);
        assertTrue(html, link.find());
        // Calling the client as a tapped link would makes the screen start Details for 1001.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        assertEquals("1001", nextStarted(schedule).getStringExtra("id"));
    }
}
