/*
 * Hosts a KeywordGroupBannerFragment by handing a new instance to the base activity's onCreate.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class KeywordGroupBannerActivity extends AmpFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new KeywordGroupBannerFragment());
	}

}
