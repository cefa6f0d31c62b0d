package com.zenvevia.amp.lib.connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Provides Network Service methods
 */
public class ConnectivityService {

	/**
     * Indicates if the network is available
     * 
     * @return boolean, returns true if the network is available, false otherwise
     */
	public static boolean networkAvailable() {
		
	    // Reads only the active network, so a connected but non-default network still counts as
	    // unavailable.
	    ConnectivityManager cm = (ConnectivityManager) LibraryApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo() returns null when there is no default network, so that case is
	    // reported as unavailable.
	    boolean isConnected = (activeNetwork != null) && activeNetwork.isConnected();
	    return isConnected;
	}

	public static boolean wifiActive() {
		
	    ConnectivityManager cm = (ConnectivityManager) LibraryApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // Reports the active network's type only, not whether it is connected; a Wi-Fi network
	    // still connecting counts as active.
	    return (activeNetwork != null) && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
