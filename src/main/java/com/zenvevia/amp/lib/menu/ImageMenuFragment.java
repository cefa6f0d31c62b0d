/*
 * Shows a menu list beneath a cross-fading home image. onResume posts a self-repeating task to a
 * Handler and onPause removes it. Every 50 ms the task lowers the shared alpha countdown by 20.
 * Once the countdown drops below 255 it posts UI updates that fade the front image, and at zero it
 * swaps in the next picture and description, resets the countdown and loads the following picture
 * behind it. A click on an item asks the navigation manager for an intent, and a non-null intent
 * is started behind a loading dialog.
 */
package com.zenvevia.amp.lib.menu;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import com.google.inject.Inject;

import java.util.List;

public class ImageMenuFragment extends AbstractMenuFragment
{
	private final String TAG = "Head-ImageMenuFragment";
	private ImageView frontImage, backImage;
	/**
	 * Serves as both the countdown and the front image's alpha. Values above 255 are a hold period
	 * in which the view is left fully opaque.
	 */
	private int alpha;

	// the index of the image to load next
	private volatile int homeImageIndex = 1;

	// home image images
	private int[] homeImageImages = { R.drawable.homepage_image1,
			R.drawable.homepage_image2, R.drawable.homepage_image3,
			R.drawable.homepage_image4, R.drawable.homepage_image5,
			R.drawable.homepage_image6 };
	
	/**
	 * Read with the same index as homeImageImages, so the string array needs at least as many
	 * entries as there are images.
	 */
	private String[] imageDescriptions;

	/**
	 * Worked timing: from 1500 the countdown needs 63 steps of 20 to reach 240, which is the first
	 * value below 255. Twelve more steps reach 0. At 50 ms per tick that is about 3.75 s per
	 * image.
	 */
	private int MAX_ALPHA_TIMER = 1500;

	private Handler mHandler;

	@Inject private ImageMenuAdapter imageMenuAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.image_menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// image stuff
		frontImage = (ImageView) getView().findViewById(R.id.homepage_top);
		backImage = (ImageView) getView().findViewById(R.id.homepage_bottom);

		// Starts at the full hold value, so the first swap comes only after a complete cycle.
		alpha = MAX_ALPHA_TIMER;
		
		imageDescriptions = getResources().getStringArray(R.array.home_images_description);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// setup the task handler
		if (mHandler == null)
			mHandler = new Handler();

		// kick off the image rotate task
		mHandler.removeCallbacks(mRotateImageTask);
		// The pending callback is removed just before this post, so resuming twice never leaves
		// two copies of the loop running. The first tick follows after 10 ms.
		mHandler.postDelayed(mRotateImageTask, 10);
	}

	@Override
	public void onPause()
	{
		// Removing the callback ends the self-reposting loop, which would otherwise keep firing
		// while the fragment is paused.
		super.onPause();

		// stop rotating images when done
		if (mHandler != null)
			mHandler.removeCallbacks(mRotateImageTask);
	}

	@Override
	public List<Item> populateMenuItems(int rootId)
	{
		return ItemManager.getMenuItems(rootId);
	}

	@Override
	public void setupListAdapter()
	{
		imageMenuAdapter.init(getActivity(), getRootItem(), getMenuItems(), 0);
		setListAdapter(imageMenuAdapter);

		ListView lv = getListView();
		String div = null;
		DatabaseService database = DatabaseManager.getMainDatabase();
		try
		{
			// unlock sits in finally, so the database lock is released even if the property lookup
			// throws.
			database.lock();
			div = database.getItemExtraProperty(rootId, "separatorrgbstring");
		} finally
		{
			database.unlock();
		}
		Log.d("MenuActivity", "div is " + div);
		lv.setDividerHeight(0);

		int cch = AppDomain.getResID(LibraryApplication.context, "cache_color_hint", "drawable");

		Log.d("MenuActivity", "Cache color hint is " + cch);
		// A fully transparent cache colour hint lets the background show through the list while it
		// scrolls.
		lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
		setupOnItemClickListener();
	}

	@Override
	public void handleItemClick(long id, int position)
	{
		Intent intent = new Intent();
		// The click id is used directly as an index into the menu items, so ids must equal list
		// positions.
		Item item = getMenuItems().get((int) id);
		intent = Factory.getNavigationManager().getIntentForItem(item);

		if (intent != null)
		{
			// The intent's "Name" extra labels the loading dialog. A null intent starts nothing.
			showLoadingDialog(intent.getStringExtra("Name"));
			startActivity(intent);
		}
	}

	/*
	 *	Image management
	 */

	// handles rotating the home images
	private Runnable mRotateImageTask = new Runnable()
	{
		public void run()
		{

			// update the alpha timer
			alpha -= 20;
			if (alpha < 0)
				alpha = 0;

			// Values of 255 and above skip the UI thread entirely. Either way the task re-posts
			// itself after 50 ms.
			if (alpha < 255)
				getActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						frontImage.setAlpha(alpha);

						if (alpha == 0)
						{

							// change the image
							frontImage.setImageResource(homeImageImages[homeImageIndex]);
							frontImage.setContentDescription(imageDescriptions[homeImageIndex]);
							Log.d(TAG, "frontImage height:" + frontImage.getHeight() + " width:" + frontImage.getWidth());

							// reset the alpha timer
							alpha = MAX_ALPHA_TIMER;
							// Makes the freshly swapped front image opaque again, so the next fade
							// starts from full visibility.
							frontImage.setAlpha(255);
							Log.d(TAG, "set front Image:" + homeImageIndex);

							// set the index to the next image, cycling back to
							// the beginning when done
							if (++homeImageIndex >= homeImageImages.length)
								homeImageIndex = 0;

							backImage.setImageResource(homeImageImages[homeImageIndex]);
							Log.d(TAG, "set back image:" + homeImageIndex);
						}
					}
				});

			// call this task again in 50 milliseconds
			mHandler.postDelayed(this, 50);
		}
	};
}
