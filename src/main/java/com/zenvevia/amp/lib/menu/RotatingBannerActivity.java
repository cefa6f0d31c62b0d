/*
 * Activity that only passes a new RotatingBannerFragment to its base class's two-argument
 * onCreate, which hosts it.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class RotatingBannerActivity extends AmpFragmentActivity
{
	private static String TAG = "LivestreamActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState, new RotatingBannerFragment());
		
	}
}
