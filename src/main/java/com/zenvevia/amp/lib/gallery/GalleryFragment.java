/*
 * Shows a three-column grid of media items and opens the pager at the tapped position.
 * onCreateView starts a background task that fetches the items for rootId. If the first item is a
 * header, the task removes it from the list and shows it in a static container above the grid.
 * When the task finishes on the UI thread, the adapter is initialised with the remaining items and
 * attached, and click handling passes that same list to the pager activity.
 */
package com.zenvevia.amp.lib.gallery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.google.inject.Inject;

import java.io.Serializable;
import java.util.List;

public class GalleryFragment extends AmpFragment {

	public static final String TAG = "GalleryFragment";
	private static final int NUM_ICONS_PER_ROW = 3;

	@Inject public GalleryAdapter adapter;
	
	/**
	 * Null until the background task assigns it. The grid has no adapter, and so takes no clicks,
	 * before then.
	 */
	List<Item> menuItems;
	private GridView gridView;
	private LoadItemsTask task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.gallery);
		
		this.gridView = (GridView) view.findViewById(R.id.grid_view);
		gridView.setNumColumns(NUM_ICONS_PER_ROW);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {
				handleItemClick(position);
			}
		});
		
		setupBackground(view);
		
		task = new LoadItemsTask();
		task.execute();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Cancelling keeps onPostExecute from running against this destroyed view.
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		super.onDestroyView();
	}

	private void handleItemClick(int position) {
		Intent videoIntent = new Intent(getActivity(), MediaPagerActivity.class);
		// The header is already gone from the list, so grid positions match pager positions. The
		// cast requires the list implementation to be Serializable.
		videoIntent.putExtra(MediaPagerActivity.ITEMS_EXTRA, (Serializable) menuItems);
		videoIntent.putExtra(MediaPagerActivity.POSITION_EXTRA, position);
		startActivity(videoIntent);
	}
	
	private class LoadItemsTask extends AsyncTask<Void, Item, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			menuItems = ItemManager.getMediaItemsWithHeader(rootId);
			
			// Only checks for a header when the list has at least one item.
			if (!menuItems.isEmpty() && menuItems.get(0).getItemType().equalsIgnoreCase("header")) {
				// Removing the header before the adapter sees the list keeps positions aligned
				// between the grid and the pager.
				Item headerItem = menuItems.remove(0);
				// publishProgress carries the header to the UI thread, where views may be touched.
				publishProgress(headerItem);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Item... progress) {
			super.onProgressUpdate(progress);
			LinearLayout container = (LinearLayout) getView().findViewById(R.id.linear_list_container);
			setupStaticHeader(container, progress[0]);
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The parent item comes from the fragment arguments under the key "Item".
			Item parent = (Item) getArguments().getSerializable("Item");
			adapter.init(getActivity(), parent, menuItems, rootId, NUM_ICONS_PER_ROW);
			gridView.setAdapter(adapter);
		}
		
	}
}
