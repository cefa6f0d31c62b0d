/*
 * Application class whose startup only runs the inherited LibraryApplication onCreate, adding
 * nothing.
 */
package com.zenvevia.amp.wildadventures;

import com.zenvevia.amp.lib.LibraryApplication;

public class AMPApplication extends LibraryApplication {
	
	private final String TAG = "AMPApplication";
	
	@Override
	public void onCreate() {
		super.onCreate();
	} 	
}
