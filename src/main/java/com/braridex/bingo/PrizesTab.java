/*
 * Shows a prize screen with a point total, a store of items bought with points and the user's own
 * prizes, all downloaded through JSONHelper queries. Each resume starts background threads for
 * points, store items, prizes and the user's email. Each thread shows a non-cancelable spinner and
 * posts its dismissal back to the UI thread, and the three listing downloads also post a redraw.
 * Store and prize data live in parallel string lists matched by row index; they are cleared and
 * filled while holding the activity's lock, and refreshPrizeListing rebuilds both tables from them
 * under that lock. Tapping a store button or a prize row leads through one or two dialogs to
 * buyNow or redeemNow, and the Ok on their result dialog downloads everything again.
 */
package com.braridex.bingo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.braridex.bingo.logger.logThis;
import com.braridex.bingo.managers.ImageManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for My Prizes rows, and the Integer tag on each row carries that
 * row's index into the my-prize lists.
 */
public class PrizesTab extends Activity implements View.OnClickListener{

    /**
     * Context for building spinners and dialogs. It is set in onCreate and again in onResume
     * before updateAllCalls, whose spinners need it.
     */
    Context mContext;
    /**
     * Each spinner belongs to one path and is closed by that path's UI-thread post: prizes, store
     * and points by the three downloads, redeemingSpinner by buyNow, activitySpinner by
     * showMyDialog's claim, activitySpinner3 by getUserDataCall, and the two message spinners by
     * makePzMsgCall and makePzCstMsgCall.
     */
    private ProgressDialog prizesSpinner, storeSpinner, pzMsgSpinner, pzCstMsgSpinner,
                            redeemingSpinner, activitySpinner, pointsSpinner, activitySpinner3;
    private LinearLayout gamesTabLinearLayout;
    /**
     * Read from the "bingoPrefs" store in onCreate and appended as uid to the user, store, prize
     * and buy queries; it is null when no id is stored.
     */
    String userid;
    
    
    /**
     * One entry per store item in each list, filled in updateStoreData from the keys id, txt, ct,
     * pts and buy, so one index selects the same item in all five. pts must parse as an integer
     * for the cost text. buy "0" opens the not-enough-points message and "1" opens the purchase
     * dialogs.
     */
    ArrayList<String> store_prize_id_array = new ArrayList<String>();
    ArrayList<String> store_prize_txt_array = new ArrayList<String>();
    ArrayList<String> store_prize_ct_array = new ArrayList<String>();
    ArrayList<String> store_prize_pts_array = new ArrayList<String>();
    ArrayList<String> store_prize_buy_array = new ArrayList<String>();
    
    /**
     * One entry per owned prize, from the keys id, text, status, type and msg. Type "2" shows a
     * checkmark; for any other type, status must be an integer for ImageManager's drawable lookup.
     */
    ArrayList<String> my_prize_id_array = new ArrayList<String>();
    ArrayList<String> my_prize_text_array = new ArrayList<String>();
    ArrayList<String> my_prize_status_array = new ArrayList<String>();
    ArrayList<String> my_prize_type_array = new ArrayList<String>();
    ArrayList<String> my_prize_msg_array = new ArrayList<String>();

    /**
     * Message lists for the redeem dialogs, kept as long as my_prize_id_array. A msgcount of "2"
     * enables the second dialog; 1title/1text fill the first dialog and 2title/2text the second.
     */
    ArrayList<String> my_prize_msg_count_array = new ArrayList<String>();
    ArrayList<String> my_prize_msg_1title_array = new ArrayList<String>();
    ArrayList<String> my_prize_msg_1text_array = new ArrayList<String>();
    ArrayList<String> my_prize_msg_2title_array = new ArrayList<String>();
    ArrayList<String> my_prize_msg_2text_array = new ArrayList<String>();
    
    
    
    Handler mHandler = new Handler();
	
