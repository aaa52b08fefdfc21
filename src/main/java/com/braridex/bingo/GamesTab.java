/*
 * Shows a venue's bingo games in two tables: today's games, which can be tapped, and upcoming
 * games, which cannot. On every resume it starts background threads that fetch server alerts, send
 * the push registration id to the server and fetch the game list. The games worker fills parallel
 * string lists while holding a lock on the activity, then rebuilds both tables on the UI thread
 * from those lists. Tapping a row for a game today checks that game and its board on a worker
 * thread, then opens a username, prize or board screen depending on the stored username and the
 * board found. Ids, labels and alert data are read from and written to the "bingoPrefs" shared
 * preferences.
 */
package com.braridex.bingo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.braridex.bingo.Listeners.CustomDialogListener;
import com.braridex.bingo.logger.logThis;
import com.braridex.bingo.managers.ImageManager;
import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that each clickable row for a game today sends its tap to onClick,
 * which reads the row's tag as a list index.
 */
public class GamesTab extends Activity implements View.OnClickListener {

	private RelativeLayout gamesTabRelativeLayout;
	/**
	 * Push registration id from registerForPush. It is empty until GCMRegistrar has an id stored.
	 */
	public String regid = "";

	
	/**
	 * Shared by the games update and the game status check, so each reuses it when it is already
	 * showing instead of stacking a second dialog.
	 */
	private ProgressDialog activitySpinner;
	/**
	 * Shown only while the push id is being sent to the server.
	 */
	private ProgressDialog activitySpinner2;
	/**
	 * Shown while alerts are fetched; it stays null until the first makeAlertCall.
	 */
	private ProgressDialog alertSpinner;
	/**
	 * Set to true by the push worker once the server accepts the id. After that, gcmRelatedCalls
	 * sends nothing more for this activity instance.
	 */
	public boolean succeeded = false;
	public String gameDaySpecialsText = "";
	public String affid = "";
	public String query = "";
	public String gameDaySpecialsURL = "";
	/**
	 * The ase_ lists for today are parallel: index i in each one describes the same game. They are
	 * cleared together and filled together, and a row's tag is that shared index.
	 */
	ArrayList<String> ase_id_array = new ArrayList<String>();
	ArrayList<String> ase_name_array = new ArrayList<String>();
	ArrayList<String> ase_time_array = new ArrayList<String>();
	ArrayList<String> ase_period_array = new ArrayList<String>();
	ArrayList<String> ase_hname_array = new ArrayList<String>();
	ArrayList<String> ase_status_array = new ArrayList<String>();
	ArrayList<String> ase_in_array = new ArrayList<String>();
	/**
	 * The upcoming lists are parallel in the same way, but they carry no status or "in" values
	 * because upcoming rows are not clickable.
	 */
	ArrayList<String> ase_id_array_upcoming = new ArrayList<String>();
	ArrayList<String> ase_name_array_upcoming = new ArrayList<String>();
	ArrayList<String> ase_time_array_upcoming = new ArrayList<String>();
	ArrayList<String> ase_period_array_upcoming = new ArrayList<String>();
	ArrayList<String> ase_hname_array_upcoming = new ArrayList<String>();
	ArrayList<String> venue_id_array = new ArrayList<String>();
	ArrayList<String> venue_name_array = new ArrayList<String>();
	ArrayList<String> venue_address1_array = new ArrayList<String>();
	ArrayList<String> venue_address2_array = new ArrayList<String>();
	ArrayList<String> venue_sms_array = new ArrayList<String>();
	ArrayList<String> venue_gameDaySpecialsText_array = new ArrayList<String>();
	ArrayList<String> venue_bg = new ArrayList<String>();

	/**
	 * Written by the onClick worker thread and read by loadBingoBoard on the UI thread. A null or
	 * empty value sends the user to the prize screen instead of the board.
	 */
	String selectedBoardID = null;
	/** Counts the games refreshes: only the newest one's worker fills the lists. */
	int gamesRefresh = 0;


