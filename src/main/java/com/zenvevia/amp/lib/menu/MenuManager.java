package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

import java.util.List;

/**
 * Class to do stuff that is common to all MenuActivity's (e.g., loading images,
 * fading progress bars in and out)
 */
public class MenuManager
{
	public static final String TAG = "Head-MenuManager";
	
	public interface MenuDataSource
	{
		public List<Item> populateMenuItems(int menuId);
		
		public void setupListAdapter();
		
		public void onFinishedLoading();
	}
	
	@Inject private StaticHeaderManager staticHeaderManager;
	private int menuId;
	private MenuDataSource source;
	private Bundle arguments;
	private boolean mListShown;
	private boolean initialized;
	private View mListContainer;
	private View mProgressContainer;
	private List<Item> menuItems = null;
	private Activity activity;
	private Item staticHeader;
	private View view;
	
	public void init(Activity activity,
					 int menuId,
					 MenuDataSource source,
					 Bundle arguments)
	{
		this.activity = activity;
		this.menuId = menuId;
		Log.d(TAG + "-init():", "source=" + source);
		this.source = source;
		this.arguments = arguments;
		initialized = true;
	}
	
	public boolean isInitialized()
	{
		return initialized;
	}
	
	public View onCreateView(View rootView)
	{
		// Renumbering the internalEmpty view to this fixed id makes it findable under that id; the
		// swap runs only when rootView is non-null and actually contains the view.
		int INTERNAL_EMPTY_ID = 0x00ff0001;
		if (rootView != null)
		{
			if (rootView.findViewById(R.id.internalEmpty) != null)
			{
				rootView.findViewById(R.id.internalEmpty).setId(INTERNAL_EMPTY_ID);
			}
		}
		// A null rootView gets past the guard above and fails here, so callers must always pass an
		// inflated view.
		mListContainer = rootView.findViewById(R.id.list_container);
		mProgressContainer = rootView.findViewById(R.id.progressContainer);
		// The flag starts true so that the setListShown(false) call below is not skipped by the
		// same-state check and really shows the progress indicator.
		mListShown = true;
		// Items already loaded, for example after setMenuItems, keep the list visible and no
		// spinner is shown.
		if (menuItems == null)
		{
			setListShown(false);
		}
		this.view = rootView;
		return rootView;
	}
	
	public void onDestroy()
	{
		// Cancelling with interrupt stops onPostExecute from running after destroy, so source and
		// view are not touched once they are gone.
		if (menuTask != null)
		{
			menuTask.cancel(true);
		}
	}
	
