/*
 * Builds and shows a modal alert with the given title and message, where the OK button only closes
 * the dialog.
 */
package com.zenvevia.amp.lib;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a plain alert with a single OK button.
 */
public class AlertService {

	public static void presentAlert(Context context, CharSequence title, CharSequence message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
