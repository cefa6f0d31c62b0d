/*
 * Stores friends in the Friends table of the user database and fetches each friend's status and
 * profile from the friend-finder web service. handleFriendStatusUpdate and handleFriendInfo build
 * URLs from the host provider's friend-finder prefix and the app domain id, then parse the JSON
 * with Gson. followFriend, followStaticFriends and updateFriends write those results back through
 * saveFriend. Most database methods hold db.lock() until unlock() in a finally block. saveFriend
 * takes no lock itself, so its callers here take it around the call. Static friends are PINs
 * listed in an app domain setting: getNonstaticFriends leaves them out and
 * deleteAllNonStaticFriends keeps them.
 */
package com.zenvevia.amp.lib.ff;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;

public class FriendFinderManager {

	/**
	 * Key of the app domain setting that holds a comma-separated list of static friend PINs.
	 */
	public static final String ADS_STATIC_FRIEND_IDS = "staticfriendids";
	private static final String TAG = "FriendFinderManager";
	/**
	 * Injected; getFFServiceUrl() gives the URL prefix for both remote lookups below.
	 */
	@Inject private HostProvider hostProvider;

	/**
	 * Returns null when no row has this PIN; if several rows matched, the loop would keep the last
	 * one.
	 */
	public Friend getFriend(int pin) {
		Friend friend = null;
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();

			Cursor cursor = db.rawQuery("SELECT * FROM Friends WHERE pin="+pin);
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				friend = new Friend(name);
				friend.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
				friend.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
				friend.setPin(cursor.getInt(cursor.getColumnIndex("Pin")));
				// SessionTimedOut is stored as an integer, so any non-zero value gives true.
				friend.setSessionTimedOut(cursor.getInt(cursor.getColumnIndex("SessionTimedOut")) != 0);
				// saveFriend writes LogTime as the millisecond value of getLogDate(); here it is
				// read back as a string and passed to setLogTime.
				friend.setLogTime(cursor.getString(cursor.getColumnIndex("LogTime")));
				friend.setImageUrl(cursor.getString(cursor.getColumnIndex("IconUrl")));
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return friend;
	}


	/**
	 * Maps every row to a Friend and returns an empty list when the table is empty; this method
	 * reads IconUrl without first checking that the column exists.
	 */
	public List<Friend> getFriends() {
		List<Friend> friends = new ArrayList<Friend>();
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			Cursor cursor = db.rawQuery("SELECT * FROM Friends");
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				Friend friend = new Friend(name);
				friend.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
				friend.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
				friend.setPin(cursor.getInt(cursor.getColumnIndex("Pin")));
				friend.setSessionTimedOut(cursor.getInt(cursor.getColumnIndex("SessionTimedOut")) != 0);
				friend.setLogTime(cursor.getString(cursor.getColumnIndex("LogTime")));
				friend.setImageUrl(cursor.getString(cursor.getColumnIndex("IconUrl")));
				friends.add(friend);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return friends;
	}


