/*
 * Robolectric tests for header items. Each test stores its items and item properties through item
 * and iep, calls startApp, and only then launches menu and page screens and checks how their
 * headers render. An image header marked isstatic goes into the fixed l_header_static container. A
 * rotating-image header becomes the list's one header view: its view_flipper cycles slide titles,
 * can be stepped back, opens its target on a tap, and stops turning once the screen finishes. An
 * HTML header loads into its own WebView above the page body.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Test;

public class HeadersTest extends MenuTestSupport {

	@Test
	public void imageRotatingBannerAndHtmlHeadersShowAboveMenusAndPages() throws Exception {
		// Menu 900 holds the image header 901 and one page. Its list shows only Bears, while the
		// header appears in the fixed container.
		item(900, "Animals", "Menu", "", 1, 0, "/");
		item(901, "Banner", "Header", png("banner.png", 8, 8, 0x5577aa), 900, 0, "/");
		iep(901, "headertype", "image");
		iep(901, "isstatic", "true");
		item(902, "Bears", "Page", "<p>b</p>", 900, 0, "/");

		item(910, "Events", "Menu", "", 1, 0, "/");
		item(911, "Highlights", "Header", "", 910, 0, "/");
		int parade = item(912, "Parade", "Page", "<p>p</p>", 910, 0, "/");
		iep(911, "headertype", "rotatingimage");
		// A rotationtime of 1 lets the waitFor below see the title move from the first slide to
		// the second without manual stepping.
		iep(911, "rotationtime", "1");
		// There are two slides. The first has a title, a subtitle and an internal target. The
		// second has an empty TargetPath. The banner starts on the first.
		iep(911, "imageconfiguration", "[{\"ImageUrl\":\"" + png("one.png", 8, 8, 0xff0000) + "\",\"Justification\":\"left\",\"Subtitle\":\"Every night\","
				+ "\"TargetPath\":\"internal://" + parade + "\",\"Title\":\"The parade\"},{\"ImageUrl\":\"" + png("two.png", 8, 8, 0x00ff00)
				+ "\",\"Justification\":\"left\",\"Subtitle\":\"At noon\",\"TargetPath\":\"\",\"Title\":\"Feeding time\"}]");

		item(920, "Welcome", "Page", "<p>Glad you came.</p>", 1, 0, "/");
		item(921, "Top", "Header", "<h3>Welcome to the park</h3>", 920, 0, "/");
		// Turns on the page's interaction bar, checked at the end by waiting for at least three
		// buttons in it.
		iep(920, "displayinteractionbar", "true");
		startApp();

		// image header, fixed above the list
		MenuActivity animals = launch(intentFor(900));
		ListView list = (ListView) animals.findViewById(android.R.id.list);
		// Polls until the adapter is attached and the single page row is listed; the banner never
		// counts as a row.
		waitFor(() -> list.getAdapter() != null && rows(list).size() == 1);
		assertEquals("Bears", rows(list).get(0));
		ViewGroup fixed = (ViewGroup) animals.findViewById(R.id.l_header_static);
		assertEquals(View.VISIBLE, fixed.getVisibility());
		assertTrue(fixed.getChildAt(0) instanceof ImageView);
		// The banner picture must really be requested from the test server, which shows the
		// ImageView is being filled.
		waitFor(() -> server.getRequests().contains("GET /pages/banner.png"));

		// rotating banner heading the list: titles of the slides, turning by itself, a tap opens its target
		MenuActivity events = launch(intentFor(910));
		ListView eventList = (ListView) events.findViewById(android.R.id.list);
		waitFor(() -> eventList.getAdapter() != null && rows(eventList).size() == 1);
		// With no isstatic property, the rotating banner is added as the list's one header view.
		assertEquals(1, eventList.getHeaderViewsCount());
		View banner = events.findViewById(R.id.view_flipper);
		TextView title = (TextView) events.findViewById(R.id.tv_title);
		assertEquals("The parade", title.getText().toString());
		assertEquals("Every night", ((TextView) events.findViewById(R.id.tv_subtitle)).getText().toString());
		waitFor(() -> "Feeding time".equals(title.getText().toString()));
		// iv_back steps the flipper from the second slide back to the first, so the tap that
		// follows lands on the slide that has a target.
		events.findViewById(R.id.iv_back).performClick();
		assertEquals("The parade", title.getText().toString());
		banner.performClick();
		assertEquals("Parade", nextStarted(events).getStringExtra("Name"));
		// once the screen is finished, the banner stops turning
		events.finish();
		// The sleep and idle let any rotation already posted run before last is captured. The ten
		// 250 ms rounds, 2.5 seconds in all, then check that the title no longer changes.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		String last = title.getText().toString();
		for (int wait = 0; wait < 10; wait++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(last, title.getText().toString());
		}

		// HTML header on a page
		PageActivity welcome = launch(intentFor(920));
		ViewGroup top = (ViewGroup) welcome.findViewById(R.id.l_header_static);
		waitFor(() -> top.getChildCount() > 0);
		WebView header = (WebView) top.getChildAt(0);
		// The shadow records the HTML last handed to the header WebView.
		String html = shadowOf(header).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>Welcome to the park</h3>"));
		// The page body is the first child of linear_list_container and loads apart from the
		// header. The header check is repeated after the body has loaded.
		WebView body = (WebView) ((ViewGroup) welcome.findViewById(R.id.linear_list_container)).getChildAt(0);
		waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Glad you came."));
		assertTrue(shadowOf(header).getLastLoadDataWithBaseURL().data.contains("<h3>Welcome to the park</h3>"));
		ViewGroup bar = (ViewGroup) welcome.findViewById(R.id.interaction_bar);
		waitFor(() -> bar.getChildCount() >= 3);
	}

	/**
	 * Slides with rotationtime 0 and no Justification or TargetPath must still show their title,
	 * and a tap must start nothing.
	 */
	@Test
	public void rotatingBannerWithRotationTimeZeroAndNoJustificationOrTargetShowsAndIgnoresATap() throws Exception {
		// the same banner fixed above one menu and heading the list of another
		item(930, "Trails", "Menu", "", 1, 0, "/");
		// staticheader is set on menu 930 itself, so the loop below covers the banner both with
		// and without it.
		iep(930, "staticheader", "true");
		item(931, "Trail banner", "Header", "", 930, 0, "/");
		item(932, "Ridge Trail", "Page", "<p>r</p>", 930, 0, "/");
		item(940, "Rides", "Menu", "", 1, 0, "/");
		item(941, "Ride banner", "Header", "", 940, 0, "/");
		item(942, "Carousel", "Page", "<p>c</p>", 940, 0, "/");
		String slides = "[{\"ImageUrl\":\"" + png("ridge.png", 8, 8, 0x336633) + "\",\"Subtitle\":\"Open daily\",\"Title\":\"Ridge views\"}]";
		// Both banners get identical properties, so only the menu's staticheader differs between
		// the two runs.
		for (int banner : new int[] { 931, 941 }) {
			iep(banner, "headertype", "rotatingimage");
			iep(banner, "rotationtime", "0");
			iep(banner, "imageconfiguration", slides);
		}
		startApp();

		for (int menuId : new int[] { 930, 940 }) {
			MenuActivity menu = launch(intentFor(menuId));
			ListView list = (ListView) menu.findViewById(android.R.id.list);
			waitFor(() -> list.getAdapter() != null && rows(list).size() == 1);
			assertEquals("Ridge views", ((TextView) menu.findViewById(R.id.tv_title)).getText().toString());
			menu.findViewById(R.id.view_flipper).performClick();
			// A slide with no TargetPath launches no activity when tapped.
			assertNull(shadowOf(menu).getNextStartedActivity());
		}
	}
}