	/**
	 * Written by the updateUserPointsData thread and read by handlePointsTV on the UI thread
	 * during each redraw. It stays 0 until a download succeeds.
	 */
	int points = 0;
	

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.prizestab);
	  
	  // The id is read only here, so a later change to "user_id" is seen only when the activity is
	  // created again.
	  final SharedPreferences myPrefs = getBaseContext().getSharedPreferences("bingoPrefs", 0);
	  this.userid = myPrefs.getString("user_id", null);
	  
	  this.gamesTabLinearLayout =  (LinearLayout) findViewById(R.id.prizestab_linearlayout);

	  mContext = this;
	  
	  Log.v("BSG", "BINGO - onCREATE");

	 }
	 
	 /**
	  * Sets both section headers to white with fixed text, then draws the points line from the
	  * current field value, which the points download later replaces through refreshPrizeListing.
	  */
	 public void setColorsAndStrings(){
		 TextView storeTV = (TextView) findViewById(R.id.storeTV);
		 TextView prizesTV = (TextView) findViewById(R.id.prizesTV);
		 storeTV.setText("Store:");
		 prizesTV.setText("My Prizes:");

		 storeTV.setTextColor(Color.WHITE);
		 prizesTV.setTextColor(Color.WHITE);
		 
		 handlePointsTV();
	 }
	 	 
	/**
	 * Downloads the user record with q=getu and copies its "em" value into the preferences as
	 * "email", which onClick checks before allowing a claim. A record without "em" stores " ",
	 * which onClick treats as no email. With several objects, the last one's email remains.
	 */
	public void getUserDataCall(){
		// Indeterminate and non-cancelable, so the user cannot close it; only the post at the end
		// of run does.
		this.activitySpinner3=ProgressDialog.show(this, null, "Downloading User Information...",true,false);

		Thread thread = new Thread() { 
			
			
			@Override 
			public void run() {                 
	
				try{
					JSONHelper JSON = new JSONHelper();
		
					
					JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=getu&uid="+PrizesTab.this.userid);

					logThis.log(PrizesTab.this,"My Account Information: "+rootArrayEvents.toString());
					
					boolean failed = JSON.JSONFailed(rootArrayEvents);
					
					if(failed){
						
					}
					else{
					
						int lenEventData = rootArrayEvents.length();
						logThis.log(PrizesTab.this,"Len Event Data: "+String.valueOf(lenEventData));
						
	
						for(int i = 0; i<lenEventData; i++){
							
							
							JSONObject objEvent = rootArrayEvents.getJSONObject(i);
							
							String email = null; 
				            if(objEvent.has("em")){
				            	email = objEvent.getString("em");
				            }
				            else{
				            	email = " ";
				            }
						
							
							
							final SharedPreferences myPrefs = getBaseContext().getSharedPreferences("bingoPrefs", 0);
							SharedPreferences.Editor prefsEditor = myPrefs.edit();
							
							if(email!=null){
							    prefsEditor.putString("email", email);
							}
							
								
							
							// commit writes synchronously, which is acceptable here because this
							// runs on the worker thread rather than the UI thread.
							prefsEditor.commit();
							
	
							 
						}
						
					}
		
					}
			        catch (Exception e) { 
			        	logThis.log(PrizesTab.this,"Server Error");
			            logThis.log(PrizesTab.this,"Exception: "+e.getMessage());
			        }
	
				// Placed after the try/catch, so the spinner closes after success, a rejected
				// reply or an exception alike. Dialogs have to be touched on the UI thread, hence
				// the post.
				PrizesTab.this.runOnUiThread(new Runnable() {
		            public void run() {
		            	if(activitySpinner3.isShowing()){
		            		activitySpinner3.dismiss();
		            		
		            	}
		            	
		            }
		        });
				
		    }   
				
		        
		        
		    
		};    
			thread.start();     

	}
	
	/**
	 * Zero or negative points are drawn in red, anything above in ImageManager's text color.
	 */
	public void handlePointsTV(){
		TextView pointsTV = (TextView) findViewById(R.id.pointsTV);
		
	
		if(points <=0){
			pointsTV.setTextColor(Color.RED);
		}
		else{
			 pointsTV.setTextColor(ImageManager.getTextColorToUse(this));
		}
		
	 	// Grouped in US style: 12500 becomes "My Points: 12,500", and -20 becomes "My Points: -20"
	 	// in red.
	 	pointsTV.setText("My Points: "+NumberFormat.getNumberInstance(Locale.US).format(points));
	}
	
	
	public void setMyBackgroundImage(){
    	final SharedPreferences myPrefs = getBaseContext().getSharedPreferences("bingoPrefs", 0);
    	myPrefs.getString("venue_bg", null);

    }

	    @Override
	    public void onBackPressed(){
	    	
	    	// Only Yes passes the press on to the default back handling; No has no listener and
	    	// just closes the dialog.
	    	new AlertDialog.Builder(this)
	    	.setTitle("Really Exit?")
	    	.setMessage("Are you sure you want to exit?")
	    	.setNegativeButton(android.R.string.no, null)
	    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

	    	public void onClick(DialogInterface arg0, int arg1){
	    		PrizesTab.super.onBackPressed();
	    	}
	    	}).create().show();
	    	

	    	}
	 
	 /**
	  * Every return to this screen starts the three listing downloads, redraws the headers and
	  * starts the user-info download. That is four requests and four spinners per resume.
	  */
	 @Override
	 public void onResume() {
	  
	  super.onResume();
	  
	  mContext = this;
	  updateAllCalls();
	  setMyBackgroundImage();
	  setColorsAndStrings();
	  getUserDataCall();
	  		  
	 }
	 
	 public void stopSpinner(){
		
	 }
	 
	 /**
	  * Each call starts its own thread, so replies can arrive in any order, and each one redraws
	  * both tables when it lands.
	  */
	 public void updateAllCalls(){
		 updateUserPointsData();
		 updateStoreData();
		 updatePrizesData();
		 
	 }
	 
	 
	 /**
	  * Synchronized on the activity, the same lock the download threads hold while filling the
	  * lists, so a redraw waits instead of reading a half-filled list. The hide step runs last, so
	  * the store section's visibility follows the store list just drawn.
	  */
	 public synchronized void refreshPrizeListing(){	
		 
		 makeChangesToMyPrizes();
		 makeChangesToStore();
		 makeChangesToPoints();
		 makeChangesToLayoutForHide();
		 
	 }
	 
	 
	 public void makeChangesToPoints(){
		 handlePointsTV();
	 }
	 
	 /**
	  * An empty store list sets the points row, store header and store table to GONE, and any item
	  * makes them VISIBLE again. Because updateStoreData clears and redraws before downloading,
	  * the section stays hidden until a non-empty reply arrives.
	  */
	 public void makeChangesToLayoutForHide(){
		 
		TableRow pointsTR = (TableRow) findViewById(R.id.pointsTR);
		TableRow storeTR = (TableRow) findViewById(R.id.storeTR);
		TableLayout storeItemsTL = (TableLayout) findViewById(R.id.storeTL);
		
		if(store_prize_id_array.size() == 0){
			pointsTR.setVisibility(View.GONE);
			storeTR.setVisibility(View.GONE);
			storeItemsTL.setVisibility(View.GONE);
		}
		else{
			pointsTR.setVisibility(View.VISIBLE);
			storeTR.setVisibility(View.VISIBLE);
			storeItemsTL.setVisibility(View.VISIBLE);
		}
			
	 }
	 
	 /**
	  * Clears the store table and rebuilds it from the store lists. An empty list gets one
	  * non-clickable placeholder row. Otherwise each item gets a row with its name, its cost and a
	  * buy button whose handler captures that row's index.
	  */
	 public void makeChangesToStore(){
		 
		 TableLayout tl1 = (TableLayout) findViewById(R.id.storeTL);
		 tl1.removeAllViews();
		 
		 logThis.log(this,"Store Prize ID Array: "+store_prize_id_array.size());
		 logThis.log(this,"Store Prize TXT Array: "+store_prize_txt_array.size());
		 logThis.log(this,"Array: "+store_prize_txt_array.toString());
		
		 if(store_prize_id_array.size() == 0){
			 
				// Runs exactly once, adding the single placeholder row.
				for (int rows = 0; rows < 1; rows++) {
					
					
					final TableRow tr1 = (TableRow) LayoutInflater.from(this).inflate(R.layout.attrib_row_two, null);
					
					View view1 = tr1.findViewById(R.id.view1_two);
					ViewGroup.LayoutParams vpView1 = view1.getLayoutParams();
					// LayoutParams.height is in pixels, so this divider view becomes 3 px tall.
					vpView1.height = 3;
					
					View view2 = tr1.findViewById(R.id.view2_two);
					ViewGroup.LayoutParams vpView2 = view2.getLayoutParams();
					vpView2.height = 3;
					
					final TextView label1TV = (TextView) tr1.findViewById(R.id.label1_two);
					final TextView label2TV = (TextView) tr1.findViewById(R.id.label2_two);
					Button buttonPts = (Button) tr1.findViewById(R.id.buttonPts);
	 
					label1TV.setTextColor(ImageManager.colorToUse);
					label1TV.setTypeface(null,Typeface.BOLD);
					label1TV.setText("No Items Available in Store");
					 
					
					label2TV.setVisibility(android.view.View.GONE);
					buttonPts.setVisibility(android.view.View.GONE);
					
					tr1.setClickable(false);
					tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));
					
					// Add the TableRow to the TableLayout
					tl1.addView(tr1);
				}
			 
			 
		 }
		 
	
		 
		 for (int rows = 0; rows < store_prize_id_array.size(); rows++) {
		
			final int currentPosition = rows;
					
			final TableRow tr1 = (TableRow) LayoutInflater.from(this).inflate(R.layout.attrib_row_two, null);
			
			// view1 gets a height on every row, but view2 only on the first row, so view2's
			// divider appears once per table.
			if(rows == 0){
				View view2 = tr1.findViewById(R.id.view2_two);
				ViewGroup.LayoutParams vpView2 = view2.getLayoutParams();
				vpView2.height = 3;
			}
			
			View view1 = tr1.findViewById(R.id.view1_two);
			ViewGroup.LayoutParams vpView1 = view1.getLayoutParams();
			vpView1.height = 3;
			
			final TextView label1TV = (TextView) tr1.findViewById(R.id.label1_two);
			
			label1TV.setTextColor(ImageManager.colorToUse);	
			label1TV.setTypeface(null,Typeface.BOLD);
			label1TV.setText(store_prize_txt_array.get(currentPosition));

			final TextView label2TV = (TextView) tr1.findViewById(R.id.label2_two);
			
			
			label2TV.setTextColor(ImageManager.colorToUse);
			// pts is parsed with Integer.valueOf and grouped in US style, so "2500" becomes "Cost:
			// 2,500 pts". A non-numeric value throws NumberFormatException out of the redraw.
			label2TV.setText("Cost: "+NumberFormat.getNumberInstance(Locale.US).format(Integer.valueOf(store_prize_pts_array.get(currentPosition)))+" pts");
		
			final Button buyPrizeButton = (Button) tr1.findViewById(R.id.buttonPts);
			// The handler reads the lists only when tapped. The lists are cleared only in
			// updateStoreData, which redraws in the same locked block, so these rows are gone by
			// the time the lists are empty.
			buyPrizeButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					logThis.log(PrizesTab.this,"Store Prizes Buy Array: "+store_prize_buy_array.get(currentPosition));
					// store positions need not exist in the prize message list
					if(currentPosition < my_prize_msg_count_array.size()){
						logThis.log(PrizesTab.this,"My Prize Msg Count Array: "+my_prize_msg_count_array.get(currentPosition));
					}
					logThis.log(PrizesTab.this,"Current Position: "+currentPosition);
					
					
					
					
					// With "1" the dialogs open with showSecond true, so a purchase always takes
					// two confirmations; a buy value other than "0" or "1" does nothing.
					if(store_prize_buy_array.get(currentPosition).equals("0")){
						showNotEnoughPointsDialog(currentPosition);
					}					
					else if(store_prize_buy_array.get(currentPosition).equals("1")){
						showFirstBuyOrRedeemDialog(currentPosition,true,"buyPrize");
					}
					

					
				}
				
			});
			
			
			// The tag holds the index as on My Prizes rows, but store rows get no row click
			// listener; only the button responds.
			tr1.setTag(rows);
					
			tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));
			
			// Add the TableRow to the TableLayout
			
			tl1.addView(tr1);
			
		}

	 }
		 
	 /**
	  * One-button message naming the item, e.g. "You do not have enough points for Gift Card."
	  */
	 public void showNotEnoughPointsDialog(int currentPosition){
		 
		String title = "Failed";
		String message = "You do not have enough points for "+store_prize_txt_array.get(currentPosition)+".";
		
		
		AlertDialog.Builder alert = new AlertDialog.Builder(PrizesTab.this);  
		alert.setTitle(title);
		alert.setMessage(message);

		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {  
		
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
		    }  
		});  
		
		// The message TextView is only present once the dialog is shown, so show() comes first and
		// the centering follows.
		AlertDialog dialog = alert.show();
		
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		dialog.show();
		

	 }

	 
		 /**
		  * First dialog for both buying and redeeming. buyPrize reads the store lists at
		  * currentPosition, redeemPrize reads the first message pair from the my-prize lists, and
		  * any other action leaves title and message empty. With showSecond, Redeem opens the
		  * second dialog for the same position and action; without it only Ok is offered and the
		  * flow ends here. Example: name "Gift Card" and cost "2500" give "Want to buy Gift Card
		  * for 2,500 points?".
		  */
		 public void showFirstBuyOrRedeemDialog(final int currentPosition, boolean showSecond, final String buyOrRedeem){
			 
			 
			 String title = "";
			 String message = "";
			 
			 if(buyOrRedeem.equals("buyPrize")){
				 title = "Redeem Points";
				 message = "Want to buy "+store_prize_txt_array.get(currentPosition)+
				 " for "+NumberFormat.getNumberInstance(Locale.US).format(Integer.valueOf(store_prize_pts_array.get(currentPosition)))+" points?";
				 
			 }
			 else if(buyOrRedeem.equals("redeemPrize")){
				 title = my_prize_msg_1title_array.get(currentPosition);
				 message = my_prize_msg_1text_array.get(currentPosition);
				 
			 }
			
			
			
			AlertDialog.Builder alert = new AlertDialog.Builder(PrizesTab.this);  
			alert.setTitle(title);
			alert.setMessage(message);
			
			if(showSecond){
				alert.setPositiveButton("Redeem", new DialogInterface.OnClickListener() {  
					
					public void onClick(DialogInterface dialog, int id) {
						
							showSecondBuyOrRedeemDialog(currentPosition,buyOrRedeem);
					
					}  
				});  
				
				alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {  
					
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
					
					}  
				});
				
			}
			else{
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
					
					public void onClick(DialogInterface dialog, int id) {
					   dialog.dismiss();
					    
					
					}  
				});
			}
			
			
			
			AlertDialog dialog = alert.show();
			
			TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			dialog.show();
			

		 }
		 /**
		  * Final confirmation: buyPrize restates the cost that will be deducted, and redeemPrize
		  * shows the second message pair. Its Redeem button is the only place in these flows that
		  * calls redeemNow or buyNow.
		  */
		 public void showSecondBuyOrRedeemDialog(final int currentPosition, final String buyOrRedeem){
			 
			 String title = "";
			 String message = "";
			 
			 if(buyOrRedeem.equals("buyPrize")){
				 title = "Attention!";
				 message = "Are you sure you want the "+store_prize_txt_array.get(currentPosition)+"?\n\n" +
						 					NumberFormat.getNumberInstance(Locale.US).format(Integer.valueOf(store_prize_pts_array.get(currentPosition)))+" points will be deducted from your total points." +
						 					"\n\nThis cannot be undone.";
				 

			 }
			 else if(buyOrRedeem.equals("redeemPrize")){
				 title = my_prize_msg_2title_array.get(currentPosition);
				 message = my_prize_msg_2text_array.get(currentPosition);
				 
			 }
			
			AlertDialog.Builder alert = new AlertDialog.Builder(PrizesTab.this);  
			alert.setTitle(title);
			alert.setMessage(message);

			alert.setPositiveButton("Redeem", new DialogInterface.OnClickListener() {  
				
				public void onClick(DialogInterface dialog, int id) {
					
						// Dispatches on the same action string the first dialog received; any
						// other string does nothing.
						if(buyOrRedeem.equals("redeemPrize")){
							redeemNow(currentPosition);
						}
						else if(buyOrRedeem.equals("buyPrize")){
							buyNow(currentPosition);
						}
				
				}  
			}); 
			 alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {  
					
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
					
					}  
				});
			
			AlertDialog dialog = alert.show();
			
			TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER);
			dialog.show();
			

		 }
	 
	 
	 /**
	  * Clears the My Prizes table and rebuilds it from the prize lists. An empty list gets one
	  * placeholder row. Otherwise each prize gets a clickable row, tagged with its index, whose
	  * icon depends on its type and status.
	  */
	 public void makeChangesToMyPrizes(){
		    
		 	

			logThis.log(this,"My Prize ID Array: "+my_prize_id_array.size());
			TableLayout tl1 = (TableLayout) findViewById(R.id.prizesTL);
			tl1.removeAllViews();
			 
			
			if(my_prize_id_array.size() == 0){
				
				for (int rows = 0; rows < 1; rows++) {
					
					
					final TableRow tr1 = (TableRow) LayoutInflater.from(this).inflate(R.layout.attrib_row_three, null);
					
					
					View view1 = tr1.findViewById(R.id.view1_three);
					ViewGroup.LayoutParams vpView1 = view1.getLayoutParams();
					vpView1.height = 3;
					
				
					View view2 = tr1.findViewById(R.id.view2_three);
					ViewGroup.LayoutParams vpView2 = view2.getLayoutParams();
					vpView2.height = 3;
					
				
					
					
					
					final TextView label1TV = (TextView) tr1.findViewById(R.id.label1_three);
					final ImageView statusIV = (ImageView) tr1.findViewById(R.id.statusIV);
	 
					label1TV.setTextColor(ImageManager.colorToUse);
					statusIV.setVisibility(android.view.View.GONE);
					label1TV.setTypeface(null,Typeface.BOLD);
					label1TV.setText("No Prizes Received Yet");
					 
					
					tr1.setClickable(false);
					tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));
					
					// Add the TableRow to the TableLayout
					tl1.addView(tr1);
				}
			}
			
			
			for (int rows = 0; rows < my_prize_id_array.size(); rows++) {
			
				
						
				final TableRow tr1 = (TableRow) LayoutInflater.from(this).inflate(R.layout.attrib_row_three, null);
				
				
				if(rows == 0){
					View view2 = tr1.findViewById(R.id.view2_three);
					ViewGroup.LayoutParams vpView2 = view2.getLayoutParams();
					vpView2.height = 3;
				}
				
				View view1 = tr1.findViewById(R.id.view1_three);
				ViewGroup.LayoutParams vpView1 = view1.getLayoutParams();
				vpView1.height = 3;
				
				
				
				final TextView label1TV = (TextView) tr1.findViewById(R.id.label1_three);
				
				label1TV.setTextColor(ImageManager.colorToUse);	
				label1TV.setTypeface(null,Typeface.BOLD);
				label1TV.setText(my_prize_text_array.get(rows));
	
			
				// onClick reads this tag back to index every my-prize list. Tags match list order
				// because the table is redrawn after each clear and after each fill.
				tr1.setTag(rows);
				tr1.setOnClickListener(this);
						
				
				// highlight the row while it is being touched
				tr1.setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						final int action = event.getAction();
	    	            switch (action & MotionEvent.ACTION_MASK) {
	    	           
	    	                case MotionEvent.ACTION_UP: 
	    	                case MotionEvent.ACTION_CANCEL: 
	    	                case MotionEvent.ACTION_OUTSIDE: {
	    	                	v.setBackgroundColor(Color.parseColor("#2b2c2b"));
	    	                	v.invalidate();
	    	                    break;
	    	                }
	    	                default:
	    	                	v.setBackgroundColor(Color.parseColor("#0a9d0a"));
	    	                	v.invalidate();
	    	                    break;
	    	            }
	    	
	    	            return false;
						
					}
					
				});
				
				final ImageView statusIV = (ImageView) tr1.findViewById(R.id.statusIV);
				
				// Type "2" shows the checkmark whatever the status is. Other types map the status
				// integer through ImageManager, and a non-numeric status throws during the redraw.
				if(my_prize_type_array.get(rows).equals("2")){
					statusIV.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));

				}
				else{
				statusIV.setImageDrawable(getResources().getDrawable(ImageManager.getDrawableForStorePrizesPendingOrReceived(Integer.valueOf(my_prize_status_array.get(rows)))));
				}
				
				tr1.setBackgroundColor(Color.parseColor("#2b2c2b"));
				
				// Add the TableRow to the TableLayout
				tl1.addView(tr1);
					
			}
	 
	 }
	 
	/**
	 * Claims the prize with q=claimpz and the my-prize id, without a spinner. Each reply object is
	 * reported through redeemDialog: a response of "NO" gives Failed and anything else gives
	 * Success. An exception, including a missing "response" key, gives Failed. A reply that
	 * JSONFailed rejects shows nothing.
	 */
	public void redeemNow(final int position){
		
		Thread thread = new Thread() { 
			
			@Override 
			public void run() {                 

				
				try{
			
					JSONHelper JSON = new JSONHelper();
	
					
					// redeemNow is reached from a My Prizes row, so the position indexes the My
					// Prizes list.
					JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=claimpz&pid="+
									my_prize_id_array.get(position));					

					
					boolean failed = JSON.JSONFailed(rootArrayEvents);
					
					if(failed){
						
					}
					else{
					
						int lenEventData = rootArrayEvents.length();
						

						for(int i = 0; i<lenEventData; i++){
							
							final JSONObject objEvent = rootArrayEvents.getJSONObject(i);
												
				            // Checked per object, so a two-object reply opens two dialogs and an
				            // empty array opens none.
				            if(objEvent.getString("response").equals("NO")){
				            	PrizesTab.this.runOnUiThread(new Runnable() {
						            public void run() {
						            	redeemDialog("Failed","Something went wrong..");
						            }
						        });
				            }
				            else{
				            	PrizesTab.this.runOnUiThread(new Runnable() {
						            public void run() {
						            	redeemDialog("Success","You have successfully redeemed this prize.");
						            }
						        });
				            }
						}
						
					}
		
					}
			        catch (Exception e) { 
			        	PrizesTab.this.runOnUiThread(new Runnable() {
				            public void run() {
				            	redeemDialog("Failed","Something went wrong..");
				            }
				        });
			            
			        }
				
		    }   
				
		        
		        
		    
		};    
			thread.start(); 

	}
	 
	 
	 
	/**
	 * Clears the store lists and redraws on the UI thread, then starts the download. The thread
	 * refills the lists under the lock and posts the spinner dismissal and a redraw. Every item
	 * needs all five keys, because getString throws on a missing one and the exception ends the
	 * fill; a rejected reply leaves the lists empty.
	 */
	public void updateStoreData(){
		this.storeSpinner=ProgressDialog.show(mContext,null,"Updating Stores Items",true,false);

		Thread thread = new Thread() { 
			
			
			@Override 
			public void run() {                 
	
				try{
					JSONHelper JSON = new JSONHelper();
		
					
					JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=getstoreitems&uid="+PrizesTab.this.userid);

					logThis.log(PrizesTab.this,"Store Items: "+rootArrayEvents.toString());
					
					boolean failed = JSON.JSONFailed(rootArrayEvents);
					
					if(failed){
						
					}
					else{
					
						int lenEventData = rootArrayEvents.length();
						logThis.log(PrizesTab.this,"Len Event Data: "+String.valueOf(lenEventData));
						
	
						// Filled whole while refreshPrizeListing waits, as it redraws from these lists.
						synchronized (PrizesTab.this) {
						for(int i = 0; i<lenEventData; i++){
							
							logThis.log(PrizesTab.this,"Store Item Loop");
							JSONObject objEvent = rootArrayEvents.getJSONObject(i);
		
							
							store_prize_id_array.add(objEvent.getString("id"));
							store_prize_txt_array.add(objEvent.getString("txt"));		
							store_prize_ct_array.add(objEvent.getString("ct"));
							store_prize_pts_array.add(objEvent.getString("pts"));
							store_prize_buy_array.add(objEvent.getString("buy"));
							
							
					

							 
						}
						}
						
					}
		
					}
			        catch (Exception e) { 
			        	logThis.log(PrizesTab.this,"Server Error");
			            logThis.log(PrizesTab.this,"Exception: "+e.getMessage());
			        }
	
				PrizesTab.this.runOnUiThread(new Runnable() {
		            public void run() {
		            	if(storeSpinner.isShowing()){
		            		storeSpinner.dismiss();
		            		 
		            	}
		            	
		            	store_prize_id_array.size();
		            	
		            	refreshPrizeListing();
		            }
		        });
				
		    }   
				
		        
		        
		    
		};  
		
			// Runs on the calling thread before the worker starts, and holds the lock so it cannot
			// interleave with a fill in progress.
			synchronized (this) {
			store_prize_id_array.clear();
			store_prize_txt_array.clear();
			store_prize_pts_array.clear();
			store_prize_ct_array.clear();
			store_prize_buy_array.clear();
			refreshPrizeListing();
			}
			thread.start(); 

	}
	
	/**
	 * Follows the same clear, redraw, download and redraw pattern for the ten prize lists, using
	 * q=getuserprizes2. The five base keys are read with getString and must be present. Exceptions
	 * here are caught without logging, and the post still closes the spinner and redraws.
	 */
	public void updatePrizesData(){
		this.prizesSpinner=ProgressDialog.show(mContext,null,"Updating Your Prizes",true,false);

		

		Thread thread = new Thread() { 
			
			
			@Override 
			public void run() {                 
		        try {              
		        	        	       
		
		        	JSONHelper JSON = new JSONHelper();
			        		
					JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=getuserprizes2&uid="+PrizesTab.this.userid);					

					
					logThis.log(PrizesTab.this,"My Prizes Items: "+rootArrayEvents.toString());
					
					boolean failed = JSON.JSONFailed(rootArrayEvents);
					
					if(failed){

					}
					else{
											
						int lenEventData = rootArrayEvents.length();
						
						// Filled whole while refreshPrizeListing waits, as it redraws from these lists.
						synchronized (PrizesTab.this) {
						for(int i = 0; i<lenEventData; i++){
							JSONObject objEvent = rootArrayEvents.getJSONObject(i);
					
							
							my_prize_id_array.add(objEvent.getString("id"));
							my_prize_text_array.add(objEvent.getString("text"));
							my_prize_status_array.add(objEvent.getString("status"));
							my_prize_type_array.add(objEvent.getString("type"));		
							my_prize_msg_array.add(objEvent.getString("msg"));
							
							if(objEvent.has("msgcount")){
								my_prize_msg_count_array.add(objEvent.getString("msgcount"));
							}
							else{
								my_prize_msg_count_array.add(" ");
							}
							if(objEvent.has("msg1title")){
								my_prize_msg_1title_array.add(objEvent.getString("msg1title"));
							}
							else{
								my_prize_msg_1title_array.add(" ");
							}
							if(objEvent.has("msg1text")){
								my_prize_msg_1text_array.add(objEvent.getString("msg1text"));
							}
							else{
								my_prize_msg_1text_array.add(" ");
							}
							if(objEvent.has("msg2title")){
								my_prize_msg_2title_array.add(objEvent.getString("msg2title"));
							}
							else{
								my_prize_msg_2title_array.add(" ");
							}
							if(objEvent.has("msg2text")){
								my_prize_msg_2text_array.add(objEvent.getString("msg2text"));
							}
							else{
								my_prize_msg_2text_array.add(" ");
							}
							
							
						}					 					 
						}

					}

		            

				}
		        catch (Exception e) { 

		        	

		        }
		    
		        PrizesTab.this.runOnUiThread(new Runnable() {
		            public void run() {
		            	if(prizesSpinner.isShowing()){
		            		prizesSpinner.dismiss();
		            		 
		            	}
		            	
		            	store_prize_id_array.size();
		            	
		            	refreshPrizeListing();
		            }
		        });
			   
		    }   
		        
		    
		};    
		
		
			// All ten prize lists are cleared together before the download, because rows are
			// matched across them by index; a prize without one of the five message keys gets
			// " " in that list, so every list stays as long as the id list.
			synchronized (this) {
			my_prize_id_array.clear();
			my_prize_text_array.clear();
			my_prize_status_array.clear();
			my_prize_type_array.clear();
			my_prize_msg_array.clear();
			my_prize_msg_count_array.clear();
			my_prize_msg_1title_array.clear();
			my_prize_msg_1text_array.clear();
			my_prize_msg_2title_array.clear();
			my_prize_msg_2text_array.clear();
			refreshPrizeListing();
			}
			
				
			thread.start();     
	}
	 

	 
	 /**
	  * Downloads the total with q=getuserpoints and redraws both before the thread starts and
	  * after it finishes. With several objects the last total wins. A non-numeric total throws
	  * into the catch and leaves points at its previous value.
	  */
	 public void updateUserPointsData(){
			this.pointsSpinner=ProgressDialog.show(mContext,null,"Updating Your Points",true,false);

			Thread thread = new Thread() { 
				
				
				@Override 
				public void run() {                 
		
					try{
						JSONHelper JSON = new JSONHelper();
			
						
						JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=getuserpoints");

						logThis.log(PrizesTab.this,"User Points Items: "+rootArrayEvents.toString());
						
						boolean failed = JSON.JSONFailed(rootArrayEvents);
						
						if(failed){
							
						}
						else{
						
							int lenEventData = rootArrayEvents.length();
							logThis.log(PrizesTab.this,"Len Event Data: "+String.valueOf(lenEventData));
							
		
							for(int i = 0; i<lenEventData; i++){
								JSONObject objEvent = rootArrayEvents.getJSONObject(i);
								// Example: "total" of "1500" sets points to 1500, which the next
								// redraw shows as "My Points: 1,500".
								points = Integer.valueOf(objEvent.getString("total"));
								
								 
			
								 
							}
							
						}
			
						}
				        catch (Exception e) { 
				        	logThis.log(PrizesTab.this,"Server Error");
				            logThis.log(PrizesTab.this,"Exception: "+e.getMessage());
				        }
		
					PrizesTab.this.runOnUiThread(new Runnable() {
			            public void run() {
			            	if(pointsSpinner.isShowing()){
			            		pointsSpinner.dismiss();
			            		 
			            	}
			            	refreshPrizeListing();
			            }
			        });
					
			    }   
					
			        
			        
			    
			};  
			
				refreshPrizeListing();
				thread.start(); 

		}


	 
	 
