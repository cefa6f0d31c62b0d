/*
 * Builds the slide-out navigation drawer: a list of content items followed by optional sync and
 * about sections, styled from app domain color settings. onCreateView reads the section flags and
 * then starts GetContentTask, which fills contentRows off the UI thread and installs a new
 * SlideMenuAdapter when it finishes, so the adapter never runs before contentRows exists. The
 * adapter maps each position to a RowType from the size of contentRows and the show flags.
 * handleItemClick uses the same mapping to hand content items to the DrawerHandledListener or to
 * open the sync, version or feedback screens. onCreateView can also set the global topic-app flag
 * and the Topic root ID.
 */
package com.zenvevia.amp.lib.slider;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Constants;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.LoadingActivity;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.settings.VersionActivity;
import com.zenvevia.amp.lib.subscriptions.Topic;
import com.zenvevia.amp.lib.subscriptions.TopicUtils;
import com.zenvevia.amp.lib.sync.SyncNowHelper;
import com.zenvevia.amp.lib.sync.SyncSettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuFragment extends AmpListFragment {
	/**
	 * Keys of the app domain settings that set the drawer colors; each one is read together with a
	 * matching DEFAULT_ string below, which is passed as the fallback argument.
	 */
	public static final String SLIDER_HEADER_TEXT_COLOR_ADS = "SideMenuHeadingFontColor";
	public static final String SLIDER_HEADER_BACKGROUND_ADS = "SideMenuHeadingBackgroundColor"; 
	public static final String SLIDER_BACKGROUND_ADS = "SideMenuItemBackgroundColor";
	public static final String SLIDER_TEXT_COLOR_ADS = "SideMenuItemFontColor";
	public static final String SLIDER_DIVIDER_COLOR_ADS = "SideMenuSeparatorColor";
	public static final String SLIDER_HIGHLIGHT_BACKGROUND_ADS = "SideMenuSelectedItemBackgroundColor";
	public static final String SLIDER_HIGHLIGHT_TEXT_COLOR_ADS = "SideMenuSelectedItemFontColor";
	public static final String DEFAULT_SLIDER_HEADER_TEXT_COLOR = "255,255,255,1.0";
	public static final String DEFAULT_SLIDER_HEADER_BACKGROUND_COLOR = "100,100,100,1.0";
	public static final String DEFAULT_SLIDER_BACKGROUND_COLOR = "42,42,42,1.0";
	public static final String DEFAULT_SLIDER_TEXT_COLOR = "255,255,255,1.0";
	public static final String DEFAULT_SLIDER_DIVIDER_COLOR = "70,70,70,1.0";
	public static final String DEFAULT_SLIDER_HIGHLIGHT_BACKGROUND_COLOR = "51,181,229,1.0";
	public static final String DEFAULT_SLIDER_HIGHLIGHT_TEXT_COLOR = "255,255,255,1.0";
	
	/**
	 * Set by the hosting screen through setDrawerListener; it may be null, so every use is checked
	 * first.
	 */
	private DrawerHandledListener listener;
	/**
	 * Assigned only inside GetContentTask and read by the adapter, which is created after that
	 * task has finished.
	 */
	private List<Item> contentRows;
	
	/**
	 * setVisibleSections overwrites these four flags in onCreateView before any adapter exists, so
	 * these initial values are never what the list shows.
	 */
	private boolean showSyncNow = true;
	private boolean showSyncSettings = true;
	private boolean showVersion = true;
	private boolean showFeedback = true;
	private boolean showSettingsSections = false;
	private static final String TAG = "SlideMenuFragment";
	
	
	@SuppressWarnings("ResourceAsColor")
	@Override
    public View onCreateView(
			LayoutInflater inflater,
    		ViewGroup container, 
    		Bundle savedInstanceState) {
		Log.d("SlideMenuFragment-onCreateView():", "Entered");
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.slider_listview);

				// The flags must be set before the adapter first calls getCount, since both the
				// row count and the position mapping depend on them.
				setVisibleSections();	
				GetContentTask task = new GetContentTask();
				task.execute();
			
			ListView listview = (ListView) view.findViewById(android.R.id.list);
			setDivider(listview);
			Log.i(TAG, "LibraryApplication.IS_TOPIC_APP=" + LibraryApplication.IS_TOPIC_APP);
			
			
			// A positive ID makes the app a topic app globally and sets the topic root that the
			// settings link opens; zero or a missing setting leaves both unchanged.
			int subsId = LibraryApplication.getAppDomainSettingInt("primarysubscriptionmanagementitemid", 0);
			Log.i(TAG, "subsId=" + subsId);
			
	        if (subsId > 0){
	        	LibraryApplication.IS_TOPIC_APP = true;
	        	Topic.ROOT_ID = subsId;
	        
				// IS_TOPIC_APP was just set to true, so shouldShowSubScreen alone decides whether
				// the settings link is shown; this is the only place it is made visible.
				if (LibraryApplication.IS_TOPIC_APP && TopicUtils.shouldShowSubScreen()){
					TextView tv_settings = (TextView)view.findViewById(R.id.tv_settings);
					tv_settings.setVisibility(View.VISIBLE);
					int textColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_HEADER_TEXT_COLOR_ADS, DEFAULT_SLIDER_HEADER_TEXT_COLOR));
					tv_settings.setTextColor(textColor);
					tv_settings.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (listener != null){
								// The drawer is closed before the subscription screen for
								// Topic.ROOT_ID is started.
								listener.closeDrawer();
							}
							Intent intent = Factory.getNavigationManager().getIntentForItemId(Topic.ROOT_ID);
							startActivity(intent);
							
						}
					});
				}
	        }
			
		return view;
	}
	

	@SuppressWarnings("ResourceAsColor")
	private void setDivider(ListView listview){
		//set divider bar color
		int dividerColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_DIVIDER_COLOR_ADS, DEFAULT_SLIDER_DIVIDER_COLOR));
		listview.setDivider(new android.graphics.drawable.ColorDrawable(dividerColor));         
		// A divider height of one pixel; the list background uses the same setting as the ordinary
		// cells.
		listview.setDividerHeight(1);
		
		//set bar background color
		int backgroundColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_BACKGROUND_ADS, DEFAULT_SLIDER_BACKGROUND_COLOR));
		listview.setBackgroundColor( backgroundColor);
		}
	
	public void initList(int[] items) {
		// Only logs the array length; the list contents come from GetContentTask instead.
		Log.d("SlideMenuFragment-initList():", "items.length=" + items.length);
	}
	
	
	public void setDrawerListener(DrawerHandledListener listener){
		this.listener = listener;
	}
	
	@SuppressWarnings("ResourceAsColor")
	private void setVisibleSections(){
		// AppSettingsScreenEnabled acts as a master switch. When it is false, all four sections
		// are hidden whatever their own settings say; when it is true, each section is still
		// hidden unless its own setting is true.
		showSettingsSections = LibraryApplication.getAppDomainSettingBoolean("AppSettingsScreenEnabled", false);
		if (!showSettingsSections){
			showFeedback = false;
			showVersion = false;
			showSyncSettings = false;
			showSyncNow = false;
		}
		else {
			showFeedback = LibraryApplication.getAppDomainSettingBoolean("IncludeFeedbackButton", false);
			showVersion = LibraryApplication.getAppDomainSettingBoolean("IncludeVersionInfo", false);
			showSyncSettings = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncSettings", false);
			showSyncNow = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncNow", false);
		}
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	private void handleItemClick(int position) {
		// The adapter's getItem returns the RowType, so a click and the drawn row use the same
		// position mapping. CONTENT positions lie below the size of contentRows, so get(position)
		// stays in range.
		RowType rowType = (RowType) getListAdapter().getItem(position);
		if(rowType == RowType.CONTENT) {
			Item item = contentRows.get(position);
			if(listener != null) {
				listener.closeDrawer();
				listener.handleItemSelected(item);
			}
		} else if(rowType == RowType.SYNC_NOW) {
			SyncNowHelper.showSyncAlert(getActivity());
		} else if(rowType == RowType.SYNC_SETTINGS) {
			Intent intent = new Intent(getActivity(), SyncSettingsActivity.class);
			// Started for a result so that onActivityResult can restart loading when sync settings
			// clears the data.
			startActivityForResult(intent, MainActivity.REQUEST_SYNC_SETTINGS);
		} else if(rowType == RowType.VERSION) {
			Intent intent = new Intent(getActivity(), VersionActivity.class);
			startActivity(intent);
		} else if(rowType == RowType.FEEDBACK) {
			// ACTION_SEND starts an activity that sends plain text; the recipient and subject come
			// from app domain settings.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { LibraryApplication.getAppDomainSetting("AppSettingsEmail") });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, LibraryApplication.getAppDomainSetting("AppSettingsDefaultSubject"));
			startActivity(intent);
		}
	}
	
	
	public class SlideMenuAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = LayoutInflater.from(LibraryApplication.context);

		@Override
		public boolean areAllItemsEnabled() {
	        return true; 
	    }

		
		@Override
		public int getCount() {
			// Each non-empty section adds one header row plus one row per shown entry. With 3
			// content items and all four flags on, the count is 3 + (1+2) + (1+2) = 9.
			int size = 0;
			Log.d("SlideMenuFragment-getCount():", "contentRows.size()=" + contentRows.size());
			if (contentRows.size() > 0){
				size = contentRows.size();	
			}
			if(showSyncNow  || showSyncSettings) {
				size++;
				if(showSyncNow){
					size++;
				}
				if(showSyncSettings){
					size++;
				}
			}
			if(showVersion || showFeedback) {
				size++;
				if(showVersion){
					size++;
				}
				if(showFeedback){
					size++;
				}
			}
			Log.d("SlideMenuFragment-getCount():", "size=" + size);
			return size;
		}

		@Override
		public Object getItem(int position) {
			return getRowType(position);
		}

		@Override
		public boolean isEnabled(int position) {
			RowType rowType = getRowType(position);
			if(rowType == RowType.SETTINGS_HEADER || rowType == RowType.ABOUT_HEADER || rowType == RowType.CONTENT_HEADER)
				return false;
			return true;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressWarnings("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowType rowType = getRowType(position);
			// Header and ordinary rows use different layouts; getItemViewType keeps them in
			// separate recycling pools, so a recycled convertView here already has the matching
			// layout.
			if(rowType == RowType.SETTINGS_HEADER || rowType == RowType.ABOUT_HEADER || rowType == RowType.CONTENT_HEADER) {
				SliderHolder holder;
				if (convertView != null && convertView.getTag() instanceof SliderHolder)
					holder = (SliderHolder) convertView.getTag();
				else {
					convertView = inflater.inflate(R.layout.cell_slider_header, parent, false);
					holder = new SliderHolder();
					holder.name = (TextView) convertView.findViewById(R.id.name);
					
					convertView.setTag(holder);
					// Colors are applied only when a cell is inflated; recycled cells keep those
					// colors and only their text changes.
					setHeaderBackgroundColor(convertView);
					setHeaderTextColor(holder.name);	
				}
				
				if(rowType == RowType.SETTINGS_HEADER) {
					holder.name.setText(R.string.settings_header);
				} else if(rowType == RowType.CONTENT_HEADER)  
					holder.name.setText(R.string.content_header);
				else
					holder.name.setText(R.string.about_header);
			} else {

				SliderHolder holder;
				if (convertView != null && convertView.getTag() instanceof SliderHolder)
					holder = (SliderHolder) convertView.getTag();
				else {
					convertView = inflater.inflate(R.layout.cell_slider, parent, false);
					holder = new SliderHolder();
					holder.name = (TextView) convertView.findViewById(R.id.name);
					
					setBackgroundColor(convertView);
					setTextColor(holder.name);
					convertView.setTag(holder);
				}
				if(rowType == RowType.CONTENT) {
					// For CONTENT rows the position is the index into contentRows.
					holder.name.setText(contentRows.get(position).getName());
				} else if(rowType == RowType.SYNC_NOW) {
					holder.name.setText(R.string.sync_now);
				} else if(rowType == RowType.SYNC_SETTINGS) {
					holder.name.setText(R.string.sync_settings);
				} else if(rowType == RowType.VERSION) {
					holder.name.setText(R.string.version);
				} else if(rowType == RowType.FEEDBACK) {
					holder.name.setText(R.string.feedback);
				}
			}
			return convertView;
		}
		@SuppressWarnings("ResourceAsColor")
		private void setBackgroundColor(View convertView) {
			int backgroundColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_BACKGROUND_ADS, DEFAULT_SLIDER_BACKGROUND_COLOR));
			int highlightBackgroundColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_HIGHLIGHT_BACKGROUND_ADS, DEFAULT_SLIDER_HIGHLIGHT_BACKGROUND_COLOR));
			StateListDrawable drawable = new StateListDrawable();
			// The first matching state wins, and a pressed row is also enabled, so pressed must
			// come first or the highlight would never show.
			drawable.addState(new int[] { android.R.attr.state_pressed }, new android.graphics.drawable.ColorDrawable(highlightBackgroundColor));
			drawable.addState(new int[] { android.R.attr.state_enabled }, new android.graphics.drawable.ColorDrawable(backgroundColor));
			DrawableWrapper.setBackgroundDrawable(convertView, drawable);
		}

		private void setHeaderBackgroundColor(View convertView) {
			int headerBackgroundColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_HEADER_BACKGROUND_ADS, DEFAULT_SLIDER_HEADER_BACKGROUND_COLOR));
			convertView.setBackgroundColor(headerBackgroundColor);
		}
		
		@SuppressWarnings("ResourceAsColor")
		private void setTextColor(TextView txtView) {
			int textColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_TEXT_COLOR_ADS, DEFAULT_SLIDER_TEXT_COLOR));
			int highlightTextColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_HIGHLIGHT_TEXT_COLOR_ADS, DEFAULT_SLIDER_HIGHLIGHT_TEXT_COLOR));
			
			// States are matched in order, so the empty set placed last acts as the default;
			// pressed or focused rows get the highlight text color.
			int[][] states = new int[][] { new int[] {   
                    android.R.attr.state_pressed  
                }, new int[] {   
                    android.R.attr.state_focused 
                }, new int[] {  
                }
            };
			
			int[] colors = new int[] { highlightTextColor, highlightTextColor, textColor };
			ColorStateList colorList = new ColorStateList(states, colors);
			txtView.setTextColor(colorList);
		}
		
		private void setHeaderTextColor(TextView txtView) {
			int textColor = ColorService.getColorInt(LibraryApplication.getAppDomainSetting(SLIDER_HEADER_TEXT_COLOR_ADS, DEFAULT_SLIDER_HEADER_TEXT_COLOR));
			txtView.setTextColor(textColor);
		}
		
		@Override
		public int getItemViewType(int position) {
			final RowType rowType = getRowType(position);
			// Returns 0 for header rows and 1 for all other rows, matching the two types that
			// getViewTypeCount declares.
			return rowType == RowType.CONTENT_HEADER || rowType == RowType.SETTINGS_HEADER || rowType == RowType.ABOUT_HEADER ? 0 : 1;
		}
        
		@Override
        public int getViewTypeCount() {
            return 2;
        }
		
		// Rows are laid out as: content items, then the sync section (header and rows), then the about section (header and rows).
		private RowType getRowType(int position) {
			RowType rowtype = null;
			// Worked example with 3 content rows and all flags on: positions 0 to 2 are CONTENT, 3
			// is SETTINGS_HEADER, 4 SYNC_NOW, 5 SYNC_SETTINGS, 6 ABOUT_HEADER, 7 VERSION and 8
			// FEEDBACK.
			int contentSize = getContentSize();
			
			if(position < contentSize) {
				rowtype = RowType.CONTENT;
			} else if(position == contentSize && getSyncSettingsSize() > 0) {
				rowtype = RowType.SETTINGS_HEADER;
			} else if(position < contentSize + getSyncSettingsSize()) {
				int settingsPosition = getSettingsPosition(position);
				// The first row after the header is Sync Now only when it is shown; otherwise the
				// single remaining row is sync settings.
				if(showSyncNow && settingsPosition == 0) {
					rowtype = RowType.SYNC_NOW;
				} else
					rowtype = RowType.SYNC_SETTINGS;
			} else if(position == contentSize + getSyncSettingsSize()) {
				rowtype = RowType.ABOUT_HEADER;
			} else if(getAboutPosition(position) == 0 && showVersion) {
				rowtype = RowType.VERSION;
			} 
			else {
				rowtype = RowType.FEEDBACK;
			}
			return rowtype;
		}
		
		/**
		 * Counts the sync section including its header, so the result is 0 when both rows are
		 * hidden and 2 or 3 otherwise.
		 */
		private int getSyncSettingsSize() {
			int size = 0;
			if(showSyncNow){
				size++;
			}
			if(showSyncSettings){
				size++;
			}
			if(size > 0){
				size++;
			}
			return size;
		}
		
		private int getContentSize() {
			int size = 0;
			if (contentRows.size() > 0){
				size = contentRows.size();
			}
			
			return size;
		}
		private int getSettingsPosition(int position) {
			// Subtracting one skips the section header, so the first row under the header gets 0.
			return position - getContentSize() - 1;
		}
		private int getAboutPosition(int position) {
			return position - getContentSize() -getSyncSettingsSize() - 1;
		}
	}
	
	private class SliderHolder {
		
		private TextView name;
	}
	
	@Override
	protected void setupRootItem() {
		
	}

	/**
	 * Sync settings answers RESULT_CLEAR_DATA after deleting the database; the content is then
	 * loaded again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == MainActivity.REQUEST_SYNC_SETTINGS && resultCode == MainActivity.RESULT_CLEAR_DATA) {
			Intent intent = new Intent(getActivity(), LoadingActivity.class);
			// The loading screen is told to reset the database, and the host activity is finished
			// so the user does not return to it.
			intent.putExtra(LoadingActivity.RESET_DB_EXTRA, true);
			startActivity(intent);
			getActivity().finish();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		handleItemClick(position);
	}
	
	private class GetContentTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			// A fresh list is built on each run. addRootItems replaces it with the root items when
			// slider navigation is on, and addJumpItems appends to whichever list is current.
			contentRows = new ArrayList<Item>();
			 
			if(LibraryApplication.isSliderNavigation()) {
				addRootItems();
			}
			
			addJumpItems();
			
			return null;
		}
		
		private void addRootItems() {
			contentRows = ItemManager.getRootItems();
			Log.d("SlideMenuFragment-addRootItems():", "contentRows.size()=" + contentRows.size());
		}
		
		private void addJumpItems() {
			String jumpItems = LibraryApplication.getAppDomainSetting(Constants.ADS_APP_SETTINGS_FUNCTIONS);
			Log.d("SlideMenuFragment-addJumpItems():", "idString=" + jumpItems);
			if(jumpItems != null) {
				// Integer.parseInt accepts no spaces, so entries must be bare numbers. The first
				// entry that fails ends parsing and keeps the IDs read before it; for example,
				// "12,34,x" gives 12 and 34.
				String[] idArray = jumpItems.split(",");
				List<Integer> ids = new ArrayList<Integer>();
				try {
					for(String idString : idArray) {
						ids.add(Integer.parseInt(idString));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(ids.size() > 0) {
					Log.d("SlideMenuFragment-addJumpItems():", "contentIds.size()=" + ids.size());
					// Jump items keep the order given in the setting and come after any root
					// items.
					for(int i : ids) {
						Item item = ItemManager.getItemForId(i);
						Log.d("SlideMenuFragment-addJumpItems():", "i=" + i + " item=" + item.getName());
						contentRows.add(item);
					}
				}
				Log.d("SlideMenuFragment-addJumpItems():", "contentRows.size()=" + contentRows.size());
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the adapter is attached only after
			// contentRows is ready.
			SlideMenuAdapter adapter = new SlideMenuAdapter();
			setListAdapter(adapter);
		}
	}
	private enum RowType {
		CONTENT_HEADER, CONTENT, SETTINGS_HEADER, SYNC_NOW, SYNC_SETTINGS, ABOUT_HEADER, VERSION, FEEDBACK
	}
}
