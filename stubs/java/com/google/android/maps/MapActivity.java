// Stand-in for the Google maps add-on's MapActivity. The code only probes that this class loads, to pick
// the Google map path (GoogleMapActivity, GoogleMapController), which the stand-in map serves here.
package com.google.android.maps;

import android.app.Activity;

/**
 * Declares no abstract isRouteDisplayed, which the add-on's MapActivity makes subclasses
 * implement.
 */
public abstract class MapActivity extends Activity {
}
