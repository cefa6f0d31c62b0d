/*
 * Walks a first launch through the license prompt. The loading activity must show the agreement
 * dialog and neither start an activity nor send a server request until the dialog is accepted. The
 * dialog's intro links "eula" to a page activity with the terms. Accepting stores "eula.accepted"
 * in the "eula" preferences and lets the launch go on to MainActivity. A later launch, with
 * statics reset, must skip the dialog.
 */
package com.zenvevia.amp.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class EulaTest extends BaseUiTestCase {

	@Test
	public void firstLaunchAsksForTheEulaOnceAndGoesOnWhenAccepted() throws Exception {
		final Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula != null && eula.isShowing());
		assertEquals("End User License Agreement", shadowOf(eula).getTitle().toString());
		// Queued main-thread work runs first, so any launch posted behind the dialog would already
		// show up and the null check below means something.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("launch went on before the EULA was accepted", shadowOf(loading).peekNextStartedActivity());
		assertEquals(0, server.getRequests().size());
		// the intro's "eula" link opens the full terms
		WebView intro = (WebView) eula.findViewById(R.id.webview);
		// A true return means the web view client handled the link itself by starting an activity,
		// instead of letting the web view load it.
		assertTrue(shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "eula"));
		Intent terms = shadowOf(loading).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals("eula", terms.getStringExtra("Html"));

		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loading.getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("eula.accepted", false));
		waitFor(() -> shadowOf(loading).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());

		// Only statics and the dialog record are cleared, and the shared preferences are kept, so
		// this acts as a later start by a user who has already accepted.
		resetStatics();
		ShadowAlertDialog.reset();
		final Activity next = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		assertNull("EULA asked again", ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		Intent home = shadowOf(next).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
	}
}
