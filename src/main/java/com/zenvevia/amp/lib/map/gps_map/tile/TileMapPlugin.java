/*
 * Shows a tiled map read from PNG files in app storage and keeps the camera inside the map and its
 * zoom range. loadMap creates a TileFactory when the settings give a map path. mapLoaded turns off
 * tilt and then processes the installed map or starts a download. finishedProcessingMap, the
 * TileFactory callback, copies the tile zoom range into the settings, stores tileInfo, zooms to
 * the initial level, registers the camera check and installs the tile layer. That layer's listener
 * turns tile coordinates into file paths. Calls must go init, loadMap, mapLoaded, because tiles
 * and bounds checks start only once processing has finished.
 */
package com.zenvevia.amp.lib.map.gps_map.tile;

import android.app.Activity;
import android.graphics.Point;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.DirectionsService;
import com.zenvevia.amp.lib.map.gps_map.MapPlugin;
import com.zenvevia.amp.lib.map.gps_map.MapSettings;
import com.zenvevia.amp.lib.map.gps_map.MapStateDelegate;
import com.zenvevia.amp.lib.map.gps_map.MarkerInfoMap;
import com.zenvevia.amp.lib.map.gps_map.controller.MapController;
import com.zenvevia.amp.lib.map.gps_map.directions.ChallengesDirectionsPlugin;
import com.zenvevia.amp.lib.map.gps_map.model.LatLngPair;
import com.zenvevia.amp.lib.map.gps_map.model.MapBounds;
import com.zenvevia.amp.lib.map.gps_map.model.MapMarker;
import com.zenvevia.amp.lib.map.gps_map.model.MapTileLayer;
import com.zenvevia.amp.lib.map.tiled.TileFactory;

public class TileMapPlugin extends ChallengesDirectionsPlugin implements TileFactory.ProcessMapDelegate, MapPlugin, DirectionsService.DirectionsDelegate
{
	/**
	 * The camera centre is classified on each axis separately against the buffered bounds in
	 * checkBounds.
	 */
	private enum LatBounds
	{
		BELOW_BOUNDS,
		ABOVE_BOUNDS, 
		IN_BOUNDS
	}
	
	private enum LngBounds
	{
		BELOW_BOUNDS,
		ABOVE_BOUNDS,
		IN_BOUNDS
	}
	/**
	 * Fetched from the delegate on the first bound query and cached. Later changes to the corners
	 * are not picked up.
	 */
	private MapBounds mapBounds;
	private MapSettings mapSettings;
	private MapController mapController;
	private MapTileLayer tileOverlay;
	private MapStateDelegate mapStateDelegate;
	private final String TAG = "TileMapPlugin";

	private int mapId;
	/**
	 * Created once in init and reused by every tile layer installed by setupTileOverlays.
	 */
	private MapController.TileListener tileListener;
	TileFactory tileFactory;
	/**
	 * Null until finishedProcessingMap. inTileBounds reads it for every tile.
	 */
	TileFactory.TileMapInfo tileInfo;


	/////////////////////////////////////
	//			Lifecycle stuff
	/////////////////////////////////////
	public void init(MapController mapController, int mapId, MapStateDelegate mapStateDelegate, Activity activity, MapSettings mapSettings)
	{
		super.init(activity);

		this.mapController = mapController;
		this.mapId = mapId;
		this.mapStateDelegate = mapStateDelegate;
		this.mapSettings= mapSettings;

		tileListener = initTileListener();
	}


	@Override
	public void loadMap()
	{
		String mapPath = mapSettings.getMapPath();
		if (null != mapPath)
		{
			// This object is passed as the ProcessMapDelegate. A null path leaves tileFactory
			// null, so setupTiles returns at once.
			tileFactory = new TileFactory(getActivity(), this, mapId, mapPath);
		}
	}

	@Override
	public void mapLoaded()
	{
		mapController.setTiltEnabled(false);
		setupTiles();
	}

	@Override
	public void pauseMap()
	{
	}

	@Override
	public void resumeMap(){}

	@Override
	public void onDestroyView()
	{
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}
	
	@Override
	protected void setupDirectionsGroup()
	{
	}
	
	protected void setupPanBounds()
	{
		// Each camera movement runs checkBounds. finishedProcessingMap registers this listener.
		mapController.addMapCameraChangeListener(new MapController.MapCameraChangeListener()
		{
			@Override
			public void onCameraChange(double lat, double lng, float zoomLevel)
			{
				checkBounds(lat, lng, zoomLevel);
			}
		});
	}
	
	protected LatLngPair getNortheastBound()
	{
		if (null == mapBounds)
		{
			mapBounds = mapStateDelegate.getMapCorners();
		}
		return mapBounds.northeast;
	}
	
	protected LatLngPair getSouthwestBound()
	{
		if(null == mapBounds)
		{
			mapBounds = mapStateDelegate.getMapCorners();
		}
		return mapBounds.southwest;
	}
	
