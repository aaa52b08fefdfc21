/*
 * Checks the games tab's two tables against the fake server's game list. Today's games show their
 * start time in the device's zone and a period label, and upcoming games show weekday and date;
 * the empty, failed and overlapping-refresh cases are covered too. Each test launches the app,
 * opens tab 1 and reads each row's label1 text through rows, which MyAccountTest also uses. The
 * first test changes the JVM's default time zone, so the zone captured when the test instance is
 * built is restored after every test.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TableLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GamesListTest extends AppTestBase {
    /**
     * Read when the test instance is built, before any test changes the default, so restoreZone
     * can undo a test's zone change.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void todaysAndUpcomingGamesAreListedInLocalTimeWithTheirPeriod() throws Exception {
        // the server's times are UTC
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        launch();
        GamesTab games = tab(1);
        // Each row is the name, CRLF, the start time in Chicago time, spaces, then a label built
        // from the game's aseperiod, here 2nd H; the ended game keeps Full Game bingo.
        assertEquals(List.of("Hawks vs Owls\r\n1:30PM        2nd H bingo", "Ended Game\r\n12:00PM        Full Game bingo",
                "Later Game\r\n5:00PM        1st P bingo"), rows(games, R.id.myTABLE));
        assertEquals(List.of("Next Week\r\nSaturday, Dec 19 at 2:00PM        "), rows(games, R.id.myTABLE2));

        // Only the period number follows aseperiod: the first game stays an H period and the third
        // a P period, as the assertion below shows.
        server.data.getJSONArray("games").getJSONObject(0).put("aseperiod", "3");
        server.data.getJSONArray("games").getJSONObject(2).put("aseperiod", "4");
        // Going to tab 0 and back makes the games tab fetch again, so the edited data is shown.
        tab(0);
        games = tab(1);
        assertEquals(List.of("Hawks vs Owls\r\n1:30PM        3rd H bingo", "Ended Game\r\n12:00PM        Full Game bingo",
                "Later Game\r\n5:00PM        4th P bingo"), rows(games, R.id.myTABLE));
    }

    @Test
    public void aResumeDuringARefreshListsTheGamesOnceAndLeavesNoSpinner() throws Exception {
        launch();
        // the server answers once the tab has been resumed twice
        synchronized (server) {
            // Switching to tab 1, away and back again starts a second refresh while the first
            // still waits for its answer.
            main.getTabHost().setCurrentTab(1);
            main.getTabHost().setCurrentTab(0);
            main.getTabHost().setCurrentTab(1);
        }
        settle();
        assertEquals(3, rows(main.getLocalActivityManager().getCurrentActivity(), R.id.myTABLE).size());
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown.isShowing());
    }

    @Test
    public void noGamesShowsTheNoGamesRows() throws Exception {
        // With no games, each table holds one placeholder row and a toast repeats today's message.
        server.data.put("games", new JSONArray());
        launch();
        GamesTab games = tab(1);
        assertEquals(List.of("No Games Today"), rows(games, R.id.myTABLE));
        assertEquals(List.of("No Upcoming Games"), rows(games, R.id.myTABLE2));
        assertEquals("No Games Today", toast());
    }

    @Test
    public void aFailedAnswerIsAConnectionError() throws Exception {
        launch();
        // Set after launch, so only the games call made when tab 1 opens uses venue id 99, whose
        // answer fails.
        prefs().edit().putString("venue_id", "99").commit();
        GamesTab games = tab(1);
        assertEquals(List.of("No Games Today"), rows(games, R.id.myTABLE));
        assertEquals(true, ShadowToast.showedToast("Connection Error. Please Try Again"));
    }

    /**
     * Returns each row's label1 text in table order; every row must contain a TextView with that
     * id, or the cast or getText throws.
     */
    static List<String> rows(android.app.Activity activity, int table) {
        TableLayout rows = activity.findViewById(table);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.label1)).getText().toString());
        }
        return labels;
    }
}
