/*
 * Checks the Comments screen for a title id against the stub API server: reading pages, moving
 * between them, posting, editing, rating and copying comments. open builds the activity and sets
 * the comments and list fields that every other helper reads, so it, or the same two assignments,
 * must come first. shows waits until a page is fully on screen with its avatars loaded, row
 * scrolls until a position has a holder, and popup, pageInput and toasts drive the menus, the page
 * dialog and the toast checks. Page numbers are compared as the text of the pageNumber view.
 */
package com.calvibex.ad;

import static com.calvibex.ad.TestSupport.await;
import static com.calvibex.ad.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.holders.ReviewViewHolder;
import com.calvibex.ad.ui.activity.Comments;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
    private ApiServer server;
    /**
     * The activity under test, set by open or directly in a test.
     */
    private Comments comments;
    /**
     * The comment list of that activity, read by all the helpers.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Opens the title's comments as its best-comments card does, and waits for the last page. */
    private void open(String id, String lastPage, int count) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Comments.class).putExtra("id", id);
        comments = Robolectric.buildActivity(Comments.class, intent).setup().get();
        list = comments.findViewById(R.id.RecyclerView);
        shows("page " + lastPage, lastPage, count);
        // the whole last page is on screen, so the list asks for the page after it: let that answer come first
        String next = "&page=" + (Integer.parseInt(lastPage) + 1);
        await("the page after the last", () -> server.requests.toString().contains(next)
                && comments.findViewById(R.id.toolbarProgressBar).getVisibility() == View.GONE);
    }

    /** The page is shown with at least count rows (a short list appends the next page as its end comes near). */
    private void shows(String what, String page, int count) {
        // The page counts as shown when the page number matches, at least count items are present,
        // no adapter updates are pending and rows are laid out.
        await(what, () -> text(R.id.pageNumber).equals(page) && list.getAdapter().getItemCount() >= count
                && !list.hasPendingAdapterUpdates() && list.getChildCount() > 0);
        // the rows' avatars load after them and lay the list out again
        await("avatars", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // A row with no avatar drawable is still loading, and its arrival would lay the
                // list out again.
                if (((ReviewViewHolder) list.getChildViewHolder(list.getChildAt(i))).avatar.getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
    }

    private String text(int id) {
        return ((TextView) comments.findViewById(id)).getText().toString();
    }

    private ReviewViewHolder row(int position) {
        // Each failed poll scrolls toward the position again, until the holder exists.
        await("row " + position, () -> {
            if (list.findViewHolderForAdapterPosition(position) != null) {
                return true;
            }
            list.scrollToPosition(position);
            return false;
        });
        return (ReviewViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private AlertDialog dialog() {
        // The dialog must be showing, not just created.
        await("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the row's popup menu; false when the menu lacks it. */
    private boolean popup(int position, int itemId) {
        row(position).popupMenu.performClick();
        await("the popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // Here the popup's content is taken to be the ListView itself.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // The item is clicked with its menu id as the id argument.
                items.performItemClick(null, i, itemId);
                return true;
            }
        }
        return false;
    }

    private void pageInput(String page) {
        comments.findViewById(R.id.pageNumber).performClick();
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(page);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void toasts(int message) {
        // The toast history is reset afterwards, so the next call cannot match an old toast.
        await("a toast", () -> comments.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private String message(int position) {
        return row(position).message.getText().toString();
    }

    @Test
    public void readOpensOnTheLastPageAndMovesBetweenPages() {
        // Title 1001 has three pages, with five comments on the last, twenty-five in all.
        open("1001", "3", 5);
        assertEquals("Саундтрек шикарный. (25)", message(4));
        assertEquals("Макс \u2022 25.06.2019 10:12", row(4).info.getText().toString());
        // A visitor who is not signed in gets no send panel.
        assertEquals(View.GONE, comments.findViewById(R.id.sendMsgPanel).getVisibility());
        comments.findViewById(R.id.backButton).performClick();
        shows("page 2", "2", 10);
        assertEquals("Отличный тайтл, смотрю уже второй раз. (11)", message(0));
        // scrolling to the end appends the next page
        row(9);
        shows("page 3 appended", "3", 15);
        // A page past the last and a non-number both give the page-not-found toast.
        pageInput("4");
        toasts(R.string.error_page_not_found);
        pageInput("x");
        toasts(R.string.error_page_not_found);
        pageInput("1");
        shows("page 1", "1", 10);
        comments.findViewById(R.id.nextButton).performClick();
        shows("page 2", "2", 10);
        comments.findViewById(R.id.toEndButton).performClick();
        shows("page 3", "3", 5);
        // Going next from the last page gives the comments-not-found toast.
        comments.findViewById(R.id.nextButton).performClick();
        toasts(R.string.error_comments_not_found);
        comments.findViewById(R.id.toStartButton).performClick();
        shows("page 1", "1", 10);
    }

    @Test
    public void aCommentPostedAfterThePageCountFailedShowsOnTheLastPage() throws Exception {
        TestSupport.signIn(server, "tester");
        // Port 1 has no listener, so the first requests, including the page count, fail.
        prefs().edit().putString("server", "http://127.0.0.1:1/").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Comments.class).putExtra("id", "1002");
        comments = Robolectric.buildActivity(Comments.class, intent).setup().get();
        list = comments.findViewById(R.id.RecyclerView);
        // the network comes back
        prefs().edit().putString("server", server.baseUrl()).commit();
        ((EditText) comments.findViewById(R.id.editText)).setText("Новый комментарий");
        comments.findViewById(R.id.send).performClick();
        // Title 1002 has three comments, so the new one becomes the fourth row on page 1.
        shows("the new comment", "1", 4);
        assertEquals("Новый комментарий", message(3));
    }

    @Test
    public void scrollingWhileAPageLoadsKeepsTheList() {
        open("1001", "3", 5);
        comments.findViewById(R.id.backButton).performClick();
        shows("page 2", "2", 10);
        comments.findViewById(R.id.toStartButton).performClick();
        // The scroll happens while page 1 is still loading, and the list must still end up on page
        // 1.
        list.scrollBy(0, 3000);
        shows("page 1", "1", 10);
    }

    @Test
    public void postSendsASignedInUsersCommentAndShowsItOnTheLastPage() throws Exception {
        TestSupport.signIn(server, "tester");
        open("1001", "3", 5);
        EditText input = comments.findViewById(R.id.editText);
        // Text this short is refused locally with the comment-length dialog.
        input.setText("ok!");
        comments.findViewById(R.id.send).performClick();
        assertEquals(comments.getString(R.string.error_comment_lenght),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        input.setText("Новый комментарий");
        comments.findViewById(R.id.send).performClick();
        // The post lands on page 3 as its sixth row, and the server then holds 26 comments.
        shows("the new comment", "3", 6);
        assertEquals("Новый комментарий", message(5));
        // The info line starts with the poster's name.
        assertEquals("tester", row(5).info.getText().toString().split(" ")[0]);
        assertEquals("", input.getText().toString());
        assertEquals(26, server.data.getJSONObject("comments").getJSONArray("1001").length());
    }

    @Test
    public void editChangesOnesOwnCommentOnThePageItIsOn() throws Exception {
        TestSupport.signIn(server, "tester");
        open("1001", "3", 5);
        comments.findViewById(R.id.toStartButton).performClick();
        shows("page 1", "1", 10);
        // Row 0 offers no edit item for this user and row 1 does.
        assertEquals(false, popup(0, R.id.action_edit));
        assertEquals(true, popup(1, R.id.action_edit));
        AlertDialog dialog = dialog();
        EditText text = dialog.findViewById(R.id.editText);
        assertEquals("Кот просто чудо! (2)", text.getText().toString());
        text.setText("Кот просто чудо, правда!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the page it is on is reloaded (scrolled to its end, which appends the next one)
        await("the change", () -> list.getAdapter().getItemCount() > 1 && message(1).equals("Кот просто чудо, правда!"));
        assertEquals("Кот просто чудо, правда!", server.data.getJSONObject("comments").getJSONArray("1001").getJSONObject(1).getString("Comment"));
    }

    @Test
    public void aRefusedPostToastsAndKeepsTheDraft() throws Exception {
        TestSupport.signIn(server, "tester");
        // A stale hash makes the server refuse the post.
        prefs().edit().putString("acc_hash", "stale").commit();
        open("1002", "1", 3);
        EditText input = comments.findViewById(R.id.editText);
        input.setText("Новый комментарий");
        comments.findViewById(R.id.send).performClick();
        toasts(R.string.error_try_again_later);
        assertEquals("Новый комментарий", input.getText().toString());
        // The draft stays in the input and no row is added.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void thumbsSendTheRatingOnceAndCopyTakesTheText() throws Exception {
        TestSupport.signIn(server, "tester");
        open("1001", "3", 5);
        // Row 1 shows thumbsUpDown instead of the thumb-up button.
        assertEquals(View.GONE, row(1).thumbUp.getVisibility());
        assertEquals(View.VISIBLE, row(1).thumbsUpDown.getVisibility());
        row(0).thumbUp.performClick();
        await("the new rating", () -> row(0).rating.getText().toString().equals("0"));
        row(2).thumbDown.performClick();
        await("the new rating", () -> row(2).rating.getText().toString().equals("2"));
        // Exactly two rating requests, one for each thumb tapped.
        assertEquals(2, server.requests.stream().filter(r -> r.contains("comment.rating")).count());
        AnidubDatabase db = new AnidubDatabase(comments);
        // The local database records the ratings under the comment ids, read at index 1 of
        // getCommentLikes.
        assertEquals("1", db.getCommentLikes(db.getReadableDatabase(), 5021)[1]);
        assertEquals("0", db.getCommentLikes(db.getReadableDatabase(), 5023)[1]);
        // Tapped thumbs switch to the coloured icons.
        assertEquals(R.drawable.ic_thumb_up_color, shadowOf(row(0).thumbUp.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_thumb_down_color, shadowOf(row(2).thumbDown.getDrawable()).getCreatedFromResId());
        popup(0, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) comments.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the row's message text on the clipboard.
        assertEquals(message(0), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
