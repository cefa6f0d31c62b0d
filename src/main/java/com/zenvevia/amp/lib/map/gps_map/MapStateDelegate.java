/*
 * Tracks location state for a map screen and turns it into camera moves, alerts and GPS debug
 * output. init supplies the Bundle, MapController, MapSettings and Activity, while the location
 * manager and debug plugin are injected. loadMap derives bounding corners from the arguments,
 * picks the initial center, stores it in MapSettings and records a location status. resumeMap
 * registers this object for location updates and pauseMap removes it. If no usable center existed,
 * the first fix in onLocationChanged recenters the camera and may show an alert.
 * zoomToActualInitialZoom reads the center and the actual zoom from MapSettings, so it needs this
 * object's loadMap and the settings' mapLoaded to have run first.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.locations.AmpLocationListener;
import com.zenvevia.amp.lib.locations.AmpLocationManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapBounds;
import com.google.inject.Inject;

public class MapStateDelegate implements AmpLocationListener{
    private static final String TAG = "MapSetupDelegate";
    /**
     * Location status codes returned by checkMyCurrentLocationStatus and tested in
     * showLocationUnknownAlert.
     */
    public static final int LOCATION_SVC_NOT_ENABLED = 1;
    public static final int LOCATION_UNKNOWN = 2;
    public static final int LOCATION_VALID = 3;

    /**
     * The latest fix from onLocationChanged; it stays null until the first update arrives.
     */
    private Location currLocation;
    /**
     * Both corners are assigned only by setMapCorners, and only when usable values are found, so
     * they can remain null.
     */
    protected LatLngPair cornerNE;
    protected LatLngPair cornerSW;
    /**
     * Once set, onLocationChanged does not show the alert again; setupLocationUpdates sets it but
     * does not check it.
     */
    boolean haveNotifiedLocationStatus = false;
	
    protected boolean displayGpsInfo;
    /**
     * Set when getMapCenter falls back to (0,0), or through the setter; the first fix then
     * recenters the map and clears it.
     */
    protected boolean waitForLocationUpdate;

    private int locationStatus;
	private Bundle arguments;
	private MapSettings mapSettings;
	/**
	 * The lm and debugPlugin fields are filled by the Guice injector, not by init.
	 */
	@Inject private AmpLocationManager lm;
	private Activity activity;
	@Inject private GpsMapDebugPlugin debugPlugin;
	private AmpLocation landmarkLocation;
    private MapController mapController;

    public void init(Bundle arguments , MapController mapController , MapSettings mapSettings, Activity activity) {
        this.arguments = arguments;
        this.mapSettings = mapSettings;
        this.activity = activity;
        this.mapController = mapController;

    }

    /**
     * Replaces the Activity used to build alert dialogs.
     */
    public void onAttach(Activity activity){
        this.activity = activity;
    }

	/**
	 * Corners must be set before getMapCenter runs, since the corner midpoint is one of its
	 * fallbacks. The status is checked before any fix has arrived here.
	 */
	public void loadMap() {
        setMapCorners();
	    mapSettings.setInitialMapCenter(getMapCenter());

        locationStatus = checkMyCurrentLocationStatus();
	}

    public void mapLoaded(){
    }

	public void resumeMap() {
	    setupLocationUpdates();
	}

    /**
     * The null check lets a pause happen before injection has filled lm.
     */
    public void pauseMap(){
        if (lm != null) {
            lm.removeUpdates(this);
            if (displayGpsInfo) {
                debugPlugin.setRequestedLocationUpdates(false);
            }
        }
    }

    /**
     * If GPS is off, the alert is shown right away and the notified flag is set, so the first fix
     * does not show it a second time.
     */
    private void setupLocationUpdates() {
        lm.requestLocationUpdates(this);
        if (displayGpsInfo) {
            debugPlugin.setRequestedLocationUpdates(true);
        }

        if(!lm.gpsEnabled()) {
            locationStatus = LOCATION_SVC_NOT_ENABLED;
            showLocationUnknownAlert();
            haveNotifiedLocationStatus = true;
        }
    }


    /**
     * Only the first fix after a (0,0) fallback recenters the camera. The recomputed status is
     * usually LOCATION_VALID, so the alert shows only if GPS has been switched off.
     */
    @Override
    public void onLocationChanged(Location location) {
        currLocation = location;

        if (waitForLocationUpdate) {
            setCenter(new LatLngPair(location.getLatitude(), location.getLongitude()));
            waitForLocationUpdate = false;
            locationStatus = checkMyCurrentLocationStatus();
            if(!haveNotifiedLocationStatus) {
                showLocationUnknownAlert();
                haveNotifiedLocationStatus = true;
            }
        }
        if (displayGpsInfo) {
            debugPlugin.updateGpsInfoDisplay(location);
        }
    }

    @Override
    public void onLocationSourceUnavailable() {
        //do nothing
    }

    /**
     * Tries each source in turn: landmark, then the initialmapcenter argument, then the corner
     * midpoint, then the last GPS or network fix, then the manager's last location. If all fail,
     * it falls back to (0,0) and sets waitForLocationUpdate.
     */
    protected LatLngPair getMapCenter() {
        Log.d(TAG, "getMapCenter");
        LatLngPair center = null;

        // Center on the landmark location if one was set
        if(landmarkLocation != null){
            center = new LatLngPair(landmarkLocation.getLatitude(), landmarkLocation.getLongitude());
        }

        // Look for a center setting from the IEP
        if (center == null && arguments.getString("initialmapcenter") != null) {
            // "40.5,-73.9" gives (40.5, -73.9). A value with no comma gives one element and is
            // skipped, and unparsable numbers are logged and skipped.
            String[] centerCoordinates = arguments.getString("initialmapcenter").split(",");
            try{
                if(centerCoordinates.length > 1 && centerCoordinates[0] != null && centerCoordinates[1] != null){
                    center = new LatLngPair(Double.parseDouble(centerCoordinates[0]), Double.parseDouble(centerCoordinates[1]) );
                }
            } catch (NumberFormatException e ){
                e.printStackTrace();
            }
        }

        // Center on corner points if they were supplied
        if (center == null && cornerNE != null && cornerSW != null) {
            // For example, NE latitude 41 and SW latitude 39 give a center latitude of 40.
            double latitude = (cornerNE.latitude + cornerSW.latitude) / 2;  
            double longitude = (cornerNE.longitude + cornerSW.longitude) / 2;
            center = new LatLngPair(latitude, longitude);
        }
        
        // Fall back to the last known GPS or network fix
        if (center == null && (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null 
        		|| lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)) {
        	
        	// A GPS fix is preferred over a network fix.
        	Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	if(loc == null) {
        		loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	}
            
        	double currLat = 0f;
        	double currLng = 0f;
        	if(loc != null) {
        		currLat = loc.getLatitude();
        		currLng = loc.getLongitude();
        	}

        	center = new LatLngPair(currLat, currLng);
        }

        // Finally, try centering on last received location
        if (center == null) {
            // get latest location from location manager
            Location loc = lm.getLastLocation();
            // if location not null, is not (0,0)
            if (loc == null || (loc.getLatitude() == 0 && loc.getLongitude() == 0)){
                // there is no pre-set location; set center to (0,0) until receive update
                waitForLocationUpdate = true;
                Log.e(TAG, "No value set for center. Centering on 0,0");
                center = new LatLngPair(0, 0);
            }
            else {                
                center = new LatLngPair(loc.getLatitude(), loc.getLongitude());
            }
        }

        return center;
    }

    /**
     * A center plus span takes priority over explicit corners. The doubles centerLat, centerLon
     * and span override the string center keys.
     */
    private void setMapCorners() {
        double cornerNELat = 0, cornerNELon = 0, cornerSWLat = 0, cornerSWLon = 0;
        // Parsing stops at the first missing or bad value, so the values parsed before it are kept
        // and the rest stay 0.
        try {
            cornerNELon = Double.valueOf(arguments.getString("nelon"));
            cornerNELat = Double.valueOf(arguments.getString("nelat"));
            cornerSWLat = Double.valueOf(arguments.getString("swlat"));
            cornerSWLon = Double.valueOf(arguments.getString("swlon"));
        }
        catch (NumberFormatException | NullPointerException e) {
        }
        Log.d(TAG, "cornerNELon is " + cornerNELon);

        double mapCenterLat = 0, mapCenterLon = 0, latSpread = 0, lonSpread = 0;
        try {
            mapCenterLat = Double.valueOf(arguments.getString("mapcenterlat"));
            mapCenterLon = Double.valueOf(arguments.getString("mapcenterlon"));
            // A single spansetting value is used for both the latitude and longitude spread.
            latSpread = Double.valueOf(arguments.getString("spansetting"));
            lonSpread = Double.valueOf(arguments.getString("spansetting"));
        }
        catch (NumberFormatException | NullPointerException e) {
        }
        // The GPS map button passes its centre and span as doubles under these names.
        if (arguments.containsKey("centerLat")) {
            mapCenterLat = arguments.getDouble("centerLat");
            mapCenterLon = arguments.getDouble("centerLon");
            latSpread = lonSpread = arguments.getDouble("span");
        }
        // A center at exactly 0 latitude or longitude counts as unset. With center 40 and span 2,
        // NE latitude becomes 41 and SW becomes 39.
        if (mapCenterLat != 0 && mapCenterLon != 0) {
            cornerNELat = mapCenterLat + latSpread/2;
            cornerNELon = mapCenterLon + lonSpread/2;
            cornerSWLat = mapCenterLat - latSpread/2;
            cornerSWLon = mapCenterLon - lonSpread/2;
            cornerNE = new LatLngPair(cornerNELat, cornerNELon);
            cornerSW = new LatLngPair(cornerSWLat, cornerSWLon);
        }
        else if (cornerNELat != 0 && cornerSWLat != 0) {
            cornerNE = new LatLngPair(cornerNELat, cornerNELon);
            cornerSW = new LatLngPair(cornerSWLat, cornerSWLon);
        }
    }

    /**
     * Requires that setMapCorners has set both corners; otherwise dereferencing them throws
     * NullPointerException.
     */
    public MapBounds getMapCorners() {
        MapBounds bounds = new MapBounds(cornerNE.latitude, cornerSW.latitude, cornerNE.longitude, cornerSW.longitude);
        return bounds;
    }

    public void setCenter(LatLngPair center) {
    	Log.d(TAG, "move camera to center");
        mapController.moveCamera(center.latitude, center.longitude);
    }

    /**
     * A disabled location service is reported before a missing fix, so it takes precedence.
     */
    private int checkMyCurrentLocationStatus() {
        // is location service turned on?
        if (!lm.gpsEnabled())
            return LOCATION_SVC_NOT_ENABLED;

        // if we don't have a current location and the location service is turned on
        if (currLocation == null)
            return LOCATION_UNKNOWN;

        return LOCATION_VALID;
    }

    /**
     * Shows a dialog only for the two non-valid statuses. It needs a live Activity, since the
     * dialog is built from it.
     */
    public void showLocationUnknownAlert() {
        if (locationStatus == LOCATION_UNKNOWN || locationStatus == LOCATION_SVC_NOT_ENABLED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.location_unavailable);
            builder.setMessage(R.string.location_unavailable_message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    public Location getCurrentLocation() {
        return currLocation;
    }
    
    public Location getLastLocation() {
        return lm.getLastLocation();
    }

    /**
     * For tours, challenges or a set landmark, the camera is not re-centered here, and only a
     * landmark causes a zoom change. Any other map moves to the stored initial center at the
     * actual initial zoom.
     */
    public void zoomToActualInitialZoom() {
    	if(mapSettings.isTour() || MapSettings.isChallenge() || landmarkLocation != null){
    		// Tours and challenges without a landmark keep the current camera
    		if (landmarkLocation != null) {
    			mapController.moveCamera(mapSettings.getActualInitialZoom());
    		}
    	} 
    	else {
    		Log.d(TAG, "zoom to actual initial zoom");
            mapController.moveCamera(mapSettings.getInitialMapCenter().latitude, mapSettings.getInitialMapCenter().longitude, mapSettings.getActualInitialZoom());
    	}
        
        // When the usemapanimations setting is on (the default is true), the camera is reset to
        // bearing 0 at its current center and zoom. Half a second later, a rotation to bearing 0
        // is animated.
        if(SettingsManager.getBooleanSetting("usemapanimations", true)){

            LatLngPair center = mapController.getMapCenter();
            float zoom = mapController.getMapZoomLevel();
            float bearing = 0F;
            mapController.moveCamera(center.latitude, center.longitude, zoom, bearing);
            
            // The no-argument Handler binds to the calling thread's Looper, so this method must
            // run on a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	float bearing = 0F;
                    mapController.animateRotate(bearing);
                }
            }, 500);
        }  
    }

    /**
     * The tiled flag wins. Otherwise 1 is chosen unless satellite is the default or the is_pbn
     * resource is true, both of which give 4.
     */
    public void setMapType() {
        if (mapSettings.isTiledMap()) {
            mapController.setMapType(0);
        }
        else if(!mapSettings.getSatelliteModeIsDefault() && !LibraryApplication.context.getResources().getBoolean(R.bool.is_pbn)) {
            mapController.setMapType(1);
        }
        else {
            mapController.setMapType(4);
        }
    }

    /**
     * The display_gps_info resource sets the default, and a non-blank displaygpsinfo argument
     * overrides it; any text other than "true" (in any case) turns it off.
     */
    private void setupDiagDashboard(View parent) {
        displayGpsInfo = LibraryApplication.context.getResources().getBoolean(R.bool.display_gps_info);
        String displayGpsInfoString = arguments.getString("displaygpsinfo");
        if (displayGpsInfoString != null && displayGpsInfoString.trim().length() > 0) {
            displayGpsInfo = Boolean.parseBoolean(displayGpsInfoString);
        }
        
        if (displayGpsInfo) {
            debugPlugin.init(this, activity, parent);
            debugPlugin.displayDashboard();
        }
    }

    /**
     * Controls whether location updates are forwarded to the debug plugin and whether it is told
     * about update requests.
     */
    public void setDisplayGpsInfo(boolean displayGpsInfo) {
    	this.displayGpsInfo  = displayGpsInfo;
    }
    
    public Bundle getArguments(){
        return arguments;
    }
    
    public MapSettings getMapSettings(){
    	return mapSettings;
    }

	public void setWaitForLocationUpdate(boolean shouldWait) {
		this.waitForLocationUpdate = shouldWait;
	}
	
	public Activity getActivity(){
		return this.activity;
	}
	
	public MapController getMapController(){
		return this.mapController;
	}

	/**
	 * Must be set before loadMap to affect the initial center, and it also changes how
	 * zoomToActualInitialZoom behaves.
	 */
	public void setLandmarkLocation(AmpLocation al) {
		this.landmarkLocation  = al;		
	}
	
	public AmpLocationManager getLocationManager(){
	    return lm;
	}
}
