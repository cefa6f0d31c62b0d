// Stand-in for the Facebook Android SDK 3.x (com.facebook.RequestAsyncTask): runs the requests
// after the current message of the main thread, then calls their callbacks there.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
	private final Request[] requests;

	public RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	/**
	 * Unlike the SDK's AsyncTask, which makes the server call on a background thread, the requests
	 * themselves also run on the main thread.
	 */
	public RequestAsyncTask execute(Void... params) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (Request request : requests) {
					request.run();
				}
			}
		});
		return this;
	}
}
