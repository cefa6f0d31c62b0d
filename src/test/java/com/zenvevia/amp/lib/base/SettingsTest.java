/*
 * Checks the settings screen reached from an item of type "settings". It opens SettingsActivity
 * titled with the item's name, starting with medium text and sound on. The chosen text size and
 * sound toggle are written to the "ttt_prefs" preferences by the time the activity is torn down,
 * and the next launch shows them again. It also checks the first two rows of the version screen.
 */
package com.zenvevia.amp.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.settings.VersionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class SettingsTest extends BaseUiTestCase {

	@Test
	public void textSizeAndSoundAreStoredAndReadBackAndVersionShowsIds() throws Exception {
		item(901, "Preferences", "settings", "", 2, 0, "/");
		startApp();
		Intent intent = Factory.getNavigationManager().getIntentForItemId(901);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		SettingsActivity settings = controller.get();
		assertEquals("Preferences", settings.getTitle().toString());
		assertTrue(((RadioButton) settings.findViewById(R.id.medium_text_radio)).isChecked());
		CompoundButton sound = (CompoundButton) settings.findViewById(R.id.sound_switch);
		assertTrue(sound.isChecked());
		settings.findViewById(R.id.large_text_radio).performClick();
		sound.performClick();
		// Running pause, stop and destroy lets any saving done in those callbacks finish before
		// the preferences are read.
		controller.pause().stop().destroy();

		SharedPreferences prefs = settings.getSharedPreferences("ttt_prefs", Context.MODE_PRIVATE);
		assertEquals("large", prefs.getString("savedTextOption", null));
		assertFalse(prefs.getBoolean("savedSoundToggle", true));
		SettingsActivity again = launch(intent);
		assertTrue(((RadioButton) again.findViewById(R.id.large_text_radio)).isChecked());
		assertFalse(((CompoundButton) again.findViewById(R.id.sound_switch)).isChecked());

		VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
		ListView list = version.getListView();
		// Only the first two rows are compared, so extra rows in the version list do not affect
		// the test.
		assertEquals(Arrays.asList("AMP ID: 1", "Version: 1.0"), rows(list).subList(0, 2));
	}
}
