/*
 * Checks topic subscriptions from the first start onward. putTopics stores three topics under the
 * subscription manager, then startApp and runRegistration bring up the picker and register the
 * device with the test server. received("schedule") shows what the server holds for that device.
 * Picks made with tapRow are read back with topicRows, which handles rows with a switch or a check
 * box, so one reader serves the picker and both filter screens. Each pick is then checked against
 * the server, the user database, the topic calendar's marked days and the topic feed's rows.
 */
package com.zenvevia.amp.lib.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.messaging.MessageReceiver;
import com.zenvevia.amp.lib.subscriptions.FilterEventsActivity;
import com.zenvevia.amp.lib.subscriptions.FilterRSSActivity;
import com.zenvevia.amp.lib.subscriptions.SubscribeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

public class SubscriptionsTest extends ScheduleTestCase {

	/**
	 * Each topic's id is this prefix plus its lower-case name, so Sports gives the prefix followed
	 * by "sports".
	 */
	static final String TOPIC_ID = "arn:aws:sns:us-east-1:1:amp-messaging-1-customtopics-";

	/** Topics under item 70 (the app's subscription manager): News (optional, auto), Alerts (required), Sports (optional). */
	protected void putTopics() {
		putRow("AppDomainSettings", "Id", 20, "Name", "primarysubscriptionmanagementitemid", "Value", "70");
		item(70, "Topics", "subscriptionmanager", "<p>Topics</p>", 2, 10, "/1/2/");
		String[][] topics = { { "News", "optional", "true" }, { "Alerts", "required", "false" }, { "Sports", "optional", "false" } };
		for (int i = 0; i < topics.length; i++) {
			// The topics get ids 71, 72 and 73 and orders 1 to 3 under item 70. Only News has
			// autosubscribe set to true.
			int id = 71 + i;
			item(id, topics[i][0], "Topic", "<p>" + topics[i][0] + "</p>", 70, i + 1, "/1/70/");
			iep(id, "subscriptiontype", topics[i][1]);
			iep(id, "autosubscribe", topics[i][2]);
			iep(id, "messagingtopicid-gcm", TOPIC_ID + topics[i][0].toLowerCase());
		}
	}

