/*
 * Shows a point of interest as a web page with a visit button, an add-to-tour button and Map and
 * Directions menu entries. onCreate reads the point's menu items through ItemManager, keeps the
 * one named Overview and the content of the last other item of type Url, and then rewrites the
 * fragment arguments before the base page reads them. onActivityCreated looks up the landmark id
 * for the original poiId and wires the buttons. The options menu offers Map and Directions only
 * when that landmark id is zero or more, and both open the map item's intent with the landmark
 * extras.
 */
package com.zenvevia.amp.lib.poi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.web.PageFragment;

import java.util.List;

public class StandardPoiFragment extends PageFragment
{
	private final String TAG = "StandardPoiActivity";
	/**
	 * Used for the landmark lookup and for adding to the tour; it is 0 when the arguments carry no
	 * Id.
	 */
	int poiId;
	/**
	 * Last item whose name matches Overview ignoring case, or null.
	 */
	Item overview;
	List<Item> poiItems;
	/**
	 * Content of the last non-Overview item of type Url; it stays null when there is none, and the
	 * visit button then does nothing.
	 */
	String buttonUrl;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView:" + rootId);

    	View inflatedView = super.onCreateView(inflater, container, savedInstanceState, R.layout.poi_standard);
    	return inflatedView; 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// retrieve the id of the point of interest
		poiId = getArguments().getInt("Id", 0);
		Log.d(TAG, "poiId:" + poiId);
		poiItems = ItemManager.getMenuItems(poiId);
		for(Item item:poiItems){
			Log.d(TAG, "item name:" + item.getName());
			Log.d(TAG, "item type:" + item.getItemType());
			// The Overview match is checked first, so an item named Overview is never taken as the
			// button URL, even when its type is Url.
			if(item.getName().equalsIgnoreCase("Overview")){
				overview = item;
			}
			else{
				// Each later Url item overwrites buttonUrl, so with two Url items the second one's
				// content is used.
				if(item.getItemType().equalsIgnoreCase("Url")){
					buttonUrl = item.getContent();
				}
			}
		}
		// The arguments are rewritten before super.onCreate so the base page shows the
		// Overview item's content as a "Page" rather than the POI container itself; poiId keeps
		// the original id. Without an item named "Overview" the point of interest's own
		// arguments stay.
		if (overview != null) {
			Log.d(TAG, "setting overview id to " + overview.getId());
			getArguments().putInt("Id", overview.getId());
			getArguments().putString("Content", overview.getContent());
			getArguments().putString("ItemType", "Page");
		}
		// Must come after the argument rewrite above, because the base class reads Id, Content and
		// ItemType from the arguments in onCreate and onCreateView.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);



		// Populate the landmark id attached to this point of interest, if any.
		setLandmarkId(LocationInfoManager.getLocationIdForId(poiId));

		// The layout may lack a visit button, so a null lookup just skips the listener.
		Button visitButton = (Button)getView().findViewById(R.id.visit_button);
		if(visitButton != null){
			visitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = buttonUrl;
					// No Url item was found, so the tap is ignored rather than parsing a null
					// string.
					if (url == null) {
						return;
					}
					// ACTION_VIEW with the parsed URI lets the system pick the app that handles
					// it, such as a browser for an http address.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}

		setupAddButton();
	}

	private void setupAddButton() {
		final ImageButton addButton = (ImageButton)getView().findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Index 0 of this list is the add choice and index 1 is Cancel; the dialog's click
            	// callback below relies on that order.
            	final CharSequence[] items = {"Add Site To My Tour", "Cancel"};
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	builder.setTitle("");
            	builder.setItems(items, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int item) {
            	        if(item == 0){
            	        	// Adds the original point of interest id, not the Overview item's id
            	        	// that now sits in the arguments.
            	        	addToTour(poiId);
            	        }else{
            	        	dialog.dismiss();
            	        }
            	    }
            	});
            	builder.show();
           }
        });
		
	}
	
	private void addToTour(int id){
		// A site already in the tour is reported and not added again, so this path adds no
		// duplicates.
		if(TourManager.isInTour(id)){
			String duplicateString = "This site has already been added to the tour.";
			Toast toast = Toast.makeText(getActivity(), duplicateString, Toast.LENGTH_SHORT);
			toast.show();
		}
		else{
			// The boolean from addItemToTour decides which of the two messages is shown.
			boolean success = TourManager.addItemToTour(id);
			if(!success){
				String errorString = "There was an error inserting this site in your tour. Please try again later.";
				Toast toast = Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT);
				toast.show();			}
			else{
				String added = "This site is now in your tour.";
				Toast toast = Toast.makeText(getActivity(), added, Toast.LENGTH_SHORT);
				toast.show();				
			}
		}	
	}
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{ 
		// The landmark id is set in onActivityCreated; a negative value adds no entries.
		if(getLandmarkId() >= 0)
		{
			// Ids 2 and 3 are the cases handled in onOptionsItemSelected; orders 1 and 2 put Map
			// before Directions.
			menu.add(0, 2, 1, "Map").setIcon(getResources().getDrawable(R.drawable.map_option));
			menu.add(0, 3, 2, "Directions") .setIcon(android.R.drawable.ic_menu_directions);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
		    case 2:
		    {
		   		// The intent target comes from the map item that LocationInfoManager gives for
		   		// this landmark, and the Name argument goes along as the landmark name.
		   		Intent intent = Factory.getNavigationManager().getIntentForItemId(LocationInfoManager.getMapId(getLandmarkId()));
				intent.putExtra("LandmarkId", getLandmarkId());
				intent.putExtra("LandmarkName", getArguments().getString("Name"));
				startActivity(intent);
		   		return true;
		    }
	        case 3:
	        {	     
	        	Intent intent = Factory.getNavigationManager().getIntentForItemId(LocationInfoManager.getMapId(getLandmarkId()));
        		intent.putExtra("LandmarkId", getLandmarkId());
        		intent.putExtra("LandmarkName", getArguments().getString("Name"));
        		// Same intent as the Map case, plus the WalkingDirections flag.
        		intent.putExtra("WalkingDirections", true);
        		startActivity(intent);
				return true;
	        }

	    }
	    // Any other item id is not handled here, and false lets other handlers process it.
	    return false;
	}
}
