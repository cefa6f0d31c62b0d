/*
 * Shows one media item as a zoomable image with a caption, plus a play button for audio, video or
 * PDF items and share and save menu entries. newInstance passes in the item and the starting
 * caption state as fragment arguments. A single tap animates the caption in or out and toggles the
 * action bar and the full-screen flag. The animation listener then fires a VisibilityChangedEvent,
 * which observers, including handleVisibilityChangedEvent here, use to sync caption state. The
 * loaded bitmap is kept so save can write it, and so the share intent is built once the image has
 * loaded and the page is visible.
 */
package com.zenvevia.amp.lib.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.AnimateWithBusyListener;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.image.imagezoom.ImageViewTouch;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.video.VideoViewActivity;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;

import roboguice.event.EventManager;
import roboguice.event.Observes;

public class MediaFragment extends AmpFragment implements Animation.AnimationListener {

	private final static String ITEM_ARG = "Item";
	private final static String SHOW_ARG = "ShowCaption";
	private Bitmap imageBitmap;
	private Item item;
	private boolean showCaption;
	/**
	 * Mirrors the last setUserVisibleHint. The load listener checks it so that only the page on
	 * screen sets the share intent.
	 */
	private boolean isVisible;
	private ShareActionProvider shareActionProvider;
	/**
	 * Prefix for opening PDFs through the public document viewer; the media URL is appended to it
	 * as-is.
	 */
	private static final String googleDocsUrl = "http://docs.google.com/viewer?url=";
	Animation slideOnUp;
	Animation slideOffDown;
	
	@Inject protected EventManager eventManager;
	
	public static final MediaFragment newInstance(Item item, boolean showCaption) {
		final MediaFragment fragment = new MediaFragment();
		final Bundle arguments = new Bundle(2);
		arguments.putSerializable(ITEM_ARG, item);
		arguments.putBoolean(SHOW_ARG, showCaption);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base result is ignored because this fragment inflates its own layout.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.cell_media_gallery, container, false);
		
		// Arguments are read on each view creation, so the caption state written back by
		// handleVisibilityChangedEvent carries over to a re-created view.
		item = (Item) getArguments().getSerializable(ITEM_ARG);
		showCaption = getArguments().getBoolean(SHOW_ARG);
		setupImage(v);
		handleMediaType(v);
		setupCaption(v);
		
		slideOnUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_on_up);
		slideOffDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_off_down);
		slideOnUp.setAnimationListener(this);
		slideOffDown.setAnimationListener(this);
		
		setHasOptionsMenu(true);
		return v;
	}
	
	private void setupImage(View v) {
		ImageViewTouch imageView = (ImageViewTouch) v.findViewById(R.id.main_image);
		ImageParams customParams = new ImageParams(LibraryApplication.getScreenWidth(), -1, false);
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		providerForImageLoader.get().displayImage(item.getContent(), imageView, customParams.createNewOptions(), new LoadImageListener(progressBar));
		imageView.setSingleTapListener(
			new ImageViewTouch.OnImageViewTouchSingleTapListener() {
				@Override
				public void onSingleTapConfirmed() {
					handleClick();
				}
			}
		);
	}
	
	private void handleClick() {
		// showCaption flips only when the animation listener's event comes back, not in this
		// method.
		if (showCaption) {
			hideInfo();
		} else {
			showInfo();
		}
	}
	
	private void showInfo() {
		TextView view = (TextView) getView().findViewById(R.id.description);
		view.startAnimation(slideOnUp);
		getSherlockActivity().getSupportActionBar().show();
		// Clearing FLAG_FULLSCREEN brings the status bar back together with the action bar;
		// hideInfo does the reverse.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
	}
	
	private void hideInfo() {
		TextView view = (TextView) getView().findViewById(R.id.description);
		view.startAnimation(slideOffDown);
		getSherlockActivity().getSupportActionBar().hide();
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
	}
	
	private void setupCaption(View v) {
		TextView view = (TextView) v.findViewById(R.id.description);
		view.setText(item.getItemExtraProperty("caption"));
		
		if (showCaption) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	private void handleMediaType(View v) {
		// Requires the item to have a mediaType property; a missing one throws
		// NullPointerException on toLowerCase.
		final String mediaType = item.getItemExtraProperty("mediaType").toLowerCase();
		if (mediaType.equals("audio") || mediaType.equals("video") || mediaType.equals("pdf")) {
			ImageButton playButton = (ImageButton) v.findViewById(R.id.play_button);
			playButton.setVisibility(View.VISIBLE);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = item.getItemExtraProperty("MediaUrl");
					// PDFs open in a browser through the viewer URL, typed text/html.
					if (mediaType.equals("pdf")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setDataAndType(Uri.parse(googleDocsUrl + url), "text/html");
				        startActivity(intent);
					} else if (url != null && (url.contains("www.youtube.com") || url.contains("youtu.be"))) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} else {
						// Other audio and video needs a non-blank URL; otherwise the tap does
						// nothing.
						if (url != null && url.trim().length() != 0) {
							Intent videoIntent = new Intent(getActivity(), VideoViewActivity.class);
							videoIntent.putExtra("VideoUrl", url);
							videoIntent.putExtra("MediaType", mediaType);
							videoIntent.putExtra("Name", item.getName());
							startActivity(videoIntent);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Receives caption events from any page's animations. It updates this page's caption
	 * visibility and writes the state back into its arguments, so a re-created view starts the
	 * same way.
	 */
	public void handleVisibilityChangedEvent(@Observes MediaPagerFragment.VisibilityChangedEvent event) {
		if (event.isVisible() ) {
			// A page may have no view yet; in that case only the flag is stored.
			if (getView() != null) {
				TextView view = (TextView) getView().findViewById(R.id.description);
				view.setVisibility(View.VISIBLE);
			}
			showCaption = true;
		}
		else {
			if (getView() != null) {
				TextView view = (TextView) getView().findViewById(R.id.description);
				view.setVisibility(View.INVISIBLE);
			}
			showCaption = false;
		}
		getArguments().putBoolean(SHOW_ARG, showCaption);
	}
	
	private class LoadImageListener extends AnimateWithBusyListener {

		public LoadImageListener(ProgressBar bar) {
			super(bar);
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			// Kept for share and save. If the page is already visible the share intent is set now;
			// otherwise setUserVisibleHint sets it later.
			imageBitmap = loadedImage;
			if (isVisible) {
				setShareIntent();
			}
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// "Shown" fires when the slide-in starts, while "hidden" fires in onAnimationEnd only
		// after the slide-off finishes.
		if (animation.equals(slideOnUp)) {
			eventManager.fire(new MediaPagerFragment.VisibilityChangedEvent(true));
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation.equals(slideOffDown)) {
			eventManager.fire(new MediaPagerFragment.VisibilityChangedEvent(false));
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	public Bitmap getImage() {
		return imageBitmap;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isVisible = isVisibleToUser;
		// Covers the opposite order, where the image loaded first and the page became visible
		// later.
		if (isVisible && imageBitmap != null) {
			setShareIntent();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.share_menu, menu);
		MenuItem item = menu.findItem(R.id.share);
		shareActionProvider = (ShareActionProvider) item.getActionProvider();

		// The menu may be created after the image has loaded; if not, the load listener sets the
		// intent.
		if (getImage() != null) { 
			setShareIntent();
		}
		MenuItem saveItem = menu.findItem(R.id.save);
		String mediaType = this.item.getItemExtraProperty("mediaType").toLowerCase();
		
		// Save is offered only for image items.
		if (mediaType.equals("image")) {
			saveItem.setVisible(true);
			saveItem.setEnabled(true);
		} else {
			saveItem.setVisible(false);
			saveItem.setEnabled(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Save is handled here and reported as consumed; other items keep the base-class result.
		boolean returnVal = super.onOptionsItemSelected(menuItem);
		if (menuItem.getItemId() == R.id.save) {
			saveImage();
			returnVal = true;
		}
		return returnVal;
	}
	
	private void saveImage() {
		// Only MEDIA_MOUNTED counts as present storage.
		Boolean isSDCardPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!isSDCardPresent) {
			Toast.makeText(LibraryApplication.context, R.string.no_sdcard, Toast.LENGTH_LONG).show();
		} else {
			// save the loaded bitmap into the public pictures folder and let the media scanner pick it up
			String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + getString(R.string.app_name);
			File folder = new File(dir);						
			folder.mkdirs();
			// The name is the content URL's last segment including its slash, so
			// ".../photos/cat.jpg" gives "/cat.jpg". A URL with no slash makes substring(-1)
			// throw.
			File file = new File(folder.getPath() + item.getContent().substring(item.getContent().lastIndexOf("/")));
			
			FileService.savePhoto(imageBitmap, file);
			
			// Both calls notify the media scanner: the broadcast for the file and scanFile for the
			// folder.
			getActivity().sendBroadcast(
					  new Intent(
					    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
					    Uri.fromFile(file)
					  )
					);
			MediaScannerConnection.scanFile(getActivity(),
	                new String[] { dir },
	                null,
	                new MediaScannerConnection.OnScanCompletedListener() {
	             public void onScanCompleted(String path, Uri uri) {
	             }
	        });
	        
			Toast.makeText(LibraryApplication.context, R.string.saved_image, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setShareIntent() {
		String mediaType = item.getItemExtraProperty("mediaType").toLowerCase();
		String url = item.getItemExtraProperty("MediaUrl");
		// The type is set only in branches that have content; the check at the end skips the
		// provider when it stays null.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		if (mediaType.equals("image")) {	
			if (imageBitmap!= null) {				
				// Writes the bitmap as PNG into the app cache under the URL's last segment, then
				// shares it through a content URI with the package name as authority. For
				// "/cat.jpg" the URI ends with "gallery_image//cat.jpg".
				File imagesFolder = getActivity().getCacheDir();
		        String imageName = item.getContent().substring(item.getContent().lastIndexOf("/"));
		        File file = new File(imagesFolder, imageName);
		       
		        try {
		          FileOutputStream out = new FileOutputStream(file);
		          imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		          out.close();
		        } catch (Exception e) {
		          e.printStackTrace();
		        }
		        
		        String uriString = "content://" + getActivity().getPackageName() + "/gallery_image/";
		        Uri uri = Uri.parse(uriString + imageName);
		        
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);				
				shareIntent.setType("image/*");				
			}
		} else {
			// Non-image items share their media URL as plain text.
			shareIntent.putExtra(Intent.EXTRA_TEXT, url);
			shareIntent.setType("text/plain");
		}
		
		// The type is null only for an image item whose bitmap has not loaded. The provider is
		// null until the menu is created.
		if (shareIntent.getType() != null && shareActionProvider != null) {
			shareActionProvider.setShareIntent(shareIntent);
		}
	}
}
