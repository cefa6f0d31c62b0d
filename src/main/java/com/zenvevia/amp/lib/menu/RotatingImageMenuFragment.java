/*
 * Builds a menu screen with a pager of rotating slides above a set of image buttons. onCreateView
 * parses a JSON configuration argument whose "items" array becomes list_items, and the pager
 * adapter turns each item into a child fragment according to its type. A Handler-posted Runnable
 * advances the pager every mImageRotationSeconds seconds. onResume starts that cycle, onPause
 * removes it, and any pager scroll restarts the countdown. Menu buttons are filled from
 * getMenuItems(), both in onResume and in onFinishedLoading, using the icon width and display type
 * found in the arguments.
 */
package com.zenvevia.amp.lib.menu;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RotatingImageMenuFragment extends AbstractMenuFragment {

	/** The Constant TAG. */
	private static final String TAG = "DFP-RotatingImageMenuFragment";
	/**
	 * The *_IEP strings are keys looked up in the fragment arguments. ICON_DISPLAY_TYPE_IEP is
	 * compared against the two display-type values below, and MENU_ICON_WIDTH_IEP falls back to an
	 * app domain setting when the argument is absent.
	 */
	public static final String IMAGE_ROTATION_SECONDS_IEP = "imagerotationseconds";
	public static final String HEADER_IMAGE_WIDTH_IEP = "headerimagewidth";
	public static final String HEADER_IMAGE_PATH_IEP = "headerimagepath";
	public static final String ICON_DISPLAY_TYPE_IEP = "icondisplaytype";
	public static final String ROTATING_IMAGE_PATHS_IEP = "rotatingimagepaths";
	public static final String MENU_ICON_WIDTH_IEP = "menuiconwidth";
	public static final String ICON_DISPLAY_TYPE_ICON_ONLY = "icon";
	public static final String ICON_DISPLAY_TYPE_ICON_TEXT = "icontext";

	/**
	 * MAX_MENU_ITEM_COUNT bounds the button0 to button11 ids scanned in setupMenuButtons. The
	 * width defaults are treated as dp and turned into pixels by getDpFromPixelValue.
	 */
	public static final int MAX_MENU_ITEM_COUNT = 12;
	public static final int MENU_ICON_WIDTH_DEFAULT = 100;
	public static final int IMAGE_ROTATION_SECONDS_DEFAULT = 10;
	public static final int HEADER_IMAGE_WIDTH_DEFAULT = 200;
	
	private ViewPager mImagePager;
	private List<String> mRotatingImagePaths;
	/**
	 * Delay between slides in seconds, assigned in setupImagePager. The timer fields stay null
	 * until then, which only happens when a configuration argument exists, so onResume and onPause
	 * check for null.
	 */
	private int mImageRotationSeconds;
	private Handler timerHandler;
	private Runnable timerRunnable;
	
	@Inject
	private Provider<ImageLoader> providerForImageLoader;
	
	/**
	 * Slides parsed from the configuration JSON. The field is null when no configuration was
	 * given, and the pager adapter and rotateImage both read it.
	 */
	List<Items> list_items;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.rotating_image_menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layoutId) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState, layoutId);
			Log.d(TAG + "-onCreateView():", "getArguments()=" + getArguments());	
			// getArguments() must be non-null here. The configuration must be a JSON object
			// holding an "items" array. When it is absent, no pager, header or timer is set up.
			String config = getArguments().getString("rotatingimagemenuconfiguration");
			Log.d(TAG + "-onCreateView():", "config=" + config);
			if (config != null) {
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder.create();
				
				JsonParser jsonParser = new JsonParser();
				JsonElement dataElem = jsonParser.parse(config);
				JsonElement je = dataElem.getAsJsonObject().get("items");
				Log.d(TAG + "-onCreateView():", "je.getAsString()=" + je.toString());
				// Gson maps each array element to an Items object. The adapter later reads its
				// type, data and navigationUrl fields.
				Items[] arr = gson.fromJson(je, Items[].class);		
				Log.d(TAG + "-onCreateView():", "arr.length=" + arr.length);
				for (int i=0; i<arr.length; i++) {
					Log.d(TAG + "-onCreateView():", "arr[i]=" + arr[i]);
				}
				list_items = new ArrayList<Items>();
				list_items.addAll(Arrays.asList(arr));
				Log.d(TAG + "-onCreateView():", "list_items=" + list_items);
				
				// list_items must already be assigned at this point, because the adapter created
				// inside setupImagePager reads its size.
				setupImagePager(rootView);
				setupHeader(rootView);
			}
			
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Buttons are set up either here or in onFinishedLoading, whichever runs once the menu
		// items are loaded.
		if(getMenuItems()!=null){
			setupMenuButtons(getView());
		}
		
		if (timerHandler != null) {
			// The runnable reposts itself, so this single post restarts the whole cycle. For
			// example, 10 seconds gives a 10000 ms delay. onPause removes it again to stop
			// rotation.
			timerHandler.postDelayed(timerRunnable, mImageRotationSeconds*1000);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (timerHandler != null)
			timerHandler.removeCallbacks(timerRunnable);
	}
	
	public ViewPager getImagePager() {
		return mImagePager;
	}

	public void setImagePager(ViewPager mImagePager) {
		this.mImagePager = mImagePager;
	}

	public List<String> getRotatingImagePaths() {
		return mRotatingImagePaths;
	}

	public void setRotatingImagePaths(List<String> mRotatingImagePaths) {
		this.mRotatingImagePaths = mRotatingImagePaths;
	}

	public int getImageRotationSeconds() {
		return mImageRotationSeconds;
	}

	public void setImageRotationSeconds(int mImageRotationSeconds) {
		this.mImageRotationSeconds = mImageRotationSeconds;
	}

	public Handler getTimerHandler() {
		return timerHandler;
	}

	public void setTimerHandler(Handler timerHandler) {
		this.timerHandler = timerHandler;
	}

	public Runnable getTimerRunnable() {
		return timerRunnable;
	}

	public void setTimerRunnable(Runnable timerRunnable) {
		this.timerRunnable = timerRunnable;
	}

	public Provider<ImageLoader> getProviderForImageLoader() {
		return providerForImageLoader;
	}
	
	/**
	 * Gets the max menu item count.
	 * 
	 * @return the max menu item count
	 */
	public int getMaxMenuItemCount() {
		return MAX_MENU_ITEM_COUNT;
	}
	
	public int getMenuIconWidthDefault() {
		return MENU_ICON_WIDTH_DEFAULT;
	}
	
	public int getImageRotationSecondsDefault() {
		return IMAGE_ROTATION_SECONDS_DEFAULT;
	}
	
	public int getHeaderImageWidthDefault() {
		return HEADER_IMAGE_WIDTH_DEFAULT;
	}
	
	@Override
	public List<Item> populateMenuItems(int id) {
		Log.d(TAG, "populate menu items with id " + id);
		// Delegates to ItemManager.getMenuItemsNoHeaders for the given id.
		return ItemManager.getMenuItemsNoHeaders(id);
	}
	
	@Override
	public void onFinishedLoading() {
		if(this.getMenuItems()!=null){
			View view = getView();
			setupMenuButtons(view);
		}
	}

	/**
	 * Button clicks are handled by the listeners attached in setupMenuButtons.
	 */
	@Override
	public void handleItemClick(long id, int position) {

	}
	
	protected void setupRotatingImages() {
		// The paths are a comma-separated string. When it is missing or empty, mRotatingImagePaths
		// keeps its earlier value.
		String imagePaths = getArguments().getString(ROTATING_IMAGE_PATHS_IEP);
		Log.d(TAG + "-setupRotatingImages():", "imagePaths=" + imagePaths);
		if (imagePaths != null && !imagePaths.equals("")) {
			// For example, "a.jpg,b.jpg" becomes [a.jpg, b.jpg]. Spaces around the commas are
			// kept, and Arrays.asList yields a fixed-size list.
			String[] imagePathsArray = imagePaths.split(",");
			mRotatingImagePaths = Arrays.asList(imagePathsArray);
		}	
		Log.d(TAG + "-setupRotatingImages():", "mRotatingImagePaths=" + mRotatingImagePaths);
	}
	
	protected void setupImagePager(View rootView) {
		setupRotatingImages();
		
			mImagePager = (ViewPager) rootView.findViewById(R.id.view_pager);
			// The child fragment manager is used because each slide is a fragment nested inside
			// this one.
			mImagePager.setAdapter(new RotatingImageAdapter(getChildFragmentManager()));

			CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.view_pager_indicator);
			indicator.setViewPager(mImagePager);

			// Starts at the 10-second default. A parsed argument replaces it after Math.abs, so
			// "-5" becomes 5, while an unparseable value keeps the default. "0" gives a zero
			// delay, so each run is posted again immediately.
			mImageRotationSeconds = getImageRotationSecondsDefault();
			String imageRotationSecondsString = getArguments().getString(IMAGE_ROTATION_SECONDS_IEP);
			if (imageRotationSecondsString != null) {
				try {
					mImageRotationSeconds = Math.abs(Integer.valueOf(imageRotationSecondsString));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			timerHandler = new Handler();
			// Advances one slide and then schedules itself again, repeating until removeCallbacks
			// is called.
			timerRunnable = new Runnable() {
				@Override
				public void run() {
					rotateImage();
					timerHandler.postDelayed(this, mImageRotationSeconds * 1000);
				}
			};
			
			// restart the rotation timer whenever the pager is scrolled
			indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// Fires during both swipes and timed moves, so the pending rotation is dropped
					// and reposted, giving a full interval after every movement.
					timerHandler.removeCallbacks(timerRunnable);
					timerHandler.postDelayed(timerRunnable, mImageRotationSeconds*1000);
				}
	
				@Override
				public void onPageSelected(int position) {
				}
	
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});

			mImagePager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					// On touch down, the pager asks its ancestors not to intercept, so horizontal
					// swipes reach the pager. Returning false leaves the event to the pager's
					// normal handling.
					if (action == MotionEvent.ACTION_DOWN) {
						if (v instanceof ViewGroup) {
							((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
						}
					}
					return false;
				}
			});
	}
	
	protected void setupHeader(View rootView) {
		String headerImagePath = getArguments().getString(HEADER_IMAGE_PATH_IEP);
		String headerWidthString = getArguments().getString(HEADER_IMAGE_WIDTH_IEP);
		int headerWidth = getHeaderImageWidthDefault();
		// The header is shown only for a non-empty path. Its width defaults to 200, is converted
		// to pixels, and is used for both sides, so the image is square.
		if (headerImagePath != null && !headerImagePath.equals("")) {
		    if (headerWidthString != null && !headerWidthString.equals("")) {
		        try {
		        	headerWidth = Integer.valueOf(headerWidthString);
		        } catch (NumberFormatException e) {
		            e.printStackTrace();
		        }
		    }
		    // For example, 200 at a density of 2.0 becomes 400 pixels.
		    headerWidth = this.getDpFromPixelValue(headerWidth);
		    
		    ImageView headerImage = (ImageView) rootView.findViewById(R.id.header_image);
		    ViewGroup.LayoutParams lp = headerImage.getLayoutParams();
		    lp.width = headerWidth;
		    lp.height = headerWidth;
		    ImageLoader imageLoader = providerForImageLoader.get();
		    DisplayImageOptions options = getOptions(headerWidth);
		    imageLoader.displayImage(headerImagePath, headerImage, options);
		}
	}
	
	protected DisplayImageOptions getOptions(int width) {
		ImageParams customParams = new ImageParams(width, -1, false);
		DisplayImageOptions customOptions = customParams.createNewOptions();
		return customOptions;
	}
	
	/**
	 * Setup menu buttons.
	 * 
	 * @param rootView the root view that houses the menu buttons
	 */
	protected void setupMenuButtons(View rootView) {
		if(getMenuItems()!=null){
			// Labels appear only for "icontext". Any other value, or none at all, shows icons
			// only.
			String iconDisplayType = getArguments().getString(ICON_DISPLAY_TYPE_IEP);
			boolean displayLabel = false;
			if (iconDisplayType != null && iconDisplayType.equals(ICON_DISPLAY_TYPE_ICON_TEXT)) {
				displayLabel = true;
			}
			
			int iconWidth = getMenuIconWidthDefault();
			String iconWidthString = getArguments().getString(MENU_ICON_WIDTH_IEP);
			// The argument takes priority over the app domain setting. An empty or unparseable
			// value keeps the default of 100.
			if (iconWidthString == null) {
				iconWidthString = LibraryApplication.getAppDomainSetting(MENU_ICON_WIDTH_IEP);
			}
			if (iconWidthString != null && !iconWidthString.equals("")) {
			    try {
			    	iconWidth = Integer.valueOf(iconWidthString);
			    } catch (NumberFormatException e) {
			        e.printStackTrace();
			    }
			}
			iconWidth = this.getDpFromPixelValue(iconWidth);
			DisplayImageOptions options = getOptions(iconWidth);
			ImageLoader imageLoader = providerForImageLoader.get();
			
			int loopLimit = getMaxMenuItemCount();
			int buttonId = -1;
			for (int i = 0; i < loopLimit; i++) {
				// Buttons are found by resource name, button0 through button11. Names that do not
				// resolve to an ImageButton in this layout are skipped.
				buttonId = getResources().getIdentifier("button" + i, "id", LibraryApplication.context.getPackageName());
				ImageButton btn = (ImageButton) rootView.findViewById(buttonId);
				if(btn != null) {
					ViewGroup.LayoutParams lp = btn.getLayoutParams();
					lp.width = iconWidth;
					lp.height = iconWidth;
					// Buttons past the item count, or whose item has no image URL, are resized but
					// get no image, label or click listener.
					if(i < getMenuItems().size()){
						Item item = getMenuItems().get(i);
						if(item.getImageUrl() != null && !item.getImageUrl().equals("")){
							imageLoader.displayImage(item.getImageUrl(), btn, options);
							if (displayLabel) {
								int labelId = getResources().getIdentifier("btn_label" + i, "id", LibraryApplication.context.getPackageName());
								final TextView label = (TextView) rootView.findViewById(labelId);
								label.setText(item.getName());
								// measure(0,0) uses unspecified size specs, which gives the
								// label's natural text width.
								label.measure(0,0);
								int labelWidth = label.getMeasuredWidth();
								LinearLayout leftContainer = (LinearLayout) rootView.findViewById(R.id.left_button_area);
								LinearLayout rightContainer = (LinearLayout) rootView.findViewById(R.id.right_button_area);
								leftContainer.measure(0,0);
								rightContainer.measure(0,0);
								// widen both button columns so the label fits
								if (labelWidth > leftContainer.getMeasuredWidth() ||
									labelWidth > rightContainer.getMeasuredWidth()) {
									// Both columns are set to the same width, so the two sides
									// stay symmetric when one label is too wide for either column.
									leftContainer.getLayoutParams().width = labelWidth;
									rightContainer.getLayoutParams().width = labelWidth;
									leftContainer.requestLayout();
									rightContainer.requestLayout();
								}
							}
							// The item is stored as the tag, so the click handler reads it back
							// from the clicked view.
							btn.setTag(item);
					    	btn.setOnClickListener(new View.OnClickListener(){
					    		@Override
					    		public void onClick(View v){
					    			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, (Item)v.getTag());
								}
					    	});
						}
					}
				}
			}
		}
	}
	
	/**
	 * Rotate image.
	 */
	protected void rotateImage() {
		// The empty check also prevents a modulo by zero.
		if (list_items != null && list_items.size() > 0) {
			// Wraps to 0 after the last slide. For example, with 3 slides and current index 2, the
			// next index is 0.
			int nextItemIndex = (mImagePager.getCurrentItem() + 1) % list_items.size();
			mImagePager.setCurrentItem(nextItemIndex, true);
		}
	}
	
	/** Pager adapter to set content */
	protected class RotatingImageAdapter extends FragmentPagerAdapter {

		/**
		 * Instantiates a new rotating image adapter.
		 * 
		 * @param fm the fm
		 */
		public RotatingImageAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			// Only called after list_items is assigned, because the adapter is created after
			// parsing.
			return list_items.size();
		}
		
		@Override
		 public Fragment getItem(int position) {
			Fragment fragment = null;
			Items item = list_items.get(position);
			// The type is compared in lowercase. "adunit" produces a DFP slide from data,
			// "applink" produces an image slide from data plus navigationUrl, and any other type
			// returns null.
			if (item.type.toLowerCase().equals("adunit")) {
				fragment = RotatingImageDFPFragment.newInstance(item.data);
			} else if (item.type.toLowerCase().equals("applink")) {
				fragment = RotatingImageFragment.newInstance(item.data, item.navigationUrl);
			}
			return fragment;
		}
	}
	
	private int getDpFromPixelValue(int pixels) {
	    Resources r = getResources();
	    // Treats the argument as dp and returns pixels, truncated. For example, 100 at a density
	    // of 1.5 gives 150.
	    int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels, r.getDisplayMetrics());
	    return dp;
	}
}
