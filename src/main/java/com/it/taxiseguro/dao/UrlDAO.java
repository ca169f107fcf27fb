/*
 * Sends form posts to the web services and turns each JSON reply into a ResultDTO. requestRide is
 * one named wrapper over the static post, which other callers use directly. post builds the body,
 * opens the connection, writes the body, then reads the whole reply before parsing it.
 */
package com.it.taxiseguro.dao;

import com.it.taxiseguro.dto.DriverDTO;
import com.it.taxiseguro.dto.ResultDTO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class UrlDAO {

	public ResultDTO requestRide(String url, String userId, String paymentType,
			String address, String latitude, String longitude, String cardId,
			String deviceSessionId, String language) throws Exception {
		return post(url, "userId", userId, "paymentType", paymentType, "address",
				address, "latitude", latitude, "longitude", longitude, "cardId",
				cardId, "deviceSessionId", deviceSessionId, "language", language);
	}

	/**
	 * Every call to the web services comes here: the names and values are posted as a form, and
	 * the JSON answer is read into a ResultDTO.
	 */
	public static ResultDTO post(String url, String... namesAndValues)
			throws Exception {
		StringBuilder body = new StringBuilder();
		// namesAndValues must alternate name and value, and an odd count throws at i + 1. Only
		// values are URL-encoded: ("a", "x y", "b", "1") gives a=x+y&b=1, and a null value throws.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append("=")
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url)
				.openConnection();
		// Each timeout is 15 s; a connect or a read that stalls longer throws, and the exception
		// goes to the caller.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// With output enabled, HttpURLConnection sends the body as a POST.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes next() return the whole stream as one token. An empty reply
		// throws, and an HTTP error status makes getInputStream throw.
		JSONObject json = new JSONObject(new Scanner(connection.getInputStream(),
				"UTF-8").useDelimiter("\\A").next());
		List<DriverDTO> driverList = new ArrayList<DriverDTO>();
		JSONArray drivers = json.optJSONArray("driverList");
		// A reply without driverList, or with something other than an array there, gives an empty
		// list, never null; a driver missing any of the four keys throws.
		for (int i = 0; drivers != null && i < drivers.length(); i++) {
			JSONObject driver = drivers.getJSONObject(i);
			driverList.add(new DriverDTO(driver.getString("driverId"), driver
					.getString("driverStatus"), driver.getDouble("latitude"),
					driver.getDouble("longitude")));
		}
		// success must be present or the call throws, while message and tripId fall back to ""
		// when absent.
		return new ResultDTO(json.getString("success"), json.optString("message"),
				json.optString("tripId"), driverList);
	}
}
