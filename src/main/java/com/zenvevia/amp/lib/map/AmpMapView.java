/*
 * Draws a map image with overlays for the user's position, a parked spot, tour stops, named places
 * and slider-menu pins, and turns taps on those overlays into screen navigation. Each overlay
 * stores its position in map pixels, which locationToPixel derives from a location by one of three
 * methods: a database lookup table, a Cartesian scale, or linear interpolation between two corner
 * locations. At draw time pxlToCvs maps each pixel point to canvas coordinates, so markers follow
 * the inherited pan and zoom. Callers feed state through the add, set and update methods, and
 * every draw reads the current lists and flags.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationSettings;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.tour.SocialTourItem;
import com.zenvevia.amp.lib.tour.SocialTourManager;
import com.zenvevia.amp.lib.tour.SocialTourMenuFragment;
import com.zenvevia.amp.lib.tour.SocialTourStopActivity;
import com.zenvevia.amp.lib.util.PxConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds overlays on top of the image drawing inherited from AbstractMapView, whose getMapImage,
 * getMapBoundsPx and pxlToCvs supply the map and coordinate transforms used throughout.
 */
public class AmpMapView extends AbstractMapView
{
	private static final String TAG = "AmpMapView";

	/**
	 * Gap in pixels between a marker's edge and its label; it also serves as the default
	 * horizontal text offset.
	 */
	private static final float TEXT_MARGIN = 10;
	
	private static final int LOCATION_TEXT_ROUNDED_CORNER_RADIUS = 5;
	private static final int LOCATION_TEXT_PADDING = 3;
	private static final int LOCATION_TEXT_COLOR = Color.BLACK;
	private static final int LOCATION_TEXT_SIZE = 14;
	private static final int LOCATION_TEXT_BACKGROUND_COLOR = Color.WHITE;
	private static final int LOCATION_TEXT_BACKGROUND_ALPHA = 127;
	private static final float DEFAULT_TEXT_OFFSET_X = TEXT_MARGIN;
	private static final float DEFAULT_TEXT_OFFSET_Y = 6;
	
	/**
	 * Bitmap resource decoded in refreshMySpot each time the parked spot is drawn.
	 */
	private final int MY_SPOT_DRAWABLE = R.drawable.carspot;
	
	/**
	 * Friends and landmarks share this list and are told apart by Place.type; their pixel
	 * positions are fixed when they are added.
	 */
	private List<Place> places;
	
	private Activity mAct;

	private boolean isLocationAware;
	private Bitmap blueDot;
	private Bitmap bluePointer;
	private Bitmap yellowDot;
	private MyPoint currLocPxl;
	/**
	 * Stays null until updateCurrentBearing is called, and while null the plain dot is drawn
	 * instead of the rotated pointer.
	 */
	private Float currBearing;

	private boolean useLookupTable;
	private boolean isCartesianMap;

	/**
	 * Degrees read from a string resource and added to the rotation of the tour button, tour icons
	 * and bearing pointer.
	 */
	private double mapOffsetDeg;

	private MyPoint mySpotPxl;

	private Paint mPaint;
	private AmpLocation corner1Location;
	private AmpLocation corner2Location;
	
	/**
	 * Values of Place.type; drawing and touch handling branch on them.
	 */
	private final int LANDMARK = 1;
	private final int FRIEND = 2;
	
	private Bitmap tourImage;
	private Bitmap tourButtonOn;
	private Bitmap tourButtonOff;		
	private boolean tourShowing;
	
	/**
	 * Used both to place the tour button in drawTourButton and to hit-test it in onTouchEvent, so
	 * both stay in step.
	 */
	private int TOUR_BUTTON_LEFT = 20;
	private int TOUR_BUTTON_BOTTOM = 20;
	
	private List<Item> tourLocations;
	private Bitmap redDot;
	private SliderMenuMap sliderMenuMap;
	/**
	 * Created lazily by addVisibleSliderItem; while null, onDraw skips slider pins entirely.
	 */
	private Set<Integer> visibleSliderItems;