/**
 * Claim flow for a downloaded custom message, reached from MessageDownloader's onPostExecute. The
 * first dialog offers Redeem and Cancel; Redeem opens a Yes/No confirmation whose Yes claims the
 * prize with q=claimpz on a new thread. A "NO" response shows a toast. Any other response, or an
 * exception, calls updatePrizesData on the UI thread to reload the list.
 */
public void showMyDialog(String title, String message, final int position){

	final CharSequence[] items = {"Redeem","Cancel"};
	
	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	builder.setTitle(title);
	
	// An empty message gives a title-only dialog.
	if(!message.equals("")){
		builder.setMessage(message);
	}
	
	builder.setNegativeButton(items[1],new DialogInterface.OnClickListener() {

        public void onClick(final DialogInterface dialog, int which) {
        	dialog.dismiss();
        }
		});

		builder.setPositiveButton(items[0],new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)

				{
					final CharSequence[] items = {"Yes","No"};

					AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(PrizesTab.this.mContext);
	        	
					confirmBuilder.setTitle("Are you sure you are ready to claim this prize?");

					confirmBuilder.setNegativeButton(items[1], new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which)

					{
	           
	            		dialog.dismiss();
					}

					});

					confirmBuilder.setPositiveButton(items[0], new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which)

					{
												
						// Non-cancelable spinner, closed only by the last post of the thread
						// below.
						PrizesTab.this.activitySpinner=ProgressDialog.show(PrizesTab.this.mContext,null,"Redeeming Prize...",true,false);
						
			
								Thread thread = new Thread() { 
									
									
									@Override 
									public void run() {                 
							
										try{
											JSONHelper JSON = new JSONHelper();
								
											
											// As in redeemNow, the id comes from the My Prizes
											// list at this position.
											JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=claimpz&pid="+
													my_prize_id_array.get(position));					

											
											boolean failed = JSON.JSONFailed(rootArrayEvents);
											
											if(failed){
												
											}
											else{
											
												int lenEventData = rootArrayEvents.length();
												

												for(int i = 0; i<lenEventData; i++){
													
													final JSONObject objEvent = rootArrayEvents.getJSONObject(i);
																		
										            if(objEvent.getString("response").equals("NO")){
										            	PrizesTab.this.runOnUiThread(new Runnable() {
												            public void run() {
												            	
												            	Toast.makeText(getApplicationContext(), "There was an error while claiming this prize", Toast.LENGTH_LONG).show();
												            }
												        });
										            }
										            else{
										            	PrizesTab.this.runOnUiThread(new Runnable() {
												            public void run() {
												            	updatePrizesData();
												            }
												        });
										            }
												}
												
											}
								
											}
									        catch (Exception e) { 
									        	PrizesTab.this.runOnUiThread(new Runnable() {
										            public void run() {
										            	updatePrizesData();
										            }
										        });
									            
									        }
								
									// Posted after the response posts, so on the UI queue the list
									// reload starts before this spinner closes.
									PrizesTab.this.runOnUiThread(new Runnable() {
							            public void run() {
							            	if(activitySpinner.isShowing()){
							            		activitySpinner.dismiss();
							            		 
							            	}
							            }
							        });
									
							    }   
									
							        
							        
							    
							};    
								thread.start();     
	            		
					}

					});
	        	
					AlertDialog confirmAlert = confirmBuilder.create();
							confirmAlert.show();
				}
			});

			AlertDialog alert = builder.create();

			alert.show();
	}
	 
