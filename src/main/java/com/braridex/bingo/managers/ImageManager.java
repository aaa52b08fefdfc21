/*
 * Keeps a cache on external storage of images the server lists, and turns cached files or bundled
 * resources into bitmaps and drawables. updateImages fetches the image list on a background
 * thread. On the UI thread, updateIfNeccessary then starts an ImageDownloader for each missing
 * file and records each file name in the "bingoPrefs" preferences under a key built from a venue
 * id and a tag. The getters rebuild that key and decode the cached file when it exists; otherwise
 * they pick a resource, often by the shared static sid set through setSID. Downloads run
 * asynchronously, so a name can be recorded before its file arrives, and the fallbacks cover that
 * case.
 */
package com.braridex.bingo.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.braridex.bingo.JSONHelper;
import com.braridex.bingo.R;
import com.braridex.bingo.utils.PrefUtils;
import com.braridex.bingo.utils.UrlUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageManager {

	public static final int FREE_MARKER = 1;
	public static final int BINGO_MARKER = 2;
	public static final int HOME_LOGO = 3;

	/**
	 * Written by updateImages on each call; true only while external storage is mounted.
	 */
	public static boolean isExternalStoragePresent;
	/**
	 * Shared selector read by getBitmap, getBingoBackgroundImage and getCustomImage; while it is
	 * null they use their default resources, so setSID must run first for any sid-specific choice.
	 */
	public static String sid = null;
	public static int colorToUse = Color.WHITE;
	/**
	 * Built once at class load and ends with a slash, so file names are appended directly, e.g.
	 * storagePathString + "a.png".
	 */
	public static final String storagePathString = Environment.getExternalStorageDirectory() + "/sportsbingo/images/";

	//this function checks and downloads images necessary for the app to function

	public static void updateImages( final Activity a ) {

		// Without mounted storage nothing is fetched or recorded, and the getters fall back to
		// bundled resources.
		isExternalStoragePresent = Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED );
		
		
		if( isExternalStoragePresent ) {

			Thread thread = new Thread() {

				public void run() {

					try {

						JSONHelper JSON = new JSONHelper();
						// The request runs off the UI thread; an exception from it or from logging
						// its result leads to the "Cannot connect" toast below.
						final JSONArray rootArrayEvents = JSON.getJSON( a, "q=getimgs" );

						Log.v( "DEBUG", "Images: " + rootArrayEvents.toString() );

						// Results are handed to the UI thread because updateIfNeccessary calls
						// AsyncTask.execute, which Android expects on the main thread.
						if( !JSON.JSONFailed( rootArrayEvents ) )

							a.runOnUiThread( new Runnable() {

								@Override
								public void run() {

									try {

										updateIfNeccessary( rootArrayEvents, a );
										logSelectedImages( rootArrayEvents, a );

									} catch ( JSONException e ) {

										e.printStackTrace();

									}

								}

							} );

					} catch ( Exception e ) {

						// Toast must be shown from the UI thread, so the failure message is posted
						// there too.
						a.runOnUiThread( new Runnable() {

							@Override
							public void run() {

								Toast.makeText( a, "Cannot connect", Toast.LENGTH_SHORT ).show();

							}

						} );

					}

				}

			};

			thread.start();

		}

	}

	public static void setSID( String theSid ) {

		sid = theSid;
		
	}

	public static int getTextColorToUse( Context ctx ) {

		SharedPreferences pref = ctx.getSharedPreferences( "bingoPrefs", Context.MODE_PRIVATE );
		String currentBackground = pref.getString( "bgimage", null );

		Log.d( "DEBUG", "Background Name: " + currentBackground );

		// Every path returns Color.WHITE; the stored background name is only logged.
		if( currentBackground == null ) {

			return Color.WHITE;

		}

		if( currentBackground.equals( "appbg-grey" ) ) {

			return Color.WHITE;

		} else if( currentBackground.equals( "appbg-black" ) ) {

			return Color.WHITE;
		
		}

		return Color.WHITE;

	}

	/**
	 * Creates the cache directory, queues a download for each listed file not yet on disk, and
	 * maps each entry's tag to its file name in preferences. A missing field throws JSONException
	 * and ends the loop, and entries handled before it stay recorded.
	 */
	static void updateIfNeccessary( JSONArray rootArrayEvents, final Context ctx ) throws JSONException {


		//Create the storage path first

		File storagePath = new File( storagePathString );
		// Creates missing parent folders too and leaves an existing directory as it is.
		storagePath.mkdirs();

		//Then if it doesn't exist, download the image

		for( int i=0; i<rootArrayEvents.length(); i++ ) {

			JSONObject pieceInfo = rootArrayEvents.getJSONObject( i );

			String filename = pieceInfo.getString( "filename" );
			String type = pieceInfo.getString( "type" );
			String vid = pieceInfo.getString( "vid" );
			String tag = pieceInfo.getString( "tag" );
			
			File file = new File( storagePathString + filename );

			if( !file.exists() ) {

				// The download is queued, not awaited, so the preference below is written before
				// the file exists and readers must handle a missing file.
				new ImageDownloader( ctx.getApplicationContext() ).execute( filename );

			}

			Log.d( "DEBUG", "Tagged: " + tag );
			// An empty tag is stored under the entry's vid, the same as the final branch.
			if( tag.equals("") || tag == null ) {
				
				setCustomImageName( ctx, vid, tag, filename );
				
			} else if( tag.equals( "bingo_background_baseball" ) || 
					   tag.equals( "bingo_background_basketball" ) || 
					   tag.equals( "bingo_background_hockey" ) ||
					   tag.equals( "bingo_background_football" ) ||
					   tag.equals( "bingo_background_soccer" ) ) {
				
				// These five background tags are keyed by the static venue id instead of the
				// entry's vid, which matches the lookup in getBingoBackgroundImage; e.g. static id
				// 7 and tag bingo_background_hockey give "VENUE-7-TAG-bingo_background_hockey".
				setCustomImageName( ctx, PrefUtils.getStaticVenueId( ctx ), tag, filename );
				
			} else setCustomImageName( ctx, vid, tag, filename );
			
		}

	}
	
	/**
	 * The key holds the number itself, e.g. HOME_LOGO with venue id 12 reads "VENUE-12-TAG-3"; the
	 * result is null when nothing was stored.
	 */
	public static String getCustomImageName( Context ctx, int imageToUse ) {

		SharedPreferences pref = ctx.getSharedPreferences( "bingoPrefs", ctx.MODE_PRIVATE );
		return pref.getString( "VENUE-" + PrefUtils.getVenueId( ctx ) + "-TAG-" + imageToUse, null );

	}
	/**
	 * Overwrites any earlier name for the same venue and tag; commit writes synchronously.
	 */
	private static void setCustomImageName( Context ctx, String vid, String tag, String filename ) {
		
		SharedPreferences pref = ctx.getSharedPreferences( "bingoPrefs", ctx.MODE_PRIVATE );
		SharedPreferences.Editor edit = pref.edit();
		
		String thisString = "VENUE-" + vid + "-TAG-" + tag;	
		
		edit.putString(thisString, filename);
		edit.commit();
		
	}

	public static void setBackgroundImageInShared( Context ctx, String which ) {

		SharedPreferences pref = ctx.getSharedPreferences( "bingoPrefs", ctx.MODE_PRIVATE );
		SharedPreferences.Editor edit = pref.edit();

		edit.putString( "bgimage", which );
		edit.commit();

	}

	/**
	 * A null or unrecognised name yields the grey background.
	 */
	public static Drawable getBackgroundImage( Context ctx, String which ) {

		if( which != null ) {

			if( which.equals( "appbg-grey" ) ) {

				return ctx.getResources().getDrawable( R.drawable.appbg_grey );

			} else if( which.equals( "appbg-black" ) ) {

				return ctx.getResources().getDrawable( R.drawable.appbg_black );

			} return ctx.getResources().getDrawable( R.drawable.appbg_grey );

		} return ctx.getResources().getDrawable( R.drawable.appbg_grey );

	}

	public static Drawable getBingoBackgroundImage(Context ctx, String imageTag) {

		SharedPreferences pref = ctx.getSharedPreferences( "bingoPrefs", ctx.MODE_PRIVATE );

		String thisString = "VENUE-" + PrefUtils.getStaticVenueId( ctx ) + "-TAG-" + imageTag;
		
		String uriString = pref.getString( thisString, null );

		// With no stored name, string concatenation makes the path end in "null", and the
		// existence check decides the outcome.
		File f = new File( storagePathString + uriString );

		Bitmap b;
		
		Drawable d;

		if( f.exists() ) {
			
			b = BitmapFactory.decodeFile( storagePathString + uriString );
			d = new BitmapDrawable( ctx.getResources(), b );				
			
			return d;
			
		} else {
			
			// The fallback is chosen by sid: bg_basketball for "1" or "2", bg_baseball for "3",
			// bg_hockey for "4", bg_soccer for "8", and bg_football for "5", "6", any other value
			// or null.
			if( sid != null )
				if( sid.equals("1") || sid.equals("2") ) {

					d = ctx.getResources().getDrawable( R.drawable.bg_basketball );

				} else if( sid.equals("3") ) {

					d = ctx.getResources().getDrawable( R.drawable.bg_baseball );

				} else if( sid.equals("4") ) {

					d = ctx.getResources().getDrawable( R.drawable.bg_hockey );

				} else if( sid.equals("5") || sid.equals("6") ){

					d = ctx.getResources().getDrawable( R.drawable.bg_football );

				} else if( sid.equals("8") ) {

					d = ctx.getResources().getDrawable( R.drawable.bg_soccer );

				} else d = ctx.getResources().getDrawable( R.drawable.bg_football );
			else d = ctx.getResources().getDrawable( R.drawable.bg_football );

			return d;
		}

	}

	/**
	 * which selects the fallback when no cached file exists, while whichString forms the key with
	 * the current venue id.
	 */
	public static Bitmap getCustomImage( Context ctx, int which, String whichString ) {

		SharedPreferences pref = ctx.getSharedPreferences( "bingoPrefs", ctx.MODE_PRIVATE );

		//Look up the image name stored under the current venue and tag
		final String thisString = "VENUE-" + PrefUtils.getVenueId( ctx ) + "-TAG-" + whichString;

		String uriString = pref.getString( thisString, null );

		Log.d( "DEBUG", "Tag: " + whichString );
		Log.d( "DEBUG", "Name: " + uriString );
		Log.d( "DEBUG", "Sid in getCustomImage(): " + sid );
		
		File f = new File( storagePathString + uriString );

		Bitmap b;

		if( f.exists() ) {

			b = BitmapFactory.decodeFile( storagePathString + uriString );

		} else {

			if( which == HOME_LOGO ) {

				b = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.icon_venue );

			} else if( which == BINGO_MARKER ) {

				b = getBitmap( ctx );

			} else if( which == FREE_MARKER ) {

				b = getBitmap( ctx );

			} else b = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.marker );

		}

		return b;

	}

	/**
	 * Downloads one file per execute call, named by params[0], into the cache directory; a failure
	 * is only logged.
	 */
	private static class ImageDownloader extends AsyncTask<String, Void, Void> {

		Context ctx;

		public ImageDownloader( Context ctx ) {

			this.ctx = ctx;

		}

		@Override
		protected Void doInBackground( String... params ) {

			downloadImage( UrlUtils.getImageDownloadUrl( params[0] ), params[0] );

			return null;

		}

		protected void onPostExecute( Void result ) {

			Log.v( "DEBUG", "Done downloading" );

		}

		/**
		 * Returns true only after the whole stream has been copied and both streams closed.
		 */
		private boolean downloadImage( String stringUrl, String filename ) {

			File target = new File( storagePathString + filename );
			InputStream in = null;
			BufferedOutputStream out = null;

			try {

				// Rejects names that resolve outside the cache, e.g. "../x.png", before any
				// network access.
				if( !isInsideStorage( target ) ) {

					Log.e( "Error reading file", "Invalid image name: " + filename );
					return false;

				}

				URL url = new URL( stringUrl);

				in = url.openStream();
				out = new BufferedOutputStream( new FileOutputStream( target ) );

				int i;

				// Copies one byte per read; the buffered output batches the writes to the file.
				while ( ( i = in.read() ) != -1 ) {

					out.write(i);

				}

				out.close();
				in.close();

				Log.v( "DEBUG", "Saving " + filename );

				return true;

			} catch ( Exception e ) {

				Log.e( "Error reading file", e.toString() );

				// A part written before the failure would pass for the image, since existing
				// files are not fetched again.
				if( out != null ) target.delete();

			} finally {

				// After a successful copy this second close has no effect, as closing an already
				// closed stream does nothing.
				try { if( out != null ) out.close(); } catch ( IOException e ) {}
				try { if( in != null ) in.close(); } catch ( IOException e ) {}

			}

			return false;

		}

	}

	/**
	 * Canonical paths resolve ".." and links. The separator is added back because getCanonicalPath
	 * drops the trailing slash, so ".../imagesX/a" does not match ".../images/".
	 */
	private static boolean isInsideStorage( File file ) throws IOException {

		String base = new File( storagePathString ).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith( base );

	}

	/**
	 * Picks the marker for the current sid: marker_b for "1" or "2", marker_baseball for "3",
	 * marker_h for "4", marker_soccer for "8", and the plain marker otherwise or when sid is null.
	 */
	public static Bitmap getBitmap( Context ctx ) {

		Bitmap b;

		Log.d( "DEBUG", "Bitmap To Show: " + sid );

		Log.d( "DEBUG", "SID (in getBitmap()): " + sid );
		
		if( sid != null ) {

			if( sid.equals("1") || sid.equals("2") ) {

				b = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.marker_b );

			} else if( sid.equals("3") ) {

				b = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.marker_baseball );

			} else if( sid.equals("4") ) {

				b = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.marker_h );				

			} else if( sid.equals("5") || sid.equals("6") ){

				b = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.marker );				

			} else if( sid.equals("8") ) {

				b = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.marker_soccer );				

			} else b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.marker );				

		} else b = BitmapFactory.decodeResource( ctx.getResources(), R.drawable.marker );

		return b;

	}

	/**
	 * Uses its own sid argument, not the static field; unlike getBitmap, an unmatched or null
	 * value gives AppIcon.
	 */
	public static int getDrawableForGCMIcon( Context ctx, String sid ) {

		int r;
		
		if( sid != null ) {
			
			if( sid.equals("1") || sid.equals("2") ) {
			
				r = R.drawable.marker_b;
				
			} else if( sid.equals("3") ) {
	
				r = R.drawable.marker_baseball;
	
			} else if( sid.equals("4") ) {
	
				r = R.drawable.marker_h;				
	
			} else if( sid.equals("8") ) {
				
				r = R.drawable.marker_soccer;
				
			} else if( sid.equals("5") || sid.equals("6") ){
	
				r = R.drawable.marker;				
	
			} else r = R.drawable.AppIcon;	
			
				
		} else r = R.drawable.AppIcon;	
		
		return r;
		
	}
	
	/**
	 * Status 1 gives the checkmark; 0 and every other value give the clock.
	 */
	public static int getDrawableForStorePrizesPendingOrReceived( int prizeStatus ) {
		
		if( prizeStatus == 0 ) return R.drawable.clockmini;
		else if( prizeStatus == 1 ) return R.drawable.checkmark;
		
		return R.drawable.clockmini;
		
	}
	
	/**
	 * Reads each entry's tag in turn; a malformed entry is printed and skipped without stopping
	 * the loop.
	 */
	static void logSelectedImages( JSONArray rootArrayEvents, Context ctx ) {

		SharedPreferences pref = ctx.getSharedPreferences( "bingoPrefs", ctx.MODE_PRIVATE );

		for( int i=0; i<rootArrayEvents.length(); i++ ) {

			try {

				JSONObject pieceInfo = rootArrayEvents.getJSONObject( i );

				String filename = pieceInfo.getString( "tag" );

			} catch ( JSONException e ) {

				e.printStackTrace();

			}

		}

	}

}
