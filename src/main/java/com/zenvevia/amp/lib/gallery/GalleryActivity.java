/*
 * Hosts one GalleryFragment inside the shared fragment-activity base, passing along any saved
 * state.
 */
package com.zenvevia.amp.lib.gallery;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class GalleryActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new GalleryFragment());
	}

}
