/*
 * Reads every stop of every tour under one map in a single query and builds a Location-type Item
 * carrying an AmpLocation for each row.
 */
package com.zenvevia.amp.lib.map;

import android.database.Cursor;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * The stops of the walking tours on an image map: the location items under the map's tour items,
 * in tour order.
 */
public class WalkingTourManager {
	/**
	 * In the query, t links the map to its child items of type tour in any letter case, s links
	 * each tour to its children, and only children with a Location row are kept, ordered by tour
	 * and then by stop. A stop that belongs to two tours appears twice.
	 */
	public static List<Item> getTourLocations(int mapId) {
		List<Item> stops = new ArrayList<Item>();
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			// The lock is held while the query runs and its rows are read, and the finally block
			// releases it even if the query throws.
			database.lock();
			Cursor cursor = database.rawQuery("SELECT Location.ItemId, Item.Name, Location.Latitude, Location.Longitude FROM ItemSubItem t "
					+ "INNER JOIN Item tour ON tour._id = t.ChildId AND LOWER(tour.ItemType) = 'tour' "
					+ "INNER JOIN ItemSubItem s ON s.ParentId = tour._id "
					+ "INNER JOIN Location ON Location.ItemId = s.ChildId "
					+ "INNER JOIN Item ON Item._id = Location.ItemId "
					+ "WHERE t.ParentId = ? ORDER BY t.SortOrder, t._id, s.SortOrder, s._id", String.valueOf(mapId));
			while (cursor.moveToNext()) {
				Item stop = new Item();
				stop.setId(cursor.getInt(0));
				stop.setName(cursor.getString(1));
				stop.setItemType("Location");
				// Column 1 supplies both the Item name and the AmpLocation name, and column 0 is
				// the item id.
				stop.setLocation(new AmpLocation(cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(0)));
				stops.add(stop);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return stops;
	}
}
