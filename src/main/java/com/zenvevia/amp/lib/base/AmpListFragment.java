/*
 * Base for the app's list fragments. It finds the root item from the arguments or by id, copies
 * the host intent's extras into its arguments, and sets the background, divider and text colour
 * from the arguments first and the app domain settings second. Page views go to analytics only
 * while the page counts as showing: a non-tab page while resumed, and a tab only after the host
 * marks it through setIsShowing. The isCreated and isShowing flags live in the arguments bundle,
 * so onCreate and the showing signal can arrive in either order and still start exactly one page
 * view.
 */
package com.zenvevia.amp.lib.base;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.HeaderI;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.analytics.AnalyticsManager;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.billing.Purchase;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.bugsense.trace.BugSenseHandler;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

/**
 * The list twin of AmpExpandableListFragment: root item, page analytics, background, divider and
 * loading dialog for the app's list screens. A fragment declared in a layout has no arguments,
 * so every argument read tolerates their absence.
 */
public class AmpListFragment extends RoboSherlockListFragment implements MainActivity.ShowedFragment, MainActivity.HideFragment, HeaderI {
	private static final String TAG = "AMPListFragment";
	private static final String IS_SHOWING = "isShowing";
	/**
	 * isShowing is set by the tab host, and isCreated is set once onCreate has run. Together they
	 * decide when a tab's page view starts.
	 */
	private static final String IS_CREATED = "isCreated";
	/**
	 * Id of the item whose children this list shows. It is 0 when there are no arguments.
	 */
	protected int rootId;
	/**
	 * Taken from the Item argument when one is present, or otherwise looked up by rootId.
	 */
	private Item rootItem;
	private ProgressDialog pd;
	@Inject
	private BillingManager billingManager;
	@Inject
	private AnalyticsManager flurryManager;
	@Inject
	private Provider<ImageLoader> providerForImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			getArguments().putBoolean(IS_CREATED, true);
			// A tab marked as showing before it was created starts its page view here.
			// setIsShowing handles the opposite order.
			if(getArguments().getBoolean("isTab", false) && getArguments().getBoolean(IS_SHOWING, false)){
				handlePageStartedAndShowing();
			}
		}
	}

	/**
	 * Not an override: subclasses call it from their own onCreateView with their layout, and
	 * rootId is ready before their views are built.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		if(getArguments() != null){
			this.rootId = getArguments().getInt("Id", 0);
		}
		return inflater.inflate(layoutId, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The root comes only from the fragment's own arguments. Intent extras are merged
		// afterwards and serve later reads such as Name and the colours.
		setupRootItem();

		// Copy the extras from the intent into the arguments list
		Bundle extras = getActivity().getIntent().getExtras();
		if (getArguments() != null && extras != null) {
			// Intent extras overwrite any argument keys with the same name.
			getArguments().putAll(extras);
		}
	}

	protected void setupRootItem() {
		if(getArguments() != null){
			this.rootId = getArguments().getInt("Id", 0);
			rootItem = (Item) getArguments().getSerializable("Item");
		}
		if(rootItem == null){
			// Also reached when there are no arguments, and then the lookup uses rootId 0.
			rootItem = ItemManager.getItemForId(rootId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tabs that are not showing skip the log here and log when they are selected instead.
		if(isPageShowing()){
			handlePageStartedAndShowing();
		}
		// Dismisses any loading dialog left over from before the pause.
		hideLoadingDialog();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(isPageShowing()){
			// Ends the timed event that logPageView started, matched by the same Name.
			flurryManager.logEndPageView(getArguments().getString("Name"));
		}
	}

	/**
	 * Non-tab pages count as showing while resumed, tabs only while marked as showing.
	 */
	private boolean isPageShowing() {
		// For example, a tab whose isShowing is false returns false, and any page without
		// arguments returns false.
		return getArguments() != null
				&& (!getArguments().getBoolean("isTab", false) || getArguments().getBoolean(IS_SHOWING, false));
	}

	public void showLoadingDialog(String text) {
		// The dialog is indeterminate and can be cancelled. A second call replaces the reference,
		// so hideLoadingDialog dismisses only the latest dialog.
		pd = ProgressDialog.show(getActivity(), "Loading...", text, true, true);
	}

	public void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * The first menu item of the root, when its type is header.
	 */
	@Override
	public Item getHeaderItem() {
		// Needs the root item, so call this only after onActivityCreated has run setupRootItem.
		List<Item> items = ItemManager.getMenuItems(getRootItem().getId());
		// The type match ignores case, so Header and HEADER also count.
		if(items.size() > 0 && items.get(0).getItemType().equalsIgnoreCase("header")){
			return items.get(0);
		}
		return null;
	}

	/**
	 * A plain list has no header; menu screens override these.
	 */
	@Override
	public void setupHeaderI() {
	}

	@Override
	public void addHeaderItem(Item itemHeader) {
	}

	@Override
	public void removeHeaderItem(Item itemHeader) {
	}

	public void setTextColor(TextView textView) {
		if(textView != null){
			String textColorString = getArguments() != null ? getArguments().getString("ItemTextColor") : null;
			// A blank argument value counts as missing and falls back to the app domain setting.
			if(textColorString == null || textColorString.trim().length() == 0){
				textColorString = LibraryApplication.getAppDomainSetting("ItemTextColor");
			}
			if(textColorString != null && textColorString.trim().length() > 0){
				textView.setTextColor(ColorService.getColorInt(textColorString));
			} else {
				// Last resort when neither the arguments nor the domain give a colour.
				textView.setTextColor(getResources().getColor(R.drawable.text_color));
			}
		}
	}

	public void setupDivider(ListView lv) {
		String div = getArguments() != null ? getArguments().getString("separatorcolor") : null;
		if(div == null || div.trim().length() == 0){
			div = LibraryApplication.getAppDomainSetting("separatorcolor");
		}
		if(div != null && div.trim().length() > 0){
			// A custom colour always gets a 1 pixel divider. The default colour takes its height
			// from the divider_height string resource.
			lv.setDivider(new ColorDrawable(ColorService.getColorInt(div, null)));
			lv.setDividerHeight(1);
		} else {
			lv.setDivider(new ColorDrawable(getResources().getColor(R.color.menu_divider_color)));
			// That resource must hold a plain integer, or parseInt throws.
			lv.setDividerHeight(Integer.parseInt(getString(R.string.divider_height)));
		}
	}

	public void setupBackground(View layout) {
		setupBackground(layout, "bgimagepath", "backgroundcolor");
	}

	/**
	 * Priority is: an image path in the arguments, then a colour in the arguments, then the app
	 * domain colour or image, then the default drawable, then white.
	 */
	public void setupBackground(final View layout, String backgroundImageIep, String backgroundColorIep) {
		// Missing arguments are treated as an empty Bundle, so the lookups below simply return
		// null.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		String backgroundImagePath = args.getString(backgroundImageIep);
		String backgroundColor = args.getString(backgroundColorIep);
		// The argument colour is used only when no argument image is given. If it fails to parse,
		// the domain settings are tried next.
		if(backgroundImagePath == null && backgroundColor != null){
			try {
				setBackgroundColor(layout, backgroundColor);
				return;
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "could not split as number:" + backgroundColor, nfe);
			}
		}
		if(backgroundImagePath == null){
			backgroundColor = LibraryApplication.getAppDomainSetting(backgroundColorIep);
			String domainImagePath = LibraryApplication.getAppDomainSetting(backgroundImageIep);
			// usebackgroundcolor lets the domain colour win even when a domain image exists.
			boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor", false);
			// For example, with both a domain colour and a domain image and usebackgroundcolor
			// false, the image is loaded. With usebackgroundcolor true, the colour is used.
			if(backgroundColor != null && backgroundColor.trim().length() > 0
					&& (useBackgroundColor || domainImagePath == null || domainImagePath.trim().length() == 0)) {
				try {
					setBackgroundColor(layout, backgroundColor);
				} catch (NumberFormatException nfe) {
					Log.e(TAG, "could not split as number:" + backgroundColor, nfe);
					// A bad domain colour does not fall through to the image; the page turns white
					// instead.
					layout.setBackgroundColor(Color.WHITE);
				}
				return;
			} else if(domainImagePath != null && domainImagePath.trim().length() > 0) {
				backgroundImagePath = domainImagePath;
			} else {
				// Looks up a drawable named by the background_image_default string. A result of 0
				// means no such drawable exists.
				int res = AppDomain.getResID(LibraryApplication.context, getString(R.string.background_image_default), "drawable");
				if(res != 0){
					layout.setBackgroundResource(res);
				} else {
					layout.setBackgroundColor(Color.WHITE);
				}
				return;
			}
		}
		// Loads the image asynchronously at screen size. The layout keeps its current background
		// until the bitmap arrives.
		providerForImageLoader.get().loadImage(backgroundImagePath,
				new ImageParams(LibraryApplication.getScreenWidth(), LibraryApplication.getScreenHeight(), true).createNewOptions(),
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The load can finish after the fragment has been detached, when
						// getResources would throw, so the result is dropped in that case.
						if(isAdded()){
							DrawableWrapper.setBackgroundDrawable(layout, new BitmapDrawable(getResources(), loadedImage));
						}
					}
				});
	}

	/**
	 * Expects "r,g,b" decimal components; alpha is always 255.
	 */
	private void setBackgroundColor(View layout, String backgroundColor) throws NumberFormatException {
		// For example, 255,128,0 gives argb(255, 255, 128, 0). A part that is not a number throws
		// NumberFormatException for the caller to handle.
		String[] colorArray = backgroundColor.split(",");
		layout.setBackgroundColor(Color.argb(255, Integer.parseInt(colorArray[0]),
				Integer.parseInt(colorArray[1]), Integer.parseInt(colorArray[2])));
	}

	@Override
	public void onHideFragment() {
	}

	@Override
	public void onShowedFragment(int position) {
	}

	@Override
	public void setIsShowing() {
		getArguments().putBoolean(IS_SHOWING, true);
		// If onCreate has not run yet, the page view starts there instead, once the fragment
		// exists.
		if(getArguments().getBoolean(IS_CREATED, false)){
			handlePageStartedAndShowing();
		}
	}

	@Override
	public void setIsHidden() {
		getArguments().putBoolean(IS_SHOWING, false);
		// A tab's fragment may not be created yet (a push selecting a tab on the first resume).
		if(flurryManager != null){
			flurryManager.logEndPageView(getArguments().getString("Name"));
		}
	}

	private void handlePageStartedAndShowing(){
		// Name labels both the analytics event and the BugSense breadcrumb.
		String name = getArguments().getString("Name");
		flurryManager.logPageView(name, getArguments().getString("ItemType"));
		BugSenseHandler.leaveBreadcrumb(name);
		// The listener is registered again each time the page starts showing.
		setupInAppBilling();
	}

	/**
	 * On a finished purchase the list is redrawn so rows can show their purchased state.
	 */
	private void setupInAppBilling() {
		if(billingManager.purchaseEnabled()){
			billingManager.setPurchaseListener(new BillingManager.OnPurchaseListener() {
				@Override
				public void onPurchaseComplete(Purchase purchase) {
					// Only BaseAdapter offers notifyDataSetChanged, so other adapters are left as
					// they are.
					if(getListAdapter() instanceof BaseAdapter){
						((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					}
				}
			});
		}
	}

	public Item getRootItem() {
		// Null until setupRootItem runs in onActivityCreated.
		return rootItem;
	}
}
