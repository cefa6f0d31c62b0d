package com.github.mirilor.android.sherlock.roboguice.activity;

/** roboguice-sherlock's RoboSherlockListActivity, under the package the app imports it from. */
public class RoboSherlockListActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity {
}
