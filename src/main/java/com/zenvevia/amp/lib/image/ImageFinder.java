/*
 * Turns image names or URLs into files in an images folder under the app's files directory,
 * downloading a file when it is missing, then decodes and rescales it into bitmaps or drawables.
 * Each decode and each resizeDrawableToMaxDimension overwrites the static originalWidth and
 * resizeScale, so getResizeScale and getOriginalWidth describe whichever image any caller
 * processed last.
 */
package com.zenvevia.amp.lib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds an image by name in the app's image cache and, when it is not there, fetches it from its
 * URL once and keeps it there. Calls block while fetching, so they belong off the UI thread.
 */
public class ImageFinder {
	private static final String TAG = "ImageFinder";
	private static final String CACHE_FOLDER = "images";

	// Kept from the last decode: the source width and the factor it was scaled by.
	private static int originalWidth;
	private static float resizeScale = 1f;

	/**
	 * The cache name of an image: the last segment of its URL path.
	 */
	public static String getImageName(String url) {
		// Backslashes count as separators and any query string is cut off first, so a path
		// a\b\c.png?x=1 gives c.png, while a URL that ends in a slash gives an empty name.
		String path = url.replace("\\", "/");
		int query = path.indexOf('?');
		if (query > -1) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	static File getCacheFile(String name) {
		File folder = new File(LibraryApplication.context.getFilesDir(), CACHE_FOLDER);
		// mkdirs runs on every lookup so the folder exists before a download writes into it; its
		// result is ignored because it is also false when the folder already exists.
		folder.mkdirs();
		return new File(folder, name);
	}

	static void saveStream(InputStream in, File file) throws IOException {
		// The data is written to a sibling .part file and renamed afterwards, so a failed or
		// partial download never shows up under the final name and a cache file that exists is
		// complete.
		File temp = new File(file.getPath() + ".part");
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			out.close();
			in.close();
		}
		if (!temp.renameTo(file)) {
			throw new IOException("could not store " + file);
		}
	}