	/**
	 * The corner locations and the position bitmaps are kept only when locAware is true, so
	 * without it the corners stay null and the corner-based interpolation in locationToPixel is
	 * never taken.
	 */
	public AmpMapView(Activity act, AmpLocation corner1Location, AmpLocation corner2Location, boolean locAware, boolean useLookupTable)
	{
		super(act);

		this.mAct = act;
		this.isLocationAware = locAware;
		this.useLookupTable = useLookupTable;
		this.isCartesianMap = false;

		// parseDouble throws NumberFormatException if the map_offset_deg resource is not a number,
		// which would fail construction.
		String mapOffset = LibraryApplication.context.getResources().getString(AppDomain.getResID(mAct, "map_offset_deg"));
		mapOffsetDeg = Double.parseDouble(mapOffset);

		if (isLocationAware)
		{
			blueDot = BitmapFactory.decodeResource(LibraryApplication.context.getResources(), R.drawable.com_blue_dot);
			bluePointer = BitmapFactory.decodeResource(LibraryApplication.context.getResources(), R.drawable.com_blue_pointer);
			yellowDot = BitmapFactory.decodeResource(LibraryApplication.context.getResources(), R.drawable.com_yellow_dot);

			this.corner1Location = corner1Location;
			this.corner2Location = corner2Location;
			setCurrentZoom(0.0);
		}

		this.mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);

		places = new ArrayList<Place>();
		
		redDot = BitmapFactory.decodeResource(LibraryApplication.context.getResources(), R.drawable.com_red_dot);
		
