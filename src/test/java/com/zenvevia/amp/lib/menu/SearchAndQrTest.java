/*
 * Covers the search item and the QR scanner item. A query submitted in the action bar's search
 * field starts LocationsActivity with the matching items; the scanner starts the camera, and the
 * QR picture returned as its result opens the item the code names.
 */
package com.zenvevia.amp.lib.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.qrcode.QrCaptureActivity;
import com.zenvevia.amp.lib.search.SearchActivity;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Test;

import java.util.Arrays;

public class SearchAndQrTest extends MenuTestSupport {

	@Test
	public void searchListsMatchingItemsAndAScannedCodeOpensItsItem() throws Exception {
		item(800, "Search", "search", "", 1, 0, "/");
		item(801, "Lion Lodge", "Page", "<p>Stay the night</p>", 2, 0, "/");
		// The int item returns goes into the QR text, and the scan must open Cub corner.
		int cubs = item(802, "Cub corner", "Page", "<p>Young ones</p>", 2, 0, "/");
		// Cub corner's name has no lion in it; it matches the query only because lion is part of
		// the keyword lions.
		keyword(91, "lions", 802);
		item(810, "Scan", "qrcodescanner", "", 1, 0, "/");
		startApp();

		// search: the query typed in the action bar lists the items whose name or keyword matches
		Intent intent = intentFor(800);
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		SearchActivity search = launch(intent);
		// (the window's menu item holds the search field in a collapsible wrapper)
		android.view.View action = optionsMenu(search).findItem(R.id.search).getActionView();
		SearchView field = (SearchView) (action instanceof SearchView ? action : ((android.view.ViewGroup) action).getChildAt(0));
		// Submitting starts the results screen rather than updating this one.
		field.setQuery("lion", true);
		Intent query = shadowOf(search).getNextStartedActivity();
		assertEquals(LocationsActivity.class.getName(), query.getComponent().getClassName());
		LocationsActivity results = launch(query);
		ListView list = (ListView) results.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Both matches are listed in name order, so position 1 is Lion Lodge.
		assertEquals(Arrays.asList("Cub corner", "Lion Lodge"), rows(list));
		clickRow(list, 1);
		assertEquals("Lion Lodge", nextStarted(results).getStringExtra("Name"));

		// QR code: the camera's picture of a code that links to an item opens that item
		Intent scan = intentFor(810);
		assertEquals(QrCaptureActivity.class.getName(), scan.getComponent().getClassName());
		QrCaptureActivity scanner = launch(scan);
		scanner.findViewById(R.id.qr_scan).performClick();
		Intent camera = shadowOf(scanner).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The image comes back in the data extra, as ACTION_IMAGE_CAPTURE returns a thumbnail
		// there when no output file is given.
		Intent picture = new Intent();
		picture.putExtra("data", qrCode("internal://" + cubs));
		// The result is handed to the scanner as if the camera had returned, and the scanner must
		// decode the code and open the item.
		shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, picture);
		Intent opened = nextStarted(scanner);
		assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Cub corner", opened.getStringExtra("Name"));
	}

	/** A picture of the QR code for the text, as the camera would return it. */
	private static Bitmap qrCode(String text) throws Exception {
		// Encodes the text into a 200 by 200 matrix and paints each cell black or white;
		// BitMatrix.get takes x then y, matching the loops.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
		return bitmap;
	}
}
