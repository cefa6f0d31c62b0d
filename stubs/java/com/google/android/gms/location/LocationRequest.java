// Stand-in for Google Play services location: how often and how exactly fixes are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private long interval = 3600000;
	private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	private long expirationDuration = Long.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	/**
	 * Negative intervals are kept here; the real class throws IllegalArgumentException for them.
	 */
	public LocationRequest setInterval(long millis) { interval = millis; return this; }
	public long getInterval() { return interval; }
	public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
	public int getPriority() { return priority; }
	public LocationRequest setExpirationDuration(long millis) { expirationDuration = millis; return this; }
	public long getExpirationDuration() { return expirationDuration; }
}
