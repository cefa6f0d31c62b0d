/*
 * Drives a horizontal slider menu of map category buttons and the map overlays tied to them.
 * SetupSliderTask builds the menu off the UI thread: it copies the map's slider items, marks the
 * ones whose ids are stored for this map as selected, hands a SliderAdapter to the list view, then
 * sets up overlays and shows locations for each selected id. UpdateSliderLocationsTask reloads
 * locations for new map bounds and shows the selected ones again. The sparse array userSliderItems
 * holds the selected ids, each key mapped to itself, and is shared by both tasks and by the
 * adapter's button handler, which adds or removes ids as buttons toggle.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager.SliderItem;
import com.zenvevia.amp.lib.map.gps_map.model.MapBounds;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

public class SliderMenu {
  private static String TAG = "SliderMenu";
  protected SliderMenuMap sliderMenuMap;
  /**
   * Snapshot of the map's slider items taken in SetupSliderTask.doInBackground; it is null until
   * that runs, and both the adapter and the update task read it.
   */
  List<SliderItem> sliderItems;
  protected SliderAdapter sliderMenuAdapter;
  private UpdateSliderLocationsTask updateTask;
  /**
   * Selected slider item ids. setUserSliderItems replaces the whole array, and
   * getActiveSliderItems writes stored ids into whichever array is current, so a replacement made
   * before launchTask is merged with the stored ids.
   */
  private SparseIntArray userSliderItems = new SparseIntArray();
  
  /**
   * Used as both width and height of each button's layout params, which Android reads as pixels.
   */
  private int iconHeight;
  
  /**
   * Background of the list view, transparent unless the three-argument constructor supplies a
   * color.
   */
  private int bgColor = Color.TRANSPARENT;
  
  public SliderMenu(SliderMenuMap sliderMenuMap, int iconHeight) {
    this.sliderMenuMap = sliderMenuMap;
    this.iconHeight = iconHeight;
  }
  public SliderMenu(SliderMenuMap sliderMenuMap, int iconHeight,int color){
    this.sliderMenuMap=sliderMenuMap;
    this.iconHeight = iconHeight;
    bgColor = color;
  }
  
  /**
   * No reference to the setup task is kept, so, unlike the update task, it cannot be cancelled
   * from here.
   */
  public void launchTask() {
    SetupSliderTask task = new SetupSliderTask();
    task.execute();
  }

  /**
   * Cancels any running update before starting a new one, so only the latest bounds redraw
   * overlays; AsyncTask skips onPostExecute for a cancelled task, and the isCancelled check
   * repeats that guard.
   */
  public void launchUpdateTask(MapBounds mapBounds) {
    if (updateTask != null)
      updateTask.cancel(true);
    updateTask = new UpdateSliderLocationsTask();
    updateTask.execute(mapBounds);
  }
  
  public SparseIntArray getUserSliderItems() {
    return this.userSliderItems;
  }
  public void setUserSliderItems(SparseIntArray savedUserSliderItems) {
    userSliderItems = savedUserSliderItems;
  }

  /**
   * Fills location data for the map's slider items within the given bounds in the background, then
   * rebuilds overlays on the UI thread and shows each selected id.
   */
  public class UpdateSliderLocationsTask extends AsyncTask<MapBounds, Void, Void> {
    @Override
    protected Void doInBackground(MapBounds... params) {
      
      LocationInfoManager.populateLocations(sliderMenuMap.getSliderItems(), params[0]);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Does nothing until setup has produced a non-empty sliderItems list.
      if (!isCancelled() && sliderItems != null && sliderItems.size() > 0) {
        sliderMenuMap.setupSliderItemOverlays();
        for (int i = 0; i < userSliderItems.size(); i++) {
          sliderMenuMap.showLocationsForSliderItem(userSliderItems.keyAt(i));
        }
      }
    }
  }

  private class SetupSliderTask extends AsyncTask<Void, Boolean, ListAdapter> {
    private String TAG = "SetupSliderTask";
    LinearLayout sliderMenu;
    HorizontalListView listView;
    ProgressBar progressBar;
    
    /**
     * Merges the ids stored for this map under ActiveSliderItems into userSliderItems while the
     * main database is locked; the finally block releases the lock even if parsing throws.
     */
    private List<Integer> getActiveSliderItems() {
      DatabaseService mainDb = DatabaseManager.getMainDatabase();
      List<Integer> result = new ArrayList<Integer>();
      try {
        mainDb.lock();
        // comma-separated slider item ids, "-1" when none are stored
        String activeItems = mainDb.getItemExtraProperty(sliderMenuMap.getMapId(), "ActiveSliderItems", "-1");
        if (!activeItems.equals("-1")) {
          // The pattern trims spaces around commas, e.g. "3, 7,12" gives 3, 7 and 12; a
          // non-numeric entry makes parseInt throw NumberFormatException, which propagates after
          // the unlock.
          String[] items = activeItems.split("\\s*,\\s*");
          for (String item : items) {
            int itemInt = Integer.parseInt(item);
            userSliderItems.put(itemInt, itemInt);
          }
        }
      } finally {
        mainDb.unlock();
      }
      return result;
    }
    
    /**
     * Looks up the container once and caches it; listView and progressBar stay null when the map
     * supplies no container.
     */
    public void prepareSliderMenu() {
      if (sliderMenu == null)
        sliderMenu = (LinearLayout)sliderMenuMap.getSliderMenuView();
      
      if (sliderMenu != null) {
        sliderMenu.setVisibility(View.VISIBLE);
        listView = (HorizontalListView)sliderMenu.findViewById(R.id.listview);
        progressBar = (ProgressBar)sliderMenu.findViewById(R.id.progressBar);

      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      prepareSliderMenu();
      // When the map gives no slider view, progressBar stays null and is left alone.
      if (progressBar != null)
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Runs off the UI thread and returns null, which hides the menu in onPostExecute, when the map
     * has no items or no activity.
     */
    @Override
    protected ListAdapter doInBackground(Void... params) {

      ListAdapter result = null;
      Log.d(TAG + "-doInBackground():", "sliderMenuMap.size=" + sliderMenuMap.getSliderItems().size());
      Log.d(TAG + "-doInBackground():", "sliderMenuMap=" + sliderMenuMap.getSliderItems());
      // Copies the map's values into a list so adapter positions stay fixed; the order follows the
      // map's values() iteration.
      sliderItems = new ArrayList<SliderItem>(sliderMenuMap.getSliderItems().values()); 
      if (sliderItems != null && sliderItems.size() != 0) {
        getActiveSliderItems();
        if (userSliderItems != null && userSliderItems.size() > 0) {
          for (SliderItem item : sliderItems) {
            // A lookup default of -1 stands for "not selected", because stored entries map each id
            // to itself.
            if (userSliderItems.get(Integer.valueOf(item.getId()), -1) != -1) {
              item.setSelected(true);
            }
          }
        }
        Activity context = sliderMenuMap.getMapActivity();
        if(context != null){
          sliderMenuAdapter = new SliderAdapter(context);
          result = (ListAdapter)sliderMenuAdapter ;
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(ListAdapter result) {
      super.onPostExecute(result);    

      if (result != null && listView != null) {
        listView.setAdapter(result);
        listView.setVisibility(View.VISIBLE);
        listView.setBackgroundColor(bgColor);
        progressBar.setVisibility(View.GONE);
        listView.bringToFront();

        if (sliderItems != null && sliderItems.size() > 0) {
          sliderMenuMap.setupSliderItemOverlays();
        }
        sliderMenuMap.setupSliderMapListener();
        // Shows locations for every id in userSliderItems, covering both the stored ids and any
        // set earlier through setUserSliderItems.
        for (int i = 0; i < userSliderItems.size(); i++) {
          sliderMenuMap.showLocationsForSliderItem(userSliderItems.keyAt(i));
        }
      } else {
        // On failure, hides the spinner and the whole container so no empty menu stays on screen.
        if (progressBar != null)
          progressBar.setVisibility(View.GONE);

        if (sliderMenu != null)
          sliderMenu.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Reads the outer sliderItems list directly, so it sees that list's current contents; setup
   * creates it only after sliderItems is non-empty.
   */
  public class SliderAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    public static final String TAG = "SliderAdapter";
    public SliderAdapter(Activity context) {
      this.mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
      return sliderItems.size();
    }

    public Object getItem(int position) {
      return sliderItems.get(position);
    }

    public long getItemId(int position) {
      return sliderItems.get(position).getId();
    }

    /**
     * Reuses convertView through the MenuViewHolder tag. The click listener is bound again on
     * every call so a recycled button toggles the row it now shows.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
      final SliderItem row = sliderItems.get(position);
      
      final MenuViewHolder holder;
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.cell_slidable_menu, null);
        holder = new MenuViewHolder();
        holder.button = (Button)convertView.findViewById(R.id.image);
        convertView.setTag(holder);
      } else {
        holder = (MenuViewHolder)convertView.getTag();
      }
      holder.button.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          handleButtonPress(holder.button, row);
        }
      });
      
      // StateListDrawable uses the first state that matches, so the selected drawable is added
      // first and the empty state set last as the fallback.
      StateListDrawable drawable = new StateListDrawable();
      drawable.addState(new int[] {android.R.attr.state_selected}, row.getPressedDrawable());
      drawable.addState(new int[] {}, row.getUnpressedDrawable());
      DrawableWrapper.setBackgroundDrawable (holder.button, drawable);
      if (row.isSelected()) {
        holder.button.setSelected(true);
      }
      else {
        holder.button.setSelected(false);
      }
      holder.button.setLayoutParams(new LinearLayout.LayoutParams(iconHeight, iconHeight));

      return convertView;
    }
    /**
     * Takes the new state from the button's current state rather than the row's, then keeps the
     * button, the row and userSliderItems in step, showing or hiding that item's map locations.
     */
    private void handleButtonPress(Button button, SliderItem row) {
      boolean isSelected = !button.isSelected();
      button.setSelected(isSelected);
      row.setSelected(isSelected);
      if (row != null) {
        if (isSelected) {
          sliderMenuMap.showLocationsForSliderItem(row.getId());
          userSliderItems.put(row.getId(), row.getId());
        } else {
          sliderMenuMap.hideLocationsForSliderItem(row.getId());
          userSliderItems.delete(row.getId());
        }
      }
    }
  
    protected class MenuViewHolder {
      public Button button;
    }
  }
}
