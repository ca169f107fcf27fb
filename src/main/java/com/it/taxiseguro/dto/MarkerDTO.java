/*
 * Pairs a driver with its map Marker and an enable flag. Driver and marker are fixed at
 * construction, while setEnable can change the flag later.
 */
package com.it.taxiseguro.dto;

import com.google.android.gms.maps.model.Marker;

public class MarkerDTO {
	private DriverDTO driver;
	private Marker marker;
	private boolean enable;

	public MarkerDTO(DriverDTO driver, Marker marker, boolean enable) {
		this.driver = driver;
		this.marker = marker;
		this.enable = enable;
	}

	public DriverDTO getDriver() {
		return driver;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
