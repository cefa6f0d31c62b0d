/*
 * Covers content sync started from the drawer. "Sync now" asks first, then finishes the screen and
 * hands off to the loading activity, which pulls a row changed on the test server. The sync
 * settings screen shows today's last sync. Its switches and event-day choice are in "LaunchPrefs"
 * after a pause. "Restore content" empties the local data and finishes with a result that the host
 * turns into a reload syncing from zero. With sync on launch off, a fresh launch makes no
 * "/since/" request.
 */
package com.zenvevia.amp.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.zenvevia.amp.lib.sync.SyncSettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SyncSettingsTest extends BaseUiTestCase {

	@Test
	public void syncNowAsksThenSyncsTheNewContent() throws Exception {
		setting("appNavigationStyle", "slider");
		setting("AppSettingsScreenEnabled", "true");
		final AmpFragmentActivity screen = launch(startApp());
		SlideMenuFragment drawer = (SlideMenuFragment) screen.getSupportFragmentManager().findFragmentById(R.id.drawer);
		final ListView list = (ListView) drawer.getView().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// Renaming item 22 on the server after the app has loaded gives the sync something new to
		// fetch, which the name check at the end confirms.
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", 22);
		row.put("Name", "Park Hours");
		server.getStore().putRow("Item", row);

		forgetStarted();
		click(list, indexOf(list, "Sync now"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New content", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		Intent sync = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), sync.getComponent().getClassName());
		final android.app.Activity loading = Robolectric.buildActivity(LoadingActivity.class, sync).setup().get();
		// The loading activity starts its next screen only once it is done, so waiting for that
		// start lets the sync finish before item 22 is read.
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
		assertEquals("Park Hours", ItemManager.getItemForId(22).getName());
	}

	@Test
	public void syncSettingsShowLastSyncStoreSwitchesAndRestoreResyncs() throws Exception {
		setting("appNavigationStyle", "slider");
		setting("AppSettingsScreenEnabled", "true");
		setting("IncludeSyncSettings", "true");
		final AmpFragmentActivity screen = launch(startApp());
		SlideMenuFragment drawer = (SlideMenuFragment) screen.getSupportFragmentManager().findFragmentById(R.id.drawer);
		final ListView list = (ListView) drawer.getView().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		click(list, indexOf(list, "Sync settings"));
		// Sync settings is started for a result, which the host acts on after the restore below.
		Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(SyncSettingsActivity.class.getName(), opened.getComponent().getClassName());

		ActivityController<SyncSettingsActivity> controller = Robolectric.buildActivity(SyncSettingsActivity.class, opened).setup();
		SyncSettingsActivity settings = controller.get();
		// Today's date is formatted as M/d/yyyy in the default time zone. The trailing space
		// limits the check to the date and leaves the time unchecked.
		String today = new SimpleDateFormat("M/d/yyyy").format(new Date());
		String lastSync = ((TextView) settings.findViewById(R.id.last_sync)).getText().toString();
		assertTrue(lastSync, lastSync.startsWith("Last sync: " + today + " "));
		CompoundButton syncOnLaunch = (CompoundButton) settings.findViewById(R.id.sync_launch_switch);
		assertTrue(syncOnLaunch.isChecked());
		syncOnLaunch.performClick();
		CompoundButton shareLocation = (CompoundButton) settings.findViewById(R.id.share_location_switch);
		assertTrue(shareLocation.isChecked());
		shareLocation.performClick();
		Spinner days = (Spinner) settings.findViewById(R.id.event_sync_spinner);
		assertEquals("30", days.getSelectedItem());
		// Spinner position 4 is expected to be stored as -60 in NumDaysToCache. The idle lets the
		// selection listener run before the pause.
		days.setSelection(4);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The preferences are read after the pause and before resume, so the switches and spinner
		// choice must already be stored by then.
		controller.pause();
		SharedPreferences prefs = screen.getSharedPreferences("LaunchPrefs", Context.MODE_PRIVATE);
		assertFalse(prefs.getBoolean("SyncLaunch", true));
		assertFalse(prefs.getBoolean("SendLocationData", true));
		assertEquals(-60, prefs.getInt("NumDaysToCache", 0));
		controller.resume();

		// Confirming the restore finishes the screen and empties the local store, so item 22 must
		// be gone until the next sync.
		settings.findViewById(R.id.restore_content_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		assertNull("database kept", ItemManager.getItemForId(22));

		int before = server.getRequests().size();
		forgetStarted();
		// The settings screen's result is handed to the host directly, and the host answers by
		// starting the loading activity.
		shadowOf(screen).receiveResult(opened, shadowOf(settings).getResultCode(), null);
		Intent reload = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), reload.getComponent().getClassName());
		forgetStarted();
		// the app's task still holds its screens, as on a device
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = screen.getComponentName();
		task.numActivities = 2;
		ShadowActivityManager tasks = shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE));
		tasks.setTasks(Arrays.asList(task));
		final android.app.Activity loading = Robolectric.buildActivity(LoadingActivity.class, reload).setup().get();
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
		// The task is cleared once the reload has moved on, so the later fresh launch finds no
		// running task.
		tasks.setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		String resync = server.getRequests().subList(before, server.getRequests().size()).toString();
		// "/noneventitems/since/0" shows the resync starts over from nothing. If the check fails,
		// the message lists the requests and the next started activity.
		assertTrue(resync + " then " + shadowOf(loading).peekNextStartedActivity(), resync.contains("/noneventitems/since/0"));
		assertNotNull(ItemManager.getItemForId(22));

		// A new instance built from the same intent must read back the switches and spinner
		// position stored above.
		SyncSettingsActivity again = Robolectric.buildActivity(SyncSettingsActivity.class, opened).setup().get();
		assertFalse(((CompoundButton) again.findViewById(R.id.sync_launch_switch)).isChecked());
		assertFalse(((CompoundButton) again.findViewById(R.id.share_location_switch)).isChecked());
		assertEquals(4, ((Spinner) again.findViewById(R.id.event_sync_spinner)).getSelectedItemPosition());

		// with sync on launch off, the next launch opens the app without syncing
		resetStatics();
		forgetStarted();
		// Requests are counted from here, so only the traffic of this launch is searched for sync
		// paths.
		int synced = server.getRequests().size();
		final android.app.Activity next = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(shadowOf(next).getNextStartedActivity());
		assertFalse(server.getRequests().subList(synced, server.getRequests().size()).toString().contains("/since/"));
	}
}
