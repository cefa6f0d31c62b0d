/*
 * Holds one location fix for sending to the server: coordinates, accuracy, device id and provider
 * name. The constructor always sets the device type to a fixed value.
 */
package com.zenvevia.amp.lib.locations;

public class LocationTO {
	private double latitude;
	private double longitude;
	private float accuracy;
	private String id;
	private String locationType;
    private String clientDeviceType;
    
   
    public LocationTO(float accuracy, String id, double latitude, double longitude, String locationType) {
		super();
		this.accuracy = accuracy;
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.locationType = locationType;
		this.clientDeviceType="AndroidDevice";
	}

}
