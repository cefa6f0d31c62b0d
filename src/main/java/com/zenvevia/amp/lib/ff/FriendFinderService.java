/*
 * Reports the device's location to the friend-finder data service on a repeating timer. Each start
 * command rebuilds the endpoint and resolves the session id: from the intent, where it is also
 * saved to preferences, or, when a sticky restart passes a null intent, from those preferences. It
 * then either stops the service or registers this class as a location listener. The listener keeps
 * lastLocation current, and a Handler loop launches an UpdateLocationTask every msBetweenUpdates
 * to send it. An ongoing notification carries a stop action that sends a StopService intent back
 * to this service.
 */
package com.zenvevia.amp.lib.ff;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.util.AsyncPreferenceUtil;
import com.google.inject.Inject;

import java.util.Date;

import roboguice.service.RoboService;

public class FriendFinderService extends RoboService implements AmpLocationListener{

	/**
	 * Notification id shared by notify in showNotification and cancel in onDestroy.
	 */
	private final int SERVICE_ID = 32;
	
	private static String TAG = "FriendFinderService";
	private NotificationManager mNM;
	
	private UpdateLocationTask task;
	@Inject private AmpLocationManager locationManager;
	@Inject private HostProvider hostProvider;
	private Location lastLocation;
	private Handler mHandler;
	private final int DEFAULT_MILLIS_BETWEEN_UPDATES=30000;
	/**
	 * Update interval in milliseconds; it stays 0 until setupUpdateTimer first runs.
	 */
	private int msBetweenUpdates = 0;
	private static Location lastLocationSent;
	private static Date timeLastLocationSent;
	/**
	 * App domain setting read as a number of seconds between reports.
	 */
	private final static String REPORTING_FREQ_IEP = "FriendFinderReportingFrequency";
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static boolean isRunning = false;
	/**
	 * Endpoint prefix ending in "session/"; each update appends the session id and the
	 * coordinates.
	 */
	private String friendFinderService;
	private int sessionId;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		handleCommand(intent);
		Log.d(TAG,"FFService, onStartCommand");
		// START_STICKY has the system recreate the service after it is killed, with a null intent
		// that handleCommand reads from preferences.
		return START_STICKY;
	}

	public void handleCommand(Intent intent) {
		Log.d(TAG, "onStart");
		
		setupUpdateTimer();
		
		String prefsFileName = this.getApplicationContext().getResources().getString(R.string.prefs_file_name);
		
		int appDomainId = Integer.parseInt(AppDomain.getAppDomainID());
		String servicePrefix = hostProvider.getDataServiceUrl();

		// Example: app domain id 5 gives prefix + "friendfinder.svc/app/5/session/".
		friendFinderService = servicePrefix+String.format("friendfinder.svc/app/%1$s/session/", Integer.valueOf(appDomainId));
		
		if(intent != null){
			// A missing extra gives 0, and that 0 is also saved to preferences.
			sessionId  = intent.getIntExtra("sessionId", 0);
			AsyncPreferenceUtil prefs = new AsyncPreferenceUtil(prefsFileName);
			prefs.saveValue("sessionId", sessionId);
		} else {
			sessionId = this.getApplicationContext().getSharedPreferences(prefsFileName, 0).getInt("sessionId", 0);
		}
		// Sent by the notification's stop action; stopSelf leads to onDestroy, which removes the
		// timer and location updates.
		if(intent != null && intent.getBooleanExtra("StopService", false)){
			stopSelf();
		} else {
			startLocationUpdates();
		}
	}
	
	/**
	 * The first call creates the Handler and reads the interval. Example: a setting of "15" gives
	 * 15000 ms, while a missing, non-numeric or non-positive value gives 30000. Later calls remove
	 * the pending runnable before posting it again, so one loop runs at a time.
	 */
	private void setupUpdateTimer(){
		
		if(mHandler == null){
			mHandler = new Handler();
			try{
				this.msBetweenUpdates = Integer.parseInt(LibraryApplication.getAppDomainSetting(REPORTING_FREQ_IEP));
				this.msBetweenUpdates *= 1000;
			} catch(NumberFormatException e){
			}
			if(this.msBetweenUpdates <= 0){
				this.msBetweenUpdates = DEFAULT_MILLIS_BETWEEN_UPDATES;
			}
		} else {
			mHandler.removeCallbacks(mSendUpdateTask);
		}
		// post runs the first update at once instead of waiting one full interval.
		mHandler.post(mSendUpdateTask);
	}
	
	private void startLocationUpdates(){
		final Location loc = locationManager.getLastLocation();
		if(loc != null){
			lastLocation = loc;
		}
		// Asks for updates every 3000 ms with no minimum distance and this service as the
		// listener.
		locationManager.requestLocationUpdates(this, 3000L, 0.0F);
	}

	@Override
	public void onLocationChanged(Location location) {
		location.getProvider();
		lastLocation = location;
		if(mHandler==null){
			setupUpdateTimer();
		}
	}

	@Override
	public void onLocationSourceUnavailable() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		this.isRunning = true;
		showNotification();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		Log.d(TAG, "canceling notification");
		if (mNM == null){
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		mNM.cancel(SERVICE_ID);
		if(task != null){
			task.cancel(true);
			Log.d(TAG, "task has been cancelled!");
		} else {
			Log.d(TAG, "task was null, so we didn't have anything to cancel");
		}
		if(locationManager != null && this != null){
			Log.d(TAG, "is locationManager null? : " + (locationManager == null) + " or ctx null? : " + (this == null));
			locationManager.removeUpdates(this);
			mHandler.removeCallbacks(mSendUpdateTask);
			this.isRunning = false;
		}
	}
	
	/**
	 * Lets a client in the same process reach this service instance through onBind.
	 */
	public class LocalBinder extends Binder {
		FriendFinderService getService() {
			return FriendFinderService.this;
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Tapping the notification opens FriendFinderActivity with FriendFinderFragment's saved
	 * content and id; the action button fires getReleasePinIntent.
	 */
	private void showNotification() {
		CharSequence text = getString(R.string.ff_notification_start_message);
	
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.icon);
		mBuilder.setContentTitle(getString(R.string.ff_notification_name));
		mBuilder.setContentText(text);
		mBuilder.setOngoing(true);
		mBuilder.setPriority(2);
		mBuilder.addAction(R.drawable.navigation_cancel, getString(R.string.ff_notification_stop_button),
				getReleasePinIntent());
	
		Intent notificationIntent = new Intent(this, FriendFinderActivity.class);
		Log.d(TAG,"FF Service Content and ID: "+FriendFinderFragment.savedContent+" "+FriendFinderFragment.savedId);
		notificationIntent.putExtra("Content",FriendFinderFragment.savedContent);
		notificationIntent.putExtra("Id",FriendFinderFragment.savedId);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	
		mBuilder.setContentIntent(contentIntent);
		mNM.notify(SERVICE_ID, mBuilder.build());
	}
	
	/**
	 * Targets this service with StopService=true, which handleCommand turns into stopSelf.
	 */
	private PendingIntent getReleasePinIntent(){
		Intent releasePinIntent = new Intent(this.getApplicationContext(), FriendFinderService.class);
		releasePinIntent.putExtra("StopService", true);
		PendingIntent pIntent = PendingIntent.getService(this, 0, releasePinIntent, 0);
		return pIntent;
	}
	
	/**
	 * Each run cancels the previous task if it is still running, starts a new one, then posts
	 * itself again after msBetweenUpdates to keep the loop going.
	 */
	private Runnable mSendUpdateTask = new Runnable() {
		public void run() {
			if(task != null){
				task.cancel(true);
			}
			task = new UpdateLocationTask();
			task.execute();
			mHandler.postDelayed(mSendUpdateTask, msBetweenUpdates);
		}
	};

	private class UpdateLocationTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d(TAG, "Updating Location:"+System.currentTimeMillis());
			if(lastLocation != null){
				// The time and location are recorded before the request, so they mark the latest
				// attempt, whether or not it succeeds.
				timeLastLocationSent = new Date();
				lastLocationSent = lastLocation;
				// Example: session id 42 at 1.5, 2.5 gives prefix +
				// "42/?latitude=1.5&longitude=2.5".
				String requestUrl = friendFinderService+sessionId+"/?latitude="+lastLocation.getLatitude()+"&longitude="+lastLocation.getLongitude();
				HttpAmpService service = new HttpAmpService(requestUrl);
				FriendStatusTo friendStatus = service.getJsonForGet(FriendStatusTo.class);
			} else {
				Log.e(TAG, "Could not update friend location. New location is null");
			}
			return null;
		}
		
	}
	
	/**
	 * Both getters are static and return null until the first send attempt.
	 */
	public static Location getLastLocationSent(){
		return lastLocationSent;
	}
	
	public static Date getTimeLastLocationSent(){
		return timeLastLocationSent;
	}
}
