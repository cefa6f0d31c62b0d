package com.github.mirilor.android.sherlock.roboguice.fragment;

/** roboguice-sherlock's RoboSherlockFragment, under the package the app imports it from. */
public class RoboSherlockFragment extends com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment {
}