	/** "Name" or "Name [x]" when the row's switch or box is on. */
	protected static List<String> topicRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Prefers the switch and falls back to the check box when the row has no switch.
			CompoundButton on = (CompoundButton) (row.findViewById(R.id.sw) != null ? row.findViewById(R.id.sw) : row.findViewById(R.id.cb_topic));
			rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + (on.isChecked() ? " [x]" : ""));
		}
		return rows;
	}

	protected static void tapRow(ListView list, int position) {
		// Builds a fresh row with no convert view and clicks its rl_row. topicRows builds fresh
		// rows again, so a click is only seen if it changes what the adapter reads.
		list.getAdapter().getView(position, null, list).findViewById(R.id.rl_row).performClick();
	}

	@Test
	public void pickedTopicsAreSubscribedOnTheServerAndFilterTheCalendarAndFeeds() throws Exception {
		putTopics();
		// Calendars 76 and 77 and feeds 75 and 74 sit under the Sports (73) and News (71) topics.
		// Items 78 and 79 show them by subscription.
		item(76, "Sports Calendar", "Schedule", "<p>Sports Calendar</p>", 73, 1, "/1/73/");
		item(77, "News Calendar", "Schedule", "<p>News Calendar</p>", 71, 1, "/1/71/");
		item(78, "My Events", "subscriptionschedule", "<p>My Events</p>", 2, 11, "/1/2/");
		item(74, "News Feed", "RSS", "<p>News Feed</p>", 71, 2, "/1/71/");
		item(75, "Sports Feed", "RSS", "<p>Sports Feed</p>", 73, 2, "/1/73/");
		item(79, "My Feeds", "subscriptionrssfeed", "<p>My Feeds</p>", 2, 12, "/1/2/");
		post("rss/app/1/rss/feeds/74", "{\"Title\":\"Election results\",\"Link\":\"http://127.0.0.1/1\",\"Description\":\"Counted\"}");
		post("rss/app/1/rss/feeds/75", "{\"Title\":\"Home team wins\",\"Link\":\"http://127.0.0.1/2\",\"Description\":\"3-1\"}");
		// Same rule as in the calendar test: first keeps both event days inside this month, so the
		// topic calendar can mark them.
		int first = day(2).get(java.util.Calendar.MONTH) == day(0).get(java.util.Calendar.MONTH) ? 1 : -2;
		// Event 1 belongs to the News calendar (77) and event 2 to the Sports calendar (76).
		putEvent(1, 41, 32, 77, first, 10);
		putEvent(2, 42, 31, 76, first + 1, 19);

		// first start: the launcher opens the topic picker
		Intent picker = startApp();
		assertEquals(SubscribeActivity.class.getName(), picker.getComponent().getClassName());
		runRegistration();
		String device = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.c2dm", 0).getString("DeviceId", null);
		// The schedule record the server received must carry the device id that registration
		// stored. That record's text is the failure message.
		assertTrue(received("schedule"), received("schedule").contains("\"UDID\":\"" + device + "\""));

		// optional topics are listed, the auto-subscribed one preselected
		Activity subscribe = launch(picker);
		ListView list = shownList(subscribe);
		// Alerts is required and is not listed, so row 1 is Sports.
		assertEquals(Arrays.asList("News [x]", "Sports"), topicRows(list));
		tapRow(list, 1);
		assertEquals(Arrays.asList("News [x]", "Sports [x]"), topicRows(list));
		// Holds once the server's record for the device includes the Sports topic id.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return received("schedule").contains(TOPIC_ID + "sports");
			}
		});

		// the topic calendar marks the days of the filtered topics' events
		Activity calendar = launch(Factory.getNavigationManager().getIntentForItemId(78));
		// Both days are marked, because News and Sports are both subscribed and both pass the
		// filter.
		assertEquals(Arrays.asList(dayOfMonth(first), dayOfMonth(first + 1)), markedDays(calendar));
		// the event filter lists the subscribed topics with events; unchecking one hides its days
		Activity filter = launch(new Intent(calendar, FilterEventsActivity.class));
		ListView filters = shownList(filter);
		assertEquals(Arrays.asList("News [x]", "Sports [x]"), topicRows(filters));
		tapRow(filters, 1);
		assertFalse(topicRows(filters).contains("Sports [x]"));
		// After Sports is unchecked, a fresh launch of item 78 marks only the day of the News
		// event.
		assertEquals(Arrays.asList(dayOfMonth(first)), markedDays(launch(Factory.getNavigationManager().getIntentForItemId(78))));

		// the topic news feed holds the entries of the filtered topics' feeds; the feed filter narrows it
		final Activity feeds = launch(Factory.getNavigationManager().getIntentForItemId(79));
		// Both posted entries show, one from each topic's feed.
		assertEquals(Arrays.asList("Election results", "Home team wins"), feedRows(feeds, 2));
		clickOption(feeds, R.id.menuitem_filter_rss);
		Intent filterRss = shadowOf(feeds).getNextStartedActivity();
		assertEquals(FilterRSSActivity.class.getName(), filterRss.getComponent().getClassName());
		Activity rssFilter = launch(filterRss);
		ListView rssFilters = shownList(rssFilter);
		assertEquals(Arrays.asList("News [x]", "Sports [x]"), topicRows(rssFilters));
		tapRow(rssFilters, 1);
		// Hands an OK result from the filter back to the feed screen, after which its list drops
		// to the News entry alone.
		shadowOf(feeds).receiveResult(filterRss, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("Election results"), feedRows(feeds, 1));
	}

	private static List<String> feedRows(final Activity feeds, final int count) throws Exception {
		// Waits on the row count, not just the adapter, so a list still showing the earlier rows
		// does not pass.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ListView list = (ListView) feeds.findViewById(android.R.id.content).findViewById(android.R.id.list);
				return list != null && list.getAdapter() != null && rows(list).size() == count;
			}
		});
		return rows((ListView) feeds.findViewById(android.R.id.content).findViewById(android.R.id.list));
	}

	private static void clickOption(Activity activity, int id) {
		// Builds the options menu through the window panel callbacks in the order create, prepare,
		// select, so the screen's own menu code runs on a RoboMenu.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/** The days of this month the calendar marks as having events. */
	protected static int dayOfMonth(int fromToday) {
		// Example: with first set to 1 on the 10th, dayOfMonth(first) is 11.
		return day(fromToday).get(java.util.Calendar.DAY_OF_MONTH);
	}

	/**
	 * Waits until the grid has an adapter and ll_sched holds a list. Returns, in grid order, the
	 * day numbers of in-month cells that end in a bullet.
	 */
	protected static List<Integer> markedDays(final Activity calendar) throws Exception {
		final android.widget.GridView grid = (android.widget.GridView) calendar.findViewById(R.id.monthGridview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && calendar.findViewById(R.id.ll_sched).findViewById(android.R.id.list) != null;
			}
		});
		List<Integer> marked = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			java.util.Calendar c = ((CalendarEventStatus) grid.getAdapter().getItem(i)).getCalendar();
			String cell = ((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString();
			if (c.get(java.util.Calendar.MONTH) == day(0).get(java.util.Calendar.MONTH) && cell.endsWith("\u2022")) {
				marked.add(c.get(java.util.Calendar.DAY_OF_MONTH));
			}
		}
		return marked;
	}

	private static int storedMessages(String topicArn) {
		DatabaseService db = DatabaseManager.getUserDatabase();
		// COUNT(*) always yields one row, so moveToFirst finds it; the cursor is closed before the
		// count is returned.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM Message WHERE TopicArn = ?", topicArn);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	@Test
	public void aFirstStartWithNoTopicToPickOpensTheFirstScreen() throws Exception {
		putRow("AppDomainSettings", "Id", 20, "Name", "primarysubscriptionmanagementitemid", "Value", "70");
		item(70, "Topics", "subscriptionmanager", "<p>Topics</p>", 2, 10, "/1/2/");
		item(72, "Alerts", "Topic", "<p>Alerts</p>", 70, 1, "/1/70/");
		iep(72, "subscriptiontype", "required");
		iep(72, "messagingtopicid-gcm", TOPIC_ID + "alerts");
		// The only topic is required and so is never offered, which leaves nothing to pick:
		// startApp's intent names MainActivity, not the picker.
		assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
	}

	@Test
	public void subscribingFetchesTheTopicsHistoryAndUnsubscribingDropsIt() throws Exception {
		putTopics();
		// A Sports message is on the server before the device subscribes, so it can only reach the
		// user database as fetched history.
		post("messaging/api/send", "{\"Message\":\"Match moved to Sunday\",\"NavigatePath\":\"/1/2/\",\"MessagingTopicId\":\"" + TOPIC_ID + "sports\"}");
		Intent picker = startApp();
		runRegistration();
		final ListView list = shownList(launch(picker));

		tapRow(list, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Subscribing is complete once the server lists Sports for the device and one
				// stored message carries its topic id.
				return received("schedule").contains(TOPIC_ID + "sports") && storedMessages(TOPIC_ID + "sports") == 1;
			}
		});
		// A second tap on the same row unchecks Sports.
		tapRow(list, 1);
		assertEquals(Arrays.asList("News [x]", "Sports"), topicRows(list));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Unsubscribing must both drop Sports from the server record and remove its stored
				// message.
				return !received("schedule").contains(TOPIC_ID + "sports") && storedMessages(TOPIC_ID + "sports") == 0;
			}
		});
	}
}
