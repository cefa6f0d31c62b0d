/*
 * Checks that a mailto link inside an item's HTML content becomes a send intent. The page's web
 * view client is handed the link as a tap would hand it, and the intent it starts must carry the
 * recipient, copy, subject and body taken from the link.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.zenvevia.amp.lib.Factory;

import org.junit.Test;

public class MailToTest extends MapsTestCase {

	@Test
	public void mailtoLinkOnAPageOpensTheSendIntentWithItsFields() throws Exception {
		String link = "mailto:info@example.org?cc=desk@example.org&subject=Lost%20hat&body=Near%20the%20gate";
		putRow("Item", "Id", 22, "Content", "<p>Write to <a href=\"" + link + "\">us</a></p>");
		launch(startApp());

		final Activity page = launch(Factory.getNavigationManager().getIntentForItemId(22));
		final WebView[] web = new WebView[1];
		waitFor(() -> (web[0] = find(page.getWindow().getDecorView(), WebView.class)) != null
				&& shadowOf(web[0]).getWebViewClient() != null);
		// The client is called directly with the link, in place of a tap inside the page.
		shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], link);
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertNotNull(mail);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The recipient, the address before the question mark, is passed as a one-element array.
		assertArrayEquals(new String[] { "info@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("desk@example.org", mail.getStringExtra(Intent.EXTRA_CC));
		// Percent escapes in the query part are decoded, so %20 becomes a space.
		assertEquals("Lost hat", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Near the gate", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
