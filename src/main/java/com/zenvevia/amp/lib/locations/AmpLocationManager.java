package com.zenvevia.amp.lib.locations;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.messaging.Messaging;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the delegate list, the last fix and the pending server-send flag. Subclasses supply the
 * actual location source through the abstract methods.
 */
public abstract class AmpLocationManager {

	@Inject
	HostProvider hostProvider;

	private List<AmpLocationListener> locationDelegates;
	private Location lastLocation;

	private long lastLocationUpdateTime;
	protected long requestTime;

	private long minUpdateInterval;
	private float minUpdateDistance;

	private boolean sendToServer;
	private boolean scheduleRemoveUpdate;

	private static final String TAG = "AmpLocationManager";

	public Context getContext() {
		return mCtx;
	}

	protected abstract void requestLocationUpdates();

	protected abstract void requestLocationUpdates(long minTime,
			float minDistance);

	protected abstract void requestLocationUpdates(long minTime,
			float minDistance, long expiration);

	protected abstract boolean isLocationSourceReady();

	protected abstract Location getCurrentLocation();

	protected abstract void removeLocationUpdates();

	private Context mCtx = null;

	@Inject
	public AmpLocationManager(Context ctx) {

		setContext(ctx);

		// Set default values for update interval and min distance
		minUpdateInterval = MIN_UPDATE_INTERVAL_DEFAULT;
		minUpdateDistance = MIN_UPDATE_DISTANCE_DEFAULT;
	}

