/*
 * Shows a web page, taken from the fragment's "Content" argument, in a WebView with zoom,
 * JavaScript and DOM storage turned on, and gives page scripts an object named "amp" that passes
 * audio addresses to an outside player. PDF links are opened through the Google Drive embedded
 * viewer, both on first load and on refresh. The options menu offers Refresh and a bookmark entry;
 * the bookmark entry starts BookmarkActivity with the URL, the item type and the root id. Location
 * updates put latitude and longitude into "%f" placeholders in the stored URL and reload the page.
 * All of these start from currentUrl.
 */
package com.zenvevia.amp.lib.web;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.google.inject.Inject;

import java.util.List;

public class UrlFragment extends AmpFragment implements AmpLocationListener {
	private String TAG = "DFP-UrlFragment";

	// SETTINGS
	public static final String TRAFFIC_SETTING = "traffic";
	public static final String EXTERNAL_URL_SETTING = "externalurl";
	public static final String FAVORITES_ENABLED_SETTING = "favoritesenabled";

	// MENU
	private final int BOOKMARK_ID = 109;
	private final int REFRESH_ID = 110;

	// CONSTANTS
	private static final String PDF_URL = "drive.google.com/viewerng/viewer?embedded=true&url=";
	private static final String PDF_URL1 = "docs.google.com/gview?embedded=true&url=";
	protected Exception exceptionForDialog = null;

	// PRIVATE MEMBERS
	private WebView webview;
	private ProgressDialog loadingDialog;
	private boolean deletedFromBookmarks = false;

	/**
	 * Holds the URL as it was passed in, before any PDF wrapping, so refresh, bookmarking and
	 * location updates all start from the raw form.
	 */
	private String currentUrl;

	public static String frob;

	boolean leaveApp;

