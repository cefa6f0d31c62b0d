/*
 * Background service that asks the location manager for a fresh fix and to send the location to
 * the server. It does this once at creation and, when an app-domain setting enables it, repeatedly
 * on a Handler timer. Each request registers the service as a listener, and the first location
 * callback unregisters it, so each cycle takes one fix. scheduleSendUpdate skips any request made
 * within msBetweenUpdates of the last one.
 */
package com.zenvevia.amp.lib.locations;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import com.zenvevia.amp.lib.LibraryApplication;
import com.google.inject.Inject;

import roboguice.service.RoboService;

public class SendLocationService extends RoboService implements AmpLocationListener {
	private static final String TAG = "SendLocationService";

	public static final String UPDATE_LOC_IN_BACKGROUND_ADS = "SendBackgroundLocationOnFrequency";
	public static final String UPDATE_LOC_FREQUENCY_ADS = "BackgroundLocationUpdateFrequency";

	/**
	 * Starts at 0 so the first scheduleSendUpdate always passes the interval check.
	 */
	private long lastRequestedUpdate;
	private static final int MINS_BETWEEN_UPDATES = 15;
	private int msBetweenUpdates;
	private Handler handler;

	@Inject private AmpLocationManager locationManager;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		boolean sendLocationRepeatedly = LibraryApplication.getAppDomainSettingBoolean(UPDATE_LOC_IN_BACKGROUND_ADS, false);
		lastRequestedUpdate = 0;

		// The setting is in minutes, e.g. 5 gives 300000 ms; a missing or non-positive value falls
		// back to 15 minutes, 900000 ms.
		if (sendLocationRepeatedly)
			msBetweenUpdates = LibraryApplication.getAppDomainSettingInt(UPDATE_LOC_FREQUENCY_ADS, 0) * 60 * 1000;
		if  (msBetweenUpdates <= 0)
			msBetweenUpdates = MINS_BETWEEN_UPDATES * 60 * 1000;

		// If we want to repeatedly update location, set that up
		if (sendLocationRepeatedly) {
			handler = new Handler();
			// The posted runnable runs only after onCreate returns, so the direct
			// scheduleSendUpdate call below sends first and the runnable's first attempt is
			// skipped by the interval check.
			handler.post(scheduleMultipleUpdates);
		}
		// schedule a single update immediately
		scheduleSendUpdate();
	}

	private Runnable scheduleMultipleUpdates = new Runnable() {
		public void run() {
			scheduleSendUpdate();
			if (handler != null)
				handler.postDelayed(scheduleMultipleUpdates, msBetweenUpdates);
		}
	};

	private void scheduleSendUpdate() {
		long duration = System.currentTimeMillis() - lastRequestedUpdate;
		// The comparison is strict, so a call exactly msBetweenUpdates after the last request is
		// still skipped.
		if (duration > msBetweenUpdates) {
			lastRequestedUpdate = System.currentTimeMillis();
			locationManager.requestLocationUpdates(SendLocationService.this);
			locationManager.scheduleSendLocationToServer();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationManager != null)
			locationManager.removeUpdates(SendLocationService.this);
		if (handler != null)
			handler.removeCallbacks(scheduleMultipleUpdates);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and its scheduling again.
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Unregisters on the first fix, so each request yields a single update.
		locationManager.removeUpdates(SendLocationService.this);
	}

	@Override
	public void onLocationSourceUnavailable() {
	}
}
