/*
 * Every public read goes through queryItems or queryInts. These lock the main or user database for
 * one query, map the rows, and unlock in finally. An Item can be built from any query that selects
 * the Item columns. TreeId and ParentId are filled only when the query aliases the ItemSubItem
 * columns that way; otherwise they stay 0. Tree walks such as getParentMapForChild and getAdUnit
 * issue one query per level. The user tables Favorites, Subscribed, FilteredRSS and FilteredEvents
 * hold one row per flagged item, kept that way by setUserFlag.
 */
package com.zenvevia.amp.lib.item;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.Bookmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads items of the content tree (Item, ItemSubItem, ItemExtraProperties, ItemKeywords, Keywords) from the
 * main database, and the user's favorites, bookmarks and subscriptions from the user database. Every item
 * handed out has its extra properties loaded.
 */
public class ItemManager {

	private static final String TAG = "ItemManager";

	/**
	 * Orders by SortOrder and breaks ties by row id, so children with equal sort orders keep a
	 * fixed order between calls.
	 */
	private static final String CHILDREN_QUERY = "SELECT Item.*, ItemSubItem._id AS TreeId, ItemSubItem.ParentId AS ParentId "
			+ "FROM ItemSubItem INNER JOIN Item ON Item._id=ItemSubItem.ChildId WHERE ItemSubItem.ParentId=? "
			+ "ORDER BY ItemSubItem.SortOrder, ItemSubItem._id";

	private static final String BANNER_AD_UNIT = "banneradunitid";

	/** @return the item with its extra properties, or null when there is none with this id */
	public static Item getItemForId(int id) {
		// The LEFT JOIN keeps items that sit nowhere in the tree; their null TreeId and ParentId
		// read as 0. If an item sits under several parents, LIMIT 1 keeps whichever joined row
		// comes first.
		List<Item> items = queryItems("SELECT Item.*, ItemSubItem._id AS TreeId, ItemSubItem.ParentId AS ParentId "
				+ "FROM Item LEFT JOIN ItemSubItem ON ItemSubItem.ChildId=Item._id WHERE Item._id=? LIMIT 1",
				Integer.toString(id));
		return items.isEmpty() ? null : items.get(0);
	}

	public static List<Item> getItemsForIds(List<Integer> ids) {
		List<Item> items = new ArrayList<Item>();
		// Ids with no item are dropped, so the result can be shorter than ids. Order follows ids,
		// and each id costs its own query.
		for (Integer id : ids) {
			Item item = getItemForId(id);
			if (item != null)
				items.add(item);
		}
		return items;
	}

	/** The children of the root of the tree (the item placed under parent 0). */
	public static List<Item> getRootItems() {
		return getMenuItemsNoHeaders(getRootId());
	}

	/** The child of parent 0 in ItemSubItem; the last such row wins, as in MainLegacyTabsActivity. */
	private static int getRootId() {
		int root = 0;
		// With no such row, root stays 0, so getRootItems then lists the direct children of 0.
		for (Integer id : queryInts("SELECT ChildId FROM ItemSubItem WHERE ParentId=?", "0"))
			root = id;
		return root;
	}

	/** Ordered children of the parent, headers and footers included. */
	public static List<Item> getMenuItems(int parentId) {
		return queryItems(CHILDREN_QUERY, Integer.toString(parentId));
	}

	public static List<Item> getMenuItemsNoHeaders(int parentId) {
		List<Item> items = getMenuItems(parentId);
		// Walks backwards so that removing an element does not shift the ones still to be checked.
		for (int i = items.size() - 1; i >= 0; i--) {
			String type = items.get(i).getItemType();
			if ("header".equalsIgnoreCase(type) || "footer".equalsIgnoreCase(type))
				items.remove(i);
		}
		return items;
	}

