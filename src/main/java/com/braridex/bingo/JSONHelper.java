package com.braridex.bingo;

import android.content.Context;
import android.content.SharedPreferences;

import com.braridex.bingo.utils.UrlUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls the game server: the query goes to UrlUtils.baseUrl with the ids that tell the server who
 * asks (uid, osid, afid, vid), and the answer is a JSON array.
 */
public class JSONHelper {

	/**
	 * Returns the server's answer, or null when the call or the parse fails.
	 */
	public JSONArray getJSON(Context context, String query) {
		// The ids are read on every call, so a user id stored after launch is sent from then on. A
		// missing id is sent as an empty value.
		SharedPreferences prefs = context.getSharedPreferences("bingoPrefs", 0);
		String ids = "&uid=" + prefs.getString("user_id", "") + "&osid=2&afid="
				+ prefs.getString("affid", "") + "&vid=" + prefs.getString("venue_id", "");
		try {
			URI base = new URI(UrlUtils.baseUrl);
			// The multi-argument URI quotes what the query holds that a URL may not (spaces, %).
			URL url = new URI(base.getScheme(), base.getAuthority(), base.getPath(), query + ids, null).toURL();
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
			StringBuilder answer = new StringBuilder();
			String line;
			// Lines are joined without their breaks, which JSON does not need.
			while ((line = reader.readLine()) != null) {
				answer.append(line);
			}
			reader.close();
			// The body must be a JSON array. An object or an empty body throws, and the call
			// returns null.
			return new JSONArray(answer.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True for no answer and for an answer that says "response":"FAILED".
	 */
	public boolean JSONFailed(JSONArray array) {
		if (array == null) {
			return true;
		}
		// One FAILED element fails the whole answer, and elements that are not objects are
		// skipped. An empty array is not a failure.
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && "FAILED".equals(obj.optString("response"))) {
				return true;
			}
		}
		return false;
	}
}
