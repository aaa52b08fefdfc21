/*
 * Takes a username on first play. The typed name goes to the server's upunm query on a background
 * thread while a spinner shows that cannot be cancelled. A refusal or a failed call ends in a
 * toast, and the screen stays open. An accepted name is stored under "username" in bingoPrefs, and
 * the game's board is looked up with getbid. openGame then moves on to the board or the join
 * screen and closes this one, passing on the "aseid" extra it was opened with.
 */
package com.braridex.bingo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;

/**
 * Asks for a username before the first game. The server checks and takes the name (q=upunm);
 * once it is accepted, the game this screen was opened for goes on as GamesTab.loadBingoBoard
 * would go on for a user with a name.
 */
public class GamesUsername extends Activity {

	private ProgressDialog activitySpinner;
	int aseid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamesusername);
		// Without the extra the id is 9999, which is then sent as is in the getbid query and the
		// next screen's extras.
		aseid = getIntent().getIntExtra("aseid", 9999);

		Button usernameButton = (Button) findViewById(R.id.gamesusername_button);
		usernameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText usernameField = (EditText) findViewById(R.id.gamesusername_textfield);
				saveUsername(usernameField.getText().toString());
			}
		});
	}

	public void saveUsername(final String username) {
		// The spinner cannot be cancelled, so the user waits for the answer; the last runnable on
		// the UI thread dismisses it on every path.
		activitySpinner = ProgressDialog.show(this, null, "Saving Username", true, false);
		Thread thread = new Thread() {
			public void run() {
				// Stays as the toast when getJSON gives null, when the answer says FAILED, or when
				// reading "response" throws; a null message later means no toast.
				String message = "Connection Error. Please Try Again";
				try {
					JSONHelper JSON = new JSONHelper();
					JSONArray usernameRootArray = JSON.getJSON(GamesUsername.this, "q=upunm&unm=" + username);
					if (!JSON.JSONFailed(usernameRootArray)) {
						String response = usernameRootArray.getJSONObject(0).getString("response");
						// The refusals are those of the My Account screen.
						if (response.equals("NO") || response.equals("EXISTS")) {
							message = "That Username Already Exists. Your Changes Have Not Been Saved.";
						} else if (response.equals("INVALID")) {
							message = "Username Cannot Contain Spaces or Special Characters. Your Changes Have Not Been Saved.";
						} else if (response.equals("EMPTY")) {
							message = "Please Enter a Username";
						} else {
							SharedPreferences.Editor prefsEditor = getBaseContext().getSharedPreferences("bingoPrefs", 0).edit();
							prefsEditor.putString("username", username);
							// commit writes the name before the board lookup, so the name is kept
							// even if that lookup fails.
							prefsEditor.commit();
							message = null;

							// A board of this game goes straight to GamesBingo, else to the join screen.
							JSONArray boardRootArray = JSON.getJSON(GamesUsername.this, "q=getbid&aseid=" + aseid);
							// False for a failed lookup, an empty array, or a first object without
							// "id"; for example [{"response":"FAILED"}] leads to the join screen.
							final boolean hasBoard = !JSON.JSONFailed(boardRootArray) && boardRootArray.length() > 0
									&& boardRootArray.getJSONObject(0).has("id");
							// Posted before the dismissal runnable below, so on the main thread
							// the next screen is started first and the spinner is dismissed after.
							runOnUiThread(new Runnable() {
								public void run() {
									openGame(hasBoard);
								}
							});
						}
					}
				} catch (Exception e) {
				}

				final String toast = message;
				runOnUiThread(new Runnable() {
					public void run() {
						// The check keeps dismiss from running on a dialog that is no longer
						// showing.
						if (activitySpinner.isShowing()) {
							activitySpinner.dismiss();
						}
						if (toast != null) {
							Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * A board leads to GamesBingo; otherwise GamesPrizes gets rows 2 and "GamesTab.java" as its
	 * origin, the same extras GameTapTest expects when GamesTab opens it.
	 */
	private void openGame(boolean hasBoard) {
		Intent myIntent;
		if (hasBoard) {
			myIntent = new Intent(GamesUsername.this, GamesBingo.class);
		} else {
			myIntent = new Intent(GamesUsername.this, GamesPrizes.class);
			myIntent.putExtra("rows", 2);
			myIntent.putExtra("activitycomingfrom", "GamesTab.java");
		}
		myIntent.putExtra("aseid", aseid);
		startActivity(myIntent);
		// Finishing removes this screen from the back stack, so Back from the game does not return
		// to the name prompt.
		finish();
	}
}
