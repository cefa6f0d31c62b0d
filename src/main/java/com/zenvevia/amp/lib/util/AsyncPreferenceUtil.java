/*
 * Each call opens the named private preferences file and stores one boolean or int under a key,
 * without waiting for the disk write.
 */
package com.zenvevia.amp.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Writes single values to a preferences file of the application without blocking the caller:
 * apply() keeps the value in memory at once and writes the file in the background.
 */
public class AsyncPreferenceUtil {
	private final String prefsFile;

	public AsyncPreferenceUtil(String prefsFile) {
		// Only the file name is kept; the preferences are fetched again on every save.
		this.prefsFile = prefsFile;
	}

	public void saveValue(String key, boolean value) {
		getPrefs().edit().putBoolean(key, value).apply();
	}

	public void saveValue(String key, int value) {
		getPrefs().edit().putInt(key, value).apply();
	}

	private SharedPreferences getPrefs() {
		return LibraryApplication.context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
	}
}
