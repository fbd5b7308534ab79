/*
 * Drives the bookmarks screen (drawer item 2) and the history screen (drawer item 30) under
 * Robolectric against a stub API server that is started before and closed after every test. Local
 * bookmarks and history are written straight into the app's SQLite helper. Server bookmarks go
 * into the stub's shared JSON data under a user id. Each test then finds the shown tab through
 * page and tab, acts on rows and waits on conditions through await. popup must come before choose:
 * popup notes the popup window already shown and waits for a new one, and choose reads whatever
 * popup is latest.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.drawerItem;
import static com.calvibex.ad.TestSupport.nextStarted;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.ui.activity.Main;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

/** Bookmarks (drawer item 2) and the watch history (drawer item 30). */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private ApiServer server;
    /**
     * JUnit makes a new instance for each test method, so every test opens its own writable handle
     * on the application's database.
     */
    private final AnidubDatabase helper = new AnidubDatabase(RuntimeEnvironment.getApplication());
    private final SQLiteDatabase db = helper.getWritableDatabase();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The bookmarks tab of this status, once it shows. */
    private static View page(Main main, int status) {
        // A fragment matches only when its "category" argument equals status and its view already
        // exists, so this returns null until the tab has been created; the awaits poll on that
        // null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt("category") == status && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    private static RecyclerView tab(Main main, int status) {
        // Stays null while the page is missing, which lets callers put it first in an await
        // condition.
        return page(main, status) == null ? null : (RecyclerView) page(main, status).findViewById(R.id.recycleview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row's popup and waits for its menu. */
    private static void popup(View row) {
        // The earlier popup is captured before the tap, so a menu left over from a previous tap
        // does not satisfy the wait.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        row.findViewById(R.id.popupMenu).performClick();
        await("the popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
    }

    private static void choose(String title) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a wrapper whose first child is the
        // list; both layouts are handled.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            // A null item becomes an empty title, so indexes in titles stay equal to adapter
            // positions for the click below.
            titles.add(item == null ? "" : item.getTitle().toString());
        }
        assertTrue(title + " in " + titles, titles.contains(title));
        list.performItemClick(null, titles.indexOf(title), 0);
        // Running the main looper on for a second lets the click's posted work, such as a submenu
        // or a database write, finish before the caller checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void localBookmarksInStatusTabsChangeFromThePopupAndOpenTheTitle() {
        // 1001 is saved as a favourite for tab 0. 1002 only gets a status through
        // updateFavoriteStatus, so it never counts as a favourite yet appears in tab 1.
        helper.saveFavorite(db, "1001", "Кот из облаков / Kumo no Neko [1-12 из 12]", null, "комедия", "2019", "Анка", "Япония", null, 1);
        helper.updateFavoriteStatus(db, "1002", "Стальная река / Hagane no Kawa [1-24 из 24]", null, "драма", "2017", "Бор", "Япония", null, 1);
        Main main = drawerItem(2);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Seven status tabs, the first being the favourites.
        assertEquals(7, tabs.getTabCount());
        assertEquals("Избранное", tabs.getTabAt(0).getText().toString());
        await("the favourites", () -> tab(main, 0) != null && tab(main, 0).getChildCount() == 1);
        // Only the Russian part before " / " is shown, without the episode bracket.
        assertEquals("Кот из облаков", text(tab(main, 0).getChildAt(0), R.id.ruTitle));

        popup(tab(main, 0).getChildAt(0));
        // The first menu is kept so the await can tell when the status submenu replaces it.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        choose("Статус просмотра");
        await("the status menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != menu);
        choose("Смотрю");
        assertEquals("Статус сохранён", ShadowToast.getTextOfLatestToast());
        // Choosing the second menu's entry stored status 1 for 1001.
        assertEquals(1, helper.getFavoriteStatus(db, "1001"));
        popup(tab(main, 0).getChildAt(0));
        choose("Удалить из избранного");
        await("the removed row", () -> tab(main, 0).getAdapter().getItemCount() == 0);
        // Removing 1001 leaves no favourites, because 1002 was never saved as one.
        assertEquals(0, helper.getFavoriteCount(db));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        // Tab 1's fragment view exists only once the pager has moved to it, so the wait polls
        // through tab's null check.
        await("the watching tab", () -> tab(main, 1) != null && tab(main, 1).getChildCount() == 1);
        assertEquals("Стальная река", text(tab(main, 1).getChildAt(0), R.id.ruTitle));
        tab(main, 1).getChildAt(0).findViewById(R.id.layout).performClick();
        // A tap on the row's layout starts an activity whose "id" extra is the title id.
        assertEquals("1002", nextStarted(main).getStringExtra("id"));
    }

    @Test
    public void aBookmarkRowShowsItsEpisodesAndItsCountry() {
        helper.saveFavorite(db, "1001", "Кот из облаков / Kumo no Neko [1-12 из 12]", null, "комедия", "2019", "Анка", "Япония", null, 1);
        Main main = drawerItem(2);
        await("the favourite", () -> tab(main, 0) != null && tab(main, 0).getChildCount() == 1);
        // The episode range comes from the bracket "[1-12 из 12]" in the stored name, and the
        // country from the seventh argument.
        assertEquals("Эпизодов: 1-12 из 12", text(tab(main, 0).getChildAt(0), R.id.episode));
        assertEquals("Страна: Япония", text(tab(main, 0).getChildAt(0), R.id.grade));
    }

    @Test
    public void aSignedInUsersServerBookmarksComePageByPage() throws Exception {
        // Once signed in, the bookmarks come from the stub server rather than the local table.
        TestSupport.signIn(server, "tester");
        // The stub server reads data from its own threads, so writes take its lock.
        synchronized (server.data) {
            server.data.getJSONObject("favorites").put("101", new JSONArray(List.of("1001", "1002", "1003", "1004", "1005")));
        }
        Main main = drawerItem(2);
        await("the list", () -> tab(main, 0) != null);
        RecyclerView list = tab(main, 0);
        SwipeRefreshLayout refresh = page(main, 0).findViewById(R.id.swipeRefreshLayout);
        // All five ids must arrive, and the spinner must stop, before the list is scrolled.
        await("two pages", () -> list.getAdapter().getItemCount() == 5 && !refresh.isRefreshing());
        list.scrollBy(0, 2000);
        // Scrolling to the end asks for a third page, which is empty; exactly three paged GETs
        // means no page was asked for twice.
        await("the empty third page", () -> server.requests.stream().filter(r -> r.startsWith("GET /v4/fav.getAll?page=")).count() == 3);
        // Scrolling back makes child 0 the first row again for the asserts below.
        list.scrollBy(0, -2000);
        assertEquals("Кот из облаков", text(list.getChildAt(0), R.id.ruTitle));
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        assertEquals("1001", nextStarted(main).getStringExtra("id"));

        popup(list.getChildAt(0));
        choose("Удалить из избранного");
        // The delete must reach the server's list for user 101 first; then the adapter drops from
        // five rows to four.
        await("fav.Delete", () -> !server.data.optJSONObject("favorites").optJSONArray("101").toString().contains("1001"));
        await("the removed row", () -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void aPullToRefreshDuringTheFirstLoadShowsEachBookmarkOnce() throws Exception {
        TestSupport.signIn(server, "tester");
        server.data.getJSONObject("favorites").put("101", new JSONArray(List.of("1001", "1002", "1003", "1004", "1005")));
        // The pull gesture is not simulated, so the listener is read from SwipeRefreshLayout's
        // private field and invoked directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        Main main;
        // the server's replies wait, so the first load is still out when the list is pulled
        synchronized (server.data) {
            // While the lock on server.data is held, the stub's replies stall, so both the first
            // load and the refresh are in flight together.
            main = drawerItem(2);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(page(main, 0).findViewById(R.id.swipeRefreshLayout))).onRefresh();
        }
        RecyclerView list = tab(main, 0);
        SwipeRefreshLayout refresh = page(main, 0).findViewById(R.id.swipeRefreshLayout);
        // Once the lock is released both loads finish; exactly five rows proves the refresh did
        // not append a second copy.
        await("two pages", () -> list.getAdapter().getItemCount() == 5 && !refresh.isRefreshing());
    }

    @Test
    public void serverBookmarksThatCannotSyncSaySo() {
        // User 101 with a hash the stub rejects makes the sync fail, so the empty view shows the
        // error text.
        prefs().edit().putString("acc_user", "101").putString("acc_hash", "wrong").commit();
        Main main = drawerItem(2);
        await("the empty view", () -> page(main, 0) != null && page(main, 0).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals("Невозможно синхронизировать список избранных", text(page(main, 0), R.id.error_text));
    }

    @Test
    public void historyListsTheNewestFirstDeletesAnEntryAndOpensTheTitle() {
        // History times are in seconds.
        long now = System.currentTimeMillis() / 1000;
        // 1002 is three days old and 1001 is current, so newest-first puts 1001 in row 0 with a
        // "сегодня в " date.
        helper.saveHistory(db, "1002", "Стальная река / Hagane no Kawa [1-24 из 24]", null, "Серия 5", now - 3 * 86400);
        helper.saveHistory(db, "1001", "Кот из облаков / Kumo no Neko [1-12 из 12]", null, "Серия 3", now);
        Main main = drawerItem(30);
        RecyclerView list = main.findViewById(R.id.recycleview);
        await("the history", () -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("Кот из облаков", text(first, R.id.title));
        assertEquals("Серия 3", text(first, R.id.episode));
        assertTrue(text(first, R.id.date), text(first, R.id.date).startsWith("сегодня в "));
        assertEquals("Стальная река", text(list.getChildAt(1), R.id.title));

        first.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete asks for confirmation, and the row goes only after the dialog's positive
        // button.
        await("one entry", () -> list.getChildCount() == 1);
        assertFalse(helper.hasHistory(db, "1001"));
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        assertEquals("1002", nextStarted(main).getStringExtra("id"));
    }

    @Test
    public void historyScrolledWhileAPullToRefreshReloadsItShowsTheEntriesAgain() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Ten entries, each one second older than the last, so "Серия 0" is the newest and belongs
        // at the top.
        for (int i = 0; i < 10; i++) {
            helper.saveHistory(db, String.valueOf(1001 + i), "Кот из облаков / Kumo no Neko", null, "Серия " + i, now - i);
        }
        Main main = drawerItem(30);
        RecyclerView list = main.findViewById(R.id.recycleview);
        await("the history", () -> list.getChildCount() > 0);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // The scroll happens while the refresh is reloading; afterwards all ten entries must be
        // back, with the newest first.
        list.scrollBy(0, 2000);
        await("the reloaded history", () -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0);
        assertEquals("Серия 0", text(list.getChildAt(0), R.id.episode));
    }
}
