/*
 * Reads, overwrites and clears one row of critter counts in the user database. Every access takes
 * the database lock and releases it in a finally block, so a failing query or write does not leave
 * the lock held. Writes use replace with a fixed _id of 1, so repeated saves overwrite that row
 * instead of adding new ones, and the read looks only at that row.
 */
package com.zenvevia.amp.lib.crittercount;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

/**
 * The critter counts, kept as the one row (_id 1) of the user database table CritterCount.
 */
public class CritterCountDBManager {
	private static final String TAG = "CritterCountDBManager";
	private static final String DB_CRITTER_COUNT_TABLE = "CritterCount";

	/**
	 * One stored set of counts.
	 */
	public static class CritterCount {
		/**
		 * An immutable snapshot of the five per-species counts; the stored Total column is not
		 * part of it.
		 */
		private final int butterflyCount, birdCount, rabbitCount, frogCount, foxCount;

		CritterCount(int butterflyCount, int birdCount, int rabbitCount, int frogCount, int foxCount) {
			this.butterflyCount = butterflyCount;
			this.birdCount = birdCount;
			this.rabbitCount = rabbitCount;
			this.frogCount = frogCount;
			this.foxCount = foxCount;
		}

		public int getButterflyCount() {
			return butterflyCount;
		}

		public int getBirdCount() {
			return birdCount;
		}

		public int getRabbitCount() {
			return rabbitCount;
		}

		public int getFrogCount() {
			return frogCount;
		}

		public int getFoxCount() {
			return foxCount;
		}
	}

	/**
	 * The stored counts, or null when none are stored.
	 */
	public static CritterCount getValuesFromCritterCountTable() {
		CritterCount count = null;
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			Cursor cursor = db.rawQuery("SELECT Butterfly, Bird, Rabbit, Frog, Fox FROM " + DB_CRITTER_COUNT_TABLE + " WHERE _id = 1");
			// An empty table has no first row, so count stays null.
			if (cursor.moveToFirst()) {
				count = new CritterCount(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return count;
	}

	/**
	 * Stores the counts, replacing the ones stored before.
	 */
	public static void insertValuesIntoCritterCountTable(int butterfly, int bird, int rabbit, int frog, int fox, int total) {
		ContentValues values = new ContentValues();
		values.put("_id", 1);
		values.put("Butterfly", butterfly);
		values.put("Bird", bird);
		values.put("Rabbit", rabbit);
		values.put("Frog", frog);
		values.put("Fox", fox);
		// Total is stored as passed; it is not checked against the sum of the five counts, and the
		// read method never loads it back.
		values.put("Total", total);
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			db.replace(DB_CRITTER_COUNT_TABLE, values);
		} finally {
			db.unlock();
		}
	}

	/**
	 * Removes every row, after which getValuesFromCritterCountTable returns null until the next
	 * insert.
	 */
	public static void deleteCritterCountTable() {
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			db.deleteAll(DB_CRITTER_COUNT_TABLE);
		} finally {
			db.unlock();
		}
	}
}
