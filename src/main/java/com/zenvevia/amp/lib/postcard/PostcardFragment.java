/*
 * Runs the postcard camera screen: a live preview sized to a frame bitmap, a capture button, and
 * then save, share or discard of the framed photo. PostcardManager does the camera and image work
 * and reports back through the ProcessPhotoDelegate callbacks, which move the view from preview
 * mode to photo mode and back. onActivityCreated must run init and startCamera before those
 * callbacks can arrive; finishedLoadingPostcard then sizes the views and wires the capture button.
 * Switching camera detaches and reattaches this fragment, so the start sequence runs again with
 * the other camera.
 */
package com.zenvevia.amp.lib.postcard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.google.inject.Inject;

import java.io.File;

public class PostcardFragment extends AmpFragment implements PostcardManager.ProcessPhotoDelegate
{
	public static final String ALLOW_EMAIL="allowEmail";
	public static final String ALLOW_FACEBOOK="allowFacebook";  	
    public static final String FRAME_PATH = "frameurl";
    public static final String TAG = "PostcardActivity";
    public static final int FOTO_MODE = 0;
    
    private SurfaceView cameraView;

    private ImageView frame;
    protected ProgressDialog dialog;
    
    private View postcardBackground;
    private Button discardButton; 
	private Button saveButton; 
	private Button shareButton;
	private Button takePhotoButton;
	private Button frontCameraButton;

	/**
	 * Supplied by injection; every camera, frame and photo call in this fragment goes through it.
	 */
	@Inject private PostcardManager postcardManager;



	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Log.d(TAG, "onCreateView:" + rootId);

    	View inflatedView = super.onCreateView(inflater, container, savedInstanceState, R.layout.postcard);
    	
    	frame = (ImageView)inflatedView.findViewById(R.id.postcard_frame);
		cameraView = (SurfaceView) inflatedView.findViewById(R.id.camera_surfacepc);
		postcardBackground = inflatedView.findViewById(R.id.postcard_background);
		discardButton = (Button) inflatedView.findViewById(R.id.discard_button);
		saveButton = (Button) inflatedView.findViewById(R.id.save_button);
		shareButton = (Button) inflatedView.findViewById(R.id.share_button);
		// These two helpers only look up the capture and camera-switch buttons into their fields.
		takePhotoButton(inflatedView);
		frontCameraButton(inflatedView);
    	
		return inflatedView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // retrieve the id passed in the arguments
    	rootId = getArguments().getInt("Id", 0);
    	
    	// Without a camera, the alert is shown and the method returns before init, so no delegate
    	// callbacks follow and the buttons get no listeners.
    	if (!hasCamera()) {
	      String errorString = "Your device doesn't have a camera, which this feature requires.";
	      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	      builder.setTitle("No Camera Detected");
	      builder.setMessage(errorString);
	      builder.show();
	      return;
    	}
    	
    	String framePath = getArguments().getString(FRAME_PATH);
    	
      	postcardManager.init(this, framePath);
      	// chooseCamera flips the shared toggle on each call, so each pass through here, including
      	// the reattach from the switch button, alternates between camera index 0 and 1.
      	postcardManager.startCamera(cameraView.getHolder(), chooseCamera());
      	
    	// This local FrameLayout hides the frame field only inside this method.
    	FrameLayout frame = (FrameLayout)getView().findViewById(R.id.outer_framepc); 
    	setupBackground(frame);
    	setupBackground(postcardBackground);
    	
