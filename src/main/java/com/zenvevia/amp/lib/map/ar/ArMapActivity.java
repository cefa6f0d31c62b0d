/*
 * Opens the AR map screen by passing ArMapFragment's class name to the shared base activity's
 * onCreate, then logs that it loaded.
 */
package com.zenvevia.amp.lib.map.ar;

import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class ArMapActivity extends AmpFragmentActivity {
  private static final String TAG = "ArMapActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, ArMapFragment.class.getName());
    Log.d(TAG, "loaded ArMapFragment");
  }
}
