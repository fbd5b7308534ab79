/*
 * Robolectric tests for the drawer of Main, with a stub ApiServer started for each test. The
 * screen is configured very tall so that every drawer row is laid out as a child of the
 * RecyclerView. openDrawer builds Main, opens the drawer and sets main and items, and rows then
 * flattens each row's visible texts into one string. The tests check the item names, the
 * favourites badge for a guest (local table) and for a signed-in user (server), and what the
 * header opens.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.ui.activity.Login;
import com.calvibex.ad.ui.activity.Main;
import com.calvibex.ad.ui.activity.Settings;
import com.calvibex.ad.ui.activity.setting.Account;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class DrawerTest {
    private ApiServer server;
    /**
     * Set by openDrawer; rows and the tests read both fields, so openDrawer must run first.
     */
    private Main main;
    private RecyclerView items;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void openDrawer() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        ((DrawerLayout) main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout)).openDrawer(GravityCompat.START, false);
        items = main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        await("the items", () -> items.getChildCount() > 0);
    }

    /** The shown texts of the drawer's rows (names and badges), row by row. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(items.getChildAt(i), row);
            // A name and a badge join with one space, so "Закладки" with badge 2 becomes "Закладки
            // 2".
            rows.add(row.toString().trim());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder out) {
        // Only visible TextViews count, so a hidden badge adds no text.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.append(((TextView) v).getText()).append(' ');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void itemsOpenTheirScreensInMainAndTheBadgeCountsLocalFavourites() {
        AnidubDatabase db = new AnidubDatabase(RuntimeEnvironment.getApplication());
        // Two local favourites with isFav 1 give a guest the badge "2".
        db.saveFavorite(db.getWritableDatabase(), "1001", "Кот", "", "", "2019", "", "", "", 1);
        db.saveFavorite(db.getWritableDatabase(), "1002", "Река", "", "", "2017", "", "", "", 1);
        openDrawer();
        await("the badge", () -> rows().contains("Закладки 2"));
        assertTrue(rows().toString(), rows().containsAll(List.of("Главная", "Случайное", "Фильтр", "История", "ТОП 20", "Вопросы", "Расписание", "По жанрам", "По дабберам", "По годам", "Категории", "Помощь", "Поддержать проект")));
        // rows() is rebuilt on each pass, and its index i matches child i.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (rows().get(i).equals("Вопросы")) {
                items.getChildAt(i).performClick();
            }
        }
        Intent next = nextStarted(main);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // Choosing an item restarts Main with the item's id and name as extras and finishes the
        // current one.
        assertEquals(25, next.getIntExtra("drawerItemId", 0));
        assertEquals("Вопросы", next.getStringExtra("drawerItemName"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void headerOpensLoginOrAccountAndTheBadgeCountsServerFavourites() throws Exception {
        openDrawer();
        main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // As a guest, the header opens a dialog whose item 0 starts Login.
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(Login.class.getName(), nextStarted(main).getComponent().getClassName());

        TestSupport.signIn(server, "tester");
        openDrawer();
        // Signed in, the badge shows the server's count of 3, not the local one.
        await("the server count", () -> rows().contains("Закладки 3"));
        main.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current).performClick();
        // the header's profile listener opens Settings as well
        assertEquals(List.of(Settings.class.getName(), Account.class.getName()),
                List.of(nextStarted(main).getComponent().getClassName(), nextStarted(main).getComponent().getClassName()));
    }
}
