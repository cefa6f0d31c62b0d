/*
 * Runs a step-by-step tour or challenge on a map, moving from stop to stop with pins, a route line
 * and a caption. init reads the tour id and flags from a Bundle. mapLoaded then either loads every
 * stop location (social tours) or runs setupTour, which colours the tour bar, chooses a direction
 * type, loads the locations into TourService and wires the start button. Once the tour starts, the
 * prev and next buttons move TourService's index and call setupDirections to draw the current and
 * next stop. The static tourItems list is shared state; the marker code indexes it in step with
 * TourService's location list. For challenges, an objective status row is written for each stop
 * that lacks one, and the marker bitmaps are chosen from that status.
 */
package com.zenvevia.amp.lib.map.gps_map.tour;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.button.AmpButton;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveDBManager;
import com.zenvevia.amp.lib.challenge.ChallengeObjectiveManager;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.device.DeviceInfo;
import com.zenvevia.amp.lib.image.DrawableWrapper;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.DirectionsPolyline;
import com.zenvevia.amp.lib.map.gps_map.DirectionsService;
import com.zenvevia.amp.lib.map.gps_map.TourService;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.directions.ChallengesDirectionsPlugin;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationDelegate;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.map.gps_map.track.Track;
import com.zenvevia.amp.lib.nav.NavigationManagerImpl;
import com.zenvevia.amp.lib.tour.SocialTourStopActivity;
import com.zenvevia.amp.lib.tour.TourManager;
import com.zenvevia.amp.lib.uielements.SegmentedControlButton;
import com.zenvevia.amp.lib.util.PxConverter;

import java.util.List;

public class ChallengesTourPlugin extends ChallengesDirectionsPlugin implements DirectionsService.DirectionsDelegate {

	private static final String TAG = "ChallengesTourPlugin";
	private Context context;
	/**
	 * Zero means the Bundle named no tour; mapLoaded sets up a tour only when this is non-zero or
	 * isCustomTour is set.
	 */
	protected int tourId;
	/**
	 * Shown only while waitingToStart is true; finishedLoading dismisses it.
	 */
	private ProgressDialog loadingDirDialog;
	/**
	 * Set when start is pressed before directions are ready; finishedLoading clears it and starts
	 * the tour.
	 */
	private boolean waitingToStart;
	private boolean isTourLocation;
	protected boolean isCustomTour;
	private boolean isSocialTour;
	protected boolean isChallenge;
	/**
	 * setupTour sets this to true directly, so handleStartButton normally starts at once instead
	 * of waiting.
	 */
	private boolean haveAllDirections;
	/**
	 * Set by showTourStart once the caption views exist. mapLoaded reads it to redraw the current
	 * pins instead of running setup again, and loadMap resets it.
	 */
	private boolean tourStarted;
	/**
	 * -1 disables routing, the directions group and the duration caption; any other value is a
	 * DirectionsService constant chosen in getDirectionType.
	 */
	private int directionType;
	private Bundle arguments;
	private String[] tourColors;
	/**
	 * Static, so it is shared by every instance. Position i is expected to match TourService's
	 * i-th tour location, which holds while each item yields a location in loadTourLocations.
	 */
	public static List<Item> tourItems;
	private int MAX_LATITUDE = 90;
	private int MIN_LATITUDE = -90;
	private int MAX_LONGITUDE = 180;
	private int MIN_LONGITUDE = -180;
	/**
	 * Makes sure drawCurrentTourPins asks for the landmark at most once for each plugin instance.
	 */
	private boolean doOnlyOnce = false;
	/**
	 * Both paddings are in dp and are converted to pixels before any camera call.
	 */
	private static final float TOUR_LOCATION_PX_PADDING = 100;
	private static final float ALL_TOUR_LOCATION_PX_PADDING = 50;
	

	public ChallengesTourPlugin(){
		super();
	}
    
	/**
	 * Must run before loadMap and mapLoaded, because every later step reads these fields or the
	 * saved arguments. A missing TourId key gives 0 and missing flags give false.
	 */
	public void init(Bundle arguments,Activity activity, View parentView, MapController provider, LocationDelegate locationDelegate) {
		super.init(activity, parentView, provider,locationDelegate);
		this.context = activity;
		this.arguments = arguments;
		this.tourId = arguments.getInt("TourId",0);
		this.isTourLocation = arguments.getBoolean("isTourLocation",false);
		this.isCustomTour = arguments.getBoolean("CustomTour",false);
		this.isSocialTour = arguments.getBoolean("SocialTour",false);
		this.isChallenge = arguments.getBoolean("isChallenge",false);
	}

