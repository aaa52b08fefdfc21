/*
 * Opens the board screen of game 501 for a user with a name and a board, then drives it through
 * its polls and dialogs. The polling AsyncTask is captured in a list instead of run, so each test
 * decides when a poll happens after changing server.data. The tests cover the squares and their
 * rules, the marks, the scores, game over and winning, a failed poll, the colour of the square
 * texts, and the share-by-text-message prompt.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class GamesBingoTest extends AppTestBase {
    /** The board's polls, held until the test runs them. */
    private final List<Runnable> polls = new CopyOnWriteArrayList<>();
    private ActivityController<GamesBingo> controller;

    /** Opens the board screen; its board is laid out once the window has focus. */
    private void startBoard() throws Exception {
        // A stored name and a board for this user make the row tap open GamesBingo directly.
        prefs().edit().putString("username", "kim").commit();
        launch();
        server.data.getJSONArray("games").getJSONObject(0).put("boards", new JSONArray()
                .put(new JSONObject().put("bid", "900").put("uid", prefs().getString("user_id", null))));
        GamesTab games = tab(1);
        ((TableLayout) games.findViewById(R.id.myTABLE)).getChildAt(0).performClick();
        settle();
        // Swapped in only after settling, so the launch's own AsyncTasks still ran on the pool;
        // from here each task body is queued.
        ShadowPausedAsyncTask.overrideExecutor(polls::add);
        controller = startNext(GamesBingo.class);
    }

    private GamesBingo openBoard() throws Exception {
        startBoard();
        // Window focus is what lays out the board, and the first poll is queued after that.
        controller.windowFocusChanged(true);
        waitFor(() -> polls.size() == 1);
        return controller.get();
    }

    @After
    public void stopPolling() {
        // Runs before the base class stops the server, since JUnit runs a subclass's @After first.
        if (controller != null) controller.pause();
    }

    private void poll() {
        // Takes the oldest queued poll and runs it on its own thread, because a poll may sleep.
        new Thread(polls.remove(0)).start();
    }

    private JSONObject game() throws Exception {
        return server.data.getJSONArray("games").getJSONObject(0);
    }

    private static String text(Activity board, int id) {
        return ((TextView) board.findViewById(id)).getText().toString();
    }

    private void touch(View view) {
        // A single ACTION_DOWN at (1, 1) is enough for the board's touch handling.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        settle();
    }

    @Test
    public void theBoardShowsSquaresTeamsScoresRulesAndNewMarks() throws Exception {
        // The third square loses its player, to check the wording for a rule without a player.
        game().getJSONArray("squares").getJSONObject(2).remove("player");
        GamesBingo board = openBoard();
        // Square texts have ids 1000 plus the index, with the team and the count split by "\r\n".
        assertEquals("Home\r\n1 Goals", text(board, 1000));
        assertEquals("Away\r\n2 Goals", text(board, 1001));
        assertEquals("", text(board, 10012));
        // Mark views have ids 2000 plus the index; here the first one is shown and the second
        // hidden.
        assertEquals(View.VISIBLE, board.findViewById(2000).getVisibility());
        assertEquals(View.INVISIBLE, board.findViewById(2001).getVisibility());
        assertEquals(View.VISIBLE, board.findViewById(20012).getVisibility());
        // 3001 shows the home score and 3002 the other, as the hscr change to 14 below confirms.
        assertEquals("7", text(board, 3001));
        assertEquals("3", text(board, 3002));
        ViewGroup layout = board.findViewById(R.id.gamesbingo_masterlayout);
        int teams = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The two team names must appear among the board layout's own children.
            if (child instanceof TextView && List.of("Hawks", "Owls").contains(((TextView) child).getText().toString())) teams++;
        }
        assertEquals(2, teams);

        touch(board.findViewById(1000));
        assertEquals("This square will be marked when Home has a total of 1 Goals.", message(dialog()));
        touch(board.findViewById(1001));
        assertEquals("This square will be marked when a Player from Away has a total of 2 Goals.", message(dialog()));
        // a rule without its player is worded for one player
        touch(board.findViewById(1002));
        assertEquals("This square will be marked when a Player from Home has a total of 3 Goals.", message(dialog()));

        // Touching a shown mark disables it.
        touch(board.findViewById(2000));
        assertFalse(board.findViewById(2000).isEnabled());

        // After the square's status and the home score change on the server, one poll must bring
        // the new mark, disabled, and the new score.
        game().getJSONArray("squares").getJSONObject(5).put("status", "1");
        game().put("hscr", "14");
        poll();
        waitFor(() -> board.findViewById(2005).getVisibility() == View.VISIBLE && text(board, 3001).equals("14"));
        assertFalse(board.findViewById(2005).isEnabled());

        // The layout's second child opens GamesPrizes, which is told it came from the board.
        touch(layout.getChildAt(1));
        Intent info = shadowOf(board).getNextStartedActivity();
        assertEquals(GamesPrizes.class.getName(), info.getComponent().getClassName());
        assertEquals("GamesBingo.java", info.getStringExtra("activitycomingfrom"));

        controller.pause().stop();
        settle();
        // The most recent stat call by then carries sid 3.
        assertEquals("3", lastCall("stat").get("sid"));
    }

    @Test
    public void aGameOverEndsThePolling() throws Exception {
        GamesBingo board = openBoard();
        // gmo "1" makes the next poll end the game; no further poll may be queued after the Game
        // Over dialog.
        game().put("gmo", "1");
        poll();
        waitFor(() -> "Game over, thanks".equals(message(dialog())));
        assertEquals("Game Over", shadowOf(dialog()).getTitle().toString());
        settle();
        assertEquals(0, polls.size());
    }

    @Test
    public void aFailedGameStateIsPolledAgain() throws Exception {
        openBoard();
        // Without boards the game state fails, and a new poll must still be queued.
        game().remove("boards");
        poll();
        // retried after 10 s, as after an error
        waitFor(() -> polls.size() == 1);
    }

    @Test
    public void aBoardPausedBeforeItIsLaidOutStartsPollingOnce() throws Exception {
        // Pausing and resuming before the board is laid out must not add a second poller.
        startBoard();
        controller.pause().resume();
        controller.windowFocusChanged(true);
        waitFor(() -> polls.size() == 1);
        settle();
        assertEquals(1, polls.size());
    }

    @Test
    public void aGameWithoutSquareColourGetsYellowSquareTexts() throws Exception {
        // With no sqcolor in the game data, the square texts are yellow.
        game().remove("sqcolor");
        GamesBingo board = openBoard();
        assertEquals(android.graphics.Color.YELLOW, ((TextView) board.findViewById(1000)).getCurrentTextColor());
    }

    @Test
    public void aCompleteRowWins() throws Exception {
        GamesBingo board = openBoard();
        // Marks squares 1 to 4 on the server; one poll then ends the game with a Winner dialog.
        for (int i = 1; i < 5; i++) game().getJSONArray("squares").getJSONObject(i).put("status", "1");
        poll();
        waitFor(() -> "Game over, thanks".equals(message(dialog())));
        assertEquals("Winner", shadowOf(dialog()).getTitle().toString());
    }

    /** The phone's contacts: one person. */
    public static class ContactsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor contacts = new MatrixCursor(new String[] {Contacts.People.NAME, Contacts.Phones.NUMBER});
            contacts.addRow(new Object[] {"Ann Lee", "5551234567"});
            return contacts;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private AlertDialog smsDialog(GamesBingo board, Intent pick, String number) {
        // Hands the board the pick result that a contacts picker would return.
        shadowOf(board).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://contacts/phones/1")));
        AlertDialog sms = dialog();
        // A null number keeps the number filled in from the contact.
        if (number != null) ((EditText) sms.findViewById(R.id.editText1)).setText(number);
        // the user edits the message
        ((EditText) sms.findViewById(R.id.editText2)).append(" too");
        // Sends with the fields as they stand.
        press(sms, DialogInterface.BUTTON_POSITIVE);
        return sms;
    }

    @Test
    public void theSharePromptSendsATextMessageToAContact() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
        GamesBingo board = openBoard();
        AlertDialog prompt = dialog();
        // The share prompt is already showing when the board opens.
        assertEquals("Share?", message(prompt));
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult pick = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(Contacts.Phones.CONTENT_URI, pick.intent.getData());

        AlertDialog sms = smsDialog(board, pick.intent, null);
        assertEquals("5551234567", ((EditText) sms.findViewById(R.id.editText1)).getText().toString());
        // the share message, as the user edited it, is sent
        String message = "Join me " + prefs().getString("user_id", null) + " too";
        assertEquals(message, ((EditText) sms.findViewById(R.id.editText2)).getText().toString());
        assertEquals("5551234567", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(message, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // An empty number and an eight-digit one are refused with a toast, and nothing is sent.
        for (String refused : new String[] {"", "55512345"}) {
            smsDialog(board, pick.intent, refused);
            assertEquals("Please enter a valid 9-digit phone number.", toast());
            assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        }
    }

    @Test
    public void theSharePromptComesOnANewDateOnTheFourthOpenAndEverySmsrateOpens() throws Exception {
        GamesBingo board = openBoard();
        assertEquals("d1", prefs().getString("smsdateprevious", null));
        // Each pair is the stored appOpens count and whether a new prompt must appear; each call
        // to shareViaTextMessage adds one to the count.
        int[][] opens = {{4, 1}, {5, 0}, {200, 1}, {150, 0}, {99, 0}};
        for (int[] open : opens) {
            AlertDialog before = dialog();
            prefs().edit().putInt("appOpens", open[0]).commit();
            board.shareViaTextMessage();
            // A new prompt is seen as a different latest dialog object.
            if (open[1] == 1) assertNotSame("open " + open[0], before, dialog());
            else assertSame("open " + open[0], before, dialog());
            assertEquals(open[0] + 1, prefs().getInt("appOpens", 0));
        }
        AlertDialog before = dialog();
        // After the loop appOpens is 100; with a new smsdate the prompt appears, and d2 becomes
        // the previous date.
        prefs().edit().putString("smsdate", "d2").commit();
        board.shareViaTextMessage();
        assertNotSame(before, dialog());
        assertEquals("d2", prefs().getString("smsdateprevious", null));
    }
}
