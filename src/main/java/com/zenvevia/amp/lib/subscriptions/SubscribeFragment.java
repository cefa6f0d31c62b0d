/*
 * Shows a searchable list of topics with a switch on each row, and lets the user subscribe to or
 * unsubscribe from them, with colours for the screen taken from the fragment arguments.
 * populateMenuItems builds Topic objects from the stored items and sets each one's checked state
 * through handlePopulate, which uses first-launch defaults or the saved subscriptions. It then
 * hands the visible topics to TopicArrayAdapter on the UI thread. The subscribedTopics set is
 * shared by reference with the adapter and every row holder. A switch change goes back through
 * handleCheckChange, which updates that set, the database and the RSS and event filters, then
 * starts a TaskPushRegistration.
 */
package com.zenvevia.amp.lib.subscriptions;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.messaging.DownloadMessagesCallable;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.util.Utils;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jraf.android.backport.switchwidget.Switch;

public class SubscribeFragment extends AbstractTopicsFragment implements
		LoadingDelegate, SyncCallableService.CallableDelegate {
	/**
	 * Prefixed with "Sub-" so that this class's log lines can be filtered as a group.
	 */
	private static String TAG = "Sub-" + SubscribeFragment.class.getSimpleName();
	@Inject
	private SyncCallableService	callableSvc;
	@Inject
	private TopicArrayAdapter listAdapter;
	@Inject	private EventService eventSvc;
	/**
	 * When false, only optional topics are listed, although handlePopulate still runs for every
	 * topic.
	 */
	boolean SHOW_ALL_TOPICS=false;
	List<Topic> topics;
	/**
	 * Ids of subscribed topics; the adapter and each ViewHolder hold this same set, so changes
	 * made here are visible to them.
	 */
	Set<Integer> subscribedTopics = new HashSet<Integer>();
	private boolean fromTutorial;
	@Inject
	private DownloadMessagesCallable downloadMessageCallable;
	private ListView listView;
	@Inject HostProvider hostProvider;
	@Inject
	protected Provider<ImageLoader> providerForImageLoader;


	/*************
	 * BRANDING
	 **************/

	int backgroundColor, buttonColor, cellTextColor, itemTextColor, separatorColor, cellbackgroundcolor;
	String backgroundColorStr, itemTextColorStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState,
				R.layout.menu);

		Log.d(TAG + "-onCreateView():", "getArguments()=" + getArguments());
		// getArguments() must be non-null here; a missing "fromTutorial" key reads as false.
		fromTutorial = getArguments().getBoolean("fromTutorial", false);		
		String itemType = getArguments().getString("ItemType");
		Log.d(TAG + "-onCreateView():", "itemType=" + itemType);

		String cellbackgroundStr = getArguments().getString("cellbackgroundcolor");
		// Cell background lookup order: "cellbackgroundcolor", then "childrencellbackgroundcolor",
		// then Utils.getItemColor.
		if(cellbackgroundStr==null) {
			cellbackgroundStr = getArguments().getString("childrencellbackgroundcolor");
			if(cellbackgroundStr==null) {
				cellbackgroundStr="";
				cellbackgroundStr = Utils.getItemColor("cellbackgroundcolor", cellbackgroundStr);   
			}
		}
		cellbackgroundcolor = ColorService.getColorInt(cellbackgroundStr);
		

		backgroundColorStr = getArguments().getString("backgroundcolor");
		if(backgroundColorStr==null) {
			backgroundColorStr = Utils.getItemColor("backgroundcolor", "childrencellbackgroundcolor");
		}		
		backgroundColor = ColorService.getColorInt(backgroundColorStr);
		Log.i(TAG, "backgroundColor hex=" + ColorService.getColorHex(backgroundColor));


		// Button, item text and separator colours have no fallback and go to
		// ColorService.getColorInt exactly as read, even when the argument is absent.
		String buttonC = getArguments().getString("buttoncolor");
		buttonColor = ColorService.getColorInt(buttonC);
		Log.i(TAG, "buttonColor hex=" + ColorService.getColorHex(buttonColor));		
		String celltext = getArguments().getString("celltextcolor");
		if(celltext==null) {
			celltext = Utils.getItemColor("celltextcolor", "buttonpressedcolor");
		}		
		cellTextColor = ColorService.getColorInt(celltext);
		Log.i(TAG, "cellTextColor hex=" + ColorService.getColorHex(cellTextColor));

		String itemText = getArguments().getString("itemtextcolor");
		itemTextColor = ColorService.getColorInt(itemText);
		Log.i(TAG, "itemTextColor hex=" + ColorService.getColorHex(itemTextColor));

		String separatorC = getArguments().getString("separatorcolor");
		separatorColor = ColorService.getColorInt(separatorC);
		Log.i(TAG, "separatorColor hex=" + ColorService.getColorHex(separatorColor));		
		
		TextView tv_header = (TextView) v.findViewById(R.id.tv_header);
		tv_header.setTextColor(itemTextColor);
		tv_header.setVisibility(View.VISIBLE);

		String headerText = getArguments().getString("information");
		tv_header.setText(headerText);

		return v;
	}    

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Here we can safely assume that the ListView exists
		listView = getListView();
		Drawable d = new ColorDrawable(separatorColor);
		listView.setDivider(d);
	}

	/*
	 * Restore user's previous subscriptions from DB
	 */
	@Override
	public void onResume() {
		Log.d(TAG + "-onResume():", "Entered");
		List<Integer> sub_topics = TopicUtils.getSubscribed();
		List<Item> req_auto_sub_topics = TopicUtils.getRequiredAndAutoSubscribed();

		Log.d(TAG + "-onResume():", "db sub_topics=" + sub_topics);
		Log.d(TAG + "-onResume():", "db req_auto_sub_topics=" + req_auto_sub_topics);

		// The set is never cleared, so ids from earlier resumes stay in it; a HashSet ignores
		// duplicates.
		subscribedTopics.addAll(sub_topics);
		// Coming from the tutorial, every required or auto-subscribed topic gets its RSS and event
		// filters switched on.
		if(fromTutorial) {
			for(int i=0; i<req_auto_sub_topics.size(); i++) {
				TopicUtils.setFilteredRSS(req_auto_sub_topics.get(i), true);
				TopicUtils.setFilteredEvents(req_auto_sub_topics.get(i), true);
			}
		}

		Log.d(TAG + "-onResume():", "subscribedTopics=" + subscribedTopics);

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG + "-onStop():", "Entered");
		Log.d(TAG + "-onStop():", "TopicUtils.getFilteredEvents()=" + TopicUtils.getFilteredEvents());
		Log.d(TAG + "-onStop():", "TopicUtils.getFilteredEvents()=" + TopicUtils.getSubscribed());		
		Log.d(TAG + "-onStop():", "subscribedTopics=" + subscribedTopics);
	}

	private void handleCheckChange(Topic _topic, boolean _subscribe) {
		Log.d(TAG + "-handleCheckChange():", "_topic=" + _topic + " _sub=" + _subscribe);
		Log.d(TAG + "-handleCheckChange():", "before subscribedTopics=" + subscribedTopics);

		// The in-memory state and the database are updated before the network task starts, so the
		// row keeps its new state whatever the server answers.
		_topic.setChecked(_subscribe);

		if( _subscribe ) {
			subscribedTopics.add(_topic.getId());
		}
		else {
			subscribedTopics.remove(_topic.getId());
		}
		TopicUtils.setSubscribedDb(_topic, _subscribe);
		TopicUtils.setFilteredRSS(_topic, _subscribe);
		TopicUtils.setFilteredEvents(_topic, _subscribe);

		// Push registration
		new TaskPushRegistration(getActivity(), hostProvider, downloadMessageCallable, callableSvc).execute(_topic, _subscribe);

		Log.d(TAG + "-handleCheckChange():", "after subscribedTopics=" + subscribedTopics);
	}

	/**
	 * On a first launch each topic gets the auto/required defaults; otherwise it is checked from
	 * subscribedTopics.
	 */
	private void handlePopulate(Topic _topic) {
		Log.d(TAG + "-handlePopulate():", "_topic=" + _topic);
		// First Launch?
		if( LibraryApplication.IS_FIRST_LAUNCH) {
			Log.d(TAG + "-handlePopulate():", "IS_FIRST_LAUNCH");
			// Auto-subscribe takes precedence over required: such a topic is subscribed and also
			// checked.
			if(_topic.isAutoSubscribe()) {
				subscribedTopics.add(_topic.getId());
				TopicUtils.setSubscribedDb(_topic, true);
				_topic.setChecked(true);
			}
			else if(_topic.isRequired()) {
				// A required topic is subscribed and saved, but its checked flag is left as the
				// Topic already had it.
				subscribedTopics.add(_topic.getId());
				TopicUtils.setSubscribedDb(_topic, true);
			}
			else {
				// neither auto-subscribe nor required
				_topic.setChecked(false);
				Log.d(TAG + "-handlePopulate():", "neither auto/req _topic=" + _topic);
			}
		}
		// Not the first launch
		else {
			Log.d(TAG + "-handlePopulate():", "NOT FIRST subscribedTopics=" + subscribedTopics);
			// After the first launch, the checked state comes only from subscribedTopics, which
			// onResume filled from the database.
			if(subscribedTopics.contains(_topic.getId()))
				_topic.setChecked(true);
			else
				_topic.setChecked(false);				
		}
	}

	@Override
	public void setAdapter(MenuAdapter adapter) {
		// Ignores the argument and always installs the injected listAdapter, so a caller cannot
		// swap in another adapter.
		super.setAdapter(listAdapter);
	}

	@Override
	public MenuAdapter getAdapter() {
		return listAdapter;
	}

	@Override
	public boolean hadError() {
		return false;
	}

	@Override
	public void updateProgress(int callablesRemaining) {
	}

	@Override
	public void updateWebservice(int progress, int max) {
	}

	@Override
	public void finishedLoading() {
	}

	@Override
	public void handleError() {
	}

	@Override
	public List<Item> populateMenuItems(int id) {
		Log.d(TAG + "-populateMenuItems():", "id=" + id);
		// Stored in the static Topic.ROOT_ID before the topics are fetched.
		Topic.ROOT_ID = id;

		List<Item> items = TopicUtils.getTopics();
		Log.d(TAG + "-populateMenuItems():", "items=" + items);

		topics=new ArrayList<Topic>();

		final List<Item> l_items = new ArrayList<Item>();

		for (Item item : items) {			
			Topic t = new Topic(item);			
			Log.d(TAG + "-populateMenuItems():", "t.print()=" + t.print());			
			// handlePopulate runs before the visibility test, so hidden required or auto topics
			// are still subscribed on a first launch.
			handlePopulate(t);

			if(SHOW_ALL_TOPICS) {
				topics.add(t);
				l_items.add(item);			
			}
			else if(t.isOptional()) {
				topics.add(t);
				l_items.add(item);
			}
		}
		// Cleared only after the loop, so every topic in this pass sees the first-launch flag;
		// later calls fall back to the saved set.
		LibraryApplication.IS_FIRST_LAUNCH=false;


		Log.i(TAG + "-populateMenuItems():", "l_items.size()=" + l_items.size() + " topics.size=" + topics.size());

		// The adapter and the ListView must be touched on the UI thread. l_items and topics are
		// parallel lists in the same order: for example, 5 items of which 3 are optional give two
		// lists of 3.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {					
				listAdapter.init(getActivity(), getRootItem(), l_items, MenuAdapter.MenuType.ITEM, topics, subscribedTopics, SubscribeFragment.this);
				assert( l_items.size() == topics.size() );
				listView.setAdapter(listAdapter);
				setAdapter(listAdapter);
			}
		});

		return l_items;
	}

	/**
	 * Rows come from search_topics, while topics keeps an unfiltered copy that filter reads from.
	 */
	private static class TopicArrayAdapter extends MenuAdapter {		
		private List<Topic> topics;
		private Set<Integer> sel;
		SubscribeFragment sf;
		private List<Topic> search_topics;

		@Inject
		public TopicArrayAdapter(Activity activity) {
			super(activity);
		}

		public void init(Activity activity, Item rootItem, List<Item> items, MenuType type, List<Topic> topics, Set<Integer> ss, SubscribeFragment _sf) {
			super.init(activity, rootItem, items, type);

			sf=_sf;
			this.topics = topics;
			sel = ss;
			// search_topics is the fragment's own topics list, not a copy, so filter changes that
			// list too; the field topics is then replaced with a separate copy.
			this.search_topics = topics; 
			this.topics = new ArrayList<Topic>();
			this.topics.addAll(search_topics);

		}

		@Override
		public Object getItem(int position) {			
			return search_topics.get(position);
		}

		@Override
		public int getCount() {
			return search_topics.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			final ViewHolder vh;
			if(convertView == null){
				convertView = getInflater().inflate(R.layout.subs_main_row, null);
				vh = new ViewHolder(sf, convertView, sel);
				convertView.setTag(vh);
			}
			else{		
				vh = (ViewHolder) convertView.getTag();
			}

			Log.i("Head-MenuAdapter", "topics.size=" + topics.size() + " pos=" + position);

			Topic topic = search_topics.get(position);
			vh.populate(topic);
			return convertView;
		}

		/**
		 * A case-insensitive substring match using the default locale. For example, "ne" keeps
		 * "News" and drops "Sports", and an empty string restores every topic.
		 */
		public void filter(String charText) {	
			charText = charText.toLowerCase(Locale.getDefault());
			search_topics.clear();
			if (charText.length() == 0) {
				search_topics.addAll(topics);
			} 
			else {
				for (Topic wp : topics) {
					if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
						search_topics.add(wp);
					}
				}				
			}
			notifyDataSetChanged();
		}


	}

	protected TextWatcher textWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
			Log.d(TAG + "-afterTextChanged():", "s=" + s);
			// Reads the text back from editsearch rather than from s; both hold the same content
			// at this point.
			String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
			listAdapter.filter(text);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	};
	
	/**
	 * Built once for each inflated row and reused through populate when Android recycles the row.
	 */
	public static class ViewHolder {
		SubscribeFragment sf;
		public final Set<Integer> set;
		private ImageView iv_icon;
		private TextView textView;
		private Switch checkBox;
		Topic item;
		View rl_row;


		public ViewHolder(SubscribeFragment _sf, View v, Set<Integer> sel) {
			sf=_sf;
			set = sel;

			rl_row = v.findViewById(R.id.rl_row);
			rl_row.setBackgroundColor(sf.cellbackgroundcolor);

			iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
			iv_icon.setVisibility(View.GONE);
			
			textView= (TextView) v.findViewById(R.id.tv_name);
			textView.setTextColor(sf.cellTextColor);	        

			checkBox = (Switch) v.findViewById(R.id.sw);
			// A tap anywhere on the row toggles the switch; performClick fires the checked-change
			// listener set in populate.
			rl_row.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					checkBox.performClick();

				}
			});

		}

		public void populate(Topic topic) {
			Log.d(TAG + "-populate():", "topic=" + topic);

			item=topic;
			// The listener is removed before setChecked, so binding a recycled row does not call
			// handleCheckChange for the topic it showed before.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(item.isChecked());

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {						
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked) {						
						checkBox.setChecked(true);
						checkBox.setTag(item);
						// The switch's tag holds the topic while it is checked and null while it
						// is unchecked.
						sf.handleCheckChange( item, true);
					}
					else {
						checkBox.setChecked(false);
						checkBox.setTag(null);
						sf.handleCheckChange( item, false);
					}	
				}
			});	  

			String icon_url = item.getImageUrl();
			// The icon shows only for a non-empty URL that does not contain "spacer.gif";
			// otherwise it is hidden, so a recycled row keeps no old image.
			if( (icon_url != null) && (icon_url.length() > 0) && ! icon_url.contains("spacer.gif") ) {
				iv_icon.setVisibility(View.VISIBLE);
				sf.providerForImageLoader.get().displayImage(icon_url, iv_icon);
			}
			else {
				iv_icon.setVisibility(View.GONE);
			}

			String s = item.getName() + "-" + TopicUtils.getMessagingTopicID(topic);
			// The label comes from the topic's toString().
			textView.setText(item.toString());
			Log.i(TAG, "mess=" + TopicUtils.getMessagingTopicID(topic));
		}

	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{            
		// Clearing first means only the cancel/save menu's items remain in this menu.
		menu.clear();

		inflater.inflate(R.menu.menu_cancel_save, menu);   
		// The search item's action view is the EditText, and the text watcher is attached to it
		// here.
		editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		editsearch.addTextChangedListener(textWatcher);
		MenuItem menuSearch = menu.findItem(R.id.menu_search);

		menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				editsearch.requestFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);	                
				// SHOW_FORCED opens the keyboard as soon as the search field expands.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Emptying the text fires afterTextChanged, which filters with "" and so brings
				// back the full list.
				editsearch.setText("");
				editsearch.clearFocus();
				return true;
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item){    
		Log.d(TAG + "-onOptionsItemSelected():", "item=" + item);
		return super.onOptionsItemSelected(item);
	}

}
