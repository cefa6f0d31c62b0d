/*
 * Application subclass that keeps process-wide static state. onCreate stores the application
 * context, then starts crash reporting and attaches the app domain id, version code and app name
 * as extra crash data. Screen metrics are plain static values that setScreenInfo fills from an
 * activity; the getters return 0 until that call. App domain settings are loaded from the main
 * database into a static map on first use, and the typed getters read that map and fall back to
 * the caller's default.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.bugsense.trace.BugSenseHandler;

import java.util.Map;

public class LibraryApplication extends Application {
	private static final String TAG = "AMPApplication";

	public static Context context;
	public static Boolean IS_FIRST_LAUNCH = false;
	public static Boolean IS_TOPIC_APP = false;
	public static Boolean IS_LAUNCH_SYNC = true;
	
	private static int screenWidth;
	private static int screenHeight;
	private static float screenDensity;
	private static Map<String,String> appDomainSettings;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The context must be set before the crash data below, because AppDomain.getAppDomainID
		// reads LibraryApplication.context to resolve the id when none has been set.
		context = getApplicationContext();
		
		Log.d(TAG, "initiating Bugsense Handler");
		BugSenseHandler.initAndStartSession(context, "YOUR_BUGSENSE_API_KEY");
		BugSenseHandler.addCrashExtraData("App Domain Id", AppDomain.getAppDomainID());
		
		try {
			PackageInfo pInfo = 
					getPackageManager().getPackageInfo(getPackageName(), 0);
			BugSenseHandler.addCrashExtraData("Version Code", 
					Integer.toString(pInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		BugSenseHandler.addCrashExtraData("App Name", context.getString(R.string.app_name));
	}
	
	public static int getScreenWidth(){
		return screenWidth;
	}
	
	
	public static void setScreenWidth(int width){
		screenWidth = width;
	}
	
	public static int getScreenHeight(){
		return screenHeight;
	}
	
	public static void setScreenHeight(int height){
		screenHeight = height;
	}
	
	public static float getScreenDensity(){
		return screenDensity;
	}
	
	public static void setScreenDensity(float density){
		screenDensity = density;
	}

	public static void setScreenInfo(Activity activity) {
		int screenHeight = DeviceInfo.getScreenHeight(activity);
		int screenWidth = DeviceInfo.getScreenWidth();
		float screenDensity = DeviceInfo.getScaledDensity(activity);	
		LibraryApplication.setScreenWidth(screenWidth);
		LibraryApplication.setScreenHeight(screenHeight);
		LibraryApplication.setScreenDensity(screenDensity);
	}
	
	public static Map<String,String> getAppDomainSettings(){
		if(appDomainSettings == null){
			populateAppDomainSettings();
		}
		return appDomainSettings;
	}
	
	public static void populateAppDomainSettings(){
		DatabaseService database = DatabaseManager.getMainDatabase();
		 
		 try{
			 // lock and unlock bracket the read, and the finally block releases the lock even if
			 // getAppDomainSettings throws.
			 database.lock();
			 appDomainSettings = database.getAppDomainSettings();
		 }
		 finally
		 {
			 database.unlock();
		 }
	}
	
	public static String getAppDomainSetting(String key){
		if(appDomainSettings == null){
			populateAppDomainSettings();
		}
		
		// Keys are lowercased before lookup, so "appNavigationStyle" and "appnavigationstyle" both
		// read the entry stored as "appnavigationstyle"; a null key throws.
		String v = appDomainSettings.get(key.toLowerCase());
		
		return v;
	}
	
	public static String getAppDomainSetting(String key, String defaultValue){
		if(appDomainSettings == null){
			populateAppDomainSettings();
		}
		
		String v = appDomainSettings.get(key.toLowerCase());
		if(v== null)
		{
			v = defaultValue;
		}
		return v;
	}
	
	public static boolean getAppDomainSettingBoolean(String key,boolean defaultValue){
		boolean value = defaultValue;
		String stringValue = getAppDomainSetting(key);
		if(stringValue != null)
		{
			// Boolean.parseBoolean returns true only for "true" in any case, so a stored "yes" or
			// "1" gives false rather than the default.
			value = Boolean.parseBoolean(stringValue);
		}
		return value;
	}
	
	public static int getAppDomainSettingInt(String key,int defaultValue){
		int value = defaultValue;
		String stringValue = getAppDomainSetting(key);
		if(stringValue != null)
		{
			try{
				// An unparsable value such as "abc" leaves the default in place, while "12"
				// returns 12.
				value = Integer.parseInt(stringValue);
			}
			catch(NumberFormatException ex){
				
			}
		}
		return value;
	}
	
	public static double getAppDomainSettingDouble(String key,double defaultValue){
		double value = defaultValue;
		String stringValue = getAppDomainSetting(key);
		if(stringValue != null)
		{
			try{
				value = Double.parseDouble(stringValue);
			}
			catch(NumberFormatException ex){
				
			}
		}
		return value;
	}
	
	public static boolean isSliderNavigation(){
		String nsValue = LibraryApplication.getAppDomainSetting("appNavigationStyle"); 
		// The match is null-safe and case-insensitive: an absent setting or "tabs" gives false,
		// and "Slider" gives true.
		return nsValue!=null&&LibraryApplication.getAppDomainSetting("appNavigationStyle").equalsIgnoreCase("slider");
	 
	}
}
