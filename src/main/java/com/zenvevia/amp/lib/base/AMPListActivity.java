/*
 * Does for list screens what AMPActivity does for plain ones. Lifecycle steps and the options menu
 * go to the injected BaseActivityHelper after the platform's own handling. Header HTML is built by
 * the expandable list fragment's shared code.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity;
import com.google.inject.Inject;

/**
 * The list twin of AMPActivity: a list screen whose lifecycle, options menu, background and way
 * home are handed on to the shared BaseActivityHelper.
 */
public class AMPListActivity extends RoboSherlockListActivity {

	protected int rootId;

	@Inject
	protected BaseActivityHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper.onCreate();
	}

	/**
	 * Creates the screen with the given layout, which holds the list, as its content.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		helper.onCreate();
		// A list activity's layout must contain a ListView with the id android.R.id.list.
		setContentView(layoutId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		helper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		helper.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		helper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		helper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		helper.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return helper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper handles a selection first, and only unhandled items reach the default
		// handling.
		return helper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	public void setupBackground(View layout) {
		helper.setupBackground(layout, "bgimagepath", "backgroundcolor");
	}

	public Intent getMainIntent() {
		return helper.getMainIntent();
	}

	public static String getHeaderHtml(int itemId, String content, Activity act) {
		// Delegates to AmpExpandableListFragment, so list and expandable list screens produce
		// identical header HTML.
		return AmpExpandableListFragment.getHeaderHtml(itemId, content, act);
	}
}
