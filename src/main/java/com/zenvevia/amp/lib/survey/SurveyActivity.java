/*
 * Hosts a SurveyFragment through the base activity and titles the screen with the intent's "Name"
 * extra.
 */
package com.zenvevia.amp.lib.survey;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class SurveyActivity extends AmpFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new SurveyFragment());
		setTitle(this.getIntent().getStringExtra("Name"));
	}
}
