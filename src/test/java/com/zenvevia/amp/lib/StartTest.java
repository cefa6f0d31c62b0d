package com.zenvevia.amp.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.home.HomeActivity;
import com.zenvevia.amp.lib.menu.MenuFragment;
import com.zenvevia.amp.lib.weather.WeatherHelper;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StartTest extends AmpTestCase {

	@Test
	public void firstStartSyncsAndShowsOneTabPerRootItem() throws Exception {
		Intent home = startApp();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		MainActivity main = launch(home);
		System.out.println("First screen: " + main.getTitle() + " | tabs: " + tabs(main));
		assertEquals("Explore, Park Map, Schedule, About", tabs(main));
		// the pages fill the screen below the tabs
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.findViewById(R.id.pager).getHeight() > 0);
	}

	@Test
	public void aBackgroundImageThatFailsToLoadStillOpensTheFirstScreen() throws Exception {
		server.getStore().putRow("AppDomainSettings", row("Id", 91, "Name", "bgimagepath", "Value", server.getBaseUrl() + "images/missing.png"));
		Intent home = startApp();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void restartWithoutTheServerShowsTheContentSyncedBefore() throws Exception {
		startApp();
		server.stop();

		// The server refuses: the sync fails (no notice: only a timeout means local mode) and the
		// home screen shows what the first start synced.
		List<String> alerts = new ArrayList<String>();
		MainActivity main = launch(restart(new Intent(), alerts));
		assertEquals("Explore, Park Map, Schedule, About", tabs(main));

		// No network at all: the offline notice, then the same content.
		ConnectivityManager connectivity = (ConnectivityManager) LibraryApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		alerts.clear();
		main = launch(restart(new Intent(), alerts));
		assertEquals("[Entering Offline mode]", alerts.toString());
		assertEquals("Explore, Park Map, Schedule, About", tabs(main));
	}

	@Test
	public void homeStylesFollowTheAppSettings() throws Exception {
		// sublevel: HomeActivity lists the root items
		server.getStore().putRow("AppDomainSettings", row("Id", 90, "Name", "appnavigationstyle", "Value", "sublevel"));
		Intent home = startApp();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		HomeActivity sublevel = launch(home);
		final MenuFragment menu = (MenuFragment) sublevel.getSupportFragmentManager().findFragmentById(R.id.layout);
		waitFor(() -> menu.getListView().getAdapter() != null && menu.getListView().getAdapter().getCount() > 0);
		assertEquals("Wild Adventures", sublevel.getTitle().toString());
		assertEquals("[Explore, Park Map, Schedule, About]", rowNames(menu.getListView()).toString());

		// a single root item opens that item as the top level
		server.getStore().deleteRow("AppDomainSettings", 90);
		for (int link = 3; link <= 5; link++) {
			server.getStore().deleteRow("ItemSubItem", link);
		}
		home = restart(new Intent(), new ArrayList<String>());
		assertEquals(AmpFragmentActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("IsTopLevel", false));
		AmpFragmentActivity single = launch(home);
		assertEquals("Explore", single.getTitle().toString());
		assertEquals(MenuFragment.class, single.getSupportFragmentManager().findFragmentById(R.id.layout).getClass());

		// use_action_bar false: the legacy tabs. A bool resource can't change per test, so the
		// application context Factory reads it from answers false.
		for (int link = 3; link <= 5; link++) {
			server.getStore().putRow("ItemSubItem", row("Id", link, "ParentId", 1, "ChildId", link, "SortOrder", link - 1, "Path", "/1/"));
		}
		final Context app = LibraryApplication.context;
		final Resources base = app.getResources();
		final Resources noActionBar = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public boolean getBoolean(int id) {
				return id == R.bool.use_action_bar ? false : super.getBoolean(id);
			}
		};
		LibraryApplication.context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return noActionBar;
			}
		};
		try {
			home = restart(new Intent().putExtra("ItemIdToLoad", 4), new ArrayList<String>());
		} finally {
			LibraryApplication.context = app;
		}
		assertEquals(MainLegacyTabsActivity.class.getName(), home.getComponent().getClassName());
		ActivityController<MainLegacyTabsActivity> controller = Robolectric.buildActivity(MainLegacyTabsActivity.class, home).setup();
		MainLegacyTabsActivity legacy = controller.get();
		TabHost tabHost = (TabHost) legacy.findViewById(android.R.id.tabhost);
		// Robolectric's TabHost keeps each tab's indicator as its own child, after the layout.
		StringBuilder tabs = new StringBuilder();
		for (int i = 1; i < tabHost.getChildCount(); i++) {
			TextView title = (TextView) tabHost.getChildAt(i).findViewById(R.id.title);
			tabs.append(i == 1 ? "" : ", ").append(title.getText());
		}
		assertEquals("Explore, Park Map, Schedule, About", tabs.toString());
		// the push deep link picked its tab, once
		assertEquals("4_schedule", tabHost.getCurrentTabTag());
		tabHost.setCurrentTab(0);
		controller.pause().resume();
		assertEquals("2_menu", tabHost.getCurrentTabTag());

		// a weather alert, sent as the alert service sends it, shows over the legacy tabs
		Intent alert = new Intent(WeatherHelper.ACTION_WEATHER_ALERT, Uri.parse("alert:Tornado warning until 6 pm"));
		alert.putExtra(WeatherHelper.EXTRA_PHENOMENA, "Tornado");
		LocalBroadcastManager.getInstance(legacy).sendBroadcast(alert);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Weather alert", shadowOf(shown).getTitle().toString());
		assertEquals("Tornado: Tornado warning until 6 pm", shadowOf(shown).getMessage().toString());
	}

	@Test
	public void pickingADomainOnTheStartMenuSyncsThatDomain() throws Exception {
		StartMenuActivity choice = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
		choice.findViewById(R.id.websiteBtn).performClick();
		Intent site = shadowOf(choice).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(choice.getString(R.string.button_website), site.getDataString());

		choice.findViewById(R.id.choiceBtn2).performClick();
		Intent loading = shadowOf(choice).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		assertTrue(loading.getBooleanExtra("is_sub_loading", false));

		MainActivity main = launch(start(loading, new ArrayList<String>()));
		assertEquals("Explore, Park Map, Schedule, About", tabs(main));
		String requests = server.getRequests().toString();
		assertTrue(requests, requests.contains("GET /eventservice.svc/maxrevisions/app/2,"));
		assertTrue(requests, requests.contains("GET /eventservice.svc/app/2/noneventitems/since/0"));
		assertFalse(requests, requests.contains("/app/1/"));
	}

	@Test
	public void pushDeepLinkOpensItsItemOnceAfterTheStart() throws Exception {
		// An item that is no tab opens over the home screen, which closes.
		Intent push = new Intent().putExtra("ItemIdToLoad", 22);
		Intent home = start(new Intent(LibraryApplication.context, LoadingActivity.class).putExtras(push), new ArrayList<String>());
		assertEquals(22, home.getIntExtra("ItemIdToLoad", 0));
		MainActivity main = launch(home);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Park Info", opened.getStringExtra("Name"));
		assertTrue(main.isFinishing());

		// A tab item selects that tab, and only on the first resume.
		push.putExtra("ItemIdToLoad", 4);
		home = restart(push, new ArrayList<String>());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, home).setup();
		ActionBar bar = controller.get().getSupportActionBar();
		assertEquals("Schedule", bar.getSelectedTab().getText());
		bar.selectTab(bar.getTabAt(0));
		controller.pause().resume();
		assertEquals("Explore", bar.getSelectedTab().getText());
		assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void aRootItemWithoutAScreenOfTheAppGetsNoTabAndPushesStillFindTheirTab() throws Exception {
		server.getStore().putRow("Item", row("Id", 50, "Name", "Tickets", "Content", "http://127.0.0.1/tickets", "ItemType", "Url",
				"ImageId", 0, "ImageUrl", "", "ImageFileName", "", "ImageFolderName", ""));
		server.getStore().putRow("ItemExtraProperties", row("Id", 50, "ItemId", 50, "Key", "externalurl", "Value", "true"));
		server.getStore().putRow("ItemSubItem", row("Id", 50, "ParentId", 1, "ChildId", 50, "SortOrder", 0, "Path", "/1/"));
		Intent home = start(new Intent(LibraryApplication.context, LoadingActivity.class).putExtra("ItemIdToLoad", 5), new ArrayList<String>());
		MainActivity main = launch(home);
		assertEquals("Explore, Park Map, Schedule, About", tabs(main));
		assertEquals("About", main.getSupportActionBar().getSelectedTab().getText());
	}

	/** A new process (statics reset) starting the launcher with the extras of the given intent. */
	private Intent restart(Intent extras, List<String> alerts) throws Exception {
		resetStatics();
		return start(new Intent(LibraryApplication.context, LoadingActivity.class).putExtras(extras), alerts);
	}

	/** Runs the launcher, noting the title of each alert it shows and pressing its positive button. */
	private Intent start(Intent launcher, final List<String> alerts) throws Exception {
		final Activity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (alert != null && alert.isShowing()) {
				alerts.add(String.valueOf(shadowOf(alert).getTitle()));
				alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			next[0] = shadowOf(loading).getNextStartedActivity();
			return next[0] != null;
		});
		return next[0];
	}

	private static String tabs(MainActivity main) {
		ActionBar bar = main.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.append(i == 0 ? "" : ", ").append(bar.getTabAt(i).getText());
		}
		return tabs.toString();
	}

	private static List<String> rowNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
			names.add(name.getText().toString());
		}
		return names;
	}

	static Map<String, Object> row(Object... fields) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < fields.length; i += 2) {
			row.put((String) fields[i], fields[i + 1]);
		}
		return row;
	}
}
