/*
 * Every call goes straight to the user database, taking its lock for the query or write and
 * releasing it in finally. Nothing is cached, so each read reflects the latest change. New
 * positions only grow, so the order follows insertion even after removals leave gaps.
 */
package com.zenvevia.amp.lib.tour;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * "My Tour": the user's own ordered list of sites, kept in the user database table MyTour
 * (ItemId, Position). Items handed out are copies, so callers may change them freely.
 */
public class TourManager {
	private static final String TAG = "TourManager";
	private static final String TABLE = "MyTour";

	private static List<Integer> getCustomTourIds() {
		List<Integer> ids = new ArrayList<Integer>();
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			Cursor cursor = db.rawQuery("SELECT ItemId FROM " + TABLE + " ORDER BY Position");
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return ids;
	}

	public static List<Item> getCustomTourItems() {
		List<Item> items = new ArrayList<Item>();
		for (int id : getCustomTourIds()) {
			// Ids whose item no longer exists in the content are skipped, so the list does not
			// fail on them.
			Item item = ItemManager.getItemForId(id);
			if (item != null) {
				items.add(new Item(item));
			}
		}
		return items;
	}

	/**
	 * The first site of the tour, or null when the tour is empty.
	 */
	public static Item getCustomTourFirstItem() {
		List<Item> items = getCustomTourItems();
		return items.isEmpty() ? null : items.get(0);
	}

	public static boolean isInTour(int itemId) {
		return getCustomTourIds().contains(itemId);
	}

	/**
	 * Adds the site at the end of the tour. Returns false when it could not be stored.
	 */
	public static boolean addItemToTour(int itemId) {
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			// The next position is one past the highest. On an empty table MAX is null, so
			// COALESCE gives 0; positions 0, 1 and 4 give 5.
			Cursor cursor = db.rawQuery("SELECT COALESCE(MAX(Position) + 1, 0) FROM " + TABLE);
			cursor.moveToFirst();
			int position = cursor.getInt(0);
			cursor.close();
			ContentValues values = new ContentValues();
			values.put("ItemId", itemId);
			values.put("Position", position);
			// insert returns -1 on failure, which is the only case reported as false.
			return db.insert(TABLE, values) != -1;
		} finally {
			db.unlock();
		}
	}

	/**
	 * Appends the items in the order given.
	 */
	public static void addAllToTour(List<Item> items) {
		for (Item item : items) {
			// Each item takes the next position in turn; the result of each add is not passed back
			// to the caller.
			addItemToTour(item.getId());
		}
	}

	public static void removeItemFromTour(Item item) {
		removeItemFromTour(item.getId());
	}

	public static void removeItemFromTour(int itemId) {
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			// Removes every row with this id; the remaining positions are not renumbered.
			db.delete(TABLE, "ItemId=?", String.valueOf(itemId));
		} finally {
			db.unlock();
		}
	}

	public static void emptyCustomTour() {
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			db.deleteAll(TABLE);
		} finally {
			db.unlock();
		}
	}
}
