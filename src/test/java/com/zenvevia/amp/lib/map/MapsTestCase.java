package com.zenvevia.amp.lib.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;

import com.actionbarsherlock.widget.SearchView;
import com.zenvevia.amp.lib.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import com.zenvevia.amp.lib.AmpTestCase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Rows for the map tests, put on the content server before the app starts. */
public abstract class MapsTestCase extends AmpTestCase {
	private int nextId = 1000;

	protected static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put((String) pairs[i], pairs[i + 1]);
		}
		return row;
	}

	/** An item under the parent (whose path is parentPath, e.g. "/1/"). */
	protected void item(int id, String name, String type, int parentId, String parentPath) {
		server.getStore().putRow("Item", row("Id", id, "Name", name, "Content", "", "ItemType", type, "ImageId", 0,
				"ImageUrl", "", "ImageFileName", "", "ImageFolderName", ""));
		server.getStore().putRow("ItemSubItem", row("Id", nextId++, "ParentId", parentId, "ChildId", id, "SortOrder", id, "Path", parentPath));
	}

	protected void iep(int itemId, String key, Object value) {
		server.getStore().putRow("ItemExtraProperties", row("Id", nextId++, "ItemId", itemId, "Key", key, "Value", String.valueOf(value)));
	}

	/** A Location item under the map, at lat/lon. */
	protected void location(int id, String name, int mapId, String mapPath, double lat, double lon) {
		item(id, name, "Location", mapId, mapPath);
		server.getStore().putRow("Location", row("Id", nextId++, "ItemId", id, "Latitude", lat, "Longitude", lon));
	}

	/** A w x h image of one colour in the server's pages/, served at pages/name; its URL. */
	protected String image(String name, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		FileOutputStream out = new FileOutputStream(new File(new File(content, "pages"), name));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return server.getBaseUrl() + "pages/" + name;
	}

	/** Turns GPS on and hands the platform a fix, as the device would. */
	protected static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	/** Hands the fix again until the condition holds (a listener may still be connecting). */
	protected static void fixUntil(final double lat, final double lon, final Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			fix(lat, lon);
			return condition.call();
		});
	}

	/** The first view of the type in the tree, or null. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View view, Class<T> type) {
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

	/** The map stand-in inside the activity's views, or null. */
	protected static GoogleMap findMap(View view) {
		if (view instanceof MapView) {
			return ((MapView) view).getMap();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GoogleMap map = findMap(((ViewGroup) view).getChildAt(i));
				if (map != null) {
					return map;
				}
			}
		}
		return null;
	}

	protected static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		return null;
	}

	/** Submits a query in the search field of the activity's options menu. */
	protected static void search(Activity activity, String query) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		find(menu.findItem(R.id.search).getActionView(), SearchView.class).setQuery(query, true);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object target, String name) throws Exception {
		Class<?> type = target.getClass();
		while (type != null) {
			try {
				java.lang.reflect.Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(target);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}
}
