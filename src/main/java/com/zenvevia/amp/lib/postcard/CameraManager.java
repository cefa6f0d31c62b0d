/*
 * Chooses, from a camera's supported sizes, the one best matching a surface's width and height; it
 * keeps no state, so the static method can be called from any screen.
 */
package com.zenvevia.amp.lib.postcard;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks camera sizes for a preview surface.
 */
public class CameraManager {

	private static final double ASPECT_TOLERANCE = 0.1;

	/**
	 * Returns the size whose shape is closest to width x height (within a tenth of the ratio) and
	 * whose height is nearest to the requested height; when no size has that shape, the size with
	 * the nearest height. Null when there are no sizes.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
		// A zero or negative height would make the target ratio meaningless, so the method gives
		// up with null; an empty list also ends with null.
		if (sizes == null || height <= 0) {
			return null;
		}
		// Example: a 1280 x 720 surface gives 1.78; a 1920 x 1080 size (1.78) passes the shape
		// test, while 640 x 480 (1.33) is 0.44 off and is skipped in this pass.
		double targetRatio = (double) width / height;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - height) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - height);
			}
		}
		// When nothing passed the shape test, minDiff is still Double.MAX_VALUE, so this second
		// pass starts fresh and picks purely by height difference.
		if (optimalSize == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}
}
