// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request). The Graph service is not
// called: "me" answers the user of the open session, and a POST to "me/feed" or "me/photos" from
// an open session is accepted and answered with the id of the new post. Without an open session
// the answer is an error.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static final String TAG = "FacebookGraph";
	private static int lastPostId;

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private GraphUserCallback userCallback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET, null);
		request.userCallback = callback;
		return request;
	}

	/**
	 * Answers from the session held here; the Graph service is never contacted.
	 */
	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	/** Answers the request and calls its callback. */
	void run() {
		if (session == null || !session.isOpened()) {
			complete(null, new Response(null, new FacebookException("no open session")));
		} else if (graphPath.equals("me") && httpMethod == HttpMethod.GET) {
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", session.getUserId());
			map.put("name", session.getUserName());
			map.put("email", session.getUserEmail());
			GraphUser user = new GraphUser() {
				public String getName() {
					return (String) map.get("name");
				}

				public Map<String, Object> asMap() {
					return map;
				}
			};
			complete(user, new Response(session.getUserId(), null));
		} else if ((graphPath.equals("me/feed") || graphPath.equals("me/photos")) && httpMethod == HttpMethod.POST) {
			String id = session.getUserId() + "_" + (++lastPostId);
			// Of the parameters only message is read, and only for this log line, where the SDK
			// would send them all to the Graph API.
			Log.i(TAG, "accepted " + graphPath + " post " + id + " from " + session.getUserName() + ": message=" + parameters.getString("message"));
			complete(null, new Response(id, null));
		} else {
			// Any other path or method fails here, where the SDK would send it on to the Graph
			// API.
			complete(null, new Response(null, new FacebookException("unsupported request " + httpMethod + " " + graphPath)));
		}
	}

	private void complete(GraphUser user, Response response) {
		if (userCallback != null) {
			userCallback.onCompleted(user, response);
		}
		if (callback != null) {
			callback.onCompleted(response);
		}
	}
}
