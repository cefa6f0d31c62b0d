/*
 * Queues a sync for each service and table pair in the post-startup map, adds the message download
 * when a main inbox intent exists, then starts the sync with itself as delegate; progress updates
 * are ignored.
 */
package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.messaging.DownloadMessagesCallable;
import com.zenvevia.amp.lib.messaging.MessageManager;
import com.google.inject.Inject;

import java.util.Map;

public class PostLoadingService implements SyncCallableService.CallableDelegate {
	
	@Inject private DownloadMessagesCallable downloadMessagesCallable;
	@Inject private MessageManager messageManager;
	@Inject private SyncCallableService callableSvc;
	@Inject private ServiceToTableMap serviceToTableMap;
	
	public void launchPostLoadingService() {
    	Map<String, String> postLoadingServices = null;
    	
    	postLoadingServices = serviceToTableMap.getPostStartupMap();
		
		for (String key : postLoadingServices.keySet()) {
			addServiceToSync(key, postLoadingServices.get(key));
		}

	    if (messageManager.getMainInboxIntent() != null) {
	        this.callableSvc.addCallable(downloadMessagesCallable);
	    }
	    
		callableSvc.startSync(this);
	}
	
	@Override
	public void updateProgress(int progress) {
		
	}
	
	/**
	 * This form queues the table under an empty service name with revision 0, whatever serviceName
	 * is passed.
	 */
	public void addServiceToSync(String serviceName, String tableName) {
		addServiceToSync("", tableName, 0);
	}
	
	public void addServiceToSync(String serviceName, String tableName, int revision) {
		this.callableSvc.addServiceToSync(serviceName, tableName, revision);
	}
}
