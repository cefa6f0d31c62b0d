/*
 * Guards items behind the member login. handleAuthorization checks the item's requireslogin extra
 * property in the main database and whether a member is stored. It then either approves at once,
 * or starts LoginActivity and keeps the handler in a static field. When the login screen closes,
 * loginClosed takes that handler, clears the field and calls success or failure. Signed-in state
 * lives only in shared preferences, so it outlasts the process.
 */
package com.zenvevia.amp.lib.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

/**
 * Keeps items whose extra property "requireslogin" is true behind the member login. The signed-in
 * member is kept in the "MemberLogin" preferences.
 */
public class LoginScreenHelper {

	public static final String LOGIN_PREFS = "MemberLogin";
	public static final String USERNAME_KEY = "Username";
	public static final String MEMBER_NAME_KEY = "MemberName";
	public static final String MEMBER_NUMBER_KEY = "MemberNumber";
	static final String REQUIRES_LOGIN_IEP = "requireslogin";

	/**
	 * Holds one waiting request at a time. A second request before the login closes replaces the
	 * first, and the first handler then hears nothing.
	 */
	private static AuthHandler pendingHandler;

	/**
	 * Success at once when the item needs no login or a member is signed in; otherwise the login
	 * screen opens and the handler hears how it ended.
	 */
	public static void handleAuthorization(Activity activity, int itemId, AuthHandler handler) {
		if (!requiresLogin(itemId) || isLoggedIn()) {
			handler.onAuthSuccess();
			return;
		}
		pendingHandler = handler;
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("Name", activity.getString(R.string.login));
		activity.startActivity(intent);
	}

	private static boolean requiresLogin(int itemId) {
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			// Any value other than the text true, ignoring case, means no login is needed. A
			// missing property is read as null and also means no login.
			return Boolean.parseBoolean(database.getItemExtraProperty(itemId, REQUIRES_LOGIN_IEP));
		} finally {
			database.unlock();
		}
	}

	private static SharedPreferences getPrefs() {
		// Mode 0 is the private mode.
		return LibraryApplication.context.getSharedPreferences(LOGIN_PREFS, 0);
	}

	public static boolean isLoggedIn() {
		// Signed in means only that the Username key exists, whatever its value. signOut removes
		// that key by clearing the whole file.
		return getPrefs().contains(USERNAME_KEY);
	}

	public static String getMemberName() {
		return getPrefs().getString(MEMBER_NAME_KEY, null);
	}

	public static String getMemberNumber() {
		return getPrefs().getString(MEMBER_NUMBER_KEY, null);
	}

	static void signIn(String username, String memberName, String memberNumber) {
		// All three keys are committed together in one edit.
		getPrefs().edit().putString(USERNAME_KEY, username).putString(MEMBER_NAME_KEY, memberName)
				.putString(MEMBER_NUMBER_KEY, memberNumber).commit();
	}

	static void signOut() {
		// Removes every key in the MemberLogin preferences, not just the user name.
		getPrefs().edit().clear().commit();
	}

	/**
	 * Called when the login screen closes: the item waiting for the login opens only when a member
	 * signed in.
	 */
	static void loginClosed(boolean signedIn) {
		// The field is cleared before the callback runs, so the handler is told once, even if its
		// callback starts another authorization.
		AuthHandler handler = pendingHandler;
		pendingHandler = null;
		if (handler != null) {
			if (signedIn) {
				handler.onAuthSuccess();
			} else {
				handler.onAuthFailed();
			}
		}
	}
}
