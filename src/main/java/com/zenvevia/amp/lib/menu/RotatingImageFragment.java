/*
 * Shows one image and opens a linked item when the image is tapped. newInstance stores the image
 * path and a target string in the arguments. onCreateView reads both, inflates
 * rotating_image_menu_page and calls setupImage. setupImage starts the image load and sets a click
 * listener that turns the target into a numeric id, looks up the matching item through ItemManager
 * and passes it to the navigation manager.
 */
package com.zenvevia.amp.lib.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.AnimateWithBusyListener;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

public class RotatingImageFragment extends AmpFragment
{
	public static final String IMAGE_PATH_ARG = "ImagePath";
	public static final String IMAGE_TARGET = "ImageTarget";
	private static String TAG = "RotatingImageFragment";
	private String imagePath;
	private String imageTarget;

	public static final RotatingImageFragment newInstance(String imagePath, String target)
	{
		RotatingImageFragment f = new RotatingImageFragment();
		Bundle bdl = new Bundle(1);
		bdl.putSerializable(IMAGE_PATH_ARG, imagePath);
		bdl.putSerializable(IMAGE_TARGET, target);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.rotating_image_menu_page, container, false);
		imagePath = getArguments().getString(IMAGE_PATH_ARG);
		imageTarget = getArguments().getString(IMAGE_TARGET);
		// The target is passed in as setupImage's path parameter, while the image itself is loaded
		// from the imagePath field.
		setupImage(layout, imageTarget);
		return layout;
	}

	/**
	 * path is final so that the anonymous click listener can use it.
	 */
	private void setupImage(View view, final String path)
	{
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		ImageParams customParams = new ImageParams(LibraryApplication.getScreenWidth(), -1, false);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar);
		providerForImageLoader.get().displayImage(imagePath, imageView,
				customParams.createNewOptions(), new AnimateWithBusyListener(progress));

		view.findViewById(R.id.image).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG + "-onClick():", "ENTER target=" + path);

				String rowId;

				// A null or empty target makes the tap do nothing.
				if (path != null && path.length() > 0)
				{
					rowId = path.replaceFirst("internal://", "");

					if (rowId.endsWith("/")) //need to remove slash at end if present
					{
						rowId = rowId.substring(0, rowId.length() - 1);
					}
					// parseInt throws NumberFormatException if the rest of the target isn't a
					// plain integer. The parsed id is mapped to an item id, and that id is then
					// used to fetch the Item.
					int itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
					Item item = ItemManager.getItemForId(itemId);

					Factory.getNavigationManager().handleItemClickAndLoadActivity(
							getActivity(), 0, item);
				}
				
			}
		});
	}
}
