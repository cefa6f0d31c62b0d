/*
 * Ties a progress bar's visibility to the image loader's callbacks: the bar is shown when a load
 * starts and hidden when it completes, fails or is cancelled.
 */
package com.zenvevia.amp.lib.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Shows a progress bar while an image loads and hides it when the load ends.
 */
public class AnimateWithBusyListener extends AnimateFirstDisplayListener {
	private final ProgressBar progressBar;

	public AnimateWithBusyListener(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		setBusy(true);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		setBusy(false);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		setBusy(false);
		// The parent's first-display fade still runs after the bar is hidden.
		super.onLoadingComplete(imageUri, view, loadedImage);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		setBusy(false);
	}

	private void setBusy(boolean busy) {
		// A null bar is allowed, so the listener can be used for the fade alone.
		if (progressBar != null) {
			progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
		}
	}
}
