/*
 * Lists the articles of one RSS feed and opens a tapped article in LocalRssActivity. The feed URL
 * is the "Content" argument. populateMenuItems downloads it, turns each article into an "RssPage"
 * Item row with a plain-text description, and keeps the raw Article list in rssItems beside the
 * rows. setListAdapter then resolves the display settings from the arguments and app-wide
 * settings. It hands the rows, the articles and those settings to the nested RssMenuAdapter, which
 * reads both lists by the same position. For subscription feeds, an options-menu filter opens
 * FilterRSSActivity. Its result rewrites "Content" and restarts the menu download, so a fresh list
 * replaces the old one.
 */
package com.zenvevia.amp.lib.rss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.menu.MenuManager;
import com.zenvevia.amp.lib.subscriptions.FilterRSSActivity;
import com.zenvevia.amp.lib.subscriptions.TopicUtils;
import com.google.inject.Inject;
import com.tmm.android.rssreader.reader.RssReader;
import com.tmm.android.rssreader.util.Article;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;

public class LocalRssMenuFragment extends AbstractMenuFragment {
	public static final String TAG = "Head-LocalRssMenuFragment";
	/**
	 * Keys looked up by setListAdapter. The two DEFAULT_ color strings are last-resort values,
	 * while DEFAULT_IMAGE is itself a key, naming the setting that holds the placeholder image.
	 */
	private static final String DESCRIPTION_COLOR = "RssDescriptionColor";
	private static final String DEFAULT_DESCRIPTION_COLOR = "215,215,215,1";
	private static final String TITLE_COLOR = "RssTitleColor";
	private static final String DEFAULT_TITLE_COLOR = "51,51,51,1";
	private static final String DISPLAY_IMAGE = "DisplayRssImage";
	private static final String DEFAULT_IMAGE = "RssStandardImagePage";
	private static final String LAYOUT = "RssLayout";

	/**
	 * Articles from the last fetch, in the same order and of the same length as the menu rows. The
	 * adapter reads publication dates from it, and handleItemClick reads the tapped article from
	 * it.
	 */
	private List<Article> rssItems;
	
	@Inject private RssMenuAdapter adapter;
	@Inject private HostProvider hostProvider;
	
	@Inject private MenuManager menuManager;
	
	/**
	 * Resolved in setListAdapter and kept so handleItemClick can forward them to LocalRssActivity.
	 */
	private int titleColor;
	private int descriptionColor;
	private Item headerItem;
	
	String content;
	/**
	 * Raised on every resume and cleared again in setListAdapter.
	 */
	private boolean isResume;
	
