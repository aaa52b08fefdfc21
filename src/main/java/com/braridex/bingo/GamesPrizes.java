/*
 * Shows the prizes and players of one game in a fixed-size list, and lets the user join only when
 * the device is close enough to the venue. onResume bumps prizesRefresh, clears the lists and
 * starts network location updates. It then runs a worker that fetches prizes and then players,
 * fills the parallel lists if its refresh number is still current, and redraws on the UI thread.
 * IconicAdapter draws row 0 from the prize lists and every other row from the player lists.
 * Joining runs getLocationThroughTask, which waits for a fix that onLocationChanged stores, and
 * then doClick checks distance, game state and board on a worker.
 */
package com.braridex.bingo;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braridex.bingo.logger.logThis;
import com.braridex.bingo.managers.ImageManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements LocationListener so getLocationThroughTask can register the activity itself; a fix
 * arriving here is the one that builds the coordinate query and ends the task's wait.
 */
public class GamesPrizes extends ListActivity implements LocationListener {
    /**
     * Replaced by ProgressDialog.show in onResume, doClick and onListItemClick; created in
     * onCreate so isShowing() can be called before any of them run.
     */
    private ProgressDialog activitySpinner;
    /**
     * Used only for its measured width, which sizes the player-row texts in getView.
     */
    private RelativeLayout gamesPrizesScrollView;
	private ListView firstListView;
	private ListView secondListView;
	private IconicAdapter mArrayAdapter;
	private IconicAdapter mArrayAdapter2;
	/**
	 * Assigned by getLocationThroughTask before it registers this activity; onLocationChanged
	 * unregisters through it, so it is set before any fix can arrive here.
	 */
	private LocationManager locationManager;

	public ImageLoader myImgLoader;
	/**
	 * Prize data is held in four parallel lists: index i in each describes the same prize, and
	 * prize_winners_array holds that prize's winner names. getView walks them together, so they
	 * must grow in step.
	 */
	ArrayList<String> prize_id_array = new  ArrayList<String>();
	ArrayList<String> prize_text_array = new  ArrayList<String>();
	ArrayList<String> prize_count_array = new  ArrayList<String>();
	ArrayList<ArrayList<String>> prize_winners_array = new ArrayList<ArrayList<String>>();
	/**
	 * Parallel player lists: an id and the username at the same index.
	 */
	ArrayList<String> player_id_array = new ArrayList<String>();
	ArrayList<String> player_username_array = new ArrayList<String>();
	/**
	 * Counts the loads: only the newest one's worker fills the lists, and it fills them under the
	 * adapter's lock, which getView holds while it reads them.
	 */
	int prizesRefresh = 0;
	/**
	 * Game id taken from the intent, 9999 when the extra is absent; every query sent from this
	 * screen carries it.
	 */
	Integer aseid = null;
	/**
	 * Row count reported by getCount, taken from the intent's "rows" extra with a default of 2; it
	 * does not follow how much data has loaded.
	 */
	Integer rowcount = 2;
	Integer newRowCount = 0;
	/**
	 * Set from the intent; when it equals "GamesBingo.java", getView hides the join button and
	 * onListItemClick starts no game check.
	 */
	String activityComingFrom = "GamesBingo.java";
	/**
	 * Request string for the venue lookup in doClick: getLocationThroughTask sets it without
	 * coordinates, and onLocationChanged replaces it with one carrying the fix.
	 */
	String query = "";
	private LocationManager locmgr   = null;
	String venueName = null;
	/**
	 * Last known fix in degrees, and its accuracy radius in metres in offset. onResume resets all
	 * three to 0.00, both location listeners overwrite them, and doClick subtracts offset from the
	 * measured distance.
	 */
	double latitude = 0.00;
	double longitude = 0.00;
	double offset = 0.00;
	/**
	 * Set true by onLocationChanged to end the wait loop in getLocationThroughTask; reset to false
	 * before and after each wait.
	 */
	boolean locationFound = false;
	/**
	 * Registered in onResume for network-provider updates at most every 30 s, and removed in
	 * onPause. It only refreshes latitude, longitude and offset; it neither builds query nor sets
	 * locationFound.
	 */
	LocationListener onLocationChange=new LocationListener() {

		 public void onLocationChanged(Location loc) {
			logThis.log(GamesPrizes.this, "Test");
		   String s="Lat: "+loc.getLatitude()+" Lon: "+loc.getLongitude();

		   latitude = loc.getLatitude();
		   longitude = loc.getLongitude();
		   offset = loc.getAccuracy();
		}
		 public void onProviderDisabled(String provider) {}
		 public void onProviderEnabled(String provider) {}
		 public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.gamesprizes);
        // Initialize Background
        gamesPrizesScrollView = (RelativeLayout) this.findViewById(R.id.gamesprizes_masterlayout);
        setMyBackgroundImage();
    	// Initialize Array Adapter
        mArrayAdapter = new IconicAdapter();
        setListAdapter(mArrayAdapter);

