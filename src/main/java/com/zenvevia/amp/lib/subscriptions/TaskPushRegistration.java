/*
 * Sends a subscribe or unsubscribe request for one topic to the server off the UI thread, then
 * finishes on the UI thread. After a subscribe it queues a message download; after an unsubscribe
 * it deletes the topic's stored messages. doInBackground saves the topic and the direction in
 * fields, and onPostExecute reads them back, so each instance serves a single execute call.
 */
package com.zenvevia.amp.lib.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.messaging.DownloadMessagesCallable;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskPushRegistration extends AsyncTask<Object, Void, Void> implements SyncCallableService.CallableDelegate {
	private static String TAG = TaskPushRegistration.class.getSimpleName();
	Context context;
	Topic topic ;
	boolean register;
	HostProvider hostProvider;
	DownloadMessagesCallable downloadMessageCallable;
	SyncCallableService callableSvc;
	
	public TaskPushRegistration(Context _ctx, HostProvider _hostProvider, DownloadMessagesCallable _d, SyncCallableService _c) {		
		context = _ctx;
		hostProvider = _hostProvider;
		downloadMessageCallable = _d;
		callableSvc = _c;
	}

	@Override
	protected Void doInBackground(Object... params) {
		// params[0] must be a Topic and params[1] a Boolean; a null Boolean throws when unboxed.
		topic = (Topic)params[0];
		register = (Boolean)params[1];
		Log.i(TAG, "topic=" + topic + " register=" + register);
		handlePushRegistration(topic, register);		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread once doInBackground has returned, so the message sync starts only
		// after the POST has finished.
		handleMessageSync(topic, register);		
	}


	private void handlePushRegistration(Topic topic, boolean _register) {
		String messagingID = TopicUtils.getMessagingTopicID(topic);
		Log.i(TAG, "messagingID=" + messagingID);
		
		String url;
		if(_register)
			url = hostProvider.getTopicSubscribe();
		else
			url = hostProvider.getTopicUnSubscribe();
		
		Log.i(TAG, "url=" + url);
		
		JSONObject obj = new JSONObject();
		String normID = context.getResources().getString(R.string.app_domain_id);
		boolean hasMult = context.getResources().getBoolean(R.bool.has_multiple_domains);
		String myID = AppDomain.getAppDomainID();
		String theAppID;
		// With multiple domains the runtime AppDomain id is used; otherwise the id comes from the
		// app's string resource.
		if(hasMult)
			theAppID=myID;
		else
			theAppID=normID;
		
		SharedPreferences prefs = LibraryApplication.context.getSharedPreferences("com.google.android.c2dm", 0);
		// The server knows the push token by the device id that the registration post paired it
		// with, so the device id is sent (null when none is stored) and the registration id is
		// only logged.
		String registrationID = prefs.getString("GcmRegistration", null);
		Log.i(TAG, "registrationID=" + registrationID);
		
		String deviceID = prefs.getString("DeviceId", null);
		Log.i(TAG, "deviceID=" + deviceID);

		try {
			Log.i(TAG, "AppDomainID=" + theAppID);
			Log.i(TAG, "DeviceID=" + deviceID);
			Log.i(TAG, "MessagingTopicARN=" + messagingID);
			
			obj.put("AppDomainId", theAppID);
			// With the platform's org.json, putting a null value removes the key, so when no
			// device id is stored the body has no DeviceId field.
			obj.put("DeviceId", deviceID);
			obj.put("MessagingTopicId", messagingID);
			
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "Post object:" + obj.toString());

		HttpAmpService http = new HttpAmpService(url);
		// The response is only logged; a null response is ignored, and the sync step still runs.
		JSONObject response = http.getJsonForPost(obj.toString());

		if(response!=null) {
			Log.d(TAG, "response:" + response.toString());
		}		
		
	}

	private void handleMessageSync(Topic _topic, boolean _register) {
		Log.i(TAG, "handleMessageSync() _topic=" + _topic + " _register=" + _register);
		// Subscribing downloads messages from the topic's sync URL, while unsubscribing deletes
		// rows by the messaging topic id.
		String topicarn = TopicUtils.getTopicSyncUrl(_topic);		
		Log.i(TAG, "sync topicarn=" + topicarn);
		if(_register) {
			downloadMessageCallable.init(topicarn);
			callableSvc.addCallable(downloadMessageCallable);
			// This task is passed as the delegate; its updateProgress does nothing.
			callableSvc.startSync(this);
		}
		else {
			DatabaseService database = DatabaseManager.getUserDatabase();
			topicarn = TopicUtils.getMessagingTopicID(_topic);
			Log.i(TAG, "unsync messages _topic=" + _topic + " topicarn=" + topicarn);
			try {
				database.lock();
				// escape single quotes so the id cannot break out of the literal
				String where = " TopicArn='"+String.valueOf(topicarn).replace("'", "''")+"'";
				database.delete("Message", where);

			} catch(NoClassDefFoundError e) {
				Log.d(TAG, "Class not defined", e);
			}
			finally {
				// The unlock sits in finally, so the lock is released even if the delete throws.
				database.unlock();
		    }
		}
	}

	@Override
	public void updateProgress(int callablesRemaining) {
	}
}
