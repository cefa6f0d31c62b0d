/*
 * Renders the "Content" HTML argument in a WebView and hands the score button to
 * ScoreButtonManager. The manager gets the button, the item's extra properties and the "Id"
 * argument. What the button does on a tap is left to that manager.
 */
package com.zenvevia.amp.lib.score;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

/**
 * How to score: the item's content and the score button, which registers the user and then
 * opens the scorecard.
 */
public class ScorecardHowToFragment extends AmpFragment {
	@Inject private ScoreButtonManager scoreButtonManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.scorecard_howto);
		setupBackground(view);
		// A missing "Id" gives 0, which is passed on to the score button as well.
		rootId = getArguments().getInt("Id", 0);
		WebView webview = (WebView) view.findViewById(R.id.webview);
		webview.loadDataWithBaseURL("file:///android_res/drawable/", getArguments().getString("Content"), "text/html", "UTF8", null);
		// The "Item" argument is required; without it, item is null and the next line throws.
		Item item = (Item) getArguments().get("Item");
		scoreButtonManager.init(getActivity(), (Button) view.findViewById(R.id.score_button), item.getItemExtraProps(), rootId);
		return view;
	}
}
