/*
 * Lets a screen get a photo either from the camera app or from any app that offers images, and
 * turns it into a JPEG file in the app's cache directory. handleTakePhoto and handleChoosePhoto
 * start the other app with a request code from PhotoshareConstants. onActivityResult matches that
 * code and has savePhoto or copyPhoto write the file named by newPhotoFile. The file's absolute
 * path then goes to handleImagePath, which subclasses may override; the default needs a "Name"
 * argument.
 */
package com.zenvevia.amp.lib.photoshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.sn.ProfileUploadPhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of screens that share a photo: it takes one with the camera app or picks one from the
 * gallery, copies it to a file of the app and hands its path to handleImagePath.
 */
public class AbstractPhotoFragment extends AmpFragment implements PhotoshareConstants
{
	private static final String TAG = "AbstractPhotoFragment";

	public void handleTakePhoto()
	{
		// No output location is given, so the camera app's result carries the picture as a bitmap
		// in the "data" extra, which onActivityResult passes to savePhoto.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, TAKE_PHOTO_REQUEST);
	}

	public void handleChoosePhoto()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Any image type is accepted; the chosen image comes back as a URI in the result's data,
		// which copyPhoto reads through the content resolver.
		intent.setType("image/*");
		startActivityForResult(intent, CHOOSE_PHOTO_REQUEST);
	}

	/**
	 * Opens the upload screen for the photo; screens that show the photo themselves override it.
	 */
	public void handleImagePath(String imagePath)
	{
		Intent intent = new Intent(getActivity(), ProfileUploadPhotoActivity.class);
		intent.putExtra("ImagePath", imagePath);
		// Needs fragment arguments, since getArguments() is null when none were set; the screen's
		// own "Name" is passed on to the upload screen.
		intent.putExtra("Name", getArguments().getString("Name"));
		startActivity(intent);
	}

	public void runOnUiThread(Runnable runnable)
	{
		// Works only while the fragment is attached, because getActivity() is null otherwise.
		getActivity().runOnUiThread(runnable);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results end here without any file being written or handleImagePath
		// being called.
		if (resultCode != Activity.RESULT_OK || data == null)
		{
			return;
		}
		String path = null;
		// A request code matching neither constant, or a result lacking its extras or URI, leaves
		// path null, so nothing is handed on.
		if (requestCode == TAKE_PHOTO_REQUEST && data.getExtras() != null)
		{
			path = savePhoto((Bitmap) data.getExtras().get("data"));
		}
		else if (requestCode == CHOOSE_PHOTO_REQUEST && data.getData() != null)
		{
			path = copyPhoto(data);
		}
		if (path != null)
		{
			handleImagePath(path);
		}
	}

	private File newPhotoFile()
	{
		// The name carries the current time in milliseconds, as in photoshare_<millis>.jpg, so
		// that each photo gets its own file in the cache directory.
		return new File(getActivity().getCacheDir(), "photoshare_" + System.currentTimeMillis() + ".jpg");
	}

	private String savePhoto(Bitmap photo)
	{
		if (photo == null)
		{
			return null;
		}
		File file = newPhotoFile();
		try
		{
			OutputStream out = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting, so the bitmap is written with as little
			// loss as JPEG allows.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return file.getAbsolutePath();
		}
		catch (IOException e)
		{
			Log.e(TAG, "could not save photo", e);
			return null;
		}
	}

	private String copyPhoto(Intent data)
	{
		File file = newPhotoFile();
		try
		{
			InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			// Copies in chunks of up to 8192 bytes until read reports no more data, so images of
			// any size are streamed rather than held in memory.
			while ((read = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			return file.getAbsolutePath();
		}
		catch (IOException e)
		{
			Log.e(TAG, "could not read photo", e);
			return null;
		}
	}
}
