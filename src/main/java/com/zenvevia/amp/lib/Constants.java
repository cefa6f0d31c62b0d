/*
 * Holds the keys used to look up app domain settings, so every caller spells each setting name the
 * same way.
 */
package com.zenvevia.amp.lib;

/**
 * Names of app domain settings read in several places.
 */
public class Constants {
	public static final String ADS_INCLUDE_SYNC_NOW = "IncludeSyncNow";
	public static final String ADS_APP_SETTINGS_SCREEN_ENABLED = "AppSettingsScreenEnabled";
	/** Comma separated list of item ids shown in the app settings part of the slider */
	public static final String ADS_APP_SETTINGS_FUNCTIONS = "AppSettingsFunctions";
}
