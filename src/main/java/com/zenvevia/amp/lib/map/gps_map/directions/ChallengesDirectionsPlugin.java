/*
 * Drives the challenge screen of a GPS map: it stores a status for each objective of the current
 * challenge, lists the objectives, and keeps the map markers and the remaining-count text up to
 * date as the user moves through the tour. init must run first, because it stores the view, map
 * controller and location delegate that the other methods read. populateDirectionsList writes the
 * objective list into ChallengeObjectiveManager and fills the status table. resumeMap later reads
 * both, along with TourService's tour index, when one of the two public static flags asks it to
 * show the next objective or show the current one again. When no objectives remain, resumeMap may
 * slide in a success or failure image, which setAnimations picks from the pass percentage.
 */
package com.zenvevia.amp.lib.map.gps_map.directions;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveDBManager;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveManager;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.AmpMapPlugin;
import com.zenvevia.amp.lib.map.gps_map.ChallengeObjectiveMenuAdapter;
import com.zenvevia.amp.lib.map.gps_map.DirectionsPolyline;
import com.zenvevia.amp.lib.map.gps_map.DirectionsService;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.TourService;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationDelegate;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.util.PxConverter;

import java.util.List;

public class ChallengesDirectionsPlugin extends AmpMapPlugin implements MapPlugin {
	
	/** The padding (dp) that camera animations use around the tour locations. */
	private static final float TOUR_LOCATION_PX_PADDING = 100;
	
	private static final String TAG = "ChallengesDirectionsPlugin";
	/**
	 * Set outside this class. resumeMap reads it, clears it, and moves the tour on to the next
	 * objective.
	 */
	public static boolean showNextObjective = false;
	/**
	 * Set outside this class. resumeMap acts on it only when showNextObjective is false: it clears
	 * the flag and adds the current objective's marker again with its info window open.
	 */
	public static boolean isobjectiveDetailViewLoaded=false;
	private View view;
	private MapController mapController;
	private LocationDelegate locationDelegate;
	
	protected View getView()
	{
		return view;
	}
	
	protected MapController getMapController()
	{
		return mapController;
	}
	
	protected LocationDelegate getLocationDelegate()
	{
		return locationDelegate;
	}
	
	/**
	 * volatile, so a polyline set on one thread is visible to readers on another without locking.
	 */
	private volatile DirectionsPolyline directionsPolyline;
	public DirectionsPolyline getDirectionsPolyline() {
		return directionsPolyline;
	}
	public void setDirectionsPolyline(DirectionsPolyline directionsPolyline) {
		this.directionsPolyline = directionsPolyline;
	}
	
	/**
	 * True while the text list is shown instead of the map. Only the toggle listener in
	 * setupDirectionsGroup changes it.
	 */
	private boolean viewingTextDirections;
	public boolean isViewingTextDirections()
	{
		return viewingTextDirections;
	}
	
	/**
	 * Must run before the other methods, since they use the view, controller and delegate stored
	 * here.
	 */
	public void init(Activity activity, View mainView, MapController mapController, LocationDelegate locationDelegate)
	{
		super.init(activity);
		this.view = mainView;
		this.mapController = mapController;
		this.locationDelegate = locationDelegate;
		//display the objectives remaining
		objectivesCount = (TextView) mainView.findViewById(R.id.objectives_count_tv);
	}
	@Override
	public void loadMap() {
		// Info windows are switched off through the delegate while the map loads.
		locationDelegate.setInfoWindowEnabled(false);
	}

	@Override
	public void mapLoaded() {
	}
	
