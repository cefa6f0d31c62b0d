package com.github.mirilor.android.sherlock.roboguice.activity;

/** roboguice-sherlock's RoboSherlockFragmentActivity, under the package the app imports it from. */
public class RoboSherlockFragmentActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity {
}
