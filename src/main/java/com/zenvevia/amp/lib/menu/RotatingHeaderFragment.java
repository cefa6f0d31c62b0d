/*
 * Shows one header image with a title and a subtitle laid over it. newInstance copies an
 * ImageConfig's image URL, texts, justification and colors into the argument bundle. onCreateView
 * reads most of these back, inflates rotating_header and calls setupImage. setupImage builds two
 * single-line labels and adds them to ll_text with the chosen gravity, sets the text background,
 * then starts loading the image while the progress bar is visible.
 */
package com.zenvevia.amp.lib.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.image.AnimateWithBusyListener;
import com.zenvevia.amp.lib.image.ImageParams;

public class RotatingHeaderFragment extends AmpFragment
{
	public static final String TEXT1 = "Text1";
	public static final String TEXT2 = "Text2";
	public static final String IMAGE_PATH_ARG = "ImagePath";
	private static String TAG = "Head-RotatingHeaderFragment";
	private String imagePath;
	/**
	 * Justification code read from the "JUST" argument: -1 means left, 1 means right, and 0 or any
	 * other value means center.
	 */
	int just;
	private String title;
	private String subtitle;
	/**
	 * ic is not stored in the arguments, so after the system recreates the fragment it is null;
	 * setupImage reads its colors from the arguments instead.
	 */
	StaticHeaderManager.ImageConfig ic;
	
	public static final RotatingHeaderFragment newInstance(StaticHeaderManager.ImageConfig _ic,
														   Context _context)
	{
		RotatingHeaderFragment f = new RotatingHeaderFragment();
		f.ic = _ic;
		Bundle bdl = new Bundle(1);
		bdl.putSerializable(IMAGE_PATH_ARG,
							_ic.getImageUrl());
		bdl.putSerializable(TEXT1,
							_ic.getTitle());
		bdl.putSerializable(TEXT2,
							_ic.getSubtitle());
		// The comparisons are exact and case-sensitive, so a value such as "Left" stores no "JUST"
		// entry. getInt then returns its default of 0, and the labels are centered.
		if (_ic.getJustification()
			   .equals("left".toLowerCase()))
		{
			bdl.putInt("JUST",
					   -1);
		}
		else if (_ic.getJustification()
					.equals("center".toLowerCase()))
		{
			bdl.putInt("JUST",
					   0);
		}
		else if (_ic.getJustification()
					.equals("right".toLowerCase()))
		{
			bdl.putInt("JUST",
					   1);
		}
		// COLOR1 and COLOR2 are kept as strings and parsed in setupImage, while COLOR_BACK is
		// already an int color value.
		bdl.putString("COLOR1",
					  _ic.color1);
		bdl.putString("COLOR2",
					  _ic.color2);
		bdl.putInt("COLOR_BACK",
				   _ic.color_back);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		super.onCreateView(inflater,
						   container,
						   savedInstanceState);
		View layout = inflater.inflate(R.layout.rotating_header,
									   container,
									   false);
		// Values come from the arguments rather than from ic, so they are still there after the
		// fragment is recreated.
		imagePath = getArguments().getString(IMAGE_PATH_ARG);
		title = getArguments().getString(TEXT1);
		subtitle = getArguments().getString(TEXT2);
		just = getArguments().getInt("JUST");
		setupImage(layout);
		return layout;
	}
	
	private void setupImage(View view)
	{
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		LinearLayout ll_text = (LinearLayout) view.findViewById(R.id.ll_text);
		TextView tv1 = new TextView(getActivity());
		tv1.setText(title);
		tv1.setEllipsize(TextUtils.TruncateAt.END);
		tv1.setTextSize(14);
		tv1.setSingleLine();
		// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
		// IllegalArgumentException for text it can't parse. For example, "#FF0000" becomes opaque
		// red, 0xFFFF0000.
		int color1 = Color.parseColor(getArguments().getString("COLOR1"));
		tv1.setTextColor(color1);
		tv1.setTypeface(null,
						Typeface.BOLD);
		TextView tv2 = new TextView(getActivity());
		tv2.setText(subtitle);
		tv2.setEllipsize(TextUtils.TruncateAt.END);
		tv2.setSingleLine();
		Color.parseColor(getArguments().getString("COLOR2"));
		tv2.setTextColor(Color.parseColor(getArguments().getString("COLOR2")));
		tv2.setTextSize(12);
		//setting justification on both labels
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
																			   LinearLayout.LayoutParams.WRAP_CONTENT);
		// Gravity starts as center and is changed only for -1 or 1. For example, just == 0 keeps
		// both labels centered.
		layoutParams.gravity = Gravity.CENTER;
		if (just == -1)
		{
			layoutParams.gravity = Gravity.LEFT;
		}
		else if (just == 1)
		{
			layoutParams.gravity = Gravity.RIGHT;
		}
		// Both labels are added with the same LayoutParams object, so they always share one
		// gravity.
		ll_text.addView(tv1,
						layoutParams);
		ll_text.addView(tv2,
						layoutParams);
		ll_text.setBackgroundColor(getArguments().getInt("COLOR_BACK"));
		ImageParams customParams = new ImageParams(LibraryApplication.getScreenWidth(),
												   -1,
												   false);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.progressBar);
		Log.d(TAG + "-setupImage():",
			  "imagePath=" + imagePath);
		// The bar is shown before the load starts, and it is handed to AnimateWithBusyListener,
		// which gets the loader's callbacks.
		progress.setVisibility(View.VISIBLE);
		providerForImageLoader.get()
							  .displayImage(imagePath,
											imageView,
											customParams.createNewOptions(),
											new AnimateWithBusyListener(progress));
	}
}
