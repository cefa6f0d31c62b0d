/*
 * Holds immutable size and screen parameters for one image load and builds the loader options that
 * carry them.
 */
package com.zenvevia.amp.lib.image;

import com.zenvevia.amp.lib.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * The size an image is wanted at (-1 for no limit) and whether it fills the screen. It travels
 * with a load as the downloader's extra.
 */
public class ImageParams {
	private final int width;
	private final int height;
	private final boolean fullScreen;

	public ImageParams(int width, int height, boolean fullScreen) {
		this.width = width;
		this.height = height;
		this.fullScreen = fullScreen;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * Each call builds new options that cache the result in memory, show the placeholder drawable
	 * until the load ends, and attach this object as the downloader's extra so the size reaches
	 * it.
	 */
	public DisplayImageOptions createNewOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory()
				.showStubImage(R.drawable.placeholder)
				.extraForDownloader(this)
				.build();
	}
}
