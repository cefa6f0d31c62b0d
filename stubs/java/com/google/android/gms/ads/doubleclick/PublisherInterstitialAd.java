// Stand-in for Google Play services ads
// (com.google.android.gms.ads.doubleclick.PublisherInterstitialAd): once filled by the stand-in ad
// server, show() puts up a dialog with the ad unit id that the user dismisses.
package com.google.android.gms.ads.doubleclick;

import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public PublisherInterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request) {
		PublisherAdRequest.deliver(PublisherAdRequest.serve(context, adUnitId), new Runnable() {
			public void run() {
				loaded = true;
			}
		}, new PublisherAdRequest.ListenerSource() {
			public AdListener getListener() {
				return adListener;
			}
		});
	}

	public void show() {
		if (loaded) {
			// No listener call on open or close here, where the SDK calls onAdOpened and
			// onAdClosed.
			new AlertDialog.Builder(context).setTitle("Ad").setMessage(adUnitId).setPositiveButton("Close", null).show();
		}
	}
}
