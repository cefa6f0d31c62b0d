package com.zenvevia.amp.lib.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.item.Item;

/**
 * Shows a banner item on its own: the rotating image banner its imageconfiguration sets out.
 */
public class RotatingBannerFragment extends AmpFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.menus_rotating_banner);
		LinearLayout parent = (LinearLayout) view.findViewById(R.id.linear_list_container);
		Item item = (Item) getArguments().getSerializable("Item");
		View banner = staticHeaderManager.setupRotatingImageHeader3(parent, getActivity(), item);
		if (banner != null) {
			parent.addView(banner);
		}
		return view;
	}
}
