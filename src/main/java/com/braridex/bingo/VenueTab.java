/*
 * Shows the venue stored in shared preferences, fetches the venue list from the server on worker
 * threads, and lets the user pick one; the pick is written back to preferences and applied to the
 * labels, the first tab's title and the background. In onCreate a last known location, if there is
 * one, is delivered to onLocationChanged before the first fetch, so the query carries coordinates;
 * otherwise location updates are requested and only later fetches can use them. The seven parallel
 * lists are shared state: the fetch threads refill them, and venueSelector and venuePicked read
 * them on the UI thread by index. Confirming the exit dialog also sends a push registration id to
 * the server.
 */
package com.braridex.bingo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braridex.bingo.logger.logThis;
import com.braridex.bingo.managers.ImageManager;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also receives location callbacks from the LocationManager it registers with in
 * onCreate.
 */
public class VenueTab extends Activity implements LocationListener {
    
	/**
	 * Index i in each of these seven lists describes the same venue: both fetch methods clear all
	 * seven and append to each in one step, so their lengths stay equal, and venuePicked depends
	 * on that.
	 */
	ArrayList<String> venue_id_array = new ArrayList<String>();
	ArrayList<String> venue_name_array = new ArrayList<String>();
	ArrayList<String> venue_address1_array = new ArrayList<String>();
	ArrayList<String> venue_address2_array = new ArrayList<String>();
	ArrayList<String> venue_sms_array = new ArrayList<String>();
	ArrayList<String> venue_gameDaySpecialsText_array = new ArrayList<String>();
	ArrayList<String> venue_bg = new ArrayList<String>();
    /**
     * Reassigned by every fetch, so a worker that reads this field later may see a newer dialog
     * than the one it opened.
     */
    private ProgressDialog activitySpinner;
    private ProgressDialog activitySpinner2;
    private LocationManager locationManager;
	Context mContext;
    private String provider;
    
