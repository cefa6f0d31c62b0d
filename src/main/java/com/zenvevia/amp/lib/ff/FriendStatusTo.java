/*
 * Holds one friend's reported position and log time as parsed from the service; logTime is kept as
 * the raw date string and is not converted to a time here.
 */
package com.zenvevia.amp.lib.ff;

/**
 * A friend's current position from the friend finder service, read with upper camel case names:
 * {"Name","Latitude","Longitude","LogTime":"/Date(ms-0500)/"}. A null name means the pin is
 * unknown.
 */
public class FriendStatusTo {
	private String name;
	private double latitude;
	private double longitude;
	private String logTime;

	public String getName() {
		return this.name;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public String getLogTime() {
		return this.logTime;
	}
}
