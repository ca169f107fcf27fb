/*
 * Asks for the drivers around a point by posting latitude, longitude and language to url through
 * UrlDAO.post.
 */
package com.it.taxiseguro.dao;

import com.it.taxiseguro.dto.ResultDTO;

public class CityDAO {

	public ResultDTO getDriverList(String url, String latitude, String longitude,
			String language) throws Exception {
		return UrlDAO.post(url, "latitude", latitude, "longitude", longitude,
				"language", language);
	}
}
