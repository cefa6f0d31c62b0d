/*
 * Handles push callbacks from the BaseReceiver superclass. When a registration id arrives, it
 * posts that id, the app domain and a device id as JSON to the data service, and stores both ids
 * in shared preferences when the response is non-null. When a message arrives, it reads the text,
 * path and id from the intent extras and takes the path's last numeric segment as an item id. It
 * then posts one notification whose tap opens NotificationActivity with that id. The injected
 * MessageManager supplies the count and recent texts for the notification and records each new
 * message.
 */
package com.zenvevia.amp.lib.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BaseReceiver
{
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static String TAG = MessageReceiver.class.getSimpleName();
	public final String REGISTER_URL = "content.svc/push/register";
	/**
	 * Every message is posted under this one id, so a new notification replaces the previous one
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;

	@Inject
	private MessageManager messageManager;

	@Inject
	HostProvider hostProvider;

	public MessageReceiver()
	{
		super("dummy@google.com");
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException
	{
		Log.e("C2DM", "Registration ID arrived: Fantastic!!!");

		handleRegistration(context, registrationId);

	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Log.e("C2DM", "Message: More Fantastic!!!");
		Bundle extras = intent.getExtras();
		Log.d(TAG + "-onMessage():", "extras=" + extras);
		Log.d(TAG + "-onMessage():", "from=" + extras.getString("from"));
		Log.d(TAG + "-onMessage():", "mess=" + extras.getString("message"));
		// Absent extras come through as null; showMessage does nothing for a null message, while a
		// null path or message_id is passed on.
		showMessage(context, extras.getString("message"), extras.getString("path"), extras.getString("message_id"));
	}

	private void showMessage(Context ctx, String message, String path, String messageId)
	{
		Log.d(TAG + "-showMessage():", "message=" + message);
		if (message != null)
		{
			// Stays 0 when the path is absent or its last segment is not an integer.
			int itemId = 0;
			if(path != null && path.length() > 0)
			{
				// Strips one leading and one trailing slash, e.g. "/items/42/" becomes "items/42",
				// splits into ["items","42"] and gives itemId 42.
				if(path.charAt(0) == '/')
				{
					path = path.substring(1);
				}
				// The length check covers a path of "/", which is empty after the first strip.
				if(path.length() > 0 && path.charAt(path.length() - 1) == '/')
				{
					path = path.substring(0, path.length() - 1);
				}
	
				String[] splitPath = path.split("/");
				try
				{
					// A non-numeric last segment throws NumberFormatException, which is caught so
					// itemId keeps 0.
					itemId = Integer.valueOf(splitPath[splitPath.length - 1]);
				}
				catch(NumberFormatException e){}
			}
			// Read before addMessage below, so the new message is not yet part of this count.
			int count = messageManager.getMessageCount();
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setContentTitle(ctx.getString(R.string.app_name));
			builder.setSmallIcon(R.drawable.icon);
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			builder.setPriority(1);
			// With earlier messages the notification becomes an inbox list with the new text
			// first; otherwise the single text is shown expanded.
			if (count > 0)
			{
				builder.setContentText(count + " new messages");
				builder.setNumber(count);

				//InboxStyle notification
				NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
				List<String> messages = messageManager.getLastMessages();
				style.addLine(message);
				for (String previousMessage : messages)
				{
					style.addLine(previousMessage);
				}
				builder.setStyle(style);
			}
			else
			{
				builder.setContentText(message);
				//BigText notification to expand text so it is readable
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			}
			builder.setContentIntent(getMessageIntent(itemId));

			// Done after the count and list above are read.
			messageManager.addMessage(message);
			messageManager.saveMessageToDb(messageId, message, path, new Date(), null, null);

			//Send notification
            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.notify(NOTIFICATION_ID, builder.build());
		}
	}

	//Builds the intent opened when the notification is tapped
	private PendingIntent getMessageIntent(int itemId)
	{
		Intent notificationIntent = new Intent(this, NotificationActivity.class);
		notificationIntent.putExtra("ItemIdToLoad", itemId);
	    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap
	    // carries this message's item id rather than an older one.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	    return contentIntent;
	}

	private void handleRegistration(Context context, String registrationId)
	{
		String url = hostProvider.getDataServiceUrl() + REGISTER_URL;
		Log.d("C2DM", "registering c2dm with server:" + url);

		JSONObject obj = new JSONObject();
		String normID = context.getResources().getString(R.string.app_domain_id);
		boolean hasMult = context.getResources().getBoolean(R.bool.has_multiple_domains);
		String myID = AppDomain.getAppDomainID();
		String theAppID;
		// With multiple domains the id from AppDomain is sent; otherwise the fixed resource id.
		if (hasMult)
		{
			theAppID = myID;
		}
		else
		{
			theAppID = normID;
		}
		String deviceId = Messaging.getGcmDeviceId();
		try
		{
			obj.put("AppDomainId", theAppID);
			obj.put("DeviceToken", registrationId);
			obj.put("DeviceType", "AndroidGcm");
			obj.put("UDID", deviceId);

		}
		catch (Resources.NotFoundException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.d("C2DM", "registering");

		Log.d("C2DM", "Post object:" + obj.toString());

		HttpAmpService service = new HttpAmpService(url);

		JSONObject response = service.getJsonForPost(obj.toString());

		// A null response is treated as failure and nothing is saved.
		if (response != null)
		{
			saveRegistrationInfo(registrationId, deviceId);

			Log.d("C2DM", "response:" + response.toString());
		}
	}

	private void saveRegistrationInfo(String registrationId, String deviceId)
	{
		// Mode 0 is MODE_PRIVATE; apply writes the values asynchronously.
		SharedPreferences prefs = LibraryApplication.context.getSharedPreferences("com.google.android.c2dm", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("GcmRegistration", registrationId);
		editor.putString("DeviceId", deviceId);
		editor.apply();
	}

	@Override
	public void onError(Context context, String errorId)
	{
		Log.e("C2DM", "Error occured!!!");

	}
}
