/*
 * Shows one tour as a list: a web-view header with the tour's content text, a row holding a map
 * button and a start button, then one row per tour item. The fragment reads the pin path and
 * content text from its arguments and passes them, with the root item, menu items and social flag,
 * into the injected TourAdapter, whose init must run before the list asks it for rows. Header and
 * button colors come from two app domain settings read through getTourColors, with resource colors
 * as fallbacks. Both buttons check the connection mode and then open the tour map item's activity
 * with the tour id as an extra. Taps on item rows go to the navigation manager along with the
 * row's index among the tour items.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.google.inject.Inject;

import java.util.List;

public class TourFragment extends AbstractMenuFragment{
	@Override
	public List<Item> populateMenuItems(int currentRootItemId){
		// Tour items are the menu items stored under the given root item id.
		return ItemManager.getMenuItems(currentRootItemId);
	}

	@Inject TourAdapter adapter;
	private String pinPath;
	private static final String TAG = "TourFragment";
	
	private boolean isSocialTour = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cached from the arguments and later handed to the adapter, which sends it as the
		// MapPinPath extra of the map intent.
		pinPath = getMapPinPath();
	}
	
	protected String getMapPinPath(){
		// Needs arguments to be set; getArguments() returns null when none were given, and this
		// call would then throw.
		return getArguments().getString("mappinpath");
	}

	@Override
	public int getRootId() {
		return rootId;
	}

	@Override
	public void setRootId(int rootId) {
		this.rootId = rootId;
	} 
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_editable);
	}
	
	@Override
	public void setupListAdapter() {
		// setAdapter initialises the adapter and attaches it; the divider and click listener then
		// act on that same list view.
		setAdapter();
		ListView lv = getListView();
		setupDivider(lv);
		setupOnItemClickListener();
	}

	protected void setAdapter() {
		String contentString = getArguments().getString("Content");
		// setSocialTour must be called before this, because init copies the boolean into the
		// adapter and later changes do not reach it.
		adapter.init(getActivity(), getRootItem(), contentString,  getMenuItems(), isSocialTour, pinPath);
		setListAdapter(adapter);
	}
	
	public void setSocialTour(boolean isSocialTour) {
		this.isSocialTour = isSocialTour;
	}
	
	public void handleItemClick(long id, int position) {
			// The adapter's header and button rows hold no item.
			Item item = adapter.getItem(position);
			if (item == null) {
				return;
			}
			Bundle bundle = new Bundle();
			// Subtracts the two non-item rows, so list position 2 becomes tour index 0 in the
			// TourPosition extra.
			bundle.putInt("TourPosition", position - adapter.NUM_HEADER_ROWS);
			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item, bundle);
	}
	
	/**
	 * Adapter listing the tour's items.
	 */
	public static class TourAdapter extends AmpAdapter{
		public static final String TAG = "TourAdapter";
		
		/**
		 * The list passed to init is stored, not copied, so insert and remove change that same
		 * list.
		 */
		public List<Item> tourItems;
		/**
		 * Row 0 is the header, row 1 the button bar; the tour items follow.
		 */
		private final int NUM_HEADER_ROWS = 2;
		/**
		 * Content text for the header web view, kept unwrapped; setupHeader adds the color div
		 * each time.
		 */
		String headerString;
		boolean isSurvey;
		
		private ConnectionModeService connectionService;
		private Activity ctx;
		
		/**
		 * The root item's id, used to look up the tour map item and sent as the TourId extra.
		 */
		int tourId;
		
		private boolean isSocialTour;
		@Inject AmpLocationManager locationManager;
		protected LayoutInflater mInflater;
		
		@Inject
		public TourAdapter(Activity context) {
			super(context);
		}
		
		/**
		 * Must run before the list calls getCount or getView, because tourItems, mInflater, ctx
		 * and connectionService are only set here.
		 */
		public void init(Activity context, Item item, String contentString, List<Item> menuItems, boolean isSocialTour, String pinPath) {
			super.init(item);
			tourItems = menuItems;
			mInflater = LayoutInflater.from(context);
			
			headerString = contentString;
			tourId = item.getId();
			connectionService = Factory.getConnectionMode();
			ctx = context;
			this.pinPath = pinPath;
			
			this.isSocialTour = isSocialTour;
		}
		
		 public int getCount() {
			 // Two fixed rows plus one per item, so an empty tour still shows the header and the
			 // buttons (count 2).
			 return tourItems.size() + NUM_HEADER_ROWS;
		 }

		 @Override
		public int getViewTypeCount() {
			// Three view types: header, button bar and item row.
			return NUM_HEADER_ROWS + 1;
		}

		 /**
		  * Null for the header and button rows.
		  */
		 @Override
		 public Item getItem(int position) {
		    // Example: position 4 maps to tourItems index 2.
		    return position < NUM_HEADER_ROWS ? null : tourItems.get(position - NUM_HEADER_ROWS);
		 }
		 
		 public long getItemId(int position) {
		     return position;
		 }
		 
			@Override
			public int getItemViewType(int position) {
				// Position 0 gives type 0, position 1 type 1, and every later position type 2, so
				// the list only hands back a recycled view of the same kind, which the getTag
				// casts rely on.
				return Math.min(position, NUM_HEADER_ROWS);
			}
			
			public void insert(Item object, int index) {
				// index is a tourItems index, not a list position.
				tourItems.add(index, object);	
			}

			public void remove(Item item) {
				tourItems.remove(item);
				notifyDataSetChanged();
			}

			/**
			 * position here is a tourItems index; list positions also count the two header rows.
			 */
			public void remove(int position) {
				tourItems.remove(position);
				notifyDataSetChanged();
			}

		 public View getView(int position, View convertView, ViewGroup parent) {
		        // Rows 0 and 1 have their own builders; only rows 2 and up reach the holder code
		        // below.
		        if (position == 0) {
		        	return setupHeader(convertView);
		        } else if (position == 1) {
		        	return setupButtons(convertView);
		        }
		        MenuViewHolder menuHolder;
		        
		        Item row;
		        if (convertView == null) {
					// Inflating with the parent and attachToRoot false gives the cell the list's
					// layout parameters without adding it to the list.
					convertView = mInflater.inflate(R.layout.cell_menu, parent, false);
					
					menuHolder = new MenuViewHolder();
					menuHolder.text = (TextView) convertView.findViewById(R.id.name);
					menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
					menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
							
					convertView.setTag(menuHolder);
				} else {
					menuHolder = (MenuViewHolder) convertView.getTag();
				}

		        // Never null here, since position is at least 2.
		        row = getItem(position);

				menuHolder.text.setText(row.getName());

		        // The returned view is the one used from here on.
		        convertView = getFormatter().setBackground(row, convertView);
				getFormatter().setTextColor(row, menuHolder.text);

		        // NoItems rows show text only; clearing icon and arrow also removes images left
		        // over from a recycled cell.
		        if (row.getItemType().equalsIgnoreCase("NoItems")) {
					menuHolder.icon.setImageDrawable(null);
					menuHolder.nextarrow.setImageDrawable(null);
				}
				else {
					getFormatter().loadIcon(position, row.getImageUrl(), -1, menuHolder.icon);
					menuHolder.icon.setVisibility(View.VISIBLE);
					
					getFormatter().setDisclosureInd(row, menuHolder.nextarrow);
				}
				
				convertView = getFormatter().setupRowHeight(convertView, row, menuHolder.getIcon());
				
				return convertView;
		 }
		 
		 class HeaderViewHolder {
			 WebView webview;
		 }

		/**
		 * Only showMap sends this as MapPinPath; the start button does not.
		 */
		private String pinPath;
		 
	private View setupHeader(View convertView) {
		HeaderViewHolder headerHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_header, null);
			
			headerHolder = new HeaderViewHolder();
			headerHolder.webview = (WebView) convertView.findViewById(R.id.webview);

			convertView.setTag(headerHolder);
		}
		else {
			headerHolder = (HeaderViewHolder) convertView.getTag();
		}
		headerHolder.webview.setHorizontalScrollBarEnabled(false);
        // JavaScript is turned on for the header page built below.
        headerHolder.webview.getSettings().setJavaScriptEnabled(true);
        	
		String[] tourColors = getTourColors();
    	// Index 1 holds the text color setting; with none it falls back to black. headerString
    	// itself stays unwrapped, so each call wraps it in one div.
    	String newHeaderString;
    	if(tourColors[1] != null && ! tourColors[1].equals("")) {
			// ColorService supplies the hex digits; the leading # is added here.
			newHeaderString = "<div style=\"color:#" + ColorService.getColorHex(tourColors[1], false) + "\">" + headerString +"</div>";
    	}else{
    		newHeaderString = "<div style=\"color:#000000\">" + headerString +"</div>";
    	}
    	
    	WebViewManager wvMan = new WebViewManager(-1);
		// reformatHtml with the "tour" key turns the div into the page that is both loaded and
		// given to webClient.
		String html = wvMan.reformatHtml(newHeaderString, "tour");
		
    	// Index 0 holds the background setting; without it the tour_bar_color resource is used.
    	if(tourColors[0] != null && ! tourColors[0].equals("")) {
    		int bgColor = ColorService.getColorInt(tourColors[0]);
			headerHolder.webview.setBackgroundColor(bgColor);
    	}else{
			headerHolder.webview.setBackgroundColor(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
    	}
			// The webClient field is re-initialised with this html on every header bind before it
			// is attached.
			webClient.init(ctx, html);
	        headerHolder.webview.setWebViewClient(webClient);
	        
		// The base URL lets relative references in the html resolve to the app's drawable
		// resources.
		headerHolder.webview.loadDataWithBaseURL("file:///android_res/drawable/", html, "text/html", "UTF8", null);
		
		return convertView;
	}
	 
	public View setupButtons(View convertView) {
		// Only a freshly inflated row gets listeners and colors; a recycled button row comes back
		// as first set up, so later setting changes do not reach it.
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.cell_button, null);
		
			setupColors(convertView);
		}
		return convertView;
	}
	
	/**
	 * Decides background colors and text colors for the start and map buttons
	 */
	public void setupColors(View convertView) {
		// A new holder for each inflated row; it is stored as the view's tag at the end.
		ButtonHolder buttonHolder = new ButtonHolder();
		buttonHolder.mapButton = (Button) convertView.findViewById(R.id.map_button);
		handleMapButton(buttonHolder);
		
		buttonHolder.startButton = (Button) convertView.findViewById(R.id.start_button);
		handleStartButton(buttonHolder);
		
		String[] tourColors = getTourColors();
		
		handleTextColors(tourColors[1], buttonHolder);
		
		handleBackgroundColors(tourColors[0], convertView, buttonHolder);
		
		convertView.setTag(buttonHolder);
	}
	
	public void handleTextColors(String color1, ButtonHolder buttonHolder) {
		// Null and empty both count as unset and fall back to the tour_bar_text_color resource.
		if(color1 != null && ! color1.equals("")) {
			int textColor = ColorService.getColorInt(color1);
			setTextColors(textColor, buttonHolder);
		}else{
			setTextColors(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color), buttonHolder);
		}
	}
	
	public void setTextColors(int color, ButtonHolder buttonHolder) {
		buttonHolder.mapButton.setTextColor(color);
		buttonHolder.startButton.setTextColor(color);
	}
	
	public void handleBackgroundColors(String color1, View convertView, ButtonHolder buttonHolder) {
		// hasCustomButtonColors() is true when the hastourbuttoncolors setting is false or
		// missing, so the configured background is used only when that setting is true. Example:
		// setting true and a color given: the gradient runs from that color down to the same color
		// at 80% brightness.
		if(color1 != null && ! color1.equals("") && ! hasCustomButtonColors()) {
			int bgColor = ColorService.getColorInt(color1);
			int darkerBg = getHSV(bgColor);
			setBackgroundColors(convertView, buttonHolder, bgColor, darkerBg);
		}else{
			// Fallback gradient: top is tour_bar_color darkened to 80% value, bottom is a fixed
			// color parsed by ColorService.
			int darkerBg = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
			
			int bottom = ColorService.getColorInt("105,105,105,1");
			setBackgroundColors(convertView, buttonHolder, darkerBg, bottom);
		}
	}
	
	/**
	 * Gives both buttons a rounded top-to-bottom gradient with a border in the top color,
	 * and fills the row background with the bottom color.
	 * @return the gradient applied to the buttons
	 */
	public GradientDrawable setBackgroundColors(View convertView, ButtonHolder buttonHolder, int bgColor, int gradientBottom) {
		convertView.setBackgroundColor(gradientBottom);
		GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] {bgColor, gradientBottom});
		// Corner radius 3 and stroke width 1 are in pixels.
		gd.setCornerRadius(3);
		gd.setStroke(1, bgColor);
		DrawableWrapper.setBackgroundDrawable(buttonHolder.mapButton, gd);
		
		// The same drawable instance backs both buttons.
		DrawableWrapper.setBackgroundDrawable(buttonHolder.startButton, gd);
		return gd;
	}
	
	public String[] getTourColors() {
		// Index 0 is the background color setting, index 1 the text color setting; callers treat
		// null and empty as unset.
		String[] tourColors = {
				LibraryApplication.getAppDomainSetting("tourcontentbackgroundcolor"),
				LibraryApplication.getAppDomainSetting("tourcontenttextcolor")};
		return tourColors;
	}

	public boolean hasCustomButtonColors() {
		return (! LibraryApplication.getAppDomainSettingBoolean("hastourbuttoncolors", false));
	}

	protected int getHSV(int color) {
	// Keeps hue and saturation and scales brightness by 0.8: a color with value 1.0 comes back
	// with value 0.8, and black stays black.
	float[] hsv = new float[3];
     Color.colorToHSV(color, hsv);
     hsv[2] *= 0.8f; // value component
     int darkerBg = Color.HSVToColor(hsv);
	return darkerBg;
	}
	
	public void handleMapButton(ButtonHolder buttonHolder) {
		buttonHolder.mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMap();
			}
		});
	}
	
	public void showMap() {
		// When the connection mode does not allow the operation this shows an alert and returns
		// false, and nothing is opened.
		boolean allow = connectionService.isOperationAllowedAndShowAlert(ctx, "Tour Map");
		if(allow){
			// Targets the tour map item of this tour; if the navigation manager returns no intent,
			// the tap does nothing.
			Intent intent = Factory.getNavigationManager().getIntentForItemId(LocationInfoManager.getTourMap(tourId));
			if(intent != null){
				intent.putExtra("TourId", tourId);
				intent.putExtra("Name", "Tour Map");
				intent.putExtra("SocialTour", isSocialTour);
				intent.putExtra("MapPinPath", pinPath);

				ctx.startActivity(intent);
			}
		}
	}

	public void handleStartButton(ButtonHolder buttonHolder) {
		buttonHolder.startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean allow = connectionService.isOperationAllowedAndShowAlert(ctx, "Start Tour");
				if(allow){
					// Same target as the map button, but with StartTour set and without the
					// SocialTour and MapPinPath extras.
					Intent intent = Factory.getNavigationManager().getIntentForItemId(LocationInfoManager.getTourMap(tourId));
					if(intent != null){
						intent.putExtra("TourId", tourId);
						intent.putExtra("StartTour", true);
						intent.putExtra("Name", "Tour Map");

						ctx.startActivity(intent);
					}
				}
			}
		});
	}
	
	class ButtonHolder {
		Button mapButton;
		Button startButton;
	}
}
}
