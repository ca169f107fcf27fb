/* Stand-in for Google Maps (not served here): keeps the camera and markers in memory and draws a blank map. */
package com.google.android.gms.maps;

/**
 * Every setter here is ignored; the real ones show or hide the map's controls.
 */
public final class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
