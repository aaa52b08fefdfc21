/*
 * Shows a 5x5 bingo board whose squares, marks, team scores and game state come from JSON queries
 * sent through JSONHelper, and offers to share the app by SMS. The first time the window gains
 * focus, createBoard fetches the board's look and ids on a background thread, and layoutBoard then
 * builds the views on the UI thread. Views get numeric ids ("100"+index for text, "200"+index for
 * markers, 3001/3002 for scores), and getSquaresData and updateBoard use these ids to find them
 * again. updateBoard starts the next updateBoard while runTimer is true, and the lifecycle methods
 * clear or restore that flag. runningLoops counts the live tasks.
 */
package com.braridex.bingo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braridex.bingo.logger.logThis;
import com.braridex.bingo.managers.ImageManager;
import com.braridex.bingo.objclasses.BingoSquareData;
import com.braridex.bingo.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields here are written by background threads and read by UI-thread runnables. Their order of
 * use follows the chain createBoard, then layoutBoard, then getSquaresData, then updateBoard.
 */
public class GamesBingo extends Activity {

	//need context to run methods outside of this class (e.g. Prefs)
	private Context mContext;
	
	//spinner initialized here, so it can be used in various Classes (runs on main UI thread)
	private ProgressDialog activitySpinner, shareSpinner, squareSpinner;
	
	/**
	 * Read from the launching intent in onCreate. It is sent with the getbg, createb and getscr
	 * queries and passed on to GamesPrizes.
	 */
	Integer aseid = null;
	/**
	 * bbid, sid, bg and textColor are filled by createBoard from the server. bbid is also parsed
	 * back to an Integer when a square is tapped. userid and dynamicMessage are refreshed from
	 * preferences in onResume.
	 */
	String bbid, sid, bg, userid, textColor, dynamicEmailSubject, dynamicMessage, marker;
	/**
	 * layoutBoard makes the board build happen only once. runTimer decides whether an updateBoard
	 * task may start the next one. gameOver stops the end-of-game overlay from being added a
	 * second time.
	 */
	boolean layoutBoard = true,runTimer = true, gameOver = false;
	/**
	 * Both values are seconds since the epoch, taken in onStart and onStop and sent together by
	 * sendTimeStampInformation.
	 */
	long startTimeStamp, endTimeStamp;
	/**
	 * Start as "0" scores in onCreate and are overwritten by the createb response. If that request
	 * fails, the score views show "0" and the names stay null.
	 */
	String t1name = null, t2name = null, t1score = null, t2score = null;
	/**
	 * Incremented in onPreExecute and decremented in onPostExecute of updateBoard. onResume starts
	 * a new polling chain only when this is 0.
	 */
	int runningLoops = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logThis.log(this,"onCreate()");
		setContentView(R.layout.gamesbingo);
		// setup some static strings for future use
		String thisAppID = PrefUtils.getStaticVenueId(this);
		// Must run before onResume, because onResume uses the dynamicMessage built here as the
		// default when the "sms_message" preference is missing.
		getStaticShareStrings(thisAppID);
		
		// Falls back to 9999 when the launching intent carries no "aseid" extra.
		aseid = getIntent().getIntExtra("aseid", 9999);

		//app context for external function calls
		mContext = this;
		
		//testing value to see if we need to layout the board
		layoutBoard = true;
		
		//testing value to see if we need to break out of the updateBoard() timer loop
		runTimer = true;
		
