/*
 * Extracts every entry of one zip file under a target folder, recreating the folder structure
 * inside it. Entries are streamed through one reusable buffer. Any I/O error is logged and ends
 * the extraction, and files already written stay in place.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file into a folder, keeping the folders inside it.
 */
public class Decompress {
	private static final String TAG = "Decompress";
	private final String zipFile;
	private final String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		// The trailing slash lets entry names be appended directly to form paths.
		this.location = location.endsWith("/") ? location : location + "/";
	}

	public void unzip() {
		try {
			InputStream in = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(in);
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File target = new File(location + entry.getName());
				// An entry whose resolved path falls outside the target folder, such as ../a.png,
				// is logged and skipped; the separator is appended so that a sibling folder
				// sharing the name prefix does not pass.
				if (!target.getCanonicalPath().startsWith(new File(location).getCanonicalPath() + File.separator)) {
					Log.w(TAG, "skipping entry outside target folder: " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Parent folders are made here too, since a file entry may come before its
					// folder entry or have none.
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					// Copies until read reports no more bytes for this entry.
					for (int n = zin.read(buffer); n > 0; n = zin.read(buffer)) {
						out.write(buffer, 0, n);
					}
					out.close();
				}
				zin.closeEntry();
			}
			zin.close();
		} catch (IOException e) {
			Log.e(TAG, "unzip " + zipFile, e);
		}
	}
}