/**
 * Buys the store item at thisPosition with q=redeempoints, the user id and the item id. The
 * spinner is dismissed and the tables redrawn on the UI thread in every case. Pressing Ok on the
 * result dialog reloads everything through updateAllCalls, which is how the new total and the new
 * prize appear.
 */
public void buyNow(final int thisPosition){
	

	
	this.redeemingSpinner=ProgressDialog.show(mContext,null,"Redeeming Your Prize...",true,false);

	Thread thread = new Thread() { 
		
		
		@Override 
		public void run() {                 

			try{
		
				JSONHelper JSON = new JSONHelper();
	
				
				JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=redeempoints&uid="+PrizesTab.this.userid+"&iid="+store_prize_id_array.get(thisPosition));

				logThis.log(PrizesTab.this,"Redeem Server Result: "+rootArrayEvents.toString());
				
				boolean failed = JSON.JSONFailed(rootArrayEvents);
				
				if(failed){
					
				}
				else{
				
					final int lenEventData = rootArrayEvents.length();
					logThis.log(PrizesTab.this,"Len Event Data: "+String.valueOf(lenEventData));
					

					for(int i = 0; i<lenEventData; i++){
					}
					// Success is any non-empty reply that JSONFailed accepts; its content is not
					// inspected. An empty or rejected reply shows no dialog, while an exception
					// shows the Failed message.
					if(lenEventData >=1){
						PrizesTab.this.runOnUiThread(new Runnable() {
				            public void run() {
				            	
				            	redeemDialog("Success","Your " +store_prize_txt_array.get(thisPosition)+ " will be sent to your registered email address within 48 hours.");
				            }
				        });
						
					}
					
				}
	
				}
		        catch (Exception e) { 
		        	logThis.log(PrizesTab.this,"Server Error");
		            logThis.log(PrizesTab.this,"Exception: "+e.getMessage());
		            
		            PrizesTab.this.runOnUiThread(new Runnable() {
			            public void run() {
			            	
			            	redeemDialog("Failed","Purchasing this prize has failed, either you don't have enough points or there was a connection problem.");
			            }
			        });
		            
		        }
		        
		    PrizesTab.this.runOnUiThread(new Runnable() {
	            public void run() {
	            	if(redeemingSpinner.isShowing()){
	            		redeemingSpinner.dismiss();
	            		 
	            	}
	            	
	            	refreshPrizeListing();
	            }
	        });
	        
	    }   
	        
	        
	    
	};    
		// Redraws from the lists as they stand while the purchase runs.
		refreshPrizeListing();
		thread.start(); 
}
	 
