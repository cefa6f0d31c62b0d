/*
 * Takes one snapshot of the device position in the constructor and exposes it through
 * canGetLocation and the package-visible latitude and longitude fields. Providers are tried in
 * order, and no provider is asked once a location is found, so a disabled GPS or one with no fix
 * falls through to the network provider. When neither gives a fix, the coordinates stay 0 and
 * canGetLocation stays false, which is the cue for a caller to offer showSettingsAlert.
 */
package com.zenvevia.amp.lib.challenge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.zenvevia.amp.lib.R;

/**
 * Reads the device's last known fix once, without waiting for a new one, so it can run on the UI
 * thread. GPS is preferred; the network provider is used when GPS is off or has no fix.
 */
public class ChallengeObjectiveGPSTracker {
	private static final String TAG = "ChallengeObjectiveGPSTracker";
	private final Context context;
	private boolean canGetLocation;
	double latitude;
	double longitude;

	public ChallengeObjectiveGPSTracker(Context context) {
		this.context = context;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// Without location permission the provider calls throw SecurityException; it is logged and
		// treated the same as having no fix.
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (location == null && manager.isProviderEnabled(provider)) {
					location = manager.getLastKnownLocation(provider);
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission", e);
		}
		if (location != null) {
			canGetLocation = true;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	/**
	 * True when a provider is on and a fix was found.
	 */
	public boolean canGetLocation() {
		return canGetLocation;
	}

	/**
	 * Offers to open the location settings.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("GPS settings");
		builder.setMessage("GPS is not enabled. Do you want to go to the settings menu?");
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Uses the context given to the constructor to open the system location settings
				// screen; nothing here repeats the lookup when the user comes back.
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
}