	/**
	 * Resets tourStarted so that the next mapLoaded runs setupTour again.
	 */
	public void loadMap(){
		super.loadMap();
		tourStarted = false;
	}

	public void mapLoaded(){
		super.mapLoaded();
		// A social tour only places its stop pins: it gets no start button, no route and no prev
		// or next buttons. Other tours run setup the first time and otherwise redraw the leg at
		// the current index.
		if (tourId != 0 || isCustomTour) {
			if (isSocialTour)
				loadTourLocations();
			else {
				if (!tourStarted) {
					setupTour();
				} else {
					drawCurrentTourPins();
				}
			}
		}
	}
	
	/**
	 * Opens a stop screen only for social tours and returns true so the caller knows the tap was
	 * handled; otherwise it does nothing and returns false. The description comes from a per-item
	 * setting, with an empty default.
	 */
	public boolean showLocationActivity(int realItemId, String markerTitle){
		boolean showActivity = false;
		if (this.isSocialTour()) {			
	        Intent intent = new Intent(getActivity(), SocialTourStopActivity.class);  
	        Factory.getNavigationManager().getIntentForItemId(realItemId);
	        intent.setClass(getActivity(), SocialTourStopActivity.class);
	        intent.putExtra("Id", realItemId);
	        intent.putExtra("TourId", getTourId());
	        intent.putExtra("Description", SettingsManager.getStringSetting(realItemId, "TourStopDescription", ""));
	        intent.putExtra("Name", markerTitle);
	        getActivity().startActivity(intent);
	        showActivity = true;
		}
		return showActivity;
	}
	
	/**
	 * DirectionsDelegate callback. It marks directions as ready and, if the user already pressed
	 * start, removes the progress dialog and starts the tour.
	 */
	public void finishedLoading() {
		this.haveAllDirections = true;
		if (waitingToStart) {
			if (loadingDirDialog != null) {
				loadingDirDialog.dismiss();
			}
			waitingToStart = false;
			startTour();
		}
	}
	
    /**
     * Redraws a single leg: it clears the old line and markers, draws the route if TourService has
     * one, pins the stops at the index and index+1, frames both, and updates the caption. It does
     * nothing if either location is null. It expects getIndexInTour()+1 to be a valid position in
     * tourItems and in the tour locations.
     */
    private void setupDirections(AmpLocation loc1, AmpLocation loc2) {
		if (loc1 != null && loc2 != null) {
			if (getDirectionsPolyline() != null) {
				getDirectionsPolyline().clearDirectionsLines();
			}

			getLocationDelegate().removeLocationMarkers();
			Track currentDirection = TourService.getCurrentDirections();
			// When directionType is -1, no route line is drawn even if TourService holds a track.
			if (currentDirection != null && loc2 != null && directionType != -1) {
				populateDirectionsList(currentDirection, loc1.getName(),
						loc2.getName(), directionType);
				setDirectionsPolyline(new DirectionsPolyline(getMapController(), currentDirection));
				getDirectionsPolyline().drawLine();
			}

			LatLngPair latLng1 = new LatLngPair(loc1.getLatitude(), loc1.getLongitude());
			LatLngPair latLng2 = new LatLngPair(loc2.getLatitude(), loc2.getLongitude());
			
			// Names and statuses come from tourItems at TourService's index, so they match loc1
			// and loc2 only while both lists stay aligned.
			Item item = tourItems.get(TourService.getIndexInTour());
			Item nextItem = tourItems.get(TourService.getIndexInTour()+1);
		
			String objectiveStatus = ChallengeObjectiveDBManager.getObjectiveStatusValue(item.getId());
			String objectiveStatusForNextItem = ChallengeObjectiveDBManager.getObjectiveStatusValue(nextItem.getId());
			
			// The objective status drawable is used as a bitmap marker icon, so each pin shows the
			// stop's locked, unlocked or passed state.
			BitmapDrawable bitmapDrawable = ((BitmapDrawable) ChallengeObjectiveManager.getObjectiveStatus(this.getActivity(),objectiveStatus, item.getId(), TourService.getIndexInTour()));
			BitmapDrawable bitmapDrawableForNextItem = ((BitmapDrawable) ChallengeObjectiveManager.getObjectiveStatus(this.getActivity(),objectiveStatusForNextItem, nextItem.getId(), TourService.getIndexInTour()+1));
			getLocationDelegate().addMarkerChallenge(
					item.getName(),
					TourService.getTourLocations().get(
							TourService.getIndexInTour()).getItemId(),
					latLng1,bitmapDrawable.getBitmap());
			MapMarker marker2 = getLocationDelegate().addMarkerChallenge(
					nextItem.getName(),
					TourService.getTourLocations().get(
							TourService.getIndexInTour() + 1).getItemId(),
					latLng2,bitmapDrawableForNextItem.getBitmap());
			
		    // The padding is converted from dp so the two pins keep the same margin on screens of
		    // any density.
		    int padding = (int) PxConverter.convertDpToPixel(TOUR_LOCATION_PX_PADDING);
			getMapController().animateCamera(latLng1,latLng2, padding);
			// Opens the info window on the destination stop, not the origin.
			marker2.showInfoWindow();
			
			TextView tourText = (TextView)getView().findViewById(R.id.tour_info_text);
			// With no track the caption keeps its previous text. With routing off it shows only
			// the leg names, without a duration.
			if (currentDirection != null) {
				if (directionType != -1){
					String durText = getDurationString(currentDirection.getDurationString(), directionType);
					String text = "<b>"+durText+"</b>"+
								"<br/>"+item.getName()+" to "+nextItem.getName();
									
					tourText.setText(Html.fromHtml(text));
				}else{
					String text = "<br/>"+item.getName()+" to "+nextItem.getName();					
					tourText.setText(Html.fromHtml(text));
				}
			}
		}
	}
	
