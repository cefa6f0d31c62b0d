/*
 * Every read locks the main database, runs its query (plus one per row in some cases), and unlocks
 * in finally. A location query is LOCATION_COLUMNS plus a WHERE clause built from UNDER_ITEM and
 * WITH_KEYWORD. underItemArgs and keywordWhere supply their placeholders in order, and every
 * result gets its keywords attached. Slider categories are built in two passes. First a map's
 * children are read under the lock; then their pins and button images load after it is released.
 * Their locations are filled either all at once or for the visible bounds by populateLocations.
 */
package com.zenvevia.amp.lib.locations;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.model.MapBounds;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads locations and maps from the content database: Location(ItemId, Latitude, Longitude) rows
 * of location items, ItemLocation(ItemId, LocationId) links from pages to locations, and the
 * ItemSubItem tree (ParentId, ChildId, Path) that places locations under maps. A location belongs
 * to every map on its path.
 */
public class LocationInfoManager {
	/**
	 * Callers append a clause that starts with WHERE, or an empty string for every location;
	 * queryLocations adds the ordering by name.
	 */
	private static final String LOCATION_COLUMNS = "SELECT DISTINCT Location.ItemId, Item.Name, Location.Latitude, Location.Longitude FROM Location INNER JOIN Item ON Item._id = Location.ItemId ";
	/**
	 * Matches locations placed directly under the item or anywhere below it. Path is wrapped in
	 * slashes so that %/id/% matches whole ids only. With id 12, a Path of 3/12/40 matches but
	 * 3/120 does not. Needs the two arguments from underItemArgs, in that order.
	 */
	private static final String UNDER_ITEM = "Location.ItemId IN (SELECT ChildId FROM ItemSubItem WHERE ParentId = ? OR ('/' || Path || '/') LIKE ?) ";
	/**
	 * %s becomes one ? per keyword. No collation is given, so matching is case-sensitive, unlike
	 * ItemManager.getItemsForKeywords.
	 */
	private static final String WITH_KEYWORD = "Location.ItemId IN (SELECT ItemKeywords.ItemID FROM ItemKeywords INNER JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID WHERE Keywords.Keyword IN (%s)) ";

	/**
	 * A category of the slider menu: a child item of the map, its pin, its button images and its
	 * locations.
	 */
	public static class SliderItem {
		private int id;
		private String name;
		private List<AmpLocation> locations = new ArrayList<AmpLocation>();
		private Drawable marker;
		private Drawable pressedDrawable;
		private Drawable unpressedDrawable;
		/**
		 * Only the caller reads and sets this flag; nothing in this class uses it.
		 */
		private boolean selected;

		public int getId() {
			return id;
		}

		public List<AmpLocation> getLocations() {
			return locations;
		}

		public Drawable getMarker() {
			return marker;
		}

		public Drawable getPressedDrawable() {
			return pressedDrawable;
		}

		public Drawable getUnpressedDrawable() {
			return unpressedDrawable;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		@Override
		public String toString() {
			return name + " (" + locations.size() + ")";
		}
	}

	private static String[] underItemArgs(int itemId) {
		// For item 7 this gives {"7", "%/7/%"}.
		return new String[] { String.valueOf(itemId), "%/" + itemId + "/%" };
	}

