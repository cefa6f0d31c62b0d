/*
 * Shows only a button that starts the map activity with the fragment's arguments as extras.
 * Subclasses override getMapActivityClass to open a different activity.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvevia.amp.lib.base.AmpFragment;

/**
 * The image map in a tab: a button that opens AmpMapActivity (which does the work) with the tab's
 * arguments.
 */
public class AmpMapFragment extends AmpFragment {
	/**
	 * Override point for subclasses; by default it returns AmpMapActivity.
	 */
	protected Class<? extends Activity> getMapActivityClass() {
		return AmpMapActivity.class;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Button open = new Button(getActivity());
		open.setText("Open Map");
		open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), getMapActivityClass());
				intent.putExtras(getArguments());
				startActivity(intent);
			}
		});
		// The button goes to the base class's four-argument onCreateView, which builds the view
		// that is returned.
		return onCreateView(inflater, container, savedInstanceState, open);
	}
}
