package com.zenvevia.amp.lib.persistance;

import android.content.ContentValues;
import android.database.Cursor;

import java.sql.ResultSet;
import java.util.Map;

/**
 * Interface that abstracts any storage engine
 */
public interface DatabaseService {
	/** Field reserved for generated item ids */
	public static final String ID_COLUMN_NAME = "_id";

	/**
	 * Intended to block until the database exists; DatabaseHolder counts its latch down only after
	 * creation.
	 */
	public void waitForDatabaseReady();
	
	public void beginTransaction();
	public void endTransaction();
	public void setTransactionSuccessful();
	/**
	 * Takes the passed in content values and upserts all of them
	 * @param tableName The name of the table to upsert to
	 * @param values The keys and values to upsert
	 */
	public long insertOrUpdate(String tableName, ContentValues values);
	/**
	 * Same upsert as the two-argument form, with a where clause to pick the row to update.
	 */
	public long insertOrUpdate(String tableName, ContentValues values,String where);
	/**
	 * Returns a long result, like insert.
	 */
	public long replace(String tableName, ContentValues values);
	public long insert(String tableName, ContentValues values);
	public void insert(String table, String field, String value);
	public void insert(String table, String field, double value);
	public void insert(String table, String field, int value);
	/**
	 * Returns a Cursor, which the caller must close.
	 */
	public Cursor rawQuery(String query);
	public Cursor rawQuery(String query,String... selectionArgs);
	public ResultSet rawQueryWithResultSet(String query);
	/**
	 * Returns the number of rows deleted.
	 */
	public int delete(String table, String whereClause, String... whereArgs);
	public int delete(String table, String whereClause);
	public int deleteAll(String tableName);
	public int update(String table, ContentValues values, String whereClause, String... whereArgs);
	public int update(String table, ContentValues values, String whereClause);
	/**
	 * Removes the whole database, not just its rows; callers holding this instance must not keep
	 * using it.
	 */
	public void deleteDatabase();
	public void execSQL(String query);

	public Cursor query(String table, String[] columns);
	public Cursor query(String table, String[] tableColumnsToRetrieve, String where, String ... whereArgs);
	public Cursor query(String table, String[] tableColumnsToRetrieve, String where, String[] whereArgs, String groupBy,
			String having, String order);
	public Cursor query(String table, String[] tableColumnsToRetrieve, String where, String[] whereArgs, String groupBy,
			String having, String order, String limit);
	public Cursor query(boolean useDistinct, String table, String[] tableColumnsToRetrieve,
				String where, String[] whereArgs, String groupBy,
				String having, String order, String limit);
	
	/**
	 * Create and return a key value map of all extra properties attached to an item.
	 * 
	 * @param itemId The id of the item the extra properties belong to
	 * @return Mapping of all key value pairs for the item
	 */
	public Map<String, String> getItemExtraProperties(int itemId);
	/**
	 * The second argument is typed Object; implementations decide what it means.
	 */
	public Map<String, String> getItemExtraProperties(int itemId, Object insertion);
	public Map<String, String> getAppDomainSettings();
	public String getItemExtraProperty(int itemId, String key);
	/**
	 * Returns defaultValue when the key is absent, unlike the two-argument form.
	 */
	public String getItemExtraProperty(int itemId, String key, String defaultValue);
	public String getAppDomainSetting(String key);
	
	/**
	 * Must be paired with finishHoldOpen.
	 */
	public void holdOpen();
	
	public void finishHoldOpen();
	
	public String getDatabaseName();
	
	/**
	 * Attaching lets queries on this database reach tables of the named database; detach with the
	 * same name.
	 */
	public void attachDatabase(String databaseName);
	
	public void attachDatabase(DatabaseService db);

	public void detachDatabase(String databaseName);
	
	public void detachDatabase(DatabaseService db);
	
	/**
	 * Lock object so multi threaded apps don't mess the db
	 */
	public void lock();
	/**
	 * Every lock call must be matched by unlock, also on error paths.
	 */
	public void unlock();
}
