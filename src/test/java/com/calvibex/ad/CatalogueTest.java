/*
 * Checks the catalogue lists in Main against the stub API server: the default paged card list, a
 * category opened by drawerItemId in the compact row style, and a category the server answers with
 * an error. Paging is checked by counting the stub's recorded requests. Failure is forced by
 * swapping the stub's "titles" data under its lock and restoring it before the retry. A
 * pull-to-refresh is triggered by invoking SwipeRefreshLayout's private listener directly, and
 * taps on rows are sent either as clicks or as raw touch events.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.Main;
import java.lang.reflect.Field;
import java.time.Duration;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void mainListsTheCatalogueByPagesAsCardsAndOpensATitle() {
        // Without extras Main opens the whole catalogue.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Six items after the first two pages; the adapter may still be unset at first.
        await("two pages", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals("Весна в Сеуле", ((TextView) first.itemView.findViewById(R.id.ruTitle)).getText().toString());
        first.itemView.findViewById(R.id.cardView).performClick();
        Intent details = nextStarted(main);
        assertEquals(Details.class.getName(), details.getComponent().getClassName());
        // The first card, 1006, is passed to Details as a serialized ItemDetail under "feed".
        assertEquals("1006", ((ItemDetail) details.getSerializableExtra("feed")).getId());
        list.scrollBy(0, 2000);
        // Scrolling past the end asks for a third page, which is empty; an exact count of three
        // means no duplicate request.
        await("the empty third page", () -> server.requests.stream().filter(r -> r.equals("POST /v6/anime.getList")).count() == 3);
    }

    @Test
    public void categoryInRowsKeepsItsFilterAndTakesTapsAfterAFailedRefreshAndARetry() throws Exception {
        // The style preference is written before the activity starts, so the category uses the row
        // layout.
        TestSupport.prefs().edit().putBoolean("compact_style", true).commit();
        // drawerItemId picks the category and drawerItemName becomes the screen title.
        Intent ongoing = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("drawerItemId", 8).putExtra("drawerItemName", "Ongoing");
        Main main = Robolectric.buildActivity(Main.class, ongoing).setup().get();
        assertEquals("Ongoing", main.getTitle().toString());
        RecyclerView list = main.findViewById(R.id.recycler_view);
        await("the ongoing title", () -> list.getAdapter().getItemCount() == 1);
        // The row shows the episode range as "Серий: 1-5 из 12".
        assertEquals("Серий: 1-5 из 12", ((TextView) list.getChildAt(0).findViewById(R.id.episode)).getText().toString());

        // The real array is kept so it can be put back before the retry.
        JSONArray titles = server.data.getJSONArray("titles");
        synchronized (server.data) {
            // Replacing the array with a string makes the refresh fail, which brings up the
            // no_connect view.
            server.data.put("titles", "lost");
        }
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        await("the retry view", () -> main.findViewById(R.id.no_connect).getVisibility() == View.VISIBLE);
        synchronized (server.data) {
            server.data.put("titles", titles);
        }
        // rButton is the retry button on that view.
        main.findViewById(R.id.rButton).performClick();
        await("the title again", () -> list.getAdapter().getItemCount() > 0);
        // Half a second of looper time lets delayed visibility changes settle before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());

        View row = list.getChildAt(0);
        // The centre of the first row, in the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // A down and an up event 50 ms apart make a tap through the list's touch handling rather
        // than a view click, so after the failed refresh and the retry the rows must still take
        // real taps.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("1003", ((ItemDetail) nextStarted(main).getSerializableExtra("feed")).getId());
    }

    @Test
    public void aCategoryTheServerAnswersWithAnErrorOffersARetry() {
        // The stub answers drawer item 13 with an error, and only the retry view is expected.
        Main podcasts = TestSupport.drawerItem(13);
        await("the retry view", () -> podcasts.findViewById(R.id.no_connect).getVisibility() == View.VISIBLE);
    }
}
