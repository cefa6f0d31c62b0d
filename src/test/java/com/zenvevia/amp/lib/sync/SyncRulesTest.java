/*
 * Checks the bookkeeping the sync relies on. Each table's highest revision is kept in
 * MaxRevisionNumbers, so later launches skip tables that have not changed. Events are pulled only
 * within a future window, and past events are purged. Item extra properties are found whatever the
 * case of the key. A SyncCallableService holding only the message download still finishes,
 * reporting 0. relaunch resets statics and starts the app again, returning only that launch's
 * requests. storedRevisions reads MaxRevisionNumbers into a map.
 */
package com.zenvevia.amp.lib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvevia.amp.lib.AmpTestCase;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.messaging.DownloadMessagesCallable;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import roboguice.RoboGuice;

/** The rules the startup sync rests on: revision bookkeeping, the event window, extra-property lookup. */
public class SyncRulesTest extends AmpTestCase {

	/**
	 * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The requests of one more launch, as a new process would make it. */
	private List<String> relaunch() throws Exception {
		// Counts the requests first, so the returned list holds only this launch's requests.
		int before = server.getRequests().size();
		resetStatics();
		startApp();
		return new ArrayList<String>(server.getRequests().subList(before, server.getRequests().size()));
	}

	private static Map<String, Integer> storedRevisions() {
		Map<String, Integer> revisions = new HashMap<String, Integer>();
		// A table with no row here is missing from the map, so get returns null, as the events
		// check relies on.
		Cursor c = DatabaseManager.getMainDatabase().rawQuery("SELECT TableName, MaxRevision FROM MaxRevisionNumbers");
		while (c.moveToNext()) {
			revisions.put(c.getString(0), c.getInt(1));
		}
		c.close();
		return revisions;
	}

	@Test
	public void serverRevisionsAreKeptSoUnchangedTablesStopBeingFetched() throws Exception {
		// an event two days ahead: item revision 14 and event revision 4, the highest of their tables
		putEvent(61, System.currentTimeMillis() + 2 * DAY);
		startApp();
		Map<String, Integer> stored = storedRevisions();
		assertEquals(Integer.valueOf(10), stored.get("noneventitems"));
		assertEquals(Integer.valueOf(6), stored.get("appdomainsettings"));
		assertEquals(Integer.valueOf(0), stored.get("images"));
		// the first launch fetches events only through the future window, which records nothing
		assertNull(stored.get("events"));

		List<String> second = relaunch();
		assertFalse(second.toString(), second.toString().contains("/noneventitems/"));
		// The second launch asks for eventitems from 14, the highest item revision. The "?" shows
		// query parameters follow.
		assertTrue(second.toString(), second.toString().contains("/eventitems/since/14?"));
		assertEquals(Integer.valueOf(4), storedRevisions().get("events"));
		assertEquals(Integer.valueOf(14), storedRevisions().get("eventitems"));

		// now only the always-synced sponsor tables and the future-event window (from revision 0) are asked for
		for (String request : relaunch()) {
			assertTrue(request, request.contains("/maxrevisions/") || request.contains("/sponsorservice.svc/")
					|| request.contains("/since/0?startDate="));
		}
	}

	/**
	 * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * key that is not a String throws ClassCastException.
	 */
	private Map<String, Object> row(Object... fields) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < fields.length; i += 2) {
			row.put((String) fields[i], fields[i + 1]);
		}
		return row;
	}

	/**
	 * The item and its event share one id. Times are written as "/Date(ms-0500)/" and the event
	 * lasts one hour: a start of 1000 gives an end of "/Date(3601000-0500)/".
	 */
	private void putEvent(int itemId, long start) {
		server.getStore().putRow("Item", row("Id", itemId, "Name", "Event " + itemId, "ItemType", "Event"));
		server.getStore().putRow("Event", row("Id", itemId, "ItemId", itemId, "StartTimeWithOffsetDateTime",
				"/Date(" + start + "-0500)/", "EndTimeWithOffsetDateTime", "/Date(" + (start + 3600000) + "-0500)/"));
	}

	@Test
	public void eventsOutsideTheWindowStayOnTheServerAndOldEventsArePurged() throws Exception {
		long now = System.currentTimeMillis();
		// An event 2 days ahead is expected locally; one 45 days ahead is expected to stay on the
		// server.
		putEvent(61, now + 2 * DAY);
		putEvent(62, now + 45 * DAY);
		startApp();
		assertNotNull(ItemManager.getItemForId(61));
		assertNull(ItemManager.getItemForId(62));

		// A local event for item 61 that ended 10 days ago, with id 99. After relaunch only event
		// 61 may remain.
		ContentValues old = new ContentValues();
		old.put("_id", 99);
		old.put("ItemId", 61);
		old.put("StartTimeWithOffsetDateTime", "/Date(" + (now - 10 * DAY) + "-0500)/");
		old.put("EndTimeWithOffsetDateTime", "/Date(" + (now - 10 * DAY + 3600000) + "-0500)/");
		DatabaseManager.getMainDatabase().insertOrUpdate("Event", old);

		relaunch();
		Cursor c = DatabaseManager.getMainDatabase().rawQuery("SELECT _id FROM Event ORDER BY _id");
		List<Integer> events = new ArrayList<Integer>();
		while (c.moveToNext()) {
			events.add(c.getInt(0));
		}
		c.close();
		assertTrue(events.toString(), events.contains(61));
		assertFalse(events.toString(), events.contains(62) || events.contains(99));
	}

	@Test
	public void extraPropertiesAreFoundWhateverTheCaseOfTheKey() throws Exception {
		// The rows are written straight into the database with no sync. The key is stored as
		// "BannerAdUnitId", and all four lookups, in other cases, must find it.
		DatabaseService db = DatabaseManager.getMainDatabase();
		ContentValues item = new ContentValues();
		item.put("_id", 70);
		item.put("Name", "Rides");
		item.put("ItemType", "Page");
		db.insertOrUpdate("Item", item);
		ContentValues property = new ContentValues();
		property.put("_id", 1);
		property.put("ItemId", 70);
		property.put("Key", "BannerAdUnitId");
		property.put("Value", "/1234/rides");
		db.insertOrUpdate("ItemExtraProperties", property);

		assertEquals("/1234/rides", ItemManager.getItemForId(70).getItemExtraProperty("banneradunitid"));
		assertEquals("/1234/rides", ItemManager.getItemForId(70).getItemExtraProperty("BANNERADUNITID"));
		assertEquals("/1234/rides", db.getItemExtraProperty(70, "bannerAdUnitID"));
		assertEquals("/1234/rides", ItemManager.getItemExtraProperties("bannerAdUnitID").get(70));
	}

	@Test
	public void aQueueWithOnlyTheMessageDownloadFinishes() throws Exception {
		// The service and the callable come from the RoboGuice injector, so they are built the way
		// the app builds them.
		SyncCallableService service = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(SyncCallableService.class);
		service.addCallable(RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(DownloadMessagesCallable.class));
		final List<Integer> progress = new ArrayList<Integer>();
		service.startSync(new SyncCallableService.CallableDelegate() {
			public void updateProgress(int numberOfTables) {
				progress.add(numberOfTables);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isEmpty();
			}
		});
		// Exactly one progress call, reporting 0.
		assertEquals("[0]", progress.toString());
	}
}
