/*
 * Fills in the loading steps for the app. It opens the main and temp databases on a background
 * thread and builds service URLs from the HostProvider host and the app domain. It turns the
 * future-day and past-day settings into the day counts for calculateEventValues(int, int) and
 * reads local max revisions from the MaxRevisionNumbers table. Geo-location services and content
 * syncer setup do nothing here.
 */
package com.zenvevia.amp.lib.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.TableRevision;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.EventService;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class LoadingService extends AbstractLoadingService {

    @Inject
    private EventService eventSvc;

    private final String TAG = "Cal-LoadingService";
    
	@Inject private HostProvider hostProvider;
    
    private Context mCtx;

    public LoadingService(){
        mCtx = LibraryApplication.context;
    }

    /**
     * Returns at once; the database is set later from the new thread, which is why
     * getTablesToUpdate polls for it. An IOException is reported to the delegate, if one is set.
     */
    public void loadDatabase(){
    	new Thread(new Runnable(){
    		public void run(){
		    	try {
					getDatabasesToLoad();
				} catch (IOException e) {
					LoadingDelegate delegate = getDelegate();
					if (delegate != null){
						delegate.handleError();
					}
				}
    		}
    	}).start();
    }
      
    /**
     * Sets finishedSync before migrating; a migration IOException is only logged.
     */
    public void migrateData(){  
		Log.d("Cal-LoadingService-migrateData():", "finishedSync=" + finishedSync);
    
        this.finishedSync = true;
    	
        //migrate the data
		try {
		    DatabaseManager.migrateData();
		} catch (IOException ex) {
		    Log.e("DATA_MIGRATE", "Error migrating", ex);
		}
    }
    
    /**
     * Each getter is called first with true and then with false, and only the second result is
     * stored.
     */
    protected void getDatabasesToLoad() throws IOException{
    	//GET MAIN DATABASE, CHOOSE REAL OR TEST
    	
    	 @SuppressWarnings("unused")
		DatabaseService db = DatabaseManager.getDatabase(true);
    	db = DatabaseManager.getDatabase(false);
    	setDatabase(db);

    	//TEMP DATABASE USED FOR DOWNLOADS
    	DatabaseService dbTemp = DatabaseManager.getDatabaseTemp(true);
    	dbTemp = DatabaseManager.getDatabaseTemp(false);
    	setDatabaseTemp(dbTemp);
    }
    
    public void addGeoLocationServices(){
    	// nothing to add here
    }
    
    public void setupContentSyncer(){
    	// nothing to set up here
    }

    @Override
    public void setContentStrings() {
        String hostName = hostProvider.getDataServiceUrl();
        String appDomain = AppDomain.getAppDomainID();
        setAppDomainString(appDomain);
        setContentStrings(hostName, appDomain);
    }

    @Override
    public void calculateEventValues() {
        int futureDaysToCache = getFutureDays();
        if (futureDaysToCache == CACHE_REST_OF_MONTH){
            Calendar cal = new GregorianCalendar();
            int maxDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int today = cal.get(Calendar.DAY_OF_MONTH);
            futureDaysToCache = maxDayOfMonth - today + 1;
        } else if (futureDaysToCache == CACHE_NEXT_MONTH){
            Calendar cal = new GregorianCalendar();
            int maxDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int today = cal.get(Calendar.DAY_OF_MONTH);
            int remainingDays = maxDayOfMonth - today;

            //next month
            cal.add(Calendar.MONTH, 1);
            maxDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            futureDaysToCache = remainingDays + maxDayOfMonth + 1;
        }

        int oldEventsToCache = LibraryApplication.getAppDomainSettingInt(AbstractLoadingService.ADS_NUM_DAYS_IN_PAST,-1);
        if (oldEventsToCache == -1) {
            oldEventsToCache = mCtx.getResources().getInteger(R.integer.old_events_cached);
        }
        calculateEventValues(oldEventsToCache, futureDaysToCache);
    }

    /**
     * Lookup order is the "LaunchPrefs" preference, then the app domain setting, then the string
     * resource, which must parse as an integer. -1 means unset at each step, so a stored -30 or
     * -60 is returned unchanged as a month sentinel.
     */
    public int getFutureDays() {
        SharedPreferences loginSettings = mCtx.getSharedPreferences("LaunchPrefs", Context.MODE_PRIVATE);
        int futureDaysToCache = loginSettings.getInt(AbstractLoadingService.EVENT_CACHE_PREF, -1);

        if (futureDaysToCache == -1) {
            futureDaysToCache = LibraryApplication.getAppDomainSettingInt(ADS_NUM_DAYS_IN_FUTURE, -1);
        }
        if (futureDaysToCache == -1) {
            futureDaysToCache = Integer.parseInt(mCtx.getResources().getString(R.string.event_days_to_cache));
        }
        return futureDaysToCache;
    }

    @Override
    public void setLocalFilesDirectory() {
        setFilesDirectory(mCtx.getFilesDir().getAbsolutePath());

    }


    /**
     * Expects the database to be set already, which getTablesToUpdate waits for. Keys are
     * lowercased to match the lowercase server table names. A SQLite error is logged, and whatever
     * rows were read before it are returned.
     */
    public Map<String,TableRevision> getMaxRevisionsFromDb() {

        String tableMaxRevStr = "TableName";
        String maxRevStr = "MaxRevision";
        Map<String, TableRevision> hashMap = new HashMap<String, TableRevision>();

        DatabaseService db = getDatabase();
    	Log.d(TAG, "is database null?" + (db==null));

        try {
        	db.lock();
            Cursor cur = db.rawQuery("SELECT " + tableMaxRevStr + ", " + maxRevStr + " FROM " + "MaxRevisionNumbers");
            Log.d(TAG, "have rows: " + cur.getCount());
            while (cur.moveToNext()){
                String tableName = cur.getString(0).toLowerCase();
                TableRevision rev = new TableRevision(tableName, cur.getInt(1));
        		hashMap.put(tableName, rev);
            }
            cur.close();
        } catch (SQLiteException ex){
        	Log.e(TAG, "There was an error querying maxrevisionnumbers.");
            ex.printStackTrace();
        } finally {
        	db.unlock();        	
        }

        return hashMap;
    }

    @Override
    public EventService getEventService(){
        return eventSvc;
    }
    

}
