/*
 * Pulls revisioned content from JSON web services page by page and writes it into a local
 * database, one table per service. syncWebService builds each page URL, fetches it through
 * getHttpService, parses it with getResponse by table name and applies it with handleResponse,
 * which writes all rows of one page inside a single locked transaction on the main database.
 * Deleted ids are applied from the first page only. After the last page the server revision is
 * recorded through the subclass's updateMaxRevisionNumber. Subclasses supply the databases in
 * setupDatabases, which the constructor calls, and store and look up revisions. For Item rows,
 * cached HTML files are also purged.
 */
package com.zenvevia.amp.lib.sync;

import android.content.ContentValues;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.ServiceToTableMap;
import com.zenvevia.amp.lib.TableToServiceNameMap;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.transfer.AbstractResponseTO;
import com.zenvevia.amp.lib.transfer.AppDomainSettingsResponseTO;
import com.zenvevia.amp.lib.transfer.EventResponseTO;
import com.zenvevia.amp.lib.transfer.ImageResponseTO;
import com.zenvevia.amp.lib.transfer.ItemExtraPropertyResponseTO;
import com.zenvevia.amp.lib.transfer.ItemKeywordResponseTO;
import com.zenvevia.amp.lib.transfer.ItemLocationResponseTO;
import com.zenvevia.amp.lib.transfer.ItemRelationshipResponseTO;
import com.zenvevia.amp.lib.transfer.ItemResponseTO;
import com.zenvevia.amp.lib.transfer.KeywordResponseTO;
import com.zenvevia.amp.lib.transfer.LocationResponseTO;
import com.zenvevia.amp.lib.transfer.LookupResponseTO;
import com.zenvevia.amp.lib.transfer.ObjectTO;
import com.zenvevia.amp.lib.transfer.SponsorOrderResponseTO;
import com.zenvevia.amp.lib.transfer.SponsorResponseTO;
import com.zenvevia.amp.lib.transfer.StaticSponsorResponseTO;
import com.zenvevia.amp.lib.transfer.SurveyAnswerResponseTO;
import com.zenvevia.amp.lib.transfer.SurveyQuestionResponseTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.conn.ConnectTimeoutException;

public abstract class AbstractContentSyncer  
{
	public static boolean moreResults;
	/**
	 * Built on first use by getGsonParser and reused for every later parse.
	 */
	private Gson myGsonParser;
	
	// service URLs contain one %d, replaced with the decimal representation of the revision number
	// paged services additionally get /page/numItems appended
	// for example: mobile/json/event/%d
	
	private static final Logger logger = Logger.getLogger(AbstractContentSyncer.class.getName());
	
	/**
	 * handleResponse writes only to this database; databaseTemp is only stored and returned here.
	 */
	private DatabaseService databaseMain;
	private DatabaseService databaseTemp; 
	/**
	 * Page size appended to paged URLs. A value of 0 is replaced with DEFAULT_NUM_ITEMS at the
	 * start of a sync, and that replacement is kept for later syncs.
	 */
	private int numItems;
	
	private static final String TAG = "Cal-AbstractContentSyncer";
	
	/**
	 * Derived from substrings of the service URL by getServiceType.
	 */
	public final static int SERVICE_TYPE_NORMAL = 0;
	public final static int SERVICE_TYPE_NONEVENT = 1;
	public final static int SERVICE_TYPE_EVENT = 2;
	
	private final static int DEFAULT_NUM_ITEMS = 200;
	
	@Inject  protected ServiceToTableMap serviceToTableMap;
	public abstract void handleOldEvents(int currentMaxRevNumber);
	public abstract void syncUserData(String tableName);
	/**
	 * Returns the locally stored revision; the first syncWebService overload uses it as the
	 * starting revision whenever the server revision is nonzero.
	 */
	public abstract int getMaxRevNumber(String serviceRevisionName, String table, int serviceType);
	/**
	 * Called once per sync, after all pages, with the server's revision rather than the highest
	 * row revision.
	 */
	public abstract void updateMaxRevisionNumber(String serviceName, int maxRevisionNumber);
	

	/**
	 * setupDatabases runs here, before any subclass field initializers or constructor body, so an
	 * override cannot rely on subclass fields being set yet.
	 */
	public AbstractContentSyncer() 
	{
		setupDatabases();
	}
	
	/**
	 * Re-runs the subclass's database setup so later syncs use whatever databases it installs.
	 */
	public void reset()
	{
		Log.d(TAG, "RESET");
		setupDatabases();
		Log.d(TAG, "done reset");
	}
	
