/*
 * Inflates the image layout and loads the image at the Content argument into it, sized to the
 * screen width.
 */
package com.zenvevia.amp.lib.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.ImageParams;

/**
 * The ImageViewActivity screen as a fragment (for tabs): the image at the "Content" URL.
 */
public class ImageViewFragment extends AmpFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.imageview);
		ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
		String content = getArguments().getString("Content");
		// A missing or blank Content leaves the image view empty instead of starting a load.
		if (content != null && content.trim().length() > 0) {
			// Uses the image loader provider inherited from the base fragment.
			providerForImageLoader.get().displayImage(content, imageView,
					new ImageParams(LibraryApplication.getScreenWidth(), -1, false).createNewOptions());
		}
		return view;
	}
}