		//setup initial team values
		t1name = null; t2name = null; t1score = "0"; t2score = "0";
	}




		/**
		 * Shows a blocking spinner and fetches the rule for one square on a background thread. The
		 * result is copied into a BingoSquareData. The finally block then returns to the UI
		 * thread, turns the rule into a sentence and shows it in a dialog.
		 */
		public void getThisSquareClickData(int boardID, int squareID){
			final BingoSquareData thisSquare = new BingoSquareData();
			squareSpinner = ProgressDialog.show(this, null,
			"Getting Square Data...", true, false);
				Thread thread = new Thread() {
					public void run() {
							try {
								JSONHelper JSON = new JSONHelper(); // creates an object of the json library
								// boardID and squareID are the values from the tap listener in
								// getSquaresData: the board's bid and the square's 0-24 server
								// index.
								JSONArray rootArrayEvents = JSON.getJSON(GamesBingo.this, "q=bsinfo&bid=" + boardID + "&bsid=" + squareID); 
								logThis.log(GamesBingo.this,"Board Square Data for Click: " + rootArrayEvents.toString());
								int lenEventData = rootArrayEvents.length();	
								// Each array entry overwrites the fields set by the previous one,
								// so only the last entry's values survive.
								for(int i=0;i<lenEventData;i++){
									JSONObject objEvent = rootArrayEvents.getJSONObject(i);	
									//process event list into event info
									String title = (objEvent.has("title"))? objEvent.getString("title"):"Title";
									String team = (objEvent.has("team"))? objEvent.getString("team"):"Team";
									String player = (objEvent.has("player"))? objEvent.getString("player"):"Player";
									String count = (objEvent.has("count"))? objEvent.getString("count"):"Count";
									String stat = (objEvent.has("stat"))? objEvent.getString("stat"):"Stat";

									thisSquare.setTitle(title);
									thisSquare.setTeam(team);
									thisSquare.setPlayer(player);
									thisSquare.setCount(count);
									thisSquare.setStat(stat);
									
								}		
							} catch (Exception e) { }
							finally{
								// Runs after both success and an exception, so the spinner is
								// always dismissed. A player that is still null is treated as a
								// failed lookup.
								runOnUiThread(new Runnable(){
									public void run() {
										String sentenceToShow;
										
										// no answer, so no rule to show
										if(thisSquare.getPlayer() == null){
											squareSpinner.dismiss();
											Toast.makeText(getApplicationContext(), "Connection Error. Please Try Again", Toast.LENGTH_LONG).show();
											return;
										}
										
										// A player value of 0 means a team-wide total. Anything
										// else, the "Player" default included, is worded as a total
										// for one player of that team.
										if(thisSquare.getPlayer().equals("0")){
											// Example: team "Home", count "3", stat "Goals" gives
											// "This square will be marked when Home has a total of
											// 3 Goals."
											sentenceToShow = "This square will be marked when " + thisSquare.getTeam() + " has a total of " + thisSquare.getCount() + " " + thisSquare.getStat() + ".";	
										} else {
											sentenceToShow = "This square will be marked when a Player from " + thisSquare.getTeam() + " has a total of " + thisSquare.getCount() + " " + thisSquare.getStat() + ".";
										}
										
										if(squareSpinner.isShowing())
										  squareSpinner.dismiss();
										  
										  // Show this square data...
										  showThisSquareClickDataUsingDialog(sentenceToShow);
									}
								});
								
							}
						}
					};
					thread.start();
			}
		


		/**
		 * Shows msg in a dialog titled with the app name, with one "Ok" button that only dismisses
		 * it.
		 */
		public void showThisSquareClickDataUsingDialog(String msg) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    
			builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name))
		    	   .setMessage(msg)
			       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			           }
			       });
		    
	        AlertDialog dialog = builder.show();

	        // The message TextView only exists once the dialog has been shown, so centering has to
	        // come after builder.show().
	        TextView alertTextView = (TextView) dialog.findViewById(android.R.id.message);
	        alertTextView.setGravity(Gravity.CENTER);
			dialog.show();
		}


	/**
	 * The board layout needs the master layout's measured width, which is available once the
	 * window has focus. Clearing layoutBoard before the fetch starts means a second focus gain
	 * during the fetch starts no second createBoard.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if(layoutBoard && hasFocus){
			layoutBoard = false;
			createBoard();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	/**
	 * Expects activitySpinner to have been created already, which getSquaresData does before
	 * anything calls this.
	 */
	public void stopSpinner(){
		if(activitySpinner.isShowing())
			activitySpinner.dismiss();
	}
	/**
	 * Replaces the shared activitySpinner field with a new non-cancelable spinner showing cover.
	 */
	public void startSpinner(String cover){
			 activitySpinner = ProgressDialog.show(mContext, null, cover, true, false);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed(); // allow normal functionality
	    // The updateBoard chain reads this flag before and after its sleep, so polling ends at the
	    // next check.
	    runTimer = false; // stop executing our thread
	    
	    //stop the refresh progress dialog, if its running (there is none before the board is laid out)
	    if(activitySpinner != null && activitySpinner.isShowing())
				activitySpinner.dismiss();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		logThis.log(this,"onResume()");
		logThis.log(this,"GamesBingo - onResume");
		// runTimer is false after a pause, so polling restarts here. runningLoops being 0 ensures
		// no chained task is still alive. Before the board is laid out (no spinner yet),
		// getSquaresData starts the polling itself.
		if(!runTimer){
			if(activitySpinner != null && activitySpinner.isShowing())
				activitySpinner.dismiss();
			runTimer = true;
			if(runningLoops == 0 && activitySpinner != null) new updateBoard().execute("");
		}

		// user_id and sms_message are read on every resume. When no message is stored, the message
		// built in getStaticShareStrings is kept.
		SharedPreferences myPrefs = this.getBaseContext().getSharedPreferences("bingoPrefs",Context.MODE_PRIVATE);
		userid = myPrefs.getString("user_id", null);
		dynamicMessage = myPrefs.getString("sms_message", dynamicMessage);
		logThis.log(this,"Dynamic Message (onResume): " + dynamicMessage);
		// Every "<uid>" token is replaced with the stored user id, e.g. "...?u=<uid>" becomes
		// "...?u=42" for user id "42".
		dynamicMessage = dynamicMessage.replaceAll("<uid>", userid);
		logThis.log(this,"Dynamic Message (onResume - after replace): " + dynamicMessage);
	}

    @Override
	public void onPause() {
		super.onPause();
    	logThis.log(this,"onPause()");
		logThis.log(this,"GamesBingo - onPause");
		// Ends the polling chain at its next check. onResume sets the flag back and restarts
		// polling.
		runTimer = false;
		//stop the refresh progress dialog, if its running
		if(activitySpinner != null && activitySpinner.isShowing())
			activitySpinner.dismiss();
	}
	@Override
	protected void onStart() {
		super.onStart();
		logThis.log(this,"onStart()");
		//get a timestamp - looking for time to run form start to stop
		startTimeStamp = System.currentTimeMillis()/1000;
	}

	@Override
	public void onStop(){
		super.onStop();
		logThis.log(this,"onStop()");
		logThis.log(this,"GamesBingo - onStop");
		//get a timestamp - looking for time to run form start to stop
		endTimeStamp = System.currentTimeMillis()/1000;
		//send the start and stop timestamps to the stats server
		sendTimeStampInformation();
	}
    @Override
	public void onDestroy(){
		super.onDestroy();
    	logThis.log(this,"onDestroy()");
    }
    
	/**
	 * Sends sid together with the start and stop seconds as a "stat" query on its own thread. It
	 * reads the "response" field of each returned entry, and any exception is ignored.
	 */
	public void sendTimeStampInformation() {
		Thread thread = new Thread() {
			
			public void run() {
				try {
					JSONHelper JSON = new JSONHelper(); // creates an object of the json library
					JSONArray rootArrayEvents = JSON.getJSON(GamesBingo.this, "q=stat&sid=" + sid + "&stime=" + startTimeStamp + "&etime=" + endTimeStamp); 
					logThis.log(GamesBingo.this,"Stat JSON: " + rootArrayEvents.toString());
					if (!JSON.JSONFailed(rootArrayEvents)){ 
						int lenEventData = rootArrayEvents.length();
						for(int i=0;i<lenEventData;i++){
							JSONObject objEvent = rootArrayEvents.getJSONObject(i);
							boolean successful = (objEvent.getString("response").equals("NO")) ? false:true;
						}
					}			
				} catch (Exception e) {}
			}
		};
		thread.start();
	}