		tourImage = BitmapFactory.decodeResource(LibraryApplication.context.getResources(), R.drawable.icon_tour);
		tourButtonOn = BitmapFactory.decodeResource(LibraryApplication.context.getResources(), R.drawable.butt_tour);
		tourButtonOff = BitmapFactory.decodeResource(LibraryApplication.context.getResources(), R.drawable.butt_tour_off);
		tourShowing = false;
	}
	
	
	/**
	 * Only this constructor sets sliderMenuMap; without it drawSliderItemLocations draws nothing
	 * even if items are marked visible.
	 */
	public AmpMapView(Activity act, AmpLocation corner1Location, AmpLocation corner2Location, boolean locAware, boolean useLookupTable, SliderMenuMap sliderMenuMap){
		this(act, corner1Location, corner2Location, locAware, useLookupTable);
		this.sliderMenuMap = sliderMenuMap;
	}

	/**
	 * Switching to Cartesian mode also stops the user's position and parked spot from being drawn,
	 * and changes how later-added places are converted.
	 */
	public void setCartesianMap(boolean isCartesian)
	{
		isCartesianMap = isCartesian;
		this.invalidate();
	}

	public AmpLocation getCorner1Location()
	{
		return corner1Location;
	}

	public AmpLocation getCorner2Location()
	{
		return corner2Location;
	}

	/**
	 * Later steps paint over earlier ones: position and parked spot first, then the tour button
	 * and icons, then places, then slider pins.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (getMapImage() != null && isLocationAware && !isCartesianMap)
		{
			drawCurrentLocation(canvas);
			refreshMySpot(canvas);
		}
		
		if (tourLocations != null && tourLocations.size() > 0)
		{
			drawTourButton(canvas);
			
			if (tourShowing)
			{
				drawTourLocations(canvas);
			}
		}
		
		drawPlaces(canvas);
		
		if (visibleSliderItems != null){
			drawSliderItemLocations(canvas);
		}

	}

	/**
	 * Rotates the button about its own centre by the map offset, then moves it to the bottom-left
	 * corner; with a view height of 800 and a 60 px button, top is 800 - 20 - 60 = 720.
	 */
	private void drawTourButton(Canvas canvas)
	{
		Matrix m = new Matrix();
		m.setRotate((float) mapOffsetDeg, tourButtonOff.getWidth() / 2, tourButtonOff.getHeight() / 2);
		float top = getHeight() - TOUR_BUTTON_BOTTOM - tourButtonOff.getHeight();
		m.postTranslate(TOUR_BUTTON_LEFT, top);
		if (tourShowing)
		{
			canvas.drawBitmap(tourButtonOn, m, null);
		}
		else
		{
			canvas.drawBitmap(tourButtonOff, m, null);
		}
	}
	
	/**
	 * Converts each tour item's location through map pixels to canvas and centres the rotated tour
	 * icon on it, matching the boxes that onTouchEvent tests.
	 */
	private void drawTourLocations(Canvas canvas)
	{	
		for (Item item : tourLocations)
		{
			AmpLocation loc = item.getLocation();
			MyPoint pxl = locationToPixel(loc);
			MyPoint tourCvs = pxlToCvs(pxl);
			float left = (float)tourCvs.x - (tourImage.getWidth()/2);
			float top = (float)tourCvs.y - (tourImage.getHeight()/2);
			
			Matrix m = new Matrix();
			m.setRotate((float) mapOffsetDeg,tourImage.getWidth() / 2, tourImage.getHeight() / 2);
			m.postTranslate(left, top);
			canvas.drawBitmap(tourImage, m, null);
		}
	}
	
	/**
	 * Placement codes used by drawLocation for both the marker bitmap and its label, relative to
	 * the location point.
	 */
	private static final int CENTER = 0;
	private static final int LEFT = 1;
	private static final int ABOVE = 2;
	private static final int RIGHT = 3;
	private static final int BELOW = 4;
	
	/**
	 * Nothing is drawn when the canvas, point or marker is null, and any unknown code falls back
	 * to CENTER. For a 20x20 marker at canvas (100,100) with CENTER marker and ABOVE text, the
	 * marker's top-left is (90,90), the text anchor is (80,80), and drawText then shifts it by the
	 * default offsets to a baseline of (90,86).
	 */
	public void drawLocation(Canvas canvas, MyPoint location, Bitmap marker, int markerLocation, String text, int textLocation)
	{
		if (canvas != null && location != null && marker != null)
		{
			MyPoint locationCvs = pxlToCvs(location);

			float markerWidth = marker.getWidth();
			float markerHeight = marker.getHeight();
			
			float left;
			float top;
			
			switch (markerLocation)
			{
				case CENTER: // Marker bitmap in center of location
					left = (float)locationCvs.x - (markerWidth / 2.0f);
					top = (float)locationCvs.y - (markerHeight / 2.0f);
					break;
				case LEFT: // Marker bitmap to left of location
					left = (float)locationCvs.x - markerWidth;
					top = (float)locationCvs.y - (markerHeight / 2.0f);
					break;
				case ABOVE: // Marker bitmap above location
					left = (float)locationCvs.x - (markerWidth / 2.0f);
					top = (float)locationCvs.y - markerHeight;
					break;
				case RIGHT: // Marker bitmap to right of location
					left = (float)locationCvs.x;
					top = (float)locationCvs.y - (markerHeight / 2.0f);
					break;
				case BELOW: // Marker bitmap below location
					left = (float)locationCvs.x - (markerWidth / 2.0f);
					top = (float)locationCvs.y;
					break;
				default:
					left = (float)locationCvs.x - (markerWidth / 2.0f);
					top = (float)locationCvs.y - (markerHeight / 2.0f);
					break;
			}
			
			// The text positions below are derived from the marker's left and top, so the marker
			// must be placed first.
			canvas.drawBitmap(marker, left, top, mPaint);
			
			float textLeft;
			float textTop;
			
			switch (textLocation)
			{
				case CENTER: // Text center of location
					textLeft = (float)locationCvs.x;
					textTop = (float)locationCvs.y;
					break;
				case LEFT: // Text to left of location
					textLeft = left - TEXT_MARGIN;
					textTop = (float)locationCvs.y;
					break;
				case ABOVE: // Text above location
					textLeft = left - TEXT_MARGIN;
					textTop = top - TEXT_MARGIN;
					break;
				case RIGHT: // Text to right of location
					textLeft = marker.getWidth() + left + TEXT_MARGIN;
					textTop = (float)locationCvs.y;
					break;
				case BELOW: // Text below location
					textLeft = (float)locationCvs.x;
					textTop = marker.getHeight() + top + TEXT_MARGIN;
					break;
				default:
					textLeft = (float)locationCvs.x;
					textTop = (float)locationCvs.y;
					break;
			}
			
			if (text != null)
			{
				drawText(textLeft, textTop, text, canvas);
			}
		}
	}

	/**
	 * Shortcut that centres the marker on the point and puts the label above it.
	 */
	public void drawLocation(Canvas canvas, MyPoint location, Bitmap marker, String text)
	{
		if (canvas != null && location != null && marker != null)
		{
			drawLocation(canvas, location, marker, CENTER, text, ABOVE);
		}
	}
	
	/**
	 * Landmarks use the red dot and friends the yellow dot, which is decoded only in
	 * location-aware mode.
	 */
	private void drawPlaces(Canvas canvas){
		for (Place place : places) {
			
			String text = place.name;
			Bitmap marker = redDot;		
			
			if(place.type == FRIEND){
				marker = yellowDot;
			}
			
			drawLocation(canvas, place.location, marker, text);
		}
	}
	
	/**
	 * Draws a half-transparent white rounded box sized from the text bounds plus padding, then
	 * black text with its baseline at the given point. The shared mPaint's colour, alpha and text
	 * size change here and carry over to later bitmap draws.
	 */
	private void drawText(MyPoint coords, String text, Canvas canvas){
		
		Rect textBounds = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), textBounds);
		
		float radius = PxConverter.convertDpToPixel(LOCATION_TEXT_ROUNDED_CORNER_RADIUS);
		float padding = PxConverter.convertDpToPixel(LOCATION_TEXT_PADDING);
		
		RectF textRect = new RectF();
		textRect.left = (int)coords.x + textBounds.left - padding ;
		textRect.bottom = (int)coords.y + textBounds.bottom + padding;
		textRect.right = (int)coords.x + textBounds.right + padding;
		textRect.top = (int)coords.y + textBounds.top - padding;
		
		mPaint.setColor(LOCATION_TEXT_BACKGROUND_COLOR);
		mPaint.setAlpha(LOCATION_TEXT_BACKGROUND_ALPHA);
		canvas.drawRoundRect(textRect, radius, radius, mPaint);
		
		mPaint.setColor(LOCATION_TEXT_COLOR);
		mPaint.setTextSize(PxConverter.convertDpToPixel(LOCATION_TEXT_SIZE));
		canvas.drawText(text, (float)coords.x, (float)coords.y, mPaint);
	}
	
	/**
	 * Applies the default offsets (10 right, 6 down) before drawing, so every label sits a little
	 * away from its anchor.
	 */
	private void drawText(double xPoint, double yPoint, String text, Canvas canvas){
		MyPoint placeTextCvs = new MyPoint();
		placeTextCvs.x = xPoint + DEFAULT_TEXT_OFFSET_X;
		placeTextCvs.y = yPoint + DEFAULT_TEXT_OFFSET_Y;
		drawText(placeTextCvs, text, canvas);
	}
	
	/**
	 * Skips drawing until a position has been set, treating the origin as unset.
	 */
	private void drawCurrentLocation(Canvas canvas){
		// A position of (0,0) is treated as not yet known
		if (currLocPxl != null && (currLocPxl.x != 0 || currLocPxl.y != 0))
		{
			MyPoint currLocCvs = pxlToCvs(currLocPxl);
			mPaint.setAlpha(255);
			if (currBearing != null && getResources().getBoolean(R.bool.show_blue_arrow))
			{		
				Matrix m = new Matrix();
				// Rotation is the bearing plus 45 degrees plus the map offset; a bearing of 90
				// with a 10 degree offset turns the pointer 145 degrees about its centre.
				m.setRotate((float)(currBearing + 45 + mapOffsetDeg), bluePointer.getWidth() / 2, bluePointer.getHeight() / 2);
				// The rotated copy can be larger than the source, so it is centred by its own
				// width and height rather than the original's.
				Bitmap rotatedBluePointer = Bitmap.createBitmap(bluePointer, 0, 0, bluePointer.getWidth(), bluePointer.getHeight(), m, true);
				canvas.drawBitmap(rotatedBluePointer, (float)currLocCvs.x - rotatedBluePointer.getWidth() / 2, (float)currLocCvs.y - rotatedBluePointer.getHeight() / 2, mPaint);
			}
			else
			{
				canvas.drawBitmap(blueDot, (float)currLocCvs.x - blueDot.getWidth() / 2, (float)currLocCvs.y - blueDot.getHeight() / 2, mPaint);
			}
						
			// The label is optional and controlled by a boolean resource.
			if(mAct.getResources().getBoolean(R.bool.show_you_are_here)){
				String text = mAct.getResources().getString(R.string.you_are_here_text);
				drawText(currLocCvs.x, currLocCvs.y, text, canvas);
			}
		}
	}
	
	/**
	 * The set ignores duplicate ids; the caller must invalidate the view for the change to appear.
	 */
	public void addVisibleSliderItem(Integer sliderItemId){
		if(visibleSliderItems == null){
			visibleSliderItems = new HashSet<Integer>();
		}
		
		visibleSliderItems.add(sliderItemId);
	}
	
	public void removeVisibleSliderItem(Integer sliderItemId){
		if(visibleSliderItems != null){
			visibleSliderItems.remove(sliderItemId);
		}
	}
	
	/**
	 * Draws pins only for slider items whose ids are in the visible set, resizing each item's
	 * marker to a pixel size scaled by screen density; a setting of 30 on a density 2.0 screen
	 * gives 60 px. Each location is drawn with the pin and its name both above the point.
	 */
	public void drawSliderItemLocations( Canvas canvas ){
		if(sliderMenuMap != null && visibleSliderItems != null){
			List<LocationInfoManager.SliderItem> sliderItems = new ArrayList<LocationInfoManager.SliderItem>(sliderMenuMap.getSliderItems().values());

	
			int mapPinMaxDimen = SettingsManager.getIntegerSetting(sliderMenuMap.getMapId(), "mappinmaxdimension", LocationSettings.MAP_PIN_DEFAULT_WIDTH);

			// Scale the value by the display density to keep pins consistent across devices.
			int mapPinWidth = (int) (mapPinMaxDimen * getResources().getDisplayMetrics().density);


			if(sliderItems != null){
				for (LocationInfoManager.SliderItem sliderItem : sliderItems) {

					if(visibleSliderItems.contains(sliderItem.getId())){
						
						List<AmpLocation> locations = sliderItem.getLocations();
						Bitmap marker = ((BitmapDrawable) ImageFinder.resizeDrawableToMaxDimension((BitmapDrawable)sliderItem.getMarker(), mapPinWidth)).getBitmap();
						
						if(locations != null){
							for (AmpLocation location : locations) {
								MyPoint locationPxl = locationToPixel(location);
								
								drawLocation(canvas, locationPxl, marker, ABOVE, location.getName(), ABOVE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Ignored until a map image is loaded or when given null; the accuracy argument is not used.
	 */
	public void updateCurrentLocation(AmpLocation currLocation, float currAccurMet)
	{
		if (getMapImage() != null && currLocation != null)
		{
			currLocPxl = locationToPixel(currLocation);
			invalidate();
		}
	}
	
	/**
	 * Stores the point and redraws, but refreshMySpot draws it only when a map image is present,
	 * location awareness is on and the map is not Cartesian.
	 */
	public void drawMySpot(AmpLocation location)
	{
		mySpotPxl = locationToPixel(location);
		this.invalidate();
	}
	
	private void refreshMySpot(Canvas canvas)
	{
		if (mySpotPxl != null)
		{
			MyPoint canvasPoint = pxlToCvs(mySpotPxl);
			// Decoded on every draw; could be cached.
			Bitmap bitmap = BitmapFactory.decodeResource(LibraryApplication.context.getResources(), MY_SPOT_DRAWABLE);
			float left = (float)canvasPoint.x - bitmap.getWidth() / 2;
			float top = (float)canvasPoint.y - bitmap.getHeight() / 2;
			Paint paint = new Paint();
			canvas.drawBitmap(bitmap, left, top, paint);
		}
	}

	/**
	 * Returns true when the location lies inside the box spanned by the two corners, with the
	 * edges counted as inside, whichever corner holds the smaller values; null gives false after a
	 * log line. It reads both corners, which are only stored when the view is location-aware.
	 */
	public boolean locationIsOnMap(AmpLocation location)
	{
		boolean onMap = false;
		if (location == null)
		{
			Log.d(TAG, "WARNING: locationIsOnMap was called with a null value");
		}
		else
		{
			double minLat = corner1Location.getLatitude();
			double maxLat = corner2Location.getLatitude();
			double minLon = corner1Location.getLongitude();
			double maxLon = corner2Location.getLongitude();

			// Swaps without a temporary so min is always the smaller bound: with min 5 and max 3,
			// min becomes 8, max 5, then min 3.
			if (minLat > maxLat)
			{
				minLat = minLat + maxLat;
				maxLat = minLat - maxLat;
				minLat = minLat - maxLat;
			}

			if (minLon > maxLon)
			{
				minLon = minLon + maxLon;
				maxLon = minLon - maxLon;
				minLon = minLon - maxLon;
			}

			if ((location.getLatitude() < minLat) || (location.getLatitude() > maxLat) || (location.getLongitude() < minLon) || (location.getLongitude() > maxLon))
			{
				onMap = false;
			}
			else
			{
				onMap = true;
			}

		}
		return onMap;
	}

	/**
	 * Friends get id 0, so onTouchEvent never takes a tap on one as a hit.
	 */
	public void addFriend(AmpLocation friendLocation, String name){
		if(friendLocation != null){
			places.add(new Place(locationToPixel(friendLocation), name, FRIEND, 0));

		}		
	}

	/**
	 * Builds a new list that keeps only non-friend places and replaces the field with it; it does
	 * not redraw.
	 */
	public void removeAllFriends()
	{
		ArrayList<Place> placesWithoutFriends = new ArrayList<Place>();
		for (Place place : places){
			if(place.type != FRIEND){
				placesWithoutFriends.add(place);
			}
		}
		
		places = placesWithoutFriends;
	}

	/**
	 * Stores the list itself; a non-empty list makes the tour button appear and be hit-tested on
	 * the next draw or touch.
	 */
	public void setTourLocations(List<Item> locs)
	{
		tourLocations = locs;
	}
	
	/**
	 * Records the location's item id so a tap on the landmark can open that item; the view redraws
	 * even when the location is null.
	 */
	public void addLandmark(AmpLocation location, String name)
	{
		if (location != null)
		{
			MyPoint landmarkPxl = locationToPixel(location);
			places.add(new Place(landmarkPxl, name, LANDMARK, location.getItemId()));
		}
		this.invalidate();
	}

	public void removeAllLandmarks(){
		if (places != null)
		{
			// Stepping i back after each removal re-checks the element that has just shifted into
			// that slot, so two adjacent landmarks are both removed.
			for(int i = 0; i < places.size(); i++){
				if(places.get(i).type == LANDMARK){
					places.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * The first matching mode wins: null in gives null out, then lookup table, then Cartesian
	 * scaling, then corner interpolation, and otherwise a point at the origin, which
	 * drawCurrentLocation treats as unset.
	 */
	private MyPoint locationToPixel(AmpLocation location)
	{
		MyPoint locationPx;

		if(location == null){
			locationPx = null;
		} else if (useLookupTable) {
			locationPx = getPxlFromLookup(location);
		} else if (isCartesianMap) {
			locationPx = new MyPoint(convertPxToDpWithScale(location.getLongitude()), convertPxToDpWithScale(location.getLatitude()));
		} else if (corner1Location != null && corner2Location != null) {
			locationPx = new MyPoint();
			// Linear interpolation: with a bounds width of 1000, corner longitudes -80 and -79 and
			// a location at -79.5, x = 1000 * 0.5 / 1 = 500. Corners with equal longitude or
			// latitude divide by zero.
			locationPx.x = this.getMapBoundsPx().x * (location.getLongitude() - corner1Location.getLongitude()) / (corner2Location.getLongitude() - corner1Location.getLongitude());
			locationPx.y = this.getMapBoundsPx().y * (location.getLatitude() - corner1Location.getLatitude()) / (corner2Location.getLatitude() - corner1Location.getLatitude());
		} else {
			locationPx = new MyPoint();
		}
		
		return locationPx;
	}
	
	/**
	 * Handles only finger-up events and falls back to the base handler for everything else and for
	 * misses. When tour locations exist, finger-up goes only to the tour branch, so landmark boxes
	 * are not tested then.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int touchId = 0;
		
		float x = event.getX();
		float y = event.getY();
		
		if((event.getAction() == MotionEvent.ACTION_UP) && (tourLocations != null && tourLocations.size() > 0))
		{
			// Matches the button rectangle that drawTourButton uses, taken from the unrotated off
			// bitmap.
			float left = TOUR_BUTTON_LEFT;
			float top = getHeight() - TOUR_BUTTON_BOTTOM - tourButtonOff.getHeight();
			float right = TOUR_BUTTON_LEFT + tourButtonOff.getWidth();
			float bottom = getHeight() - TOUR_BUTTON_BOTTOM;
			
			if(x >= left && x <= right && y >= top && y <= bottom) // User tapped the tour button
			{
				tourShowing = !tourShowing;
				this.invalidate();
			}
			
			// Still runs after the button toggles, so a tap that also covers a tour icon opens
			// that item too.
			for (Item item : tourLocations)
			{
				AmpLocation loc = item.getLocation();
				MyPoint pxl = locationToPixel(loc);
				MyPoint tourCvs = pxlToCvs(pxl);
				left = (float)tourCvs.x - (tourImage.getWidth()/2);
				top = (float)tourCvs.y - (tourImage.getHeight()/2);
				right = (float)tourCvs.x + (tourImage.getWidth()/2);
				bottom = (float)tourCvs.y + (tourImage.getHeight()/2);
				
				if(x >= left && x <= right && y >= top && y <= bottom) // User tapped a tour icon
				{
					touchId = item.getId();
					break;
				}
			}
			
			// Item id 0 means no icon was hit.
			if(touchId != 0)
			{
		        Intent intent = Factory.getNavigationManager().getIntentForItemId(touchId);
		       	mAct.startActivity(intent);
		       	
		       	return true;
			}
			else
			{
				return super.onTouchEvent(event);
			}
		}
		else if((event.getAction() == MotionEvent.ACTION_UP) && (places != null && places.size() > 0))
		{	
			for (Place place : places)
			{
				if (place.type == LANDMARK)
				{
					MyPoint loc = place.location;
					MyPoint placeCvs = pxlToCvs(loc);
					// Landmark boxes extend 35 px beyond the red dot on every side so small
					// markers are easy to tap.
					float left = (float)placeCvs.x - (redDot.getWidth()/2) - 35;
					float top = (float)placeCvs.y - (redDot.getHeight()/2) - 35;
					float right = (float)placeCvs.x + (redDot.getWidth()/2) + 35;
					float bottom = (float)placeCvs.y + (redDot.getHeight()/2) + 35;
					
					if(x >= left && x <= right && y >= top && y <= bottom) // User tapped a landmark
					{
						touchId = place.id;
						break;
					}
				}
			}
			
			if(touchId != 0)
			{
				// Opens the social stop screen with its id, tour id, description and name when the
				// stop exists and the TourIsSocial setting is on; otherwise asks the navigation
				// manager for the item's usual screen.
				SocialTourItem tourPage = SocialTourManager.getTourStop(touchId);
				if(tourPage != null && SettingsManager.getBooleanSetting("TourIsSocial", false))
		        {
					SocialTourItem item = tourPage;
		   		    Intent intent = new Intent(this.getContext(),SocialTourStopActivity.class);
		   		    intent.putExtra("Id", item.getId());
		   		    intent.putExtra("TourId",SocialTourMenuFragment.tourId);
		   		    intent.putExtra("Description", SettingsManager.getStringSetting(item.getId(),"TourStopDescription", ""));
		   		    intent.putExtra("Name", item.getName());
		   		    mAct.startActivity(intent);
		        }
				else
				{
					Intent intent = Factory.getNavigationManager().getIntentForItemId(touchId);
			       	mAct.startActivity(intent);
				}
				
		       	return true;
			}
			
			else
			{
				return super.onTouchEvent(event);
			}

		}
		
		else
		{
			return super.onTouchEvent(event);
		}

	}
	
	/**
	 * The first call turns the plain dot into the rotated pointer if the show_blue_arrow resource
	 * allows it.
	 */
	public void updateCurrentBearing(float bearing)
	{
		this.currBearing = bearing;
		this.invalidate();
	}
	
	/**
	 * Holds a place's map-pixel point, label, type code and item id; the id is 0 for friends.
	 */
	private class Place
	{
		public MyPoint location;
		public String name;
		public int type;
		public int id;

		public Place(MyPoint location, String name, int type, int id)
		{
			this.location = location;
			this.name = name;
			this.type = type;
			this.id = id;
		}
	}

	/**
	 * Finds the pixel for an exact latitude and longitude match in the Lookup table and returns
	 * (0,0) when no row matches. The database lock is released in finally, even if the query
	 * throws.
	 */
	private MyPoint getPxlFromLookup(AmpLocation location)
	{
		MyPoint pxl = new MyPoint();
		String query = "SELECT X, Y FROM Lookup where Latitude = " + location.getLatitude() + " AND Longitude = " + location.getLongitude();
		DatabaseService database = DatabaseManager.getMainDatabase();
		
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "query is: " + query);
			if(cursor.moveToNext())
			{
				pxl.x = cursor.getDouble(cursor.getColumnIndex("X"));
				pxl.y = cursor.getDouble(cursor.getColumnIndex("Y"));
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return pxl;
	}

	/**
	 * Divides a coordinate by the image resize scale after subtracting one half; if the loaded map
	 * is as wide as the original image, the scale is forced to 1. With scale 2, an input of 201
	 * gives (201 - 0.5) / 2 = 100.25.
	 */
	private double convertPxToDpWithScale(double px)
	{
		float scale = ImageFinder.getResizeScale();

		int originalWidth = ImageFinder.getOriginalWidth();

		// Needs a loaded map image; otherwise getMapImage returns nothing to measure.
		if (getMapImage().getWidth() == originalWidth && scale != 1)
		{
			Log.d(TAG, "this scale is incorrect. the original width and mMap width is the same. setting scale to 1.");
			scale = 1.0f;
		}

		Log.d(TAG, "scale to reduce by: " + scale);

		return (px - .5) / scale;
	}

}
