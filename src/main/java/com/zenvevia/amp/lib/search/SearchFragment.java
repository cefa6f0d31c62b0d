/*
 * Runs a global item search each time the query field fires an editor action. The matches are
 * shown as menu rows, and a tap hands the chosen item to the navigation manager. The results field
 * links the two listeners: the search fills it, and the click looks up the row by position.
 */
package com.zenvevia.amp.lib.search;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.google.inject.Inject;

import java.util.List;

/**
 * The SearchActivity screen as a fragment (for tabs): a query field over the rows of the items
 * that match it, anywhere in the content.
 */
public class SearchFragment extends AmpFragment {

	@Inject private MenuAdapter adapter;
	/**
	 * Replaced on every search; the click listener depends on it matching the list the adapter
	 * last got.
	 */
	private List<Item> results;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.search);
		final ListView list = (ListView) view.findViewById(R.id.search_results);
		EditText query = (EditText) view.findViewById(R.id.search_query);
		query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Each action, whatever its actionId, runs a fresh search with the field's current
				// text.
				results = ItemManager.getGlobalSearchResults(v.getText().toString());
				Item root = (Item) getArguments().getSerializable("Item");
				// Without an "Item" argument, an empty Item stands in as the adapter's root.
				adapter.init(getActivity(), root != null ? root : new Item(), results, MenuAdapter.MenuType.ITEM);
				list.setAdapter(adapter);
				// Returning true consumes the action.
				return true;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Rows can only exist after a search has set both results and the adapter, so
				// position indexes the current results.
				Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, results.get(position));
			}
		});
		return view;
	}
}
