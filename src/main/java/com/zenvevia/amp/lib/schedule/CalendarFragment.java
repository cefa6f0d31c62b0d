/*
 * Shows one month of a schedule as a grid of day cells, marks the days that have events, and
 * displays the selected day's events. Either a child ScheduleFragment is placed below the grid, or
 * a new activity is launched. onCreateView reads colours and navigation limits from the arguments
 * and builds the grid. Each load goes through changeMonth: it rebuilds l_status, optionally syncs
 * through EventManager with this fragment as LoadingDelegate, and then finishedLoading starts
 * SetupEventPositionsTask. That task queries event days in the background, flags matching cells,
 * redraws the grid and shows the selected day. mCalendar and monthStart are the same Calendar
 * object, so moving one moves the other.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.subscriptions.FilterEventsActivity;
import com.zenvevia.amp.lib.subscriptions.TopicUtils;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.zenvevia.amp.lib.util.Utils;
import com.google.inject.Inject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Month calendar screen that also acts as the LoadingDelegate for event syncs; the location filter
 * and the day selection are kept in fields across month changes.
 */
public class CalendarFragment extends AmpFragment implements LoadingDelegate, MainActivity.ShowedFragment
{
	private static final int NUM_OF_DAYS_IN_WEEK = 7;
	private static final int NUM_WEEKS_IN_CALENDAR = 6;
	/**
	 * Value of the old_events_cached resource that setMinMonth replaces with NUM_PREVIOUS_DAYS.
	 */
	private static final int NO_LIMIT = -1;
	private static final int NUM_PREVIOUS_DAYS = 730;
	/**
	 * Number of days requested from the event sync in changeMonth, whichever month is shown.
	 */
	private static final int NUM_DAYS_IN_MONTH = 31;
	/**
	 * Key used both as a fragment argument and as an app domain setting in showAllEvents; a
	 * non-blank argument wins.
	 */
	public static final String IEP_SHOW_MY_SCHEDULE = "showmyschedule";
	/**
	 * Replaced by a fresh adapter on every updateMonthUI rather than refreshed in place.
	 */
	CalendarAdapter adapter;
	private static final String TAG = "Cal-CalendarFragment";
	private LinearLayout scheduleLayout;
	GridView gridview;
	/**
	 * Falls back to rootId when no ScheduleId argument is given, so it is never left at 0 unless
	 * rootId is 0 too.
	 */
	private int schedId;
	/**
	 * maxMonth and maxYear are -1 when forward navigation is allowed; checkNextButton only acts
	 * when maxYear is positive.
	 */
	private int maxMonth;
	private int maxYear;
	private int minMonth;
	private int minYear;
	/**
	 * One entry per grid cell, in grid order, starting on a Sunday; a grid position from a click
	 * is an index into this list.
	 */
	private List<CalendarEventStatus> l_status;

	/**
	 * First day of the shown month, at the time of day it was created; monthStart refers to this
	 * same object.
	 */
	private Calendar mCalendar;
	private Calendar monthStart;
	/**
	 * Last day of the shown month at 23:59:59, so before/after checks and daysBetween include that
	 * whole day.
	 */
	private Calendar monthEnd;

	int headerTextColor;
	int headerBackgroundColor;
	int unselecteddatetextColor;
	int unselecteddatebackgroundColor;
	int currentDateTextColor;
	int selectedDateBackgroundColor;
	int selectedDateTextColor;
	/**
	 * Null until onShowedAndCreated sets it to today; its cell index is kept in selectedPos.
	 */
	Calendar selectedDate;
	/**
	 * Opened by changeMonth and dismissed at the end of onPostExecute.
	 */
	ProgressDialog dialog;
	/**
	 * Kept as the raw string because it is passed on to the child ScheduleFragment.
	 */
	String unselecteddatebackground;

	@Inject
	private EventService eventSvc;

