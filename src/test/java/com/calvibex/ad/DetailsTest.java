/*
 * Robolectric tests that drive the Details title screen and its child screens against a stub
 * ApiServer, which is started fresh for each test. Each test opens Details with an Intent carrying
 * an id or a feed item and waits until the title text is filled. It then clicks views or toolbar
 * menu items and checks shown texts, colours, started Intents and toasts. It also checks the app's
 * local favorites and ratings tables and the requests and data the server recorded. Clicks are
 * read back through nextStarted, and menu actions idle the main looper so posted work runs before
 * the assertions.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.nextStarted;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ListView;
import android.widget.TextView;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.ui.activity.Comments;
import com.calvibex.ad.ui.activity.DetailFullInfo;
import com.calvibex.ad.ui.activity.Details;
import com.calvibex.ad.ui.activity.ImageFull;
import com.calvibex.ad.ui.activity.QuestionsTitle;
import com.calvibex.ad.ui.activity.TitleCalendar;
import com.calvibex.ad.ui.activity.Torrents;
import com.calvibex.ad.ui.fragment.EpisodesFragment;
import com.calvibex.ad.view.ExpandableTextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

/** The title screen and its cards. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * A new server per test keeps server.requests and any edits to server.data from carrying over
     * into the next test.
     */
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Tests read server.requests to see which URLs the app fetched, and server.data to see
        // what it changed.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // aRatingTheServerNeverGotCanBeSentAgain also closes the server itself mid-test, so close
        // runs twice there.
        server.close();
    }

    /** Opens the title screen as the lists do and waits for its title. */
    private static Details open(Intent intent) {
        // Setting the class here lets open take an Intent that Details itself started, as
        // chronologyAndRelatedTitlesOpenTheirTitles does, as well as a bare Intent with only
        // extras.
        intent.setClass(RuntimeEnvironment.getApplication(), Details.class);
        // setup drives the activity through create, start and resume, but the title data arrives
        // later from the server.
        Details details = Robolectric.buildActivity(Details.class, intent).setup().get();
        // ruTitle stays empty until the loaded title is shown, so after this wait callers can
        // assert on every field filled from the same answer.
        await("the title", () -> text(details, R.id.ruTitle).length() > 0);
        return details;
    }

    private static Details open(String id) {
        // The common case, where only the "id" extra is passed.
        return open(new Intent().putExtra("id", id));
    }

    private static String text(View view, int id) {
        // Activity and View share no findViewById supertype, so there is one overload for each.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent click(Details details, int id) {
        // Returns the Intent the click launched; each nextStarted call yields the next one, so the
        // reads must follow the order of the clicks.
        details.findViewById(id).performClick();
        return nextStarted(details);
    }

    private static Menu menu(Details details) {
        // The screen's actions live on the Toolbar's menu, so items are looked up there.
        return ((Toolbar) details.findViewById(R.id.toolbar)).getMenu();
    }

    private static void choose(Details details, int item) {
        // performIdentifierAction is false when no item has that id, so the assert fails at once
        // if the menu lacks the action.
        assertTrue(menu(details).performIdentifierAction(item, 0));
        // Running the main looper's queue lets the action's posted work, such as the toast and the
        // menu refresh, finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String favourite(String column) {
        // Reads the app's own database directly to see the row for title 1001; try-with-resources
        // closes the cursor.
        try (Cursor row = new AnidubDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM favorites WHERE aId=1001", null)) {
            // null means there is no favorites row at all, which differs from a row whose isFav is
            // "0".
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void showsTheTitleAndOpensItsScreens() throws Exception {
        Details details = open("1001");
        assertEquals("Kumo no Neko", text(details, R.id.title));
        assertEquals("Жанр: комедия, повседневность", text(details, R.id.genre));
        assertEquals("Год: 2019", text(details, R.id.year));
        assertEquals("Рейтинг: 4.9 (100)", text(details, R.id.rating));
        assertEquals("Кот живёт на облаке и каждый вечер спускается в город.", text(details, R.id.description));
        // The poster is checked only through the recorded request, not through the drawn image.
        await("the poster", () -> server.requests.contains("GET /images/poster1001.png"));
        // a guest gets no rating card
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.ratingCard)).getChildCount());

        // The "more" button must start DetailFullInfo, and that screen is then built from the same
        // Intent to prove the extras carry the title's details.
        Intent more = click(details, R.id.more);
        assertEquals(DetailFullInfo.class.getName(), more.getComponent().getClassName());
        DetailFullInfo full = Robolectric.buildActivity(DetailFullInfo.class, more).setup().get();
        assertEquals("Кот из облаков / Kumo no Neko [1-12 из 12]", text(full, R.id.toolbar_title));
        assertEquals("4.9 из 5", text(full, R.id.grade));
        assertEquals("Страна: Япония", text(full, R.id.country));
        assertEquals("Студия: Studio Kaze", text(full, R.id.studio));
        // A rating of 4.9 gives the greenLight background;
        // fullInfoColoursTheRatingAndHidesWhatIsEmpty covers the other bands.
        assertEquals(full.getResources().getColor(R.color.greenLight), ((ColorDrawable) full.findViewById(R.id.ratingLayout).getBackground()).getColor());

        // For the comments screen only the "id" extra is checked.
        assertEquals("1001", click(details, R.id.comments).getStringExtra("id"));
        Intent questions = click(details, R.id.questions);
        assertEquals(QuestionsTitle.class.getName(), questions.getComponent().getClassName());
        assertEquals("Кот из облаков", questions.getStringExtra("title"));
        Intent torrents = click(details, R.id.torrents);
        assertEquals(Torrents.class.getName(), torrents.getComponent().getClassName());
        assertEquals("Кот из облаков", torrents.getStringExtra("title"));
        Intent calendar = click(details, R.id.calendar);
        assertEquals(TitleCalendar.class.getName(), calendar.getComponent().getClassName());
        assertEquals("1001", calendar.getStringExtra("id"));

        // the episode picker gets the title's episodes
        details.findViewById(R.id.episodes).performClick();
        // All three must hold: the fragment tagged "episodes" exists, its view is created, and its
        // list has 12 rows, matching the "[1-12 из 12]" in the full title.
        await("the picker", () -> details.getSupportFragmentManager().findFragmentByTag("episodes") != null
                && ((EpisodesFragment) details.getSupportFragmentManager().findFragmentByTag("episodes")).getView() != null
                && ((ListView) details.getSupportFragmentManager().findFragmentByTag("episodes").getView().findViewById(R.id.list)).getCount() == 12);
    }

    /**
     * Builds a fresh DetailFullInfo from hand-made extras, with votes fixed at "7" and an empty
     * studio, and returns one of its views so that each case runs in its own activity.
     */
    private static View fullInfo(String type, String rating, int id) {
        Intent intent = new Intent().putExtra("type", Integer.parseInt(type)).putExtra("rating", rating).putExtra("votes", "7")
                .putExtra("studio", "").putExtra("title", "T").putExtra("desc", "D");
        return Robolectric.buildActivity(DetailFullInfo.class, intent).setup().get().findViewById(id);
    }

    @Test
    public void fullInfoColoursTheRatingAndHidesWhatIsEmpty() {
        // A rating of 3.5 must give an orange background and orange grade text.
        View layout = fullInfo("1", "3.5", R.id.ratingLayout);
        assertEquals(layout.getResources().getColor(R.color.orangeLight), ((ColorDrawable) layout.getBackground()).getColor());
        assertEquals(layout.getResources().getColor(R.color.orangeText), ((TextView) layout.findViewById(R.id.grade)).getCurrentTextColor());
        View root = layout.getRootView();
        // An empty "studio" extra hides the studio row, and "author", which is never passed, is
        // hidden too.
        assertEquals(View.GONE, root.findViewById(R.id.studio).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.author).getVisibility());
        // A rating of 2 falls in the red band.
        assertEquals(layout.getResources().getColor(R.color.redLight), ((ColorDrawable) fullInfo("1", "2", R.id.ratingLayout).getBackground()).getColor());
        // A rating of "0" hides the whole rating block.
        assertEquals(View.GONE, fullInfo("1", "0", R.id.ratingLayout).getVisibility());
        // A type of 0 hides the block even with a rating of 4.5.
        assertEquals(View.GONE, fullInfo("0", "4.5", R.id.ratingLayout).getVisibility());
    }

    @Test
    public void theFeedGivesTheIdAndTheProxySettingsChooseTheRequest() {
        // The feed item carries only an id, and the request for 1002 shows the screen takes its id
        // from the feed when there is no "id" extra.
        ItemDetail feed = new ItemDetail();
        feed.setId("1002");
        assertEquals("Стальная река", text(open(new Intent().putExtra("feed", feed)), R.id.ruTitle));
        assertTrue(server.requests.contains("GET /v6/anime.getInfo?id=1002"));

        // commit writes synchronously, so each later open sees exactly the settings made so far:
        // 1003 gets only use_proxy, 1004 adds ip_port, and 1005 adds login_password.
        prefs().edit().putBoolean("use_proxy", true).commit();
        open("1003");
        prefs().edit().putString("proxy_ip_port", "127.0.0.1:3128").commit();
        open("1004");
        prefs().edit().putString("proxy_login_password", "me:pw").commit();
        open("1005");
        // The exact strings pin both the order of the query parameters and that each one is added
        // only once its preference is set.
        assertTrue(server.requests.contains("GET /v6/anime.getInfo?id=1003&use_proxy=true"));
        assertTrue(server.requests.contains("GET /v6/anime.getInfo?id=1004&use_proxy=true&ip_port=127.0.0.1:3128"));
        assertTrue(server.requests.contains("GET /v6/anime.getInfo?id=1005&use_proxy=true&ip_port=127.0.0.1:3128&login_password=me:pw"));

        // Built without open because for 9999 ruTitle is never filled, so open's wait would never
        // end.
        Details unknown = Robolectric.buildActivity(Details.class, new Intent().putExtra("id", "9999")).setup().get();
        await("the error", () -> "Ошибка. Попробуйте позже.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed load leaves the toolbar menu empty, so no favourite or status action is
        // offered.
        assertEquals(0, menu(unknown).size());
    }

    @Test
    public void keepsTheFavouriteAndTheWatchStatus() throws Exception {
        Details details = open("1001");
        // The menu items appear only after the title loads, so the test waits for addfav before
        // choosing it.
        await("the menu", () -> menu(details).findItem(R.id.addfav) != null);
        // As a guest, adding writes isFav 1 to the local table and swaps addfav for the other
        // action.
        choose(details, R.id.addfav);
        assertEquals("\"Кот из облаков\" добавлено в избранное", ShadowToast.getTextOfLatestToast());
        assertEquals("1", favourite("isFav"));
        assertNull(menu(details).findItem(R.id.addfav));
        // watching stores status "1" in the same row and shows the item as checked.
        choose(details, R.id.watching);
        assertEquals("1", favourite("status"));
        assertTrue(menu(details).findItem(R.id.watching).isChecked());
        // Deleting keeps the row, so favourite returns "0" rather than null.
        choose(details, R.id.delfav);
        assertEquals("0", favourite("isFav"));

        // a signed-in user's favourites are on the server: 1001 is among tester's
        TestSupport.signIn(server, "tester");
        // Signed in as tester, the menu shows delfav because 1001 is in the server's list under
        // key "101", even though the local isFav is "0".
        Details signedIn = open("1001");
        await("the server favourite", () -> menu(signedIn).findItem(R.id.delfav) != null);
        choose(signedIn, R.id.delfav);
        // The removal is seen in server.data, not in the local table.
        await("fav.Delete", () -> !server.data.optJSONObject("favorites").optJSONArray("101").toString().contains("1001"));
        choose(signedIn, R.id.addfav);
        await("fav.Add", () -> server.data.optJSONObject("favorites").optJSONArray("101").toString().contains("1001"));
        // Server-side changes for a signed-in user leave the local isFav at the "0" set by the
        // guest part.
        assertEquals("0", favourite("isFav"));
    }

    @Test
    public void chronologyAndRelatedTitlesOpenTheirTitles() {
        Details details = open("1001");
        // The chronology rows are prefixed "#1", "#2" and so on.
        ViewGroup chronology = details.findViewById(R.id.chronology);
        assertEquals(3, chronology.getChildCount());
        assertEquals("#1 Кот из облаков / Kumo no Neko [1-12 из 12]", text(chronology.getChildAt(0), R.id.ruTitle));
        assertEquals("#2 Кот из облаков: спецвыпуск", text(chronology.getChildAt(1), R.id.ruTitle));
        // Row 0 is the title itself, drawn in grey_700, while row 1 is drawn in grey_400.
        assertEquals(details.getResources().getColor(R.color.md_grey_700), ((TextView) chronology.getChildAt(0).findViewById(R.id.ruTitle)).getCurrentTextColor());
        assertEquals(details.getResources().getColor(R.color.md_grey_400), ((TextView) chronology.getChildAt(1).findViewById(R.id.ruTitle)).getCurrentTextColor());
        chronology.getChildAt(1).findViewById(R.id.layout).performClick();
        // peekNextStartedActivity does not take the Intent off the queue, so null here shows that
        // clicking row 1 started nothing.
        assertNull(shadowOf(details).peekNextStartedActivity());
        chronology.getChildAt(2).findViewById(R.id.layout).performClick();
        assertEquals("1005", nextStarted(details).getStringExtra("id"));

        ViewGroup related = details.findViewById(R.id.related);
        assertEquals("Звёздный почтальон / Hoshi no Yuubinya [1-5 из 12]", text(related.getChildAt(0), R.id.title));
        assertEquals("Кот из облаков (манга)", text(related.getChildAt(1), R.id.title));
        // performClick returns false when no click listener is set, so the manga row is not
        // clickable.
        assertFalse(related.getChildAt(1).performClick());
        related.getChildAt(0).performClick();
        Intent next = nextStarted(details);
        assertEquals(Details.class.getName(), next.getComponent().getClassName());
        // Opening the started Intent shows it carries a usable id for the related title.
        assertEquals("Звёздный почтальон", text(open(next), R.id.ruTitle));
    }

    @Test
    public void screenshotsOpenFullSize() {
        Details details = open("1001");
        RecyclerView strip = details.findViewById(R.id.screenshots);
        // Besides the adapter's 3 items, at least 2 children must be laid out so that
        // getChildAt(1) exists.
        await("the screenshots", () -> strip.getAdapter().getItemCount() == 3 && strip.getChildCount() >= 2);
        strip.getChildAt(1).performClick();
        Intent image = nextStarted(details);
        assertEquals(ImageFull.class.getName(), image.getComponent().getClassName());
        // The "url" extra is an absolute address built on the server's base URL.
        assertEquals(server.baseUrl() + "images/screen1001b.png", image.getStringExtra("url"));
        await("the strip's image", () -> server.requests.contains("GET /images/screen1001b.png"));
        // Counts the strip's loads so far, so the next wait can prove that ImageFull fetched the
        // image again.
        long loads = server.requests.stream().filter("GET /images/screen1001b.png"::equals).count();
        Robolectric.buildActivity(ImageFull.class, image).setup();
        await("the full image", () -> server.requests.stream().filter("GET /images/screen1001b.png"::equals).count() > loads);
    }

    @Test
    public void bestCommentsExpandAndOpenTheComments() throws Exception {
        Details details = open("1001");
        View card = details.findViewById(R.id.bestComments);
        // The card is filled after its own request, and author1 exists only then.
        await("the best comments", () -> card.findViewById(R.id.author1) != null);
        assertEquals("Кира", text(card, R.id.author1));
        // The number in parentheses is appended after each comment's text.
        assertEquals("Озвучка понравилась, спасибо. (3)", text(card, R.id.comment1));
        assertEquals("Рисовка очень мягкая. (8)", text(card, R.id.comment2));
        ExpandableTextView comment = card.findViewById(R.id.comment1);
        // A comment starts collapsed to 5 lines, and each click on comment_one toggles it between
        // Integer.MAX_VALUE and 5.
        assertEquals(5, comment.getMaxLines());
        card.findViewById(R.id.comment_one).performClick();
        assertEquals(Integer.MAX_VALUE, comment.getMaxLines());
        card.findViewById(R.id.comment_one).performClick();
        assertEquals(5, comment.getMaxLines());

        card.findViewById(R.id.showAllComments).performClick();
        Intent all = nextStarted(details);
        assertEquals(Comments.class.getName(), all.getComponent().getClassName());
        assertEquals("1001", all.getStringExtra("id"));

        // a title without comments offers to write one, to a signed-in user only
        View empty = open("1003").findViewById(R.id.bestComments);
        // Title 1003 has no comments, so the card shows addComment and hides the comment list.
        await("the empty card", () -> empty.findViewById(R.id.addComment) != null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.addComment).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.linearLayout).getVisibility());
        empty.findViewById(R.id.addComment).performClick();
        // Without a sign-in, tapping addComment only gives a toast.
        assertEquals("Войдите в аккаунт", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratingIsSentStoredAndShown() throws Exception {
        // Signing in first makes the rating card show the star form.
        TestSupport.signIn(server, "tester");
        Details details = open("1002");
        View card = details.findViewById(R.id.ratingCard);
        await("the rating form", () -> card.findViewById(R.id.star4) != null);
        assertEquals("tester", text(card, R.id.username));
        // The star reacts to an ACTION_UP touch rather than a click, so a bare up event at 0,0 is
        // dispatched.
        card.findViewById(R.id.star4).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // Ticking checkBox and filling editText makes the dialog send a review along with the
        // score.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editText)).setText("Смотрится на одном дыхании.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The has check guards the first rating, before the server has any "ratings" object.
        await("rating.set", () -> server.data.has("ratings") && server.data.optJSONObject("ratings").optJSONObject("1002").optInt("101") == 4);
        await("the review", () -> server.data.optJSONObject("comments").optJSONArray("1002").toString().contains("Смотрится на одном дыхании."));
        await("the thanks", () -> "Спасибо за оценку!".equals(ShadowToast.getTextOfLatestToast()));
        // Today in dd.MM.yyyy is expected both on the card and from the stored timestamp.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(View.VISIBLE, card.findViewById(R.id.relativeLayoutResult).getVisibility());
        assertEquals(today, text(card, R.id.date));
        // getRating returns an array whose index 1 holds the score and index 2 the time in
        // seconds.
        String[] stored = new AnidubDatabase(details).getRating(new AnidubDatabase(details).getReadableDatabase(), "1002");
        assertEquals("4", stored[1]);
        // Multiplying the stored seconds by 1000L gives the milliseconds that Date expects.
        assertEquals(today, new SimpleDateFormat("dd.MM.yyyy").format(new Date(Long.parseLong(stored[2]) * 1000L)));

        // the title's rating counts the vote, and the screen opened again shows the stored rating
        Details again = open("1002");
        // The reopened title's rating text includes the new vote.
        assertEquals("Рейтинг: 4.6 (138)", text(again, R.id.rating));
        View storedCard = again.findViewById(R.id.ratingCard);
        await("the stored rating", () -> storedCard.findViewById(R.id.ratingBarSmall) != null);
        // With a stored rating, the star form is hidden and ratingBarSmall shows the score of 4.
        assertEquals(View.GONE, storedCard.findViewById(R.id.relativeLayout).getVisibility());
        assertEquals(4f, ((RatingBar) storedCard.findViewById(R.id.ratingBarSmall)).getRating(), 0f);
    }

    /** Taps the fourth star of the title's rating card and returns the rating dialog. */
    private static AlertDialog rate(Details details) {
        View card = details.findViewById(R.id.ratingCard);
        await("the rating form", () -> card.findViewById(R.id.star4) != null);
        card.findViewById(R.id.star4).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        // The dialog is found as the latest one shown, so no other dialog may open between the tap
        // and this line.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aRatingTheServerNeverGotCanBeSentAgain() throws Exception {
        TestSupport.signIn(server, "tester");
        Details details = open("1002");
        AlertDialog dialog = rate(details);
        // The server is closed after the dialog opens but before sending, so the send fails.
        server.close();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the error", () -> "Не удалось отправить отзыв".equals(ShadowToast.getTextOfLatestToast()));
        // The star form stays visible for another try, and no score is stored locally.
        assertEquals(View.VISIBLE, details.findViewById(R.id.ratingCard).findViewById(R.id.relativeLayout).getVisibility());
        assertNull(new AnidubDatabase(details).getRating(new AnidubDatabase(details).getReadableDatabase(), "1002")[1]);
    }

    @Test
    public void aReviewAnsweredAfterTheScreenIsLeftStillThanks() throws Exception {
        TestSupport.signIn(server, "tester");
        ActivityController<Details> screen = Robolectric.buildActivity(Details.class, new Intent().putExtra("id", "1002")).setup();
        AlertDialog dialog = rate(screen.get());
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editText)).setText("Отличный сериал.");
        // Holding server.data's monitor keeps any server code that synchronizes on it from
        // answering until the activity is destroyed.
        synchronized (server.data) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling starts the send before the screen is torn down.
            shadowOf(Looper.getMainLooper()).idle();
            screen.pause().stop().destroy();
        }
        // The thanks toast must still appear even though the screen is already destroyed.
        await("the thanks", () -> "Спасибо за оценку!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
