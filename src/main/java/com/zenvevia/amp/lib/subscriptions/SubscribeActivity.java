/*
 * Hosts a SubscribeFragment by passing a new instance to the base activity's onCreate, and logs
 * each search request before the default handling runs.
 */
package com.zenvevia.amp.lib.subscriptions;

import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class SubscribeActivity extends AmpFragmentActivity
{
	private static String TAG = "SubscribeActivity";
	
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState,new SubscribeFragment());
	}
	
	public boolean onSearchRequested () 
	{
		Log.i(TAG,"onSearchRequested()");
		return super.onSearchRequested();
	}
	
}
