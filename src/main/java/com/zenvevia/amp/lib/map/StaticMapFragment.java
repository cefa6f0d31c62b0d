/*
 * Puts a full-size AbstractMapView in a frame, loads the bitmap named by the mapurl argument on a
 * background thread, and hands it to the view to be fitted to its size. onDestroy recycles the
 * bitmap.
 */
package com.zenvevia.amp.lib.map;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.ImageFinder;

/**
 * A map that is only an image (the item's mapurl), which the user can pan and zoom.
 */
public class StaticMapFragment extends AmpFragment {
	private AbstractMapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity());
		mapView = new AbstractMapView(getActivity());
		frame.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View view = onCreateView(inflater, container, savedInstanceState, frame);
		// Without a mapurl argument nothing is loaded and the view stays blank.
		final String mapUrl = getArguments().getString("mapurl");
		if (mapUrl != null) {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					// The last path segment is passed as the image name along with the full URL,
					// so ".../maps/campus.png" gives "campus.png".
					String[] pieces = mapUrl.split("/");
					return ImageFinder.getBitmap(LibraryApplication.context, pieces[pieces.length - 1], mapUrl);
				}

				@Override
				protected void onPostExecute(Bitmap image) {
					// No saved position is given, so the image is fitted when the view already has
					// a size; a null image leaves the view blank.
					mapView.setBitmap(image, null, 0, true);
				}
			}.execute();
		}
		return view;
	}

	public AbstractMapView getMapView() {
		return mapView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the bitmap's memory; after this, onDraw skips the image because it is recycled.
		mapView.releaseMap();
	}
}