	protected void checkBounds(double curLatitude, double curLongitude, float curZoom)
	{
        Point dimensions = new Point();
        dimensions.x = LibraryApplication.getScreenWidth();
        dimensions.y = LibraryApplication.getScreenHeight();
       
		// The buffer is 10% of each screen dimension. For example, a 1080x1920 screen gives 108
		// and 192 pixels.
		int localBufferWidth = (int)(dimensions.x * 0.1);
		int localBufferHeight = (int)(dimensions.y * 0.1);
		
		LatLngPair curCenter = new LatLngPair(curLatitude, curLongitude);

		// The northeast corner is projected to the screen, moved right and up by the buffer, and
		// projected back. The allowed centre therefore extends past the map's edges by the buffer
		// at the current zoom. The southwest corner is moved left and down in the same way.
		Point northeastPoint = mapController.getCameraScreenLocationPoint(getNortheastBound());
		northeastPoint.x += localBufferWidth;
		northeastPoint.y -= localBufferHeight;
		LatLngPair northeastMostCenter = mapController.getCameraScreenLocation(northeastPoint);
		
		Point southwestPoint = mapController.getCameraScreenLocationPoint(getSouthwestBound());
		southwestPoint.x -= localBufferWidth;
		southwestPoint.y += localBufferHeight;
		LatLngPair southwestMostCenter = mapController.getCameraScreenLocation(southwestPoint);
		
		if(null != northeastMostCenter && null != southwestMostCenter)
		{
			// When the projected southwest lies north or east of the northeast, the position test
			// is not applied and only the zoom is clamped.
			boolean unreliableGpsBounds = southwestMostCenter.latitude> northeastMostCenter.latitude
									|| southwestMostCenter.longitude> northeastMostCenter.longitude;
			
			LatBounds latInBounds = LatBounds.IN_BOUNDS;
			if (curLatitude > northeastMostCenter.latitude)
			{
				latInBounds = LatBounds.ABOVE_BOUNDS;
			}
			else if (curLatitude < southwestMostCenter.latitude)
			{
				latInBounds = LatBounds.BELOW_BOUNDS;
			}
	
			LngBounds lngInBounds = LngBounds.IN_BOUNDS;
			if (curLongitude > northeastMostCenter.longitude)	
			{
				lngInBounds = LngBounds.ABOVE_BOUNDS;
			}
			else if (curLongitude < southwestMostCenter.longitude)
			{
				lngInBounds = LngBounds.BELOW_BOUNDS;
			}
			
			// In bounds, the camera moves only when the zoom is out of range. For example, with a
			// range of 12 to 18, zoom 10 moves the camera to 12 without changing its position.
			if ((latInBounds == LatBounds.IN_BOUNDS && lngInBounds == LngBounds.IN_BOUNDS) || unreliableGpsBounds)
			{
				int zoom;
				if (curZoom < this.mapSettings.getMinZoom() || curZoom > mapSettings.getMaxZoom())
				{
					if (curZoom < this.mapSettings.getMinZoom())
					{
						zoom = this.mapSettings.getMinZoom();
					}
					else
					{
						zoom = this.mapSettings.getMaxZoom();
					}
	
					mapController.moveCamera(zoom);
				}
			}
			else if (curZoom < mapSettings.getMinZoom() || curZoom > mapSettings.getMaxZoom())
			{
				int zoom;
				if (curZoom < this.mapSettings.getMinZoom())
				{
					zoom = this.mapSettings.getMinZoom();
				}
				else
				{
					zoom = this.mapSettings.getMaxZoom();
				}
				
				LatLngPair moveTo = getClosestEdge( curCenter, latInBounds, lngInBounds, northeastMostCenter, southwestMostCenter);
				
				mapController.moveCamera(moveTo.latitude, moveTo.longitude, zoom);
			}
			else
			{
				LatLngPair initialCenter = mapSettings.getInitialMapCenter();
				mapController.moveCamera(initialCenter.latitude, initialCenter.longitude);
			}
		}
	}
	
	private LatLngPair getClosestEdge(LatLngPair curCenter, LatBounds latInBounds, LngBounds lngInBounds, LatLngPair northeastMostCenter, LatLngPair southwestMostCenter)
	{
		// Each axis is clamped on its own, and an in-bounds axis keeps its value. For example, a
		// latitude above the northeast edge with an in-range longitude gives (northeast latitude,
		// current longitude).
		double newLat = curCenter.latitude;
		double newLng = curCenter.longitude;
		
		if (latInBounds == LatBounds.BELOW_BOUNDS)
		{
			newLat = southwestMostCenter.latitude; 
		}
		else if (latInBounds == LatBounds.ABOVE_BOUNDS)
		{
			newLat = northeastMostCenter.latitude;
		}
		
		if (lngInBounds == LngBounds.ABOVE_BOUNDS)
		{
			newLng = northeastMostCenter.longitude;
		}
		else if (lngInBounds == LngBounds.BELOW_BOUNDS)
		{
			newLng = southwestMostCenter.longitude;
		}
		
		LatLngPair returnVal = new LatLngPair(newLat, newLng);
		return returnVal;
	}
	
