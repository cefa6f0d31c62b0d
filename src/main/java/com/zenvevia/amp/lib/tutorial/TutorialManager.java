/*
 * Records in a private preferences file which items' tutorials were shown, using one boolean key
 * per item id, e.g. TutorialSeen_7; an item never marked reads as false.
 */
package com.zenvevia.amp.lib.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Remembers, per tutorial item, that the tutorial has been shown.
 */
public class TutorialManager {
	private static final String TUTORIAL_PREFS = "TutorialPrefs";
	private static final String SEEN_PREFIX = "TutorialSeen_";

	public static void setTutorialSeen(int itemId) {
		// commit() writes synchronously, so the flag is on disk before this method returns.
		getPrefs().edit().putBoolean(SEEN_PREFIX + itemId, true).commit();
	}

	public static boolean haveSeenTutorial(int itemId) {
		return getPrefs().getBoolean(SEEN_PREFIX + itemId, false);
	}

	private static SharedPreferences getPrefs() {
		return LibraryApplication.context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE);
	}
}
