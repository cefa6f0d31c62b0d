/*
 * Reports screen size and density from display metrics, and whether the Google maps library can be
 * loaded.
 */
package com.zenvevia.amp.lib.device;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Screen size and platform facts of the device the app runs on.
 */
public class DeviceInfo {
	private DeviceInfo(){}

	public static int getScreenHeight(Activity activity){
		return getMetrics(activity).heightPixels;
	}

	/**
	 * Unlike the activity-based getters, the width comes from the application context's resource
	 * metrics, so it needs no activity.
	 */
	public static int getScreenWidth(){
		return LibraryApplication.context.getResources().getDisplayMetrics().widthPixels;
	}

	public static float getScaledDensity(Activity activity){
		return getMetrics(activity).scaledDensity;
	}

	/** True when Google's maps library is on the device, which the directions and map paths need. */
	public static boolean hasGoogleLibraries(){
		try {
			// Loading the class by name succeeds only when the library is present, so a missing
			// library shows up as ClassNotFoundException instead of a crash.
			Class.forName("com.google.android.maps.MapActivity");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static DisplayMetrics getMetrics(Activity activity){
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
