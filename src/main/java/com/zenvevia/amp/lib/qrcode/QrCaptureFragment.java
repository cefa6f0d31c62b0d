/*
 * Scans QR codes from still photos. A tap on the scan button starts the camera app, and
 * onActivityResult takes the returned bitmap. decode turns its pixels into the code's text with
 * ZXing, and open decides where that text leads. Item links go through ItemManager and the
 * navigation manager, web links open in UrlActivity, and anything else shows page_not_found. The
 * status view reports a missing camera app or an unreadable picture.
 */
package com.zenvevia.amp.lib.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanner: the camera app takes the picture, ZXing decodes it, and the code opens its
 * item (internal://N or pbn:/N) or its web page.
 */
public class QrCaptureFragment extends AmpFragment {

	private static final String TAG = "QrCaptureFragment";
	/**
	 * Request code that onActivityResult checks, so results of any other request are ignored here.
	 */
	static final int REQUEST_CAPTURE = 4711;
	private TextView status;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.qr_capture);
		status = (TextView) view.findViewById(R.id.qr_status);
		view.findViewById(R.id.qr_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capture();
			}
		});
		return view;
	}

	private void capture() {
		try {
			// ActivityNotFoundException is thrown when no installed app handles image capture; it
			// is caught so the status line can say so instead.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
			status.setText("No camera available");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// All four checks must pass; a cancel, another request code or a result without extras
		// ends here and leaves the status text unchanged.
		if (requestCode != REQUEST_CAPTURE || resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		String text = decode((Bitmap) data.getExtras().get("data"));
		if (text == null) {
			status.setText("No QR code found. Please try again.");
		} else {
			open(text);
		}
	}

	/**
	 * The text of the QR code in the picture, or null when there is none.
	 */
	static String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The ARGB pixels are copied row by row, with stride w, into one array, which is the form
		// RGBLuminanceSource reads.
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER makes ZXing spend more time looking for a code, trading speed for a better
		// chance with uneven camera photos.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			// HybridBinarizer turns the luminance into black and white for the reader;
			// QRCodeReader throws when it finds no code or can't read one, and every such
			// exception becomes null.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
		} catch (Exception e) {
			Log.d(TAG, "no code: " + e);
			return null;
		}
	}

	private void open(String text) {
		Log.d(TAG, "decoded " + text);
		Item item = null;
		try {
			if (text.startsWith("internal://")) {
				String rowId = text.substring("internal://".length()).replace("/", "");
				item = ItemManager.getItemForId(ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId)));
			} else if (text.startsWith("pbn:/")) {
				item = ItemManager.getItemForId(Integer.parseInt(text.substring("pbn:/".length()).replace("/", "")));
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "bad item link " + text);
		}
		// An item id of zero or less is treated as not found, even when the lookup returned an
		// object.
		if (item != null && item.getId() > 0) {
			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
		} else if (text.startsWith("http://") || text.startsWith("https://")) {
			Intent intent = new Intent(getActivity(), UrlActivity.class);
			intent.putExtra("Content", text);
			intent.putExtra("Name", "QR code");
			startActivity(intent);
		} else {
			Toast.makeText(getActivity(), R.string.page_not_found, Toast.LENGTH_LONG).show();
		}
	}
}