	/**
	 * Written by SetupEventPositionsTask in the background and read back in its onPostExecute.
	 */
	private List<Calendar> eventDays;
	// boolean indicates whether original view will be kept
	boolean sameView = true;
	/**
	 * Controls whether the my-schedule menu item is shown, unless onCreateOptionsMenu forces it
	 * on.
	 */
	boolean displayaddtoschedulebutton = false;
	/**
	 * Compared with "scheduleview" and "subscriptionschedule" to choose intents and menu items.
	 */
	private String itemType;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d("Cal-CalendarFragment-onCreateView():", "savedInstanceState=" + savedInstanceState);

		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.calendar);
		setupBackground(view.findViewById(R.id.calendar_layout));

		// rootId is an inherited field; it is also the fallback for schedId and the source of the
		// "scheduleview" intents.
		rootId = getArguments().getInt("Id", 0);

		schedId = getArguments().getInt("ScheduleId", 0);
		if (schedId == 0)
		{
			schedId = rootId;
		}

		Log.d("Cal-CalendarFragment-onCreateView():", "getArguments()=" + getArguments());
		Log.d("Cal-CalendarFragment-onCreateView():", "sameView=" + sameView);
		Log.d("Cal-CalendarFragment-onCreateView():", "LibraryApplication.IS_TOPIC_APP=" + LibraryApplication.IS_TOPIC_APP);

		// Passed as a string argument; Boolean.parseBoolean gives true only for "true" in any
		// case, anything else keeps false.
		String displayaddtoschedulebuttonS = getArguments().getString("displayaddtoschedulebutton");
		if (displayaddtoschedulebuttonS != null)
		{
			displayaddtoschedulebutton = Boolean.parseBoolean(displayaddtoschedulebuttonS);
		}
		Log.d("Cal-CalendarFragment-onCreateView():", "displayaddtoschedulebutton=" + displayaddtoschedulebutton);

		itemType = getArguments().getString("ItemType");
		Log.d("Cal-CalendarFragment-onCreateView():", "itemType=" + itemType);

		// Each colour follows the same pattern: use the argument if present, else ask
		// Utils.getItemColor with a calendar-specific key and a general fallback key.
		String headerText = getArguments().getString("calendarheadertextcolor");
		if (headerText == null)
		{
			headerText = Utils.getItemColor("calendarheadertextcolor", "itemtextcolor");
		}
		headerTextColor = ColorService.getColorInt(headerText);

		String headerBackground = getArguments().getString("calendarheaderbackgroundcolor");
		if (headerBackground == null)
		{
			headerBackground = Utils.getItemColor("calendarheaderbackgroundcolor", "buttonpressedcolor");
		}
		headerBackgroundColor = ColorService.getColorInt(headerBackground);

		unselecteddatebackground = getArguments().getString("unselecteddatebackgroundcolor");
		if (unselecteddatebackground == null)
		{
			unselecteddatebackground = Utils.getItemColor("unselecteddatebackgroundcolor", "backgroundcolor");
			Log.i(TAG, "unselecteddatebackground2=" + unselecteddatebackground);
		}
		unselecteddatebackgroundColor = ColorService.getColorInt(unselecteddatebackground);

		// Unlike the other colours, this one has no fallback lookup.
		String unselecteddatetext = getArguments().getString("unselecteddatetextcolor");
		unselecteddatetextColor = ColorService.getColorInt(unselecteddatetext);

		String currentDateText = getArguments().getString("currentdatetextcolor");
		if (currentDateText == null)
		{
			currentDateText = Utils.getItemColor("currentdatetextcolor", "buttoncolor");
		}
		currentDateTextColor = ColorService.getColorInt(currentDateText);

		String selectedDateBackground = getArguments().getString("selecteddatebackgroundcolor");
		if (selectedDateBackground == null)
		{
			selectedDateBackground = Utils.getItemColor("selecteddatebackgroundcolor", "buttoncolor");
		}
		selectedDateBackgroundColor = ColorService.getColorInt(selectedDateBackground);

		String selectedDateText = getArguments().getString("selecteddatetextcolor");
		if (selectedDateText == null)
		{
			selectedDateText = Utils.getItemColor("selecteddatetextcolor", "itemtextcolor");
		}
		selectedDateTextColor = ColorService.getColorInt(selectedDateText);

		// Must be set before checkForHeader, which inserts the static header into this layout.
		scheduleLayout = (LinearLayout) view.findViewById(R.id.calendar_layout);

		checkForHeader();

		mCalendar = new GregorianCalendar();
		// Example: created on 17 March, mCalendar becomes 1 March at the current time of day.
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);

		// Stores the same object, so later changes to mCalendar also move monthStart.
		setStartOfMonth(mCalendar);
		// End is built from the month's real length, e.g. 29 for February of a leap year, then
		// pushed to 23:59:59.
		setEndOfMonth(new GregorianCalendar(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar
				.getActualMaximum(Calendar.DAY_OF_MONTH)));
		// Limits must be known before checkNextButton and checkPrevButton run below.
		setMaxMonth();
		setMinMonth();

		setCalendarTitle(view);
		setupCalendarGrid(view);
		checkNextButton(view);
		checkPrevButton(view);

		setupButtonListeners(view);

		// Dialog choices are built from this list in order, so a dialog index is also an index
		// here; the inserted entry at 0 has item id 0.
		locations = LocationInfoManager.getScheduleLocationFilterItems();
		Log.i(TAG, "locations.size()=" + locations.size());
		// add fake "All" item to clear location filter
		AmpLocation noLoc = new AmpLocation("All Locations", 0, 0, 0);
		locations.add(0, noLoc);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume()");
	}

	/**
	 * Starts the first load only in same-view mode; changeMonth(0) keeps the month and just
	 * reloads it.
	 */
	@Override
	public void onShowedAndCreated()
	{
		super.onShowedAndCreated();
		if (sameView)
		{
			Log.d("Cal-CalendarFragment-onShowedAndCreated():", "selectedDate=" + selectedDate);
			if (selectedDate == null)
			{
				// Default selection is the current moment, so showEvents has a date on the first
				// load.
				selectedDate = getToday();
				Log.d("Cal-CalendarFragment-onShowedAndCreated():", "setting selectedDate=" + Utils.getCalendarString(selectedDate.getTimeInMillis()));
			}
			changeMonth(0);
		}
	}

	@SuppressWarnings("deprecation")
	private List<CalendarEventStatus> getMonthDays()
	{
		List<CalendarEventStatus> monthDays = new ArrayList<CalendarEventStatus>();

		Calendar currentDay = null;
		final int MAX_WEEK = getNumWeeks(monthStart.get(Calendar.YEAR), monthStart.get(Calendar.MONTH));
		for (int weekOfCalendar = 0; weekOfCalendar < MAX_WEEK; weekOfCalendar++)
		{
			for (int dayOfWeek = 0; dayOfWeek < NUM_OF_DAYS_IN_WEEK; dayOfWeek++)
			{
				if (currentDay == null)
				{
					currentDay = (Calendar) monthStart.clone();
					// grab day of the week
					int startOfWeekOffset = Calendar.SUNDAY - currentDay.get(Calendar.DAY_OF_WEEK);
					// this works because Java handles negative day values
					currentDay.add(Calendar.DATE, startOfWeekOffset);
				}
				else
				{
					currentDay.add(Calendar.DATE, 1);
				}

				// Each cell gets its own clone because currentDay keeps being advanced.
				Calendar newDate = (Calendar) currentDay.clone();

				// instantiate with event status as false to start
				monthDays.add(new CalendarEventStatus(newDate, false));
			}
		}

		return monthDays;
	}

	/**
	 * Counts how many of MonthDisplayHelper's six Sunday-first rows contain days of month m. The
	 * result is 6 if row 5 has one, else 5 if row 4 has one, else 4. Example: February 2015 starts
	 * on a Sunday and has 28 days, so rows 4 and 5 hold only March days and 4 is returned.
	 */
	private int getNumWeeks(int y, int m)
	{
		Calendar cc = Calendar.getInstance();
		cc.set(Calendar.DAY_OF_MONTH, 1);
		cc.set(Calendar.YEAR, y);
		cc.set(Calendar.MONTH, m);
		MonthDisplayHelper mHelper = new MonthDisplayHelper(cc.get(Calendar.YEAR), cc.get(Calendar.MONTH));

		int dimensions[] =
		{ 6, 7 };

		class _calendar
		{
			public _calendar(int d, boolean b)
			{
				day = d;
				thisMonth = b;
			}

			public _calendar(int d)
			{
				this(d, false);
			}

			public int day;
			public boolean thisMonth;
		}

		// Creates a 6 × 7 array of the local class through reflection, from the dimensions above.
		_calendar cells[][] = (_calendar[][]) Array.newInstance(_calendar.class, dimensions);

		for (int i = 0; i < cells.length; i++)
		{
			// Each row gives seven day numbers, including those of the neighbouring months;
			// isWithinCurrentMonth tells them apart.
			int digits[] = mHelper.getDigitsForRow(i);
			for (int d = 0; d < digits.length; d++)
			{
				if (mHelper.isWithinCurrentMonth(i, d))
				{
					cells[i][d] = new _calendar(digits[d], true);
				}
				else
				{
					cells[i][d] = new _calendar(digits[d]);
				}
			}
		}

		boolean isLastWeekInThisMonth = false;
		_calendar[] lastWeek = cells[5];
		for (int d = 0; d < lastWeek.length; d++)
		{
			if (cells[5][d].thisMonth)
			{
				isLastWeekInThisMonth = true;
				break;
			}
		}

		int MAX_WEEK = 6;
		if (!isLastWeekInThisMonth)
		{
			MAX_WEEK = 5;
		}

		// The flag is reused to test row 4, which only matters when row 5 had no day of this
		// month.
		isLastWeekInThisMonth = false;
		_calendar[] previousWeek = cells[4];
		for (int d = 0; d < previousWeek.length; d++)
		{
			if (cells[4][d].thisMonth)
			{
				isLastWeekInThisMonth = true;
				break;
			}
		}

		if (!isLastWeekInThisMonth)
		{
			MAX_WEEK = 4;
		}

		Log.d("Cal-CalendarFragment-getNumWeeks():", "MAX_WEEK=" + MAX_WEEK);
		return MAX_WEEK;
	}

	/**
	 * Compares calendar date fields only, so two instants on the same date with different times
	 * count as the same day.
	 */
	private boolean sameDay(Calendar day1, Calendar day2)
	{
		return (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) && day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH) && day1.get(Calendar.DAY_OF_MONTH) == day2
				.get(Calendar.DAY_OF_MONTH));
	}

	// collects the days of the month that have events
	private List<Calendar> getEventDays(boolean getPastEvents, int locationId)
	{
		// Passed through to every EventService query unchanged.
		boolean unified = getResources().getBoolean(R.bool.unified_schedule);

		Calendar startDate = monthStart;
		Calendar currentDate = new GregorianCalendar();
		// With getPastEvents false, a month already under way is queried from now; the only caller
		// passes true, so queries start at monthStart.
		if (!getPastEvents && currentDate.after(startDate))
		{
			startDate = currentDate;
		}

		Log.d("Cal-CalendarFragment-getEventsDays():", "schedId=" + schedId);

		List<Calendar> eventDays = new ArrayList<Calendar>();

		if (LibraryApplication.IS_TOPIC_APP)
		{
			List<Integer> cal_ids = TopicUtils.getCalFiltered();
			Log.i(TAG, "filtered cal_ids=" + cal_ids);
			Log.i(TAG, "new cal_ids=" + cal_ids);
			Log.i(TAG, "cal_ids.size=" + cal_ids.size());
			for (Integer cal : cal_ids)
			{
				// The day count from daysBetween equals the month length, e.g. 31 for March,
				// because monthEnd is at 23:59:59 of the last day.
				List<Calendar> l_cal = eventSvc.getEventDays(startDate, daysBetween(monthStart, monthEnd), cal, unified, locationId);
				Log.i(TAG, "cal=" + cal + " eventDays l_cal.size()=" + l_cal.size());

				// Adds a day only if no earlier calendar already produced the same date, comparing
				// dates with sameDay.
				for (Calendar cc : l_cal)
				{
					boolean notThere = true;
					for (Calendar ec : eventDays)
					{
						if (sameDay(cc, ec))
						{
							notThere = false;
							break;
						}
					}
					if (notThere)
					{
						eventDays.add(cc);
					}
				}

			}
			Log.d("Cal-CalendarFragment-getEventsDays():", "eventDays.size()=" + eventDays.size());
			// The schedule's own days are appended without the same-day check; matching dates
			// later flag the same cell.
			List<Calendar> eventDays2 = eventSvc.getEventDays(startDate, daysBetween(monthStart, monthEnd), schedId, unified, locationId);
			eventDays.addAll(eventDays2);
		}
		else
		{
			eventDays = eventSvc.getEventDays(startDate, daysBetween(monthStart, monthEnd), schedId, unified, locationId);
		}

		Log.d("Cal-CalendarFragment-getEventsDays():", "eventDays.size()=" + eventDays.size());
		return eventDays;
	}

	// when user clicks a date, changes color of text and cell to cued UI
	private void handleDateClick(int position)
	{
		// Clears the old highlight; the bounds check covers a selectedPos left from a month whose
		// grid had more cells.
		if (selectedDate != null && selectedPos != -1)
		{
			// User has previously selected date
			Log.d("Cal-CalendarFragment-handleDateClick():", "selectedPos=" + selectedPos);
			if (selectedPos < l_status.size())
			{
				l_status.get(selectedPos).isSelected = false;
			}
		}
		CalendarEventStatus selectedStatus = l_status.get(position);
		Calendar selectedDate = selectedStatus.getCalendar();
		this.selectedDate = selectedDate;
		selectedStatus.isSelected = true;
		selectedPos = position;
		// A cell from a neighbouring month only moves the selection flags here. Any other cell
		// reruns the event query, redraws the grid and shows that day's events through
		// finishedLoading.
		if (selectedDate.before(monthStart) || selectedDate.after(monthEnd))
		{
		}
		else
		{
			finishedLoading();
		}

	}

	/**
	 * -1 means no cell has been selected yet.
	 */
	int selectedPos = -1;

	/**
	 * In same-view mode replaces the child events fragment in place; otherwise starts an activity
	 * for the chosen day.
	 */
	private void showEvents(Calendar selectedDate)
	{
		Log.d("Cal-CalendarFragment-showEvents():", "Entered sameView=" + sameView);

		if (sameView)
		{
			// create fragment
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Log.d("Cal-CalendarFragment-showEvents():", "selectedDate=" + Utils.getCalendarString(selectedDate.getTimeInMillis()));

			// explicitly remove any previous events fragment
			ScheduleFragment ef = (ScheduleFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_events");
			if (ef != null)
			{
				Log.d("Cal-CalendarFragment-showEvents():", "remove ef");
				// The removal is committed on its own, and a new transaction is begun below,
				// because one transaction can be committed only once.
				ft.remove(ef).commit();
			}
			Log.d("Cal-CalendarFragment-showEvents():", "create new ef");
			ft = getActivity().getSupportFragmentManager().beginTransaction();
			ScheduleFragment f = new ScheduleFragment();
			// Writes into this fragment's own arguments bundle and hands that same bundle to the
			// child, so the child sees every argument plus these day-specific keys.
			Bundle b = getArguments();
			b.putInt("NumDays", 1);
			b.putSerializable("Date", selectedDate);

			int scheduleSource = getArguments().getInt("schedulesource", 0);
			b.putInt("schedulesource", scheduleSource);
			b.putBoolean("sameView", sameView);
			b.putBoolean("displayaddtoschedulebutton1", displayaddtoschedulebutton);
			b.putString("unselecteddatebackgroundString", unselecteddatebackground);
			// Carries the location filter chosen in showLocationsDialog3 on to the day list.
			b.putInt("LocationId", lastSelectedLocationId);
			f.setArguments(b);
			Log.d("Cal-CalendarFragment-showEvents():", "b=" + b);
			// The "frag_events" tag is how the next call finds and removes this fragment.
			ft.add(R.id.ll_sched, f, "frag_events");
			ft.commit();
		}
		else
		{
			// use Intent to launch new view
			Intent intent = null;
			// "scheduleview" items open ScheduleActivity for rootId with a one-day range. Other
			// types get a sub-schedule intent for schedId with the calendar flag true and the
			// date.
			if (itemType.equalsIgnoreCase("scheduleview"))
			{
				intent = Factory.getNavigationManager().getIntentForItemId(rootId);
				intent.setClass(getActivity(), ScheduleActivity.class);

				int scheduleSource = getArguments().getInt("schedulesource", 0);
				intent.putExtra("schedulesource", scheduleSource);
				intent.putExtra("NumDays", 1);
				intent.putExtra("Date", selectedDate);
				Log.d("Cal-CalendarFragment", "schedule source:" + scheduleSource);
				Log.d("Cal-CalendarFragment", "date:" + selectedDate.getTime());
			}
			else
			{
				intent = Factory.getNavigationManager().getSubScheduleIntentForItem(getRootItem(), schedId, true, selectedDate);
			}
			startActivity(intent);
		}
	}

	/**
	 * Keeps the reference, not a copy, so monthStart and mCalendar move together.
	 */
	protected void setStartOfMonth(Calendar startOfMonth)
	{
		monthStart = startOfMonth;
	}

	protected void setEndOfMonth(Calendar endOfMonth)
	{
		// Mutates the calendar passed in; the time is pushed to the end of the day so the whole
		// last day counts.
		endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
		endOfMonth.set(Calendar.MINUTE, 59);
		endOfMonth.set(Calendar.SECOND, 59);
		monthEnd = endOfMonth;
	}

	/**
	 * without forward navigation, limits the calendar to the months covered by the cached event days; otherwise no
	 * limit (-1)
	 */
	protected void setMaxMonth()
	{
		boolean allowNext = getResources().getBoolean(R.bool.allow_forward_calendar_nav);
		maxMonth = -1;
		maxYear = -1;
		if (!allowNext)
		{
			// Example: event_days_to_cache of 60 on 15 November gives maxMonth 0 (January) of the
			// next year.
			String cachedDaysString = getString(R.string.event_days_to_cache);
			int cachedDays = Integer.parseInt(cachedDaysString);
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, cachedDays);
			maxMonth = calendar.get(Calendar.MONTH);
			maxYear = calendar.get(Calendar.YEAR);
		}
	}

	protected void setMinMonth()
	{
		// Looks back old_events_cached days, or 730 days when the resource is -1, and keeps only
		// the month and year reached.
		int days = LibraryApplication.context.getResources().getInteger(R.integer.old_events_cached);
		if (days == NO_LIMIT)
		{
			days = NUM_PREVIOUS_DAYS;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -(days));
		minMonth = calendar.get(Calendar.MONTH);
		minYear = calendar.get(Calendar.YEAR);

	}

	private void setupButtonListeners(View view)
	{
		ImageButton nextButton = ((ImageButton) view.findViewById(R.id.nextMonthBtn));
		// Both buttons step one month through changeMonth, which reloads the whole grid.
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showNextMonth();
			}
		});

		ImageButton prevButton = ((ImageButton) view.findViewById(R.id.prevMonthBtn));
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLastMonth();
			}
		});
	}

	private void setCalendarTitle(View view)
	{
		View ll_header = view.findViewById(R.id.ll_header);
		ll_header.setBackgroundColor(headerBackgroundColor);

		View ll_week = view.findViewById(R.id.ll_week);
		ll_week.setBackgroundColor(headerBackgroundColor);

		TextView monthTitle = ((TextView) view.findViewById(R.id.monthTitleTV));
		// A custom title replaces the month name, so the shown month is then not named in the
		// header.
		boolean useCustom = getResources().getBoolean(R.bool.has_custom_calendar_title);
		if (useCustom)
		{
			monthTitle.setText(getString(R.string.custom_month_text));
		}
		else
		{
			monthTitle.setText(DateFormat.format(getString(R.string.calendar_month_format), mCalendar));
		}
		monthTitle.setTextColor(headerTextColor);

	}

	public CalendarAdapter getNewCalendarAdapter()
	{
		Log.d("Cal-CalendarFragment-getNewCalendarAdapter():", "Entered: l_status.size=" + l_status.size());
		// The adapter draws from the live l_status list and gets this fragment for callbacks.
		return new CalendarAdapter(getActivity(), mCalendar, l_status, this);
	}

	private void checkForHeader()
	{
		// if the list screen is from a tabbable, there is a chance that it has a static header
		if (getResources().getBoolean(R.bool.has_stationary_headers) && getArguments().getBoolean("isTab", false))
		{
			Item header = eventSvc.getHeaderRow(getArguments().getInt("Id", 0));
			if (header != null && header.getContent() != null && header.getContent().trim().length() > 0)
			{
				setupStaticHeader(scheduleLayout, header);
			}
		}
	}

	private void showLastMonth()
	{
		changeMonth(-1);
	}

	private void showNextMonth()
	{
		changeMonth(1);
	}

	private void showAllEvents()
	{
		// Opens the full event list: "scheduleview" goes through ScheduleActivity, other types
		// through a sub-schedule intent with the calendar flag false and no date.
		Intent intent = null;
		if (itemType.equalsIgnoreCase("scheduleview"))
		{
			intent = Factory.getNavigationManager().getIntentForItemId(rootId);
			intent.setClass(getActivity(), ScheduleActivity.class);
			int scheduleSource = getArguments().getInt("schedulesource", 0);
			intent.putExtra("schedulesource", scheduleSource);
		}
		else
		{
			// build new intent with calendar false
			intent = Factory.getNavigationManager().getSubScheduleIntentForItem(getRootItem(), schedId, false, null);
		}

		String showMyScheduleString = getArguments().getString(IEP_SHOW_MY_SCHEDULE);
		// A blank or missing argument falls back to the domain setting; anything but "true" gives
		// false.
		if (showMyScheduleString == null || showMyScheduleString.trim().length() == 0)
		{
			showMyScheduleString = LibraryApplication.getAppDomainSetting(IEP_SHOW_MY_SCHEDULE);
		}
		boolean showMySchedule = Boolean.parseBoolean(showMyScheduleString);
		intent.putExtra("ShowMySchedule", showMySchedule);

		startActivity(intent);
	}

	// this is a handler from clicking the prev and next buttons
	private void changeMonth(int delta)
	{
		Log.d("Cal-CalendarFragment-changeMonth():", "Entered");

		// Cancelable progress dialog; onPostExecute dismisses it once the grid is redrawn.
		dialog = ProgressDialog.show(getActivity(), "", "Loading...", false, true);

		// Moves the month with year rollover, e.g. December 2023 + 1 gives January 2024; the day
		// stays at 1.
		mCalendar.add(Calendar.MONTH, delta);
		setStartOfMonth(mCalendar);
		setEndOfMonth(new GregorianCalendar(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar
				.getActualMaximum(Calendar.DAY_OF_MONTH)));

		// returns the actual days of the new month
		l_status = getMonthDays();
		Log.d("Cal-CalendarFragment-changeMonth():", "l_status.size()=" + l_status.size());

		Calendar startDate = null;
		// A reload of the same month syncs from now; a real month change syncs from the 1st, which
		// is the mCalendar object itself.
		if (delta == 0)
		{
			startDate = new GregorianCalendar();
		}
		else
		{
			startDate = mCalendar;
		}

		int numDays = NUM_DAYS_IN_MONTH;
		if (ConnectivityService.networkAvailable())
		{
			// Cleared for the duration of the sync and set back to true in finishedLoading.
			LibraryApplication.IS_LAUNCH_SYNC = false;

			// The cast requires the injected EventService to be an EventManager. Topic apps pass
			// their filtered calendar ids, other apps pass null. This fragment is handed over as
			// the LoadingDelegate.
			if (LibraryApplication.IS_TOPIC_APP)
			{
				List<Integer> cals = TopicUtils.getCalFiltered();
				Log.i(TAG, "cals=" + cals);
				((EventManager) eventSvc).runEventService(getActivity(), this, startDate, numDays, cals);
			}
			else
			{
				((EventManager) eventSvc).runEventService(getActivity(), this, startDate, numDays, null);
			}
		}
		else
		{
			// Without a network the sync is skipped and the grid is filled straight from
			// EventService.
			finishedLoading();
		}
	}

	private void setupCalendarGrid(View view)
	{
		// Gives l_status a grid before the first load, so a click before loading still finds
		// cells.
		l_status = getMonthDays();
		gridview = (GridView) view.findViewById(R.id.monthGridview);
		gridview.setBackgroundColor(Color.TRANSPARENT);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				handleDateClick(position);
			}
		});
	}

	private void updateMonthUI()
	{
		Log.d("Cal-CalendarFragment-updateMonthUI():", "Entered");
		Log.d("Cal-CalendarFragment-updateMonthUI():", "gridview=" + gridview);
		// Uses getView, so it must only run while the fragment's view exists.
		setCalendarTitle(getView());
		adapter = getNewCalendarAdapter();
		gridview.setAdapter(adapter);

		checkNextButton(getView());
		checkPrevButton(getView());

	}

	private void checkNextButton(View view)
	{
		// Example: with maxMonth 0 and maxYear 2025, December 2024 shows the button (the years
		// differ) and January 2025 hides it (0 is not < 0).
		if (maxYear > 0)
		{
			ImageButton nextButton = (ImageButton) view.findViewById(R.id.nextMonthBtn);
			// hide next when the calendar is fixed or the max month is reached
			if (getResources().getBoolean(R.bool.calendar_is_fixed) == false
					&& (mCalendar.get(Calendar.YEAR) != maxYear || mCalendar.get(Calendar.MONTH) < maxMonth))
			{
				nextButton.setVisibility(View.VISIBLE);
			}
			else
			{
				nextButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void checkPrevButton(View view)
	{
		// Example: with minMonth 4 and minYear 2022, May 2022 hides the button because 4 is not >
		// 4.
		if (minYear != 0)
		{
			ImageButton prevButton = (ImageButton) view.findViewById(R.id.prevMonthBtn);
			// hide prev when the calendar is fixed or the min month is reached
			if (getResources().getBoolean(R.bool.calendar_is_fixed) == false
					&& (mCalendar.get(Calendar.YEAR) != minYear || mCalendar.get(Calendar.MONTH) > minMonth))
			{
				prevButton.setVisibility(View.VISIBLE);
			}
			else
			{
				prevButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Counts one-day steps from a copy of startDate until it reaches or passes endDate; it returns
	 * 0 when endDate is not after startDate.
	 */
	public static int daysBetween(Calendar startDate, Calendar endDate)
	{
		Calendar date = (Calendar) startDate.clone();
		int daysBetween = 0;
		while (date.before(endDate))
		{
			date.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}
		return daysBetween;
	}

	public void showGps()
	{
		Log.d("Cal-CalendarFragment", "LIST SHOWGPS");
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		// Opens the GPS map only when the is_pbn resource is true; otherwise nothing happens.
		if (isPbn == true)
		{
			Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(rootId);
			startActivity(intent);
		}
	}

	protected int getScheduleId()
	{
		return schedId;
	}

	protected Calendar getCalendar()
	{
		return mCalendar;
	}

	private Calendar getToday()
	{
		return Calendar.getInstance();
	}

	protected List<CalendarEventStatus> getDates()
	{
		// Returns the live cell list, not a copy.
		return l_status;
	}

	public Calendar getMonthStart()
	{
		return monthStart;
	}

	public void setMonthStart(Calendar monthStart)
	{
		// Unlike setStartOfMonth, this plain setter does no adjustment; setMonthEnd below likewise
		// skips the 23:59:59 step.
		this.monthStart = monthStart;
	}

	public Calendar getMonthEnd()
	{
		return monthEnd;
	}

	public void setMonthEnd(Calendar monthEnd)
	{
		this.monthEnd = monthEnd;
	}

	public int getMaxMonth()
	{
		return maxMonth;
	}

	/**
	 * Overload that only stores a value; the no-argument setMaxMonth computes it from resources.
	 */
	public void setMaxMonth(int maxMonth)
	{
		this.maxMonth = maxMonth;
	}

	public int getMaxYear()
	{
		return maxYear;
	}

	public void setMaxYear(int maxYear)
	{
		this.maxYear = maxYear;
	}

	public int getMinMonth()
	{
		return minMonth;
	}

	public void setMinMonth(int minMonth)
	{
		this.minMonth = minMonth;
	}

	public int getMinYear()
	{
		return minYear;
	}

	public void setMinYear(int minYear)
	{
		this.minYear = minYear;
	}

	@Override
	public void updateWebservice(int progress, int max)
	{
	}

	@Override
	public void finishedLoading()
	{
		Log.d("Cal-CalendarFragment-finishedLoading():", "finishedLoading()");
		// Restores the flag cleared in changeMonth before the grid is rebuilt.
		LibraryApplication.IS_LAUNCH_SYNC = true;
		// The task is started on the UI thread because this callback may arrive from the sync on
		// another thread.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				SetupEventPositionsTask task = new SetupEventPositionsTask();
				task.execute();
			}
		});
	}

	/**
	 * Runs the event-day query in the background, then flags cells and redraws on the UI thread.
	 */
	private class SetupEventPositionsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			Log.d("Cal-CalendarFragment-SetupEvent-doInBackground():", "Entered");
			// all past events must be shown
			eventDays = getEventDays(true, lastSelectedLocationId);

			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{
			Log.d("Cal-CalendarFragment-SetupEvent-onPostExecute():", "Entered");
			// TreeSet orders the days by instant, so the grid can be scanned forward only once.
			SortedSet<Calendar> set_eventDays = new TreeSet<Calendar>();
			set_eventDays.addAll(eventDays);
			try
			{
				// Only grows, so each cell is visited at most once across all event days.
				int posInMonthDays = 0;
				for (Calendar dayWithEvent : set_eventDays)
				{
					// find the corresponding day from month grid
					CalendarEventStatus currentActualDay = l_status.get(posInMonthDays);
					// A repeated date stops at the cell already found, because the scan does not
					// advance before comparing.
					while (!sameDay(currentActualDay.getCalendar(), dayWithEvent))
					{
						currentActualDay = l_status.get(++posInMonthDays);
					}

					if (sameDay(currentActualDay.getCalendar(), dayWithEvent))
					{
						currentActualDay.setEventStatus(true);
					}
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				// dates of month grid extend before and after actual month's days
			}

			// The grid is redrawn before showEvents so the highlight and the event list match the
			// new data.
			updateMonthUI();
			showEvents(selectedDate);

			if (dialog != null && dialog.isShowing() == true)
			{
				dialog.dismiss();
			}
		}
	}

	@Override
	public void handleError()
	{

	}

	@Override
	public boolean hadError()
	{
		return false;
	}

	public int getRootId()
	{
		return rootId;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Log.i(TAG, "onCreateOptionsMenu()");

		// Cleared first so items added by other fragments do not stay.
		menu.clear();
		inflater.inflate(R.menu.menu_calendar, menu);
		MenuItem menuitem_mysched = menu.findItem(R.id.menuitem_mysched);

		Log.i(TAG, "displayaddtoschedulebutton onCO=" + displayaddtoschedulebutton);
		if (!displayaddtoschedulebutton)
		{
			menuitem_mysched.setVisible(false);
			menuitem_mysched.setEnabled(false);
		}

		Log.i(TAG, "qqq itemType=" + itemType);

		boolean isSubscriptionSchedule = false;
		if (itemType.equals("subscriptionschedule"))
		{
			isSubscriptionSchedule = true;
		}
		MenuItem menuitem_filter = menu.findItem(R.id.menuitem_filter);
		// The filter shows only for is_pbn apps or subscription schedules, and in that case the
		// my-schedule item is forced on even when displayaddtoschedulebutton is false.
		if (!getResources().getBoolean(R.bool.is_pbn) && !isSubscriptionSchedule)
		{
			menuitem_filter.setVisible(false);
			menuitem_filter.setEnabled(false);
		}
		else
		{
			menuitem_mysched.setVisible(true);
			menuitem_mysched.setEnabled(true);
		}

	}

	/**
	 * Filled in onCreateView with the "All Locations" entry first.
	 */
	private List<AmpLocation> locations;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.i(TAG, "qqq item=" + item);
		if (item.getItemId() == R.id.menuitem_mysched)
		{
			Log.i(TAG, "qqq MySched");
			Intent ii = new Intent(getActivity(), MyScheduleActivity.class);
			startActivity(ii);
		}
		else if (item.getItemId() == R.id.menuitem_filter)
		{
			Log.i(TAG, "qqq Filter isPBN=" + getResources().getBoolean(R.bool.is_pbn));

			// is_pbn apps filter by location in a dialog; other apps open FilterEventsActivity.
			if (getResources().getBoolean(R.bool.is_pbn))
			{
				// filter by location
				showLocationsDialog3();
			}
			else
			{
				Intent ii = new Intent(getActivity(), FilterEventsActivity.class);
				startActivity(ii);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The index preselects the dialog choice; the id goes into the event query and the child
	 * fragment, and 0 is the "All Locations" entry.
	 */
	private int lastSelectedLocationIndex = 0;
	private int lastSelectedLocationId = 0;

	/**
	 * Records the chosen index but leaves lastSelectedLocationId and the grid unchanged; events at
	 * a picked location are only fetched for the log.
	 */
	private void showLocationsDialog()
	{
		String[] locationNames = LocationInfoManager.getLocationNames(locations);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose Location");
		builder.setSingleChoiceItems(locationNames, lastSelectedLocationIndex, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Handle radio button selection
				if (which != 0)
				{
					AmpLocation loc = locations.get(which);

					Log.i(TAG, "loc=" + loc);
					List<Event> list_event = eventSvc.getEventsAtLocation(loc.getItemId());
					Log.i(TAG, "list_event=" + list_event);
				}
				lastSelectedLocationIndex = which;
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Stores both the index and the item id of the chosen location, then reloads the current month
	 * with changeMonth(0) so grid and day list use the new filter.
	 */
	public void showLocationsDialog3()
	{
		Log.d("Cal-CalendarFragment" + "showLocationsDialog3()", "lastSelectedLocationIndex=" + lastSelectedLocationIndex);
		String[] locationNames = LocationInfoManager.getLocationNames(locations);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose Location");
		builder.setSingleChoiceItems(locationNames, lastSelectedLocationIndex, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Handle radio button selection
				Log.d("Cal-CalendarFragment" + "showLocationsDialog3()" + "-onClick():", "which=" + which);
				Log.d("Cal-CalendarFragment" + "showLocationsDialog3()" + "-onClick():", "locations.getName()=" + locations.get(which).getName());
				Log.d("Cal-CalendarFragment" + "showLocationsDialog3()" + "-onClick():", "locations.getItemId()=" + locations.get(which).getItemId());

				ScheduleFragment fragment = (ScheduleFragment) getActivity().getSupportFragmentManager().findFragmentByTag("frag_events");

				lastSelectedLocationIndex = which;
				lastSelectedLocationId = locations.get(which).getItemId();
				changeMonth(0);
				Log.i(TAG, "showLocationsDialog2() clicked lastSelectedLocationIndex=" + lastSelectedLocationIndex);
				dialog.dismiss();
			}
		});
		builder.show();
	}

}
