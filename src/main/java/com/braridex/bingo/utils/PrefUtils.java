/*
 * Reads app settings: the venue id from private "bingoPrefs" shared preferences, which is null
 * until stored, and the GCM id, static venue id and app name from string resources.
 */
package com.braridex.bingo.utils;

import android.content.Context;

import com.braridex.bingo.R;

public class PrefUtils {

	public static String getVenueId(Context context) {
		return context.getSharedPreferences("bingoPrefs", 0).getString("venue_id", null);
	}

	public static String getGCMID(Context context) {
		return context.getResources().getString(R.string.gcmid);
	}
	
	public static String getStaticVenueId(Context context) {
		return context.getResources().getString(R.string.affid);
	}
	
	public static String getAppName(Context context) {
		return context.getResources().getString(R.string.app_name);
	}
	
}
