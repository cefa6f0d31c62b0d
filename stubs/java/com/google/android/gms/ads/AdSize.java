// Stand-in for Google Play services ads (com.google.android.gms.ads.AdSize): a banner size; -1 is
// the full width.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * The height is fixed at 50 here, where the SDK's smart banner picks its height by screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
