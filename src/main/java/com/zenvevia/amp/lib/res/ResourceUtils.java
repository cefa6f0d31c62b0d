/*
 * Reads a raw resource from the app's package completely into memory and decodes it as UTF-8 text.
 */
package com.zenvevia.amp.lib.res;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceUtils {
	private static final String TAG = "ResourceUtils";

	/**
	 * Reads a raw resource as UTF-8 text; null when it can't be read.
	 */
	public static String loadResToString(int resId, Context context) {
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(resId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Reads in chunks of up to 4096 bytes until read returns -1 at the end of the
			// resource.
			while ((read = is.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// All bytes are decoded at once, so a multi-byte character split between two chunks
			// still decodes correctly.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "could not load resource " + resId, e);
			return null;
		} finally {
			if (is != null) {
				try {
					// A failure to close is ignored; the text already read is still returned.
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
