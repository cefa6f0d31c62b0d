/*
 * Checks, for every item type the navigation manager handles, what a tap on such an item opens.
 * The test writes one Item row per ROUTES entry into the test server's store, plus an extra
 * property row where the entry names one. It starts the app, then taps each item through the same
 * call a menu row uses. tap() turns the result into one string: a started activity's class, a VIEW
 * intent, a bare intent or an alert title. Two challenge items then check that a static ordering
 * flag is set again for each challenge.
 */
package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.zenvevia.amp.lib.auth.LoginActivity;
import com.zenvevia.amp.lib.auth.MemberCardActivity;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveDBManager;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveTriviaListActivity;
import com.zenvevia.amp.lib.ff.FriendFinderActivity;
import com.zenvevia.amp.lib.gallery.GalleryActivity;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.NearestLocationActivity;
import com.zenvevia.amp.lib.map.AmpMapActivity;
import com.zenvevia.amp.lib.map.StaticMapActivity;
import com.zenvevia.amp.lib.map.ar.ArMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;
import com.zenvevia.amp.lib.media.ImageViewActivity;
import com.zenvevia.amp.lib.menu.FavoritableMenuActivity;
import com.zenvevia.amp.lib.menu.GridMenuActivity;
import com.zenvevia.amp.lib.menu.ImageMenuActivity;
import com.zenvevia.amp.lib.menu.KeywordGroupActivity;
import com.zenvevia.amp.lib.menu.KeywordGroupBannerActivity;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.menu.RotatingImageMenuActivity;
import com.zenvevia.amp.lib.menu.ToggleMenuActivity;
import com.zenvevia.amp.lib.menu.accordion.AccordionMenuActivity;
import com.zenvevia.amp.lib.menu.tile.StaggeredTileActivity;
import com.zenvevia.amp.lib.menu.tile.TileMenuActivity;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;
import com.zenvevia.amp.lib.postcard.PostcardActivity;
import com.zenvevia.amp.lib.qrcode.QrCaptureActivity;
import com.zenvevia.amp.lib.rss.LocalRssMenuActivity;
import com.zenvevia.amp.lib.schedule.EventActivity;
import com.zenvevia.amp.lib.schedule.MyScheduleActivity;
import com.zenvevia.amp.lib.schedule.ScheduleActivity;
import com.zenvevia.amp.lib.score.ScorecardHowToActivity;
import com.zenvevia.amp.lib.search.SearchActivity;
import com.zenvevia.amp.lib.sn.PbnProfileActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterActivity;
import com.zenvevia.amp.lib.survey.SurveyActivity;
import com.zenvevia.amp.lib.tour.TourActivity;
import com.zenvevia.amp.lib.tour.TourMenuActivity;
import com.zenvevia.amp.lib.weather.WeatherActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class RouterTest extends AmpTestCase {

	/**
	 * Expected text for an intent with no component but the VIEW action; tap() formats those as
	 * "VIEW " plus the intent data, so this must match that format exactly.
	 */
	private static final String STORE = "VIEW http://play.google.com/store/apps/details?id=com.example.park";
	/**
	 * Expected text when a tap shows an alert instead of starting anything; tap() puts "alert: "
	 * before the dialog title.
	 */
	private static final String UPDATE_ALERT = "alert: Update needed";

	/** Item type, an extra property (key, value) or none, content, and what a tap on the item opens. */
	private static final Object[][] ROUTES = {
		{ "applaunch", "playstorepackagename", "com.example.park", "", STORE },
		{ "customcontentpointer", null, null, "", "an intent for the subclass hook, no screen" },
		{ "form", null, null, "", PageActivity.class },
		{ "friendfinder", null, null, "", FriendFinderActivity.class },
		{ "keywordgroup", null, null, "", KeywordGroupActivity.class },
		{ "keywordgroup", "menutype", "banner", "", KeywordGroupBannerActivity.class },
		{ "location", null, null, "", PageActivity.class },
		{ "loginscreen", null, null, "", LoginActivity.class },
		{ "map", null, null, "", StaticMapActivity.class },
		{ "map", "maptype", "Gps", "", AmpMapActivity.class },
		{ "map", "maptype", "Cartesian", "", AmpMapActivity.class },
		{ "map", "maptype", "AugmentedReality", "", ArMapActivity.class },
		{ "map", "maptype", "advancedgps", "", GoogleMapActivity.class },
		{ "map", "maptype", "Tiled", "", TileMapActivity.class },
		{ "media", null, null, "http://127.0.0.1/clip", UrlActivity.class },
		{ "media", "mediatype", "image", "http://127.0.0.1/photo", ImageViewActivity.class },
		{ "membercard", null, null, "", MemberCardActivity.class },
		{ "menu", null, null, "", MenuActivity.class },
		{ "menu", "menutype", "grid", "", GridMenuActivity.class },
		{ "menu", "menutype", "gallery", "", GalleryActivity.class },
		{ "menu", "menutype", "tile", "", StaggeredTileActivity.class },
		{ "menu", "menutype", "banner", "", TileMenuActivity.class },
		{ "menu", "menutype", "accordion", "", AccordionMenuActivity.class },
		{ "menu", "menutype", "toggle", "", ToggleMenuActivity.class },
		{ "menu", "menutype", "rotatingimage", "", RotatingImageMenuActivity.class },
		{ "menu", "menutype", "imagemap", "", PageActivity.class },
		{ "menu", "menutype", "tour", "", TourMenuActivity.class },
		{ "menu", "imagemenu", "true", "", ImageMenuActivity.class },
		{ "menu", "favoritesenabled", "true", "", FavoritableMenuActivity.class },
		{ "myschedule", null, null, "", MyScheduleActivity.class },
		{ "nearestlocationfinder", null, null, "", NearestLocationActivity.class },
		{ "page", null, null, "<p>Hi</p>", PageActivity.class },
		{ "pointofinterest", null, null, "", StandardPoiActivity.class },
		{ "postcard", null, null, "", PostcardActivity.class },
		{ "profile", null, null, "", PbnProfileActivity.class },
		{ "qrcodescanner", null, null, "", QrCaptureActivity.class },
		{ "rssfeed", null, null, "http://127.0.0.1/feed", LocalRssMenuActivity.class },
		{ "schedule", null, null, "", ScheduleActivity.class },
		{ "scheduleview", null, null, "", ScheduleActivity.class },
		{ "scorecard", null, null, "", ScorecardHowToActivity.class },
		{ "search", null, null, "", SearchActivity.class },
		{ "settings", null, null, "", SettingsActivity.class },
		{ "survey", null, null, "", SurveyActivity.class },
		{ "tour", null, null, "", TourActivity.class },
		{ "twitter", null, null, "", TwitterActivity.class },
		{ "url", null, null, "http://127.0.0.1/park", UrlActivity.class },
		{ "url", "externalurl", "true", "http://127.0.0.1/park", "VIEW http://127.0.0.1/park" },
		{ "weather", null, null, "", WeatherActivity.class },
		{ "hologram", null, null, "", UPDATE_ALERT },
	};

	/**
	 * All rows are written before startApp(), so they are in the store when the app starts and
	 * syncs.
	 */
	@Test
	public void eachItemTypeOpensTheScreenTheRouterNames() throws Exception {
		// Ids start at 600 and rise by one per ROUTES entry; the 49 entries take 600 to 648, below
		// the header at 700 and the challenges at 701 and 702.
		int id = 600;
		for (Object[] route : ROUTES) {
			// route[3] becomes the Content, such as the markup of the page entry or the link of
			// the media, rssfeed and url entries; the image columns are zero or empty.
			server.getStore().putRow("Item", StartTest.row("Id", id, "Name", "Item " + id, "Content", route[3], "ItemType", route[0],
					"ImageId", 0, "ImageUrl", "", "ImageFileName", "", "ImageFolderName", ""));
			// Only entries with a key get an ItemExtraProperties row; its id is the item id plus
			// 5000, so item 612 gets property row 5612 and no two property rows share an id.
			if (route[1] != null) {
				server.getStore().putRow("ItemExtraProperties", StartTest.row("Id", 5000 + id, "ItemId", id, "Key", route[1], "Value", route[2]));
			}
			id++;
		}
		// A header item, used below to check that this type yields no intent.
		server.getStore().putRow("Item", StartTest.row("Id", 700, "Name", "Welcome", "Content", "", "ItemType", "header",
				"ImageId", 0, "ImageUrl", "", "ImageFileName", "", "ImageFolderName", ""));
		// Two challenge items; only 701 gets the ordering property, so the flag check at the end
		// can tell them apart.
		for (int challenge = 701; challenge <= 702; challenge++) {
			server.getStore().putRow("Item", StartTest.row("Id", challenge, "Name", "Hunt " + challenge, "Content", "", "ItemType", "challenge",
					"ImageId", 0, "ImageUrl", "", "ImageFileName", "", "ImageFolderName", ""));
		}
		server.getStore().putRow("ItemExtraProperties", StartTest.row("Id", 5701, "ItemId", 701, "Key", "ObjectiveCompletionOrderingRequired", "Value", "true"));
		// startApp() returns the intent of the first screen, and launch makes it the MainActivity
		// that every tap below starts from.
		final MainActivity main = launch(startApp());

		List<String> expected = new ArrayList<String>();
		List<String> opened = new ArrayList<String>();
		// Reset to 600 so each tap hits the item written for the same ROUTES entry; both loops
		// must walk ROUTES in the same order.
		id = 600;
		for (Object[] route : ROUTES) {
			Object screen = route[4];
			// Class entries are compared by full name, because tap() returns getClassName();
			// string entries are already in tap()'s format. Each line carries type and property
			// value, so a mismatch shows the route, e.g. "map Tiled -> " followed by the
			// TileMapActivity class name.
			expected.add(route[0] + " " + route[2] + " -> " + (screen instanceof Class ? ((Class<?>) screen).getName() : screen));
			opened.add(route[0] + " " + route[2] + " -> " + tap(main, id++));
		}
		// an event item of the sample content
		expected.add("event -> " + EventActivity.class.getName());
		// Id 41 is an event in the sample content, not one of the rows written above.
		opened.add("event -> " + tap(main, 41));
		// Joining both lists compares every route in one assertion, so a failure shows the whole
		// table with all mismatches instead of stopping at the first.
		assertEquals(String.join("\n", expected), String.join("\n", opened));

		// a header opens nothing
		assertNull(Factory.getNavigationManager().getIntentForItemId(700));

		// one challenge's ordering rule does not carry into the next (instructions seen for both)
		ChallengeObjectiveDBManager.insertIntoInstructionsTable(701, true);
		// With the instructions recorded as seen for both challenges, both taps are expected to
		// open the objective list.
		ChallengeObjectiveDBManager.insertIntoInstructionsTable(702, true);
		assertEquals(ChallengeObjectiveTriviaListActivity.class.getName(), tap(main, 701));
		// After tapping 701 the static flag holds that item's ordering property; tapping 702,
		// which has none, must set it back to false instead of keeping the earlier value.
		assertTrue(NavigationManagerImpl.ObjectiveCompletionOrderingRequired);
		assertEquals(ChallengeObjectiveTriviaListActivity.class.getName(), tap(main, 702));
		assertFalse(NavigationManagerImpl.ObjectiveCompletionOrderingRequired);
	}

	/** Taps the item as a menu row does, and says what opened. */
	private static String tap(final MainActivity main, int id) throws Exception {
		// The position argument is 0 for every tap; the item is looked up through ItemManager by
		// id.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(main, 0, ItemManager.getItemForId(id));
		// The result may come later, so wait until an activity is queued or an alert is showing;
		// peeking leaves the intent in the queue for getNextStartedActivity below.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null || alert() != null);
		AlertDialog alert = alert();
		if (alert != null) {
			// The alert is dismissed after its title is read, so alert() returns null on the next
			// tap and a later route is not mistaken for this one.
			String title = "alert: " + shadowOf(alert).getTitle();
			alert.dismiss();
			return title;
		}
		// getNextStartedActivity takes the intent off the queue, so the next tap sees only its own
		// result.
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		// With no component, a VIEW action leaves the uri to another app, as for the store and
		// external url entries, so the data is reported.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			return "VIEW " + intent.getData();
		}
		// Neither a component nor a VIEW action; in ROUTES only customcontentpointer expects this
		// text.
		return "an intent for the subclass hook, no screen";
	}

	/**
	 * The latest dialog may already have been dismissed, so only one that is still showing counts.
	 */
	private static AlertDialog alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert != null && alert.isShowing() ? alert : null;
	}
}