/**
 * Result dialog for buying and claiming. Its only button reloads points, store and prizes before
 * closing, so the tables then show the server's state after the action.
 */
public void redeemDialog(String title, String message){
	AlertDialog.Builder alert = new AlertDialog.Builder(PrizesTab.this);  
	alert.setTitle(title);
	alert.setMessage(message);

	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  
	
		public void onClick(DialogInterface dialog, int id) {
			updateAllCalls();
			dialog.dismiss();
			
		
		}  
	});
	
	AlertDialog dialog = alert.show();
	
	TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
	messageText.setGravity(Gravity.CENTER);
	dialog.show();
}


	 
/**
 * Handles taps on My Prizes rows. A stored, non-blank email is required before any claim dialog
 * opens. A claim then needs a second step only when msgcount is exactly "2".
 */
@Override
public void onClick(View v) {
	
	
	   
	// Only makeChangesToMyPrizes registers this listener, and it sets an Integer tag, so the cast
	// finds an Integer.
	int position = (Integer) v.getTag(); 
	
	
	final SharedPreferences myPrefs = getBaseContext().getSharedPreferences("bingoPrefs", 0);
	String email = myPrefs.getString("email", null);
	
	String status = my_prize_status_array.get(position);
	String msg = my_prize_msg_array.get(position);
	
	// This reads the message count list at the tapped row's index; a prize that came without
	// "msgcount" has " " there.
	String messageCountOfThisPrize = my_prize_msg_count_array.get(position);
	
	

	
	 // A missing email and an empty or blank one (a reply without "em" is stored as " ") get the
	 // same prompt; the email is only stored by getUserDataCall, so it can still be missing on the
	 // first resume.
	 if(email ==null){
		 showThisDialogForMyPrizeClick(" ","You must provide an Email Address in the " +
 									"My Account section under the Settings Tab before you can claim your prize.");
	 }
	 else if(email.trim().equals("")){
		 showThisDialogForMyPrizeClick(" ","You must provide an Email Address in the " +
		 									"My Account section under the Settings Tab before you can claim your prize.");
	 }
	 else{
		 
		 boolean showSecond;
		 
		 // Example: msgcount "2" gives Redeem followed by a second confirmation that leads to
		 // redeemNow. "1" or " " gives a single dialog with Ok, so no claim is sent.
		 if(messageCountOfThisPrize.equals("2")){
			 showSecond = true;
		 }
		 else{
			 showSecond = false;
		 }
		 
		 showFirstBuyOrRedeemDialog(position,showSecond,"redeemPrize");
		 
	 }
	 
}


