/*
 * Shows a web page in a WebView, picked from the launching intent: urlid values 1 to 3 select
 * fixed pages, and any other id uses the url extra or the how-to-play page. A non-empty title
 * extra becomes the window title. A modal spinner stays up while a worker thread configures the
 * view, builds the address and queues the load.
 */
package com.braridex.bingo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SettingsWebView extends Activity{
	WebView browser;
	Context mContext;
	private ProgressDialog activitySpinner;
	int urlid;
	String title = "";
	String finalURL;
	@Override
	public void onCreate(Bundle savedInstanceState) {		
	     super.onCreate(savedInstanceState);
	
	     setContentView(R.layout.settingswebview);
	
	     mContext = this;

	     Intent currentIntent = getIntent();
	     
	     // A missing urlid defaults to 1, so the terms page loads unless the caller passes another
	     // id.
	     urlid = currentIntent.getIntExtra("urlid", 1);
	     finalURL = currentIntent.getStringExtra("url");
	     title = currentIntent.getStringExtra("title");
	     
	     if (title != null && !title.equals("")) {
	    	 this.setTitle(title);
	     }
	     
	     browser = (WebView)findViewById(R.id.settingswebview_wv);

	     // Indeterminate and not cancelable, so only the worker's finally block closes it.
	     activitySpinner = ProgressDialog.show(mContext, null, "Loading", true, false);
	     
	 	// Picks the page on a background thread and hides the spinner there; the WebView itself is
	 	// only touched on the UI thread, as WebView requires.
		Thread newthread = new Thread() {
			public void run() {
				try {
					
					runOnUiThread(new Runnable() {
						public void run() {
							browser.getSettings().setJavaScriptEnabled(true);
							browser.setWebChromeClient(new WebChromeClient());

							browser.setWebViewClient(new WebViewClient() {
							    @Override
							    public boolean shouldOverrideUrlLoading(WebView view, String url) {
							    	view.loadUrl(url);
							    	return true;
							    }
							 });
						}
					});
					 
					
					SharedPreferences prefs = getBaseContext().getSharedPreferences("bingoPrefs", 0);
					String uniqueID = prefs.getString("affid", null);

					String webviewURL = "http://games.example/app/text/howtoplay.php";
					
					if (urlid == 1) {
						
						webviewURL = "http://games.example/app/text/termsofservice.php";
						
					} else if (urlid == 2) {
						
						webviewURL = "http://games.example/app/text/howtoplay.php";
						
					} else if (urlid == 3) {
						
						webviewURL = "http://games.example/app/text/contactus.php";
						
					} else {
						
						if (finalURL != null) {
							
							webviewURL = finalURL;
							
						} else {
							
							webviewURL = "http://games.example/app/text/howtoplay.php";
						}
					}
					
					// Every address gets this query, e.g. urlid 3 with affid abc gives
					// contactus.php?osid=2&afid=abc.
					webviewURL = webviewURL + "?osid=2&afid=" + uniqueID;
					
					final String pageURL = webviewURL;
					runOnUiThread(new Runnable() {
						public void run() {
							browser.loadUrl(pageURL);
						}
					});
					
					// Keeps the spinner up 1.2 seconds after the load is queued; it does not wait
					// for the page to finish.
					Thread.sleep(1200);
					
				} catch (Exception e) {
				
				} finally {
					// Runs even after an exception, so the spinner is still dismissed.
					if (activitySpinner.isShowing()) {
						activitySpinner.dismiss();
					}
				}
			}
		};
		newthread.start();
	}
	
}
