/*
 * Lets other apps read files in this app's cache directory as read-only content. Only openFile and
 * getType do any work; query, insert, delete and update do nothing and report no rows.
 */
package com.zenvevia.amp.lib.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the gallery images MediaFragment writes to the cache directory, so other apps can read
 * them when shared: content://<package>/gallery_image/<name>.
 */
public class GalleryImageProvider extends ContentProvider {

	static final String PATH = "gallery_image";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The URI needs at least two path segments with gallery_image first, for example
		// /gallery_image/photo.png; any other URI is reported as not found.
		if (uri.getPathSegments().size() < 2 || !PATH.equals(uri.getPathSegments().get(0))) {
			throw new FileNotFoundException(uri.toString());
		}
		String name = uri.getLastPathSegment();
		// The last segment becomes a file name directly under the cache directory, so a name that
		// contains a slash or starts with two dots is refused.
		if (name.contains("/") || name.startsWith("..")) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(getContext().getCacheDir(), name);
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Every file is reported as PNG, whatever its name or contents.
		return "image/png";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
