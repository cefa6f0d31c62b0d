// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.WebDialog). The feed dialog is
// not shown: showing it posts the story at once through the stand-in Graph service and reports
// the new post id, or the error when the session is not open.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final Bundle parameters;
	private OnCompleteListener listener;

	private WebDialog(Session session, Bundle parameters) {
		this.session = session;
		this.parameters = parameters;
	}

	public void show() {
		// The user can't cancel here, so the listener never gets the
		// FacebookOperationCanceledException, or the bundle without post_id, that the SDK's dialog
		// gives on cancel.
		new Request(session, "me/feed", parameters, HttpMethod.POST, new Request.Callback() {
			public void onCompleted(Response response) {
				if (listener == null) {
					return;
				}
				if (response.getError() != null) {
					listener.onComplete(null, response.getError());
				} else {
					Bundle values = new Bundle();
					values.putString("post_id", response.getPostId());
					listener.onComplete(values, null);
				}
			}
		}).executeAsync();
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * The context is ignored, since nothing is shown.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
			this.parameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(session, parameters);
			dialog.listener = listener;
			return dialog;
		}
	}
}
