package com.braridex.bingo.Listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Ok button of the version alert: opens the alert's url, stored in prefs by GamesTab.makeAlertCall,
 * in a browser. The alert stays up.
 */
public class CustomDialogListener implements View.OnClickListener {

	private final Context context;

	/**
	 * The dialog is not kept, so a click never dismisses it.
	 */
	public CustomDialogListener(AlertDialog dialog, Context context) {
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		// Read at click time, so the url last stored by makeAlertCall is the one opened.
		String url = context.getSharedPreferences("bingoPrefs", 0).getString("url", "");
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The context is the application's, which has no task of its own.
		browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browser);
	}
}