	public abstract void setupDatabases();
	
	public void setDatabaseMain(DatabaseService database)
	{
		databaseMain = database;
	}
	
	public void setDatabaseTemp(DatabaseService database)
	{
		databaseTemp = database;
	}
	
	public DatabaseService getDatabaseMain()
	{
		return databaseMain;
	}
	
	public DatabaseService getDatabaseTemp()
	{
		return databaseTemp;
	}
	
	public void setNumItems(int num)
	{
		numItems = num;
	}
	
	public int getNumItems()
	{
		return numItems;
	}
	
	public void setServiceToTableMap(ServiceToTableMap map)
	{
		serviceToTableMap = map;
	}

	/**
	 * tableName is ignored. For example "mobile/json/event/%d" gives SERVICE_TYPE_EVENT,
	 * "mobile/json/nonevent/%d" gives SERVICE_TYPE_NONEVENT, and a URL with neither substring
	 * gives SERVICE_TYPE_NORMAL.
	 */
	public int getServiceType(String tableName, String service)
	{
		int result = SERVICE_TYPE_NORMAL;
		
		if (service.contains("/nonevent"))
		{
			result = SERVICE_TYPE_NONEVENT;
		}
		else if (service.contains("/event"))
		{
			result = SERVICE_TYPE_EVENT;
		}
		
		return result;
	}
	
	
	/**
	 * Synchronize the web service
	 * @param tableName Table name
	 * @param service Web service name
	 * @param serviceIdName Service id name
	 * @param serviceRevisionName Service revision name
	 * @param serverRevisionNumber Server revision number
	 * @param paged Is the response paged
	 */
	public void syncWebService(String tableName, String service, String serviceIdName, 
			String serviceRevisionName, int serverRevisionNumber, boolean paged)
	{
		int serviceType = getServiceType(tableName, service);
		
		// A server revision of 0 fetches from revision 0. Otherwise fetching starts at the stored
		// revision, so a stored 37 with a server value of 52 requests revision 37 and then records
		// 52.
		if (serverRevisionNumber == 0) 
		{
			syncWebService(tableName, service, serviceIdName, serverRevisionNumber, serverRevisionNumber, paged);
		}
		else 
		{
			int revNum = getMaxRevNumber(serviceRevisionName, tableName, serviceType);
			syncWebService(tableName, service, serviceIdName, revNum, serverRevisionNumber, paged);
		}
	}		
	
