/*
 * Lists the user's subscribed topics that have events, one checkbox row per topic, so the user can
 * pick topics to filter in the calendar. A search box in the action bar narrows the list by name.
 * filteredTopics is shared by reference with the adapter and every row holder. onResume merges
 * stored ids into it, populateMenuItems reads it to pre-check rows, and checkbox changes update it
 * while saving through TopicUtils. populateMenuItems builds and sorts the row data, then hands it
 * to the adapter on the UI thread.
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

public class FilterEventsFragment extends AbstractTopicsFragment {
    static String TAG = "FilterEventsFragment";
    @Inject
    TopicArrayAdapter listAdapter;
    @Inject
    protected Provider<ImageLoader> providerForImageLoader;

    /**
     * Topic ids currently chosen as filtered. The set is only added to or removed from, never
     * replaced, because the adapter and row holders keep this same object.
     */
    Set<Integer> filteredTopics = new HashSet<Integer>();
    /**
     * Read in onCreateView. Each ViewHolder reads it when its row is first built, so it must be
     * set before the list shows rows.
     */
    int cellTextColor;
    /**
     * Row data for the list. After init, the adapter's filter clears and refills this same list
     * object.
     */
    List<TopicEvent> l_events;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu);

        // Header and row colors both come from extra properties of the item named by this app
        // setting, which defaults to 0 when absent.
        int ss = LibraryApplication.getAppDomainSettingInt(
                "primarysubscriptionmanagementitemid", 0);

        Item ssItem = ItemManager.getItemForId(ss);

        String itemText = ssItem.getItemExtraProperty("itemtextcolor");

        int itemTextColor = ColorService.getColorInt(itemText);

        Log.i(TAG, "itemTextColor hex=" + ColorService.getColorHex(itemTextColor));
        TextView tv_header = (TextView) view.findViewById(R.id.tv_header);
        tv_header.setVisibility(View.VISIBLE);
        tv_header.setTextColor(itemTextColor);
        tv_header.setText("Please select the events you would like to see in your calendar");

        String cellText = ssItem.getItemExtraProperty("celltextcolor");

        cellTextColor = ColorService.getColorInt(cellText);
        Log.i(TAG, "cellTextColor hex=" + ColorService.getColorHex(cellTextColor));

        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // listView is stored after this call. The runnable in populateMenuItems attaches the
        // adapter to it, so the list view must exist before that runnable runs.
        super.onViewCreated(view, savedInstanceState);

        // save reference for later
        this.listView = getListView();

        // getActionBar is the platform ActionBar, which needs API level 11, hence the NewApi
        // suppression.
        getActivity().getActionBar().setTitle("Event Filters");
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");

        // Stored ids are added to those already in the set rather than replacing them. This runs
        // before super.onResume, so the set is already filled when the base class resumes.
        List<Integer> fil_events = ItemManager.getFilteredEvents();
        Log.i(TAG, "onR() db fil_events=" + fil_events);
        // carry over the old filtered topics
        filteredTopics.addAll(fil_events);
        Log.i(TAG, "onR() filtered_topics=" + filteredTopics);
        super.onResume();
    }

    @Override
    public void setAdapter(MenuAdapter adapter) {
        // Ignores its argument, so the base class always gets the injected TopicArrayAdapter,
        // which is also what getAdapter returns.
        super.setAdapter(listAdapter);
    }

    @Override
    public MenuAdapter getAdapter() {
        return listAdapter;
    }

    @Override
    public List<Item> populateMenuItems(int id) {
        Log.i(TAG, "populateMenuItems() id=" + id);
        // The requested id is overwritten, so the rows never depend on which item opened the
        // screen; they come from the subscribed topics.
        id = Topic.ROOT_ID;
        Log.i(TAG, "forced populateMenuItems() id=" + id);
        List<Integer> itemIDs = TopicUtils.getSubscribed();
        Log.i(TAG, "populate subscribed itemsIDs=" + itemIDs);
        List<Item> items = ItemManager.getItemsForIds(itemIDs);
        Log.i(TAG, "populate items=" + items);
        List<Item> l_items = new ArrayList<Item>();
        l_events = new ArrayList<TopicEvent>();

        // A topic gets a row only if it has at least one event, and that row shows its first
        // event. Example: three subscribed topics, one with a null or empty event list, give two
        // entries in both l_items and l_events.
        for (Item item : items) {
            Topic t = new Topic(item);
            List<TopicEvent> events = t.getEvents();

            Log.i(TAG, "t=" + t + " t.getEvents()=" + events);
            if (events != null && events.size() > 0) {
                Item ii = events.get(0); // just get first one for display
                TopicEvent te = new TopicEvent(t, ii);
                // Stored choices reach the checkboxes here: a row is pre-checked when its topic id
                // is in filteredTopics.
                if (filteredTopics.contains(t.getId())) {
                    te.setChecked(true);
                }
                l_events.add(te);
                l_items.add(item);
            }
        }
        Log.i(TAG, "l_items.size()=" + l_items.size() + " l_items=" + l_items);
        Log.i(TAG, "l_events.size()=" + l_events.size() + " l_events=" + l_events);
        // Only l_events is sorted. l_items and the returned list keep ItemManager's order, while
        // the adapter shows rows from l_events.
        Collections.sort(l_events, new TopicCompare());
        Log.i(TAG, "sorted l_events=" + l_events);
        // The adapter and ListView change inside runOnUiThread because views may only be touched
        // on the UI thread. If this code already runs there, the Runnable runs at once.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                listAdapter.init(FilterEventsFragment.this.getActivity(),
                        FilterEventsFragment.this.getRootItem(), l_items, MenuAdapter.MenuType.ITEM,
                        l_events, filteredTopics, FilterEventsFragment.this);
                listView.setAdapter(listAdapter);
                setAdapter(listAdapter);
            }

        });
        return l_items;
    }

    /**
     * Binds one checkbox row. The row's current TopicEvent rides in the checkbox tag, so the
     * listener, set once per inflated view, always acts on the topic the row now shows.
     */
    private static class ViewHolder {

        private TextView textView;
        private CheckBox sw;
        private ImageView iv_icon;
        public final Set<Integer> set;
        FilterEventsFragment fragment;
        View rl_row;

        public ViewHolder(FilterEventsFragment _fragment, View v, Set<Integer> filtered) {
            this.fragment = _fragment;
            set = filtered;
            this.iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
            iv_icon.setVisibility(View.GONE);
            this.textView = (TextView) v.findViewById(R.id.tv_name);
            textView.setTextColor(fragment.cellTextColor);
            this.sw = (CheckBox) v.findViewById(R.id.cb_topic);
            this.rl_row = v.findViewById(R.id.rl_row);
            rl_row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row toggles the box through performClick, which fires
                    // the same change listener as tapping the box itself.
                    sw.performClick();
                }
            });
            sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    CheckBox cb = (CheckBox) buttonView;
                    TopicEvent event = (TopicEvent) cb.getTag();
                    event.setChecked(cb.isChecked());
                    // Keeps the shared set and the stored filter in step. Checked adds the topic
                    // id and saves true; unchecked removes it and saves false. Re-adding an id
                    // already present leaves the set unchanged.
                    if (event.isChecked()) {
                        set.add(event.topic.getId());
                        TopicUtils.setFilteredEvents(event.topic, true);
                    } else {
                        set.remove(event.topic.getId());
                        TopicUtils.setFilteredEvents(event.topic, false);
                    }
                    Log.i(TAG, "yy set=" + set);
                    Log.i(TAG, "mm db=" + ItemManager.getFilteredEvents());
                }
            });
        }

        public void populate(TopicEvent topic) {
            Log.i(TAG, "yy vh-pop topic=" + topic);
            // setChecked fires the change listener when the state differs, and that listener reads
            // the tag, so the tag must be set first. Done the other way round, a recycled row
            // would write this state to the previous topic.
            sw.setTag(topic);
            sw.setChecked(topic.isChecked());
            textView.setText(topic.toString());

            String icon_url = topic.getImageUrl();
            // Spacer images are treated as having no icon, and the icon stays hidden. A recycled
            // row that had an icon has it hidden and cleared again.
            if (icon_url != null && !icon_url.contains("spacer.gif")) {
                iv_icon.setVisibility(View.VISIBLE);

                fragment.providerForImageLoader.get().displayImage(icon_url, iv_icon);
            } else {
                iv_icon.setVisibility(View.GONE);
                iv_icon.setImageDrawable(null);
            }
        }
    };

    /**
     * Adapter over TopicEvent rows rather than the base class's items. getItem and getCount read
     * search_items, so init must run before the list asks for rows.
     */
    private static class TopicArrayAdapter extends MenuAdapter {

        FilterEventsFragment fragment;
        private Set<Integer> sel;

        private List<TopicEvent> search_items;
        private List<TopicEvent> orig_items;

        @Inject
        public TopicArrayAdapter(Activity activity) {
            super(activity);
        }

        public void init(Activity activity, Item item, List<Item> items, MenuType type,
                List<TopicEvent> events, Set<Integer> ss, FilterEventsFragment _fragment) {
            super.init(activity, item, items, type);
            sel = ss;
            fragment = _fragment;

            // search_items is the caller's list itself, while orig_items is a copy. Filtering can
            // therefore empty and refill search_items and still restore every row from orig_items.
            search_items = events;
            orig_items = new ArrayList<TopicEvent>();
            orig_items.addAll(search_items);
        }

        @Override
        public Object getItem(int position) {
            TopicEvent topic = search_items.get(position);
            return topic;
        }

        @Override
        public int getCount() {
            return search_items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder vh = null;

            // A row is inflated with a new ViewHolder only when there is no view to reuse. A
            // reused view keeps its holder and listeners and is only repopulated.
            if (convertView == null) {
                LayoutInflater inf = getInflater();
                view = inf.inflate(R.layout.subs_filter_row, null);
                vh = new ViewHolder(fragment, view, sel);
                view.setTag(vh);
            } else {
                view = convertView;
                // Fast view holder recycle
                vh = (ViewHolder) view.getTag();
            }

            TopicEvent topic = (TopicEvent) getItem(position);
            vh.populate(topic);

            return view;
        }

        /**
         * Matches the lowercased text as a substring of the lowercased event name. Example: "Ba"
         * keeps "Basketball" and "Baseball" but drops "Soccer". An empty string restores all rows,
         * still in sorted order, because the copy was made after sorting.
         */
        public void filter(String charText) {
            String s = charText.toLowerCase(Locale.getDefault());
            search_items.clear();
            if (s.length() == 0) {
                search_items.addAll(orig_items);
            } else {
                for (TopicEvent wp : orig_items) {
                    if (wp.getName().toLowerCase(Locale.getDefault()).contains(s)) {
                        Log.i("Head-MenuAdapter", "yy match=" + s);
                        search_items.add(wp);
                    }
                }
            }
            notifyDataSetChanged();
        }
    }

    class TopicCompare implements Comparator<TopicEvent> {
        @Override
        public int compare(TopicEvent o1, TopicEvent o2) {
            // Lowercasing keeps letter case from splitting the order. "apple" sorts before
            // "Banana", whereas a plain compareTo would put "Banana" first because uppercase
            // letters have lower char codes.
            return o1.topic.getName().toLowerCase().compareTo(o2.topic.getName().toLowerCase());
        }
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu)
    {
        menu.clear();
    }

    protected TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.i(TAG, "yy textChange=" + s);
            // Each edit filters from the full list again, so deleting characters widens the match.
            String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
            listAdapter.filter(text);
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    	inflater.inflate(R.menu.menu_cancel_save, menu);

        editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
        editsearch.addTextChangedListener(textWatcher);

        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the text fires afterTextChanged with an empty string, which restores
                // the full list when the search collapses.
                editsearch.setText("");
                editsearch.clearFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                editsearch.requestFocus();
                InputMethodManager imgr0 = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the soft keyboard for the newly focused search box without the
                // user tapping it.
                imgr0.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Log.i(TAG, "item=" + item);
        return super.onOptionsItemSelected(item);
    }
}
