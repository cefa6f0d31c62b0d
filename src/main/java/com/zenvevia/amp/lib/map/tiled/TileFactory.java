/*
 * Prepares a tiled map for display: it works out where a map's zip and unpacked tiles live in app
 * storage, can download and unzip that zip, then scans the tile files into a TileMapInfo of zoom
 * levels and tile bounds. The constructor fixes every path from the map URL, which comes from the
 * caller or from the main database by map id. DownloadMapTask runs download, unzip, zip deletion
 * and scanning off the UI thread, while ProcessMapTask only scans an already unpacked folder. Both
 * show a progress dialog while they run and then pass a non-null result to the delegate on the UI
 * thread, or otherwise show an error dialog.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Assumptions:
 * a) the tiles are 256px X 256px
 * b) the first tile in each row goes from left to right, 0 to n, and that the first is x = 0
 * c) the first tile in each column goes from top to bottom 0 to n, and that first is y = 0
 */
public class TileFactory {
	
	private static final String TAG = "TileFactory";
	/**
	 * Key used by findMapUrl to read the map's URL properties from the database.
	 */
	private int mapId;
	private Context mCtx;
	/**
	 * Map archive location; its last '/' segment becomes zipFileName and so drives every derived
	 * path.
	 */
	private String mapUrl;
	/**
	 * Target folder for unzipping; the tiles are then looked for in the subfolder named after the
	 * zip.
	 */
	private final String PARENT_MAPS_PATH;
	private final String MAPS_FOLDER = "/maps/";
	
	private ProcessMapDelegate delegate;
	private String zipFileName;
	/**
	 * Example: for "a/b/park.zip" this is filesDir + "/maps/park/"; its existence is what
	 * isMapInstalled checks.
	 */
	private final String MAPS_FOLDER_PATH;
	/**
	 * Same file that save writes through openFileOutput, since that call writes into getFilesDir
	 * under zipFileName.
	 */
	private final String ZIP_FILE_PATH;
	
	/**
	 * Every tile is assumed to be this size; each zoom level's pixel size is computed from it.
	 */
	private final int TILE_WIDTH = 256;
	private final int TILE_HEIGHT = 256;
	
	/**
	 * Called on the UI thread, and only with a non-null result.
	 */
	public interface ProcessMapDelegate {
		public void finishedProcessingMap(TileMapInfo result);
	}
	