	/**
	 * Synchronize the web service
	 * @param tableName Table name
	 * @param service Web service name
	 * @param serviceIdName Service id name
	 * @param revisionNumber Revision number
	 * @param serverRevisionNumber Server revision number
	 * @param paged Is the response paged
	 */
	public void syncWebService(String tableName, String service, String serviceIdName, 
			int revisionNumber, int serverRevisionNumber, boolean paged)
	{
		int serviceType = getServiceType(tableName, service);
		
        String baseServiceUrl = String.format(service, revisionNumber);
		logger.log(Level.CONFIG, "Syncing " + tableName + " with service: " + baseServiceUrl);
		Log.d(TAG, "Syncing " + tableName + " with service: " + baseServiceUrl + " revision:" + revisionNumber);

        // Each loop iteration fetches one page, starting at page 0.
        int page = 0;
        boolean morePages = false;
        HttpAmpService httpService;
        if (numItems == 0) 
        	numItems = DEFAULT_NUM_ITEMS; 
        int maxRevisionNumber = 0;

        do 
        {
    		StringBuilder serviceUrl = new StringBuilder(baseServiceUrl);
    		
    		// For example base "mobile/json/event/37", page 2 and 200 items gives
    		// "mobile/json/event/37/2/200".
    		if(paged) 
    			serviceUrl.append('/').append(page).append('/').append(numItems);

    		logger.log(Level.CONFIG, "url " + serviceUrl);
			Log.d(TAG, "url=" + serviceUrl);
			
			// These three tables get syncUserData before every page fetch, not just once per sync.
			if (tableName.equalsIgnoreCase("Geocache") || tableName.equalsIgnoreCase("ObjectiveMet") || tableName.equalsIgnoreCase("ChallengeStatus"))
				syncUserData(tableName);
			
    		httpService = getHttpService(serviceUrl.toString(), tableName);
 
    		JsonReader reader = null;
    		
	    	// On a timeout or runtime failure the problem is logged and rethrown, so getResponse
	    	// never runs without a reader and the stored revision is left alone.
	    	try 
	    	{
	    		reader = httpService.getReader();
	    	} 
	    	catch (ConnectTimeoutException e) 
	    	{
				Log.e(TAG, "Problem with " + tableName, e);
				throw new RuntimeException("Problem with " + tableName, e);
			}
    		catch (RuntimeException e)
    		{
    			Log.d(TAG, "Problem with " + tableName, e);
    			throw e;
    		}
    		
	    	// Returns null for a table name getResponse does not handle; that page then counts as
	    	// empty and ends the loop.
	    	AbstractResponseTO response = getResponse(tableName, reader, serviceIdName, service);
	    	
	    	int responseSize = 0;
	    	
			boolean doDeletes = false;
			// Only page 0 applies the deleted list, so deletes happen once per sync and the
			// deleted lists of later pages are skipped.
			if (page == 0)
				doDeletes = true;
			
			if (response != null)
			{
				// Tracks the highest row revision seen across all pages.
				int maxRevisionNumberTemp = handleResponse(response, tableName, doDeletes);
				
				if (maxRevisionNumberTemp > maxRevisionNumber)
					maxRevisionNumber = maxRevisionNumberTemp;
				
				responseSize = response.getAddedOrUpdated().size();
			}
			else	
			{	
				Log.d(TAG, "response is null for table " + tableName);
			}
			
			// Only an empty page stops a paged sync; a short page does not. With 450 rows at 200
			// per page, pages 0, 1 and 2 return 200, 200 and 50 rows, and page 3 returns none. An
			// unpaged service is fetched once, since morePages stays false.
			if (responseSize == 0)
				morePages = false;
			else if (paged)
			{	
				morePages = true;
				page++;
			}

        } while (morePages);

        // The value stored is the server revision, not the highest revision found in the rows. An
        // event fetch at server revision 0 (the future-event window) leaves the stored one alone.
        if (serverRevisionNumber > 0 || serviceType != SERVICE_TYPE_EVENT)
        {
        	// The stored name depends on both the table and the service type, so event and
        	// non-event syncs of one table keep separate revisions.
        	String serviceName = TableToServiceNameMap.getServiceName(tableName, serviceType);
        	updateMaxRevisionNumber(serviceName, serverRevisionNumber);
        }

	}

    /**
     * Overridable hook that lets a subclass supply a different HTTP service for a URL.
     */
    public HttpAmpService getHttpService(String url, String tableName)
    {
    	return new HttpAmpService(url);
    }
    
