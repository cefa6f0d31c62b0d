/*
 * Activity shell whose whole work is to hand a new QrCaptureFragment to AmpFragmentActivity's
 * onCreate, which hosts it.
 */
package com.zenvevia.amp.lib.qrcode;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

/**
 * Hosts a QrCaptureFragment: takes a picture of a QR code and opens what it points to.
 */
public class QrCaptureActivity extends AmpFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, new QrCaptureFragment());
	}
}