/**
 * Downloads q=pzmsg and shows its "warn" text in a dialog without a title. title stays " ", which
 * showThisDialogForMyPrizeClick reads as no title. The last object's warn wins. After an empty or
 * rejected reply, or an exception, the message is " ".
 */
public void makePzMsgCall(){
	 this.pzMsgSpinner=ProgressDialog.show(this,null,"Downloading Prize Information...",true,false);

	 Thread thread = new Thread() { 
		 
		 
		 @Override 
		 public void run() {                 
	 
			 	String warn = " ";
			 	String title = " ";
				try{
					JSONHelper JSON = new JSONHelper();
		
					
					JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=pzmsg");

					logThis.log(PrizesTab.this,"PZ MSG Information: "+rootArrayEvents.toString());
					
					boolean failed = JSON.JSONFailed(rootArrayEvents);
					
					if(failed){
						
					}
					else{
					
						int lenEventData = rootArrayEvents.length();
						
	
						for(int i = 0; i<lenEventData; i++){
							
							JSONObject objEvent = rootArrayEvents.getJSONObject(i);
							
							if(objEvent.has("warn")){
								warn = objEvent.getString("warn");
							}
							else{
								warn = " ";
							}
							

						}
						
					}
		
					}
			        catch (Exception e) { 
			        	logThis.log(PrizesTab.this,"Server Error");
			            logThis.log(PrizesTab.this,"Exception: "+e.getMessage());
			        }	
				finally{
				
					PrizesTab.this.runOnUiThread(new Runnable() {
			            public void run() {
			            	if(pzMsgSpinner.isShowing()){
			            		pzMsgSpinner.dismiss();
			            		 
			            	}
			            	
			            }
			        });
					// Called on the worker thread inside finally, so a dialog opens whatever
					// happened; showThisDialogForMyPrizeClick posts to the UI thread itself.
					showThisDialogForMyPrizeClick(title,warn);
				}
				
		    }   
		        
		  
		    
		};    
	  
		
		thread.start();    
		 
	}

