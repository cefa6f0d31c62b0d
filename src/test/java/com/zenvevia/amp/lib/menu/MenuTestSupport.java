package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvevia.amp.lib.AmpTestCase;
import com.zenvevia.amp.lib.Factory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Rows for the content server and view look-ups shared by the menu and content tests. */
public abstract class MenuTestSupport extends AmpTestCase {
	private int nextId = 1000;

	/** Adds an item; a parent above 0 makes it that item's child (parent 1 = a new tab). Returns the ItemSubItem id. */
	protected int item(int id, String name, String type, String content, int parent) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", id);
		row.put("Name", name);
		row.put("Content", content);
		row.put("ItemType", type);
		row.put("ImageId", 0);
		row.put("ImageUrl", "");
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
			return nextId - 1;
		}
		return 0;
	}

	protected void keyword(int keywordId, String keyword, int... itemIds) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", keywordId);
		row.put("Keyword", keyword);
		server.getStore().putRow("Keywords", row);
		for (int itemId : itemIds) {
			Map<String, Object> link = new LinkedHashMap<String, Object>();
			link.put("ID", nextId++);
			link.put("ItemID", itemId);
			link.put("KeywordID", keywordId);
			server.getStore().putRow("ItemKeywords", link);
		}
	}

	/** Writes a small PNG into the content's pages/ folder and returns its URL on the server. */
	protected String png(String name, int rgb) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				image.setRGB(x, y, rgb);
		java.io.File pages = new java.io.File(content, "pages");
		pages.mkdirs();
		javax.imageio.ImageIO.write(image, "png", new java.io.File(pages, name));
		return server.getBaseUrl() + "pages/" + name;
	}

	/** Writes a text file into the content's pages/ folder and returns its URL on the server. */
	protected String page(String name, String text) throws Exception {
		java.io.File pages = new java.io.File(content, "pages");
		pages.mkdirs();
		java.nio.file.Files.write(new java.io.File(pages, name).toPath(), text.getBytes("UTF-8"));
		return server.getBaseUrl() + "pages/" + name;
	}

	/** Lays the window out on a phone-sized screen, as a frame would. */
	protected static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The options menu as the window builds it: created, then prepared. */
	protected static android.view.Menu optionsMenu(Activity activity) {
		android.view.Menu menu;
		try {
			menu = (android.view.Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
					.getConstructor(android.content.Context.class).newInstance(activity);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks the option with this id from a freshly built options menu. */
	protected static void clickOption(Activity activity, int id) {
		android.view.Menu menu = optionsMenu(activity);
		android.view.MenuItem item = menu.findItem(id);
		if (item == null) {
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < menu.size(); i++)
				all.append(menu.getItem(i).getItemId()).append('=').append(menu.getItem(i).getTitle()).append(' ');
			throw new AssertionError("no option " + id + " among " + all);
		}
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** The view that takes the tap: the first one, depth first, with a click listener. */
	protected static View clickable(View view) {
		if (view.hasOnClickListeners())
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickable(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	protected static View button(ViewGroup bar, String label) {
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (texts(bar.getChildAt(i)).contains(label))
				return clickable(bar.getChildAt(i));
		}
		throw new AssertionError("no " + label + " button in " + texts(bar));
	}
	/** Waits for the activity to start another one and returns that intent. */
	protected static Intent nextStarted(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/** Clicks the list row at the adapter position (headers included) as a tap would. */
	protected static void clickRow(android.widget.AbsListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	protected void iep(int itemId, String key, String value) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Id", nextId++);
		row.put("ItemId", itemId);
		row.put("Key", key);
		row.put("Value", value);
		server.getStore().putRow("ItemExtraProperties", row);
	}

	protected Intent intentFor(int id) {
		return Factory.getNavigationManager().getIntentForItemId(id);
	}

	/** The texts of the TextViews under the view, in layout order, visible ones only. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), out);
		}
	}

	/** The names shown by the list's rows (header and footer views left out). */
	protected static List<String> rowNames(android.widget.AbsListView list) {
		List<String> out = new ArrayList<String>();
		android.widget.ListAdapter adapter = list.getAdapter();
		int headers = 0, footers = 0;
		if (adapter instanceof android.widget.HeaderViewListAdapter) {
			headers = ((android.widget.HeaderViewListAdapter) adapter).getHeadersCount();
			footers = ((android.widget.HeaderViewListAdapter) adapter).getFootersCount();
		}
		for (int i = headers; i < adapter.getCount() - footers; i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(com.zenvevia.amp.lib.R.id.name);
			out.add(name == null ? String.join(" | ", texts(row)) : name.getText().toString());
		}
		return out;
	}

	protected static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	protected static void waitForText(final Activity activity, final String text) throws Exception {
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return texts(activity).contains(text);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("\"" + text + "\" not shown; shown: " + texts(activity));
		}
	}
}
