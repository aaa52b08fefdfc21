/*
 * Drives a settings screen inside a tab host that switches between two layouts in one activity: a
 * list of fixed information, settings and sharing rows, and an account form with per-user custom
 * questions. The secondView flag chooses the layout, and onResume, switchViews, back presses and
 * the tab listeners all branch on it. Server calls go through JSONHelper on background threads
 * that post their results back with runOnUiThread. Shared preferences under bingoPrefs act as the
 * cache between download, display and save. The answersChosen map, keyed by question id, links the
 * downloaded answers, the answer dialogs, the row labels and the uploaded answer string.
 */
package com.braridex.bingo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.braridex.bingo.logger.logThis;
import com.braridex.bingo.managers.ImageManager;
import com.braridex.bingo.objclasses.CustomAnswer;
import com.braridex.bingo.objclasses.CustomQuestion;
import com.braridex.bingo.utils.PrefUtils;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsTab extends Activity implements
		View.OnClickListener {
	
	String downloadedUsername = "";
	String downloadedEmail = "";
	String downloadedFirstName = "";
	String downloadedLastName = "";
	String downloadedGender = "";
	String downloadedBirthday = "";

	/**
	 * Modal spinners: activitySpinner covers the save, activitySpinner2 the push-id upload,
	 * activitySpinner3 the account download and customSpinner the question download; each is
	 * dismissed only if it is still showing.
	 */
	private ProgressDialog activitySpinner, activitySpinner2,
			activitySpinner3, customSpinner;

	/**
	 * Holds the push registration id from registerForPush, empty until the GCM library has one
	 * stored; succeeded turns true once the server accepts that id.
	 */
	public String regid = "";
	public boolean succeeded = false;

	/**
	 * The date field that the picker listener writes into; selectDate sets it, so the picker has
	 * to be opened through selectDate.
	 */
	private EditText et;
	/**
	 * Birthday parts sent on save as year-month-day, with day and month zero-padded to two digits;
	 * they come either from splitting the downloaded birthday or from the date picker.
	 */
	String birthdayUploadDay, birthdayUploadMonth, birthdayUploadYear;
	private int day, month, year;
	private Calendar cal;

	TextView usernamefield, emailfield, firstnamefield, lastnamefield;
	String userid;

	/**
	 * False shows the settings list layout and true the account form; view lookups in this class
	 * assume the layout that matches the flag, so change it only together with switchViews.
	 */
	public boolean secondView = false;

	/**
	 * Row labels for the three settings tables; each label is also the row tag that onClick
	 * dispatches on, so renaming one requires the same change there.
	 */
	ArrayList<String> informationAL = new ArrayList<String>();
	ArrayList<String> settingsAL = new ArrayList<String>();
	ArrayList<String> shareAL = new ArrayList<String>();
	
	HashMap<String,String> myMap = new HashMap<String,String>();

	LinearLayout settingsTabLL, myAccountLL;

	/**
	 * Questions downloaded by makeCustomQuestionsCall; their question text doubles as the row tag,
	 * which is how onClick finds the question a tapped row belongs to.
	 */
	ArrayList<CustomQuestion> customQuestionsAL = new ArrayList<CustomQuestion>();

	String dynamicEmailSubject;
	String dynamicMessage;

	int genderUpload;
	
	/**
	 * The parent's tab host; this activity runs as a tab, so getParent must be the hosting
	 * activity holding android.R.id.tabhost.
	 */
	private TabHost tabs;
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingstab);

		// Showing and at once dismissing leaves activitySpinner non-null, so stopSpinner can call
		// isShowing before any save has run.
		activitySpinner = ProgressDialog.show(this, null, "Saving Changes",
				true, false);

		if (activitySpinner.isShowing()) {
			activitySpinner.dismiss();
		}
		
		// Starts with no chosen answers; the account download refills the map.
		answersChosen.clear();
		
		// Each tab's click listener is replaced so that leaving this tab can first ask whether to
		// save the account form.
		tabs = (TabHost) getParent().findViewById(android.R.id.tabhost);
		final int size = tabs.getTabWidget().getChildCount();
		for (int i = 0; i < size; ++i) {
		    final int clickedTab = i; // Must be final to access
		    tabs.getTabWidget().getChildAt(i).setOnClickListener(new View.OnClickListener() {
		    	@Override
		        public void onClick(View v) {
		    		int currentTab = tabs.getCurrentTab();
		    		// Only leaving tab index 3 while the account form is up asks to save; leaving
		    		// from the settings list switches at once, and tapping the current tab does
		    		// nothing.
		    		if (currentTab == 3 && clickedTab != 3) {
		    			if (secondView) {
		    		        InputMethodManager inputManager =
		    		                (InputMethodManager)SettingsTab.this.getSystemService(
		    		                Context.INPUT_METHOD_SERVICE);
		    		         	// getCurrentFocus() is null when no view holds focus, and then no
		    		         	// keyboard is up to hide.
		    		         	if (getCurrentFocus() != null)
		    		         	inputManager.hideSoftInputFromWindow(
		    		         	getCurrentFocus().getWindowToken(),
		    		                InputMethodManager.HIDE_NOT_ALWAYS);
			    		    // No discards the edits by returning to the settings list before
			    		    // switching tabs. Yes starts the save thread and switches tabs
			    		    // immediately, without waiting for the save to finish.
			    		    new AlertDialog.Builder(SettingsTab.this)
							.setTitle("Save Changes?")
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
				    		        backButtonPressedAfterSaveChangesExecutes();
				    		        tabs.setCurrentTab(clickedTab);
								}
							})
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
				    		        saveChangesButtonClicked(null);
				    		        tabs.setCurrentTab(clickedTab);
								}
							}).create().show();
		    			} else {
		    				tabs.setCurrentTab(clickedTab);
		    			}
		    		} else if (currentTab != clickedTab) {
		    			tabs.setCurrentTab(clickedTab);
		    		}
		        }
		    });
		}
	}

	public void makeUserCall() {

	}

	public void makeUserChangeOnScreen() {

	}

	/**
	 * Opens the birthday picker prefilled with today's day and month but the year 1990, through
	 * the activity-managed dialog with id 0.
	 */
	public void selectDate(View v) {
		et = (EditText) findViewById(R.id.editText1);
		cal = Calendar.getInstance();
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH);
		year = 1990;
		showDialog(0);
	}

	/**
	 * Builds the picker for dialog id 0 from the current year, month and day; a managed dialog is
	 * created only on its first showDialog, and the activity reuses it after that.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		return new DatePickerDialog(this, datePickerListener, year, month, day);
	}

	private DatePickerListener datePickerListener = new DatePickerListener();

	private class DatePickerListener implements DatePickerDialog.OnDateSetListener {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// DatePicker months are 0-based, hence the +1. For example, a selection of (1990, 0,
			// 5) shows "1/5/1990" and sets the upload parts to "1990", "01", "05", two digits as
			// the download gives them.
			et.setText(new StringBuilder().append(selectedMonth + 1)
					.append("/").append(selectedDay).append("/")
					.append(selectedYear));
			birthdayUploadDay = (selectedDay < 10 ? "0" : "") + selectedDay;
			// selectedMonth below 9 means a shown month below 10, so 8 becomes "09" while 9
			// becomes "10".
			birthdayUploadMonth = (selectedMonth < 9 ? "0" : "") + (selectedMonth + 1);
			birthdayUploadYear = String.valueOf(selectedYear);
		}
	}

	/**
	 * Sets up the account form. It starts the background download first, then binds the four text
	 * fields in the same UI-thread pass, so they exist before the download's posted field refresh
	 * can run. Cached preference values are shown at once. customSpinner is created unshown so
	 * that makeCustomQuestionsCall can test isShowing before the question download starts.
	 */
	public void setMyAccountLayout() {

		getUserDataCall();
		
		logThis.log(this, "Static Email Subject: "+dynamicEmailSubject);
		logThis.log(this, "Static Message: "+dynamicMessage);

		usernamefield = (TextView) findViewById(R.id.settings_username);
		emailfield = (TextView) findViewById(R.id.settings_email);
		firstnamefield = (TextView) findViewById(R.id.settings_firstname);
		lastnamefield = (TextView) findViewById(R.id.settings_lastname);
		SharedPreferences myPrefs = this.getBaseContext()
				.getSharedPreferences("bingoPrefs", 0);

		showUserInformationInFields();
		setTextColor();
		setMyBackgroundImage();
		customSpinner = new ProgressDialog(this);
		makeCustomQuestionsCall();
	}
	
	/**
	 * Builds the default share subject from the app name and a message ending in a link. With an
	 * empty id, venue id 34 gets a fixed link and any other id gets a link carrying that id as
	 * afid; a non-empty id also gets the afid link. onResume may replace the message with a saved
	 * one.
	 */
	public void getStaticShareStrings(String thisAppID){
		dynamicEmailSubject = PrefUtils.getAppName(this);
		dynamicMessage = "Hey,\n\nCheck this app out:\n";
		if (thisAppID.equals("") || thisAppID == null) {
			if (PrefUtils.getStaticVenueId(this).equals("34")) {
				dynamicMessage += "http://www.venue-app.example";
			} else {
				dynamicMessage += "http://link.share-portal.example/link.php?afid=" + PrefUtils.getStaticVenueId(this);
			}
		} else {
			dynamicMessage += "http://link.share-portal.example/link.php?afid=" + PrefUtils.getStaticVenueId(this);
		}
		logThis.log(this, "Static Email Subject: "+dynamicEmailSubject);
		logThis.log(this, "Static Message: "+dynamicMessage);
	}
	
	public void setTextColor(){
		
	}

	/**
	 * On the settings list, back asks to confirm the exit and only then runs the default back
	 * handling. On the account form it asks to save, and both answers return to the list, Yes only
	 * after the save thread ends.
	 */
	public void onBackPressed() {
		logThis.log(this, "Second View: " + String.valueOf(secondView));
		if (!secondView) {
			new AlertDialog.Builder(this)
					.setTitle("Really Exit?")
					.setMessage("Are you sure you want to exit?")
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface arg0,
										int arg1) {
									SettingsTab.super
											.onBackPressed();
								}
							}).create().show();
		} else {
		    new AlertDialog.Builder(this)
			.setTitle("Save Changes?")
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	    		        backButtonPressedAfterSaveChangesExecutes();
				}
			})
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	    		        saveChangesButtonClicked(null);
				}
			}).create().show();
		}
	}

	/**
	 * Discards form edits by returning to the settings list; nothing is written, since preferences
	 * change only on a successful save or download.
	 */
	public void backButtonPressedAfterSaveChangesExecutes() {
		secondView = false;
		switchViews();
	}

	/**
	 * Swaps the layout in place rather than starting a new activity. The list layout is rebuilt by
	 * calling onResume directly, which reloads the share strings and repopulates the tables. The
	 * form layout is rebuilt by setMyAccountLayout, which downloads again.
	 */
	public void switchViews() {
		if (secondView) {
			setContentView(R.layout.myaccount);
			setMyAccountLayout();
		} else {
			setContentView(R.layout.settingstab);
			onResume();
		}
	}

	/**
	 * Runs on every resume and on each switch back to the list. The share message stays the
	 * default unless sms_message holds text other than empty or a single space. Every <uid> in the
	 * message is then replaced by the saved user_id, which must be stored by this point. Example:
	 * a saved "Play with me <uid>" and user id 42 give "Play with me 42".
	 */
	@Override
	public void onResume() {
		super.onResume();

		String thisAppID = PrefUtils.getStaticVenueId(this);
		getStaticShareStrings(thisAppID);

		SharedPreferences preferences = this.getBaseContext()
				.getSharedPreferences("bingoPrefs", 0);
		userid = preferences.getString("user_id", null);
		String fromSaved = preferences.getString("sms_message", "");
		
		logThis.log(this, "From Saved: "+fromSaved);
		
		logThis.log(this, "Before Preferences: "+dynamicMessage);
		if (!fromSaved.equals("") && fromSaved != null && !fromSaved.equals(" ")){
			dynamicMessage = fromSaved;
		}
		logThis.log(this, "Dynamic Message (onResume): "+dynamicMessage);

		dynamicMessage = dynamicMessage.replaceAll("<uid>", userid);
		logThis.log(this, "Dynamic Message (onResume - after replace): "+dynamicMessage);

		if (!secondView) {
			setMyBackgroundImage();
			initializeListAndMap();
			makeLayoutChanges();
		} else {
			setMyAccountLayout();
		}
	}
	
	/**
	 * Clears before adding so that repeated resumes do not duplicate rows; the order of the adds
	 * is the order of the rows on screen.
	 */
	public void initializeListAndMap(){
        informationAL.clear();
        informationAL.add("Contact Us");
        informationAL.add("How to Play");
        informationAL.add("Terms of Service");

        settingsAL.clear();
        settingsAL.add("My Account");
        settingsAL.add("Push Notifications");

        shareAL.clear();
        shareAL.add("Rate this App");
        shareAL.add("Share via Email");
        shareAL.add("Share via Text Message");		
	}

	public void makeLayoutChanges() {
		populateThisTable(R.id.informationTL, informationAL);
		populateThisTable(R.id.settingsTL, settingsAL);
		populateThisTable(R.id.shareTL, shareAL);
	}

	/**
	 * Rebuilds one table from scratch, with one row per label. Rows are tagged with their label
	 * and share this activity as click listener, so onClick routes each tap by its text.
	 */
	public void populateThisTable(int thisTableLayout, ArrayList<String> thisArray){
		TableLayout tl1 = (TableLayout) findViewById(thisTableLayout);
		tl1.removeAllViews();
	
		for (int position = 0; position < thisArray.size(); position++){
			TableRow tr1 = (TableRow) LayoutInflater.from(this)
					.inflate(R.layout.attrib_row, null);
			
			// Only the first row gets a 3-pixel top divider (view2); every row gets a 3-pixel
			// bottom divider (view1), so the lines between rows come from view1 alone.
			if (position == 0) {
				View view2 = tr1.findViewById(R.id.view2);
				android.view.ViewGroup.LayoutParams params1 = view2
						.getLayoutParams();
				params1.height = 3;
			}

			View view1 = tr1.findViewById(R.id.view1);
			android.view.ViewGroup.LayoutParams params1 = view1
					.getLayoutParams();
			params1.height = 3;
	
			ImageView arrow = (ImageView) tr1
					.findViewById(R.id.imageView1);
			arrow.setImageResource(R.drawable.gamestab_arrow);
	
			TextView label = (TextView) tr1
					.findViewById(R.id.label1);
			label.setTextColor(ImageManager.colorToUse);
			label.setText(thisArray.get(position));
	
			tr1.setTag(thisArray.get(position));
			tr1.setOnClickListener(this);
			// Highlights the row while a finger is down and restores the resting color on release,
			// cancel or an outside touch; returning false leaves the event unconsumed, so the
			// click listener still fires.
			tr1.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_UP:
						v.setBackgroundColor(Color.parseColor("#2b2c2b"));
						v.invalidate();
						break;
					default:
						v.setBackgroundColor(Color.parseColor("#0a9d0a"));
						v.invalidate();
						break;
					}
					return false;
				}
			});
	
			tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));
			tl1.addView(tr1);
	
		}
	}

	/**
	 * Looks up the root layout of whichever screen is showing, chosen by secondView.
	 */
	public void setMyBackgroundImage() {
		SharedPreferences myPrefs = this.getBaseContext()
				.getSharedPreferences("bingoPrefs", 0);
		String savedURL = myPrefs.getString("venue_bg", null);
		if (!secondView) {
			settingsTabLL = (LinearLayout) findViewById(R.id.SettingsTabLinearLayout);
		} else if (secondView) {
			myAccountLL = (LinearLayout) findViewById(R.id.myaccountLL);
		}
	}

	/**
	 * The terms, how-to and contact screens all open SettingsWebView, told which page to show by
	 * urlid 1, 2 or 3 and given a title; request code 0 has no branch in onActivityResult.
	 */
	public void tosButtonClicked(View v) {
		Intent myIntent = new Intent(this, SettingsWebView.class);
		myIntent.putExtra("urlid", 1);
		myIntent.putExtra("title", "Terms of Service");
		startActivityForResult(myIntent, 0);
	}

	public void htpButtonClicked(View v) {
		Intent myIntent = new Intent(this, SettingsWebView.class);
		myIntent.putExtra("urlid", 2);
		myIntent.putExtra("title", "How to Play");
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Opens a chooser for any app that accepts the send intent, with the current share subject and
	 * message, so the text includes any saved message and the user id substituted in onResume.
	 */
	public void shareViaEmailClick(View v) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				dynamicEmailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				dynamicMessage);

		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	public void shareViaTextMessageClick(View v) {
		readcontact();
	}

	/**
	 * Tries the store app through a market link first; if no activity can handle it, startActivity
	 * throws ActivityNotFoundException and the same details page opens as a web link.
	 */
	public void rateThisApp() {
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ getPackageName())));
		}
	}

	/**
	 * Starts a phone-number pick with request code 2, which onActivityResult matches to open the
	 * text dialog.
	 */
	public void readcontact() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK,
					Contacts.Phones.CONTENT_URI);
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick with code 2 is handled, and a cancelled pick does nothing. Only
		// the first row of the picked entry is read, for its name and number.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case (2):
				if (resultCode == Activity.RESULT_OK) {
					Uri contactData = data.getData();
					Cursor c = managedQuery(contactData, null, null, null, null);
					startManagingCursor(c);
					if (c.moveToFirst()) {
						String name = c.getString(c
								.getColumnIndexOrThrow(Contacts.Phones.NAME));
						String number = c.getString(c
								.getColumnIndexOrThrow(Contacts.Phones.NUMBER));
						showDialogForSMS(name, number);
					}
				}
				break;
			}
		}
	}

	/**
	 * Shows an editable number and message. A number is accepted only if it is non-empty and at
	 * least 9 characters long, so an 8-character entry is refused while any 9 characters pass. A
	 * refused number shows a toast, and the dialog still closes.
	 */
	public void showDialogForSMS(String name, String number) {
		LayoutInflater inflator = LayoutInflater
				.from(getApplicationContext());
		// assigning the alertdialog layout to a view object
		final View alertView = inflator.inflate(R.layout.textmessage_dialog,
				null);

		/*
		 * Find views on the alertDialog and configure their values
		 */
		EditText numberET = (EditText) alertView.findViewById(R.id.editText1);
		EditText messageET = (EditText) alertView.findViewById(R.id.editText2);
		numberET.setText(number);
		// The message box is prefilled, and the send button sends it as the user left it.
		messageET.setText(dynamicMessage);

		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsTab.this);
		builder.setTitle("Share via Message (SMS)")
				.setView(alertView)
				.setPositiveButton("Send SMS",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								EditText et = (EditText) alertView
										.findViewById(R.id.editText1);
								String phoneNumber = et.getText().toString();
								if (phoneNumber.equals("")) {
									Toast.makeText(
											getApplicationContext(),
											"Please enter a valid 9-digit phone number.",
											Toast.LENGTH_LONG).show();
								} else {
									if (phoneNumber.length() < 9) {
										Toast.makeText(
												getApplicationContext(),
												"Please enter a valid 9-digit phone number.",
												Toast.LENGTH_LONG).show();
									} else {
										// Send and delivery outcomes are broadcast as intents with
										// these actions; both pending intents use request code 0
										// and no flags.
										String SENT = "SMS_SENT";
										String DELIVERED = "SMS_DELIVERED";

										PendingIntent sentPI = PendingIntent
												.getBroadcast(
														getApplicationContext(),
														0, new Intent(SENT), 0);

										PendingIntent deliveredPI = PendingIntent
												.getBroadcast(
														getApplicationContext(),
														0,
														new Intent(DELIVERED),
														0);

										SmsManager sms = SmsManager
												.getDefault();
										EditText message = (EditText) alertView
												.findViewById(R.id.editText2);
										// Sends a single part; the null service-center address
										// makes SmsManager use the default one.
										sms.sendTextMessage(phoneNumber, null,
												message.getText().toString(), sentPI,
												deliveredPI);
									}
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Validates the email locally, then uploads in two server steps on a background thread: a
	 * username check, then the full update. The email must have letters, digits or ._%+- before
	 * the @, a domain, a dot and 2 to 4 letters. A top-level part of 5 letters, or none at all, is
	 * refused with a toast and nothing is sent.
	 */
	public void saveChangesButtonClicked(View v) {
		Pattern pattern = Pattern
				.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
		String tvemail = emailfield.getText().toString();
		Matcher matcher = pattern.matcher(tvemail);
		if (matcher.matches() == false) {
			Toast.makeText(getApplicationContext(),
					"Invalid Email Address. Please Try Again.",
					Toast.LENGTH_LONG).show();
		} else {
			// Push registration runs first and independently; its result does not gate the save.
			gcmRelatedCalls();

			activitySpinner = ProgressDialog.show(this, null, "Saving Changes",
					true, false);

			Thread thread = new Thread() {
				@Override
				public void run() {

					try {
						String tvusername = usernamefield.getText().toString();

						JSONHelper JSON = new JSONHelper();
						JSONArray usernameRootArray = JSON.getJSON(
								SettingsTab.this, "q=upunm&unm="
										+ tvusername);

						// A failed username response is not treated as a rejection: the loop is
						// skipped and the update below is still sent. Any of NO, EXISTS, INVALID
						// or EMPTY stops the save with a toast.
						if (!JSON.JSONFailed(usernameRootArray)) {

							int usernameCount = usernameRootArray.length();
							for (int i = 0; i < usernameCount; i++) {

								JSONObject usernameObj = usernameRootArray
										.getJSONObject(i);
								String response = usernameObj
										.getString("response");
								if (response.equals("NO")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"That Username Already Exists. Your Changes Have Not Been Saved.",
													Toast.LENGTH_LONG).show();
										}
									});

									if (activitySpinner.isShowing()) {
										activitySpinner.dismiss();
									}

									// Returning still runs the finally block below, so the screen
									// goes back to the settings list even when the username is
									// refused. The spinner is dismissed here because the
									// stopSpinner step after the finally block is skipped.
									return;
								}

								if (response.equals("EXISTS")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"That Username Already Exists. Your Changes Have Not Been Saved.",
													Toast.LENGTH_LONG).show();
										}
									});

									if (activitySpinner.isShowing()) {
										activitySpinner.dismiss();
									}

									return;
								}

								if (response.equals("INVALID")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Username Cannot Contain Spaces or Special Characters. Your Changes Have Not Been Saved.",
													Toast.LENGTH_LONG).show();
										}
									});

									if (activitySpinner.isShowing()) {
										activitySpinner.dismiss();
									}

									return;
								}

								if (response.equals("EMPTY")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Please Enter a Username",
													Toast.LENGTH_LONG).show();
										}
									});

									if (activitySpinner.isShowing()) {
										activitySpinner.dismiss();
									}

									return;
								}

							}
						}
						// Gender code sent as sex: 1 for radio0, 2 for radio1, and 0 when neither
						// is checked.
						RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup1);
						int checked = 0;
						if (group.getCheckedRadioButtonId() == R.id.radio0) {
							checked = 1;
						} else if (group.getCheckedRadioButtonId() == R.id.radio1) {
							checked = 2;
						}
						
						// Joined as year-month-day from the parts set by the download or the
						// picker; "1990", "01" and "05" give "1990-01-05".
						String bday = birthdayUploadYear+"-"+birthdayUploadMonth+"-"+birthdayUploadDay;
						
						// The afqs value is each chosen answer id followed by a dash, with no
						// question ids. Answers {3→7, 5→12} give "7-12-" or "12-7-", since HashMap
						// order is unspecified.
						String answer = "";
						Set<Entry<Integer, Integer>> answerSet = answersChosen.entrySet();
						Iterator<Entry<Integer, Integer>> it = answerSet.iterator();
						while (it.hasNext()) {
							Map.Entry<Integer,Integer> pairs = it.next();
							answer += pairs.getValue() + "-";
						} 

						JSONArray rootArrayEvents = JSON
								.getJSON(SettingsTab.this, "q=updateu&unm="
										+ usernamefield.getText()
												.toString() + "&e="
										+ emailfield.getText().toString()
										+ "&f="
										+ firstnamefield.getText()
												.toString()
										+ "&l="
										+ lastnamefield.getText()
												.toString() + "&sex="
										+ checked + "&bday=" + bday + "&afqs="
										+ answer);

						if (!JSON.JSONFailed(rootArrayEvents)) {
							int lenEventData = rootArrayEvents.length();

							for (int i = 0; i < lenEventData; i++) {
								JSONObject objEvent = rootArrayEvents
										.getJSONObject(i);

								String response = objEvent
										.getString("response");

								// Any response other than NO counts as success, and only then are
								// the sent values cached in preferences for
								// showUserInformationInFields.
								if (response.equals("NO")) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Could Not Save. Please Try Again.",
													Toast.LENGTH_LONG).show();
										}
									});
								} else {

									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Your Changes Have Been Saved",
													Toast.LENGTH_LONG).show();
										}
									});

									String tvemail = emailfield.getText()
											.toString();
									String tvfirstname = firstnamefield
											.getText().toString();
									String tvlastname = lastnamefield.getText()
											.toString();

									RadioGroup myG = (RadioGroup) findViewById(R.id.radioGroup1);
									int r = myG.getCheckedRadioButtonId();
									int thisR;
									// Maps the checked button to the same 0, 1, 2 codes as the
									// upload; getCheckedRadioButtonId returns -1 when no button is
									// checked.
									if (r == -1) {
										thisR = 0;
									} else if (r == R.id.radio0) {
										thisR = 1;
									} else {
										thisR = 2;
									}

									SharedPreferences myPrefs = getBaseContext()
											.getSharedPreferences(
													"bingoPrefs",
													0);
									SharedPreferences.Editor prefsEditor = myPrefs
											.edit();

									if (tvusername != null) {
										prefsEditor.putString("username",
												tvusername);
									}

									if (tvemail != null) {
										prefsEditor.putString("email", tvemail);
									}

									if (tvfirstname != null) {
										prefsEditor.putString("firstname",
												tvfirstname);
									}

									if (tvlastname != null) {
										prefsEditor.putString("lastname",
												tvlastname);
									}

									// Stored as sent (yyyy-mm-dd), as the download stores it;
									// showUserInformationInFields shows it as mm/dd/yyyy.
									prefsEditor.putString("birthday", bday);

									prefsEditor.putInt("gender", thisR);

									// commit writes to disk synchronously; here that happens on
									// the worker thread, not the UI thread.
									prefsEditor.commit();
								}
							}
						} else {
							// A failed update response leaves preferences untouched and shows the
							// failure toast.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getApplicationContext(),
											"Could Not Save. Please Try Again",
											Toast.LENGTH_LONG).show();
								}
							});
						}
					} catch (final Exception e) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(),
										"Could Not Save. Please Try Again",
										Toast.LENGTH_LONG).show();
							}
						});
					}

					finally {
						// Posted whether the save succeeded, failed or threw; it returns to the
						// settings list, which clears secondView and rebuilds the list.
						runOnUiThread(new Runnable() {
							public void run() {
								backButtonPressedAfterSaveChangesExecutes();
							}
						});
					}

					// Reached only when the thread did not return early, because the early returns
					// dismiss the spinner themselves.
					runOnUiThread(new Runnable() {
						public void run() {
							stopSpinner();
						}
					});
				}
			};

			thread.start();
		}

	}

	/**
	 * Returns the stored registration id, or an empty string after starting registration when none
	 * is stored yet. Registration completes asynchronously, so the id becomes available only on a
	 * later call. checkDevice and checkManifest throw if the device or the manifest cannot use
	 * GCM.
	 */
	private String registerForPush() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String REG_ID = GCMRegistrar.getRegistrationId(this);
		if (REG_ID.equals("")) {
			Log.i("TEMP", getResources().getString(R.string.gcmid));
			GCMRegistrar.register(this, getResources()
					.getString(R.string.gcmid));

		} else {
			System.out.println(REG_ID);

		}
		return REG_ID;

	}

	/**
	 * Uploads a non-empty push id through an updateu query with apns; an empty id does nothing.
	 * This spinner can be cancelled by the user, unlike the others.
	 */
	public void gcmRelatedCalls() {
		regid = registerForPush();
		if (regid.equals("") || regid == null) {
		} else {

			activitySpinner2 = ProgressDialog.show(this, null,
					"Registering Push Notifications...", true, true);

			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						JSONHelper JSON = new JSONHelper();

						JSONArray rootArrayEvents = JSON.getJSON(
								SettingsTab.this, "q=updateu&apns=" + regid);

						// succeeded is set only on a non-failed response; the spinner is dismissed
						// on every path, and the finally block repeats the dismissal.
						if (!JSON.JSONFailed(rootArrayEvents)) {
							succeeded = true;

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
					}

					finally {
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
	 * Downloads the account for the saved user id, caches each field in preferences, rebuilds
	 * answersChosen from the ans list and splits the birthday into upload parts. The finally block
	 * posts showUserInformationInFields, so cached values are shown even if the download fails.
	 */
	public void getUserDataCall() {
		activitySpinner3 = ProgressDialog.show(this, null,
				"Downloading User Information...", true, false);

		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					JSONHelper JSON = new JSONHelper();

					JSONArray rootArrayEvents = JSON.getJSON(SettingsTab.this,
							"q=getu&uid=" + userid);
					
					logThis.log(SettingsTab.this, "My Account Information: "+rootArrayEvents.toString());

					if (!JSON.JSONFailed(rootArrayEvents)) {
						int lenEventData = rootArrayEvents.length();
						logThis.log(SettingsTab.this, "Len Event Data: "+String.valueOf(lenEventData));

						for (int i = 0; i < lenEventData; i++) {
							JSONObject objEvent = rootArrayEvents
									.getJSONObject(i);

							String em;
							// A missing field is cached as a single space rather than removed, so
							// the form shows a blank-looking value; gender defaults to 0.
							if (objEvent.has("em")) {
								em = objEvent.getString("em");
							} else {
								em = " ";
							}
							
							String fnm;
							if (objEvent.has("fnm")) {
								fnm = objEvent.getString("fnm");
							} else {
								fnm = " ";
							}
							
							String lnm;
							if (objEvent.has("lnm")) {
								lnm = objEvent.getString("lnm");
							} else {
								lnm = " ";
							}
							
							String unm;
							if (objEvent.has("unm")) {
								unm = objEvent.getString("unm");
							} else {
								unm = " ";
							}
							
							String sex;
							if (objEvent.has("sex")) {
								sex = objEvent.getString("sex");
							} else {
								// 0, the code for no gender chosen
								sex = "0";
							}
							
							String bday;
							if (objEvent.has("bday")) {
								bday = objEvent.getString("bday");
							} else {
								bday = " ";
							}
							
							JSONArray ans;
							if (objEvent.has("ans")) {
								ans = objEvent.getJSONArray("ans");
							} else {
								ans = new JSONArray();
							}
							logThis.log(SettingsTab.this, "Answers: "+ans.toString());

							SharedPreferences myPrefs = getBaseContext()
									.getSharedPreferences(
											"bingoPrefs", 0);
							SharedPreferences.Editor prefsEditor = myPrefs
									.edit();

							if (unm != null) {
								prefsEditor.putString("username", unm);
							}

							if (em != null) {
								prefsEditor.putString("email", em);
							}

							if (fnm != null) {
								prefsEditor.putString("firstname", fnm);
							}

							if (lnm != null) {
								prefsEditor.putString("lastname", lnm);
							}
							
							if (bday != null) {
								prefsEditor.putString("birthday", bday);
							}

							if (sex != null) {
								// Integer.valueOf throws on a non-numeric sex value, which lands
								// in the catch before anything is committed.
								prefsEditor.putInt("gender", Integer.valueOf(sex));
							}							
							
							if (!(ans == null)) {
								if (!(ans.length() == 0)) {
									for (int j = 0; j < ans.length(); j++) {
										JSONObject thisObj = ans.getJSONObject(j);
										// Each answer entry pairs a question id with an answer id,
										// both as strings; a second entry for the same qid
										// overwrites the first.
										answersChosen.put(Integer.valueOf(thisObj.getString("qid")), Integer.valueOf(thisObj.getString("aid")));
									}
								}
							}
							
							String answer = "";
							Set<Entry<Integer, Integer>> answerSet = answersChosen.entrySet();
							Iterator<Entry<Integer, Integer>> it = answerSet.iterator();
							while (it.hasNext()) {
								Map.Entry<Integer,Integer> pairs = it.next();
								answer += pairs.getKey() + "-" + pairs.getValue() + "; ";
							} 
							
							String after = String.valueOf(answersChosen.size());
							logThis.log(SettingsTab.this, "Answers Downloaded: "+answer);
							logThis.log(SettingsTab.this, "Afer: "+after);

							// Committed before the birthday split, so the cached fields persist
							// even when the birthday lacks three dash-separated parts and the
							// indexing below throws into the catch.
							prefsEditor.commit();
							
							// For "1990-01-05" the parts are "1990", "01" and "05", already in the
							// padded form that saveChangesButtonClicked sends.
							String[] parts = bday.split("-");
							birthdayUploadYear = parts[0]; 
							birthdayUploadMonth = parts[1];
							birthdayUploadDay = parts[2];

							String temp  = birthdayUploadYear+"-"+birthdayUploadMonth+"-"+birthdayUploadDay;
							logThis.log(SettingsTab.this, "Temp: "+temp);
						}
					}
				} catch (Exception e) {
					logThis.log(SettingsTab.this, "Server Error");
					logThis.log(SettingsTab.this, "Exception: "+e.getMessage());
				}

				finally {
					runOnUiThread(new Runnable() {
						public void run() {
							showUserInformationInFields();
						}
					});
				}

				// Posted after the field refresh, so both run on the UI thread in that order.
				runOnUiThread(new Runnable() {
					public void run() {
						if (activitySpinner3.isShowing()) {
							activitySpinner3.dismiss();
						}
					}
				});
			}
		};

		// Cleared on the UI thread before the worker starts, so downloaded answers replace earlier
		// ones rather than merge with them.
		answersChosen.clear();
		thread.start();
	}

	/**
	 * Fills the form from preferences only, never from the network, so it shows whatever the last
	 * download or save cached. Gender code 0 clears both buttons, 1 checks radio0, and any other
	 * value checks radio1.
	 */
	public void showUserInformationInFields() {
		SharedPreferences preferences = this.getBaseContext()
				.getSharedPreferences("bingoPrefs", 0);
		userid = preferences.getString("user_id", null);
		String username = preferences.getString("username", null);
		String email = preferences.getString("email", null);
		String firstname = preferences.getString("firstname", null);
		String lastname = preferences.getString("lastname", null);
		int gender = preferences.getInt("gender", 0);
		String birthday = preferences.getString("birthday", null);

		usernamefield.setText(username);
		emailfield.setText(email);
		firstnamefield.setText(firstname);
		lastnamefield.setText(lastname);

		RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup1);
		if (gender == 0) {
			group.clearCheck();
		} else if (gender == 1) {
			((RadioButton) findViewById(R.id.radio0)).setChecked(true);
		} else {
			((RadioButton) findViewById(R.id.radio1)).setChecked(true);
		}

		EditText et = (EditText) findViewById(R.id.editText1);

		logThis.log(this, "Birthday: \"" + birthday + "\"");
		// A missing, empty or all-zero date leaves the field as it was.
		if (birthday != null && !birthday.equals("") && !birthday.equals("0000-00-00")) {

			logThis.log(this, "Setting Birthday Text");
			// yyyy-mm-dd is shown as mm/dd/yyyy
			if (birthday.length() == 10) {
				// Example: "1990-01-05" becomes "01/05/1990"; a value of any other length is shown
				// unchanged.
				birthday = birthday.substring(5, 7) + "/" + birthday.substring(8, 10) + "/" + birthday.substring(0, 4);
			}
			et.setText(birthday);
		}

	}

	/**
	 * Relies on activitySpinner being non-null, which onCreate ensures by creating it.
	 */
	public void stopSpinner() {
		if (activitySpinner.isShowing()) {
			activitySpinner.dismiss();
		}
	}

	/**
	 * customSpinner is first created in setMyAccountLayout, so this relies on the account form
	 * having been opened.
	 */
	public void stopCustomSpinner() {
		if (customSpinner.isShowing()) {
			customSpinner.dismiss();
		}
	}

	public void contactUsClicked() {
		Intent myIntent = new Intent(this, SettingsWebView.class);
		myIntent.putExtra("urlid", 3);
		myIntent.putExtra("title", "Contact Us");
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Routes taps by row tag. Question text is checked first, so a question whose text equals a
	 * fixed label such as "Contact Us" opens its answer dialog instead. For a question, the dialog
	 * preselects the stored answer's position, or -1 for none. Picking an answer stores its qid
	 * with the answer id, redraws the rows and closes the dialog.
	 */
	public void onClick(View v) {
		String thisTag = (String) v.getTag();
		
		if (doesStringMatch(thisTag)) {
			
			String[] items;
			int thisIndex = 0;
			// There is no break, so when question texts repeat the last match wins.
			for (int i = 0; i < customQuestionsAL.size(); i++) {
				if (thisTag.equals(customQuestionsAL.get(i).getQtxt())){
					thisIndex = i;
				}
			}
			
			items = customQuestionsAL.get(thisIndex).getCustomAnswersTXTStringArray();
			String[] items2 = customQuestionsAL.get(thisIndex).getCustomAnswersIDStringArray();
			for (int n=0; n < items2.length; n++){
				logThis.log(this, items2[n]);
			}
			
			int questionID = Integer.valueOf(customQuestionsAL.get(thisIndex).getQid());
			logThis.log(this, "Question ID: "+questionID);
			boolean doesItContain = answersChosen.containsKey(questionID);
			logThis.log(this, "Does it contain Key: "+doesItContain);
			logThis.log(this, "Answer ID: "+String.valueOf(answersChosen.get(questionID)));
			int finalIndex = -1;
			String finalTitle;
			if (doesItContain) {
				for (int t=0;t<items2.length;t++){
					// Compares answer ids as strings against the stored id; a stored 11 matches
					// "11" at index 1 of ["10","11"], giving finalIndex 1.
					if (items2[t].equals(String.valueOf(answersChosen.get(questionID)))){
						finalIndex = t;
					}
				}
				logThis.log(this, "Final Index: "+finalIndex);
				finalTitle = customQuestionsAL.get(thisIndex).getQtxt();
			}
			else{
				finalTitle = customQuestionsAL.get(thisIndex).getQtxt();
			}
			
			final int thisIndex2 = thisIndex;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(finalTitle)
					.setSingleChoiceItems(items, finalIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							logThis.log(SettingsTab.this, "Item: "+items[which]+" Index: "+which);
			
							int chosenInt = Integer.valueOf(customQuestionsAL.get(thisIndex2).getCustomAnswersIDStringArray()[which]);
			
							answersChosen.put(Integer.valueOf(customQuestionsAL.get(thisIndex2).getQid()), chosenInt);
							logThis.log(SettingsTab.this, "Chosen Int: "+chosenInt);
							
							refreshEventListing();

							dialog.dismiss();
						}
			}); 
			
			AlertDialog alert = builder.create();
			alert.show();
		} else if (thisTag.equals("Contact Us")) {
			contactUsClicked();
		} else if (thisTag.equals("How to Play")) {
			htpButtonClicked(null);
		} else if (thisTag.equals("Terms of Service")) {
			tosButtonClicked(null);
		} else if (thisTag.equals("My Account")) {
			secondView = true;
			switchViews();
		} else if (thisTag.equals("Push Notifications")) {
			comingSoonToast();
		} else if (thisTag.equals("Rate this App")) {
			rateThisApp();
		} else if (thisTag.equals("Share via Email")) {
			shareViaEmailClick(null);
		} else if (thisTag.equals("Share via Text Message")) {
			shareViaTextMessageClick(null);
		} else {
			comingSoonToast();
		}
	}

	/**
	 * Linear scan over the downloaded questions by exact text; an empty list always returns false.
	 */
	public boolean doesStringMatch(String test){
		boolean found = false;
		for (int i = 0; i < customQuestionsAL.size(); i++) {
			if (test.equals(customQuestionsAL.get(i).getQtxt())){
				found = true;
				break;
			}
		}
		return found;
	}
	
	public void comingSoonToast() {
		Toast.makeText(this, "Coming Soon...", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fetches all questions with a getqst query and rebuilds customQuestionsAL. An entry holding a
	 * response key is a status, not a question, and is skipped. The list is cleared and redrawn
	 * before the worker starts, so the placeholder row shows until the finally block redraws with
	 * the downloaded questions.
	 */
	public void makeCustomQuestionsCall() {
		SharedPreferences myPrefs = this.getBaseContext()
				.getSharedPreferences("bingoPrefs", 0);
		String uAFID = myPrefs.getString("affid", null);

		// Reuses the spinner if it is already showing, so repeated calls do not stack dialogs.
		if (!customSpinner.isShowing()) {
			customSpinner = ProgressDialog.show(this, null, "Getting Questions",
					true, false);
		}
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					JSONHelper JSON = new JSONHelper();
					JSONArray questionRootArray = JSON.getJSON(SettingsTab.this, "q=getqst");

					logThis.log(SettingsTab.this, "Questions: "+questionRootArray.toString());
					
					int questionCount = questionRootArray.length();
					for (int i = 0; i < questionCount; i++) {

						JSONObject questionObj = questionRootArray.getJSONObject(i);

						if (!questionObj.has("response")) {

							CustomQuestion question = new CustomQuestion();
							
							question.setQid(questionObj.getString("qid"));
							question.setQtxt(questionObj.getString("qtxt"));

							ArrayList<CustomAnswer> answers = new ArrayList<CustomAnswer>();
							
							// Answers keep server order, which fixes the dialog positions and the
							// index matched in onClick.
							JSONArray ans = questionObj.getJSONArray("ans");
							for (int j = 0; j < ans.length(); j++){
								
								CustomAnswer answer = new CustomAnswer();
								
								JSONObject answerObj = ans.getJSONObject(j);
								
								answer.setAid(answerObj.getString("aid"));
								answer.setAtxt(answerObj.getString("atxt"));
								
								answers.add(answer);
							}
							
							question.setCustomAnswers(answers);
							
							customQuestionsAL.add(question);

						} else {
							String response = questionObj.getString("response");
							if (response.equals("FAILED")) {
								
							}
						}

					}
				} catch (final Exception e) {
					stopCustomSpinner();
				}

				finally {
					runOnUiThread(new Runnable() {
						public void run() {
							stopCustomSpinner();
							refreshEventListing();
						}
					});
				}
			}
		};

		customQuestionsAL.clear();
		refreshEventListing();
		thread.start();
	}

	public void refreshEventListing() {
		makeChangesToCustomQuestions();
	}

	/**
	 * Rebuilds the question table: a single No Questions row when the list is empty, otherwise one
	 * row per question. A row shows the chosen answer text when answersChosen holds its qid, else
	 * the question text. The tag stays the question text so that onClick can find the question.
	 */
	public void makeChangesToCustomQuestions() {
		TableLayout tl1 = (TableLayout) findViewById(R.id.customQuestionsTL);
		tl1.removeAllViews();
		
		if (customQuestionsAL.size() == 0) {
			// A loop of one pass; the placeholder hides the arrow, is set not clickable and gets
			// no click listener.
			for (int position = 0; position < 1; position++) {
				TableRow tr1 = (TableRow) LayoutInflater.from(this)
						.inflate(R.layout.attrib_row, null);
				
				View view1 = tr1.findViewById(R.id.view1);
				android.view.ViewGroup.LayoutParams params1 = view1
						.getLayoutParams();
				params1.height = 3;
				
				View view2 = tr1.findViewById(R.id.view2);
				android.view.ViewGroup.LayoutParams params2 = view2
						.getLayoutParams();
				params2.height = 3;
			    
				TextView label = (TextView) tr1.findViewById(R.id.label1);
				ImageView arrowIV = (ImageView) tr1.findViewById(R.id.imageView1);

				label.setTextColor(ImageManager.colorToUse);
				arrowIV.setVisibility(View.GONE);
				label.setTypeface(null, Typeface.BOLD);
				label.setText("No Questions");

				tr1.setClickable(false);
				tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));
				tl1.addView(tr1);

			}
		}
		
		for (int position = 0; position < customQuestionsAL.size(); position++) {
			
			String[] items;
			items = customQuestionsAL.get(position).getCustomAnswersTXTStringArray();
			String[] items2 = customQuestionsAL.get(position).getCustomAnswersIDStringArray();
			for (int n=0; n < items2.length; n++){
				logThis.log(this, items2[n]);
			}
			
			int questionID = Integer.valueOf(customQuestionsAL.get(position).getQid());
			logThis.log(this, "Question ID: "+questionID);
			boolean doesItContain = answersChosen.containsKey(questionID);
			logThis.log(this, "Does it contain Key: "+doesItContain);
			logThis.log(this, "Answer ID: "+String.valueOf(answersChosen.get(questionID)));
			String finalTitle;
			if (doesItContain) {
				// Starts at 0, so a stored id that is absent from the current answers labels the
				// row with the first answer.
				int finalIndex = 0;
				for (int t=0;t<items2.length;t++){
					if (items2[t].equals(String.valueOf(answersChosen.get(questionID)))){
						finalIndex = t;
					}
				}
				logThis.log(this, "Final Index: "+finalIndex);
				finalTitle = items[finalIndex];
			}
			else{
				finalTitle = customQuestionsAL.get(position).getQtxt();
			}
			
			
			TableRow tr1 = (TableRow) LayoutInflater.from(this)
					.inflate(R.layout.attrib_row, null);

			if (position == 0) {
				View view2 = tr1.findViewById(R.id.view2);
				android.view.ViewGroup.LayoutParams params1 = view2
						.getLayoutParams();
				params1.height = 3;
			}

			View view1 = tr1.findViewById(R.id.view1);
			android.view.ViewGroup.LayoutParams params1 = view1
					.getLayoutParams();
			params1.height = 3;
	
			ImageView arrow = (ImageView) tr1
					.findViewById(R.id.imageView1);
			arrow.setImageResource(R.drawable.gamestab_arrow);
	
			TextView label = (TextView) tr1
					.findViewById(R.id.label1);
			label.setTextColor(ImageManager.colorToUse);
		    
			label.setTypeface(null, Typeface.BOLD);
			
			label.setText(finalTitle);
	
			tr1.setTag(customQuestionsAL.get(position).getQtxt());
			tr1.setOnClickListener(this);
			tr1.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					final int action = event.getAction();
					switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_UP:
						v.setBackgroundColor(Color.parseColor("#2b2c2b"));
						v.invalidate();
						break;
					default:
						v.setBackgroundColor(Color.parseColor("#0a9d0a"));
						v.invalidate();
						break;
					}
					return false;
				}
			});
	
			tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));
			tl1.addView(tr1);
	
		}
	}
	
	/**
	 * Maps question id to chosen answer id; filled by the download, changed by the answer dialogs,
	 * and read for the row labels and for the afqs upload.
	 */
	HashMap<Integer, Integer> answersChosen = new HashMap<Integer, Integer>();
}
