/*
 * Persists challenge progress in the user database through two tables: one row per challenge
 * recording whether its instructions are shown, and one row per objective holding its status
 * string, selected and correct answer indexes and a check-answer flag. Every method fetches the
 * user database from DatabaseManager, calls lock before touching it and unlock in a finally block,
 * so callers need no locking of their own. Writes go through insertOrUpdate keyed on an id column,
 * while reads build SQL strings and walk a Cursor. deleteChallengeTables clears both tables for
 * one challenge and also resets the completed-objective counter kept in ChallengeObjectiveManager.
 */
package com.zenvevia.amp.lib.challenge;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

public class ChallengeObjectiveDBManager {
	private static final String TAG = "ChallengeObjectiveManager";

	/**
	 * Status strings stored in the objective_status column; ChallengeObjectiveManager compares
	 * against them case-insensitively to pick icons, and its location check returns PASSED or
	 * FAILED.
	 */
	public static final String OBJECTIVE_STATUS_PASSED = "PASSED";
	public static final String OBJECTIVE_STATUS_FAILED = "FAILED";
	public static final String OBJECTIVE_STATUS_LOCKED = "LOCKED";
	public static final String OBJECTIVE_STATUS_UNLOCKED = "UNLOCKED";
	public static final int Instruction_Show = 0;
	public static final int Instruction_NotShow = 1;
	private static final String DB_INSTRUCTIONS_SHOW_TABLE = "Challenge_Instructions_Show";
	private static final String DB_OBJECTIVES_TABLE = "ChallengeObjectives";
	private static final String Column_Challenge_ID = "challengeId";
	private static final String Column_Instruction_Show = "instruction_show";
	private static final String Column_Objective_ID = "objectiveId";
	private static final String Column_Objective_Status = "objective_status";
	private static final String Column_Objective_Correct_Answer = "objective_correct_answer";
	private static final String Column_Objective_Selected_Answer = "objective_selected_answer";
	private static final String Column_Objective_Check_Answer = "objective_check_answer";

