/*
 * Checks the drawer's genre, dubber and year lists (items 4, 5 and 6) against the stub server's
 * catalogue. pick taps the list row whose text equals a value. titles then waits for the catalogue
 * list to hold exactly count items and reads their Russian titles in order. For years the tap
 * starts a new Main, whose intent nextStarted captures and start launches through the full setup
 * lifecycle.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.drawerItem;
import static com.calvibex.ad.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import com.calvibex.ad.ui.activity.Main;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.ApiServer;

/** The drawer's catalogue by genre, by dubber and by year. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static Main start(Intent intent) {
        // setup runs the activity through create, start and resume, so its views and first load
        // are in place.
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /** The Russian titles the catalogue list shows once it has settled. */
    private static List<String> titles(Main main, int count) {
        // The list view may not exist yet right after a pick, so the null check comes before the
        // count.
        await(count + " titles", () -> main.findViewById(R.id.recycler_view) != null
                && ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == count);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Rows are read by child index, which assumes all count rows are laid out on screen;
            // an off-screen row would be null.
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.ruTitle)).getText().toString());
        }
        return shown;
    }

    private static void pick(Main main, String value) {
        ListView list = main.findViewById(R.id.listView);
        // Only laid-out children are searched, and every row with that text gets clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(value)) {
                // The row's position is also passed as its id.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
    }

    @Test
    public void genreDubberAndYearListsOpenTheCatalogueFilteredByThatValue() {
        Main genres = drawerItem(4);
        pick(genres, "драма");
        // The titles must come in exactly this order.
        assertEquals(List.of("Весна в Сеуле", "Последний сад", "Стальная река"), titles(genres, 3));

        Main dubbers = drawerItem(5);
        pick(dubbers, "Вела");
        assertEquals(List.of("Школа теней", "Последний сад"), titles(dubbers, 2));

        Main years = drawerItem(6);
        // The year list is the first child of the frgmCont container rather than a view with its
        // own id.
        ListView yearList = (ListView) ((android.view.ViewGroup) years.findViewById(R.id.frgmCont)).getChildAt(0);
        // Child 3 is the 2019 row.
        assertEquals("Аниме 2019 года", ((TextView) yearList.getChildAt(3).findViewById(R.id.desc)).getText().toString());
        yearList.getChildAt(3).findViewById(R.id.item).performClick();
        Intent year = nextStarted(years);
        // The year travels as the search_by_query extra and becomes the new screen's title.
        assertEquals("2019", year.getStringExtra("search_by_query"));
        Main of2019 = start(year);
        assertEquals("2019", of2019.getTitle().toString());
        assertEquals(List.of("Кот из облаков"), titles(of2019, 1));
    }
}
