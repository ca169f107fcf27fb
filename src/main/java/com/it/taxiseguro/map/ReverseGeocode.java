/*
 * Builds one GET request from the point and the language, reads the whole JSON reply and copies
 * the first formatted_address values out of its results array. Any network or parse error is
 * printed and ends the call.
 */
package com.it.taxiseguro.map;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.Scanner;

/**
 * Google's reverse geocoding web API. The system property geocode.url points it at another server
 * that answers the same way.
 */
public class ReverseGeocode {

	/**
	 * Returns up to maxResults addresses, "Address Not Found" when there is none, and null when
	 * the call fails.
	 */
	public String[] getFromLocation(double latitude, double longitude,
			int maxResults, String language) {
		try {
			// The doubles go in through their toString, so 19.4326 and -99.1332 give
			// latlng=19.4326,-99.1332.
			URL url = new URL(System.getProperty("geocode.url",
					"https://maps.googleapis.com/maps/api/geocode/json")
					+ "?latlng=" + latitude + "," + longitude + "&language=" + language);
			JSONArray results = new JSONObject(new Scanner(url.openStream(), "UTF-8")
					.useDelimiter("\\A").next()).getJSONArray("results");
			// The empty case returns a one-element array, so its length alone cannot tell it from
			// a single real address.
			if (results.length() == 0) {
				return new String[] { "Address Not Found" };
			}
			// With maxResults 1 and five results, one address comes back; maxResults 0 gives an
			// empty array, and a negative value throws and so returns null.
			String[] address = new String[Math.min(maxResults, results.length())];
			for (int i = 0; i < address.length; i++) {
				address[i] = results.getJSONObject(i).getString("formatted_address");
			}
			return address;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
