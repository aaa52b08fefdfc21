/*
 * Tests how the venue tab picks its venue from the server's list. With one venue it is taken
 * without asking, and its fields land in preferences and views. Two venues bring up a chooser and
 * a visible change button, and an empty list gives a toast. The gameday specials buttons on the
 * venue and games tabs open router pages carrying the venue, user and board ids. Tests that change
 * server.data do so before launch, so the app's first venues call sees the change.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;

public class VenueTabTest extends AppTestBase {

    @Test
    public void theOnlyVenueIsPickedAndShown() throws Exception {
        launch();
        // After launch the venue tab is the current activity of main's LocalActivityManager.
        VenueTab venue = (VenueTab) main.getLocalActivityManager().getCurrentActivity();
        assertEquals("12", prefs().getString("venue_id", null));
        // The venue's fields are kept under these preference keys; the SMS text still holds its
        // <uid> marker.
        assertEquals("Join me <uid>", prefs().getString("sms_message", null));
        assertEquals("Specials", prefs().getString("gameDaySpecials", null));
        assertEquals("appbg-grey", prefs().getString("venue_bg", null));
        assertEquals("Test Bar", ((TextView) venue.findViewById(R.id.venue_name)).getText().toString());
        assertEquals("1 Main St", ((TextView) venue.findViewById(R.id.venue_address1)).getText().toString());
        assertEquals("Springfield", ((TextView) venue.findViewById(R.id.venue_address2)).getText().toString());
        // With a single venue the change button stays invisible.
        assertEquals(View.INVISIBLE, venue.findViewById(R.id.venue_changebutton).getVisibility());
        // The venues request sends a ulat parameter beginning with 40.0.
        assertTrue(lastCall("venues").get("ulat").startsWith("40.0"));
    }

    @Test
    public void severalVenuesAreOfferedInTheLocationChooserAndChangeButton() throws Exception {
        server.data.getJSONArray("venues").put(new JSONObject().put("id", "13").put("name", "Other Pub")
                .put("add1", "2 Side St").put("add2", "Shelbyville").put("sms", " ").put("gdbtn", "Deals").put("bg", "appbg-black"));
        launch();
        // The chooser lists both venues; item 1 is the one added above.
        AlertDialog chooser = dialog();
        assertEquals(2, chooser.getListView().getCount());
        Shadows.shadowOf(chooser).clickOnItem(1);
        settle();
        VenueTab venue = (VenueTab) main.getLocalActivityManager().getCurrentActivity();
        assertEquals("13", prefs().getString("venue_id", null));
        assertEquals("Other Pub", ((TextView) venue.findViewById(R.id.venue_name)).getText().toString());
        // The first tab's title also takes the chosen venue's name.
        assertEquals("Other Pub", ((TextView) main.getTabHost().getTabWidget().getChildTabViewAt(0)
                .findViewById(android.R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, venue.findViewById(R.id.venue_changebutton).getVisibility());

        // The now-visible change button reopens the chooser; picking item 0 switches back to Test
        // Bar, which is checked through venue_name.
        venue.findViewById(R.id.venue_changebutton).performClick();
        settle();
        Shadows.shadowOf(dialog()).clickOnItem(0);
        settle();
        assertEquals("Test Bar", prefs().getString("venue_name", null));
    }

    @Test
    public void noVenueIsReportedWhenTheServerHasNone() throws Exception {
        // An empty venue list makes the app show the toast instead of a venue.
        server.data.put("venues", new JSONArray());
        launch();
        assertEquals("Could Not Find Venues. Please Try Again.", toast());
    }

    @Test
    public void gamedaySpecialsButtonsOpenTheRouterPage() throws Exception {
        launch();
        String uid = prefs().getString("user_id", null);
        main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.gamedayspecial_button).performClick();
        // The venue tab's button builds this router URL with bid=1, and the loaded URL has
        // ?osid=2&afid=34 appended.
        String url = "http://games-server.example/app/text/router.php?afid=34&vid=12&uid=" + uid
                + "&uuid=34-356938035643809&bid=1";
        SettingsWebView page = startNext(SettingsWebView.class).get();
        assertEquals("Gameday Specials", page.getTitle().toString());
        WebView browser = page.findViewById(R.id.settingswebview_wv);
        waitFor(() -> Shadows.shadowOf(browser).getLastLoadedUrl() != null);
        assertEquals(url + "?osid=2&afid=34", Shadows.shadowOf(browser).getLastLoadedUrl());

        // On the games tab the specials button shows the text stored as gameDaySpecials and passes
        // url and title extras to the activity it starts.
        GamesTab games = tab(1);
        assertEquals("Specials", ((TextView) games.findViewById(R.id.gameDaySpecialsButton)).getText().toString());
        games.findViewById(R.id.gameDaySpecialsButton).performClick();
        Intent intent = Shadows.shadowOf(games).getNextStartedActivity();
        assertNotNull(intent);
        // This button uses another host and bid=2, unlike the venue tab's button.
        assertEquals("http://app-host.example/app/text/router.php?afid=34&vid=12&uid=" + uid
                + "&uuid=34-356938035643809&bid=2", intent.getStringExtra("url"));
        assertEquals("Specials", intent.getStringExtra("title"));
    }
}
