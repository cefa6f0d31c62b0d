/*
 * Runs one content sync. launchWebServices has the subclass open databases, set the files
 * directory and service URLs, and compute the event date window. It then fetches per-table
 * revision numbers from the server and keeps the mapped tables that are newer than the local copy.
 * It queues one sync service per table on the injected SyncCallableService and starts it.
 * calculateEventValues must run before tables are queued, because event tables carry
 * minEventDateString and numCachedDaysToSync. numServicesUpdating counts the queued services, so
 * updateProgress can turn the remaining-callable count into progress for the LoadingDelegate,
 * posted to a UI Handler when one is given.
 */
package com.zenvevia.amp.lib.sync;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.ServiceToTableMap;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.TableRevision;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.transfer.MaxRevisionTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;

public abstract class AbstractLoadingService implements SyncCallableService.CallableDelegate {

    public static final String ADS_NUM_DAYS_IN_FUTURE = "numDaysInFuture";
    public static final String ADS_NUM_DAYS_IN_PAST = "numDaysInPast";
    public static final String EVENT_CACHE_PREF = "NumDaysToCache";
    /**
     * The date strings and day counts below are filled by calculateEventValues and passed to the
     * event sync services as the start date and number of days to fetch.
     */
    protected String maxEventDateString;
    protected String minEventDateString;
    protected long numCachedDaysToSync;
    protected long numUncachedDaysToSync;
    @Inject
    private SyncCallableService callableSvc;
    private String filesDirectory;
    private String surveyService;
    private String contentService;
    private String sponsorWebService;
    private String eventServiceName;
    /**
     * Negative sentinels for the future-days setting, meaning cache to the end of this month or to
     * the end of next month; a subclass turns them into a day count before calling
     * calculateEventValues(int, int).
     */
    public static final int CACHE_REST_OF_MONTH = -30;
    public static final int CACHE_NEXT_MONTH = -60;
    protected int totalFutureDaysToSync;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, small enough for int; the products below cast to long
     * first so that multiplying by many days cannot overflow.
     */
    public static final int MILLISECONDS_IN_DAY = (24*60*60*1000);
    protected int totalPastDaysToSync;
    private LoadingDelegate delegate;
    private String appDomainString;
    private final String TAG = "Cal-AbstractLoadingService";
    @Inject
    private HostProvider hostProvider;
    private DatabaseService database;
    private DatabaseService databaseTemp;
	Activity activity;
    boolean finishedSync;
    /**
     * Progress maximum: incremented for each accepted table service and by six for the future
     * event services; reset sets it back to zero.
     */
    private int numServicesUpdating = 0;
    @Inject
    private ServiceToTableMap serviceToTableMap;
    /**
     * When non-null, progress callbacks are posted to this handler instead of running on the
     * calling thread.
     */
    private Handler uiHandler;

    /**
     * Call before a new launchWebServices so the service count and the syncer's queued work start
     * from zero.
     */
    public void reset(){
        numServicesUpdating = 0;
        callableSvc.resetContentSyncer();
    }

    public void setServiceToTableMap(ServiceToTableMap s){
        serviceToTableMap = s;
    }

    public void setAppDomainString(String s){
        appDomainString = s;
    }

    public String getAppDomainString(){
        return appDomainString;
    }

    public SyncCallableService getCallableService(){
        return callableSvc;
    }

    public void setFilesDirectory(String s){
        filesDirectory = s;
    }

    public String getFilesDirectory(){
        return filesDirectory;
    }

    public void killServices(){
        callableSvc.killServices();
    }

    public boolean launchWebServices(LoadingDelegate del){
        return launchWebServices(null, null, del, null);
    }

    public boolean launchWebServices(LoadingDelegate del, Handler handler){
        return launchWebServices(null, null, del, handler);
    }

    public abstract void calculateEventValues();

