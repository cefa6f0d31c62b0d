package com.zenvevia.amp.lib.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import com.zenvevia.amp.lib.AmpTestCase;
import com.zenvevia.amp.lib.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Rows for the content server and list look-ups shared by the base screen tests. */
public abstract class BaseUiTestCase extends AmpTestCase {
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
	private int nextId = 2000;

	/** Adds an item; a parent above 0 makes it that item's child (parent 1 = a new root item). */
	protected void item(int id, String name, String type, String content, int parent) {
		item(id, name, type, content, parent, "");
	}

	protected void item(int id, String name, String type, String content, int parent, String imageUrl) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", id);
		row.put("Name", name);
		row.put("Content", content);
		row.put("ItemType", type);
		row.put("ImageId", 0);
		row.put("ImageUrl", imageUrl);
		row.put("ImageFileName", "");
		row.put("ImageFolderName", "");
		server.getStore().putRow("Item", row);
		if (parent > 0) {
			Map<String, Object> link = new LinkedHashMap<String, Object>();
			link.put("Id", nextId);
			link.put("ParentId", parent);
			link.put("ChildId", id);
			link.put("SortOrder", nextId++);
			link.put("Path", "/");
			server.getStore().putRow("ItemSubItem", link);
		}
	}

	protected void iep(int itemId, String key, String value) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", nextId++);
		row.put("ItemId", itemId);
		row.put("Key", key);
		row.put("Value", value);
		server.getStore().putRow("ItemExtraProperties", row);
	}

	protected void setting(String name, String value) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", nextId++);
		row.put("Name", name);
		row.put("Value", value);
		server.getStore().putRow("AppDomainSettings", row);
	}

	/** Puts a small PNG under the content's pages/ and returns its URL on the server. */
	protected String png(String name) throws IOException {
		File pages = new File(content, "pages");
		pages.mkdirs();
		Files.write(new File(pages, name).toPath(), Base64.getDecoder().decode(PNG));
		return server.getBaseUrl() + "pages/" + name;
	}

	/** How many requests the server got whose path contains the text. */
	protected int requests(String text) {
		int count = 0;
		for (String request : server.getRequests()) {
			if (request.contains(text))
				count++;
		}
		return count;
	}

	/** Forgets the activities started so far (Robolectric keeps one queue for the whole app). */
	protected static void forgetStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** The texts of the list's rows, in order. */
	protected static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			out.add(name == null ? "" : name.getText().toString());
		}
		return out;
	}

	protected static int indexOf(ListView list, String text) {
		return rows(list).indexOf(text);
	}

	protected static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** The visible texts under a view. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				out.addAll(texts(group.getChildAt(i)));
		}
		return out;
	}
}
