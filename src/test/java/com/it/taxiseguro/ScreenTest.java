/*
 * Robolectric tests of PassengerHome's screen behaviour, each starting from Phone's setUp state
 * and changing the session, the location providers or the network before or after open(). They tap
 * views through Phone, let queued work run with until or run, and assert on the map camera and
 * markers, texts, toasts, dialogs and started activities.
 */
package com.it.taxiseguro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.it.taxiseguro.utils.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Locate me, cash or card, the ride request's checks and dialog, the menu, Back and leaving. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends Phone {
	/**
	 * One saved card with id 7, in the JSON array shape that AppSession.getCreditCardList parses.
	 */
	static final String CARD = "[{\"passengerCardId\":\"7\",\"passengerCardNo\":\"**** 4242\",\"passengerCardType\":\"visa\"}]";

	void providers(boolean gps, boolean network) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Turning a provider off after setUp's fix makes GPSTracker skip it, including its last
		// known position.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	String dialogMessage() {
		// Reads the message of the latest dialog built on dialog_box_ok, which dialogOK and
		// ConfirmDialog both use.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
	}

	@Test
	public void locateMeMovesTheCameraAndLooksUpTheAddress() {
		open();
		// A new fix after open replaces the tracker's position, so locate me moves to it.
		fix(LocationManager.GPS_PROVIDER, 19.435, -99.141);
		tap(R.id.iv_current_location);
		// A delta of 0 requires exactly the latitude of the fix.
		assertEquals(19.435, map().getCameraPosition().target.latitude, 0);
		until(() -> !PassengerHome.isLoading);
		assertTrue(text(R.id.tv_address).startsWith("Palacio de Bellas Artes"));
		// A GPS fix leaves the network info line hidden.
		assertEquals(View.GONE, home.findViewById(R.id.tv_location_info).getVisibility());
	}

	@Test
	public void locateMeWarnsOfflineMockAndMissingNotificationId() {
		// Storing "1" makes GPSTracker.isMockSettingsON true, and the test expects the mock alert
		// as soon as the screen opens.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
		open();
		assertEquals(home.getString(R.string.mock_location), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The address lookup still runs and completes despite the mock warning.
		assertTrue(text(R.id.tv_address).startsWith("Plaza"));
		offline();
		tap(R.id.iv_current_location);
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// Blanking userGcmRegId and then pausing and resuming must bring up a ConfirmDialog.
		session.putString("userGcmRegId", "").commit();
		controller.pause().resume();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
	}

	@Test
	public void withoutAFixTheGpsAlertShowsAndNoRideCanBeRequested() {
		// With both providers off, the tracker registers nothing and has no fix, so open shows the
		// GPS settings alert.
		providers(false, false);
		open();
		assertEquals(home.getString(R.string.gps_settings_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Without a fix, a ride request gets the select-pickup toast instead.
		tap(R.id.btn_rerquest_ride);
		assertEquals(home.getString(R.string.select_pickup_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNetworkFixShowsTheInfoLineLastKnownThenFresh() {
		providers(false, true);
		// Only a last-known network fix exists, so isNWUpdateLocation stays false and the info
		// line shows the last-known text.
		fix(LocationManager.NETWORK_PROVIDER, LAT, LNG);
		open();
		assertEquals(home.getString(R.string.location_info_last), text(R.id.tv_location_info));
		// This fix reaches the registered listener, so onLocationChanged sets the network flag and
		// locate me shows the fresh text.
		fix(LocationManager.NETWORK_PROVIDER, LAT, LNG);
		tap(R.id.iv_current_location);
		assertEquals(home.getString(R.string.location_info), text(R.id.tv_location_info));
	}

	@Test
	public void cardAfterItsAmountShowsTheSavedCardsAndTheChoiceSetsTheCard() {
		// A card amount of 15 and one saved card; the amount appears in the dialog as "$15 ".
		session.putString("cityCardAmount", "15").putString("creditCardList", CARD).commit();
		open();
		tap(R.id.btn_card);
		assertTrue(dialogMessage().contains("$15 "));
		tap(R.id.btn_ok);
		Spinner cards = home.findViewById(R.id.s_card);
		assertEquals(View.VISIBLE, cards.getVisibility());
		assertFalse(home.findViewById(R.id.btn_card).isEnabled());
		// Row 0 carries id -1 ahead of the saved cards, so card 7 sits at position 1.
		assertEquals("-1", home.cardList.get(0).get("id"));
		cards.setSelection(1);
		// Waits until the selection reaches cardId before checking the payment type.
		until(() -> home.cardId.equals("7"));
		// paymentType 1 goes with a chosen card, and cash switches it back to 0 and hides the
		// spinner.
		assertEquals("1", home.paymentType);
		tap(R.id.btn_cash);
		assertEquals("0", home.paymentType);
		assertEquals(View.GONE, cards.getVisibility());
	}

	@Test
	public void cardIsRefusedForANegativeOrBadBalanceAndAddsACardWhenNoneIsSaved() {
		open();
		// The credit changes after open, and each card tap reads the newly stored value.
		session.putString("userDesitioCredit", "-5").commit();
		tap(R.id.btn_card);
		assertEquals(home.getString(R.string.negative_balance), dialogMessage());
		tap(R.id.btn_ok);
		session.putString("userDesitioCredit", "abc").commit();
		tap(R.id.btn_card);
		// A credit that is not a number shows up as the parse exception's message in a toast.
		assertEquals("For input string: \"abc\"", ShadowToast.getTextOfLatestToast());
		session.putString("userDesitioCredit", "0").commit();
		tap(R.id.btn_card);
		// A credit of 0 with no saved cards starts another screen, passing className
		// PassengerHome, and payment stays at cash.
		assertEquals("PassengerHome", shadowOf(home).getNextStartedActivity().getStringExtra("className"));
		assertEquals("0", home.paymentType);
	}

	@Test
	public void requestChecksTheLookupTheCardAndOpenpayFirst() {
		session.putString("creditCardList", CARD).commit();
		// The checks are met in this order: lookup running, card chosen but none selected, Openpay
		// key "-1", then no network.
		open();
		// A fresh locate starts a lookup, so the request right after it finds the lookup still
		// running.
		tap(R.id.iv_current_location);
		tap(R.id.btn_rerquest_ride);
		assertEquals(home.getString(R.string.address_loading), ShadowToast.getTextOfLatestToast());
		until(() -> !PassengerHome.isLoading);
		tap(R.id.btn_card);
		tap(R.id.btn_rerquest_ride);
		assertEquals(home.getString(R.string.please_card_select), ShadowToast.getTextOfLatestToast());
		tap(R.id.btn_cash);
		// An API key of "-1" counts as missing Openpay info and brings up a dialog.
		session.putString("opApiKey", "-1").commit();
		tap(R.id.btn_rerquest_ride);
		assertEquals(home.getString(R.string.open_pay_info_missing), dialogMessage());
		tap(R.id.btn_ok);
		session.putString("opApiKey", "key-1").commit();
		offline();
		tap(R.id.btn_rerquest_ride);
		// Offline, the Openpay step reports its error in a dialog rather than a toast.
		assertTrue(dialogMessage().startsWith("Openpay: no network"));
	}

	@Test
	public void thePickupDialogIsPrefilledAndYesNeedsTextNetworkAndUser() {
		open();
		tap(R.id.btn_rerquest_ride);
		// The pickup dialog's address field starts out with the screen's address.
		TextView address = (TextView) find(home, R.id.et_address);
		assertEquals(text(R.id.tv_address), address.getText().toString());
		address.setText("");
		// Yes is enabled only while the address field has text.
		assertFalse(find(home, R.id.tv_yes).isEnabled());
		address.setText("Calle 5");
		assertTrue(find(home, R.id.tv_yes).isEnabled());
		tap(R.id.tv_no);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(R.id.btn_rerquest_ride);
		// The previous network is kept so it can be restored two steps later.
		NetworkInfo network = offline();
		tap(R.id.tv_yes);
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		// Removing userId makes AppSession.getUser return null, which the yes step reports as
		// missing user info.
		session.remove("userId").commit();
		tap(R.id.tv_yes);
		assertEquals(home.getString(R.string.user_info_missing), dialogMessage());
	}

	@Test
	public void theMenuButtonOpensTheSlideMenuAndBackClosesIt() {
		open();
		// Back with the menu closed leaves the screen open.
		home.onBackPressed();
		assertFalse(home.isFinishing());
		tap(R.id.btn_menu);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_slide_menu).getVisibility());
		// Back with the menu open closes the menu instead of the screen.
		home.onBackPressed();
		assertEquals(View.GONE, home.findViewById(R.id.ll_slide_menu).getVisibility());
		assertFalse(home.isFinishing());
	}

	@Test
	public void theScreenClosesForARideOrALogoutAndReleasesGpsAndPolling() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		open();
		// The three markers come from the driver list that the local server returns.
		until(() -> map().markers.size() == 3);
		controller.pause();
		// pause releases every location listener the tracker registered.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Driver 101 moves on the server, and the test expects its marker to follow even while the
		// screen is paused.
		server.positions.put("101", new double[] { 19.4335, -99.1345 });
		run(20000);
		assertEquals(19.434, map().markers.get(0).getPosition().latitude, 0);
		session.putBoolean("logout", true).commit();
		// A stored logout flag makes the restarted screen finish.
		controller.stop().restart();
		assertTrue(home.isFinishing());
		controller.destroy();
		// destroy also leaves no location listeners behind.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		open();
		// A rideStatus of "1" must finish a fresh screen within twelve seconds of app time.
		session.putString("rideStatus", "1").commit();
		run(12000);
		assertTrue(home.isFinishing());
	}
}