	/**
	 * The list is created lazily on the first add. That null check runs outside the lock.
	 * Duplicates are detected with equals() and make this return false.
	 */
	protected boolean addLocationDelegate(AmpLocationListener delegate) {
		if (locationDelegates == null) {
			locationDelegates = new ArrayList<AmpLocationListener>();
		}
		synchronized (locationDelegates) {
			if (!locationDelegates.contains(delegate)) {
				locationDelegates.add(delegate);
				scheduleRemoveUpdate = false;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Use
	 * 
	 * @see #requestLocationUpdates(AmpLocationListener)
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void requestLocationUpdates(AmpLocationListener delegate,
			boolean manual_GPS_Only, boolean auto_AppShutdown) {

		// The GPS-only and shutdown flags are ignored. The call always uses a 10 s interval (10 *
		// 1000 ms) and a 0 m distance.
		requestLocationUpdates(delegate, 10 * 1000, 0);
	}

	/**
	 * Use
	 * 
	 * @see #requestLocationUpdates(AmpLocationListener, long, float)
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void requestLocationUpdates(AmpLocationListener delegate,
			long friendPingInterval, float fromMinDistance,
			boolean manual_GPS_Only, boolean auto_AppShutdown) {

		requestLocationUpdates(delegate, friendPingInterval, fromMinDistance);
	}

	/**
	 * Requests location updates using the default interval and distance.
	 * 
	 * @param delegate
	 */
	public void requestLocationUpdates(AmpLocationListener delegate) {
		requestLocationUpdates(delegate, minUpdateInterval, minUpdateDistance);
	}

	/**
	 * Requests location updates using the requested interval and distance
	 * 
	 * @param delegate
	 * @param onInterval
	 *            interval amount in milliseconds requested for that event
	 * @param fromMinDistance
	 *            the distance in meters from last requested location
	 */
	public void requestLocationUpdates(AmpLocationListener delegate,
			long onInterval, float fromMinDistance) {
		requestLocationUpdates(delegate, onInterval, fromMinDistance, 0);
	}

	/**
	 * Only a newly added delegate triggers a source request. Registering an existing delegate
	 * again leaves the interval and source untouched. requestTime records the interval that
	 * subclasses use for the request.
	 */
	public void requestLocationUpdates(AmpLocationListener delegate,
			long onInterval, float fromMinDistance, long expirationDuration) {

		boolean wasAdded = addLocationDelegate(delegate);

		if (wasAdded) {
			requestTime = onInterval;
			requestLocationUpdates(onInterval, fromMinDistance,
					expirationDuration);
		}
	}

	public List<AmpLocationListener> getLocationDelegates() {
		return locationDelegates;
	}

	public boolean isDelegatesWaiting() {
		return getLocationDelegates() != null
				&& getLocationDelegates().size() > 0;
	}

	/**
	 * With no delegates and a ready source, updates stop immediately. Otherwise every entry equal
	 * to the delegate is dropped. Updates then stop when the list becomes empty; if a server send
	 * is pending, they stop after the next fix, so a scheduled send still gets one fix.
	 */
	protected void removeDelegate(AmpLocationListener delegate) {
		if ((locationDelegates == null || locationDelegates.size() == 0)
				&& isLocationSourceReady()) {
			removeLocationUpdates();
		} else {
			List<AmpLocationListener> delegatesToAddAgain = new ArrayList<AmpLocationListener>();
			if (locationDelegates != null && locationDelegates.size() > 0) {
				// rebuild the list without the removed delegate
				synchronized (locationDelegates) {
					for (AmpLocationListener currDelegate : locationDelegates) {
						if (!currDelegate.equals(delegate)) {
							delegatesToAddAgain.add(currDelegate);
						}
					}
					locationDelegates.clear();
					locationDelegates.addAll(delegatesToAddAgain);
				}
				if (locationDelegates.size() == 0 && !sendToServer
						&& isLocationSourceReady()) {

					removeLocationUpdates();
				} else if (locationDelegates.size() == 0 && sendToServer) {
					scheduleRemoveUpdate = true;
				}
			}
		}
	}

	public void removeUpdates(AmpLocationListener delegate) {
		removeDelegate(delegate);
	}

	protected void sendLocationToDelegates(Location loc) {

		// Iterates over a copy so a delegate can call removeUpdates from its callback without a
		// ConcurrentModificationException. Callers must ensure locationDelegates is non-null.
		List<AmpLocationListener> delegateCopy = new ArrayList<AmpLocationListener>(
				locationDelegates);

		for (AmpLocationListener delegate : delegateCopy) {
			delegate.onLocationChanged(loc);
		}
	}

	protected void broadcastLocationUnavailable() {

		// Iterates under the list lock. It throws NullPointerException if no delegate was ever
		// added.
		synchronized (locationDelegates) {
			for (AmpLocationListener delegate : locationDelegates) {
				delegate.onLocationSourceUnavailable();
			}
		}

	}

	public void scheduleSendLocationToServer() {
		sendToServer = true;
	}

	public AmpLocation getMyAmpLocation() {
		Location loc = getLastLocation();
		return loc != null ? new AmpLocation("Current Location", (float) loc
				.getLatitude(), (float) loc.getLongitude(), 0) : null;
	}

	public Location getLastLocation() {
		// A placeholder with provider "none" forces getLastLocation(Location) to look up a real
		// fix.
		return getLastLocation(new Location("none"));
	}

	public Location getLastLocation(Location myLocation) {
		if (useFake()) {
			myLocation = getFakeLocation();
		} else {
			// The argument is replaced when it is null, at exactly 0,0, or has provider "none";
			// otherwise it is returned unchanged. The live source is preferred, then the system's
			// last known fix. The result may still be null.
			if (myLocation == null
					|| (myLocation.getLatitude() == 0 && myLocation
							.getLongitude() == 0)
					|| myLocation.getProvider().equalsIgnoreCase("none")) {
				if (isLocationSourceReady()
						&& (lastLocation = getCurrentLocation()) != null) {
					myLocation = lastLocation;
				} else {
					lastLocation = getLastKnownLocation();

					myLocation = lastLocation;
				}
			}
		}

		return myLocation;
	}

	/**
	 * Tries GPS, then network, then passive providers. Returns null when none has a cached fix.
	 */
	private Location getLastKnownLocation() {

		LocationManager locationManager = (LocationManager) getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			location = locationManager
					.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		}

		return location;
	}

	/**
	 * The provider argument is ignored.
	 */
	public Location getLastKnownLocation(String locationProvider) {
		return getLastLocation();
	}

	/**
	 * Fixed coordinates with provider "none". They are returned only while FAKE_GPS is true.
	 */
	public static Location getFakeLocation() {
		Location loc = new Location("none");
		loc.setLatitude(51.53527);
		loc.setLongitude(-.1551);
		return loc;
	}

	public static boolean useFake() {
		return FAKE_GPS;
	}

	public boolean gpsEnabled() {
		LocationManager locationManager = (LocationManager) getContext()
				.getSystemService(Context.LOCATION_SERVICE);

		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean locationEnabled() {
		LocationManager locationManager = (LocationManager) getContext()
				.getSystemService(Context.LOCATION_SERVICE);

		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Retrieves true or false depending on if a location has been set or not.
	 * 
	 * @return
	 */
	public boolean haveALocation() {
		Location myLocation = getLastLocation();
		return myLocation != null;
	}

	public long getLastLocationUpdateTime() {
		return lastLocationUpdateTime;
	}

	public void onLocationChanged(Location loc) {
		// Null fixes are dropped without touching lastLocation or the delegates.
		if (loc == null) {
			Log.v(TAG, "onLocationChanged: location == null");
			return;
		}
		lastLocation = loc;
		if (sendToServer) {
			// The flag is cleared before the task starts, so each scheduleSendLocationToServer()
			// call sends exactly one fix.
			sendToServer = false;
			SendLocationTask sendLocationTask = new SendLocationTask();
			sendLocationTask.execute(loc);
		}
		if (locationDelegates != null) {
			sendLocationToDelegates(loc);
			if (scheduleRemoveUpdate) {
				scheduleRemoveUpdate = false;
				removeLocationUpdates();
			}
		} else {
			// If no delegate list was ever created, nobody is listening, so updates stop at once.
			removeLocationUpdates();
		}
	}

	protected class SendLocationTask extends AsyncTask<Location, Void, Void> {
		private static final String SEND_LOCATION_URL_EXT = "location.svc/currentlocation";

		@Override
		protected Void doInBackground(Location... params) {
			// The timestamp is taken when the send is attempted, whether or not the request
			// succeeds.
			lastLocationUpdateTime = System.currentTimeMillis();
			Location loc = params[0];
			String url = hostProvider.getDataServiceUrl()
					+ SEND_LOCATION_URL_EXT;
			Log.d(TAG, "send loc url is " + url);
			LocationTO locationTO = new LocationTO(loc.getAccuracy(),
					Messaging.getGcmDeviceId(), loc.getLatitude(), loc
							.getLongitude(), loc.getProvider());
			HttpAmpService request = new HttpAmpService(url);
			request.sendRequestOnly(locationTO);
			if (request.isSuccess()) {
				Log.d(TAG, "sent location successfully at:"
						+ lastLocationUpdateTime);
			} else {
				Log.d(TAG, "could not send location:"
						+ request.getResponseStatus());
			}
			return null;
		}

	}

	/**
	 * Typically the smallest time between location updates is 3000ms. This is
	 * the smallest milliseconds each location update would be performed. This
	 * is a default/suggestion. This doesn't mean when the location delegate is
	 * called back will be at this interval. Some sources may or may not use
	 * this interval.
	 */
	public static final long MIN_UPDATE_INTERVAL_DEFAULT = 3000;

	public void setContext(Context mCtx) {
		this.mCtx = mCtx;
	}

	public long getMinUpdateInterval() {
		return minUpdateInterval;
	}

	/**
	 * Sets the minimum update interval for the appropriate location client.
	 * 
	 * @see #MIN_UPDATE_INTERVAL_DEFAULT
	 * @param updateInterval
	 */
	public void setMinUpdateInterval(long updateInterval) {
		// Negative values are ignored and the previous interval is kept.
		if (updateInterval >= 0) {
			this.minUpdateInterval = updateInterval;
		}
	}

	public float getMinUpdateDistance() {
		return minUpdateDistance;
	}

	/**
	 * The minimum distance (in meters) that an update should be performed.
	 * 
	 * @see #MIN_UPDATE_DISTANCE_DEFAULT
	 * @param minUpdateDistance
	 */
	public void setMinUpdateDistance(float minUpdateDistance) {
		// Negative values are ignored and the previous distance is kept.
		if (minUpdateDistance >= 0) {
			this.minUpdateDistance = minUpdateDistance;
		}
	}

	/**
	 * The default minimum distance for location updates
	 * 
	 * @see #setMinUpdateDistance(float)
	 */
	public static final float MIN_UPDATE_DISTANCE_DEFAULT = 1;

	private static final boolean FAKE_GPS = false;
}
