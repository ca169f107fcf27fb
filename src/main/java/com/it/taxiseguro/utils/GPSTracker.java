/*
 * Tracks the device position for a screen. The constructor registers this listener with each
 * enabled provider and seeds the position from the first last-known fix, then onLocationChanged
 * replaces it with every update. The getters read that one shared Location and return 0
 * coordinates while it is null, so callers should check canGetLocation first. Updates keep
 * arriving until stopUsingGPS is called. The alert methods share one dialog field, so at most one
 * of their alerts is open.
 */
package com.it.taxiseguro.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

import com.it.taxiseguro.R;

/**
 * The device's position from the LocationManager: the last known GPS fix, else the network's,
 * then each update that either provider sends.
 */
public class GPSTracker implements LocationListener {
	private Context context;
	private LocationManager locationManager;
	private Location location;
	private boolean nwUpdateLocation = false;
	private AlertDialog alert;

	public GPSTracker(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first, so its last fix wins over the network's, which is used only when GPS
		// has none or is off; both providers send updates every 10 s or 10 m.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			try {
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, 10000, 10, this);
					// getLastKnownLocation can return null, and the network provider's fix is then
					// tried next.
					if (location == null) {
						location = locationManager.getLastKnownLocation(provider);
					}
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		// Only a live update from the network provider sets this to true; a GPS update clears it,
		// and the constructor's last-known fix never sets it.
		nwUpdateLocation = LocationManager.NETWORK_PROVIDER.equals(location
				.getProvider());
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// 0 stands for no fix but is also a real coordinate, so check canGetLocation first.
		return location == null ? 0 : location.getLatitude();
	}

	public double getLongitude() {
		return location == null ? 0 : location.getLongitude();
	}

	public boolean isGPSLocation() {
		return location != null
				&& LocationManager.GPS_PROVIDER.equals(location.getProvider());
	}

	/** True when the position is a fresh network update, false when it is the last known one. */
	public boolean isNWUpdateLocation() {
		return nwUpdateLocation;
	}

	public boolean isMockSettingsON() {
		// Only the exact string "1" counts as on; a missing setting counts as off.
		return "1".equals(Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ALLOW_MOCK_LOCATION));
	}

	public void showSettingsAlert() {
		// Closing any open alert first keeps repeated calls from stacking dialogs.
		closeAlert();
		alert = new AlertDialog.Builder(context)
				.setTitle(R.string.gps_settings)
				.setMessage(R.string.gps_settings_message)
				.setPositiveButton(R.string.settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								context.startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void showMokeLocationAlert() {
		closeAlert();
		alert = new AlertDialog.Builder(context).setMessage(R.string.mock_location)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public void closeAlert() {
		// The check lets this run when no alert was ever shown or when it is already closed.
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}

	public void stopUsingGPS() {
		// Removes this listener from both providers at once, while the position and the network
		// flag keep their last values.
		locationManager.removeUpdates(this);
	}
}
