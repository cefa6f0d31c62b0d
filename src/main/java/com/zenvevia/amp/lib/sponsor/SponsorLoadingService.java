/*
 * Queues one sync job per sponsor table against a single web-service URL for this app domain, then
 * starts the sync with itself as delegate. When the sync reports no jobs left, it tells the
 * caller's listener. launchSponsorshipSync must run first, because it stores the database,
 * listener and table map that the other methods read.
 */
package com.zenvevia.amp.lib.sponsor;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.ServiceToTableMap;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.util.Map;

/**
 * Loads up sponsorship data and notifies the listener when it is loaded
 */
public class SponsorLoadingService implements SyncCallableService.CallableDelegate
{
    public interface SponsorsLoadedListener
    {
        public void onSponsorsLoaded();
    }

    private static final String TAG = "SponsorLoadingService";

    @Inject
    private SyncCallableService callableSvc;
    @Inject
    private ServiceToTableMap serviceToTableMap;
    @Inject
    private HostProvider hostProvider;
    @Inject
    private SponsorService sponsorService;
    private SponsorsLoadedListener listener;

    private Map<String, String> sponsorMap;
    private DatabaseService database;

    public void launchSponsorshipSync(SponsorsLoadedListener listener)
    {
        this.database = DatabaseManager.getMainDatabase();
        this.listener = listener;

        // No slash is added between the base URL and "SponsorService.svc", so the base URL must
        // end with '/'. Example: domain id 7 gives ".../SponsorService.svc/app/7", and every table
        // uses this same URL.
        String sponsorWebService = hostProvider.getDataServiceUrl() + "SponsorService.svc/app/" + AppDomain.getAppDomainID();
        sponsorMap = serviceToTableMap.getSponsorMap();

        for (String key : sponsorMap.keySet())
        {
            // Jobs differ only in the map value passed as the second argument; the keys serve only
            // to iterate.
            callableSvc.addServiceToSync(sponsorWebService, sponsorMap.get(key), 0);
        }

        callableSvc.startSync(this);
    }

    private void deleteSponsorData()
    {
        try
        {
            // The unlock sits in finally, so a failing delete still releases the lock.
            database.lock();
            for (String table : sponsorMap.values())
            {
                database.deleteAll(table);
            }
        }
        finally
        {
            database.unlock();
        }
    }

    @Override
    public void updateProgress(int callablesRemaining)
    {
        // The listener fires only when the count reaches zero, not on intermediate progress, and a
        // null listener is skipped.
        if (callablesRemaining == 0)
        {
            updateSponsorData();
        }
    }

    private void updateSponsorData()
    {
        if (listener != null)
            listener.onSponsorsLoaded();
    }
}
