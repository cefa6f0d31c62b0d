package com.zenvevia.amp.lib.weather;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.http.HttpClientHelper;
import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.google.inject.Inject;

import java.io.IOException;

import roboguice.service.RoboService;

/**
 * Polls the weather source for alerts from the last known position and broadcasts any alert found
 * locally; it does nothing unless the app is in connected mode.
 */
public class WeatherAlertService extends RoboService implements AmpLocationListener {

	private static final String TAG = "WeatherAlertService";

	public static final String DISPLAY_ALERT_SETTING = "DisplayWeatherAlertPrompts";
	public static final String USE_CURRENT_LOCATION_SETTING = "UseCurrentLocationForWeatherAlerts";
	public static final String LATITUDE_SETTING = "WeatherAlertLatitude";
	public static final String LONGITUDE_SETTING = "WeatherAlertLongitude";
	
	@Inject
	WeatherHelper weatherHelper;
	
	/** Handles scheduled alert checks. */
	private Handler mAlertHandler;

	/** Set once the service is destroyed, so no further alert checks are run. */
	private volatile boolean mDestroyed;

	/**
	 * Interval between alert polls; for example, 15 minutes gives 15*60*1000 = 900000 ms.
	 */
	private long mMillisecondsAlertDelay;

	private Intent mCurrentAlert;

	@Inject private AmpLocationManager mLocationManager;
	private String mLat;
	private String mLon;
	
	public class AlertBinder extends Binder {
		/** @return the current alerts that exist */
		public String getCurrentAlerts() {
			String alertText;
			if (mCurrentAlert != null) {
				alertText = mCurrentAlert.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_DETAILS");
			} else {
				alertText = getString(R.string.alerts_calc_main_noalerts);
			}
			return alertText;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// In offline mode the handler stays null, so clearAlerts skips it, but
		// checkAlertAfterDelay would throw.
		if (Factory.getConnectionMode().isConnectedMode()) {
			mMillisecondsAlertDelay = getResources().getInteger(R.integer.minutes_between_query_for_alerts)*60*1000;
			
			mAlertHandler = new Handler() {
	            @Override
	            public void handleMessage(Message msg) {
	            	if (!mDestroyed) {
	            		new GetAlertsThread(mLat, mLon).start();
	            	}
	            }
	        };
	        
	        // Despite its name this holds milliseconds: minutes * 60 * 1000.
	        int minSecs = getResources().getInteger(R.integer.minutes_between_location_updates)*60*1000;
	        int minKms = getResources().getInteger(R.integer.kilometers_between_location_updates)*1000;
	        mLocationManager.requestLocationUpdates(this, minSecs, minKms);
	        
	        double lat = 0, lng = 0;
	        
	        //Check for current location enabled
	        if (LibraryApplication.getAppDomainSettingBoolean(USE_CURRENT_LOCATION_SETTING, true)) {
	            Location loc = mLocationManager.getLastKnownLocation(
	                    LocationManager.GPS_PROVIDER);
	            
	            if (loc != null) {
	                lat = loc.getLatitude();
	                lng = loc.getLongitude();
	            }
	            
	        } else {
	        	lat = LibraryApplication.getAppDomainSettingDouble(LATITUDE_SETTING, 0);
	        	lng = LibraryApplication.getAppDomainSettingDouble(LONGITUDE_SETTING, 0);
	        }
	        // A coordinate of exactly 0 is taken as "unknown", so a fix on the equator or prime
	        // meridian is ignored.
	        if (lat != 0 && lng != 0) {
	            updateLocation(lat, lng);
	        }
	        
	        // Runs the first check at once, even when no location is known yet.
	        checkForAlerts();
		}
		
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping pending messages stops the poll chain; a thread already running does not
		// schedule another check once the service is destroyed.
		mDestroyed = true;
		clearAlerts();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new AlertBinder();
	}
	
	/**
	 * Checks for an alert after the given delay, in milliseconds.
	 * 
	 * @param delay the time, in milliseconds, after the current time to wait to
	 *              check for alerts.
	 * 
	 * @return true if the call was successful, false if there was an error 
	 *         scheduling an alert check.
	 */
	public boolean checkAlertAfterDelay(long delay) {
		// Message code 0 is the only one used, so clearAlerts removes every pending check.
		return mAlertHandler.sendEmptyMessageDelayed(0, delay);
	}
	
	/** Removes all scheduled alert checks.   */
	public void clearAlerts() {
		if (mAlertHandler != null) {
			mAlertHandler.removeMessages(0);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location.getLatitude(), location.getLongitude());
		checkForAlerts();
	}
	
	private void updateLocation(double latitude, double longitude) {
		if (latitude != 0 && longitude != 0) {
			mLat = Double.toString(latitude);
			mLon = Double.toString(longitude);
		}
	}
	
	private void checkForAlerts() {
		// Clearing first keeps a single poll chain; without it each location change would start
		// another repeating chain.
		clearAlerts();
		checkAlertAfterDelay(0);
	}

    @Override
    public void onLocationSourceUnavailable() {
    }

	/** Checks for alerts in the background, and schedules later ones. */
	private class GetAlertsThread extends Thread {

		private String mLat;
		private String mLon;
		
		GetAlertsThread(String lat, String lon) {
			mLat = lat;
			mLon = lon;
		}
		
		@Override
		public void run() {
			try {
				String url = weatherHelper.buildNdfdUrl(mLat, mLon);
				String ndfdData = HttpClientHelper.callHttpGET(url);
				Intent alert = weatherHelper.findAlert(ndfdData);
				checkForAlert(alert);
			} catch (IOException ioe) {
				Log.e(TAG, "Error communicating with network", ioe);
			} finally {
				// Rescheduling in finally keeps polling after a network error; unchecked
				// exceptions also pass through here.
				if (!mDestroyed) {
					checkAlertAfterDelay(mMillisecondsAlertDelay);
				}
			}
		}
		
		private void checkForAlert(Intent alert) {
			if (alert != null) {
			    LocalBroadcastManager.getInstance(WeatherAlertService.this).sendBroadcast(alert);
			    // Kept so a bound client can read the latest alert; a later empty result does not
			    // clear it.
			    mCurrentAlert = alert;
			}
		}
		
	}

}
