/*
 * Hosts a new StaticMapFragment through the shared fragment activity base on each onCreate.
 */
package com.zenvevia.amp.lib.map;

import android.os.Bundle;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;

public class StaticMapActivity extends AmpFragmentActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, new StaticMapFragment());
  }
}