/**
 * Runs two requests one after the other on a background thread. getbg supplies the background key
 * and square text color. createb supplies sid, the board id and both teams' names and scores. An
 * exception skips the rest of the parsing, but layoutBoard is still posted with whatever fields
 * were set by then.
 */
private void createBoard() {
	Thread thread = new Thread() {
		public void run() {
				try {
					JSONHelper JSON = new JSONHelper(); // creates an object of the json library
					JSONArray rootArrayEvents = JSON.getJSON(GamesBingo.this, "q=getbg&aseid=" + aseid); 
					logThis.log(GamesBingo.this,"Create Board for BG: " + rootArrayEvents.toString());
					int lenEventData = rootArrayEvents.length();	
					for(int i=0;i<lenEventData;i++){
						JSONObject objEvent = rootArrayEvents.getJSONObject(i);	
						//process event list into event info
						bg = objEvent.getString("droid");
						textColor = objEvent.getString("sqcolor");
					}

					JSON = new JSONHelper(); // creates an object of the json library
					// Uses a fresh helper. Board data is read only after the background request
					// has finished, because both run in sequence on this thread.
					rootArrayEvents = JSON.getJSON(GamesBingo.this, "q=createb&aseid=" + aseid); 
					lenEventData = rootArrayEvents.length();	
					for(int i=0;i<lenEventData;i++){
						JSONObject objEvent = rootArrayEvents.getJSONObject(i);	

						//process event list into event info
						sid = objEvent.getString("sid");
						bbid = objEvent.getString("bid");
						t1name = objEvent.getString("home");
						t2name = objEvent.getString("away");
						t1score = objEvent.getString("hscr");
						t2score = objEvent.getString("ascr");
						
					}		
				} catch (Exception e) {}
				
			// Lies outside the try, so the board is laid out even after a failed fetch.
			runOnUiThread(new Runnable(){
				public void run() {
					 layoutBoard();
				}
			});
			
		}
	};
	thread.start();
}

/**
 * Builds the whole board on the UI thread: background image, an info button, 25 text cells with 25
 * marker images on top of them, and the team name and score boxes. It then calls getSquaresData to
 * fill them.
 */
