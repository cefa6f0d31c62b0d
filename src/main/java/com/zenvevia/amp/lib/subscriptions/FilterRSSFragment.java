/*
 * Lets the user pick which subscribed topics' RSS feeds appear in the news feed, showing each
 * subscribed topic that has a feed as a checkable row, with a search box that narrows the list by
 * name. populateMenuItems builds TopicRSS entries from TopicUtils.getSubscribed, checks those
 * whose id is in filteredTopics, sorts them by name and hands them to TopicArrayAdapter on the UI
 * thread. The fragment, the adapter and every ViewHolder share one filteredTopics set, so a
 * checkbox change updates it in place and is also stored through TopicUtils.setFilteredRSS. Text
 * typed in the action-bar search view flows through textWatcher into TopicArrayAdapter.filter.
 */
package com.zenvevia.amp.lib.subscriptions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FilterRSSFragment extends AbstractTopicsFragment
{
	private static String TAG = "FilterRSSFragment";
	
	@Inject
	private TopicArrayAdapter listAdapter;		
	private ListView listView;	
	@Inject protected Provider<ImageLoader> providerForImageLoader;
	/**
	 * Row text color read in onCreateView. ViewHolder applies it when a row is first inflated, so
	 * it must be set before the list shows any rows.
	 */
	int cellTextColor;

	/**
	 * Entries currently in the adapter. The same list object becomes the adapter's search_items,
	 * so search filtering empties and refills it in place.
	 */
	List<TopicRSS> l_rss;
	/**
	 * Ids of the topics checked for the feed. It is passed by reference to the adapter and to
	 * every ViewHolder, not copied.
	 */
	Set<Integer> filteredTopics = new HashSet<Integer>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState){
    	
    	View view = super.onCreateView(inflater, container,savedInstanceState,R.layout.menu);  
    	// Id of the item whose extra properties hold the header and cell colors; defaults to 0
    	// when the setting is absent.
    	int ss = LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid",0);
    	
    	Item ssItem = ItemManager.getItemForId(ss);
    	String itemText = ssItem.getItemExtraProperty("itemtextcolor");
    	
    	int itemTextColor = ColorService.getColorInt(itemText);
    	Log.i(TAG,"itemTextColor hex="+ColorService.getColorHex(itemTextColor));
    	TextView tv_header = (TextView)view.findViewById(R.id.tv_header);
    	tv_header.setVisibility(View.VISIBLE);
    	tv_header.setTextColor(itemTextColor);
    	tv_header.setText("Please select the topics you would like to see in your news feed");

    	String cellText = ssItem.getItemExtraProperty("celltextcolor");
    	cellTextColor = ColorService.getColorInt(cellText);
    	Log.i(TAG,"cellTextColor hex="+ColorService.getColorHex(cellTextColor));
		return view;			
    }
    
	@SuppressLint("NewApi")
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		listView = getListView();
		getActivity().getActionBar().setTitle("News Filters");
	}
	
	 @Override 
	 public void onResume(){
		 Log.i(TAG,"onResume()");
		   // Adds the stored filtered ids to the shared set. addAll never drops ids already there,
		   // so ids are removed only by the checkbox handler.
		   List<Integer> fil_events = TopicUtils.getFilteredRSS();
		   Log.i(TAG,"yy file_events="+fil_events);
		   this.filteredTopics.addAll(fil_events);
		   Log.i(TAG,"yy filtered_topics="+this.filteredTopics);
		 super.onResume();
	 }
	 
	 @Override
	public void onPause() {
		super.onPause();
		// Reports RESULT_OK to the hosting activity on every pause, whether or not any selection
		// changed.
		getActivity().setResult(Activity.RESULT_OK); 
	}
	
	@Override
	public void setAdapter(MenuAdapter adapter)
	{
		// The passed adapter is ignored; the superclass always receives the injected listAdapter,
		// the same one getAdapter returns.
		super.setAdapter(this.listAdapter);

	}
	
	@Override
	public MenuAdapter getAdapter() {
		return this.listAdapter;
	}
	
	@Override
	public List<Item> populateMenuItems(int id)
	{
		Log.i(TAG,"populateMenuItems() id="+id);
		// Whatever id the caller passes, the list is built from the topic root.
		id = Topic.ROOT_ID;
		Log.i(TAG,"forced populateMenuItems() id="+id);
		
		List<Integer> itemIDs = TopicUtils.getSubscribed();		
		List<Item> items = ItemManager.getItemsForIds(itemIDs);		
		Log.i(TAG,"populate items="+items);
		
		final List<Item> l_items = new ArrayList<Item>();
		l_rss = new ArrayList<TopicRSS>();
		// Keeps only subscribed items that have at least one feed, each paired with its first
		// feed. For example, three subscriptions where one has no feeds give two rows.
		for(Item item: items) {
			Topic t = new Topic(item);
			List<Item> feeds = t.getFeeds();
			Log.i(TAG,"t.feeds()="+feeds);
			if(feeds != null && feeds.size()>0){
				Item ii = feeds.get(0);
				TopicRSS te = new TopicRSS(t,ii);
				if(this.filteredTopics.contains(t.getId()))
					te.setChecked(true);
				l_rss.add(te);
				l_items.add(item);
			}
		}
		Log.i(TAG,"l_rss="+l_rss);
		Log.i(TAG,"l_items="+l_items);
		// Only l_rss is sorted, so l_items stays in subscription order; the rows shown come from
		// l_rss through getItem.
		Collections.sort(l_rss,new TopicCompare());
		Log.i(TAG,"sorted l_rss="+l_rss);
		
		// Adapter setup touches views, so it is posted to the UI thread, and l_items is returned
		// without waiting for it to run.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				listAdapter.init(getActivity(), getRootItem(), l_items, MenuAdapter.MenuType.ITEM, l_rss, filteredTopics,FilterRSSFragment.this);
				
				// associate the computed data with the list adapter
				listView.setAdapter(listAdapter);
				setAdapter(listAdapter);
			}
		});
	
		return l_items;
	}
	 
	class TopicCompare implements Comparator<TopicRSS> {
	    @Override
	    public int compare(TopicRSS o1, TopicRSS o2) {
	        // Orders case-insensitively by lowercasing both names, so "apple" sorts before
	        // "Banana".
	        return o1.topic.getName().toLowerCase().compareTo(o2.topic.getName().toLowerCase());
	    }
	}
	
	/**
	 * Adapter over TopicRSS rows. search_items is what is shown, and orig_items is a full copy
	 * used to rebuild it on each filter.
	 */
	private static class TopicArrayAdapter extends MenuAdapter
	{	
		private List<TopicRSS> search_items;
		private List<TopicRSS> orig_items;
		private Set<Integer> sel;  // ids of the topics selected for the news feed filter
		FilterRSSFragment fragment;

		@Inject
		public TopicArrayAdapter(Activity activity)
		{
			super(activity);
		}
		
		public void init(Activity activity, Item rootItem, List<Item> items,
				MenuAdapter.MenuType type, List<TopicRSS> events, Set<Integer> ss, FilterRSSFragment _fragment)
		{
			super.init(activity, rootItem, items, type);
			sel = ss;

			fragment = _fragment;
			// Keeps the caller's list itself, so filtering changes the fragment's l_rss.
			// orig_items copies it before any filtering happens.
			search_items = events;
			orig_items = new ArrayList<TopicRSS>();
			orig_items.addAll(search_items);
		}
		 
		@Override
		public Object getItem(int position)
		{	
			return search_items.get(position);
		}
		
		@Override
		public int getCount() {
			return search_items.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			ViewHolder vh;
			
			// only inflate new views if we absolutely have to
			if (convertView == null)
			{	
				convertView = getInflater().inflate(R.layout.subs_filter_row, null);			
				vh = new ViewHolder(fragment,convertView,sel);
				convertView.setTag(vh);
			}
			else
			{
				// A recycled row reuses the holder stored in its tag; a fresh holder is made only
				// for a newly inflated row.
				vh = (ViewHolder) convertView.getTag();
			}
			
			TopicRSS topic = (TopicRSS) getItem(position);
			
			vh.populate(topic);
			return convertView;
		}
		

		
		  // Shows only the topics whose name contains the given text
		 public void filter(String charText) {
		  // Matches a lowercased substring against orig_items, and an empty string restores every
		  // row. For example, "sp" keeps "Sports" and "Wasps" but not "News".
		  charText = charText.toLowerCase(Locale.getDefault());
		  search_items.clear();
		  if (charText.length() == 0) {
			  search_items.addAll(orig_items);

		  } 
		  else
		  {
			  for (TopicRSS wp : orig_items) 
		      {
			   Log.i("Head-MenuAdapter", "wp.topic.getName()="+wp.topic.getName());
		        if (wp.topic.getName().toLowerCase(Locale.getDefault()).contains(charText)) 
		        {
		        	Log.i("Head-MenuAdapter", "yy match="+charText);
		        	search_items.add(wp);
		        }
		      }
		  }
		  // Makes the ListView redraw from the rebuilt search_items.
		  notifyDataSetChanged();
		 }
	}
		
	/**
	 * Holds one row's views and wires its click handling; set_rss is the fragment's filteredTopics
	 * set.
	 */
	private static class ViewHolder
	{

		public final Set<Integer> set_rss;
		private ImageView iv_icon;
		private TextView textView;
		private CheckBox sw;  
		FilterRSSFragment fragment;
		View rl_row;
		
		public ViewHolder(FilterRSSFragment _fragment, View v, Set<Integer> filtered){
			 fragment = _fragment;
			 this.set_rss = filtered;
			 
			 iv_icon = (ImageView)v.findViewById(R.id.iv_icon);
			 iv_icon.setVisibility(View.GONE);
			 textView = (TextView)v.findViewById(R.id.tv_name);
			 textView.setTextColor(_fragment.cellTextColor);

			 sw = (CheckBox)v.findViewById(R.id.cb_topic);
			 
			 rl_row = v.findViewById(R.id.rl_row);
			 rl_row.setOnClickListener(new View.OnClickListener(){
				 public void onClick(View v){
					 // A tap anywhere on the row toggles the checkbox, which then runs the
					 // checked-change listener below.
					 sw.performClick();
				 }
			 });
			 
			 sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
					 CheckBox cb = (CheckBox)buttonView;
					 // The TopicRSS comes from the checkbox tag set in populate, so the handler
					 // acts on whichever topic the recycled row shows now.
					 TopicRSS rss = (TopicRSS)cb.getTag();
					 rss.setChecked(cb.isChecked());
					 // Keeps the in-memory set, the TopicRSS flag and the stored filter in step.
					 if(rss.isChecked()){
						 set_rss.add(rss.topic.getId());
						 TopicUtils.setFilteredRSS(rss.topic, true);
					 }
					 else{
						 set_rss.remove(rss.topic.getId());
						 TopicUtils.setFilteredRSS(rss.topic, false);
					 }
					 Log.i(TAG,"mm set_rss="+set_rss);
					 Log.i(TAG,"mm db="+TopicUtils.getFilteredRSS());
				 }		 
			});
		}

		public void populate(final TopicRSS topicRSS)
		{	
			
			// The tag is set before setChecked because setChecked on a recycled row can fire the
			// listener, which must then read this topic and not the row's previous one.
			sw.setTag(topicRSS);
			sw.setChecked(topicRSS.isChecked());
			textView.setText(topicRSS.toString());
			
			String s = topicRSS.topic.getImageUrl();
			Log.i(TAG,"s="+s);
			// The icon shown comes from the TopicRSS itself, not from the topic image URL logged
			// above.
			String icon_url = topicRSS.getImageUrl();
			Log.i(TAG,"icon_url="+icon_url);

			// An icon is shown only for a real image URL; a null URL or spacer.gif leaves it
			// hidden, including on a recycled row whose icon was shown before.
			if(icon_url != null && !icon_url.contains("spacer.gif")){
				iv_icon.setVisibility(View.VISIBLE);
				fragment.providerForImageLoader.get().displayImage(icon_url, iv_icon);
			}
			else{
				iv_icon.setVisibility(View.GONE);
			}
		}
	}	
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{		
		// Clears the existing items before inflating menu_cancel_save, so items are not added
		// twice when the menu is rebuilt.
		menu.clear();
		inflater.inflate(R.menu.menu_cancel_save, menu);
		
		editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		
        editsearch.addTextChangedListener(textWatcher);
        
        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
            	// Clearing the text fires textWatcher with an empty string, which restores the
            	// full list when the search closes.
            	editsearch.setText("");
            	editsearch.clearFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
            	editsearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open for the now-focused search field.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;
            }
        });
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.i(TAG,"item="+item);
		return super.onOptionsItemSelected(item);
	}
	

    /**
     * Filters after every edit. The adapter lowercases the text again, so the case of what the
     * user types never matters.
     */
    protected TextWatcher textWatcher = new TextWatcher()
    {
            public void afterTextChanged(Editable s)
            {
            	Log.i(TAG,"yy textChange="+s);
            	
                // get the text in the EditText	
                String text = editsearch.getText().toString()
                                                      .toLowerCase(Locale.getDefault());
                listAdapter.filter(text);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
    };
}
