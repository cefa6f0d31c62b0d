/*
 * Checks the startup tutorial named by StartupTutorialItemId. With three image URLs the app starts
 * at a three-page pager whose button reads "Skip" until the last page, where "Start now" opens
 * MainActivity, and a later start goes straight to MainActivity. With no images the tutorial
 * finishes at once and starts MainActivity.
 */
package com.zenvevia.amp.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.tutorial.TutorialActivity;

import org.junit.Test;

public class TutorialTest extends BaseUiTestCase {

	@Test
	public void tutorialPagesSkipToStartAndIsNotShownAgain() throws Exception {
		item(950, "Welcome tour", "tutorial", "", 2, 0, "/");
		setting("StartupTutorialItemId", "950");
		// The comma-separated URLs set the page count, one page per image, as the count of 3 below
		// confirms.
		setting("AndroidTutorialImages", png("tour1.png", 1, 1, 0xff0000) + "," + png("tour2.png", 1, 1, 0xff0000) + "," + png("tour3.png", 1, 1, 0xff0000));
		Intent first = startApp();
		assertEquals(TutorialActivity.class.getName(), first.getComponent().getClassName());
		TutorialActivity tutorial = launch(first);

		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		waitFor(() -> requests("/pages/tour1.png") == 1);
		Button button = (Button) tutorial.findViewById(R.id.tutorialButton);
		assertEquals("Skip", button.getText().toString());
		pager.setCurrentItem(2);
		assertEquals("Start now", button.getText().toString());
		button.performClick();
		Intent home = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

		// Static state is reset and the main activity still comes first, so the finished tour must
		// be recorded somewhere that outlives the statics.
		resetStatics();
		assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
	}

	@Test
	public void tutorialWithoutImagesGoesStraightHome() throws Exception {
		item(951, "Empty tour", "tutorial", "", 2, 0, "/");
		setting("StartupTutorialItemId", "951");
		TutorialActivity tutorial = launch(startApp());
		assertTrue(tutorial.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
	}
}
