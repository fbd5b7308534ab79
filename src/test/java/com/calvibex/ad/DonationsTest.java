/*
 * Robolectric tests for the Donations screen against a stub ApiServer started for each test. The
 * screen loads donors into a RecyclerView with a header row first, and the tests check the rows,
 * the donate dialog's copy-to-clipboard action and the help dialog. Two tests edit server.data
 * before building the activity, so the screen loads a trimmed or empty donors list.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.calvibex.ad.ui.activity.Donations;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DonationsTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Dialog click(View view) {
        // A dialog is recognised as new by its identity, so it may appear after asynchronous work
        // instead of on the click itself.
        Dialog before = ShadowDialog.getLatestDialog();
        view.performClick();
        await("a dialog", () -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void headerDonorsAndDialogs() {
        Donations donations = Robolectric.buildActivity(Donations.class).setup().get();
        RecyclerView list = donations.findViewById(R.id.recycleview);
        // 4 children means the header plus three donor rows.
        await("the donors", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 4);
        View header = list.getChildAt(0);
        assertEquals("Проект живёт на пожертвования зрителей.", text(header, R.id.text));
        assertEquals("Бор", text(list.getChildAt(1), R.id.name));
        assertEquals("1500", text(list.getChildAt(1), R.id.amount));
        // positionFirst is shown on the first donor row only and is gone on row 3.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.positionFirst).getVisibility());
        assertEquals("Лис", text(list.getChildAt(3), R.id.name));
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.positionFirst).getVisibility());

        Dialog donate = click(header.findViewById(R.id.donateButton));
        assertEquals("4000 0000 0000 0002", text(donate.getWindow().getDecorView(), R.id.card_text));
        // Tapping the card opens a list dialog whose item 0 copies the card text to the clipboard
        // and shows a toast.
        AlertDialog copy = (AlertDialog) click(donate.findViewById(R.id.layout_card));
        shadowOf(copy.getListView()).performItemClick(0);
        ClipboardManager clipboard = (ClipboardManager) donations.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4000 0000 0000 0002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(donations.getString(R.string.copied_donate), ShadowToast.getTextOfLatestToast());

        Dialog help = click(header.findViewById(R.id.helpButton));
        assertEquals(donations.getString(R.string.mecenat_description), text(help.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void aSingleDonorStillGetsTheHeader() throws Exception {
        // Index 2 is removed before index 1 so the first removal does not shift the second, which
        // leaves only the array's first donor.
        server.data.getJSONObject("donations").getJSONArray("donors").remove(2);
        server.data.getJSONObject("donations").getJSONArray("donors").remove(1);
        Donations donations = Robolectric.buildActivity(Donations.class).setup().get();
        RecyclerView list = donations.findViewById(R.id.recycleview);
        await("the donor", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals("Проект живёт на пожертвования зрителей.", text(list.getChildAt(0), R.id.text));
        assertEquals("Анка", text(list.getChildAt(1), R.id.name));
    }

    @Test
    public void noDonorsShowsAnEmptyList() throws Exception {
        // An empty donors array still makes the list visible.
        server.data.getJSONObject("donations").put("donors", new org.json.JSONArray());
        Donations donations = Robolectric.buildActivity(Donations.class).setup().get();
        RecyclerView list = donations.findViewById(R.id.recycleview);
        await("the empty list", () -> list.getVisibility() == View.VISIBLE);
        // Idling lets any pending adapter work finish, so a count of 0 is final and not just
        // early.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }
}
