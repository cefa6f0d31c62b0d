/*
 * Shows one tiled map: it builds a TileFactory for the intent's map id, then either scans the
 * installed tiles or, if the connection mode allows, downloads them. finishedProcessingMap then
 * configures the TiledScrollView for each zoom. A trash button deletes the unpacked folder and the
 * zip, finishing the activity when the folder existed. The sponsor bar pauses and resumes with the
 * activity's lifecycle.
 */
package com.zenvevia.amp.lib.map.tiled;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;

import java.io.File;

public class TileMapActivity extends AMPActivity implements TileFactory.ProcessMapDelegate {

	TileFactory tileFactory;
	
	TileFactory.TileMapInfo tileInfo;
	
	TiledScrollView tiledScrollView;

	private int mapId;
	
	private final String TAG = "TileMapActivity";
	
	/**
	 * Appended to the map folder path for each zoom; it lines up with the flat zoom-x-y naming
	 * that processMap parses.
	 */
	private final String FILE_PATTERN = "%zoom%-%row%-%col%.jpg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getIntent().getStringExtra("Name"));
		setContentView(R.layout.tiled_map);
		tiledScrollView = (TiledScrollView) findViewById(R.id.tiled_view);
		
		mapId = getIntent().getIntExtra("Id", 0);

		// Passing "" makes the factory look up the map URL in the database.
		tileFactory = new TileFactory(this, this, mapId, "");
		
		setupTrashCan();
		
		setupMap();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sponsorService.pauseSponsorBar();
	}
	@Override
	protected void onResume() {
		super.onResume();
		sponsorService.checkSponsorBarAndShow(
				findViewById(R.id.sponsor_bar), this, getIntent().getIntExtra(
						"Id", 0));
	}
	
	private void setupTrashCan() {
		Button trashButton = (Button) findViewById(R.id.trashcan);
		trashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteMap();
			}
		});
	}
	
	void deleteMap() {
		deleteTileMap(mapId);
	}
	
   /** 
    * coded specifically to be able to delete a tilemap without actually 
    * knowing its url  
    * 
    * it doesn't have all the attributes filled when created, decided universally was acceptable 
    *  */
   void deleteTileMap(int mapItemId) {
      // Replaces the field with a factory that has no delegate; the paths come from the mapId
      // field.
      tileFactory = new TileFactory(this, mapId);
      String mpath = tileFactory.getMapsFolderPath();
      String zpath = tileFactory.getZipFilePath();
      if(mpath != null){
         File mappath = new File(mpath);
         if(mappath.exists() && mappath.isDirectory() == true){
        	 deleteDirectory(mappath);         
         }  
      }
      if(zpath != null){
         File zippath = new File(zpath);
         if(zippath != null){
        	 zippath.delete();
         }
      }
   }
   
   private void deleteDirectory(File directory){
	   // Children are removed first because File.delete fails on a non-empty directory.
	   File[] items = directory.listFiles();
	   for(File f:items){
		   if(f.isDirectory()){
			   deleteDirectory(f);
			   f.delete();
		   } else{
			   f.delete();
		   }
	   }
	   directory.delete();
	   this.finish();
	   return;
   }
   
	
	private void setupMap() {
		boolean installed = tileFactory.isMapInstalled();
		if(installed) {
			TileFactory.ProcessMapTask task = tileFactory.createNewProcessMapTask();
			task.execute();
		} else {
			// If the connection mode forbids downloading, an alert is shown and nothing loads.
			boolean allow = Factory.getConnectionMode().isOperationAllowedAndShowAlert(this, "Map downloading");
			if(allow) {
				TileFactory.DownloadMapTask task = tileFactory.createNewDownloadMapTask();
				task.execute();
			}
		}
	}
	
	@Override
	public void finishedProcessingMap(TileFactory.TileMapInfo result) {
		// Registers one configuration per zoom, using the pixel size ZoomInfo computed for that
		// zoom.
		for(int i = result.getMinZoom(); i <= result.getMaxZoom(); i++) {
			TileFactory.ZoomInfo info = result.getZoomLevels().get(Integer.valueOf(i));
			tiledScrollView.addConfigurationSet(i, new ConfigurationSet(result.getMapName() + FILE_PATTERN, info.getMapWidth(), info.getMapHeight()));
		}
		// Integer division: zoom levels 2 to 5 start at zoom 3.
		int midZoom = (result.getMinZoom() + result.getMaxZoom())/2;
		tiledScrollView.setZoom(midZoom);
		tiledScrollView.invalidate();
	}
	@Inject SponsorService sponsorService;
	

	
}