private void layoutBoard(){
	//indicates that layoutBoard has finished running
	layoutBoard = false;

	RelativeLayout layout = (RelativeLayout)findViewById(R.id.gamesbingo_masterlayout);
	// Add a background image
	ImageView backgroundIV = (ImageView)findViewById(R.id.gamesbingo_board);
	logThis.log(this,"SID: " + sid);
	// ImageManager gets the sid before the background image is requested.
	ImageManager.setSID(sid);
	backgroundIV.setImageDrawable(ImageManager.getBingoBackgroundImage(this,bg));
	
	//combined heights of the navigation and status bars
	int margin=0;
	int resourceId = getResources().getIdentifier("navigation_bar_height","dimen", "android");
    if (resourceId > 0) { 
        margin+=getResources().getDimensionPixelSize(resourceId);
    }
	resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0)
        margin-=getResources().getDimensionPixelSize(resourceId);

    DisplayMetrics metrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(metrics);

	// Needs a measured layout. This is why layoutBoard waits for window focus.
	final int mw = layout.getMeasuredWidth();
	// Uses the full display height, so every vertical position below is measured from the bottom
	// of the screen.
	int mh = metrics.heightPixels;

	//each square is a fifth of the board width
	int markerH = mw / 5, markerW = markerH;
	
	//put an overflow button on
	RelativeLayout.LayoutParams paramsOF =
	    new RelativeLayout.LayoutParams(markerW/2, LayoutParams.WRAP_CONTENT);
	// The button is half a square wide and pinned to the right edge. For mw 1080: markerW 216,
	// width 108, left margin 972.
	paramsOF.setMargins(mw-markerW/2, 0, 0, 0);
	ImageView ofButton = new ImageView(mContext);
	ofButton.setAdjustViewBounds(true);
	ofButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
	ofButton.setClickable(true);
	ofButton.setClickable(true);
	// Opening the prizes screen on ACTION_DOWN reacts at the first touch instead of waiting for a
	// release.
	ofButton.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, final MotionEvent mo) {
		      if(mo.getAction() == MotionEvent.ACTION_DOWN) {
				//start next activity...
				overflowMenu();

		    }
		    return false;
		}
	});

	 ofButton.setImageResource(R.drawable.info);
	 ofButton.setLayoutParams(paramsOF);

	 layout.addView(ofButton);
	ImageView bingoBoard = (ImageView)findViewById(R.id.gamesbingo_board);
	RelativeLayout.LayoutParams boardParams = new RelativeLayout.LayoutParams(mw, mw);
	// The board image is a square mw by mw at the bottom. For mh 1920 and mw 1080 the top margin
	// is 840.
	boardParams.setMargins(0, mh-mw, 0, 0);
	bingoBoard.setLayoutParams(boardParams);
	bingoBoard.setScaleType(ImageView.ScaleType.FIT_START);

	
  
	//squares are laid out from the bottom-right corner, right to left and bottom to top
	int bsid = 24, row = 0, col = 4;
	do{
		// Each column adds one pixel of gap. For markerW 216: col 4 gives 868 and col 0 gives 0.
		int left = (markerW * col)+col;
		// Row 0 is the bottom row. For mh 1920 and markerH 216: row 0 gives 1920-216+1=1705 and
		// row 1 gives 1488. Because bsid counts down as the loop moves up and left, bsid 0 lands
		// top-left, so server index i follows reading order.
		int top = mh-((row+1)*markerH) - (row-1);
		
		
		RelativeLayout.LayoutParams paramsTV =
			    new RelativeLayout.LayoutParams(markerW, markerH);
		paramsTV.setMargins(left, top, 0, 0);
		TextView tv = new TextView(mContext);
		// Without a server color the text is yellow. Otherwise the text gets the parsed color with
		// a 15px shadow: white behind "black" and black behind "white".
		if(textColor == null){
			tv.setTextColor(Color.YELLOW);
		} else {
			tv.setTextColor(Color.parseColor(textColor));
			if(textColor.equals("black"))
				tv.setShadowLayer(15, 0, 0, Color.WHITE);
			else if(textColor.equals("white"))
				tv.setShadowLayer(15, 0, 0, Color.BLACK);
			else
				tv.setShadowLayer(15, 0, 0, Color.WHITE);
		}
		tv.setGravity(Gravity.CENTER);
		// Builds the id by joining strings: bsid 24 gives 10024 and bsid 5 gives 1005.
		// getSquaresData finds each cell by the same rule using the server index.
		tv.setId(Integer.parseInt("100" + bsid));
		tv.setLayoutParams(paramsTV);
		layout.addView(tv);




		
		// Two pixels smaller than the text cell with the same top-left corner, so the marker sits
		// inside the cell.
		RelativeLayout.LayoutParams paramsIV =
		    new RelativeLayout.LayoutParams(markerW-2, markerH-2);

		paramsIV.setMargins(left, top, 0, 0);
		ImageView iv = new ImageView(mContext);
		iv.setAdjustViewBounds(true);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setAlpha(255);
		iv.setClickable(true);

		//only the center (free) square is visible from the start,
		//the other markers stay hidden until marked
		if(bsid != 12)
			iv.setVisibility(View.INVISIBLE);
		
		// Marker ids follow the same joining rule with "200": bsid 12 gives 20012.
		iv.setId(Integer.parseInt("200" + bsid));
		iv.setClickable(true);
		// Each marker passes itself, found again by its id, to markerTapped for the
		// dim-and-vibrate feedback.
		iv.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent mo){
				 ImageView iv = (ImageView)findViewById(v.getId());
				 markerTapped(iv);
				 return false;
				}
		  });

		//the center square gets the free-square image, the rest the marker
		if(bsid==12)
			iv.setImageBitmap(ImageManager.getCustomImage(this,ImageManager.FREE_MARKER,"free_square"));
		else
			iv.setImageBitmap(ImageManager.getCustomImage(this,ImageManager.BINGO_MARKER,"bingo_marker"));
		
		iv.setLayoutParams(paramsIV);

		layout.addView(iv);
		
		// After col 0 the loop moves up one row and restarts at col 4. The loop runs 25 times,
		// bsid 24 down to 0.
		if(col==0){
			row++;
			col=4;
		} else {
			col--;
		}
	} while(--bsid >=0);


	// Loads the digital-style font from the assets for the four team boxes.
	Typeface ttfMATRIX = Typeface.createFromAsset(getAssets(), "fonts/Digital.ttf");

	//t1name team name text view
	TextView t1nametv = new TextView(mContext);
    RelativeLayout.LayoutParams t1nparams = new RelativeLayout.LayoutParams(mw/4, LayoutParams.WRAP_CONTENT); //WRAP_CONTENT
    // Team 1 sits one eighth in from the left and a quarter of the space above the board down. For
    // mw 1080 and mh 1920: x 135, y 210, width 270.
    t1nparams.setMargins((mw/8), (mh-mw)/4, 0, 0);
    t1nametv.setLayoutParams(t1nparams);
    t1nametv.setBackgroundColor(Color.BLACK);
    t1nametv.setTextColor(Color.WHITE);
    
	t1nametv.setTypeface(ttfMATRIX);
	
	t1nametv.setGravity(Gravity.CENTER);
	t1nametv.setText(t1name);
	t1nametv.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
    layout.addView(t1nametv);
	
	
    //t1score team score text view
	TextView t1scoretv = new TextView(mContext);
    RelativeLayout.LayoutParams t1sparams = new RelativeLayout.LayoutParams(mw/4, LayoutParams.WRAP_CONTENT); //WRAP_CONTENT
    // Goes one line height below the name box, so the score sits directly under the name.
    t1sparams.setMargins((mw/8), ((mh-mw)/4) + (t1nametv.getLineHeight()), 0, 0);
	t1scoretv.setLayoutParams(t1sparams);
	t1scoretv.setBackgroundColor(Color.BLACK);
	t1scoretv.setTextColor(Color.WHITE);
	t1scoretv.setTypeface(ttfMATRIX);
	t1scoretv.setGravity(Gravity.CENTER);
	// Ids 3001 and 3002 let updateBoard find the home and away score views when new scores arrive.
	t1scoretv.setId(3001);
	t1scoretv.setText(t1score);
	t1scoretv.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
    layout.addView(t1scoretv);


	//t2 name team name text view
	TextView t2nametv = new TextView(mContext);
	RelativeLayout.LayoutParams t2nparams = new RelativeLayout.LayoutParams(mw/4, LayoutParams.WRAP_CONTENT); //WRAP_CONTENT
	// Team 2 starts five eighths across. For mw 1080 that is 675, mirroring team 1 around the
	// center.
	t2nparams.setMargins((mw/8)*5, (mh-mw)/4, 0, 0);
	t2nametv.setLayoutParams(t2nparams);
	t2nametv.setBackgroundColor(Color.BLACK);
	t2nametv.setTextColor(Color.WHITE);
	t2nametv.setTypeface(ttfMATRIX);
	t2nametv.setGravity(Gravity.CENTER);
	t2nametv.setText(t2name);
	t2nametv.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
	layout.addView(t2nametv);
	
	//t2score team score text view
	TextView t2scoretv = new TextView(mContext);
    RelativeLayout.LayoutParams t2sparams = new RelativeLayout.LayoutParams(mw/4, LayoutParams.WRAP_CONTENT); //WRAP_CONTENT
    t2sparams.setMargins((mw/8)*5, ((mh-mw)/4) + (t2nametv.getLineHeight()), 0, 0);
	t2scoretv.setLayoutParams(t2sparams);
	t2scoretv.setBackgroundColor(Color.BLACK);
	t2scoretv.setTextColor(Color.WHITE);
	t2scoretv.setTypeface(ttfMATRIX);
	t2scoretv.setGravity(Gravity.CENTER);
	t2scoretv.setId(3002);
	t2scoretv.setText(t2score);
	t2scoretv.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
    layout.addView(t2scoretv);
	// Called last, because it looks up the views created above by their ids.
	getSquaresData();
}

