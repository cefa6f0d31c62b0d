/*
 * Robolectric tests for StandardPoiActivity. In the first test, an Overview child page supplies
 * the shown HTML, a Url child's address is opened by the visit button, and the add button's dialog
 * puts the site into the tour with a toast. In the second, a point without those children shows
 * its own content, and its visit button starts nothing.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;
import com.zenvevia.amp.lib.tour.TourManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PoiTest extends MenuTestSupport {

	@Test
	public void pointOfInterestShowsItsOverviewVisitsItsSiteAndJoinsMyTour() throws Exception {
		item(700, "Lion Rock", "PointOfInterest", "", 1, 0, "/");
		// The Url child's content is the address the visit button opens with ACTION_VIEW.
		item(701, "Website", "Url", "http://127.0.0.1:1/lionrock", 700, 0, "/");
		item(702, "Overview", "Page", "<p>The rock where the lions sun themselves.</p>", 700, 0, "/");
		startApp();

		Intent intent = intentFor(700);
		assertEquals(StandardPoiActivity.class.getName(), intent.getComponent().getClassName());
		StandardPoiActivity poi = launch(intent);
		WebView web = (WebView) poi.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The rock where the lions sun themselves."));

		poi.findViewById(R.id.visit_button).performClick();
		Intent visit = shadowOf(poi).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals("http://127.0.0.1:1/lionrock", visit.getDataString());

		poi.findViewById(R.id.addButton).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Add Site To My Tour", choice.getListView().getAdapter().getItem(0));
		// Choosing the first dialog entry puts item 700 in the tour through TourManager and shows
		// a confirmation toast.
		shadowOf(choice).clickOnItem(0);
		assertTrue(TourManager.isInTour(700));
		assertEquals("This site is now in your tour.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pointOfInterestWithoutOverviewOrSiteShowsItsOwnPageAndVisitsNothing() throws Exception {
		item(710, "Picnic Meadow", "PointOfInterest", "<p>Tables by the pond.</p>", 1, 0, "/");
		// The only child is a Page named Photos. The screen still shows the parent's own content,
		// and the visit button has no address to open.
		item(711, "Photos", "Page", "<p>Meadow photos</p>", 710, 0, "/");
		startApp();

		StandardPoiActivity meadow = launch(intentFor(710));
		WebView web = (WebView) meadow.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Tables by the pond."));
		meadow.findViewById(R.id.visit_button).performClick();
		assertNull(shadowOf(meadow).getNextStartedActivity());
	}
}
