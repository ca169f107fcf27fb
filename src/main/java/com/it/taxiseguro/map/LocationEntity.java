/*
 * Immutable point with an address: latitude and longitude as doubles and the address text, all set
 * once in the constructor.
 */
package com.it.taxiseguro.map;

public class LocationEntity {
	private double latitude, longitude;
	private String address;

	public LocationEntity(double latitude, double longitude, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}
}
