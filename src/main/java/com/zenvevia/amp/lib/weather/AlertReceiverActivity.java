/*
 * Base activity that, while resumed, listens for local weather-alert broadcasts and, if alerts are
 * enabled in SevereWeatherActivity's preference, shows a dialog whose View button opens
 * SevereWeatherActivity with the alert details. The receiver is registered in onResume and
 * unregistered in onPause, so this activity shows no alert while paused. The same isTab extra
 * check guards both steps, so they are skipped together and stay paired.
 */
package com.zenvevia.amp.lib.weather;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenvevia.amp.lib.R;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class AlertReceiverActivity extends RoboSherlockActivity {

	private static final String TAG = "AlertReceiver";
	
	/**
	 * LocalBroadcastManager delivers on the main thread, so showing a dialog here is allowed. The
	 * enabled flag is read on each delivery, so changing the preference affects the next alert
	 * without re-registering.
	 */
	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent);
            if (SevereWeatherActivity.isAlertsEnabled()) {
                showAlert(context, intent);
            }
        }
        
    };
    
    private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
    
    /**
     * Once a data scheme is added, the filter matches only intents with this action whose data URI
     * uses the alert scheme; an intent with the action but no data no longer matches.
     */
    public AlertReceiverActivity() {
        filter.addDataScheme("alert");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (!getIntent().getBooleanExtra("isTab", false)) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mAlertsReceiver, filter);
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (!getIntent().getBooleanExtra("isTab", false)) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAlertsReceiver);
        }
    }
    
    private void showAlert(Context context, Intent intent) {
    	Log.d(TAG, "SHOW ALERT");
    	
    	final String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
    	// The part of the alert URI after the colon fills the second placeholder of the dialog
    	// text, after the phenomena name.
    	final String scheme = intent.getData().getEncodedSchemeSpecificPart();
    	final String alertDetails = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
    	
    	Log.d(TAG, "phenom:" + phenom);
    	Log.d(TAG, "scheme:" + scheme);
    	
        String message = context.getString(R.string.dialog_text_weatheralert, phenom, scheme);
        
        // The dialog is built on the activity, not the passed context, because a dialog needs an
        // activity window; Dismiss only closes it.
        new AlertDialog.Builder(AlertReceiverActivity.this)
            .setTitle(R.string.dialog_title_weatheralert)
            .setMessage(message)
            .setNegativeButton(R.string.dialog_button_dismiss, null)
            .setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	Intent openAlertsIntent = new Intent(AlertReceiverActivity.this, SevereWeatherActivity.class);
                	// alertDetails was read into a final local when the alert arrived, so the
                	// click still carries the details of the alert that was shown.
                	openAlertsIntent.putExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS", alertDetails);
                	AlertReceiverActivity.this.startActivity(openAlertsIntent);
                }
                
            })
            .show();
    }
}
