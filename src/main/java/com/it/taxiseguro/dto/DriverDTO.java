/*
 * Read-only record of one driver from a reply's driverList, with id and status as strings and
 * position as doubles. UrlDAO.post builds each one, and MarkerDTO pairs it with a map marker.
 */
package com.it.taxiseguro.dto;

public class DriverDTO {
	private String driverId, driverStatus;
	private double latitude, longitude;

	public DriverDTO(String driverId, String driverStatus, double latitude, double longitude) {
		this.driverId = driverId;
		this.driverStatus = driverStatus;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getDriverId() {
		return driverId;
	}

	public String getDriverStatus() {
		return driverStatus;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