	public static List<Item> getMenuItemsWithFavoriteStatus(int parentId) {
		List<Item> items = getMenuItems(parentId);
		// Reads all favorite ids in one query. contains compares the boxed ids by value.
		List<Integer> favorites = queryUserInts("SELECT ItemId FROM Favorites");
		for (Item item : items)
			item.setFavorite(favorites.contains(item.getId()));
		return items;
	}

	public static ArrayList<Item> getMediaItemsWithHeader(int parentId) {
		// A mutable copy the caller owns, with headers and footers kept.
		return new ArrayList<Item>(getMenuItems(parentId));
	}

	/** Each child (header first, in order) mapped to its own children. */
	public static Map<Item, List<Item>> getAccordionMenuItem(int parentId) {
		Map<Item, List<Item>> result = new LinkedHashMap<Item, List<Item>>();
		// Goes only one level deeper. Item does not override equals or hashCode, so every child is
		// a separate key even if two share an id.
		for (Item item : getMenuItems(parentId))
			result.put(item, getMenuItems(item.getId()));
		return result;
	}

	/** The objectives of a challenge: its children without header and footer. */
	public static List<Item> getChallengeMenuItem(int challengeId) {
		return getMenuItemsNoHeaders(challengeId);
	}

	public static List<Item> getItemsForKeywords(Context context, String[] keywords) {
		if (keywords == null || keywords.length == 0)
			return new ArrayList<Item>();
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < keywords.length; i++) {
			in.append(i == 0 ? "?" : ",?");
			// Trims the caller's array in place so the query gets the same values; a null element
			// would throw here.
			keywords[i] = keywords[i].trim();
		}
		// One placeholder per keyword, e.g. three keywords give IN (?,?,?). COLLATE NOCASE makes
		// the match ignore ASCII case. TreeId and ParentId are not selected, so results have them
		// as 0.
		return queryItems("SELECT DISTINCT Item.* FROM Item INNER JOIN ItemKeywords ON ItemKeywords.ItemID=Item._id "
				+ "INNER JOIN Keywords ON Keywords._id=ItemKeywords.KeywordID WHERE Keywords.Keyword COLLATE NOCASE IN (" + in
				+ ") ORDER BY Item.Name", keywords);
	}

	/** Items whose name or keyword contains the query, ignoring case. */
	public static List<Item> getGlobalSearchResults(String query) {
		// % and _ inside the query are not escaped, so they act as LIKE wildcards; SQLite's LIKE
		// ignores ASCII case.
		String like = "%" + query + "%";
		// The LEFT JOINs keep items that have no keyword, and DISTINCT folds the repeat rows an
		// item gets from several keywords.
		return queryItems("SELECT DISTINCT Item.* FROM Item LEFT JOIN ItemKeywords ON ItemKeywords.ItemID=Item._id "
				+ "LEFT JOIN Keywords ON Keywords._id=ItemKeywords.KeywordID "
				+ "WHERE Item.Name LIKE ? OR Keywords.Keyword LIKE ? ORDER BY Item.Name", like, like);
	}

	/** @return the item id of the ItemSubItem row, or 0 if there is no such row */
	public static int getItemIdForItemSubItem(int itemSubItemId) {
		// If the row exists but its ChildId is null, getInt reads it as 0, the same as no row.
		List<Integer> ids = queryInts("SELECT ChildId FROM ItemSubItem WHERE _id=?", Integer.toString(itemSubItemId));
		return ids.isEmpty() ? 0 : ids.get(0);
	}

	/** The ItemSubItem row ids that place this item in the tree. */
	public static List<Integer> getItemSubItemIdsForItem(int itemId) {
		return queryInts("SELECT _id FROM ItemSubItem WHERE ChildId=?", Integer.toString(itemId));
	}

	/** @return the parent of the item, or 0 (the top) when it has none */
	public static int getParentIdForItem(int itemId) {
		// Ordering by row id makes the earliest placement win when an item has several parents.
		List<Integer> ids = queryInts("SELECT ParentId FROM ItemSubItem WHERE ChildId=? ORDER BY _id", Integer.toString(itemId));
		return ids.isEmpty() ? 0 : ids.get(0);
	}

	/** The nearest ancestor of type map, or null. */
	public static Item getParentMapForChild(int childId) {
		int parentId = getParentIdForItem(childId);
		// The cap of 50 levels ends the walk if ItemSubItem forms a loop; a missing ancestor ends
		// it with null.
		for (int depth = 0; parentId > 0 && depth < 50; depth++) {
			Item parent = getItemForId(parentId);
			if (parent == null)
				return null;
			if ("map".equalsIgnoreCase(parent.getItemType()))
				return parent;
			parentId = getParentIdForItem(parentId);
		}
		return null;
	}

	public static List<String> getKeywordsForItem(int itemId) {
		List<String> keywords = new ArrayList<String>();
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			// There is no DISTINCT, so a keyword linked to the item twice is listed twice.
			Cursor cursor = database.rawQuery("SELECT Keywords.Keyword FROM Keywords INNER JOIN ItemKeywords "
					+ "ON ItemKeywords.KeywordID=Keywords._id WHERE ItemKeywords.ItemID=?", Integer.toString(itemId));
			while (cursor.moveToNext())
				keywords.add(cursor.getString(0));
			cursor.close();
		} finally {
			database.unlock();
		}
		return keywords;
	}

	/** Item id to value of the extra property named key (any case), over all items that have it. */
	public static Map<Integer, String> getItemExtraProperties(String key) {
		Map<Integer, String> result = new HashMap<Integer, String>();
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			// Key is bracketed to quote it as a column name. If one item has several matching
			// rows, the value read last wins.
			Cursor cursor = database.rawQuery("SELECT ItemId, Value FROM ItemExtraProperties WHERE [Key]=? COLLATE NOCASE", key);
			while (cursor.moveToNext())
				result.put(cursor.getInt(0), cursor.getString(1));
			cursor.close();
		} finally {
			database.unlock();
		}
		return result;
	}

	/** The banner ad unit of the item, else of its nearest ancestor that has one; null if none. */
	public static String getAdUnit(Item item) {
		for (int depth = 0; item != null && depth < 50; depth++) {
			String adUnit = item.getItemExtraProperty(BANNER_AD_UNIT);
			// A blank value counts as absent, so the walk goes on to the parent.
			if (adUnit != null && adUnit.trim().length() > 0)
				return adUnit;
			int parentId = getParentIdForItem(item.getId());
			// Climbs by the earliest placement, as getParentIdForItem does, and ends with null at
			// the top (parent 0).
			item = parentId > 0 ? getItemForId(parentId) : null;
		}
		return null;
	}

	public static void setFavorite(int itemId, boolean favorite) {
		setUserFlag("Favorites", itemId, favorite);
	}

	public static boolean itemIsFavorite(int itemId) {
		return !queryUserInts("SELECT ItemId FROM Favorites WHERE ItemId=?", Integer.toString(itemId)).isEmpty();
	}

	public static boolean itemIsFavorite(String url) {
		// Checks the Bookmarks table by url rather than Favorites; any matching row gives true.
		return !queryUserInts("SELECT _id FROM Bookmarks WHERE Url=?", url).isEmpty();
	}

	/** The user's bookmarks as web.Bookmark items. */
	public static List<Item> getBookmarks() {
		List<Item> bookmarks = new ArrayList<Item>();
		DatabaseService database = DatabaseManager.getUserDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT _id, Name, Url FROM Bookmarks ORDER BY Name");
			while (cursor.moveToNext()) {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(cursor.getInt(0));
				bookmark.setName(cursor.getString(1));
				// Bookmarks get type "Url" and carry no extra properties, unlike the items from
				// queryItems.
				bookmark.setItemType("Url");
				bookmark.setUrl(cursor.getString(2));
				bookmarks.add(bookmark);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return bookmarks;
	}

	public static void saveBookmark(String name, String url) {
		DatabaseService database = DatabaseManager.getUserDatabase();
		try {
			database.lock();
			ContentValues values = new ContentValues();
			values.put("Name", name);
			values.put("Url", url);
			// Inserts without looking for an existing url, so saving twice gives two rows.
			// deleteBookmark removes every row with that url.
			database.insert("Bookmarks", values);
		} finally {
			database.unlock();
		}
	}

	public static void deleteBookmark(String url) {
		DatabaseService database = DatabaseManager.getUserDatabase();
		try {
			database.lock();
			database.delete("Bookmarks", "Url=?", url);
		} finally {
			database.unlock();
		}
	}

	public static List<Integer> getSubscribed() {
		return queryUserInts("SELECT ItemId FROM Subscribed");
	}

	public static List<Integer> getFilteredRSS() {
		return queryUserInts("SELECT ItemId FROM FilteredRSS");
	}

	public static List<Integer> getFilteredEvents() {
		return queryUserInts("SELECT ItemId FROM FilteredEvents");
	}

	public static void setSubscribed(int itemId, boolean value) {
		setUserFlag("Subscribed", itemId, value);
	}

	public static void setFilteredRSS(int itemId, boolean value) {
		setUserFlag("FilteredRSS", itemId, value);
	}

	public static void setFilteredEvents(int itemId, boolean value) {
		setUserFlag("FilteredEvents", itemId, value);
	}

	/** Adds the item id to the user table when value is true, removes it otherwise. */
	private static void setUserFlag(String table, int itemId, boolean value) {
		DatabaseService database = DatabaseManager.getUserDatabase();
		try {
			database.lock();
			// Deleting first makes the call idempotent: true always leaves exactly one row and
			// false none, whatever was there before.
			database.delete(table, "ItemId=?", Integer.toString(itemId));
			if (value) {
				ContentValues values = new ContentValues();
				values.put("ItemId", itemId);
				database.insert(table, values);
			}
		} finally {
			database.unlock();
		}
		Log.d(TAG, table + " " + itemId + "=" + value);
	}

	private static List<Item> queryItems(String query, String... args) {
		List<Item> items = new ArrayList<Item>();
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query, args);
			// These indexes are -1 when the query does not select TreeId or ParentId, as in the
			// keyword and search queries; those items keep 0.
			int treeIndex = cursor.getColumnIndex("TreeId");
			int parentIndex = cursor.getColumnIndex("ParentId");
			while (cursor.moveToNext()) {
				Item item = new Item();
				// Columns are looked up by name, so the query must select every one of these; a
				// missing one gives index -1 and the read fails.
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				if (treeIndex >= 0)
					item.setTreeId(cursor.getInt(treeIndex));
				if (parentIndex >= 0)
					item.setParentId(cursor.getInt(parentIndex));
				items.add(item);
			}
			// The cursor is closed before the extra properties are loaded, one call per item,
			// while the same lock is still held.
			cursor.close();
			for (Item item : items)
				item.setItemExtraProps(database.getItemExtraProperties(item.getId()));
		} finally {
			database.unlock();
		}
		return items;
	}

	private static List<Integer> queryInts(String query, String... args) {
		return queryInts(DatabaseManager.getMainDatabase(), query, args);
	}

	private static List<Integer> queryUserInts(String query, String... args) {
		return queryInts(DatabaseManager.getUserDatabase(), query, args);
	}

	/**
	 * Reads only the first column as an int; a null value adds 0.
	 */
	private static List<Integer> queryInts(DatabaseService database, String query, String... args) {
		List<Integer> result = new ArrayList<Integer>();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query, args);
			while (cursor.moveToNext())
				result.add(cursor.getInt(0));
			cursor.close();
		} finally {
			database.unlock();
		}
		return result;
	}
}