/**
 * Creates activitySpinner, and onResume checks this field to see whether the board exists. The
 * squares for bbid are fetched in the background, and each square's UI update is posted
 * separately. The finally block then stops the spinner, starts polling and offers sharing.
 */
private void getSquaresData(){
	activitySpinner = ProgressDialog.show(this, null,
	"Generating", true, false);
	Thread thread = new Thread() {
		public void run() {
				try {
					JSONHelper JSON = new JSONHelper(); // creates an object of the json library
					JSONArray rootArrayEvents = JSON.getJSON(GamesBingo.this, "q=squares&bid=" + bbid); 
					if (!JSON.JSONFailed(rootArrayEvents)){
						int lenEventData = rootArrayEvents.length();	
						for(int i=0;i<lenEventData;i++){
						
							// The loop index is copied into a final variable so each posted
							// runnable keeps its own square index. That index picks the view ids
							// 100i and 200i.
							final int squareIndex = i;
							JSONObject objEvent = rootArrayEvents.getJSONObject(i);	
							//process event list into event info
							final String txt = (i==12) ? "":objEvent.getString("team") + "\r\n" + objEvent.getString("desc");
							
							// A non-numeric status throws and ends the loop. Squares already
							// posted keep their updates, and the finally block still runs.
							final int status = Integer.parseInt(objEvent.getString("status"));		
							runOnUiThread(new Runnable(){
								public void run() {
									int tvid = Integer.parseInt("100" + squareIndex);
									TextView tv = (TextView)findViewById(tvid);
									
									//devices without a phone radio get a 24sp text size
									TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
									// When the device reports PHONE_TYPE_NONE, the text is set to
									// 24sp.
									if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
										tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
									
									//set the text on this square
									tv.setText(txt);

									//set up the click data at this point
									tv.setOnTouchListener(new View.OnTouchListener(){
										public boolean onTouch(View v, MotionEvent event){
											// Sends the board id and this square's 0-24 index as
											// the bsinfo query parameters.
											getThisSquareClickData(Integer.valueOf(bbid), squareIndex);
											return false;
										}
									});

									
									int ivid = Integer.parseInt("200" + squareIndex);
									ImageView iv = (ImageView)findViewById(ivid);
									 // Status 1 shows the marker and anything else hides it, so
									 // the server decides even the center square here.
									 if(status==1){
										iv.setVisibility(View.VISIBLE);
									} else {
										iv.setVisibility(View.INVISIBLE);
									}
								}
								
								
							});
							
						}
					}
				} catch (Exception e) {}
				finally{
					// The spinner is stopped in every case, polling starts only if the activity
					// has not been paused meanwhile, and the share prompt follows the first load.
					runOnUiThread(new Runnable(){
						public void run() {
							stopSpinner();
							//run update board once...then once every 30 seconds after that
							if(runTimer){
								new updateBoard().execute("");
							}
							shareViaTextMessage();
						}
					});
				}
			}
		};
		thread.start();
}

/**
 * Decides whether to show the share prompt. If the stored smsdate differs from smsdateprevious,
 * the prompt shows and the new date is stored. Otherwise it shows when appOpens is 4 or a multiple
 * of smsrate, and appOpens then goes up by one. For smsrate 100, opens 4, 100, 200 and so on
 * prompt.
 */
