package com.zenvevia.amp.lib.persistance;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds a lazily created database connection, identified by a name prefix,
 * a sql version and whether it is a user database.
 *
 */
public class DatabaseHolder {
	/** The database service held by this object **/
	private DatabaseService database;
	/** Latch counted down once the database has been created **/
	private CountDownLatch databaseReadyLatch = new CountDownLatch(1);
	/** Optional prefix to include in front of the database name **/
	private String databasePrefix;
	/** The version of the sql contained in this object **/
	private int sqlVersion;
	/** true if this holds a user database **/
	private boolean isUserDatabase; 
	/** The app domain the held database was created for **/
	private int databaseDomainId;
	
	public DatabaseHolder(String databasePrefix, int sqlVersion, boolean isUserDatabase) {
		this.databasePrefix = databasePrefix;
		this.sqlVersion = sqlVersion;
		this.isUserDatabase = isUserDatabase;
	}
	
	/**
	 * In multi-domain mode an IOException is swallowed and null is returned; otherwise the private
	 * overload throws instead.
	 */
	public synchronized DatabaseService getDatabaseInstance(boolean isMultiDomain) {
		DatabaseService result = null;
		if(isMultiDomain) {
			try {
				result = getDatabase();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			result =  getDatabaseInstance();
		}
		return result;
	}
	
	public  DatabaseService getDatabaseService() {
		return database;
	}
	
	public String getDBName() {
		int dbResId = AppDomain.getResID(LibraryApplication.context, "db_name");
		// The prefix is prepended to the per-domain resource name, e.g. "user_" plus "amp" gives
		// "user_amp".
		return databasePrefix+LibraryApplication.context.getResources().getString(dbResId);
	}
	
	/**
	 * Reached only when not multi-domain, so an existing instance is reused without checking for a
	 * domain change.
	 */
	private synchronized DatabaseService getDatabaseInstance() {
		if(database == null) {
			try {
				return getDatabase();
			} catch (IOException e) {
				e.printStackTrace();
				// Turns a failed open into an unchecked exception so callers never receive null on
				// this path.
				throw new RuntimeException("Database has not been initialized");
			} 
		} else {
			return database;
		}
	}
	
	public synchronized DatabaseService getDatabase() throws IOException {
		Integer domainId =  Integer.valueOf(AppDomain.getAppDomainID());
		// The held database is recreated when the app domain has changed since it was created
		if((database != null) && (domainId.intValue() != databaseDomainId)) {
			// Records the new domain before creating, so the next call with the same domain reuses
			// the new instance.
			if(!isUserDatabase && (DatabaseServiceImpl.lastDomainStarted != null)) {
				DatabaseServiceImpl.lastDomainStarted = new AtomicInteger(domainId.intValue());
			}
			return createDatabase();
		} else if(database != null) {
			return database;
		} else {
			return createDatabase();
		}
	}
	
	public synchronized DatabaseService createDatabase() throws IOException {
		// The last argument is true only for non-user databases.
		databaseDomainId = Integer.valueOf(AppDomain.getAppDomainID()).intValue();
		database = new DatabaseServiceImpl(LibraryApplication.context, getDBName(), sqlVersion, !isUserDatabase);
		// The latch is only ever counted down once, so later recreations do not reset it.
		databaseReadyLatch.countDown();
		return database;
	}
}