	/**
	 * Sets up only the layout, the first spinner and the background image name. Loading waits for
	 * onResume, so it runs again each time the screen comes back.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamestab);

		gamesTabRelativeLayout = (RelativeLayout) findViewById(R.id.gamesTabRelativeLayout);

		setMyBackgroundImage();


		// Created here but not shown, so the isShowing checks in onPause, stopSpinner and
		// makeUpdateGamesCall always have an object to test.
		activitySpinner = new ProgressDialog(GamesTab.this);

		SharedPreferences prefs = getBaseContext().getSharedPreferences(
				"bingoPrefs", MODE_PRIVATE);
		prefs.getString("venue_id", null);
		prefs.getString("venue_name", null);
		prefs.getString("venue_address1", null);
		prefs.getString("venue_address2", null);
		this.affid = prefs.getString("affid", null);
		String venueBG = prefs.getString("venue_bg", null);

		logThis.log(GamesTab.this, "Venue BG: " + venueBG);

		// When no venue background is stored, a default image name is saved through ImageManager
		// in its place.
		if (venueBG == null) {

			ImageManager.setBackgroundImageInShared(GamesTab.this, 
					"appbg-grey");
			
		} else {

			ImageManager.setBackgroundImageInShared(GamesTab.this, venueBG);

		}

	}

	/**
	 * Runs on each resume. It rereads the stored specials label, which falls back to "GameDay
	 * Specials", and the affiliate id, so a value changed while the user was away shows up when
	 * the screen returns.
	 */
	private void setTextStrings() {

		SharedPreferences prefs = getBaseContext().getSharedPreferences(
				"bingoPrefs", MODE_PRIVATE);
		this.gameDaySpecialsText = prefs.getString("gameDaySpecials",
				"GameDay Specials");
		this.affid = prefs.getString("affid", null);

		
		TextView todaysGames = (TextView) findViewById(R.id.tvTodaysGames);
		TextView upcomingGames = (TextView) findViewById(R.id.tvUpcomingGames);
		Button gameDaySpecialsButton = (Button) findViewById(R.id.gameDaySpecialsButton);

		
		todaysGames.setText("Today's Games:");
		upcomingGames.setText("Upcoming Games:");
		todaysGames.setTextColor(Color.WHITE);
		upcomingGames.setTextColor(Color.WHITE);
		gameDaySpecialsButton.setText(this.gameDaySpecialsText);

		
		
	}

	
	/**
	 * Builds the specials page URL from stored ids and opens it in SettingsWebView, using the
	 * button label as the page title.
	 */
	public void gameDaySpecialsOnClick(View v) {

		SharedPreferences prefs = getBaseContext().getSharedPreferences(
				"bingoPrefs", MODE_PRIVATE);

		String userid = prefs.getString("user_id", null);
		String venueid = prefs.getString("venue_id", null);

		TelephonyManager manager = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid;

		// A device with no phone radio sends its ANDROID_ID. Other devices send the affiliate id
		// and the telephony device id joined by a dash; for example, affiliate 7 and device id 35
		// give "7-35".
		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

			deviceid = Settings.Secure.getString(getBaseContext()
					.getContentResolver(), Settings.Secure.ANDROID_ID);

		} else {

			deviceid = affid + "-" + manager.getDeviceId().toString();

		}

		// Affiliate "1" gets a fixed URL. Any other affiliate gets the routed URL, with each value
		// passed through Uri.encode so that spaces or ampersands in an id cannot split the query.
		if (affid.equals("1")) {
			
			
			this.gameDaySpecialsURL = "http://203.0.113.10/webapps/confidence_dev.php?grid=1&uid=300&bid=2";
			
		} else {
			
			
			
			this.gameDaySpecialsURL = "http://app-host.example/app/text/router.php?afid=" + Uri.encode(this.affid) + "&vid="
					+ Uri.encode(venueid) + "&uid=" + Uri.encode(userid) + "&uuid=" + Uri.encode(deviceid)
					+ "&bid=2";
			
			
		}
		
		
		Intent myIntent = new Intent(GamesTab.this, SettingsWebView.class);

		myIntent.putExtra("urlid", 0);
		myIntent.putExtra("url", this.gameDaySpecialsURL);
		myIntent.putExtra("title", this.gameDaySpecialsText);


