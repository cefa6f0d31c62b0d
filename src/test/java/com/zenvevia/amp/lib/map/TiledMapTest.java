/*
 * Follows a tiled map item through its life. On the first opening the zip is fetched from the test
 * server, unpacked into a folder named after it, and the zip is removed. A second opening reuses
 * that folder without a new request. The trash can button then deletes the folder and closes the
 * screen. Each check waits on zoom level 2's configuration set, which ties it to the moment the
 * tiles are ready.
 */
package com.zenvevia.amp.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;
import com.zenvevia.amp.lib.map.tiled.TiledScrollView;

import org.junit.Test;

import java.io.File;

public class TiledMapTest extends MapsTestCase {

	@Test
	public void tileZipIsDownloadedOnceUnzippedShownAndDeleted() throws Exception {
		item(80, "Cave Map", "Map", "", 2, 80, "/1/2/");
		iep(80, "MapType", "Tiled");
		iep(80, "MapUrl", server.getBaseUrl() + "maps/cave.zip");
		launch(startApp());

		Intent intent = Factory.getNavigationManager().getIntentForItemId(80);
		assertEquals(TileMapActivity.class.getName(), intent.getComponent().getClassName());
		TileMapActivity first = launch(intent);
		final TiledScrollView view = (TiledScrollView) first.findViewById(R.id.tiled_view);
		waitFor(() -> view.getConfigurationSet(2) != null);
		// zooms 1 to 3: the middle one shows, 4 x 4 tiles of 256 px read from the unzipped folder
		assertEquals(2, view.getZoom());
		// Four tiles of 256 px across give the 1024 px width.
		assertEquals(1024, view.getConfigurationSet(2).getWidth());
		File tile = new File(view.getConfigurationSet(2).getTileFile(2, 3, 1));
		// Decoding a real tile shows that the files were actually unpacked, not only listed.
		assertNotNull(BitmapFactory.decodeFile(tile.getPath()));
		File folder = tile.getParentFile();
		assertEquals("cave", folder.getName());
		assertFalse(new File(first.getFilesDir(), "cave.zip").exists());

		// a second opening uses the installed map
		TileMapActivity second = launch(intent);
		final TiledScrollView again = (TiledScrollView) second.findViewById(R.id.tiled_view);
		waitFor(() -> again.getConfigurationSet(2) != null);
		// Across both openings the request log holds one GET for the zip, so the second opening
		// read the installed folder.
		assertEquals(1, server.getRequests().stream().filter(r -> r.equals("GET /maps/cave.zip")).count());

		// the trash can removes it
		second.findViewById(R.id.trashcan).performClick();
		// The folder is the tile's parent captured earlier, so its absence shows that the whole
		// unpacked map was removed.
		assertFalse(folder.exists());
		assertTrue(second.isFinishing());
	}
}
