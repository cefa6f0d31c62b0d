/*
 * Syncs content against the main SQLite database. It binds the main and temp databases from
 * DatabaseManager, reads the highest revision in a table (optionally only for event or non-event
 * items), deletes old events and records each table's max revision. Every database access runs
 * between lock and unlock, with unlock in finally so an error never leaves the lock held.
 */
package com.zenvevia.amp.lib.sync;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ContentSyncer extends AbstractContentSyncer {

    private static final String TAG = "ContentSyncer";

    @Override
    public void syncUserData(String tableName) {
        // noop
    }

    /**
     * The page size comes from a resource; a value of 0 keeps the base class default.
     */
    public ContentSyncer() throws SQLException {
        Resources r = LibraryApplication.context.getResources();
        int numItemsPerPage = r.getInteger(R.integer.num_items_per_page);
        if (numItemsPerPage != 0){
            setNumItems(numItemsPerPage);
        }
    }

    @Override
    public void setupDatabases(){
    	DatabaseService db = DatabaseManager.getMainDatabase();
    	setDatabaseMain(db);

    	DatabaseService dbTemp = DatabaseManager.getMainTempDatabase();
    	setDatabaseTemp(dbTemp);
    }

    @Override
    public int getMaxRevNumber(String columnName, String tableName, int usedInServiceType){
        int rev = 0;
        if (columnName == null || tableName == null){
            return rev;
        }
        
        DatabaseService db = getDatabaseMain();

        try {
        	db.lock();
            String query = "SELECT MAX(" + tableName + "." + columnName + ") FROM " + tableName;
            // ItemSubitem links to Item through ChildId; every other table links through ItemID.
            String itemJoin = " INNER JOIN Item ON Item._id=" + tableName + (("ItemSubitem".equalsIgnoreCase(tableName))?".ChildId" : ".ItemID");
            String filter = " WHERE Item.ItemType" + ((usedInServiceType != 2) ? "!" : "") + "='event'";
            // service type 0 takes no filter; the others are restricted to event or non-event items
            StringBuilder buf = new StringBuilder(query);
            if (usedInServiceType != 0) {
            	// The Item table already has ItemType, so it is filtered without a join.
            	if (!"Item".equalsIgnoreCase(tableName)) buf.append(itemJoin);
            	buf.append(filter);
            } 
            query = buf.toString();

            Cursor cur = db.rawQuery(query);
            // The aggregate query returns a single row; the loop keeps the value of the last row
            // read.
            while (cur.moveToNext()){
                rev = cur.getInt(0);
            }
            cur.close();

        } catch (SQLiteException ex){
            ex.printStackTrace();
        } finally {
        	db.unlock();        	
        }

        return rev;
    }
    
    @Override
    public void handleOldEvents(int numOldEventsToCache) {
        DatabaseService db = getDatabaseMain();

        try {
    		db.lock();            
            if (numOldEventsToCache == -1) {
                numOldEventsToCache = 730;
            }
            // Deletes events that ended before midnight this morning minus the days to keep,
            // so with 0 days to keep everything before today is removed.
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.add(Calendar.DAY_OF_YEAR, -1 * numOldEventsToCache);
            // Takes 13 characters from position 7 of the end time, casts them to an integer and
            // compares the result with the cutoff in milliseconds.
            String whereClause = "CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER) < ?";           
            String whereArgs = Long.toString(cal.getTimeInMillis());          
            db.delete("Event", whereClause, whereArgs);

        } catch (NoClassDefFoundError e) {
            Log.d(TAG, "Class not defined", e);
        } finally {
        	db.unlock();        	
        }

    }

    @Override
    public void updateMaxRevisionNumber(String tableName, int maxRevision) {
        ContentValues values = new ContentValues();
        String colName = "[TableName]";
        String maxRevNum = "[MaxRevision]";
        values.put(colName, tableName.toLowerCase());
        values.put(maxRevNum, maxRevision);

        DatabaseService db = getDatabaseMain();

        try {
        	db.lock();        	
            db.insertOrUpdate("MaxRevisionNumbers", values, "TableName");
        } catch (SQLiteException ex){
            ex.printStackTrace();
        } finally {
        	db.unlock();        	
        	
        }
    }
}