public void shareViaTextMessage(){

	SharedPreferences myPrefs = this.getBaseContext().getSharedPreferences("bingoPrefs",Context.MODE_PRIVATE);
	int appOpens = myPrefs.getInt("appOpens", 1);
	int smsrate = Integer.valueOf(myPrefs.getString("smsrate", "100"));
	String title = myPrefs.getString("smstitle", "Want Points?");
	String message = myPrefs.getString("smsmsg", "Want to share this app via Text Message?");
	String smsdateprevious = myPrefs.getString("smsdateprevious", "");
	String smsdate = myPrefs.getString("smsdate", "");
	logThis.log(this,"SMS Date: " + smsdate);
	logThis.log(this,"SMS Date (Previous): " + smsdateprevious);
	SharedPreferences myPrefs2 = this.getBaseContext().getSharedPreferences("bingoPrefs", Context.MODE_PRIVATE);

	SharedPreferences.Editor prefsEditor = myPrefs2.edit();
	if(!smsdate.equals(smsdateprevious)){
		logThis.log(this, "SMS Date different, so show");
		shareViaTextMessageDialog(title, message);
		prefsEditor.putString("smsdateprevious", smsdate);
	} else { 
		
		
		if(appOpens == 4) {
			shareViaTextMessageDialog(title, message);
		} else if(appOpens >= smsrate) {
		  // The outer check keeps counts below smsrate from matching, e.g. appOpens 50 with
		  // smsrate 100.
		  if((appOpens % smsrate) == 0){
			  shareViaTextMessageDialog(title, message);
			}
		}
		appOpens += 1; 
	}
	
	prefsEditor.putInt("appOpens", appOpens);
	// commit writes the counter synchronously, so the next board load reads the updated value.
	prefsEditor.commit();
}




/**
 * "Yes" goes on to the contact picker and "No" only closes the dialog.
 */
public void shareViaTextMessageDialog(String title, String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    
	builder.setTitle(title)
	       .setMessage(message)
	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   readcontact();
	           }
	       })
	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {

 			     // User cancelled the dialog
 				  dialog.dismiss();			       
	           }
	       });
    AlertDialog alert = builder.create(); 
    alert.show();
}
    
    /**
     * Sets the email subject to the app name and builds the default share text: a greeting
     * followed by a link. The link is chosen by the static venue id: one fixed link for id "34",
     * otherwise a link carrying the id.
     */
    public void getStaticShareStrings(String thisAppID){
		//set various strings for future create of intents for sharing text msg / email
		//gets app name value from preferences
		
		dynamicEmailSubject = PrefUtils.getAppName(this);
		 
	   	dynamicMessage = "Hey,\n\nCheck this app out:\n";
		//check and see if we're using generic bb default link.
		if(thisAppID.equals("")||(thisAppID == null)){
			if(PrefUtils.getStaticVenueId(this).equals("34")){
				dynamicMessage = dynamicMessage + "http://www.venue-thirtyfour.example";
			} else {
				dynamicMessage =  dynamicMessage + "http://link.share-host.example/link.php?afid=" + PrefUtils.getStaticVenueId(this);	
			}
		}
		
		else {
			dynamicMessage =  dynamicMessage + "http://link.share-host.example/link.php?afid=" + PrefUtils.getStaticVenueId(this);
		}
    }
    

	/**
	 * Opens the contact picker on the phones list. Request code 2 is what onActivityResult matches
	 * to continue the SMS flow.
	 */
	public void readcontact() {
		
		try{
			
			Intent intent = new Intent(Intent.ACTION_PICK, Contacts.Phones.CONTENT_URI); 
			startActivityForResult(intent, 2);
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	/**
	 * Only an OK result with code 2 is handled, so closing GamesPrizes (request code 0) does
	 * nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case 2://for sms
				if(resultCode == RESULT_OK ){
		            Uri contactData = data.getData();
		            // managedQuery ties the cursor to this activity's lifecycle. Only the first
		            // row's name and number are used.
		            Cursor c =  managedQuery(contactData, null, null, null, null);
		            startManagingCursor(c);
		            if (c.moveToFirst()) {
		            	String name = c.getString(c.getColumnIndexOrThrow(Contacts.People.NAME)); 
		            	String number = c.getString(c.getColumnIndexOrThrow(Contacts.Phones.NUMBER));
		            	showDialogForSMS(name, number);		            	
		            }
				}
				break;
			}
			
			
		}
	}
	
	
	/**
	 * Prefills the picked number and the share text in two editable fields. "Send SMS" reads both
	 * fields again, so the user's edits are what gets sent.
	 */
	public void showDialogForSMS(String name, String number) {
		 LayoutInflater inflator = LayoutInflater.from(getApplicationContext());
		 final View alertView = inflator.inflate(R.layout.textmessage_dialog, null);
		 EditText numberET = (EditText)alertView.findViewById(R.id.editText1);
		 EditText messageET = (EditText)alertView.findViewById(R.id.editText2);

		
		 numberET.setText(number);
		 messageET.setText(dynamicMessage);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    builder.setTitle("Share via Message (SMS)")
	    	    .setView(alertView)
	    	    .setPositiveButton("Send SMS", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		
				        EditText text = (EditText)alertView.findViewById(R.id.editText1);
						String phoneNumber = text.getText().toString();
						String SENT = "SMS_SENT";
						String DELIVERED = "SMS_DELIVERED";
						 
						// Any input shorter than 9 characters is rejected, e.g. "555-123" (7
						// characters). Longer input is sent as typed.
						if(phoneNumber.equals("")){
							
							Toast.makeText(getApplicationContext(), "Please enter a valid 9-digit phone number.", Toast.LENGTH_LONG).show();
						}
						else if(phoneNumber.length() < 9){	    
							
							Toast.makeText(getApplicationContext(), "Please enter a valid 9-digit phone number.", Toast.LENGTH_LONG).show();
						}
						else{
		     				// Both PendingIntents use request code 0, and their different actions
		     				// keep them apart as separate broadcasts.
		     				PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
		    					    new Intent(SENT), 0);
		    					
		    				PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
		    					    new Intent(DELIVERED), 0);
		    					
		    					SmsManager sms = SmsManager.getDefault();
		    					// The message is the text of the dialog's message field, as the user left it.
		    					String message = ((EditText)alertView.findViewById(R.id.editText2)).getText().toString();
		    					sms.sendTextMessage(phoneNumber, null, message,sentPI , deliveredPI);
						}
			     }
		    	   
	       })
	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {

 			     // User cancelled the dialog
 				  dialog.dismiss();			       
	           }
	       });
	    AlertDialog alert = builder.create(); 
	    alert.show();
	}
	
	/**
	 * Posts to the UI thread, so updateBoard can call it from its background work. Centering the
	 * message has to wait until the dialog is shown.
	 */
	public void showEndOfBingoGameMessage(final String heading, final String message) {
		runOnUiThread(new Runnable(){
			public void run() {
			    AlertDialog.Builder builder = new AlertDialog.Builder(GamesBingo.this);
			    
				builder.setTitle(heading)
					   .setMessage(message)
				       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.dismiss();
				           }
				       });
			    
		        AlertDialog dialog = builder.show();

		        TextView alertTextView = (TextView) dialog.findViewById(android.R.id.message);
		        alertTextView.setGravity(Gravity.CENTER);
				dialog.show();
			}
		});
	}

	
	/**
	 * Gives tap feedback: a 100 ms vibration, then the marker is dimmed to alpha 30 and disabled
	 * for 3 seconds before being restored. Sleeping on a separate thread keeps the UI responsive.
	 */
	public void markerTapped(final ImageView image){
		Thread thread = new Thread(){
			public void run() {
				Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibe.vibrate(100);
				runOnUiThread(new Runnable(){
					public void run() {
							image.setEnabled(false);
							image.setAlpha(30);
					}
				});
				try { Thread.sleep(3000);
				}catch (InterruptedException e) {e.printStackTrace();}

				runOnUiThread(new Runnable(){
					public void run() {
							image.setAlpha(255);
							image.setEnabled(true);

					}
				});
			}		
		};
		thread.start();

	}
	/**
	 * Disables the marker, then dims and restores it 10 times at 500 ms each, about 10 seconds,
	 * before enabling it again.
	 */
	public void markerBlink(final ImageView image){
		image.setEnabled(false);
		Thread thread = new Thread(){
			public void run() {

				for(int i=0;i<10;i++){
					try { Thread.sleep(500);
					}catch (InterruptedException e) {e.printStackTrace();}

					runOnUiThread(new Runnable(){
						public void run() {
								image.setAlpha(30);
						}
					});
					try { Thread.sleep(500); }
					catch (InterruptedException e) {e.printStackTrace();}

					runOnUiThread(new Runnable(){
						public void run() {
								image.setAlpha(255);
						}
					});
					
				}
				runOnUiThread(new Runnable(){
					public void run() {
							image.setEnabled(true);
					}
				});
				
			}		
		};
		thread.start();
	}
