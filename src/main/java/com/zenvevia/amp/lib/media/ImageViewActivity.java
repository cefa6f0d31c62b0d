/*
 * Shows one image on its own screen: onCreate starts a background task that reads the intent's
 * "Content" path, loads a drawable sized to the screen width through ImageFinder, and puts it into
 * image_view. A progress dialog is shown for as long as the load runs. The task and its dialog are
 * held on the activity so that onDestroy can cancel the load and close the dialog.
 */
package com.zenvevia.amp.lib.media;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.image.ImageFinder;

public class ImageViewActivity extends AMPActivity {

	/**
	 * Kept so onDestroy can stop a load that is still running when the activity goes away.
	 */
	private LoadImageTask task;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        ImageView imageview = (ImageView) findViewById(R.id.image_view);
       	setupBackground(imageview);
        task = new LoadImageTask();
        task.execute();
	}

	@Override
	protected void onDestroy() {
		if (task != null) {
			task.cancel(true);
			// The dialog only exists once onPreExecute has run, so it is checked for null before
			// it is dismissed.
			if (task.dialog != null && task.dialog.isShowing()) {
				task.dialog.dismiss();
			}
		}
		super.onDestroy();
	}
	
	class LoadImageTask extends AsyncTask<Void, Void, Drawable>
	{
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(ImageViewActivity.this);
			dialog.setMessage("Loading...");
			dialog.show();
		}
		
		@Override
		protected Drawable doInBackground(Void... params) {
			// The path is read on the background thread; an absent or blank extra skips the lookup
			// and yields null.
			String content = getIntent().getStringExtra("Content");
			if (content != null && content.trim().length() > 0) {
				int start = content.lastIndexOf("/");
				if (start > -1) {
					// The name keeps the leading slash, e.g. "a/b/pic.png" gives "/pic.png", while
					// the full path is passed alongside it.
					String imageName = content.substring(start);		   
		    	    int width = LibraryApplication.getScreenWidth();
		    	    return ImageFinder.getDrawable(imageName, content, width);
				}
			}
			// A null result reaches onPostExecute and clears the image view.
			return null;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			// After cancel(true), AsyncTask calls onCancelled instead of this method, so the
			// dialog is dismissed here only after a finished load.
			dialog.dismiss();
	        ImageView imageview = (ImageView) findViewById(R.id.image_view);
			imageview.setImageDrawable(result);
		}
	}
}
