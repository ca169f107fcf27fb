/* Stand-in for Google Maps (not served here): keeps the camera and markers in memory and draws a blank map. */
package com.google.android.gms.maps;

public final class UiSettings {
	boolean myLocationButtonEnabled = true, compassEnabled = true, zoomControlsEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
