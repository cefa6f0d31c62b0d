/*
 * Base fragment for expandable-list pages that reads its configuration from its arguments bundle,
 * falling back to app-domain settings, and styles the background, dividers, text, buttons and an
 * info bar from those values. Page-view analytics, a crash breadcrumb and purchase-refresh wiring
 * all run in handlePageStartedAndShowing. Non-tab pages trigger it on each resume. Tab pages
 * ("isTab") trigger it on resume only while IS_SHOWING is set, and also when the later of onCreate
 * and setIsShowing arrives. onPause and setIsHidden log the matching page-view end.
 * onActivityCreated merges the host activity's intent extras into the arguments, so later lookups
 * see both.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.billing.Purchase;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.StaticHeaderManager;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.bugsense.trace.BugSenseHandler;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.List;

public class AmpExpandableListFragment extends ExpandableListFragment implements MainActivity.ShowedFragment, MainActivity.HideFragment, AbstractWebviewManager.WebviewManagerDelegate{
	public static final int INFO_ID = 101;
	private static final String TAG = "AMPListFragment";
	/**
	 * Keys stored in the arguments bundle itself, so the visibility and creation flags live with
	 * the fragment's arguments.
	 */
	private static final String IS_SHOWING = "isShowing";
	private static final String IS_CREATED = "isCreated";
	/**
	 * Read from the "Id" argument (0 if absent); setupButtonColors uses it to look up per-item
	 * settings.
	 */
	protected int rootId;
	private Item rootItem;
	private ProgressDialog pd;
	/**
	 * Cached by handleInfoContent; setupInfoBar reads the resource again into its own local
	 * instead of using this field.
	 */
	private boolean canShowBar;
	@Inject
	private StaticHeaderManager staticHeaderManager;
	@Inject
	private BillingManager billingManager;
	@Inject
	private AnalyticsManager flurryManager;
	@Inject
	private Provider<ImageLoader> providerForImageLoader;
	/**
	 * Filled by handleInfoContent; setupInfoBar decides button visibility from it and
	 * showInfoContent sends it to the page.
	 */
	private String infoContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			// Marks creation so a later setIsShowing knows it may log immediately.
			getArguments().putBoolean(IS_CREATED, true);
			Boolean isTab = getArguments().getBoolean("isTab", false);
			// Covers a tab that was made visible before it was created: setIsShowing skipped
			// logging then, so it happens here.
			if(isTab && getArguments().getBoolean(IS_SHOWING, false)){
				handlePageStartedAndShowing();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before the extras are merged below, so the root item is resolved from the original
		// arguments only.
		setupRootItem();

		Bundle extras = getActivity().getIntent().getExtras();

		// Copy the extras from the intent into the arguments list
		// This is necessary to pick up extras from the current activity for subactivities.
		Bundle arguments = getArguments();
		if (arguments != null && extras != null) {
			// Extras with the same key overwrite existing argument values.
			arguments.putAll(extras);
		}
	}
	
	protected void setupRootItem() {
		if(getArguments() != null){
			this.rootId = getArguments().getInt("Id", 0);
			// A serialized "Item" argument wins; otherwise the item is looked up by id, which is 0
			// when there are no arguments.
			rootItem = (Item) getArguments().getSerializable("Item");
		}
		if(rootItem == null){
			rootItem = ItemManager.getItemForId(rootId);
		}
	}

	/**
	 * Not the framework's onCreateView signature; subclasses call it with their own layout. It
	 * reads "Id" here because onCreateView runs before onActivityCreated, where setupRootItem
	 * would otherwise set it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();
		if(args != null){
			this.rootId = args.getInt("Id", 0);

		}
		
		View root = inflater.inflate(layoutId, container, false);
		if(args != null){
			// getInfoContent reads the arguments without a null check, so the info bar is handled
			// only when arguments exist.
			handleInfoContent(root);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(getArguments() != null){
			Boolean isTab = getArguments().getBoolean("isTab", false);
			// Same condition as onPause, so each page-view start logged here is paired with an end
			// there.
			if(!isTab || getArguments().getBoolean(IS_SHOWING, false)){
				handlePageStartedAndShowing();
			}
		}
		// Dismisses a loading dialog left open from before the pause.
		hideLoadingDialog();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(getArguments() != null){
			Boolean isTab = getArguments().getBoolean("isTab", false);
			if(!isTab || getArguments().getBoolean(IS_SHOWING, false)){
				logFlurryEnd();
			}
		}
	}


	public void showLoadingDialog(String text) {
		// Indeterminate and cancelable. Each call replaces pd, so hideLoadingDialog only dismisses
		// the most recent dialog.
		pd = ProgressDialog.show(getActivity(), "Loading...", text, true, true);

	}
	
	public void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}


	
	private void setupInAppBilling() {
		// The listener is registered only when the "purchasesenabled" domain setting is true; on
		// completion the list redraws so purchased rows can change. Each page start registers it
		// again.
		if(LibraryApplication.getAppDomainSettingBoolean("purchasesenabled", false)){
			billingManager.setPurchaseListener(new BillingManager.OnPurchaseListener() {
				@Override
				public void onPurchaseComplete(Purchase purchase) {
					if(getExpandableListAdapter() != null){
						((BaseExpandableListAdapter) getExpandableListAdapter()).notifyDataSetChanged();						
					}
				}
			});
		}
	}
	
	
	/**
	 * finds and returns the header item for the page
	 * @return header item
	 */
	protected Item getHeaderItem() {
		// getRootItem must be non-null here. The header is the first menu item only if its type is
		// "header", ignoring case; an empty list or any other type gives null.
		List<Item> items = ItemManager.getMenuItems(getRootItem().getId());
		Item item = null;
		if(items.size() > 0){
			item = items.get(0);	
			if(item.getItemType().equalsIgnoreCase("header")){
				return item;
			}
		}
		return null;
	}

	public static String getHeaderHtml(int itemId, String content, Activity act) {
		WebViewManager man = new WebViewManager(itemId);
		// The item type comes from the host activity's intent, not from this fragment's arguments.
		String data = man.reformatHtml(content, act.getIntent().getStringExtra("ItemType"));
		return data;
	}



	protected boolean checkAndHandleStaticHeader(Item headerItem,
			ViewGroup parent) {
		// A "StaticHeader" argument overrides the domain setting of the same name, which defaults
		// to false.
		boolean staticHeader = SettingsManager.getBooleanSetting(getArguments(), "StaticHeader", LibraryApplication.getAppDomainSettingBoolean("StaticHeader", false));
		if(staticHeader){
			staticHeaderManager.setupStaticHeader(getActivity(), parent, headerItem);
		}
		return staticHeader;
	}

	public void setupBackground(final View layout, final String backgroundImageIep, String backgroundColorIep) {
		
        // Load options are sized to the full screen, since the image fills the whole background.
        DisplayImageOptions mDisplayImageOptions = new ImageParams(LibraryApplication.getScreenWidth(), LibraryApplication.getScreenHeight(), true).createNewOptions();
		ImageLoader loader = providerForImageLoader.get();
		ImageLoadingListener loadListener = new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				//do nothing
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				//do nothing
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// Loading finishes asynchronously; if the fragment is no longer added, the bitmap
				// is dropped and the background is left as it is.
				if(isAdded()){
					setBackgroundDrawable(layout, new BitmapDrawable(LibraryApplication.context.getResources(), loadedImage));
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				//do nothing
			}
		};
		// The two parameters are setting keys; the path and colour are their values in the
		// arguments and, failing that, in the domain settings.
		String backgroundImagePath = getArguments().getString(backgroundImageIep);
		
		// An image path in the arguments takes precedence over everything else. A failed load
		// changes nothing, because onLoadingFailed does nothing.
		if(backgroundImagePath != null) {
			loader.loadImage(backgroundImagePath, mDisplayImageOptions, loadListener);
		} else {
			String backgroundColor = getArguments().getString(backgroundColorIep);
			if (backgroundColor != null) {
				try {
					setBackgroundColor(layout, backgroundColor);
					// A parsed argument colour ends the method; a parse failure falls through to
					// the domain settings below.
					return;
				} catch (NumberFormatException nfe) {
					Log.e(TAG ,"could not split as number:" + backgroundColor, nfe);
				}			
			}

			backgroundColor = LibraryApplication.getAppDomainSetting(backgroundColorIep); 
			backgroundImagePath = LibraryApplication.getAppDomainSetting(backgroundImageIep);
			// With the flag set, the domain colour wins even when a domain image exists. Example:
			// colour "0,128,255" with image path "bg.png": with the flag false the image is
			// loaded, with it true the colour is applied.
			boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor", false);

			// if backgroundcolor exists AND (we want to use backgroundcolor OR no background image is set) then
			// 		set background color from AppDomain settings
			// else if backgroundimagePath exists then
			// 		download the image from AppDomain settings
			// otherwise fall back to the default background drawable or white
			
			
			if(backgroundColor != null && backgroundColor.trim().length() > 0
				&& (useBackgroundColor || backgroundImagePath == null || backgroundImagePath.trim().length() == 0)) {
					try {
						setBackgroundColor(layout, backgroundColor);
					} catch (NumberFormatException nfe) {
						Log.e(TAG ,"could not split as number:" + backgroundColor, nfe);
						// An unparsable domain colour still leaves a defined background.
						layout.setBackgroundColor(Color.WHITE);
					}
			} else if(backgroundImagePath != null && backgroundImagePath.trim().length() > 0) {
				loader.loadImage(backgroundImagePath, mDisplayImageOptions, loadListener);

					
			} else {
				// The default drawable's name comes from a string resource and is resolved by
				// name; 0 means no such drawable exists.
				int res = AppDomain.getResID(LibraryApplication.context, LibraryApplication.context.getResources().getString(R.string.background_image_default), "drawable");
				if(res != 0){
					layout.setBackgroundResource(res);
				} else {
					layout.setBackgroundColor(Color.WHITE);
				}
			}
		}		


	}

	/**
	 * Expects decimal "r,g,b" parts and applies them fully opaque. For example, "255,128,0"
	 * becomes argb(255, 255, 128, 0). Parts past the third are ignored, and a part with spaces
	 * such as " 128" throws NumberFormatException.
	 */
	private void setBackgroundColor(View layout, String backgroundColor)
			throws NumberFormatException {
		String[] colorArray = backgroundColor.split(",");
		int red = Integer.parseInt(colorArray[0]);
		int green = Integer.parseInt(colorArray[1]);
		int blue = Integer.parseInt(colorArray[2]);
		int bgColor = Color.argb(255,red,green,blue);
		layout.setBackgroundColor(bgColor);
	}
	
	private void setBackgroundDrawable(View layout, Drawable backgroundImage) {
		DrawableWrapper.setBackgroundDrawable(layout, backgroundImage);
	}

	public void setupBackground(View layout) {
		// Uses the default setting keys for the background image and colour.
		setupBackground(layout, "bgimagepath", "backgroundcolor");
		
	}
	
	public boolean hasInfoContent() {
		String info = getArguments().getString("information");
		// Blank or whitespace-only information counts as absent.
		return info != null && info.trim().length() > 0;
	}
	
	public String getInfoContent() {
		String info = getArguments().getString("information");
		return info;
	}
	
	public void handleInfoContent(View view){
		infoContent = getInfoContent();
		canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar);
		// The custom info bar is used only when the resource allows it and no action bar is used;
		// otherwise any bar in the layout is removed from the layout flow.
		if(canShowBar && !showActionBar){
			setupInfoBar(view);
		} else {			
			View bar = view.findViewById(R.id.info_bar);
			if(bar != null){
				bar.setVisibility(View.GONE);
			}
		}
	}
	
	public void setupInfoBar(View view) {
		// The bar becomes visible only if at least one of its buttons does. Hidden buttons are
		// INVISIBLE, so they keep their space inside the bar.
		boolean showInfoBar = false;
		RelativeLayout bar = (RelativeLayout) view.findViewById(R.id.info_bar);
		boolean canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar);
		if(canShowBar && !showActionBar && bar != null){
			Button alertButton = (Button) view.findViewById(R.id.alert_button);
			Button infoButton = (Button) view.findViewById(R.id.info_button);
			if(infoButton != null){
				if(canShowBar && infoContent != null && infoContent.trim().length() > 0){
					showInfoBar = true;
					infoButton.setVisibility(View.VISIBLE);
				} else {
					infoButton.setVisibility(View.INVISIBLE);
				}								
			}
			if (alertButton != null) {
				// The SOS button is shown only when the "showSOS" argument is true.
				boolean showSOS = getArguments().getBoolean("showSOS", false);
				if(showSOS){						
					showInfoBar = true;
					alertButton.setVisibility(View.VISIBLE);
				}else{
					alertButton.setVisibility(View.INVISIBLE);
				}

			}
			if(showInfoBar){
				bar.setVisibility(View.VISIBLE);
			} else {
				bar.setVisibility(View.GONE);
			}
			
			// Click listeners are attached whether or not the buttons are visible.
			setupInfoButton(infoButton);
			setupAlertButton(alertButton);
		}
	}


	private void setupAlertButton(Button alertButton) {
		alertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
				// A click does nothing unless the is_pbn resource flag is true.
				if(isPbn){
					Factory.showSosAlert(getActivity());
				}
			}
		});
	}
	
	private void showInfoContent() {
		// Opens the stored information as a standalone page titled "Info".
		Intent intent = new Intent().setClass(getActivity(), PageActivity.class);
		intent.putExtra("Content", infoContent);
		intent.putExtra("Name", "Info");
		intent.putExtra("ItemType", "Page");
		startActivity(intent);
	}




	public void setupInfoButton(Button infoButton) {
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInfoContent();				
			}
			
		});
	}
	
	public void setupDivider(ExpandableListView lv) {
		String div = getArguments().getString("separatorcolor");
		
		// The argument colour wins; a blank value falls back to the domain setting.
		if(div == null || div.trim().length() == 0){
			div = LibraryApplication.getAppDomainSetting("separatorcolor");
		}
		
		if(div != null && div.trim().length() > 0){
			
			int ditemColor = ColorService.getColorInt(div, null);
			ColorDrawable divcolor = new ColorDrawable(ditemColor);
			lv.setDivider(divcolor);
			lv.setChildDivider(divcolor);
			// A custom colour always gets a 1-pixel divider for both groups and children.
			lv.setDividerHeight(1);
		} else {
			// The default height is stored as a string resource and parsed as an integer.
			int dividerHeight = Integer.parseInt(getString(R.string.divider_height));
			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
			lv.setDivider(divcolor);			
			lv.setDividerHeight(dividerHeight);
			lv.setChildDivider(divcolor);

		}
	}
	
	public void setTextColor(TextView textView) {
		if(textView != null){
		
			String textColorString = getArguments().getString("ItemTextColor");
			// Same lookup order as the divider: argument first, then domain setting, then the
			// resource default.
			if(textColorString == null || textColorString.trim().length() == 0){
				textColorString = LibraryApplication.getAppDomainSetting("ItemTextColor");
			}
		
			int textColor  = 0;
			
			if(textColorString != null && textColorString.trim().length() > 0){
				textColor = ColorService.getColorInt(textColorString);
			} else {
				textColor = getResources().getColor(R.drawable.text_color);
			}
			
			textView.setTextColor(textColor);
		}
	}

	public void setupButtonColors(Button button) {
		if(button != null){
			DatabaseService database = DatabaseManager.getMainDatabase();
			try{
				// Settings are read under the database lock; the finally block releases it even if
				// a lookup or colour parse throws.
				database.lock();
				// Each setting is looked up for the root item's id with an empty string as
				// default.
				String buttonColorString = SettingsManager.getStringSetting(rootId, "ButtonColor", "", database);
				String buttonPressedColorString = SettingsManager.getStringSetting(rootId, "ButtonPressedColor", "", database);
				String buttonTextColorString = SettingsManager.getStringSetting(rootId, "ButtonTextColor", "", database);
				String buttonPressedTextColorString = SettingsManager.getStringSetting(rootId, "ButtonPressedTextColor", "", database);
			
				int buttonColor = ColorService.getColorInt(buttonColorString);
				int buttonPressedColor = ColorService.getColorInt(buttonPressedColorString);
				int buttonTextColor = ColorService.getColorInt(buttonTextColorString );
				int buttonPressedTextColor = ColorService.getColorInt(buttonPressedTextColorString );
			
				// Two equal gradient stops give a solid fill, with a 1-pixel black border and
				// 6-pixel rounded corners.
				GradientDrawable buttonUnpressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { buttonColor,buttonColor} );
				buttonUnpressedDrawable.setStroke(1, Color.BLACK);
				buttonUnpressedDrawable.setCornerRadius(6);
				GradientDrawable buttonPressedDrawable = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { buttonPressedColor,buttonPressedColor} );
				buttonPressedDrawable.setStroke(1, Color.BLACK);
				buttonPressedDrawable.setCornerRadius(6);
			
				StateListDrawable bkgStates = new StateListDrawable();
				if (buttonUnpressedDrawable != null && buttonPressedDrawable != null) {
				    // A StateListDrawable uses the first state that matches, so pressed and
				    // focused must come before the empty catch-all state.
				    bkgStates.addState(new int[] {android.R.attr.state_pressed}, 
				    					buttonPressedDrawable);
				    bkgStates.addState(new int[] {android.R.attr.state_focused}, 
				    					buttonPressedDrawable);
				    bkgStates.addState(new int[] {}, buttonUnpressedDrawable);
				}
				DrawableWrapper.setBackgroundDrawable(button, bkgStates);
				// The text colours follow the same order: pressed and focused share the pressed
				// colour, and all other states use the normal one.
				ColorStateList textColor = new ColorStateList(
			             new int[][]{
			                    new int[]{android.R.attr.state_pressed}, 
			                    new int[]{android.R.attr.state_focused}, 
			                    new int[]{}
			             },
			             new int[]{
			                    buttonPressedTextColor,buttonPressedTextColor,buttonTextColor
			             }
			        );				
				button.setTextColor(textColor);

			}finally{
				database.unlock();
			}
		}
	}

	@Override
	public void onHideFragment() {
		
	}

	@Override
	public void onShowedFragment(int position) {
		
	}

	@Override
	public void setIsShowing() {
		// Records visibility; logging waits for onCreate if the fragment has not been created yet.
		getArguments().putBoolean(IS_SHOWING,true);
		if(getArguments().getBoolean(IS_CREATED, false)){
			handlePageStartedAndShowing();
		}

	}
	
	public void setIsHidden() {
		getArguments().putBoolean(IS_SHOWING,false);
		// Logs the page-view end every time, without checking whether a start was logged.
		logFlurryEnd();
	}

	@Override
	public void onStartImageDownload() {
	
	}

	@Override
	public void onCompleteImageDownload() {
		
	}	

	private void handlePageStartedAndShowing(){
		String name = getArguments().getString("Name");
		// Page name and type come from the arguments; the name is also left as a crash-report
		// breadcrumb.
		flurryManager.logPageView(name, getArguments().getString("ItemType"));
		BugSenseHandler.leaveBreadcrumb(name);
		setupInAppBilling();
	}

	private void logFlurryEnd() {
		flurryManager.logEndPageView(getArguments().getString("Name"));
	}

	public Item getRootItem() {
		return rootItem;
	}

	@Override
	public void reloadWebview(String html) {
			
	}

}