	/**
	 * Makes sure the named image is in the cache, fetching it from the URL if needed.
	 * @return the cached file, or null when it could not be fetched
	 */
	public static File getImageFile(String name, String url) {
		// Without a name, the URL's last path segment is used; with neither a name nor a URL there
		// is nothing to look up.
		if (name == null || name.length() == 0) {
			if (url == null) {
				return null;
			}
			name = getImageName(url);
		}
		File file = getCacheFile(name);
		if (!file.exists() && url != null) {
			try {
				Log.d(TAG, "downloading " + url);
				HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("\\", "/")).openConnection();
				try {
					// Only status 200 counts as success; any other status, for example 304 or 404,
					// gives null and caches nothing.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Log.e(TAG, "could not fetch " + url + ": " + connection.getResponseCode());
						return null;
					}
					saveStream(connection.getInputStream(), file);
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				Log.e(TAG, "could not fetch " + url, e);
				return null;
			}
		}
		return file.exists() ? file : null;
	}

	public static boolean isFileCached(String url, int width, int height, boolean isFullScreen) {
		// Only the name taken from the URL is checked; width, height and isFullScreen do not
		// change the result.
		return url != null && getCacheFile(getImageName(url)).exists();
	}

	public static DrawableWrapper getDrawable(String url) {
		Drawable d = getDrawable(null, url);
		return d == null ? null : new DrawableWrapper(d);
	}

	public static Drawable getDrawable(String name, String url) {
		return toDrawable(decode(getImageFile(name, url), -1, -1));
	}

	/**
	 * The image scaled to the given width in pixels, keeping its shape; -1 keeps its own size.
	 */
	public static Drawable getDrawable(String name, String url, int width) {
		Bitmap b = decode(getImageFile(name, url), -1, -1);
		// The aspect ratio is kept: a 400x300 image asked for at width 200 uses factor 0.5 and
		// becomes 200x150.
		if (b != null && width > 0 && b.getWidth() != width) {
			b = scale(b, (float) width / b.getWidth());
		}
		return toDrawable(b);
	}

	/**
	 * The image scaled to fit within maxWidth x maxHeight or, when crop is set, to fill that
	 * size with the overflow cut off equally on both sides.
	 */
	public static Drawable getDrawable(String name, String url, int maxWidth, int maxHeight, boolean crop) {
		Bitmap b = decode(getImageFile(name, url), -1, -1);
		if (b == null || maxWidth <= 0 || maxHeight <= 0) {
			return toDrawable(b);
		}
		float sx = (float) maxWidth / b.getWidth();
		float sy = (float) maxHeight / b.getHeight();
		// Fitting uses the smaller factor so both sides stay inside the box; cropping uses the
		// larger so both sides cover it. For example, 400x200 into 100x100 fits at 0.25 as 100x50
		// and crops at 0.5 as 200x100.
		b = scale(b, crop ? Math.max(sx, sy) : Math.min(sx, sy));
		if (crop) {
			int w = Math.min(maxWidth, b.getWidth());
			int h = Math.min(maxHeight, b.getHeight());
			// The crop window is centered, so 200x100 cut to 100x100 starts at x 50, y 0; the min
			// calls keep a side that rounding left shorter than the box from being cut past its
			// edge.
			b = Bitmap.createBitmap(b, (b.getWidth() - w) / 2, (b.getHeight() - h) / 2, w, h);
		}
		return toDrawable(b);
	}

	public static Drawable getDrawableMaxDimension(String url, int maxDimension) {
		Drawable d = getDrawable(null, url);
		return d == null ? null : resizeDrawableToMaxDimension((BitmapDrawable) d, maxDimension);
	}

	/**
	 * Scales the drawable so its larger side is maxDimension pixels; records the scale used.
	 */
	public static Drawable resizeDrawableToMaxDimension(BitmapDrawable drawable, int maxDimension) {
		Bitmap b = drawable.getBitmap();
		originalWidth = b.getWidth();
		// The factor can be above 1, which enlarges small images; 800x600 with maxDimension 400
		// gives scale 0.5, a 400x300 result and originalWidth 800.
		resizeScale = (float) maxDimension / Math.max(b.getWidth(), b.getHeight());
		return toDrawable(scale(b, resizeScale));
	}

	public static float getResizeScale() {
		return resizeScale;
	}

	public static int getOriginalWidth() {
		return originalWidth;
	}

	public static Bitmap getBitmap(Context context, String name, String url) {
		return decode(getImageFile(name, url), -1, -1);
	}

	/**
	 * A local image file decoded at no less than the size of the bounds.
	 */
	public static Bitmap getBitmap(String path, Rect bounds) {
		return decode(new File(path), bounds.width(), bounds.height());
	}

	public static Bitmap getBitmap(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Decodes a file, halving its size while it stays at least reqWidth x reqHeight (no limit
	 * when they are not positive), and records its source width and scale.
	 */
	private static Bitmap decode(File file, int reqWidth, int reqHeight) {
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the sample size can be chosen without
		// allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// The power of two doubles only while the halved size still meets both bounds:
			// 2000x1500 with bounds 400x300 stops at 4 (500x375), because 8 would give 250x187.
			while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap b = BitmapFactory.decodeFile(file.getPath(), options);
		if (b == null) {
			Log.e(TAG, "could not decode " + file);
			return null;
		}
		originalWidth = bounds.outWidth;
		resizeScale = 1f / sampleSize;
		return b;
	}

	private static Bitmap scale(Bitmap b, float scale) {
		// Rounding with a floor of 1 keeps a tiny factor from asking for a zero-sized bitmap.
		int w = Math.max(1, Math.round(b.getWidth() * scale));
		int h = Math.max(1, Math.round(b.getHeight() * scale));
		return Bitmap.createScaledBitmap(b, w, h, true);
	}

	private static Drawable toDrawable(Bitmap b) {
		return b == null ? null : new BitmapDrawable(LibraryApplication.context.getResources(), b);
	}
}
