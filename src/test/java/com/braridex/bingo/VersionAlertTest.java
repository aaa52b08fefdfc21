/*
 * Checks the alert the server returns from its alerts object once the games tab opens. With alert
 * set to 1, the app stores the alert's fields in preferences and shows a dialog. OK on an alert
 * with a URL starts a view intent for it and leaves the dialog showing. Cancel on an alert without
 * a URL closes the dialog and starts nothing.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VersionAlertTest extends AppTestBase {

    @Test
    public void anAlertIsStoredAndShownAndItsOkOpensTheUrl() throws Exception {
        JSONObject alerts = server.data.getJSONObject("alerts");
        alerts.put("alert", "1").put("title", "Update").put("msg", "A new version is out").put("url", "http://store.example/app");
        launch();
        tab(1);
        assertEquals("Update", prefs().getString("title", null));
        assertEquals("http://store.example/app", prefs().getString("url", null));
        // smsrate, smsdate and awards are not set by this test, so they come from the rest of the
        // alerts data used at launch.
        assertEquals("100", prefs().getString("smsrate", null));
        assertEquals("d1", prefs().getString("smsdate", null));
        assertEquals("1", prefs().getString("awards", null));
        AlertDialog alert = dialog();
        assertEquals("A new version is out", message(alert));
        press(alert, DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://store.example/app", browser.getDataString());
        // Pressing OK does not dismiss the alert.
        assertTrue(alert.isShowing());
    }

    @Test
    public void anAlertWithoutUrlOnlyCloses() throws Exception {
        server.data.getJSONObject("alerts").put("alert", "1").put("title", "News").put("msg", "Hello");
        launch();
        tab(1);
        AlertDialog alert = dialog();
        press(alert, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(false, alert.isShowing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
