/*
 * Shows the user guide HTML from raw resources in a WebView titled by the "name" extra, then jumps
 * to the bookmark anchor by setting the location hash.
 */
package com.zenvevia.amp.lib.userguide;

import android.os.Bundle;
import android.webkit.WebView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.res.ResourceUtils;

/**
 * The built-in user guide of the maps, opened at the section named by the "bookmark" extra when
 * there is one.
 */
public class UserGuideActivity extends AMPActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("name"));

		WebView webview = new WebView(this);
		setContentView(webview);
		String bookmark = getIntent().getStringExtra("bookmark");
		// With a base URL under android_res, relative links in the guide resolve against the raw
		// resources.
		String baseUrl = "file:///android_res/raw/user_guide.html";
		webview.loadDataWithBaseURL(baseUrl, ResourceUtils.loadResToString(R.raw.user_guide, this), "text/html", "UTF-8", null);
		if (bookmark != null) {
			// Issued as a second load after the page load has started; setting the hash scrolls to
			// the named anchor.
			webview.loadUrl("javascript:location.hash='" + bookmark + "'");
		}
	}
}
