/*
 * Resolves named settings through fallback chains and converts them to strings, booleans and
 * numbers. One family looks up the lowercased key in a Bundle or Map of extras, optionally a
 * backup map, then LibraryApplication's app domain settings, then the caller's default. The other
 * starts from an item's extra property in the main database, then app domain settings, then the
 * database's own app domain setting, locking the database when it fetches it itself.
 */
package com.zenvevia.amp.lib;

import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.Map;

public class SettingsManager {
	
	//this class handles application settings and acts as a proxy for getting settings from the correct source

	public static final String IEP_SHOWLOCATIONS = "showlocations";

	/**
	 * Passes a null default, so a key found nowhere returns null.
	 */
	public static String getStringSetting(Bundle extras, String key){
		return getStringSetting(extras, key, null);
	}
	/**
	 * Key and extras must be non-null. Example: "ShowLocations" is looked up as "showlocations" in
	 * the bundle; if absent, in app domain settings; if still absent, defaultValue is returned.
	 */
	public static String getStringSetting(Bundle extras, String key, String defaultValue){
		String loweredKey = key.toLowerCase();//lower case the key to prevent attribute/node case issues
		String result = extras.getString(loweredKey);
		if(result==null){
			result = LibraryApplication.getAppDomainSetting(loweredKey);
		}
		result = (result==null) ? defaultValue : result;
		return result;
	}
	public static String getStringSetting(Map<String, String> extras, String key){
		return getStringSetting(extras, key, null);
	}
	public static String getStringSetting(Map<String, String> extras, String key, String defaultValue){
		String loweredKey = key.toLowerCase();//lower case the key to prevent attribute/node case issues
		String result = extras.get(loweredKey);
		if(result==null){
			result = LibraryApplication.getAppDomainSetting(loweredKey);
		}
		result = (result==null) ? defaultValue : result;
		return result;
	}
	/**
	 * Order is extras, then backupProperties, then app domain settings, then defaultValue; an
	 * earlier source wins even over a later non-null value.
	 */
	public static String getStringSetting(Map<String, String> extras, Map<String, String> backupProperties, String key, String defaultValue){
		String loweredKey = key.toLowerCase();//lower case the key to prevent attribute/node case issues
		String result = extras.get(loweredKey);
		if(result==null){
			result = backupProperties.get(loweredKey);
			if(result==null){
				result = LibraryApplication.getAppDomainSetting(loweredKey);
			}
		}
		result = (result==null) ? defaultValue : result;
		return result;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so a found value such as "yes"
	 * yields false, not the default.
	 */
	public static boolean getBooleanSetting(Map<String, String> extras, String key, boolean defaultSetting){
		String rawSetting = getStringSetting(extras, key, null);
		if(rawSetting != null)
		{
			defaultSetting = Boolean.parseBoolean(rawSetting);
		}
		return defaultSetting;
	}
	public static boolean getBooleanSetting(Bundle extras, String key, boolean defaultSetting){
		String rawSetting = getStringSetting(extras, key, null);
		if(rawSetting != null)
		{
			defaultSetting = Boolean.parseBoolean(rawSetting);
		}
		return defaultSetting;
	}
	/**
	 * A found but non-numeric value makes Integer.parseInt throw NumberFormatException to the
	 * caller.
	 */
	public static int getIntegerSetting(Map<String, String> extras, String key, int defaultSetting){
		String rawSetting = getStringSetting(extras, key, null);
		if(rawSetting != null){
			defaultSetting = Integer.parseInt(rawSetting);
		}
		return defaultSetting;
	}
	public static int getIntegerSetting(Map<String, String> extras, Map<String, String> backupProperties, String key, int defaultSetting){
		String rawSetting = getStringSetting(extras, backupProperties, key, null);
		if(rawSetting != null){
			defaultSetting = Integer.parseInt(rawSetting);
		}
		return defaultSetting;
	}
	public static int getIntegerSetting(Bundle extras, String key){
		return getIntegerSetting(extras, key, 0);
	}
	/**
	 * A found but non-numeric value yields 0, not defaultSetting: "abc" returns 0, while a missing
	 * key returns defaultSetting.
	 */
	public static int getIntegerSetting(Bundle extras, String key, int defaultSetting){
		String loweredKey = key.toLowerCase();//lower case the key to prevent attribute/node case issues
		String result = extras.getString(loweredKey);
		if(result==null){
			result = LibraryApplication.getAppDomainSetting(loweredKey);
		}
		if(result!=null){
			int setting = 0;
			try {
				setting = Integer.parseInt(result);
			} catch (NumberFormatException e) {
			}
			defaultSetting = setting;
		}
		return defaultSetting;
	}
	/**
	 * Same rule as the integer Bundle overload: an unparsable found value gives 0.0.
	 */
	public static double getDoubleSetting(Bundle extras, String key, double defaultSetting){
		String loweredKey = key.toLowerCase();//lower case the key to prevent attribute/node case issues
		String result = extras.getString(loweredKey);
		if(result==null){
			result = LibraryApplication.getAppDomainSetting(loweredKey);
		}
		if(result!=null){
			double setting = 0.0;
			try {
				setting = Double.parseDouble(result);
			} catch (NumberFormatException e) {
			}
			defaultSetting = setting;
		}
		return defaultSetting;
	}
	/**
	 * A null or blank name returns "" rather than defaultVal, without touching the database;
	 * otherwise the main database stays locked for the lookup and unlock runs in finally.
	 */
	public static String getStringSetting (Integer itemId, String cmsSettingName, String defaultVal)
	{
		String valString = "";
		if(cmsSettingName!=null && cmsSettingName.trim().length() >0){
			DatabaseService database = DatabaseManager.getMainDatabase();
			try{
				database.lock();
				valString = getSetting(itemId, cmsSettingName, defaultVal, database);
			}finally{
				database.unlock();
			}
		}
		return valString;
	}
	/**
	 * An empty item property counts as missing; app domain settings use the lowercased name, the
	 * database fallback the name as given. The final value is trimmed, and blank or null gives
	 * defaultVal, e.g. "  5 " returns "5".
	 */
	private static String getSetting(Integer itemId, String cmsSettingName,
			String defaultVal, DatabaseService database) {
		String valString = "";
		if(itemId != null){
			valString = database.getItemExtraProperty(itemId, cmsSettingName, "");
		}

		//if result is an empty string then get the setting from anywhere else
		if(valString.equals("")){
			valString = LibraryApplication.getAppDomainSetting(cmsSettingName.toLowerCase());
		}
		//could not get setting from the application domain settings, so look it up in the database
		if(valString == null){
			valString = database.getAppDomainSetting(cmsSettingName);
		}
		if(valString != null && valString.trim().length() > 0){
			defaultVal = valString.trim();
		}
		return defaultVal;
	}
	/**
	 * A given database is used without locking here; a null one makes the overload fetch and lock
	 * the main database.
	 */
	public static String getStringSetting(Integer itemId, String cmsSettingName, String defaultVal, DatabaseService database)
	{
		String valString;
		if(database != null){
			valString = getSetting(itemId, cmsSettingName, defaultVal, database);
		}else{
			valString = getStringSetting(itemId, cmsSettingName, defaultVal);
		}
		return valString;
	}


	public static boolean getBooleanSetting(Integer itemId, String cmsSettingName, boolean defaultVal)
	{
		return getBooleanSetting(itemId, cmsSettingName, defaultVal, null);
	}
	public static boolean getBooleanSetting(String cmsSettingName, boolean defaultVal)
	{
		// Uses item id 0 rather than null, so the item extra property lookup still runs for id 0.
		return getBooleanSetting(0, cmsSettingName, defaultVal, null);
	}
	/**
	 * Only "true" or "false", in any case and after trimming, change the result; any other text
	 * keeps defaultVal.
	 */
	public static boolean getBooleanSetting(Integer itemId, String cmsSettingName, boolean defaultVal, DatabaseService database)
	{
		String valString = getStringSetting(itemId, cmsSettingName, "", database);
		valString = valString.trim();
		if(valString.equalsIgnoreCase("true")){
			defaultVal = true;
		}else if(valString.equalsIgnoreCase("false")){
			defaultVal = false;
		}
		return defaultVal;
	}


	/**
	 * Any text that does not parse, including the "" of a missing setting, leaves defaultVal and
	 * logs the setting name.
	 */
	public static int getIntegerSetting (Integer itemId, String cmsSettingName, Integer defaultVal, DatabaseService db) 
	{
		String valString = getStringSetting(itemId, cmsSettingName, "", db);
		valString = valString.trim();
		try{
			defaultVal = Integer.parseInt(valString);
		}catch(NumberFormatException e){
			Log.d("SettingsManager", "No valid data found for CMS setting: " + cmsSettingName);
		}
		return defaultVal;
	}

	public static Integer getIntegerSetting (Integer itemId, String cmsSettingName, Integer defaultVal) 
	{
		return getIntegerSetting(itemId, cmsSettingName, defaultVal, null);
	}

	/**
	 * Always takes the overload that fetches and locks the main database.
	 */
	public static Float getFloatSetting (Integer itemId, String cmsSettingName, Float defaultVal)
	{
		String valString = getStringSetting(itemId, cmsSettingName, "");
		valString = valString.trim();
		try{
			defaultVal = Float.parseFloat(valString);
		}catch(NumberFormatException e){
			Log.d("SettingsManager", "No valid data found for CMS setting: " + cmsSettingName);
		}
		return defaultVal;
	}

}
