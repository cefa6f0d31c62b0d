/*
 * Opened by a notification tap, it reads the item id and opens the main inbox when MessageManager
 * supplies one and holds more than one message. Otherwise it opens LoadingActivity with that id,
 * clearing the top of a new task. It then finishes itself at once.
 */
package com.zenvevia.amp.lib.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.LoadingActivity;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

public class NotificationActivity extends RoboActivity
{
	private static final String TAG = "NotificationActivity";

	@Inject
	private MessageManager messageManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "notification activity start on create");

		// 0 when the extra is absent, the same value the receiver sends for a path without a
		// numeric last segment.
		int itemId = getIntent().getIntExtra("ItemIdToLoad", 0);

		Log.d(TAG, "item id:" + itemId);

		//If there is a main message inbox, go there... otherwise go right to the item id to load
		boolean loadItemId = true;
		Intent intent = messageManager.getMainInboxIntent();
		if (intent != null && messageManager.getMessageCount() > 1)
		{
			startActivity(intent);
			loadItemId = false;
		}

		if (loadItemId)
		{
			intent = new Intent(this, LoadingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ItemIdToLoad", itemId);
			startActivity(intent);
		}

		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
}
