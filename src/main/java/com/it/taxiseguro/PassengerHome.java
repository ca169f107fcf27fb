/*
 * Runs the passenger home screen: it shows a map centred on the device location, turns the map
 * centre into a pickup address, polls a web service for nearby drivers and draws them as moving
 * markers, and lets the passenger choose cash or card and request a ride. The map, tempLoc, count,
 * isLoading, tvAddress, pbAddress and context fields are static, so the static nested
 * TouchableWrapper and TaskGetAddress update the same views and pickup point that the activity
 * reads. Driver polling is a self-rescheduling UpdateDriverRunnable on a Handler. Each run either
 * starts AddMapMarkerTask, whose onPostExecute schedules the next run, or schedules the next run
 * itself, and killMe stops the chain. A ride request goes from the request button through OpenPay
 * device-session setup and PickupAddressDialog to RequestRideTask, which on success opens
 * PairingDriver and starts the pairing service.
 */
package com.it.taxiseguro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.it.taxiseguro.adapter.CardSpinnerAdapter;
import com.it.taxiseguro.asynctask.UpdateLatLngTask;
import com.it.taxiseguro.dao.CityDAO;
import com.it.taxiseguro.dao.UrlDAO;
import com.it.taxiseguro.dto.CreditCardDTO;
import com.it.taxiseguro.dto.DriverDTO;
import com.it.taxiseguro.dto.MarkerDTO;
import com.it.taxiseguro.dto.ResultDTO;
import com.it.taxiseguro.map.LocationEntity;
import com.it.taxiseguro.map.ReverseGeocode;
import com.it.taxiseguro.utils.AppSession;
import com.it.taxiseguro.utils.ConfirmDialog;
import com.it.taxiseguro.utils.GPSTracker;
import com.it.taxiseguro.utils.OpenPayApp;
import com.it.taxiseguro.utils.PairingService;
import com.it.taxiseguro.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mx.openpay.android.Openpay;

/**
 * Listens for clicks on its own buttons and for card selection in the spinner. Many fields are
 * static so that the static nested classes can reach them without an activity reference.
 */