    /**
     * Filled by registerForPush; succeeded turns true only when the server accepts the id in
     * gcmRelatedCalls.
     */
    public String regid = "";
    public boolean succeeded = false;
    public String affid = "";
    /**
     * Request used by both venue fetches when they run; starts as "q=venues" and gains coordinates
     * in onLocationChanged.
     */
    public String query = "";
    public String gameDaySpecialsURL = "";
    /**
     * Stored venue id read in onCreate; null or empty makes getVenues open the chooser after its
     * fetch.
     */
    String venueID = "";
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.venuestab);
        mContext = this;
        
        // Mode 0 is private; these keys are the ones venuePicked writes, so on a first run each
        // read returns null.
        SharedPreferences currentAccount = getBaseContext().getSharedPreferences("bingoPrefs", 0);
        venueID = currentAccount.getString("venue_id", null);
        String venue_name = currentAccount.getString("venue_name", null);
        String venue_address1 = currentAccount.getString("venue_address1", null);
        String venue_address2 = currentAccount.getString("venue_address2", null);
        affid = currentAccount.getString("affid", null);
        String venue_bg = currentAccount.getString("venue_bg", null);
        logThis.log(this, "Venue ID at VenueTab: " + venueID);
        logThis.log(this, "Aff ID at VenueTab: " + affid);
              
        // Get the location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria how to select the location provider -> use
        // default
        Criteria criteria = new Criteria();
        // Empty Criteria with enabledOnly false can return a provider that is switched off, in
        // which case no last location is expected.
        provider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(provider);

        // Set before the location check because onLocationChanged overwrites it; setting it after
        // would drop the coordinates.
        query = "q=venues";
        
        // Initialize the location fields
        if (location != null) {
        	logThis.log(this, "Provider gps has been selected.");
            // Called synchronously, so query already holds lat, lon and accuracy when getVenues
            // runs below.
            onLocationChanged(location);
        } else {
        	logThis.log(this, "Unknown Last Location...");
            
            // Updates at most every 400 ms or 1 m; a fix comes after getVenues has started, so
            // only later fetches (changing venue) send coordinates.
            locationManager.requestLocationUpdates(provider, 400, 1, this);
        }
        
        // Get this down here so if the GPS is disabled, we still populate the venue array
        logThis.log(this, "Query: " + query);
		// Runs on a worker; the views below are filled from the stored preferences right away, not
		// from the fetched list.
		getVenues(venueID);
		logThis.log(this, "Here2");
        
        Button venueB = (Button)findViewById(R.id.venue_changebutton);
        TextView nameTV = (TextView)findViewById(R.id.venue_name);
        TextView add1TV = (TextView)findViewById(R.id.venue_address1);
        TextView add2TV = (TextView)findViewById(R.id.venue_address2);
        ImageView imgVenue = (ImageView)findViewById(R.id.venue_logo);
        LinearLayout layout1 = (LinearLayout) findViewById(R.id.VenuesTabLinearLayout);
        
        nameTV.setText(venue_name);
        add1TV.setText(venue_address1);
        add2TV.setText(venue_address2);
        imgVenue.setImageBitmap(ImageManager.getCustomImage(this, ImageManager.HOME_LOGO, "home_logo"));
        
        // With no stored background the name "appbg-grey" is used instead.
        if (venue_bg == null) {
        	ImageManager.setBackgroundImageInShared(this, "appbg-grey");
		} else {
			ImageManager.setBackgroundImageInShared(this, venue_bg);
		}
        
        nameTV.setTextColor(ImageManager.getTextColorToUse(this));
        add1TV.setTextColor(ImageManager.getTextColorToUse(this));
        add2TV.setTextColor(ImageManager.getTextColorToUse(this));
        venueB.setTextColor(ImageManager.colorToUse);
    }
    
    /**
     * Builds the specials page request from the stored user and venue ids and a device identifier,
     * then opens it in SettingsWebView.
     */
    public void gamedaySpecialButtonClick(View v){
    	SharedPreferences currentAccount = getBaseContext().getSharedPreferences("bingoPrefs", 0);
		String userid = currentAccount.getString("user_id", null);
		String venueid = currentAccount.getString("venue_id", null);

		TelephonyManager tm=(TelephonyManager)getBaseContext().getSystemService(getBaseContext().TELEPHONY_SERVICE); 
        String deviceid = "";
        
		// A device with no phone radio is identified by ANDROID_ID alone; otherwise by affid, a
		// dash and the device id, e.g. affid "7" and device id "123" give "7-123".
		if (tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) { 
			deviceid = android.provider.Settings.Secure.getString(getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} else { 
			deviceid=affid+"-"+tm.getDeviceId().toString();
		}
		
		// Affiliate "1" is sent to a different host; every parameter is URI-encoded and bid is
		// always 1.
		if (affid.equals("1")) {
			gameDaySpecialsURL = "http://203.0.113.10/app/text/router.php?afid="+Uri.encode(affid)+"&vid="+Uri.encode(venueid)+"&uid="+Uri.encode(userid)+"&uuid="+Uri.encode(deviceid)+"&bid=1";
		} else {
			gameDaySpecialsURL = "http://games-server.example/app/text/router.php?afid="+Uri.encode(affid)+"&vid="+Uri.encode(venueid)+"&uid="+Uri.encode(userid)+"&uuid="+Uri.encode(deviceid)+"&bid=1";
		}
		
		Intent myIntent = new Intent(this, SettingsWebView.class);
	    // urlid, url and title are the extras SettingsWebView is started with.
	    myIntent.putExtra("urlid",  0);
	    myIntent.putExtra("url",  gameDaySpecialsURL);
	    myIntent.putExtra("title", "Gameday Specials");
	    startActivityForResult(myIntent, 0);
    }
    
    /**
     * Needs activitySpinner to have been set by a fetch first; it dismisses only a dialog still on
     * screen.
     */
    public void stopSpinner(){
    	if (activitySpinner.isShowing()){
    		activitySpinner.dismiss();
    	}
    }
    
    /**
     * Shows a modal, non-cancellable spinner, refetches the list with the current query on a
     * worker, then hands the result to venueSelector on the UI thread.
     */
    public void changeVenueButtonClicked(View v){
    	activitySpinner = ProgressDialog.show(this, null,
				"Processing", true, false);
		Thread thread = new Thread() {
		
			public void run() {
				
				// Cleared first so entries from an earlier fetch never mix with this one; after a
				// failure the lists stay empty.
				venue_id_array.clear();
				venue_name_array.clear();
				venue_address1_array.clear();
				venue_address2_array.clear();
				venue_bg.clear(); 
				venue_sms_array.clear();
				venue_gameDaySpecialsText_array.clear();

				try {
					JSONHelper JSON = new JSONHelper();
					JSONArray rootArrayEvents = JSON
							.getJSON(VenueTab.this, query);
					logThis.log(VenueTab.this, "Change Location Query: " + query);
					logThis.log(VenueTab.this, "Change Venue Button Clicked: "
							+ rootArrayEvents.toString());

					// On a failed response the loop is skipped, the lists stay empty and
					// venueSelector then picks nothing.
					if (!JSON.JSONFailed(rootArrayEvents)) {
						int lenEventData = rootArrayEvents.length();
						for (int i = 0; i < lenEventData; i++) {
							JSONObject objEvent = rootArrayEvents
									.getJSONObject(i);
							

							// An element with a "response" field is a status record; getString
							// throws when the key is missing, so the catch branch handles venue
							// records.
							try {
								String response = objEvent
										.getString("response");
								if (response.equals("NO")) { 	// For some reason Venues tab returned no venues
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Could Not Find Venues. Please Try Again.",
													Toast.LENGTH_LONG).show();
										}
									});
								}

							} catch (Exception e) {
								// Entries without a "response" field are venues

								String id, name, add1, add2, smsMessage, gameDaySpecialsText, bg;

								// Each missing field becomes a single space rather than being
								// skipped, so all seven lists still grow together.
								if (objEvent.has("id")) {
									id = objEvent.getString("id");
								} else {
									id = " ";
								}

								if (objEvent.has("name")) {
									name = objEvent.getString("name");
								} else {
									name = " ";
								}

								if (objEvent.has("add1")) {
									add1 = objEvent.getString("add1");
								} else {
									add1 = " ";
								}

								if (objEvent.has("add2")) {
									add2 = objEvent.getString("add2");
								} else {
									add2 = " ";
								}

								if (objEvent.has("sms")) {
									smsMessage = objEvent.getString("sms");
								} else {
									smsMessage = " ";
								}
								
								if (objEvent.has("gdbtn")) {
									gameDaySpecialsText = objEvent.getString("gdbtn");
								} else {
									gameDaySpecialsText = " ";
								}

								if (objEvent.has("bg")) {
									bg = objEvent.getString("bg");
								} else {
									bg = " ";
								}

								venue_id_array.add(id);
								venue_name_array.add(name);
								venue_address1_array.add(add1);
								venue_address2_array.add(add2);
								venue_bg.add(bg);
								venue_sms_array.add(smsMessage);
								venue_gameDaySpecialsText_array.add(gameDaySpecialsText);
							}
						}

					}
				} catch (Exception e) { // If there was a JSON error
					// Toasts are posted with runOnUiThread because this code runs on the worker
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									getApplicationContext(),
									"Connection Error. Please Try Again",
									Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					// The finally block posts venueSelector on success and on error alike; with
					// empty lists it hides the button and venuePicked(0) does nothing.
					runOnUiThread(new Runnable() {
						public void run() {
							venueSelector();
						}
					});
				} // end finally try

				if (activitySpinner.isShowing())
					activitySpinner.dismiss();

			} // end run
		};
		thread.start();
    }
    
    /**
     * Same fetch as changeVenueButtonClicked, but afterwards it only shows or hides the change
     * button and, when no venue is stored, starts the chooser flow, which fetches the list again.
     */
    public void getVenues(final String venueID){
    	activitySpinner = ProgressDialog.show(this, null,
				"Processing", true, false);
    	// The worker dismisses this spinner: the venue chooser that it posts may show another one.
    	final ProgressDialog spinner = activitySpinner;
		Thread thread = new Thread() {
		
			public void run() {
				
				venue_id_array.clear();
				venue_name_array.clear();
				venue_address1_array.clear();
				venue_address2_array.clear();
				venue_bg.clear(); 
				venue_sms_array.clear();
				venue_gameDaySpecialsText_array.clear();

				try {
					JSONHelper JSON = new JSONHelper();
					JSONArray rootArrayEvents = JSON
							.getJSON(VenueTab.this, query);
					Log.v("NEWDEBUG", "Venue Tab: "
							+ rootArrayEvents.toString());

					if (!JSON.JSONFailed(rootArrayEvents)) {
						int lenEventData = rootArrayEvents.length();
						for (int i = 0; i < lenEventData; i++) {
							JSONObject objEvent = rootArrayEvents
									.getJSONObject(i);
							

							try {
								String response = objEvent
										.getString("response");
								if (response.equals("NO")) { 	// For some reason Venues tab returned no venues
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													getApplicationContext(),
													"Could Not Find Venues. Please Try Again.",
													Toast.LENGTH_LONG).show();
										}
									});
								}

							} catch (Exception e) {
								// Entries without a "response" field are venues

								String id, name, add1, add2, smsMessage, gameDaySpecialsText, bg;

								if (objEvent.has("id")) {
									id = objEvent.getString("id");
								} else {
									id = " ";
								}

								if (objEvent.has("name")) {
									name = objEvent.getString("name");
								} else {
									name = " ";
								}

								if (objEvent.has("add1")) {
									add1 = objEvent.getString("add1");
								} else {
									add1 = " ";
								}

								if (objEvent.has("add2")) {
									add2 = objEvent.getString("add2");
								} else {
									add2 = " ";
								}

								if (objEvent.has("sms")) {
									smsMessage = objEvent.getString("sms");
								} else {
									smsMessage = " ";
								}
								
								if (objEvent.has("gdbtn")) {
									gameDaySpecialsText = objEvent.getString("gdbtn");
								} else {
									gameDaySpecialsText = " ";
								}

								if (objEvent.has("bg")) {
									bg = objEvent.getString("bg");
								} else {
									bg = " ";
								}

								venue_id_array.add(id);
								venue_name_array.add(name);
								venue_address1_array.add(add1);
								venue_address2_array.add(add2);
								venue_bg.add(bg);
								venue_sms_array.add(smsMessage);
								venue_gameDaySpecialsText_array.add(gameDaySpecialsText);
							}
						}

					}
				} catch (Exception e) { // If there was a JSON error
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									getApplicationContext(),
									"Connection Error. Please Try Again",
									Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					runOnUiThread(new Runnable() {
						public void run() {
							logThis.log(VenueTab.this, "Venue ID Array Size: " + venue_id_array.size());
							Button venueChangeButton = (Button)findViewById(R.id.venue_changebutton);
							// With zero or one venue there is nothing to switch to, so the button
							// is removed from the layout.
							if (venue_id_array.size() <= 1) {
								venueChangeButton.setVisibility(Button.GONE);
							} else {
								venueChangeButton.setVisibility(Button.VISIBLE);
							}
							
							// No venue stored yet, so let the user pick one
							if (venueID == null){
								// The View argument is not used, so null is passed; this opens a
								// new spinner and a second fetch.
								changeVenueButtonClicked(null);
				
							} else if (venueID.equals("")) {
								changeVenueButtonClicked(null);
							}
						}
					});
				} // end finally try

				// The captured dialog, not the field, which the chooser flow may already have
				// replaced.
				if (spinner.isShowing())
					spinner.dismiss();

			} // end run
		};
		thread.start();
    }
    
    /**
     * Maps a tab number string to an index: for affid "1" or "34", "0" becomes 1 and any other
     * value is parsed directly (e.g. "5" gives 5, a non-number throws); for other affiliates "0"
     * to "3" map to themselves and anything else to 0.
     */
    private int getTabToShow(String tabNumber){
        int tabToShow;
        
        if(affid.equals("1") || affid.equals("34")){
            if(tabNumber.equals("0")){
                tabToShow = 1;
            }else{
                tabToShow = Integer.valueOf(tabNumber);
            }
        }else{
            if(tabNumber.equals("0")){
                tabToShow = 0;
            }else if(tabNumber.equals("1")){
                tabToShow = 1;
            }else if(tabNumber.equals("2")){
                tabToShow = 2;
            }else if(tabNumber.equals("3")){
                tabToShow = 3;
            }else{
                tabToShow = 0;
            }
        }
        
        return tabToShow;
    }
    
    /**
     * With zero or one venue it calls venuePicked(0) and hides the button but keeps its space
     * (INVISIBLE, unlike GONE in getVenues); otherwise it lists the names and passes the tapped
     * index to venuePicked, which matches list order.
     */
    public void venueSelector(){
    	Button venueChangeButton = (Button)findViewById(R.id.venue_changebutton);
    	if (venue_id_array.size() <= 1){
			venuePicked(0); // If only 1 venue, just make that or none venue active
			venueChangeButton.setVisibility(Button.INVISIBLE);
		} else {
			venueChangeButton.setVisibility(Button.VISIBLE);
			CharSequence[] items = venue_name_array.toArray(new CharSequence[venue_name_array.size()]);
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Location");
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	venuePicked(item);
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
    }
    
    /**
     * The size check makes venuePicked(0) on an empty list do nothing; otherwise all seven values
     * at the index are saved, the views, tab title, background and colours are refreshed, and the
     * specials text is refetched.
     */
    public void venuePicked(int item){
    	if (venue_id_array.size() != 0) {
			SharedPreferences myPrefs = getBaseContext().getSharedPreferences(
					"bingoPrefs", 0);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString("venue_id", venue_id_array.get(item));
			prefsEditor.putString("venue_name", venue_name_array.get(item));
			prefsEditor.putString("venue_address1",
					venue_address1_array.get(item));
			prefsEditor.putString("venue_address2",
					venue_address2_array.get(item));
			prefsEditor.putString("venue_bg", venue_bg.get(item));
			prefsEditor.putString("sms_message", venue_sms_array.get(item));
			prefsEditor.putString("gameDaySpecials",
					venue_gameDaySpecialsText_array.get(item));
			// commit writes synchronously, so later reads of these keys, including by
			// ImageManager, see the new venue.
			prefsEditor.commit();
			
			 Button venueB = (Button)findViewById(R.id.venue_changebutton);
		     TextView nameTV = (TextView)findViewById(R.id.venue_name);
		     TextView add1TV = (TextView)findViewById(R.id.venue_address1);
		     TextView add2TV = (TextView)findViewById(R.id.venue_address2);
		     LinearLayout layout1 = (LinearLayout)findViewById(R.id.VenuesTabLinearLayout);
		     
		     nameTV.setText(venue_name_array.get(item));
		     add1TV.setText(venue_address1_array.get(item));
		     add2TV.setText(venue_address2_array.get(item));
		     
		     // Show the venue name as the title of the first tab
		     ((TextView)((TabActivity) this.getParent()).getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).setText(venue_name_array.get(item));
		     
			// Set before the text colours below are read from ImageManager.
			ImageManager.setBackgroundImageInShared(this, venue_bg.get(item));
		     
		     
		     nameTV.setTextColor(ImageManager.getTextColorToUse(this));
		     add1TV.setTextColor(ImageManager.getTextColorToUse(this));
		     add2TV.setTextColor(ImageManager.getTextColorToUse(this));
		     venueB.setTextColor(ImageManager.colorToUse);
		     
		     updateImages();
		     
			 // Runs on its own thread and may overwrite the gameDaySpecials value stored just
			 // above.
			 gameDaySpecialsText("q=getvenue");
		}
    }
    
    /**
     * Fetches with the given query on a worker and stores each non-status element's gdbtn text, or
     * a space, under gameDaySpecials; if several elements come back, the last one is kept. A
     * status record, including "NO", changes nothing, and any error is swallowed, leaving the
     * preference as it was.
     */
    public void gameDaySpecialsText(final String query){
    	
		Thread thread = new Thread() {
		
			public void run() {
				
				
				try {
					JSONHelper JSON = new JSONHelper();
					JSONArray rootArrayEvents = JSON
							.getJSON(VenueTab.this, query);
					logThis.log(VenueTab.this, "Main Activity: " + rootArrayEvents.toString());

					if (!JSON.JSONFailed(rootArrayEvents)) {
						int lenEventData = rootArrayEvents.length();
						for (int i = 0; i < lenEventData; i++) {
							JSONObject objEvent = rootArrayEvents
									.getJSONObject(i);
							

							try {
								String response = objEvent
										.getString("response");
								
								Log.d("TEMP","Response: " + response);
								
								if (response.equals("NO")) {
								}

							} catch (Exception e) {

								String gameDaySpecialsText;
								
								if (objEvent.has("gdbtn")) {
									gameDaySpecialsText = objEvent.getString("gdbtn");
								} else {
									gameDaySpecialsText = " ";
								}
								
								if(gameDaySpecialsText != null){
									SharedPreferences myPrefs = getBaseContext().getSharedPreferences("bingoPrefs", 0);
									SharedPreferences.Editor prefsEditor = myPrefs.edit();
									prefsEditor.putString("gameDaySpecials", gameDaySpecialsText);
									prefsEditor.commit();
								}
								
							}
						}

					}
				} catch (Exception e) { // If there was a JSON error
					
				}

			} // end run
		};
		thread.start();
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// Reloads the images each time the tab comes back to the front.
    	updateImages();
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	locationManager.removeUpdates(this); 	// No fix may have come before the tab closed
    }
    
    /**
     * Asks ImageManager to refresh its images, then reloads the venue logo into its view.
     */
    private void updateImages(){
    	ImageManager.updateImages(this);
    	ImageView imgVenue = (ImageView)findViewById(R.id.venue_logo);
    	Bitmap b = ImageManager.getCustomImage(this, ImageManager.HOME_LOGO, "home_logo");
    	imgVenue.setImageBitmap(b);
    }
    
    /**
     * Back shows a confirm dialog; "no" just closes it, while "yes" sends the push id and then
     * performs the normal back action.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
        .setTitle("Really Exit?")
        .setMessage("Are you sure you want to exit?")
        .setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface arg0, int arg1) {
        	gcmRelatedCalls();
            VenueTab.super.onBackPressed();
        }
        }).create().show();
    }
    
    /**
     * Only when a registration id is already available is it sent with "q=updateu&apns=" and a
     * cancellable spinner shown; the spinner is dismissed in every path because of the finally
     * block.
     */
    public void gcmRelatedCalls(){
    	
    	// Right after a first registration request this is usually empty, so nothing is sent until
    	// a later exit.
    	regid = registerForPush();
    	
    	
    	if (!regid.equals("") && regid != null) {
    		
    		
        	activitySpinner2 = ProgressDialog.show(this, null,
				"Registering Push Notifications...", true, true);
		Thread thread = new Thread() {
			public void run() {
				try {
					JSONHelper JSON = new JSONHelper();
					
					JSONArray rootArrayEvents = JSON.getJSON(VenueTab.this,
							"q=updateu&apns=" + regid);

					if (JSON.JSONFailed(rootArrayEvents)) { // Failed Register
						if (activitySpinner2.isShowing()){
		    				activitySpinner2.dismiss();
		    			}
					} else { // Succeeded Register

						succeeded = true;
						
						if (activitySpinner2.isShowing()){
		    				activitySpinner2.dismiss();
		    			}
					}
				} catch (Exception e) { // Not Connection
					
					if (activitySpinner2.isShowing()){
						activitySpinner2.dismiss();
					}
				} finally {
					
					if (activitySpinner2.isShowing()){
						activitySpinner2.dismiss();
					}
				} // end finally try

			}// end run
		};
		thread.start();
    	}
    }
    
    
    /**
     * checkDevice and checkManifest throw if the device or manifest cannot use GCM. With no stored
     * id, registration starts with the sender id from R.string.gcmid and finishes asynchronously,
     * so this call returns the empty string.
     */
    private String registerForPush(){
    	  GCMRegistrar.checkDevice(this); 
    	 GCMRegistrar.checkManifest(this);
    	 String REG_ID = GCMRegistrar.getRegistrationId(this);
    	 if (REG_ID.equals("")) { 
    		 Log.i("TEMP",getResources().getString(R.string.gcmid));
             GCMRegistrar.register(this, getResources().getString(R.string.gcmid));
    	} else {
    		System.out.println(REG_ID); 
    	}
    	
    	
    	return REG_ID;
    }

	@Override
	public void onLocationChanged(Location location) {
		double lat = location.getLatitude();
	    double lng = location.getLongitude();
	    float acc = location.getAccuracy();
	    
	    logThis.log(this, "Latitude: " + String.valueOf(lat));
	    logThis.log(this, "Longitude: " + String.valueOf(lng));
	    logThis.log(this, "Accuracy: " + String.valueOf(acc));
	    
	    String locLatitude = "41.884779";
	    String locLongitude = "-87.644770";
		
		float[] measuredDistance = new float[1];
		
		Location.distanceBetween(lat, lng, Double.parseDouble(locLatitude), Double.parseDouble(locLongitude), measuredDistance);
		
		double minimumDistance = 0;
		if (measuredDistance[0] > 0) {
			minimumDistance = measuredDistance[0]-0;
		}
		
		//This is the threshold distance
		double thold = 1;
		
		String logThisMessage = "Location Latitude: " + locLatitude + "\n" + 
				"Location Longitude: " + locLongitude + "\n" + 
				"Measured Distance 0: " + measuredDistance[0] + "\n" + 
				"Minimum Distance: " + minimumDistance + "\n" + 
				"My Location Lat: " + lat + "\n" + 
				"My Locatin Lon: " + lng + "\n" + 
				"Thold: " + thold;
		
		logThis.log(this, logThisMessage);
			    
	    // Example: lat 10.5, lng -3.25, acc 20.0 gives "q=venues&ulat=10.5&ulon=-3.25&uacc=20.0",
	    // which the next venue fetch sends.
	    query = "q=venues&ulat=" + String.valueOf(lat) + "&ulon=" + String.valueOf(lng) + "&uacc=" + String.valueOf(acc);
	    
	    locationManager.removeUpdates(this); 	// Only want location once
		
	}

	/**
	 * These provider callbacks only log; venue fetching does not depend on them.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		logThis.log(this, "Status Changed");
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		logThis.log(this, "Enabled new provider " + provider);
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		logThis.log(this, "Disabled provider " + provider);
		
	}
   
}
