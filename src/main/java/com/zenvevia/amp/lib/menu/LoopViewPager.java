package com.zenvevia.amp.lib.menu;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose pages repeat: a pager position maps to a real page by wrapping around the count.
 */
public class LoopViewPager extends ViewPager {

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The real page index for a pager position, e.g. position 5 of 3 pages is page 2 and -1 is page 2.
	 */
	public static int toRealPosition(int position, int count) {
		if (count <= 0) {
			return 0;
		}
		return ((position % count) + count) % count;
	}
}