	private static int queryInt(String query, String... args) {
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query, args);
			// Both no row and a NULL value give 0, so callers cannot tell them from a real 0.
			int result = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : 0;
			cursor.close();
			return result;
		} finally {
			database.unlock();
		}
	}

	private static List<AmpLocation> queryLocations(String where, String... args) {
		List<AmpLocation> locations = new ArrayList<AmpLocation>();
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(LOCATION_COLUMNS + where + " ORDER BY Item.Name", args);
			while (cursor.moveToNext()) {
				locations.add(new AmpLocation(cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(0)));
			}
			cursor.close();
			// Keywords are read per location after the main cursor closes, under the same lock, so
			// n locations cost n+1 queries.
			for (AmpLocation location : locations) {
				Cursor kw = database.rawQuery("SELECT Keywords.Keyword FROM ItemKeywords INNER JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID WHERE ItemKeywords.ItemID = ?", String.valueOf(location.getItemId()));
				while (kw.moveToNext()) {
					location.getKeywords().add(kw.getString(0));
				}
				kw.close();
			}
		} finally {
			database.unlock();
		}
		return locations;
	}

	private static String keywordWhere(String[] keywords, List<String> args) {
		StringBuilder marks = new StringBuilder();
		for (String keyword : keywords) {
			marks.append(marks.length() == 0 ? "?" : ",?");
			// Trims each keyword and appends it after any arguments already present, keeping
			// placeholders and arguments in step; a null keyword would throw.
			args.add(keyword.trim());
		}
		return String.format(WITH_KEYWORD, marks);
	}

	private static List<Item> asItems(List<AmpLocation> locations) {
		List<Item> items = new ArrayList<Item>();
		for (AmpLocation location : locations) {
			Item item = new Item();
			item.setId(location.getItemId());
			item.setName(location.getName());
			// Only id, name, type and location are set; content, images and extra properties stay
			// empty.
			item.setItemType("Location");
			item.setLocation(location);
			items.add(item);
		}
		return items;
	}

	// Map and item ids

	/**
	 * The first map item whose MapType is advancedgps; 0 when there is none.
	 */
	public static int getAdvancedMapId() {
		// Key and value are compared in lower case, so MapType=AdvancedGPS matches. When several
		// maps qualify, the lowest ItemId wins.
		return queryInt("SELECT ItemId FROM ItemExtraProperties WHERE LOWER(Key) = 'maptype' AND LOWER(Value) = 'advancedgps' ORDER BY ItemId LIMIT 1");
	}

	/**
	 * The location of an item: the item itself when it is a location, else the first location
	 * linked to it. 0 when none.
	 */
	public static int getLocationIdForId(int itemId) {
		// An item with its own Location row is its own location. Otherwise the lowest linked
		// LocationId wins.
		if (queryInt("SELECT COUNT(*) FROM Location WHERE ItemId = ?", String.valueOf(itemId)) > 0) {
			return itemId;
		}
		return queryInt("SELECT LocationId FROM ItemLocation WHERE ItemId = ? ORDER BY LocationId LIMIT 1", String.valueOf(itemId));
	}

	public static int getLocationIdForEventId(int eventId) {
		return queryInt("SELECT LocationIds FROM Event WHERE ItemId = ?", String.valueOf(eventId));
	}

	/**
	 * The map searched by default: the advanced map, else the first map item.
	 */
	public static int getMapId() {
		int mapId = getAdvancedMapId();
		if (mapId == 0) {
			// Falls back to the lowest-id item of type map; 0 when there is none.
			mapId = queryInt("SELECT _id FROM Item WHERE LOWER(ItemType) = 'map' ORDER BY _id LIMIT 1");
		}
		return mapId;
	}

	/**
	 * The nearest map above an item (or the item itself when it is a map); 0 when none.
	 */
	public static int getMapId(int itemId) {
		if (isMap(itemId)) {
			return itemId;
		}
		int mapId = 0;
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT ParentId, Path FROM ItemSubItem WHERE ChildId = ?", String.valueOf(itemId));
			// Placements are tried one by one, and the loop stops at the first that yields a map.
			while (mapId == 0 && cursor.moveToNext()) {
				List<String> ids = new ArrayList<String>();
				// Path holds ancestor ids separated by slashes; empty pieces from leading,
				// trailing or doubled slashes are dropped.
				if (cursor.getString(1) != null) {
					for (String id : cursor.getString(1).split("/")) {
						if (id.length() > 0) {
							ids.add(id);
						}
					}
				}
				// The direct parent goes last, and the loop below walks from the end, so the
				// nearest ancestor is checked first. Example: Path 1/5 with parent 9 checks 9,
				// then 5, then 1.
				ids.add(String.valueOf(cursor.getInt(0)));
				for (int i = ids.size() - 1; i >= 0 && mapId == 0; i--) {
					Cursor map = database.rawQuery("SELECT _id FROM Item WHERE _id = ? AND LOWER(ItemType) = 'map'", ids.get(i));
					if (map.moveToFirst()) {
						mapId = map.getInt(0);
					}
					map.close();
				}
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return mapId;
	}

	public static boolean isMap(int itemId) {
		return queryInt("SELECT COUNT(*) FROM Item WHERE _id = ? AND LOWER(ItemType) = 'map'", String.valueOf(itemId)) > 0;
	}

	/**
	 * The map of a tour: its mapitemid setting, else the map above it.
	 */
	public static int getTourMap(int tourId) {
		DatabaseService database = DatabaseManager.getMainDatabase();
		String mapItemId;
		try {
			database.lock();
			mapItemId = database.getItemExtraProperty(tourId, "mapitemid");
		} finally {
			database.unlock();
		}
		// A set mapitemid takes priority without checking that it names a map. A non-numeric value
		// makes parseInt throw NumberFormatException.
		if (mapItemId != null && mapItemId.trim().length() > 0) {
			return Integer.parseInt(mapItemId.trim());
		}
		return getMapId(tourId);
	}

	/**
	 * The page that links to a location; 0 when none.
	 */
	public static int getItemIdForLocation(int locationId) {
		return queryInt("SELECT ItemId FROM ItemLocation WHERE LocationId = ? ORDER BY ItemId LIMIT 1", String.valueOf(locationId));
	}

	// Location lists

	public static AmpLocation getLocationForItem(int itemId) {
		List<AmpLocation> locations = queryLocations("WHERE Location.ItemId = ?", String.valueOf(itemId));
		// Null when the item has no Location row.
		return locations.isEmpty() ? null : locations.get(0);
	}

	public static List<AmpLocation> getLocationsForMap(int mapId) {
		return queryLocations("WHERE " + UNDER_ITEM, underItemArgs(mapId));
	}

	/**
	 * Locations having any of the keywords; every location when no keyword is given.
	 */
	public static List<AmpLocation> getAllLocations(String[] keywords) {
		if (keywords == null || keywords.length == 0) {
			return queryLocations("");
		}
		List<String> args = new ArrayList<String>();
		String where = "WHERE " + keywordWhere(keywords, args);
		return queryLocations(where, args.toArray(new String[args.size()]));
	}

	private static List<AmpLocation> getLocationsForMap(int mapId, String[] keywords) {
		List<String> args = new ArrayList<String>();
		// UNDER_ITEM's two arguments go first to match the placeholder order in the clause below.
		for (String arg : underItemArgs(mapId)) {
			args.add(arg);
		}
		String where = "WHERE " + UNDER_ITEM + "AND " + keywordWhere(keywords, args);
		return queryLocations(where, args.toArray(new String[args.size()]));
	}

	public static List<Item> getAllLocationsAsItems() {
		return asItems(getAllLocations(null));
	}

	public static List<Item> getAllLocationsAsItems(String[] keywords) {
		return asItems(getAllLocations(keywords));
	}

	public static List<Item> getLocationsAsItemsForMap(int mapId) {
		return asItems(getLocationsForMap(mapId));
	}

	public static List<Item> getLocationsAsItemsForMap(int mapId, String[] keywords) {
		return asItems(getLocationsForMap(mapId, keywords));
	}

	/**
	 * The locations where events take place, for the schedule's filter; a new list each call.
	 */
	public static List<AmpLocation> getScheduleLocationFilterItems() {
		return queryLocations("WHERE Location.ItemId IN (SELECT LocationIds FROM Event)");
	}

	public static String[] getLocationNames(List<AmpLocation> locations) {
		String[] names = new String[locations.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = locations.get(i).getName();
		}
		return names;
	}

	// Markers and slider

	/**
	 * The map's pin (its mappinpath image) or the default one, scaled so its larger side is maxPx.
	 */
	public static Drawable getCustomMapMarker(int mapId, Drawable defaultMarker, int maxPx) {
		// The cast requires the default marker to be a BitmapDrawable.
		BitmapDrawable marker = (BitmapDrawable) defaultMarker;
		String pinPath = getItemSetting(mapId, "mappinpath");
		if (pinPath != null && pinPath.trim().length() > 0) {
			// The last path segment goes in as the image name and the whole path as the source,
			// the same split the slider uses for ImageFileName and ImageUrl.
			String[] pieces = pinPath.split("/");
			Bitmap pin = ImageFinder.getBitmap(LibraryApplication.context, pieces[pieces.length - 1], pinPath);
			// If the pin cannot be loaded, the default marker is kept.
			if (pin != null) {
				marker = new BitmapDrawable(LibraryApplication.context.getResources(), pin);
			}
		}
		return ImageFinder.resizeDrawableToMaxDimension(marker, maxPx);
	}

	private static String getItemSetting(int itemId, String key) {
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			return database.getItemExtraProperty(itemId, key);
		} finally {
			database.unlock();
		}
	}

	/**
	 * The slider categories of a map: its child items that are not locations, in order, limited to
	 * the given names when categories is not null, each with its locations filled.
	 */
	public static Map<Integer, SliderItem> getSliderMenuForMap(int mapId, List<String> categories, Drawable defaultMarker, int pinPx, int iconPx) {
		Map<Integer, SliderItem> items = getPbnSliderMenuForMap(mapId, defaultMarker, pinPx, iconPx, categories);
		for (SliderItem item : items.values()) {
			// Each category runs its own query, so a location under two categories appears in
			// both.
			item.locations = queryLocations("WHERE " + UNDER_ITEM, underItemArgs(item.id));
		}
		return items;
	}

	/**
	 * The slider categories of a map without their locations, which populateLocations fills for
	 * the visible part of the map.
	 */
	public static Map<Integer, SliderItem> getPbnSliderMenuForMap(int mapId, Drawable defaultMarker, int pinPx) {
		// Uses pinPx for both the pin and icon sizes, and passes null categories, so every child
		// that is not a location is included.
		return getPbnSliderMenuForMap(mapId, defaultMarker, pinPx, pinPx, null);
	}

	private static Map<Integer, SliderItem> getPbnSliderMenuForMap(int mapId, Drawable defaultMarker, int pinPx, int iconPx, List<String> categories) {
		Map<Integer, SliderItem> items = new LinkedHashMap<Integer, SliderItem>();
		List<SliderItem> found = new ArrayList<SliderItem>();
		List<String[]> images = new ArrayList<String[]>();
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT Item._id, Item.Name, Item.ImageFileName, Item.ImageUrl FROM ItemSubItem INNER JOIN Item ON Item._id = ItemSubItem.ChildId "
					+ "WHERE ItemSubItem.ParentId = ? AND LOWER(Item.ItemType) <> 'location' ORDER BY ItemSubItem.SortOrder, ItemSubItem._id", String.valueOf(mapId));
			while (cursor.moveToNext()) {
				// Names are matched exactly, case included.
				if (categories == null || categories.contains(cursor.getString(1))) {
					SliderItem item = new SliderItem();
					item.id = cursor.getInt(0);
					item.name = cursor.getString(1);
					found.add(item);
					// Image name and url are kept beside each item, index for index, so the images
					// can load after the lock is released.
					images.add(new String[] { cursor.getString(2), cursor.getString(3) });
				}
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		for (int i = 0; i < found.size(); i++) {
			SliderItem item = found.get(i);
			item.marker = getCustomMapMarker(item.id, defaultMarker, pinPx);
			// A category with no ImageUrl, or whose image fails to load, uses its pin as its
			// button image.
			Bitmap icon = images.get(i)[1] != null ? ImageFinder.getBitmap(LibraryApplication.context, images.get(i)[0], images.get(i)[1]) : null;
			BitmapDrawable pressed = icon != null ? new BitmapDrawable(LibraryApplication.context.getResources(), icon) : (BitmapDrawable) item.marker;
			item.pressedDrawable = ImageFinder.resizeDrawableToMaxDimension(pressed, iconPx);
			// Wraps the same bitmap in a separate drawable so the alpha set below does not dim the
			// pressed one.
			item.unpressedDrawable = ImageFinder.resizeDrawableToMaxDimension(new BitmapDrawable(LibraryApplication.context.getResources(), pressed.getBitmap()), iconPx);
			// Alpha 110 out of 255 leaves unpressed buttons about 43% opaque.
			item.unpressedDrawable.setAlpha(110);
			items.put(item.id, item);
		}
		return items;
	}

	/**
	 * Fills each category with its locations inside the bounds (all of them without bounds).
	 */
	public static void populateLocations(Map<Integer, SliderItem> items, MapBounds bounds) {
		for (SliderItem item : items.values()) {
			if (bounds == null) {
				// Null bounds run the same unfiltered query as getSliderMenuForMap.
				item.locations = queryLocations("WHERE " + UNDER_ITEM, underItemArgs(item.id));
			} else {
				String[] args = underItemArgs(item.id);
				// Each pair is put in min, max order so BETWEEN works whichever corner holds the
				// larger value; southwest latitude 10 and northeast latitude 5 still give BETWEEN
				// 5 AND 10.
				item.locations = queryLocations("WHERE " + UNDER_ITEM + "AND Location.Latitude BETWEEN ? AND ? AND Location.Longitude BETWEEN ? AND ?",
						args[0], args[1],
						String.valueOf(Math.min(bounds.southwest.latitude, bounds.northeast.latitude)), String.valueOf(Math.max(bounds.southwest.latitude, bounds.northeast.latitude)),
						String.valueOf(Math.min(bounds.southwest.longitude, bounds.northeast.longitude)), String.valueOf(Math.max(bounds.southwest.longitude, bounds.northeast.longitude)));
			}
		}
	}
}
