/*
 * Hosts a ChallengeObjectiveDetailFragment in the base fragment activity, titles the screen from
 * the intent's "Name" extra and reports the intent's "Id" extra, or 0 when absent, as its root id.
 */
package com.zenvevia.amp.lib.challenge;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

@SuppressLint("NewApi")
public class ChallengeObjectiveDetailActivity extends AmpFragmentActivity
{
	public void onCreate( Bundle savedInstanceState )
	{
		ChallengeObjectiveDetailFragment objectiveDetailFragment = new ChallengeObjectiveDetailFragment();
		super.onCreate( savedInstanceState, objectiveDetailFragment );
		setTitle( getIntent().getStringExtra( "Name" ) );
	}
	
	public int getRootId()
	{
		return getIntent().getIntExtra( "Id", 0 );
	}
}
