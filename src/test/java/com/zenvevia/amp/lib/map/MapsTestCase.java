/*
 * Helpers the map tests add on top of AmpTestCase. They resend a fix until a condition holds,
 * search a view tree depth first, submit a query through an activity's options menu, and read
 * private fields by reflection.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.view.View;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;

import com.actionbarsherlock.widget.SearchView;
import com.zenvevia.amp.lib.R;

import com.zenvevia.amp.lib.AmpTestCase;

import java.util.concurrent.Callable;

/** Fixes and map and search look-ups shared by the map tests. */
public abstract class MapsTestCase extends AmpTestCase {
	/** Hands the fix again until the condition holds (a listener may still be connecting). */
	protected static void fixUntil(final double lat, final double lon, final Callable<Boolean> condition) throws Exception {
		// Each poll sends the fix again before checking, so a fix sent before a listener was
		// registered is not lost.
		waitFor(() -> {
			fix(lat, lon);
			return condition.call();
		});
	}

	/** The first view of the type in the tree, or null. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View view, Class<T> type) {
		// The root is tested first, then each child subtree in index order, so the first match in
		// layout order wins.
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Submits a query in the search field of the activity's options menu. */
	protected static void search(Activity activity, String query) {
		// A PopupMenu supplies an empty Menu, which the activity fills as it would its options
		// panel.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Passing true submits the query. The tests then observe it as the next started activity.
		find(menu.findItem(R.id.search).getActionView(), SearchView.class).setQuery(query, true);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object target, String name) throws Exception {
		// The search starts at the runtime class and walks up the superclasses, so fields declared
		// in a parent class are found too.
		Class<?> type = target.getClass();
		while (type != null) {
			try {
				java.lang.reflect.Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				// The cast is unchecked, so a wrong type shows up as a ClassCastException where
				// the caller assigns the result.
				return (T) f.get(target);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}
}
