/*
 * Hosts a ChallengeObjectiveTriviaListFragment, titles the screen from the intent's "Name" extra,
 * takes its root id from the "Id" extra (0 if absent), and closes the screen whenever any options
 * menu item is selected.
 */
package com.zenvevia.amp.lib.challenge;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;

@SuppressLint("NewApi")
public class ChallengeObjectiveTriviaListActivity extends AmpFragmentActivity
{
	public void onCreate( Bundle savedInstanceState )
	{
		ChallengeObjectiveTriviaListFragment objectiveTriviaListFragment = new ChallengeObjectiveTriviaListFragment();
		super.onCreate( savedInstanceState, objectiveTriviaListFragment );
		setTitle( getIntent().getStringExtra( "Name" ) );
	}
	
	public int getRootId()
	{
		return getIntent().getIntExtra( "Id", 0 );
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		finish();
		return true;
	}
}
