/*
 * Shows either a web page or inline HTML in one WebView, chosen by the fragment arguments. A
 * non-blank URL is loaded with JavaScript enabled; otherwise the "contestinfo" HTML string is
 * rendered locally. The contest id becomes rootId in either case.
 */
package com.zenvevia.amp.lib.score;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;

/**
 * The scorecard of a contest (argument contestid): the scorecard page when scorecardurl is
 * given, otherwise the contest information (contestinfo).
 */
public class ScorecardFragment extends AmpFragment {
	public static final String SCORECARD_URL = "scorecardurl";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.scorecard);
		setupBackground(view);
		// A missing "contestid" leaves rootId at 0.
		rootId = getArguments().getInt("contestid", 0);
		WebView webview = (WebView) view.findViewById(R.id.webview);
		String url = getArguments().getString(SCORECARD_URL);
		// A URL made only of whitespace counts as absent and falls through to the inline HTML.
		if (url != null && url.trim().length() > 0) {
			webview.getSettings().setJavaScriptEnabled(true);
			// Setting a WebViewClient keeps link navigation inside this WebView instead of handing
			// it to a browser.
			webview.setWebViewClient(new WebViewClient());
			webview.loadUrl(url);
		} else {
			// The drawable resource base URL lets relative image names in the HTML resolve to app
			// drawables; JavaScript stays at the WebView default here.
			webview.loadDataWithBaseURL("file:///android_res/drawable/", getArguments().getString("contestinfo"), "text/html", "UTF8", null);
		}
		return view;
	}
}
