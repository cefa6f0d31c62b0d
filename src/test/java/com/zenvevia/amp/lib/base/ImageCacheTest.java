/*
 * Shows that icon images are fetched from the test server once and then served locally. A menu
 * row's icon is loaded, the image loader's memory cache is cleared, and showing the icon again
 * must not raise the request count for that path. ImageFinder.getBitmap is checked the same way on
 * its own.
 */
package com.zenvevia.amp.lib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;

public class ImageCacheTest extends BaseUiTestCase {

	/** Opens the Explore menu and waits until the row's icon shows a loaded image. */
	private void showIcon(String rowName) throws Exception {
		final MenuActivity menu = launch(Factory.getNavigationManager().getIntentForItemId(2));
		final ListView list = (ListView) menu.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && indexOf(list, rowName) >= 0);
		final int row = indexOf(list, rowName);
		// The adapter builds a fresh row view here, so the image load being watched is the one the
		// adapter starts itself.
		final View view = list.getAdapter().getView(row, null, list);
		final ImageView icon = (ImageView) view.findViewById(R.id.image);
		waitFor(() -> {
			Drawable d = icon.getDrawable();
			// A width of 1 matches the 1x1 PNG registered by the test, which tells the loaded
			// image apart from any drawable set before it.
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 1;
		});
	}

	@Test
	public void menuIconIsFetchedOnceThenServedFromTheCache() throws Exception {
		String url = png("rides.png", 1, 1, 0xff0000);
		item(970, "Coasters", "Page", "<p>Fast</p>", 2, 0, "/");
		putRow("Item", "Id", 970, "ImageUrl", url);
		startApp();
		showIcon("Coasters");
		assertEquals(1, requests("/pages/rides.png"));

		// Only the memory cache is cleared, so a count still at 1 means the second load came from
		// another local cache, not the network.
		ImageLoader.getInstance().clearMemoryCache();
		showIcon("Coasters");
		assertEquals(1, requests("/pages/rides.png"));
	}

	@Test
	public void getBitmapFetchesAMissingImageOnce() throws Exception {
		String url = png("pin.png", 1, 1, 0xff0000);
		assertNotNull(ImageFinder.getBitmap(LibraryApplication.context, "pin.png", url));
		assertNotNull(ImageFinder.getBitmap(LibraryApplication.context, "pin.png", url));
		// Two calls for the same name and URL must add up to a single download.
		assertEquals(1, requests("/pages/pin.png"));
	}
}
