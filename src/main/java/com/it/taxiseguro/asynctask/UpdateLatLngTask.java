/*
 * Posts the six position values off the main thread through UrlDAO.post and hands back its result.
 */
package com.it.taxiseguro.asynctask;

import android.os.AsyncTask;

import com.it.taxiseguro.dao.UrlDAO;
import com.it.taxiseguro.dto.ResultDTO;

/**
 * Sends a position to the web services. Its six values are the url, user id, device id,
 * latitude, longitude and language.
 */
public class UpdateLatLngTask extends AsyncTask<String, Void, ResultDTO> {

	@Override
	protected ResultDTO doInBackground(String... params) {
		// Any failure, including fewer than six params, is printed and turns into a null result,
		// so whoever reads the result must expect null.
		try {
			return UrlDAO.post(params[0], "userId", params[1], "deviceId",
					params[2], "latitude", params[3], "longitude", params[4],
					"language", params[5]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
