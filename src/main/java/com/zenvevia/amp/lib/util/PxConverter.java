/*
 * Scales by densityDpi over 160, the baseline density, so 10 dp on a 320 dpi screen is 20 px, and
 * 20 px converts back to 10 dp.
 */
package com.zenvevia.amp.lib.util;

import android.util.DisplayMetrics;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Converts between density independent pixels and screen pixels with the display density of the
 * application context.
 */
public class PxConverter {

	public static float convertDpToPixel(float dp) {
		DisplayMetrics metrics = LibraryApplication.context.getResources().getDisplayMetrics();
		// Dividing in float keeps fractional factors such as 240 / 160 = 1.5.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px) {
		DisplayMetrics metrics = LibraryApplication.context.getResources().getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}
}
