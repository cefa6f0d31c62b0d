/*
 * Passes the message to Log.d only when the app's BuildConfig.DEBUG flag is set; in release builds
 * the message is dropped.
 */
package com.zenvevia.amp.lib.debug;

import android.util.Log;

import com.zenvevia.amp.wildadventures.BuildConfig;

/**
 * Debug logging that is written only in debug builds.
 */
public class MyLog {
	private MyLog(){}

	public static void d(String tag, String message){
		if(BuildConfig.DEBUG){
			Log.d(tag, message);
		}
	}
}