	/**
	 * Scans tiles that are already unpacked; it does no network access.
	 */
	public class ProcessMapTask extends AsyncTask<Void, Void, TileMapInfo> {
		
		ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(mCtx);
			dialog.setTitle("");
			dialog.setIndeterminate(true);
			dialog.setMessage("Preparing Map. . .");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected TileMapInfo doInBackground(Void... params) {
			TileMapInfo mapInfo = null;
			try {
				// The resource flag picks the layout: zoom/x/y.ext folders, or one flat folder of
				// zoom-x-y.ext files.
				if(mCtx.getResources().getBoolean(R.bool.use_tile_folders)) {
					mapInfo = processMapFolders();
				} else {
					mapInfo = processMap();
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mapInfo;
		}

		@Override
		protected void onPostExecute(TileMapInfo result) {
			super.onPostExecute(result);
			if(result != null) {
				// A factory built with the two-argument constructor has no delegate to notify.
				if(delegate != null) {
					delegate.finishedProcessingMap(result);
				}
			} else {
				showError();
			}
			// Dismissing can throw IllegalArgumentException when the dialog's window is no longer
			// attached, for example after the activity is destroyed; that case is ignored.
			try {
				dialog.dismiss();
			} catch(IllegalArgumentException e) {
			
			}
		}
	}
	
	/**
	 * Progress values are strings: a number is a byte count for the determinate bar, and any other
	 * text becomes the dialog title over an indeterminate bar.
	 */
	public class DownloadMapTask extends AsyncTask<Void, String, TileMapInfo> {
		
		Dialog dialog;
		ProgressBar progressBar;
		
		private void setupDialog() {
			dialog = new Dialog(mCtx);
			dialog.setContentView(R.layout.tile_download_dialog);
			dialog.setTitle(mCtx.getString(R.string.static_map_downloading_message));
			progressBar = (ProgressBar) dialog.findViewById(R.id.download_progress); 
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setupDialog();
			dialog.setCancelable(false);
			dialog.show();
		}
		
		/**
		 * Set from the response on the background thread before saving starts, then read on the UI
		 * thread as the progress bar's maximum.
		 */
		int contentLength;

		public void downloadZip() {
			boolean success = false;
			if(ConnectivityService.networkAvailable() && mapUrl != null) {
				// Only spaces are percent-encoded before the request is made.
				HttpAmpService httpService = new HttpAmpService(mapUrl.trim().replaceAll(" ", "%20"));
				
				try {
					httpService.sendRequestOnly(null, "application/json");
					contentLength = httpService.getContentLength();
					InputStream is = httpService.getResponseStream();
					success = save(is, zipFileName);
					if(!success) {
						Log.e(TAG, "Failed to save "+zipFileName);
					} else {
						success = true;
					}
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "no internet, can't download");
			}
			// The outcome is only logged; this method returns nothing to its caller.
			Log.d(TAG, "saved successfully?"+success);
		}

		/**
		 * Copies the stream in 1 KB chunks and publishes the running byte total after each chunk;
		 * returns false if copying or closing fails.
		 */
		public boolean save(InputStream iStream, String fileName) {
			FileOutputStream fOut = null;
			boolean saved = true;
			try {
				Log.d(TAG, "saving "+fileName);
				fOut = mCtx.openFileOutput(fileName, Context.MODE_PRIVATE);
				byte[] buf = new byte[1024];
				int len;
				int totalLen = 0;
				while ((len = iStream.read(buf)) > 0) {
					fOut.write(buf, 0, len);
					totalLen += len;
					// Example: chunks of 1024, 1024 and 500 bytes publish "1024", "2048" and
					// "2524".
					publishProgress(Integer.toString(totalLen));
				}
				fOut.flush();
			} catch (Exception e) {
				saved = false;
				Log.e(TAG, "unable to save:" + fileName);
				e.printStackTrace();
			} finally {
				try {
					fOut.close();
				} catch (IOException e) {
					saved = false;
					Log.e(TAG, "unable to save:" + fileName);
					e.printStackTrace();
				}
			}
			return saved;
		}
		
		@Override
		protected TileMapInfo doInBackground(Void... params) {
			// Order matters: the zip must be saved before it is unpacked, and it is deleted only
			// afterwards; the text updates switch the dialog to an indeterminate title.
			downloadZip();
			publishProgress("Decompressing. . .");
			decompressMap();
			deleteMapZip();
			publishProgress("Preparing Map. . .");
			
			TileMapInfo mapInfo = null;
			try {
				if(mCtx.getResources().getBoolean(R.bool.use_tile_folders)) {
					Log.d(TAG, "process folders");
					mapInfo = processMapFolders();
				} else {
					Log.d(TAG, "process no folders");
					mapInfo = processMap();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mapInfo;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Null, empty or blank updates are ignored.
			if(values != null && values[0] != null && values[0].trim().length() > 0) {
				int percentComplete = -1;
				try {
					// Text such as "Decompressing. . ." fails to parse, leaving -1 and choosing
					// the title branch.
					percentComplete = Integer.parseInt(values[0]);
				} catch (NumberFormatException e) {
					Log.e(TAG, "Not a number:" + values[0]);
				}
				if (percentComplete > -1) {
					progressBar.setIndeterminate(false);
					progressBar.setMax(contentLength);
					progressBar.setProgress(percentComplete);
					dialog.setTitle(mCtx.getString(R.string.static_map_downloading_message));
				} else {
					progressBar.setIndeterminate(true);
					dialog.setTitle(values[0]);
				}
			}
		}

		@Override
		protected void onPostExecute(TileMapInfo result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
			} catch(IllegalArgumentException e) {
				
			}
			if (result != null && delegate != null) {
				delegate.finishedProcessingMap(result);
			} else {
				showError();
			}
		}
	}
	
	/**
	 * Builds a factory with no delegate whose URL always comes from the database; useful when only
	 * the derived paths are needed.
	 */
	public TileFactory(Context mCtx, int mapId) {
		this(mCtx, null, mapId, null);
	}
	
	public TileFactory(Context mCtx, ProcessMapDelegate delegate, int mapId, String mapPath) {
		this.mCtx = mCtx;
		this.mapId = mapId;
		this.delegate = delegate;
		
		// A null, empty or blank mapPath falls back to the database lookup.
		if(mapPath != null && mapPath.trim().length() > 0) {
			this.mapUrl = mapPath;
		} else {
			this.mapUrl = findMapUrl();
		}
		Log.d(TAG, "mapUrl:"+mapUrl);
		// Example: "a/b/park.zip" gives zipFileName "park.zip", MAPS_FOLDER_PATH filesDir +
		// "/maps/park/" and ZIP_FILE_PATH filesDir + "/park.zip".
		String[] urlPieces = this.mapUrl.split("/");
		PARENT_MAPS_PATH = mCtx.getFilesDir() + MAPS_FOLDER;
		zipFileName = urlPieces[urlPieces.length-1];
		Log.d(TAG, "zipFileName:"+zipFileName);
		// The folder name is the text before the first dot, so "park.v2.zip" maps to "park"; a
		// name without a dot makes substring throw.
		MAPS_FOLDER_PATH = mCtx.getFilesDir() + MAPS_FOLDER +zipFileName.substring(0, zipFileName.indexOf(".")) + "/";
		ZIP_FILE_PATH = mCtx.getFilesDir() + "/" +zipFileName;
	}
	
	public String getMapFolderName() {
		return zipFileName.substring(0, zipFileName.indexOf("."));
	}
	
	/**
	 * Only the folder's existence is checked, not its contents.
	 */
	public boolean isMapInstalled() {
		File file = new File(MAPS_FOLDER_PATH);
		return file.exists();
	}
	
	/**
	 * Parses flat names of the form zoom-x-y.ext, e.g. "3-5-2.jpg" gives zoom 3, x 5, y 2; only
	 * NumberFormatException is caught per file, and other failures end the scan with an exception.
	 */
	private TileMapInfo processMap() throws Exception {
		File file = new File(MAPS_FOLDER_PATH);
		File[] tiles = file.listFiles();
		TileMapInfo info = new TileMapInfo(MAPS_FOLDER_PATH);
		for (File tile : tiles) {
			String tileName = tile.getName();
			String[] tileVals = tileName.substring(0, tileName.indexOf(".")).split("-");
			try {
				int zoom = Integer.parseInt(tileVals[0]);
				int x = Integer.parseInt(tileVals[1]);
				int y = Integer.parseInt(tileVals[2]);
				if (info.getZoomLevels() == null) {
					info.setZoomLevels(new HashMap<Integer, ZoomInfo>());
				}
				ZoomInfo zoomLevel = info.getZoomLevels().get(zoom);
				if (zoomLevel == null) {
					// A new zoom level starts at one tile's size, so a level holding only tile 0,0
					// stays 256 by 256.
					zoomLevel = new ZoomInfo(zoom, TILE_WIDTH, TILE_HEIGHT, 
												false);
					info.addZoomLevel(zoomLevel);
				}
				zoomLevel.addTile(x, y, TILE_WIDTH, TILE_HEIGHT);
			} catch (NumberFormatException e) {
				Log.e(TAG, "process files, numberFormatException:", e);
			}
		}
		return info;

	}

	/**
	 * Reads the zoom/x/y layout, e.g. "4/7/3.png" gives zoom 4, x 7, y 3; a bad number aborts the
	 * rest of that zoom folder but keeps tiles already added.
	 */
	private TileMapInfo processMapFolders() throws Exception {
		File file = new File(MAPS_FOLDER_PATH);
		File[] zoomFolders = file.listFiles();
		TileMapInfo info = new TileMapInfo(MAPS_FOLDER_PATH);
		//traverse the directories
		for (File z : zoomFolders) {
			try {
				String zoomName = z.getName();
					int zoom = Integer.parseInt(zoomName);
					if (info.getZoomLevels() == null) {
						info.setZoomLevels(new HashMap<Integer, ZoomInfo>());
					}
					ZoomInfo zoomLevel = info.getZoomLevels().get(zoom);
					if (zoomLevel == null) {
						zoomLevel = new ZoomInfo(zoom, TILE_WIDTH, TILE_HEIGHT, false);
						info.addZoomLevel(zoomLevel);
					}
					//get the x folders
					File[] xFolders = z.listFiles();
					if(xFolders != null && xFolders.length != 0) {
						//inside each x folder, there should be a y file
						for (File x : xFolders) {
							File[] yFiles = x.listFiles();
							if(yFiles != null && yFiles.length != 0) {
								for(File y : yFiles) {
									int xVal = Integer.parseInt(x.getName());
									int yVal = Integer.parseInt(y.getName().substring(0, y.getName().indexOf(".")));
									zoomLevel.addTile(xVal, yVal, TILE_WIDTH, TILE_HEIGHT);
								}
							}
						}
					}
			} catch (NumberFormatException e) {
				Log.e(TAG, "process folders, numberFormatException:", e);
			}
		}
		return info;
	}

	/**
	 * Prefers the "MapPath" property and falls back to "MapUrl", which may also be null; the lock
	 * is released in finally even if a read throws.
	 */
	private String findMapUrl() {
		DatabaseService database = DatabaseManager.getMainDatabase();
		try {
			database.lock();
			String mapUrl = database.getItemExtraProperty(mapId, "MapPath");
			if(mapUrl == null) {
				return database.getItemExtraProperty(mapId, "MapUrl");
			} else {
				return mapUrl;
			}
		} finally {
			database.unlock();
		}
	}

	/**
	 * Unpacks into the parent maps folder rather than into MAPS_FOLDER_PATH itself.
	 */
	private void decompressMap() {
		Decompress d = new Decompress(ZIP_FILE_PATH, PARENT_MAPS_PATH);
		d.unzip();
	}

	private void deleteMapZip() {
		File f = new File(ZIP_FILE_PATH);
		f.delete();
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public String getMapUrl() {
		return mapUrl;
	}

	public Context getmCtx() {
		return mCtx;
	}

	public int getMapId() {
		return mapId;
	}

	public String getParentMapsPath() {
		return PARENT_MAPS_PATH;
	}

	public String getMapsFolderPath() {
		return MAPS_FOLDER_PATH;
	}
	
	public String getZipFilePath() {
		return ZIP_FILE_PATH;
	}

	/**
	 * Runs from onPostExecute, so it builds the dialog on the UI thread with the factory's
	 * context.
	 */
	private void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		builder.setTitle("Error");
		builder.setMessage("There was an error processing your map.");
		builder.setNeutralButton(mCtx.getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	public ProcessMapTask createNewProcessMapTask() {
		return new ProcessMapTask();
	}
	
	public DownloadMapTask createNewDownloadMapTask() {
		return new DownloadMapTask();
	}
	
	/**
	 * Pixel size and tile index bounds of one zoom level; addTile widens them as tiles are found.
	 */
	public static class ZoomInfo {
		@Override
		public String toString() {
			return "ZoomInfo [zoomLevel=" + zoomLevel + ", mapWidth="
					+ mapWidth + ", mapHeight=" + mapHeight + ", maxXTile="
					+ maxXTile + ", maxYTile=" + maxYTile + ", minXTile="
					+ minXTile + ", minYTile=" + minYTile + ", invertY="
					+ invertY + "]";
		}
		private boolean invertY;
		
		private int zoomLevel;
		private int mapWidth;
		private int mapHeight;
		
		private int maxXTile;
		private int maxYTile;
		/**
		 * The minimums start at MAX_VALUE so the first tile sets them; the maximums start at 0, so
		 * they never drop below 0.
		 */
		private int minXTile = Integer.MAX_VALUE;
		private int minYTile = Integer.MAX_VALUE;
		
		public ZoomInfo(int zoomLevel, int mapWidth, int mapHeight, boolean invertY) {
			this.zoomLevel = zoomLevel;
			this.mapWidth = mapWidth;
			this.mapHeight = mapHeight;
			maxXTile = 0;
			maxYTile = 0;
			setInvertY(invertY);
		}
		public ZoomInfo(int zoomLevel, int mapWidth, int mapHeight) {
			this(zoomLevel, mapWidth, mapHeight, false);
		}
		public int getZoomLevel() {
			return zoomLevel;
		}
		public void setZoomLevel(int zoomLevel) {
			this.zoomLevel = zoomLevel;
		}
		public int getMapWidth() {
			return mapWidth;
		}
		public void setMapWidth(int mapWidth) {
			this.mapWidth = mapWidth;
		}
		public int getMapHeight() {
			return mapHeight;
		}
		
		/**
		 * Width becomes (maxX + 1) * tileWidth, so tiles x = 0 to 3 at 256 px give 1024; an x of 0
		 * never exceeds the initial maximum, so the width from the constructor is kept.
		 */
		public void addTile(int x, int y, int tileWidth, int tileHeight) {
			//tile indices are zero-based
			if(x > maxXTile) {
				mapWidth = (x+1) * tileWidth;
				maxXTile = x;
			}
			if(y > maxYTile) {
				mapHeight = (y+1) * tileHeight;
				maxYTile = y;
			}
			if(x < minXTile) {
				minXTile = x;
			}
			if(y < minYTile) {
				minYTile = y;
			}
		}
		
		public void setMapHeight(int mapHeight) {
			this.mapHeight = mapHeight;
		}
		/**
		 * Changes the size directly, without touching the tile bounds.
		 */
		public void addWidth(int widthToAdd) {
			mapWidth += widthToAdd;
		}
		
		public void addHeight(int heightToAdd) {
			mapHeight += heightToAdd;
		}
		public void setInvertY(boolean invertY) {
			this.invertY = invertY;
		}
		public boolean isInvertY() {
			return invertY;
		}
		
		public int getMaxXTile() {
			return maxXTile;
		}
		
		public int getMaxYTile() {
			return maxYTile;
		}
		
		public int getMinXTile() {
			return minXTile;
		}
		
		public int getMinYTile() {
			return minYTile;
		}
	}
	
	/**
	 * mapName holds the tiles folder path, which the activity uses as a file prefix; minZoom stays
	 * MAX_VALUE and maxZoom stays 0 until a level is added.
	 */
	public static class TileMapInfo {
		@Override
		public String toString() {
			return "TileMapInfo [mapName=" + mapName + ", minZoom=" + minZoom
					+ ", maxZoom=" + maxZoom + "]";
		}
		private Map<Integer, ZoomInfo> zoomLevels;
		private int minZoom = Integer.MAX_VALUE;
		private int maxZoom;
		private String mapName;
		
		public Map<Integer, ZoomInfo> getZoomLevels() {
			return zoomLevels;
		}
		public void setZoomLevels(Map<Integer, ZoomInfo> zoomLevels) {
			this.zoomLevels = zoomLevels;
		}
		/**
		 * Adding a level whose zoom is already present replaces the earlier entry while still
		 * updating the min and max.
		 */
		public void addZoomLevel(ZoomInfo info) {
			if(zoomLevels == null) {
				zoomLevels = new HashMap<Integer, TileFactory.ZoomInfo>();
			}
			zoomLevels.put(info.getZoomLevel(), info);
			if(info.getZoomLevel() < minZoom) {
				minZoom = info.getZoomLevel();
			} 
			if(info.getZoomLevel() > maxZoom) {
				maxZoom = info.getZoomLevel();
			}
		}
		
		public TileMapInfo(String mapName) {
			setMapName(mapName);
		}
		public void setMapName(String mapName) {
			this.mapName = mapName;
		}
		public String getMapName() {
			return mapName;
		}
		
		public void setMinZoom(int minZoom) {
			this.minZoom = minZoom;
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
	}
}
