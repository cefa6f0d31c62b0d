/*
 * Hands out four databases: main, user, main temp and user temp. Each is kept in a lazily built
 * static DatabaseHolder whose name prefix and sql version are fixed on first use. The get*Database
 * accessors defer to that holder, which rebuilds for a new app domain only when the
 * has_multiple_domains resource is true. getDatabase and getDatabaseTemp decide here whether to
 * rebuild, tracking the main side through the shared DatabaseServiceImpl.lastDomainStarted counter
 * and the user side through the resolved file name. migrateData copies the temp main file over the
 * main file.
 */
package com.zenvevia.amp.lib.persistance;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Provides the main, user and temp databases, taking multiple app domains into account. 
 */
public class DatabaseManager {
	private static String TAG = "Cal-DatabaseManager";
	/**
	 * Prefixes go in front of the db_name resource string. If db_name were app.db, the four files
	 * would be app.db, user_app.db, temp_app.db and temp_user_app.db.
	 */
	private static final String USER_DATABASE_PREFIX = "user_";
	private static final String TEMP_DATABASE_PREFIX = "temp_";
	/**
	 * Holders are built on first request and never reset to null here. After a domain change, a
	 * holder recreates its connection rather than being replaced.
	 */
	private static DatabaseHolder userDatabase;
	private static DatabaseHolder mainDatabase;
	private static DatabaseHolder userTempDatabase;
	private static DatabaseHolder mainTempDatabase;
	public static final String SQL_USER_VERSION_PROPERTY = "sql.user.version";
    public static final String SQL_VERSION_PROPERTY = "sql.version"; 
	
	/**
	 * User holders take sql.user.version and main holders take sql.version. A missing or
	 * non-numeric value gives version 0.
	 */
	public static  DatabaseService getUserDatabase() {
		if(userDatabase == null) {
			userDatabase = new DatabaseHolder(USER_DATABASE_PREFIX, getSqlProperty(R.raw.sql, SQL_USER_VERSION_PROPERTY), true);
		}
		// With multiple domains, the holder may rebuild for a new domain and returns null if
		// creation throws IOException. Otherwise it builds once and turns an IOException into a
		// RuntimeException.
		return userDatabase.getDatabaseInstance(isMultiDomain());
	}
	
	public static  DatabaseService getMainDatabase() {
		if(mainDatabase == null) {
			mainDatabase = new DatabaseHolder("", getSqlProperty(R.raw.sql,SQL_VERSION_PROPERTY ), false);
		}
		return mainDatabase.getDatabaseInstance(isMultiDomain());
	}
	
	public static  DatabaseService getUserTempDatabase() {
		if(userTempDatabase == null) {
			userTempDatabase = new DatabaseHolder(TEMP_DATABASE_PREFIX + USER_DATABASE_PREFIX, getSqlProperty(R.raw.sql, SQL_USER_VERSION_PROPERTY), true);
		}
		return userTempDatabase.getDatabaseInstance(isMultiDomain());
	}
	
	public static  DatabaseService getMainTempDatabase() {
		if(mainTempDatabase == null) {
			mainTempDatabase = new DatabaseHolder(TEMP_DATABASE_PREFIX, getSqlProperty(R.raw.sql, SQL_VERSION_PROPERTY), false);
		}
		return mainTempDatabase.getDatabaseInstance(isMultiDomain());
	}
	
	public static synchronized DatabaseService getDatabase(boolean isUserDatabase) throws IOException {
		DatabaseService d = null;
		Integer domainId =  Integer.valueOf(AppDomain.getAppDomainID());
		// On the main side, suppose lastDomainStarted holds 3 and the current domain is 5. The
		// counter is replaced with 5 and a fresh main database is made. While the counter is still
		// null, this branch never fires.
		if(!isUserDatabase && (DatabaseServiceImpl.lastDomainStarted != null) 
				&& (domainId.intValue() != DatabaseServiceImpl.lastDomainStarted.get())) {
			DatabaseServiceImpl.lastDomainStarted = new AtomicInteger(domainId);
			d = createMainDatabase();
		} else if(isUserDatabase) {
			// The user side has no domain counter, so a change shows up as a different file name.
			// The holder's prefixed name is compared with user_ plus the current db_name.
			if((userDatabase == null) || (userDatabase.getDatabaseService() == null) || 
					(!userDatabase.getDBName().equals(getUserDbName()))) {
				d= createUserDatabase();
			} else {
				d = userDatabase.getDatabaseService();
			}
		} else {
			// The main path has no name check; the holder recreates a database made for an earlier
			// domain.
			if((mainDatabase == null) || (mainDatabase.getDatabaseService() == null)) {
				d = createMainDatabase();
			} else {
				d = mainDatabase.getDatabase();
			}
		}
		return d;
	}
	
