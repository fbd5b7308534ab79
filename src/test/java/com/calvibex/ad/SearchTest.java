/*
 * Exercises anime search and the filter against the test API server: paging as the list scrolls,
 * the not-found hint, the stored search history, the filter's fields and the rows that open
 * titles. Tests type a query and press Enter, scroll a RecyclerView 2000 pixels to reach its end
 * and trigger the next page, and count requests by their method-and-path prefix in
 * server.requests. Each test gets its own server, started in setUp and closed in tearDown.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.ui.activity.Main;
import com.calvibex.ad.ui.activity.Search;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

/** The search screen (from Main's toolbar) and the filter (drawer item 3). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private long requests(String start) {
        return server.requests.stream().filter(r -> r.startsWith(start)).count();
    }

    private static String title(RecyclerView list, int position) {
        // Assumes a holder exists at the position; callers wait for it first, since a missing one
        // throws here.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ruTitle)).getText().toString();
    }

    private static void enter(Search search, String query) {
        EditText edit = search.findViewById(R.id.editText);
        edit.setText(query);
        // Only the key-down Enter event is dispatched, and the screen starts its search on it.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void searchStoresQueriesPagesResultsHintsWhenNothingIsFoundAndSearchesAgainFromHistory() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        Intent started = nextStarted(main);
        Search search = Robolectric.buildActivity(Search.class, started).setup().get();
        RecyclerView results = search.findViewById(R.id.recycler_view);
        enter(search, "o");
        // Five items across two pages.
        await("two pages", () -> results.getAdapter().getItemCount() == 5);
        // Scrolling to the end asks for page 3, which comes back empty; scrolling back brings row
        // 0 into view for the title check.
        results.scrollBy(0, 2000);
        await("the empty third page", () -> requests("GET /v6/anime.search?query=o&page=3") == 1);
        results.scrollBy(0, -2000);
        await("the first row", () -> results.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Кот из облаков", title(results, 0));

        enter(search, "zzz");
        View notFound = search.findViewById(R.id.not_found);
        await("the hint", () -> {
            // Each try runs 100 ms of main-looper time, so the hint's visibility change can
            // happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return notFound.getVisibility() == View.VISIBLE && results.getVisibility() == View.GONE;
        });
        assertTrue(Arrays.asList(search.getResources().getStringArray(R.array.not_found_array))
                .contains(((TextView) search.findViewById(R.id.tvNotFound)).getText().toString()));
        enter(search, "o");
        // Searching "o" again fetches page 2 a second time, so a new search pages from the start
        // instead of reusing the earlier results.
        await("page 2 again", () -> requests("GET /v6/anime.search?query=o&page=2") == 2);

        Search again = Robolectric.buildActivity(Search.class, started).setup().get();
        RecyclerView history = again.findViewById(R.id.recycler_view_history);
        // Three searches were made, "o", "zzz" and "o", and the history shows three rows with
        // "zzz" in the middle, so a repeated query is stored again.
        await("the history", () -> history.getChildCount() == 3);
        assertEquals("zzz", ((TextView) history.getChildAt(1).findViewById(R.id.query)).getText().toString());
        // Clicking a history row puts its query into the field and runs it; "zzz" page 1 is then
        // fetched for the second time.
        history.getChildAt(1).findViewById(R.id.layout).performClick();
        assertEquals("zzz", ((EditText) again.findViewById(R.id.editText)).getText().toString());
        await("the search again", () -> requests("GET /v6/anime.search?query=zzz&page=1") == 2);
        assertEquals(3, new AnidubDatabase(again).getSearchHistory(new AnidubDatabase(again).getWritableDatabase(), 10, 0).size());
    }

    @Test
    public void aNewSearchScrolledBeforeItsReplyShowsTheHintAndAFailedOneHidesTheProgress() throws Exception {
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView results = search.findViewById(R.id.recycler_view);
        enter(search, "o");
        await("two pages", () -> results.getAdapter().getItemCount() == 5);
        // The list is scrolled before the reply to "zzz" arrives; the hint must still appear, not
        // a further page of "o".
        enter(search, "zzz");
        results.scrollBy(0, 2000);
        await("the hint", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return search.findViewById(R.id.not_found).getVisibility() == View.VISIBLE;
        });

        // The server reads server.data on its own thread, so the change is made under its lock; a
        // string in place of the titles array makes the next search fail.
        synchronized (server.data) {
            server.data.put("titles", "lost");
        }
        enter(search, "o");
        // After the failed search the progress bar must be hidden.
        await("the progress hidden", () -> requests("GET /v6/anime.search?query=o&page=1") == 2
                && search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    @Test
    public void theFilterSendsEveryFieldAndListsTheResultsPageByPage() {
        Main all = filter();
        ((Spinner) all.findViewById(R.id.sort)).setSelection(1);
        RecyclerView list = search(all);
        SwipeRefreshLayout refresh = all.findViewById(R.id.swipeRefreshLayout);
        // Six items across two pages, with the refresh indicator off.
        await("two pages", () -> list.getAdapter().getItemCount() == 6 && !refresh.isRefreshing());
        list.scrollBy(0, 2000);
        // Three POSTs: the two pages and the empty third one.
        await("the empty third page", () -> requests("POST /v6/anime.getFilteredList") == 3);
        list.scrollBy(0, -2000);
        await("the first rows", () -> list.findViewHolderForAdapterPosition(1) != null);
        // With sort position 1 the first two titles come in this order.
        assertEquals(Arrays.asList("Кот из облаков", "Стальная река"), Arrays.asList(title(list, 0), title(list, 1)));

        Main one = filter();
        // Genres 0 and 4 and dubber 1 are checked, and the other spinners are set by position.
        pick(one, R.id.genre, 0, 4);
        pick(one, R.id.dubber, 1);
        int[][] spinners = {{R.id.studio, 2}, {R.id.category, 1}, {R.id.year, 6}, {R.id.episodes, 3}};
        for (int[] spinner : spinners) {
            ((Spinner) one.findViewById(spinner[0])).setSelection(spinner[1]);
        }
        RecyclerView found = search(one);
        // Five POSTs in all: three from the first filter screen and two from this one, which finds
        // a single title.
        await("the one title", () -> requests("POST /v6/anime.getFilteredList") == 5 && found.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("Стальная река", title(found, 0));
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        // The card opens an activity for title 1002.
        assertEquals("1002", nextStarted(one).getStringExtra("id"));
    }

    private static Main filter() {
        // drawerItemId 3 opens Main on the filter screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("drawerItemId", 3);
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /** Checks these items in the multi-choice's dialog and confirms it. */
    private static void pick(Main main, int id, int... items) {
        // Clicking the field opens a multi-choice AlertDialog; each performItemClick toggles an
        // item by position, and the positive button confirms the choice.
        main.findViewById(id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int item : items) {
            dialog.getListView().performItemClick(null, item, item);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static RecyclerView search(Main main) {
        // 500 ms of main-looper time lets pending work from the selections run before the search
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        main.findViewById(R.id.search).performClick();
        return main.findViewById(R.id.recycler_view);
    }
}
