/*
 * Taps rows of the Games tab table built from the test data. Row 0 is game 501, row 1 has ended,
 * and row 2 is not open yet. An ended or closed row shows a toast and starts nothing. An open game
 * goes to the username screen, the join screen or the board, depending on the stored name and the
 * user's board.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TableLayout;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GameTapTest extends AppTestBase {

    private Intent tap(GamesTab games, int row) {
        ((TableLayout) games.findViewById(R.id.myTABLE)).getChildAt(row).performClick();
        settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void endedAndNotYetOpenGamesSayWhy() throws Exception {
        launch();
        GamesTab games = tab(1);
        // Null means no activity was started, only the toast.
        assertNull(tap(games, 1));
        assertEquals("This bingo game has ended", toast());
        assertNull(tap(games, 2));
        assertEquals("This bingo game is not yet available. Please join at Test Bar", toast());
    }

    @Test
    public void aGameOpensTheUsernameThePrizesOrTheBoardScreen() throws Exception {
        launch();
        GamesTab games = tab(1);
        Intent username = tap(games, 0);
        assertEquals(GamesUsername.class.getName(), username.getComponent().getClassName());
        assertEquals(501, username.getIntExtra("aseid", 0));

        // A stored name takes the same row past the username screen.
        prefs().edit().putString("username", "kim").commit();
        Intent prizes = tap(games, 0);
        assertEquals(GamesPrizes.class.getName(), prizes.getComponent().getClassName());
        assertEquals(2, prizes.getIntExtra("rows", 0));
        assertEquals("GamesTab.java", prizes.getStringExtra("activitycomingfrom"));

        // a board of the first game; the third game opens and has none
        JSONArray games501 = server.data.getJSONArray("games");
        // The board's uid is this phone's user id, so the getbid lookup finds it for this user.
        games501.getJSONObject(0).put("boards", new JSONArray().put(new JSONObject().put("bid", "900")
                .put("uid", prefs().getString("user_id", null))));
        // Marking game 503 ready opens row 2, which has no board, so it goes to the join screen.
        games501.getJSONObject(2).put("ready", "1");
        Intent board = tap(games, 0);
        assertEquals(GamesBingo.class.getName(), board.getComponent().getClassName());
        assertEquals(501, board.getIntExtra("aseid", 0));
        Intent other = tap(games, 2);
        assertEquals(GamesPrizes.class.getName(), other.getComponent().getClassName());
        assertEquals(503, other.getIntExtra("aseid", 0));
    }
}
