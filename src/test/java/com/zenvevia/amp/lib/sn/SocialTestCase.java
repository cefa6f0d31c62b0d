package com.zenvevia.amp.lib.sn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvevia.amp.lib.AmpTestCase;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Content rows for the social area's tests, put on the server before startApp(). */
public abstract class SocialTestCase extends AmpTestCase {

	/** A row of the given table from alternating field names and values. */
	protected void put(String table, Object... fields) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < fields.length; i += 2) {
			row.put((String) fields[i], fields[i + 1]);
		}
		server.getStore().putRow(table, row);
	}

	/** An item under the parent item (1 = a new root tab). */
	protected void item(int id, String name, String type, int parentId) {
		put("Item", "Id", id, "Name", name, "Content", "", "ItemType", type, "ImageId", 0, "ImageUrl", "", "ImageFileName", "",
				"ImageFolderName", "");
		put("ItemSubItem", "Id", 1000 + id, "ParentId", parentId, "ChildId", id, "SortOrder", 10 + id, "Path", "/1/");
	}

	protected void iep(int itemId, String key, String value) {
		put("ItemExtraProperties", "Id", 1000 + server.getStore().rows("ItemExtraProperties").size(), "ItemId", itemId, "Key", key, "Value", value);
	}

	protected void setting(String name, String value) {
		put("AppDomainSettings", "Id", 1000 + server.getStore().rows("AppDomainSettings").size(), "Name", name, "Value", value);
	}

	/** Like waitFor, and lets the main looper's clock run on, so delayed posts and timers come due. */
	protected static void waitWithClock(final Callable<Boolean> condition) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return condition.call();
			}
		});
	}

	/** What the survey, form, sponsor and member endpoints have received, as JSON. */
	protected String received() throws Exception {
		InputStream in = new URL(server.getBaseUrl() + "social/received").openStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
