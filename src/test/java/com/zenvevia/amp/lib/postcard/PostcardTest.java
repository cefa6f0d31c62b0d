/*
 * Runs the postcard screen with a shadowed camera whose pictures are all the same green JPEG, so
 * the framed result has known sizes. The test serves a frame image, reports a camera feature,
 * calls the preview surface callbacks by hand and takes a picture. It then checks the framed
 * bitmap's size, sharing through the media store and saving to the public pictures folder.
 */
package com.zenvevia.amp.lib.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.sn.SocialTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@Config(shadows = PostcardTest.GreenCamera.class)
public class PostcardTest extends SocialTestCase {

	/** The camera device: every picture it takes is a green 640x480 JPEG. */
	@Implements(Camera.class)
	public static class GreenCamera extends ShadowCamera {
		/**
		 * The Camera being shadowed, passed to the callback as the camera that took the picture.
		 */
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// jpeg must not be null, as it is called directly and at once; shutter and raw are
			// ignored.
			Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			picture.eraseColor(0xFF00FF00);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
			jpeg.onPictureTaken(out.toByteArray(), real);
		}
	}

	@Test
	public void pictureFromTheCameraIsFramedSavedAndShared() throws Exception {
		// the frame, 300 wide: narrower than the camera's pictures, so they are scaled to it
		Bitmap frame = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		frame.eraseColor(0x80FF0000);
		// The frame is written under the content folder's pages directory, and frameurl names the
		// same path under the server's base address.
		FileOutputStream out = new FileOutputStream(new File(content, "pages/frame.png"));
		frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		item(80, "Postcard", "Postcard", "", 1, 90, "/1/");
		iep(80, "frameurl", server.getBaseUrl() + "pages/frame.png");
		// Reports a camera to the package manager before the app starts.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		startApp();

		final PostcardActivity postcard = launch(Factory.getNavigationManager().getIntentForItemId(80));
		assertEquals("Postcard", postcard.getTitle());
		SurfaceView preview = (SurfaceView) postcard.findViewById(R.id.camera_surfacepc);
		SurfaceHolder holder = preview.getHolder();
		// Robolectric's fake holder never calls its callbacks, so the test calls each one, created
		// then changed, with a 480 by 800 size.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 480, 800);
		}
		final View shutter = postcard.findViewById(R.id.camera_button);
		// The shutter's click listener may be set only once the camera is ready, so the test waits
		// for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shutter.hasOnClickListeners();
			}
		});
		shutter.performClick();
		// Taking the picture reveals the save button.
		assertEquals(View.VISIBLE, postcard.findViewById(R.id.save_button).getVisibility());
		Bitmap framed = ((BitmapDrawable) ((ImageView) postcard.findViewById(R.id.postcard_frame)).getDrawable()).getBitmap();
		// the 640x480 picture, scaled to the frame's width and cut to the frame, the frame drawn on it
		assertEquals(300, framed.getWidth());
		assertEquals(300, framed.getHeight());

		// the media store that takes the shared picture
		ByteArrayOutputStream shared = new ByteArrayOutputStream();
		Uri picture = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		shadowOf(postcard.getContentResolver()).setNextDatabaseIdForInserts(0);
		// The insert must yield exactly this URI for the share to write into shared, which is
		// checked to be nonempty.
		shadowOf(postcard.getContentResolver()).registerOutputStream(picture, shared);
		postcard.findViewById(R.id.share_button).performClick();
		Intent chooser = shadowOf(postcard).getNextStartedActivity();
		// The started intent is a chooser; the actual send is its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(shared.size() > 0);

		postcard.findViewById(R.id.save_button).performClick();
		// Saving writes exactly one JPEG with a fixed prefix to the public pictures folder, and
		// the shutter shows again.
		String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].startsWith("Wild Adventures_") && saved[0].endsWith(".jpg"));
		assertEquals(View.VISIBLE, shutter.getVisibility());
	}
}
