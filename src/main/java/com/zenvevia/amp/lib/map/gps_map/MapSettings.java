/*
 * Holds one map screen's configuration, read from its launch Bundle and from app domain settings.
 * init stores the Bundle and map id, then sets the display flags, pin width, tiled flag and tour
 * or challenge flags. loadMap then clamps the initial zoom level and offset, fills in zoom bounds,
 * and loads the marker drawable, center offset type and satellite default. mapLoaded then computes
 * the actual initial zoom from those values, so the calls must come in the order init, loadMap,
 * mapLoaded. The challenge flag is static, so every instance sees whatever the most recent init
 * wrote.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationSettings;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;

public class MapSettings {

    // keys
    public static final String SATELLITE_MODE_SETTING = "InitialMapSelection";
    /**
     * These three mode values are compared case-insensitively; only hybrid and satellite make
     * satellite the default.
     */
    public static final String MAP_MODE_HYBRID = "hybrid";
    public static final String MAP_MODE_SATELLITE = "satellite";
    public static final String MAP_MODE_STANDARD = "standard";
    public static final String LAYOUT_ID_ARG = "LayoutId";
    public static final String IEP_INITIAL_ZOOM_LEVEL = "mapinitialzoomlevel";
    public static final String IEP_INITIAL_ZOOM_OFFSET = "mapinitialzoomoffset";
    public static final String IEP_DISPLAY_GPS_INFO = "displaygpsinfo";
    private static final String SHOW_MAP_CARD_ADS = "displaymapcard";
    private static final String ENABLE_DEBUG_ADS = "showzoomleveltext";
	public static final String MIN_LOCATION_ZOOM_IEP = "minlocationzoomlevel";

    // resources
    public static final int LOCATION_DRAWABLE = R.drawable.gps_location_pin;

    // constants
    public static final int DEFAULT_INITIAL_ZOOM = 13;
    public static final int DEFAULT_MIN_LOCATION_ZOOM = 10;
    /**
     * Has the same value as the literal upper clamp in setInitialZoomLevel.
     */
    public static final int GOOGLE_MAPS_MAX_ZOOM_LEVEL = 21;
    /**
     * Bounds the offset to the range -5 to 5 in setInitialZoomOffset.
     */
    public static final int MAX_ZOOM_LEVEL_OFFSET = 5;
    private boolean mSatelliteModeIsDefault = false;
    protected int initialZoomLevel;
    protected int initialZoomOffset;
    /**
     * Written only by setupInitialZoom, so it stays 0 until mapLoaded runs.
     */
    protected int actualInitialZoom;

    /**
     * A minZoom and maxZoom of 0 and 0 mean no bounds have been set, and loadMap then takes both
     * from resources.
     */
    protected int minZoom;
    protected int maxZoom;
    /**
     * Set from outside; MapStateDelegate.loadMap stores the center it picks here.
     */
    protected LatLngPair initialMapCenter;
    protected Bundle arguments;
    private boolean isTiledMap;
    protected BitmapDrawable defaultLocationMarker;
    private int mapId;
    /**
     * Set once friendfinderAllowed has computed allowFriendFinder, so the setting is parsed only
     * once per instance.
     */
    private boolean haveCheckedFF;
    private boolean allowFriendFinder;
    /**
     * Holds pixels after init, because setMapPinWidth converts the dp value using the screen
     * density.
     */
    private int mapPinWidth;
    private boolean nearMeDisabled;
    private String mapMarkerBoundType;
    private boolean isTour;
    /**
     * Static, so the challenge plugins and controller can read it; each init sets it for its map.
     */
    private static boolean isChallenge;
    private boolean showSliderMenu;
    private boolean showNearMe;
	private boolean isCustomTour;
	private boolean isSocialTour;
    private boolean debugEnabled;
    private boolean displayMapCard;

	public void init(Bundle arguments, int mapId) {
        this.arguments = arguments;
        this.mapId = mapId;

        // Either argument string parsing as "true" (in any case), or the app setting, turns the
        // menu on; the same flag then disables near me.
        showSliderMenu = Boolean.parseBoolean(arguments.getString("useslidermenu")) || Boolean.parseBoolean(arguments.getString("showslidermenu")) || LibraryApplication.getAppDomainSettingBoolean("showslidermenu", false);
        setNearMeDisabled(showSliderMenu);

        showNearMe = arguments.getBoolean("showNearMe", false);
        displayMapCard = LibraryApplication.getAppDomainSettingBoolean(SHOW_MAP_CARD_ADS, false);
        debugEnabled = LibraryApplication.getAppDomainSettingBoolean(ENABLE_DEBUG_ADS, false);
        // Must run after this.arguments is assigned, since it reads the pin dimension from it.
        setMapPinWidth();

        setupIsTiledMap();
        setupIsTour();
    }

	private void setupIsTour() {
		int tourId = this.arguments.getInt("TourId", 0);

		// isTour is only ever set to true here and stays false when TourId is missing or 0.
		if (tourId > 0) {
            isTour = true;
        }


		// Bundle.getBoolean returns false when the key is absent, so a map without the key clears
		// the shared static flag.
		isChallenge = this.arguments.getBoolean("isChallenge");

		isCustomTour = arguments.getBoolean("CustomTour", false);
		isSocialTour = arguments.getBoolean("SocialTour", false);
	}

    /**
     * An explicit positive LayoutId argument wins, then the challenge flag, then tours. For
     * example, TourId 7 with SocialTour true and CustomTour false falls through to the plain map
     * layout.
     */
    public int getLayoutId(){

        int tourId = this.arguments.getInt("TourId", 0);
        boolean isCustomTour = arguments.getBoolean("CustomTour", false);
        boolean isSocialTour = arguments.getBoolean("SocialTour", false);

        int layout;
        if (arguments.getInt(LAYOUT_ID_ARG) > 0) {
            layout = arguments.getInt(LAYOUT_ID_ARG);
        } else if(isChallenge) {
            layout = R.layout.challenge_gps_tour_map;
        } else if ((tourId != 0 && !isSocialTour) || isCustomTour) {
            // Show tour-specific UI if we're in a tour or custom tour
            layout = R.layout.gps_tour_map;
        } else {
            layout = R.layout.gps_map;
        }
        return layout;

    }

    public void loadMap() {
        // The -1 default is negative, so setInitialZoomLevel turns it into DEFAULT_INITIAL_ZOOM
        // (13).
        int zoomLevel = SettingsManager.getIntegerSetting(arguments, IEP_INITIAL_ZOOM_LEVEL, -1);
        setInitialZoomLevel(zoomLevel);

        int zoomOffset = SettingsManager.getIntegerSetting(arguments, IEP_INITIAL_ZOOM_OFFSET, 0);
        setInitialZoomOffset(zoomOffset);

        // Bounds already set through setMinZoom or setMaxZoom are kept. Values read from resources
        // here skip the floor of 2 that setMinZoom applies.
        if(minZoom == 0 && maxZoom == 0) {
            minZoom = LibraryApplication.context.getResources().getInteger(R.integer.minZoom);
            maxZoom = LibraryApplication.context.getResources().getInteger(R.integer.maxZoom);
        }

        // A non-positive setting falls back to the default, and the value is passed to
        // getCustomMapMarker without the dp-to-pixel conversion used for mapPinWidth.
        int mapPinMaxDimen = SettingsManager.getIntegerSetting(arguments, "mappinmaxdimension", LocationSettings.MAP_PIN_DEFAULT_WIDTH.intValue());
        if(mapPinMaxDimen <= 0) {
            mapPinMaxDimen = LocationSettings.MAP_PIN_DEFAULT_WIDTH;
        }

        // The cast throws ClassCastException if getCustomMapMarker returns anything other than a
        // BitmapDrawable.
        defaultLocationMarker = (BitmapDrawable) LocationInfoManager.getCustomMapMarker(mapId, LibraryApplication.context.getResources().getDrawable(LOCATION_DRAWABLE), mapPinMaxDimen);
        mapMarkerBoundType = SettingsManager.getStringSetting(arguments, "centeroffset", "bottom");

        // Covers a null returned from the setting lookup despite the "bottom" default.
        if(mapMarkerBoundType == null) {
            mapMarkerBoundType = "bottom";
        }
        mSatelliteModeIsDefault = getSatelliteModeSetting(mapId);
    }

    /**
     * Must follow loadMap, because setupInitialZoom reads the zoom level, offset and bounds that
     * loadMap sets.
     */
    public void mapLoaded(){
        setupInitialZoom();
    }

    /**
     * A mapId of 0 always gives false. Otherwise "Hybrid" or "SATELLITE" give true, and
     * "standard", an empty value or any other text gives false.
     */
    private boolean getSatelliteModeSetting(int mapId) {
        String mapModeSetting;
        boolean defaultGoogleSatellite = false;

        if (mapId != 0) {
            mapModeSetting = SettingsManager.getStringSetting(arguments, SATELLITE_MODE_SETTING, "");
            if(mapModeSetting.equalsIgnoreCase(MAP_MODE_HYBRID) || mapModeSetting.equalsIgnoreCase(MAP_MODE_SATELLITE)) {
                defaultGoogleSatellite = true;
            }
        }

        return defaultGoogleSatellite;
    }

    /**
     * Looks first in the arguments, then in the app domain setting, then uses the default, and
     * finally scales by density. For example, 30 dp at density 2.0 gives 60 px, and the int cast
     * drops any fraction.
     */
    private void setMapPinWidth() {
        mapPinWidth = arguments.getInt("mappinmaxdimension", -1);
        if(mapPinWidth == -1) {
            mapPinWidth = LibraryApplication.getAppDomainSettingInt("mappinmaxdimension", -1);
        }

        // Fall back to the default width for non-positive values
        if(mapPinWidth <= 0) {
            mapPinWidth = LocationSettings.MAP_PIN_DEFAULT_WIDTH;
        }

        // Convert from dp to pixels
        this.mapPinWidth = (int) (mapPinWidth * LibraryApplication.context.getResources().getDisplayMetrics().density);
    }

    public int getInitialZoomLevel() {
        return initialZoomLevel;
    }

    /**
     * Values above 21 become 21, negatives become 13, and 0 to 21 are kept as given.
     */
    public void setInitialZoomLevel(int initialZoomLevel) {
        if(initialZoomLevel > 21){
            initialZoomLevel = 21;
        } else if(initialZoomLevel < 0){
            initialZoomLevel = MapSettings.DEFAULT_INITIAL_ZOOM;

        }
        this.initialZoomLevel = initialZoomLevel;
    }

    public int getInitialZoomOffset() {
        return initialZoomOffset;
    }

    /**
     * Clamps to plus or minus MAX_ZOOM_LEVEL_OFFSET, so 8 becomes 5 and -9 becomes -5.
     */
    public void setInitialZoomOffset(int initialZoomOffset) {
        if(initialZoomOffset > MAX_ZOOM_LEVEL_OFFSET){
            initialZoomOffset = MAX_ZOOM_LEVEL_OFFSET;
        } else if(initialZoomOffset < (MAX_ZOOM_LEVEL_OFFSET * -1)){
            initialZoomOffset = MAX_ZOOM_LEVEL_OFFSET * -1;
        }
        this.initialZoomOffset = initialZoomOffset;
    }

    public LatLngPair getInitialMapCenter() {
        return initialMapCenter;
    }

    public void setInitialMapCenter(LatLngPair initialMapCenter) {
        this.initialMapCenter = initialMapCenter;
    }

    public boolean getSatelliteModeIsDefault() {
        return mSatelliteModeIsDefault;
    }

    public int getMapPinWidth(){
        return this.mapPinWidth;
    }

    /**
     * Stores the value as given, with no dp-to-pixel conversion, unlike the no-argument overload.
     */
    public void setMapPinWidth(int mapPinWidth) {
        this.mapPinWidth = mapPinWidth;
    }

    /**
     * Anything at or below 1 is raised to 2, so both 0 and 1 give 2.
     */
    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
        if(minZoom <= 1){
            this.minZoom = 2;
        }
    }

    public int getMinZoom() {
        return minZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public boolean isTiledMap() {
        return this.isTiledMap;
    }

    public void setNearMeDisabled(boolean disabled){
        this.nearMeDisabled = disabled;
    }

    public boolean isNearMeDisabled(){
        return this.nearMeDisabled;
    }

    /**
     * The map counts as tiled if the isTiledMap boolean is true or maptype equals "tiled" in any
     * case.
     */
    protected void setupIsTiledMap() {
        setIsTiledMap(arguments.getBoolean("isTiledMap", false)
                        || (arguments.getString("maptype") != null && arguments.getString("maptype").equalsIgnoreCase("tiled"))
                        );
    }

    protected void setIsTiledMap(boolean isTiledMap) {
        this.isTiledMap = isTiledMap;
    }

    /**
     * Starts from minZoom. An initial level above minZoom is used as is; otherwise a positive
     * offset is added to minZoom and capped at maxZoom. For example, with min 15, max 18, level 13
     * and offset 5, the sum is 20, which is capped to 18. With no positive offset the result stays
     * at minZoom.
     */
    public void setupInitialZoom(){
        actualInitialZoom = minZoom;
        if(initialZoomLevel > minZoom){
            actualInitialZoom = initialZoomLevel;
        } else if(initialZoomLevel > maxZoom){
            actualInitialZoom = maxZoom;
        } else if(initialZoomOffset > 0){
            actualInitialZoom = minZoom + initialZoomOffset;
            if(actualInitialZoom > maxZoom){
                actualInitialZoom = maxZoom;
            }
        }
    }

    public int getActualInitialZoom() {
        return actualInitialZoom;
    }

	/**
	 * With no friendfindermapids setting, every map is allowed. Otherwise the value is a comma
	 * list of integer map ids; for example, "3,12" allows only maps 3 and 12.
	 */
	public boolean friendfinderAllowed() {
		if (!haveCheckedFF) {
			allowFriendFinder = false;
			String ffMaps = LibraryApplication
					.getAppDomainSetting("friendfindermapids");
			if (ffMaps != null) {
				String[] mapIDString = ffMaps.split(",");
				for (String id : mapIDString) {
					if (Integer.parseInt(id) == mapId) {
						allowFriendFinder = true;
						break;
					}
				}
			} else {
				allowFriendFinder = true;
			}
			haveCheckedFF = true;
		}
		return allowFriendFinder;
	}

    public boolean showSliderMenu() {
    	return showSliderMenu;
    }

    public Drawable getDefaultLocationMarker() {
        return defaultLocationMarker;
    }

    public boolean isTour() {
        return isTour;
    }

    public static boolean isChallenge() {
        return isChallenge;
    }

    public boolean isCustomTour() {
        return isCustomTour;
    }

    public boolean isSocialTour() {
        return isSocialTour;
    }

    /**
     * Returns false when the ParkingMap key is absent.
     */
    public boolean isParkingMap(){
        return arguments.getBoolean("ParkingMap");
    }

    public int getMapId(){
        return mapId;
    }

    /**
     * A null or blank mappath falls back to mapurl, which may itself be null.
     */
    public String getMapPath(){
        String mapPath = arguments.getString("mappath");
        if(mapPath == null || mapPath.trim().length() == 0) {
            mapPath = arguments.getString("mapurl");
        }
        return mapPath;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public boolean showNearMe() {
        return showNearMe;
    }

    public String getName(){
        return arguments.getString("Name");
    }

    public boolean enableMapCard(){
        return displayMapCard;
    }

    public boolean enableDebug(){
        return debugEnabled;
    }
}
