/*
 * Checks the username screen that a game tap opens when no username is stored. A taken name, one
 * with a space and an empty name are each refused with a toast and nothing is saved. A valid name
 * is saved in the prefs and on the server's user record, then GamesPrizes starts for the same game
 * and this screen finishes. choose types a name, presses the button, settles, and returns the next
 * started activity, which is null when the name was refused.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GamesUsernameTest extends AppTestBase {

    private Intent choose(GamesUsername screen, String name) {
        ((EditText) screen.findViewById(R.id.gamesusername_textfield)).setText(name);
        screen.findViewById(R.id.gamesusername_button).performClick();
        settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aUsernameIsCheckedTakenAndTheGameGoesOn() throws Exception {
        launch();
        GamesTab games = tab(1);
        ((TableLayout) games.findViewById(R.id.myTABLE)).getChildAt(0).performClick();
        settle();
        GamesUsername screen = startNext(GamesUsername.class).get();

        // Each refusal starts no activity, so the screen stays open for the next try.
        assertNull(choose(screen, "Taken"));
        assertEquals("That Username Already Exists. Your Changes Have Not Been Saved.", toast());
        assertNull(choose(screen, "two words"));
        assertEquals("Username Cannot Contain Spaces or Special Characters. Your Changes Have Not Been Saved.", toast());
        assertNull(choose(screen, ""));
        assertEquals("Please Enter a Username", toast());
        // None of the three refused names was written to the prefs.
        assertNull(prefs().getString("username", null));

        // An underscore and a digit pass the character rule that rejected the space.
        Intent next = choose(screen, "kim_1");
        assertEquals("kim_1", prefs().getString("username", null));
        assertEquals("kim_1", server.user(prefs().getString("user_id", null)).getString("unm"));
        assertEquals(GamesPrizes.class.getName(), next.getComponent().getClassName());
        assertEquals(501, next.getIntExtra("aseid", 0));
        // GamesPrizes gets the game id 501 and the games tab as its origin.
        assertEquals("GamesTab.java", next.getStringExtra("activitycomingfrom"));
        assertEquals(true, screen.isFinishing());
    }
}
