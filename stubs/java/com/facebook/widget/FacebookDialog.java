// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.FacebookDialog). The share dialog
// needs the Facebook app, which is never installed here, so it can never be presented.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
	}

	public static class PendingCall {
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public PendingCall present() {
		throw new UnsupportedOperationException("the Facebook app is not installed");
	}

	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		/**
		 * The builder setters ignore their values, since the dialog is never presented.
		 */
		public ShareDialogBuilder setApplicationId(String applicationId) {
			return this;
		}

		public ShareDialogBuilder setName(String name) {
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}
}
