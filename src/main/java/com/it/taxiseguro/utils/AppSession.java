/*
 * Reads and writes the passenger's stored values through one SharedPreferences file, turning them
 * into DTOs or plain values with a fixed default for each key. Nothing is cached, so a value that
 * another screen commits shows on the next read. Writers use commit, which saves before returning.
 */
package com.it.taxiseguro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.it.taxiseguro.dto.CreditCardDTO;
import com.it.taxiseguro.dto.UrlDTO;
import com.it.taxiseguro.dto.UserDTO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The passenger's session in the preferences "TaxiSeguro". The login and card screens write the
 * user, the web services directory, the language, the Openpay keys and the saved cards (a JSON
 * array in "creditCardList").
 */
public class AppSession {
	private SharedPreferences pref;

	public AppSession(Context context) {
		pref = context.getSharedPreferences("TaxiSeguro", Context.MODE_PRIVATE);
	}

	/** The logged-in passenger, or null when there is none. */
	public UserDTO getUser() {
		// Only the userId key decides whether a user exists: a stored empty userId still yields a
		// user, and removing the key yields null.
		if (!pref.contains("userId")) {
			return null;
		}
		return new UserDTO(pref.getString("userId", ""), pref.getString(
				"userGcmRegId", ""), pref.getString("userDesitioCredit", "0"));
	}

	public UrlDTO getUrls() {
		String directory = pref.getString("webServicesDirectory", null);
		// No stored directory gives null, never a UrlDTO with null inside.
		return directory == null ? null : new UrlDTO(directory);
	}

	public String getLanguage() {
		return pref.getString("language", "en");
	}

	public boolean isLogout() {
		return pref.getBoolean("logout", false);
	}

	public boolean isPairing() {
		// The default is true, so pairing reads as on until setPairing(false) is stored.
		return pref.getBoolean("pairing", true);
	}

	public void setPairing(boolean pairing) {
		// commit writes synchronously, so the value is stored before this returns.
		pref.edit().putBoolean("pairing", pairing).commit();
	}

	public String getTripId() {
		return pref.getString("tripId", "");
	}

	public void setTripId(String tripId) {
		pref.edit().putString("tripId", tripId).commit();
	}

	public String getRideStatus() {
		return pref.getString("rideStatus", "");
	}

	/** The pause between driver polls: seconds, or half-seconds from 50 on. */
	public int getTimeDriverList() {
		// The value is stored with putInt, so a string under this key throws ClassCastException
		// here.
		return pref.getInt("timeDriverList", 10);
	}

	public String getCityCardAmount() {
		// The amount is kept as a string with default "0", and callers parse it themselves.
		return pref.getString("cityCardAmount", "0");
	}

	public List<CreditCardDTO> getCreditCardList() {
		List<CreditCardDTO> cards = new ArrayList<CreditCardDTO>();
		try {
			// A missing list reads as "[]" and gives an empty result.
			JSONArray list = new JSONArray(pref.getString("creditCardList", "[]"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject card = list.getJSONObject(i);
				cards.add(new CreditCardDTO(card.getString("passengerCardId"), card
						.getString("passengerCardNo"), card
						.getString("passengerCardType")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cards;
	}

	public String getOPMarchantId() {
		return pref.getString("opMarchantId", "");
	}

	public String getOPApiKey() {
		return pref.getString("opApiKey", "");
	}

	/**
	 * The default is false when no flag was stored.
	 */
	public boolean getOPProductionMode() {
		return pref.getBoolean("opProductionMode", false);
	}
}
