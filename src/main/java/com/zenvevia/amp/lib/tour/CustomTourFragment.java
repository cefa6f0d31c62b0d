/*
 * Shows a user-built tour as a reorderable list: the fragment loads items from TourManager, hands
 * them to CustomTourAdapter, and listens to the TouchListView for drag-drop and removal. The first
 * two list positions belong to rows drawn by TourAdapter, so item clicks, insert and getView
 * subtract 2 to reach an item index. Changes are written back to TourManager by emptying the
 * custom tour and re-adding a whole list, both when the Done button is pressed and in onPause,
 * while onResume reloads from TourManager and re-runs init, which turns edit mode off. Header
 * buttons open the tour map, start the tour, toggle editing or open a screen for adding sites.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.commonsware.cwac.tlv.TouchListView;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * When you select a tour, this shows up. Contains content from the generic
 * mobile content.
 */
public class CustomTourFragment extends TourFragment implements TouchListView.DropListener, TouchListView.RemoveListener {
	private final String TAG = "CustomTourFragment";
	/**
	 * Passed to the adapter's init each time the list is set up or resumed.
	 */
	String contentString;
	/**
	 * Stays 0 when the argument is missing, blank or not a number; it is handed to the add-sites
	 * screen.
	 */
	private int tourMapId;

	@Inject CustomTourAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs arguments on the fragment; getArguments is dereferenced without a null check.
		contentString = getArguments().getString("Content");
		setTourMapId();

