/*
 * Runs the startup sync through startApp against the server field and checks the result in the
 * local database and the managers. A first launch requests every table from revision 0. A later
 * launch, after server-side edits, asks only for changed tables from the highest revision it
 * holds, and applies both updates and deletions. With the server stopped, the loading screen
 * records an error yet still opens MainActivity over the content it kept. resetStatics runs
 * between launches, so each launch starts afresh over the same database.
 */
package com.zenvevia.amp.lib.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.zenvevia.amp.lib.AmpTestCase;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The startup sync as the launcher runs it, against the content-server replacement. */
public class SyncJobsTest extends AmpTestCase {

	/** The requests the server got since the given count. */
	private List<String> requestsSince(int count) {
		// subList is a view over the server's growing list, so it is copied to fix the result.
		return new ArrayList<String>(server.getRequests().subList(count, server.getRequests().size()));
	}

	@Test
	public void firstLaunchSyncsEveryTable() throws Exception {
		Intent home = startApp();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		String requests = server.getRequests().toString();
		// Every path is requested "since/0", the mark of a table that has no stored revision yet.
		for (String path : new String[] { "appdomainsettings", "images", "keywords", "locations", "locationlookup",
				"noneventitems", "noneventitemextraproperties", "noneventitemlocations", "noneventitemkeywords",
				"noneventitemrelationships", "surveys/answers", "surveys/questions", "events" }) {
			assertTrue(path, requests.contains("/" + path + "/since/0"));
		}
		List<String> roots = new ArrayList<String>();
		for (Item item : ItemManager.getRootItems()) {
			roots.add(item.getName());
		}
		assertEquals("[Explore, Park Map, Schedule, About]", roots.toString());
		assertEquals("Park Info", ItemManager.getItemForId(22).getName());
		assertEquals("Loading Wild Adventures...", LibraryApplication.getAppDomainSetting("SyncText"));
		assertEquals(30, LibraryApplication.getAppDomainSettingInt("numDaysInFuture", -1));
	}

	@Test
	public void laterSyncFetchesOnlyNewerRevisions() throws Exception {
		startApp();
		// Item 23 has a keyword before the edits, so finding none later proves that deleting
		// ItemKeywords row 1 took effect.
		assertEquals("[Rides]", ItemManager.getKeywordsForItem(23).toString());
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", 22L);
		row.put("Name", "Park Hours");
		// A row with an existing Id replaces item 22's name on the server, and deleteRow removes
		// item 21.
		server.getStore().putRow("Item", row);
		server.getStore().deleteRow("Item", 21);
		// tables whose revision (ItemLocation) or id (ItemKeywords) go by other names
		Map<String, Object> location = new LinkedHashMap<String, Object>();
		location.put("Id", 1L);
		location.put("LocationId", 31L);
		server.getStore().putRow("ItemLocation", location);
		server.getStore().deleteRow("ItemKeywords", 1);
		// Marks where the second launch's requests begin in the server's list.
		int before = server.getRequests().size();

		resetStatics();
		startApp();
		List<String> second = requestsSince(before);
		assertEquals("Park Hours", ItemManager.getItemForId(22).getName());
		assertNull(ItemManager.getItemForId(21));
		assertNotNull(ItemManager.getItemForId(23));
		assertTrue(ItemManager.getKeywordsForItem(23).isEmpty());
		Cursor c = DatabaseManager.getMainDatabase().rawQuery("SELECT LocationId FROM ItemLocation WHERE _id=1");
		assertTrue(c.moveToFirst());
		assertEquals(31, c.getInt(0));
		c.close();
		// each asks from the highest revision it holds of non-event rows
		assertTrue(second.toString(), second.contains("GET /eventservice.svc/app/1/noneventitems/since/10"));
		assertTrue(second.toString(), second.contains("GET /eventservice.svc/app/1/noneventitemlocations/since/1"));
		assertTrue(second.toString(), second.contains("GET /eventservice.svc/app/1/noneventitemkeywords/since/1"));
		for (String request : second) {
			// Tables the test left unchanged must not be requested at all on the second launch.
			assertFalse(request, request.matches(".*/(appdomainsettings|keywords|locations|noneventitemrelationships|noneventitemextraproperties)/since/.*"));
		}
	}

	@Test
	public void offlineSyncReportsErrorAndKeepsContent() throws Exception {
		startApp();
		server.stop();
		resetStatics();
		// With the server stopped, LoadingActivity is built directly, and the test polls until it
		// starts its next screen.
		final LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		final Intent[] home = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				home[0] = shadowOf(loading).getNextStartedActivity();
				return home[0] != null;
			}
		});
		assertTrue(loading.hadError());
		assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
		assertEquals(4, ItemManager.getRootItems().size());
		assertEquals("Loading Wild Adventures...", LibraryApplication.getAppDomainSetting("SyncText"));
	}
}
