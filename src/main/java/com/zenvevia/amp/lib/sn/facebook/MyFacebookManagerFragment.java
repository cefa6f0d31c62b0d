/*
 * Forwards its lifecycle events and activity results to a Facebook UiLifecycleHelper wired to
 * FacebookHelper's status callback, so session changes reach the helper. The helper exists only
 * when the fragment is made through newInstance. A fragment created any other way, such as one
 * rebuilt with the default constructor, has a null helper and every forward is skipped.
 */
package com.zenvevia.amp.lib.sn.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;

public class MyFacebookManagerFragment extends RoboSherlockFragment
{
	public static final String TAG = "MyFacebookManagerFragment";

	private UiLifecycleHelper uiLifecycleHelper;

	public static MyFacebookManagerFragment newInstance(Activity activity, FacebookHelper helper)
	{
		MyFacebookManagerFragment frag = new MyFacebookManagerFragment();
		// Created here rather than in onCreate because it needs the activity and FacebookHelper,
		// which the no-argument constructor cannot receive.
		frag.uiLifecycleHelper = new UiLifecycleHelper(activity, helper.getStatusCallback());
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (uiLifecycleHelper != null)
		{
			uiLifecycleHelper.onCreate(savedInstanceState, FacebookHelper.getAppId());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (uiLifecycleHelper != null)
		{
			uiLifecycleHelper.onResume();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (uiLifecycleHelper != null)
		{
			uiLifecycleHelper.onPause();
		}
	}

	@Override
	public void onDestroy()
	{
		// The helper is torn down before super.onDestroy, the reverse of onCreate's order.
		if (uiLifecycleHelper != null)
		{
			uiLifecycleHelper.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
        if (uiLifecycleHelper != null)
        {
            uiLifecycleHelper.onActivityResult(requestCode, resultCode, data);
        }
		// Besides going to the helper, the result is also passed straight to the active session,
		// together with this fragment's current activity.
		Session activeSession = Session.getActiveSession();
		if (activeSession != null)
		{
			activeSession.onActivityResult(this.getActivity(), requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (uiLifecycleHelper != null)
		{
			uiLifecycleHelper.onSaveInstanceState(outState);
		}
	}
}
