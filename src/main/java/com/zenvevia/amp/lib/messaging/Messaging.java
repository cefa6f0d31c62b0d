package com.zenvevia.amp.lib.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.UUID;

/**
 * Push registration: gets a registration id for MessageReceiver.GCM_SENDER_ID and hands it to
 * MessageReceiver, which registers it with the server and stores it ("GcmRegistration").
 */
public class Messaging {

	private static final String TAG = "Messaging";
	private static final String PREFS = "com.google.android.c2dm";
	private static final String UDID_KEY = "Udid";

	public static void registerGCM(final Context context) {
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent result = new Intent(BaseReceiver.REGISTRATION_ACTION);
				result.setClass(app, MessageReceiver.class);
				try {
					String registrationId = GoogleCloudMessaging.getInstance(app).register(MessageReceiver.GCM_SENDER_ID);
					result.putExtra(BaseReceiver.EXTRA_REGISTRATION_ID, registrationId);
				} catch (IOException e) {
					Log.e(TAG, "push registration failed", e);
					result.putExtra(BaseReceiver.EXTRA_ERROR, e.getMessage());
				}
				app.startService(result);
			}
		}).start();
	}

	/** The registration id stored once the server accepted it, or "" when there is none. */
	public static String getRegistrationId() {
		return LibraryApplication.context.getSharedPreferences(PREFS, 0).getString("GcmRegistration", "");
	}

	/** This install's device id, made once and kept. */
	public static synchronized String getGcmDeviceId() {
		SharedPreferences prefs = LibraryApplication.context.getSharedPreferences(PREFS, 0);
		String udid = prefs.getString(UDID_KEY, null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString(UDID_KEY, udid).commit();
		}
		return udid;
	}
}
