/*
 * Lists the distinct days of a schedule as date rows and opens a view for the day that is tapped.
 * onActivityCreated reads the ids and item type from the fragment arguments, styles the list,
 * attaches the click listener and then starts SetupDaysTask. That task fetches the days off the
 * main thread, stores them in the shared eventDays field and binds them to the injected adapter.
 * The click handler and the adapter both index into that same list, so a row position maps
 * directly to a day.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MultipleDaysFragment extends AmpListFragment {
	
	private static final String TAG = "MultipleDaysActivity";
	@Inject MultipleDaysAdapter adapter;
	@Inject EventService eventSvc;
	/**
	 * Set only in SetupDaysTask.onPostExecute, just before the adapter is attached, so the list
	 * has rows to click only once this is filled.
	 */
	List<Calendar> eventDays;
	int schedId;
	String itemType;
	
	@Inject
	public MultipleDaysFragment() {
		
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		rootId = this.getArguments().getInt("Id", 0);
		schedId = this.getArguments().getInt("ScheduleId", 0);
		itemType =this.getArguments().getString("ItemType");
		// A zero ScheduleId, which is also the default when the key is absent, falls back to the
		// root item id; for example, Id 12 with no ScheduleId gives schedId 12.
		if(schedId==0)
			schedId = rootId;
		Log.d(TAG, "schedule id is " + schedId);		
		setupListView();
		setupOnItemClickListener();
		
		SetupDaysTask task = new SetupDaysTask();
		task.execute();
	}
	
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + rootId);
		
		View layout = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu);
		setupBackground(layout);
		return layout;
	}
	
	private void setupListView() {
		ListView lv = this.getListView();
		setupDivider(lv);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setBackgroundColor(Color.TRANSPARENT);
	}
	
	private void setupOnItemClickListener() {
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Calendar date = eventDays.get(position);
				
				Intent intent = null;
				// A "scheduleview" item type, in any case, opens ScheduleActivity for the tapped
				// day with the Calendar as the "Date" extra. Every other type asks the navigation
				// manager for a sub-schedule intent built from schedId and the date.
				if(itemType.equalsIgnoreCase("scheduleview"))
				{
					intent = Factory.getNavigationManager().getIntentForItemId(rootId);
					intent.setClass(getActivity(), ScheduleActivity.class);
					int schedulesource = getArguments().getInt("schedulesource", 0);
					intent.putExtra("schedulesource", schedulesource);
					// ScheduleFragment.getNumDays reads a "NumDays" argument and uses it when it
					// is non-zero, so a value of 1 here asks for a one-day schedule.
					intent.putExtra("NumDays", 1);
					intent.putExtra("Date", date);
					Log.d(TAG, "schedule source:"+schedulesource);
					Log.d(TAG, "date:"+date.getTime());
					
				}
				else
				{
					intent = Factory.getNavigationManager().getSubScheduleIntentForItem(getRootItem(), schedId, true, date);
				}
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Renders each Calendar in its list as one menu-style row, with the month name in full, a
	 * two-digit day and a four-digit year. init must run before the adapter is attached, because
	 * getCount and getView read the list it stores.
	 */
	static public class MultipleDaysAdapter extends AmpAdapter {
		private static final String DATE_FORMAT = "MMMM dd, yyyy";
		private List<Calendar> eventDays;
		
		@Inject
		public MultipleDaysAdapter(Activity context) {
			super(context);
		}
		
		public void init(Item item, List<Calendar> eventDays) {
			super.init(item);
			this.eventDays = eventDays;
		}
		
		@Override
		public int getCount() {
			return eventDays.size();
		}
		
		@Override
		public Object getItem(int position) {
			return eventDays.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuViewHolder menuHolder;
			// A row is inflated and its three child views are cached in the tag only when no
			// recycled view is offered; a recycled row reuses its cached holder.
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.cell_menu, null);

				menuHolder = new MenuViewHolder();
				menuHolder.text = (TextView) convertView.findViewById(R.id.name);
				menuHolder.icon = (ImageView) convertView.findViewById(R.id.image);
				menuHolder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
				convertView.setTag(menuHolder);

			} else {
				menuHolder = (MenuViewHolder) convertView.getTag();
			}

			Calendar day = eventDays.get(position);
			// A new SimpleDateFormat is built for each row and uses the default locale for the
			// month name.
			DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			String dayText = dateFormat.format(day.getTime());
			
			// A fresh Item with id 0 is handed to the formatter for the row styling and the
			// disclosure indicator, since no real item backs a day row.
			Item item = new Item();
			item.setId(0);
			
			convertView = getFormatter().setupRowStyling(convertView, item, menuHolder);
			
			getFormatter().setDisclosureInd(item, menuHolder.nextarrow);
			
			// The icon is cleared on every bind, so day rows never show an image.
			menuHolder.icon.setImageDrawable(null);
			menuHolder.text.setText(dayText);
			Log.d(TAG, "setting text:"+dayText);
			
			return convertView;
		}
	}
	
	/**
	 * Querying the days in doInBackground keeps the service call off the UI thread; onPostExecute
	 * runs on the UI thread, where the field, the adapter and the list are updated.
	 */
	private class SetupDaysTask extends AsyncTask<Void, Void, List<Calendar>> {

		@Override
		protected List<Calendar> doInBackground(Void... params) {
			boolean unified = getResources().getBoolean(R.bool.unified_schedule);
			// The unified_schedule resource flag and schedId are passed through; the other
			// arguments are fixed.
			List<Calendar> eventDays = eventSvc.getEventDays(null, -1, schedId, unified, 0);
			return eventDays;
		}
		
		@Override
		protected void onPostExecute(List<Calendar> eventDays) {
			super.onPostExecute(eventDays);
			
			MultipleDaysFragment.this.eventDays = eventDays;
			adapter.init(getRootItem(), eventDays);
			setListAdapter(adapter);
		}
	}
}