/**
 * Opens GamesPrizes with this aseid, a row count of 2 and the caller's file name. Its result code
 * 0 is ignored by onActivityResult.
 */
public void overflowMenu(){
	Intent myIntent = new Intent(GamesBingo.this, GamesPrizes.class);
	myIntent.putExtra("aseid", aseid);
	myIntent.putExtra("rows", 2);
	myIntent.putExtra("activitycomingfrom", "GamesBingo.java");
	startActivityForResult(myIntent, 0);
}
/**
 * One polling cycle. It updates newly marked squares, then the scores, then checks gmowin. If the
 * game is over or won, it adds an overlay and stops. Otherwise it sleeps 30 seconds and starts the
 * next task, or after any exception sleeps 10 seconds and retries.
 */
private class updateBoard extends AsyncTask<String, Void, String> {
	@Override
	protected String doInBackground(String... params) {
		// show the updating spinner, if it is not already showing
		runOnUiThread(new Runnable(){
			public void run() {
			
					 // Depends on getSquaresData having created activitySpinner. A new "Updating"
					 // spinner replaces it only when none is showing.
					 if(!activitySpinner.isShowing())
					 activitySpinner = ProgressDialog.show(mContext, null, "Updating", true, false);
			}
		});
		
		try {
			JSONHelper JSON = new JSONHelper(); // creates an object of the json library
			JSONArray sqstRootArray = JSON.getJSON(GamesBingo.this, "q=squares&bid=" + bbid); 
			if (!JSON.JSONFailed(sqstRootArray)) {
				int sqstCount = sqstRootArray.length();	
				for(int i=0;i<sqstCount;i++){	
					JSONObject sqstObj = sqstRootArray.getJSONObject(i);
					int status = Integer.parseInt(sqstObj.getString("status"));
					
					Boolean needToVibrate = false;
					
					 if(status==1){
						int ivid = Integer.parseInt("200" + i);
						final ImageView iv = (ImageView)GamesBingo.this.findViewById(ivid);
						// Only a marker that is still INVISIBLE counts as newly marked, so each
						// square blinks and vibrates once, when it first turns to status 1.
						Boolean alreadyVisible = (iv.getVisibility()==View.INVISIBLE) ? false:true;
						//newly marked squares are shown and blink
						if(!alreadyVisible){
							needToVibrate = true;
							
							runOnUiThread(new Runnable(){
								public void run() {
									iv.setVisibility(View.VISIBLE);
									markerBlink(iv);
								}

							});
						}
					}
					 
					 // Vibrates for one second for each newly marked square in this cycle.
					 if(needToVibrate){
					 Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					 vibe.vibrate(1000);
					 }

				}
						
			}
				// Scores are fetched even when the squares request failed.
				JSONArray scoreRootArray = JSON.getJSON(GamesBingo.this, "q=getscr&aseid=" + aseid); 
				if (!JSON.JSONFailed(scoreRootArray)) {
					int scoreCount = scoreRootArray.length();	
					for(int j=0;j<scoreCount;j++){	
						
				
						JSONObject scoreObj = scoreRootArray.getJSONObject(j);	
						// When several entries come back, the last entry's scores are the ones
						// shown.
						final String homescr = scoreObj.getString("hscr");
						final String awayscr = scoreObj.getString("ascr");
						
						runOnUiThread(new Runnable(){
							public void run() {

								TextView htv = (TextView)findViewById(3001);
								htv.setText(homescr);				
								
								TextView atv = (TextView)findViewById(3002);
								atv.setText(awayscr);
							}
						});
					}
				}
				JSONArray gmoRootArray = JSON.getJSON(GamesBingo.this, "q=gmowin&bid=" + bbid); 
				logThis.log(GamesBingo.this,"GamesBingo Array: " + gmoRootArray.toString());
				// Without a game state nothing below polls again: retry as on an error
				if (JSON.JSONFailed(gmoRootArray) || gmoRootArray.length() == 0) throw new Exception("No game state");
				
					int gmoCount = gmoRootArray.length();
					for(int k=0;k<gmoCount;k++){

					JSONObject gmoObj = gmoRootArray.getJSONObject(k);

					// A non-numeric gmo or win throws and leads to the 10-second retry.
					int gmo = Integer.parseInt(gmoObj.getString("gmo"));
					int win = Integer.parseInt(gmoObj.getString("win"));
					String msg = gmoObj.getString("msg");
					logThis.log(GamesBingo.this,"Message: " + msg);

					
					// Either flag ends the game. gameOver keeps a later cycle from adding a second
					// overlay.
					if( ((gmo == 1) || (win == 1)) && !gameOver ){
						//update the board
							runOnUiThread(new Runnable(){
								public void run() {
									RelativeLayout layout = (RelativeLayout)findViewById(R.id.gamesbingo_masterlayout);
									final int mw = layout.getMeasuredWidth();
									int mh = layout.getMeasuredHeight();

									// A full-size overlay on a white background with alpha 110 of
									// 255, so the board stays faintly visible.
									RelativeLayout.LayoutParams paramsTV = new RelativeLayout.LayoutParams(mw, mh);
									paramsTV.setMargins(0, 0, 0, 0);

									Typeface ttfFreshman = Typeface.createFromAsset(getAssets(), "fonts/Freshman.ttf");

									TextView tv = new TextView(mContext);
									tv.setTextColor(Color.RED);
									tv.setBackgroundColor(Color.WHITE);
									tv.getBackground().setAlpha(110);
									tv.setTextSize(30);
									tv.setTypeface(ttfFreshman);
									tv.setGravity(Gravity.CENTER);
									tv.setLayoutParams(paramsTV);
					
									
									//set winning properties
									if(win == 1){
										showEndOfBingoGameMessage("Winner", msg);
										
										//set winning vibration
										Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
										vibe.cancel();
										// Starts at once, then runs 20 pulses of 200 ms on and 100
										// ms off, about 6 seconds. The -1 plays the pattern once
										// with no repeat.
										long[] pattern = {0,
												200,100,200,100,200,100,200,100,200,100,200,100,200,100,200,100,200,100,200,100,
												200,100,200,100,200,100,200,100,200,100,200,100,200,100,200,100,200,100,200,100};
										vibe.vibrate(pattern, -1);
										
									} else {
										showEndOfBingoGameMessage("Game Over", msg);
									}
									layout.addView(tv);
									// No further task is started from this branch, so polling ends
									// for good.
									runTimer = false;
									gameOver = true;
									if(activitySpinner.isShowing())
										activitySpinner.dismiss();
								}
							});
					} else {
						if(activitySpinner.isShowing())
							  activitySpinner.dismiss();
							
						// poll again in 30 seconds
							// runTimer is checked both before and after the 30 s sleep. If onPause
							// or onBackPressed clears it during the sleep, no new task is started.
							if(runTimer){
								try { Thread.sleep(30000); } catch (Exception e) {}
								if(runTimer)
									new updateBoard().execute("");
							}
					}
				}
		} catch (Exception e) {
			
			// Any failure in the cycle lands here: the spinner is closed and, unless paused, the
			// cycle retries.
			if(activitySpinner.isShowing())
				  activitySpinner.dismiss();
				// retry in 10 seconds
				if(runTimer){
					// Retries sooner than the normal 30-second interval. The second check stops a
					// retry if the activity was paused during the sleep.
					try { Thread.sleep(10000); } catch (Exception e1) {}
					if(runTimer)
						new updateBoard().execute(""); 
				}
		}
	
		return "Done";

	}
	
	/**
	 * Marks a task as live for onResume's runningLoops == 0 check.
	 */
	protected void onPreExecute(){
		runningLoops += 1;
		Log.v("BSG", "Pre Loop Count:" + runningLoops);
	}
	
	/**
	 * The task is no longer live. Its successor may already have been started from doInBackground.
	 */
	protected void onPostExecute(String result) {
		runningLoops -= 1;
			Log.v("BSG", "Post Loop Count:" + runningLoops);

	}


	  /**
	   * No progress is published, so this does nothing.
	   */
	  protected void onProgressUpdate(Void... unused) {
	  }

}



}
