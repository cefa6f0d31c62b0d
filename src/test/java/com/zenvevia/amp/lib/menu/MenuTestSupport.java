/*
 * Helpers the menu tests share. Some seed the test content: keyword rows and text files served
 * from pages/. Others drive Android views the way a device would: a fixed-size layout, options
 * menus built and picked, and taps on list rows or on nested clickable views. The rest read shown
 * text back. After each layout the main looper is idled, so work posted by the views runs before
 * the checks.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.AmpTestCase;
import com.zenvevia.amp.lib.Factory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Rows for the content server and view look-ups shared by the menu and content tests. */
public abstract class MenuTestSupport extends AmpTestCase {
	/**
	 * JUnit makes a new instance per test, so link ids restart at 1000 in each test and never
	 * repeat within one.
	 */
	private int nextId = 1000;

	/**
	 * Writes one Keywords row, then one ItemKeywords link per item id; with no item ids the
	 * keyword exists but tags nothing.
	 */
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

	/** Writes a text file into the content's pages/ folder and returns its URL on the server. */
	protected String page(String name, String text) throws Exception {
		java.io.File pages = new java.io.File(content, "pages");
		// mkdirs leaves an existing folder alone, and Files.write replaces a file of the same
		// name, so a page can be rewritten.
		pages.mkdirs();
		java.nio.file.Files.write(new java.io.File(pages, name).toPath(), text.getBytes("UTF-8"));
		return server.getBaseUrl() + "pages/" + name;
	}

	/** Lays the window out on a phone-sized screen, as a frame would. */
	protected static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The window is measured at exactly 480 by 800 px, then placed at the origin with that
		// size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		// Idling runs whatever the views posted while being laid out.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The options menu as the window builds it: created, then prepared. */
	protected static android.view.Menu optionsMenu(Activity activity) {
		android.view.Menu menu;
		try {
			// MenuBuilder is a hidden platform class, so it is reached by name; any reflection
			// failure becomes an AssertionError that fails the test.
			menu = (android.view.Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
					.getConstructor(android.content.Context.class).newInstance(activity);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		// Prepare follows create, as in the window's own order, so options set up only in prepare
		// are present too.
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks the option with this id from a freshly built options menu. */
	protected static void clickOption(Activity activity, int id) {
		android.view.Menu menu = optionsMenu(activity);
		android.view.MenuItem item = menu.findItem(id);
		// A missing id fails with every id=title pair in the menu, which shows what was offered
		// instead.
		if (item == null) {
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < menu.size(); i++)
				all.append(menu.getItem(i).getItemId()).append('=').append(menu.getItem(i).getTitle()).append(' ');
			throw new AssertionError("no option " + id + " among " + all);
		}
		// Selection goes through the panel callback, the same entry point a picked option reaches.
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
	}

	/** The view that takes the tap: the first one, depth first, with a click listener. */
	protected static View clickable(View view) {
		// The view itself wins if it has a listener; otherwise children are searched depth first,
		// and null means nothing in the subtree takes taps.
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
			// The first child whose shown texts include the label is chosen; its clickable
			// descendant may be null if nothing in it has a listener.
			if (texts(bar.getChildAt(i)).contains(label))
				return clickable(bar.getChildAt(i));
		}
		throw new AssertionError("no " + label + " button in " + texts(bar));
	}

	/** Clicks the list row at the adapter position (headers included) as a tap would. */
	protected static void clickRow(android.widget.AbsListView list, int position) {
		// The row view is built fresh by the adapter, and its id comes from the adapter, so the
		// position must count header rows.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	protected Intent intentFor(int id) {
		return Factory.getNavigationManager().getIntentForItemId(id);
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
			// A failed wait is rethrown with every shown text, which makes the miss readable.
			throw new AssertionError("\"" + text + "\" not shown; shown: " + texts(activity));
		}
	}
}