	/**
	 * Read from the "ItemType" argument in onCreateView; onCreateOptionsMenu compares it to decide
	 * whether the filter command shows.
	 */
	private String itemType;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG+"-onCreate():","Entered");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		itemType = getArguments().getString("ItemType");
		Log.d(TAG+"-onCreateView():","itemType="+itemType);
		return super.onCreateView(inflater, container, savedInstanceState);
	}	
	
	@Override
	public void onResume() {
		Log.d(TAG+"-onResume():","Entered");
		
		super.onResume();
		isResume = true;
		// The feed is fetched again on every resume, off the UI thread: the menu download builds
		// the items and then sets the adapter, so setListAdapter always sees a non-null rssItems.
		// The first load is started by the base class, or by the tab becoming visible.
		if (isFinishedLoading()) {
			getMenuManager().startMenuDownload();
		}
	}

	@Override
	public List<Item> populateMenuItems(int id) {
		Log.d(TAG+"-populateMenuItems():","Entered id="+id);
		// Starts from an empty list on every call so repeated resumes do not append duplicate
		// rows; the rows are built apart and set at the end, as the menu download calls this
		// again on each resume.
		List<Item> rows = new ArrayList<Item>();
        
		// Read again on every call, so a "Content" value replaced by onActivityResult takes effect
		// on the next download.
		content = getArguments().getString("Content");
		Log.d(TAG+"-populateMenuItems():","content="+content);
		
		// The feed is read from the "Content" argument (the item's feed, or the topic RSS URL for
		// subscription feeds); no item limit is applied.
		List<Article> articles = RssReader.getLatestRssFeed(content, Integer.MAX_VALUE);    	
		for (Article job : articles) {
			Log.d(TAG+"-populateMenuItems():","job="+job.getTitle());
			Item item = new Item();
			item.setName(job.getTitle());

			// Jsoup parses the description as HTML, and text() keeps only the text, so <p>Hi
			// <b>there</b></p> becomes "Hi there".
			if (job.getDescription() != null) {
				item.setContent(Jsoup.parse(job.getDescription()).text());
			}

			String imagePath = job.getImageUrl();
			if (imagePath != null) {
				// The file name is the text after the last slash, so .../img/pic.jpg gives
				// pic.jpg. A URL without any slash is used whole, because lastIndexOf returns -1
				// and the substring starts at 0.
				String imageFileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
				item.setImageFileName(imageFileName);
				item.setImageUrl(imagePath);
			}
			item.setItemType("RssPage");

			rows.add(item);
		}
		// Assigned after the loop, so rows and rssItems end up the same length, with each row at
		// the index of its article.
		rssItems = articles;
		setMenuItems(rows);

		Log.d(TAG+"-populateMenuItems():","getMenuItems().size()="+getMenuItems().size());
		Log.d(TAG+"-populateMenuItems():","after getMenuItems().size()="+getMenuItems().size());
		return getMenuItems();
	}

	@Override
	public Item getHeaderItem() {
		Item ret = null;
		// The candidate is the root item's first stored menu item. It is returned only if its type
		// is "header" in any letter case; otherwise the result is null.
		List<Item> items = ItemManager.getMenuItems(getRootItem().getId());
		Log.d(TAG+"-getHeaderItem():","items.size()="+items.size());
		
		if (items != null && items.size() > 0) {
			Item h = items.get(0);
			Log.d(TAG+"-setupHeaderI():","h.getItemType()="+h.getItemType());
			
			if (h.getItemType().toLowerCase().equals("header")) {
				ret = h;
			}
		}
		
		return ret;
	}

	@Override
	public void removeHeaderItem(Item itemHeader) {
		
	}
	@Override
	public MenuAdapter getAdapter() {
		return adapter;
	}
	@Override
	protected void setListAdapter() {
		Log.d(TAG + "-setListAdapter():","rssItems.size()=" + rssItems.size() + " items.size=" + getMenuItems().size());
		if (!isResume) {
		}
		
		isResume = false;
		Log.d(TAG+"-setListAdapter():","after rssItems.size()="+rssItems.size()+" items.size="+getMenuItems().size());
		
		// Determine settings
		Bundle b = getArguments();
		// The arguments value is looked up first, with the app-domain setting passed as the
		// fallback. Only the colors and the display flag carry constant last-resort values, so
		// defaultImage can end up null, while displayImage falls back to true.
		String defaultImage = SettingsManager.getStringSetting(b, DEFAULT_IMAGE, LibraryApplication.getAppDomainSetting(DEFAULT_IMAGE));
		boolean displayImage = SettingsManager.getBooleanSetting(b, DISPLAY_IMAGE, LibraryApplication.getAppDomainSettingBoolean(DISPLAY_IMAGE, true));
		String layout = SettingsManager.getStringSetting(b, LAYOUT);
		// Only a layout value of "banner", in any letter case, selects the banner cell; null or
		// any other value gives the extended menu cell.
		boolean isBannerView = (layout != null && layout.equalsIgnoreCase("banner")) ? true : false;	
		String titleColorString = SettingsManager.getStringSetting(b, TITLE_COLOR, LibraryApplication.getAppDomainSetting(TITLE_COLOR, DEFAULT_TITLE_COLOR));
		// ColorService turns the comma-separated setting string into a color int.
		titleColor = ColorService.getColorInt(titleColorString);
		String descriptionColorString = SettingsManager.getStringSetting(b, DESCRIPTION_COLOR, LibraryApplication.getAppDomainSetting(DESCRIPTION_COLOR, DEFAULT_DESCRIPTION_COLOR));
		descriptionColor = ColorService.getColorInt(descriptionColorString);
		RssSettings settings = new RssSettings(defaultImage, displayImage, titleColor, descriptionColor);
		
		// init stores this rssItems list itself, so the adapter and the fragment read one shared
		// article list.
		adapter.init(getActivity(), getRootItem(), getMenuItems(), rssItems, isBannerView, settings);
		setListAdapter(adapter);
	}
	
	@Override
	public void handleItemClick(long id, int position){
	    // List positions count the header view, if any, before the articles; e.g. position 3
	    // under one header reads article 2.
	    int adjustedPosition = position - getListView().getHeaderViewsCount();
	    
		Article item = rssItems.get(adjustedPosition);
    	// The extras carry the article's title, raw description, link, image URL and the resolved
    	// colors, keyed by LocalRssFragment's constants, plus this list's own "Name".
    	Intent rssIntent = new Intent(LibraryApplication.context, LocalRssActivity.class);
    	rssIntent.putExtra(LocalRssFragment.RSS_TITLE_ARG, item.getTitle());
    	rssIntent.putExtra("Content", item.getDescription());
    	rssIntent.putExtra(LocalRssFragment.LINK_ARG, item.getUrl().toString());
    	rssIntent.putExtra("Name", getArguments().getString("Name"));
    	rssIntent.putExtra(LocalRssFragment.TITLE_COLOR_ARG, titleColor);
    	rssIntent.putExtra(LocalRssFragment.DES_COLOR_ARG, descriptionColor);
    	rssIntent.putExtra(LocalRssFragment.IMAGE_PATH_ARG, item.getImageUrl());
    	startActivity(rssIntent);
	}
	
	@Override
	public void onShowedFragment(int tag) {
		super.onShowedFragment(tag);
		Log.d(TAG+"-onShowedFragment():","id="+tag);
		Log.d(TAG+"-onShowedFragment():","getArguments()="+getArguments());
		Log.d(TAG+"-onShowedFragment():","getMenuManager()="+getMenuManager());
	}
	
	@Override
	public void onHideFragment() {
		Log.d(TAG+"-onHideFragment():","");
		super.onHideFragment();
	}
		
	   // called with result from FilterRSSActivity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG+"-onActivityResult():","requestCode="+requestCode+" resultCode="+resultCode);
   		if (requestCode == REQUEST_FILTER) {
   			//reset menumanager to load fresh data
   			String webService = hostProvider.getTopicRSSUrl();
            Log.i(TAG, "webService="+webService);
            webService += TopicUtils.getRSSUrl2();
            Log.i(TAG, "webService2="+webService);
            Bundle b = getArguments();
            // Writing into the fragment's own arguments Bundle changes what populateMenuItems
            // reads as "Content" on the coming download and on later resumes.
            b.putString("Content", webService);
            Log.i(TAG, "new b="+b);
   			// init, onCreateView and startMenuDownload run in that order on the injected
   			// MenuManager, so the download starts with this fragment and its updated arguments
   			// already in place.
   			menuManager.init(getActivity(), getArguments().getInt("Id"), this, getArguments());
   			menuManager.onCreateView(getView());
   			menuManager.startMenuDownload();
   		}
   	}
    
	/**
	 * Request code linking startActivityForResult in onOptionsItemSelected to the check in
	 * onActivityResult.
	 */
	public static int REQUEST_FILTER = 33;
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu1, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu1, inflater);
		// menu_rss supplies the filter item, which is shown and enabled only for subscription
		// feeds and hidden and disabled otherwise.
		inflater.inflate(R.menu.menu_rss, menu1);
		
		//for suscription rss item, show the extra filter command in the menu
		Log.d(TAG + "-onCreateOptionsMenu():","itemType=" + itemType);
		
		boolean isSubscriptionRssFeed = false;
		// itemType must already be set by onCreateView; without an "ItemType" argument it is null
		// and this call throws NullPointerException.
		if (itemType.equalsIgnoreCase("subscriptionrssfeed")) {
			isSubscriptionRssFeed = true;
		}
		
		com.actionbarsherlock.view.MenuItem menuitem_filter = menu1.findItem(R.id.menuitem_filter_rss);
		
		if (isSubscriptionRssFeed) {
			menuitem_filter.setVisible(true);
			menuitem_filter.setEnabled(true);
		}
		else {
			menuitem_filter.setVisible(false);
			menuitem_filter.setEnabled(false);
		}
    }	
		
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    Log.d(TAG + "-onOptionsItemSelected():","item=" + item);
	    
		// The filter item starts FilterRSSActivity for a result. Every item, this one included, is
		// still passed to the superclass, and its return value is returned.
		if (item.getItemId() == R.id.menuitem_filter_rss) {
	    	Log.i(TAG, "Filter");
	    	Intent ii = new Intent(getActivity(), FilterRSSActivity.class);
	    	startActivityForResult(ii, REQUEST_FILTER);
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Adapter for the feed list. Rows supply the name, text and image, while the parallel article
	 * list supplies publication dates; both are read by the same list position.
	 */
	protected static class RssMenuAdapter extends MenuAdapter {
		private List<Article> rssItems;
		private boolean isBannerView;
		private String defaultImage;
		private boolean displayImage;
		private int titleColor;
		private int descriptionColor;
		
		@Inject
		public RssMenuAdapter(Activity context) {
			super(context);
		}

		/**
		 * Replaces the article list contents in place and refreshes the list. Before init has run
		 * there is no list, and the call does nothing.
		 */
		public void updateRss(List<Article> _rss) {
			if(rssItems != null) {
				rssItems.clear();
				rssItems.addAll(_rss);
				notifyDataSetChanged();
			}
		}
		
		public void init(Activity context, Item rootItem, List<Item> items, List<Article> _rss, boolean _isBannerView, RssSettings _settings) {
			// The cell layout follows the banner flag; MenuType.ITEM is passed for every feed
			// list.
			super.init(context, rootItem, items, MenuType.ITEM, _isBannerView ? R.layout.cell_rss_banner : R.layout.cell_extended_menu);
			rssItems = _rss;
			isBannerView = _isBannerView;
			defaultImage = _settings.defaultImage;
			displayImage = _settings.displayImage;
			titleColor = _settings.titleColor;
			descriptionColor = _settings.descriptionColor;
			Log.i("Head-MenuAdapter", "bannerView="+_isBannerView);
			Log.i("Head-MenuAdapter", "displayImage="+displayImage);
		}
		
		protected void adjustIconDimensions(ImageView icon, int rowHeightPx) {
			
		}
		
		@Override
		public int getCount(){
			// The count follows the article list and is zero until init supplies one. It matches
			// the row count because populateMenuItems builds one row per article.
			int count = 0;
			if(rssItems != null){
			    Log.d("Head-MenuAdapter-getCount():","rssItems.size()=" + rssItems.size() + " items.size=" + items.size());
				count = rssItems.size();
			}
			return count;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
	        Item row = items.get(position);
	        
	        ExtendedMenuHolder menuHolder;
	        
	        // A new cell gets a holder that caches its four views in the tag, and a recycled cell
	        // reuses that holder. So both cell layouts need name, image, description and details
	        // ids.
	        if(convertView == null){
	        	convertView = getInflater().inflate(getLayoutId(), null);
	        	menuHolder = new ExtendedMenuHolder();
	        	menuHolder.text = (TextView)convertView.findViewById(R.id.name);
	        	menuHolder.icon = (ImageView)convertView.findViewById(R.id.image);
	        	menuHolder.description = (TextView)convertView.findViewById(R.id.description);
	        	menuHolder.details = (TextView)convertView.findViewById(R.id.details);

    			convertView.setTag(menuHolder);
        	} else {
        		menuHolder = (ExtendedMenuHolder)convertView.getTag();
        	}     	
        	// The view returned by the formatter replaces convertView, and the icon is taken from
        	// the holder.
        	convertView = getFormatter().setupRowHeight(convertView, row, menuHolder.getIcon());
        	
        	// Colors are set on every bind, so a recycled cell never keeps values from an earlier
        	// setting.
        	menuHolder.text.setTextColor(titleColor);
        	menuHolder.description.setTextColor(descriptionColor);
        	menuHolder.details.setTextColor(descriptionColor);
        	
        	setupRow(row, menuHolder, position);
	        return getFormatter().setBackground(row, convertView);
	    }
	
	    @Override
		protected void setupRow(Item row, AmpAdapter.MenuViewHolder menuHolder, int position) {
	    	int rssPosition = position;
	        ExtendedMenuHolder extendedMenuHolder = (ExtendedMenuHolder)menuHolder;
	        extendedMenuHolder.text.setText(row.getName());
	        handleRssIcon(row, extendedMenuHolder.icon, position);
	        extendedMenuHolder.description.setText(row.getContent());
	         
	        // The date comes from the Article at the same index as the row; its trailing zone name
	        // picks the parse pattern.
	        String pubDate = rssItems.get(rssPosition).getPubDate();
			Log.i("Head-MenuAdapter", "pubDate="+pubDate);
	        SimpleDateFormat inFormat = null;
	        // A null date leaves the details view as it is.
	        if(pubDate != null) {
	        	// The recognised endings are Z, GMT and CDT, each parsed with that literal suffix
	        	// and its zone, with CDT read at a fixed GMT-05:00. Any other ending, such as a
	        	// numeric offset, is shown unparsed.
	        	if(pubDate.endsWith("Z")) {
		        	// The Z form is parsed as UTC.
		        	inFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss 'Z'");
		        	inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		        } else if (pubDate.endsWith("GMT")) {
		        	inFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss 'GMT'");
		        	inFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		        } else if (pubDate.endsWith("CDT")) {
		        	inFormat = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss 'CDT'");
		        	inFormat.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
		        }
		        
		        if(inFormat != null) {
		        	try {
						Date date = inFormat.parse(pubDate);
						// Output shows the abbreviated month, the day, the year and a 12-hour time
						// with an AM/PM marker in the default locale.
						SimpleDateFormat outFormat = new SimpleDateFormat("MMM d yyyy h:mm aa",Locale.getDefault());
				        extendedMenuHolder.details.setText(outFormat.format(date));				
		        	} catch (ParseException e) {
		        		e.printStackTrace();
		        		extendedMenuHolder.details.setText(pubDate);
		        	}
		        }
		        else {
			        extendedMenuHolder.details.setText(pubDate);
		        }
	        }
		}

        /**
         * Picks the icon in order: the row's own image, then the default image, each only when
         * displayImage is true. Otherwise the icon is hidden when the list uses banner cells or
         * images are off. In the one remaining case (images on, no row or default image, not
         * banner), visibility is not changed.
         */
        private void handleRssIcon(Item row, ImageView imageView, int position) {
            if(row.getImageUrl() != null && displayImage) {    // NOTE:display image regardless of banner view
                imageView.setVisibility(View.VISIBLE);
                getFormatter().setupIcon(row.getImageUrl(), imageView, position);
            } else if(defaultImage != null && displayImage) { // NOTE:display default image regardless of banner view
                // No individual image but default image exists, so display default for all rows
                imageView.setVisibility(View.VISIBLE);
                getFormatter().setupIcon(defaultImage, imageView, position);
            } else if(isBannerView || !displayImage) {
                // banner view overrides default image, so no image for rows
                imageView.setVisibility(View.GONE);
            }
        }
		
		/**
		 * Adds the description and publication-date views to the base holder.
		 */
		private class ExtendedMenuHolder extends AmpAdapter.MenuViewHolder {
			TextView description;
			TextView details;
		}
	}
    /**
     * Carries the four resolved display settings from setListAdapter into RssMenuAdapter.init.
     */
    private class RssSettings {
        String defaultImage; 
        boolean displayImage; 
        int titleColor;
        int descriptionColor;
        
        public RssSettings(String defaultImage, boolean displayImage, int titleColor, int descriptionColor) {
            this.defaultImage = defaultImage; 
            this.displayImage = displayImage; 
            this.titleColor = titleColor;
            this.descriptionColor = descriptionColor;
        }
    }
}