/**
 * Like makePzMsgCall, but for the my-prize id at position via q=pzcstmsg. It takes msg and title
 * from the last object and uses " " for either one when absent.
 */
public void makePzCstMsgCall(final int position){
	
	 this.pzCstMsgSpinner=ProgressDialog.show(this,null,"Downloading Prize Information...",true,false);

	 Thread thread = new Thread() { 
		 
		 @Override 
		 public void run() {                 
	 
			 	String msg = " ";
			 	String title = " ";
			 
				try{
					JSONHelper JSON = new JSONHelper();
		
					
					JSONArray rootArrayEvents =  JSON.getJSON(PrizesTab.this, "q=pzcstmsg&upid="+my_prize_id_array.get(position));
						

					logThis.log(PrizesTab.this,"PZ CST MSG Information: "+rootArrayEvents.toString());
					
					boolean failed = JSON.JSONFailed(rootArrayEvents);
					
					if(failed){
						
					}
					else{
					
						int lenEventData = rootArrayEvents.length();
						
	
						for(int i = 0; i<lenEventData; i++){
							
							JSONObject objEvent = rootArrayEvents.getJSONObject(i);
							
							if(objEvent.has("msg")){
								msg = objEvent.getString("msg");
							}
							else{
								msg = " ";
							}
							if(objEvent.has("title")){
								title = objEvent.getString("title");
							}
							else{
								title = " ";
							}
							

						}
						
					}
		
					}
			        catch (Exception e) { 
			        	logThis.log(PrizesTab.this,"Server Error");
			            logThis.log(PrizesTab.this,"Exception: "+e.getMessage());
			        }	
				finally{
				
					PrizesTab.this.runOnUiThread(new Runnable() {
			            public void run() {
			            	if(pzCstMsgSpinner.isShowing()){
			            		pzCstMsgSpinner.dismiss();
			            		 
			            	}
			            	
			            }
			        });
					 showThisDialogForMyPrizeClick(title,msg);
				}
		    }   
		        
		    
		};    
	  
		thread.start();
		 
	}
