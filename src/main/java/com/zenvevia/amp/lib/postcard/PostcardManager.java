/*
 * Builds a photo postcard from the device camera. A frame image is loaded in the background, and
 * the camera follows the preview surface: it is opened when the surface is created, configured
 * when the surface changes, and released when it is destroyed. A captured JPEG is rotated,
 * mirrored and scaled against the frame, cropped, overlaid with the frame, and can be saved to the
 * public Pictures folder. The delegate and frame set by init are used by every later step, so init
 * must run before the surface callbacks and capture. The frame bitmap, its size, the open camera
 * and the last composite are shared between these steps.
 */
package com.zenvevia.amp.lib.postcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class PostcardManager implements SurfaceHolder.Callback {
	/**
	 * Stays null until the frame load completes; processPhoto dereferences it without a check.
	 */
	private Bitmap webframe;
	private Bitmap currentPhoto;
	private final String TAG = "PostcardManager";
	/**
	 * Both stay 0 until the frame loads, and surfaceChanged compares supported picture sizes
	 * against them.
	 */
	private int frameWidth;
	private int frameHeight;
	private Camera mCamera;
	boolean isPreviewRunning = false;
	SurfaceHolder previewHolder;
	private int cameraId = 0;
	private ProcessPhotoDelegate delegate;
	/**
	 * Written by setOrientation and sent as the camera "rotation" parameter; processPhoto uses its
	 * own local rotation instead.
	 */
	private int rotation;
	
	@Inject
	protected Provider<ImageLoader> providerForImageLoader;
	
	@Inject
	public PostcardManager(){
		
	}
	
	public void init(ProcessPhotoDelegate delegate, String framePath){
		this.delegate = delegate;
		setupFrame(framePath);
	}
	
	/**
	 * Only registers this object as the surface callback, so the camera is not opened until
	 * surfaceCreated fires.
	 */
	public void startCamera(SurfaceHolder previewHolder, int cameraId){
		this.previewHolder = previewHolder;
		previewHolder.addCallback(this);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		this.cameraId = cameraId;
	}

	private void setupFrame(String framePath) {
		Log.d(TAG, "setup frame. path is " + framePath );
		if (framePath == null ){
			Log.e(TAG, "Frame Path is NULL");
			return;
		}
		
		// Requests the frame decoded against the screen width.
		int screenWidth = LibraryApplication.getScreenWidth();
		ImageParams params = new ImageParams(screenWidth, -1, false);
		DisplayImageOptions options = params.createNewOptions();	
		
		// Failed and cancelled loads are ignored, so on those paths the delegate is never told the
		// postcard finished loading.
		providerForImageLoader.get().loadImage(framePath, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				webframe = loadedImage;
				if (webframe != null){
					frameHeight = webframe.getHeight();
					frameWidth = webframe.getWidth();
				}
				
				delegate.finishedLoadingPostcard();
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
	}
	
	/**
	 * Worked example: frame 720 wide, photo 1280x960 with EXIF rotation 90. The frame is narrower,
	 * so shrinkFrame is false and neededWidth is 720. actualPhotoWidth is 960 (the shorter side),
	 * and scale = 720/960 = 0.75. The photo is rotated and scaled to 720x960, then cropped to the
	 * overlap with the frame.
	 */
	public void processPhoto(byte[] photoData){
		BitmapFactory.Options photoOptions = new BitmapFactory.Options();
		photoOptions.inScaled = false;
		
		// Recycles the previous composite before decoding a new full-size photo, to limit bitmap
		// memory.
		if(currentPhoto != null) {
	    	if (!currentPhoto.isRecycled()){
	    		currentPhoto.recycle();
	    	}
	    	currentPhoto = null;
	    }
	    
	    System.gc();
	    
	    Bitmap photo = ImageFinder.getBitmap(photoData);
	    photoOptions.inDensity = photo.getDensity();
	    Bitmap frame = webframe;
	    // Gives the frame the photo's density so that drawBitmap onto the photo-backed canvas does
	    // not rescale it by a density ratio; this changes the shared webframe.
	    frame.setDensity(photo.getDensity());
		
		Matrix matrix = new Matrix();
		
		//determine which bitmap has 'priority'
		boolean shrinkFrame = true;
		int neededWidth = 0;
		// The narrower bitmap sets the target width; when widths are equal the frame is the one
		// scaled (by 1).
		if (frame.getWidth() < photo.getWidth()){
			shrinkFrame = false;
			neededWidth = frame.getWidth();
		}else{
			neededWidth = photo.getWidth();
		}
		
		//determine if we need to rotate
		int rotation = 0;
		// Any metadata read failure only logs, leaving rotation at 0 so the photo is used
		// unrotated.
		try {
		    Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(new ByteArrayInputStream(photoData)), false);
		    ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
		    if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)){
		    	int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
		    	rotation = getOrientationFromMetadata(orientation);
		    }
		} catch (ImageProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MetadataException e) {
			e.printStackTrace();
		}
		
		//adjust photo width/height for rotation
		int actualPhotoWidth = 0;
		int actualPhotoHeight = 0;
		// Treats the shorter side as the width, i.e. the photo is assumed to end up in portrait
		// after rotation.
		if (photo.getWidth() < photo.getHeight()){
			actualPhotoWidth = photo.getWidth();
			actualPhotoHeight = photo.getHeight();
		}else{
			actualPhotoWidth = photo.getHeight();
			actualPhotoHeight = photo.getWidth();
		}
		
		if (rotation != 0){
			matrix.postRotate(rotation);
		}
		
		if (PostcardActivity.camera_front){
			// preScale applies the horizontal mirror before the rotation, undoing the front
			// camera's mirror image.
			matrix.preScale(-1, 1);
		}
		
		Log.d(TAG, "actualPhotoWidth:"+actualPhotoWidth + " actualPhotoHeight:"+actualPhotoHeight);
		//adjust image size to match frame
		if(neededWidth > actualPhotoWidth){
			Log.d(TAG, "use photo width");
			neededWidth = actualPhotoWidth;
		}
		
		Log.d(TAG, "photo height:" + photo.getHeight() +" photo width:" + photo.getWidth());
	    float scale = 1;
	    if(shrinkFrame){
	    	scale = (float) neededWidth / frame.getWidth();
	    }else{
	    	scale = (float) neededWidth / actualPhotoWidth;
	    }
	    
	    Log.d(TAG,"scaling by factor:"+scale);
	    
	    // In this branch the photo only gets rotation and mirroring at full size, while a separate
	    // matrix scales the frame down.
	    if (shrinkFrame){
	    	Log.d(TAG, "shrink frame");
	    	photo = Bitmap.createBitmap(photo,0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
	    	
	    	Matrix frameMatrix = new Matrix();
	    	frameMatrix.postScale(scale, scale);
	    	
	    	frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), frameMatrix, true);
	    }else{
	    	Log.d(TAG, "shrink photo");
	    	// postScale adds the scale after rotation and mirroring, so the photo is transformed
	    	// in one pass.
	    	matrix.postScale(scale, scale);
	    	Log.d(TAG, "frame width:" + frame.getWidth() + " frame height:" + frame.getHeight());
	    	photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
	    }
	    
	    Log.d(TAG, "rotated photo width:" +photo.getWidth() + "," + photo.getHeight());
	    //need to do a final check of frame/photo matching...
	    int finalFrameHeight = frame.getHeight();
	    int finalFrameWidth = frame.getWidth();
	    int finalPhotoHeight = photo.getHeight();
	    int finalPhotoWidth = photo.getWidth();
	    if (finalFrameHeight > finalPhotoHeight){
	    	finalFrameHeight = finalPhotoHeight;
	    }
	    if (finalFrameWidth > finalPhotoWidth){
	    	finalFrameWidth = finalPhotoWidth;
	    }
	    
	    photo = Bitmap.createBitmap(photo,0,0, finalFrameWidth, finalFrameHeight);
	    
		// Canvas needs a mutable bitmap, so the cropped photo is copied as mutable ARGB_8888
		// before the frame is drawn over it.
		Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
		Canvas comboImage = new Canvas(result);
		comboImage.drawBitmap(frame, 0, 0, null);
		
		currentPhoto = result;
		delegate.finishedProcessingPhoto();
		
		//clean up
		System.gc();
	}
	
	/**
	 * Maps the EXIF orientation codes 3, 6 and 8 to 180, 90 and 270 degrees; any other code,
	 * including the mirrored ones, gives 0.
	 */
	private int getOrientationFromMetadata(int orientation){
		int rotation = 0;
		if (orientation == 3){
			rotation = 180;
		}else if (orientation == 8){
			rotation = 270;
		}else if (orientation == 6){
			rotation = 90;
		}
		
		return rotation;
	}
	
	/**
	 * Saves as "<app name>_<epoch millis>.jpg" in the public Pictures directory. The delegate is
	 * called whether or not compress reports success, but an IOException skips that call.
	 */
	public void savePhoto() {	
		if (currentPhoto != null){
			try {
				String postcardName = LibraryApplication.context.getString(R.string.app_name) + "_" + new Date().getTime() + ".jpg";
				String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()  +"/"+ postcardName;
				File postcardFile = new File(filePath);
				OutputStream fOut = new FileOutputStream(postcardFile);
				Log.d(TAG, "writing to file:"+postcardFile.getAbsolutePath());
				
				boolean wroteImage = currentPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.close();
				delegate.finishedSavingPhoto(currentPhoto, filePath);
				Log.d(TAG, "successfully wrote image?" + wroteImage);
				
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	public void takePhoto(){	
		// Needs an open camera. The same callback receives both the raw and the JPEG data.
		mCamera.takePicture(null, mPictureCallback, mPictureCallback);
	}
	
	Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Skips picture callbacks that deliver no data.
			if (data != null){
				delegate.handlePictureTaken();
				
				processPhoto(data);
			}
		}
	};
	
	/**
	 * Restarts the preview that picture taking stops. It needs both a camera and a non-null
	 * currentPhoto.
	 */
	public void resetCurrentPhoto(){
		mCamera.startPreview();
		currentPhoto.recycle();
		currentPhoto = null;
	}

	public Bitmap getCurrentPhoto() {
		return currentPhoto;
	}

	public void setCurrentPhoto(Bitmap currentPhoto) {
		this.currentPhoto = currentPhoto;
	}

	public Bitmap getWebframe() {
		return webframe;
	}

	public void setWebframe(Bitmap webframe) {
		this.webframe = webframe;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The camera may be missing when Camera.open failed in surfaceCreated.
		if (mCamera == null) return;
		if (isPreviewRunning) {
			mCamera.stopPreview();
			isPreviewRunning = false;
		}

		// If the preview display cannot be attached, the camera is released and configuration is
		// skipped.
		try {
			mCamera.setPreviewDisplay(previewHolder);
		} catch (IOException e) {
			e.printStackTrace();
			mCamera.release();
			mCamera = null;
			return;
		}
		

		Camera.Parameters camParams = mCamera.getParameters();
		List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();
		
		//determine correct size of photo
		int optimalWidth = width;
		int optimalHeight = height;
		// Swaps the surface dimensions so that optimalWidth is the shorter side before they are
		// passed, as height then width, to the preview size lookup.
		if (width > height){
			optimalWidth = height;
			optimalHeight = width;
		}
		Camera.Size optimalSize = CameraManager.getOptimalPreviewSize(sizes, optimalHeight, optimalWidth);
		// With no matching preview size, the parameters are left unset and the preview is not
		// started.
		if(optimalSize != null){
			Log.d(TAG, "size is not null");
			camParams.setPreviewSize(optimalSize.width, optimalSize.height);
			
			//set orientation
			camParams = setOrientation(camParams);

			//set picture size to match the height/width of the frame being used
			camParams.setPictureFormat(ImageFormat.JPEG);
			camParams.setJpegQuality(100);
			List<Camera.Size> supportedSizes = camParams.getSupportedPictureSizes();
			
			// Uses the first supported size that has either side equal to either frame dimension;
			// with no match it falls back to the first entry.
			Camera.Size properSize = supportedSizes.get(0);
			for (Camera.Size s : supportedSizes){
				if (s.height == frameHeight || s.width == frameHeight || s.height == frameWidth || s.width == frameWidth){
					properSize = s;
					break;
				}
			}

			Log.d(TAG, "set pic size. height: " + properSize.height + ", width: " + properSize.width);
			camParams.setPictureSize(properSize.width, properSize.height);
			
			Log.d(TAG, "flash");
			Log.d(TAG, "focus");
			Log.d(TAG, "set params");
			// Applies the parameters before starting the preview; isPreviewRunning lets the next
			// surfaceChanged stop the preview first.
			mCamera.setParameters(camParams);
			mCamera.startPreview();
			isPreviewRunning = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			isPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The delegate is notified before the camera opens. If opening fails, mCamera stays null
		// and the later camera calls are skipped or fail.
		delegate.handleSurfaceCreated();
		
		if (mCamera == null)
		{
			try
			{
				mCamera = Camera.open(cameraId);
			}catch (Exception e){
				Log.e(TAG, "camera not available");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Display rotation values 0 to 3 are the standard 0, 90, 180 and 270 degree constants. Only 0
	 * and 3 change the preview's display orientation, and the front camera gets an opposite
	 * rotation parameter in cases 0, 1 and 3. Requires mCamera to be open.
	 */
	public Camera.Parameters setOrientation(Camera.Parameters parameters){
		WindowManager display = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
		
		Log.e(TAG, "display.getRotation()="+display.getDefaultDisplay().getRotation());
		if (display.getDefaultDisplay().getRotation() == 0) //portrait
		{
			Log.d(TAG, "rotation 0");
			
		    mCamera.setDisplayOrientation(90);
		    rotation = 90;
		    
		    if (PostcardActivity.camera_front){
		    	rotation = 270;
		    }
		    
		}
		
		if (display.getDefaultDisplay().getRotation() == 1) //landscape right
		{
		    Log.d(TAG, "rotation 90");
		    rotation = 0;
		    
		    if (PostcardActivity.camera_front){
		    	rotation = 180;
		    }
		}
		
		if (display.getDefaultDisplay().getRotation() == 2) //upside down
		{
		    Log.d(TAG, "rotation 180");
		    
		    rotation = 0;
		}
		
		if (display.getDefaultDisplay().getRotation() == 3) //landscape left
		{
			Log.d(TAG, "rotation 270");
			
			mCamera.setDisplayOrientation(180);
			rotation = 180;
			
		    if (PostcardActivity.camera_front){
		    	rotation = 0;
		    }

		}
		// Any rotation value outside 0 to 3 leaves the previously set field value in place.
		parameters.set("rotation", rotation);
		return parameters;
	}
	
	/**
	 * Callbacks from the manager to its host at each stage: frame loaded, picture taken, photo
	 * processed, photo saved, and surface created.
	 */
	public interface ProcessPhotoDelegate{
		void finishedSavingPhoto(Bitmap savedBitmap, String filePath);
		void finishedLoadingPostcard();
		void finishedProcessingPhoto();
		void handlePictureTaken();
		void handleSurfaceCreated();
	}
}
