/*
 * Works out which synced images still need saving, and records the ones that were saved.
 * getUpdatedImageList reads the saved revisions from the user database into a map. It then walks
 * the main database's Image rows and returns those never saved, saved at an older revision, or
 * missing from the cache. A caller saves each one with saveImage and passes the successes to
 * updateDbForSavedImages, which upserts their revisions. Each database is locked only while its
 * own cursor is open, never both at once.
 */
package com.zenvevia.amp.lib.image;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Saves the synced images (the Image table) into the image cache ahead of use. An image counts as
 * updated until its current revision is recorded as saved (table SavedImage of the user
 * database), so a failed save is offered again by a later run.
 */
public class ImageManager implements ImageService {
	/**
	 * Only getUpdatedImageList creates this table, and updateDbForSavedImages does not, so
	 * getUpdatedImageList must have run at least once before any save is recorded.
	 */
	private static final String SAVED_IMAGE_TABLE = "SavedImage";

	/**
	 * The id and revision are what updateDbForSavedImages records; the name and url are what
	 * saveImage uses to fill the cache.
	 */
	public static class ImageUrl {
		private final int id;
		private final String imageName;
		private final String imageUrl;
		private final int revision;

		public ImageUrl(int id, String imageName, String imageUrl, int revision) {
			this.id = id;
			this.imageName = imageName;
			this.imageUrl = imageUrl;
			this.revision = revision;
		}

		public String getImageName() {
			return imageName;
		}

		public String getImageUrl() {
			return imageUrl;
		}
	}

	public ArrayList<ImageUrl> getUpdatedImageList() {
		Map<Integer, Integer> savedRevisions = new HashMap<Integer, Integer>();
		DatabaseService userDatabase = DatabaseManager.getUserDatabase();
		Cursor cursor = null;
		try {
			userDatabase.lock();
			userDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + SAVED_IMAGE_TABLE + " ([_id] INTEGER PRIMARY KEY, [Revision] INTEGER)");
			cursor = userDatabase.rawQuery("SELECT _id, Revision FROM " + SAVED_IMAGE_TABLE);
			while (cursor.moveToNext()) {
				// Keyed by image id, which is the table's primary key, so each image has at most
				// one saved revision.
				savedRevisions.put(cursor.getInt(0), cursor.getInt(1));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			userDatabase.unlock();
		}

		ArrayList<ImageUrl> images = new ArrayList<ImageUrl>();
		DatabaseService database = DatabaseManager.getMainDatabase();
		cursor = null;
		try {
			database.lock();
			// Rows with a null or empty url are left out, since there is nothing to fetch for
			// them.
			cursor = database.rawQuery("SELECT _id, Name, Url, Revision FROM Image WHERE Url IS NOT NULL AND Url <> ''");
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				String url = cursor.getString(2);
				int revision = cursor.getInt(3);
				// A blank name falls back to one ImageFinder derives from the url, so the cache
				// file checked below and the one saveImage writes use the same name.
				if (name == null || name.trim().length() == 0) {
					name = ImageFinder.getImageName(url);
				}
				Integer saved = savedRevisions.get(id);
				// Example: saved revision 3 and current revision 4 give an update. Saved 4 and
				// current 4 give one only if the cache file is gone.
				if (saved == null || saved < revision || !ImageFinder.getCacheFile(name).exists()) {
					images.add(new ImageUrl(id, name, url, revision));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			database.unlock();
		}
		return images;
	}

	/**
	 * Fetches the image again, replacing an older cached copy.
	 */
	@Override
	public boolean saveImage(ImageUrl image) {
		// The result of delete is not checked, so an image that was never cached goes straight on
		// to the fetch.
		ImageFinder.getCacheFile(image.getImageName()).delete();
		return ImageFinder.getImageFile(image.getImageName(), image.getImageUrl()) != null;
	}

	@Override
	public void updateDbForSavedImages(List<ImageUrl> images) {
		DatabaseService userDatabase = DatabaseManager.getUserDatabase();
		try {
			userDatabase.lock();
			for (ImageUrl image : images) {
				ContentValues values = new ContentValues();
				values.put("_id", image.id);
				values.put("Revision", image.revision);
				// replace keys on _id, so saving the same image again overwrites its revision
				// rather than adding a row.
				userDatabase.replace(SAVED_IMAGE_TABLE, values);
			}
		} finally {
			userDatabase.unlock();
		}
	}
}
