/*
 * Feeds fixes to the base location manager from a Play services LocationClient that is created
 * once and reused. Each update request ends in a background task that disconnects the client and
 * then either builds a request or starts a connection. When it starts a connection, onConnected
 * makes the request later, but only if delegates are still waiting. Fixes come back through the
 * LocationListener callback, which the inherited onLocationChanged satisfies. Connection failures
 * and system disconnects tell delegates that the source is unavailable.
 */
package com.zenvevia.amp.lib.locations;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.inject.Inject;

public class GoogleLocationManager extends AmpLocationManager implements
		GooglePlayServicesClient.ConnectionCallbacks,
		LocationListener {

	@Inject
	public GoogleLocationManager(Context ctx) {
		super(ctx);

	}

	private static final String TAG = "GoogleLocationManager";
	private LocationClient locationClient;
	/**
	 * Zero means no expiry. A set value is used by at most one getLocationRequest call, which then
	 * resets it.
	 */
	private long expirationDuration = 0;
	

	@Override
	protected void requestLocationUpdates() {
		setupLocationClient();
		startLocationClient();
	}
	
	@Override
	protected void requestLocationUpdates(long minTime, float minDistance) {
		requestLocationUpdates();
	}

	@Override
	protected void requestLocationUpdates(long minTime, float minDistance,
			long expirationDuration) {
		this.expirationDuration = expirationDuration;
		requestLocationUpdates();
	}

	@Override
	protected boolean isLocationSourceReady() {
		return 
		locationClient != null && locationClient.isConnected();
	}

	@Override
	protected Location getCurrentLocation() {
		return isLocationSourceReady() ? locationClient.getLastLocation() : null;
	}

	@Override
	protected synchronized void removeLocationUpdates() {
		if (isLocationSourceReady()) {
			locationClient.removeLocationUpdates(this);
			locationClient.disconnect();
		}
		
	}
	
	private void setupLocationClient() {
		if (locationClient == null) {
			locationClient = new LocationClient(LibraryApplication.context, this, onConnectionFailedListener);
		}
	}
	

	private class RequestLocationTask extends AsyncTask<Void, Void, LocationRequest> {

		@Override
		protected LocationRequest doInBackground(Void... params) {
			LocationRequest locationRequest = null;
			// Locks the same monitor as the synchronized methods of this class, so this sequence
			// cannot interleave with onConnected or removeLocationUpdates.
			synchronized (GoogleLocationManager.this) {
			
			locationClient.disconnect();
			
			// A further failure listener is registered each time this task runs. Like the listener
			// passed at construction, it only notifies waiting delegates.
			locationClient.registerConnectionFailedListener(new GooglePlayServicesClient.OnConnectionFailedListener() {
				
				@Override
				public void onConnectionFailed(ConnectionResult arg0) {
					Log.d(TAG, "REGISTERING FAILURE!!!");
					if (isDelegatesWaiting()) {
						broadcastLocationUnavailable();
					}
					
				}
			});
			if (locationClient.isConnected() || locationClient.isConnecting()) {
				locationRequest = getLocationRequest();
			} else {
				locationClient.connect();
			}
			}

			// Null means a connection was started instead, and the request will be made in
			// onConnected.
			return locationRequest;
		}

		@Override
		protected void onPostExecute(LocationRequest result) {
			super.onPostExecute(result);
			// Runs on the main thread after the background step. A null result skips the request.
			if (result != null) {
				locationClient.requestLocationUpdates(result, GoogleLocationManager.this);
			}
		}
		
	}

	private void startLocationClient() {
		RequestLocationTask task = new RequestLocationTask();
		task.execute();
		
		
	}
	GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener = new GooglePlayServicesClient.OnConnectionFailedListener() {
		
		@Override
		public void onConnectionFailed(ConnectionResult arg0) {
			Log.d(TAG, "DIFFERENT FAILED");
			if (isDelegatesWaiting()) {
				broadcastLocationUnavailable();
			}
			
		}
	};

	private LocationRequest getLocationRequest() {
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setInterval(requestTime);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Expiry is applied only when it is longer than 3000 ms and there is no more than one
		// delegate. For example, 5000 with one delegate sets it, while 2000, or 5000 with a second
		// delegate, does not.
		if (expirationDuration > 3000 && getLocationDelegates().size() <= 1) {
			locationRequest.setExpirationDuration(expirationDuration);
		}
		
		expirationDuration = 0;// reset
		return locationRequest;

	}

	/**
	 * locationClient must already exist, meaning a request has run setupLocationClient first;
	 * otherwise this line throws NullPointerException.
	 */
	public synchronized void connectLocationClient() {
		if (!locationClient.isConnected() && !locationClient.isConnecting()) {
			Log.d(TAG, "waiting to connect!!!");
			locationClient.connect();
		}
	}

	@Override
	public synchronized void onConnected(Bundle connectionHint) {
		Log.v(TAG,
				"Location Client connected");
		// If every delegate left while the client was connecting, the new connection is dropped
		// instead of requesting updates.
		if (isDelegatesWaiting()) {
			LocationRequest locationRequest = getLocationRequest();
			locationClient.requestLocationUpdates(locationRequest, this);
		} else {
			Log.d(TAG, "immediately disconnect");
			locationClient.disconnect();
		}

	}

	@Override
	public void onDisconnected() {
		Log.v(TAG,
				"Location Client disconnected by the system");
		broadcastLocationUnavailable();
	}


}