public class PassengerHome extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Set to the current activity in onCreate. The static geocoding code and showBubble read it.
	 */
	private static Context context;
	private GPSTracker gps;
	/**
	 * Last reverse-geocoded point, written by getGeoAddress on a background thread. It stays null
	 * until the first lookup, and while it is null the request button refuses to continue.
	 */
	private static LocationEntity tempLoc = null;
	private LatLng center;	
	static TextView tvAddress;
	static ProgressBar pbAddress;
	/**
	 * True while an address lookup is pending. The request button will not proceed while it is
	 * set.
	 */
	static boolean isLoading = false;
	/**
	 * Sequence number for address lookups. Each new lookup increments it and passes the new value
	 * as its id, and only a task whose id still equals count updates the views. For example, after
	 * lookups 1 and 2 start, lookup 1 finishes, sees count 2 and does nothing.
	 */
	static double count = 0;
	protected static boolean BackStatus = false;
	private static GoogleMap map;
	public static String trip_id = "";
	/**
	 * Recreated in onCreate and onResume. The driver polling runnable and AddMapMarkerTask post to
	 * whichever instance is current.
	 */
	private Handler handler = null;
	private UpdateDriverRunnable updateDriver = new UpdateDriverRunnable();
	/**
	 * Markers currently on the map, each paired with its driver data. setMarkerData matches them
	 * against fresh driver lists by driver id.
	 */
	private static List<MarkerDTO> listMarkersData = new ArrayList<MarkerDTO>();
	ImageView ivCurrentLocation;
	Button btnRequestRide, btnCash, btnCard;
	Spinner sCard;
	List<HashMap<String, String>> cardList;
	TextView tvLocationInfo;
	Double latitude, longitude;
	/**
	 * paymentType is "0" for cash and becomes "1" once setCard switches to card. cardId is "-1"
	 * while the spinner's placeholder row is selected.
	 */
	String address = "", paymentType = "0", cardId = "", deviceSessionId = "",
			errorMessage = "";

	@Override
	public void onBackPressed() {
		// Back only toggles the slide menu when menu equals 1. In every other state the press is
		// consumed, so back never leaves this screen from here.
		if (menu == 1) {
			slideMenu();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the session so that a logout done on another screen closes this one when the
		// user returns.
		appSession = new AppSession(context);
		if (appSession.isLogout()) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A fresh handler and a cleared killMe restart the driver polling that onPause
			// stopped.
			handler = new Handler();
			updateDriver.startRunnable();
			handler.post(updateDriver);
			// Skipped while the pickup dialog is open, so the map and tempLoc are not moved while
			// the user is confirming a pickup address.
			if (pickupAddressDialog == null || !pickupAddressDialog.isShowing()) {
				getCurrentLocation();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Stops location updates while the screen is hidden. getCurrentLocation and the
			// runnable create a new tracker when this field is null.
			if (gps != null) {
				gps.stopUsingGPS();
				gps.closeAlert();
				gps = null;
			}
			// Removing pending callbacks and setting killMe are both needed. An AddMapMarkerTask
			// that is already running would otherwise repost the runnable from its onPostExecute.
			if (handler != null) {
				handler.removeCallbacks(updateDriver);
				updateDriver.killRunnable();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Replaces the thread policy with one that permits every operation, so StrictMode does not
		// report or stop blocking work on the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.passenger_home);
			// These static lookup fields can survive from an earlier instance of the activity, so
			// they are reset here.
			isLoading = false;
			count = 0;
			context = this;
			appSession = new AppSession(this);
			initLayout();
			initHeaderPassenger(context);
			// getMap can return null. In that case the map setup, the initial centring and the
			// location upload are all skipped.
			map = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapView)).getMap();
			if (map != null) {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				map.setMyLocationEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.getUiSettings().setCompassEnabled(false);
				map.getUiSettings().setZoomControlsEnabled(false);
				gps = new GPSTracker(context);
				if (gps.canGetLocation()) {
					latitude = gps.getLatitude();
					longitude = gps.getLongitude();
					// A reading of 0,0 is treated as no fix. The camera moves and the location is
					// uploaded only for a real reading.
					if (latitude != 0 && longitude != 0) {
						center = new LatLng(latitude, longitude);
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(
								center, 12));
						// Sends the user id, device id, coordinates and language to the
						// location-update endpoint.
						UpdateLatLngTask updateLatLngTask = new UpdateLatLngTask();
						updateLatLngTask
								.execute(appSession
										.getUrls()
										.getWebServicesDirectory()
										+ "getLatLongInfo.php?method=userUpdateLatLong",
										appSession.getUser().getUserId(), ""
												+ new Utilities(context)
														.getIMEIorDeviceId(),
										"" + latitude, "" + longitude,
										appSession.getLanguage());
					}
				}
			}
			// Stored markers belonged to an earlier map, so the static list is emptied before
			// polling starts.
			if (listMarkersData != null) {
				listMarkersData.clear();
			}
			handler = new Handler();
			handler.post(updateDriver);
			// RequestRideTask leaves exactly this state after a successful request: pairing set to
			// false and a trip id stored. When the screen is recreated in that state, the pairing
			// screen is reopened with the same id.
			if (!appSession.isPairing()
					&& (appSession.getTripId() != null && !appSession
							.getTripId().equals(""))) {
				Intent intent = new Intent(context, PairingDriver.class);
				Bundle bundle = new Bundle();
				bundle.putString("tripId", "" + appSession.getTripId());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the views and click listeners. The card spinner and the address progress bar start
	 * hidden.
	 */
	void initLayout() {
		ivCurrentLocation = (ImageView) findViewById(R.id.iv_current_location);
		ivCurrentLocation.setOnClickListener(this);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		pbAddress = (ProgressBar) findViewById(R.id.pb_address);
		pbAddress.setVisibility(View.GONE);

		btnRequestRide = (Button) findViewById(R.id.btn_rerquest_ride);
		btnRequestRide.setOnClickListener(this);

		btnCash = (Button) findViewById(R.id.btn_cash);
		btnCash.setOnClickListener(this);

		btnCard = (Button) findViewById(R.id.btn_card);
		btnCard.setOnClickListener(this);

		sCard = (Spinner) findViewById(R.id.s_card);
		sCard.setVisibility(View.GONE);

		tvLocationInfo = (TextView) findViewById(R.id.tv_location_info);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_current_location:
			// Relocating is refused offline because the address lookup that follows it needs the
			// network.
			if (isNetworkAvailable()) {
				getCurrentLocation();
			} else {
				Toast.makeText(context, getString(R.string.network_error),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btn_cash: {
			// Cash selected: the cash button is disabled to mark it active and the spinner is
			// hidden. cardId keeps whatever value it last had.
			paymentType = "0";
			btnCash.setEnabled(false);
			btnCard.setEnabled(true);
			sCard.setVisibility(View.GONE);
		}
			break;
		case R.id.btn_card: {

			try {
				// The credit value is parsed as a number. A value that cannot be parsed throws,
				// and the exception message is shown in a toast.
				double balance = Double.parseDouble(appSession.getUser()
						.getUserDesitioCredit());
				if (balance < 0) {
					dialogOK(context, getString(R.string.negative_balance),
							false);
				} else {
					// A city card amount of "0" selects the card at once. Otherwise the passenger
					// first sees a notice with XX replaced by that amount, and the notice's OK
					// button calls setCard.
					if (appSession.getCityCardAmount().equals("0")) {
						setCard();
					} else {
						String msg = getResources().getString(
								R.string.card_request_ride);
						msg = msg.replace("XX", ""
								+ appSession.getCityCardAmount());
						dialogOK(context, msg);
					}
				}
			} catch (Exception ex) {
				Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG)
						.show();
				ex.printStackTrace();
			}

		}
			break;
		case R.id.btn_rerquest_ride:
			try {
				// Checks run in this order: a pending address lookup, card payment without a real
				// card, then no pickup location yet. OpenPay is consulted only when all three
				// pass.
				if (isLoading)
					Toast.makeText(context, getString(R.string.address_loading),
							Toast.LENGTH_SHORT).show();
				else if (paymentType.equals("1")
						&& (cardId == null || cardId.equals("") || cardId
								.equals("-1"))) {
					Toast.makeText(context,
							getString(R.string.please_card_select),
							Toast.LENGTH_SHORT).show();
				} else if (tempLoc == null)
					Toast.makeText(context,
							getString(R.string.select_pickup_location),
							Toast.LENGTH_SHORT).show();
				else {

					// Both the merchant id and the API key must be non-empty and not "-1" before
					// an OpenPay client is built.
					appSession = new AppSession(context);
					if (appSession.getOPMarchantId() != null
							&& !appSession.getOPMarchantId().equals("")
							&& !appSession.getOPMarchantId().equals("-1")
							&& (appSession.getOPApiKey() != null && !appSession
									.getOPApiKey().equals(""))
							&& !appSession.getOPApiKey().equals("-1")) {

						OpenPayApp oPApp = new OpenPayApp(
								appSession.getOPMarchantId(),
								appSession.getOPApiKey(),
								appSession.getOPProductionMode());
						Openpay openpay = oPApp.getOpenpay();

						// A device session id is required to continue. When setup yields none, the
						// errorMessage filled in by getDeviceSessionId is shown instead of the
						// pickup dialog.
						deviceSessionId = getDeviceSessionId(openpay);

						Log.i(this.getClass().getName(), "deviceSessionId : "
								+ deviceSessionId);

						if (deviceSessionId != null
								&& !deviceSessionId.equals("")) {
							// Kept in a field so that onResume can tell the dialog is open.
							pickupAddressDialog = new PickupAddressDialog(
									context);
							pickupAddressDialog.show();

						} else {
							dialogOK(context, "" + errorMessage, false);
						}
					} else {
						dialogOK(context,
								""
										+ getString(R.string.open_pay_info_missing),
								false);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Without a push registration id, the user is prompted and the map is not moved. Otherwise an
	 * unavailable or 0,0 fix opens the settings prompt. A valid fix sets the info text to say
	 * whether it came from GPS or from a current or last network fix, then centres the map and
	 * starts an address lookup.
	 */
	private void getCurrentLocation() {
		if (appSession.getUser() != null
				&& (appSession.getUser().getUserGcmRegId() == null || appSession
						.getUser().getUserGcmRegId().equals(""))) {
			new ConfirmDialog(context, getString(R.string.notificationid_info),
					"Passenger").show();
		} else {
			if (gps == null) {
				gps = new GPSTracker(context);
			}
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			if (gps.canGetLocation() && latitude != 0 && longitude != 0) {
				// A mock-location warning is shown, but the fix is still used.
				if (gps.isMockSettingsON())
					gps.showMokeLocationAlert();
				if (gps.isGPSLocation()) {
					tvLocationInfo.setVisibility(View.GONE);
				} else {
					tvLocationInfo.setVisibility(View.VISIBLE);
					if (gps.isNWUpdateLocation())
						tvLocationInfo.setText(getString(R.string.location_info));
					else
						tvLocationInfo
								.setText(getString(R.string.location_info_last));
				}
				LatLng myLatLng = new LatLng(latitude, longitude);
				setMyLocation(myLatLng);
			} else {
				gps.showSettingsAlert();
			}
		}
	}

	/**
	 * Animates the camera to zoom 16 with a 30 degree tilt, then starts an address lookup for the
	 * same point. The lookup still runs if the map is null or the camera call throws.
	 */
	public void setMyLocation(LatLng myLatLng) {
		try {
			if (map != null) {
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(myLatLng).zoom(16).bearing(0).tilt(30).build();
				CameraUpdate cameraUpdate = CameraUpdateFactory
						.newCameraPosition(cameraPosition);
				map.animateCamera(cameraUpdate);
			}
			mapTouch(myLatLng);
		} catch (Exception e) {
			e.printStackTrace();
			mapTouch(myLatLng);
		}
	}

	/**
	 * Stores the point in latitude and longitude and starts a numbered address lookup. In the
	 * normal path a 0,0 point is skipped.
	 */
	private void mapTouch(LatLng myLatlng) {
		try {
			latitude = myLatlng.latitude;
			longitude = myLatlng.longitude;
			if (latitude != 0 && longitude != 0) {
				count = count + 1;
				new TaskGetAddress(context).execute(latitude, longitude, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
			count = count + 1;
			new TaskGetAddress(context).execute(latitude, longitude, count);
		}
	}

	/**
	 * Frame layout that watches the touches going to its child map. Because the class is static,
	 * it reaches the activity only through the static map and count fields.
	 */
	public static class TouchableWrapper extends FrameLayout {
		Context context;
		Double centerLat = 0.0;
		Double centerLog = 0.0;

		public TouchableWrapper(Context context) {
			super(context);
			this.context = context;
		}

		// passenger_home puts the map inside this wrapper.
		public TouchableWrapper(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.context = context;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// Look up the address at the map center once the finger is lifted
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				try {
					LatLng center = map.getCameraPosition().target;
					centerLat = center.latitude;
					centerLog = center.longitude;
					// A 0,0 target is ignored. Otherwise the incremented count becomes this
					// lookup's id, which makes every earlier pending lookup stale.
					if (centerLat != 0 && centerLog != 0) {
						count = count + 1;
						new TaskGetAddress(context).execute(centerLat,
								centerLog, count);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// The event is always passed on, so the map still pans and zooms normally.
			return super.dispatchTouchEvent(event);
		}
	}

	/**
	 * Reverse-geocodes a point off the UI thread. The params are latitude, longitude and the
	 * lookup id, and any other number of params gives a null result.
	 */
	static class TaskGetAddress extends AsyncTask<Double, Void, String[]> {
		Context context;
		double requestId = 0;

		public TaskGetAddress(Context context) {
			this.context = context;
		}

		@Override
		protected String[] doInBackground(Double... params) {
			String[] response = null;
			try {
				if (params.length == 3) {
					// The id is kept so that onPostExecute can compare it with the shared count.
					requestId = params[2];
					response = getGeoAddress(context, params[0], params[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Every task marks a lookup as in progress, including tasks that a newer lookup will
			// supersede.
			pbAddress.setVisibility(View.VISIBLE);
			tvAddress.setText(Html.fromHtml(context.getString(R.string.plz)));
			isLoading = true;
		}

		@Override
		protected void onPostExecute(String[] response) {
			super.onPostExecute(response);

			// Only the most recent request updates the address view
			if (requestId == count) {
				// The not-found text set here is a default that showBubble replaces when tempLoc
				// holds a real address. A superseded task never reaches this branch, so it leaves
				// isLoading for the newest task to clear.
				pbAddress.setVisibility(View.GONE);
				tvAddress.setText(Html.fromHtml("Address Not Found"));
				isLoading = false;
				showBubble();
			}
		}
	}

	/**
	 * Tries the app's ReverseGeocode first and falls back to the platform Geocoder when that gives
	 * null, an empty string or "Address Not Found". In every path it records the point in the
	 * static tempLoc with address[0], or a null address when the array is null, and returns the
	 * array. A 0,0 point skips both lookups.
	 */
	public static String[] getGeoAddress(Context context, double slat,
			double slng) {
		String[] address = null;
		if (slat != 0 && slng != 0) {
			try {
				address = new ReverseGeocode().getFromLocation(slat, slng, 1,
						new AppSession(context).getLanguage());
				Log.i("GOOGLE ADDRESS", "" + address);
				if (address == null || address[0].equals("") || address[0].equals("Address Not Found")) {
					Geocoder geocoder = new Geocoder(context, Locale.getDefault());
					List<Address> listAddresses = geocoder.getFromLocation(slat,
							slng, 1);
					if (listAddresses.size() > 0) {
						// getting current location address
						String currentCity = listAddresses.get(0).getLocality();
						String addr = listAddresses.get(0).getAddressLine(0);

						String subLocality = listAddresses.get(0).getSubLocality();
						String admin_Area = listAddresses.get(0).getAdminArea();
						String country = listAddresses.get(0).getCountryName();
						StringBuilder str = new StringBuilder();
						if (subLocality != null && !subLocality.equals("null")) {
							str.append(subLocality).append(",");
						}
						if (currentCity != null && !currentCity.equals("null")) {
							str.append(currentCity).append(",");
						}
						if (admin_Area != null && !admin_Area.equals("null")) {
							str.append(admin_Area).append(",");
						}
						if (country != null && !country.equals("null")) {
							str.append(country).append(",");
						}

						// An address line that already names the city is used as it is; otherwise
						// the locality is appended. For example, a line "10 Main St" with city
						// "Springfield" becomes "10 Main St,Springfield".
						if (addr.contains("," + currentCity) || addr.contains(currentCity + ",")) {
							address = new String[] { addr, "" };
						} else if (currentCity != null && !currentCity.equals("null")) {
							address = new String[] { addr + "," + currentCity, "" };
						} else {
							address = new String[] { addr, "" };
						}
					}
				}
				Log.i("GOOGLE ADDRESS 11111111", "" + address);
				// When both lookups fail but the first one returned an array, address[0] can still
				// be "Address Not Found". showBubble treats that the same as an empty address.
				if (address == null) {
					tempLoc = new LocationEntity(slat, slng, null);
				} else {
					tempLoc = new LocationEntity(slat, slng, address[0]);
				}
				return address;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
		// Reached for a 0,0 point or after an exception. tempLoc is still replaced here, so the
		// previous point's coordinates are not kept.
		Log.i("GOOGLE ADDRESS 22222222", "" + address);
		if (address == null) {
			tempLoc = new LocationEntity(slat, slng, null);
		} else {
			tempLoc = new LocationEntity(slat, slng, address[0]);
		}
		return address;
	}

	/**
	 * Shows tempLoc's address when it is a real one. Otherwise it hides the progress bar, shows a
	 * server error for a null address or the not-found text for any other address, and clears
	 * isLoading.
	 */
	private static void showBubble() {
		try {
			if (tempLoc != null && tempLoc.getAddress() != null
					&& !tempLoc.getAddress().equals("")
					&& !tempLoc.getAddress().equals("Address Not Found")) {
				tvAddress.setText(Html.fromHtml(tempLoc.getAddress()));
			} else {
				pbAddress.setVisibility(View.GONE);
				if (tempLoc.getAddress() == null) {
					tvAddress.setText(context.getResources().getString(
							R.string.server_error));
				} else {
					tvAddress.setText(Html.fromHtml("Address Not Found"));
				}
				isLoading = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches the drivers near a point. Its onPostExecute also schedules the next poll, which is
	 * how the polling loop continues after a network call.
	 */
	public class AddMapMarkerTask extends
			AsyncTask<String, Void, ResultDTO> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ResultDTO doInBackground(String... params) {
			ResultDTO result = null;
			try {
				CityDAO cityDao = new CityDAO();
				// The params are the endpoint URL, latitude, longitude and language.
				result = cityDao
						.getDriverList(params[0], params[1], params[2],params[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResultDTO result) {
			try {
				// A "-2" result leaves the markers untouched. "0", or "1" with no drivers, clears
				// both the stored list and the map. "1" with drivers updates the markers.
				if (result != null && !result.getSuccess().equals("-2")) {
					if (result.getSuccess().equals("0")) {
						if (listMarkersData != null) {
							listMarkersData.clear();
						}
						if (map != null) {
							map.clear();
						}
					} else {
						if (result.getSuccess().equals("1")) {
							if (result.getDriverList() != null
									&& result.getDriverList().size() > 0) {
								setMarkerData(result.getDriverList());
							} else {
								if (listMarkersData != null) {
									listMarkersData.clear();
								}
								if (map != null) {
									map.clear();
								}
							}
						}
					}
				}
				if (!updateDriver.killMe) {
					appSession = new AppSession(context);
					// Delay rule: a setting of 50 or more is read as half-seconds and anything
					// below 50 as seconds. For example, 60 gives 30000 ms and 10 gives 10000 ms.
					if (appSession.getTimeDriverList() >= 50) {
						handler.postDelayed(updateDriver,
								(appSession.getTimeDriverList() * 500));
					} else {
						handler.postDelayed(updateDriver,
								(appSession.getTimeDriverList() * 1000));
					}
				}
				cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Matches the fresh driver list against the stored markers by driver id. Known drivers keep
	 * their marker and slide to the new position, unknown drivers get a new marker appended, and
	 * stored markers whose driver is absent are hidden but kept. Every driver id must parse as an
	 * integer, or Integer.valueOf throws.
	 */
	private void setMarkerData(List<DriverDTO> driverList) {
		List<Integer> newDriverId = new ArrayList<Integer>();
		List<Integer> oldDriverId = new ArrayList<Integer>();
		int i;
		// Adding new Marker according to driverList List is
		// Available Driver List
		for (i = 0; i < driverList.size(); i++) {
			newDriverId.add(Integer.valueOf(driverList.get(i).getDriverId()));
		}

		for (i = 0; i < listMarkersData.size(); i++) {
			oldDriverId.add(Integer.valueOf(listMarkersData.get(i).getDriver().getDriverId()));
		}
		Marker marker = null;
		// An empty store means every driver is new, so markers are added directly without
		// matching.
		if (listMarkersData.size() > 0) {
			for (i = 0; i < driverList.size(); i++) {
				if (oldDriverId.contains(newDriverId.get(i))) {
					int markerIndex = oldDriverId.indexOf(newDriverId.get(i));
					if (driverList.get(i).getDriverStatus().equals("1")) {
						marker = listMarkersData.get(markerIndex).getMarker();
						marker.setIcon(BitmapDescriptorFactory
								.fromResource(R.drawable.car_icon));
						// The entry is replaced so that it carries the latest driver data while
						// keeping the same marker.
						listMarkersData.set(markerIndex, new MarkerDTO(driverList
								.get(i), marker, true));
						animateMarker(marker, driverList.get(i).getLatitude(),
								driverList.get(i).getLongitude(), true);
					} else {
						marker = listMarkersData.get(markerIndex).getMarker();
						marker.setIcon(BitmapDescriptorFactory
								.fromResource(R.drawable.car_icon));
						listMarkersData.set(markerIndex, new MarkerDTO(driverList
								.get(i), marker, true));
						animateMarker(marker, driverList.get(i).getLatitude(),
								driverList.get(i).getLongitude(), true);
					}
				} else {
					if (driverList.get(i).getDriverStatus().equals("1")) {
						marker = map.addMarker(new MarkerOptions()
								.position(new LatLng(driverList.get(i)
										.getLatitude(), driverList.get(i)
										.getLongitude())).icon(BitmapDescriptorFactory
								.fromResource(R.drawable.car_icon)));
					} else {
						marker = map.addMarker(new MarkerOptions()
								.position(new LatLng(driverList.get(i)
										.getLatitude(), driverList.get(i)
										.getLongitude())).icon(BitmapDescriptorFactory
								.fromResource(R.drawable.car_icon)));
					}

					listMarkersData.add(new MarkerDTO(driverList.get(i), marker, true));
				}
			}
		} else {
			for (i = 0; i < driverList.size(); i++) {
				if (driverList.get(i).getDriverStatus().equals("1")) {
					marker = map.addMarker(new MarkerOptions()
							.position(new LatLng(driverList.get(i).getLatitude(),
									driverList.get(i).getLongitude())).icon(
									BitmapDescriptorFactory
											.fromResource(R.drawable.car_icon)));
				} else {
					marker = map.addMarker(new MarkerOptions()
							.position(new LatLng(driverList.get(i).getLatitude(),
									driverList.get(i).getLongitude())).icon(
									BitmapDescriptorFactory
											.fromResource(R.drawable.car_icon)));
				}

				listMarkersData.add(new MarkerDTO(driverList.get(i), marker, true));
			}
		}
		// set Enable
		List<Integer> newDriverId1 = new ArrayList<Integer>();
		List<Integer> oldDriverId1 = new ArrayList<Integer>();
		for (i = 0; i < driverList.size(); i++) {
			newDriverId1.add(Integer.valueOf(driverList.get(i).getDriverId()));
		}

		for (i = 0; i < listMarkersData.size(); i++) {
			oldDriverId1.add(Integer.valueOf(listMarkersData.get(i).getDriver().getDriverId()));
		}
		for (i = 0; i < listMarkersData.size(); i++) {
			if (!newDriverId1.contains(oldDriverId1.get(i))) {
				listMarkersData.get(i).setEnable(false);
				listMarkersData.get(i).getMarker().setVisible(false);
			} else {
				listMarkersData.get(i).setEnable(true);
				listMarkersData.get(i).getMarker().setVisible(true);
			}
		}
	}

	private double angleFromCoordinate(double lat1, double long1, double lat2,
			double long2) {

		double dLon = (long2 - long1);

		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
				* Math.cos(lat2) * Math.cos(dLon);

		double brng = Math.atan2(y, x);

		brng = Math.toDegrees(brng);
		brng = (brng + 360) % 360;
		brng = 360 - brng;

		return brng;
	}

	/**
	 * Moves the marker in a straight line from its current position to the target over 500 ms.
	 * Each step is posted on a handler for the calling thread's looper.
	 */
	public void animateMarker(final Marker marker, final double toLat,
			final double toLon, final boolean hideMarker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final LatLng startLatLng = marker.getPosition();
		final Interpolator interpolator = new LinearInterpolator();

		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				// t is the elapsed time divided by 500 ms, capped at 1. At 250 ms, t is 0.5 and
				// the marker sits halfway between start and target.
				float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / 500));
				double lng = t * toLon + (1 - t) * startLatLng.longitude;
				double lat = t * toLat + (1 - t) * startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				if (t < 1.0) {
					// Post again 16ms later.
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	/**
	 * One polling step. It closes the screen when a ride status is set and refreshes the location
	 * text and coordinates. It then either starts AddMapMarkerTask, which reposts this runnable
	 * when it finishes, or reposts the runnable itself using the same delay rule.
	 */
	public class UpdateDriverRunnable implements Runnable {

		/**
		 * Set by killRunnable in onPause, onStop and onDestroy, and cleared in onResume. A true
		 * value stops both repost paths.
		 */
		private boolean killMe = false;

		@Override
		public void run() {
			try {
				if (!appSession.getRideStatus().equals("")) {
					finish();
				} else {
					if (!killMe) {
						if (gps == null) {
							gps = new GPSTracker(context);
						}
						if (gps.canGetLocation()) {
							if (gps.isGPSLocation()) {
								tvLocationInfo.setVisibility(View.GONE);
							} else {
								tvLocationInfo.setVisibility(View.VISIBLE);
								if (gps.isNWUpdateLocation())
									tvLocationInfo
											.setText(getString(R.string.location_info));
								else
									tvLocationInfo
											.setText(getString(R.string.location_info_last));
							}
							latitude = gps.getLatitude();
							longitude = gps.getLongitude();
						}
						if (appSession == null) {
							appSession = new AppSession(context);
						}
						// Drivers are fetched only with known urls, a non-zero location and a
						// user, with no active ride and with pairing set to true.
						if (appSession.getUrls() != null && latitude != 0
								&& longitude != 0
								&& appSession.getUser() != null
								&& appSession.getRideStatus().equals("")
								&& appSession.isPairing()) {

							new AddMapMarkerTask()
									.execute(
											appSession.getUrls()
													.getWebServicesDirectory()
													+ "getLatLongInfo.php?method=getNearestDriverByLoc",
											"" + latitude, "" + longitude,
											appSession.getLanguage());
						} else {
							// Keeps the loop alive while these conditions are not met, so the
							// check is retried after the configured delay.
							if (!updateDriver.killMe) {
								appSession = new AppSession(context);
								if (appSession.getTimeDriverList() >= 50) {
									handler.postDelayed(updateDriver, appSession.getTimeDriverList() * 500);
								} else {
									handler.postDelayed(updateDriver, appSession.getTimeDriverList() * 1000);
								}
							}
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void killRunnable() {
			killMe = true;
		}

		private void startRunnable() {
			killMe = false;
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.s_card:
			// Position 0 is the placeholder row with id "-1", which the request button rejects for
			// card payment.
			cardId = cardList.get(position).get("id");
			break;

		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onStop() {
		super.onStop();
		appSession = new AppSession(this);
		// Polling is stopped here only when a ride status is set.
		if (!appSession.getRideStatus().equals("")) {
			if (handler != null) {
				handler.removeCallbacks(updateDriver);
				updateDriver.killRunnable();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			defaultGPSSettings(context, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
			if (gps != null) {
				gps.stopUsingGPS();
				gps.closeAlert();
				gps = null;
			}
			if (handler != null) {
				updateDriver.killRunnable();
				handler.removeCallbacks(updateDriver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a message in a dialog with no title. Pressing OK dismisses it and then calls setCard,
	 * so this two-argument form is the path into card payment. The three-argument form used
	 * elsewhere is inherited.
	 */
	public void dialogOK(Context context, String msg) {
		final Dialog dialog = new Dialog(context);
		final Window window = dialog.getWindow();
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_box_ok);
		window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));

		TextView tvMessage = (TextView) window.findViewById(R.id.tv_message);
		// The message is rendered as HTML and can scroll when it is long.
		tvMessage.setText(Html.fromHtml(msg + ""));
		tvMessage.setMovementMethod(new ScrollingMovementMethod());
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setCard();
			}

		});

		dialog.show();
	}

	/**
	 * Builds the spinner rows as maps with value, id and type keys. A placeholder row with id "-1"
	 * goes first, so the spinner starts with no card chosen.
	 */
	private void setSpinnercard(List<CreditCardDTO> aData) {
		try {
			cardList = new ArrayList<HashMap<String, String>>();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("value", "" + getString(R.string.please_card_select));
			map.put("id", "-1");
			map.put("type", "");
			cardList.add(0, map);
			for (int i = 0; i < aData.size(); i++) {
				HashMap<String, String> objData = new HashMap<String, String>();
				objData.put("value", "" + aData.get(i).getPassengerCardNo());
				objData.put("id", "" + aData.get(i).getPassengerCardId());
				objData.put("type", "" + aData.get(i).getPassengerCardType());
				cardList.add(objData);
			}
			CardSpinnerAdapter adapterCard = new CardSpinnerAdapter(this,
					R.layout.spinner, cardList);
			sCard.setAdapter(adapterCard);
			sCard.setOnItemSelectedListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With saved cards, switches to card payment and lists them in the spinner. With none, it
	 * opens AddCreditCard and tells it which screen it came from, and paymentType stays as it was.
	 */
	void setCard() {
		if (appSession.getCreditCardList() != null
				&& appSession.getCreditCardList().size() > 0) {
			paymentType = "1";
			btnCard.setEnabled(false);
			btnCash.setEnabled(true);
			sCard.setVisibility(View.VISIBLE);
			setSpinnercard(appSession.getCreditCardList());
		} else {
			startActivity(new Intent(context, AddCreditCard.class)
					.putExtra("className", "PassengerHome"));
		}
	}

	/**
	 * Set when the request button opens the pickup dialog. onResume checks it.
	 */
	Dialog pickupAddressDialog = null;

	/**
	 * Lets the passenger confirm or edit the pickup address before the ride request. Yes is
	 * enabled only while the field contains text.
	 */
	class PickupAddressDialog extends Dialog implements View.OnClickListener {
		Context context;
		EditText etPickupAddress;
		TextView tvYes, tvNo, tvTitle, tvMessage;

		public PickupAddressDialog(Context context) {
			super(context);
			try {
				this.context = context;
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				this.setContentView(R.layout.dialog_enter_address);
				getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				this.setCanceledOnTouchOutside(false);
				mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				etPickupAddress = (EditText) findViewById(R.id.et_address);
				tvYes = (TextView) findViewById(R.id.tv_yes);
				tvNo = (TextView) findViewById(R.id.tv_no);
				tvTitle = (TextView) findViewById(R.id.tv_title);
				tvMessage = (TextView) findViewById(R.id.tv_message);

				// Prefills the field with the geocoded address when it is a real one. Otherwise
				// the dialog starts with Yes disabled.
				if (tempLoc != null && tempLoc.getAddress() != null
						&& !tempLoc.getAddress().equals("")
						&& !tempLoc.getAddress().equals("Address Not Found")) {
					etPickupAddress.setText(Html.fromHtml(tempLoc.getAddress()));
					tvYes.setBackgroundResource(R.drawable.accept_btn);
					tvYes.setEnabled(true);
				} else {
					tvYes.setBackgroundResource(R.drawable.gray_bg);
					tvYes.setEnabled(false);
				}
				tvTitle.setText(Html.fromHtml(context
						.getString(R.string.pickup_address_dialog)));
				tvMessage.setText(getString(R.string.pickup_address_string));
				etPickupAddress
						.setHint(getString(R.string.enter_pickup_address));

				etPickupAddress.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.length() >= 1) {
							tvYes.setBackgroundResource(R.drawable.accept_btn);
							tvYes.setEnabled(true);
						} else {
							tvYes.setBackgroundResource(R.drawable.gray_bg);
							tvYes.setEnabled(false);
						}
					}
				});

				tvYes.setOnClickListener(this);
				tvNo.setOnClickListener(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_yes:
				// The typed text is sent as the address, but the coordinates come from tempLoc,
				// the last geocoded point.
				String address = etPickupAddress.getText().toString().trim();
				if (address != null && !address.equals("")) {
					if (!isNetworkAvailable()) {
						Toast.makeText(context,
								getString(R.string.network_error),
								Toast.LENGTH_LONG).show();
					} else if (appSession.getUser() == null) {
						dismiss();
						mgr.hideSoftInputFromWindow(etPickupAddress
								.getWindowToken(), 0);
						dialogOK(context,
								getString(R.string.user_info_missing), false);
					} else if (appSession.getUrls() != null) {
						dismiss();
						mgr.hideSoftInputFromWindow(etPickupAddress
								.getWindowToken(), 0);
						RequestRideTask task = new RequestRideTask();
						// The argument order must match RequestRideTask: URL, user id, payment
						// type, address, latitude, longitude, card id, device session id,
						// language.
						task.execute(appSession.getUrls()
								.getWebServicesDirectory()
								+ "tripInfo.php?method=requestTrip", appSession
								.getUser().getUserId(), paymentType, address,
								""
										+ tempLoc.getLatitude(),""+tempLoc
										.getLongitude(),
								cardId, deviceSessionId, appSession.getLanguage());
					}
				} else {
					dialogOK(context,
							getString(R.string.enter_pickup_address), false);
				}
				break;
			case R.id.tv_no:
				dismiss();
				break;
			}
		}
	}

	/**
	 * Returns the OpenPay device session id collected for this activity, or null. On a null result
	 * or an exception it stores a reason in errorMessage for the caller to show.
	 */
	public String getDeviceSessionId(Openpay openpay) {
		String deviceSessionID = null;
		try {
			deviceSessionID = openpay.getDeviceCollectorDefaultImpl().setup(
					this);
			if (deviceSessionID == null) {
				errorMessage = "" + openpay.getDeviceCollectorDefaultImpl()
						.getErrorMessage();
			}
		} catch (Exception ex) {
			errorMessage = "" + ex.getMessage();
			ex.printStackTrace();
		}
		return deviceSessionID;
	}

	/**
	 * Sends the ride request while a progress dialog is showing, then acts on the result code.
	 */
	public class RequestRideTask extends AsyncTask<String, Void, ResultDTO> {
		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = ProgressDialog.show(context, null, null);
			mProgressDialog.setContentView(R.layout.progressloader);
		}

		@Override
		protected ResultDTO doInBackground(String... params) {
			ResultDTO result = null;
			try {
				UrlDAO urlDAO = new UrlDAO();
				result = urlDAO.requestRide(params[0], params[1], params[2],
						params[3], params[4], params[5], params[6], params[7], params[8]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(ResultDTO result) {
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// A null result, "-2" and "0" all end in a message dialog. "1" opens pairing with
				// the returned trip id and records the trip so that onCreate can return to pairing
				// later. Any other code is shown together with its raw value.
				if (result == null) {
					dialogOK(context, getString(R.string.server_error), false);
				} else if (result.getSuccess().equals("-2")) {
					dialogOK(context, result.getMessage(), false);
				} else if (result.getSuccess().equals("0")) {
					dialogOK(context, result.getMessage(), false);
				} else if (result.getSuccess().equals("1")) {
					Intent intent = new Intent(context, PairingDriver.class);
					Bundle bundle = new Bundle();
					bundle.putString("tripId", "" + result.getTripId());
					intent.putExtras(bundle);
					startActivity(intent);
					// Setting pairing to false stops the driver fetch, which requires pairing to
					// be true. The pairing service counter is reset before the service starts.
					appSession.setPairing(false);
					appSession.setTripId(result.getTripId());
					PairingService.count = 0;
					new Utilities(context).startPairingService();
				} else {
					dialogOK(context,
							getString(R.string.unknown_success) + "\n"
									+ result.getSuccess(), false);
				}
				cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
