// Stand-in for Google Play services ads (com.google.android.gms.ads.doubleclick.PublisherAdRequest).
// The stand-in ad server fills every request for a well-formed ad unit id ("/<network>/<unit>"),
// answers INVALID_REQUEST for a missing or malformed one and NETWORK_ERROR when the device is
// offline. Results are delivered after the current message of the main thread.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

public class PublisherAdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	/**
	 * Never returned here, since every well-formed request is filled.
	 */
	public static final int ERROR_CODE_NO_FILL = 3;

	private PublisherAdRequest() {
	}

	/** -1 when the ad is filled, else the error code. */
	static int serve(Context context, String adUnitId) {
		if (adUnitId == null || !adUnitId.matches("/[^/]+/.+")) {
			return ERROR_CODE_INVALID_REQUEST;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return ERROR_CODE_NETWORK_ERROR;
		}
		return -1;
	}

	/** Reports the result to the listener the ad has when the result arrives. */
	static void deliver(final int result, final Runnable onLoaded, final ListenerSource source) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (result < 0) {
					onLoaded.run();
				}
				AdListener listener = source.getListener();
				if (listener == null) {
					return;
				}
				if (result < 0) {
					listener.onAdLoaded();
				} else {
					listener.onAdFailedToLoad(result);
				}
			}
		});
	}

	interface ListenerSource {
		AdListener getListener();
	}

	public static final class Builder {
		/**
		 * The request carries no targeting or test devices, and loadAd ignores it.
		 */
		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
