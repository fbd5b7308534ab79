/*
 * Covers the question lists: one title's questions in QuestionsTitle, the question form in
 * QuestionAdd, and Main's drawer screen listing every title's questions together with the recent
 * ones. Each test gets its own test API server from setUp, closed in tearDown. Rows are reached
 * through row(), which calls settle() until the RecyclerView has bound the wanted position. settle
 * advances the paused main looper 20 ms per try inside TestSupport.await, and QuestionPageTest
 * uses both. Requests are counted as entries of server.requests that contain a path fragment, and
 * posted data is read back from server.data.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.Main;
import com.calvibex.ad.ui.activity.QuestionAdd;
import com.calvibex.ad.ui.activity.QuestionPage;
import com.calvibex.ad.ui.activity.QuestionsTitle;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static QuestionsTitle openTitle(String id, String title) {
        // setup() resumes the activity, so it starts loading the title's questions at once.
        return Robolectric.buildActivity(QuestionsTitle.class, new Intent().putExtra("id", id).putExtra("title", title)).setup().get();
    }

    /** Waits with the looper clock moving, so that the lists lay out their rows. */
    static void settle(String what, BooleanSupplier condition) {
        await(what, () -> {
            // Each try moves the main looper's clock 20 ms, running posted layout and callbacks,
            // and only then tests the condition; await retries the whole lambda.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView creates holders only for positions it has laid out, so a row out of view
        // needs a scroll first, or this waits in vain.
        settle("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private long requests(String part) {
        // Matches the fragment anywhere in the request line, unlike SearchTest's prefix match.
        return server.requests.stream().filter(r -> r.contains(part)).count();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void titleQuestionsPageOnScrollRefreshAndOpen() throws Exception {
        QuestionsTitle screen = openTitle("1001", "Кот из облаков");
        RecyclerView list = screen.findViewById(R.id.recycleview);
        // the header and the title's six questions: five on page 1, one more on page 2 as the list fills
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeRefreshLayout);
        // Seven items: the header plus six questions. The wait also needs the refresh indicator
        // off, so that page 2's load has ended.
        settle("both pages", () -> list.getAdapter().getItemCount() == 7 && !swipe.isRefreshing());
        assertEquals("Кот из облаков", ((TextView) screen.findViewById(R.id.toolbar_anime)).getText().toString());
        // a guest gets no "ask" header
        RecyclerView.ViewHolder header = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(header, 0);
        assertEquals(View.GONE, header.itemView.findViewById(R.id.layout).getVisibility());
        assertEquals("Как называется песня из финальной сцены двенадцатой серии?", text(row(list, 1), R.id.question));
        assertEquals("юзер • 08.06.2019 16:00", text(row(list, 1), R.id.info));

        // Reflection reads SwipeRefreshLayout's private mListener and calls onRefresh directly,
        // which is the path a swipe takes, without simulating touches.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Two page-1 requests: the first load and the refresh.
        settle("the refresh", () -> requests("ask.getTitleQuestions?id=1001&page=1") == 2 && !swipe.isRefreshing());
        // page 1 again (and maybe page 2), in place of the list rather than added to it
        assertTrue(list.getAdapter().getItemCount() == 6 || list.getAdapter().getItemCount() == 7);

        // Row 2 holds question 507, the second question under the header.
        row(list, 2).performClick();
        Intent open = nextStarted(screen);
        assertEquals(QuestionPage.class.getName(), open.getComponent().getClassName());
        assertEquals("507", open.getStringExtra("id"));
    }

    @Test
    public void askedQuestionIsPostedAndShownInTheTitleList() throws Exception {
        // A signed-in user gets the ask header that a guest does not.
        TestSupport.signIn(server, "tester");
        QuestionsTitle screen = openTitle("1002", "Стальная река");
        RecyclerView list = screen.findViewById(R.id.recycleview);
        // Three items: the header plus the two questions of title 1002.
        settle("the list", () -> list.getAdapter().getItemCount() == 3);
        row(list, 0).findViewById(R.id.layout).performClick();
        // The form is started for a result, so its outcome can come back to this screen.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("1002", ask.getStringExtra("id"));

        QuestionAdd add = Robolectric.buildActivity(QuestionAdd.class, ask).setup().get();
        // The title travels in the ask intent, so QuestionAdd fills the anime field with it.
        assertEquals("Стальная река", ((EditText) add.findViewById(R.id.edAnime)).getText().toString());
        ((EditText) add.findViewById(R.id.edTitle)).setText("Где посмотреть серии 1 & 2 Стальной реки по порядку?");
        ((EditText) add.findViewById(R.id.edQuestion)).setText("Хочу начать сначала: фильм = сезон?");
        // Sending validates the fields, sets a result and finishes. The test hands that result to
        // the title screen with receiveResult, because Robolectric does not route it between
        // separately built activities.
        shadowOf(add).clickMenuItem(R.id.action_send);
        assertTrue(add.isFinishing());
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, shadowOf(add).getResultIntent());

        // The title screen posts the result; the new question appears at row 1, right under the
        // header, with the signed-in user's name first in its info.
        settle("the new question", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("Где посмотреть серии 1 & 2 Стальной реки по порядку?", text(row(list, 1), R.id.question));
        assertEquals("tester • ", text(row(list, 1), R.id.info).substring(0, 9));
        JSONArray questions = server.data.getJSONArray("questions");
        assertEquals("Хочу начать сначала: фильм = сезон?", questions.getJSONObject(questions.length() - 1).getString("content"));
        // No ask.getQuestions request: posting does not reload the list that covers every title.
        assertEquals(0, requests("ask.getQuestions"));
    }

    @Test
    public void questionAddKeepsItsTextAcrossARotation() {
        org.robolectric.android.controller.ActivityController<QuestionAdd> controller = Robolectric.buildActivity(QuestionAdd.class).setup();
        ((EditText) controller.get().findViewById(R.id.edTitle)).setText("Тема достаточной длины, больше тридцати знаков");
        ((EditText) controller.get().findViewById(R.id.edQuestion)).setText("Текст вопроса");
        // recreate() destroys and rebuilds the activity as a configuration change would; idle()
        // runs the posted work so the restored state reaches the views and the menu.
        QuestionAdd add = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Текст вопроса", ((EditText) add.findViewById(R.id.edQuestion)).getText().toString());
        // The send action is enabled only because the restored text passes the form's checks.
        assertTrue(((android.support.v7.widget.Toolbar) add.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_send).isEnabled());
    }

    @Test
    public void questionAddSearchesTheAnimeChecksLengthsAndAsksToDiscard() {
        QuestionAdd add = Robolectric.buildActivity(QuestionAdd.class).setup().get();
        EditText anime = add.findViewById(R.id.edAnime);
        anime.setText("река");
        // Moving the clock 300 ms lets any delayed search work on the main thread run before the
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView found = add.findViewById(R.id.listView);
        await("the search", () -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        // Exactly one search request is sent for the typed text.
        assertEquals(1, requests("anime.search?query="));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertTrue(anime.getText().toString().startsWith("Стальная река"));

        EditText subject = add.findViewById(R.id.edTitle);
        EditText body = add.findViewById(R.id.edQuestion);
        subject.setText("Слишком короткая тема");
        body.setText("Текст вопроса");
        shadowOf(add).clickMenuItem(R.id.action_send);
        // 21 is the length of "Слишком короткая тема" (7+1+8+1+4), so the warning is formatted
        // with the subject's typed length.
        assertEquals(add.getString(R.string.question_add_warning_subject_less, 21), message());
        subject.setText("Тема достаточной длины, больше тридцати знаков");
        body.setText("Да?");
        shadowOf(add).clickMenuItem(R.id.action_send);
        assertEquals(add.getString(R.string.question_add_warning_body_less), message());
        // Neither rejected send set a result.
        assertNull(shadowOf(add).getResultIntent());

        // Backing out with text typed asks first; the positive button confirms, and idle() runs
        // the dismissal, so the form finishes without a result.
        add.onBackPressed();
        assertEquals(add.getString(R.string.question_add_warning_exit), message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.isFinishing());
        assertNull(shadowOf(add).getResultIntent());
    }

    private static String message() {
        // All three warnings are dialogs, so the latest dialog's message view holds the one just
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void everyTitlesQuestionsAndRecentOnesOpenTheirQuestion() throws Exception {
        TestSupport.signIn(server, "tester");
        // drawer item 25, as the drawer starts it
        Main host = TestSupport.drawerItem(25);
        RecyclerView list = host.findViewById(R.id.recycleview);
        ListView recent = host.findViewById(R.id.recentList);
        // Ten items in the main list, and the recent list gets its adapter once its own request
        // returns.
        settle("both lists", () -> list.getAdapter().getItemCount() == 10 && recent.getAdapter() != null);
        // the most recently active first: question 501 was answered after 511 was asked
        assertEquals(5, recent.getAdapter().getCount());
        View first = recent.getAdapter().getView(0, null, recent);
        assertEquals("Когда выйдет второй сезон аниме про кота с облака?", text(first, R.id.message));
        // Two answers are counted for question 501.
        assertEquals("2", text(first, R.id.answers));
        recent.performItemClick(first, 0, 0);
        assertEquals("501", nextStarted(host).getStringExtra("id"));

        View row = row(list, 1);
        assertEquals("Звёздный почтальон", text(row, R.id.title));
        // The title area opens Details for the title, while a click anywhere else on the row opens
        // the question with its title passed along.
        row.findViewById(R.id.layoutTitle).performClick();
        Intent title = nextStarted(host);
        assertEquals(Details.class.getName(), title.getComponent().getClassName());
        assertEquals("1003", title.getStringExtra("id"));
        row.performClick();
        Intent open = nextStarted(host);
        assertEquals("511", open.getStringExtra("id"));
        assertEquals("1003", open.getStringExtra("aId"));
        assertEquals("Звёздный почтальон", open.getStringExtra("aTitle"));

        // the header asks through QuestionAdd; its result, passed on by Main, is posted
        row(list, 0).findViewById(R.id.layout).performClick();
        Intent ask = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(QuestionAdd.class.getName(), ask.getComponent().getClassName());
        shadowOf(host).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("title", "Какое аниме посмотреть после всех этих тайтлов?")
                .putExtra("question", "Посоветуйте что-нибудь."));
        // The posted question is followed by a reload, after which the list has six items with the
        // new question at row 1.
        settle("the list reloaded", () -> list.getAdapter().getItemCount() == 6);
        assertEquals("Какое аниме посмотреть после всех этих тайтлов?", text(row(list, 1), R.id.question));
        // A question posted without a title has no title area, and the server reads its anime back
        // as "null".
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.layoutTitle).getVisibility());
        JSONArray questions = server.data.getJSONArray("questions");
        assertEquals("null", questions.getJSONObject(questions.length() - 1).getString("anime"));
        // The reload must also turn off the refresh indicator.
        assertFalse(((SwipeRefreshLayout) host.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }
}
