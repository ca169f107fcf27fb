/*
 * Shared base for the Robolectric tests that drive PassengerHome. setUp starts the local
 * WebServices server, points geocoding at it, writes a logged-in session and gives a GPS fix, and
 * tearDown stops the server. The static helpers are also used by Launcher, so they take the
 * activity as an argument, while the instance helpers act on home. The timing helpers step the
 * main looper in small slices and sleep briefly between them, so background threads such as HTTP
 * tasks progress alongside simulated time.
 */
package com.it.taxiseguro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import webservices.WebServices;

/**
 * The passenger's phone under Robolectric: what the login screen stored, and a position fix. The
 * tests extend it: each gets the web services stand-in on a free port, a logged-in passenger and
 * a GPS fix at the Zócalo, near three drivers.
 */
class Phone {
	static final double LAT = 19.4326, LNG = -99.1332;
	WebServices server;
	SharedPreferences.Editor session;
	ActivityController<PassengerHome> controller;
	PassengerHome home;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which port() reads back for the address below.
		server = WebServices.start(0, "stubs/server/data.txt");
		String address = "http://127.0.0.1:" + server.port() + "/";
		// Set before any activity opens, so ReverseGeocode, which reads the property on every
		// call, asks this server instead.
		System.setProperty("geocode.url", address + "maps/api/geocode/json");
		session = login(address);
		fix(LocationManager.GPS_PROVIDER, LAT, LNG);
		// A new process: no lookup has run yet.
		Field tempLoc = PassengerHome.class.getDeclaredField("tempLoc");
		tempLoc.setAccessible(true);
		// tempLoc is static and so outlives each activity; Field.set ignores the object for a
		// static field, and clearing it means no test inherits an earlier lookup.
		tempLoc.set(null, null);
	}

	@After
	public void tearDown() {
		// Stopping the server here frees its port even when the test failed.
		server.stop();
	}

	/** Opens PassengerHome and waits for its first address lookup. */
	PassengerHome open() {
		// setup() runs the create, start and resume callbacks in order before returning.
		controller = Robolectric.buildActivity(PassengerHome.class).setup();
		home = controller.get();
		// The result of until is ignored, so a lookup still running after ten seconds shows up
		// only as a later failed assertion.
		until(() -> !PassengerHome.isLoading);
		return home;
	}

	GoogleMap map() {
		return map(home);
	}

	static GoogleMap map(Activity activity) {
		// Finds the map fragment by its layout id, so this works for any FragmentActivity holding
		// R.id.mapView.
		return ((SupportMapFragment) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.mapView)).getMap();
	}

	/** Moves the map to lat, lng as a finger would, and lifts the finger. */
	static void drag(Activity activity, double lat, double lng) {
		// The camera moves first, then a down and an up touch follow at the map's centre in window
		// coordinates: a map at (0, 120) sized 480 by 600 gets both at (240, 420).
		map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
		View mapView = activity.findViewById(R.id.mapView);
		int[] at = new int[2];
		mapView.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// The events are dispatched from the root view, so normal touch dispatch carries them
			// to the map.
			mapView.getRootView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock
					.uptimeMillis(), action, at[0] + mapView.getWidth() / 2f, at[1] + mapView.getHeight() / 2f, 0));
		}
	}

	/** Taps the view in the dialog on top, else on the screen. */
	View tap(int id) {
		// A missing id makes find return null, and performClick then throws NullPointerException.
		View view = find(home, id);
		view.performClick();
		return view;
	}

	String text(int id) {
		return ((TextView) find(home, id)).getText().toString();
	}

	static View find(Activity activity, int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed latest dialog, or one without this id, falls back to the screen, so tap
		// still works after a dialog closes.
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view != null ? view : activity.findViewById(id);
	}

	/** Logs the passenger in as the login screen would, with the web services at directory. */
	static SharedPreferences.Editor login(String directory) {
		Application app = RuntimeEnvironment.getApplication();
		// Granting both location permissions keeps GPSTracker's update requests from throwing
		// SecurityException.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Writes the keys AppSession reads: a userId so getUser is non-null, the directory, the
		// language and the Openpay keys, while opProductionMode stays unset and so reads false.
		SharedPreferences.Editor session = app.getSharedPreferences("TaxiSeguro",
				Context.MODE_PRIVATE).edit().putString("userId", "9001")
				.putString("userGcmRegId", "gcm-9001").putString("userDesitioCredit", "120.50")
				.putString("webServicesDirectory", directory).putString("language", "en")
				.putString("opMarchantId", "merchant-1").putString("opApiKey", "key-1");
		// Tests keep the returned editor and change single keys with it, each followed by commit.
		session.commit();
		return session;
	}

	/** Turns provider on, gives it a last known position and sends that to listeners. */
	static Location fix(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		ShadowLocationManager device = shadowOf((LocationManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// The provider is enabled first, because GPSTracker only registers with and reads from
		// enabled providers.
		device.setProviderEnabled(provider, true);
		device.simulateLocation(location);
		// idle runs the work queued on the main looper, so listener callbacks land before this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	/** Takes the device off the network; returns the network it had, to put it back. */
	static NetworkInfo offline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, BaseActivity.isNetworkAvailable returns false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		return network;
	}

	/** Lets the app run for ms of its time; background tasks go on meanwhile. */
	static void run(long ms) {
		// The loop takes 100 ms steps: run(250) makes three steps, 300 ms of app time, with about
		// 15 ms of real sleep so other threads can advance.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(5);
		}
	}

	/** Runs the main looper until done holds, for 10 seconds at most. */
	static boolean until(BooleanSupplier done) {
		// 500 rounds of a 20 ms sleep bound the wait at about ten seconds of real time; idle runs
		// only work that is already due and does not move the clock, so delayed messages do not
		// fire here.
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
			// The interruption is rethrown unchecked, so the helpers keep plain signatures and the
			// test stops with an error.
			throw new RuntimeException(e);
		}
	}
}
