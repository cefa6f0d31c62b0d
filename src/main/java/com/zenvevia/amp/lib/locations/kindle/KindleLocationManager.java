/*
 * AmpLocationManager backed by the platform LocationManager, using whichever enabled provider best
 * fits a coarse-accuracy criterion. The class registers itself as the platform listener. When
 * providers are enabled, disabled or change status, it picks a provider again and moves its update
 * registration to it. If no provider remains, it broadcasts that location is unavailable.
 */
package com.zenvevia.amp.lib.locations.kindle;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.google.inject.Inject;

public class KindleLocationManager extends AmpLocationManager implements LocationListener {
	private final static String TAG = "KindleLocationManager";
	/**
	 * Field initializers run after super(ctx) returns, so getContext() works here; locationManager
	 * is declared first because getBestProvider, called by the next initializer, uses it.
	 */
	private LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	private String bestProvider = getBestProvider();

	@Inject
	public KindleLocationManager(Context ctx) {
		super(ctx);
	}
	
	@Override
	protected void requestLocationUpdates(long minUpdateInterval, float minUpdateDistance) {
		// No request is made when no enabled provider exists.
		if (isLocationSourceReady())
			locationManager.requestLocationUpdates(bestProvider, minUpdateInterval, minUpdateDistance, this);
	}
	
	@Override
	protected void requestLocationUpdates(long minUpdateInterval, float minUpdateDistance, long expirationDuration) {
		requestLocationUpdates(minUpdateInterval, minUpdateDistance);
	}
	
	@Override
	protected void requestLocationUpdates() {
		// Default updates come at least 3000 ms and 1 metre apart.
		requestLocationUpdates(3000, 1);
	}
	
	@Override
	protected boolean isLocationSourceReady() {
		// Retries selection lazily, so a provider enabled after construction is picked up on the
		// next readiness check.
		if (bestProvider == null)
			bestProvider = getBestProvider();
		return bestProvider != null;
	}
	
	@Override
	protected Location getCurrentLocation() {
		return locationManager.getLastKnownLocation(bestProvider);
	}
	
	@Override
	protected void removeLocationUpdates() {
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Every status other than AVAILABLE is handled as if the provider were disabled.
		if (status == LocationProvider.AVAILABLE)
			onProviderEnabled(provider);
		else
			onProviderDisabled(provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		// A switch happens only when querying again yields a different provider. With no provider
		// selected, any non-null result moves the updates onto it.
		if (!provider.equals(bestProvider)) {
			String newProvider = getBestProvider();
			if (newProvider != null && !newProvider.equals(bestProvider)) {
				removeLocationUpdates();
				bestProvider = newProvider;
				requestLocationUpdates();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only losing the provider in use matters; another one is chosen, or unavailability is
		// broadcast when none is enabled.
		if (provider.equals(bestProvider)) {
			bestProvider = getBestProvider();
			if (bestProvider == null)
				broadcastLocationUnavailable();
			else {
				removeLocationUpdates();
				requestLocationUpdates();
			}
		}
	}
	
	public String getBestProvider() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Passing true limits the choice to enabled providers and returns null when none matches.
		return locationManager.getBestProvider(criteria, true);
	}
}
