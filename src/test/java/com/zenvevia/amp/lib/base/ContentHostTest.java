/*
 * Checks that navigation item 22, opened through the navigation manager, gives a host activity
 * whose layout container holds a PageFragment with a built view. It also checks that the title is
 * "Park Info", that the Up arrow is shown as the navigationbar title location asks, and that Back
 * finishes the host.
 */
package com.zenvevia.amp.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageFragment;

import org.junit.Test;

import java.time.Duration;

public class ContentHostTest extends BaseUiTestCase {

	@Test
	public void pageItemShowsItsFragmentTitleAndUpArrowAndBackCloses() throws Exception {
		iep(22, "titlelocation", "navigationbar");
		startApp();
		Intent intent = Factory.getNavigationManager().getIntentForItemId(22);
		AmpFragmentActivity page = launch(intent);

		// The fragment is attached by queued main-thread work, so a second of simulated looper
		// time runs before the container is inspected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Fragment shown = page.getSupportFragmentManager().findFragmentById(R.id.layout);
		assertNotNull("no fragment in the host", shown);
		assertEquals(PageFragment.class, shown.getClass());
		assertNotNull(shown.getView());
		assertEquals("Park Info", page.getTitle().toString());
		ActionBar bar = page.getSupportActionBar();
		assertTrue("no Up arrow", (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		page.onBackPressed();
		assertTrue(page.isFinishing());
	}
}
