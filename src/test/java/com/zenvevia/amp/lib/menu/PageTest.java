/*
 * Robolectric tests for screens that show item content. A Page loads a cached copy of its image
 * and has an interaction bar that favorites the item, shares through a chosen option and opens the
 * map. A Url page loads its address, and its options menu adds and then edits a bookmark, while an
 * externalurl item resolves to the browser. A Form has its HTML loaded with method get.
 * bookmarkTitle reads options menu item 109, whose title turns from Add Bookmark to Edit Bookmark
 * once a bookmark is saved.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.BookmarkActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageTest extends MenuTestSupport {

	@Test
	public void pageShowsCachedImagesAndItsBarFavoritesSharesAndMaps() throws Exception {
		String photo = png("rides.png", 8, 8, 0x336699);
		// sample item 23 "Rides" sits at Splash Zone (location 32) of the Park Map (item 3)
		Map<String, Object> rides = new LinkedHashMap<String, Object>();
		rides.put("Id", 23);
		rides.put("Content", "<p>Twenty rides for every age.</p><img src=\"" + photo + "\">");
		// This row, holding only Id and Content, gives sample item 23 text plus an image served by
		// the test server.
		server.getStore().putRow("Item", rides);
		iep(23, "displayinteractionbar", "true");
		// Setting shareoptions to Email makes Email the first entry of the share dialog.
		Map<String, Object> share = new LinkedHashMap<String, Object>();
		share.put("Id", 90);
		share.put("Name", "shareoptions");
		share.put("Value", "Email");
		server.getStore().putRow("AppDomainSettings", share);
		startApp();

		Intent intent = intentFor(23);
		assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
		PageActivity page = launch(intent);
		WebView web = (WebView) page.findViewById(R.id.webview);
		// Waits until the loaded HTML no longer contains the photo's server address, meaning the
		// page was loaded again with the image pointing elsewhere.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& !shadowOf(web).getLastLoadDataWithBaseURL().data.contains(photo));
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Twenty rides for every age."));
		Matcher cached = Pattern.compile("src=\"file://([^\"]+)\"").matcher(html);
		assertTrue(html, cached.find());
		assertTrue(new File(cached.group(1)).length() > 0);

		ViewGroup bar = (ViewGroup) page.findViewById(R.id.interaction_bar);
		waitFor(() -> bar.getVisibility() == View.VISIBLE && bar.getChildCount() >= 3);
		// texts lists the bar's button labels in order. The three buttons appear once
		// displayinteractionbar is set.
		assertEquals("[Add favorite, Share, Map]", texts(bar).toString());
		View favorite = button(bar, "Add favorite");
		favorite.performClick();
		// The favorite is recorded through ItemManager under item id 23.
		assertTrue(ItemManager.itemIsFavorite(23));

		button(bar, "Share").performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Email", options.getListView().getAdapter().getItem(0));
		shadowOf(options).clickOnItem(0);
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The shared text is a link under the share host, not the item's content.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://s.share.example/"));

		button(bar, "Map").performClick();
		Intent map = nextStarted(page);
		// The LandmarkId and Id extras carry the location and the map item of the sample data.
		assertEquals(32, map.getIntExtra("LandmarkId", 0));
		assertEquals(3, map.getIntExtra("Id", 0));
	}

	@Test
	public void urlPageShowsItsAddressBookmarksItAndExternalUrlsLeaveForTheBrowser() throws Exception {
		// Serves the HTML from the test server and returns its address, used as the Url item's
		// content.
		String address = page("hours.html", "<html><body>Open ten to six</body></html>");
		item(410, "Hours", "Url", address, 1, 0, "/");
		iep(410, "favoritesenabled", "true");
		// Item 411 is only resolved to an intent here and is never launched.
		item(411, "Partner", "Url", "http://127.0.0.1:1/partner.html", 1, 0, "/");
		iep(411, "externalurl", "true");
		startApp();

		Intent intent = intentFor(410);
		assertEquals(UrlActivity.class.getName(), intent.getComponent().getClassName());
		UrlActivity url = launch(intent);
		WebView web = (WebView) url.findViewById(R.id.webview);
		// A Url item loads its content as the WebView's URL rather than as HTML data.
		assertEquals(address, shadowOf(web).getLastLoadedUrl());

		assertEquals("Add Bookmark", bookmarkTitle(url));
		// 109 is the options menu id of the bookmark entry read by bookmarkTitle.
		clickOption(url, 109);
		Intent add = shadowOf(url).getNextStartedActivity();
		assertEquals(BookmarkActivity.class.getName(), add.getComponent().getClassName());
		// BookmarkActivity is built from the captured intent, and saving must finish it.
		BookmarkActivity adding = Robolectric.buildActivity(BookmarkActivity.class, add).setup().get();
		assertEquals("Add Bookmark", adding.getTitle().toString());
		((EditText) adding.findViewById(R.id.bookmark_name)).setText("Park hours");
		adding.findViewById(R.id.bookmark_save).performClick();
		assertTrue(adding.isFinishing());

		assertEquals("Edit Bookmark", bookmarkTitle(url));
		// A second BookmarkActivity built from the same intent now shows Edit Bookmark with the
		// saved name.
		BookmarkActivity editing = Robolectric.buildActivity(BookmarkActivity.class, add).setup().get();
		assertEquals("Edit Bookmark", editing.getTitle().toString());
		assertEquals("Park hours", ((EditText) editing.findViewById(R.id.bookmark_name)).getText().toString());
		((EditText) editing.findViewById(R.id.bookmark_name)).setText("Opening hours");
		editing.findViewById(R.id.bookmark_save).performClick();
		// Saving the edit renames the existing bookmark, so the list still holds one entry.
		assertEquals(1, ItemManager.getBookmarks().size());
		assertEquals("Opening hours", ItemManager.getBookmarks().get(0).getName());

		Intent external = intentFor(411);
		// An externalurl item resolves to ACTION_VIEW with its address as data.
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://127.0.0.1:1/partner.html", external.getDataString());
	}

	@Test
	public void formPageSendsItsFormWithGet() throws Exception {
		// The form declares method post, yet the loaded HTML must show method get.
		item(420, "Feedback", "Form", "<form method=\"post\" action=\"http://127.0.0.1:1/feedback\"><input name=\"note\"></form>", 1, 0, "/");
		startApp();

		PageActivity form = launch(intentFor(420));
		WebView web = (WebView) form.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("method=\"get\""));
	}

	/**
	 * Returns null when item 109 is absent from the options menu; otherwise returns its title.
	 */
	private static String bookmarkTitle(UrlActivity activity) {
		android.view.Menu menu = optionsMenu(activity);
		android.view.MenuItem item = menu.findItem(109);
		return item == null ? null : item.getTitle().toString();
	}

}