	/**
	 * Writes or replaces the instruction flag for one challenge, with challengeId as the key
	 * column passed to insertOrUpdate. A challengeId of 0 puts no columns, so insertOrUpdate is
	 * handed an empty ContentValues.
	 */
	static public void insertIntoInstructionsTable(int challengeId,
			boolean instructionShow) {
		ContentValues values = new ContentValues();
		if (challengeId != 0) {
			// Keys are wrapped in square brackets, SQLite's identifier quoting, while the key
			// column name given to insertOrUpdate stays unbracketed.
			values.put("[" + Column_Challenge_ID + "]", challengeId);
			values.put("[" + Column_Instruction_Show + "]", instructionShow);
		}
		Log.i(TAG, "challengeId=" + challengeId + ","
				+ Column_Instruction_Show + "=" + instructionShow);
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			// Lock is taken inside try so that unlock runs in finally even if the insert throws.
			db.lock();
			long val = db.insertOrUpdate(DB_INSTRUCTIONS_SHOW_TABLE, values,
					Column_Challenge_ID);
			Log.i(TAG, "val=" + val);
		} finally {
			db.unlock();
		}
	}

	/**
	 * Walks every row of the instruction table, logging each challenge id and its flag as read
	 * back as a string.
	 */
	static public Item getValuesFromInstructionsTable() {
		DatabaseService db = DatabaseManager.getUserDatabase();
		Item item = null;
		try {
			db.lock();
			String query = "SELECT * FROM " + DB_INSTRUCTIONS_SHOW_TABLE;
			Cursor cursor = db.rawQuery(query);
			while (cursor.moveToNext()) {
				int challengeId = cursor.getInt(cursor
						.getColumnIndex(Column_Challenge_ID));
				String instructionShow = cursor.getString(cursor
						.getColumnIndex(Column_Instruction_Show));
				Log.e(TAG, "" + challengeId);
				Log.e(TAG, "" + instructionShow);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return item;
	}

	/**
	 * Only a stored value of "1" counts as true. With no matching row the result stays false, and
	 * if several rows matched, the last one read would win.
	 */
	static public boolean getInstructionShowValue(int challengeId) {
		boolean instructionShow = false;
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			String query = "SELECT " + Column_Instruction_Show + " FROM "
					+ DB_INSTRUCTIONS_SHOW_TABLE + " WHERE (challengeId="
					+ challengeId + ")";
			Cursor cursor = db.rawQuery(query);
			while (cursor.moveToNext()) {
				String instruction_Show = cursor.getString(cursor
						.getColumnIndex(Column_Instruction_Show));
				if (instruction_Show.equalsIgnoreCase("1")) {
					instructionShow = true;
				} else {
					instructionShow = false;
				}
				Log.e(TAG, "" + instructionShow);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return instructionShow;
	}

	/**
	 * Writes or replaces one objective row keyed on objectiveId, storing its challenge, status
	 * string, both answer indexes and the check flag. An objectiveId of 0 leaves the values empty,
	 * like the challengeId guard in insertIntoInstructionsTable.
	 */
	static public void insertIntoObjectivesTable(int objectiveId,
			int challengeId, String objectiveStatus,
			int selectedAnswer, int correctAnswer, boolean checkAnswer) {
		ContentValues values = new ContentValues();
		if (objectiveId != 0) {
			values.put("[" + Column_Objective_ID + "]", objectiveId);
			values.put("[" + Column_Challenge_ID + "]", challengeId);
			values.put("[" + Column_Objective_Status + "]", objectiveStatus);
			values.put("[" + Column_Objective_Correct_Answer + "]", correctAnswer);
			values.put("[" + Column_Objective_Selected_Answer + "]",
					selectedAnswer);
			values.put("[" + Column_Objective_Check_Answer + "]", checkAnswer);
		}
		Log.i(TAG, Column_Objective_ID + "=" + objectiveId + ","
				+ Column_Objective_Status + "=" + objectiveStatus + ","
				+ Column_Objective_Correct_Answer + " ="
				+ correctAnswer + "," + Column_Objective_Selected_Answer + "="
				+ selectedAnswer + "," + Column_Objective_Check_Answer + "="
				+ checkAnswer);
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			long val = db.insertOrUpdate(DB_OBJECTIVES_TABLE, values,
					Column_Objective_ID);
			Log.i(TAG, "val=" + val);
		} finally {
			db.unlock();
		}
	}

	/**
	 * Collects the status column of every objective row, across all challenges, in cursor order;
	 * an empty table yields an empty list.
	 */
	static public List<String> getObjectiveStatusArray() {
		DatabaseService db = DatabaseManager.getUserDatabase();
		List<String> val = new ArrayList<String>();
		try {
			db.lock();
			String query = "SELECT * FROM " + DB_OBJECTIVES_TABLE;
			Cursor cursor = db.rawQuery(query);
			while (cursor.moveToNext()) {
				String objective_status = cursor.getString(cursor
						.getColumnIndex(Column_Objective_Status));
				val.add(objective_status);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return val;
	}

	/**
	 * Returns the status string for one objective, or null when no row matches; the query is
	 * logged before it runs.
	 */
	static public String getObjectiveStatusValue(int objectiveId) {
		DatabaseService db = DatabaseManager.getUserDatabase();
		String objectiveStatus = null;
		try {
			db.lock();
			String query = "SELECT * FROM " + DB_OBJECTIVES_TABLE + " WHERE ("
					+ Column_Objective_ID + "=" + objectiveId + ")";
			Log.e(TAG, "query::" + query );
			Cursor cursor = db.rawQuery(query);
			while (cursor.moveToNext()) {
				objectiveStatus = cursor.getString(cursor
						.getColumnIndex(Column_Objective_Status));
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return objectiveStatus;
	}

	/**
	 * Plain holder for one objective row as read back by getObjectiveValues; the challenge id
	 * column is not carried.
	 */
	static public class Objectives {
		int objectiveId;
		String objective_status;
		int objective_correct_answer;
		int objective_selected_answer;
		/**
		 * Boxed, so it stays null on an instance built for an objective with no stored row.
		 */
		Boolean objective_check_answer;

		public int getObjectiveId() {
			return objectiveId;
		}

		public void setObjectiveId(int objectiveId) {
			this.objectiveId = objectiveId;
		}

		public String getObjective_status() {
			return objective_status;
		}

		public void setObjective_status(String objective_status) {
			this.objective_status = objective_status;
		}

		public int getObjective_correct_answer() {
			return objective_correct_answer;
		}

		public void setObjective_correct_answer(int objective_correct_answer) {
			this.objective_correct_answer = objective_correct_answer;
		}

		public int getObjective_selected_answer() {
			return objective_selected_answer;
		}

		public void setObjective_selected_answer(int objective_selected_answer) {
			this.objective_selected_answer = objective_selected_answer;
		}

		public Boolean getObjective_check_answer() {
			return objective_check_answer;
		}

		public void setObjective_check_answer(Boolean objective_check_answer) {
			this.objective_check_answer = objective_check_answer;
		}
	}

	/**
	 * Loads one objective row into a new Objectives. If no row matches, the returned object is
	 * still non-null but keeps its defaults: id 0, status null, both answers 0 and check flag
	 * null. The check flag is true only when the stored value reads as "1", and the id is copied
	 * from the argument, not from the cursor.
	 */
	static public Objectives getObjectiveValues(int objectiveId) {
		DatabaseService db = DatabaseManager.getUserDatabase();
		Objectives object = new Objectives();
		try {
			db.lock();
			String query = "SELECT * FROM " + DB_OBJECTIVES_TABLE + " WHERE ("
					+ Column_Objective_ID + "=" + objectiveId + ")";
			Cursor cursor = db.rawQuery(query);
			while (cursor.moveToNext()) {
				int objective_correct_answer = cursor.getInt(cursor
						.getColumnIndex(Column_Objective_Correct_Answer));
				int objective_selected_answer = cursor.getInt(cursor
						.getColumnIndex(Column_Objective_Selected_Answer));
				String objective_status = cursor.getString(cursor
						.getColumnIndex(Column_Objective_Status));
				String objective_check_answer = cursor.getString(cursor
						.getColumnIndex(Column_Objective_Check_Answer));
				if (objective_check_answer.equalsIgnoreCase("1")) {
					object.setObjective_check_answer(true);
				} else {
					object.setObjective_check_answer(false);
				}
				object.setObjective_correct_answer(objective_correct_answer);
				object.setObjective_selected_answer(objective_selected_answer);
				object.setObjective_status(objective_status);
				object.setObjectiveId(objectiveId);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return object;
	}

	/**
	 * Removes the objective rows and the instruction row for the given challenge. It resets
	 * ChallengeObjectiveManager's completed count to 0 before the deletes, so the counter is
	 * cleared even if a delete then throws.
	 */
	static public void deleteChallengeTables(int challengeId) {
		ChallengeObjectiveManager.setCompletedObjectives(0);
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			String challengeTable = "DELETE from " + DB_OBJECTIVES_TABLE
					+ " WHERE " + Column_Challenge_ID + "=" + challengeId;
			String objectiveTable = "DELETE from "
					+ DB_INSTRUCTIONS_SHOW_TABLE + " WHERE "
					+ Column_Challenge_ID + "=" + challengeId;
			db.execSQL(challengeTable);

			db.execSQL(objectiveTable);
		} finally {
			db.unlock();
		}
	}
}