/**
 * Posts to the UI thread, so the worker threads above can call it directly. A title of exactly " "
 * means none is set, which is what onClick's email prompt and the download defaults pass.
 */
public void showThisDialogForMyPrizeClick(final String title, final String message){
	
	PrizesTab.this.runOnUiThread(new Runnable() {
        public void run() {
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(PrizesTab.this);
    		builder.setMessage(message)
    		       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   dialog.dismiss();
    		           }
    		       });
    		
    		// Any other title, including an empty one, is set as given.
    		if(!title.equals(" ")){
    			builder.setTitle(title);
    		}
    		
    		AlertDialog dialog = builder.show();
    		
    		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
    		messageText.setGravity(Gravity.CENTER);
    		dialog.show();
    		
        }
    });
	
	
}

/**
 * Downloads a prize's custom message with q=pzcstmsg, the prize id and username, then passes it to
 * showMyDialog. onPreExecute and onPostExecute run on the UI thread and downloadMessage on a
 * worker. The activity is cast to PrizesTab afterwards, so it has to be one.
 */
private static class MessageDownloader extends AsyncTask<String, Void, Void> {
	String message;
	ProgressDialog pd;
	boolean status;
	String title;
	Activity act;
	int position;
	String prizeID;
	String username;

	public MessageDownloader(Activity activity, int position, String prizeID, String username){
		this.act = activity;
		this.position = position;
		this.prizeID = prizeID;
		this.username = username;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = new ProgressDialog(act);
		pd.setMessage("Downloading Custom Message...");
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected Void doInBackground(String... strings) {
		// The outcome travels to onPostExecute through status; title and message are set by the
		// same download.
		status = downloadMessage();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if(pd.isShowing()){
			pd.dismiss();
		}
		// false shows a connection toast; true opens the claim dialog with the downloaded title
		// and message for the stored position.
		if(!status){
			Toast.makeText(act, "Connection Error. Please Try Again", Toast.LENGTH_LONG).show();
		}
		else if(status){
			((PrizesTab) act).showMyDialog(title, message, position);
		}
	}

	/**
	 * Returns true once JSONFailed accepts the reply, with title and message taken from its last
	 * object. A rejected reply returns false. A missing "msg" or "title" makes getString throw
	 * into the catch, which also returns false.
	 */
	private boolean downloadMessage(){
		boolean downloaded = false;
		try{
			JSONHelper JSON = new JSONHelper();
			JSONArray customMessageRootArray = JSON.getJSON(act, "q=pzcstmsg&upid="+prizeID+"&unm="+username);

			if(!JSON.JSONFailed(customMessageRootArray)){
				int prizesCount = customMessageRootArray.length();
				for(int i = 0; i<prizesCount; i++){
					JSONObject prizesObj = customMessageRootArray.getJSONObject(i);
					message = prizesObj.getString("msg");
					title = prizesObj.getString("title");
				}
				return true;
			}
			Log.e("Error downloading message", "Error downloading message");
		}
		catch (Exception e){
			Log.e("Error downloading message", e.toString());
		}
		return downloaded;
	}
}

}
