/*
 * Sits between the image loader and the network, sending every network image through ImageFinder's
 * file cache.
 */
package com.zenvevia.amp.lib.image;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The image loader's downloader: an http(s) image is served from the app's image cache when it is
 * there, else fetched once and kept in the cache.
 */
public class AmpImageDownloader extends BaseImageDownloader {
	private static final String TAG = "AmpImageDownloader";

	public AmpImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		// The cache file is named after the URL's last path segment, so two URLs that end in the
		// same name share one file.
		File file = ImageFinder.getCacheFile(ImageFinder.getImageName(imageUri));
		if (!file.exists()) {
			Log.d(TAG, "downloading " + imageUri);
			InputStream in = super.getStreamFromNetwork(imageUri, extra);
			ImageFinder.saveStream(in, file);
		}
		// The loader always reads from the cached file, even right after a download, so the image
		// is fully stored before it is shown.
		return new FileInputStream(file);
	}
}