		TouchListView tlv = (TouchListView) getListView();
		tlv.setAttrs(70, R.id.grabber_icon, 1);
		setupListAdapter();
	}

	private void setTourMapId() {
		String tourMapIdString = getArguments().getString("tourmapid");
		// A missing or blank id leaves the field at its default of 0.
		if (tourMapIdString != null && tourMapIdString.trim().length() > 0) {
			try {
				tourMapId = Integer.parseInt(tourMapIdString);
			} catch (NumberFormatException nfe) {
				//bad id, set to 0 rather than crashing
				tourMapId = 0;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_editable);
	}

	@Override
	public List<Item> populateMenuItems(int rootId) {
		// rootId is not used; the list always comes from TourManager's custom tour.
		return TourManager.getCustomTourItems();
	}

	@Override
	public void setupOnItemClickListener() {
		// Within setupListAdapter, init has just set isEditing to false, so the listener is
		// attached there; toggling edit mode later does not detach it.
		if (!adapter.isEditing()) {
			ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					// Subtracts the two leading rows, so tapping position 2 opens the first tour
					// item.
					Item item = getMenuItems().get(position - 2);
					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
				}
			});
		}
	}

	@Override
	public void drop(int from, int to) {
		Log.d(TAG, "dropped from " + from + " to " + to);

		// This local shadows the injected field; both refer to the same adapter once
		// setListAdapter has run.
		CustomTourAdapter adapter = (CustomTourAdapter) getListAdapter();
		Item item = adapter.getItem(from);

		if (item != null) {
			adapter.remove(item);
			adapter.insert(item, to);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void remove(int which) {
		CustomTourAdapter adapter = (CustomTourAdapter) getListAdapter();
		Item item = adapter.getItem(which);
		// A swipe removal updates TourManager at once, while a reorder is written back only on
		// Done or in onPause.
		adapter.remove(item);
		TourManager.removeItemFromTour(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The stored tour is rebuilt from getMenuItems() by clearing it and adding every item
		// again in list order.
		TourManager.emptyCustomTour();
		TourManager.addAllToTour(getMenuItems());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from TourManager and calls init again, which also turns edit mode off, so the
		// screen always comes back out of edit mode.
		setMenuItems(TourManager.getCustomTourItems());
		adapter.init(getActivity(), getRootItem(), contentString, getMenuItems(), getMapPinPath(), tourMapId);
		setListAdapter(adapter);
	}

	@Override
	public void setupListAdapter() {
		// Gives init a non-null list when no items were set yet.
		if (getMenuItems() == null) {
			setMenuItems(new ArrayList<Item>());
		}

		adapter.init(getActivity(), getRootItem(), contentString, getMenuItems(), getMapPinPath(), tourMapId);
		setListAdapter(adapter);

		TouchListView lv = (TouchListView) getListView();
		lv.setDropListener(this);
		lv.setRemoveListener(this);
		setupDivider(lv);
		// A fully transparent cache colour hint keeps the list from painting a solid colour behind
		// the rows while scrolling.
		lv.setCacheColorHint(Color.argb(0x0, 0x0, 0x0, 0x0));
		setupOnItemClickListener();
	}

	/**
	 * Extends TourAdapter with an edit mode, per-row delete buttons, and an insert that accounts
	 * for the two leading rows.
	 */
	public static class CustomTourAdapter extends TourAdapter {
		private Activity activity;
		private boolean isEditing;
		private int tourMapId;

		@Inject
		public CustomTourAdapter(Activity activity) {
			super(activity);
		}

		public void init(Activity activity, Item rootItem, String contentString, List<Item> items, String mapPinPath, int tourMapId) {
			super.init(activity, rootItem, contentString, items, false, mapPinPath);
			this.activity = activity;
			// Every call to init leaves edit mode.
			isEditing = false;
			this.tourMapId = tourMapId;
		}

		public void setEditing(boolean editing) {
			isEditing = editing;
		}

		public boolean isEditing() {
			return isEditing;
		}

		@Override
		public void insert(Item object, int index) {
			// take into account the dev bar and settings bar
			if (index >= 2) {
				super.insert(object, index - 2);
			} else {
				super.insert(object, 0);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = super.getView(position, convertView, parent);

			//remove unneeded views
			if (position >= 2) {
				// tourItems is indexed by list position minus the two leading rows.
				Item row = tourItems.get(position - 2);
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				image.setVisibility(View.GONE);
				ImageView grabber = (ImageView) convertView.findViewById(R.id.grabber_icon);
				ImageView delete = (ImageView) convertView.findViewById(R.id.nextarrow);
				delete.setImageResource(R.drawable.delete_btn);
				// The listener is rebound on each getView call, so it captures the row's current
				// name, id and position.
				setupDeleteButton(delete, row.getName(), row.getId(), position);

				if (isEditing) {
					grabber.setVisibility(View.VISIBLE);
					delete.setVisibility(View.VISIBLE);
					// LayoutParams take pixels, so the delete button is sized to 100 by 100 pixels
					// only while editing.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
					delete.setLayoutParams(layoutParams);
				} else {
					grabber.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}

			}
			return convertView;
		}

		public void setupDeleteButton(ImageView deleteButton, final String itemName, final int itemId, final int rowPosition) {
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.remove_from_tour_title);
					builder.setMessage(String.format(activity.getString(R.string.remove_from_tour_message), itemName));
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// rowPosition is the list position given to getView, which counts the
							// two leading rows.
							TourManager.removeItemFromTour(itemId);
							Item item = getItem(rowPosition);
							remove(item);
						}
					});
					builder.show();
				}
			});
		}

		@Override
		public View setupButtons(View convertView) {
			Log.d("TourAdapter", "setting up button");

			// The button row is built only once; a recycled view is returned as is, keeping the
			// listeners and colours set when it was inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_button_dual, null);
				CustomButtonHolder buttonHolder = new CustomButtonHolder();
				buttonHolder.mapButton= (Button) convertView.findViewById(R.id.map_button);
				buttonHolder.editButton = (Button) convertView.findViewById(R.id.edit_button);
				buttonHolder.addButton = (Button) convertView.findViewById(R.id.add_button);
				buttonHolder.startButton = (Button)convertView.findViewById(R.id.start_button);
				setupMapButton(buttonHolder.mapButton);
				setupEditButton(buttonHolder.editButton);
				setupAddButton(buttonHolder.addButton);
				setupStartButton(buttonHolder.startButton);

				// Background colors and any text or images for the
				// 'button'
				String[] tourColors = getTourColors();
				handleBackgroundColors(tourColors[0], convertView, buttonHolder);
				handleTextColors(tourColors[1], buttonHolder);
				convertView.setTag(buttonHolder);
			} else {
				CustomButtonHolder holder = (CustomButtonHolder) convertView.getTag();
			}
			return convertView;
		}

		@Override
		public GradientDrawable setBackgroundColors(View convertView, ButtonHolder buttonHolder, int gradientTop, int gradientBottom) {
			CustomButtonHolder holder = (CustomButtonHolder) buttonHolder;
			// Applies the drawable made by the base class to the edit and add buttons as well.
			GradientDrawable drawableUp = super.setBackgroundColors(convertView, buttonHolder, gradientTop, gradientBottom);
			DrawableWrapper.setBackgroundDrawable(holder.editButton, drawableUp);
			DrawableWrapper.setBackgroundDrawable(holder.addButton, drawableUp);
			return drawableUp;
		}

		@Override
		public void setTextColors(int gradientTop, ButtonHolder buttonHolder) {
			CustomButtonHolder holder = (CustomButtonHolder) buttonHolder;
			super.setTextColors(gradientTop, buttonHolder);
			holder.editButton.setTextColor(gradientTop);
			holder.addButton.setTextColor(gradientTop);
		}

		private void setupMapButton(Button mapButton) {
			//set map button click listener
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//don't go to the map if there are no sites
					if (tourItems.size() == 0) {
						showNoSitesToast();
					} else {
						// The tour map's item id comes from LocationInfoManager for the base
						// class's tourId.
						Intent i = Factory.getNavigationManager().getIntentForItemId(LocationInfoManager.getTourMap(tourId));
						i.putExtra("CustomTour", true);
						i.putExtra("TourId", tourId);
						activity.startActivity(i);
					}
				}
			});
		}

		private void setupStartButton(Button startButton) {
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tourItems.size() == 0) {
						showNoSitesToast();
					} else {
						Intent i = Factory.getNavigationManager().getIntentForItemId(LocationInfoManager.getTourMap(tourId));
						i.putExtra("CustomTour", true);
						i.putExtra("TourId", tourId);
						// Differs from the map button only by the "StartTour" extra.
						i.putExtra("StartTour", true);
						activity.startActivity(i);
					}
				}
			});
		}

		private void showNoSitesToast() {
			Toast toast = Toast.makeText(activity, R.string.no_sites_toast, Toast.LENGTH_SHORT);
			toast.show();
		}

		private void setupEditButton(final Button editButton) {
			// Label reflects edit mode when the row is inflated; after that only this button's
			// click listener changes it.
			if(isEditing){
				editButton.setText(R.string.done);
			} else {
				editButton.setText(R.string.edit);
			}
			
			editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Pressing Done saves the adapter's tourItems to TourManager; entering edit
					// mode only changes the label.
					if (isEditing) {
						TourManager.emptyCustomTour();
						TourManager.addAllToTour(tourItems);
						editButton.setText(R.string.edit);
					}  else {
						editButton.setText(R.string.done);
					}

					isEditing = !isEditing;
					// Rebinding the rows makes getView show or hide the grabbers and delete
					// buttons for the new mode.
					notifyDataSetChanged();
				}
			});
		}

		private void setupAddButton(Button addButton) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, TourLocationsActivity.class);
					// The same id is sent under both "TourMapId" and "Id".
					i.putExtra("TourMapId", tourMapId);
					i.putExtra("Id", tourMapId);
					activity.startActivity(i);
				}
			});
		}

		/**
		 * Adds the edit and add buttons to the base holder so the colour overrides can style them.
		 */
		class CustomButtonHolder extends ButtonHolder{
			Button addButton;
			Button editButton;
		}
	}
}
