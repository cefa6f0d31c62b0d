/*
 * Fills the member card layout with the member name and number stored by LoginScreenHelper and the
 * year text from the arguments, and applies the shared text colour to each field.
 */
package com.zenvevia.amp.lib.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;

/**
 * The signed-in member's card: name, member number and the card's year text (extra
 * "memberyeartext").
 */
public class MemberCardFragment extends AmpFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.member_card);
		setupBackground(view);
		setText(view, R.id.member_name, LoginScreenHelper.getMemberName());
		setText(view, R.id.member_number, LoginScreenHelper.getMemberNumber());
		// Needs the fragment to have arguments. A missing memberyeartext key just leaves the line
		// empty.
		setText(view, R.id.member_year, getArguments().getString("memberyeartext"));
		return view;
	}

	private void setText(View view, int id, String text) {
		TextView textView = (TextView) view.findViewById(id);
		// A null value, as when no member is signed in, shows as empty text instead of the string
		// null.
		textView.setText(text == null ? "" : text);
		setTextColor(textView);
	}
}
