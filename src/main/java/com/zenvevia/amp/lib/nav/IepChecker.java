package com.zenvevia.amp.lib.nav;

import android.util.Log;

import java.util.Map;

/**
 * Utility class to avoid parsing IEP properties for item navigation. 
 * This is to be constructed with the IEP property map of an item.
 *
 */
public class IepChecker {
	private static final String TAG = "IepChecker";
	
	private Map<String, String> ieps;
	
	/**
	 * 
	 * @param ieps The result of iepParser.getIepProperties() 
	 */
	public IepChecker(Map<String, String> ieps) {
		this.ieps = ieps;
	}
	
	public boolean isTwitterType() {
		// Only the value "hashtag" counts, in any letter case; a missing key gives false.
		String type = ieps.get("twittertype");
		return type != null && type.equalsIgnoreCase("hashtag");
	}
	
	public String getTiledMapType() {
		String type = "";
		String ietType = ieps.get("tiledmaptype");
		// A value that is all whitespace counts as unspecified and yields "", but a value that is
		// kept is returned untrimmed.
		if(ietType != null && ietType.trim().length() > 0) {
			type = ietType;
		}
		return type;
	}
	
	public String getParkingMapType() {
		String type = "";
		String ietType = ieps.get("parkingmaptype");
		if(ietType != null && ietType.trim().length() > 0) {
			type = ietType;
		}
		// Logs the result on every call, including "" when the key is absent.
		Log.d("IepChecker", "returning parking map type:"+type);
		return type;
	}
	
	public String getScheduleType() {
		String schedType = ieps.get("scheduletype");
		String scheduleType = "unknown";
		// Unlike the map and menu getters, an absent or blank schedule type becomes "unknown"
		// rather than "".
		if(schedType != null && schedType.trim().length() != 0) {
			scheduleType = schedType;
		}
		return scheduleType;
	}

	/**
	 * Get the calendar type
	 * @return The calendar type or  "unknown" if unspecified.
	 */
	public String getCalendarType() {
		String calType = ieps.get("calendartype");
		String calendarType = "unknown";
		if(calType != null && calType.trim().length() != 0) {
			calendarType = calType;
		}
		return calendarType;
	}
	
	public String getMapType() {
		String type = "";
		String mapType = ieps.get("maptype");
		if(mapType != null && mapType.trim().length() > 0) {
			type = mapType;
		}
		return type;
	}
	
	public boolean isLocalRss() {
		String type = ieps.get("rsstype");
		return type != null && type.equalsIgnoreCase("local");
	}
	
	public boolean isPhotoShare() {
		String type = ieps.get("photoshare");
		// Any non-blank value, including "false", makes this true.
		return type != null && type.trim().length() > 0;
	}
	
	public boolean isImageMenu() {
		return getBooleanForValue("imagemenu", false);
	}
	
	public boolean isFavoritableMenu() {
		return getBooleanForValue("favoritesenabled", false);
	}
	
	public String getMenuType() {
		String type = "";
		String menuType = ieps.get("menutype");
		if(menuType != null && menuType.trim().length() > 0) {
			type = menuType;
		}
		return type;
	}
	
	public boolean isPoiMenu() {
		return getBooleanForValue("poimenu", false);
	}

	/**
	 * Checks to see if the menutype of an item is imagemap
	 * @return true if the menu type is imagemap
	 */
	public boolean isImageMap() {
		// getMenuType never returns null, so this comparison cannot throw.
		return getMenuType().equalsIgnoreCase("imagemap");
	}
	
	public boolean isRotatingImageMenu() {
		return getMenuType().equalsIgnoreCase("rotatingimage");
	}
	
	public boolean showLocationsForMap() {
		return getBooleanForValue("showlocations", false);
	}
	
	public boolean isTour() {
		return getMenuType().equalsIgnoreCase("tour");
	}
	
	public int getScheduleSourceId() {
		String value = ieps.get("schedulesource");
		// The value read on the line above is unused; the lookup is repeated with a default of 0.
		return getIntForValue("schedulesource", 0);
	}
	
	public boolean getBooleanForValue(String value, boolean defaultValue) {
		boolean val = defaultValue;
		// Keys are looked up in lower case, so the map is expected to hold lower-case keys.
		String valString = ieps.get(value.toLowerCase());
		if(valString != null && valString.trim().length() > 0) {
			// Any text other than "true" in any case parses to false, so a blank value keeps the
			// default but "yes" gives false.
			val = Boolean.parseBoolean(valString);
		}
		return val;
	}
	
	public int getIntForValue(String value, int defaultValue) {
		int val = defaultValue;
		String valString = ieps.get(value.toLowerCase());
		if(valString != null && valString.trim().length() > 0) {
			try {
				// The text is parsed untrimmed, so " 5" fails and the default is returned after
				// logging.
				val = Integer.parseInt(valString);
			} catch(NumberFormatException nfe) {
				Log.e(TAG, "Not a number:"+valString);
			}
		}
		return val;
	}
	
	/**
	 * Return the string value of a property. User is responsible for ensuring
	 * it is the correct type.
	 * @param value The property name, looked up in lower case. 
	 * @return The value of the property, or null if not present
	 */
	public String getValue(String value) {
		return ieps.get(value.toLowerCase());
	}
	
	/**
	 * Get if the tour is a custom tour
	 * @return true if it is a custom tour, otherwise false
	 */
	public boolean isCustomTour() {
		String customTour = ieps.get("customtour");
		// Only the literal "true" in any case counts, like Boolean.parseBoolean.
		return customTour != null && customTour.equalsIgnoreCase("true");
	}
	
	/**
	 * Get the tour type from the IEPs
	 * @return the tour type if not empty, or "" if empty or unspecified
	 */
	public String getTourType() {
		String tourType = ieps.get("tourtype");
		if(tourType == null || tourType.trim().length() == 0) {
			tourType = "";
		}
		return tourType;
	}
	
	public boolean useAdvancedMap() {
		return getBooleanForValue("useadvancedmap", false);
	}
	
	public String getInfoContent() {
		return ieps.get("information");
	}

}
