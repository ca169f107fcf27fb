package com.it.taxiseguro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The passenger's phone under Robolectric: what the login screen stored, and a position fix. */
class Phone {
	static final double LAT = 19.4326, LNG = -99.1332;

	/** Logs the passenger in as the login screen would, with the web services at directory. */
	static SharedPreferences.Editor login(String directory) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		SharedPreferences.Editor session = app.getSharedPreferences("TaxiSeguro",
				Context.MODE_PRIVATE).edit().putString("userId", "9001")
				.putString("userGcmRegId", "gcm-9001").putString("userDesitioCredit", "120.50")
				.putString("webServicesDirectory", directory).putString("language", "en")
				.putString("opMarchantId", "merchant-1").putString("opApiKey", "key-1");
		session.commit();
		return session;
	}

	/** Gives the device a last known position from provider. */
	static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
		return location;
	}

	/** Lets the app run for ms of its time; background tasks go on meanwhile. */
	static void run(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(5);
		}
	}

	/** Runs the main looper until done holds, for 10 seconds at most. */
	static boolean until(BooleanSupplier done) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			sleep(20);
		}
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