	public MapController.TileListener initTileListener()
	{
		return new MapController.TileListener()
		{
			@Override
			public String loadTileFilename(int x, int y, int z, boolean reversedYAxis)
			{
				String filename = null;
				if (reversedYAxis)
				{
					// Flips y within the 2^z rows. At z=3, y=2 becomes 8-2-1=5.
					int numTiles = 1 << z;
					y = numTiles - y - 1;
				}
				try
				{
					// Tiles outside the processed range, empty names and any thrown exception all
					// give null. This includes a null tileInfo, because its NullPointerException
					// is caught.
					if (!inTileBounds(x, y, z))
					{
						return filename;
					}
					filename = getFilename(z, x, y);
					if (null != filename && filename.trim().length() > 0)
					{
						return filename;
					}
				}
				catch (RuntimeException re)
				{
					re.printStackTrace();
				}
				catch (Error e)
				{
					e.printStackTrace();
				}
				return null;
			}
		};
	}

	protected void setupTileOverlays()
	{
		// Removes the old layer first so only one tile layer is ever on the map.
		if(null != this.tileOverlay)
		{
			this.tileOverlay.remove();
			this.tileOverlay = null;
		}
		this.tileOverlay = mapController.setupTileLayer(this.tileListener);
	}

	
	protected int getMapId()
	{
		return mapId;
	}
	
	public static final int TILES_POSITION = 2;

	private boolean inTileBounds(int xTile, int yTile, int zoomLevel)
	{
		// The zoom must lie within the tile range, and then x and y must fall inside that level's
		// inclusive tile ranges.
		if (zoomLevel < tileInfo.getMinZoom() || zoomLevel > tileInfo.getMaxZoom())
		{
			return false;
		}
		final TileFactory.ZoomInfo levelData = tileInfo.getZoomLevels().get(zoomLevel);
		return xTile >= levelData.getMinXTile() && xTile <= levelData.getMaxXTile() && yTile >= levelData.getMinYTile() && yTile <= levelData.getMaxYTile();
	}
	
	private String getFilename(int zoomLevel, int xTile, int yTile)
	{
		String filename;
		if (null != tileFactory)
		{
			// The path is the files directory, then maps/<folder>/, then the zoom, x and y. For
			// z=14, x=8000, y=5000 this ends in 14/8000/5000.png when use_tile_folders is set and
			// 14-8000-5000.png otherwise.
			StringBuilder sb = new StringBuilder(LibraryApplication.context.getFilesDir().getAbsolutePath());
			sb.append("/maps/").append(tileFactory.getMapFolderName()).append("/");
			if (LibraryApplication.context.getResources().getBoolean(R.bool.use_tile_folders))
			{
		        sb.append(zoomLevel).append('/').append(xTile).append('/').append(yTile).append(".png");		
		            
				filename = sb.toString();
	
			}
			else {
		        sb.append(zoomLevel).append('-').append(xTile).append('-').append(yTile).append(".png");		
		            
				filename = sb.toString();
			}
		}
		else
		{
			// With no factory, the name is empty, and the tile listener turns that into null.
			filename = "";
		}
		
		return filename;
	}

	protected void setupTiles()
	{
		// tileFactory is null when the map path is null, and there is then nothing to set up. An installed
		// map is processed locally. Otherwise it is downloaded, but only if the connection mode
		// allows it.
		if (null == tileFactory)
		{
			return;
		}
		if(tileFactory.isMapInstalled())
		{
			Void[] args = { };
			TileFactory.ProcessMapTask task = tileFactory.createNewProcessMapTask();
			task.execute(args);
		}
		else
		{
			if(null != getActivity())
			{
				// The download task runs only when this check returns true. With no activity,
				// nothing starts.
				boolean canShowPopup = Factory.getConnectionMode().isOperationAllowedAndShowAlert(getActivity(), "Map downloading");
				
				if (canShowPopup)
				{
					Void[] args = { };
					TileFactory.DownloadMapTask task = tileFactory.createNewDownloadMapTask();
					task.execute(args);
				}
			}
		}
	}
	
	@Override
	public void finishedProcessingMap(TileFactory.TileMapInfo result)
	{
		// The tile zoom range replaces the settings' range before the initial zoom is worked out.
		// tileInfo is stored before setupTileOverlays so that the tile listener can check bounds.
		this.mapSettings.setMinZoom(result.getMinZoom());
		this.mapSettings.setMaxZoom(result.getMaxZoom());
		mapSettings.setupInitialZoom();
		this.tileInfo = result;
	
		mapSettings.setupInitialZoom();
		mapStateDelegate.zoomToActualInitialZoom();

		
		// The camera check is registered before the tile layer is installed, once processing has
		// given a zoom range.
		setupPanBounds();
		setupTileOverlays();
	}
	
	@Override
	public MapController getMapController()
	{
		return mapController;
	}

	@Override
	public void onLowMemory(){}


	@Override
	public void finishedLoading()
	{
	}
	
	@Override
	public boolean infoWindowClicked(MapMarker marker, MarkerInfoMap.MarkerInfo markerInfo)
	{
		return false;
	}
	
	
}
