/*
 * Shows a challenge's instructions: an optional header image, HTML content in a WebView, and a
 * start button that marks the instructions done and opens the challenge item. onCreateView reads
 * everything from the fragment arguments. setupWebview then configures the WebView and starts
 * UpdateWebviewTask, which rebuilds the HTML through WebViewManager in the background and loads it
 * afterwards. The fragment passes itself to WebViewManager and implements its delegate callbacks.
 * The flags cssUpdateInProgress and imageDownloadInProgress make the shared progress indicator
 * hide only once both the HTML update and the image download are finished.
 */
package com.zenvevia.amp.lib.challenge;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.button.AmpButton;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.AmpWebViewClient;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChallengeInstructionsFragment extends AmpFragment implements AbstractWebviewManager.WebviewManagerDelegate, View.OnClickListener {
	private static String TAG = "ChallengeInstructionsFragment";
	/**
	 * Argument key whose string value, if non-empty, is parsed as a boolean and passed to
	 * webClient.setLeaveApp.
	 */
	private static final String IEP_EXTERNAL_LINKS = "externallinks";
	private static final int WEBVIEW_ANIMATION_TIME_MILLIS = 2000;
	private static final int PROGRESS_ANIMATION_TIME_MILLIS = 1000;

	private static final String IMAGE_PATH_ARG = "imageUrl";

	// the content that we will display on the webview
	private String content;

	// the web view for our content
	private WebView webview;

	// the item type string
	private String itemType;
	/**
	 * Each completion checks the other flag, so whichever of the HTML update and the image
	 * download finishes second hides the progress indicator.
	 */
	private boolean cssUpdateInProgress = false;
	private boolean imageDownloadInProgress = false;

	// the progressIndicator of the whole fragment
	private View progressIndicator;

	@Inject
	private Provider<ImageLoader> providerForImageLoader;

	@Inject
	private AmpWebViewClient webClient;

	// the current item
	private Item item;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Missing arguments fall back to -1 for the id and "None" for the item type; rootId is
		// later handed to WebViewManager.
		rootId = getArguments().getInt("Id", -1);
		itemType = getArguments().getString("ItemType");
		if (itemType == null) {
			itemType = "None";
		}
		item = (Item) getArguments().get("Item");

		// Content must be stored before setupWebview, which passes it to webClient.init and to
		// UpdateWebviewTask.
		setupContent(getArguments().getString("Content"));

		// setup the layout
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.challenge_instructions_view);
		setupBackground(view);

		progressIndicator = view.findViewById(R.id.challenge_instructions_wv_progress);

		// setup the image
		String imageUrl = getArguments().getString(IMAGE_PATH_ARG);
		if (imageUrl != null) {
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			// -1: height not specified
			ImageParams params = new ImageParams(DeviceInfo.getScreenWidth(), -1, false);

			providerForImageLoader.get().displayImage(imageUrl, imageView,
					params.createNewOptions(), new AnimateFirstDisplayListener());
		}

		// setup the button
		String startbuttontext = getArguments().getString("startbuttontext");
		if(startbuttontext == null){
			startbuttontext = "Start!";
		}
		
		// One button view, looked up three times, gets the fragment's button colors, the argument
		// text (default "Start!") and this fragment as click listener.
		setupButtonColors((AmpButton) view.findViewById(R.id.challenge_instructions_btn));
		((AmpButton) view.findViewById(R.id.challenge_instructions_btn)).setText(startbuttontext);
		((AmpButton) view.findViewById(R.id.challenge_instructions_btn)).setOnClickListener(this);

		//setup the webview
		setupWebview(view);

		return view;
	}

	@Override
	public void onClick(View v) {
		// The instructions are recorded as done before navigating, and finishing the activity
		// keeps Back from returning to them.
		if (v.getId() == R.id.challenge_instructions_btn) {
			//when we click the start button, then record the "done" status
			ChallengeObjectiveDBManager.insertIntoInstructionsTable(item.getId(), true);

			//navigate to the challenge item
			Intent intent = Factory.getNavigationManager().getIntentForItem(item);
			startActivity(intent);
			getActivity().finish();
		}

	}

	/**
	 * Set the content to use
	 *
	 * @param newContent
	 */
	public void setupContent(String newContent) {
		this.content = newContent;
	}

	/**
	 * Set up the webview;
	 *
	 * @param view
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setupWebview(View view) {
		// An already found WebView is reused; otherwise it is looked up in the given view.
		if (webview == null)
			webview = (WebView) view.findViewById(R.id.challenge_instructions_wv);

		webview.setHorizontalScrollBarEnabled(false);

		// enable JavaScript
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes JavascriptInterface to page scripts under the name amp, so the HTML can call
		// amp.playMedia(url).
		webview.addJavascriptInterface(new JavascriptInterface(), "amp");
		webview.setWebChromeClient(new WebChromeClient());
		// Overlay the scroll bars inside the content
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		webview.setWillNotCacheDrawing(true);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webClient.init(getActivity(), content);

		webview.setWebViewClient(webClient);

		// set up external link app dispatch
		String leaveAppString = getArguments().getString(IEP_EXTERNAL_LINKS);
		// Boolean.parseBoolean is true only for "true", ignoring case, so "yes" sets leaveApp to
		// false; a missing or empty value leaves the client's setting alone.
		if (leaveAppString != null && !"".equals(leaveAppString)) {
			boolean leaveApp = Boolean.parseBoolean(leaveAppString);
			webClient.setLeaveApp(leaveApp);
		}

		// Load the web content
		loadWebviewContent(view);
	}

	/**
	 * load the web content
	 *
	 * @param view
	 */
	public void loadWebviewContent(View view) {
		loadCachedFile(true, view);
	}

	/**
	 * Load the content from cache if possible;
	 * Will update the content to the latest css and resources url.
	 */
	private void loadCachedFile(boolean firstLoad, View view) {
		// Every load goes through UpdateWebviewTask, starting from the stored raw content.
		UpdateWebviewTask task = new UpdateWebviewTask(view);
		task.execute(content);
	}

	/**
	 * Loads the content into the webview
	 * @param content
	 * @param view
	 */
	private void loadWebviewContent(String content, View view) {
		if (view != null) {
			// The WebView is found in the passed view, not the field. A null view, as from
			// getView() when no view exists, skips loading.
			WebView webview = (WebView) view.findViewById(R.id.challenge_instructions_wv);
			// transparent background
			webview.setBackgroundColor(0);
			// Relative references in the HTML resolve against the app's drawable resources, and
			// setBackgroundColor(0) makes the page background transparent.
			webview.loadDataWithBaseURL("file:///android_res/drawable/", content, "text/html", "UTF8", null);
		}
	}


	@Override
	public void onCompleteImageDownload() {
		imageDownloadInProgress = false;
		// Example: the image finishes while the HTML task still runs, so the indicator stays and
		// onPostExecute hides it later.
		if (!cssUpdateInProgress) {
			hideProgressIndicator();
		}
	}

	@Override
	public void onStartImageDownload() {
		imageDownloadInProgress = true;
		showProgressIndicator();
	}

	/**
	 * Show the progressIndicator
	 */
	private void showProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide the progressIndicator
	 */
	private void hideProgressIndicator() {
		if (progressIndicator != null) {
			animateAlphaFadeCompat(progressIndicator, false, PROGRESS_ANIMATION_TIME_MILLIS);
		}
	}


	/**
	 * Animate the alpha in a semi backwards-compatible way.
	 *
	 * @param view
	 * @param fadeIn
	 * @param durationMillis
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void animateAlphaFadeCompat(View view, boolean fadeIn, int durationMillis) {
		// On API 12 and above the alpha is animated over durationMillis; older versions switch
		// visibility at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			int alphaTarget = 0;
			if (fadeIn) {
				alphaTarget = 255;
			}
			view.animate().alpha(alphaTarget).setDuration(durationMillis);
		} else {
			if (fadeIn) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Inner class for handling results from JavaScript
	 *
	 */
	public final class JavascriptInterface {
		public JavascriptInterface() {
		}

		/**
		 * The annotation keeps this method callable from page JavaScript on Android versions that
		 * expose only annotated methods.
		 */
		@android.webkit.JavascriptInterface
		public void playMedia(String mediaAddress) {

			// use Intent to call media player
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			// The address is opened as audio/mpeg by any app handling ACTION_VIEW; if none exists,
			// the error is only logged.
			intent.setDataAndType(Uri.parse(mediaAddress), "audio/mpeg");

			try {
				startActivity(intent);

			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "Error when starting player activity");
			}
		}
	}

	/**
	 * A class that will handle the downloading of all resources on a background thread.
	 *
	 *
	 */
	private class UpdateWebviewTask extends AsyncTask<String, Void, String> {

		private View view;

		public UpdateWebviewTask(View view) {
			this.view = view;
		}

		@Override
		protected void onPreExecute() {
			// The old page fades out and the progress indicator shows while the new HTML is built.
			animateAlphaFadeCompat(webview, false, WEBVIEW_ANIMATION_TIME_MILLIS);
			cssUpdateInProgress = true;
			showProgressIndicator();
		}

		@Override
		protected String doInBackground(String... params) {
			// Initialize a new WebViewManager
			WebViewManager man = new WebViewManager(rootId);
			// Runs off the UI thread; the fragment goes to WebViewManager as delegate, together
			// with rootId and itemType.
			String newContent = man.getHtmlContent(ChallengeInstructionsFragment.this, params[0], true, itemType);

			return newContent;
		}

		@Override
		protected void onPostExecute(String newContent) {
			super.onPostExecute(newContent);
			//recreate the view
			loadWebviewContent(newContent, view);

			// If an image download is still running, onCompleteImageDownload hides the indicator
			// instead; the flag is cleared after this check.
			if (!imageDownloadInProgress) {
				hideProgressIndicator();
			}
			cssUpdateInProgress = false;
			animateAlphaFadeCompat(webview, true, WEBVIEW_ANIMATION_TIME_MILLIS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void reloadWebview(String content) {
		// Loads the given content directly, skipping UpdateWebviewTask, so there is no fade or
		// progress indicator.
		webview.clearCache(false);
		webview.clearView();
		loadWebviewContent(content, this.getView());
	}

}
