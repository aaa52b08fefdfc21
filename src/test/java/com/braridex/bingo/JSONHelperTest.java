/*
 * Checks JSONHelper.getJSON against the fake server. Each call carries the stored user, affiliate
 * and venue ids and an os id of 2 next to the query, and typed values reach the server unchanged.
 * JSONFailed is false for an ordinary answer, even INVALID, and true for an unknown call or null.
 * getJSON returns null when the server is stopped.
 */
package com.braridex.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class JSONHelperTest extends AppTestBase {

    @Test
    public void callsCarryTheIdsAndTheQueryAsTyped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        prefs().edit().putString("user_id", "7").putString("affid", "34").putString("venue_id", "12").commit();
        JSONHelper json = new JSONHelper();
        // The space and % in the value reach the server as typed, as the unm check below shows.
        JSONArray answer = json.getJSON(context, "q=upunm&unm=two words%");
        assertEquals("INVALID", answer.getJSONObject(0).getString("response"));
        Map<String, String> call = lastCall("upunm");
        assertEquals("two words%", call.get("unm"));
        assertEquals("7", call.get("uid"));
        assertEquals("2", call.get("osid"));
        assertEquals("34", call.get("afid"));
        assertEquals("12", call.get("vid"));
        // INVALID is an ordinary answer, so JSONFailed is false for it.
        assertFalse(json.JSONFailed(answer));
    }

    @Test
    public void failuresAreNullOrFailed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONHelper json = new JSONHelper();
        JSONArray unknown = json.getJSON(context, "q=nosuchcall");
        assertTrue(json.JSONFailed(unknown));
        assertTrue(json.JSONFailed(null));
        // Stopping the server makes getJSON return null rather than throw.
        server.stop();
        assertNull(json.getJSON(context, "q=venues"));
    }
}
