package com.github.mirilor.android.sherlock.roboguice.fragment;

/** roboguice-sherlock's RoboSherlockListFragment, under the package the app imports it from. */
public class RoboSherlockListFragment extends com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment {
}
