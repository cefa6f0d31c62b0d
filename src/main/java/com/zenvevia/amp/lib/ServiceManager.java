/*
 * Starts and stops the location-sending service in step with an activity's lifecycle, gated by the
 * saved "SendLocationData" preference and the "SendLocationAtStartup" app domain setting.
 * resumeServices reads the preference and either starts the service, keeping its intent, or stops
 * one it started before; destroyServices stops it through that kept intent.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvevia.amp.lib.locations.SendLocationService;

public class ServiceManager {
	private static final String TAG = "ServiceManger";
	/**
	 * Null until resumeServices starts the service; both the stop in resumeServices and
	 * destroyServices rely on it.
	 */
	private Intent sendLocationService;
	private boolean shareLocation;
	private SharedPreferences launchPrefs;
	public ServiceManager(){
		// Reads LibraryApplication.context, so that context must be set before this constructor
		// runs.
		launchPrefs =  LibraryApplication.context.getSharedPreferences("LaunchPrefs", Context.MODE_PRIVATE);
	}

	public void startServices(){

	}
	public void stopServices(){
	}
	public void destroyServices(Activity activity){
		if (sendLocationService != null) {
			activity.stopService(sendLocationService);
		}
	}
	public void pauseServices(Activity activity){
			if(shareLocation && LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false) && sendLocationService != null && !LibraryApplication.getAppDomainSettingBoolean("SendBackgroundLocationOnFrequency", false)){
			}

	}
	public void resumeServices(Activity activity){
		// Read fresh on every resume; a missing key counts as true, so sharing is on by default.
		shareLocation = launchPrefs.getBoolean("SendLocationData", true);
		if(shareLocation && LibraryApplication.getAppDomainSettingBoolean("SendLocationAtStartup", false)){
			sendLocationService = new Intent(activity, SendLocationService.class);
			activity.startService(sendLocationService);
		}else if(!shareLocation){
			if(sendLocationService != null) {
				activity.stopService(sendLocationService);
			}
		}
	}
	public void bindServices(Activity activity){
		
	}
	public void unbindServices(Activity activity){
		
	}
	
}