	/**
	 * Reads only column 0 of the single-column result; followStaticFriends uses this list to skip
	 * PINs that are already followed.
	 */
	public List<Integer> getFriendIds() {
		List<Integer> friendIds = new ArrayList<Integer>();
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			Cursor cursor = db.rawQuery("SELECT Pin FROM Friends");
			while (cursor.moveToNext()) {
				friendIds.add(cursor.getInt(0));
			}
			cursor.close();

		} finally {
			db.unlock();
		}
		return friendIds;
	}


	public List<Friend> getNonstaticFriends(Context ctx) {
		List<Friend> friends = new ArrayList<Friend>();
		// Read before the lock is taken, because it comes from an app domain setting and not from
		// the database.
		List<Integer> staticFriendIds = getStaticFriendIds(ctx);
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();

			Cursor cursor = db.rawQuery("SELECT * FROM Friends");
			while (cursor.moveToNext()) {
				int pin = cursor.getInt(cursor.getColumnIndex("Pin"));
				// contains compares boxed Integers with equals, so the match is on the PIN value.
				if (staticFriendIds.contains(Integer.valueOf(pin))) {
					continue;
				}
				String name = cursor.getString(cursor.getColumnIndex("Name"));
				Friend friend = new Friend(name);
				friend.setPin(pin);
				friend.setLatitude(cursor.getDouble(cursor.getColumnIndex("Latitude")));
				friend.setLongitude(cursor.getDouble(cursor.getColumnIndex("Longitude")));
				friend.setSessionTimedOut(cursor.getInt(cursor.getColumnIndex("SessionTimedOut")) != 0);
				friend.setLogTime(cursor.getString(cursor.getColumnIndex("LogTime")));
				// getColumnIndex returns -1 for a missing column, so the image URL stays unset
				// when the table has no IconUrl column.
				if(cursor.getColumnIndex("IconUrl") != -1){
					friend.setImageUrl(cursor.getString(cursor.getColumnIndex("IconUrl")));
				}

				friends.add(friend);
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return friends;
	}

	/**
	 * Upserts by PIN: it first checks whether a row exists, then updates that row or inserts a new
	 * one.
	 */
	public void saveFriend(Friend friend) {
		boolean pinExists = false;
		int pin = friend.getPin();
		DatabaseService db = DatabaseManager.getUserDatabase();
		Cursor cursor = db.rawQuery("SELECT Pin FROM Friends WHERE Pin="+pin);
		// The loop only sets the flag, so any returned row counts as an existing PIN.
		while(cursor.moveToNext()){
			pinExists = true;
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("Pin", pin);
		values.put("Name", friend.getName());
		values.put("Latitude", friend.getLatitude());
		values.put("Longitude", friend.getLongitude());
		values.put("SessionTimedOut", friend.getSessionTimedOut());
		// getLogDate() must not be null here, or getTime() throws.
		values.put("LogTime", friend.getLogDate().getTime());
		String imageUrl = friend.getImageUrl();
		// A null or blank URL is left out of the values, so an update keeps the stored IconUrl
		// instead of clearing it.
		if (imageUrl != null && imageUrl.trim().length() > 0) {
			values.put("IconUrl", imageUrl);
		}
		if (pinExists) {
			// The PIN is bound to the "Pin=?" placeholder as a string argument.
			db.update("Friends", values, "Pin=?", Integer.toString(pin));
		} else {
			db.insert("Friends", values);
		}
	}

	/**
	 * A friend counts as found only when a status comes back and it has a name; the method then
	 * records the analytics event and saves the friend. It returns null on a connect timeout, a
	 * failed status or a nameless status.
	 */
	public Friend followFriend(Context ctx, int pin) {
		FriendStatusTo friendFriendStatusTo = handleFriendStatusUpdate(pin);
		Friend newFriend = null;

		boolean friendExists = false;

		if (friendFriendStatusTo != null) {
			if(friendFriendStatusTo.getName() != null){
				friendExists = true;
			}

			if (friendExists) {
				AnalyticsManager.followFriend();
				newFriend = new Friend(friendFriendStatusTo, pin);

				DatabaseService db = DatabaseManager.getUserDatabase();
				try {
					db.lock();
					saveFriend(newFriend);
				} finally {
					db.unlock();
				}
			}
		}
		return newFriend;
	}

	/**
	 * Example: a setting of "12, 0,abc,7" gives [12, 7], because entries are trimmed, "abc" is
	 * dropped by the caught NumberFormatException and 0 fails pin > 0. An absent setting gives an
	 * empty list, never null. The log counts the raw entries before this filtering.
	 */
	public ArrayList<Integer> getStaticFriendIds(Context ctx) {

		String friendPinStrings = LibraryApplication.getAppDomainSetting(ADS_STATIC_FRIEND_IDS);
		ArrayList<Integer> friendIds = new ArrayList<Integer>();

		if(friendPinStrings != null){

			String[] splitStr = friendPinStrings.split(",");
			Log.i(TAG, "Found "+splitStr.length+" static friends.");
			for (String fPinStr : splitStr) {
				try {
					int pin = Integer.parseInt(fPinStr.trim());
					if(pin > 0){
						friendIds.add(pin);
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		return friendIds;
	}

	/**
	 * followFriend has already inserted the row, so the second saveFriend below updates it and
	 * adds the icon URL fetched by handleFriendInfo.
	 */
	public void followStaticFriends(Context ctx) {
		ArrayList<Integer> staticFriendIds = getStaticFriendIds(ctx);
		List<Integer>  followingFriendIds = getFriendIds();
		if (staticFriendIds != null) {
			for (int id : staticFriendIds) {
				if (!followingFriendIds.contains(Integer.valueOf(id))) {
					Friend newFriend = followFriend(ctx, id);
					if (newFriend != null) {
						FriendInfoTO friendInfo = handleFriendInfo(id, ctx);
						if (friendInfo != null) {
							newFriend.setImageUrl(friendInfo.getIconUrl());
						}
						DatabaseService db = DatabaseManager.getUserDatabase();
						try {
							db.lock();
							saveFriend(newFriend);
						} finally {
							db.unlock();
						}
						Log.i(TAG, "Following static friend with PIN "+ id + ": "+newFriend.getName());
					} else {
						Log.i(TAG, "Static friend with PIN "+id+" not found on remote service!");
					}
				} else {
					Log.i(TAG, "Static friend not added. Already following PIN "+id);
				}
			}
		}
	}

	/**
	 * Fetches prefix + "app/{appDomainId}/session/{pin}/info" into a FriendInfoTO. It returns null
	 * only on a connect timeout, and unlike handleFriendStatusUpdate it parses without checking
	 * the HTTP status code.
	 */
	public FriendInfoTO handleFriendInfo(int friendPin, Context ctx) {
		// AppDomain.getAppDomainID() returns a string; parseInt throws NumberFormatException if it
		// is not numeric.
		int appDomainId = Integer.parseInt(AppDomain.getAppDomainID());
		String servicePrefix = hostProvider.getFFServiceUrl();
		String serviceUrl = servicePrefix+"app/"+appDomainId+"/session/";
		String infoUrl = serviceUrl+friendPin+"/info";
		HttpAmpService service = new HttpAmpService(infoUrl);
		FriendInfoTO friendInfo = null;
		JsonReader reader;
		try {
			reader = service.getReader();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return null;
		}
		GsonBuilder builder = new GsonBuilder();
		// UPPER_CAMEL_CASE makes a Java field such as iconUrl match the JSON key IconUrl.
		builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
		Gson parser=builder.create();
		friendInfo = parser.fromJson(reader, FriendInfoTO.class);
		return friendInfo;
	}

	/**
	 * Fetches prefix + "app/{appDomainId}/session/{pin}/currentlocation". It returns null on a
	 * connect timeout, on any status other than 200, or when no reader was obtained.
	 */
	public FriendStatusTo handleFriendStatusUpdate(int friendPin) {
		FriendStatusTo friendFriendStatusTo = null;
		int appDomainId = Integer.parseInt(AppDomain.getAppDomainID());
		String servicePrefix = hostProvider.getFFServiceUrl();
		String serviceUrl = servicePrefix+"app/"+appDomainId+"/session/";
		String locationUrl = serviceUrl+friendPin+"/currentlocation";
		HttpAmpService service = new HttpAmpService(locationUrl);
		JsonReader reader = null;
		try {
			reader = service.getReader();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return friendFriendStatusTo;
		} catch(RuntimeException el){
			// A RuntimeException from getReader is only logged; reader stays null and the status
			// check below still runs.
			Log.d(TAG, "RuntimeException", el);
		}
		if (service.getStatusCode() != 200) {
			Log.d(TAG, "bad status:" + service.getStatusCode());
		} else {
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
			Gson parser = builder.create();
			if (reader != null) {
				friendFriendStatusTo = parser.fromJson(reader,FriendStatusTo.class);
			}
		}
		return friendFriendStatusTo;
	}

	/**
	 * Refreshes every stored friend while holding the lock through all of the network calls. A PIN
	 * whose lookup returns null (timeout, non-200 status) has its row deleted.
	 */
	public void updateFriends() {
		Integer pin;
		DatabaseService db = DatabaseManager.getUserDatabase();
		try {
			db.lock();
			Cursor cursor = db.query("Friends", new String[] {"Pin"}, null, null, null, null, null);
			while (cursor.moveToNext()) {
				pin = cursor.getInt(cursor.getColumnIndex("Pin"));
				FriendStatusTo friendFriendStatusTo = handleFriendStatusUpdate(pin);
				if (friendFriendStatusTo != null) {
					saveFriend(new Friend(friendFriendStatusTo, pin));
				} else {
					db.delete("Friends", "Pin="+pin.toString());
				}
			}
			cursor.close();
		} finally {
			db.unlock();
		}
	}

	public void deleteAllNonStaticFriends(Context ctx) {

		DatabaseService db = DatabaseManager.getUserDatabase();

		ArrayList<Integer> staticFriendIds = getStaticFriendIds(ctx);

		try {
			db.lock();

			if(staticFriendIds.size() == 0){
				Log.d(TAG, "static friends size is 0");
				// The where clause "1" is always true, so every row is removed.
				int numRecs = db.delete("Friends", "1");
				Log.d(TAG, "removed "+numRecs+" real friends from Friends table");
			} else {
				// Example: static PINs [12, 7] build "Pin NOT IN (12,7," and the last comma then
				// becomes ')', giving "Pin NOT IN (12,7)". This branch runs only for a non-empty
				// list, so there is always a trailing comma to replace.
				StringBuilder staticFriendIdWhere = new StringBuilder("Pin NOT IN (");
				for (int id : staticFriendIds){
					staticFriendIdWhere.append(id);
					staticFriendIdWhere.append(",");
				}
				//Replace last comma with a close paren
				staticFriendIdWhere.setCharAt(staticFriendIdWhere.length()-1,")".toCharArray()[0]);
				Log.d(TAG, "delete all friends sql where clause: "+staticFriendIdWhere.toString());
				int numRecs = db.delete("Friends", staticFriendIdWhere.toString());
				Log.d(TAG, "removed "+numRecs+" records from Friends table");
			}


		} catch (Exception e) {
			// Any failure is printed and swallowed, so the caller can't tell whether the delete
			// ran.
			e.printStackTrace();
		} finally {
			db.unlock();
		}
	}

	/**
	 * Reads the first Item row in the main database whose ItemType matches "FriendFinder" (SQLite
	 * LIKE ignores ASCII case). With no match it returns an empty Item, not null.
	 */
	public Item getItemForFriendFinder(){
		Item item = new Item();
		DatabaseService db = DatabaseManager.getMainDatabase();
		try {
			db.lock();

			Cursor cursor = db.rawQuery("SELECT * FROM Item WHERE ItemType Like \"FriendFinder\"");
			if (cursor.moveToNext()) {
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
			}
			cursor.close();
		} finally {
			db.unlock();
		}
		return item;
	}

}
