// Stand-in for Google Play services ads (com.google.android.gms.ads.AdListener).
package com.google.android.gms.ads;

/**
 * Lacks the SDK's opened, closed and left-application callbacks.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
