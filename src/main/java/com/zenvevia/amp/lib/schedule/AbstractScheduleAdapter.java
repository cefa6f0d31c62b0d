/*
 * List adapter for events. init stores the event list, the toggle delegate and an optional row
 * background, and getView fills one schedule_row per event, reusing recycled rows. A click on a
 * row's toggle is reported to the delegate with the row position and the event's previous My
 * Schedule state. AbstractScheduleFragment, the delegate shown here, saves the change, edits the
 * event and calls notifyDataSetChanged so the rows redraw.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

import java.util.List;

/**
 * Rows of events: name, time and place, and a My Schedule toggle (R.id.nextarrow) that tells the
 * delegate which row changed and whether the event is being removed.
 */
public class AbstractScheduleAdapter extends AmpAdapter {

	/**
	 * Holds the caller's list itself, not a copy: AbstractScheduleFragment passes its own events
	 * list, so rows it removes disappear here after notifyDataSetChanged.
	 */
	public List<Event> menuItems;
	private ScheduleToggleDelegate delegate;
	private Drawable itemBar;
	/**
	 * Read each time a row is drawn; false hides the toggle in every row, and expired events hide
	 * it regardless.
	 */
	protected boolean showToggle = true;

	public interface ScheduleToggleDelegate {
		public void changeMyScheduleState(int position, boolean remove);
	}

	@Inject
	public AbstractScheduleAdapter(Activity activity) {
		super(activity);
	}

	public void init(Item root, List<Event> events, Activity activity, ScheduleToggleDelegate delegate) {
		init(root, events, activity, delegate, null);
	}

	public void init(Item root, List<Event> events, Activity activity, ScheduleToggleDelegate delegate, Drawable itemBar) {
		this.menuItems = events;
		this.delegate = delegate;
		this.itemBar = itemBar;
		// A null root is replaced by an empty Item, so getRootItem still returns an item when
		// getView sets the name colour.
		super.init(root != null ? root : new Item());
	}

	@Override
	public int getCount() {
		// A null list counts as empty, which keeps getItem and getView from being called before
		// init.
		return menuItems == null ? 0 : menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row still shows the previous event, so every text, visibility and
			// listener below is set again for the new one.
			convertView = getInflater().inflate(R.layout.schedule_row, parent, false);
		}
		final Event event = menuItems.get(position);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		name.setText(event.getName());
		getFormatter().setTextColor(getRootItem(), name);
		TextView time = (TextView) convertView.findViewById(R.id.schedule_time);
		// Joins the short start date, two spaces, the start time, " - " and the end time into one
		// line.
		time.setText(event.getShortStartDateString() + "  " + event.getStartTimeString() + " - " + event.getEndTimeString());
		TextView place = (TextView) convertView.findViewById(R.id.schedule_location);
		place.setText(event.getLocationName());
		// Events without a location hide that line rather than showing an empty one.
		place.setVisibility(event.getLocationName() == null ? View.GONE : View.VISIBLE);
		if (itemBar != null) {
			convertView.setBackgroundDrawable(itemBar);
		}

		final ToggleButton toggle = (ToggleButton) convertView.findViewById(R.id.nextarrow);
		// Expired events never show the toggle, even when showToggle is true.
		toggle.setVisibility(showToggle && !event.isExpired() ? View.VISIBLE : View.GONE);
		toggle.setChecked(event.getMySchedule());
		// A click listener rather than a checked-change listener, so the setChecked call above
		// doesn't reach the delegate while a row is being filled.
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click already flipped the button; the event still holds the old state.
				delegate.changeMyScheduleState(position, event.getMySchedule());
			}
		});
		return convertView;
	}
}
