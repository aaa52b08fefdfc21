package com.braridex.bingo.utils;

import android.content.Context;

/**
 * Holds the server urls: baseUrl, the getimgs info url (getImageInfoUrl)
 * and the location images are downloaded from (imageDownloadUrl).
 */
public class UrlUtils {

	public static final String baseUrl = "http://app.example/appdev/user/M3/json.php";
	private static String imageDownloadUrl = "http://app.example/app/images/uploads/";

	// the affiliate id is the string resource's value, which only a context can read
	public static String getImageInfoUrl(Context context) {
		return "http://app.example/appdev/user/M3/json.php?q=getimgs&uid=1&osid=2&afid=" + PrefUtils.getStaticVenueId(context);
	}

	// return the download location for the image
	public static String getImageDownloadUrl(String imageName) {
		// No separator is added, so imageName is appended as given, e.g. "a.png" gives
		// ".../uploads/a.png".
		return imageDownloadUrl + imageName;
	}

}
