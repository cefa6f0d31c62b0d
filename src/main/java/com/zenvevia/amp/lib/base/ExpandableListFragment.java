/*
 * Gives a SherlockFragment the list handling of ListFragment, but for an ExpandableListView. It
 * injects RoboGuice members itself: plain members in onCreate, and view members once the view
 * exists. The list is found lazily by the android.R.id.list id, cached, and forgotten when the
 * view is destroyed.
 */
package com.zenvevia.amp.lib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragment;

import roboguice.RoboGuice;

/**
 * A fragment around an ExpandableListView, as ListFragment is around a ListView: its view (by
 * default a bare list) holds the list under the id android.R.id.list. Members are injected by
 * RoboGuice as in the app's other fragments.
 */
public class ExpandableListFragment extends SherlockFragment {
	private ExpandableListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ExpandableListView view = new ExpandableListView(getActivity());
		// A subclass that inflates its own layout must give its list this id, or
		// getExpandableListView returns null.
		view.setId(android.R.id.list);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// View injection needs the view to exist, so it runs here rather than in onCreate.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
	}

	@Override
	public void onDestroyView() {
		// Dropping the cached list means a recreated view is looked up fresh instead of the old
		// list being returned.
		list = null;
		super.onDestroyView();
	}

	public ExpandableListView getExpandableListView() {
		if (list == null && getView() != null) {
			list = (ExpandableListView) getView().findViewById(android.R.id.list);
		}
		return list;
	}

	public ExpandableListAdapter getExpandableListAdapter() {
		ExpandableListView lv = getExpandableListView();
		// Null when there is no view yet, or after the view has been destroyed.
		return lv == null ? null : lv.getExpandableListAdapter();
	}
}
