/*
 * Wraps the Facebook SDK session for one Android context. It finds or creates the active Session,
 * fetches the signed-in user through me requests, and posts feed stories or photos. Session state
 * changes arrive through the shared callback field, which onSessionStateChange turns into listener
 * calls after the user is fetched. Posting builds a title from the cached user's name, then
 * publishStory checks for publish_actions before sending a POST to me/feed. Photo upload runs in
 * an AsyncTask that encodes a JPEG off the main thread and posts it to me/photos, reporting
 * through the delegate stored by uploadPhoto.
 */
package com.zenvevia.amp.lib.sn.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import roboguice.inject.ContextSingleton;

/**
 * RoboGuice keeps one instance per Context, so the cached session, user, listener and upload
 * delegate are shared by every class injected in that context.
 */
@ContextSingleton
public class FacebookHelper
{
	/**
	 * Set only by getSession through setupSession. hasOpenSession reads this field, while
	 * isLoggedIn reads the SDK's active session instead.
	 */
	private Session session;

	public static final String ADS_FACEBOOK_APP_ID = "facebookAppId";
	protected static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	public static String getAppId()
	{
		// A per-domain setting takes precedence, and the bundled fb_app_id string is used only
		// when that setting is null.
		String facebook_id = LibraryApplication.getAppDomainSetting(ADS_FACEBOOK_APP_ID);
		if (facebook_id == null)
		{
			facebook_id = LibraryApplication.context.getString(R.string.fb_app_id);
		}
		return facebook_id;

	}

	public static final String TAG = "FacebookHelper";
	public static final List<String> PERMISSIONS = Arrays.asList("email");
	private UploadFacebookPhotoDelegate uploadDelegate;
	private FacebookStateChangeListener loginListener;

	@Inject
	public FacebookHelper()
	{
	}

	private void setupSession()
	{
		// Reuses a session already registered with the SDK. Only when none exists is a new one
		// built with this app id and made active, so later Session.getActiveSession calls find it.
		session = Session.getActiveSession();
		if (session == null)
		{
			session = new Session.Builder(LibraryApplication.context).setApplicationId(getAppId()).build();
			Session.setActiveSession(session);
		}

	}

	public Session getSession()
	{
		if (session == null)
		{
			// setupUser runs first, so its me request goes out on whatever session was active
			// before setupSession may create one. The user arrives later through the async
			// callback.
			setupUser();
			setupSession();
		}

		return session;
	}

	public boolean hasOpenSession()
	{
		if (session == null)
		{

			return false;
		}
		else
		{

			return session.isOpened();
		}

	}

