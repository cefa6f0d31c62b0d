/*
 * Reports the direction of vertical scrolling to a single listener; horizontal movement, or a call
 * where the vertical offset is unchanged, reports nothing.
 */
package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells its listener when its content scrolls down or up.
 */
public class ObservableWebView extends WebView {
	private OnScrollChangedListener onScrollChangedListener;

	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.onScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Runs the platform handling first, then compares the new top offset with the old one;
		// e.g. t 120 after oldt 80 calls onScrollDown, and 80 after 120 calls onScrollUp.
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, only the default scroll handling runs.
		if (onScrollChangedListener != null) {
			if (t > oldt) {
				onScrollChangedListener.onScrollDown();
			} else if (t < oldt) {
				onScrollChangedListener.onScrollUp();
			}
		}
	}
}