 		getListView().setFooterDividersEnabled(false);

        // Create spinner
        activitySpinner = new ProgressDialog(this);
    }

    /**
     * Reads the game id, row count and origin from the intent; onResume calls it on every resume,
     * before the worker reads aseid.
     */
    public void getIntentData(){
	 	Intent currentIntent = getIntent();
	 	aseid = currentIntent.getIntExtra("aseid", 9999);
	 	rowcount = currentIntent.getIntExtra("rows", 2);
	 	activityComingFrom = currentIntent.getStringExtra("activitycomingfrom");
    }

    public void setMyBackgroundImage(){
        // Reads the venue background setting; nothing is applied to the view
        SharedPreferences preferences = getBaseContext().getSharedPreferences("bingoPrefs", MODE_PRIVATE);
        preferences.getString("venue_bg", null);
    }

    /**
     * Only the player lists are cleared here; onResume clears the prize lists separately, just
     * before starting the worker.
     */
    public void clearArrays(){
    	player_id_array.clear();
    	player_username_array.clear();
    }

    @Override
	public void onResume() {
		super.onResume();
		// The counter rises before anything else so that a worker still running from an earlier
		// resume sees a mismatch and adds nothing.
		final int refresh = ++prizesRefresh;

		setMyBackgroundImage();
		// Clearing under the adapter's lock keeps getView from reading a list while it shrinks.
		synchronized (mArrayAdapter) {
		clearArrays();
		}

    	// Get Intent Data
    	getIntentData();

    	// A dialog still showing from doClick or an earlier load is kept as it is rather than
    	// stacked with a second one.
    	if (!activitySpinner.isShowing()){
			activitySpinner = ProgressDialog.show(this, null, "Updating Prizes", true, false);
    	}

		// Coordinates start from zero on each resume; until a listener reports, a distance check
		// measures from 0,0.
		latitude = 0.00;
	    longitude = 0.00;
	    offset = 0.00;
        locmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Requests updates every 30000 ms with no minimum distance; onPause removes them, so
        // resume and pause must stay paired.
        locmgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0, onLocationChange);

    	// The two getJSON calls and the list filling run on this thread; toasts and the redraw are
    	// posted back with runOnUiThread.
    	Thread thread = new Thread() {
    		public void run() {
    			JSONHelper JSON;
                JSONArray prizesRootArray,playersRootArray;
                try { // Start Prize list
                	JSON = new JSONHelper();
            		prizesRootArray = JSON.getJSON(GamesPrizes.this, "q=getasepzs&aseid=" + aseid);
                    // On failure nothing is added and a toast is posted; the player fetch below
                    // still runs.
                    if (!JSON.JSONFailed(prizesRootArray)){
                    	int prizesCount = prizesRootArray.length();
                    	// The refresh test governs the whole loop: a stale worker parses nothing,
                    	// while the current one adds each prize's id, text and count and then its
                    	// winners' "unm" names, so index i matches across all four lists.
                    	synchronized (mArrayAdapter) {
                    	if (refresh == prizesRefresh)
                    	for(int i = 0; i < prizesCount; i++) {
                    		JSONObject prizesObj = prizesRootArray.getJSONObject(i);
                    		prize_id_array.add(prizesObj.getString("pid"));
                    		prize_text_array.add(prizesObj.getString("ptxt"));
                    		prize_count_array.add(prizesObj.getString("cnt"));
                    		// Get winners
                    		JSONArray winnersArray = prizesObj.getJSONArray("win");
                        	ArrayList<String> temp_winners_array = new ArrayList<String>();
                        	for (int j=0;j<winnersArray.length();j++){
                        		JSONObject winner = winnersArray.getJSONObject(j);
                        		temp_winners_array.add(winner.getString("unm"));
                        	}
                    		prize_winners_array.add(temp_winners_array);
                    	}
                    	}
                    } else {
        				runOnUiThread(new Runnable() {
							public void run() {
							    Toast.makeText(getApplicationContext(), "Connection Error. Please Try Again", Toast.LENGTH_LONG).show();
							}
						});
                    }

                    // Start Player List
                	JSON = new JSONHelper();
            		playersRootArray = JSON.getJSON(GamesPrizes.this, "q=players&aseid=" + aseid);
            		// A null result is logged as "null" and fails the check below.
            		logThis.log(GamesPrizes.this, "Players: " + String.valueOf(playersRootArray));
                    if (!JSON.JSONFailed(playersRootArray)){
                    	int playersCount = playersRootArray.length();
                    	newRowCount = playersCount;
                    	// Same stale-load test as for prizes; each entry adds its "fbid" and
                    	// "username" at the same index.
                    	synchronized (mArrayAdapter) {
                    	if (refresh == prizesRefresh)
                    	for(int i = 0; i < playersCount; i++) {
                    		JSONObject playersObj = playersRootArray.getJSONObject(i);
                    		player_id_array.add(playersObj.getString("fbid"));
                    		player_username_array.add(playersObj.getString("username"));
                    	}
                    	}
                    } else {
        				runOnUiThread(new Runnable() {
							public void run() {
							    Toast.makeText(getApplicationContext(), "Connection Error. Please Try Again", Toast.LENGTH_LONG).show();
							}
						});
                    }
                } //---something went wrong---
                catch(Exception e){
                	// Any exception, such as a missing JSON field, ends both fetches; the lists
                	// keep whatever was added before it.
                	stopSpinner();
                } finally {
                	// Stop spinner
            		if (activitySpinner.isShowing()) activitySpinner.dismiss();

            		// The redraw is posted after errors and stale loads too, so the list shows
            		// whatever the lists now hold.
            		runOnUiThread(new Runnable() {
						public void run() {
							refreshPrizesListing();
						}
					});
                }
    		}
    	};
    	// Emptied and redrawn on the UI thread before the worker starts, so the old prizes vanish
    	// at once and the rows show their empty-state text while loading.
    	synchronized (mArrayAdapter) {
    	prize_id_array.clear();
    	prize_text_array.clear();
    	prize_count_array.clear();
    	prize_winners_array.clear();
    	refreshPrizesListing();
    	}
    	thread.start();
	}

    @Override
    public void onStart() {
      super.onStart();
    }

    @Override
    public void onRestart() {
      super.onRestart();
    }

    @Override
	public void onPause() {
		super.onPause();
  	  	// Clean up
  	  	if (activitySpinner.isShowing()){
  	  		activitySpinner.dismiss();
  	  	}
	    // Pairs with the request in onResume; locmgr is nulled here and fetched again on the next
	    // resume.
	    locmgr.removeUpdates(onLocationChange);
	    locmgr = null;
	}


    public void stopSpinner (){
    	if (activitySpinner.isShowing()) activitySpinner.dismiss();
    }

    /**
     * Both branches redraw: with data it notifies directly; with none, ArrayAdapter.clear empties
     * the adapter's own item list, which is never filled here, and notifies. The row count still
     * comes from getCount, so the empty-state rows are drawn.
     */
    public void refreshPrizesListing(){
    	 if (prize_id_array.size() > 0 || player_id_array.size() > 0){
    		 mArrayAdapter.notifyDataSetChanged();
    	 } else {
    		 mArrayAdapter.clear();
    	 }
	}

    /**
     * Receives fixes only after getLocationThroughTask registers the activity. It stores the fix,
     * rebuilds query with the coordinates and accuracy, unregisters, and sets locationFound to
     * release the waiting task. Example: aseid 7, lat 51.5, lng -0.12, acc 20.0 gives
     * "q=getloc&aseid=7&ulat=51.5&ulon=-0.12&uacc=20.0".
     */
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        float acc = location.getAccuracy();

        logThis.log(this, "Latitude: " + String.valueOf(lat));
        logThis.log(this, "Longitude: " + String.valueOf(lng));
        logThis.log(this, "Accuracy: " + String.valueOf(acc));

        latitude = lat;
        longitude = lng;
        offset = acc;
        this.query = "q=getloc&aseid=" + this.aseid + "&ulat=" + lat + "&ulon=" + lng + "&uacc=" + String.valueOf(acc);
        logThis.log(this, "Query Here: " + this.query);

        // Stop looking
        locationManager.removeUpdates(this);
        locationFound = true;
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    	logThis.log(this, "Status Changed");
    }

    public void onProviderEnabled(String provider) {
    	logThis.log(this, "Enabled new provider " + provider);
    }

    public void onProviderDisabled(String provider) {
    	logThis.log(this, "Disabled provider " + provider);
    }

    /**
     * Starts the location wait; the game check itself follows from the task's onPostExecute
     * through doClick.
     */
    public void joinThisGameClick(View v) {
    	new getLocationThroughTask().execute("");
    }

    /**
     * Runs the join check on a worker: venue lookup with query, then the distance test, game data
     * and board lookup. Each outcome ends in a toast or in loadBingoBoard, posted to the UI
     * thread.
     */
    public void doClick() {
		if (!activitySpinner.isShowing()){
			activitySpinner = ProgressDialog.show(this, null, "Checking Game Status", true, false);
    	}
	 		// Do some background work
	    	Thread thread = new Thread() {
    	
    		public void run() {
    			try {	
    				
    				logThis.log(GamesPrizes.this, "GamesPrizes Query: " + query);

    				// Check your location to compare locations and see if you are allowed to play.
    				JSONHelper JSON = new JSONHelper();
            		JSONArray locRootArray = JSON.getJSON(GamesPrizes.this, query);
            		logThis.log(GamesPrizes.this, "GamesPrizes Return Result: " + locRootArray.toString());	
            		
            		if (!JSON.JSONFailed(locRootArray)){
            			
            			// Only the first venue object is read; its "lat", "lon" and "thold" are
            			// strings, parsed as doubles below.
            			JSONObject locObj = locRootArray.getJSONObject(0);
            			venueName = locObj.getString("name");
                        String locLatitude = locObj.getString("lat");
                        String locLongitude = locObj.getString("lon");
                        String locThreshold = locObj.getString("thold");

                        float[] measuredDistance = new float[1];
                        logThis.log(GamesPrizes.this, "Lat: " + latitude);
            			logThis.log(GamesPrizes.this, "Long: " + longitude);

                        Location near_location = new Location("locationA");
            			near_location.setLatitude(latitude);
            			near_location.setLongitude(longitude);

            			Location far_location   = new Location("locationB");
            			far_location.setLatitude(Double.parseDouble(locLatitude));
            			far_location.setLongitude(Double.parseDouble(locLongitude));
            			// Three distances are computed, but only measuredDistance, in metres from
            			// Location.distanceBetween, decides entry; distance and kiloM only feed
            			// the log.
            			double distance = far_location.distanceTo(near_location);

            			Location.distanceBetween(latitude, longitude, Double.parseDouble(locLatitude), Double.parseDouble(locLongitude), measuredDistance);
            			String kiloM = String.valueOf(distanceKm(latitude, longitude, Double.parseDouble(locLatitude),Double.parseDouble(locLongitude)));
                        double minimumDistance = 0.00;

                        // The fix's accuracy radius is taken off the measured distance, floored at
                        // 0. Example: measured 150 m with offset 40 gives 110, so a threshold of
                        // 100 fails; offset 60 gives 90, which passes.
                        if (measuredDistance[0] > offset){
                        	minimumDistance = measuredDistance[0] - offset;
                        } else {
                        	minimumDistance = 0;
                        }

                        // A threshold of 0 allows any distance
                        double thold = Double.parseDouble(locThreshold);

                        String logThisMessage =
                    			"Location Latitude: " + locLatitude +
                    			"\nLocation Longitude: " + locLongitude +
                    			"\nLocation Threshold: " + locThreshold +
                    			"\nMeasured Distance 0: " + measuredDistance[0] +
                    			"\nMinimum Distance: " + minimumDistance +
                    			"\nMy Location Lat: " + latitude +
                    			"\nMy Locatin Lon: " + longitude +
                    			"\nThold: " + thold +
                    			"\nOffset: " + offset +
                    			"\nKiloM: " + kiloM +
                    			"\nDistance: " + distance;

                    	logThis.log(GamesPrizes.this, logThisMessage);

                        // thold is compared in the same metres as minimumDistance.
                        if (thold >= minimumDistance || thold == 0) {

                        	// Each game-data entry below is checked on its own; the getbid request
                        	// is the same for every entry, since it depends only on aseid.
                        	JSONArray aseRootArray = JSON.getJSON(GamesPrizes.this, "q=asedata&aseid=" + aseid.toString());
                    		logThis.log(GamesPrizes.this, "GamesPrizes: " + aseRootArray.toString());
                    		if (!JSON.JSONFailed(aseRootArray)){

                    			int aseCount = aseRootArray.length();
                    			for(int i = 0; i < aseCount; i++) {
                    				JSONObject aseObj = aseRootArray.getJSONObject(i);

                    				String bname = aseObj.getString("bname");

                    				// Find out if a board exists
                    				String bid = null;
                    				JSONArray boardRootArray = JSON.getJSON(GamesPrizes.this, "q=getbid&aseid=" + aseid.toString());
                    		        if (!JSON.JSONFailed(boardRootArray)){
                    		        	int boardCount = boardRootArray.length();
                    		        	// bid ends as the "id" of the last board object, or null
                    		        	// if that object lacks one, the array is empty, or the
                    		        	// request failed.
                    		        	for(int j = 0; j < boardCount; j++) {
                    		        		JSONObject boardObj = boardRootArray.getJSONObject(j);
                    		        		bid = null;
    		                        		try{
    		                        		    if(boardObj.has("id")){
    		                        		    	bid = boardObj.getString("id");
	    		                        		} else {
	    		                        			bid = null;
	    		                        		}
    		                        		} catch (Exception ex) {
    		                        			// Failed Silently
    		                        		}
                    		        	}
                    		        }

                    				// A board id overrides both state checks: "gmo" equal to 1 is
                    				// reported as ended and "ready" other than 1 as not yet open,
                    				// but either blocks entry only when no board exists; otherwise
                    				// the board is opened.
                    				if (Integer.parseInt(aseObj.getString("gmo")) == 1 && bid == null){
                    					runOnUiThread(new Runnable() {
    										public void run() {
    										    Toast.makeText(getApplicationContext(), "This bingo game has ended", Toast.LENGTH_LONG).show();
    										}
    									});

                    				} else if (Integer.parseInt(aseObj.getString("ready")) != 1 && bid == null){
                    					runOnUiThread(new Runnable() {
    										public void run() {
    										    Toast.makeText(getApplicationContext(), "This bingo game is not yet available. Please join at " + bname, Toast.LENGTH_LONG).show();
    										}
    									});
                    				} else {
                    					runOnUiThread(new Runnable() {
    										public void run() {
    											loadBingoBoard(aseid.toString());

    										}
    									});
                    				}
                    			}
                    		} else {
                    			runOnUiThread(new Runnable() {
    								public void run() {
    								    Toast.makeText(getApplicationContext(), "Could Not Retrieve Game. Please Try Again.", Toast.LENGTH_LONG).show();
    								}
    							});
            				}
                    		
                    		
                        } else {
                        	// Outside the threshold: a red toast names the venue read from the
                        	// lookup.
                        	runOnUiThread(new Runnable() {
        						public void run() {
        							Toast toast = Toast.makeText(getApplicationContext(), "You must be at " + venueName + " to play this game", Toast.LENGTH_LONG);
        			     			 View view = toast.getView();
        			     			 view.setBackgroundColor(Color.RED);
        							 toast.show();
        						}
        					});
                        }
            		} else {
            			runOnUiThread(new Runnable() {
							public void run() {
							    Toast.makeText(getApplicationContext(), "Could Not Retrieve Game. Please Try Again.", Toast.LENGTH_LONG).show();
							}
						});
            		}  
    			} catch (Exception e) {
    				
				}
    			
    			// Posted after the try, so the spinner closes even when an exception was
    			// swallowed.
    			runOnUiThread(new Runnable() {
					public void run() {
					    stopSpinner();
					}
				});
    		}};
    		
    		thread.start();
    }
    
    /**
     * Great-circle distance by the spherical law of cosines on a 6371 km sphere; used only for
     * logging. Example: (0, 0) to (0, 1) gives acos(cos 1°) = 0.01745 rad, times 6371 ≈ 111.2 km.
     */
    public double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        final int EARTH_RADIUS_KM = 6371;

        // convert to radians
        final double lat1Rad = Math.toRadians(lat1);
        final double lat2Rad = Math.toRadians(lat2);
        final double deltaLonRad = Math.toRadians(lon2 - lon1);

        return EARTH_RADIUS_KM * Math.acos(
            Math.sin(lat1Rad) * Math.sin(lat2Rad) +
            Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLonRad)
        );
	}

    /**
     * Starts its game check only when the clicked position is 99 and the screen was not opened
     * from the bingo board; any other click dismisses the spinner and clears the row's background.
     * The check follows doClick, but asks for the venue without coordinates and opens the board
     * only when the position is 1.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
    	super.onListItemClick(l, v, position, id);

    	if (!activitySpinner.isShowing() && position == 1 && !activityComingFrom.equals("GamesBingo.java")){
			activitySpinner = ProgressDialog.show(this, null, "Checking Game Status", true, false);
    	}

    	Thread thread = new Thread() {

    		public void run() {
    			try {


    				// Check your location to compare locations and see if you are allowed to play.
    				JSONHelper JSON = new JSONHelper();
            		// This lookup sends no device coordinates; the distance below still uses the
            		// stored latitude and longitude.
            		JSONArray locRootArray = JSON.getJSON(GamesPrizes.this, "q=getloc&aseid=" + aseid);

            		if (!JSON.JSONFailed(locRootArray)){

            			JSONObject locObj = locRootArray.getJSONObject(0);
            			venueName = locObj.getString("name");
                        String locLatitude = locObj.getString("lat");
                        String locLongitude = locObj.getString("lon");
                        String locThreshold = locObj.getString("thold");

                        float[] measuredDistance = new float[1];
            			Location.distanceBetween(latitude, longitude, Double.parseDouble(locLatitude), Double.parseDouble(locLongitude), measuredDistance);
                        double minimumDistance = 0.00;

                        if (measuredDistance[0] > offset){
                        	minimumDistance = measuredDistance[0] - offset;
                        } else {
                        	minimumDistance = 0;
                        }

                        // A threshold of 0 allows any distance
                        double thold = Double.parseDouble(locThreshold);

                        if (thold >= minimumDistance || thold == 0) {

                        	JSONArray aseRootArray = JSON.getJSON(GamesPrizes.this, "q=asedata&aseid=" + aseid.toString());
                    		logThis.log(GamesPrizes.this, "GamesPrizes: " + aseRootArray.toString());
                    		if (!JSON.JSONFailed(aseRootArray)){

                    			int aseCount = aseRootArray.length();
                    			for(int i = 0; i < aseCount; i++) {
                    				JSONObject aseObj = aseRootArray.getJSONObject(i);

                    				String bname = aseObj.getString("bname");

                    				// Find out if a board exists
                    				String bid = null;
                    				JSONArray boardRootArray = JSON.getJSON(GamesPrizes.this, "q=getbid&aseid=" + aseid.toString());
                    		        if (!JSON.JSONFailed(boardRootArray)){
                    		        	int boardCount = boardRootArray.length();
                    		        	for(int j = 0; j < boardCount; j++) {
                    		        		JSONObject boardObj = boardRootArray.getJSONObject(j);
                    		        		bid = null;
    		                        		try{
    		                        		    if(boardObj.has("id")){
    		                        		    	bid = boardObj.getString("id");
	    		                        		} else {
	    		                        			bid = null;
	    		                        		}
    		                        		} catch (Exception ex) {
    		                        			// Failed Silently
    		                        		}
                    		        	}
                    		        }

                    				if (Integer.parseInt(aseObj.getString("gmo")) == 1 && bid == null){
                    					runOnUiThread(new Runnable() {
    										public void run() {
    										    Toast.makeText(getApplicationContext(), "This bingo game has ended", Toast.LENGTH_LONG).show();
    										}
    									});

                    				} else if (Integer.parseInt(aseObj.getString("ready")) != 1 && bid == null){
                    					runOnUiThread(new Runnable() {
    										public void run() {
    										    Toast.makeText(getApplicationContext(), "This bingo game is not yet available. Please join at " + bname, Toast.LENGTH_LONG).show();
    										}
    									});
                    				} else {
                    					if (position == 1){
	                    					runOnUiThread(new Runnable() {
	    										public void run() {
	    											loadBingoBoard(aseid.toString());

	    										}
	    									});
                    					}
                    				}
                    			}
                    		} else {
                    			runOnUiThread(new Runnable() {
    								public void run() {
    								    Toast.makeText(getApplicationContext(), "Could Not Retrieve Game. Please Try Again.", Toast.LENGTH_LONG).show();
    								}
    							});
            				}


                        } else {
                        	runOnUiThread(new Runnable() {
        						public void run() {
        							Toast toast = Toast.makeText(getApplicationContext(), "You must be at " + venueName + " to play this game", Toast.LENGTH_LONG);
        			     			 View view = toast.getView();
        			     			 view.setBackgroundColor(Color.RED);
        							 toast.show();
        						}
        					});
                        }
            		} else {
            			runOnUiThread(new Runnable() {
							public void run() {
							    Toast.makeText(getApplicationContext(), "Could Not Retrieve Game. Please Try Again.", Toast.LENGTH_LONG).show();
							}
						});
            		}
    			} catch (Exception e) {
    				
				}

    			runOnUiThread(new Runnable() {
					public void run() {
					    stopSpinner();
					}
				});
    		}};

    	if (position == 99 && !activityComingFrom.equals("GamesBingo.java")){
    	    // Start the thread
    		thread.start();
    	} else {
    		// Dismissing a dialog that is not showing does nothing, so this runs without an
    		// isShowing test.
    		activitySpinner.dismiss();
    		v.setBackgroundColor(Color.TRANSPARENT);
    	}
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	view.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Opens GamesBingo with the id parsed back to an int, then finishes this screen so Back does
     * not return to it.
     */
    public void loadBingoBoard(String aseid) {
    	Intent myIntent = new Intent(GamesPrizes.this, GamesBingo.class);
    	myIntent.putExtra("aseid",Integer.parseInt(aseid));
		startActivityForResult(myIntent, 0);
		finish();
    }


    /**
     * Draws rowcount rows from the activity's lists rather than from ArrayAdapter items: row 0
     * holds the prize summary and each other row the player list.
     */
    class IconicAdapter extends ArrayAdapter<String> {

		/**
		 * Initialises the ImageLoader singleton with a default configuration each time an adapter
		 * is built, which onCreate does.
		 */
		IconicAdapter() {
			  super(GamesPrizes.this, R.layout.listview_row);
			  myImgLoader = ImageLoader.getInstance();
		  	  myImgLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		/**
		 * Inflates a fresh row on every call and ignores convertView, so each row's myLL starts
		 * empty and players are not appended twice. The synchronized modifier locks this adapter,
		 * the object the worker's blocks lock.
		 */
		public synchronized View getView(int position, View convertView, ViewGroup parent) {
			  LayoutInflater inflater=getLayoutInflater();
			  View row = inflater.inflate(R.layout.listview_row,parent,false);
			  // Get elements
			  LinearLayout myLL = (LinearLayout) row.findViewById(R.id.myLL);
			  TextView titleTV = (TextView) row.findViewById(R.id.titleTV);
			  TextView label = (TextView) row.findViewById(R.id.label1);

			  // Hide the join button when opened from the bingo board
			  if (activityComingFrom.equals("GamesBingo.java")){
					// The join button is in the activity layout, not the row, so it is looked up
					// on the activity.
					Button joinButton = (Button) GamesPrizes.this.findViewById(R.id.button1);
    				joinButton.setVisibility(View.GONE);
			  }

			  // Prize text example: prize "Mug" with count "3" and one winner "amy" gives "Mug (1
			  // of 3 won)\r\n- amy\r\n", followed by "\r" after the last prize or "\r\n" between
			  // prizes. The won figure is the winner list's size; the total is the raw "cnt"
			  // string.
			  if (position == 0){

				  String prizeText = "";
			      if (prize_id_array.size() > 0){
			    	  for (int i=0; i <prize_id_array.size();i++){
			    		  prizeText += prize_text_array.get(i) + " (" + prize_winners_array.get(i).size() + " of " + prize_count_array.get(i) + " won)\r\n";
			    		  if (prize_winners_array.get(i).size() > 0){
			    			  for (int j=0; j < prize_winners_array.get(i).size();j++){
			    				  prizeText += "- " + prize_winners_array.get(i).get(j) + "\r\n";
			    			  }
			    		  }

			    		  if (i == (prize_id_array.size()-1)){
			    			  prizeText += "\r";
			    		  } else {
			    			  prizeText += "\r\n";
			    		  }
			    	  }
			      } else {
			    	  prizeText = "No Prizes For This Game\r\n";
			      }

			      titleTV.setVisibility(View.VISIBLE);
			      titleTV.setText("Prizes for This Game:");
			      titleTV.setTypeface(null, Typeface.BOLD);
			      titleTV.setTextColor(ImageManager.getTextColorToUse(GamesPrizes.this));
			      label.setText(prizeText);
			      label.setTypeface(null, Typeface.NORMAL);
			      label.setTextColor(Color.BLACK);
			      label.setTextColor(ImageManager.getTextColorToUse(GamesPrizes.this));
			      row.setClickable(false);
			      row.setEnabled(false);
			  } else {

				  // Any position other than 0 draws the full player list, so with rowcount above 2
				  // it repeats.
				  titleTV.setVisibility(View.VISIBLE);
				  titleTV.setGravity(Gravity.LEFT);
				  titleTV.setTypeface(null, Typeface.BOLD);
				  titleTV.setText("Who's Playing (" + String.valueOf(player_id_array.size()) + " players):");
				  // Widths come from the root layout's measured width, which is 0 until that
				  // layout has been measured.
				  titleTV.setWidth(gamesPrizesScrollView.getMeasuredWidth());
				  titleTV.setTextColor(ImageManager.getTextColorToUse(GamesPrizes.this));
				  row.setClickable(false);
				  row.setEnabled(false);

				  logThis.log(GamesPrizes.this, "Array Size: " + player_id_array.size());
				  logThis.log(GamesPrizes.this, "Player IDs: " + player_id_array.toString());
				  if (player_id_array.size() <= 0){
					  label.setVisibility(View.VISIBLE);
					  label.setText("No Players Currently Playing.");
					  label.setTypeface(null, Typeface.NORMAL);
					  label.setWidth(gamesPrizesScrollView.getMeasuredWidth());
					  label.setTextColor(ImageManager.getTextColorToUse(GamesPrizes.this));
				  } else {

					  myLL.setVisibility(View.VISIBLE);
					  label.setVisibility(View.GONE);

					  for (int i=0; i < player_id_array.size(); i++){

						  LinearLayout ll = new LinearLayout(GamesPrizes.this);
						  ll.setOrientation(LinearLayout.HORIZONTAL);

						  ImageView fb_image = new ImageView(GamesPrizes.this);
						  fb_image.setMinimumHeight(100);
						  fb_image.setMinimumWidth(100);

						  // An id of "2" gets the bundled icon scaled to 100 by 100 pixels; any
						  // other id loads that id's Facebook Graph profile picture through the
						  // image loader.
						  if (player_id_array.get(i).equals("2")){
			    			  Bitmap bitmap = BitmapFactory.decodeResource(GamesPrizes.this.getResources(), R.drawable.icon1);
							  bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
							  fb_image.setImageBitmap(bitmap);
						  } else {
			    			  fb_image.setMinimumHeight(100);
				    		  fb_image.setMinimumWidth(100);
				    		  myImgLoader.displayImage("http://graph.facebook.com/"+player_id_array.get(i)+"/picture?width=100&height=100", fb_image);
						  }

			    		  //Define layout params for ImageView (View)
						  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						  //Define padding for ImageView
						  fb_image.setPadding(25, 0, 25, 25);
						  TextView id_text = new TextView(GamesPrizes.this);
						  id_text.setText(player_username_array.get(i));
						  id_text.setPadding(25, 0, 25, 25);
						  id_text.setTextColor(ImageManager.getTextColorToUse(GamesPrizes.this));
			    		  //Add view to LinearLayout
			    		  ll.addView(fb_image, lp);
			    		  ll.addView(id_text, lp);
			    		  //Center the row's children vertically
						  ll.setGravity(Gravity.CENTER_VERTICAL);

						  //Define layout params for LinearLayout
						  LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			    		  //Add LinearLayout with all your views to your main layout.
			    		  myLL.addView(ll, lp1);

					  }
				  }
			  }

			  return row;
		}

		/**
		 * Fixed at rowcount, so the list shows its rows, with empty-state text, before any data
		 * loads and however much arrives.
		 */
		public int getCount(){
			return rowcount;
		}
	}

    /**
     * Waits in the background until a fix has arrived, or 30 s have passed without one, then calls
     * doClick on the UI thread.
     */
    class getLocationThroughTask extends AsyncTask<String, String, Void> {
    	 /**
    	  * The task's own dialog for the location wait, separate from activitySpinner, which
    	  * doClick shows afterwards.
    	  */
    	 private ProgressDialog pd;

    	 protected void onPreExecute() {
    		 logThis.log(GamesPrizes.this, "AsyncTask Pre Execute");
             pd = new ProgressDialog(GamesPrizes.this);
             pd.setMessage("Getting Your Location...");
             pd.show();
             // The dialog cannot be cancelled, so the user stays on it until the wait ends.
             pd.setCancelable(false);
             // Cleared before the wait so that a flag left from an earlier fix cannot end it at
             // once.
             locationFound = false;
    	 }

    	 protected Void doInBackground(String... params) {
    		 logThis.log(GamesPrizes.this, "AsyncTask doInBackground");

    		// Get the location manager
             locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
             // Select the best provider with fine accuracy
             Criteria criteria = new Criteria();
             criteria.setAccuracy(Criteria.ACCURACY_FINE);
             // enabledOnly is false, so the provider returned may be one that is disabled.
             String bestProvider = locationManager.getBestProvider(criteria, false);
             final Location location = null;

             query = "q=getloc&aseid=" + aseid;

             // location is null, so the posted runnable registers this activity for updates from
             // bestProvider with no minimum time or distance. Registration goes to the UI thread
             // because requestLocationUpdates with a listener needs a thread with a Looper, which
             // this background thread lacks.
             runOnUiThread(new Runnable() {
				public void run() {
			       	if (location != null) {
		                logThis.log(GamesPrizes.this, "Provider " + bestProvider + " has been selected.");
		                onLocationChanged(location);
		            } else {
		            	logThis.log(GamesPrizes.this, "Unknown Last Location...");
		            	locationManager.requestLocationUpdates(bestProvider, 0, 0, GamesPrizes.this);
		            }
				}
               });


             // Polls once a second until onLocationChanged sets locationFound, for 30 s at most: with
             // no fix (location off, say) the check goes on with the query above.
             long giveUp = SystemClock.elapsedRealtime() + 30000;
             while(!locationFound && SystemClock.elapsedRealtime() < giveUp) {
                  try {
                       Thread.sleep(1000);
                  } catch (InterruptedException e) {
                       e.printStackTrace();
                  }
             }
             // Unregisters here too, covering the timeout case where onLocationChanged never ran.
             locationManager.removeUpdates(GamesPrizes.this);
             return null;


    	 }

    	 /**
    	  * Runs on the UI thread. The finally block resets locationFound and calls doClick even if
    	  * dismissing the dialog throws, so the check follows each wait, with or without a fix.
    	  */
    	 protected void onPostExecute(Void result) {
    		 logThis.log(GamesPrizes.this, "AsyncTask Post Execute");

	    	 try{
		    	 if (pd!=null) {
			    	if (pd.isShowing()) {
			    	   pd.dismiss();
			    	}
		    	 }
	    	 } catch(final IllegalArgumentException e) {
	    	     // Ignored
	    	 } catch (final Exception e) {
	    	     // Ignored
	    	 } finally {
	    		 locationFound = false;
	    		 pd = null;
	    		 doClick();
	    	 }

    	 }
   }
}
