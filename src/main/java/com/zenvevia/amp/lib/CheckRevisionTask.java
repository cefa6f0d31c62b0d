/*
 * Checks in the background whether any tables need updating. doInBackground points the injected
 * LoadingService at the main database and asks it which tables to update, then onPostExecute
 * passes the yes/no result to the registered listener on the UI thread.
 */
package com.zenvevia.amp.lib;

import android.os.AsyncTask;

import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.sync.LoadingService;
import com.google.inject.Inject;

import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class CheckRevisionTask extends AsyncTask<Void, Void, Boolean> {
	
	@Inject private LoadingService loadingService;
	
	private RevisionCheckListener listener;
	
	public interface RevisionCheckListener{
		public void revisionCheckComplete(boolean hasUpdate);
	}
	
	public void setRevisionCheckListener(RevisionCheckListener rcl){
		listener = rcl;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Map<String, TableRevision> trList = null;
		try {
			loadingService.setDatabase(DatabaseManager.getMainDatabase());
			trList = loadingService.getTablesToUpdate();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		}
		
		// A connection timeout leaves trList null, which gives false, the same as an empty map;
		// only a map with at least one entry reports an update.
		boolean outdated = trList != null && !trList.isEmpty()? true : false;
		
		return outdated;
	}
	
	@Override
	protected void onPostExecute(Boolean hasUpdate) {
		super.onPostExecute(hasUpdate);
		if(listener != null) listener.revisionCheckComplete(hasUpdate);
	}
}
