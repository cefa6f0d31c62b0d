/*
 * Converts comma-separated color text into Android color ints or "#"-prefixed hex strings. The
 * text holds decimal red, green and blue plus an optional alpha fraction, such as "255,128,0,0.5".
 */
package com.zenvevia.amp.lib.color;

import android.graphics.Color;
import android.util.Log;

public class ColorService {
	private static final String TAG = "ColorService";

	public static int getColorInt(String colorsCDL) {
		return getColorInt(colorsCDL, null);
	}

	/**
	 * Null input returns Color.BLACK. Fewer than three parts logs an error and also returns black.
	 */
	public static int getColorInt(String colorsCDL, String alphaString) {
		int ret = Color.BLACK;
		if (colorsCDL != null){
			String colorsArray[] = colorsCDL.split(",");
			if (colorsArray.length >= 3){
				int red = Integer.parseInt(colorsArray[0]);
				int green = Integer.parseInt(colorsArray[1]);
				int blue = Integer.parseInt(colorsArray[2]);
				int alpha = 255;
				// An explicit alphaString argument overrides a fourth component in the text.
				if (alphaString == null && colorsArray.length >= 4){
					alphaString = colorsArray[3];
				}
				
				if (alphaString != null){
					float alphaFloat = Float.parseFloat(alphaString);
					// The fraction is scaled to 0–255 and truncated: 0.5 gives 127.
					alpha = (int) (255 * (alphaFloat));
				}

				ret = Color.argb(alpha, red, green, blue);
			}else{
				Log.e(TAG, "Invalid colors");
			}
		}
		return ret;
	}

	/**
	 * Null input skips parsing and returns the default string, which has no "#".
	 */
	public static String getColorHex(String colorsCDL, boolean ignoreAlpha) {
		String ret = "000000";
		if (colorsCDL != null) {
			int alpha = 0 ;
			boolean containsAlpha = false;
			String colorsArray[] = colorsCDL.split(",");
			int red = Integer.parseInt(colorsArray[0]);
			int green = Integer.parseInt(colorsArray[1]);
			int blue = Integer.parseInt(colorsArray[2]);

			if (colorsArray.length == 4) {
				containsAlpha = true;
				// Exactly 1 maps straight to 255; other fractions are scaled and truncated.
				alpha = Float.parseFloat(colorsArray[3]) != 1 ? (int) (255 * (Float
						.parseFloat(colorsArray[3])))
						: 255;
			}

			if (ignoreAlpha) {
				containsAlpha = false;
			}

			if (!containsAlpha) {
				int color = Color.rgb(red, green, blue);
				// Masking drops the alpha byte, so "255,128,0" gives "#FF8000".
				ret = String.format("#%06X", (0xFFFFFF & color));
			} else {
				int intRed = (Integer.valueOf(String.valueOf(red), 16));
				int intGreen = (Integer.valueOf(String.valueOf(green), 16));
				int intBlue = (Integer.valueOf(String.valueOf(blue), 16));
				int intAlpha = (Integer.valueOf(String.valueOf(alpha), 16));

				String hexRed = Integer.toHexString(intRed);
				String hexGreen = Integer.toHexString(intGreen);
				String hexBlue = Integer.toHexString(intBlue);
				String hexAlpha = Integer.toHexString(intAlpha);

				String colorConcat = "0x" + hexAlpha + hexRed + hexGreen
						+ hexBlue;

				int colorAlpha = Color.argb(alpha, red, green, blue);
				// %06X only sets a minimum width, so the alpha byte stays: "255,0,0,0.5" gives
				// alpha 127 and "#7FFF0000".
				ret = String.format("#%06X", colorAlpha);
			}
			Log.d(TAG + "-getColorHex():", "hex=" + ret);
		}
		return ret;
	}

	public static String getColorHex(int color) {
		String ret = "000000";
		// The mask removes alpha, so 0x80FF0000 formats as "#FF0000".
		ret = String.format("#%06X", (0xFFFFFF & color));
		return ret;
	}
}
