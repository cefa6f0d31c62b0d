// Stand-in for Google Play services ads (com.google.android.gms.ads.doubleclick.PublisherAdView): a
// banner that, once its ad is filled by the stand-in ad server, shows the ad unit id.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends TextView {
	private String adUnitId;
	private AdListener adListener;

	public PublisherAdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void setAdSizes(AdSize... adSizes) {
		// Only the first size's height is used, as a minimum in pixels: 50 at density 2 gives 100.
		// Widths, -1 included, are ignored.
		if (adSizes.length > 0) {
			setMinHeight((int) (adSizes[0].getHeight() * getResources().getDisplayMetrics().density));
		}
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(PublisherAdRequest request) {
		PublisherAdRequest.deliver(PublisherAdRequest.serve(getContext(), adUnitId), new Runnable() {
			public void run() {
				setBackgroundColor(Color.rgb(255, 230, 150));
				setTextColor(Color.BLACK);
				setText("Ad " + adUnitId);
			}
		}, new PublisherAdRequest.ListenerSource() {
			public AdListener getListener() {
				return adListener;
			}
		});
	}
}
