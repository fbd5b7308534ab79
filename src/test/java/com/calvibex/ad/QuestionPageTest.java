/*
 * Tests the single-question screen against the test API server with a signed-in user: loading a
 * thread, voting once, marking a solution, posting answers, failing without a network, the toolbar
 * menu and the deep link. setUp starts a fresh server and signs in before each test, and tearDown
 * closes it. row and settle come from QuestionsTest: they advance the main looper until a row is
 * laid out. Results are checked on screen, in server.data (the server's mutable JSON) and in the
 * vote record AnidubDatabase keeps on the device.
 */
package com.calvibex.ad;

import static com.calvibex.ad.QuestionsTest.row;
import static com.calvibex.ad.QuestionsTest.settle;
import static com.calvibex.ad.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.QuestionPage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionPageTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Signing in happens before any activity is built, so posting an answer and the author's
        // solution action run as a signed-in user.
        TestSupport.signIn(server, "tester");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Scans server.data's questions array for a matching integer id and returns null when none
     * matches. Callers that chain getJSONArray on the result would then throw a
     * NullPointerException.
     */
    private JSONObject question(int id) {
        for (int i = 0; i < server.data.optJSONArray("questions").length(); i++) {
            if (server.data.optJSONArray("questions").optJSONObject(i).optInt("id") == id) {
                return server.data.optJSONArray("questions").optJSONObject(i);
            }
        }
        return null;
    }

    /** Clicks an item of the popup menu that is showing, found among the window's views by its title. */
    private static void clickPopupItem(String title) {
        // Popup menus are shown in their own window, outside the activity's view tree, so every
        // root registered with WindowManagerGlobal is searched. A root that is itself a ListView,
        // or that has android.R.id.list, is used directly; otherwise findList searches its tree.
        // Items are compared by title text, the first match is clicked, and an AssertionError
        // reports a title that no list has.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            ListView items = root instanceof ListView ? (ListView) root : root.findViewById(android.R.id.list);
            if (items == null) {
                items = findList(root);
            }
            // The items != null condition skips a root that holds no list instead of failing on
            // it.
            for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                    items.performItemClick(null, i, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Searches depth first and returns the first ListView in child order. Returns null when the
     * view is not a ViewGroup or holds no list.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void threadAnswerVoteOnceAndSolution() throws Exception {
        QuestionPage page = Robolectric.buildActivity(QuestionPage.class, new Intent().putExtra("id", "501")
                .putExtra("aId", "1001").putExtra("aTitle", "Кот из облаков")).setup().get();
        RecyclerView list = page.findViewById(R.id.recycleview);
        // Three items: the question row, then its two answers (a third answer added later makes
        // the server count three).
        settle("the thread", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("Когда выйдет второй сезон аниме про кота с облака?", text(row(list, 0), R.id.title));
        assertEquals("Пока только слухи, официально ничего нет.", text(row(list, 1), R.id.message));
        assertEquals("юзер • 02.06.2019 19:05", text(row(list, 1), R.id.info));

        // up once: the rating goes up and the vote is kept; a second vote changes nothing
        row(list, 1).findViewById(R.id.thumbUp).performClick();
        // One thumbs-up raises answer 601's rating to 3.
        settle("the vote", () -> text(row(list, 1), R.id.rating).equals("3"));
        row(list, 1).findViewById(R.id.thumbDown).performClick();
        // The opposite vote still reaches the server as a second ask.service request, but the
        // rating stays 3 both on screen and in server.data.
        settle("the second vote", () -> server.requests.stream().filter(r -> r.contains("ask.service")).count() == 2);
        settle("its reply", () -> text(row(list, 1), R.id.rating).equals("3"));
        assertEquals(3, question(501).getJSONArray("answers").getJSONObject(0).getInt("rating"));
        AnidubDatabase db = new AnidubDatabase(page);
        // Index 1 of the array getQuestionLikes returns for answer 601 still holds "1" after both
        // clicks.
        assertEquals("1", db.getQuestionLikes(db.getWritableDatabase(), 601)[1]);

        // the question's author marks answer 601 as the solution
        row(list, 1).findViewById(R.id.popupMenuRating).performClick();
        // The popup's item is found by the make_solution string, so the check follows the resource
        // text.
        clickPopupItem(page.getString(R.string.make_solution));
        // The solved mark must appear on screen and be stored as question 501's solution on the
        // server.
        settle("the solution", () -> row(list, 1).findViewById(R.id.solved).getVisibility() == View.VISIBLE);
        settle("the server's solution", () -> question(501).optInt("solution") == 601);
        // Row 2, the other answer, stays unmarked.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.solved).getVisibility());

        ((EditText) page.findViewById(R.id.editText)).setText("Спасибо, подожду новостей.");
        page.findViewById(R.id.send).performClick();
        // The new answer becomes the fourth item. Row 3 lies below the visible rows, so the list
        // is scrolled to it before row() looks for it.
        settle("the answer", () -> list.getAdapter().getItemCount() == 4);
        list.scrollToPosition(3);
        assertEquals("tester", text(row(list, 3), R.id.info).substring(0, 6));
        assertEquals("", ((EditText) page.findViewById(R.id.editText)).getText().toString());
        assertEquals(3, question(501).getJSONArray("answers").length());
    }

    @Test
    public void anAnswerIsSentWholeAndAFailedOneStaysTypedAndMarksNoSolution() throws Exception {
        QuestionPage page = Robolectric.buildActivity(QuestionPage.class, new Intent().putExtra("id", "501")).setup().get();
        RecyclerView list = page.findViewById(R.id.recycleview);
        settle("the thread", () -> list.getAdapter().getItemCount() == 3);
        EditText input = page.findViewById(R.id.editText);
        // The text holds &, = and %, which have meaning in form or query encoding; finding it
        // verbatim in server.data shows it was sent whole.
        input.setText("Сезон 2 & OVA = 100% слухи");
        page.findViewById(R.id.send).performClick();
        settle("the answer", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("Сезон 2 & OVA = 100% слухи", question(501).getJSONArray("answers").getJSONObject(2).getString("content"));

        // no network: the post and the reload after it fail, then marking a solution and a vote fail
        TestSupport.prefs().edit().putString("server", "http://127.0.0.1:1/").commit();
        // The log is cleared so that the count of INFO entries starts at zero.
        ShadowLog.reset();
        input.setText("Спасибо!");
        page.findViewById(R.id.send).performClick();
        // Two INFO entries are taken as the failed post and the failed reload after it.
        settle("the post and the reload", () -> ShadowLog.getLogsForTag("INFO").size() >= 2);
        // A failed post keeps the typed text in the field.
        assertEquals("Спасибо!", input.getText().toString());
        row(list, 1).findViewById(R.id.popupMenuRating).performClick();
        clickPopupItem(page.getString(R.string.make_solution));
        String error = page.getString(R.string.error_try_again_later);
        settle("its error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.solved).getVisibility());
        // Toasts are cleared so that the vote's error toast is not confused with the one the
        // solution left.
        ShadowToast.reset();
        row(list, 1).findViewById(R.id.thumbUp).performClick();
        settle("the vote's error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        AnidubDatabase db = new AnidubDatabase(page);
        // Index 0 of the vote record for answer 601 stays null, so a failed vote stores nothing on
        // the device.
        assertNull(db.getQuestionLikes(db.getWritableDatabase(), 601)[0]);
    }

    @Test
    public void menuOpensTheTitleBrowserAndCopiesAndTheDeepLinkOpensTheQuestion() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://questions.example/ask/503"));
        // The manifest's intent filters must resolve this link to QuestionPage.
        assertEquals(QuestionPage.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        QuestionPage linked = Robolectric.buildActivity(QuestionPage.class, link).setup().get();
        RecyclerView list = linked.findViewById(R.id.recycleview);
        // Two items: the question and its one answer.
        settle("the linked thread", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Есть ли у этого аниме полнометражный фильм или OVA?", text(row(list, 0), R.id.title));
        // the solution of a solved question is marked after a reload
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.solved).getVisibility());

        QuestionPage page = Robolectric.buildActivity(QuestionPage.class, new Intent().putExtra("id", "503")
                .putExtra("aId", "1001").putExtra("aTitle", "Кот из облаков")).setup().get();
        // action_anime opens Details with the aId extra; action_browser opens the question's
        // address; action_copy puts that address on the clipboard.
        shadowOf(page).clickMenuItem(R.id.action_anime);
        Intent title = nextStarted(page);
        assertEquals(Details.class.getName(), title.getComponent().getClassName());
        assertEquals("1001", title.getStringExtra("id"));
        shadowOf(page).clickMenuItem(R.id.action_browser);
        assertEquals("http://questions.example/ask/503", nextStarted(page).getDataString());
        shadowOf(page).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(clipboard.getPrimaryClip());
        assertEquals("http://questions.example/ask/503", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
