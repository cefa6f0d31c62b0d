package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the BugSense crash-report service, which can't be had here: it reports nothing
 * and only logs what the app hands it.
 */
public class BugSenseHandler {
	private static final String TAG = "BugSense";

	/**
	 * The API key is ignored here, while the BugSense library uses it to start a reporting
	 * session.
	 */
	public static void initAndStartSession(Context context, String apiKey){
		Log.d(TAG, "session started");
	}

	public static void addCrashExtraData(String key, String value){
		Log.d(TAG, key + "=" + value);
	}

	public static void leaveBreadcrumb(String breadcrumb){
		Log.d(TAG, breadcrumb);
	}
}
