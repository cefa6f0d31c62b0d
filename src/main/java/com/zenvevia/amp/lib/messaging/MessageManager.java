package com.zenvevia.amp.lib.messaging;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MessageManager
{
	private static String TAG = MessageManager.class.getSimpleName();
	private SharedPreferences prefs = LibraryApplication.context.getSharedPreferences("com.google.android.c2dm", 0);
	private LinkedList<String> previousMessages;
	private static final String MESSAGES_LIST_KEY = "MessagesList";
	private static final String MESSAGE_COUNT_KEY = "MessageCount";
	private static final String PRIMARY_MESSAGE_INBOX_ID = "PrimaryMessageInboxItemId";
	private int messageCount = 0;
	private boolean haveMessageCount = false;
	private static final int MAX_MESSAGES = 5;
	private Gson gson;
	private List<MessageCountUpdateListener> listeners;

	/**
	 * The stored count is read once; after that the cached field is the value that gets changed
	 * and saved.
	 */
	public int getMessageCount()
	{
		if(!haveMessageCount)
		{
			messageCount = prefs.getInt(MESSAGE_COUNT_KEY, 0);
			haveMessageCount = true;
		}
		return messageCount;
	}

	/**
	 * Persists the new count but does not notify listeners.
	 */
	public void incrementMessageCount()
	{
		messageCount++;
		saveMessageCountToPrefs();
	}

	public void clearMessageCount()
	{
		messageCount = 0;
		saveMessageCountToPrefs();
	}

	private void saveMessageCountToPrefs()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(MESSAGE_COUNT_KEY, messageCount);
		editor.apply();
	}

	private void sendListenerUpdate()
	{
		if(listeners != null)
		{
			for (MessageCountUpdateListener listener : listeners)
			{
				listener.onMessageCountUpdate(messageCount);
			}
		}
	}

	/**
	 * Loaded lazily from the JSON list saved in preferences, or empty if none was saved.
	 */
	public List<String> getLastMessages()
	{
		if(previousMessages == null)
		{
			String messageString = prefs.getString(MESSAGES_LIST_KEY, null);
			if(messageString != null)
			{
				Type type = new TypeToken<LinkedList<String>>(){}.getType();
				previousMessages = (LinkedList<String>) getGson().fromJson(messageString, type);
			}
			else
			{
				previousMessages = new LinkedList<String>();
			}
		}
		return previousMessages;
	}

	private void clearLastMessages()
	{
		previousMessages = new LinkedList<String>();
		saveMessages();
	}

	private Gson getGson()
	{
		if(gson == null)
		{
			GsonBuilder builder = new GsonBuilder();
			gson = builder.create();
		}
		return gson;
	}

	/**
	 * Keeps at most MAX_MESSAGES summary lines, newest first. With 5 stored, the oldest (last) is
	 * dropped and the new one goes to the front, so the size stays 5.
	 */
	public void addMessage(String message)
	{
		if(previousMessages == null)
		{
			previousMessages = new LinkedList<String>();
		}
		if(previousMessages.size() >= MAX_MESSAGES)
		{
			previousMessages.removeLast();
		}
		previousMessages.addFirst(message);
		saveMessages();
		// Each added message also raises the notification count by one.
		incrementMessageCount();
	}
	
	/**
	 * Returns at once; the row is written on a background thread, and listeners are told only
	 * after the insert has finished.
	 */
	public void saveMessageToDb(String messageId, String message, String path, Date timestamp, String topicarn, String type)
	{
		SaveMessageTask task = new SaveMessageTask(messageId,  message,  path,  timestamp,  topicarn,  type);
		task.execute();
	}
	
	/**
	 * Inserts one message with status NEW, then reports the current count to listeners on the UI
	 * thread.
	 */
	private class SaveMessageTask extends AsyncTask<Void, Void, Void>
	{
		private String messageId;
		private String message;
		private String path;
		private Date timestamp;
		private String topicArn;
		private String type;
		
		public SaveMessageTask(String messageId, String message, String path, Date timestamp, String topicArn, String type)
		{
			this.messageId = messageId;
			this.message = message;
			this.path = path;
			this.timestamp = timestamp;
			this.topicArn = topicArn;
			this.type = type;
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			DatabaseService database = DatabaseManager.getUserDatabase();
			try
			{
				// Locking inside the try means the finally block always unlocks, even if the
				// insert throws.
				database.lock();
				insertMessage(database, messageId, message, path, timestamp, topicArn, type);
			}
			finally
			{
				database.unlock();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			sendListenerUpdate();
		}
	}
	
	public List<Message> getMessages()
	{
		DatabaseService database = DatabaseManager.getUserDatabase();
		List<Message> messages = new ArrayList<Message>();
		try
		{
			database.lock();
			// Deleted rows are hidden, not removed, and the newest come first. Timestamp holds
			// epoch milliseconds, as insertMessage writes them.
			String query = "SELECT MessageId, Message, Path, Timestamp, Status FROM Message WHERE Status != '" + Message.DELETED + "' ORDER BY Timestamp DESC";
			Cursor cursor = database.rawQuery(query);
			
			while(cursor.moveToNext())
			{
				Message message = new Message();
				message.setMessageId(cursor.getString(0));
				message.setMessage(cursor.getString(1));
				message.setPath(cursor.getString(2));
				message.setTimestamp(new Date(cursor.getLong(3)));
				message.setStatus(cursor.getString(4));
				messages.add(message);
			}
		} 
		finally
		{
			database.unlock();
		}
		return messages;
	}
	
	public void deleteMessage(Message message)
	{
		MarkMessageDeletedTask task = new MarkMessageDeletedTask(message);
		task.execute();
	}
	
	public class MarkMessageDeletedTask extends AsyncTask<Void, Void, Void>
	{
		private Message message;
		
		public MarkMessageDeletedTask(Message message)
		{
			this.message = message;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			updateMessageStatus(message, Message.DELETED);
			return null;
		}
	}
	
	public int queryUnreadMessageCount()
	{
		DatabaseService database = DatabaseManager.getUserDatabase();
		int count;
		try
		{
			database.lock();
			// Only NEW rows are counted; rows already moved to UNREAD by updateNewMessagesUnread
			// are not.
			String query = "SELECT COUNT(*) FROM Message WHERE Status='" + Message.NEW + "'";
			Cursor cursor = database.rawQuery(query);
			cursor.moveToNext();
			count = cursor.getInt(0);
		}
		finally
		{
			database.unlock();
		}
		return count;
	}
	
	/**
	 * Marks every NEW message as UNREAD, resets the notification count and summary lines, and
	 * removes the status bar notification.
	 */
	public void updateNewMessagesUnread()
	{
		DatabaseService database = DatabaseManager.getUserDatabase();
		try
		{
			database.lock();
			ContentValues values = new ContentValues();
			values.put("Status", Message.UNREAD);
			database.update("Message", values, "Status=?", Message.NEW);
			clearMessageCount();
			clearLastMessages();
            NotificationManager notifyManager = (NotificationManager) LibraryApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This id must match MessageReceiver.NOTIFICATION_ID, or the posted notification stays
            // visible.
            notifyManager.cancel(1);
			sendListenerUpdate();
		}
		finally
		{
			database.unlock();
		}
	}
	
	/**
	 * The database row changes first; the in-memory status is updated only after the write
	 * returns.
	 */
	public void updateMessageStatus(Message message, String status)
	{
		DatabaseService database = DatabaseManager.getUserDatabase();
		try
		{
			database.lock();
			ContentValues values = new ContentValues();
			values.put("Status", status);
			database.update("Message", values, "MessageId=?", message.getMessageId());
		}
		finally
		{
			database.unlock();
		}
		// A thrown update skips this line, so the object keeps its old status.
		message.setStatus(status);
	}

	private void saveMessages()
	{
		SharedPreferences.Editor editor = prefs.edit();
		String messageString = getGson().toJson(previousMessages);
		editor.putString(MESSAGES_LIST_KEY, messageString);
		editor.apply();
	}

	/**
	 * Returns null when the inbox item setting is missing or not positive.
	 */
	public Intent getMainInboxIntent()
	{
		int itemId = LibraryApplication.getAppDomainSettingInt(PRIMARY_MESSAGE_INBOX_ID, 0);
		return itemId <= 0 ? null : Factory.getNavigationManager().getIntentForItemId(itemId);
	}

	public void addMessageCountListener(MessageCountUpdateListener listener)
	{
		if(listeners == null)
		{
			listeners = new ArrayList<MessageCountUpdateListener>();
		}
		listeners.add(listener);
	}

	public void removeMessageCountListener(MessageCountUpdateListener listener)
	{
		if(listeners != null)
		{
			listeners.remove(listener);
		}
	}
	
	public interface MessageCountUpdateListener
	{
		public void onMessageCountUpdate(int newMessageCount);
	}
	
	private void insertMessage(DatabaseService database, String messageId, String message, String path, Date timestamp, String topicarn, String type) 
	{
		insertMessage(database, messageId, message, path, timestamp, topicarn, type, Message.NEW);
    }
	
	public void insertMessage(DatabaseService database, String messageId,
			String message, String path, Date timestamp, String topicarn,
			String type, String status)
	{
		ContentValues values = new ContentValues();
		values.put("[MessageId]", messageId);
		values.put("Message", message);
		values.put("Path", path);
		values.put("Timestamp", timestamp.getTime());
		values.put("Status", status);
		values.put("TopicArn", topicarn);
		values.put("Type", type);
		
		Log.d(TAG + "-insertMessage():","values=" + values);
		
		// Rows are keyed by MessageId, so a repeated id overwrites the earlier row instead of
		// adding a second one.
		database.insertOrUpdate("Message", values, "MessageId");
	}
	
	public static class Message
	{	
		protected static final String NEW = "new";
		protected static final String UNREAD = "unread";
		protected static final String READ = "read";
		protected static final String DELETED = "deleted";
		
		//The message id for this message entry
		private String messageId;
		//The message text for this message entry
		private String message;
		private String path;
		private Date timestamp;
		private Status status;
		
		public String getMessageId()
		{
			return messageId;
		}
		
		public void setMessageId(String messageId)
		{
			this.messageId = messageId;
		}
		
		public String getMessage()
		{
			return message;
		}
		public void setMessage(String message)
		{
			this.message = message;
		}
		public String getPath()
		{
			return path;
		}
		public void setPath(String path)
		{
			this.path = path;
		}
		
		public Date getTimestamp()
		{
			return timestamp;
		}
		public void setTimestamp(Date timestamp)
		{
			this.timestamp = timestamp;
		}
		
		public Status getStatus()
		{
			return status;
		}
		public void setStatus(Status status)
		{
			this.status = status;
		}
		/**
		 * Matching ignores case; a string that matches none of the four constants leaves the
		 * status unchanged.
		 */
		public void setStatus(String status)
		{
			if(status.equalsIgnoreCase(NEW))
			{
				this.status = Status.NEW;
			}
			else if(status.equalsIgnoreCase(UNREAD))
			{
				this.status = Status.UNREAD;
			}
			else if(status.equalsIgnoreCase(READ))
			{
				this.status = Status.READ;
			}
			else if(status.equalsIgnoreCase(DELETED))
			{
				this.status = Status.DELETED;
			}
		}
		
		/**
		 * Takes the item id from the last path segment. For example, "/menu/42/" is trimmed to
		 * "menu/42" and gives 42. A missing path or a non-numeric last segment gives 0.
		 */
		public int getItemId()
		{
			//Messages saved without a path have no item to load
			if(path == null || path.length() == 0)
			{
				return 0;
			}
			if(path.charAt(0) == '/')
			{
				// This rewrites the stored path, not a local copy.
				path = path.substring(1);
			}
			if(path.length() > 0 && path.charAt(path.length() - 1) == '/')
			{
				path = path.substring(0, path.length() - 1);
			}
	
			String[] splitPath = path.split("/");
			int itemId = 0;
			try
			{
				itemId = Integer.valueOf(splitPath[splitPath.length - 1]);
			}
			catch(NumberFormatException e){}
			
			return itemId;
		}
		
		public enum Status 
		{
			NEW,
			UNREAD,
			READ,
			DELETED
		}
	}
}