	@Inject
	private AmpWebViewClient webViewClient;

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.page);
		return view;
	}

	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Falls back to 0 when there is no "Id" argument, and the value is later handed to
		// BookmarkActivity.
		rootId = getArguments().getInt("Id", 0);
		webview = (WebView) getView().findViewById(R.id.webview);
		String url = getArguments().getString("Content");
		currentUrl = url;

		final WebSettings settings = webview.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setUseWideViewPort(true);
		webview.setFocusable(true);
		webview.requestFocus(View.FOCUS_DOWN);
		webview.setWebChromeClient(new WebChromeClient() {

		});

		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webview.setInitialScale(150);

		// The "amp" object is only added on API 17 and above, so on older devices page scripts
		// cannot call playMedia.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.addJavascriptInterface(new JavascriptInterface(), "amp");
		}

		String leaveString = SettingsManager.getStringSetting(getArguments(), EXTERNAL_URL_SETTING);
		// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing setting
		// reads as false.
		leaveApp = Boolean.parseBoolean(leaveString);

		// if it's a PDF, wrap it in the Google Drive viewer
		if (isUnformattedPdf(url)) {
			url = getPdfUrl(url);
		}

		// enable DOM storage for pages that use it
		webview.getSettings().setDomStorageEnabled(true);
		// The injected client is initialised with the current activity before it is attached, and
		// it is attached before the first load.
		webViewClient.init(getActivity(), null);
		webview.setWebViewClient(webViewClient);
		webview.loadUrl(url);
	}

	/**
	 * Any ".pdf" in the string counts, even inside a query or a host name. A URL that already
	 * holds either viewer prefix is left alone, so it is never wrapped twice.
	 */
	static boolean isUnformattedPdf(String url) {
		return url.contains(".pdf") && !url.contains(PDF_URL) && !url.contains(PDF_URL1);
	}

	static String getPdfUrl(String url) {
		return "http://" + PDF_URL + url;
	}

	@Override
	public void onPause() {
		super.onPause();
		webview.stopLoading();
		// WebView.onPause and onResume exist only from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webview.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webview.onResume();
		}
	}

	// show loading progress dialog for web request
	private void showWebLoadingDialog() {
		// Only one dialog is ever created, and later calls just show it again when it is hidden.
		if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(getActivity());
			loadingDialog.setTitle("");
			loadingDialog.setMessage("Loading...");
			loadingDialog.show();
		} else {
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
	}

	/* options menu stuff */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// The menu is cleared and rebuilt on every prepare, so the bookmark label always matches
		// the current favorite state.
		menu.clear();

		menu.add(0, REFRESH_ID, 0, "Refresh").setIcon(android.R.drawable.ic_menu_rotate);
		// isFavoritableByUrl sets deletedFromBookmarks when it finds a match, and the flag stays
		// set, so the bookmark entry keeps showing even after the bookmark is removed.
		if (isFavoritable() || isFavoritableByUrl(currentUrl) || deletedFromBookmarks) {
			boolean favExists = ItemManager.itemIsFavorite(currentUrl);
			if (favExists) {
				menu.add(0, BOOKMARK_ID, 0, "Edit Bookmark").setIcon(
						R.drawable.add_icon);
			} else {
				menu.add(0, BOOKMARK_ID, 0, "Add Bookmark").setIcon(
						R.drawable.add_icon);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		if (id == REFRESH_ID) {
			String url = currentUrl;
			if (isUnformattedPdf(url)) {
				url = getPdfUrl(url);
			}
			webview.loadUrl(url);
		} else if (id == BOOKMARK_ID) {
			Intent bookmarkIntent = new Intent(getActivity(), BookmarkActivity.class);
			bookmarkIntent.putExtra("Content", currentUrl);
			bookmarkIntent.putExtra("ItemType", "Url");
			bookmarkIntent.putExtra("Id", rootId);
			Log.d(TAG, "Root ID: " + rootId);
			startActivity(bookmarkIntent);
			return (true);
		}

		// Refresh falls through to here, while the bookmark branch returns early without calling
		// super.
		super.onOptionsItemSelected(item);
		return (true);
	}

	public boolean isFavoritable() {
		String isFavoritableString = SettingsManager.getStringSetting(getArguments(),
				FAVORITES_ENABLED_SETTING);
		// A null setting counts as not favoritable, and "TRUE" and "true" both count as enabled.
		return isFavoritableString != null && isFavoritableString.equalsIgnoreCase("True");

	}

	public boolean isFavoritableByUrl(final String thisUrl) {
		boolean result = false;
		List<Item> favorites = ItemManager.getBookmarks();
		// Go find the url
		for (Item item : favorites) {
			Bookmark bm = (Bookmark) item;
			// Matching ignores letter case and stops at the first bookmark whose URL matches.
			if (bm != null && thisUrl.equalsIgnoreCase(bm.getUrl())) {
				deletedFromBookmarks = true;
				result = true;
				break;
			}
		}
		return (result);
	}

	@Override
	public void onLocationChanged(final Location location) {
		double lat = location.getLatitude();
		double lng = location.getLongitude();

		String url = currentUrl;
		// Placeholders are filled in order. With "x?lat=%f&lng=%f", 51.5 and -0.12, the result is
		// "x?lat=51.5&lng=-0.12". currentUrl is left unchanged, so the next location fix can fill
		// the placeholders again.
		url = url.replaceFirst("%f", Double.toString(lat));
		url = url.replaceFirst("%f", Double.toString(lng));
		webview.loadUrl(url);
	}

	@Override
	public void onLocationSourceUnavailable() {
	}


    final class JavascriptInterface {
    	@android.webkit.JavascriptInterface
    	public void playMedia(String mediaAddress) {
    		Intent intent = new Intent();
    		intent.setAction(android.content.Intent.ACTION_VIEW);
    		// The address is always tagged as MP3 audio, and if no app can handle it the error is
    		// only logged.
    		intent.setDataAndType(Uri.parse(mediaAddress), "audio/mpeg");

    		try {
    		    startActivity(intent);
    		} catch (ActivityNotFoundException e) {
    			Log.e(TAG, "Error when starting player activity");
    		}
    	}
    }

}
