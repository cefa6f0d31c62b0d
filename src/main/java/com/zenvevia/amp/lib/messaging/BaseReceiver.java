package com.zenvevia.amp.lib.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

import roboguice.service.RoboIntentService;

/**
 * Push service base: handles, one at a time on a worker thread, the registration result
 * (REGISTRATION with "registration_id" or "error") and received messages (RECEIVE).
 */
public abstract class BaseReceiver extends RoboIntentService {

	public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	private static final String TAG = "BaseReceiver";

	private final String senderId;

	public BaseReceiver(String senderId) {
		super(senderId);
		this.senderId = senderId;
	}

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (registrationId != null) {
				try {
					onRegistered(this, registrationId);
				} catch (IOException e) {
					Log.e(TAG, "registration with the server failed for sender " + senderId, e);
					onError(this, e.getMessage());
				}
			} else {
				onError(this, intent.getStringExtra(EXTRA_ERROR));
			}
		} else if (RECEIVE_ACTION.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
