/*
 * Checks that the push registration id is not sent on the first games-tab visit, but after leaving
 * and reopening that tab it reaches the server as updateu's apns parameter and is stored on the
 * user's record.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;

import com.google.android.gcm.GCMRegistrar;
import org.junit.Test;

public class PushTest extends AppTestBase {

    @Test
    public void theRegistrationIdReachesTheServer() throws Exception {
        launch();
        GamesTab games = tab(1);
        assertEquals(0, server.calls("updateu").size());
        String regid = GCMRegistrar.getRegistrationId(games);
        tab(0);
        tab(1);
        assertEquals(regid, lastCall("updateu").get("apns"));
        assertEquals(regid, server.user(prefs().getString("user_id", null)).getString("apns"));
    }
}
