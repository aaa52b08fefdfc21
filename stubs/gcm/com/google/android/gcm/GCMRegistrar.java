package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * STAND-IN for Google's GCM client library, which no registry serves and whose push service can't
 * be had here. It only lets the app's code run: register records a made-up registration id for the
 * sender, and getRegistrationId returns it from then on ("" until then). No message is ever pushed.
 */
public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/** The real library refuses devices without the push service; every device passes here. */
	public static void checkDevice(Context context) {
	}

	/** The real library checks the manifest's push permissions; nothing is checked here. */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, 0).getString("regId", "");
	}

	/**
	 * Stores an id here at once; the real library registers asynchronously and reports through
	 * onRegistered.
	 */
	public static void register(Context context, String... senderIds) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
		editor.putString("regId", senderIds[0] + ":" + UUID.randomUUID());
		editor.commit();
	}
}
