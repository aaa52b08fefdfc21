/*
 * Covers the prizes tab: the points total, the store items with their cost, and the won prizes
 * with a status icon, all filled from the server's user data at launch. Buying walks through three
 * dialogs before redeempoints is sent, then the points and prize list update. Claiming a won prize
 * needs a stored email and walks through the prize's messages before claimpz is sent. rows reads
 * the given label ids from every row of a table. shows compares the first prize row's icon with a
 * drawable. answer checks a dialog's message, presses a button, settles and returns the newest
 * dialog.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Shadows;

public class PrizesTabTest extends AppTestBase {

    private static List<String> rows(PrizesTab prizes, int table, int... labels) {
        TableLayout rows = prizes.findViewById(table);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Labels are read row by row, so two ids give name, cost, name, cost.
            for (int label : labels) texts.add(((TextView) rows.getChildAt(i).findViewById(label)).getText().toString());
        }
        return texts;
    }

    private static TableRow row(PrizesTab prizes, int table, int index) {
        return (TableRow) ((TableLayout) prizes.findViewById(table)).getChildAt(index);
    }

    private static boolean shows(PrizesTab prizes, int drawable) {
        Bitmap status = ((BitmapDrawable) ((ImageView) row(prizes, R.id.prizesTL, 0).findViewById(R.id.statusIV)).getDrawable()).getBitmap();
        // sameAs compares pixels, so a different drawable of the same size still fails.
        return status.sameAs(BitmapFactory.decodeResource(prizes.getResources(), drawable));
    }

    private AlertDialog answer(AlertDialog dialog, String expected, int button) {
        assertEquals(expected, message(dialog));
        press(dialog, button);
        settle();
        // The newest dialog after the press is the next step of the flow.
        return dialog();
    }

    @Test
    public void pointsStoreAndPrizesAreShown() throws Exception {
        server.data.getJSONObject("newUser").put("em", "kim@example.com");
        launch();
        PrizesTab prizes = tab(2);
        assertEquals("My Points: 300", ((TextView) prizes.findViewById(R.id.pointsTV)).getText().toString());
        // 1000 points is shown with a grouping comma.
        assertEquals(List.of("Soda", "Cost: 100 pts", "Jersey", "Cost: 1,000 pts"),
                rows(prizes, R.id.storeTL, R.id.label1_two, R.id.label2_two));
        assertEquals(List.of("Free Fries"), rows(prizes, R.id.prizesTL, R.id.label1_three));
        // The clock icon marks a prize not yet claimed; once claimed it becomes a checkmark, as
        // the claim test shows.
        assertTrue(shows(prizes, R.drawable.clockmini));
        // The email in the server's user record is stored in the prefs when the tab loads.
        assertEquals("kim@example.com", prefs().getString("email", null));
    }

    @Test
    public void storeItemsAreBoughtWithPointsOrRefused() throws Exception {
        launch();
        PrizesTab prizes = tab(2);
        // Jersey costs 1,000 against 300 points, so only a refusal dialog appears and nothing is
        // sent.
        row(prizes, R.id.storeTL, 1).findViewById(R.id.buttonPts).performClick();
        assertEquals("You do not have enough points for Jersey.", message(dialog()));

        row(prizes, R.id.storeTL, 0).findViewById(R.id.buttonPts).performClick();
        AlertDialog sure = answer(dialog(), "Want to buy Soda for 100 points?", DialogInterface.BUTTON_POSITIVE);
        AlertDialog done = answer(sure, "Are you sure you want the Soda?\n\n100 points will be deducted from your total points."
                + "\n\nThis cannot be undone.", DialogInterface.BUTTON_POSITIVE);
        answer(done, "Your Soda will be sent to your registered email address within 48 hours.", DialogInterface.BUTTON_POSITIVE);
        // Soda is item 1; 300 − 100 leaves 200, and the bought Soda joins the won prizes list.
        assertEquals("1", lastCall("redeempoints").get("iid"));
        assertEquals("My Points: 200", ((TextView) prizes.findViewById(R.id.pointsTV)).getText().toString());
        assertEquals(List.of("Free Fries", "Soda"), rows(prizes, R.id.prizesTL, R.id.label1_three));
    }

    @Test
    public void aWonPrizeIsClaimedOnceAnEmailIsGiven() throws Exception {
        launch();
        PrizesTab prizes = tab(2);
        row(prizes, R.id.prizesTL, 0).performClick();
        // With no email in the prefs, the claim stops at this message.
        assertEquals("You must provide an Email Address in the My Account section under the Settings Tab before you can claim your prize.",
                message(dialog()));

        // An email in the prefs is enough; the server's record is not consulted again.
        prefs().edit().putString("email", "kim@example.com").commit();
        row(prizes, R.id.prizesTL, 0).performClick();
        assertEquals("Claim", Shadows.shadowOf(dialog()).getTitle().toString());
        // The prize's two messages are shown in turn, and confirming the second sends claimpz for
        // prize 77 before the success message.
        AlertDialog sure = answer(dialog(), "Show this to staff", DialogInterface.BUTTON_POSITIVE);
        AlertDialog done = answer(sure, "This cannot be undone", DialogInterface.BUTTON_POSITIVE);
        assertEquals("77", lastCall("claimpz").get("pid"));
        answer(done, "You have successfully redeemed this prize.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(prizes, R.drawable.checkmark));
    }

    @Test
    public void aPrizeWithoutMessagesLeavesTheNextPrizeItsOwn() throws Exception {
        org.json.JSONObject user = server.data.getJSONObject("newUser").put("em", "kim@example.com");
        // Hat, with an empty msg, comes first; tapping the second row must still show that prize's
        // own Claim dialog and message.
        user.put("prizes", new org.json.JSONArray().put(new org.json.JSONObject().put("id", "76").put("text", "Hat")
                .put("status", "0").put("type", "1").put("msg", "")).put(user.getJSONArray("prizes").getJSONObject(0)));
        launch();
        PrizesTab prizes = tab(2);
        row(prizes, R.id.prizesTL, 1).performClick();
        assertEquals("Claim", Shadows.shadowOf(dialog()).getTitle().toString());
        assertEquals("Show this to staff", message(dialog()));
    }

    @Test
    public void aPrizeWithOneMessageOnlyShowsIt() throws Exception {
        // With msgcount 1 the claim is a single Ok dialog, and pressing it sends no claimpz.
        server.data.getJSONObject("newUser").put("em", "kim@example.com").getJSONArray("prizes").getJSONObject(0).put("msgcount", "1");
        launch();
        PrizesTab prizes = tab(2);
        row(prizes, R.id.prizesTL, 0).performClick();
        AlertDialog only = dialog();
        assertEquals("Show this to staff", message(only));
        assertEquals("Ok", only.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(only, DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(0, server.calls("claimpz").size());
    }
}
