/*
 * Runs the work that follows launch as an AsyncTask. onPreExecute chooses the sponsor type on the
 * UI thread from app domain settings. doInBackground then starts a sponsor sync when the type is
 * AMP, launches the post-loading syncs and follows static friends. The listener passed to execute
 * is stored in the background step. It gets onSponsorsLoaded on the UI thread when the sponsor
 * loader calls back, and onPostLaunchCompleted after the background step returns.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.sponsor.SponsorLoadingService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;

public class PostLaunchTask extends AsyncTask<PostLaunchTask.PostLaunchCompletedListener, Void, Void> implements SponsorLoadingService.SponsorsLoadedListener {
	
	public interface PostLaunchCompletedListener {
		public void onPostLaunchCompleted();
		public void onSponsorsLoaded();
	}
	
	private Activity activity;
	
	private static final String TAG = "DFP-PostLaunchTask";

	private PostLaunchCompletedListener listener;
	
	@Inject private SponsorService sponsorService;
	@Inject private SponsorLoadingService sponsorLoadingService;
	@Inject private FriendFinderManager ffManager;
	@Inject private PostLoadingService postLoadingService;
	
	@Inject
	public PostLaunchTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String type = LibraryApplication
				.getAppDomainSetting("SponsorshipSystemSupport");
		Log.d(TAG + "-onPreExecute():", "type=" + type);
		// SponsorshipSystemSupport wins when present. Otherwise, Sponsorshipenabled true sets AMP
		// and false leaves the current type unchanged; with neither setting, the type is NONE.
		if (type != null) {
			SponsorService.SPONSOR_TYPE st = SponsorService.SPONSOR_TYPE
					.parse(type);
			sponsorService.setSponsorType(st);
			Log.d(TAG + "-onPreExecute():", "sponsorService.getSponsorType()="
					+ sponsorService.getSponsorType());
		} else if (LibraryApplication
				.getAppDomainSetting("Sponsorshipenabled") != null) {
			boolean b = LibraryApplication.getAppDomainSettingBoolean(
					"Sponsorshipenabled", false);
			if (b) {
				sponsorService
						.setSponsorType(SponsorService.SPONSOR_TYPE.AMP);
			}
		} else {
			sponsorService.setSponsorType(SponsorService.SPONSOR_TYPE.NONE);
		}
	}


	@Override
	protected Void doInBackground(PostLaunchCompletedListener... params) {

		// Only the first listener is kept; with none, both callbacks are skipped.
		if (params.length > 0) {
			listener = params[0];
		}
				
		if (sponsorService.getSponsorType() == SponsorService.SPONSOR_TYPE.AMP) {
			Log.d(TAG, "launching sponsor sync");
        	sponsorLoadingService.launchSponsorshipSync(this);
    	} else {
	    	Log.d(TAG, "not launching sponsor sync");
		}
        
    	postLoadingService.launchPostLoadingService();
		ffManager.followStaticFriends(activity);
		
		return null;
	}
	
	@Override
	public void onSponsorsLoaded() {
		// The call is posted to the UI thread, so the listener runs there whichever thread reports
		// that the sponsors have loaded.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.onSponsorsLoaded();
				}
			}
		});
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if (listener != null) {
			listener.onPostLaunchCompleted();
		}
	}
}
