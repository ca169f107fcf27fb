/* Stand-in for Google Maps (not served here): keeps the camera and markers in memory and draws a blank map. */
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private BitmapDescriptor icon;
	private boolean visible = true;

	/**
	 * Accepts options with no position; the real addMarker throws when none is set.
	 */
	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