	@Override
	protected void setupDirectionsListBackground(View toggleLayout){
		// Darkens the tour background colour with getHSV, so the list matches the darker tour bar
		// set in setupTour.
		String[] tourColors = getTourColors();
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0].toString());
			int darkerBg = getHSV(bgColor);			
			toggleLayout.setBackgroundColor(darkerBg);
		}
	}

	private boolean isSocialTour() {
		return isSocialTour;
	}

	private int getTourId() {
		return tourId;
	}

	/**
	 * Chooses the item source (custom tour, challenge or menu). For each item it resolves a
	 * location, grows the bounding box, writes any missing objective row, registers the location
	 * with TourService and adds a pin. Finally it sets up TourService and fits the camera. A
	 * challenge item without RequiredLocationItemId sets up TourService at once and skips the rest
	 * and the camera move. A null location returns without setting up TourService at all.
	 */
	private void loadTourLocations() {
		// The bounds start inverted, so the first stop replaces both ends. For example, one stop
		// at 10, 20 gives min and max latitude 10 and min and max longitude 20.
		double minLatitude = MAX_LATITUDE;
		double maxLatitude = MIN_LATITUDE;
		double minLongitude = MAX_LONGITUDE;
		double maxLongitude = MIN_LONGITUDE;
		
				
		Log.d(TAG, "tourId:" + tourId);
		if (isCustomTour) {
			tourItems = TourManager.getCustomTourItems();
		} else if (isChallenge) {
			tourItems = ItemManager.getChallengeMenuItem(tourId);
		} else {
			tourItems = ItemManager.getMenuItems(tourId);
		}
		Log.d(TAG, "have tourItems of size:" + tourItems.size());
		
		AmpLocation loc;
		
		for (int i = 0; i < tourItems.size(); i++) {			
			if (isChallenge) {
				// For challenges, the pin goes at the location of the item named by this extra,
				// not at the challenge item itself. Integer.parseInt throws on non-numeric text,
				// and nothing here catches it.
				String RequiredLocationItemId = tourItems.get(i).getItemExtraProperty("RequiredLocationItemId");
				if (RequiredLocationItemId == null || RequiredLocationItemId.trim().equals("")) {
					TourService.setupTour(this, getActivity());
					return;
				}
				
				loc = LocationInfoManager.getLocationForItem(Integer.parseInt(RequiredLocationItemId));
				if(loc == null){
					return;
				}
			} else {
				loc = LocationInfoManager.getLocationForItem(tourItems.get(i).getId());
				if (loc == null) {
					return;
				}
			}

			double lat = loc.getLatitude();
			double lon = loc.getLongitude();

			if (lat < minLatitude){
				minLatitude = lat;
			}

			if (lat > maxLatitude){
				maxLatitude = lat;
			}

			if (lon < minLongitude){
				minLongitude = lon;
			}

			if (lon > maxLongitude){
				maxLongitude = lon;
			}		

			// This must run before addTourLocation so that every challenge stop has an objective
			// row. The marker bitmaps drawn later read that row by item id.
			if (isChallenge) {
				setDBValuesForObjectives(i);
			}
		
			TourService.addTourLocation(loc);
			MapMarker marker = getLocationDelegate().setupLocation(loc);
			
			// The -1 default keeps every info window closed when the key is absent, as long as no
			// item id is -1.
			if (tourItems.get(i).getId() == arguments.getInt("SocialTourItemId", -1)){
				marker.showInfoWindow();
			}
		}

		TourService.setupTour(this, getActivity());
		// The camera is fitted to the north-east corner (max, max) and the south-west corner (min,
		// min) of all the stops.
		getMapController().moveCamera(new LatLngPair(maxLatitude, maxLongitude),new LatLngPair(minLatitude, minLongitude), (int)PxConverter.convertDpToPixel(ALL_TOUR_LOCATION_PX_PADDING));
		
	}

	/**
	 * Acts only when the item has no status row yet. A null tracker state or PASSED gives
	 * UNLOCKED. When ordering is required, only position 0 is unlocked and later positions are
	 * LOCKED. Any other tracker state gives LOCKED. For example, with ordering on and no tracker
	 * data, three stops become UNLOCKED, LOCKED, LOCKED.
	 */
	private void setDBValuesForObjectives(int position) {
		Item item = tourItems.get(position); 
		int itemId = item.getId();
		int parentItemId = ItemManager.getParentIdForItem(item.getId());
		String objectiveStatus = ChallengeObjectiveDBManager.getObjectiveStatusValue(itemId);
		if (objectiveStatus == null) {
			String objective_state = ChallengeObjectiveManager.checkGPSTracker(getActivity(), tourItems.get(position),"ChallengesTourPlugin");
			if (objective_state == null) {
				if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired) {
					if (position == 0) {
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(
								itemId, parentItemId,
								"UNLOCKED", -1,
								-1, false);
					} else {
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(
								itemId, parentItemId,
								"LOCKED", -1,
								-1, false);
					}
				} else {
					ChallengeObjectiveDBManager.insertIntoObjectivesTable(
							itemId, parentItemId,
							"UNLOCKED", -1,
							-1, false);
				}//ending Objective Ordering additional condition check

			} else {
				if (objective_state.equalsIgnoreCase("PASSED")) {
					if (NavigationManagerImpl.ObjectiveCompletionOrderingRequired) {
						if (position == 0) {
							ChallengeObjectiveDBManager
									.insertIntoObjectivesTable(
											itemId,
											parentItemId, 
											"UNLOCKED",
											-1, -1, false);
						} else {
							ChallengeObjectiveDBManager
									.insertIntoObjectivesTable(
											itemId,
											parentItemId,
											"LOCKED",
											-1, -1, false);
						}
					} else {
						ChallengeObjectiveDBManager.insertIntoObjectivesTable(
								itemId, parentItemId,
								"UNLOCKED", -1, -1,
								false);
					}//ending Objective Ordering additional condition check

				} else {
					ChallengeObjectiveDBManager
							.insertIntoObjectivesTable(
									itemId,
									parentItemId,
									"LOCKED", -1, -1,
									false);
				}
			}
		}
	}
	
	
	/**
	 * If the start_button view is missing, nothing is styled and no listener is attached. With a
	 * tour colour, the gradient runs from the darker shade at the top to the tour colour at the
	 * bottom; the prev and next buttons use the opposite order.
	 */
	private void setupStartButton() {	
		
		Button startButton = (Button) getActivity().findViewById(R.id.start_button);
		String[] tourColors = getTourColors();

		if (startButton != null) {
			if (!tourColors[0].equals("")) {
				int bgColor = ColorService.getColorInt(tourColors[0].toString());

				int darkerBg = getHSV(bgColor);

				GradientDrawable gd = getGradientDrawable(darkerBg,bgColor);
				DrawableWrapper.setBackgroundDrawable(startButton,gd);
			} else {
				// Fallback style: a gradient from a fixed colour string to a darkened resource
				// colour, with the same corner and stroke as getGradientDrawable.
				int tourBarColor = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
		                new int[] {ColorService.getColorInt("105,105,105,1"), tourBarColor});
				gd.setCornerRadius(3);
				gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
				DrawableWrapper.setBackgroundDrawable(startButton, gd);
			}
			
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handleStartButton();
				}
			});
		}
	}

	/**
	 * Either starts now or shows a progress dialog until finishedLoading. The dialog cannot be
	 * cancelled, so it cannot be closed while waitingToStart is still set.
	 */
	private void handleStartButton() {
		if (haveAllDirections) {
			startTour();
		} else {
			waitingToStart = true;
			loadingDirDialog = new ProgressDialog(this.getActivity());

			loadingDirDialog.setMessage("Loading Directions");
			loadingDirDialog.setCancelable(false);
			loadingDirDialog.setCanceledOnTouchOutside(false);
			loadingDirDialog.show();
		}
	}
	/**
	 * Index 0 holds the background colour and index 1 the text colour. An empty or missing setting
	 * falls back to a resource colour, stored as the decimal string of its packed int.
	 */
	private void setupTourColors(){		
		String bgColor = LibraryApplication
				.getAppDomainSetting("tourcontentbackgroundcolor");
		String textColor = LibraryApplication
				.getAppDomainSetting("tourcontenttextcolor");
		
		if (bgColor == null || bgColor.equals("")){
			bgColor = String.valueOf(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
		}
		
		if (textColor == null || textColor.equals("")){
			textColor = String.valueOf(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color));
		}
		tourColors = new String[2];
		tourColors[0] = bgColor;
		tourColors[1] = textColor;
	}
	
	/**
	 * Built lazily on the first call and then reused for the life of the instance.
	 */
	private String[] getTourColors(){
		if (tourColors == null){
			setupTourColors();
		}
		return tourColors;
	}

	/**
	 * Resets the map to the starting stop only. For a tour location, the start is the landmark and
	 * the index may jump to TourPosition. The pin always carries the first item's name, status and
	 * id, at the start's coordinates.
	 */
	private void showTourStart() {
		
		LinearLayout tourLayout = (LinearLayout) getView().findViewById(R.id.tour_info_layout);
		TextView tourText = (TextView) getView().findViewById(R.id.tour_info_text);

		  SegmentedControlButton btn = (SegmentedControlButton) getView().findViewById(R.id.mapToggle);	  
		  btn.setChecked(true);		
		
		if (getDirectionsPolyline() != null) {
			getDirectionsPolyline().clearDirectionsLines();
		}
		getLocationDelegate().removeLocationMarkers();

		AmpLocation start;
		// The TourPosition default of -1 leaves TourService's index as it is.
		if (isTourLocation) {
			start = getLocationDelegate().getLandmark();
			int tourPosition = this.arguments.getInt("TourPosition", -1);
			if (tourPosition != -1){
				TourService.setIndexInTour(tourPosition);
			}
		} else {
			start = TourService.getTourStart();
			
		}
		if (start != null) {

			LatLngPair latLng = new LatLngPair(start.getLatitude(), start.getLongitude());	
			String objectiveStatus = ChallengeObjectiveDBManager.getObjectiveStatusValue(tourItems.get(0).getId());
			/***************** Getting Bitmap for location markers ******************/
			BitmapDrawable bitmapDrawable = ((BitmapDrawable) ChallengeObjectiveManager.getObjectiveStatus(this.getActivity(),objectiveStatus, tourItems.get(0).getId(), 0));
			/***************** Bitmap marker drawing ******************/
			MapMarker marker= getLocationDelegate().addMarkerChallenge(
					tourItems.get(0).getName(),
					TourService.getTourLocations().get(0).getItemId(),
					latLng,bitmapDrawable.getBitmap());
			marker.showInfoWindow();
			// Centres the camera on the start without fitting any bounds, unlike setupDirections.
			getMapController().moveCamera(start.getLatitude(),	start.getLongitude());

			
			// tourStarted is set only when both caption views exist. Otherwise a later mapLoaded
			// would run setupTour again.
			if (tourText != null && tourLayout != null) {
				this.tourStarted = true;
				
				

				String text = "<b>Starting Point</b>"+
						"<br/><br/>"+tourItems.get(0).getName();
	
				tourText.setText(Html.fromHtml(text));
				
			}
		}
	}

	

	/**
	 * A null current location means the index is before the first leg, so the start screen is
	 * shown; otherwise the leg from the current stop to the next is drawn.
	 */
	private void drawCurrentTourPins(){
		AmpLocation nextLocation = TourService.getNextTourLocation();
		AmpLocation currLocation = TourService.getCurrentTourLocation();
		if (getLocationDelegate().getLandmark() == null && !doOnlyOnce){
			getLocationDelegate().showLandmark();
			doOnlyOnce = true;
		}
		if (currLocation == null){
			showTourStart();
		}else {
			setupDirections(currLocation, nextLocation);
		}

	}
	
	/**
	 * Both buttons get a gradient from the tour colour to a darker shade. A click increments the
	 * index before reading locations, so the new current and next stops are drawn. Next is
	 * disabled once TourService reports the last location.
	 */
	private void setupNextTourButton(final ImageButton prevButton, final ImageButton nextButton){
		String[] tourColors = getTourColors();
		
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0].toString());
			int darkerBg = getHSV(bgColor);
			
			GradientDrawable gd = getGradientDrawable(bgColor,darkerBg);
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);	
			DrawableWrapper.setBackgroundDrawable(prevButton, gd);	
		}else{
			int tourBarColor = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
	                new int[] {ColorService.getColorInt("105,105,105,1"), tourBarColor });
			gd.setCornerRadius(3);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);
			DrawableWrapper.setBackgroundDrawable(prevButton, gd);
		}
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				TourService.incrementIndexInTour();				
				RadioGroup directionsGroup = (RadioGroup) getView().findViewById(R.id.directions_group);
				// The directions group is shown only when routing is enabled.
				if (directionType != -1){
					directionsGroup.setVisibility(View.VISIBLE);
				}else{
					directionsGroup.setVisibility(View.GONE);
				}
				prevButton.setEnabled(true);
				setupDirections(TourService.getCurrentTourLocation(), TourService.getNextTourLocation());
				if (TourService.isLastLocation()){
					nextButton.setEnabled(false);
				}
			}
		});
	}

	/**
	 * A click re-enables next. With no previous location, the index is reset to -1 and the start
	 * screen is shown. Otherwise prev and curr are read before the decrement, and setupDirections
	 * then takes its item names from the decremented index and the one after it.
	 */
	private void setupPrevTourButton(final ImageButton prevButton, final ImageButton nextButton){
		
		String[] tourColors = getTourColors();
		
		
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0].toString());
			int darkerBg = getHSV(bgColor);
			
			GradientDrawable gd = getGradientDrawable(bgColor,darkerBg);
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);			
		}else{
			int tourBarColor = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
	                new int[] {ColorService.getColorInt("105,105,105,1"), tourBarColor });
			gd.setCornerRadius(3);
			gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);			
		}
		
		prevButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RadioGroup directionsGroup = (RadioGroup) getView().findViewById(R.id.directions_group);
				if (directionType != -1){
					directionsGroup.setVisibility(View.VISIBLE);
				}else{
					directionsGroup.setVisibility(View.GONE);
				}
				nextButton.setEnabled(true);
				AmpLocation prev = TourService.getPreviousTourLocation();
				AmpLocation curr = TourService.getCurrentTourLocation();
				if (prev == null) {
					TourService.setIndexInTour(-1);
					showTourStart();
				} else {
					TourService.decrementIndexInTour();
					setupDirections(prev, curr);
				}				
			}
		});
	}

	/**
	 * If the connection mode forbids loading tours, the activity is finished. Otherwise it colours
	 * the bars, picks a direction type before passing it to TourService, and marks directions as
	 * ready. TourService.restartTour runs before loadTourLocations adds the stops. A true
	 * StartTour argument presses start automatically.
	 */
	private void setupTour(){
		boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(this.getActivity(),"Loading tours");
		if (!allow) {
			getActivity().finish();
			return;
		}

		boolean startTour = this.arguments.getBoolean("StartTour", false);
		String[] tourColors = getTourColors();
		
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0].toString());
			int darkerBg = getHSV(bgColor);
			LinearLayout tourBar = (LinearLayout) getActivity().findViewById(R.id.tour_bar);
			
			tourBar.setBackgroundColor(darkerBg);	
			
			LinearLayout dualTourBar = (LinearLayout) getActivity().findViewById(R.id.dual_tour_bars);
			dualTourBar.setBackgroundColor(darkerBg);
		}

		getDirectionType();

		TourService.setDirectionType(this.directionType);
		setupStartButton();
		this.haveAllDirections = true;
		this.waitingToStart = false;
		TourService.restartTour();
		loadTourLocations();
		if (startTour){
			handleStartButton();
		}
	}
	@Override
	protected void setupDirectionsGroup(){
		if (directionType != -1){
			super.setupDirectionsGroup();
		}
	}
	/**
	 * Reads the per-tour setting, with "walking" as the default. Without Google libraries the
	 * result is always -1. For example, "biking" gives BIKING, and any unknown text gives -1.
	 */
	private void getDirectionType() {
		String setting = SettingsManager.getStringSetting(tourId, "tourdirectionstype", "walking");

		if(!DeviceInfo.hasGoogleLibraries()){
			directionType = -1;		
		}else if (setting.equals("walking")) {
			directionType = DirectionsService.WALKING;
		} else if (setting.equals("biking")) {
			directionType = DirectionsService.BIKING;
		} else if (setting.equals("driving")) {
			directionType = DirectionsService.DRIVING;
		} else { // no directions for an unknown setting
			directionType = -1;
		}
	}

	/**
	 * Shows the start and then wires the navigation. Prev starts disabled because the index sits
	 * before the first leg. setupPrevTourButton and setupNextTourButton apply their own
	 * backgrounds after the one set here.
	 */
	private void startTour() {
		showTourStart();

		ImageButton prevButton = (ImageButton) getView().findViewById(
				R.id.prev_tour_button);
		ImageButton nextButton = (ImageButton) getView().findViewById(
				R.id.next_tour_button);
		AmpButton quitButton = (AmpButton) getView().findViewById(R.id.quit_btn);
		String[] tourColors = getTourColors();
		
		if (!tourColors[0].equals("")) {
			int bgColor = ColorService.getColorInt(tourColors[0].toString());
			int darkerBg = getHSV(bgColor);		
			GradientDrawable gd = getGradientDrawable(bgColor,darkerBg);
			DrawableWrapper.setBackgroundDrawable(prevButton, gd);	
			DrawableWrapper.setBackgroundDrawable(nextButton, gd);	
		
		}

		setupPrevTourButton(prevButton, nextButton);
		setupNextTourButton(prevButton, nextButton);
		prevButton.setEnabled(false);
		
		setupDirectionsListToggle();		
		
		// Quitting asks for confirmation first; see showUpdateAlert.
		quitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showUpdateAlert(getActivity());
			}
		});
	}
	
	/**
	 * Confirms quitting the challenge. The button labelled yes deletes the challenge tables for
	 * tourId and finishes ctx; the button labelled no only dismisses the dialog.
	 */
	public void showUpdateAlert(final Activity ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		String title = LibraryApplication.getAppDomainSetting("UnknownItemAlertTitle");
		if (title == null || title.trim().length() == 0) {
			title = LibraryApplication.context.getResources().getString(R.string.unknown_item_title);
		}

		String message = LibraryApplication.getAppDomainSetting("UnknownItemAlertText");
		if (message == null || message.trim().length() == 0) {
			message = LibraryApplication.context.getResources().getString(R.string.unknown_item_message);
		}

		builder.setTitle("Quit Challenge");
		builder.setMessage("Are you sure you want to quit and lose your progress?");
		builder.setPositiveButton(R.string.no, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
		builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChallengeObjectiveDBManager.deleteChallengeTables(tourId);
					ctx.finish();
				}});
		builder.show();
	}
	
	/**
	 * Builds a top-to-bottom gradient with a 3 px corner radius and a 1 px stroke in the second
	 * colour.
	 */
	private GradientDrawable getGradientDrawable(int color1, int color2){
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {color1, color2 });
		gd.setCornerRadius(3);
		gd.setStroke(1, color2);
		return gd;
	}
	
	/**
	 * Darkens a colour by scaling only its HSV value to 80%, so a value of 1.0 becomes 0.8 while
	 * hue and saturation stay the same. HSVToColor with no alpha argument returns an opaque
	 * colour.
	 */
	private int getHSV(int bgColor){

		int darkerBg;
	    float[] hsv = new float[3];		
		Color.colorToHSV(bgColor, hsv);				
		hsv[2] *= 0.8f; // value component
		darkerBg = Color.HSVToColor(hsv);
		
		return darkerBg;
	}
}
