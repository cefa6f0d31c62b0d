package com.zenvevia.amp.lib.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Ad slide of a rotating image menu. The ad service is not part of this app: the slide holds the
 * place of the ad unit it names.
 */
public class RotatingImageDFPFragment extends Fragment {

	public static final String AD_UNIT_ARG = "AdUnitId";

	public static Fragment newInstance(String adUnitId) {
		RotatingImageDFPFragment f = new RotatingImageDFPFragment();
		Bundle bdl = new Bundle(1);
		bdl.putString(AD_UNIT_ARG, adUnitId);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView adView = new TextView(getActivity());
		adView.setGravity(Gravity.CENTER);
		adView.setBackgroundColor(Color.LTGRAY);
		adView.setText("Ad");
		adView.setContentDescription(getArguments().getString(AD_UNIT_ARG));
		return adView;
	}
}
