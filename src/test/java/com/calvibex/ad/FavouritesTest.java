/*
 * Tests favourites and watch status from the popup on the first catalogue card in Main.
 * startCatalogue() must run first; openPopup() then taps the card's popup button, waits for a new
 * popup window and returns its titles. choose() clicks a title and idles so the next popup can
 * open. Results are checked in the local favorites table through favourite() and, for signed-in
 * users, in the server's favorites data.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.ui.activity.Main;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

/** Favourites and watch status from the popup of a catalogue card. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private ApiServer server;
    private Main main;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void startCatalogue() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        // Six is the number of cards the catalogue shows; waiting for all of them settles the
        // first child before its popup is tapped.
        await("the catalogue", () -> main.findViewById(R.id.recycler_view) != null
                && ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 6);
    }

    /** Taps the popup of the first card (1006) and waits for the menu; returns the titles it lists. */
    private List<String> openPopup() {
        // Remembering the previous popup makes the wait accept only a newly shown one, since an
        // earlier popup would otherwise satisfy it at once.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.popupMenu).performClick();
        await("the popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
        return shown();
    }

    private static ListView popupList() {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a container whose first child is
        // the list.
        return content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
    }

    private static List<String> shown() {
        ListView list = popupList();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            // A null item is listed as an empty string, so indexes in the returned list still
            // match adapter positions.
            titles.add(item == null ? "" : item.getTitle().toString());
        }
        return titles;
    }

    private static void choose(String title) {
        ListView list = popupList();
        // The index in the title list is used as both the position and the id of the click; the
        // assertion message lists the titles when the wanted one is missing.
        int position = shown().indexOf(title);
        assertTrue(title + " in " + shown(), position >= 0);
        list.performItemClick(null, position, position);
        // let the menu's exit transition end, so the dismissed popup lets go of its anchor
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String favourite(String column) {
        // Opens a new helper on each call and returns the first row's first column as a string, or
        // null when favorites has no row for 1006.
        try (Cursor row = new AnidubDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM favorites WHERE aId=1006", null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void guestsAndOfflineFavouritesUseTheLocalTable() throws Exception {
        // The user is signed in, but fav_local keeps favourites in the local table.
        TestSupport.signIn(server, "tester");
        prefs().edit().putBoolean("fav_local", true).commit();
        startCatalogue();
        assertEquals(List.of("В избранное", "Статус просмотра"), openPopup());
        choose("В избранное");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\" добавлено в избранное"));
        // The stored row copies details of the card, such as country and duber, as well as isFav
        // 1.
        assertEquals("1", favourite("isFav"));
        assertEquals("Корея", favourite("country"));
        assertEquals("Бор", favourite("duber"));

        assertEquals(List.of("Удалить из избранного", "Статус просмотра"), openPopup());
        // The status item opens a second popup, so the wait looks for one other than this menu.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        choose("Статус просмотра");
        await("the status menu", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != menu);
        choose("Смотрю");
        assertEquals("Статус сохранён", ShadowToast.getTextOfLatestToast());
        // Choosing Смотрю stores status 1.
        assertEquals("1", favourite("status"));
        // In local mode no request to a fav. method reaches the server; the failure message lists
        // the requests.
        assertFalse(server.requests.toString(), server.requests.toString().contains("fav."));
    }

    @Test
    public void aSignedInUserAddsAndRemovesServerFavourites() throws Exception {
        // Without fav_local, favourites go to the server, which keeps them under favorites and the
        // user id 101.
        TestSupport.signIn(server, "tester");
        startCatalogue();
        assertEquals(List.of("В избранное", "Статус просмотра"), openPopup());
        choose("В избранное");
        await("fav.Add", () -> server.data.optJSONObject("favorites").optJSONArray("101").toString().contains("1006"));

        assertEquals(List.of("Удалить из избранного", "Статус просмотра"), openPopup());
        choose("Удалить из избранного");
        await("fav.Delete", () -> !server.data.optJSONObject("favorites").optJSONArray("101").toString().contains("1006"));
        // Afterwards isFav for 1006 reads as null: either there is no local row or the column is
        // null.
        assertEquals(null, favourite("isFav"));
    }
}