	private void setListShown(boolean shown, boolean animate)
	{
		// Repeat calls with the current state are no-ops, which also stops the fade animations
		// from replaying.
		if (mListShown == shown)
		{
			Log.d(TAG, "mListShown == shown. returning");
			return;
		}
		mListShown = shown;
		if (shown)
		{
			// Animation needs a Context, so without an activity the visibility still changes, just
			// without fading.
			if (animate && activity != null)
			{
				if (mProgressContainer != null)
				{
					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(activity,
																				  android.R.anim.fade_out));
				}
				if (mListContainer != null)
				{
					mListContainer.startAnimation(AnimationUtils.loadAnimation(activity,
																			  android.R.anim.fade_in));
				}
			}
			if (mProgressContainer != null)
			{
				mProgressContainer.setVisibility(View.GONE);
			}
			if (mListContainer != null)
			{
				mListContainer.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (animate && activity != null)
			{
				if (mProgressContainer != null)
				{
					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(activity,
																				  android.R.anim.fade_in));
				}
				if (mListContainer != null)
				{
					mListContainer.startAnimation(AnimationUtils.loadAnimation(activity,
																			  android.R.anim.fade_out));
				}
			}
			if (mProgressContainer != null)
			{
				mProgressContainer.setVisibility(View.VISIBLE);
			}
			if (mListContainer != null)
			{
				// INVISIBLE rather than GONE keeps the list's space in the layout while the
				// spinner is up.
				mListContainer.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Control whether the list is being displayed. You can make it not
	 * displayed if you are waiting for the initial data to show in it. During
	 * this time an indeterminant progress indicator will be shown instead.
	 * 
	 * @param shown
	 *        If true, the list view is shown; if false, the progress
	 *        indicator.
	 *        The initial value is true.
	 */
	public void setListShown(boolean shown)
	{
		setListShown(shown, true);
	}
	
	/**
	 * Like
	 * {@link #setListShown(boolean)}, but no animation is used when
	 * transitioning from the previous state.
	 */
	public void setListShownNoAnimation(boolean shown)
	{
		setListShown(shown, false);
	}
	
	public boolean hasMenuItems()
	{
		return menuItems != null;
	}
	
	public List<Item> getMenuItems()
	{
		return menuItems;
	}
	
	public void setMenuItems(List<Item> menuItems)
	{
		this.menuItems = menuItems;
	}
	
	private DownloadMenuItems menuTask;
	
	/**
	 * Each call replaces menuTask, so onDestroy can only cancel the most recent download.
	 */
	public void startMenuDownload()
	{
		Log.d(TAG + "-startMenuDownload():", "Entered id=" + menuId);
		menuTask = new DownloadMenuItems(this.menuId);
		menuTask.execute();
	}
	
	private class DownloadMenuItems extends AsyncTask<Void, Void, Void>
	{
		private int id;
		
		public DownloadMenuItems(int id)
		{
			this.id = id;
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			Log.d(TAG, "populating menuItems");
			// Runs off the UI thread and writes the shared menuItems field; readers on the UI
			// thread should wait for onPostExecute before relying on it.
			menuItems = source.populateMenuItems(id);
			// A null return from populateMenuItems would throw here.
			Log.d(TAG, "menuItems.size():" + menuItems.size());
			int i = 0;
			for (Item item : menuItems)
			{
				Log.d(TAG, "i=" + i + " item=" + item.getName() + " type="
					+ item.getItemType());
				i++;
			}
			// Must run after population, because it may take the first item out of menuItems.
			prepareStaticHeader();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.d(TAG + "-onPostExecute():", "Finished DownloadMenuItems");
			super.onPostExecute(result);
			// Runs on the UI thread, so the adapter and views may be touched from here on.
			executePostItemDownloadTasks();
			source.onFinishedLoading();
		}
		
	}
	
	public Item getItem(int position)
	{
		return menuItems.get(position);
	}
	
	public void executePostItemDownloadTasks()
	{
		Log.d(TAG + "-executePostItemDownloadTasks():", "Entered list=" + getMenuItems().size());
		Log.d(TAG + "-executePostItemDownloadTasks():", "source=" + source);
		source.setupListAdapter();
		// The view is null when onCreateView has not run yet; the adapter is still set up, but
		// showing the list and the header is skipped.
		if (view != null)
		{
			setListShown(true, true);
			Log.d(TAG + "-executePostItemDownloadTasks():", "staticHeader=" + staticHeader);
			if (staticHeader != null)
			{
				LinearLayout layout = (LinearLayout) view.findViewById(R.id.linear_list_container);
				// The layout comes from R.id.linear_list_container, which must be present in the
				// root view whenever a static header exists.
				staticHeaderManager.setupStaticHeader(activity,
													  layout,
													  staticHeader);
			}
		}
	}
	
	/**
	 * removes the first item of the list and sets it as the static header
	 */
	private void prepareStaticHeader()
	{
		if (LibraryApplication.context.getResources()
									  .getBoolean(R.bool.has_stationary_headers)
			&& arguments.getBoolean("isTab",
									false))
		{
			Log.d(TAG + "-prepareStaticHeader():", "menuItems.size()=" + menuItems.size());
			for (Item item : menuItems)
			{
				Log.d(TAG + "-prepareStaticHeader():", "item=" + item);
			}
			// An empty list leaves no static header. It changes
			// menuItems in place, so positions given to getItem shift by one.
			if (!menuItems.isEmpty())
			{
				staticHeader = menuItems.remove(0);
				Log.d(TAG + "-prepareStaticHeader():", "staticHeader=" + staticHeader);
				Log.d(TAG + "-prepareStaticHeader():", "staticHeader.getItemExtraProps()="
					+ staticHeader.getItemExtraProps());
			}
		}
		else
		{
			Log.d(TAG + "-prepareStaticHeader():", "arguments=" + arguments);
			// Boolean.parseBoolean returns false for a missing (null) value, so a static header is
			// only used when "staticheader" is exactly "true", ignoring case.
			boolean useStaticHeader = Boolean.parseBoolean(arguments.getString("staticheader"));
			Log.d(TAG + "-prepareStaticHeader():", "useStaticHeader=" + useStaticHeader);
			if (useStaticHeader && !menuItems.isEmpty())
			{
				// Like the branch above, an empty list leaves no static header.
				staticHeader = menuItems.remove(0);
			}
		}
	}
}
