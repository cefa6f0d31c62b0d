/*
 * Shows a photo with a caption box and uploads it to Facebook, then closes the host activity. The
 * image path comes from the ImagePath argument and is replaced when the user takes or picks
 * another photo, which returns through handleImagePath. Its post button replaces the inherited
 * text-posting flow with a single upload at COMPRESS_HIGH_QUAL. FacebookHelper calls
 * finishedPhotoUpload when that upload is done.
 */
package com.zenvevia.amp.lib.sn;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;

public class ProfileUploadPhotoFragment extends ProfilePostFragment implements
		FacebookHelper.UploadFacebookPhotoDelegate {

	/**
	 * Path of the photo that is shown and uploaded; set by setupImage.
	 */
	public String imagePath;
	private final String TAG = "ProfileUploadPhotoFragment";
	/**
	 * Quality levels from 20 to 100; COMPRESS_HIGH_QUAL (80) is the level passed to uploadPhoto.
	 */
	public static final int COMPRESS_NONE = 20;
	public static final int COMPRESS_LOW_QUAL = 20;
	public static final int COMPRESS_MED_QUAL = 50;
	public static final int COMPRESS_HIGH_QUAL = 80;
	public static final int COMPRESS_FULL_QUAL = 100;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView:" + rootId);
		View v = super.onCreateView(inflater, container, savedInstanceState,
				R.layout.profile_upload_photo);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle b = getArguments();
		// This local only carries the argument; setupImage stores it in the field that the post
		// button reads.
		String imagePath = b.getString("ImagePath");
		this.setupImage(imagePath);

	}

	/**
	 * Records the path, frees the previous bitmap, then loads the image at the path and sets it as
	 * the view's background.
	 */
	public void setupImage(String imagePath) {

		this.imagePath = imagePath;

		ImageView iv = (ImageView) this.getView().findViewById(
				R.id.photo_to_upload);

		// recycle image
		Bitmap b = iv.getDrawingCache();
		// The view's cached bitmap is freed before the new image is loaded.
		if (b != null) {
			b.recycle();
		}

		Bitmap newImage = ImageFinder.getBitmap(this.imagePath, new Rect(0, 0,
				COMPRESS_HIGH_QUAL, 100));

		DrawableWrapper.setBackgroundDrawable(
				iv,
				new BitmapDrawable(ProfileUploadPhotoFragment.this.getActivity()
						.getResources(), newImage));

	}

	/**
	 * Replaces the inherited post flow: with an active Facebook session it shows an upload dialog
	 * and uploads the photo with the caption; without one only a login message is shown.
	 */
	public void setupPostButton(View view) {
		Button btn = (Button) view.findViewById(R.id.post_button);

		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (Factory.fbSessionActive() == true) {

					AnalyticsManager.snPhotoPosted();

					ProfileUploadPhotoFragment.this.dialog = ProgressDialog
							.show(ProfileUploadPhotoFragment.this
									.getActivity(), "", "Uploading Photo. . .",
									true);

					EditText editText = (EditText) ProfileUploadPhotoFragment.this
							.getView().findViewById(R.id.comment_box);

					// The caption has no emptiness check, unlike the text post; an empty caption
					// is sent as it is.
					String msg = editText.getEditableText().toString();

					FacebookHelper h = Factory
							.getFacebookHelper(ProfileUploadPhotoFragment.this
									.getActivity());

					h.uploadPhoto(ProfileUploadPhotoFragment.this
							.getActivity(), imagePath, msg,
							ProfileUploadPhotoFragment.this, COMPRESS_HIGH_QUAL);
				} else {
					AlertService
							.presentAlert(
									ProfileUploadPhotoFragment.this
											.getActivity(),
									"",
									ProfileUploadPhotoFragment.this
											.getString(R.string.fb_photo_share_login_message));
				}
			}
		});

	}

	/**
	 * Both buttons call the inherited photo handlers; the new path comes back through
	 * handleImagePath.
	 */
	public void setupPhotoButton(View view) {
		final Button button = (Button) view.findViewById(R.id.take_new_photo_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleTakePhoto();
            }
        });
        final Button buttonML = (Button) view.findViewById(R.id.choose_new_photo_button);
        buttonML.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChoosePhoto();
            }
        });
	}

	@Override
	public void finishedPhotoUpload() {

		Log.d(TAG, "finished photo upload. dismiss dialog");

		if (this.dialog != null) {
			this.dialog.dismiss();
		}

		this.getActivity().finish();
	}	
	
	@Override
    public void handleImagePath(String imagePath) {
        setupImage(imagePath);
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // intentionally does nothing
    }
}