    /**
     * Splits the wanted range into days already held locally (cached, from today up to the event
     * service's max date) and days still to fetch (uncached). Example: max date 10 days ahead, 30
     * future days, 7 past days gives cached 11 + 7 = 18 from today-7, uncached 30 - 11 + 1 = 20
     * starting at the max date. With no local events (max date 0), cached is 0 and uncached is 31
     * + 7 = 38, starting 7 days back.
     */
    public void calculateEventValues(int numDaysInPast, int numDaysOut){
        totalFutureDaysToSync = numDaysOut;
        totalPastDaysToSync = numDaysInPast;

        // shift "now" by the zone offset of the device
        int offset = new GregorianCalendar().get(Calendar.ZONE_OFFSET);
        long localToday = new Date().getTime() + offset;

        long maxEventTime = 0;
        long today = localToday;
        long startSync = today;
        EventService eventSvc = getEventService();
        maxEventTime = eventSvc.getMaxDate();
        if (maxEventTime > 0){
            // Integer division truncates, so a max date 5.5 days ahead gives diff 5 and 6 cached
            // days, counting today; a max date in the past gives a negative count, clamped to 0
            // below.
            long diff = (maxEventTime - startSync) / MILLISECONDS_IN_DAY;
            numCachedDaysToSync = 1 + diff;
        } else {
            numCachedDaysToSync = 0;
            maxEventTime = startSync;
        }
        if (numCachedDaysToSync < 0){
            numCachedDaysToSync = 0;
        }

        if (numCachedDaysToSync >= totalFutureDaysToSync){
            numUncachedDaysToSync = 0;
        } else {
            // The +1 makes the uncached range overlap the last cached day, e.g. 30 future days
            // with 11 cached gives 20.
            numUncachedDaysToSync = (totalFutureDaysToSync - numCachedDaysToSync) + 1;
        }

        if (totalPastDaysToSync > 0){
            // Past days join whichever range starts today: the cached one if there is local data,
            // otherwise the uncached one, whose start (maxEventTime) then moves back with
            // startSync.
            if (numCachedDaysToSync > 0){
                numCachedDaysToSync += totalPastDaysToSync;
                startSync -= ((long) totalPastDaysToSync * MILLISECONDS_IN_DAY);
            } else {
                numUncachedDaysToSync += totalPastDaysToSync;
                maxEventTime -= ((long) totalPastDaysToSync * MILLISECONDS_IN_DAY);
                startSync -= ((long) totalPastDaysToSync * MILLISECONDS_IN_DAY);
            }
        }

        //get min event date
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        minEventDateString = format.format(new Date(startSync));

        //get max date
        if (maxEventTime > startSync){
            Date maxEventDate = new Date(maxEventTime);
            maxEventDateString = format.format(maxEventDate);
        } else {
            maxEventDateString = minEventDateString;
        }
    }

    public boolean launchWebServices(String overRideHost, String overRideAppDomain, LoadingDelegate del){
        return launchWebServices(overRideHost,overRideAppDomain, del, null);
    }

	/**
	 * Returns false when revisions could not be obtained, after a timeout or a server or parse
	 * error; otherwise queues the services and returns true once the sync has started. The setup
	 * calls run in this order because getTablesToUpdate needs the URLs from setContentStrings, and
	 * addServiceToSync needs the values from calculateEventValues.
	 */
	public boolean launchWebServices(String overRideHost, String overRideAppDomain, LoadingDelegate del, Handler uiThreadHandler){
        delegate = del;
        uiHandler = uiThreadHandler;

        loadDatabase();
        setLocalFilesDirectory();
        setupContentSyncer();
        setContentStrings();
        calculateEventValues();

        Map<String, TableRevision> tablesToUpdate = null;
        try {
            // The default host and app domain are used only when both overrides are null.
            if (overRideAppDomain == null && overRideHost == null){
                tablesToUpdate = getTablesToUpdate();
            } else {
                tablesToUpdate = getTablesToUpdate(overRideHost, overRideAppDomain);
            }
        }
        catch (ConnectTimeoutException e) {
        	Log.d(TAG, "Catching timeout on getTablesToUpdate", e);
        	Factory.getConnectionMode().handleTimeout();
        }
        if (tablesToUpdate == null){
            Log.d(TAG, "tables to update is null. there was a problem");
            return false;
        }
        for (String tableName : tablesToUpdate.keySet()){
            TableRevision revNum = tablesToUpdate.get(tableName);
            // Only services the syncer accepted are counted, so the progress maximum matches what
            // was actually queued.
            boolean rev = addServiceToSync(tableName, revNum.getRevisionNumber());
            if (rev){
                incrementServiceCount();
            }
        }

        // Future event services are added only when part of the wanted future range has no local
        // data.
        if (totalFutureDaysToSync > 0 && numUncachedDaysToSync > 0){
            addFutureEventService();
        }

        addGeoLocationServices();

        // Queued on every launch, after the table services, with the number of past days to keep.
        callableSvc.addCallable(callableSvc.getDeleteEventsCallable(this, totalPastDaysToSync));


        //do this after the addService
        callableSvc.setDatabase(database);
        callableSvc.startSync(this);

        return true;
    }

    public abstract void addGeoLocationServices();

