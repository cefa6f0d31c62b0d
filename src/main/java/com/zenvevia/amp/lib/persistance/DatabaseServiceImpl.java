package com.zenvevia.amp.lib.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SQLite implementation of DatabaseService. A content database gets the tables of R.raw.content_schema,
 * a user database those of R.raw.user_schema; a new version drops and recreates them.
 */
public class DatabaseServiceImpl extends SQLiteOpenHelper implements DatabaseService {
	/** The app domain whose content database was opened last */
	public static AtomicInteger lastDomainStarted;

	private final Context context;
	private final String databaseName;
	private final boolean isContentDb;
	private final ReentrantLock lock = new ReentrantLock();

	public DatabaseServiceImpl(Context context, String dbName, int sqlVersion, boolean isContentDb) {
		super(context, dbName, null, sqlVersion);
		this.context = context;
		this.databaseName = dbName;
		this.isContentDb = isContentDb;
		if (isContentDb) {
			lastDomainStarted = new AtomicInteger(Integer.valueOf(AppDomain.getAppDomainID()));
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		InputStream in = context.getResources().openRawResource(
				isContentDb ? R.raw.content_schema : R.raw.user_schema);
		Scanner statements = new Scanner(in, "UTF-8").useDelimiter(";");
		while (statements.hasNext()) {
			String statement = statements.next().trim();
			if (statement.length() > 0) {
				db.execSQL(statement);
			}
		}
		statements.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata'", null);
		while (c.moveToNext()) {
			db.execSQL("DROP TABLE IF EXISTS [" + c.getString(0) + "]");
		}
		c.close();
		onCreate(db);
	}

	private SQLiteDatabase db() {
		return getWritableDatabase();
	}

	@Override
	public void waitForDatabaseReady() {
		db();
	}

	@Override
	public void beginTransaction() {
		db().beginTransaction();
	}

	@Override
	public void endTransaction() {
		db().endTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		db().setTransactionSuccessful();
	}

	@Override
	public long insertOrUpdate(String tableName, ContentValues values) {
		return insertOrUpdate(tableName, values, ID_COLUMN_NAME);
	}

	/** Updates the row whose keyColumn holds the value given for it, else inserts a new row. */
	@Override
	public long insertOrUpdate(String tableName, ContentValues values, String keyColumn) {
		Object key = values.get("[" + keyColumn + "]");
		if (key == null) {
			key = values.get(keyColumn);
		}
		if (key != null && update(tableName, values, "[" + keyColumn + "]=?", key.toString()) > 0) {
			return key instanceof Number ? ((Number) key).longValue() : 0;
		}
		return insert(tableName, values);
	}

	@Override
	public long replace(String tableName, ContentValues values) {
		return db().replace(tableName, null, values);
	}

	@Override
	public long insert(String tableName, ContentValues values) {
		return db().insert(tableName, null, values);
	}

	@Override
	public void insert(String table, String field, String value) {
		ContentValues values = new ContentValues();
		values.put(field, value);
		insert(table, values);
	}

	@Override
	public void insert(String table, String field, double value) {
		ContentValues values = new ContentValues();
		values.put(field, value);
		insert(table, values);
	}

	@Override
	public void insert(String table, String field, int value) {
		ContentValues values = new ContentValues();
		values.put(field, value);
		insert(table, values);
	}

	@Override
	public Cursor rawQuery(String query) {
		return db().rawQuery(query, null);
	}

	@Override
	public Cursor rawQuery(String query, String... selectionArgs) {
		return db().rawQuery(query, selectionArgs);
	}

	/** JDBC result sets don't exist on Android; no caller asks for one. */
	@Override
	public ResultSet rawQueryWithResultSet(String query) {
		throw new UnsupportedOperationException("ResultSet queries are not supported by SQLite on Android");
	}

	@Override
	public int delete(String table, String whereClause, String... whereArgs) {
		return db().delete(table, whereClause, whereArgs);
	}

	@Override
	public int delete(String table, String whereClause) {
		return db().delete(table, whereClause, null);
	}

	@Override
	public int deleteAll(String tableName) {
		return db().delete(tableName, "1", null);
	}

	@Override
	public int update(String table, ContentValues values, String whereClause, String... whereArgs) {
		return db().update(table, values, whereClause, whereArgs);
	}

	@Override
	public int update(String table, ContentValues values, String whereClause) {
		return db().update(table, values, whereClause, null);
	}

	/** Closes and removes the database file; the next use creates it anew, empty. */
	@Override
	public void deleteDatabase() {
		close();
		context.deleteDatabase(databaseName);
	}

	@Override
	public void execSQL(String query) {
		db().execSQL(query);
	}

	@Override
	public Cursor query(String table, String[] columns) {
		return db().query(table, columns, null, null, null, null, null);
	}

	@Override
	public Cursor query(String table, String[] tableColumnsToRetrieve, String where, String... whereArgs) {
		return db().query(table, tableColumnsToRetrieve, where, whereArgs, null, null, null);
	}

	@Override
	public Cursor query(String table, String[] tableColumnsToRetrieve, String where, String[] whereArgs, String groupBy,
			String having, String order) {
		return db().query(table, tableColumnsToRetrieve, where, whereArgs, groupBy, having, order);
	}

	@Override
	public Cursor query(String table, String[] tableColumnsToRetrieve, String where, String[] whereArgs, String groupBy,
			String having, String order, String limit) {
		return db().query(table, tableColumnsToRetrieve, where, whereArgs, groupBy, having, order, limit);
	}

	@Override
	public Cursor query(boolean useDistinct, String table, String[] tableColumnsToRetrieve, String where,
			String[] whereArgs, String groupBy, String having, String order, String limit) {
		return db().query(useDistinct, table, tableColumnsToRetrieve, where, whereArgs, groupBy, having, order, limit);
	}

	@Override
	public Map<String, String> getItemExtraProperties(int itemId) {
		return getItemExtraProperties(itemId, null);
	}

	/** Keys are lower-cased; each property is also put on the insertion when it is an Intent or Bundle. */
	@Override
	public Map<String, String> getItemExtraProperties(int itemId, Object insertion) {
		Map<String, String> properties = new HashMap<String, String>();
		Cursor c = rawQuery("SELECT [Key], [Value] FROM ItemExtraProperties WHERE [ItemId]=?", String.valueOf(itemId));
		while (c.moveToNext()) {
			String key = c.getString(0).toLowerCase();
			properties.put(key, c.getString(1));
			if (insertion instanceof Intent) {
				((Intent) insertion).putExtra(key, c.getString(1));
			} else if (insertion instanceof Bundle) {
				((Bundle) insertion).putString(key, c.getString(1));
			}
		}
		c.close();
		return properties;
	}

	@Override
	public Map<String, String> getAppDomainSettings() {
		Map<String, String> settings = new HashMap<String, String>();
		Cursor c = rawQuery("SELECT [Name], [Value] FROM AppDomainSettings");
		while (c.moveToNext()) {
			settings.put(c.getString(0).toLowerCase(), c.getString(1));
		}
		c.close();
		return settings;
	}

	@Override
	public String getItemExtraProperty(int itemId, String key) {
		return getItemExtraProperty(itemId, key, null);
	}

	@Override
	public String getItemExtraProperty(int itemId, String key, String defaultValue) {
		Cursor c = rawQuery("SELECT [Value] FROM ItemExtraProperties WHERE [ItemId]=? AND [Key]=? COLLATE NOCASE",
				String.valueOf(itemId), key);
		String value = c.moveToFirst() ? c.getString(0) : defaultValue;
		c.close();
		return value;
	}

	@Override
	public String getAppDomainSetting(String key) {
		Cursor c = rawQuery("SELECT [Value] FROM AppDomainSettings WHERE [Name]=? COLLATE NOCASE", key);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	/** The connection stays open for the life of the process, so a hold needs no work. */
	@Override
	public void holdOpen() {
	}

	@Override
	public void finishHoldOpen() {
	}

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public void attachDatabase(String databaseName) {
		db().execSQL("ATTACH DATABASE ? AS [" + databaseName + "]",
				new Object[] { context.getDatabasePath(databaseName).getPath() });
	}

	@Override
	public void attachDatabase(DatabaseService db) {
		attachDatabase(db.getDatabaseName());
	}

	@Override
	public void detachDatabase(String databaseName) {
		db().execSQL("DETACH DATABASE [" + databaseName + "]");
	}

	@Override
	public void detachDatabase(DatabaseService db) {
		detachDatabase(db.getDatabaseName());
	}

	@Override
	public void lock() {
		lock.lock();
	}

	@Override
	public void unlock() {
		lock.unlock();
	}
}
