/*
 * Drives the passenger home screen end to end against a local HTTP server that keeps user and
 * driver positions, trips and named places. Each test opens the screen through helpers it
 * inherits, acts through taps, location fixes, map drags and clock steps, and then waits with
 * until for the asynchronous answers. The assertions read both the screen and the server's own
 * maps (positions, trips), so a test checks what the app sent as well as what it showed. The
 * server decides the outcomes: drivers count only within 5 km of a point, and trip ids count up
 * from 1.
 */
package com.it.taxiseguro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.it.taxiseguro.dao.UrlDAO;
import com.it.taxiseguro.utils.AppSession;
import com.it.taxiseguro.utils.PairingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Opening, address lookup, map drag, drivers and the ride request, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest extends Phone {
	/**
	 * Must equal the formatted address the server gives for the opening fix; the same text
	 * reappears in the trip record the request sends.
	 */
	static final String PLAZA = "Plaza de la Constitución, Centro, Ciudad de México";

	@Test
	public void opensCentredOnTheFixAndSendsThePosition() {
		open();
		assertEquals(LAT, map().getCameraPosition().target.latitude, 0);
		assertEquals(PLAZA, text(R.id.tv_address));
		assertFalse(home.findViewById(R.id.btn_cash).isEnabled());
		assertTrue(home.findViewById(R.id.btn_card).isEnabled());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_rerquest_ride).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.s_card).getVisibility());
		// The position reaches the server asynchronously, so the test waits for user 9001's entry
		// before comparing it exactly with the fix.
		assertTrue(until(() -> server.positions.containsKey("9001")));
		assertArrayEquals(new double[] { LAT, LNG }, server.positions.get("9001"), 0);
	}

	@Test
	public void storedTripWhileNotPairingReopensPairingDriver() {
		// A saved trip with pairing off must make opening go straight to PairingDriver, carrying
		// the stored trip id as an extra.
		session.putBoolean("pairing", false).putString("tripId", "42").commit();
		open();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(PairingDriver.class.getName(), started.getComponent().getClassName());
		assertEquals("42", started.getStringExtra("tripId"));
	}

	@Test
	public void addressLookupShowsPlaceOrNotFoundOrServerError() {
		open();
		fix(LocationManager.GPS_PROVIDER, 19.0, -99.0);
		tap(R.id.iv_current_location);
		// While the lookup is running, the field shows the plz text; the final answer replaces it
		// only once isLoading turns false.
		assertEquals(home.getString(R.string.plz), text(R.id.tv_address));
		until(() -> !PassengerHome.isLoading);
		// The server names no place within 1 km of 19.0, -99.0, and the screen turns that empty
		// answer into Address Not Found.
		assertEquals("Address Not Found", text(R.id.tv_address));
		// With the server stopped, the same lookup can't connect, and the field shows server_error
		// instead.
		server.stop();
		tap(R.id.iv_current_location);
		until(() -> !PassengerHome.isLoading);
		assertEquals(home.getString(R.string.server_error), text(R.id.tv_address));
	}

	@Test
	public void liftingAFingerOnTheMapLooksUpTheCameraTarget() {
		open();
		drag(home, 19.435, -99.141);
		until(() -> text(R.id.tv_address).startsWith("Palacio de Bellas Artes"));
		assertEquals("Palacio de Bellas Artes, Av. Juárez, Centro, Ciudad de México",
				text(R.id.tv_address));
	}

	@Test
	public void driversGetCarsThatGlideHideAndComeBack() throws Exception {
		open();
		assertTrue(until(() -> map().markers.size() == 3));
		// Markers keep the order they were added in, so first is driver 101's car and third is
		// 103's, as the moves below show.
		Marker first = map().markers.get(0), third = map().markers.get(2);
		assertEquals(19.434, first.getPosition().latitude, 0);
		String url = "http://127.0.0.1:" + server.port() + "/getLatLongInfo.php?method=userUpdateLatLong";
		UrlDAO.post(url, "userId", "101", "latitude", "19.4335", "longitude", "-99.1345");
		// 19.6 lies about (19.6 − 19.434) × 111 ≈ 18 km north of the first car, past the 5 km
		// radius, so the next list leaves 103 out and its marker is hidden, not removed.
		UrlDAO.post(url, "userId", "103", "latitude", "19.6", "longitude", "-99.15");
		run(11000);
		until(() -> !third.isVisible());
		run(1000);
		assertEquals(19.4335, first.getPosition().latitude, 0);
		assertEquals(-99.1345, first.getPosition().longitude, 0);
		// 19.45 is back within 5 km, so 103 returns to the list, its old marker is shown again,
		// and the count stays at 3.
		UrlDAO.post(url, "userId", "103", "latitude", "19.45", "longitude", "-99.15");
		run(10000);
		assertTrue(until(third::isVisible));
		assertEquals(3, map().markers.size());
		// A fix about 0.434° × 111 ≈ 48 km south leaves no driver within 5 km, so the list comes
		// back empty and the map ends with no markers.
		fix(LocationManager.GPS_PROVIDER, 19.0, -99.0);
		run(10000);
		assertTrue(until(() -> map().markers.isEmpty()));
	}

	@Test
	public void yesRequestsTheTripAndOpensPairingDriver() {
		open();
		tap(R.id.btn_rerquest_ride);
		tap(R.id.tv_yes);
		// The server numbers trips as its size plus one, so the first request gets id 1.
		assertTrue(until(() -> server.trips.containsKey("1")));
		Map<String, String> trip = server.trips.get("1");
		// cardId is sent empty, so joining the values gives two spaces between LNG and en.
		assertEquals("9001 0 " + PLAZA + " " + LAT + " " + LNG + "  en", String.join(" ",
				trip.get("userId"), trip.get("paymentType"), trip.get("address"), trip.get("latitude"),
				trip.get("longitude"), trip.get("cardId"), trip.get("language")));
		// The device session id is a UUID with its hyphens removed: 36 − 4 = 32 characters.
		assertEquals(32, trip.get("deviceSessionId").length());
		assertTrue(until(() -> shadowOf(home).peekNextStartedActivity() != null));
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals("1", started.getStringExtra("tripId"));
		AppSession appSession = new AppSession(home);
		assertFalse(appSession.isPairing());
		assertEquals("1", appSession.getTripId());
		assertEquals(0, PairingService.count);
		assertEquals(PairingService.class.getName(),
				shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void requestShowsTheServersMessageOrServerError() {
		fix(LocationManager.GPS_PROVIDER, 19.0, -99.0);
		open();
		tap(R.id.btn_rerquest_ride);
		// An empty address field leaves confirm disabled; typing an address lets the tap below go
		// through.
		assertFalse(find(home, R.id.tv_yes).isEnabled());
		((TextView) find(home, R.id.et_address)).setText("Calle 5");
		tap(R.id.tv_yes);
		until(() -> find(home, R.id.btn_ok) != null);
		// The pickup at 19.0, -99.0 has no free driver within 5 km, so the dialog shows the
		// server's own message.
		assertEquals("No driver is free near the pickup", text(R.id.tv_message));
		tap(R.id.btn_ok);
		server.stop();
		tap(R.id.btn_rerquest_ride);
		((TextView) find(home, R.id.et_address)).setText("Calle 5");
		tap(R.id.tv_yes);
		until(() -> find(home, R.id.btn_ok) != null);
		assertEquals(home.getString(R.string.server_error), text(R.id.tv_message));
	}
}