    /**
     * Routes a table to a service by name. "nonevent*" goes to the event service without a date
     * window. "event" exactly goes to the content service with the cached window. Any other
     * "event*" name, such as "eventitem", goes to the event service with the window. "survey*"
     * goes to the survey service, names containing "sponsor" go to the sponsor service, and
     * everything else goes to the content service. The checks run in order, so "eventsponsor"
     * counts as an event table. Returns whether the syncer accepted the service.
     */
    public boolean addServiceToSync(String tableName, int revisionNumber){
        if (tableName.startsWith("nonevent")){
            return callableSvc.addServiceToSync(eventServiceName, tableName, revisionNumber);
        }
        if (tableName.equals("event")){
            return callableSvc.addServiceToSync(contentService, tableName, revisionNumber, minEventDateString, numCachedDaysToSync);
        }
        if (tableName.startsWith("event") && ! tableName.equals("event")){
            return callableSvc.addServiceToSync(eventServiceName, tableName, revisionNumber, minEventDateString, numCachedDaysToSync);
        }
        if (tableName.startsWith("survey")){
            return callableSvc.addServiceToSync(surveyService, tableName, revisionNumber);
        }
        if (tableName.contains("sponsor")){
            return callableSvc.addServiceToSync(sponsorWebService, tableName, revisionNumber);
        }
        return callableSvc.addServiceToSync(contentService, tableName, revisionNumber);

    }

    public Map<String, TableRevision> getTablesToUpdate() throws ConnectTimeoutException{
        return getTablesToUpdate(null, null);
    }