    	//Set Fullscreen
    	WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	    // FLAG_FULLSCREEN is merged into the existing attributes and written back with
	    // setAttributes, while the two layout flags are added directly.
	    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	    getActivity().getWindow().setAttributes(attrs);
	    if(frame!=null){
	    	frame.setPadding(0, 0, 0, 0);
	    }
    }
    
    private void setFrameWithPhoto() {
    	runPhotoFrameAnimation(R.anim.shrink_image_view);
	}
    
	private void resetFrame() {
		runPhotoFrameAnimation(R.anim.grow_image_view);
		
	}
	
	private void runPhotoFrameAnimation(int animation) {
		// The frame bitmap is set first so it shows when there is no current photo; otherwise the
		// photo replaces it and is animated.
		frame.setImageBitmap(postcardManager.getWebframe());
		if (postcardManager.getCurrentPhoto() != null) {
			frame.setImageBitmap(postcardManager.getCurrentPhoto());	
			Animation shrinkAnim = AnimationUtils.loadAnimation(getActivity(), animation);
			frame.startAnimation(shrinkAnim);
		}
	}

    /**
     * The two button helpers are exact opposites: preview mode shows capture and switch, and photo
     * mode shows discard, save and share.
     */
    private void changeButtonsShowCamera() {
    	takePhotoButton.setVisibility(View.VISIBLE);
		frontCameraButton.setVisibility(View.VISIBLE);
		discardButton.setVisibility(View.GONE);
		saveButton.setVisibility(View.GONE);
		shareButton.setVisibility(View.GONE);
	}

	private void changeButtonsHideCamera() {
		takePhotoButton.setVisibility(View.GONE);
		frontCameraButton.setVisibility(View.GONE);
		discardButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);
		shareButton.setVisibility(View.VISIBLE);
	}


	private void changeUiForPhoto() {
    	postcardBackground.setVisibility(View.VISIBLE);
		changeButtonsHideCamera();
		
		//Share
		shareButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) 
	    	{
    			if (postcardManager.getCurrentPhoto() != null) {
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("image/jpeg");

					// The photo is first written to the system media store so the share intent can
					// hand other apps a content URI.
					String url = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), postcardManager.getCurrentPhoto(), "Postcard", null);
					Uri uri = Uri.parse(url);

					i.putExtra(android.content.Intent.EXTRA_STREAM, uri);			
					startActivity(Intent.createChooser(i, getString(R.string.share_postcard_title)));
				}
    			
	    	}
    	});
		
		//Save
		saveButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				postcardManager.savePhoto();
			}
		});
		
		discardButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				resetPhoto();
				}
			});
	}

	/**
	 * Clears the photo, animates the frame back, restores the preview buttons and rewires capture;
	 * it also runs after a save.
	 */
	private void resetPhoto() {
		postcardManager.resetCurrentPhoto();
		resetFrame();
		changeButtonsShowCamera();
		setupTakePhoto();
		
		System.gc();
	}

	@Override
	public void finishedLoadingPostcard() {
		setupTakePhoto();
	}
	
    private void setupTakePhoto() {
    	//Size the frame to the screen width
    	ViewGroup.LayoutParams params = frame.getLayoutParams();
		// The height keeps the frame bitmap's aspect ratio at full screen width, for example a
		// 1080 pixel wide screen and a 600 by 400 frame give 1080 * 400 / 600 = 720; multiplying
		// before dividing keeps integer precision.
		params.height=LibraryApplication.getScreenWidth() * postcardManager.getWebframe().getHeight() / postcardManager.getWebframe().getWidth();
		params.width=LibraryApplication.getScreenWidth();
		frame.setImageBitmap(postcardManager.getWebframe());
		
		//Set the camera to the correct size
		ViewGroup.LayoutParams cameraParams = cameraView.getLayoutParams();
		// The preview takes the same size so the camera image lines up under the frame.
		cameraParams.height = params.height;
		cameraParams.width = params.width;
		//Hide background after a delay
		hideBackgroundAfterDelay();
		
		//Get a picture and start the animation
    	takePhotoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When the preview is not running, an alert is shown instead of capturing.
				if (postcardManager.isPreviewRunning) {
					postcardManager.takePhoto();
				} else {
					AlertDialog.Builder noCameraFound = new AlertDialog.Builder(getActivity());
					noCameraFound.setTitle(R.string.camera_problem_title);
					noCameraFound.setMessage(R.string.camera_problem_message);
					noCameraFound.show();
				}
			}
		});
    	
    	//Switch Camera
    	frontCameraButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) 
	    	{
    			Fragment frg = PostcardFragment.this;
    			final FragmentTransaction ft = getFragmentManager().beginTransaction();
    			// Detach then attach rebuilds the view and runs onActivityCreated again, which
    			// picks the other camera through chooseCamera.
    			ft.detach(frg);
    			ft.attach(frg);
    			ft.commit();
	    	}
    	});
	}

	private int chooseCamera() {
    	//Need to choose the correct camera(Front/Back)
		int chooseCam;
		// The first call after the process starts returns 0 because camera_front starts true; the
		// next returns 1, and so on in turn.
		if(PostcardActivity.camera_front)	
            {
                chooseCam=0;
                PostcardActivity.camera_front=false;
            }
            else {
                chooseCam=1;
                PostcardActivity.camera_front=true;}
            return chooseCam;
	}
	
    private void hideBackgroundAfterDelay() {
        Runnable hideBackgroundTask = new Runnable() {
			public void run() {
				postcardBackground.setVisibility(View.GONE);
			}
		};
		// The 400 ms delay leaves the background over the preview briefly after setup; this
		// Handler posts to the calling thread's looper.
		new Handler().postDelayed(hideBackgroundTask, 400);
	}
    
    private void takePhotoButton(View view){
    	 takePhotoButton= (Button)view.findViewById(R.id.camera_button);
    }
    
    private boolean hasCamera() {
		return (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
	}

	private void frontCameraButton(View view){
			frontCameraButton = (Button)view.findViewById(R.id.front_camera_button);
	}

	@Override
	public void finishedProcessingPhoto() {
		// Called when the manager has a processed photo; the frame then shrinks while showing it.
		setFrameWithPhoto();
	}


	@Override
	public void finishedSavingPhoto(Bitmap currentPhoto, String path) {
		// The saved file is reported to the media scanner in two ways, a broadcast and a scanFile
		// call with an empty completion listener, before the screen returns to the preview.
		getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
		MediaScannerConnection.scanFile(getActivity(),new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
		    public void onScanCompleted(String path, Uri uri) {}
		});
		resetPhoto();
	}


	@Override
	public void handlePictureTaken() {
		changeUiForPhoto();
	}


	@Override
	public void handleSurfaceCreated() {
        // A SurfaceView skips its own drawing by default; clearing that flag lets it draw once the
        // surface exists.
        cameraView.setWillNotDraw(false);
	}
}
