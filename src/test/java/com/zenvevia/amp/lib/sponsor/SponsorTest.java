/*
 * Checks sponsorship in the two modes chosen by the SponsorshipSystemSupport setting. In AMP mode
 * the test seeds Sponsor, SponsorOrder and StaticSponsor rows, then waits for the main screen's
 * sponsor bar and taps it. It waits for the bar to rotate to the other banner and checks that the
 * tap reaches the "social" endpoint. It then opens item 22 and checks that its full-screen sponsor
 * opens a link and closes on its timer. In DFP mode, ad unit ids set through iep give a banner
 * text and an interstitial dialog.
 */
package com.zenvevia.amp.lib.sponsor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.SocialTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class SponsorTest extends SocialTestCase {

	/**
	 * Every sponsor gets the same sizing mode, no rotation on page change and a Timer of 5; only
	 * the type, image and link differ.
	 */
	private void sponsor(int id, String type, String image, String link) {
		putRow("Sponsor", "Id", id, "ImageUrl", image, "NavigateUrl", link, "AdType", type, "ImageSizingMode", "scaleandcrop",
				"RotateOnPageTransition", "false", "Timer", 5);
	}

	/** Taps the view and returns the link it opened. */
	private static String tap(Activity activity, View view) {
		// Clicks, takes the next started intent off the queue, and requires it to be ACTION_VIEW.
		// If nothing was started, opened is null and the test fails with an exception.
		view.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		return opened.getDataString();
	}

	@Test
	public void ampSponsorsRotateOpenTheirLinkAndCountTaps() throws Exception {
		setting("SponsorshipSystemSupport", "AMP");
		setting("sponsorshipEnabled", "true");
		sponsor(41, "banner", png("green.png", 32, 8, 0xFF00FF00), "http://sponsor.invalid/green");
		sponsor(42, "banner", png("blue.png", 32, 8, 0xFF0000FF), "http://sponsor.invalid/blue");
		sponsor(43, "fullscreen", png("red.png", 32, 8, 0xFFFF0000), "http://sponsor.invalid/red");
		putRow("SponsorOrder", "Id", 1, "BannerId", 41, "Order", 1, "DisplayTime", 3);
		putRow("SponsorOrder", "Id", 2, "BannerId", 42, "Order", 2, "DisplayTime", 3);
		// full-screen sponsor of "Park Info" (item 22, ItemSubItem 7), shown for 4 s
		putRow("StaticSponsor", "Id", 1, "AdId", 43, "ItemSubItemId", 7, "Deleted", false);
		// A second Sponsor row for id 43 with Timer 4. The timing checks at the end expect the
		// screen to close at 4 s, not 5.
		putRow("Sponsor", "Id", 43, "Timer", 4);

		final MainActivity main = launch(startApp());
		final ImageButton bar = (ImageButton) main.findViewById(R.id.sponsor_bar);
		waitWithClock(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the bar to be both visible and clickable, so the first tap surely
				// opens a link.
				return bar.getVisibility() == View.VISIBLE && bar.hasOnClickListeners();
			}
		});
		String first = tap(main, bar);
		// The test does not fix which banner shows first, so either is accepted and the other URL
		// is derived from it.
		assertTrue(first, first.equals("http://sponsor.invalid/green") || first.equals("http://sponsor.invalid/blue"));
		final String other = first.endsWith("green") ? "http://sponsor.invalid/blue" : "http://sponsor.invalid/green";
		waitWithClock(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll clicks and consumes one started intent. Once the banner's DisplayTime
				// of 3 s has passed, at about 30 polls of 100 ms, the other banner's link opens.
				bar.performClick();
				return other.equals(shadowOf(main).getNextStartedActivity().getDataString());
			}
		});
		// The report must carry the first banner's id. For example, a first link ending in "blue"
		// gives "SponsorId":42.
		final String clicked = "\"SponsorId\":" + (first.endsWith("green") ? 41 : 42) + ",\"SponsorActionName\":\"Clicked\"";
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received("social").contains(clicked);
			}
		});

		Activity page = launch(Factory.getNavigationManager().getIntentForItemId(22));
		// A one-slot array carries the intent out of the anonymous Callable, which can read only
		// final locals.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(page).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(FullScreenSponsorActivity.class.getName(), next[0].getComponent().getClassName());
		final FullScreenSponsorActivity full = launch(next[0]);
		assertNotNull(((ImageView) full.findViewById(R.id.sponsor_image)).getDrawable());
		assertEquals("http://sponsor.invalid/red", tap(full, full.findViewById(R.id.sponsor_image)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received("social").contains("\"SponsorId\":43,\"SponsorActionName\":\"Clicked\"");
			}
		});

		// A second screen from the same intent is timed alone: still open after 3 s, finishing
		// after 4 s, which matches Timer 4.
		final FullScreenSponsorActivity again = launch(next[0]);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(!again.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(again.isFinishing());
	}

	@Test
	public void dfpBannerAndInterstitialLoadThroughTheAdService() throws Exception {
		setting("SponsorshipSystemSupport", "DFP");
		iep(2, "banneradunitid", "/6499/park/banner");
		iep(2, "interstitialadunitid", "/6499/park/interstitial");
		MainActivity main = launch(startApp());
		final LinearLayout ads = (LinearLayout) main.findViewById(R.id.ll_adview);
		waitWithClock(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the banner view's first child has text and an interstitial dialog
				// exists. The asserts then expect "Ad " plus the banner unit id, and a dialog
				// message equal to the interstitial unit id.
				return ads.getChildCount() > 0 && ((TextView) ads.getChildAt(0)).getText().length() > 0
						&& ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals("Ad /6499/park/banner", ((TextView) ads.getChildAt(0)).getText().toString());
		AlertDialog interstitial = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(interstitial.isShowing());
		assertEquals("/6499/park/interstitial", shadowOf(interstitial).getMessage().toString());
	}
}