	public static synchronized DatabaseService getDatabaseTemp(boolean isUserDatabase) throws IOException {
		DatabaseService d = null;
		Integer domainId =  Integer.valueOf(AppDomain.getAppDomainID());
		// Shares lastDomainStarted with getDatabase; a change noticed by one is caught by the temp
		// holder itself.
		if(!isUserDatabase && (DatabaseServiceImpl.lastDomainStarted != null) 
				&& (domainId.intValue() != DatabaseServiceImpl.lastDomainStarted.get())) {
			DatabaseServiceImpl.lastDomainStarted = new AtomicInteger(domainId);
			d = createMainTempDatabase();
		} else if(isUserDatabase) {
			if((userTempDatabase == null) || (userTempDatabase.getDatabaseService() == null) || 
					(!userTempDatabase.getDBName().equals(getUserTempDbName()))) {
				d= createUserTempDatabase();
			} else {
				d = userTempDatabase.getDatabaseService();
			}
		} else {
			if((mainTempDatabase == null) || (mainTempDatabase.getDatabaseService() == null)) {
				d = createMainTempDatabase();
			} else {
				d = mainTempDatabase.getDatabase();
			}
		}
		return d;
	}
	
	/**
	 * The name is resolved through AppDomain.getResID on every call rather than cached. That lets
	 * the name checks in getDatabase and getDatabaseTemp notice when it changes.
	 */
	public static String getDBName() {
		int dbResId = AppDomain.getResID(LibraryApplication.context, "db_name");
		return LibraryApplication.context.getResources().getString(dbResId);
	}
	
	public static String getUserDbName() {
		String dbName = getDBName();
		return USER_DATABASE_PREFIX + dbName;
	}
	
	public static String getUserTempDbName() {
		String dbName = getDBName();
		return TEMP_DATABASE_PREFIX+USER_DATABASE_PREFIX+dbName;
	
	}
	
	/**
	 * An existing holder is reused, so createDatabase only replaces the held connection and
	 * records the current domain id.
	 */
	private static synchronized DatabaseService createUserDatabase() throws IOException {
		if(userDatabase == null) {
			userDatabase = new DatabaseHolder(USER_DATABASE_PREFIX, getSqlProperty(R.raw.sql, SQL_USER_VERSION_PROPERTY), true);
		}
		return userDatabase.createDatabase();
	}
	
	private static synchronized DatabaseService createMainDatabase() throws IOException {
		if(mainDatabase == null) {
			mainDatabase = new DatabaseHolder("", getSqlProperty(R.raw.sql,  SQL_VERSION_PROPERTY), false);
		}
		return mainDatabase.createDatabase();
	}
	
	private static synchronized DatabaseService createUserTempDatabase() throws IOException {
		if(userTempDatabase == null) {
			userTempDatabase = new DatabaseHolder(TEMP_DATABASE_PREFIX+USER_DATABASE_PREFIX, getSqlProperty(R.raw.sql, SQL_USER_VERSION_PROPERTY), true);
		}
		return userTempDatabase.createDatabase();
	}
	
	private static synchronized DatabaseService createMainTempDatabase() throws IOException {
		if(mainTempDatabase == null) {
			mainTempDatabase = new DatabaseHolder(TEMP_DATABASE_PREFIX, getSqlProperty(R.raw.sql, SQL_VERSION_PROPERTY), false);
		}
		return mainTempDatabase.createDatabase();
	}
	
	/**
	 * Read from the resources on every accessor call.
	 */
	private static boolean isMultiDomain() {
  		Context c = LibraryApplication.context;
		boolean multiDomaineEnabled = c.getResources().getBoolean(R.bool.has_multiple_domains);
		return multiDomaineEnabled;
	}
	
	/**
	 * Copies the temp database file over the main database file.
	 */
	public static void migrateData() throws IOException {
        // The file names come from the current domain's db_name resource and the temp prefix
        // constant.
        String tempDb = getDBName();
        String tempDbTemp = TEMP_DATABASE_PREFIX + tempDb;

        // Both paths are resolved under Environment.getDataDirectory(). java.io.File collapses the
        // doubled slashes when it normalizes the path.
        String dbPath = "//data//" + LibraryApplication.context.getPackageName() + "//databases//"+  tempDb ;
        String tempDbPath = "//data//" + LibraryApplication.context.getPackageName() + "//databases//"+ tempDbTemp ;

        try
        {
            File sd = Environment.getDataDirectory();
            File dst = new File (sd, tempDbPath);
            File src = new File(sd, dbPath);

            // dst names the temp file and is the one read. src names the main file, which
            // FileOutputStream truncates and then fills with the temp file's full size. The main
            // file ends up a byte copy of the temp one.
            FileChannel src1 = new FileInputStream(dst).getChannel();
            FileChannel dst1 = new FileOutputStream(src).getChannel();
            Log.d(TAG + "-migrateData():", "src.size()="+ src1.size());
            dst1.transferFrom(src1, 0, src1.size());
            src1.close();
            dst1.close();
        }catch (Exception e)
        {
            // Any failure, including a missing temp file, is logged and swallowed. The declared
            // IOException is never thrown from here, so callers get no signal that the copy did
            // not happen.
            Log.i(TAG,"e="+e);
        }
    }
	
	/**
	 * sqlResId must be a raw resource in java.util.Properties format.
	 */
	public static int getSqlProperty(int sqlResId, String sqlPropertyName) {
		Resources res = LibraryApplication.context.getResources();
		InputStream inputStream;
		try {
			inputStream = res.openRawResource(sqlResId);
			Properties properties = new Properties();
			properties.load(inputStream);
			// A missing property makes parseInt receive null and throw NumberFormatException. That
			// case, a non-numeric value and an IOException all fall through to return 0.
			return Integer.parseInt(properties.getProperty(sqlPropertyName));
		} catch (NumberFormatException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

}
