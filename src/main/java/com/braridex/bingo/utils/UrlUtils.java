package com.braridex.bingo.utils;

import com.braridex.bingo.R;

/**
 * Holds the server urls: baseUrl, the getimgs info url (imageInfoUrl)
 * and the location images are downloaded from (imageDownloadUrl).
 */
public class UrlUtils {

	public static final String baseUrl = "http://app.example/appdev/user/M3/json.php";
	public static String imageInfoUrl = "http://app.example/appdev/user/M3/json.php?q=getimgs&uid=1&osid=2&afid=" + R.string.affid;
	private static String imageDownloadUrl = "http://app.example/app/images/uploads/";

	// return the download location for the image
	public static String getImageDownloadUrl(String imageName) {
		// No separator is added, so imageName is appended as given, e.g. "a.png" gives
		// ".../uploads/a.png".
		return imageDownloadUrl + imageName;
	}

}
