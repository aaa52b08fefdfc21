/*
 * Drives the game screen reached by tapping the first game in the games tab: the prize and player
 * lists it loads and reloads on resume, and the join button. Joining takes a location fix, sends
 * it in a getloc call and, when the player is near enough to the venue, starts GamesBingo and
 * finishes this screen; otherwise a toast names the venue. open leads to the screen through the
 * tab, startNextPrizes starts it directly, and join feeds a fix through the shadow LocationManager
 * and returns the next started activity.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class GamesPrizesTest extends AppTestBase {

    private ActivityController<GamesPrizes> open() {
        // A stored username makes the game tap open GamesPrizes; without one it opens
        // GamesUsername, as GamesUsernameTest shows.
        prefs().edit().putString("username", "kim").commit();
        launch();
        GamesTab games = tab(1);
        ((TableLayout) games.findViewById(R.id.myTABLE)).getChildAt(0).performClick();
        settle();
        return startNext(GamesPrizes.class);
    }

    private static String row(GamesPrizes prizes, int row, int view) {
        ListView list = prizes.getListView();
        // The list adds its children only after layout, so the helper waits until the requested
        // position exists before reading it.
        waitFor(() -> list.getChildCount() > row);
        return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
    }

    /** Joins from (lat, lon) with the given fix accuracy; returns what was started. */
    private Intent join(GamesPrizes prizes, double lat, double lon, float accuracy) {
        prizes.findViewById(R.id.button1).performClick();
        LocationManager locations = (LocationManager) prizes.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = Host.fix(LocationManager.GPS_PROVIDER, lat, lon);
        fix.setAccuracy(accuracy);
        // Counted after the click, so the wait below ends on this join's getloc call and not on
        // one from an earlier join in the same test.
        int asked = server.calls("getloc").size();
        waitFor(() -> {
            // The fix is sent again on every poll, since a fix delivered before the screen starts
            // listening would be lost.
            shadowOf(locations).simulateLocation(fix);
            return server.calls("getloc").size() > asked;
        });
        settle();
        // Null when the join was refused and nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void prizesWinnersAndPlayersAreShownAndReloaded() throws Exception {
        // A second player gives the players row a second entry, whose picture is loaded on its
        // own.
        server.data.getJSONArray("games").getJSONObject(0).getJSONArray("players")
                .put(new JSONObject().put("fbid", "555").put("username", "zed"));
        ActivityController<GamesPrizes> controller = open();
        GamesPrizes prizes = controller.get();
        assertEquals("Prizes for This Game:", row(prizes, 0, R.id.titleTV));
        // The prize line reads name, then won of total in brackets, then one '- winner' line per
        // win entry, each line ending in CRLF.
        assertEquals("Free Fries (1 of 2 won)\r\n- ann\r\n\r", row(prizes, 0, R.id.label1));
        assertEquals("Who's Playing (2 players):", row(prizes, 1, R.id.titleTV));
        // the second player's picture comes through the image loader
        waitFor(() -> {
            // Child 0 of each player entry is the picture and child 1 the name; the wait ends once
            // zed's picture has a drawable.
            ViewGroup players = prizes.getListView().getChildAt(1).findViewById(R.id.myLL);
            ViewGroup zed = (ViewGroup) players.getChildAt(1);
            return ((TextView) zed.getChildAt(1)).getText().toString().equals("zed")
                    && ((ImageView) zed.getChildAt(0)).getDrawable() != null;
        });

        // Two winners now, so after the reload the prize reads 2 of 2 won with both names.
        server.data.getJSONArray("games").getJSONObject(0).getJSONArray("prizes").getJSONObject(0)
                .put("win", new JSONArray().put(new JSONObject().put("unm", "bob")).put(new JSONObject().put("unm", "cy")));
        // resumed again before the server answers the first reload: the prizes and players come once
        synchronized (server) {
            // Two resumes inside the held block start two reloads; the assertions below show each
            // list came through once, with the player count still 2.
            controller.pause().resume().pause().resume();
        }
        settle();
        assertEquals("Free Fries (2 of 2 won)\r\n- bob\r\n- cy\r\n\r", row(prizes, 0, R.id.label1));
        assertEquals("Who's Playing (2 players):", row(prizes, 1, R.id.titleTV));
    }

    @Test
    public void joiningAtTheVenueOpensTheBoard() throws Exception {
        GamesPrizes prizes = open().get();
        // The same point moved 0.0012 degrees north is refused below, so this point lies within
        // the venue's threshold.
        Intent board = join(prizes, 40.0, -75.0, 20);
        assertEquals(GamesBingo.class.getName(), board.getComponent().getClassName());
        // The board gets the game's aseid, 501, the same id startNextPrizes passes.
        assertEquals(501, board.getIntExtra("aseid", 0));
        assertEquals(true, prizes.isFinishing());
    }

    @Test
    public void theDistanceCheckTakesOffTheAccuracyAndZeroAllowsAnyDistance() throws Exception {
        GamesPrizes prizes = open().get();
        // 0.0012 degrees of latitude is about 133 m; the threshold is 100 m
        assertNull(join(prizes, 40.0012, -75.0, 20));
        // About 133 m less the 20 m accuracy leaves 113 m, over 100, so nothing starts and the
        // refusal toast names the venue.
        assertEquals("You must be at Test Bar to play this game", toast());
        // With 40 m accuracy the same point gives 133 − 40 = 93 m, under 100, so this join goes
        // through.
        Intent board = join(prizes, 40.0012, -75.0, 40);
        assertEquals(GamesBingo.class.getName(), board.getComponent().getClassName());

        // A threshold of 0 skips the check, so below, a whole degree of latitude away (about 111
        // km) still opens the board; the screen is started fresh after the change.
        server.data.getJSONArray("venues").getJSONObject(0).put("thold", "0");
        GamesPrizes again = startNextPrizes();
        assertEquals(GamesBingo.class.getName(), join(again, 41.0, -75.0, 5).getComponent().getClassName());
    }

    @Test
    public void withoutAFixTheJoinGoesOnAfterThirtySeconds() throws Exception {
        GamesPrizes prizes = open().get();
        LocationManager locations = (LocationManager) prizes.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off no fix can arrive, so only the timeout can move the join on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        prizes.findViewById(R.id.button1).performClick();
        settle();
        // idleFor advances the main looper's clock and runs the delayed timeout without real
        // waiting; the getloc call then goes out without ulat and is refused.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        waitFor(() -> server.calls("getloc").size() == 1);
        settle();
        assertNull(lastCall("getloc").get("ulat"));
        assertEquals("You must be at Test Bar to play this game", toast());
    }

    private GamesPrizes startNextPrizes() {
        // Starts the screen directly with the same game id and origin extra that GamesUsername
        // passes on, skipping the tab tap.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamesPrizes.class)
                .putExtra("aseid", 501).putExtra("rows", 2).putExtra("activitycomingfrom", "GamesTab.java");
        GamesPrizes prizes = org.robolectric.Robolectric.buildActivity(GamesPrizes.class, intent).setup().get();
        settle();
        return prizes;
    }
}
