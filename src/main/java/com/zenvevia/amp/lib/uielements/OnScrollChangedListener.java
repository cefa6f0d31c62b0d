/*
 * Receives the scroll direction; a scroll with no vertical change calls neither method.
 */
package com.zenvevia.amp.lib.uielements;

/**
 * Told by an ObservableWebView which way its content scrolls.
 */
public interface OnScrollChangedListener {
	public void onScrollDown();

	public void onScrollUp();
}
