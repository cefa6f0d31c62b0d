/*
 * Shows one of two confirmation dialogs, each of whose positive button calls resyncApp, which
 * starts the loading screen with a forced-sync flag and closes the calling activity. In the
 * sync-problem dialog the negative button finishes the activity instead, while in the refresh
 * dialog cancel only closes the dialog. All methods are static and take the host Activity as their
 * context.
 */
package com.zenvevia.amp.lib.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.R;

/**
 * Helper for Sync Now Information
 */
public class SyncNowHelper {
	
	/**
	 * Shows an alert before going to sync app.
	 * @param activity
	 */
	public static void showSyncAlert(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.refresh_title);
		builder.setMessage(R.string.refresh_message);
		builder.setPositiveButton(R.string.continue_dialog, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resyncApp(activity);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		// show returns at once; the user's choice arrives later through the button listeners.
		builder.show();
	}

	/**
	 * Shows an alert for retrying initial sync.
	 * @param activity
	 */
	public static void showSyncProblemAlert(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.sync_problem_title);
		builder.setMessage(R.string.sync_problem_message);
		builder.setPositiveButton(R.string.sync_problem_retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resyncApp(activity);
			}
		});
		builder.setNegativeButton(R.string.sync_problem_exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		
		builder.show();
	}

	/**
	 * Attemps to resync the app when it has a problem.
	 * @param activity
	 */
	public static void resyncApp(Activity activity) {
		Intent i = new Intent(activity, LoadingActivity.class);
		// The boolean goes under the key "ForceSync", so this key must match what LoadingActivity
		// reads.
		i.putExtra("ForceSync", true);
		activity.startActivity(i);
		// Finishing right after startActivity takes the calling screen off the back stack, so Back
		// from the loading screen does not return to it.
		activity.finish();
	}
}
