/*
 * Pages through a serialized item list one MediaFragment at a time, starting at a given position
 * and titling the activity with the one-based page number and the item count. Caption visibility
 * is shared across pages: each VisibilityChangedEvent updates showCaption here, and new pages are
 * created with the current value. The instance is retained, and the selected position is saved and
 * restored across re-creation.
 */
package com.zenvevia.amp.lib.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;

import java.util.List;

import roboguice.event.Observes;

public class MediaPagerFragment extends AmpFragment {

	public static final String TAG = "MediaPagerFragment";
	/**
	 * Zero-based; setTitle adds one.
	 */
	private int selectedItem;
	private MediaFragmentAdapter adapter;
	private ViewPager viewPager;
	private List<Item> mediaItems;
	private boolean showCaption = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState, R.layout.media_pager);
		
		mediaItems = (List<Item>) getArguments().getSerializable(MediaPagerActivity.ITEMS_EXTRA);
	
		// Retained across rotation, so showCaption survives; the adapter is rebuilt on the new activity's manager.
		setRetainInstance(true);
		
		if(savedInstanceState != null) { //restoring from rotation, etc
			selectedItem = savedInstanceState.getInt("SavedPosition", 0);
		} else {
			selectedItem = getArguments().getInt(MediaPagerActivity.POSITION_EXTRA, 0);
		}
		
		setTitle(selectedItem);

		viewPager = (ViewPager)v.findViewById(R.id.pager);
		// onDestroyView nulls the adapter, so a new one is built for each new view.
		if (adapter == null) {
			// The activity's manager: ActionBarSherlock hands the options menu (share, save) only
			// to the activity's own fragments, so pages in a child manager would get none.
			adapter = new MediaFragmentAdapter(getFragmentManager());
		}
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				selectedItem = position;
				setTitle(position);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		// Runs after the adapter is attached, so the saved or requested page can be selected.
		viewPager.setCurrentItem(selectedItem);
		
		setHasOptionsMenu(true);
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("SavedPosition", selectedItem);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter = null;
	}
	
	private void setTitle(int pageNumber) {
		// With position 0 and 12 items, the format receives 1 and 12.
		getActivity().setTitle(String.format(getString(R.string.gallery_page_title), pageNumber + 1, mediaItems.size()));
	}

	private class MediaFragmentAdapter extends FragmentPagerAdapter {
		
	    public MediaFragmentAdapter(FragmentManager fm) {
	        super(fm);
	    }
	
	    @Override
	    public Fragment getItem(int position) {
	    	// FragmentPagerAdapter calls this only when no fragment exists yet for the position.
	    	// showCaption therefore applies to newly made pages, while existing pages take the
	    	// event themselves.
	    	Item nextItem = mediaItems.get(position);
	        Fragment fragment = MediaFragment.newInstance(nextItem, showCaption);
	        return fragment;
	    }
	
	    @Override
	    public int getCount() {
	        return mediaItems.size();
	    }

	}
	
	/**
	 * Carries the caption state from a MediaFragment's animations to every method observing this
	 * event type.
	 */
	public static class VisibilityChangedEvent {
		private boolean visible;
		public VisibilityChangedEvent(boolean visible) {
			this.visible = visible;
		}
		
		public boolean isVisible() {
			return visible;
		}
	}
	

	/**
	 * Records the latest state for pages the adapter creates later.
	 */
	public void handleVisibilityChangedEvent(@Observes VisibilityChangedEvent event) {
		if (event.isVisible()) {
			showCaption = true;
		} else {
			showCaption = false;
		}
	}
}