	/**
	 * Number of objectives whose stored status is PASSED or FAILED, counted in
	 * populateDirectionsList.
	 */
	private int objectivesCompletedCount = 0;
	private TextView objectivesCount;
	/**
	 * Reads the objectives of the challenge whose id comes from ChallengesDirectionToolbarPlugin,
	 * gives each one a stored status if it has none, and shows the list in the directions
	 * ListView.
	 */
	protected void populateDirectionsList(Track walkingTrack, String fromAddress, String toAddress, int mode)
	{ 
		final ListView directionsList=(ListView) view.findViewById(R.id.directions_list);
		
		final List<Item> array = ItemManager.getChallengeMenuItem(ChallengesDirectionToolbarPlugin.getMapId());
		// Stored so that resumeMap and setAnimations can index the same list by tour position.
		ChallengeObjectiveManager.setObjectivesItemArray(array);
		final Item parentItem = ItemManager.getItemForId(ChallengesDirectionToolbarPlugin.getMapId());  
		int challengeId = parentItem.getId();
		for(int i=0;i<array.size(); i++)
		{
			int objectiveItemId = array.get(i).getId();//Get the objective item id
			String obj_db_status_value = ChallengeObjectiveDBManager.getObjectiveStatusValue(objectiveItemId);
			// A null status means the objective has never been stored. A status is then derived
			// from the GPS tracker and inserted, so a later call takes the else branch for this
			// objective.
			if (obj_db_status_value == null) {
				//Insert into database 
				String objective_state = ChallengeObjectiveManager.checkGPSTracker(getActivity(),array.get(i),"ChallengesDirectionsPlugin");
				if (objective_state==null) {
					// With ordering required, objective 0 is stored UNLOCKED and objectives 1..n
					// LOCKED; without ordering, all are UNLOCKED. This holds when the tracker
					// state is null or PASSED.
					if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired) {
						if (i==0) {
							//If this is the first objective unlock it
							ChallengeObjectiveDBManager.insertIntoObjectivesTable(objectiveItemId, challengeId, "UNLOCKED", -1, -1,false);
						} else {
							ChallengeObjectiveDBManager.insertIntoObjectivesTable(objectiveItemId, challengeId, "LOCKED", -1, -1,false);
						}
					} else {
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(objectiveItemId, challengeId, "UNLOCKED", -1, -1,false);
					}
				} else if (objective_state.equalsIgnoreCase("PASSED")) {
					if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired) {
						if (i==0) {
							//If this is the first objective unlock it
							ChallengeObjectiveDBManager.insertIntoObjectivesTable(objectiveItemId, challengeId, "UNLOCKED", -1, -1,false);
						} else {
							ChallengeObjectiveDBManager.insertIntoObjectivesTable(objectiveItemId, challengeId, "LOCKED", -1, -1,false);
						}
					} else {
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(objectiveItemId, challengeId, "UNLOCKED", -1, -1,false);
					}
				} else {
					// Any tracker state other than null or PASSED is stored as LOCKED, whatever
					// the ordering setting.
					ChallengeObjectiveDBManager.insertIntoObjectivesTable(objectiveItemId, challengeId, "LOCKED", -1, -1,false);
				}
			} else {
				//Already there
				if (obj_db_status_value.equalsIgnoreCase("PASSED") || obj_db_status_value.equalsIgnoreCase("FAILED")) {
					objectivesCompletedCount++;
				}
				
			}
			
		}
		// The text and adapter are set on the UI thread, whichever thread calls this method.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// For example, 5 objectives with 2 already PASSED or FAILED shows "3 more".
				objectivesCount.setText((array.size()-objectivesCompletedCount)+" more");
				ChallengeObjectiveMenuAdapter adapter2 = new ChallengeObjectiveMenuAdapter(getActivity(), parentItem, array,false);
				directionsList.setAdapter(adapter2);
			}
		});
	}
	
	/**
	 * Returns an empty string for empty input. Otherwise it fills the directions_duration_string
	 * resource with the duration and a word for the travel mode.
	 */
	protected String getDurationString(String fullString, int mode)
	{
		if(fullString.equals(""))
		{
			return "";
		}
		else
		{
			// Any other mode is formatted as "none".
			String modeType="none";
			if(mode == DirectionsService.WALKING)
			{
				modeType = "walk";
			}
			if(mode == DirectionsService.BIKING)
			{
				modeType = "bike ride";
			}
			if(mode == DirectionsService.DRIVING)
			{
				modeType = "drive";
			}
	
			// For example, "10 mins" with mode WALKING formats the resource with ("10 mins",
			// "walk").
			return String.format(LibraryApplication.context.getString(R.string.directions_duration_string), fullString, modeType);
		}
	}
	
	/**
	 * Empty here. Subclasses may override it to style the toggle layout before it is shown.
	 */
	protected void setupDirectionsListBackground(View toggleButtonLayout)
	{
	}
	
	/**
	 * Shows the map/text toggle layout and sets up the toggle group that switches between the map and the directions list.
	 */
	protected void setupDirectionsListToggle() {
		LinearLayout directionToggleLayout = (LinearLayout) view.findViewById(R.id.directions_toggle_layout);
		// If the layout is missing from the view, nothing is shown and no toggle listener is
		// attached.
		if (directionToggleLayout != null)
		{
			setupDirectionsListBackground(directionToggleLayout);
			
			directionToggleLayout.setVisibility(View.VISIBLE);
			
			setupDirectionsGroup();
		}
	}
	
	/**
	 * Attaches the listener that switches between the map with its prev/next buttons and the text
	 * list.
	 */
	protected void setupDirectionsGroup()
	{
		
	    final ImageButton prevButton = (ImageButton) getView().findViewById(R.id.prev_tour_button);
	    final ImageButton nextButton = (ImageButton) getView().findViewById(R.id.next_tour_button);
	    final ListView directionsList = (ListView) view.findViewById(R.id.directions_list);
	    final TextView textView = (TextView) view.findViewById(R.id.walking_dir_text);
	    RadioGroup directionToggle = (RadioGroup) view.findViewById(R.id.directions_group);
		directionToggle.setVisibility(View.VISIBLE);
		directionToggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The map branch does not show the walking-directions text again after the list
				// branch hid it.
				if(checkedId == R.id.mapToggle)
				{
					viewingTextDirections = false;
					//Show the landmark, prev button and next button, hide the listView
					locationDelegate.showLandmark();
					directionsList.setVisibility(View.GONE);
					prevButton.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);
				}
				else 
				{
					viewingTextDirections = true;
					//Display listView, remove prev button, next button and text view 
					directionsList.setVisibility(View.VISIBLE);
					textView.setVisibility(View.GONE);
					// INVISIBLE keeps the buttons' space in the layout, while the list branch uses
					// GONE for the text.
					prevButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
				}
			}
			
		});
	}
	
	/**
	 * Empty: pausing needs no work here.
	 */
	@Override
	public void pauseMap() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onDestroyView() {
	}

	@Override
	public void onLowMemory() {
	}

	/**
	 * Returns false for every item, so this plugin handles no menu selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	/**
	 * Returns false for every marker and takes no action on info-window clicks.
	 */
	@Override
	public boolean infoWindowClicked(MapMarker marker,
			MarkerInfoMap.MarkerInfo markerInfo) {
		return false;
	}

	@Override
	public void resumeMap() {
		
		// Checked before isobjectiveDetailViewLoaded, so when both flags are set only this branch
		// runs and the other flag stays set.
		if(showNextObjective == true)
		{
			showNextObjective = false;
			// The index is advanced before reading, so "current" is the objective just reached.
			// For example, index 2 becomes 3, current is tour location 3, and next is location 4.
			TourService.incrementIndexInTour();
			AmpLocation currentLocation = TourService.getCurrentTourLocation();
			AmpLocation nextItemLocation = TourService.getNextTourLocation();
			
			// Returns only when both locations are null; the count update below is skipped in that
			// case. Otherwise the current location anchors the camera.
			if (currentLocation == null && nextItemLocation == null) {
				return;
			}
			
			LatLngPair currentItemLatLng = new LatLngPair(currentLocation.getLatitude(), currentLocation.getLongitude());
				
				//now display next objective status, physical location marker
			if (nextItemLocation != null) {
				List<Item> nextObjectiveItemArray = ChallengeObjectiveManager.getObjectiveItemArray();
				// Objective items and tour locations are both looked up with index+1, so the two
				// lists must be in the same order.
				Item nextObjectiveItem = nextObjectiveItemArray.get(TourService.getIndexInTour()+1);
				
				LatLngPair nextItemLatLng = new LatLngPair(nextItemLocation.getLatitude(), nextItemLocation.getLongitude());
				String nextItemObjectiveStatus = ChallengeObjectiveDBManager.getObjectiveStatusValue(nextObjectiveItem.getId());
				Drawable nextItemDrawable = ChallengeObjectiveManager.getObjectiveStatus(getActivity(),nextItemObjectiveStatus, nextObjectiveItem.getId(), TourService.getIndexInTour()+1);
				// The cast needs getObjectiveStatus to return a BitmapDrawable; any other Drawable
				// throws ClassCastException.
				BitmapDrawable bitmapDrawable = (BitmapDrawable)nextItemDrawable;
			    MapMarker selectedMarker = getLocationDelegate().addMarkerChallenge(nextObjectiveItem.getName(), TourService.getTourLocations().get(TourService.getIndexInTour()+1).getItemId(), nextItemLatLng, bitmapDrawable.getBitmap());
			    
				// Convert the padding to pixels
				int padding = (int) PxConverter.convertDpToPixel(TOUR_LOCATION_PX_PADDING);
				// Frames both the current and the next objective, with the dp padding converted to
				// pixels.
				getMapController().animateCamera(currentItemLatLng, nextItemLatLng, padding);
				selectedMarker.showInfoWindow();
			}
		}
		else if(isobjectiveDetailViewLoaded==true){
			isobjectiveDetailViewLoaded=false;
			AmpLocation currentItemLocation = TourService.getCurrentTourLocation();
			if (currentItemLocation != null) {
				LatLngPair currentItemLatLng = new LatLngPair(currentItemLocation.getLatitude(), currentItemLocation.getLongitude());
				List<Item> currentObjectiveItemArray = ChallengeObjectiveManager.getObjectiveItemArray();
				Item currrentItem = currentObjectiveItemArray.get(TourService.getIndexInTour());
				
				// The marker is added at the current objective with a null bitmap, unlike the
				// next-objective marker above.
				MapMarker selectedMarker = getLocationDelegate().addMarkerChallenge(currrentItem.getName(), TourService.getTourLocations().get(TourService.getIndexInTour()).getItemId(), currentItemLatLng, null);
				selectedMarker.showInfoWindow();
			}
		}
		/* Code to show number of objectives remaining should always be called for any event like continuing what one is doing or reaching next objective*/
		int totalcount=ChallengeObjectiveManager.getTotalCount();
		int challengeCompleted=ChallengeObjectiveManager.getCompletedObjectives();
		TextView objectivesCount = (TextView) view.findViewById(R.id.objectives_count_tv);
		objectivesCount.setText((totalcount-challengeCompleted)+" more");
		
		ListView directionsList = (ListView) view.findViewById(R.id.directions_list);
		// The adapter is null until populateDirectionsList has set it. Refreshing it redraws the
		// rows with their current statuses.
		if(directionsList.getAdapter() !=null){
			((BaseAdapter)((ListView) view.findViewById(R.id.directions_list)).getAdapter()).notifyDataSetChanged();
			
			if((totalcount-challengeCompleted)==0 && ChallengeObjectiveManager.isDisplayImageOnChallengeCompletion())
			{
					Item parentItem = ItemManager.getItemForId(ChallengesDirectionToolbarPlugin.getMapId());
					// The flag is cleared before the property check, so the completion image is
					// offered once each time the flag is set.
					ChallengeObjectiveManager.setDisplayImageOnChallengeCompletion(false);
					if(parentItem.getItemExtraProperty("DisplayImageOnChallengeCompletion") != null && parentItem.getItemExtraProperty("DisplayImageOnChallengeCompletion").equalsIgnoreCase("true"))
					{
						setAnimations(parentItem);
					}
			}
		}
	}
	
	/**
	 * Set when the close icon is tapped, so the five-second timer skips its own slide-down.
	 */
	private boolean isCancelAnim;
	/**
	 * Picks a success or failure image by comparing the percentage of PASSED objectives with
	 * CompletionPercentageRequirement, then slides the status layout in and out.
	 */
	private void setAnimations(Item parentItem)
	{
		final Animation slideOnUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_on_up);
		 final	Animation slideOffDown = AnimationUtils.loadAnimation(getActivity(), R.anim.challenge_slide_off_down);
		
		int passRequirement = 0;
		if(parentItem.getItemExtraProperty("CompletionPercentageRequirement") != null)
		{
			 // The requirement defaults to 0 when the property is absent. A non-numeric value
			 // makes Integer.parseInt throw NumberFormatException.
			 passRequirement = Integer.parseInt(parentItem.getItemExtraProperty("CompletionPercentageRequirement"));
		}
		
		int objectiveCompletedCount=0;
		for(int i=0; i<ChallengeObjectiveManager.getTotalCount() ; i++)
		{
			int itemId = ChallengeObjectiveManager.getObjectiveItemArray().get(i).getId();//Get the objective item id
			String objectiveStatus = ChallengeObjectiveDBManager.getObjectiveStatusValue(itemId);
			// Only PASSED counts toward the percentage. FAILED objectives count against it.
			if(objectiveStatus != null && objectiveStatus.equalsIgnoreCase("PASSED"))
			{
				objectiveCompletedCount++;
			}
		}
		
		// Integer division rounds down: with 2 of 3 passed, 200/3 is 66, so a requirement of 67
		// shows the failure image.
		int completionPercentage = (objectiveCompletedCount*100)/ChallengeObjectiveManager.getTotalCount();
		if(completionPercentage >= passRequirement)
		{
			// If the matching URL property is absent, the status image is left unchanged but the
			// layout still slides in.
			if( parentItem.getItemExtraProperty("SuccessImageUrl") != null)
			{
				//Display the success image
				DrawableWrapper drawableWrapper = ImageFinder.getDrawable( parentItem.getItemExtraProperty("SuccessImageUrl"));
				DrawableWrapper.setBackgroundDrawable((ImageView)getView().findViewById(R.id.challenge_objective_status_iv), drawableWrapper);	
			}
		}
		else
		{
			if( parentItem.getItemExtraProperty("FailureImageUrl") != null)
			{
				//Display the failure image
				DrawableWrapper drawableWrapper = ImageFinder.getDrawable( parentItem.getItemExtraProperty("FailureImageUrl"));
				DrawableWrapper.setBackgroundDrawable((ImageView)getView().findViewById(R.id.challenge_objective_status_iv), drawableWrapper);	
			}
		}
		
		
		final RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.challenge_objective_status_layout);
		layout.setVisibility(View.VISIBLE);
		// The slideOnUp listener is attached further down, before the animation begins on a later
		// frame, so its onAnimationStart still fires.
		layout.startAnimation(slideOnUp);
		
		ImageView cancelImageView = ((ImageView) getView().findViewById(R.id.challenge_objective_status_close_iv));
		cancelImageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCancelAnim = true;
				layout.startAnimation(slideOffDown);	
				}
			});	
		
		slideOnUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
				// Slide the status layout back down after five seconds unless it was closed
				new CountDownTimer(5000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						if(!isCancelAnim)
						{
							//Start the slide down animation
							layout.startAnimation(slideOffDown);
						}
					}
				}.start();
				
			}
			
		});
		
		// When the slide-down ends, the close icon, the status image and the layout are hidden,
		// and the animation is cleared.
		slideOffDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				((ImageView) getView().findViewById(R.id.challenge_objective_status_close_iv)).setVisibility(View.GONE);
				((ImageView)getView().findViewById(R.id.challenge_objective_status_iv)).setVisibility(View.GONE);
				layout.setVisibility(View.GONE);
				layout.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
			
		});
			
	}
	/**
	 * Empty: nothing is released when the plugin is destroyed.
	 */
	@Override
	public void onDestroy() {
	}
}
