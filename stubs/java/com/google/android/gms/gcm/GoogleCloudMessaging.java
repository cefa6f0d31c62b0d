// Stand-in for Google Play services' GoogleCloudMessaging (push registration), which can't be had here.
// register() hands out a registration id, the same one each time on this install. Delivery of
// messages is the platform broadcast com.google.android.c2dm.intent.RECEIVE, which a run sends itself
// (see GcmReceiver).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFS = "gcm_stand_in";
	private static final String KEY = "registration_id";

	private Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Returns at once without the network, where the SDK blocks on a server round trip and throws
	 * SERVICE_NOT_AVAILABLE when offline.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		String id = prefs.getString(KEY, null);
		if (id == null) {
			id = "gcm-" + UUID.randomUUID().toString();
			prefs.edit().putString(KEY, id).commit();
		}
		return id;
	}
}
