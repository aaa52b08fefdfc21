/*
 * Writes a debug log message tagged with the calling activity's simple class name, or "Default"
 * when that name is empty.
 */
package com.braridex.bingo.logger;

import android.app.Activity;
import android.util.Log;

public class logThis {

	public static void log( Activity act, String debugMessage ) {

		String thisActivity = act.getClass().getSimpleName();
		String logTag = "Default";
		if( thisActivity != null && !thisActivity.equals("") ) logTag = thisActivity;
		Log.d( logTag, debugMessage);		
		
	}
	
}
