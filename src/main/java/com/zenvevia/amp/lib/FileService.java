/*
 * Writes a bitmap to a file as JPEG, and reads a whole file into a byte array. Input and output
 * failures are logged and come back as false or null, never as thrown exceptions.
 */
package com.zenvevia.amp.lib;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes whole files.
 */
public class FileService {

	private static final String TAG = "FileService";

	/** Saves the bitmap as a JPEG file; false when it could not be written. */
	public static boolean savePhoto(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality is 90 out of 100. The result of compress is returned unchanged, so false
				// can also mean encoding failed without any IOException.
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "can't save " + file, e);
			return false;
		}
	}

	/** @return the contents of the file, or null when it can't be read */
	public static byte[] getBytesForFile(String filename) {
		File file = new File(filename);
		// A missing path or a directory gives null before any buffer is made.
		if (!file.isFile())
			return null;
		byte[] buffer = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				// A read may return fewer bytes than asked for, so the loop keeps reading until
				// the buffer is full. If the stream ends early, the loop stops and the rest of the
				// buffer stays zero.
				while (read < buffer.length) {
					int n = in.read(buffer, read, buffer.length - read);
					if (n < 0)
						break;
					read += n;
				}
			} finally {
				in.close();
			}
			return buffer;
		} catch (IOException e) {
			Log.e(TAG, "can't read " + filename, e);
			return null;
		}
	}
}
