/*
 * Stores the static venue id as "affid", then builds the four tabs. If no "user_id" is stored yet,
 * it first asks the server for one with q=newuser on a background thread. Only a user id that is
 * received and stored leads to the tabs; a failed call shows a toast and leaves the screen without
 * tabs.
 */
package com.braridex.bingo;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.Toast;

import com.braridex.bingo.utils.PrefUtils;

import org.json.JSONArray;

/**
 * The launcher: the four tabs Venue (0), Games (1), Prizes (2) and Settings (3). The static venue
 * id and the user id that the server gives are stored first, since every tab reads them.
 */
public class MainActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final SharedPreferences prefs = getSharedPreferences("bingoPrefs", 0);
		// Written on every launch and before any server call, because JSONHelper reads "affid"
		// into each query.
		prefs.edit().putString("affid", PrefUtils.getStaticVenueId(this)).commit();

		// A stored user id skips the server call, so only the first launch asks for one.
		if (prefs.getString("user_id", null) != null) {
			addTabs();
			return;
		}
		Thread thread = new Thread() {
			public void run() {
				JSONHelper JSON = new JSONHelper();
				JSONArray userRootArray = JSON.getJSON(MainActivity.this, "q=newuser");
				final String userid = JSON.JSONFailed(userRootArray) ? null
						: userRootArray.optJSONObject(0).optString("uid", null);
				runOnUiThread(new Runnable() {
					public void run() {
						// There is no retry here; the tabs come only on a later launch that gets
						// an id.
						if (userid == null) {
							Toast.makeText(getApplicationContext(), "Connection Error. Please Try Again",
									Toast.LENGTH_LONG).show();
						} else {
							// Saved before the tabs are added, so the tabs' first queries carry
							// this uid.
							prefs.edit().putString("user_id", userid).commit();
							addTabs();
						}
					}
				});
			}
		};
		thread.start();
	}

	private void addTabs() {
		TabHost tabHost = getTabHost();
		addTab(tabHost, "Venue", R.drawable.icon_venue, VenueTab.class);
		addTab(tabHost, "Games", R.drawable.icon_games, GamesTab.class);
		addTab(tabHost, "Prizes", R.drawable.icon_prizes, PrizesTab.class);
		addTab(tabHost, "Settings", R.drawable.icon_settings, SettingsTab.class);
	}

	/**
	 * The label is also the tab's tag, which is how Start finds the "Venue" and "Games" child
	 * activities.
	 */
	private void addTab(TabHost tabHost, String label, int icon, Class<?> tab) {
		tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label, getResources().getDrawable(icon))
				.setContent(new Intent(this, tab)));
	}
}
