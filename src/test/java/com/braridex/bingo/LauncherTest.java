/*
 * Launches the app and checks the four tab labels, the first being the venue's name. It also
 * checks the ids stored from the server, that exactly one newuser call was made, and the activity
 * class behind each tab.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;
import android.widget.TextView;
import org.junit.Test;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherShowsFourTabsAfterStoringTheIds() throws Exception {
        launch();
        TabWidget tabs = main.getTabHost().getTabWidget();
        String[] labels = {"Test Bar", "Games", "Prizes", "Settings"};
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
        }
        assertEquals(VenueTab.class, main.getLocalActivityManager().getCurrentActivity().getClass());
        assertEquals("34", prefs().getString("affid", null));
        // The stored user id is the uid of the second entry in the server's users list.
        assertEquals(server.data.getJSONArray("users").getJSONObject(1).getString("uid"), prefs().getString("user_id", null));
        // A second newuser call would register the device twice.
        assertEquals(1, server.calls("newuser").size());
        assertEquals(GamesTab.class, tab(1).getClass());
        assertEquals(PrizesTab.class, tab(2).getClass());
        assertEquals(SettingsTab.class, tab(3).getClass());
    }
}