	private void setupUser()
	{
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback()
		{
			// callback after Graph API response with user object
			@Override
			public void onCompleted(GraphUser user, Response response)
			{
				if (user != null)
				{
					setGraphUser(user);
				}
				// setupUI is called even when no user came back.
				if (loginListener != null)
					loginListener.setupUI();
			}
		}).executeAsync();
	}

	public void setStateChangeListener(FacebookStateChangeListener listener)
	{
		loginListener = listener;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Always throws, so the per-context instance cannot be copied through clone.
		throw new CloneNotSupportedException();
	}

	private GraphUser user;

	public boolean isLoggedIn()
	{
		Session session = Session.getActiveSession();
		return (session != null && session.isOpened());
	}

	public String getEmail()
	{
		// Reads the raw email field from the user's map, and is null until a me request has stored
		// a user.
		return user != null ? ((String) user.asMap().get("email")) : null;
	}

	public void setGraphUser(GraphUser user)
	{
		this.user = user;
	}

	public String getLoginName()
	{
		// Returns an empty string, not null, while no user has been fetched.
		String user_name = "";
		if (user != null)
		{
			user_name = user.getName();
		}
		return user_name;
	}

	public String getGenericPostTitle(String name)
	{
		return String.format(LibraryApplication.context.getResources().getString(R.string.sn_title_action), name,
				LibraryApplication.context.getResources().getString(R.string.extended_app_name));
	}

	public void postWithoutPrompt(Activity activity, String message, FacebookPostListener postAct)
	{
		this.postWithoutPrompt(activity, message, postAct, "me", null);

	}

	public void postWithLocation(Activity activity, String message, FacebookPostListener postAct, String placeID)
	{
		this.postWithoutPrompt(activity, message, postAct, "me", placeID);
	}

	public String getIconUrl()
	{
		// The host string is joined directly to the domain id, with no separator added, so any
		// slash between them must already be in the host value.
		String app_icon_url = LibraryApplication.context.getResources().getString(R.string.image_host_url);
		app_icon_url += AppDomain.getAppDomainID();
		String app_icon_name = LibraryApplication.context.getResources().getString(R.string.app_icon_name);
		app_icon_url += "/" + app_icon_name;

		Log.d(TAG, "fb icon url: " + app_icon_url);
		return app_icon_url;

	}

	/**
	 * One shared callback instance. The fragment passes it to UiLifecycleHelper, so SDK state
	 * changes end up in onSessionStateChange.
	 */
	protected Session.StatusCallback callback = new Session.StatusCallback()
	{
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}

	};

	public Session.StatusCallback getStatusCallback()
	{
		return callback;
	}

	protected void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
		Log.d(TAG, "onSessionStateChange:" + state.isOpened() + " state: " + state.name());
		// An opened state triggers a fresh me request and reports true only once a non-null user
		// is stored. A closed state reports false at once, and any other state is ignored.
		if (state.isOpened())
		{
			Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback()
			{
				// callback after Graph API response with user object
				@Override
				public void onCompleted(GraphUser user, Response response)
				{

					if (user != null)
					{
						setGraphUser(user);

						if (loginListener != null)
							loginListener.onStateChange(true);
					}

				}
			}).executeAsync();
		}
		else if (state.isClosed())
		{
			if (loginListener != null)
				loginListener.onStateChange(false);
		}
	}

	public interface FacebookStateChangeListener
	{
		public void onStateChange(boolean isLoggedin);

		public void setupUI();

	}

	public void postWithoutPrompt(Activity activity, String message, FacebookPostListener postAct, String id,
			String placeID)
	{
		Log.d(TAG, "begin postWithoutPrompt");
		String user_name = this.getLoginName();
		// Without a space the name cannot be split, so the fallback "User " makes sure indexOf
		// finds one. For example, "" gives the first name "User", while "Ann Lee" gives "Ann".
		if (user_name == null || user_name.indexOf(" ") == -1)
		{
			user_name = "User ";
		}
		String first_name = user_name.substring(0, user_name.indexOf(" "));
		String title = this.getGenericPostTitle(first_name);

		Bundle postParams = new Bundle();
		postParams.putString("message", message);

		postParams.putString("name", title);
		// Multi-domain builds look up sn_action_link by name for the current domain, while
		// single-domain builds use the fixed resource.
		if (LibraryApplication.context.getResources().getBoolean(R.bool.has_multiple_domains))
			postParams.putString("link", LibraryApplication.context.getResources()
					.getString(AppDomain.getResID(LibraryApplication.context, "sn_action_link", "string")));
		else
			postParams.putString("link", LibraryApplication.context.getResources().getString(R.string.sn_action_link));

		postParams.putString("picture",
				this.getIconUrl());
		postParams.putString("description", " ");
		// A blank or whitespace-only place id is left out of the post.
		if (placeID != null && placeID.trim().length() > 0)
		{
			postParams.putString("place", placeID);
		}

		this.publishStory(activity, postParams, postAct, id, placeID);

	}

	private void publishStory(Activity activity, Bundle postParams, FacebookPostListener postAct, String id,
			String placeID)
	{

		Session session = Session.getActiveSession();
		Log.d(TAG, "attempting to post without prompt");
		// With no open session nothing is posted and postAct is never called.
		if (session != null && session.isOpened())
		{

			List<String> permissions = session.getPermissions();
			// Without publish_actions the call only asks for that permission and reports "Done" at
			// once. Nothing is posted on this call.
			if (!permissions.contains("publish_actions"))
			{
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity,
						Arrays.asList("publish_actions"));
				session.requestNewPublishPermissions(newPermissionsRequest);
				postAct.finishedFacebookRequest("Done");
			}
			else
			{
				Request.Callback callback = new Request.Callback()
				{
					public void onCompleted(Response response)
					{
						// Reports "Done" whatever the response holds, success or error.
						postAct.finishedFacebookRequest("Done");
					}
				};

				Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}
		}
	}

	/**
	 * The parameters are the file path, then the comment. The Bundle built in the background is
	 * handed to publishImagePost on the UI thread.
	 */
	private class UploadPhotoTask extends AsyncTask<String, Void, Bundle>
	{
		private int compress;
		private Activity activity;

		public UploadPhotoTask(Activity activity, int compress)
		{
			this.compress = compress;
			this.activity = activity;
		}

		@Override
		protected Bundle doInBackground(String... params)
		{

			Bundle bparams = null;
			String filePath = params[0];
			String comment = params[1];
			// The image is requested within a 500 by 500 Rect, and a null bitmap yields a null
			// Bundle.
			Bitmap bmp = ImageFinder.getBitmap(filePath, new Rect(0, 0, 500, 500));
			if (bmp == null)
				bparams = null;
			else
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// compress is the JPEG quality given to Bitmap.compress, from 0 to 100. The bitmap
				// is recycled right after because only the encoded bytes are used.
				bmp.compress(Bitmap.CompressFormat.JPEG, this.compress, bos);
				bmp.recycle();

				Log.d(TAG, "stream size:" + bos.size());
				byte[] data = bos.toByteArray();
				bparams = new Bundle();

				bparams.putByteArray("source", data);
				bparams.putString("message", comment);
			}

			return bparams;
		}

		@Override
		protected void onPostExecute(Bundle params)
		{
			super.onPostExecute(params);
			publishImagePost(activity, params);

		}

		public void publishImagePost(Activity activity, Bundle params)
		{

			Session session = Session.getActiveSession();

			// With no active session nothing is uploaded and the delegate is not called.
			if (session != null)
			{
				List<String> permissions = session.getPermissions();
				// The check uses the PERMISSIONS list. When any entry is missing, a
				// publish-permission request is made and the delegate is told the upload finished,
				// without uploading.
				if (!isSubsetOf(PERMISSIONS, permissions))
				{
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity,
							PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);
					uploadDelegate.finishedPhotoUpload();
				}
				else
				{
					Request.Callback uploadCallback = new Request.Callback()
					{
						@Override
						public void onCompleted(Response response)
						{
							// Called whether or not the response reports an error.
							uploadDelegate.finishedPhotoUpload();
						}
					};

					Request request = new Request(session, "me/photos", params, HttpMethod.POST, uploadCallback);
					RequestAsyncTask task = new RequestAsyncTask(request);
					task.execute();
				}
			}

		}
	}

	protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
		// Returns false at the first missing item. An empty subset never enters the loop, so the
		// result is true.
		for (String string : subset)
		{
			if (!superset.contains(string))
			{
				return false;
			}
		}
		return true;
	}

	public void uploadPhoto(Activity activity, String filePath, String comment, UploadFacebookPhotoDelegate delegate,
			int quality)
	{
		Log.d(TAG, "begin uploadPhoto");
		// The delegate lives in a shared field, so a second upload started before the first
		// finishes sends both completions to the newer delegate.
		uploadDelegate = delegate;
		UploadPhotoTask upTask = new UploadPhotoTask(activity, quality);
		upTask.execute(new String[] { filePath, comment });

		Log.d(TAG, "end uploadPhoto");

	}

	public interface UploadFacebookPhotoDelegate
	{
		public void finishedPhotoUpload();

		public void runOnUiThread(Runnable run);
	}

}
