/*
 * Forwards every fragment lifecycle callback to an injected MapLifecycleHelper, which builds the
 * map view and owns its controller, then extends the options menu. Creation calls the helper in a
 * fixed order: init, onAttach, then the controller's onCreate. The view the helper makes is kept
 * in root and reported visible once the fragment's view exists, and teardown calls the helper
 * before super. The menu gets an optional Near Me item and a search box whose submitted query goes
 * to the helper.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.google.inject.Inject;

/**
 * The advanced GPS map: drives MapLifecycleHelper through the fragment lifecycle, and adds Near Me
 * and location search to the plugins' menu.
 */
public class GoogleMapFragment extends AmpFragment {
	/**
	 * Item id for Near Me, checked in onOptionsItemSelected before the helper sees the item.
	 */
	private static final int NEAR_ME = Menu.FIRST + 1;

	@Inject private MapLifecycleHelper helper;
	private View root;

	/**
	 * The helper is injected in super.onCreate, so it is attached here rather than in onAttach.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper.init(getActivity());
		helper.onAttach(getActivity());
		helper.getMapController().onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The helper builds the map view from the fragment arguments; the inherited four-argument
		// onCreateView then receives it, and root is kept for onViewCreated.
		root = helper.onCreateView(null, inflater, container, getArguments());
		return onCreateView(inflater, container, savedInstanceState, root);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		helper.mapIsVisible(root);
	}

	@Override
	public void onResume() {
		super.onResume();
		helper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		helper.onPause();
	}

	@Override
	public void onDestroyView() {
		// The helper is told before super here, the reverse of the resume and pause callbacks, and
		// onDestroy and onDetach follow the same order.
		helper.onDestroyView();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		helper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		helper.onDetach();
		super.onDetach();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		helper.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		helper.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		helper.onCreateOptionsMenu(menu, inflater);
		if (!helper.getMapSettings().isNearMeDisabled()) {
			// Removing the id before adding means a menu built again holds one Near Me item, not
			// two; the search item below is handled the same way.
			menu.removeItem(NEAR_ME);
			menu.add(Menu.NONE, NEAR_ME, Menu.FIRST, "Near Me").setIcon(android.R.drawable.ic_menu_compass);
		}
		menu.removeItem(R.id.search);
		inflater.inflate(R.menu.search_menu, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				helper.doSearch(query);
				// Returning true marks the submit as handled, so the SearchView does not also
				// start its default search.
				return true;
			}

			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == NEAR_ME) {
			helper.showNearMe();
			return true;
		}
		// Items other than Near Me go to the helper first and reach super only when the helper
		// returns false.
		return helper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	protected MapLifecycleHelper getHelper() {
		return helper;
	}
}