    /**
     * Returns a map from local table name to server revision for the tables that need syncing, or
     * null on failure. Server names are translated through the startup map and then the sponsor
     * map, and a sponsor entry replaces a startup entry with the same local name. A table is then
     * dropped when its local max revision is at least the server's: for example, server rev 12
     * against local 12 is dropped, while local 10 is kept. A ConnectTimeoutException propagates to
     * the caller.
     */
    public Map<String, TableRevision> getTablesToUpdate(String host, String appDomain) throws ConnectTimeoutException{
        Map<String, TableRevision> tablesToUpdate = new HashMap<String, TableRevision>();
        List<TableRevision> serverRevisionNumbers = null;
        try{
            // The host argument is used only with an explicit app domain; a null app domain falls
            // back to both defaults.
            if (appDomain == null){
                serverRevisionNumbers = getRevisionNumbersFromServer();
            } else {
                serverRevisionNumbers = getRevisionNumbersFromServer(host, appDomain);
            }

        } catch (RuntimeException ex){
            Log.e(TAG, "Error getting server revisions.", ex);
            serverRevisionNumbers = null;
        }

        if (serverRevisionNumbers == null){
            Log.d(TAG, "there was a problem. server revisions is null");
            if (delegate != null){
                delegate.handleError();
            }
            return null;
        }
        Map<String, String> startupTableMap = serviceToTableMap.getStartupMap();
        //intersection of serverRevisions and the names in our startupServiceMap
        for (TableRevision rev : serverRevisionNumbers) {
        	String tableName = startupTableMap.get(rev.getTableName());
        	if(tableName != null){
        		tablesToUpdate.put(tableName, rev);
        	}
        }

        Map<String, String> sponsorTableMap = serviceToTableMap.getSponsorMap();
        for (TableRevision rev : serverRevisionNumbers) {
        	String tableName = sponsorTableMap.get(rev.getTableName());
        	if(tableName != null){
        		tablesToUpdate.put(tableName, rev);
        	}
        }

        if (delegate != null && delegate.hadError() == true) {
        	return null;
        }
        // The database may be set from another thread, as in a subclass that loads it in the
        // background, so this polls every 100 ms and gives up only when the delegate reports an
        // error.
        while (database == null){
            try {
                Thread.sleep(100);
                if (delegate != null && delegate.hadError() == true)
                	return null;
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }
        
        //hold up the progress until the DB Ready thread is finished 
        database.waitForDatabaseReady();  

        Map<String, TableRevision> maxRevisions =  getMaxRevisionsFromDb();
        try{
            Map<String, TableRevision> ourMemGlobalTableRevisions = maxRevisions;
            // The database lock is held while comparing revisions and is released in finally, even
            // if the comparison throws.
            database.lock();
            for (TableRevision rev : serverRevisionNumbers){
                String name = rev.getTableName();
                TableRevision ourRev = ourMemGlobalTableRevisions.get(name);
                if (ourRev != null){
                    if (ourRev.getRevisionNumber() >= rev.getRevisionNumber()) {
                        // Removes the local name that the startup map gives for this server table
                        // name; server and local names are both lowercase.
                        tablesToUpdate.remove(serviceToTableMap.getStartupMap().get(name));
                    }
                }
            }
        } catch (Exception ex){
            Log.e(TAG, "error retrieving maxRevisions from database");
            ex.printStackTrace();
        } finally {
            database.unlock();
        }
        return tablesToUpdate;

    }

    public List<TableRevision> getRevisionNumbersFromServer() throws ConnectTimeoutException{
        String appDomain =  AppDomain.getAppDomainID();
        String hostName = hostProvider.getDataServiceUrl();
        return getRevisionNumbersFromServer(hostName, appDomain);
    }

    /**
     * The URL is built by plain concatenation, so hostName must already end with a path separator.
     * UPPER_CAMEL_CASE lets capitalised JSON field names map onto the transfer object's fields.
     * Keys are lowercased so they match the lowercase names that getMaxRevisionsFromDb returns.
     */
    public List<TableRevision> getRevisionNumbersFromServer(String hostName, String appDomain) throws ConnectTimeoutException{
        String maxRevisionString = "maxrevisions/app/";
        Log.d(TAG, "host name: " + hostName + " appDomain:" + appDomain);
        List<TableRevision> revisions = new ArrayList<TableRevision>();

        String url = hostName + "eventservice.svc/" + maxRevisionString + appDomain;
        Log.d(TAG, "url is " + url);
        HttpAmpService service = new HttpAmpService(url);

        JsonReader reader = service.getReaderWithTimeout();
        Type collectionType = new TypeToken<Collection<MaxRevisionTO>>(){}.getType();

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        Gson gson = gsonBuilder.create();

        Collection<MaxRevisionTO> maxRevisions =  (Collection<MaxRevisionTO>)gson.fromJson(reader, collectionType);
        for (MaxRevisionTO to : maxRevisions){
            revisions.add(new TableRevision(to.getKey().toLowerCase(), to.getValue()));
        }
        Log.d(TAG, "revisions=" + revisions.size());
        return revisions;
    }

    public void incrementServiceCount(){
        numServicesUpdating++;
    }

    /**
     * Queues six event services at revision 0 over the uncached range and adds all six to the
     * progress count, whatever addServiceToSync returns.
     */
    private void addFutureEventService(){
        // the uncached future days start at maxEventDateString
        callableSvc.addServiceToSync(contentService, "Event", 0, maxEventDateString, numUncachedDaysToSync);

        callableSvc.addServiceToSync(eventServiceName, "EventItem", 0, maxEventDateString, numUncachedDaysToSync);
        callableSvc.addServiceToSync(eventServiceName, "EventItemKeywords", 0, maxEventDateString, numUncachedDaysToSync);
        callableSvc.addServiceToSync(eventServiceName, "EventItemlocation", 0, maxEventDateString, numUncachedDaysToSync);
        callableSvc.addServiceToSync(eventServiceName, "eventitemrelationships", 0, maxEventDateString, numUncachedDaysToSync);
        callableSvc.addServiceToSync(eventServiceName, "EventItemExtraProperties", 0, maxEventDateString, numUncachedDaysToSync);
        numServicesUpdating+=6;
    }

    public abstract void loadDatabase();

    public abstract void setContentStrings();

    public abstract void setLocalFilesDirectory();

    public abstract EventService getEventService();

    public abstract Map<String, TableRevision> getMaxRevisionsFromDb();

    public abstract void setupContentSyncer();

    public void setDatabase(DatabaseService db){
        database  = db;
    }

    public DatabaseService getDatabase(){
        return database;
    }

    public void setDatabaseTemp(DatabaseService db){
        databaseTemp = db;
    }

    public DatabaseService getDatabaseTemp(){
        return databaseTemp;
    }

    public String getSurveyService() {
            return surveyService;
    }

    public String getContentService() {
            return contentService;
    }


    public String getSponsorWebService() {
            return sponsorWebService;
    }


    public String getEventServiceName() {
            return eventServiceName;
    }

    /**
     * Builds the four service base URLs; host "H/" and domain "abc" give "H/Survey.svc/app/abc",
     * with the same pattern for Content, SponsorService and EventService.
     */
    public void setContentStrings(String hostName, String appDomain){
        surveyService =  hostName + "Survey.svc" + "/app/" + appDomain;
		contentService = hostName + "Content.svc" +  "/app/" + appDomain;
		sponsorWebService = hostName + "SponsorService.svc" + "/app/" + appDomain;
		eventServiceName = hostName + "EventService.svc" +  "/app/" + appDomain;
    }

    @Override
    public void updateProgress(final int callablesRemaining){
        if (uiHandler != null){
            uiHandler.post(new Runnable() {
				@Override
				public void run() {
					handleUpdate(callablesRemaining);
				}
            });
        } else {
            handleUpdate(callablesRemaining);
        }
    }

    /**
     * Progress is queued minus remaining, e.g. 8 queued and 3 remaining report 5 of 8.
     * finishedLoading fires when the remaining count reaches 0. This requires a non-null delegate,
     * and synchronized keeps direct calls from several threads from interleaving.
     */
    private synchronized void handleUpdate(int callablesRemaining){
        int progress = numServicesUpdating - callablesRemaining;
        int maximum = numServicesUpdating;

        delegate.updateWebservice(progress, maximum);
        if (callablesRemaining == 0){
            delegate.finishedLoading();
        }
    }

    public LoadingDelegate getDelegate(){
        return delegate;
    }

}
