/*
 * Builds sync jobs for named tables, runs them on a four-thread pool and tracks them until every
 * one has reported back. Callers queue jobs with addServiceToSync or addCallable and then call
 * startSync, which submits everything in startupCallables. Each job calls onCallableFinished when
 * it ends, even after an error. That method removes the job, reports the remaining count to the
 * CallableDelegate and, once the list is empty, shuts the pool down and releases the database
 * hold. The list therefore doubles as the completion counter, and is guarded by this object's
 * lock.
 */
package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sync.AbstractContentSyncer;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncCallableService {
	
	private static final Logger logger = Logger.getLogger(SyncCallableService.class.getName());	
	private static String TAG = "SyncCallableService";
	
	/**
	 * Injected dependency that the inner callables use to do the actual table sync and old-event
	 * cleanup.
	 */
	@Inject
	private AbstractContentSyncer contentSyncer;
	/**
	 * Set by startSync, and told the number of jobs still pending each time one finishes.
	 */
	private CallableDelegate delegate;
	/**
	 * Used here only for its hold: startSync opens one when it falls back to the main temp
	 * database, and onCallableFinished releases it after the last job.
	 */
	private DatabaseService database;
	
	// variables for the thread pool to get the startup jobs going.
	// The pool size is 4.
	private ExecutorService executorSvc;
	/**
	 * Jobs queued but not yet finished; entries are removed as they complete, so its size is the
	 * progress count.
	 */
	private Vector<StartupCallable> startupCallables;
	

	/**
	 * Drops any queued jobs along with resetting the syncer; jobs already submitted keep running.
	 */
	public void resetContentSyncer(){
		contentSyncer.reset();	
		this.startupCallables = new Vector<StartupCallable>();
	}


	/**
	 * Needs startSync to have run first, because executorSvc is only created there.
	 */
	public void killServices(){
		this.executorSvc.shutdownNow();
	}


	/**
	 * Returns false when getCallableForTableName returns null for an unknown table, since
	 * addCallable rejects null.
	 */
	public boolean addServiceToSync(String serviceName,String tableName, int revisionNumber){
		SyncWebServiceCallable callable = getCallableForTableName( serviceName,tableName,  revisionNumber);
		return this.addCallable(callable);
	}
	
	/**
	 * Returns false for an unknown event table or a daysToSync of zero or less, both of which make
	 * the builder return null.
	 */
	public boolean addServiceToSync(String serviceName,String tableName, int revisionNumber,String pastDateSynced, long daysToSync){
		SyncWebServiceCallable callable = getCallableForTableName( serviceName,tableName,  revisionNumber, pastDateSynced, daysToSync);
		return this.addCallable(callable);
	}


	/**
	 * Creates the list lazily so jobs can be queued before any reset; setting owner links the job
	 * back to this service.
	 */
	public boolean addCallable(StartupCallable callable){
		if(this.startupCallables == null){
            this.startupCallables = new Vector<StartupCallable>();
		}
		boolean addedSuccessfully = false;
		if(callable != null)
		{
			callable.owner = this;
			startupCallables.add(callable);
			addedSuccessfully = true;
		}
		return addedSuccessfully;
	}
	

	public void setDatabase(DatabaseService database){
		this.database = database;
	}	




    public void startSync(CallableDelegate delegate){

		this.delegate = delegate;

		// A new pool is created on every call, so startSync is meant to run once per batch of
		// queued jobs.
		executorSvc = Executors.newFixedThreadPool(4);
		
		// Without a supplied database, the main temp database is held open for the whole run and
		// released in onCallableFinished.
		if(database == null){
			database = DatabaseManager.getMainTempDatabase();
			database.holdOpen();
		}

        /*
		 * start threadpool on startup callables or finish initialization
		 */
        synchronized(this) {
            // The lock is needed because jobs finishing early call the synchronized
            // onCallableFinished, which removes from this same list; holding the lock delays those
            // removals until every job is submitted.
            if (startupCallables != null) {
                for (StartupCallable job : startupCallables) {
                    executorSvc.submit(job);
                }
            }
        }

	}





	/****************************	
	 * STARTUP CALLABLES		*
	 ****************************/	 

	/**
	 * Returns a Callable to sync the table based on what you give it. Returns null if the table isn't found.
	 * @param serviceName
	 * @param tableName
	 * @param revisionNumber
	 * @return
	 */
	public SyncWebServiceCallable getCallableForTableName(String serviceName,String tableName, int revisionNumber){
		
		// Defaults used by most tables: id column "Id", revision column "Revision" and unpaged.
		String tableName_real = null;
		String service = null;
		String serviceIdName = null;
		String revisionServiceName = "Revision";
		serviceIdName = "Id";
		boolean isPaged = false;

        // Matches the table name case-insensitively. With serviceName "api", "IMAGE" maps to table
        // "Image" and service "api/images/since/%d"; the %d is left unfilled here for the syncer.
        if(tableName.equalsIgnoreCase("appdomainsettings")){
            tableName_real = "AppDomainSettings";
            service = serviceName + "/appdomainsettings/since/%d";
        }else if(tableName.equalsIgnoreCase("image")){
            tableName_real = "Image";
            service = serviceName + "/images/since/%d";
        }else if(tableName.equalsIgnoreCase("keywords")){
            tableName_real = "Keywords";
            service = serviceName + "/keywords/since/%d";
        }else if(tableName.equalsIgnoreCase("location")){
            tableName_real = "Location";
            service = serviceName + "/locations/since/%d";
        }else if(tableName.equalsIgnoreCase("lookup")){
            tableName_real = "Lookup";
            service = serviceName + "/locationlookup/since/%d";
        }else if(tableName.equalsIgnoreCase("noneventitems")){
            tableName_real = "Item";
            service = serviceName + "/noneventitems/since/%d";
        }else if(tableName.equalsIgnoreCase("noneventitemextraproperties")){
            tableName_real = "ItemExtraProperties";
            service = serviceName + "/noneventitemextraproperties/since/%d";
        }else if(tableName.equalsIgnoreCase("noneventitemlocation")){
            tableName_real = "ItemLocation";
            service = serviceName + "/noneventitemlocations/since/%d";
            // This endpoint names its revision field "RevisionNumber" instead of the default.
            revisionServiceName = "RevisionNumber";
        }else if(tableName.equalsIgnoreCase("noneventitemkeywords")){
            tableName_real = "ItemKeywords";
            service = serviceName + "/noneventitemkeywords/since/%d";
            // This endpoint uses an upper-case "ID" for its id field.
            serviceIdName = "ID";
        }else if(tableName.equalsIgnoreCase("noneventitemrelationships")){
            tableName_real = "ItemSubItem";
            service = serviceName + "/noneventitemrelationships/since/%d";
        }else if(tableName.equalsIgnoreCase("surveyanswer")){
            tableName_real = "SurveyAnswer";
            service = serviceName + "/surveys/answers/since/%d";
        }else if(tableName.equalsIgnoreCase("surveyquestion")){
            tableName_real = "SurveyQuestion";
            service = serviceName + "/surveys/questions/since/%d";
        }else if(tableName.equalsIgnoreCase("sponsor")){
            tableName_real = "Sponsor";
            service = serviceName + "/sponsors/alltypes/androiddevice/since/%d";
        }else if(tableName.equalsIgnoreCase("sponsororder")){
            tableName_real = "SponsorOrder";
            service = serviceName + "/sponsororder/androiddevice/since/%d";
        }else if(tableName.equalsIgnoreCase("staticsponsor")){
            tableName_real = "StaticSponsor";
            service = serviceName + "/sponsoritemsubitem/androiddevice/since/%d";
        }else{
            // An unknown name leaves both values null, so the method returns null after logging.
            logger.log(Level.SEVERE, "Could not find table to sync: " + tableName);
        }

		SyncWebServiceCallable callable = null;
		if(tableName_real != null && service != null){
			callable = new SyncWebServiceCallable(tableName_real, service,serviceIdName, revisionServiceName, revisionNumber,isPaged);
		}
		
		return callable;
	}

	
	
	
	/**
	 * Returns a Callable to sync the table based on what you give it. Returns null if the table isn't found
	 * or if daysToSync is not positive.
	 * used for events!
	 * @param serviceName
	 * @param tableName
	 * @return
	 */
	public SyncWebServiceCallable getCallableForTableName(String serviceName, String tableName, int revisionNumber, String pastDateSynced, long daysToSync){

		SyncWebServiceCallable callable = null;
		// A daysToSync of zero or less returns null before any lookup happens.
		if(daysToSync <=0){
			return callable;
		}
		String tableName_real = null;
		String service = null;
		String serviceIdName = null;
		String revisionServiceName = "Revision";
		serviceIdName = "Id";
		boolean isPaged = false;
		
		//second part of service url
		String secondPartOfURL = "/since/%d"+"?startDate="+pastDateSynced+"&numDays="+daysToSync;
		if(tableName.equalsIgnoreCase("event")){
			tableName_real = "Event";
			service = serviceName + "/events"+secondPartOfURL;
		}else if(tableName.equalsIgnoreCase("eventitem")){
			tableName_real = "Item";
			service = serviceName + "/eventitems"+secondPartOfURL;		
		}else if(tableName.equalsIgnoreCase("eventitemkeywords")){
			tableName_real = "ItemKeywords";
			service = serviceName + "/eventitemkeywords"+secondPartOfURL;		
		}else if(tableName.equalsIgnoreCase("eventitemlocation")){
			tableName_real = "ItemLocation";
			service = serviceName + "/eventitemlocations"+secondPartOfURL;
			revisionServiceName = "RevisionNumber";
		}else if(tableName.equalsIgnoreCase("eventitemrelationships")){
			tableName_real = "ItemSubitem";
			service = serviceName + "/eventitemrelationships"+secondPartOfURL;		
		}else if(tableName.equalsIgnoreCase("eventitemextraproperties")){
			tableName_real = "ItemExtraProperties";
			service = serviceName + "/eventitemextraproperties"+secondPartOfURL;
		}else{
			logger.log(Level.SEVERE,"Could not find table to sync: " + tableName);
		}

		if(tableName_real != null && service != null){
			callable = new SyncWebServiceCallable(tableName_real, service,serviceIdName, revisionServiceName, revisionNumber,isPaged);
		}
		
		return callable;
	}
	
	



    /**
     * Returns a callable that deletes old events from the database.
     * @param delegate
     * @param daysToCache
     */
    public DeleteEventsCallable getDeleteEventsCallable(CallableDelegate delegate, int daysToCache){
        // The delegate argument is not passed to the job it returns.
        return new DeleteEventsCallable( daysToCache);
    }


	
	/****************************	
	* SUB METHODS			*
	****************************/	  
	  

	/**
	 * A callback indicating that a StartupCallable has finished.
	 * When all the callables are accounted for, the executor is shut down and the database hold is released.
	 * 
	 * @param callable
	 * @throws IOException 
	 */
	private synchronized void onCallableFinished(StartupCallable callable) throws IOException{
		// Removal happens under the instance lock, so concurrent finishes each see a consistent
		// count. For example, with three jobs the delegate receives 2, then 1, then 0, and only
		// the last call shuts the pool down.
		this.startupCallables.remove(callable);
		
		delegate.updateProgress(startupCallables.size());
		
		if(callable.getThrowable() != null) {
			callable.logException();
		}
		
		// shutdownNow runs from inside a pool thread, the one that finished last, which is why no
		// other job can be left to interrupt.
		if (startupCallables.isEmpty()) {
            //end the service and do any finishing tasks
			executorSvc.shutdownNow();

			database.finishHoldOpen();
		}
	}
	
	/**
	 * Syncs one table from one web service endpoint through contentSyncer, then reports its own
	 * completion.
	 */
	public class SyncWebServiceCallable extends StartupCallable {
		private int serverRevisionNumber;
		private String tableName;
		private String service;
		private String serviceIdName;
		private String serviceRevisionName;
		private boolean paged;

		/**
		 * Passes a null revision name, which makes call() use the overload that takes 0 in place
		 * of a revision field name.
		 */
		public SyncWebServiceCallable(String tableName, String service, String serviceIdName, int serverRev) {
			this(tableName, service, serviceIdName, null, serverRev, false);
		}
		
		public SyncWebServiceCallable(String tableName, String service, String serviceIdName, String serviceRevisionName, int serverRev, boolean paged) {
			
		    this.tableName = tableName;
			this.service = service;
			this.serviceIdName = serviceIdName;
			this.serviceRevisionName = serviceRevisionName;
			this.serverRevisionNumber = serverRev;
			this.paged = paged;
		}

		public Void call() throws Exception {
			try {
				logger.log(Level.CONFIG,"begin execution of SyncWebServiceCallable. tableName=" + tableName);
                // The two syncWebService overloads differ only in the fourth argument: the number
                // 0 or the revision field name.
                if (serviceRevisionName == null) {
	                contentSyncer.syncWebService(tableName, service, serviceIdName, 0 ,serverRevisionNumber, paged);
                }else{
	                contentSyncer.syncWebService(tableName, service, serviceIdName, serviceRevisionName, serverRevisionNumber, paged);
                }
                logger.log(Level.CONFIG,"finish execution of SyncWebServiceCallable. tableName=" + tableName);

			} catch (Throwable tr) {
				// Catches every Throwable and stores it, so that onCallableFinished below always
				// runs. Otherwise a failed job would stay in the list and the pool and the
				// database hold would never be released.
				logger.log(Level.SEVERE, "SyncWebServiceCallable threw an exception.tableName=" + tableName, tr);
				setThrowable(tr);
			}
			
			// Reports to this enclosing service directly, not through the owner field.
			onCallableFinished(this);
			return null;
		}

		@Override
		public void logException() {
			
		}

		@Override
		public String getDescription() {
			return "Table:" + tableName + " service:" + service;
		}
		
	}

    /**
     * Runs contentSyncer.handleOldEvents once with the given days-to-cache value, then counts
     * itself finished like the sync jobs do.
     */
    public class DeleteEventsCallable extends StartupCallable {

        private int daysToCache;

        public DeleteEventsCallable(int daysToCache) {
            this.daysToCache = daysToCache;
        }

        @Override
        public Void call() throws Exception {
            try {
                contentSyncer.handleOldEvents(daysToCache);
            }
            catch (Throwable tr) {
                logger.log(Level.SEVERE, "SyncWebServiceCallable threw an exception.", tr);
                // The error is stored the same way as in the sync job, so onCallableFinished can
                // log it and still count this job as done.
                setThrowable(tr);
            }

            onCallableFinished(this);

            return null;
        }

        @Override
        public void logException() {

        }

        @Override
        public String getDescription() {
            return "delete events";
        }

    }

	/****************************	
	* HELPER CLASES/ASSETS		*
	****************************/	  
	public static abstract class StartupCallable implements Callable<Void>{
		/**
		 * Holds the error caught in call(); onCallableFinished checks it to decide whether to call
		 * logException.
		 */
		private Throwable throwable;
		/**
		 * Set by addCallable; it stays null for a job submitted some other way, and onFinished
		 * then does nothing.
		 */
		private SyncCallableService owner;
		/** Reports to the service that queued this callable that it has finished. */
		protected void onFinished() throws IOException {
			if (owner != null)
				owner.onCallableFinished(this);
		}
		public StartupCallable()
		{
		}
		/**
		 * Called by onCallableFinished only when a throwable was stored.
		 */
		public abstract void logException();
		public abstract String getDescription();
		public Throwable getThrowable() {
			return throwable;
		}
		public void setThrowable(Throwable throwable) {
			this.throwable = throwable;
		}
	}
	
	/**
	 * Receives the number of jobs still pending after each one finishes; 0 means the run is
	 * complete.
	 */
	public interface CallableDelegate{
        public void updateProgress(int numberOfTables);
	}
}
