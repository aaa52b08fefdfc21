/*
 * Presses Back on each tab in turn and expects the exit question. Only the Venue tab is answered
 * with yes, and only it must finish.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import org.junit.Test;

public class BackTest extends AppTestBase {

    @Test
    public void backOnEveryTabAsksReallyExit() throws Exception {
        launch();
        // From Settings down to Venue, so the only yes comes last and its finish does not get in
        // the way of the other tabs.
        for (int i = 3; i >= 0; i--) {
            Activity tab = tab(i);
            tab.onBackPressed();
            AlertDialog really = dialog();
            assertEquals("Are you sure you want to exit?", message(really));
            assertTrue("tab " + i, really.isShowing());
            press(really, i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
            // No on the other tabs must leave them running.
            assertEquals(i == 0, tab.isFinishing());
        }
    }
}