    /**
     * Get the web services response data
     * @param tableName Table name
     * @param reader Json reader
     * @param serviceIdName Service id name
     * @param service Web service name
     * @return result
     */
	public AbstractResponseTO getResponse(String tableName, JsonReader reader, String serviceIdName, String service)
    {
    	// Table names are matched ignoring case. An unmatched name returns null without consuming
    	// the reader.
    	AbstractResponseTO result = null;
		
    	if (tableName.equalsIgnoreCase("Item"))
		{
    		result = getGsonParser().fromJson(reader, ItemResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("ItemExtraProperties"))
		{
			result = getGsonParser().fromJson(reader, ItemExtraPropertyResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("Event"))
		{
			result = getGsonParser().fromJson(reader, EventResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("AppDomainSettings"))
		{
			result = getGsonParser().fromJson(reader, AppDomainSettingsResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("Image"))
		{
			result = getGsonParser().fromJson(reader, ImageResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("ItemKeywords"))
		{
			result = getGsonParser().fromJson(reader, ItemKeywordResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("ItemLocation"))
		{
			result = getGsonParser().fromJson(reader, ItemLocationResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("ItemSubItem"))
		{
			result = getGsonParser().fromJson(reader, ItemRelationshipResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("Keywords"))
		{
			result = getGsonParser().fromJson(reader, KeywordResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("Location"))
		{
			result = getGsonParser().fromJson(reader, LocationResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("SurveyAnswer"))
		{
			result = getGsonParser().fromJson(reader, SurveyAnswerResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("SurveyQuestion"))
		{
			result = getGsonParser().fromJson(reader, SurveyQuestionResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("Sponsor"))
		{
			result = getGsonParser().fromJson(reader, SponsorResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("SponsorOrder"))
		{
			result = getGsonParser().fromJson(reader, SponsorOrderResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("StaticSponsor"))
		{
			result = getGsonParser().fromJson(reader, StaticSponsorResponseTO.class);
		}
		else if (tableName.equalsIgnoreCase("Lookup"))
		{
			result = getGsonParser().fromJson(reader, LookupResponseTO.class);
		}

		return result;
    }
    
    /**
     * Handle the web services response
     * @param responseObj Json representation of response data
     * @param tableName Table name
     * @param doDeletes Whether to apply the deleted entries
     * @return highest revision number among the added or updated entries
     */
    public int handleResponse(AbstractResponseTO responseObj, String tableName, boolean doDeletes)
	{
    	logger.log(Level.CONFIG, "handleResponse:" + tableName);
		
    	int maxRevisionNumber = 0;
    	
       	if (responseObj == null)
    	{
    		throw new RuntimeException("responseObj is null.");
    	}
        	
       	// Every element is cast to ObjectTO below, so each response type's list must hold ObjectTO
       	// instances.
       	List<?> addedOrUpdated = responseObj.getAddedOrUpdated();
       	
       	boolean doFilePurge = false;
       	// Only Item responses touch the file cache.
       	if (responseObj instanceof ItemResponseTO)
       	{
       		doFilePurge = true;
       	}
       		    
        DatabaseService dbToUse = databaseMain;
        try 
        {
        	// The lock is taken before the transaction begins. The finally block ends the
        	// transaction before unlocking, and it runs even when a row write or a file purge
        	// throws, in which case setTransactionSuccessful is never reached.
        	dbToUse.lock();

		    dbToUse.beginTransaction();

		    int i = 0;
		    for (; i < addedOrUpdated.size(); i++) 
		    {		
		    	
		    	ObjectTO item = (ObjectTO) addedOrUpdated.get(i);
		    	
		    	// Canonicalized first, so the revision and content values read below come from the
		    	// canonical form.
		    	item.canonicalize();

	            if (item.getRevision() > maxRevisionNumber)
	            	maxRevisionNumber = item.getRevision();
	            
		        ContentValues values = item.asContentValues();
		        // A nonzero result from insertOrUpdate is what triggers the cache purge for Item
		        // rows.
		        long result = dbToUse.insertOrUpdate(tableName, values);
		        // Runs after the row is written, inside the same transaction.
		        item.doExtraDbWork();
		        if (result != 0 && doFilePurge)
		        	purgeFromFileCache(item.getId());
		    }
		 
		    if (doDeletes)
		    {
			    List<Integer> deleted = responseObj.getDeleted();
	
			    for (i = 0; i < deleted.size(); i++) 
			    {
			    	int itemId = deleted.get(i);
			        // Rows are matched on the _id column, with the id passed as a string argument.
			        dbToUse.delete(tableName, "_id=?", Integer.toString(itemId));
		        	if (doFilePurge)
		        		purgeFromFileCache(itemId);
			    }
			    
	    		Log.d(TAG, tableName + " completed " + addedOrUpdated.size() + " inserts/updates and " + deleted.size() + " deletes");
		    }
		    else
		    {
		    	Log.d(TAG, tableName + " completed " + addedOrUpdated.size() + " inserts/updates and NOT doing deletes");
		    }
		    
		    // Marked only after every insert and delete has completed without an exception.
		    dbToUse.setTransactionSuccessful();
	    } 
	    finally
	    {
		    dbToUse.endTransaction();
		    dbToUse.unlock();
	    }
	    
    	return maxRevisionNumber;
    }
    
	/**
	 * UPPER_CAMEL_CASE maps a Java field such as eventName to the JSON key "EventName", so
	 * response fields must follow that naming.
	 */
	public Gson getGsonParser()
	{
		if (myGsonParser == null)
		{
		    GsonBuilder builder = new GsonBuilder();
		    builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
		    myGsonParser = builder.create();
		}
		
		return myGsonParser;
	}
	
	/**
	 * Deletes filesDir/<id>.html, for example ".../42.html" for id 42. It returns quietly when the
	 * application context is null or the class cannot be loaded. A failed delete throws, which
	 * aborts the enclosing handleResponse before its transaction is marked successful.
	 */
	private void purgeFromFileCache(long itemId)
	{
		try
		{
			if (LibraryApplication.context == null)
				return;
		}
		catch (java.lang.NoClassDefFoundError e)
		{
			// LibraryApplication is unavailable, so there is no file cache to purge
			return;
		}
		
		String filesDirectory = LibraryApplication.context.getFilesDir().getAbsolutePath();
		String itemIdString = Long.toString(itemId);
		File file = new File(filesDirectory + "/" + itemIdString + ".html");
		
		boolean exists = file.exists();

		if (exists)
		{
			boolean success = file.delete();
			if (!success)
				throw new RuntimeException("failed to delete existing file in file cache. unable to continue.");
		}
	}
}
