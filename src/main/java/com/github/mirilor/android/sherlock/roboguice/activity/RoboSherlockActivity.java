package com.github.mirilor.android.sherlock.roboguice.activity;

/** roboguice-sherlock's RoboSherlockActivity, under the package the app imports it from. */
public class RoboSherlockActivity extends com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity {
}