		startActivityForResult(myIntent, 0);

	}

	/**
	 * Asks before leaving. "No" only closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle("Really Exit?")
				.setMessage("Are you sure you want to exit?")
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Calls the superclass handler, not this override, so confirming
								// does not open the dialog a second time.
								GamesTab.super.onBackPressed();
							}
						}).create().show();
	}



	public void setMyBackgroundImage() {

		SharedPreferences prefs = getBaseContext().getSharedPreferences(
				"bingoPrefs", MODE_PRIVATE);

		prefs.getString("venue_bg", null);
	}


	/**
	 * Alerts, push registration and games each start their own thread, so their replies can arrive
	 * in any order. setTextStrings runs first so that the label and affiliate id are current
	 * before any click.
	 */
	@Override
	public void onResume() {

		super.onResume();

		setMyBackgroundImage();
		setTextStrings();
		makeAlertCall();
		this.gcmRelatedCalls();
		this.makeUpdateGamesCall();
		
		

	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onRestart() {

		super.onRestart();

	}

	/**
	 * Dismisses the games spinner so that it does not outlive the visible window. The worker's
	 * later stopSpinner call then finds it not showing and does nothing.
	 */
	@Override
	public void onPause() {

		super.onPause();

		if (activitySpinner.isShowing()) {

			activitySpinner.dismiss();

		}

	}

	/**
	 * Checks isShowing first, so a second call, for example from both catch and finally, does
	 * nothing.
	 */
	public void stopSpinner() {

		if (activitySpinner.isShowing()) {

			activitySpinner.dismiss();

		}

	}

	/**
	 * Assumes makeAlertCall has already created alertSpinner, because both of its callers run
	 * inside the thread that makeAlertCall starts.
	 */
	public void stopAlertsSpinner() {

		if (alertSpinner.isShowing()) {

			alertSpinner.dismiss();

		}

	}

	/**
	 * Synchronized on the activity, which is the same lock the games worker holds while it fills
	 * the lists, so the tables are never built from a half-filled set. It touches views, so it
	 * must run on the UI thread.
	 */
	public synchronized void refreshEventListing() {

		this.makeChangesToTodaysGames();
		this.makeChangesToUpcomingGames();

	}

	/**
	 * Clears the lists, starts a worker that fetches the games and sorts them into today and
	 * upcoming, then rebuilds the tables on the UI thread.
	 */
	public void makeUpdateGamesCall() {

		// Each call takes a new number, which the worker compares when it fills the lists. For
		// example, two quick resumes give refresh 1 and 2; when worker 1 reaches the lock,
		// gamesRefresh is already 2, so only worker 2 adds rows.
		final int refresh = ++gamesRefresh;

		if (!activitySpinner.isShowing()) {

			activitySpinner = ProgressDialog.show(GamesTab.this, null,
					"Updating Games", true, false);

		}

		Thread thread = new Thread() {

			public void run() {
				try {

					JSONHelper JSON = new JSONHelper();

					// The reply is an array in which each element is either a status object or one
					// game.
					JSONArray vseRootArray = JSON.getJSON(GamesTab.this,
							"q=getvse&up=1");

					logThis.log(GamesTab.this, "Games: "
							+ vseRootArray.toString());

					int vseCount = vseRootArray.length();

					if (0 < vseCount) {

						// The lists are filled whole, while the UI thread waits, and only by the
						// newest refresh: an older one that a resume overtook adds nothing.
						synchronized (GamesTab.this) {
						if (refresh == gamesRefresh)
						for (int i = 0; i < vseCount; i++) {

							JSONObject vseObj = vseRootArray.getJSONObject(i);

							// An element with a "response" field is a status, not a game. A FAILED
							// status shows a toast only when no game for today has been added yet.
							if (vseObj.has("response")) {

								if (vseObj.getString("response").equals(
										"FAILED")) {

									runOnUiThread(new Runnable() {
										public void run() {

											if (ase_id_array.size() == 0) {
												Toast
														.makeText(
																getApplicationContext(),
																"Connection Error. Please Try Again",
																Toast.LENGTH_LONG)
														.show();
											}

										}
									});

								}

							} else {

								
								
								// An "up" value of "0" sends the game to today's lists; any other
								// value sends it to the upcoming lists. A missing field throws,
								// which ends the loop and lands in the catch.
								if (vseObj.getString("up").equals("0")) {

									
									ase_id_array.add(vseObj
											.getString("id"));

									ase_name_array.add(vseObj
											.getString("name"));

									ase_time_array
											.add(vseObj
													.getString("time"));

									ase_period_array
											.add(vseObj
													.getString("aseperiod"));

									ase_hname_array
											.add(vseObj
													.getString("hname"));

									ase_status_array
											.add(vseObj
													.getString("status"));

									ase_in_array
											.add(vseObj
													.getString("in"));

										
									
									
								} else {

									
									ase_id_array_upcoming
											.add(vseObj
													.getString("id"));

									ase_name_array_upcoming
											.add(vseObj
													.getString("name"));

									ase_time_array_upcoming
											.add(vseObj
													.getString("time"));

									ase_period_array_upcoming
											.add(vseObj
													.getString("aseperiod"));

									ase_hname_array_upcoming
											.add(vseObj
													.getString("hname"));

									
								}

								
																

							}

						}
						}

						
						
					}

				} catch (Exception e) {

					// Any failure, such as a bad reply or a missing field, stops the spinner here.
					// The finally block still rebuilds the tables from whatever was added before
					// the failure.
					stopSpinner();

				} finally {

					// Runs whether the fetch worked or not, so the spinner always closes and each
					// table shows either games or its placeholder row.
					runOnUiThread(new Runnable() {
						public void run() {

							stopSpinner();

							if (ase_id_array.size() == 0) {
								Toast.makeText(getApplicationContext(),
										"No Games Today", Toast.LENGTH_LONG)
										.show();
							}

							refreshEventListing();

						}
					});
				}

			}
		};

		// The old lists are cleared and the tables emptied before the thread starts, so the old
		// listing disappears at once. The lock keeps this clear from overlapping a fill by an
		// older worker.
		synchronized (this) {
		ase_id_array.clear();
		ase_name_array.clear();
		ase_time_array.clear();
		ase_period_array.clear();
		ase_hname_array.clear();
		ase_status_array.clear();
		ase_in_array.clear();
		ase_id_array_upcoming.clear();
		ase_name_array_upcoming.clear();
		ase_time_array_upcoming.clear();
		ase_period_array_upcoming.clear();
		ase_hname_array_upcoming.clear();
		
		refreshEventListing();
		}

		
		thread.start();

	}

	/**
	 * Fetches server alerts, saves their fields in preferences and shows a dialog for any alert
	 * whose flag is 1.
	 */
	public void makeAlertCall() {

		// A spinner that is already showing is reused, so a check that a resume overtakes leaves
		// no spinner that nothing dismisses.
		if (alertSpinner == null || !alertSpinner.isShowing()) {

			alertSpinner = ProgressDialog.show(GamesTab.this, null,
					"Checking Version...", true, false);

		}

		Thread thread = new Thread() {

			public void run() {
				try {

					JSONHelper JSON = new JSONHelper();

					JSONArray alertRootArray = JSON.getJSON(GamesTab.this,
							"q=getalerts");

					logThis.log(GamesTab.this, "Alerts: "
							+ alertRootArray.toString());

					int alertCount = alertRootArray.length();

					if (0 < alertCount) {

						// Each alert element in the array is saved in turn, so if there are
						// several, the last one's fields are what stay in preferences.
						for (int i = 0; i < alertCount; i++) {

							JSONObject alertObj = alertRootArray.getJSONObject(i);

							if (alertObj.has("response")) {

								if (alertObj.getString("response").equals(
										"FAILED")) {

									runOnUiThread(new Runnable() {
										public void run() {

										}
									});

								}

							} else {

								// These six fields are required. A missing one throws, skips the
								// rest of the array and goes to the outer catch, which logs and
								// stops the spinner.
								String awards = alertObj.getString("awards");
								String smsrate = alertObj.getString("smsrate");
								String smstitle = alertObj.getString("smstitle");
								String smsmsg = alertObj.getString("smsmsg");
								String smsdate = alertObj.getString("smsdate");
								String alert = alertObj.getString("alert");
								String title = "";
								String message = "";
								String url = "";

								// Title, message and URL are optional; each becomes an empty
								// string when it is absent or cannot be read.
								try {

									if (alertObj.has("title")) {

										title = alertObj.getString("title");

									} else {

										title = "";

									}

								} catch (Exception e) {

									title = "";

								}

								try {

									if (alertObj.has("msg")) {

										message = alertObj.getString("msg");

									} else {

										message = "";

									}

								} catch (Exception e) {

									message = "";

								}

								try {

									if (alertObj.has("url")) {

										url = alertObj.getString("url");

									} else {

										url = "";

									}

								} catch (Exception e) {

									url = "";

								}

								final String newURL = url;
								final String newTitle = title;
								final String newMessage = message;

								SharedPreferences prefs = getBaseContext()
										.getSharedPreferences("bingoPrefs",
												MODE_PRIVATE);
								// The previous SMS date is read and written back unchanged, so
								// this key keeps whatever value other code last stored.
								String smsdateprevious = prefs.getString(
										"smsdateprevious", "");

								SharedPreferences.Editor prefsEditor = getBaseContext()
										.getSharedPreferences("bingoPrefs",
												MODE_PRIVATE).edit();
								prefsEditor.putString("awards", awards);
								prefsEditor.putString("smsrate", smsrate);
								prefsEditor.putString("smstitle", smstitle);
								prefsEditor.putString("smsmsg", smsmsg);
								prefsEditor.putString("smsdate", smsdate);
								prefsEditor.putString("alert", alert);
								prefsEditor.putString("title", newTitle);
								prefsEditor.putString("msg", newMessage);
								prefsEditor.putString("url", newURL);
								prefsEditor.putString("smsdateprevious",
										smsdateprevious);
								// commit writes to storage synchronously, which blocks only this
								// worker thread, not the UI.
								prefsEditor.commit();

								// Integer.valueOf throws on an alert value that is not a number,
								// which ends the loop through the outer catch. Only the value 1
								// shows a dialog.
								int intAlert = Integer.valueOf(alert);

								if (intAlert == 1) {

									// The dialog is built on the UI thread because AlertDialog
									// must be created there.
									runOnUiThread(new Runnable() {
										public void run() {

											showUpdateDialog(newURL, newTitle,
													newMessage);

										}
									});

								}

							}

						}
					}

				} catch (Exception e) {

					logThis.log(GamesTab.this, "Alerts Server Error");

					stopAlertsSpinner();

				} finally {
					runOnUiThread(new Runnable() {
						public void run() {

							stopAlertsSpinner();

						}
					});
				}

			}
		};

		thread.start();

	}

	/**
	 * Shows a dialog that cannot be cancelled and has a single Ok button. With an empty URL the
	 * button just dismisses the dialog; otherwise the click goes to CustomDialogListener.
	 */
	public void showUpdateDialog(final String url, final String title,
			final String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);

		if (url.equals("")) {

			alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

				}
			});

		} else {

			// This listener only makes the builder create a positive button, which can then be
			// fetched after the dialog is shown.
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// replaced by a CustomDialogListener once the dialog is shown

				}
			});

		}

		// The message TextView exists only once the dialog has been shown, so its text is centred
		// after show.
		AlertDialog dialog = alert.show();
		TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();

		// Setting the listener on the button itself replaces the dialog's built-in handler, which
		// would otherwise dismiss the dialog after any click, so whether it closes is left to
		// CustomDialogListener.
		if (!url.equals("")) {
			Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			CustomDialogListener custom = new CustomDialogListener(dialog,
					getApplicationContext());
			theButton.setOnClickListener(custom);
		}

	}

	/**
	 * Opens the store page for this app's own package through a market: URI.
	 */
	public void toGooglePlayStore() {

		startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id="
						+ getApplicationContext().getPackageName())));
	}

	/**
	 * Rebuilds the table of today's games from the ase_ lists. It is called under the lock from
	 * refreshEventListing.
	 */
	public void makeChangesToTodaysGames() {

		
		TableLayout tl1 = (TableLayout) findViewById(R.id.myTABLE);
		// Removing the old rows first keeps repeated refreshes from stacking duplicate rows.
		tl1.removeAllViews();


		// With no games, a single row that cannot be clicked shows "No Games Today" and has both
		// view heights set to 3.
		if (ase_id_array.size() == 0) {

			int length = 1;

			for (int j = 0; j < length; j++) {
				TableRow tr1 = (TableRow) LayoutInflater.from(GamesTab.this)
						.inflate(R.layout.attrib_row, null);

				View view1 = tr1.findViewById(R.id.view1);
				view1.getLayoutParams().height = 3;

				View view2 = tr1.findViewById(R.id.view2);
				view2.getLayoutParams().height = 3;

				TextView label = (TextView) tr1.findViewById(R.id.label1);
				
				label.setTextColor(ImageManager.colorToUse);
				
				label.setText("No Games Today");

				tr1.setClickable(false);
				
				tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));

				tl1.addView(tr1);

			}

		}

		else {

			int length = ase_id_array.size();

			for (int j = 0; j < length; j++) {
				TableRow tr1 = (TableRow) LayoutInflater.from(GamesTab.this)
						.inflate(R.layout.attrib_row, null);
				
				// Only the first row sets view2 to height 3, while every row sets view1.
				if (j == 0) {

					View view2 = tr1.findViewById(R.id.view2);
					view2.getLayoutParams().height = 3;

				}

				View view1 = tr1.findViewById(R.id.view1);
				view1.getLayoutParams().height = 3;

				ImageView arrow = (ImageView) tr1.findViewById(R.id.imageView1);

				TextView label = (TextView) tr1.findViewById(R.id.label1);

				// Status "1" gives grey text and the plain arrow. Any other status uses the shared
				// colour, with the green arrow unless "in" is "0".
				if (ase_status_array.get(j).equals("1")) {

					label.setTextColor(Color.GRAY);

					arrow.setImageResource(R.drawable.gamestab_arrow);

				} else {

					label.setTextColor(ImageManager.colorToUse);

					if (ase_in_array.get(j).equals("0")) {

						arrow.setImageResource(R.drawable.gamestab_arrow);

					} else {

						arrow.setImageResource(R.drawable.green_arrow);

					}

				}

				// The suffix comes from the period number: 1 gives "st", 2 "nd", 3 "rd", and any
				// other value "th", so 4 with hname "Inning" gives "4th Inning". A period that is
				// not a number throws here.
				String ordinal = "";
				int asePeriod = Integer.parseInt(ase_period_array
						.get(j));

				if (asePeriod == 1) {

					ordinal = "st";

				} else if (asePeriod == 2) {

					ordinal = "nd";

				} else if (asePeriod == 3) {

					ordinal = "rd";

				} else {

					ordinal = "th";

				}

				String bingoPeriod = "";

				// Period 0 means the whole game, so it shows "Full Game" instead of a numbered
				// period.
				if (asePeriod == 0) {

					bingoPeriod = "Full Game";

				} else {

					bingoPeriod = ase_period_array.get(j)
							+ ordinal + " " + ase_hname_array.get(j);

				}

				// The server time is read as UTC and shown in the device's zone in h:mma form; for
				// example, 18:30:00 in a zone five hours behind UTC shows "1:30PM".
				String jsonDateString = ase_time_array.get(j);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = null;

				try {

					date = sdf.parse(jsonDateString);

				} catch (ParseException e) {
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}

				SimpleDateFormat sdfLocal = new SimpleDateFormat("h:mma");
				sdfLocal.setTimeZone(TimeZone.getDefault());
				String sdfString = sdfLocal.format(date);

				// The label is the game name, a line break, then the time and the period, for
				// example "7:00PM        Full Game bingo".
				label.setText(ase_name_array.get(j) + "\r\n" + sdfString
						+ "        " + bingoPeriod + " bingo");

				// The tag is the row's index into the ase_ lists, which onClick uses to find the
				// game id.
				tr1.setTag(j);
				tr1.setOnClickListener(this);

				// highlight the row while it is pressed
				tr1.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						final int action = event.getAction();
						switch (action & MotionEvent.ACTION_MASK) {
						default:
							// change color pressed
							v.setBackgroundColor(Color.parseColor("#0a9d0a"));
							v.invalidate();
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_OUTSIDE:
							// change color back
							v.setBackgroundColor(Color.parseColor("#2b2c2b"));
							v.invalidate();
							break;
						}
						// Returning false leaves the event unconsumed, so the row's click listener
						// still receives the tap.
						return false;
					}

				});

				tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));

				tl1.addView(tr1);

			}

		}

	}

	/**
	 * Rebuilds the upcoming table the same way, but its rows cannot be clicked, have no arrow or
	 * status colour, and show the weekday, short month and two-digit day before the time.
	 */
	public void makeChangesToUpcomingGames() {


		TableLayout tl1 = (TableLayout) findViewById(R.id.myTABLE2);
		tl1.removeAllViews();


		if (ase_id_array_upcoming.size() == 0) {

			int length = 1;

			for (int j = 0; j < length; j++) {
				TableRow tr1 = (TableRow) LayoutInflater.from(GamesTab.this)
						.inflate(R.layout.attrib_row, null);

				View view1 = tr1.findViewById(R.id.view1);
				view1.getLayoutParams().height = 3;

				View view2 = tr1.findViewById(R.id.view2);
				view2.getLayoutParams().height = 3;

				TextView label = (TextView) tr1.findViewById(R.id.label1);
				
				label.setTextColor(ImageManager.colorToUse);
				
				label.setText("No Upcoming Games");

				tr1.setClickable(false);
				
				tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));

				tl1.addView(tr1);

			}

		}

		else {

			int length = ase_id_array_upcoming.size();

			for (int j = 0; j < length; j++) {
				TableRow tr1 = (TableRow) LayoutInflater.from(GamesTab.this)
						.inflate(R.layout.attrib_row, null);
				
				if (j == 0) {

					View view2 = tr1.findViewById(R.id.view2);
					view2.getLayoutParams().height = 3;

				}

				View view1 = tr1.findViewById(R.id.view1);
				view1.getLayoutParams().height = 3;

				TextView label = (TextView) tr1.findViewById(R.id.label1);
				
				label.setTextColor(ImageManager.colorToUse);

				String ordinal = "";
				int asePeriod = Integer.parseInt(ase_period_array_upcoming
						.get(j));

				if (asePeriod == 1) {

					ordinal = "st";

				} else if (asePeriod == 2) {

					ordinal = "nd";

				} else if (asePeriod == 3) {

					ordinal = "rd";

				} else {

					ordinal = "th";

				}

				String bingoPeriod = "";

				if (asePeriod == 0) {

					bingoPeriod = "Full Game";

				} else {

					bingoPeriod = ase_period_array_upcoming.get(j)
							+ ordinal + " " + ase_hname_array_upcoming.get(j);

				}

				String jsonDateString = ase_time_array_upcoming.get(j);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date = null;

				try {

					date = sdf.parse(jsonDateString);

				} catch (ParseException e) {
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}

				SimpleDateFormat sdfLocal = new SimpleDateFormat("h:mma");
				SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE");
				SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM");
				SimpleDateFormat sdfDate = new SimpleDateFormat("dd");

				sdfLocal.setTimeZone(TimeZone.getDefault());
				sdfDay.setTimeZone(TimeZone.getDefault());
				sdfMonth.setTimeZone(TimeZone.getDefault());
				sdfDate.setTimeZone(TimeZone.getDefault());

				String sdfString = sdfLocal.format(date);
				String sdfStringBig = sdfDay.format(date) + ", "
						+ sdfMonth.format(date) + " " + sdfDate.format(date);

				// The label ends with the local time after the word "at".
				label.setText(ase_name_array_upcoming.get(j) + "\r\n"
						+ sdfStringBig + " at " + sdfString + "        ");

				tr1.setClickable(false);
				
				tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));

				tl1.addView(tr1);

			}

		}

	}

	/**
	 * Picks the next screen. With no stored username it opens GamesUsername; with no board it
	 * opens GamesPrizes, with 2 rows and this screen named as the source; otherwise it opens
	 * GamesBingo. Every path passes the game id as an int.
	 */
	public void loadBingoBoard(String aseid) {

		SharedPreferences prefs = getBaseContext().getSharedPreferences(
				"bingoPrefs", MODE_PRIVATE);
		String username = prefs.getString("username", null);
		Intent myIntent;

		if (username == null) {

			myIntent = new Intent(GamesTab.this, GamesUsername.class);

		} else {

			if (this.selectedBoardID == null || this.selectedBoardID.equals("")) {

				myIntent = new Intent(GamesTab.this, GamesPrizes.class);
				myIntent.putExtra("rows", 2);
				myIntent.putExtra("activitycomingfrom", "GamesTab.java");

			} else {

				myIntent = new Intent(GamesTab.this, GamesBingo.class);

			}

		}

		myIntent.putExtra("aseid", Integer.parseInt(aseid));
		startActivityForResult(myIntent, 0);

	}

	@Override
	public void onClick(View v) {
		
		// Push registration is retried on every tap until the server has accepted an id.
		gcmRelatedCalls();
		
		final int position = (Integer) v.getTag();
		// The id is read on the UI thread before the worker starts, so the worker keeps the right
		// game even if a refresh clears the lists in the meantime.
		final String aseid = ase_id_array.get(position);
		
		if (!activitySpinner.isShowing()) {

			activitySpinner = ProgressDialog.show(GamesTab.this, null,
					"Checking Game Status", true, false);

		}

		Thread thread = new Thread() {

			public void run() {
				try {

					JSONHelper JSON = new JSONHelper();

					JSONArray aseRootArray = JSON.getJSON(GamesTab.this,
							"q=asedata&aseid="
									+ aseid);

					// JSONFailed decides whether the reply is usable; if it is not, a retry toast
					// is shown and nothing opens.
					if (!JSON.JSONFailed(aseRootArray)) {

						int aseCount = aseRootArray.length();

						if (0 < aseCount) {

							for (int i = 0; i < aseCount; i++) {

								JSONObject aseObj = aseRootArray.getJSONObject(i);

								final String bname = aseObj.getString("bname");
								String bid = null;
								// Cleared before each board lookup, so a game with no board in the
								// reply leaves it null.
								selectedBoardID = null;
								
								// A second request, made for each game element, fetches the user's
								// board for the same game.
								JSONArray boardRootArray = JSON.getJSON(
										GamesTab.this, "q=getbid&aseid="
												+ aseid);

								logThis.log(GamesTab.this,
										"Get BID: " + boardRootArray.toString());

								if (!JSON.JSONFailed(boardRootArray)) {
									
									int boardCount = boardRootArray.length();

									if (0 < boardCount) {

										for (int j = 0; j < boardCount; j++) {
											
											JSONObject boardObj = boardRootArray.getJSONObject(j);
											
											bid = null;

											try {

												if (boardObj.has("id")) {

													bid = boardObj
															.getString("id");

												} else {

													bid = null;

												}

											} catch (Exception e) {

												bid = null;

											}

											// This holds the id of the last board in the reply.
											// It is reset before the reply is read, so a game
											// without a board leaves it null, and loadBingoBoard
											// uses that value to pick its screen.
											selectedBoardID = bid;

										}

									}
								}

								// A finished game (gmo 1) or one not ready (ready other than 1)
								// blocks entry only when there is no board, so a user who already
								// holds a board is still let through.
								if (Integer.parseInt(aseObj.getString("gmo")) == 1 && bid == null) {

									runOnUiThread(new Runnable() {
										public void run() {

											Toast.makeText(getApplicationContext(),
													"This bingo game has ended",
													Toast.LENGTH_LONG).show();

										}
									});

								} else if (Integer.parseInt(aseObj
										.getString("ready")) != 1 && bid == null) {

									runOnUiThread(new Runnable() {
										public void run() {

											Toast
													.makeText(
															getApplicationContext(),
															"This bingo game is not yet available. Please join at "
																	+ bname,
															Toast.LENGTH_LONG)
													.show();

										}
									});

								} else {

									runOnUiThread(new Runnable() {
										public void run() {

											loadBingoBoard(aseid);

										}
									});

								}

							}

						}
					} else {

						runOnUiThread(new Runnable() {
							public void run() {

								Toast.makeText(
										getApplicationContext(),
										"Could Not Retrieve Game. Please Try Again.",
										Toast.LENGTH_LONG).show();

							}
						});

					}

				} catch (Exception e) {

				}

				// Runs after both success and failure, because the empty catch above swallows
				// every error, so the spinner always closes.
				runOnUiThread(new Runnable() {
					public void run() {

						stopSpinner();

					}
				});

			}
		};

		thread.start();

		
	}


	/**
	 * Sends the push id to the server only when one is stored and no send has succeeded yet.
	 */
	public void gcmRelatedCalls() {

		this.regid = this.registerForPush();

		if (!this.regid.equals("") && this.regid != null
				&& this.succeeded == false) {

			// Unlike the other spinners, this one can be cancelled by the user.
			if (activitySpinner2 == null || !activitySpinner2.isShowing()) {
				activitySpinner2 = ProgressDialog.show(GamesTab.this, null,
						"Registering Push Notifications...", true, true);
			}

			Thread thread = new Thread() {

				public void run() {
					try {

						JSONHelper JSON = new JSONHelper();

						// The stored id is sent in the apns parameter of a user update request.
						JSONArray rootArrayEvents = JSON.getJSON(GamesTab.this,
								"q=updateu&apns=" + GamesTab.this.regid);

						if (!JSON.JSONFailed(rootArrayEvents)) {

							// The flag is written from the worker thread and read on the UI thread
							// by the next gcmRelatedCalls.
							GamesTab.this.succeeded = true;

							if (activitySpinner2.isShowing()) {
								activitySpinner2.dismiss();
							}

						} else {

							if (activitySpinner2.isShowing()) {
								activitySpinner2.dismiss();
							}

						}

					} catch (Exception e) {

						if (activitySpinner2.isShowing()) {
							activitySpinner2.dismiss();
						}

					} finally {

						if (activitySpinner2.isShowing()) {
							activitySpinner2.dismiss();
						}

					}

				}
			};

			thread.start();

		}

	}

	/**
	 * Returns the stored GCM id. When there is none, it starts an asynchronous registration with
	 * the sender id from resources and returns the empty string, so nothing is sent until a later
	 * resume or tap finds the id stored.
	 */
	private String registerForPush() {

		// Both checks throw if the device or the manifest does not support GCM; this method does
		// not catch the exception, so it reaches the caller.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		final String REG_ID = GCMRegistrar.getRegistrationId(this);

		if (REG_ID.equals("")) {

			Log.i("TEMP", getResources().getString(R.string.gcmid));

			GCMRegistrar.register(this, getResources().getString(R.string.gcmid));

		} else {

			System.out.println(REG_ID);

		}

		return REG_ID;
	}

}
