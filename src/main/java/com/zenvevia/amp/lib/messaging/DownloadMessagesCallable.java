/*
 * Startup task that fetches message history over HTTP and stores each message in the user database
 * with status "unread". init picks the feed: a topic's history when a topic is given, the
 * broadcast history otherwise. call builds the URL from the host provider's "messagehistory" base
 * and the app domain id. It reads the JSON into MessageListTO, parses each send time as UTC and
 * inserts each message while holding the database lock. Errors are printed and swallowed, and
 * onFinished runs either way.
 */
package com.zenvevia.amp.lib.messaging;

import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DownloadMessagesCallable extends SyncCallableService.StartupCallable {

	private static final String TAG = "DownloadMessagesCallable";
	
	private static final String MESSAGE_HISTORY_PREFIX = "messagehistory";
	private static final String BROADCAST_URL_POSTFIX_1 = "messaging/api/history/";
	private static final String BROADCAST_URL_POSTFIX_2 = "/broadcast/gcm/0";
	
	@Inject
	private MessageManager messageManager;
	
	@Inject
	private HostProvider hostProvider;
	
	/**
	 * Matches UTC timestamps with milliseconds and a literal Z; call sets its zone to GMT so they
	 * are read as UTC.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	private HttpAmpService httpService;
	private String webService;
	private String topic;
	
	@Inject 
	public DownloadMessagesCallable() {}
	
	/**
	 * Must run before call for a topic feed; a null topic leads to the broadcast URL.
	 */
	public void init(String topic){
		this.topic = topic;
	}

	@Override
	public Void call() throws Exception {
		DatabaseService database = DatabaseManager.getUserDatabase();
		dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
		
		try {
			if (topic != null) {
				// With a topic the path ends in /<domain>/<topic>/0; without one it ends in
				// /<domain>/broadcast/gcm/0.
				webService = hostProvider.getUrl(MESSAGE_HISTORY_PREFIX) + BROADCAST_URL_POSTFIX_1 + AppDomain.getAppDomainID() + "/" + topic + "/0";
			} else {
				webService = hostProvider.getUrl(MESSAGE_HISTORY_PREFIX) + BROADCAST_URL_POSTFIX_1 + AppDomain.getAppDomainID() + BROADCAST_URL_POSTFIX_2;
			}
			
			Log.i(TAG, "webService=" + webService);
			
			httpService = new HttpAmpService(webService);
			MessageListTO messageList = httpService.getJsonForGet(MessageListTO.class);
			
			database.lock();
			// An unparseable dateSent or a failed insert ends the loop, and messages inserted
			// before it are not undone here.
			for(MessageTO message : messageList.messages){
				messageManager.insertMessage(database, message.id,
						message.message, message.navigatePath,
						dateFormat.parse(message.dateSent),
						message.topicArn, message.type, "unread");
			}
					
		} catch (Exception e) {
			// Errors are printed and swallowed, so onFinished still runs and call returns
			// normally.
			e.printStackTrace();
		} finally {
			database.unlock();
		}
		onFinished();
		return null;
	}

	@Override
	public void logException() {
	}

	@Override
	public String getDescription() {
		return "Message Inbox History";
	}
	
	/**
	 * Targets for the JSON response; this code never assigns their fields, which get their values
	 * from getJsonForGet.
	 */
	private class MessageListTO {
		private List<MessageTO> messages;
	}
	
	private class MessageTO {
		private String id;
		private String message;
		private String navigatePath;
		private String dateSent;
		private String topicArn;
		private String type;
	}

}
